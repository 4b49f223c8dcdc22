/*
 * Drives each messaging feature of the app under Robolectric, starting from a fresh login and
 * checking both the screens and the back end. A test opens its screen from the side menu through
 * menu, then waits with Pantalla.esperar for the app's background calls to land. The
 * WebViewQuePostea shadow keeps the last purchase post, and pagar replays that post by hand and
 * hands the redirect back to the app. Push tests call the local push helper, which waits for a new
 * notification under GcmIntentService.NOTIFICATION_ID before notificacion reads it. The tests
 * compare the back end's own records, its push log and the CallWebService log lines with what the
 * screens show.
 */
package teldenia.cliente;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import standins.Pantalla;
import teldenia.cliente.gcm.GcmIntentService;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.util.Aviso;
import teldenia.cliente.ws.AvisoWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldenia.cliente.Entrada.texto;

/**
 * Issue 12 [messages]: inbox, buying credit, feedback, panic button, configuration and push
 * notifications, each from the app's start on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MensajesTest.WebViewQuePostea.class)
public class MensajesTest {

	/** Each test starts on the back end's seed: no taxi left busy or moved by another test. */
	@Before
	public void limpiar() throws Exception {
		// Tests share one back end process, so rides, pushes and users left by an earlier test
		// would otherwise leak into the next test's assertions.
		Entrada.control("reset");
	}

	/** The WebView does no network under Robolectric: this keeps what the app posts, so the test can post it. */
	@Implements(WebView.class)
	public static class WebViewQuePostea extends ShadowWebView {
		/**
		 * Set by postUrl and cleared by pagar after each replay, so a null value means the app has
		 * not posted since the last purchase.
		 */
		String urlPosteada;
		byte[] datosPosteados;

		/**
		 * Replaces WebView.postUrl for every WebView in this class's tests: the post is only
		 * recorded, and nothing is loaded.
		 */
		@Implementation
		protected void postUrl(String url, byte[] postData) {
			urlPosteada = url;
			datosPosteados = postData;
		}
	}

	// ------------------------------------------------------------------------------------- J14

	@Test
	public void elBuzonMuestraAbreMarcaLeidoYEliminaElAviso() throws Exception {
		// A freshly registered user, so the inbox holds just the welcome notice the back end
		// creates at registration, addressed to the name Entrada registers.
		Activity mapa = Entrada.entrar();
		Activity buzon = menu(mapa, MenuItem.COD_BANDEJA);
		assertEquals(BuzonEntradaActivity.class, buzon.getClass());
		Pantalla.esperar(3000);
		String textos = Pantalla.textos(buzon);
		assertTrue(textos, textos.contains("Bienvenido a TeldeNia, Ana"));
		assertTrue(textos, textos.contains("No leído"));
		ImageView imagen = (ImageView) buzon.findViewById(R.id.image_slider);
		assertNotNull("la imagen del aviso", imagen.getDrawable());
		RelativeLayout iconos = (RelativeLayout) buzon.findViewById(R.id.linear_scroll_layout);
		// One notice gives exactly one icon in the scroll strip.
		assertEquals(1, iconos.getChildCount());
		assertNotNull("el icono del aviso", ((ImageButton) iconos.getChildAt(0)).getDrawable());

		// Abrirlo lo marca leido en el back end y, con url_destino, muestra AvisoActivity
		imagen.performClick();
		// Marking it read is a back end call on a background task, so the label changes only after
		// the wait.
		Pantalla.esperar(1500);
		assertTrue(Pantalla.textos(buzon).contains("Leído"));
		assertTrue(avisos().get(0).isIl_leido());
		// Tocarlo otra vez no lo vuelve a registrar como leido
		imagen.performClick();
		Pantalla.esperar(1500);
		// The second tap on an already read notice must not call registrarLeida again, so the log
		// still shows a single call.
		assertEquals(1, llamadas("/registrarLeida/"));
		// Robolectric records an activity started for result but does not create it, so the test
		// opens it from that intent and later feeds its result back.
		ShadowActivity.IntentForResult pedido = shadowOf(buzon).getNextStartedActivityForResult();
		Activity aviso = Pantalla.abrir(pedido.intent);
		assertEquals("http://www.servicio.example/info/terminos", shadowOf((WebView) aviso.findViewById(R.id.webview)).getLastLoadedUrl());
		// Un solo aviso: ni anterior ni siguiente
		assertEquals(View.INVISIBLE, aviso.findViewById(R.id.before_img).getVisibility());
		assertEquals(View.INVISIBLE, aviso.findViewById(R.id.after_img).getVisibility());
		((AvisoActivity) aviso).mensajes(null);
		assertTrue(aviso.isFinishing());
		// Delivers AvisoActivity's result to the inbox as Android would after it finishes.
		shadowOf(buzon).receiveResult(pedido.intent, shadowOf(aviso).getResultCode(), shadowOf(aviso).getResultIntent());
		Pantalla.esperar(500);
		assertTrue(Pantalla.textos(buzon).contains("Leído"));

		// Abierto sin url (ni extras): muestra la pantalla sin cargar nada
		Activity sinUrl = Pantalla.abrir(new Intent(buzon, AvisoActivity.class));
		// Without extras the screen still opens and stays open.
		assertFalse(sinUrl.isFinishing());
		assertNull(shadowOf((WebView) sinUrl.findViewById(R.id.webview)).getLastLoadedUrl());

		// Eliminarlo (menu) deja el buzon vacio
		buzon.findViewById(R.id.eliminar_mensaje).performClick();
		Pantalla.esperar(1500);
		assertTrue(Pantalla.textos(buzon).contains("No tienes mensajes"));
		// After the last notice is deleted, the back end's list comes back as null rather than
		// empty.
		assertNull(avisos());
	}

	// ------------------------------------------------------------------------------------- J15

	@Test
	public void laCompraDeSaldoEsDenegadaSinPagoYAbonadaConPago() throws Exception {
		Activity mapa = Entrada.entrar();
		Activity paquetes = menu(mapa, MenuItem.COD_COMPRAR);
		assertEquals(PaquetesActivity.class, paquetes.getClass());
		Pantalla.esperar(2000);
		GridView grilla = (GridView) paquetes.findViewById(R.id.paquetes_gridview);
		// The adapter is called directly, outside any layout pass, so each cell can be built and
		// inspected on its own.
		assertEquals(6, grilla.getAdapter().getCount());
		View celda = grilla.getAdapter().getView(1, null, grilla);
		assertEquals("S/. 20", ((TextView) celda.findViewById(R.id.costo_txt)).getText().toString());
		assertEquals("+ S/.2.00 de regalo *", ((TextView) celda.findViewById(R.id.extra_txt)).getText().toString());
		// Una celda reciclada para otra posicion muestra el paquete de esa posicion
		View reciclada = grilla.getAdapter().getView(2, grilla.getAdapter().getView(0, null, grilla), grilla);
		assertEquals("S/. 30", ((TextView) reciclada.findViewById(R.id.costo_txt)).getText().toString());
		assertEquals("+ S/.4.00 de regalo *", ((TextView) reciclada.findViewById(R.id.extra_txt)).getText().toString());
		celda.findViewById(R.id.monedas_layout).performClick();
		Activity formulario = Pantalla.siguiente(3000);
		assertEquals(FormularioCompraActivity.class, formulario.getClass());
		// The form shows the chosen package's price with two decimals.
		assertEquals("S/. 20.00", texto(formulario, R.id.cant_pago_txt));
		Spinner departamento = (Spinner) formulario.findViewById(R.id.departamento_spi);
		assertEquals("LIMA", departamento.getSelectedItem());
		// The province spinner is filled only after the department selection is handled, hence the
		// wait before reading it.
		Pantalla.esperar(500);
		Spinner provincia = (Spinner) formulario.findViewById(R.id.provincia_spi);
		assertEquals("LIMA", provincia.getSelectedItem());
		assertTrue(provincia.getAdapter().getCount() > 1);

		// Todos los campos son obligatorios
		llenar(formulario);
		((TextView) formulario.findViewById(R.id.zip_txt)).setText("");
		formulario.findViewById(R.id.compra_btn).performClick();
		assertEquals("Necesita llenar los campos para continuar", ShadowToast.getTextOfLatestToast());
		// After a rejected submit the form is still shown, not replaced by the result view.
		assertEquals(View.VISIBLE, formulario.findViewById(R.id.formulario_layout).getVisibility());
		((TextView) formulario.findViewById(R.id.zip_txt)).setText("15001");
		((CheckBox) formulario.findViewById(R.id.guardar_chb)).setChecked(true);

		// Sin pago: denegada, y no hay saldo
		assertEquals("1", pagar(formulario));
		assertEquals(formulario.getString(R.string.mensaje_compra_resultado_denegado), texto(formulario, R.id.mensaje_respuesta_txt));
		assertEquals(View.VISIBLE, formulario.findViewById(R.id.botones_fallo_layout).getVisibility());
		// A denied purchase leaves the profile's credit at zero.
		assertEquals("S/. 0.00", credito(paquetes));

		// Con pago (solo la prueba lo pone): autorizada, y el saldo se ve en el perfil
		((FormularioCompraActivity) formulario).reintentar(null);
		// A static flag the gateway reads on each purchase; it is reset in finally so a failing
		// assertion cannot leave later purchases paid.
		outside.Compras.pagado = true;
		try {
			assertEquals("0", pagar(formulario));
		} finally {
			outside.Compras.pagado = false;
		}
		assertEquals(formulario.getString(R.string.mensaje_compra_resultado_autorizado), texto(formulario, R.id.mensaje_respuesta_txt));
		((FormularioCompraActivity) formulario).hecho(null);
		assertTrue(formulario.isFinishing());
		// The S/. 20 package plus its S/. 2.00 gift: 20 + 2 = 22.00.
		assertEquals("S/. 22.00", credito(paquetes));

		// Los datos de facturacion guardados vuelven en el siguiente formulario
		celda.findViewById(R.id.monedas_layout).performClick();
		Activity otro = Pantalla.siguiente(3000);
		// The saved billing data loads in the background before the fields are filled.
		Pantalla.esperar(1500);
		assertEquals("Rosa", texto(otro, R.id.nombre_txt));
		assertEquals("Av. Arequipa 123", texto(otro, R.id.direccion_txt));
		assertEquals("LIMA", ((Spinner) otro.findViewById(R.id.departamento_spi)).getSelectedItem());
		// HUAURA is the province llenar picked, kept because guardar_chb was checked before the
		// purchase.
		assertEquals("HUAURA", ((Spinner) otro.findViewById(R.id.provincia_spi)).getSelectedItem());
	}

	/**
	 * Fills every required billing field and selects HUAURA in the province spinner; if the name
	 * appeared twice, the last match would win.
	 */
	private static void llenar(Activity formulario) {
		((TextView) formulario.findViewById(R.id.nombre_txt)).setText("Rosa");
		((TextView) formulario.findViewById(R.id.apellido_txt)).setText("Quispe");
		((TextView) formulario.findViewById(R.id.email_txt)).setText("rosa@correo.pe");
		((TextView) formulario.findViewById(R.id.telefono_txt)).setText("987654321");
		((TextView) formulario.findViewById(R.id.direccion_txt)).setText("Av. Arequipa 123");
		((TextView) formulario.findViewById(R.id.zip_txt)).setText("15001");
		Spinner provincia = (Spinner) formulario.findViewById(R.id.provincia_spi);
		for (int i = 0; i < provincia.getAdapter().getCount(); i++) {
			if (provincia.getAdapter().getItem(i).equals("HUAURA")) provincia.setSelection(i);
		}
		// Gives the spinner's selection handling time to run before the caller submits.
		Pantalla.esperar(200);
	}

	/**
	 * Pulsa comprar; la app pide la llave y postea el formulario en su WebView. Como lo haria el
	 * WebView, la prueba postea lo mismo a la pasarela y le da al WebViewClient de la app la pagina
	 * a la que esta la redirige. Devuelve el res de esa pagina.
	 */
	private static String pagar(Activity formulario) throws Exception {
		// The tap makes the app fetch a purchase key and then post the form through its WebView,
		// which the shadow records instead of sending.
		formulario.findViewById(R.id.compra_btn).performClick();
		Pantalla.esperar(1500);
		WebView web = (WebView) formulario.findViewById(R.id.webview);
		WebViewQuePostea sombra = (WebViewQuePostea) shadowOf(web);
		assertNotNull("la app no posteo la compra", sombra.urlPosteada);
		// The credential travels in the query string of the gateway's purchase path.
		assertTrue(sombra.urlPosteada, sombra.urlPosteada.startsWith("https://compras.example/webapp/beginpurchase?x-auth-credential="));
		// A real WebView would report the start of the posted page to the app's client, so the
		// test does the same.
		sombra.getWebViewClient().onPageStarted(web, sombra.urlPosteada, null);
		HttpURLConnection con = (HttpURLConnection) new URL(sombra.urlPosteada).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		con.setInstanceFollowRedirects(false);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			out.write(sombra.datosPosteados);
		}
		// The gateway answers the post with a redirect whose query carries the result.
		assertEquals(302, con.getResponseCode());
		String resultado = con.getHeaderField("Location");
		// Clearing it makes the next pagar's assertNotNull prove that a new post happened.
		sombra.urlPosteada = null;
		// Handing the redirect page to the client is what makes the app show the result text.
		sombra.getWebViewClient().onPageStarted(web, resultado, null);
		// For a Location such as ...?res=0 this returns "0", the authorised case.
		return Uri.parse(resultado).getQueryParameter("res");
	}

	/** El saldo que muestra el perfil, abierto desde el menu lateral. */
	private static String credito(Activity conMenu) throws Exception {
		// Opens the profile from the given screen's side menu, here the package list, and reads
		// its credit label after it loads.
		Activity perfil = menu(conMenu, MenuItem.COD_PERFIL);
		Pantalla.esperar(1500);
		return texto(perfil, R.id.credito_txt);
	}

	// ------------------------------------------------------------------------------------- J18

	@Test
	public void elComentarioSeEnviaYUnoVacioNo() throws Exception {
		Activity mapa = Entrada.entrar();
		Activity feedback = menu(mapa, MenuItem.COD_COMENTARIO);
		assertEquals(FeedbackActivity.class, feedback.getClass());
		((FeedbackActivity) feedback).enviar(null);
		assertEquals("Necesitas escribir tu comentario", ShadowToast.getTextOfLatestToast());
		// An empty comment shows a toast and leaves the screen open.
		assertFalse(feedback.isFinishing());
		((TextView) feedback.findViewById(R.id.feedback_txt)).setText("Muy buen servicio, gracias");
		((FeedbackActivity) feedback).enviar(null);
		Pantalla.esperar(1500);
		assertEquals("Se envió tu comentario", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}

	// ------------------------------------------------------------------------------------- J19

	@Test
	public void elPanicoCuentaCincoVibraYSeEnviaSalvoQueSeCancele() throws Exception {
		Entrada.entrar();
		Application app = RuntimeEnvironment.getApplication();
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(-12.0464);
		aqui.setLongitude(-77.0428);
		// The GPS last known fix that the panic screen sends with its request.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);

		// Cancelar para la cuenta: nada se envia
		Activity cancelado = Pantalla.abrir(new Intent(app, PanicoActivity.class));
		((PanicoActivity) cancelado).cancelar(null);
		// Cancelling finishes the screen before any tick has run.
		assertTrue(cancelado.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		String cuenta = texto(cancelado, R.id.timer_lbl);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// After 1.5 s and an idle main looper the label is unchanged, so the cancelled count no
		// longer ticks.
		assertEquals(cuenta, texto(cancelado, R.id.timer_lbl));

		// Turned during the count: the screen made again counts and sends, the old one no longer
		ActivityController<PanicoActivity> girado = Robolectric.buildActivity(PanicoActivity.class, new Intent(app, PanicoActivity.class)).setup();
		// setup then recreate mimics a rotation; girado.get() now returns the new instance, and
		// the old one must stop counting.
		girado.recreate();
		Activity panico = girado.get();
		// The new instance restarts its count at 5.
		assertEquals("5", texto(panico, R.id.timer_lbl));
		Vibrator vibrador = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		Thread.sleep(2200);
		shadowOf(Looper.getMainLooper()).idle();
		int segundos = Integer.parseInt(texto(panico, R.id.timer_lbl));
		// After about 2.2 s the count must lie between 1 and 4, and the last vibration lasted 500
		// ms.
		assertTrue("cuenta " + segundos, segundos > 0 && segundos < 5);
		assertEquals(500, shadowOf(vibrador).getMilliseconds());
		// Nothing has been sent before the count ends.
		assertNotEquals("Se envió la solicitud. ", ShadowToast.getTextOfLatestToast());
		// Waits up to 60 × 100 ms = 6 s for the count to reach zero and close the screen.
		for (int i = 0; i < 60 && !panico.isFinishing(); i++) {
			Pantalla.esperar(100);
		}
		assertEquals("0", texto(panico, R.id.timer_lbl));
		assertEquals("Se envió la solicitud. ", ShadowToast.getTextOfLatestToast());
		assertTrue(panico.isFinishing());
		// Con la posicion del dispositivo
		Integer co_usuari = ((ApplicationPT) app).getSesion_manager().getSesion().getUsuario().getCo_usuari();
		boolean conPosicion = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("CallWebService")) {
			// The logged URL must name this user and end with the fix, as in
			// .../solicitarPanico/<co_usuari>/.../-12.0464/-77.0428.
			conPosicion |= l.msg.contains("/solicitarPanico/" + co_usuari + "/") && l.msg.endsWith("/-12.0464/-77.0428");
		}
		assertTrue(conPosicion);
		// Sent once: only one count reached zero
		int ceros = 0;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("PanicoActivity")) {
			ceros += l.msg.equals("Corriendo timer: 0") ? 1 : 0;
		}
		// A second zero would mean the old instance also counted down and sent its own request.
		assertEquals(1, ceros);
	}

	// ------------------------------------------------------------------------------------- J20

	@Test
	public void laConfiguracionSeGuardaAlSalirSeLeeTrasReiniciarYElSonidoSeObedece() throws Exception {
		Entrada.entrar();
		ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		// setup creates, starts and resumes the screen, which reads the stored configuration.
		ActivityController<ConfiguracionActivity> pantalla = Robolectric.buildActivity(ConfiguracionActivity.class,
				new Intent(app, ConfiguracionActivity.class)).setup();
		CheckBox sonido = (CheckBox) pantalla.get().findViewById(R.id.sonido_publi_check);
		CheckBox pregunta = (CheckBox) pantalla.get().findViewById(R.id.pregunta_direccion_check);
		assertTrue(sonido.isChecked());
		assertTrue(pregunta.isChecked());
		// With sound on, a tipo 5 push uses the default notification sound.
		push("5", "2");
		assertEquals(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), notificacion().sound);
		sonido.performClick();
		pregunta.performClick();
		// The checkbox changes are stored only as the screen is left.
		pantalla.pause().stop().destroy();

		// Reinicio: la aplicacion vuelve a crear su configuracion desde lo guardado
		app.onCreate();
		Activity otra = Pantalla.abrir(new Intent(app, ConfiguracionActivity.class));
		assertFalse(((CheckBox) otra.findViewById(R.id.sonido_publi_check)).isChecked());
		assertFalse(((CheckBox) otra.findViewById(R.id.pregunta_direccion_check)).isChecked());
		push("5", "2");
		// With sound off the notification's sound is Uri.EMPTY, not null.
		assertEquals(Uri.EMPTY, notificacion().sound);
	}

	// ------------------------------------------------------------------------------------- J21

	@Test
	public void cadaPushPublicaLaNotificacionDelCodigoQueAbreSuPantalla() throws Exception {
		Entrada.entrar();
		ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		// tipo 5: el que el back end mando al registrarse el usuario (el aviso de bienvenida)
		String[] bienvenida = null;
		// pushes() returns only what was sent since its last call; the loop keeps the last tipo 5
		// seen.
		for (String[] p : Entrada.pushes()) {
			if (p[1].equals("5")) bienvenida = p;
		}
		// The welcome push carries the unread count, here one notice.
		assertEquals("1", bienvenida[2]);
		push("5", bienvenida[2]);
		Notification n = notificacion();
		assertEquals("TeldeNia", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Tienes un mensaje no leído", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The session's notice count comes from the push message.
		assertEquals(Integer.valueOf(1), app.getSesion_manager().getNumero_avisos());
		Activity buzon = abrirNotificacion(n);
		assertEquals(BuzonEntradaActivity.class, buzon.getClass());
		Pantalla.esperar(1500);
		assertTrue(Pantalla.textos(buzon).contains("Bienvenido a TeldeNia"));
		push("5", "3");
		// A count above one switches the text to the plural form.
		assertEquals("Tienes 3 mensajes no leídos", notificacion().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// tipo 10: titulo y mensaje propios, abre el mapa
		push("10", "{\"titulo\":\"Promo\",\"mensaje\":\"Hoy 2x1\"}");
		n = notificacion();
		assertEquals("Promo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hoy 2x1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(StartMapActivity.class, abrirNotificacion(n).getClass());

		// tipos 9 y 3: los que el back end manda a este dispositivo mientras un taxista lleva la carrera
		int co = Entrada.pedirCarrera(null);
		// Read after the ride is asked for, so finishing it must bring the count down by exactly
		// one.
		int activas = app.getCarrera_manager().getNumero_carreras_activas();
		// Each control step makes the back end act for the driver and push the matching state to
		// this device.
		Entrada.control("carrera/" + co + "/aceptar");
		Intent pantalla = pushCarrera(app, "9", "" + co, "Tu taxi está en camino.");
		assertEquals(MapaTaxistaActivity.class.getName(), pantalla.getComponent().getClassName());
		assertEquals(co, pantalla.getIntExtra("co_carrer", 0));
		Entrada.control("carrera/" + co + "/llegar");
		// The message joins the ride and a state number, e.g. ride 57 gives "57-4"; the arrival
		// push uses the app's own raw sound.
		pantalla = pushCarrera(app, "3", co + "-4", "Tu taxi ya llegó");
		assertEquals(Uri.parse("android.resource://teldenia.cliente/" + R.raw.onstar), notificacion().sound);
		assertEquals(MapaTaxistaActivity.class.getName(), pantalla.getComponent().getClassName());
		assertEquals(co, pantalla.getIntExtra("co_carrer", 0));
		Entrada.control("carrera/" + co + "/iniciar");
		pantalla = pushCarrera(app, "3", co + "-5", "Tu carrera comenzo");
		assertEquals(MapaTaxistaActivity.class.getName(), pantalla.getComponent().getClassName());
		Entrada.control("carrera/" + co + "/terminar");
		pantalla = pushCarrera(app, "3", co + "-6", "Tu carrera termino ");
		assertEquals(CarreraFinalizadaActivity.class.getName(), pantalla.getComponent().getClassName());
		assertEquals(co, pantalla.getIntExtra("co_carrer", 0));
		// The finished ride no longer counts as active.
		assertEquals(activas - 1, app.getCarrera_manager().getNumero_carreras_activas());
	}

	/**
	 * Entrega el push que el back end mando a este dispositivo, revisa el texto de su notificacion
	 * y la toca; devuelve el intent de la pantalla que abre.
	 */
	private static Intent pushCarrera(ApplicationPT app, String tipo, String mensaje, String texto) throws Exception {
		boolean llego = false;
		for (String[] p : Entrada.pushes()) {
			// A push counts only if it went to this device's registration id with the same tipo
			// and message.
			if (p[0].equals(app.getGcm_manager().getRegid()) && p[1].equals(tipo) && p[2].equals(mensaje)) llego = true;
		}
		assertTrue("el back end no mando " + tipo + " " + mensaje, llego);
		push(tipo, mensaje);
		Notification n = notificacion();
		assertEquals(texto, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the PendingIntent starts the target activity; Robolectric records it, so its
		// intent is returned rather than a created screen.
		n.contentIntent.send();
		Pantalla.esperar(100);
		return shadowOf(app).getNextStartedActivity();
	}

	// ---------------------------------------------------------------------------------- ayudas

	/** Pulsa la fila del menu lateral con ese codigo; devuelve la pantalla que abre. */
	private static Activity menu(Activity pantalla, int codigo) throws Exception {
		Entrada.tocarMenu(pantalla, codigo);
		return Pantalla.siguiente(5000);
	}

	/** Cuantas llamadas al back end llevan esa ruta. */
	private static int llamadas(String ruta) {
		int n = 0;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("CallWebService")) {
			// Only request lines count; other CallWebService lines that mention the same path are
			// ignored.
			if (l.msg.startsWith("A ejecutar URL: ") && l.msg.contains(ruta)) n++;
		}
		return n;
	}

	/** Los avisos del usuario en el back end. */
	@SuppressWarnings("unchecked")
	private static List<Aviso> avisos() throws Exception {
		Integer co_usuari = ((ApplicationPT) RuntimeEnvironment.getApplication()).getSesion_manager().getSesion().getUsuario().getCo_usuari();
		// Runs on the app's serial AsyncTask queue, where its web service calls share one HTTP
		// client.
		return Entrada.enLaApp(() -> (List<Aviso>) AvisoWS.obtenerAvisos(co_usuari).getResponse());
	}

	/** Entrega un push como el dispositivo y espera a que el servicio publique su notificacion. */
	private static void push(String tipo, String mensaje) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification held before delivery; the loop waits for a different object, up to 50 ×
		// 100 ms = 5 s, and then returns without failing.
		Notification antes = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		Entrada.push(tipo, mensaje);
		for (int i = 0; i < 50 && shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID) == antes; i++) {
			Pantalla.esperar(100);
		}
	}

	private static Notification notificacion() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every push notification uses this one id, so each replaces the last and this returns the
		// newest.
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertNotNull("no hay notificacion", n);
		return n;
	}

	/** Toca la notificacion: abre la pantalla de su PendingIntent. */
	private static Activity abrirNotificacion(Notification n) throws Exception {
		n.contentIntent.send();
		// Returns the screen the PendingIntent opened, waiting up to 3 s.
		return Pantalla.siguiente(3000);
	}

}
