/*
 * Robolectric tests that drive the app's web-service classes against the back end inside
 * Entrada.enLaApp. Before each test the server is reset, a fresh user gets a session and logs in,
 * and the encrypted credential is saved through SesionManager. The tests then check that a query
 * goes through only with the right stored credential, and that a quote's price follows the
 * distance between stops. They also check that a ride moves through states 2 to 6 as the server's
 * control calls drive it.
 */
package teldenia.cliente;

import android.app.Application;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.Md5;
import teldenia.cliente.util.Presupuesto;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.ws.CarreraWS;
import teldenia.cliente.ws.CorporWS;
import teldenia.cliente.ws.CreditoWS;
import teldenia.cliente.ws.DispositivoWS;
import teldenia.cliente.ws.LoginWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's ws/ classes against the back end's stand-in: the 401 retry with the stored
 * credential, a ride's transitions and a quote from its stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

	/**
	 * Set in sesion() before each test. These are fields, not locals, because the lambda passed to
	 * Entrada.enLaApp assigns them.
	 */
	private Application app;
	private int co_sesion;
	private int co_usuari;

	@Before
	public void sesion() throws Exception {
		Entrada.control("reset");
		app = RuntimeEnvironment.getApplication();
		String email = Entrada.nuevoUsuario();
		String crd = new Crypto(app).encrypt(email + "-" + Md5.toMd5(Entrada.PASSWORD));
		Entrada.enLaApp(() -> {
			Integer co_dispos = DispositivoWS.obtenerCodigoDispositivo("imei", "serie", 1, "15", "gcm-servidor");
			// The anonymous session is opened on the device just registered, and the client login
			// then uses that same session code; co_usuari comes from that login.
			co_sesion = LoginWS.iniciarSesionAnonima(co_dispos, null, null);
			co_usuari = LoginWS.iniciarSesionCliente(co_sesion, crd).getCo_usuari();
			return null;
		});
		// Stored after login so the web-service calls in each test can fall back on it.
		SesionManager.guardarCrd(app, crd);
	}

	@Test
	public void sinCredencialGuardadaLaConsultaNoPasaYConEllaSeReintenta() throws Exception {
		String crd = SesionManager.obtenerCrd(app);
		// An empty stored credential and one for an unknown email both leave obtenerCuenta at
		// null, so the call succeeds only once the real credential is restored.
		SesionManager.guardarCrd(app, "");
		assertNull(Entrada.enLaApp(() -> CreditoWS.obtenerCuenta(co_usuari)));
		SesionManager.guardarCrd(app, new Crypto(app).encrypt("nadie@correo.pe-" + Md5.toMd5("x")));
		assertNull(Entrada.enLaApp(() -> CreditoWS.obtenerCuenta(co_usuari)));
		SesionManager.guardarCrd(app, crd);
		// The log size before the good call marks where its messages begin, so only that call's
		// messages are scanned for the credential.
		int desde = ShadowLog.getLogs().size();
		assertNotNull(Entrada.enLaApp(() -> CreditoWS.obtenerCuenta(co_usuari)));
		// The retry sends the credential in its header, but does not write it to the log
		for (ShadowLog.LogItem l : ShadowLog.getLogs().subList(desde, ShadowLog.getLogs().size())) {
			assertFalse(l.msg, l.msg.contains(crd));
		}

		// A ride's corporate voucher: the server's answer comes back, on the retry of a new client
		// (no session cookie yet, as after a restart) and on the next call
		int co_carrer = Entrada.enLaApp(() -> CarreraWS.registrarCarrera(co_sesion, -12.0464, -77.0428, 1));
		((ApplicationPT) app).getSesion_manager().setHttp_client(null);
		// The first call has no HTTP client and must still return TRUE through the retry; the
		// second checks that the next call gives the same answer.
		assertEquals(Boolean.TRUE, Entrada.enLaApp(() -> CorporWS.insertarDatosCorite(co_carrer, 5, "000123")).getResponse());
		assertEquals(Boolean.TRUE, Entrada.enLaApp(() -> CorporWS.insertarDatosCorite(co_carrer, 5, "000123")).getResponse());
	}

	@Test
	public void elPresupuestoCreceConLaDistanciaDeLasParadas() throws Exception {
		// The destinations lie 0.01° and 0.1° of latitude south of the origin, about 1.1 km and 11
		// km. The short trip must cost more than 5.0 and the long one more still; with no
		// destination the price is 0.0.
		double corto = presupuesto(-12.0464, -77.0428, -12.0564, -77.0428).getPrecio();
		double largo = presupuesto(-12.0464, -77.0428, -12.1464, -77.0428).getPrecio();
		assertTrue(corto > 5.0 && largo > corto);
		assertEquals(0.0, presupuesto(-12.0464, -77.0428, null, null).getPrecio(), 0);
	}

	@Test
	public void unaCarreraPasaPorSusEstadosEnOrden() throws Exception {
		Entrada.enLaApp(() -> {
			int co_carrer = CarreraWS.registrarCarrera(co_sesion, -12.0464, -77.0428, 1);
			CarreraWS.registrarSubCarreraPresupuestoCorpor(co_carrer, 1, -12.0464, -77.0428, -12.1, -77.03,
					"Av. Abancay 100", "Av. Larco 200", null, null, null, null, null);
			// Requesting the taxi puts the ride in state 2 with no taxi selected, and boarding is
			// refused before the ride is accepted.
			ResponseWS pedido = CarreraWS.pedirTaxi(co_carrer, 1, null, 1, null, null, null);
			assertFalse(new JSONObject((String) pedido.getResponse()).getBoolean("il_taxsel"));
			assertEquals(2, estado(co_carrer));
			assertFalse(CarreraWS.abordoCliente(co_carrer));

			// Control calls move the ride: aceptar gives 3, llegar 4 and terminar 6. Between them,
			// cancelling the request reports il_taxsel true and leaves state 3. Boarding at 4
			// moves the ride to 5, and a rating without a comment before the end is refused.
			Entrada.control("carrera/" + co_carrer + "/aceptar");
			assertEquals(3, estado(co_carrer));
			assertTrue(new JSONObject((String) CarreraWS.cancelarSolicitud(co_carrer).getResponse()).getBoolean("il_taxsel"));
			assertEquals(3, estado(co_carrer));
			Entrada.control("carrera/" + co_carrer + "/llegar");
			assertEquals(4, estado(co_carrer));
			assertTrue(CarreraWS.abordoCliente(co_carrer));
			assertEquals(5, estado(co_carrer));
			assertFalse(CarreraWS.calificarTaxista(co_carrer, 5, null));
			Entrada.control("carrera/" + co_carrer + "/terminar");
			assertEquals(6, estado(co_carrer));
			// Once finished, the ride cannot be cancelled, but a rating with a comment is
			// accepted.
			assertFalse(CarreraWS.cancelarCarrera(co_carrer));
			assertTrue(CarreraWS.calificarTaxista(co_carrer, 5, "Muy bien"));
			return null;
		});
	}

	private int estado(int co_carrer) {
		// obtenerCarrera's response must be a Carrera here, or the cast fails.
		return ((Carrera) CarreraWS.obtenerCarrera(co_carrer).getResponse()).getEstado_carrera();
	}

	private Presupuesto presupuesto(double lat, double lon, Double deslat, Double deslon) throws Exception {
		// Each quote registers its own new ride first. The destination address is passed only when
		// destination coordinates are.
		ResponseWS res = Entrada.enLaApp(() -> CarreraWS.registrarSubCarreraPresupuestoCorpor(
				CarreraWS.registrarCarrera(co_sesion, lat, lon, 1), 1, lat, lon, deslat, deslon,
				"Jr. de la Unión 300", deslat == null ? null : "Av. Arequipa 1000", null, null, null, null, null));
		// The response is a JSON string whose estado must be OK and whose respuesta holds the
		// Presupuesto as JSON, which Gson reads.
		JSONObject j = new JSONObject((String) res.getResponse());
		assertEquals("OK", j.getString("estado"));
		return new Gson().fromJson(j.getString("respuesta"), Presupuesto.class);
	}
}
