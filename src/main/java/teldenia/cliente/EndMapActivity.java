/*
 * Lets the passenger choose where one stop of a ride ends, by panning a map whose centre becomes
 * the drop-off point. Each camera move stores the target in sub_carrera and, after a 1.5 s pause,
 * reverse-geocodes it with ProcesarDirecciones to fill the address editor. The passenger can also
 * search by name, pick a favourite marker or open the favourites list. Favourites can be saved,
 * and the stop is sent to CarreraWS. Fields such as sub_carrera, direccion, modo,
 * bloqueo_direccion and jParser are shared between the UI callbacks and the AsyncTask callbacks on
 * the main thread. A successful registration opens a new instance for numero_orden + 1, or
 * PresupuestoMapActivity after the last stop.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.DirectionsJSONParser;
import teldenia.cliente.util.Directorio;
import teldenia.cliente.util.GeodecodingJSONParser;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.SubCarrera;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.CarreraWS;
import teldenia.cliente.ws.DireccionWS;
import teldenia.cliente.ws.UtilWebService;

/**
 * Acts as the map fragment's listener: shouldStartMap decides whether the map starts, and
 * onMapCreated sets up markers, routes and the camera listener once the GoogleMap exists.
 */
public class EndMapActivity extends ActionBarActivity implements CustomMapFragment.MapFragmentListener {

	/**
	 * Request code for the favourites list opened from the action bar; onActivityResult matches on
	 * it.
	 */
	private static final int DIRECCION_REQUEST_CODE = 101;
	/**
	 * Mode values. Only MODO_NORMAL and MODO_EDITARDIRECCION are stored in modo by cambiarModo;
	 * MODO_BUSCARDIRECCION is only passed to mostrarOpcionesMarker to show the "save this
	 * address?" prompt.
	 */
	private static final int MODO_NORMAL = 0;
	private static final int MODO_EDITARDIRECCION = 1;
	private static final int MODO_BUSCARDIRECCION = 2;
	private static final int MODO_DIRECCIONESFAVORTIAS = 3;

	private static final String MENUTAG = "startmenufragment";
	/**
	 * Tag under which the map fragment is added, so a recreated activity can find the restored
	 * fragment instead of adding a second one.
	 */
	private static final String MAPTAG = "endmapfragment";
	private static final String TAG = "EndMapActivity";

	/**
	 * The pending delayed geocode. Each camera change removes the previous runnable before posting
	 * a new one, so only the last pause triggers a request.
	 */
	private Handler handler_proc_dir;
	private Runnable run_proc_dir;

	private CustomMapFragment mapfragment;
	/**
	 * 1-based index of the stop being edited. It comes from the "nu_orden" extra or the saved
	 * state, and 0 means neither supplied it.
	 */
	private int numero_orden = 0;
	private Carrera carrera;
	/**
	 * Geocode parser of the request in flight. It is assigned on the background thread, aborted
	 * when the camera moves again, and set back to null when the result is handled.
	 */
	private GeodecodingJSONParser jParser;

	// Componentes de la interfaz de usuario
	private Menu menu;

	/**
	 * Maps each favourite icon marker to its favourite so the marker click listener can find it.
	 * The text labels are kept in a separate list because clicks on them are ignored.
	 */
	private Map<Marker, DireccionFavorita> m_marker_favoritos;
	private List<Marker> l_labels_favoritos;
	private SubCarrera sub_carrera;
	private ProgressDialog procesDialog;

	// Componentes de la interfaz de usuario
	private TextView direccion_txt;

	private RelativeLayout popup_direccion_layout;
	private RelativeLayout bloqueo_background;
	private RelativeLayout bloqueo_background_dialogo;

	private LinearLayout opciones_marker_in_layout;
	private EditText distrito_editor_txt;
	private EditText avenida_editor_txt;
	private EditText numero_editor_txt;
	private EditText referencia_editor_txt;

	private ListView direcciones_lv;
	/**
	 * Current drop-off address shown in the header and editor; null means no address is known yet.
	 * actualizar_direccion hands it to sub_carrera unless a favourite is selected.
	 */
	private Direccion direccion;

	private ImageButton facebook_btn;
	private ImageButton reset_buscar_direccion_btn;
	private Button presupuesto_btn;

	/**
	 * True only when the session check in onCreate passed and the stop was found. It gates
	 * onStart, the options menu and whether the map fragment starts.
	 */
	private boolean shouldStart = false;
	private AlertDialog dialogo_direccion_favorita;
	private ImageView arrow_popup_img;
	private ImageView icono_parada_img;

	private RelativeLayout opciones_marker_layout;

	private int modo = MODO_NORMAL;

	/**
	 * When true, camera moves still update the drop-off coordinates but skip the reverse geocode,
	 * so an address found by search or typed by hand stays on screen.
	 */
	private boolean bloqueo_direccion = false;

	/**
	 * Collections are created here rather than in onCreate so cargarMarkersDirecciones can always
	 * iterate them, even before the map exists.
	 */
	public EndMapActivity() {
		m_marker_favoritos = new HashMap<Marker, DireccionFavorita>();
		l_labels_favoritos = new ArrayList<Marker>();
		jParser = null;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.endmap);
		// A failure here is only logged; the map fragment is still created below.
		try {
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception ex) {
			Log.e(TAG, "Error iniciando mapsinitializer: " + ex);
		}
		FragmentManager fManager = getSupportFragmentManager();
		Log.i(TAG, "fragmentmanager: " + fManager);
		// On recreation the fragment manager restores old fragments. A fragment in the slidingmenu
		// container is removed, while the others, such as the map, are kept; the map is then
		// looked up by MAPTAG so it is reused.
		if (fManager.getFragments() != null && fManager.getFragments().size() > 0) {

			for (Fragment f : fManager.getFragments()) {
				if (f == null || f.getId() != R.id.slidingmenu) {
					continue;
				}
				FragmentTransaction ft = fManager.beginTransaction();
				ft.remove(f);
				ft.commit();
			}
			try {
				mapfragment = (CustomMapFragment) fManager.findFragmentByTag(MAPTAG);
			} catch (Exception ex) {
				Log.e(TAG, "Error recuperando los fragments: " + ex);
				mapfragment = null;
			}
		}

