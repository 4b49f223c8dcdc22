package teldenia.cliente;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	@Test
	public void unUsuarioEntraYLlegaAlMapa() throws Exception {
		Activity pantalla = Entrada.entrar();
		assertEquals(StartMapActivity.class, pantalla.getClass());
	}
}
