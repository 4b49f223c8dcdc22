/*
 * Robolectric tests that pin down rules other code relies on. A login credential is an email, a
 * dash and the password's MD5, encrypted with Crypto and sent to the back end through LoginWS
 * inside Entrada.enLaApp. Session codes are kept by PersistenceManager across instances, and route
 * points come from DirectionsJSONParser. The tests also cover UtilWebService's path encoding, the
 * month numbering of DatePickerFragment, and SlidingTabLayout's tie to a ViewPager. Each test
 * stands alone; only the first reaches the server, and the rest use local classes with
 * Robolectric's looper and log shadows.
 */
package teldenia.cliente;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import teldenia.cliente.manager.PersistenceManager;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.DirectionsJSONParser;
import teldenia.cliente.util.Md5;
import teldenia.cliente.util.SlidingTabLayout;
import teldenia.cliente.ws.LoginWS;
import teldenia.cliente.ws.UtilWebService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs rest on: the credential the back end reads back, the local session
 * file, the route's polylines, the path encoding of the web services, the history's month
 * dialog and the tab strip of the favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

	@Test
	public void laCredencialLaLeeElServidorYSoloConElPasswordCorrecto() throws Exception {
		String email = Entrada.nuevoUsuario();
		Crypto crypto = new Crypto(RuntimeEnvironment.getApplication());
		String buena = crypto.encrypt(email + "-" + Md5.toMd5(Entrada.PASSWORD));
		String mala = crypto.encrypt(email + "-" + Md5.toMd5("otra clave"));
		// The ciphertext may hold only letters, digits, underscore and dash, characters that need
		// no escaping in a URL.
		assertTrue(buena.matches("[A-Za-z0-9_-]+"));
		// The back end answers a user code above zero for the right password, and exactly 0 for
		// the same email with another password's MD5, instead of failing.
		assertTrue(Entrada.enLaApp(() -> LoginWS.iniciarSesionCliente(1, buena)).getCo_usuari() > 0);
		assertEquals(0, Entrada.enLaApp(() -> LoginWS.iniciarSesionCliente(1, mala)).getCo_usuari().intValue());
	}

	@Test
	public void laSesionCifradaSobreviveAUnReinicio() {
		Activity ctx = Robolectric.buildActivity(Activity.class).get();
		PersistenceManager pm = new PersistenceManager();
		// Device 7, session 8 and user 9 are read back through a new PersistenceManager, so the
		// codes live in storage reached through the context, not in the instance.
		pm.registrarCodigoDispositivo(ctx, 7);
		pm.registrarCodigoSesion(ctx, 8);
		pm.registrarCodigoUsuario(ctx, 9);
		assertArrayEquals(new Integer[]{7, 8, 9}, new PersistenceManager().obtenerDatosSesion(ctx));
		// Closing the session zeroes the session and user codes but keeps the device code, giving
		// {7, 0, 0}.
		pm.cerrarSesion(ctx);
		assertArrayEquals(new Integer[]{7, 0, 0}, new PersistenceManager().obtenerDatosSesion(ctx));
		// What the file keeps ciphered does not go to the log in clear
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("PersistenceManager")) {
			assertFalse(l.msg, l.msg.contains("co_sesion"));
		}
	}

	@Test
	public void laRutaSeDecodificaDeSusPolilineas() throws Exception {
		// One route with two legs: the parser joins the points of every leg's steps into a single
		// list, so this route yields three points. Each point is a map of "lat" and "lng" held as
		// strings.
		JSONObject json = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}]},"
				+ "{\"steps\":[{\"polyline\":{\"points\":\"_mqNvxq`@\"}}]}]}]}");
		List<List<HashMap<String, String>>> rutas = new DirectionsJSONParser().parse(json);
		assertEquals(1, rutas.size());
		assertEquals(3, rutas.get(0).size());
		assertEquals(38.5, Double.parseDouble(rutas.get(0).get(0).get("lat")), 1e-5);
		assertEquals(-120.95, Double.parseDouble(rutas.get(0).get(1).get("lng")), 1e-5);
		assertEquals(2.552, Double.parseDouble(rutas.get(0).get(2).get("lat")), 1e-5);
	}

	@Test
	public void losSegmentosDeRutaSeCodificanComoLosLeeElServidor() {
		// A slash becomes the token %23slhb and a space a plus. An empty string is sent as the
		// text null, and a null Integer or Double as -1.
		assertEquals("a%23slhb+c", UtilWebService.encodeStringUrl("a/b c"));
		assertEquals("null", UtilWebService.encodeStringUrl(""));
		assertEquals(-1, UtilWebService.encodeIntUrl(null).intValue());
		assertEquals(-1.0, UtilWebService.encodeDoubleUrl(null), 0);
	}

	@Test
	public void elDialogoDelHistorialAbreEnElMesDadoYDevuelveElMesDesdeCero() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final int[] elegido = new int[2];
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				elegido[0] = monthOfYear;
				elegido[1] = year;
			}
		};
		// Month 3 is given 1-based: the picker shows 2, Calendar's March. The positive button
		// hands that 2 back unchanged with year 2025, so the listener gets the 0-based month.
		DatePickerDialog dialogo = mostrar(activity, new DatePickerFragment(listener, 3, 2025));
		assertEquals(2, dialogo.getDatePicker().getMonth());
		dialogo.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work the click posted before the chosen values are checked.
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new int[]{2, 2025}, elegido);

		// Zero for both month and year opens the picker on the current month.
		DatePickerDialog hoy = mostrar(activity, new DatePickerFragment(listener, 0, 0));
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), hoy.getDatePicker().getMonth());
	}

	/**
	 * show() commits a fragment transaction that runs on the main looper, so the looper is idled
	 * first; until then the fragment has no dialog and getDialog() gives null.
	 */
	private static DatePickerDialog mostrar(FragmentActivity activity, DatePickerFragment fragment) {
		fragment.show(activity.getSupportFragmentManager(), "datePicker");
		ShadowLooper.idleMainLooper();
		return (DatePickerDialog) fragment.getDialog();
	}

	@Test
	public void laBarraDePestaniasSigueAlPagerYLePasaSusCambios() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			@Override public int getCount() { return 2; }
			// instantiateItem returns the page view itself as the key, so a plain identity check
			// matches them.
			@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
			@Override public CharSequence getPageTitle(int position) { return position == 0 ? "Favoritas" : "Cercanos"; }
			@Override public Object instantiateItem(ViewGroup container, int position) {
				View v = new View(container.getContext());
				container.addView(v);
				return v;
			}
			@Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
		});
		SlidingTabLayout tabs = new SlidingTabLayout(activity, null);
		LinearLayout raiz = new LinearLayout(activity);
		raiz.addView(tabs);
		raiz.addView(pager);
		activity.setContentView(raiz);
		// setViewPager builds one tab per adapter page from getPageTitle. The tabs sit in the
		// layout's first child, and tab 1 carries "Cercanos".
		tabs.setViewPager(pager);
		final int[] seleccionada = {-1};
		// The listener is given to the tab layout, not the pager; the layout passes the pager's
		// page changes on to it.
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				seleccionada[0] = position;
			}
		});
		LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
		assertEquals("Cercanos", ((TextView) strip.getChildAt(1)).getText().toString());
		// Clicking the second tab must move the pager to item 1 and reach the listener with
		// position 1.
		strip.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, seleccionada[0]);
	}
}
