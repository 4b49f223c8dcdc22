package standins;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start command (README): starts the stand-in servers, opens the launcher activity
 * under Robolectric, follows the screens it opens, prints what the last one shows and writes a
 * PNG of it to target/pantalla.png. Run: mvn test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		StandIns.start();
		Activity pantalla = Pantalla.abrirLauncher();
		Pantalla.esperar(6000);
		for (Activity otra = Pantalla.siguiente(3000); otra != null; otra = Pantalla.siguiente(3000)) {
			pantalla = otra;
		}
		System.out.println("=== " + pantalla.getClass().getName() + " ===");
		System.out.print(Pantalla.textos(pantalla));
		Pantalla.foto(pantalla, new File("target/pantalla.png"));
		System.out.println("=== target/pantalla.png ===");
	}
}
