package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standins.Pantalla;
import teldenia.cliente.map.CustomMarker;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.Presupuesto;
import teldenia.cliente.ws.CarreraWS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static teldenia.cliente.Entrada.campo;

/**
 * issue 9 [request]: the main map with nearby taxis, the quick request, the request with options and
 * the wait for a driver, from the app's start on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PedidoTest {

	/** Each test starts on the back end's seed: no taxi left busy or moved by another test. */
	@Before
	public void limpiar() throws Exception {
		Entrada.control("reset");
	}

	/** The device's GPS fix: Miraflores, about 150 m from taxi 1 and 1.4 km north of Larcomar. */
	private static final double LAT = -12.1190, LON = -77.0300;

	@Test
	public void elMapaSeCentraEnElDispositivoYMuestraCalleTaxisYFavoritas() throws Exception {
		StartMapActivity mapa = mapa(Entrada.nuevoUsuario());
		EditText calle = (EditText) mapa.findViewById(R.id.direccion_txt);
		EditText numero = (EditText) mapa.findViewById(R.id.numero_txt);
		GoogleMap map = campo(mapa, "map");
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(LON, map.getCameraPosition().target.longitude, 1e-9);
		assertTrue(numero.getText().length() > 0);
		// With the pin hidden, the address card stays below the toolbar, just above the map's centre
		assertEquals(View.GONE, mapa.findViewById(R.id.origen_img).getVisibility());
		View tarjeta = mapa.findViewById(R.id.direccion_marker_layout);
		assertTrue(tarjeta.getTop() >= mapa.findViewById(R.id.toolbar).getBottom());
		assertTrue(tarjeta.getBottom() <= ((View) tarjeta.getParent()).getHeight() / 2);

		// Taxi 1 is the only one within the 1 km around the pin, and it is free
		Map<Integer, CustomMarker> taxis = campo(mapa, "m_markers_taxis");
		hasta(() -> !taxis.isEmpty(), 5000);
		assertEquals(Collections.singleton(1), taxis.keySet());
		assertSame(recurso(R.drawable.taxi_disponible), icono(taxis.get(1).getMarker()));
		// ... until a ride takes it: the next refresh (every 10 s, checked at the end) draws it busy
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
		hasta(() -> favoritas.size() == 5, 5000);
		assertEquals("Se guard\u00f3 la direcci\u00f3n favorita", ShadowToast.getTextOfLatestToast());
		assertEquals(5, favoritas.size());
		assertEquals(View.GONE, mapa.findViewById(R.id.guardar_favorita_img).getVisibility());

		// Zoom in doubles the distances on screen, zoom out halves them; a tap on Larcomar's marker
		// (a favourite of the seed) centres the map on it and shows it
		LatLng larcomar = new LatLng(-12.1318, -77.0305);
		int d = distancia(map, larcomar);
		mapa.findViewById(R.id.zoom_in_img).performClick();
		assertEquals(2.0 * d, distancia(map, larcomar), 1.0);
		mapa.findViewById(R.id.zoom_out_img).performClick();
		mapa.findViewById(R.id.zoom_out_img).performClick();
		assertEquals(d / 2.0, distancia(map, larcomar), 1.0);
		Pantalla.esperar(500);
		Point p = map.getProjection().toScreenLocation(larcomar);
		View vistaMapa = mapa.getSupportFragmentManager().findFragmentById(R.id.map_start_map_layout).getView();
		tocar(vistaMapa, p.x, p.y - 10);
		hasta(() -> calle.getText().toString().equals("Malec\u00f3n de la Reserva 610, Miraflores"), 3000);
		assertEquals(-12.1318, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(View.GONE, numero.getVisibility());
		// Panned off, and back within 15 m of Larcomar while the street there is still being looked
		// up: the map settles on the favourite, and the late answer for the other spot changes nothing
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-12.1250, -77.0300)));
		shadowOf(Looper.getMainLooper()).idle();
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-12.13175, -77.03045)));
		Pantalla.esperar(2000);
		assertEquals(-12.1318, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(View.VISIBLE, mapa.findViewById(R.id.direccion_marker_layout).getVisibility());
		assertEquals("Malec\u00f3n de la Reserva 610, Miraflores", calle.getText().toString());
		assertEquals(View.GONE, numero.getVisibility());

		// The refresh: taxi 1, taken, is drawn busy
		hasta(() -> recurso(R.drawable.taxi_ocupado) == icono(taxis.get(1).getMarker()), 15000);
	}

	@Test
	public void pedirYaRegistraLaCarreraYEsperaUnTaxi() throws Exception {
		StartMapActivity mapa = mapa(Entrada.nuevoUsuario());
		EditText calle = (EditText) mapa.findViewById(R.id.direccion_txt);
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
	public void pedirYaJuntoAUnTaxiDelParaderoAbreElViaje() throws Exception {
		ubicar(-12.0516, -77.0343);
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar(Entrada.nuevoUsuario(), Entrada.PASSWORD);
		EditText calle = (EditText) mapa.findViewById(R.id.direccion_txt);
		hasta(() -> calle.getText().length() > 0, 5000);
		mapa.findViewById(R.id.subida_btn).performClick();
		Activity viaje = Pantalla.siguiente(10000);
		assertEquals(MapaTaxistaActivity.class, viaje.getClass());
		assertEquals(3, enServidor(viaje.getIntent().getIntExtra("co_carrer", 0), "estado"));
	}

	@Test
	public void esperandoUnTaxiLaAceptacionLlegaPorPushYAbreElViaje() throws Exception {
		TaxisActivity espera = pedirYa(mapa(Entrada.nuevoUsuario()));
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
		StartMapActivity mapa = mapa(Entrada.nuevoUsuario());
		TaxisActivity espera = pedirYa(mapa);
		int co = espera.getCoCarrera();
		TextView mensaje = (TextView) espera.findViewById(R.id.mensaje_reintento_lbl);
		// Attempts 1 to 4 end in the retry offer; each retry asks again with its number
		for (int intento = 1; intento <= 4; intento++) {
			agotarCuenta(espera);
			assertEquals(View.VISIBLE, espera.findViewById(R.id.reintento_layout).getVisibility());
			assertEquals(View.VISIBLE, espera.findViewById(R.id.reintento_boton_layout).getVisibility());
			assertEquals(espera.getString(R.string.mensaje_pedirtaxi_reintento), mensaje.getText().toString());
			espera.findViewById(R.id.confirmar_reintento_btn).performClick();
			if (intento < 4) {
				hasta(() -> espera.findViewById(R.id.timer_layout).getVisibility() == View.VISIBLE, 5000);
				assertEquals(intento + 1, enServidor(co, "co_intent"));
			}
		}
		// The 5th: no taxis
		assertEquals(espera.getString(R.string.mensaje_pedirtaxi_noway), mensaje.getText().toString());
		assertEquals(View.GONE, espera.findViewById(R.id.reintento_boton_layout).getVisibility());
		assertEquals(View.VISIBLE, espera.findViewById(R.id.noway_boton_layout).getVisibility());
		// Turned, the screen is made again from its first intent and its saved state: still no taxis
		Bundle guardado = new Bundle();
		espera.onSaveInstanceState(guardado);
		TaxisActivity girada = Robolectric.buildActivity(TaxisActivity.class, espera.getIntent()).setup(guardado).get();
		assertEquals(View.GONE, girada.findViewById(R.id.timer_layout).getVisibility());
		assertEquals(View.VISIBLE, girada.findViewById(R.id.noway_boton_layout).getVisibility());
		assertEquals(espera.getString(R.string.mensaje_pedirtaxi_noway), Entrada.texto(girada, R.id.mensaje_reintento_lbl));

		// Cancelling asks first; "Si" cancels the request on the server and goes back
		girada.onBackPressed();
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancelar Pedido", shadowOf(confirmar).getTitle().toString());
		confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		hasta(girada::isFinishing, 5000);
		assertEquals(1, enServidor(co, "estado"));

		// Asked again from the map, the "AQUÍ" link cancels and opens the options for the same ride,
		// where a user with only cash (no tip, no booking) ends again on the waiting screen
		TaxisActivity otraVez = pedirYa(mapa);
		assertEquals(co, otraVez.getCoCarrera().intValue());
		TextView enlace = (TextView) otraVez.findViewById(R.id.mensaje_cambio_lbl);
		Spanned texto = (Spanned) enlace.getText();
		ClickableSpan aqui = texto.getSpans(0, texto.length(), ClickableSpan.class)[0];
		assertEquals("AQUÍ", texto.subSequence(texto.getSpanStart(aqui), texto.getSpanEnd(aqui)).toString());
		aqui.onClick(enlace);
		Activity opciones = Pantalla.siguiente(5000);
		assertEquals(PresupuestoMapActivity.class, opciones.getClass());
		assertEquals(1, enServidor(co, "estado"));
		assertEquals(View.GONE, opciones.findViewById(R.id.tipo_pago_layout).getVisibility());
		// With prepaid credit now, a destination it covers offers prepaid, which is picked; one it
		// does not cover leaves only cash again, at the standard price, and the ride goes as cash
		Entrada.control("acreditar/" + SesionManager.obtenerCrd(mapa) + "/2");
		Direccion barranco = new Direccion();
		barranco.setAvenida("Barranco");
		barranco.setLatlon(new LatLon(-12.1490, -77.0210));
		destino((PresupuestoMapActivity) opciones, barranco);
		hasta(() -> opciones.findViewById(R.id.tipo_pago_layout).getVisibility() == View.VISIBLE, 5000);
		Spinner pago = (Spinner) opciones.findViewById(R.id.modo_pago_spinner);
		pago.setSelection(1);
		Pantalla.esperar(300);
		assertEquals("Prepago", pago.getSelectedItem());
		Direccion aeropuerto = new Direccion();
		aeropuerto.setAvenida("Aeropuerto");
		aeropuerto.setLatlon(new LatLon(-12.0219, -77.1143));
		destino((PresupuestoMapActivity) opciones, aeropuerto);
		hasta(() -> opciones.findViewById(R.id.tipo_pago_layout).getVisibility() == View.GONE, 5000);
		Presupuesto p = campo(opciones, "presupuesto");
		assertEquals("S/. " + new DecimalFormat("#.00").format(p.getPrecio()), Entrada.texto(opciones, R.id.precio_lbl));
		tocarTexto(opciones, "Pedir taxi");
		TaxisActivity deNuevo = (TaxisActivity) Pantalla.siguiente(10000);
		assertEquals(co, deNuevo.getCoCarrera().intValue());
		assertEquals(2, enServidor(co, "estado"));
		assertEquals(Integer.valueOf(1), enServidor(co, "ti_pagcar"));
	}

	@Test
	public void pedirConOpcionesDestinoTarifaPagoCorporativoReservaPropinaYMensaje() throws Exception {
		String email = usuarioCorporativo();
		StartMapActivity mapa = mapa(email);
		String calle = ((EditText) mapa.findViewById(R.id.direccion_txt)).getText().toString();
		// 22 soles of prepaid credit (package 2), as a paid purchase leaves them
		Entrada.control("acreditar/" + SesionManager.obtenerCrd(mapa) + "/2");
		tocarTexto(mapa, "Avanzado");
		PresupuestoMapActivity opciones = (PresupuestoMapActivity) Pantalla.siguiente(5000);
		assertEquals(calle, ((EditText) opciones.findViewById(R.id.dir_origen_txt)).getText().toString());

		// The destination through the search screen
		opciones.findViewById(R.id.insertar_destino_txt).performClick();
		Activity buscar = Pantalla.siguiente(5000);
		EditText busqueda = (EditText) buscar.findViewById(R.id.busqueda_txt);
		busqueda.setText("Barranco");
		busqueda.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView resultados = (ListView) buscar.findViewById(R.id.busqueda_lv);
		hasta(() -> resultados.getChildCount() > 0, 8000);
		// The first row: the district or the geocoded place, both with coordinates
		resultados.getChildAt(0).performClick();
		assertTrue(buscar.isFinishing());
		shadowOf(opciones).receiveResult(buscar.getIntent(), shadowOf(buscar).getResultCode(), shadowOf(buscar).getResultIntent());
		TextView precio = (TextView) opciones.findViewById(R.id.precio_lbl);
		hasta(() -> opciones.findViewById(R.id.tarifa_layout).getVisibility() == View.VISIBLE, 5000);
		Presupuesto p = campo(opciones, "presupuesto");
		DecimalFormat df = new DecimalFormat("#.00");
		assertEquals("S/. " + df.format(p.getPrecio()), precio.getText().toString());

		// Cash, corporate (the user's corporation) and prepaid (the quote allows the credit)
		Spinner pago = (Spinner) opciones.findViewById(R.id.modo_pago_spinner);
		assertEquals(View.VISIBLE, opciones.findViewById(R.id.tipo_pago_layout).getVisibility());
		assertTrue(p.getIl_credit());
		assertEquals(3, pago.getAdapter().getCount());
		pago.setSelection(2);
		Pantalla.esperar(300);
		assertEquals("Prepago", pago.getSelectedItem());
		assertEquals("S/. " + df.format(p.getPrecio() - p.getDescuento()), precio.getText().toString());
		pago.setSelection(1);
		Pantalla.esperar(300);
		assertEquals("Corporativo", pago.getSelectedItem());
		assertEquals("S/. " + df.format(p.getVa_precor()), precio.getText().toString());
		assertEquals(View.VISIBLE, opciones.findViewById(R.id.motivo_layout).getVisibility());
		assertEquals(View.VISIBLE, opciones.findViewById(R.id.Vale_Layout).getVisibility());
		((EditText) opciones.findViewById(R.id.motivo_txt)).setText("Visita a cliente");
		((EditText) opciones.findViewById(R.id.Vale_txt)).setText("000 123");
		// The passenger's phone as the profile keeps it, with spaces
		((ApplicationPT) opciones.getApplication()).getSesion_manager().getSesion().getUsuario().getPersona().setNu_telefo("987 654 321");

		// Booked two hours ahead through the pickers, a tip of 3 and a message to the driver
		Calendar reserva = Calendar.getInstance();
		reserva.add(Calendar.MINUTE, 120);
		((View) opciones.findViewById(R.id.reserva_chk).getParent()).performClick();
		Pantalla.esperar(300);
		reservarPara(reserva);
		assertEquals(String.format("%d/%02d/%02d", reserva.get(Calendar.YEAR), reserva.get(Calendar.MONTH) + 1,
				reserva.get(Calendar.DAY_OF_MONTH)), Entrada.texto(opciones, R.id.date_reserva_txt));
		((View) opciones.findViewById(R.id.propina_chk).getParent()).performClick();
		((NumberPicker) opciones.findViewById(R.id.propina_pck)).setValue(3);
		((EditText) opciones.findViewById(R.id.mensaje_taxista_txt)).setText("Toque el timbre");
		tocarTexto(opciones, "Pedir taxi");
		Activity activas = Pantalla.siguiente(10000);
		assertEquals(CarrerasActivity.class, activas.getClass());
		assertEquals(1, activas.getIntent().getIntExtra("tipo", 0));

		int co = ((Carrera) campo(opciones, "carrera")).getCo_carrer();
		assertEquals(8, enServidor(co, "estado"));
		assertEquals(Integer.valueOf(3), enServidor(co, "ti_pagcar"));
		assertEquals("Visita a cliente", enServidor(co, "no_motivo"));
		assertEquals("000 123", ((Map<?, ?>) enServidor(co, "corites")).get(5));
		assertEquals("987 654 321", ((List<String[]>) enServidor(co, "pasajeros")).get(0)[4]);
		assertEquals(Integer.valueOf(3), enServidor(co, "im_propin"));
		assertEquals("Toque el timbre", enServidor(co, "no_coment"));
		assertEquals(reserva.getTimeInMillis() / 60000, (Long) enServidor(co, "fe_reserv") / 60000);
	}

	@Test
	public void unaCalleEnBlancoNiSeGuardaNiSePide() throws Exception {
		StartMapActivity mapa = mapa(Entrada.nuevoUsuario());
		Map<Marker, DireccionFavorita> favoritas = campo(mapa, "m_marker_favoritos");
		((EditText) mapa.findViewById(R.id.direccion_txt)).setText("   ");
		mapa.findViewById(R.id.guardar_favorita_img).performClick();
		assertEquals("Necesitas ingresar una direccion valida", ShadowToast.getTextOfLatestToast());
		assertEquals(4, favoritas.size());
		// ... nor with a house number that is not a number
		((EditText) mapa.findViewById(R.id.numero_txt)).setText("12A");
		mapa.findViewById(R.id.subida_btn).performClick();
		assertEquals("Primero debes seleccionar el lugar de inicio", ShadowToast.getTextOfLatestToast());
		assertNull(Pantalla.siguiente(1500));
		int co_usuari = ((ApplicationPT) mapa.getApplication()).getSesion_manager().getSesion().getUsuario().getCo_usuari();
		JSONArray carreras = new JSONArray(Entrada.control("carreras"));
		for (int i = 0; i < carreras.length(); i++) {
			assertNotEquals(co_usuari, carreras.getJSONObject(i).getInt("co_usuari"));
		}
	}

	@Test
	public void pedirConOpcionesRechazaSinTarifaMotivoValeYReservaPronta() throws Exception {
		StartMapActivity mapa = mapa(usuarioCorporativo());
		tocarTexto(mapa, "Avanzado");
		PresupuestoMapActivity opciones = (PresupuestoMapActivity) Pantalla.siguiente(5000);

		// A search row without coordinates gives an empty address: the price is 0, "no fare"
		destino(opciones, new Direccion());
		hasta(() -> opciones.findViewById(R.id.sin_tarifa_lbl).getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.GONE, opciones.findViewById(R.id.tarifa_layout).getVisibility());

		Direccion barranco = new Direccion();
		barranco.setAvenida("Barranco");
		barranco.setLatlon(new LatLon(-12.1490, -77.0210));
		destino(opciones, barranco);
		hasta(() -> opciones.findViewById(R.id.tarifa_layout).getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.GONE, opciones.findViewById(R.id.sin_tarifa_lbl).getVisibility());
		Spinner pago = (Spinner) opciones.findViewById(R.id.modo_pago_spinner);
		pago.setSelection(1);
		Pantalla.esperar(300);
		assertEquals("Corporativo", pago.getSelectedItem());

		EditText motivo = (EditText) opciones.findViewById(R.id.motivo_txt);
		EditText vale = (EditText) opciones.findViewById(R.id.Vale_txt);
		tocarTexto(opciones, "Pedir taxi");
		assertEquals("Se debe rellenar el motivo", ShadowToast.getTextOfLatestToast());
		motivo.setText("Visita a cliente");
		tocarTexto(opciones, "Pedir taxi");
		assertEquals("Se debe rellenar el vale", ShadowToast.getTextOfLatestToast());
		vale.setText("123");
		tocarTexto(opciones, "Pedir taxi");
		assertEquals("vale debe ser de 6 digitos Ej. 000123", ShadowToast.getTextOfLatestToast());
		vale.setText("000123");
		Calendar pronto = Calendar.getInstance();
		pronto.add(Calendar.MINUTE, 30);
		((View) opciones.findViewById(R.id.reserva_chk).getParent()).performClick();
		Pantalla.esperar(300);
		reservarPara(pronto);
		tocarTexto(opciones, "Pedir taxi");
		assertEquals("La fecha de reserva debe ser a m\u00e1s de 90 minutos", ShadowToast.getTextOfLatestToast());
		assertNull(Pantalla.siguiente(1500));
		int co = ((Carrera) campo(opciones, "carrera")).getCo_carrer();
		assertEquals(1, enServidor(co, "estado"));

		// A favourite without a name, as the search screen hands it back, shows its address and its price
		DireccionFavorita sinNombre = null;
		for (DireccionFavorita df : ((ApplicationPT) opciones.getApplication()).getSesion_manager().getL_direcciones_favoritas()) {
			if ("Larcomar".equals(df.getNombre())) {
				sinNombre = new DireccionFavorita(df);
			}
		}
		sinNombre.setNombre(null);
		Direccion favorita = new Direccion();
		favorita.setFavorita(sinNombre);
		favorita.setLatlon(new LatLon(sinNombre.getLatitud(), sinNombre.getLongitud()));
		destino(opciones, favorita);
		hasta(() -> "Malec\u00f3n de la Reserva 610, Miraflores".equals(Entrada.texto(opciones, R.id.insertar_destino_txt)), 5000);
		assertEquals(View.VISIBLE, opciones.findViewById(R.id.tarifa_layout).getVisibility());
	}

	@Test
	public void pedirConOpcionesSinDestinoRegistraAlPasajero() throws Exception {
		StartMapActivity mapa = mapa(Entrada.nuevoUsuario());
		tocarTexto(mapa, "Avanzado");
		Activity opciones = Pantalla.siguiente(5000);
		assertEquals(PresupuestoMapActivity.class, opciones.getClass());
		// Asked for at once, before any quote registered the ride: the ride and its passenger
		tocarTexto(opciones, "Pedir taxi");
		TaxisActivity espera = (TaxisActivity) Pantalla.siguiente(10000);
		int co = espera.getCoCarrera();
		assertEquals(2, enServidor(co, "estado"));
		List<?> pasajeros = (List<?>) enServidor(co, "pasajeros");
		assertEquals(1, pasajeros.size());
		assertEquals("Ana", ((String[]) pasajeros.get(0))[3]);
	}

	// ---------------------------------------------------------------------------------------

	/** A user logs in at the GPS fix: the main map, once the street under the pin is filled in. */
	private static StartMapActivity mapa(String email) throws Exception {
		ubicar(LAT, LON);
		StartMapActivity mapa = (StartMapActivity) Entrada.entrar(email, Entrada.PASSWORD);
		EditText calle = (EditText) mapa.findViewById(R.id.direccion_txt);
		hasta(() -> calle.getText().length() > 0, 5000);
		return mapa;
	}

	/** "Pedir taxi" at the pin: the waiting screen. */
	private static TaxisActivity pedirYa(StartMapActivity mapa) throws Exception {
		mapa.findViewById(R.id.subida_btn).performClick();
		return (TaxisActivity) Pantalla.siguiente(10000);
	}

	/** A new user of the corporation (its e-mail domain), registered as Entrada.nuevoUsuario does. */
	private static String usuarioCorporativo() throws Exception {
		return Entrada.nuevoUsuario("socio" + System.nanoTime() + "@andina.example");
	}

	/** What the search screen hands back for a picked row, delivered to the options screen. */
	private static void destino(PresupuestoMapActivity opciones, Direccion dir) {
		opciones.findViewById(R.id.insertar_destino_txt).performClick();
		Intent aBuscar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BuscarActivity.class.getName(), aBuscar.getComponent().getClassName());
		shadowOf(opciones).receiveResult(aBuscar, Activity.RESULT_OK, new Intent().putExtra("direccion", dir));
	}

	/** The view of a screen that shows the text (a button without id). */
	private static View conTexto(View v, String texto) {
		if (v instanceof TextView && texto.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View h = conTexto(((ViewGroup) v).getChildAt(i), texto);
				if (h != null)
					return h;
			}
		}
		return null;
	}

	private static void tocarTexto(Activity a, String texto) {
		conTexto(a.getWindow().getDecorView(), texto).performClick();
	}

	/** Picks a date and then a time in the booking pickers (Android's own dialogs behind them). */
	private static void reservarPara(Calendar c) {
		DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
		fecha.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(300);
		TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
		hora.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		hora.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(300);
	}

	/** Lets the 45-s countdown run out: what is left of it is cut to nothing, so the next tick ends it. */
	private static void agotarCuenta(TaxisActivity espera) throws Exception {
		Field f = TaxisActivity.class.getDeclaredField("contador");
		f.setAccessible(true);
		f.setInt(espera, 0);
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
		int co = Entrada.enLaApp(() -> {
			int c = CarreraWS.registrarCarrera(app.getSesion_manager().getSesion().getCo_sesion(), 0.0, 0.0, 1);
			CarreraWS.registrarSubCarreraPresupuestoCorpor(c, 1, -12.0, -77.0, null, null, "Jr. Lampa 1", null, null, null, null, null, null);
			CarreraWS.pedirTaxi(c, 1, null, 1, null, null, null);
			return c;
		});
		assertTrue(Entrada.control("carrera/" + co + "/aceptar/" + co_taxist).contains("\"estado_carrera\":3"));
	}

	/** Delivers, as the device would, the pushes the back end sent to this device. */
	private static void entregarPushes() throws Exception {
		String regid = ((ApplicationPT) RuntimeEnvironment.getApplication()).getGcm_manager().getRegid();
		for (String[] p : Entrada.pushes()) {
			if (p[0].equals(regid)) {
				Entrada.push(p[1], p[2]);
				Pantalla.esperar(500);
			}
		}
	}

	/** Pixels on screen from the map's centre down to the point. */
	private static int distancia(GoogleMap map, LatLng punto) {
		return map.getProjection().toScreenLocation(punto).y - map.getProjection().toScreenLocation(map.getCameraPosition().target).y;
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
}
