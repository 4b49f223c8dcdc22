package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import standins.Pantalla;
import teldenia.cliente.gcm.GcmBroadcastReceiver;
import teldenia.cliente.gcm.GcmIntentService;
import teldenia.cliente.map.CustomMarker;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.ws.CarreraWS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * issue 9 [request]: the main map with nearby taxis, the quick request, the request with options and
 * the wait for a driver, from the app's start on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PedidoTest {

	/** The device's GPS fix: Miraflores, about 150 m from taxi 1 and 1.4 km north of Larcomar. */
	private static final double LAT = -12.1190, LON = -77.0300;

	@Test
	public void elMapaSeCentraEnElDispositivoYMuestraCalleTaxisYFavoritas() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ubicar(LAT, LON);
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar();
		EditText calle = (EditText) mapa.findViewById(R.id.direccion_txt);
		EditText numero = (EditText) mapa.findViewById(R.id.numero_txt);
		hasta(() -> calle.getText().length() > 0, 5000);
		GoogleMap map = campo(mapa, "map");
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(LON, map.getCameraPosition().target.longitude, 1e-9);
		assertTrue(numero.getText().length() > 0);

		// Taxi 1 is the only one within the 1 km around the pin, and it is free
		Map<Integer, CustomMarker> taxis = campo(mapa, "m_markers_taxis");
		hasta(() -> !taxis.isEmpty(), 5000);
		assertEquals(java.util.Collections.singleton(1), taxis.keySet());
		assertSame(recurso(R.drawable.taxi_disponible), icono(taxis.get(1).getMarker()));
		// ... until a ride takes it: the next refresh (every 10 s) draws it busy
		long tomado = SystemClock.uptimeMillis();
		otraCarreraTomadaPor(1);

		// The first-run tutorial, three steps, then never again
		mapa.onWindowFocusChanged(true);
		View tutorial = mapa.findViewById(R.id.tutorial_background);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		for (int i = 0; i < 3; i++) {
			tutorial.performClick();
		}
		assertNotEquals(View.VISIBLE, tutorial.getVisibility());
		mapa.onWindowFocusChanged(true);
		assertNotEquals(View.VISIBLE, tutorial.getVisibility());

		// The pin saved as a favourite: its marker joins the seed's four
		Map<Marker, DireccionFavorita> favoritas = campo(mapa, "m_marker_favoritos");
		assertEquals(4, favoritas.size());
		mapa.findViewById(R.id.guardar_favorita_img).performClick();
		Pantalla.esperar(1500);
		assertEquals("Se guard\u00f3 la direcci\u00f3n favorita", ShadowToast.getTextOfLatestToast());
		assertEquals(5, favoritas.size());
		assertEquals(View.GONE, mapa.findViewById(R.id.guardar_favorita_img).getVisibility());

		// Zoom out halves the distances on screen; a tap on Larcomar's marker centres the map on it
		LatLng larcomar = new LatLng(-12.1318, -77.0305);
		int antes = map.getProjection().toScreenLocation(larcomar).y - map.getProjection().toScreenLocation(map.getCameraPosition().target).y;
		mapa.findViewById(R.id.zoom_out_img).performClick();
		Pantalla.esperar(200);
		int despues = map.getProjection().toScreenLocation(larcomar).y - map.getProjection().toScreenLocation(map.getCameraPosition().target).y;
		assertEquals(antes / 2.0, despues, 1.0);
		mapa.findViewById(R.id.zoom_in_img).performClick();
		mapa.findViewById(R.id.zoom_out_img).performClick();
		Pantalla.esperar(500);
		android.graphics.Point p = map.getProjection().toScreenLocation(larcomar);
		View vistaMapa = mapa.getSupportFragmentManager().findFragmentById(R.id.map_start_map_layout).getView();
		tocar(vistaMapa, p.x, p.y - 10);
		Pantalla.esperar(1500);
		assertEquals(-12.1318, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals("Malec\u00f3n de la Reserva 610, Miraflores", calle.getText().toString());
		assertEquals(View.GONE, numero.getVisibility());

		// The refresh
		hasta(() -> SystemClock.uptimeMillis() > tomado && recurso(R.drawable.taxi_ocupado) == icono(taxis.get(1).getMarker()), 15000);
	}

	@Test
	public void pedirYaRegistraLaCarreraYEsperaUnTaxi() throws Exception {
		ubicar(LAT, LON);
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar();
		EditText calle = (EditText) mapa.findViewById(R.id.direccion_txt);
		hasta(() -> calle.getText().length() > 0, 5000);
		calle.setText("Avenida Larco");
		((EditText) mapa.findViewById(R.id.numero_txt)).setText("345");
		mapa.findViewById(R.id.subida_btn).performClick();
		Activity espera = Pantalla.siguiente(10000);
		assertEquals(TaxisActivity.class, espera.getClass());
		int co = ((TaxisActivity) espera).getCoCarrera();
		assertEquals(2, enServidor(co, "estado"));
		assertEquals(Integer.valueOf(1), enServidor(co, "ti_pagcar"));
		Object parada = ((Map<?, ?>) enServidor(co, "paradas")).get(1);
		assertEquals("Avenida Larco 345", campo(parada, "di_carori"));
		assertEquals(LAT, (Double) campo(parada, "orilat"), 1e-9);
	}

	@Test
	public void esperandoUnTaxiLaAceptacionLlegaPorPushYAbreElViaje() throws Exception {
		TaxisActivity espera = pedirYa();
		int contador = campo(espera, "contador");
		Pantalla.esperar(2500);
		assertTrue(contador > (Integer) campo(espera, "contador"));
		assertEquals(View.VISIBLE, espera.findViewById(R.id.timer_layout).getVisibility());

		int activas = ((ApplicationPT) espera.getApplication()).getCarrera_manager().getNumero_carreras_activas();
		Entrada.control("carrera/" + espera.getCoCarrera() + "/aceptar");
		entregarPushes();
		Activity viaje = Pantalla.siguiente(5000);
		assertEquals(MapaTaxistaActivity.class, viaje.getClass());
		assertEquals(espera.getCoCarrera().intValue(), viaje.getIntent().getIntExtra("co_carrer", 0));
		assertEquals("Tu taxi est\u00e1 en camino ", ShadowToast.getTextOfLatestToast());
		assertEquals(activas + 1, ((ApplicationPT) espera.getApplication()).getCarrera_manager().getNumero_carreras_activas());
		assertTrue(espera.isFinishing());
	}

	@Test
	public void esperandoUnTaxiReintentaHastaNoHaberTaxisCancelaYVaALasOpciones() throws Exception {
		TaxisActivity espera = pedirYa();
		int co = espera.getCoCarrera();
		TextView mensaje = (TextView) espera.findViewById(R.id.mensaje_reintento_lbl);
		// Attempts 1 to 4 end in the retry offer; each retry asks again with its number
		for (int intento = 1; intento <= 4; intento++) {
			agotarCuenta(espera);
			assertEquals(View.VISIBLE, espera.findViewById(R.id.reintento_layout).getVisibility());
			assertEquals(View.VISIBLE, espera.findViewById(R.id.reintento_boton_layout).getVisibility());
			assertEquals(espera.getString(R.string.mensaje_pedirtaxi_reintento), mensaje.getText().toString());
			espera.findViewById(R.id.confirmar_reintento_btn).performClick();
			Pantalla.esperar(1000);
			if (intento < 4) {
				assertEquals(intento + 1, enServidor(co, "co_intent"));
				assertEquals(View.VISIBLE, espera.findViewById(R.id.timer_layout).getVisibility());
			}
		}
		// The 5th: no taxis
		assertEquals(espera.getString(R.string.mensaje_pedirtaxi_noway), mensaje.getText().toString());
		assertEquals(View.GONE, espera.findViewById(R.id.reintento_boton_layout).getVisibility());
		assertEquals(View.VISIBLE, espera.findViewById(R.id.noway_boton_layout).getVisibility());

		// Cancelling asks first; "Si" cancels the request on the server and goes back
		espera.onBackPressed();
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancelar Pedido", shadowOf(confirmar).getTitle().toString());
		confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(1500);
		assertTrue(espera.isFinishing());
		assertEquals(1, enServidor(co, "estado"));
	}

	// ---------------------------------------------------------------------------------------

	/** A new user logs in at the GPS fix and asks for a taxi now at the pin: the waiting screen. */
	private static TaxisActivity pedirYa() throws Exception {
		ubicar(LAT, LON);
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar();
		EditText calle = (EditText) mapa.findViewById(R.id.direccion_txt);
		hasta(() -> calle.getText().length() > 0, 5000);
		mapa.findViewById(R.id.subida_btn).performClick();
		return (TaxisActivity) Pantalla.siguiente(10000);
	}

	/** Lets the 45-s countdown run out: what is left of it is cut to one second. */
	private static void agotarCuenta(TaxisActivity espera) throws Exception {
		Field f = TaxisActivity.class.getDeclaredField("contador");
		f.setAccessible(true);
		f.setInt(espera, 1);
		hasta(() -> espera.findViewById(R.id.reintento_layout).getVisibility() == View.VISIBLE, 5000);
	}

	/** The device's last GPS fix. */
	private static void ubicar(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Another ride of this user, asked for through the app's ws/ classes and taken by the taxi. */
	private static void otraCarreraTomadaPor(int co_taxist) throws Exception {
		ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		int co = CarreraWS.registrarCarrera(app.getSesion_manager().getSesion().getCo_sesion(), 0.0, 0.0, 1);
		CarreraWS.registrarSubCarreraPresupuestoCorpor(co, 1, -12.0, -77.0, null, null, "Jr. Lampa 1", null, null, null, null, null, null);
		CarreraWS.pedirTaxi(co, 1, null, 1, null, null, null);
		assertTrue(Entrada.control("carrera/" + co + "/aceptar/" + co_taxist).contains("\"estado_carrera\":3"));
	}

	/** The back end's pushes to this device, delivered to the app's receiver as the device would. */
	private static void entregarPushes() throws Exception {
		ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		JSONArray l = new JSONArray(Entrada.control("push"));
		for (int i = 0; i < l.length(); i++) {
			JSONObject p = l.getJSONObject(i);
			if (!p.optString("gcm_id").equals(app.getGcm_manager().getRegid()))
				continue;
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
					.setComponent(new ComponentName(app, GcmBroadcastReceiver.class))
					.putExtra("message_type", "gcm").putExtra("tipo", p.getString("tipo")).putExtra("mensaje", p.getString("mensaje"));
			app.sendBroadcast(push);
			Pantalla.esperar(100);
			Intent servicio = shadowOf(app).getNextStartedService();
			Robolectric.buildService(GcmIntentService.class, servicio).create().startCommand(0, i);
			Pantalla.esperar(500);
		}
	}

	/** A tap (down and up) at x, y of a view. */
	private static void tocar(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent abajo = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent arriba = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(abajo);
		v.dispatchTouchEvent(arriba);
	}

	private static void hasta(Callable<Boolean> condicion, long ms) throws Exception {
		for (long t = 0; t < ms && !condicion.call(); t += 100) {
			Pantalla.esperar(100);
		}
		assertTrue(condicion.call());
	}

	private static Object recurso(int id) {
		ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		return app.getBitmap_repository().obtenerBitMapByResId(app.getResources(), id);
	}

	/** The bitmap a marker is drawn with. */
	private static Object icono(Marker m) throws Exception {
		return campo(campo(m, "icono"), "imagen");
	}

	/** A field of the ride as the back end keeps it. */
	private static Object enServidor(int co_carrer, String nombre) throws Exception {
		Field f = Class.forName("backend.Backend").getDeclaredField("datos");
		f.setAccessible(true);
		Map<?, ?> carreras = campo(f.get(null), "carreras");
		return campo(carreras.get(co_carrer), nombre);
	}

	@SuppressWarnings("unchecked")
	private static <T> T campo(Object o, String nombre) throws Exception {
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
