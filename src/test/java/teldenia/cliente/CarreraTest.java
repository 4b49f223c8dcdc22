package teldenia.cliente;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standins.Pantalla;
import teldenia.cliente.ws.CarreraWS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarreraTest {

	@Test
	public void explorar() throws Exception {
		ShadowLog.stream = System.out;
		long t0 = System.currentTimeMillis();
		Activity mapa = Entrada.entrar();
		System.out.println("ENTRAR " + (System.currentTimeMillis() - t0) + " " + mapa);
		int co = pedirCarrera(null);
		System.out.println("CARRERA " + co + " " + Entrada.control("carrera/" + co + "/aceptar"));
		Activity carreras = menu(mapa, 3);
		System.out.println("CARRERAS " + carreras + Pantalla.textos(carreras));
		Pantalla.esperar(2000);
		System.out.println("CARRERAS " + Pantalla.textos(carreras));
		ListView lv = (ListView) carreras.findViewById(R.id.carreras_lv);
		View fila = lv.getAdapter().getView(0, null, lv);
		lv.performItemClick(fila, 0, 0);
		Activity seguir = Pantalla.siguiente(3000);
		Pantalla.esperar(3000);
		System.out.println("SEGUIR " + seguir + "\n" + Pantalla.textos(seguir));
		System.out.println("T " + (System.currentTimeMillis() - t0));
	}

	private static int pedirCarrera(Long fe_reserv) throws Exception {
		ApplicationPT app = (ApplicationPT) RuntimeEnvironment.getApplication();
		Integer co_sesion = app.getSesion_manager().getSesion().getCo_sesion();
		int co = CarreraWS.registrarCarrera(co_sesion, 0.0, 0.0, 1);
		System.out.println(CarreraWS.registrarSubCarreraPresupuestoCorpor(co, 1, -12.1100, -77.0300, -12.0900, -77.0400,
				"Av. Larco 100", "Av. Arequipa 2500", null, null, null, null, null).getResponse());
		System.out.println(CarreraWS.pedirTaxi(co, 1, fe_reserv, 1, null, null, null).getResponse());
		return co;
	}

	/** Opens the drawer item of the given code on the screen, as a tap on its row. */
	private static Activity menu(Activity activity, int codigo) throws Exception {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		ListAdapter a = drawer.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((teldenia.cliente.menu.MenuItem) a.getItem(i)).getCodigo() == codigo) {
				a.getView(i, null, drawer).performClick();
				return Pantalla.siguiente(2000);
			}
		}
		return null;
	}
}
