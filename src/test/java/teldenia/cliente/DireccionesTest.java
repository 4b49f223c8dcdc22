package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Pantalla;
import standins.StandIns;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Md5;
import teldenia.cliente.ws.DireccionWS;
import teldenia.cliente.ws.DispositivoWS;
import teldenia.cliente.ws.LoginWS;
import teldenia.cliente.ws.UtilWebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11 (jobs J8, J13): searching an address or place, and the favourite addresses screen, from
 * the app's start on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DireccionesTest {

	/** Each test starts on the back end's seed: no taxi left busy or moved by another test. */
	@Before
	public void limpiar() throws Exception {
		Entrada.control("reset");
	}

	/** Favourites of the user that usuarioConFavoritas registers: {nombre, direccion, lat, lon, directorio}. */
	private static final Object[][] FAVORITAS = {
			{ "Casa", "Av. Brasil 1200", -12.0700, -77.0500, 2 },
			{ "Oficina", "Av. Arequipa 2450", -12.0900, -77.0350, 3 },
			{ "Gimnasio", "Av. José Larco 500", -12.1200, -77.0300, 1 },
			{ "Casa de mis padres", "Jr. Huiracocha 1100", -12.0760, -77.0480, 2 } };

	/** J8 from the map: nearby places first, a typed text searched on the back end and in geocoding, a tapped row centres the map. */
	@Test
	public void buscarDesdeElMapa() throws Exception {
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar();
		Pantalla.esperar(1000);
		mapa.findViewById(R.id.busqueda_txt).performClick();
		Activity buscar = Pantalla.siguiente(3000);
		assertEquals(BuscarActivity.class, buscar.getClass());
		Pantalla.esperar(2000);
		String cercanos = Pantalla.textos(buscar);
		assertTrue(cercanos, cercanos.contains("LUGARES CERCANOS"));
		assertTrue(cercanos, cercanos.contains("Cercado de Lima"));

		EditText busqueda = (EditText) buscar.findViewById(R.id.busqueda_txt);
		busqueda.setText("Larco");
		busqueda.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Pantalla.esperar(3000);
		String resultados = Pantalla.textos(buscar);
		assertTrue(resultados, resultados.contains("RESULTADOS"));
		// The back end's places come first, then the geocoded street
		assertTrue(resultados, resultados.indexOf("Museo Larco") < resultados.indexOf("Avenida José Larco"));
		ListView lista = (ListView) buscar.findViewById(R.id.busqueda_lv);
		View museo = fila(lista, "Museo Larco");
		// The category icon was fetched, kept by the repository and drawn in its row
		assertNotNull(((BitmapDrawable) ((ImageView) museo.findViewById(R.id.categoria_img)).getDrawable()).getBitmap());

		museo.performClick();
		assertTrue(buscar.isFinishing());
		devolver(mapa, buscar);
		Pantalla.esperar(500);
		LatLng centro = camara(mapa);
		assertEquals(-12.0725, centro.latitude, 1e-6);
		assertEquals(-77.0708, centro.longitude, 1e-6);
	}

	/** J8 as the destination picker: without a position the favourites, grouped by directory; a tapped one is the destination. */
	@Test
	public void elegirDestinoEntreLasFavoritas() throws Exception {
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar(usuarioConFavoritas(), Entrada.PASSWORD);
		Pantalla.esperar(2000);
		mapa.presupuestar(null);
		Activity presupuesto = Pantalla.siguiente(3000);
		assertEquals(PresupuestoMapActivity.class, presupuesto.getClass());
		presupuesto.findViewById(R.id.insertar_destino_txt).performClick();
		Activity buscar = Pantalla.siguiente(3000);
		assertEquals(BuscarActivity.class, buscar.getClass());
		String textos = Pantalla.textos(buscar);
		assertTrue(textos, textos.contains("DIRECCIONES FAVORITAS"));

		ListView lista = (ListView) buscar.findViewById(R.id.busqueda_lv);
		agrupadas(lista);

		fila(lista, "Oficina").performClick();
		devolver(presupuesto, buscar);
		Pantalla.esperar(3000);
		assertEquals("Oficina", ((TextView) presupuesto.findViewById(R.id.insertar_destino_txt)).getText().toString());
		assertTrue(presupuesto.findViewById(R.id.tarifa_layout).isShown());
		assertTrue(((TextView) presupuesto.findViewById(R.id.precio_lbl)).getText().toString().startsWith("S/. "));
	}

	/** J8's branches: no favourites, a blank text, a text nothing matches, and back, which returns nothing. */
	@Test
	public void busquedaSinResultadosYVolver() throws Exception {
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar();
		Pantalla.esperar(2000);
		mapa.presupuestar(null);
		Activity presupuesto = Pantalla.siguiente(3000);
		presupuesto.findViewById(R.id.insertar_destino_txt).performClick();
		Activity buscar = Pantalla.siguiente(3000);
		String textos = Pantalla.textos(buscar);
		assertTrue(textos, textos.contains("No tienes direcciones favoritas"));

		EditText busqueda = (EditText) buscar.findViewById(R.id.busqueda_txt);
		busqueda.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Debe insertar la direcci\u00f3n o lugar que desea buscar", ShadowToast.getTextOfLatestToast());

		busqueda.setText("zzqxw");
		busqueda.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Pantalla.esperar(3000);
		textos = Pantalla.textos(buscar);
		assertTrue(textos, textos.contains("RESULTADOS"));
		assertEquals(0, ((ListView) buscar.findViewById(R.id.busqueda_lv)).getCount());

		buscar.onBackPressed();
		assertTrue(buscar.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buscar).getResultCode());
		assertNull(shadowOf(buscar).getResultIntent());
		devolver(presupuesto, buscar);
		Pantalla.esperar(1000);
		assertEquals("", ((TextView) presupuesto.findViewById(R.id.insertar_destino_txt)).getText().toString());
	}

	/** J13 from the drawer: the favourites, edited, deleted (confirmed), the places near the device, and a tapped favourite opens the map on it. */
	@Test
	public void direccionesFavoritas() throws Exception {
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar(usuarioConFavoritas(), Entrada.PASSWORD);
		Pantalla.esperar(1000);
		Entrada.tocarMenu(mapa, teldenia.cliente.menu.MenuItem.COD_FAVORITOS);
		DireccionesActivity direcciones = (DireccionesActivity) Pantalla.siguiente(3000);
		assertNotNull(direcciones);
		Pantalla.esperar(500);
		ListView lista = (ListView) direcciones.findViewById(R.id.dirfav_lv);
		agrupadas(lista);

		// Edit: the name and address go to the back end and the list reloads
		fila(lista, "Oficina").findViewById(R.id.editar_btn).performClick();
		Activity editar = Pantalla.siguiente(3000);
		assertEquals(EditarDireccionActivity.class, editar.getClass());
		assertEquals("Av. Arequipa 2450", ((TextView) editar.findViewById(R.id.direccion_txt)).getText().toString());
		((EditText) editar.findViewById(R.id.nombre_txt)).setText("Estudio");
		((EditText) editar.findViewById(R.id.direccion_txt)).setText("Av. Arequipa 2500");
		// The user switches to another app and back: the unsaved edits stay
		ActivityController<?> pantalla = Entrada.campo(shadowOf(editar), "controller");
		pantalla.pause().stop().restart().resume();
		assertEquals("Estudio", ((TextView) editar.findViewById(R.id.nombre_txt)).getText().toString());
		assertEquals("Av. Arequipa 2500", ((TextView) editar.findViewById(R.id.direccion_txt)).getText().toString());
		editar.findViewById(R.id.aceptar_view).performClick();
		Pantalla.esperar(2000);
		assertTrue(editar.isFinishing());
		devolver(direcciones, editar);
		Pantalla.esperar(500);
		lista = (ListView) direcciones.findViewById(R.id.dirfav_lv);
		String textos = Pantalla.textos(direcciones);
		assertTrue(textos, textos.contains("Estudio") && textos.contains("Av. Arequipa 2500") && !textos.contains("Oficina"));
		int co_usuari = ((ApplicationPT) RuntimeEnvironment.getApplication()).getSesion_manager().getSesion().getUsuario().getCo_usuari();
		assertEquals("Av. Arequipa 2500", enServidor(co_usuari, "Estudio").getDireccion());

		// Delete, once confirmed
		fila(lista, "Gimnasio").findViewById(R.id.eliminar_btn).performClick();
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(2000);
		lista = (ListView) direcciones.findViewById(R.id.dirfav_lv);
		assertEquals(FAVORITAS.length - 1, lista.getCount());
		assertNull(enServidor(co_usuari, "Gimnasio"));

		// The user leaves the app and comes back before looking at the places nearby
		pantalla = Entrada.campo(shadowOf(direcciones), "controller");
		pantalla.pause().stop().restart().resume();

		// "Cercanos", once selected: without a fix it says so and offers a retry; with one it lists the places near the device
		ViewGroup tabs = (ViewGroup) ((ViewGroup) direcciones.findViewById(R.id.tabs)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		Pantalla.esperar(500);
		textos = Pantalla.textos(direcciones);
		assertTrue(textos, textos.contains("No se ha podido obtener tu ubicaci\u00f3n GPS"));
		Location miraflores = new Location(LocationManager.GPS_PROVIDER);
		miraflores.setLatitude(-12.1211);
		miraflores.setLongitude(-77.0297);
		miraflores.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) direcciones.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, miraflores);
		visible(direcciones.getWindow().getDecorView(), R.id.reintentar_btn).performClick();
		Pantalla.esperar(2000);
		textos = Pantalla.textos(direcciones);
		assertTrue(textos, textos.contains("Miraflores") && textos.contains("Parque Kennedy"));

		// A tapped favourite opens the map on it
		tabs.getChildAt(0).performClick();
		Pantalla.esperar(500);
		fila(lista, "Casa").performClick();
		Activity mapa2 = Pantalla.siguiente(3000);
		assertEquals(StartMapActivity.class, mapa2.getClass());
		Pantalla.esperar(500);
		LatLng centro = camara((StartMapActivity) mapa2);
		assertEquals(-12.0700, centro.latitude, 1e-6);
		assertEquals(-77.0500, centro.longitude, 1e-6);
	}

	// --- helpers

	/** A new user with FAVORITAS saved on the back end (before the app logs in and loads them); returns the e-mail. */
	private static String usuarioConFavoritas() throws Exception {
		StandIns.start();
		String email = "favoritas" + System.nanoTime() + "@correo.pe";
		String crd = new Crypto(RuntimeEnvironment.getApplication()).encrypt(email + "-" + Md5.toMd5(Entrada.PASSWORD));
		Integer co_usuari = Entrada.enLaApp(() -> {
			Integer co_dispos = DispositivoWS.obtenerCodigoDispositivo("imei", "serie", 1, "15", "gcm-prueba");
			Integer co_sesion = LoginWS.iniciarSesionAnonima(co_dispos, null, null);
			return LoginWS.registrarUsuario(co_sesion, crd, 0, "Quispe", "Rojas", "Ana", "40404040", "987654321", "Femenino");
		});
		Map<String, String> cabecera = new HashMap<String, String>();
		cabecera.put("x-auth-credential", crd);
		for (Object[] f : FAVORITAS) {
			String url = "https://ws.servicio.example:8082/P1TM/rest/direccion/registrarDireccion/" + co_usuari + "/"
					+ UtilWebService.encodeStringUrl((String) f[1]) + "/" + UtilWebService.encodeStringUrl((String) f[0])
					+ "/" + f[2] + "/" + f[3] + "/" + f[4] + "/null";
			// Read on the queue too: the shared client's next call would close an unread response
			int codigo = Entrada.enLaApp(() -> {
				HttpResponse r = UtilWebService.ejecutarUrl(new URI(url), cabecera, null, null);
				r.getEntity().consumeContent();
				return r.getStatusLine().getStatusCode();
			});
			assertEquals(200, codigo);
		}
		return email;
	}

	/** The user's favourite with that name as the back end keeps it, or null. */
	private static DireccionFavorita enServidor(int co_usuari, String nombre) throws Exception {
		for (DireccionFavorita df : Entrada.enLaApp(() -> DireccionWS.obtenerDireccionesFavoritas(co_usuari))) {
			if (nombre.equals(df.getNombre())) {
				return df;
			}
		}
		return null;
	}

	/** The list holds all FAVORITAS, each directory's together. */
	private static void agrupadas(ListView lista) {
		assertEquals(FAVORITAS.length, lista.getCount());
		List<Integer> directorios = new ArrayList<Integer>();
		for (int i = 0; i < lista.getCount(); i++) {
			int d = ((DireccionFavorita) lista.getItemAtPosition(i)).getTipo_direccion();
			if (directorios.isEmpty() || directorios.get(directorios.size() - 1) != d) {
				assertFalse("directorio " + d + " partido", directorios.contains(d));
				directorios.add(d);
			}
		}
		assertEquals(3, directorios.size());
	}

	/** Hands a finished screen's result to the screen that started it, as Android would. */
	private static void devolver(Activity origen, Activity hija) {
		shadowOf(origen).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
	}

	/** The shown row of a list whose texts include that text. */
	private static View fila(ListView lista, String texto) {
		lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		lista.layout(0, 0, 480, 1600);
		for (int i = 0; i < lista.getChildCount(); i++) {
			View v = lista.getChildAt(i);
			if (textosDe(v).contains(texto + "\n")) {
				return v;
			}
		}
		throw new AssertionError("no row " + texto);
	}

	private static String textosDe(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(textosDe(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The shown view with that id. */
	private static View visible(View v, int id) {
		if (!v.isShown()) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View h = visible(((ViewGroup) v).getChildAt(i), id);
				if (h != null) {
					return h;
				}
			}
		}
		return null;
	}

	private static LatLng camara(FragmentActivity mapa) {
		return ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map_start_map_layout)).getMap()
				.getCameraPosition().target;
	}
}
