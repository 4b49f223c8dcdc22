/*
 * Robolectric tests that log in through Entrada.entrar, open the app's secondary screens directly
 * from intents, drive them through their views and public handlers, and check both the screen text
 * and the back end's state. Each test begins from a reset back end via limpiar. Pantalla.esperar
 * gives asynchronous geocoding and web-service work time to finish between steps. Shared helpers
 * register a ride at the fixed LAT/LON point, fetch a GoogleMap from a fragment by tag, and read a
 * ride's state from the control endpoint. The last test captures System.out to read what test_2's
 * main prints.
 */
package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import standins.BotonesDeZoom;
import standins.Pantalla;
import standins.StandIns;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.SubCarrera;
import teldenia.cliente.ws.CarreraWS;
import teldenia.cliente.ws.DireccionWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldenia.cliente.Entrada.texto;

/**
 * The screens that nothing in the app starts (issue 13), each opened from its intent, and the
 * stand-alone test/test/test_2 main.
 */
@RunWith(RobolectricTestRunner.class)
public class OtrasPantallasTest {

	/** Each test starts on the back end's seed: no taxi left busy or moved by another test. */
	@Before
	public void limpiar() throws Exception {
		// Runs before every test, so rides and favourites created by one test, such as the
		// favourite counted as exactly one further down, cannot leak into the next.
		Entrada.control("reset");
	}

	/** A point on Avenida Arequipa, in Lince. */
	private static final double LAT = -12.0850, LON = -77.0345;

	/**
	 * Opened with a two-stop ride and nu_orden 1, the first EndMapActivity registers stop 1 and
	 * starts a second EndMapActivity for stop 2, which, being the last stop, sends the whole ride
	 * on to PresupuestoMapActivity.
	 */
	@Test
	public void endMapAgregaDosParadasGuardaFavoritaYVaAlPresupuesto() throws Exception {
		Activity mapa = Entrada.entrar();
		ApplicationPT app = (ApplicationPT) mapa.getApplicationContext();
		Carrera carrera = carreraRegistrada(app);
		carrera.setNumero_paradas(2);

		EndMapActivity fin = (EndMapActivity) Pantalla.abrir(new Intent(app, EndMapActivity.class)
				.putExtra(PresupuestoMapActivity.PARAM_CARRERA, carrera).putExtra("nu_orden", 1));
		// Gives the reverse geocoding of the map's centre time to fill the header before it is
		// read.
		Pantalla.esperar(3000);
		// The map's centre was reverse-geocoded into the header
		assertTrue(texto(fin, R.id.direccion_actual_end), texto(fin, R.id.direccion_actual_end).contains("Avenida Arequipa"));

		// A search by name moves the map there and keeps the typed address
		((EditText) fin.findViewById(R.id.avenida_direccion_txt)).setText("José Larco");
		((EditText) fin.findViewById(R.id.distrito_direccion_txt)).setText("Miraflores");
		// The click handler is called directly with a null view.
		fin.buscarDialogClick(null);
		Pantalla.esperar(2000);
		GoogleMap gmap = mapa(fin, "endmapfragment");
		// The camera target is checked against -12.12 with a 0.02 tolerance, so any point found
		// near José Larco in Miraflores passes.
		assertEquals(-12.12, gmap.getCameraPosition().target.latitude, 0.02);
		// The header shows the typed avenue and district joined by " , ", not the geocoder's
		// wording.
		assertEquals("José Larco , Miraflores", texto(fin, R.id.direccion_actual_end));

		// "Por aquí se baja el primero" asks to save the address: yes, as "Oficina" in Trabajo
		fin.findViewById(R.id.presupuesto_btn).performClick();
		// Answering yes opens the AlertDialog read next, where the favourite is named and typed.
		fin.findViewById(R.id.boton_si).performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialogo.findViewById(R.id.nombre_direccion_txt)).setText("Oficina");
		Spinner tipos = (Spinner) dialogo.findViewById(R.id.tipo_spinner);
		// Trabajo is found by its label rather than a fixed index; if no item matches, the spinner
		// keeps its default and the tipo_direccion check below fails.
		for (int i = 0; i < tipos.getCount(); i++) {
			if (tipos.getItemAtPosition(i).equals("Trabajo")) {
				tipos.setSelection(i);
			}
		}
		// Saving goes to the back end, so the list is then fetched through DireccionWS for the
		// logged-in user rather than read from the screen.
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(2000);
		List<DireccionFavorita> favoritas = Entrada.enLaApp(() -> DireccionWS.obtenerDireccionesFavoritas(app.getSesion_manager().getSesion().getUsuario().getCo_usuari()));
		assertEquals(1, favoritas.size());
		assertEquals("Oficina", favoritas.get(0).getNombre());
		// Trabajo is stored as tipo_direccion 3.
		assertEquals(3, favoritas.get(0).getTipo_direccion());

