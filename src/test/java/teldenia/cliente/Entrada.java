package teldenia.cliente;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import standins.Pantalla;
import standins.StandIns;
import teldenia.cliente.gcm.GcmBroadcastReceiver;
import teldenia.cliente.gcm.GcmIntentService;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.Md5;
import teldenia.cliente.ws.CarreraWS;
import teldenia.cliente.ws.DispositivoWS;
import teldenia.cliente.ws.LoginWS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: users on the stand-in back end, made through the app's own ws/ classes, and the
 * app opened from its launcher and logged in as one of them.
 */
public class Entrada {

	public static final String PASSWORD = "clave123";
	private static int contador = 0;

	/** Registers a new user on the back end as the registration screens do; returns the e-mail. */
	public static String nuevoUsuario() throws Exception {
		return nuevoUsuario("usuario" + System.nanoTime() + "_" + (contador++) + "@correo.pe");
	}

	/** Registers a user with that e-mail as the registration screens do; returns the e-mail. */
	public static String nuevoUsuario(final String email) throws Exception {
		StandIns.start();
		final String crd = new Crypto(RuntimeEnvironment.getApplication()).encrypt(email + "-" + Md5.toMd5(PASSWORD));
		enLaApp(() -> {
			Integer co_dispos = DispositivoWS.obtenerCodigoDispositivo("imei", "serie", 1, "15", "gcm-prueba");
			Integer co_sesion = LoginWS.iniciarSesionAnonima(co_dispos, null, null);
			return LoginWS.registrarUsuario(co_sesion, crd, 0, "Quispe", "Rojas", "Ana", "40404040", "987654321", "Femenino");
		});
		return email;
	}

	/** Opens the app from its launcher and logs in through the form; returns the screen it lands on. */
	public static Activity entrar(String email, String password) throws Exception {
		StandIns.start();
		Activity launcher = Pantalla.abrirLauncher();
		Pantalla.esperar(3000);
		launcher.findViewById(R.id.inicia_sesion_btn).performClick();
		Pantalla.esperar(500);
		((TextView) launcher.findViewById(R.id.username)).setText(email);
		((TextView) launcher.findViewById(R.id.password)).setText(password);
		launcher.findViewById(R.id.login_btn).performClick();
		return Pantalla.siguiente(10000);
	}

	/** A new user, logged in: the screen the app lands on (the main map). */
	public static Activity entrar() throws Exception {
		return entrar(nuevoUsuario(), PASSWORD);
	}

	/** A GET to a control path of the back end's stand-in (the driver's side of a ride). */
	public static String control(String ruta) throws Exception {
		StandIns.start();
		try (InputStream in = new URL("https://ws.servicio.example:8082/control/" + ruta).openStream()) {
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}
	}

	/** Runs a call on the app's AsyncTask queue (its ws/ classes share one HTTP client) and waits for it. */
	public static <T> T enLaApp(Callable<T> llamada) throws Exception {
		FutureTask<T> tarea = new FutureTask<T>(llamada);
		AsyncTask.SERIAL_EXECUTOR.execute(tarea);
		while (!tarea.isDone()) {
			Pantalla.esperar(50);
		}
		try {
			return tarea.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	/** A ride of the logged-in user from Miraflores to Lince, asked for as the app does; a booking when fe_reserv is given. */
	public static int pedirCarrera(final Long fe_reserv) throws Exception {
		final ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		return enLaApp(() -> {
			int co = CarreraWS.registrarCarrera(app.getSesion_manager().getSesion().getCo_sesion(), 0.0, 0.0,
					Integer.parseInt(app.getString(R.string.ti_solici)));
			CarreraWS.registrarSubCarreraPresupuestoCorpor(co, 1, -12.11, -77.03, -12.09, -77.04,
					"Av. Larco 100", "Av. Arequipa 2500", null, null, null, null, null);
			CarreraWS.pedirTaxi(co, 1, fe_reserv, 1, null, null, null);
			return co;
		});
	}

	/** The pushes the back end sent since the last call: {gcm_id, tipo, mensaje} each. */
	public static List<String[]> pushes() throws Exception {
		List<String[]> l = new ArrayList<>();
		for (JsonElement e : JsonParser.parseString(control("push")).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			l.add(new String[] { o.get("gcm_id").getAsString(), o.get("tipo").getAsString(), o.get("mensaje").getAsString() });
		}
		return l;
	}

	/** Delivers a push as the device would: GCM's ordered broadcast to the app's receiver, then the service it starts. */
	public static void push(String tipo, String mensaje) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendOrderedBroadcast(gcm(app, tipo, mensaje), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent servicio = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), servicio.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, servicio).create().startCommand(0, 1);
		Pantalla.esperar(100);
	}

	/** GCM's broadcast of a push to the app's receiver. */
	private static Intent gcm(Application app, String tipo, String mensaje) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setComponent(new ComponentName(app, GcmBroadcastReceiver.class))
				.putExtra("message_type", "gcm").putExtra("tipo", tipo).putExtra("mensaje", mensaje);
	}

	/**
	 * Delivers pushes {tipo, mensaje} that come one right after another: one running service takes
	 * them in turn on its worker thread, and only then may the main looper run what they posted.
	 */
	public static void pushSeguidos(String[]... pushes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> servicios = new ArrayList<>();
		for (String[] p : pushes) {
			app.sendOrderedBroadcast(gcm(app, p[0], p[1]), null);
			shadowOf(Looper.getMainLooper()).idle();
			servicios.add(shadowOf(app).getNextStartedService());
		}
		ServiceController<GcmIntentService> servicio = Robolectric.buildService(GcmIntentService.class, servicios.get(0)).create();
		for (int i = 0; i < servicios.size(); i++) {
			servicio.withIntent(servicios.get(i)).startCommand(0, i + 1);
		}
		// Waits for the worker thread to finish them, without running the main looper
		shadowOf((Looper) campo(servicio.get(), "mServiceLooper")).idle();
	}

	/** Taps the row of the side menu that has that code. */
	public static void tocarMenu(Activity pantalla, int codigo) {
		ListView lista = (ListView) pantalla.findViewById(R.id.left_drawer);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (((MenuItem) lista.getAdapter().getItem(i)).getCodigo() == codigo) {
				lista.getAdapter().getView(i, null, lista).performClick();
				return;
			}
		}
		throw new AssertionError("No hay opcion " + codigo + " en el menu");
	}

	public static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The value of an object's private field, its own or a superclass's. */
	@SuppressWarnings("unchecked")
	public static <T> T campo(Object o, String nombre) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(nombre);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException ex) {
				// the superclass's
			}
		}
		throw new NoSuchFieldException(nombre);
	}
}
