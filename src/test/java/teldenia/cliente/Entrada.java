package teldenia.cliente;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import standins.Pantalla;
import standins.StandIns;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.Md5;
import teldenia.cliente.ws.DispositivoWS;
import teldenia.cliente.ws.LoginWS;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: users on the stand-in back end, made through the app's own ws/ classes, and the
 * app opened from its launcher and logged in as one of them.
 */
public class Entrada {

	public static final String PASSWORD = "clave123";
	private static int contador = 0;

	/** Registers a new user on the back end as the registration screens do; returns the e-mail. */
	public static String nuevoUsuario() throws Exception {
		StandIns.start();
		String email = "usuario" + System.nanoTime() + "_" + (contador++) + "@correo.pe";
		Integer co_dispos = DispositivoWS.obtenerCodigoDispositivo("imei", "serie", 1, "15", "gcm-prueba");
		Integer co_sesion = LoginWS.iniciarSesionAnonima(co_dispos, null, null);
		String crd = new Crypto(RuntimeEnvironment.getApplication()).encrypt(email + "-" + Md5.toMd5(PASSWORD));
		LoginWS.registrarUsuario(co_sesion, crd, 0, "Quispe", "Rojas", "Ana", "40404040", "987654321", "Femenino");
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
		try (InputStream in = new URL("http://ws.servicio.example:8082/control/" + ruta).openStream()) {
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}
	}
}
