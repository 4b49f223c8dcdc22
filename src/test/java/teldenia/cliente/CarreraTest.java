package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standins.Pantalla;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.CarreraWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldenia.cliente.Entrada.campo;
import static teldenia.cliente.Entrada.texto;

/**
 * The ride after it is asked for: following it on the map, cancelling it, its summary and the
 * driver's rating, the active rides and the history. Each ride is asked for once through the
 * app's own ws/ classes with the logged-in session, and the driver's side moves it through the
 * back end's /control/carrera paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CarreraTest {

	/** Each test starts on the back end's seed: no taxi left busy or moved by another test. */
	@Before
	public void limpiar() throws Exception {
		Entrada.control("reset");
	}

	/** Pickup and drop-off of the rides: Miraflores to Lince. */
	private static final double INI_LAT = -12.1100, INI_LON = -77.0300, DES_LAT = -12.0900, DES_LON = -77.0400;

	@Test
	public void seguirLaCarreraDesdeQueElTaxiVieneHastaQueTermina() throws Exception {
		Activity mapa = Entrada.entrar();
		int co = Entrada.pedirCarrera(null);
		control(co, "aceptar/1");
		MapaTaxistaActivity seguir = abrirCarrera(mapa, co);

		assertEquals("Tu taxi está en camino", texto(seguir, R.id.estado_carrera_lbl));
		assertEquals("Juan Pérez Quispe", texto(seguir, R.id.nombre_lbl));
		assertEquals("ABC-123", texto(seguir, R.id.placa_lbl));
		assertEquals("41234567", texto(seguir, R.id.dni_large_lbl));
		assertEquals("Toyota Yaris", texto(seguir, R.id.carro_large_lbl));
		assertEquals("Blanco", texto(seguir, R.id.color_large_lbl));
		assertEquals(4f, ((RatingBar) seguir.findViewById(R.id.rating_taxista)).getRating(), 0f);
		assertEquals(Util.dpToPx(100), foto(seguir, R.id.taxista_img).getWidth());
		assertEquals(Util.dpToPx(120), foto(seguir, R.id.carro_image_info).getWidth());

		// Turned: the screen made again, with the map it kept, shows the ride at once
		seguir = (MapaTaxistaActivity) girar(seguir);
		assertEquals("Tu taxi está en camino", texto(seguir, R.id.estado_carrera_lbl));
		assertEquals("ABC-123", texto(seguir, R.id.placa_lbl));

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
		// The marker's last animation frame may pass its target a little (a late frame gives t > 1)
		assertEquals(-12.1400, centro.latitude, 1e-3);
		assertEquals(-77.0290, centro.longitude, 1e-3);

		// It arrives: the back end's push tipo 3 changes the banner
		control(co, "llegar");
		entregarPushes(co);
		esperarTexto(seguir, R.id.estado_carrera_lbl, "Tu taxi ya llegó");

		// On board: the ride is in progress, with the route from the directions service
		seguir.abordoCliente(null);
		Pantalla.esperar(1500);
		assertEquals("Carrera en curso", texto(seguir, R.id.estado_carrera_lbl));
		assertEquals(5, estado(co));
		assertTrue(((Polyline) campo(seguir, "poly_ruta_carrera")).getPoints().size() > 1);

		// The taxi drives on and the driver ends the ride: the last poll draws the move on the trail
		// and, seeing the ride ended, opens its summary
		final Polyline trazo = (Polyline) campo(seguir, "poly_rastro_taxista");
		final int rastro = trazo.getPoints().size();
		control(co, "mover/-12.1000/-77.0350");
		control(co, "terminar");
		Activity fin = siguiente(30000);
		assertEquals(CarreraFinalizadaActivity.class, fin.getClass());
		assertTrue(seguir.isFinishing());
		esperarQue(() -> trazo.getPoints().size() > rastro);
		assertEquals(-12.1000, trazo.getPoints().get(rastro).latitude, 1e-3);
		assertEquals(-77.0350, trazo.getPoints().get(rastro).longitude, 1e-3);
	}

	@Test
	public void cancelarLaCarreraConfirmandoYSiYaEmpezoNoSePuede() throws Exception {
		Activity mapa = Entrada.entrar();
		int co = Entrada.pedirCarrera(null);
		control(co, "aceptar");
		MapaTaxistaActivity seguir = abrirCarrera(mapa, co);

		// "No" keeps the ride
		seguir.cancelar(null);
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancelar pedido", shadowOf(confirmar).getTitle().toString());
		confirmar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Pantalla.esperar(1000);
		assertTrue(estado(co) == 3 && !seguir.isFinishing());

		// Once the ride has started the back end refuses, and the screen says so and stays
		control(co, "iniciar");
		seguir.cancelar(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(1500);
		assertEquals("No se pudo cancelar la carrera.", ShadowToast.getTextOfLatestToast());
		assertTrue(estado(co) == 5 && !seguir.isFinishing());

		// Back leaves the ride for the map
		seguir.onBackPressed();
		assertEquals(CarrerasActivity.class, siguiente(2000).getClass());
		mapa = siguiente(2000);
		assertEquals(StartMapActivity.class, mapa.getClass());
		control(co, "terminar");

		// Confirmed on a ride whose taxi is on its way: cancelled on the back end, the reason, then the map
		int otra = Entrada.pedirCarrera(null);
		control(otra, "aceptar");
		seguir = abrirCarrera(mapa, otra);
		seguir.cancelar(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity motivo = siguiente(3000);
		assertEquals(CancelarCarreraActivity.class, motivo.getClass());
		assertEquals(7, estado(otra));
		((RadioGroup) motivo.findViewById(R.id.respuesta_rg)).getChildAt(0).performClick();
		((CancelarCarreraActivity) motivo).hecho(null);
		assertEquals(StartMapActivity.class, siguiente(2000).getClass());
		assertTrue(motivo.isFinishing());
	}

	@Test
	public void laCarreraTerminadaMuestraSuResumenYSeCalifica() throws Exception {
		Activity mapa = Entrada.entrar();
		int co = Entrada.pedirCarrera(null);
		control(co, "aceptar/2");
		control(co, "iniciar");
		abrirCarrera(mapa, co);
		control(co, "terminar");
		entregarPushes(co);
		Activity fin = siguiente(3000);
		Pantalla.esperar(1500);

		assertEquals(CarreraFinalizadaActivity.class, fin.getClass());
		assertEquals("Tu carrera finalizó", texto(fin, R.id.titulo));
		assertTrue(texto(fin, R.id.fecha_lbl).startsWith(new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
		assertEquals("Carlos Mamani Flores", texto(fin, R.id.taxista_nombre_lbl));
		assertEquals("Hyundai Accent", texto(fin, R.id.carro_lbl));
		assertEquals("B7Q-456", texto(fin, R.id.placa_lbl));
		assertEquals("Miraflores", texto(fin, R.id.desde_distrito_lbl));
		assertEquals("Av. Larco 100", texto(fin, R.id.desde_direccion_lbl));
		assertEquals("Lince", texto(fin, R.id.hasta_distrito_lbl));
		assertEquals("Av. Arequipa 2500", texto(fin, R.id.hasta_direccion_lbl));
		assertEquals("1 min.", texto(fin, R.id.tiempo_lbl));
		assertEquals(String.format(Locale.US, "S/. %.2f - Efectivo", tarifa(co)), texto(fin, R.id.precio_lbl));
		assertEquals(View.VISIBLE, fin.findViewById(R.id.calificar_layout).getVisibility());
		assertEquals(View.GONE, fin.findViewById(R.id.hecho_layout).getVisibility());

		((CarreraFinalizadaActivity) fin).calificarTaxista(null);
		Activity calificar = siguiente(2000);
		RatingBar estrellas = (RatingBar) calificar.findViewById(R.id.rating_taxista);
		estrellas.setRating(0f);
		assertEquals(1f, estrellas.getRating(), 0f);
		assertEquals("Deficiente", texto(calificar, R.id.puntuacion_txt));
		estrellas.setRating(5f);
		assertEquals("Excelente", texto(calificar, R.id.puntuacion_txt));
		((EditText) calificar.findViewById(R.id.comentario_taxista)).setText("Muy amable");
		((CalificarTaxistaActivity) calificar).registrar(null);
		assertEquals(StartMapActivity.class, siguiente(3000).getClass());
		assertTrue(Entrada.enLaApp(() -> CarreraWS.obtenerResumen(co)).getIl_califi());
	}

	@Test
	public void lasCarrerasActivasAlVolverALaAppYLaListaVacia() throws Exception {
		Entrada.entrar();
		long reserva = System.currentTimeMillis() + 3 * 3600 * 1000L;
		int co = Entrada.pedirCarrera(reserva);
		int enCurso = Entrada.pedirCarrera(null);
		control(enCurso, "aceptar");
		control(enCurso, "iniciar");

		// The app opened again starts on the active rides, where the booking shows its time
		Pantalla.abrirLauncher();
		Activity carreras = siguiente(15000);
		Pantalla.esperar(1500);
		assertEquals(CarrerasActivity.class, carreras.getClass());
		assertEquals("Carreras activas", texto(carreras, R.id.toolbar_title));
		assertTrue(Pantalla.textos(carreras).contains("Reserva para " + new SimpleDateFormat("dd / MM   hh:mm aa").format(new Date(reserva))));

		// The ride in progress is green; its row, recycled by the list for the booking, takes the booking's colour
		ListView lv = (ListView) carreras.findViewById(R.id.carreras_lv);
		View verde = null;
		int filaReserva = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View fila = lv.getAdapter().getView(i, null, lv);
			if (Integer.valueOf(enCurso).equals(fila.getTag())) {
				verde = fila;
			} else if (Integer.valueOf(co).equals(fila.getTag())) {
				filaReserva = i;
			}
		}
		assertEquals(carreras.getResources().getColor(R.color.app_green), ((ColorDrawable) verde.findViewById(R.id.estado_carrera_view).getBackground()).getColor());
		int propio = ((ColorDrawable) lv.getAdapter().getView(filaReserva, null, lv).findViewById(R.id.estado_carrera_view).getBackground()).getColor();
		View reciclada = lv.getAdapter().getView(filaReserva, verde, lv);
		assertEquals(propio, ((ColorDrawable) reciclada.findViewById(R.id.estado_carrera_view).getBackground()).getColor());
		control(enCurso, "terminar");

		// Its row opens it: a booking with no driver yet
		MapaTaxistaActivity seguir = (MapaTaxistaActivity) tocarFila(carreras, co, 2500);
		assertEquals("Reserva", texto(seguir, R.id.estado_carrera_lbl));
		assertEquals(View.VISIBLE, seguir.findViewById(R.id.no_taxista_view).getVisibility());

		// A driver takes the booking, then cancels it: the pushes tipo 3 change the screen, the last back to the map;
		// so also with an unread-count push right after the first, and with the screen left (stopped)
		// right after the last came, each before the screen runs the change
		control(co, "aceptar");
		entregarPushes(co, new String[] { "5", "1" });
		assertEquals("Tu taxi está en camino", texto(seguir, R.id.estado_carrera_lbl));
		control(co, "cancelar");
		entregarPushes(co, controlador(seguir));
		assertEquals("Lo sentimos, se ha cancelado tu carrera.", ShadowToast.getTextOfLatestToast());
		Activity mapa = siguiente(2000);
		assertEquals(StartMapActivity.class, mapa.getClass());
		assertTrue(seguir.isFinishing());

		// Turned before the reply (the app's queue held meanwhile): the old screen drops it, the new one asks again
		CountDownLatch lenta = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				lenta.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// let the queue go on
			}
		});
		Activity vacias = menu(mapa, teldenia.cliente.menu.MenuItem.COD_ACTIVO);
		pantallas.get(pantallas.size() - 1).recreate();
		vacias = pantallas.get(pantallas.size() - 1).get();
		lenta.countDown();
		Pantalla.esperar(1500);
		assertTrue(Pantalla.textos(vacias).contains("No tienes carreras activas"));
	}

	@Test
	public void elHistorialDelMesOtroMesYCalificarDesdeElResumen() throws Exception {
		Activity mapa = Entrada.entrar();
		int co = Entrada.pedirCarrera(null);
		control(co, "aceptar");
		control(co, "iniciar");
		control(co, "terminar");

		FragmentActivity historial = (FragmentActivity) menu(mapa, teldenia.cliente.menu.MenuItem.COD_HISTORIAL);
		Pantalla.esperar(1500);
		Calendar hoy = Calendar.getInstance();
		assertEquals("Historial", texto(historial, R.id.toolbar_title));
		assertEquals(MESES[hoy.get(Calendar.MONTH)] + "/" + hoy.get(Calendar.YEAR), texto(historial, R.id.fecha_lbl));
		ListView lv = (ListView) historial.findViewById(R.id.carreras_lv);
		assertEquals(1, lv.getAdapter().getCount());
		View fila = lv.getAdapter().getView(0, null, lv);
		assertEquals("Av. Larco 100", ((TextView) fila.findViewById(R.id.direccion_lbl)).getText().toString());
		assertEquals(View.VISIBLE, fila.findViewById(R.id.sin_califi_img).getVisibility());

		// Another month has no rides; this month again lists the ride
		Calendar antes = (Calendar) hoy.clone();
		antes.add(Calendar.MONTH, -1);
		elegirMes(historial, antes);
		assertEquals("No hay resultados.", texto(historial, R.id.mensaje_2_lbl));
		assertEquals(MESES[antes.get(Calendar.MONTH)] + " / " + antes.get(Calendar.YEAR), texto(historial, R.id.fecha_lbl));
		elegirMes(historial, hoy);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(1, lv.getAdapter().getCount());

		// The row opens its summary, which offers the rating (with no comment here)
		Activity resumen = tocarFila(historial, co, 500);
		assertEquals("Resumen", texto(resumen, R.id.titulo));
		((CarreraFinalizadaActivity) resumen).calificarTaxista(null);
		Activity calificar = siguiente(2000);
		((CalificarTaxistaActivity) calificar).registrar(null);
		assertEquals(CarrerasActivity.class, siguiente(3000).getClass());
		mapa = siguiente(2000);
		assertEquals(StartMapActivity.class, mapa.getClass());

		// Rated, the history no longer offers it
		historial = (FragmentActivity) menu(mapa, teldenia.cliente.menu.MenuItem.COD_HISTORIAL);
		Pantalla.esperar(1500);
		lv = (ListView) historial.findViewById(R.id.carreras_lv);
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.sin_califi_img).getVisibility());
		resumen = tocarFila(historial, co, 500);
		assertEquals(View.VISIBLE, resumen.findViewById(R.id.hecho_layout).getVisibility());
		assertEquals(View.GONE, resumen.findViewById(R.id.calificar_layout).getVisibility());
	}

	// -----------------------------------------------------------------------------------------

	/**
	 * Waits up to ms for the app to start another screen and opens it as the device would: a
	 * screen that finishes in onCreate goes no further, and the screens that have finished are
	 * stopped (their timers with them).
	 */
	@SuppressWarnings("unchecked")
	private Activity siguiente(long ms) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (long t = 0; t <= ms; t += 100) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				cerrarTerminadas();
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).create();
				if (c.get().isFinishing()) {
					c.destroy();
				} else {
					c.start().postCreate(null).resume().visible();
					pantallas.add(c);
				}
				return c.get();
			}
			Pantalla.esperar(100);
		}
		return null;
	}

	private final List<ActivityController<? extends Activity>> pantallas = new ArrayList<ActivityController<? extends Activity>>();

	/** Turns the device on a screen opened here: Android makes it again from its saved state. */
	private Activity girar(Activity a) {
		return controlador(a).recreate().get();
	}

	private void cerrarTerminadas() {
		for (ActivityController<? extends Activity> c : pantallas) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	/** At the end the screens opened here are stopped, so that none goes on polling. */
	@After
	public void cerrar() {
		for (ActivityController<? extends Activity> c : pantallas) {
			if (!c.get().isFinishing()) {
				c.get().finish();
			}
		}
		cerrarTerminadas();
	}

	private static final String[] MESES = { "ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic" };

	/** The ride as the back end holds it. */
	private static JSONObject carrera(int co) throws Exception {
		JSONArray l = new JSONArray(Entrada.control("carreras"));
		for (int i = 0; i < l.length(); i++) {
			if (l.getJSONObject(i).getInt("co_carrer") == co) {
				return l.getJSONObject(i);
			}
		}
		return null;
	}

	private static int estado(int co) throws Exception {
		return carrera(co).getInt("estado_carrera");
	}

	private static double tarifa(int co) throws Exception {
		return carrera(co).getDouble("va_tarifa");
	}

	/** Taps the history's month and picks the month of the date in its dialog. */
	private static void elegirMes(FragmentActivity historial, Calendar fecha) {
		historial.findViewById(R.id.fecha_layout).performClick();
		Pantalla.esperar(300);
		DatePickerDialog dialogo = (DatePickerDialog) ((DialogFragment) historial.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		dialogo.updateDate(fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), 1);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(1500);
	}

	/** The driver's side of the ride, through the back end. */
	private static String control(int co, String accion) throws Exception {
		return Entrada.control("carrera/" + co + "/" + accion);
	}

	/** Taps the drawer row of the given menu code and opens the screen it starts. */
	private Activity menu(Activity activity, int codigo) throws Exception {
		Entrada.tocarMenu(activity, codigo);
		return siguiente(2000);
	}

	/** Active rides from the drawer, then a tap on the ride's row. */
	private MapaTaxistaActivity abrirCarrera(Activity pantalla, int co) throws Exception {
		Activity carreras = menu(pantalla, teldenia.cliente.menu.MenuItem.COD_ACTIVO);
		Pantalla.esperar(1500);
		return (MapaTaxistaActivity) tocarFila(carreras, co, 2500);
	}

	/** Taps the row of the ride in the screen's list of rides and opens what it starts. */
	private Activity tocarFila(Activity pantalla, int co, long espera) throws Exception {
		ListView lv = (ListView) pantalla.findViewById(R.id.carreras_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View fila = lv.getAdapter().getView(i, null, lv);
			// Active rides carry the ride in the row's tag, the history in the row's id
			if (Integer.valueOf(co).equals(fila.getTag()) || (fila.getTag() == null && lv.getAdapter().getItemId(i) == co)) {
				lv.performItemClick(fila, i, lv.getAdapter().getItemId(i));
				Activity siguiente = siguiente(2000);
				Pantalla.esperar(espera);
				return siguiente;
			}
		}
		throw new AssertionError("La carrera " + co + " no esta en la lista");
	}

	/** The pushes tipo 3 that the back end sent about the ride: {tipo, mensaje} each. */
	private static List<String[]> pushesDe(int co) throws Exception {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] p : Entrada.pushes()) {
			if (p[1].equals("3") && p[2].startsWith(co + "-")) {
				l.add(new String[] { p[1], p[2] });
			}
		}
		return l;
	}

	/** Delivers, as the device would, the pushes tipo 3 that the back end sent about the ride. */
	private static void entregarPushes(int co) throws Exception {
		for (String[] p : pushesDe(co)) {
			Entrada.push(p[0], p[1]);
		}
		Pantalla.esperar(500);
	}

	/** As entregarPushes, and then the other push, all before the screen runs what they change. */
	private static void entregarPushes(int co, String[] otro) throws Exception {
		List<String[]> l = pushesDe(co);
		l.add(otro);
		Entrada.pushSeguidos(l.toArray(new String[0][]));
		Pantalla.esperar(500);
	}

	/** As entregarPushes, with the screen stopped after the service took them and before it runs what they change. */
	private static void entregarPushes(int co, ActivityController<? extends Activity> pantalla) throws Exception {
		Entrada.pushSeguidos(pushesDe(co).toArray(new String[0][]));
		pantalla.pause().stop();
		Pantalla.esperar(500);
	}

	/** The controller of a screen opened here. */
	private ActivityController<? extends Activity> controlador(Activity a) {
		for (ActivityController<? extends Activity> c : pantallas) {
			if (c.get() == a) {
				return c;
			}
		}
		throw new AssertionError("La pantalla no se abrio aqui");
	}

	/** Waits for a text on the screen (a poll comes every 10 s). */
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

	private static android.graphics.Bitmap foto(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	private static GoogleMap mapa(FragmentActivity a) {
		return ((CustomMapFragment) a.getSupportFragmentManager().findFragmentByTag("taxistamapfragment")).getMap();
	}
}
