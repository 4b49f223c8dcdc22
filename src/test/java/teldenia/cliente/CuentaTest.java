package teldenia.cliente;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Pantalla;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.ws.CarreraWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** issue 8, [account]: log in, register, resume, profile and change password, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

	/** Each test starts on the back end's seed: no taxi left busy or moved by another test. */
	@Before
	public void limpiar() throws Exception {
		Entrada.control("reset");
	}

	private static final String MAL_LOGIN = "La combinacion de usuario/password no es correcta. Intentelo nuevamente";

	/** J1: a wrong password shows the code's message and stays; the right one opens the map. */
	@Test
	public void entrarConClaveErradaSeQuedaYConLaBuenaAbreElMapa() throws Exception {
		String email = Entrada.nuevoUsuario();
		// Leaving the launcher while the log-in runs: it ends without a crash, and the log-in is done again
		ActivityController<LauncherActivity> dejado = Robolectric.buildActivity(LauncherActivity.class).setup();
		ingresar(fragmento(formulario(dejado.get(), R.id.inicia_sesion_btn), LoginFragment.class), email, Entrada.PASSWORD);
		dejado.pause().stop().destroy();
		Pantalla.esperar(1500);

		Activity launcher = formulario(Pantalla.abrirLauncher(), R.id.inicia_sesion_btn);
		Fragment login = fragmento(launcher, LoginFragment.class);

		ingresar(login, email, "otraclave");
		assertNull(Pantalla.siguiente(1500));
		assertEquals(MAL_LOGIN, ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.isFinishing());

		ingresar(login, email, Entrada.PASSWORD);
		Activity mapa = Pantalla.siguiente(8000);
		assertEquals(StartMapActivity.class, mapa.getClass());
		assertEquals(email, sesion().getSesion().getUsuario().getNo_usuari());
	}

	/** J2: the three registration pages with their refusals; the new user lands on the map and can log in later. */
	@Test
	public void registrarseConSusRechazosLlegaAlMapaYLuegoEntra() throws Exception {
		String tomado = Entrada.nuevoUsuario();	// also starts the stand-ins
		String email = "nuevo" + System.nanoTime() + "@correo.pe";
		Activity launcher = formulario(Pantalla.abrirLauncher(), R.id.registrate_btn);

		View r1 = fragmento(launcher, RegistroSesionFragment.class).getView();
		assertEquals("El password debe tener mas de 5 caracteres", registro1(r1, email, "abc", "abc"));
		assertEquals("Los passwords deben ser iguales", registro1(r1, email, "clave123", "clave124"));
		assertEquals("El usuario ya existe", registro1(r1, tomado, "clave123", "clave123"));
		registro1(r1, email, "clave123", "clave123");

		View r2 = fragmento(launcher, RegistroDatosPersonalesFragment.class).getView();
		texto(r2, R.id.nombres, "Luis");
		texto(r2, R.id.apellido_paterno_txt, "Huamán");
		r2.findViewById(R.id.login_btn).performClick();
		assertEquals("Debe rellenar los campos", ShadowToast.getTextOfLatestToast());
		texto(r2, R.id.numero_telefonico, "999111222");
		r2.findViewById(R.id.login_btn).performClick();
		Pantalla.esperar(1500);

		View r3 = fragmento(launcher, RegistroDatosReferenciaFragment.class).getView();
		r3.findViewById(R.id.registrar_btn).performClick();
		assertEquals("Debe poner el codigo del taxista que recomendo la aplicación", ShadowToast.getTextOfLatestToast());
		texto(r3, R.id.codigo_taxista_txt, "1");
		r3.findViewById(R.id.registrar_btn).performClick();
		Activity mapa = Pantalla.siguiente(8000);
		assertEquals(StartMapActivity.class, mapa.getClass());
		assertEquals(email, sesion().getSesion().getUsuario().getNo_usuari());
		assertEquals("999111222", sesion().getSesion().getUsuario().getPersona().getNu_telefo());

		// Later, on a phone with no session kept, the same e-mail and password log in
		RuntimeEnvironment.getApplication().deleteFile("ses.data");
		assertEquals(StartMapActivity.class, Entrada.entrar(email, "clave123").getClass());
	}

	/**
	 * J1/§2: a restart of a logged-in user resumes through InicioWS.obtenerData and opens the map with its data
	 * loaded; with an active ride it opens the active rides instead.
	 */
	@Test
	public void reabrirLaAppRetomaLaSesionYConCarreraActivaAbreLasCarreras() throws Exception {
		String email = Entrada.nuevoUsuario();
		Entrada.entrar(email, Entrada.PASSWORD);

		Activity mapa = reabrir();
		assertEquals(StartMapActivity.class, mapa.getClass());
		assertEquals(SesionManager.ESTADO_AUTENTICADA, sesion().getEstado());
		assertEquals(email, sesion().getSesion().getUsuario().getNo_usuari());
		assertEquals(5, sesion().getL_directorio().size());
		assertFalse(sesion().getL_direcciones_favoritas().isEmpty());
		assertEquals(Integer.valueOf(1), sesion().getNumero_avisos());

		int co_carrer = Entrada.enLaApp(() -> CarreraWS.registrarCarrera(sesion().getSesion().getCo_sesion(), -12.05, -77.04, 1));
		assertTrue(co_carrer > 0);
		Entrada.enLaApp(() -> CarreraWS.registrarSubCarreraPresupuestoCorpor(co_carrer, 1, -12.05, -77.04, null, null, "Jr. Lampa 100", null,
				null, null, null, null, null));
		ResponseWS pedido = Entrada.enLaApp(() -> CarreraWS.pedirTaxi(co_carrer, 1, null, 1, null, null, null));
		assertEquals(200, pedido.getResponse_code());

		Activity carreras = reabrir();
		assertEquals(CarrerasActivity.class, carreras.getClass());
		assertEquals(1, carreras.getIntent().getIntExtra("tipo", 0));
	}

	/** J16: the profile shows the account; a phone change needs the right password; log out goes back to an anonymous launcher. */
	@Test
	public void perfilMuestraLaCuentaCambiaElTelefonoConClaveYCierraSesion() throws Exception {
		String email = Entrada.nuevoUsuario();
		PerfilActivity perfil = (PerfilActivity) delMenu(Entrada.entrar(email, Entrada.PASSWORD), 1);
		Pantalla.esperar(1500);
		assertEquals("Ana Quispe Rojas", Entrada.texto(perfil, R.id.username_txt));
		assertEquals("987654321", Entrada.texto(perfil, R.id.telefono_lbl));
		assertEquals(email, Entrada.texto(perfil, R.id.email_txt));
		assertEquals("0 puntos", Entrada.texto(perfil, R.id.puntos_txt));
		assertEquals("S/. 0.00", Entrada.texto(perfil, R.id.credito_txt));

		perfil.findViewById(R.id.edit_telefo_img).performClick();
		texto(perfil.getWindow().getDecorView(), R.id.telefono_txt, "955000111");
		perfil.aceptarCambio(null);
		confirmarClave("otraclave");
		assertEquals("Su contraseña es incorrecta. Verifique y cuelva a intentarlo", ShadowToast.getTextOfLatestToast());
		assertEquals("987654321", Entrada.texto(perfil, R.id.telefono_lbl));
		perfil.aceptarCambio(null);
		confirmarClave(Entrada.PASSWORD);
		assertEquals("Su teléfono ha sido actualizado", ShadowToast.getTextOfLatestToast());
		assertEquals("955000111", Entrada.texto(perfil, R.id.telefono_lbl));

		int co_sesion = sesion().getSesion().getCo_sesion();
		perfil.cerrarSesion(null);
		Activity launcher = Pantalla.siguiente(3000);
		assertEquals(LauncherActivity.class, launcher.getClass());
		Pantalla.esperar(3500);
		assertEquals(SesionManager.ESTADO_ANONIMA, sesion().getEstado());
		assertTrue(sesion().getSesion().getCo_sesion() != co_sesion);
		assertEquals(Integer.valueOf(0), ((ApplicationPT) RuntimeEnvironment.getApplication()).getPersistence_manager()
				.obtenerDatosSesion(launcher)[2]);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.botones_ingreso_layout).getVisibility());
	}

	/**
	 * J17: mismatch, short and wrong-current passwords are refused; after a change the session goes on and
	 * log-in takes the new one.
	 */
	@Test
	public void cambiarClaveConSusRechazosYLuegoEntrarConLaNueva() throws Exception {
		String email = Entrada.nuevoUsuario();
		Activity mapa = Entrada.entrar(email, Entrada.PASSWORD);
		PerfilActivity perfil = (PerfilActivity) delMenu(mapa, 1);
		Pantalla.esperar(1000);
		perfil.findViewById(R.id.cambio_pwd_layout).performClick();
		CambioPasswordActivity cambio = (CambioPasswordActivity) Pantalla.siguiente(2000);

		assertEquals("Las contraseñas deben coincidir", cambioClave(cambio, Entrada.PASSWORD, "nueva123", "nueva124"));
		assertEquals("El password debe tener mas de 5 caracteres", cambioClave(cambio, Entrada.PASSWORD, "corta", "corta"));
		assertEquals("Su contraseña es incorrecta. Verifique y vuelva a intentarlo", cambioClave(cambio, "otraclave", "nueva123", "nueva123"));
		assertFalse(cambio.isFinishing());
		assertEquals("Su contraseña ha sido actualizado", cambioClave(cambio, Entrada.PASSWORD, "nueva123", "nueva123"));
		assertTrue(cambio.isFinishing());
		// The same session goes on: the profile, opened again, reads the account
		perfil.finish();
		perfil = (PerfilActivity) delMenu(mapa, 1);
		Pantalla.esperar(1500);
		assertEquals("0 puntos", Entrada.texto(perfil, R.id.puntos_txt));

		perfil.cerrarSesion(null);
		Activity launcher = formulario(Pantalla.siguiente(3000), R.id.inicia_sesion_btn);
		ingresar(fragmento(launcher, LoginFragment.class), email, "nueva123");
		assertEquals(StartMapActivity.class, Pantalla.siguiente(8000).getClass());
	}

	// -------------------------------------------------------------------------------------------

	private static SesionManager sesion() {
		return ((ApplicationPT) RuntimeEnvironment.getApplication()).getSesion_manager();
	}

	/** Waits for the launcher's pager and taps its login or registration button. */
	private static Activity formulario(Activity launcher, int boton) {
		Pantalla.esperar(3000);
		launcher.findViewById(boton).performClick();
		Pantalla.esperar(500);
		return launcher;
	}

	/** The process dies (the session kept only in memory is lost) and the app is opened again. */
	private static Activity reabrir() throws Exception {
		((ApplicationPT) RuntimeEnvironment.getApplication()).reset();
		Pantalla.abrirLauncher();
		return Pantalla.siguiente(8000);
	}

	private static Fragment fragmento(Activity activity, Class<? extends Fragment> clase) {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (f != null && clase.isInstance(f) && f.isAdded()) {
				return f;
			}
		}
		return null;
	}

	private static void texto(View raiz, int id, String valor) {
		((TextView) raiz.findViewById(id)).setText(valor);
	}

	private static void ingresar(Fragment login, String email, String password) {
		texto(login.getView(), R.id.username, email);
		texto(login.getView(), R.id.password, password);
		login.getView().findViewById(R.id.login_btn).performClick();
	}

	/** Fills the first registration page and submits it; the toast it leaves, if any. */
	private static String registro1(View r1, String email, String password, String repassword) {
		ShadowToast.reset();
		texto(r1, R.id.correo_electronico, email);
		texto(r1, R.id.password, password);
		texto(r1, R.id.repassword, repassword);
		r1.findViewById(R.id.login_btn).performClick();
		Pantalla.esperar(password.equals(repassword) && password.length() > 5 ? 1000 : 0);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the drawer item with the given menu code and opens the screen it starts. */
	private static Activity delMenu(Activity activity, int codigo) throws Exception {
		Entrada.tocarMenu(activity, codigo);
		return Pantalla.siguiente(2000);
	}

	/** Types the password into the profile's confirmation dialog and accepts it. */
	private static void confirmarClave(String password) {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialogo.findViewById(R.id.password_txt)).setText(password);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pantalla.esperar(1500);
	}

	private static String cambioClave(CambioPasswordActivity cambio, String actual, String nuevo, String repetido) {
		ShadowToast.reset();
		texto(cambio.getWindow().getDecorView(), R.id.pwd_actual_txt, actual);
		texto(cambio.getWindow().getDecorView(), R.id.pwd_nuevo_txt, nuevo);
		texto(cambio.getWindow().getDecorView(), R.id.pwd_nuevo_re_txt, repetido);
		cambio.aceptarCambio(null);
		Pantalla.esperar(nuevo.equals(repetido) && nuevo.length() > 5 ? 1500 : 0);
		return ShadowToast.getTextOfLatestToast();
	}
}
