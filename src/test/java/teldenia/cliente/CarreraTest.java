package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import standins.Pantalla;
import teldenia.cliente.gcm.GcmBroadcastReceiver;
import teldenia.cliente.gcm.GcmIntentService;
import teldenia.cliente.util.CarreraResumen;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.CarreraWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ride after it is asked for: following it on the map, cancelling it, its summary and the
 * driver's rating, the active rides and the history. Each ride is asked for once through the
 * app's own ws/ classes with the logged-in session, and the driver's side moves it through the
 * back end's /control/carrera paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CarreraTest {

	/** Pickup and drop-off of the rides: Miraflores to Lince. */
	private static final double INI_LAT = -12.1100, INI_LON = -77.0300, DES_LAT = -12.0900, DES_LON = -77.0400;

	@Test
	public void seguirLaCarreraDesdeQueElTaxiVieneHastaQueTermina() throws Exception {
		ShadowLog.stream = System.out;
		long t0 = System.currentTimeMillis();
		Activity mapa = Entrada.entrar();
		System.out.println("TIEMPO entrar " + (System.currentTimeMillis() - t0));
		int co = pedirCarrera(null);
		control(co, "aceptar/1");
		MapaTaxistaActivity seguir = abrirCarrera(mapa, co);
		System.out.println("TIEMPO abrir " + (System.currentTimeMillis() - t0));

		assertEquals("Tu taxi está en camino", texto(seguir, R.id.estado_carrera_lbl));
		assertEquals("Juan Pérez Quispe", texto(seguir, R.id.nombre_lbl));
		assertEquals("ABC-123", texto(seguir, R.id.placa_lbl));
		assertEquals("41234567", texto(seguir, R.id.dni_large_lbl));
		assertEquals("Toyota Yaris", texto(seguir, R.id.carro_large_lbl));
		assertEquals("Blanco", texto(seguir, R.id.color_large_lbl));
		assertEquals(4f, ((RatingBar) seguir.findViewById(R.id.rating_taxista)).getRating(), 0f);
		assertEquals(Util.dpToPx(100), foto(seguir, R.id.taxista_img).getWidth());
		assertEquals(Util.dpToPx(120), foto(seguir, R.id.carro_image_info).getWidth());

		seguir.llamar_taxista(null);
		Intent llamada = shadowOf(seguir).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:987654321", llamada.getDataString());

		seguir.mostrarInformacion(null);
		Pantalla.esperar(1500);
		assertEquals(View.VISIBLE, seguir.findViewById(R.id.taxista_info_large_layout).getVisibility());
		seguir.cerrarInformacion(null);
		Pantalla.esperar(1500);
		assertEquals(View.GONE, seguir.findViewById(R.id.taxista_info_large_layout).getVisibility());

		// The taxi drives south along one axis: each poll tells the distance, and (from the second
		// position on) moves its marker there
		control(co, "mover/-12.1300/-77.0290");
		esperarTexto(seguir, R.id.estado_carrera_lbl, "Tu taxi está a 2 km.");
		control(co, "mover/-12.1400/-77.0290");
		esperarTexto(seguir, R.id.estado_carrera_lbl, "Tu taxi está a 3 km.");
		Pantalla.esperar(11000);
		shadowOf(seguir).clickMenuItem(R.id.action_ubicar_taxista);
		LatLng centro = mapa(seguir).getCameraPosition().target;
		assertEquals(-12.1400, centro.latitude, 1e-4);
		assertEquals(-77.0290, centro.longitude, 1e-4);

		System.out.println("TIEMPO movio " + (System.currentTimeMillis() - t0));
		// It arrives: the back end's push tipo 3 changes the banner
		control(co, "llegar");
		entregarPushes(co);
		esperarTexto(seguir, R.id.estado_carrera_lbl, "Tu taxi ya llegó");

		// On board: the ride is in progress, with the route from the directions service
		seguir.abordoCliente(null);
		Pantalla.esperar(1500);
		assertEquals("Carrera en curso", texto(seguir, R.id.estado_carrera_lbl));
		assertTrue(((Polyline) campo(seguir, "poly_ruta_carrera")).getPoints().size() > 1);

		// The trail grows as the taxi moves; when the back end ends the ride the poll opens its summary
		final int rastro = ((Polyline) campo(seguir, "poly_rastro_taxista")).getPoints().size();
		control(co, "mover/-12.1000/-77.0350");
		final Polyline trazo = (Polyline) campo(seguir, "poly_rastro_taxista");
		esperarQue(() -> trazo.getPoints().size() > rastro);
		assertEquals(-12.1000, trazo.getPoints().get(rastro).latitude, 1e-4);
		assertEquals(-77.0350, trazo.getPoints().get(rastro).longitude, 1e-4);
		control(co, "terminar");
		Activity fin = null;
		for (int i = 0; i < 40 && fin == null; i++) {
			fin = Pantalla.siguiente(500);
		}
		assertEquals(CarreraFinalizadaActivity.class, fin.getClass());
		assertTrue(seguir.isFinishing());
		System.out.println("TIEMPO fin " + (System.currentTimeMillis() - t0));
	}

	// -----------------------------------------------------------------------------------------

	/** Asks for a ride from Miraflores to Lince, as the app does, with the logged-in session. */
	private static int pedirCarrera(Long fe_reserv) throws Exception {
		ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		Integer co_sesion = app.getSesion_manager().getSesion().getCo_sesion();
		int co = CarreraWS.registrarCarrera(co_sesion, 0.0, 0.0, Integer.parseInt(app.getString(R.string.ti_solici)));
		CarreraWS.registrarSubCarreraPresupuestoCorpor(co, 1, INI_LAT, INI_LON, DES_LAT, DES_LON,
				"Av. Larco 100", "Av. Arequipa 2500", null, null, null, null, null);
		CarreraWS.pedirTaxi(co, 1, fe_reserv, 1, null, null, null);
		return co;
	}

	/** The driver's side of the ride, through the back end. */
	private static String control(int co, String accion) throws Exception {
		return Entrada.control("carrera/" + co + "/" + accion);
	}

	/** Taps the drawer row of the given menu code and opens the screen it starts. */
	private static Activity menu(Activity activity, int codigo) throws Exception {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		ListAdapter a = drawer.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((teldenia.cliente.menu.MenuItem) a.getItem(i)).getCodigo() == codigo) {
				a.getView(i, null, drawer).performClick();
				return Pantalla.siguiente(2000);
			}
		}
		return null;
	}

	/** Active rides from the drawer, then a tap on the ride's row. */
	private static MapaTaxistaActivity abrirCarrera(Activity pantalla, int co) throws Exception {
		Activity carreras = menu(pantalla, teldenia.cliente.menu.MenuItem.COD_ACTIVO);
		Pantalla.esperar(1500);
		return (MapaTaxistaActivity) tocarFila(carreras, co, 2500);
	}

	/** Taps the row of the ride in the screen's list of rides and opens what it starts. */
	private static Activity tocarFila(Activity pantalla, int co, long espera) throws Exception {
		ListView lv = (ListView) pantalla.findViewById(R.id.carreras_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View fila = lv.getAdapter().getView(i, null, lv);
			if (lv.getAdapter().getItemId(i) == co || Integer.valueOf(co).equals(fila.getTag())) {
				lv.performItemClick(fila, i, lv.getAdapter().getItemId(i));
				Activity siguiente = Pantalla.siguiente(2000);
				Pantalla.esperar(espera);
				return siguiente;
			}
		}
		throw new AssertionError("La carrera " + co + " no esta en la lista");
	}

	/** Delivers, as the device would, the pushes tipo 3 that the back end sent about the ride. */
	private static void entregarPushes(int co) throws Exception {
		JSONArray l = new JSONArray(Entrada.control("push"));
		for (int i = 0; i < l.length(); i++) {
			JSONObject p = l.getJSONObject(i);
			if (p.getString("tipo").equals("3") && p.getString("mensaje").startsWith(co + "-")) {
				Application app = RuntimeEnvironment.getApplication();
				Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm")
						.putExtra("tipo", p.getString("tipo")).putExtra("mensaje", p.getString("mensaje"));
				app.sendOrderedBroadcast(push.setComponent(new ComponentName(app, GcmBroadcastReceiver.class)), null);
				Pantalla.esperar(100);
				Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			}
		}
		Pantalla.esperar(500);
	}

	/** Waits up to about 12 s of real time (a poll is every 10 s) for a text. */
	private static void esperarTexto(Activity a, int id, String esperado) throws Exception {
		esperarQue(() -> esperado.equals(texto(a, id)));
		assertEquals(esperado, texto(a, id));
	}

	/** Waits up to about 20 s of real time, and 50 s of the main looper's, for a condition. */
	private static void esperarQue(Callable<Boolean> condicion) throws Exception {
		for (int i = 0; i < 100 && !condicion.call(); i++) {
			Pantalla.esperar(500);
		}
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static android.graphics.Bitmap foto(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	private static GoogleMap mapa(FragmentActivity a) {
		return ((CustomMapFragment) a.getSupportFragmentManager().findFragmentByTag("taxistamapfragment")).getMap();
	}

	private static Object campo(Object o, String nombre) throws Exception {
		Field f = o.getClass().getDeclaredField(nombre);
		f.setAccessible(true);
		return f.get(o);
	}
}