		// Stop 1 is registered, and the second stop starts where it ends, with stop 1's route drawn
		EndMapActivity fin2 = (EndMapActivity) Pantalla.siguiente(3000);
		assertNotNull(fin2);
		Pantalla.esperar(3000);
		// The private polilineas list is read through Entrada.campo; exactly one entry means only
		// stop 1's route is drawn so far.
		assertEquals(1, Entrada.<List<?>>campo(mapa(fin2, "endmapfragment"), "polilineas").size());
		assertEquals("Por aquí se baja el último", texto(fin2, R.id.presupuesto_btn));
		// Where the map finds no address (Chosica, beyond its districts), the one typed is sent
		mapa(fin2, "endmapfragment").moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-11.9430, -76.7090), 16));
		Pantalla.esperar(3000);
		assertEquals("Indíquenos donde se baja", texto(fin2, R.id.direccion_actual_end));
		((EditText) fin2.findViewById(R.id.avenida_direccion_txt)).setText("Avenida Lima");
		((EditText) fin2.findViewById(R.id.distrito_direccion_txt)).setText("Chosica");

		// The last stop, without saving its address, goes on to the quote
		fin2.findViewById(R.id.presupuesto_btn).performClick();
		// Answering no skips the save dialog, so the quote screen is started straight away.
		fin2.findViewById(R.id.boton_no).performClick();
		Pantalla.esperar(2000);
		// getNextStartedActivity takes the next intent from Robolectric's record of started
		// activities, here the one for the quote.
		Intent presupuesto = shadowOf(app).getNextStartedActivity();
		assertEquals(PresupuestoMapActivity.class.getName(), presupuesto.getComponent().getClassName());
		Carrera enviada = (Carrera) presupuesto.getSerializableExtra(PresupuestoMapActivity.PARAM_CARRERA);
		SubCarrera parada1 = enviada.getSubCarrera(1), parada2 = enviada.getSubCarrera(2);
		assertEquals("José Larco", parada1.getDir_des().getAvenida());
		// Stop 2 starts where stop 1 ended, so their latitudes must match exactly.
		assertEquals(parada1.getLatlng_des().getLatitud(), parada2.getLatlng_ini().getLatitud());
		assertNotNull(parada2.getLatlng_des());
		assertEquals("Avenida Lima", parada2.getDir_des().getAvenida());
		Activity cotizacion = Pantalla.abrir(presupuesto);
		Pantalla.esperar(500);
		// Pantalla.textos gathers the screen's texts; the quote lists stop 1's destination under
		// "Destino".
		assertTrue(Pantalla.textos(cotizacion).contains("Destino\nJosé Larco\n"));
	}

	/**
	 * The http link must resolve to exactly one activity of the app, which is then opened
	 * explicitly.
	 */
	@Test
	public void guardarDireccionAbreDesdeUnEnlaceHttpYMuestraElMapa() throws Exception {
		Activity mapa = Entrada.entrar();
		Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.servicio.example/direccion/Casa"));
		List<ResolveInfo> quienes = mapa.getPackageManager().queryIntentActivities(enlace, 0);
		assertEquals(1, quienes.size());
		// Making the intent explicit to the resolved activity lets Pantalla.abrir start it without
		// a chooser.
		enlace.setClassName(mapa, quienes.get(0).activityInfo.name);

		Activity guardar = Pantalla.abrir(enlace);
		Pantalla.esperar(500);
		assertEquals(GuardarDireccionActivity.class, guardar.getClass());
		CustomMapFragment fragmento = (CustomMapFragment) ((GuardarDireccionActivity) guardar).getSupportFragmentManager()
				.findFragmentByTag("direccion_map");
		assertTrue(fragmento.getView().isShown());
		// The map fragment must be hosted inside map_layout, not merely created.
		assertEquals(R.id.map_layout, ((View) fragmento.getView().getParent()).getId());
	}

	@Test
	public void telefonoDatosDePagoEInformacionDelTaxista() throws Exception {
		Activity mapa = Entrada.entrar();
		ApplicationPT app = (ApplicationPT) mapa.getApplicationContext();

		// RegistroTelefono: an empty number is refused, a number is stored and returns OK
		RegistroTelefonoActivity telefono = (RegistroTelefonoActivity) Pantalla.abrir(new Intent(app, RegistroTelefonoActivity.class));
		// With the number field empty, continuar shows a toast and leaves the screen open.
		telefono.continuar(null);
		assertEquals("Necesitas especificar tu número para continuar", ShadowToast.getTextOfLatestToast());
		assertFalse(telefono.isFinishing());
		((EditText) telefono.findViewById(R.id.numero_telefonico)).setText("912345678");
		telefono.continuar(null);
		assertTrue(telefono.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(telefono).getResultCode());
		// The number is stored on the session user's persona, not only returned as a result.
		assertEquals("912345678", app.getSesion_manager().getSesion().getUsuario().getPersona().getNu_telefo());

		// RegistroDatosPago: skip goes on to the map when there are no active rides
		Activity pago = Pantalla.abrir(new Intent(app, RegistroDatosPagoActivity.class));
		pago.findViewById(R.id.omitir_btn).performClick();
		Pantalla.esperar(500);
		// After the reset no ride is active, so skipping payment data leads to StartMapActivity.
		assertEquals(StartMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pago.isFinishing());

		// InformacionTaxista: the call button dials
		InformacionTaxistaActivity info = (InformacionTaxistaActivity) Pantalla.abrir(new Intent(app, InformacionTaxistaActivity.class));
		info.llamar_taxista(null);
		Intent llamada = shadowOf(app).getNextStartedActivity();
		// ACTION_CALL, not ACTION_DIAL, so the number is called rather than only shown in the
		// dialer.
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:900000000", llamada.getDataString());
	}

	/**
	 * Runs with BotonesDeZoom added as a Robolectric shadow class for this test only.
	 */
	@Test
	@Config(shadows = BotonesDeZoom.class)
	public void testActivityMuestraElMapaOsmCentradoConSuMarcador() throws Exception {
		// TestActivity is opened by package and class name alone, with no extras.
		Activity test = Pantalla.abrir(new Intent().setClassName("teldenia.cliente", TestActivity.class.getName()));
		Pantalla.esperar(500);
		MapView mapa = ((OSMapFragment) ((TestActivity) test).getSupportFragmentManager().findFragmentById(R.id.map_start_map_layout)).getmMapView();
		assertTrue(mapa.isShown());
		assertEquals(15, mapa.getZoomLevel());
		assertEquals(-12.0464, mapa.getMapCenter().getLatitude(), 0.001);
		assertEquals(-77.0428, mapa.getMapCenter().getLongitude(), 0.001);
		// The marker layer is taken to be the last overlay added, and it must hold exactly one
		// item.
		ItemizedIconOverlay<?> capa = (ItemizedIconOverlay<?>) mapa.getOverlays().get(mapa.getOverlays().size() - 1);
		assertEquals(1, capa.size());
	}

	/**
	 * Checks the _b variants of search and taxi map: origin search, closing, a taken ride on
	 * board, an ended ride, and the destination search with and without a ride.
	 */
	@Test
	public void buscarBYMapaTaxistaBFuncionanComoSusFormasPrincipales() throws Exception {
		Activity mapa = Entrada.entrar();
		ApplicationPT app = (ApplicationPT) mapa.getApplicationContext();

		// BuscarActivity_b for an origin: nearby places at once, then a search; a pick returns OK
		Intent origen = new Intent(app, BuscarActivity_b.class).putExtra(BuscarActivity_b.PARAM_TIPO, BuscarActivity_b.TIPO_ORIGEN)
				.putExtra(BuscarActivity_b.PARAM_POSICION, new LatLon(LAT, LON));
		Activity buscar = Pantalla.abrir(origen);
		Pantalla.esperar(2000);
		assertTrue(Pantalla.textos(buscar), Pantalla.textos(buscar).contains("LUGARES CERCANOS"));
		ViewPager paginas = (ViewPager) buscar.findViewById(R.id.pager_fragments);
		// The pager's first page is the search fragment, whose buscar runs the typed query.
		BuscarFragment busqueda = (BuscarFragment) ((FragmentStatePagerAdapter) paginas.getAdapter()).getItem(0);
		((EditText) buscar.findViewById(R.id.busqueda_txt)).setText("Larco");
		busqueda.buscar();
		Pantalla.esperar(2000);
		assertTrue(Pantalla.textos(buscar).contains("RESULTADOS"));
		ListView lista = (ListView) buscar.findViewById(R.id.busqueda_lv);
		// The last result row is built through the adapter, so it need not be laid out on screen
		// before it is picked.
		View fila = lista.getAdapter().getView(lista.getAdapter().getCount() - 1, null, lista);
		((BuscarActivity_b) buscar).itemSeleccionado(fila);
		assertTrue(buscar.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(buscar).getResultCode());
		assertNotNull(shadowOf(buscar).getResultIntent().getSerializableExtra("latlon"));
		// Opened again, its "Cerrar" closes it with no address
		Activity cerrada = Pantalla.abrir(origen);
		((ViewGroup) cerrada.findViewById(R.id.busqueda_txt).getParent()).getChildAt(1).performClick();
		assertTrue(cerrada.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cerrada).getResultCode());

		// MapaTaxistaActivity_b for a ride a taxi took: the taxi's data, then on board the ride is under way
		Carrera carrera = carreraRegistrada(app);
		// Stop 1 gets a destination locally and is registered in the back end with the same
		// coordinates, so both agree before a taxi is requested.
		carrera.getSubCarrera(1).setLatlng_des(new LatLon(-12.1210, -77.0300));
		assertTrue(Entrada.enLaApp(() -> CarreraWS.registrarSubCarrera(carrera.getCo_carrer(), 1, LAT, LON, -12.1210, -77.0300, "Avenida Arequipa ", "Avenida José Larco ", null, null, null, null)));
		assertEquals(200, Entrada.enLaApp(() -> CarreraWS.pedirTaxi(carrera.getCo_carrer(), 1, null, 1, null, null, null)).getResponse_code());
		// The control endpoint makes taxi 1 accept the ride, as if the driver had.
		Entrada.control("carrera/" + carrera.getCo_carrer() + "/aceptar/1");
		carrera.setTaxista(Entrada.enLaApp(() -> CarreraWS.obtenerTaxistaCarrera(carrera.getCo_carrer())));
		// State 3 is the one the screen shows as "TU TAXI ESTÁ A 20 METROS".
		carrera.setEstado_carrera(3);

		MapaTaxistaActivity_b taxista = (MapaTaxistaActivity_b) Pantalla.abrir(new Intent(app, MapaTaxistaActivity_b.class)
				.putExtra("co_carrer", carrera.getCo_carrer()).putExtra("json_carrera", new Gson().toJson(carrera)));
		Pantalla.esperar(500);
		assertEquals("TU TAXI ESTÁ A 20 METROS", texto(taxista, R.id.estado_carrera_lbl));
		assertEquals(carrera.getTaxista().getVehiculo().getCo_plaveh(), texto(taxista, R.id.placa_lbl));
		// Boarding moves the ride to state 5 in the back end, changes the label and draws one
		// route on the taxi map.
		taxista.abordoCliente(null);
		Pantalla.esperar(2000);
		assertEquals("LA CARRERA ESTÁ EN CURSO", texto(taxista, R.id.estado_carrera_lbl));
		assertEquals(5, estadoEnElBackEnd(carrera.getCo_carrer()));
		assertEquals(1, Entrada.<List<?>>campo(((MyMapFragment) taxista.getSupportFragmentManager().findFragmentByTag("taxistamapfragment")).getMap(), "polilineas").size());

		// MapaTaxistaActivity_b for a ride that has ended goes on to its summary
		carrera.setEstado_carrera(6);
		// With state 6 the screen starts CarreraFinalizadaActivity and finishes itself on opening,
		// so no wait is needed.
		Activity terminada = Pantalla.abrir(new Intent(app, MapaTaxistaActivity_b.class)
				.putExtra("co_carrer", carrera.getCo_carrer()).putExtra("json_carrera", new Gson().toJson(carrera)));
		assertEquals(CarreraFinalizadaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terminada.isFinishing());

		// BuscarActivity_b for the destination of a ride: its map page proposes the place just beyond the pickup
		Activity destino = Pantalla.abrir(new Intent(app, BuscarActivity_b.class).putExtra(BuscarActivity_b.PARAM_TIPO, BuscarActivity_b.TIPO_DESTINO)
				.putExtra(BuscarActivity_b.PARAM_POSICION, new LatLon(LAT, LON)).putExtra(PresupuestoMapActivity.PARAM_CARRERA, carreraRegistrada(app)));
		Pantalla.esperar(3000);
		assertTrue(Pantalla.textos(destino), texto(destino, R.id.direccion_actual_end).contains("Avenida Arequipa"));
		// Without a ride there is no stop to end, and the screen closes
		Activity sinCarrera = Pantalla.abrir(new Intent(app, BuscarActivity_b.class).putExtra(BuscarActivity_b.PARAM_TIPO, BuscarActivity_b.TIPO_DESTINO)
				.putExtra(BuscarActivity_b.PARAM_POSICION, new LatLon(LAT, LON)));
		Pantalla.esperar(500);
		// Without a PARAM_CARRERA extra there is no stop to end, so the screen finishes itself.
		assertTrue(sinCarrera.isFinishing());
	}

	@Test
	public void test2ImprimeLaRespuestaYLasZonasConvertidas() throws Exception {
		// StandIns.start() runs before test_2's main, which is called directly rather than through
		// a screen.
		StandIns.start();
		PrintStream antes = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// Autoflush and UTF-8 let accented output be decoded from the buffer while main is still
		// printing.
		System.setOut(new PrintStream(salida, true, "UTF-8"));
		try {
			test.test.test_2.main(new String[0]);
			// Polls up to 100 times at 100 ms, about 10 s, until "respuesta:" appears; if it never
			// does, the loop ends and the assertions fail with the captured text as their message.
			for (int t = 0; t < 100 && !salida.toString("UTF-8").contains("respuesta:"); t++) {
				Thread.sleep(100);
			}
		} finally {
			// System.out is restored even if main throws, so later tests print normally.
			System.setOut(antes);
		}
		String texto = salida.toString("UTF-8");
		assertTrue(texto, texto.contains("Responsecode: 200"));
		assertTrue(texto, texto.contains("NUEVAS ZONAS: [{\"id\":0,\"nombre\":\"Barranco\"}"));
		assertTrue(texto, texto.contains("Hilo 1 , intento 1 respuesta: {\"zones\":[\"Barranco\""));
	}

	/** A new ride of the logged-in user, registered as the quote screen does, with its first stop's start. */
	private static Carrera carreraRegistrada(ApplicationPT app) throws Exception {
		Carrera carrera = new Carrera();
		// Registers with the session code, the fixed point and the solicitation type parsed from
		// the ti_solici string resource; a non-numeric resource makes parseInt throw.
		carrera.setCo_carrer(Entrada.enLaApp(() -> CarreraWS.registrarCarrera(app.getSesion_manager().getSesion().getCo_sesion(), LAT, LON,
				Integer.parseInt(app.getString(R.string.ti_solici)))));
		// A code above zero is taken as proof that the back end registered the ride.
		assertTrue(carrera.getCo_carrer() > 0);
		Direccion inicio = new Direccion();
		inicio.setAvenida("Avenida Arequipa");
		// Stops are numbered from 1, so stop 1 is the first one.
		carrera.getSubCarrera(1).setDir_ini(inicio);
		carrera.getSubCarrera(1).setLatlng_ini(new LatLon(LAT, LON));
		return carrera;
	}

	/**
	 * Scans the back end's ride list for co_carrer and returns its estado_carrera, or 0 when the
	 * ride is absent.
	 */
	private static int estadoEnElBackEnd(int co_carrer) throws Exception {
		for (Map<?, ?> c : new Gson().fromJson(Entrada.control("carreras"), Map[].class)) {
			// Gson parses JSON numbers in an untyped Map as Double, so values are cast to Number
			// and truncated with intValue.
			if (((Number) c.get("co_carrer")).intValue() == co_carrer) {
				return ((Number) c.get("estado_carrera")).intValue();
			}
		}
		return 0;
	}

	private static GoogleMap mapa(FragmentActivity activity, String tag) {
		// The fragment under the tag must be a CustomMapFragment; one of another type throws
		// ClassCastException, and an absent tag gives a NullPointerException.
		return ((CustomMapFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getMap();
	}
}