		// The screen needs session estado 2; any other value sends the user back to
		// LauncherActivity.
		boolean esta_logeado = ((ApplicationPT) getApplicationContext()).getSesion_manager()
				.getEstado() == SesionManager.ESTADO_AUTENTICADA;
		if (esta_logeado) {
			// Obteniendo nro de orden
			Bundle extras = getIntent().getExtras();
			// The intent extra takes precedence; the saved state is only read when the extra gave
			// 0.
			if (extras != null) {
				numero_orden = extras.getInt("nu_orden");
			}
			if (numero_orden == 0) {
				numero_orden = icicle.getInt("nu_orden");
			}
			Log.i(TAG, "Nu_orden: " + numero_orden);
			carrera = (Carrera) getIntent().getSerializableExtra(PresupuestoMapActivity.PARAM_CARRERA);
			sub_carrera = obtenerSubCarrera();
			// Without a stop the screen is already closing, so nothing more is built.
			if (sub_carrera == null) {
				return;
			}
			Log.i(TAG,
					"SubCarrera: " + sub_carrera + " latlng: " + sub_carrera.getLatlng_ini() + " doireccion: "
							+ sub_carrera.getDir_ini());

			// Obteniendo componentes
			direccion_txt = (TextView) findViewById(R.id.direccion_actual_end);
			facebook_btn = (ImageButton) findViewById(R.id.facebook_btn);
			popup_direccion_layout = (RelativeLayout) findViewById(R.id.popup_direccion_layout);
			bloqueo_background = (RelativeLayout) findViewById(R.id.bloqueo_background);
			bloqueo_background_dialogo = (RelativeLayout) findViewById(R.id.bloqueo_background_dialogo);
			opciones_marker_layout = (RelativeLayout) findViewById(R.id.opciones_marker_layout);
			opciones_marker_in_layout = (LinearLayout) findViewById(R.id.opciones_marker_in_layout);
			direcciones_lv = (ListView) findViewById(R.id.direcciones_lv);
			reset_buscar_direccion_btn = (ImageButton) findViewById(R.id.reset_buscar_direccion_btn);
			distrito_editor_txt = (EditText) findViewById(R.id.distrito_direccion_txt);
			avenida_editor_txt = (EditText) findViewById(R.id.avenida_direccion_txt);
			numero_editor_txt = (EditText) findViewById(R.id.numero_direccion_txt);
			referencia_editor_txt = (EditText) findViewById(R.id.referencia_direccion_txt);
			icono_parada_img = (ImageView) findViewById(R.id.icono_parada_img);
			presupuesto_btn = (Button) findViewById(R.id.presupuesto_btn);
			arrow_popup_img = (ImageView) findViewById(R.id.arrow_popup_img);

			// Agregamos listener
			presupuesto_btn.setOnClickListener(new View.OnClickListener() {

				// Closes the editor first. A favourite destination is registered directly.
				// Otherwise the pregunta_direccion setting decides: when true,
				// registrarSubCarrera(false) shows the "save this address?" prompt; when false,
				// the stop is registered at once.
				@Override
				public void onClick(View v) {
					if (modo != MODO_NORMAL) {
						cambiarModo(MODO_NORMAL);
					}
					if (sub_carrera.getDirfav_des() != null && sub_carrera.getDirfav_des().intValue() > 0) {
						registrarSubCarrera(true);
					} else {
						Log.d(TAG,
								"Se preguntara por el guardar la dir: "
										+ ((ApplicationPT) getApplicationContext()).getConfiguracion_manager()
												.getConfig().getPregunta_direccion());
						if (((ApplicationPT) getApplicationContext()).getConfiguracion_manager().getConfig()
								.getPregunta_direccion()) {
							registrarSubCarrera(false);
						} else {
							registrarSubCarrera(true);
						}
					}
				}
			});

			// Button label for rides with several stops. For example, with 3 stops, numero_orden 2
			// reads "Por aquí se baja el segundo" and numero_orden 3 reads "Por aquí se baja el
			// último".
			if (carrera.getNumero_paradas() > 1) {
				if (numero_orden == carrera.getNumero_paradas()) {
					presupuesto_btn.setText("Por aquí se baja el último");
				} else {
					presupuesto_btn.setText("Por aquí se baja el " + getOrdenNumero(numero_orden));
				}
			}
			// The map is added only when no restored fragment was found, which avoids two maps in
			// the same container.
			if (mapfragment == null) {
				mapfragment = new CustomMapFragment();
				FragmentTransaction ft = fManager.beginTransaction();
				ft.add(R.id.map_end_map_layout, mapfragment, MAPTAG);
				ft.commit();
			}

			// Only an intermediate stop shows its numbered icon; the last stop keeps the layout's
			// default icon until actualizarParadas runs.
			if (carrera.getNumero_paradas() > 1 && numero_orden < carrera.getNumero_paradas()) {
				pintarParada();
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			shouldStart = true;

		} else {
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			// CLEAR_TOP plus NEW_TASK, and CLEAR_TASK on API 11 and later, empty the back stack so
			// Back cannot return to this screen without a session.
			Intent intent = new Intent(EndMapActivity.this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
			shouldStart = false;
		}
	}

	@Override
	public void onMapCreated(GoogleMap map, View view) {
		// The 60 dp bottom padding keeps map controls and the camera centre above the bottom strip
		// of the layout.
		map.setPadding(0, 0, 0, Util.dpToPx(60));
		if (Util.isGpsConnected(getApplicationContext())) {
			map.setMyLocationEnabled(true);
		}
		map.getUiSettings().setZoomGesturesEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(true);

		// Draws a marker at the start of every stop. The first uses the person icon; the others
		// use the icon of the previous order. For example, a stop with orden 3 starts where stop 2
		// ended, so it shows ic_parada_2.
		for (int i = 0; i < carrera.getL_paradas().size(); i++) {
			SubCarrera sc = carrera.getL_paradas().get(i);
			map.addMarker(new MarkerOptions()
					.position(new LatLng(sc.getLatlng_ini().getLatitud(), sc.getLatlng_ini().getLongitud()))
					.icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT) getApplicationContext())
							.getBitmap_repository().obtenerBitMapByResId(getResources(), i == 0 ? R.drawable.person_icon
									: obtenerResourceParada(sc.getOrden() - 1)))));

		}
		// Every camera move is a candidate drop-off point. This listener decides whether the move
		// keeps the current favourite or replaces the destination with the camera target.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cp) {
				Log.w(TAG, "CAMERA CHANGE!");
				final CameraPosition cp_f = cp;
				boolean actuar = true;
				Log.d(TAG, "DireccionFavorita: " + sub_carrera.getDirfav_des());
				// A selected favourite survives camera moves that end within 10 m of it. For
				// example, animating to the favourite after a marker click or a list pick lands
				// about 0 m away, so the favourite is kept; a pan of 50 m drops it.
				if (sub_carrera.getDirfav_des() != null && sub_carrera.getDirfav_des().intValue() > 0) {
					DireccionFavorita df = ((ApplicationPT) getApplicationContext()).getSesion_manager()
							.getDireccionFavorita(sub_carrera.getDirfav_des());
					sub_carrera.setLatlng_des(new LatLon(df.getLatitud(), df.getLongitud()));
					Log.w(TAG, "Si hay dirfav: " + df.getLatitud() + "-" + df.getLongitud() + " :: "
							+ cp.target.latitude + "-" + cp.target.longitude);
					Location loc_dirfav = new Location("dirfav");
					loc_dirfav.setLatitude(df.getLatitud());
					loc_dirfav.setLongitude(df.getLongitud());

					Location loc_actual = new Location("actual");
					loc_actual.setLatitude(cp.target.latitude);
					loc_actual.setLongitude(cp.target.longitude);

					Log.w(TAG, "distancia: " + loc_dirfav.distanceTo(loc_actual));
					if (loc_dirfav.distanceTo(loc_actual) <= 10) {
						actuar = false;
					}

				}
				Log.w(TAG, "actuar = " + actuar);
				// The favourite is cleared and the camera target becomes the drop-off point, even
				// when the address is locked.
				if (actuar) {
					sub_carrera.setDirfav_des(null);
					sub_carrera.setLatlng_des(new LatLon(cp.target.latitude, cp.target.longitude));

					// The header shows a loading text and the editor is cleared while the new
					// address is pending.
					if (!bloqueo_direccion) { // Si la direccion no esta bloqueada
						direccion_txt.setText("Obteniendo dirección ...");
						direccion = null;
						rellenarEditor();
						// Aborts any geocode still running so a slower, older answer cannot
						// overwrite the new position.
						if (jParser != null) {
							jParser.abort();
						}
						if (handler_proc_dir != null) {
							Log.i(TAG, "Ya Existe un handler. se removera");
							handler_proc_dir.removeCallbacks(run_proc_dir);
						}
						// The confirm button stays hidden until ProcesarDirecciones.onPostExecute
						// shows it again, so a stop cannot be sent with a half-resolved address.
						cambiarBloqueoBoton(true);
						Log.i(TAG, "Creando nuevo handler");
						run_proc_dir = new Runnable() {
							@Override
							public void run() {
								ProcesarDirecciones dir = new ProcesarDirecciones();
								dir.execute(new LatLng[] { new LatLng(cp_f.target.latitude, cp_f.target.longitude) });
							}
						};
						handler_proc_dir = new Handler();
						// 1500 ms debounce. For example, moves at 0 s and 0.8 s give a single
						// request at 2.3 s for the second position.
						handler_proc_dir.postDelayed(run_proc_dir, 1500);

					}
				}
			}
		});

		// For stop 2 and later, draws the route of each earlier stop, walking the stop list until
		// it reaches the current order. For example, numero_orden 3 draws the routes of orders 1
		// and 2 when the list is in order.
		if (numero_orden > 1) {
			for (SubCarrera sca : carrera.getL_paradas()) {
				if (sca.getOrden() == numero_orden) {
					break;
				}
				new ConsultarUrl()
						.execute(new String[] { getDirectionsUrl(sca.getLatlng_ini(), sca.getLatlng_des()) });
			}
		}
		// Centres the camera 0.001° north of this stop's start at zoom 16. This also fires the
		// camera listener, so the first destination is proposed just beyond the start.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sub_carrera.getLatlng_ini().getLatitud() + 0.001,
				sub_carrera.getLatlng_ini().getLongitud()), 16));
		// Favourites are loaded again here because the load in onStart may run before the map is
		// ready.
		cargarMarkersDirecciones();
	}

	@Override
	public void onMapVisible(GoogleMap map) {
	}

	@Override
	public boolean shouldStartMap() {
		return shouldStart;
	}

	/**
	 * Labels and stop icon are refreshed whenever the window regains focus, for example after
	 * returning from the next stop or from the favourites list.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Log.i(TAG, "Actualizando las paradas: " + carrera.getNumero_paradas());
			actualizarParadas(carrera.getNumero_paradas());
		}
	}

	/**
	 * Removes every favourite marker and label before drawing them again from the session list, so
	 * repeated calls do not stack duplicates. Any exception, such as a map that does not exist
	 * yet, is only logged.
	 */
	public void cargarMarkersDirecciones() {
		try {
			if (m_marker_favoritos.size() > 0) {
				for (Map.Entry<Marker, DireccionFavorita> entry : m_marker_favoritos.entrySet()) {
					Marker m = entry.getKey();
					DireccionFavorita value = entry.getValue();
					m.remove();
				}
				m_marker_favoritos.clear();
			}
			if (l_labels_favoritos.size() > 0) {
				for (Marker m : l_labels_favoritos) {
					m.remove();
				}
				l_labels_favoritos.clear();
			}

			if (((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas() != null) {
				for (DireccionFavorita dirfav : ((ApplicationPT) getApplicationContext()).getSesion_manager()
						.getL_direcciones_favoritas()) {
					pintarMarkerDireccionFavorita(dirfav);
				}
			}
			// Returning true for label markers consumes the click, so nothing happens. Favourite
			// markers return false, so the map's default handling still centres on the marker, and
			// the camera listener then keeps the favourite because the target is within 10 m.
			mapfragment.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					Log.w(TAG, "OnMarkerClick");
					boolean res = true;
					if (marker.getSnippet() != null && marker.getSnippet().equals("label")) {
						Log.d(TAG, "Es marker del label");
						res = true;
					} else {
						Log.d(TAG, "Es marker del direccion favorita");
						// Obteniendo la direccion
						DireccionFavorita df = m_marker_favoritos.get(marker);
						Log.w(TAG, "direccfion favorita: " + df);
						// A click on a marker not in the map, such as a stop start, leaves the
						// destination as it is but still refreshes the text and editor.
						if (df != null) {
							sub_carrera.setDirfav_des(df.getCodigo());
							direccion = new Direccion();
							direccion.setAvenida(df.getDireccion());
						}
						actualizar_direccion();
						rellenarEditor();
						res = false;
					}
					return res;
				}
			});
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo cargar las direcciones favoritas: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * The badge is drawn only when the session already has a count; otherwise the missing count is
	 * only logged.
	 */
	private void obtenerNumeroAvisos() {
		if (((ApplicationPT) getApplicationContext()).getSesion_manager().getNumero_avisos() != null) {
			mostrarNumeroAvisos();
		} else {
			Log.e(TAG, "HEY NO HAY NUMERO DE AVISOS");
		}
	}

	/**
	 * Draws an unread-count badge on a copy of the email icon. copy(..., true) gives a mutable
	 * bitmap, which a Canvas needs, and leaves the repository's cached bitmap unchanged. The red
	 * circle has radius 10 and sits 11 px from the right edge and 16 px from the bottom; the white
	 * bold count is drawn near it.
	 */
	public void mostrarNumeroAvisos() {
		try {
			if (((ApplicationPT) getApplicationContext()).getSesion_manager().getNumero_avisos().intValue() > 0) {
				Bitmap bm = ((ApplicationPT) getApplicationContext()).getBitmap_repository()
						.obtenerBitMapByResId(getResources(), R.drawable.ic_email);
				bm = bm.copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas(bm);
				Paint pt1 = new Paint();
				pt1.setColor(Color.RED);
				pt1.setAntiAlias(true);
				canvas.drawCircle(bm.getWidth() - 11, bm.getHeight() - 16, 10, pt1);
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);

				paint.setStrokeWidth(18);
				paint.setTextSize(18);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				canvas.drawText("" + ((ApplicationPT) getApplicationContext()).getSesion_manager().getNumero_avisos(),
						bm.getWidth() - 15, bm.getHeight() - 10, paint);
				Log.i(TAG, "menu: " + menu);

			}
		} catch (Exception ex) {
			Log.e(TAG, "Error poniendo el numero al bitmap: " + ex);
		}
	}

	/**
	 * sub_carrera is fetched again on each start so the screen edits the stop held by carrera for
	 * numero_orden.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "OnStart");
		if (shouldStart) {
			sub_carrera = obtenerSubCarrera();
			((ApplicationPT) getApplicationContext()).getGcm_manager().registrarActivity(this);
			cargarMarkersDirecciones();
			obtenerNumeroAvisos();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onstop: ");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "ondestroy");
	}

	/**
	 * Downloads a Google Directions JSON answer and draws the route as a green polyline of width
	 * 5. It runs once per earlier stop from onMapCreated.
	 */
	private class ConsultarUrl extends AsyncTask<String, Integer, String> {

		JSONObject jObject;
		List<List<HashMap<String, String>>> routes = null;
		ArrayList<LatLng> points = null;
		PolylineOptions lineOptions = null;

		@Override
		protected void onPostExecute(String result) {
			// result is never null, because doInBackground starts from an empty string and returns
			// it when the download fails; an empty string then fails JSON parsing and is only
			// logged.
			Log.i("ConsultarUrl", "ResultadO: " + result.length());
			try {
				jObject = new JSONObject(result);

				DirectionsJSONParser parser = new DirectionsJSONParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// lineOptions is rebuilt for each route, so only the last route's points reach the
			// map. An empty list (no route found) draws nothing.
			if (routes != null && routes.size() > 0) {
				// Traversing through all the routes
				for (int i = 0; i < routes.size(); i++) {
					points = new ArrayList<LatLng>();
					lineOptions = new PolylineOptions();

					// Fetching i-th route
					List<HashMap<String, String>> path = routes.get(i);

					// Fetching all the points in i-th route
					for (int j = 0; j < path.size(); j++) {
						HashMap<String, String> point = path.get(j);

						double lat = Double.parseDouble(point.get("lat"));
						double lng = Double.parseDouble(point.get("lng"));
						LatLng position = new LatLng(lat, lng);

						points.add(position);
					}

					// Adding all the points in the route to LineOptions
					lineOptions.addAll(points);
					lineOptions.width(5);
					lineOptions.color(Color.GREEN);

				}
				// Drawing the polyline of the last route in the Google Map
				mapfragment.getMap().addPolyline(lineOptions);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i("ConsultarUrl", "A consltar la URL");
			String url = params[0];

			// Hold contents of the path
			String data = "";

			// Instantiate an HttpURLConnection container object
			InputStream iStream = null;
			HttpURLConnection urlConnection = null;
			try {
				// Instantiate a URL object for the given URL address
				URL urlObject = new URL(url);

				// Obtain an HttpURLConnection instance through URL
				// object
				urlConnection = (HttpURLConnection) urlObject.openConnection();

				// Connect the android device to the given URL address
				urlConnection.connect();

				// Obtains stream containing the downloaded data
				iStream = urlConnection.getInputStream();

				// Create a BufferedReader object for the
				// InputStream
				BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));

				StringBuffer sBuffer = new StringBuffer();

				// Gets each line of data and append it to StringBuffer
				// object
				String line = "";
				while ((line = reader.readLine()) != null) {
					sBuffer.append(line);
				}

				data = sBuffer.toString();
				reader.close();

			} catch (Exception e) {
				Log.e("[EndMapaActivity]" + "Excepcion descargando ruta: ", e.toString());
			} finally {
				// Closing is attempted even after a failure; an error while closing, for example
				// when the stream was never opened, is only logged.
				try {
					iStream.close();
					urlConnection.disconnect();
				} catch (Exception e) {
					Log.e("[EndMapaActivity]" + "Excepcion descargando ruta: ", e.toString());
				}

			}
			return data;
		}

	}

	/**
	 * Builds a Directions API query from the stop's start and end. For example, origin (-12.1,
	 * -77.0) gives the parameter "origin=-12.1,-77.0", followed by the destination, "sensor=false"
	 * and the json output path.
	 */
	private String getDirectionsUrl(LatLon origin, LatLon dest) {

		// Origin of route
		String str_origin = "origin=" + origin.getLatitud() + "," + origin.getLongitud();

		// Destination of route
		String str_dest = "destination=" + dest.getLatitud() + "," + dest.getLongitud();

		// Sensor enabled
		String sensor = "sensor=false";

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&" + sensor;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;

		return url;
	}

	/**
	 * Returns the stop for numero_orden from carrera, creating it when absent. Any exception is
	 * logged and the screen is closed through the base Back handling.
	 */
	public SubCarrera obtenerSubCarrera() {
		Log.i(TAG, "Obteniendo subcarrera");
		SubCarrera subca = null;
		try {
			if (carrera.getSubCarrera(numero_orden) != null) {
				Log.i(TAG, "La subcarrera ya exitia");
				subca = carrera.getSubCarrera(numero_orden);
			} else {
				Log.i(TAG, "Se ha creado una nueva subcarrera");
				subca = carrera.createSubCarrera(numero_orden);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Nos e pudo obtener la subcarrera " + ex);
			// Por si las moscas
			super.onBackPressed();
		}

		return subca;
	}

	/**
	 * Toggles the address lock and swaps the lock and unlock icons. It is called from the layout
	 * with a View, and with null after a successful search.
	 */
	public void cambioBloqueo(View view) {
		if (!bloqueo_direccion) {
			bloqueo_direccion = true;
			reset_buscar_direccion_btn.setImageResource(R.drawable.ic_lock);
		} else {
			bloqueo_direccion = false;
			reset_buscar_direccion_btn.setImageResource(R.drawable.ic_unlock);

		}
	}

	/**
	 * Rebuilds the header text. A favourite shows its name. Otherwise direccion is handed to
	 * sub_carrera and formatted as avenida, number and district, for example "Larco, 120 ,
	 * Miraflores"; a null direccion shows the prompt text.
	 */
	public void actualizar_direccion() {
		String direccion_text = "";
		if (sub_carrera.getDirfav_des() != null && sub_carrera.getDirfav_des().intValue() > 0) {
			direccion_text = ((ApplicationPT) getApplicationContext()).getSesion_manager()
					.getDireccionFavorita(sub_carrera.getDirfav_des()).getNombre();
		} else {
			sub_carrera.setDir_des(direccion);
			try {
				Log.d(TAG, "Direccion: " + direccion);
				if (direccion == null) {
					direccion_text = "Indíquenos donde se baja";
				} else {
					Log.d(TAG, "Direccion: " + (direccion.getAvenida() != null ? direccion.getAvenida() : "")
							+ (direccion.getNumero() != null ? ", " + direccion.getNumero() : "")
							+ (direccion.getDistrito() != null ? " , " + direccion.getDistrito() : ""));

					direccion_text = (direccion.getAvenida() != null ? direccion.getAvenida() : "")
							+ (direccion.getNumero() != null ? ", " + direccion.getNumero() : "")
							+ (direccion.getDistrito() != null ? " , " + direccion.getDistrito() : "");
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error actualizando direccion: " + ex);
			}
		}

		direccion_txt.setText(direccion_text);

	}

	/**
	 * Copies the editor fields into direccion before anything else; an empty number field becomes
	 * null. With pedirtaxi false, only the save prompt is shown and the stop is registered later
	 * from there.
	 */
	public void registrarSubCarrera(boolean pedirtaxi) {
		if (direccion == null) {
			direccion = new Direccion();
		}
		direccion.setAvenida(avenida_editor_txt.getText().toString());
		direccion.setDistrito(distrito_editor_txt.getText().toString());
		direccion.setNumero(numero_editor_txt.getText().toString().isEmpty() ? null
				: Integer.parseInt(numero_editor_txt.getText().toString()));
		direccion.setReferencia(referencia_editor_txt.getText().toString());
		// Hands the typed address to the stop, also when direccion was only made here
		actualizar_direccion();

		if (pedirtaxi) {
			if (direccion == null) {
				direccion = new Direccion();
			}

			// A missing or empty avenida is sent as an empty string, so the service always gets a
			// destination object.
			if (sub_carrera.getDir_des() == null || sub_carrera.getDir_des().getAvenida() == null
					|| sub_carrera.getDir_des().getAvenida().isEmpty()) {
				Log.w(TAG, "No hay direccion de destino..");
				if (sub_carrera.getDir_des() == null) {
					sub_carrera.setDir_des(new Direccion());
				}
				sub_carrera.getDir_des().setAvenida("");
				registrarSubCarrera();
			} else {
				Log.i(TAG, "Id_Carrera: " + carrera.getCo_carrer());
				registrarSubCarrera();
			}
		} else {
			mostrarOpcionesMarker(MODO_BUSCARDIRECCION);
		}
	}

	/**
	 * Sends sub_carrera to the server behind a non-cancelable progress dialog. Null means the call
	 * threw, which is treated as a connection error. False means the server refused it. True moves
	 * to the next stop.
	 */
	private void registrarSubCarrera() {
		procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
		new AsyncTask<SubCarrera, Object, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				// Cerrando el mensaje
				procesDialog.dismiss();
				if (result != null) {
					if (result) {
						Log.i(TAG, "Se pudo registrar la subcarrera");
						// Start points of the later stops are refreshed after a stop is
						// registered, so the next screen starts where this one ends.
						carrera.actualizarIniciosSubCarreras();
						// Vamos a la siguiente
						if (numero_orden < carrera.getNumero_paradas()) {
							// Vamos a la siguiente
							Intent intent = new Intent(EndMapActivity.this, EndMapActivity.class);
							intent.putExtra("nu_orden", numero_orden + 1);
							intent.putExtra(PresupuestoMapActivity.PARAM_CARRERA, carrera);
							startActivity(intent);
						} else {
							if (numero_orden == carrera.getNumero_paradas()) {
								// Vamos real al presupuesto
								Intent intent = new Intent(EndMapActivity.this, PresupuestoMapActivity.class);
								intent.putExtra(PresupuestoMapActivity.PARAM_CARRERA, carrera);
								startActivity(intent);
							}
						}
					} else {
						Log.e(TAG, "No se ha podido registrar la subcarrera");
						// Mejoren este mensaje
						Toast toast = Toast.makeText(getApplicationContext(),
								"Al parecer hay un problema, por favor intentelo mas tarde.", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					Toast.makeText(EndMapActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected Boolean doInBackground(SubCarrera... params) {
				Boolean res = null;
				SubCarrera car = params[0];
				try {
					// Each address is sent as avenida plus a space plus the number, for example
					// "Larco 120", or "Larco " when there is no number; a missing address is sent
					// as null.
					res = CarreraWS.registrarSubCarrera(carrera.getCo_carrer(), car.getOrden(),
							car.getLatlng_ini().getLatitud(), car.getLatlng_ini().getLongitud(),
							car.getLatlng_des().getLatitud(), car.getLatlng_des().getLongitud(),
							car.getDir_ini() == null ? null : car.getDir_ini().getAvenida() + " "
									+ (car.getDir_ini().getNumero() == null ? "" : car.getDir_ini().getNumero()),
							car.getDir_des() == null ? null : car.getDir_des().getAvenida() + " "
									+ (car.getDir_des().getNumero() == null ? "" : car.getDir_des().getNumero()),
							car.getDirfav_ini(), car.getDirfav_des(),
							car.getDir_ini() == null ? null : car.getDir_ini().getReferencia(),
							car.getDir_des() == null ? null : car.getDir_des().getReferencia());

				} catch (Exception ex) {
					Log.e(TAG, "Error registrando subcarrera: " + ex);
					ex.printStackTrace();
				}
				Log.i(TAG, "Registrando subcarrera termino: " + res);
				return res;
			}
		}.execute(new SubCarrera[] { sub_carrera });
	}

	/**
	 * Saves the current camera target as a favourite named nombre. On success it adds the
	 * favourite to the session list and closes the dialog, then either registers the stop (pedirtaxi true)
	 * or redraws the favourite markers.
	 */
	private void registrarDireccionFavorita(final String nombre, final int tipo_dirfav, final boolean pedirtaxi) {
		procesDialog = ProgressDialog.show(EndMapActivity.this, null, "Espere unos segundos...", true, false);
		new AsyncTask<Object, Object, DireccionFavorita>() {
			@Override
			protected void onPostExecute(DireccionFavorita result) {
				procesDialog.dismiss();
				if (result != null) {
					Log.i(TAG, "Se pudo guardar direccion favorita");
					((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()
							.add(result);
					dialogo_direccion_favorita.dismiss();
					Toast toast = Toast.makeText(getApplicationContext(), "Se guardo la dirección.", Toast.LENGTH_LONG);
					toast.show();
					if (pedirtaxi) {
						registrarSubCarrera(true);
					} else {
						cargarMarkersDirecciones();
					}

				} else {
					Log.e(TAG, "No se ha podido guardar la direccion ");
					// Mejoren este mensaje
					Toast toast = Toast.makeText(getApplicationContext(), R.string.mensaje_error_conexion,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}

			@Override
			protected DireccionFavorita doInBackground(Object... params) {
				DireccionFavorita res = null;
				// The arguments arrive as Objects in the order user code, name, latitude,
				// longitude, type, and each is read back by converting it to a string and parsing
				// it.
				int co_usuari = Integer.parseInt("" + params[0]);
				String direccion_resumen = "";
				String referencia = null;
				// The summary uses only avenida and number, for example "Larco, 120"; the district
				// is not included.
				if (direccion != null) {
					direccion_resumen = (direccion.getAvenida() != null ? direccion.getAvenida() : "")
							+ (direccion.getNumero() != null ? ", " + direccion.getNumero() : "");

					referencia = direccion.getReferencia();
				}

				String direccion_nombre = "" + params[1];
				double latitud = Double.parseDouble("" + params[2]);
				double longitud = Double.parseDouble("" + params[3]);
				int tipo_dirfav = Integer.parseInt("" + params[4]);

				try {
					res = DireccionWS.registrarDireccion(co_usuari, direccion_resumen, direccion_nombre, latitud,
							longitud, tipo_dirfav, referencia);
				} catch (Exception ex) {
					Log.e(TAG, "No se ha podido actualizar la carrera");
					ex.printStackTrace();
				}

				return res;
			}

		}.execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario()
				.getCo_usuari(), nombre, mapfragment.getMap().getCameraPosition().target.latitude,
				mapfragment.getMap().getCameraPosition().target.longitude,
				tipo_dirfav);
	}

	/**
	 * The address-edit button toggles the editor panel open and closed.
	 */
	public void editarFin(View view) {
		if (modo != MODO_EDITARDIRECCION) {
			cambiarModo(MODO_EDITARDIRECCION);
		} else {
			// Cerrando
			cambiarModo(MODO_NORMAL);
		}

	}

	/**
	 * Storing menu matters: actualizarParadas does nothing while menu is null, so labels are first
	 * set correctly here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		if (shouldStart) {
			getMenuInflater().inflate(R.menu.menu_nueva_carrera, menu);
			this.menu = menu;
			obtenerNumeroAvisos();
			actualizarParadas(carrera.getNumero_paradas());
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void cancelarBusqueda(View view) {
		cambiarModo(MODO_NORMAL);
	}

	/**
	 * Clears every field first, so a null direccion leaves the editor empty instead of showing
	 * stale text.
	 */
	private void rellenarEditor() {
		distrito_editor_txt.setText("");
		avenida_editor_txt.setText("");
		numero_editor_txt.setText("");
		referencia_editor_txt.setText("");
		if (direccion != null) {
			distrito_editor_txt.setText((direccion.getDistrito() != null && !direccion.getDistrito().isEmpty()) ? direccion.getDistrito() : "");
			avenida_editor_txt.setText((direccion.getAvenida() != null && !direccion.getAvenida().isEmpty()) ? direccion.getAvenida() : "");
			numero_editor_txt.setText(direccion.getNumero() != null ? "" + direccion.getNumero() : "");
			referencia_editor_txt.setText(direccion.getReferencia() == null || direccion.getReferencia().isEmpty() ? ""
					: direccion.getReferencia());
		}
	}

	/**
	 * Commits the editor and forward-geocodes the address. For example, avenida "Larco" and
	 * district "Miraflores" become the query "Lima, avenida Larco, Miraflores". The progress
	 * dialog shown here is dismissed in ObtenerDireccionesPorNombre.onPostExecute.
	 */
	public void buscarDialogClick(View view) {
		if (direccion == null) {
			direccion = new Direccion();
		}
		direccion.setAvenida(avenida_editor_txt.getText().toString());
		direccion.setDistrito(distrito_editor_txt.getText().toString());
		direccion.setNumero(numero_editor_txt.getText().toString().isEmpty() ? null
				: Integer.parseInt(numero_editor_txt.getText().toString()));
		direccion.setReferencia(referencia_editor_txt.getText().toString());

		// Obteniendo componente con la dir
		cambiarModo(MODO_NORMAL);
		actualizar_direccion();
		String texto_buscar = "Lima, ";
		if (direccion.getAvenida() != null
				&& !direccion.getAvenida().isEmpty()) {
			texto_buscar += "avenida " + direccion.getAvenida();
		}
		if (direccion.getDistrito() != null
				&& !direccion.getDistrito().isEmpty()) {
			texto_buscar += ", " + direccion.getDistrito();
		}
		procesDialog = ProgressDialog.show(this, "", "Buscando dirección ...", true, false);
		new ObtenerDireccionesPorNombre().execute(new String[] { texto_buscar });
	}

	/**
	 * A favourite destination cannot be saved again. Otherwise the editor is committed and the
	 * save dialog opens with pedirtaxi false, so the stop is not registered afterwards.
	 */
	public void agendarDialogClick(View view) {
		if (sub_carrera.getDirfav_des() != null && sub_carrera.getDirfav_des().intValue() > 0) {
			Toast.makeText(this, "La dirección ya es favorita.", Toast.LENGTH_LONG).show();
		} else {
			if (direccion == null) {
				direccion = new Direccion();
			}
			direccion.setAvenida(avenida_editor_txt.getText().toString());
			direccion.setDistrito(distrito_editor_txt.getText().toString());
			direccion.setNumero(numero_editor_txt.getText().toString().isEmpty() ? null
					: Integer.parseInt(numero_editor_txt.getText().toString()));
			direccion.setReferencia(referencia_editor_txt.getText().toString());
			actualizar_direccion();
			cambiarModo(MODO_NORMAL);
			mostrarPopupAgendarDireccion(false);
		}
	}

	/**
	 * Tapping the dimmed background commits the editor, like a confirm, and closes the panel.
	 */
	public void desbloquearPantalla(View view) {
		Log.i(TAG, "Desbloqueando pantalla");
		if (direccion == null) {
			direccion = new Direccion();
		}
		direccion.setAvenida(avenida_editor_txt.getText().toString());
		direccion.setDistrito(distrito_editor_txt.getText().toString());
		direccion.setNumero(numero_editor_txt.getText().toString().isEmpty() ? null
				: Integer.parseInt(numero_editor_txt.getText().toString()));
		direccion.setReferencia(referencia_editor_txt.getText().toString());
		actualizar_direccion();
		cambiarModo(MODO_NORMAL);
	}

	public void desbloquearPantallaDialogo(View view) {
		Log.i(TAG, "Desbloqueando pantalla dialogo");
		mostrarOpcionesMarker(MODO_NORMAL);
	}

	/**
	 * Replaces the contents of the options panel. BUSCARDIRECCION asks whether to save the
	 * address: "yes" opens the save dialog and registers the stop afterwards, "no" registers it at
	 * once. EDITARDIRECCION shows a welcome text. NORMAL hides the panel and makes the header
	 * clickable again.
	 */
	public void mostrarOpcionesMarker(int tipo) {
		Log.i(TAG, "mostrarOpcionesMarker - tipo: " + tipo);
		opciones_marker_in_layout.removeAllViews();
		View child;

		switch (tipo) {
			case MODO_BUSCARDIRECCION:
				opciones_marker_layout.setVisibility(View.VISIBLE);
				bloqueo_background_dialogo.setVisibility(View.VISIBLE);
				findViewById(R.id.opciones_layout).bringToFront();
				direccion_txt.setClickable(false);
				child = getLayoutInflater().inflate(R.layout.opcion_marker_guardar_direccion, null);
				child.findViewById(R.id.boton_si).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mostrarPopupAgendarDireccion(true);
						mostrarOpcionesMarker(MODO_NORMAL);
					}
				});
				child.findViewById(R.id.boton_no).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mostrarOpcionesMarker(MODO_NORMAL);
						registrarSubCarrera(true);
					}
				});
				opciones_marker_in_layout.addView(child);
				break;
			case MODO_EDITARDIRECCION:
				opciones_marker_layout.setVisibility(View.VISIBLE);
				TextView tv = new TextView(this);
				tv.setPadding(5, 5, 5, 5);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(0xFFFFFF);
				tv.setText("Bienvenido a \n TeldeNia");
				opciones_marker_in_layout.addView(tv);
				break;
			case MODO_NORMAL:
				bloqueo_background_dialogo.setVisibility(View.INVISIBLE);
				opciones_marker_layout.setVisibility(View.GONE);
				direccion_txt.setClickable(true);
				break;
			default:
				break;
		}

	}

	/**
	 * Builds the save dialog. The spinner lists directorio names in session order, and the
	 * selection updates the type icon by position. "Agendar" with a non-empty name maps the
	 * selected name back to its code, using the first match or 0 when none matches, and saves; an
	 * empty name closes the dialog without saving.
	 */
	public void mostrarPopupAgendarDireccion(final boolean pedirtaxi) {
		Log.i(TAG, "mostrarPopupAgendarDireccion");
		// Create an instance of the dialog fragment and show it
		AlertDialog.Builder builder = new AlertDialog.Builder(EndMapActivity.this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialog_layout = inflater.inflate(R.layout.popup_agendar_direccion, null);
		final Spinner spin = (Spinner) dialog_layout.findViewById(R.id.tipo_spinner);
		final ImageView icon_tipo_direccion = (ImageView) dialog_layout.findViewById(R.id.icon_tipo_direccion);
		List<String> list_tipos = new ArrayList<String>();
		for (Directorio dr : ((ApplicationPT) getApplicationContext()).getSesion_manager().getL_directorio()) {
			list_tipos.add(dr.getNombre());
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EndMapActivity.this,
				android.R.layout.simple_spinner_item, list_tipos);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(dataAdapter);

		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "Id seleccionado: " + id);
				int id_arcadj_tipo = ((ApplicationPT) getApplicationContext()).getSesion_manager()
						.getL_directorio().get(position).getId_arcadj();
				icon_tipo_direccion.setImageBitmap(((ApplicationPT) getApplicationContext()).getBitmap_repository()
						.obtenerBitMapByIdArcadj(id_arcadj_tipo));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		builder.setView(dialog_layout).setPositiveButton("Agendar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (!((EditText) dialog_layout.findViewById(R.id.nombre_direccion_txt)).getText().toString()
						.isEmpty()) {
					String tipo = spin.getSelectedItem().toString();
					Log.i(TAG, "Se guardara el tipo de direccion: " + tipo);
					int tipo_dirfav = 0;
					for (Directorio dr : ((ApplicationPT) getApplicationContext()).getSesion_manager()
							.getL_directorio()) {
						if (dr.getNombre().equals(tipo)) {
							tipo_dirfav = dr.getCodigo();
							break;
						}
					}
					registrarDireccionFavorita(
							((EditText) dialog_layout.findViewById(R.id.nombre_direccion_txt)).getText().toString(),
							tipo_dirfav, pedirtaxi);
				}
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialogo_direccion_favorita = builder.create();
		dialogo_direccion_favorita.show();
		dialogo_direccion_favorita.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((EditText) findViewById(R.id.nombre_direccion_txt)).requestFocus();
			}
		});
	}

	/**
	 * Moves between normal and edit mode with 500 ms slides. Opening slides the panel down from
	 * its own height above, and the arrow slides down by the same amount and stays there. Closing
	 * reverses both and hides the panel and blocker at the end. For example, a panel whose bottom
	 * is 300 px starts 300 px up. Values other than these two modes leave modo unchanged.
	 */
	private void cambiarModo(int m) {
		if (m == MODO_EDITARDIRECCION) {
			if (modo != MODO_EDITARDIRECCION) {
				popup_direccion_layout.setVisibility(View.VISIBLE);
				TranslateAnimation animation = new TranslateAnimation(0, 0, -popup_direccion_layout.getBottom(), 0);
				animation.setDuration(500);
				animation.setFillAfter(false);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bloqueo_background.setVisibility(View.VISIBLE);
						popup_direccion_layout.bringToFront();
						arrow_popup_img.setImageResource(R.drawable.ic_up);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				// Mostrando la flecha
				TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, popup_direccion_layout.getBottom());
				animation2.setDuration(500);
				animation2.setFillAfter(true);
				popup_direccion_layout.startAnimation(animation);
				arrow_popup_img.startAnimation(animation2);
				rellenarEditor();
				modo = m;
			}
		} else {
			if (m == MODO_NORMAL) {
				if (modo == MODO_EDITARDIRECCION) {
					TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -popup_direccion_layout.getBottom());
					animation.setDuration(500);
					animation.setFillAfter(false);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							popup_direccion_layout.setVisibility(View.GONE);
							bloqueo_background.setVisibility(View.GONE);
							cerrarTeclado();
							arrow_popup_img.setImageResource(R.drawable.ic_down);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					// Ocultando la flecha
					TranslateAnimation animation2 = new TranslateAnimation(0, 0, popup_direccion_layout.getBottom(), 0);
					animation2.setDuration(500);
					animation2.setFillAfter(true);
					popup_direccion_layout.startAnimation(animation);
					arrow_popup_img.startAnimation(animation2);
				}
				modo = m;
			}
		}

	}

	/**
	 * Back first closes the editor; only in normal mode does it leave the screen.
	 */
	@Override
	public void onBackPressed() {
		if (modo != MODO_NORMAL) {
			cambiarModo(MODO_NORMAL);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Saves numero_orden so onCreate can restore the stop when the activity is recreated without
	 * its extra.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState() nu_orden: " + numero_orden);
		super.onSaveInstanceState(outState);
		outState.putInt("nu_orden", numero_orden);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			// The favourites list opens for a result with "tipo" 1; the chosen favourite is
			// applied in onActivityResult.
			case R.id.action_favoritos:
				Log.i(TAG, "onOptionsItemSelected - favoritos");
				int estado = ((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado();
				if (estado != SesionManager.ESTADO_AUTENTICADA) {
					Toast.makeText(EndMapActivity.this, "Tienes que iniciar sesion para ver tus direcciones favoritas",
							Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent(EndMapActivity.this, DireccionesActivity.class);
					i.putExtra("tipo", 1);
					startActivityForResult(i, DIRECCION_REQUEST_CODE);
					overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case DIRECCION_REQUEST_CODE:
				Log.i(TAG, "Retono de la direccion");
				// Sets the favourite before animating the camera, so the camera listener finds the
				// target within 10 m of it and keeps the favourite.
				if (data != null && data.getSerializableExtra("direccion") != null) {
					DireccionFavorita dir = (DireccionFavorita) data.getSerializableExtra("direccion");
					sub_carrera.setDirfav_des(dir.getCodigo());
					direccion = new Direccion();
					direccion.setAvenida(dir.getDireccion());
					Log.i(TAG, "Moviendo camara");
					mapfragment.getMap().animateCamera(
							CameraUpdateFactory.newLatLng(new LatLng(dir.getLatitud(), dir.getLongitud())));
					Log.i(TAG, "Termino de mover");
					actualizar_direccion();
					rellenarEditor();
				}

				break;

			default:
				break;
		}

	}

	/**
	 * Maps the chosen item to a count, for example "Dos paradas" at index 1 to 2, and passes it to
	 * actualizarParadas.
	 */
	@SuppressWarnings("unused")
	private void mostrarParadas() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("¿Cuantas paradas vas a hacer?");

		final String[] types = { "Una parada", "Dos paradas", "Tres paradas", "Cuatro paradas" };

		b.setItems(types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				actualizarParadas((which + 1));
			}
		});

		b.show();
	}

	private void pintarParada() {
		icono_parada_img.setImageResource(obtenerResourceParada(numero_orden));
	}

	/**
	 * Orders 1 to 3 have their own icons; any other value, including 4 or 0, uses ic_parada_4.
	 */
	private int obtenerResourceParada(int orden) {
		int i;
		switch (orden) {
			case 1:
				i = R.drawable.ic_parada_1;
				break;
			case 2:
				i = R.drawable.ic_parada_2;
				break;
			case 3:
				i = R.drawable.ic_parada_3;
				break;
			default:
				i = R.drawable.ic_parada_4;
				break;
		}
		return i;
	}

	/**
	 * Works only once the menu exists. The button text follows carrera's stop count, while the
	 * icon follows paradas: for example, paradas 3 with numero_orden 1 shows the stop 1 icon, and
	 * the last stop shows the drop-off person icon.
	 */
	public void actualizarParadas(int paradas) {
		if (menu != null) {
			Log.d(TAG, "Se actualizara todo lo que tenga que ver con las paradas");
			if (carrera.getNumero_paradas() == 1) {
				presupuesto_btn.setText("Por aquí me bajo");
			} else {
				if (numero_orden == carrera.getNumero_paradas()) {
					presupuesto_btn.setText("Por aquí se baja el último");
				} else {
					presupuesto_btn.setText("Por aquí se baja el " + getOrdenNumero(numero_orden));
				}
			}

			if (paradas > 1 && numero_orden < paradas) {
				pintarParada();
			} else {
				icono_parada_img.setImageResource(R.drawable.person_icon_bajada);
			}
		} else {
			Log.e(TAG, "Trataba de actrualizar las paradas pero el menu era nulo");
		}
	}

	/**
	 * Spanish ordinals for 1 to 4. Any other number gives an empty string, so the label ends at
	 * "el ".
	 */
	public String getOrdenNumero(int num) {
		String s = "";
		switch (num) {
			case 1:
				s = "primero";
				break;
			case 2:
				s = "segundo";
				break;
			case 3:
				s = "tercero";
				break;
			case 4:
				s = "cuarto";
				break;
			default:
				break;
		}
		return s;
	}

	/**
	 * Icon choice order: the favourite's own file id, then the icon of its type from the
	 * directory, then the default marker. The marker is recorded in m_marker_favoritos and its
	 * text label is drawn after it.
	 */
	private void pintarMarkerDireccionFavorita(DireccionFavorita dirfav) {
		// Obteniendo icono del marker
		int arcadj_direccion = 0;
		if (dirfav.getId_arcadj() > 0) {
			arcadj_direccion = dirfav.getId_arcadj();
		} else {
			// Obteniendo con el tipo
			Directorio directorio = ((ApplicationPT) getApplicationContext()).getSesion_manager()
					.getDirectorio(dirfav.getTipo_direccion());
			if (directorio != null) {
				arcadj_direccion = directorio.getId_arcadj();
			}
		}
		Bitmap bm = null;
		if (arcadj_direccion > 0) {
			bm = ((ApplicationPT) getApplicationContext()).getBitmap_repository()
					.obtenerBitMapByIdArcadj(arcadj_direccion);
		}

		MarkerOptions options = new MarkerOptions().position(new LatLng(dirfav.getLatitud(), dirfav.getLongitud()));

		// Dibujando un marker por default. Si es null
		if (bm == null) {
			bm = ((ApplicationPT) getApplicationContext()).getBitmap_repository()
					.obtenerBitMapByResId(getResources(), R.drawable.marker_default);
		}
		MarkerOptions dirfav_mo = options.icon(BitmapDescriptorFactory.fromBitmap(bm));
		Marker m = mapfragment.getMap().addMarker(dirfav_mo);
		m_marker_favoritos.put(m, dirfav);

		pintarLabelDireccionFavorita(dirfav);
	}

	/**
	 * Wraps the name into a centred block 120 px wide, renders it to a bitmap of the layout's
	 * size, and anchors its top centre at the favourite's position, so the label hangs below the
	 * point. The "label" snippet tells the click listener to ignore it.
	 */
	private void pintarLabelDireccionFavorita(DireccionFavorita dirfav) {
		// Dibujar el label
		TextPaint pt = new TextPaint();
		pt.setColor(Color.BLACK);
		pt.setTextSize(16);
		pt.setAntiAlias(true);

		StaticLayout sl = new StaticLayout(dirfav.getNombre(), pt, 120, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

		int width = sl.getWidth();
		int height = sl.getHeight();

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		sl.draw(canvas);
		MarkerOptions dirfav_mo_label = new MarkerOptions().anchor(0.5f, 0).snippet("label")
				.position(new LatLng(dirfav.getLatitud(), dirfav.getLongitud()))
				.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		Marker m_label = mapfragment.getMap().addMarker(dirfav_mo_label);
		l_labels_favoritos.add(m_label);

	}

	/**
	 * Hides the keyboard using the header's window token, after the editor panel has closed.
	 */
	private void cerrarTeclado() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(direccion_txt.getWindowToken(), 0);
	}

	/**
	 * Hides the confirm button and makes it unclickable while an address is resolving.
	 */
	public void cambiarBloqueoBoton(boolean bloqueo) {
		presupuesto_btn.setClickable(!bloqueo);
		if (bloqueo) {
			presupuesto_btn.setVisibility(View.GONE);
		} else {
			presupuesto_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reverse-geocodes the camera target. If a favourite became the destination while the request
	 * ran, the answer is ignored and the favourite's name is shown.
	 */
	private class ProcesarDirecciones extends AsyncTask<LatLng, Integer, JSONObject> {

		@Override
		protected void onPostExecute(JSONObject json) {
			if (sub_carrera.getDirfav_des() != null && sub_carrera.getDirfav_des().intValue() != 0) {
				// Si es favorita terminamos acá
				jParser = null;
				cambiarBloqueoBoton(false);

				actualizar_direccion();
			} else {
				direccion = null;
				jParser = null;
				cambiarBloqueoBoton(false);
				try {
					if (json != null) {
						Log.d("ProcesarDirecciones", "Result != null: " + json.toString());
						// Only the first result is read. A type containing "route" gives avenida
						// and a type containing "locality" gives distrito, and later components
						// overwrite earlier ones; "sublocality" types also contain "locality".
						// Both parts must be present, otherwise direccion stays null and the
						// prompt text is shown.
						JSONArray location = json.getJSONArray("results");
						if (location.length() > 0) {
							// Extrayendo calle directamente
							String distrito = "";
							String avenida = "";
							JSONArray add_array = location.getJSONObject(0).getJSONArray("address_components");
							for (int i = 0; i < add_array.length(); i++) {
								JSONObject p = add_array.getJSONObject(i);

								for (int j = 0; j < p.getJSONArray("types").length(); j++) {
									String q = p.getJSONArray("types").getString(j);
									Log.i(TAG, "tipo: " + q);
									if (q.contains("route")) {
										avenida = p.getString("long_name");
									}
									if (q.contains("locality")) {
										distrito = p.getString("long_name");
									}

								}
							}
							if (avenida != null && !avenida.isEmpty() && distrito != null && !distrito.isEmpty()) {
								direccion = new Direccion();
								direccion.setAvenida(avenida);
								direccion.setDistrito(distrito);
								rellenarEditor();
							}
						}
					} else {
						// A null answer means the request failed or was aborted, and a connection
						// error toast is shown.
						Toast.makeText(EndMapActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();

					}
				} catch (Exception ex) {
					Log.e(TAG, "Error procesando direcciones: " + ex);
					ex.printStackTrace();
				}
				actualizar_direccion();
			}
		}

		@Override
		protected JSONObject doInBackground(LatLng... params) {
			JSONObject json = null;
			try {
				String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + params[0].latitude + ","
						+ params[0].longitude + "&sensor=true";
				Log.i(TAG, "Consultando URL: " + url);
				jParser = new GeodecodingJSONParser();
				json = jParser.getJSONFromUrl(url);
			} catch (Exception e) {
				Log.e("ProcesarDirecciones", "Ex: " + e);
			}
			return json;
		}
	}

	/**
	 * Forward-geocodes a typed address. With one result the camera moves straight there; with
	 * several, a chooser of formatted addresses is shown first. Before the move the address is
	 * locked, so the camera listener keeps the typed text instead of replacing it.
	 */
	private class ObtenerDireccionesPorNombre extends AsyncTask<String, Integer, JSONObject> {

		JSONArray l_direcciones = null;
		List<String> l_nombres = null;

		@Override
		protected void onPostExecute(JSONObject result) {
			procesDialog.dismiss();
			try {
				// A null result makes this line throw; the catch below then shows the "try again"
				// toast, just as for malformed JSON.
				if (result.getString("status").equals("OK")) {

					l_direcciones = result.getJSONArray("results");
					if (l_direcciones != null && l_direcciones.length() > 0) {
						Log.i(TAG, "Direcciones traidas: " + l_direcciones.length());

						if (l_direcciones.length() > 1) {
							l_nombres = new ArrayList<String>();
							for (int i = 0; i < l_direcciones.length(); i++) {
								l_nombres.add(l_direcciones.getJSONObject(i).getString("formatted_address"));

							}
							AlertDialog.Builder builder = new AlertDialog.Builder(EndMapActivity.this);
							builder.setTitle("Posibles lugares")
									.setItems(l_nombres.toArray(new String[l_nombres.size()]),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													try {
														JSONObject loc = l_direcciones.getJSONObject(which)
																.getJSONObject("geometry")
																.getJSONObject("location");
														// Bloqueando la
														// direccion
														if (!bloqueo_direccion) {
															cambioBloqueo(null);
														}
														dialog.dismiss();
														mapfragment.getMap()
																.animateCamera(
																		CameraUpdateFactory
																				.newLatLng(new LatLng(loc
																						.getDouble("lat"), loc
																						.getDouble("lng"))));
													} catch (Exception ex) {
														Log.e(TAG, "Error: " + ex);
														ex.printStackTrace();
														Toast.makeText(
																EndMapActivity.this,
																"No se pudo buscar la dirección. Intentelo nuevamente",
																Toast.LENGTH_LONG).show();
													}
												}
											});
							builder.create().show();
						} else {
							// Bloqueando la direccion
							if (!bloqueo_direccion) {
								cambioBloqueo(null);
							}
							JSONObject loc = l_direcciones.getJSONObject(0).getJSONObject("geometry")
									.getJSONObject("location");
							mapfragment.getMap().animateCamera(
									CameraUpdateFactory.newLatLng(new LatLng(loc.getDouble("lat"), loc
											.getDouble("lng"))));
						}
					} else {
						Toast.makeText(EndMapActivity.this, "No hay direcciones.", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(EndMapActivity.this, "No hay resultados para la búsqueda", Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error trayendo las direcciones: " + ex);
				ex.printStackTrace();
				Toast.makeText(EndMapActivity.this, "No se pudo buscar la dirección. Intentelo nuevamente",
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				// The query text is URL-encoded before it is added to the Geocoding request, which
				// also sets sensor=true.
				String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
						+ UtilWebService.encodeStringUrl(params[0]) + "&sensor=true";
				Log.i(TAG, "Consultando URL: " + url);
				jParser = new GeodecodingJSONParser();
				json = jParser.getJSONFromUrl(url);
			} catch (Exception e) {
				Log.e("ProcesarDirecciones", "Ex: " + e);
			}
			return json;
		}
	}
}
