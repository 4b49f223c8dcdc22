/*
 * Robolectric tests of app start-up: a first launch that ends on the launcher's last slide with
 * the login button, a launch without network that shows the connection error and restarts the
 * launcher on retry, and a sign-in that lands on the map.
 */
package teldenia.cliente;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.Pantalla;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	@Test
	public void elPrimerArranqueRegistraElDispositivoYLlegaAlFormulario() throws Exception {
		StandIns.start();
		Activity launcher = Pantalla.abrirLauncher();
		assertEquals(LauncherActivity.class, launcher.getClass());
		assertTrue(launcher.getApplication() instanceof ApplicationPT);
		Pantalla.esperar(4000);
		// obtenerDatosSesion gives an Integer array whose first two entries must both be above
		// zero once the first launch has run, so a zero or negative value in either fails the
		// test.
		Integer[] datos = ((ApplicationPT) launcher.getApplication()).getPersistence_manager().obtenerDatosSesion(launcher);
		assertTrue(datos[0] > 0 && datos[1] > 0);
		assertTrue(launcher.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("reg_id", "").length() > 0);
		ViewPager pager = (ViewPager) launcher.findViewById(R.id.slider_launcher);
		assertEquals(View.VISIBLE, pager.getVisibility());
		Pantalla.esperar(14000);
		// After the second wait the pager must sit on its last page, index count minus one, e.g. 3
		// for four slides.
		assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
		assertNotNull(launcher.findViewById(R.id.login_btn));
	}

	@Test
	public void sinRedMuestraElErrorYReintenta() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity launcher = Pantalla.abrirLauncher();
		Pantalla.esperar(1500);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.error_layout).getVisibility());
		assertEquals(launcher.getString(R.string.mensaje_error_conexion),
				((TextView) launcher.findViewById(R.id.launcher_message)).getText().toString());
		((LauncherActivity) launcher).reintentar(null);
		// Retrying starts a new LauncherActivity, which the test reads from the shadow's queue of
		// started intents.
		Intent otra = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), otra.getComponent().getClassName());
	}

	@Test
	public void unUsuarioEntraYLlegaAlMapa() throws Exception {
		// A phone with no image downloaded yet
		File[] imagenes = new File(ApplicationPT.IMAGE_DIRECTORY_PATH).listFiles();
		// listFiles returns null when the directory does not exist, which the loop condition
		// allows for.
		for (int i = 0; imagenes != null && i < imagenes.length; i++) {
			imagenes[i].delete();
		}
		Activity pantalla = Entrada.entrar();
		assertEquals(StartMapActivity.class, pantalla.getClass());
		// Favourites and directory entries share image ids: the launcher still opens the map only once
		Pantalla.esperar(1500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
