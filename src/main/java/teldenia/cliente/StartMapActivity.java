/*
 * Runs the screen where a signed-in user picks a pickup point on a map and asks for a taxi. Each
 * camera move ends in mapMoved. It either shows an address already known, snaps to a saved
 * favorite within 15 m, or starts a reverse-geocoding lookup through ProcesadorDireccion whose
 * reply fills direccion_actual. The pickup button copies the edited address into subcarrera via
 * set_start, and hecho then chains trip registration, leg registration and the taxi request. While
 * the activity is started, a timer polls nearby taxis every ten seconds and keeps one marker per
 * driver code, and favorites are drawn as an icon marker plus a text-label marker.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import teldenia.cliente.adapter.MenuLateralArrayAdapter;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.map.CustomMarker;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.DatosExtrasPersistencia;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;
import teldenia.cliente.util.JsonVolleyRequest;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.PosicionTaxista;
import teldenia.cliente.util.Presupuesto;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.SubCarrera;
import teldenia.cliente.util.TouchableWrapper;
import teldenia.cliente.util.Util;
import teldenia.cliente.views.StandOutView;
import teldenia.cliente.ws.CarreraWS;
import teldenia.cliente.ws.DireccionWS;
import teldenia.cliente.ws.TaxisWS;

/**
 * Receives location-client callbacks, raw map touches from the touch wrapper, and the side menu's
 * close request; all of them act on the shared fields below from the main thread.
 */
public class StartMapActivity extends ActionBarActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,TouchableWrapper.MapTouchInterface,IMenuLateral {

	private static final String TAG = "StartMapActivity";
	private Menu menu;
	/**
	 * Trip being built; a null or zero co_carrer means the server has not registered it yet, which
	 * is how hecho chooses between registering and updating.
	 */
	private Carrera carrera;

	private ProgressDialog procesDialog;
	private String motivo_pago;
	/**
	 * Payment mode sent to pedirTaxi; it travels as a string task parameter and is parsed back
	 * with Integer.valueOf.
	 */
	private int modo_pago = 1;

	private RelativeLayout tutorial_background;
	private int modo = 0;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle toggle;
	private JSONArray j_tutos;
	private AlertDialog dialogo_direccion_favorita;
	private AlertDialog dialogo_gym;
	/**
	 * Request code matched in onActivityResult to recognise the reply from BuscarActivity.
	 */
	private static final int BUSCAR_REQUEST_CODE = 102;
	private EditText numero_txt, direccion_txt,buscar_txt;
	private View direccion_marker_layout,mensaje_marker_layout;
	/**
	 * Address under the center pin. It is null while a lookup is pending or none was found, and it
	 * is replaced by geocode replies, favorite taps, search results or the launch extra.
	 */
	private Direccion direccion_actual;
	/**
	 * Leg 1 of the trip; set_start fills its start fields and actualizarCarrera sends them.
	 */
	private SubCarrera subcarrera;
	private Button subida_btn;
	private RequestQueue geocod_req_queue;
	private GoogleMap map;
	private LocationClient location_client;

	/**
	 * Non-null only while taxi polling is scheduled; onStop cancels it and sets it to null,
	 * because a cancelled java.util.Timer cannot schedule again and onStart must build a new one.
	 */
	private Timer timer_taxis;

	/**
	 * Set only after the session check in onCreate passes, so onStart skips location, timer and
	 * marker work when the activity is redirecting to the launcher.
	 */
	private boolean shouldStart = false;
	/**
	 * True between ACTION_DOWN and ACTION_UP; while it is set, mapMoved, the pintar methods and
	 * geocode replies leave the views alone.
	 */
	private boolean is_map_pressed = false;
	/**
	 * Makes onConnected centre the camera at most once; it is set early when a launch address is
	 * given, so the GPS fix does not move the camera away from that address.
	 */
	private boolean has_started = false;
	private boolean search_open=false;
	/**
	 * When set, the next settle that would clear the address and start a lookup only resets this
	 * flag instead.
	 */
	private boolean bloqueo_direccion = false;
	/**
	 * Set whenever the camera is being sent to an address that is already known (favorite snap,
	 * search result, launch extra). The next settle then paints that address instead of geocoding,
	 * and a new finger-down also clears it.
	 */
	private boolean block_dir_req=false;
	/**
	 * Latest lookup, kept so that a newer settle or a favorite tap can abort it before its reply
	 * overwrites direccion_actual.
	 */
	private ProcesadorDireccion dir_request;
	/**
	 * Taxi markers keyed by driver code; being a ConcurrentHashMap, its iterators tolerate the
	 * map.remove calls made inside the removal loops.
	 */
	private Map<Integer, CustomMarker> m_markers_taxis = new ConcurrentHashMap<Integer, CustomMarker>();
	/**
	 * Links each favorite icon marker to its favorite, so the marker click listener can tell
	 * favorites from taxi and label markers.
	 */
	private Map<Marker,DireccionFavorita> m_marker_favoritos=new HashMap<Marker, DireccionFavorita>();
	/**
	 * Text-label markers drawn under favorites; they are held only so cargarMarkersDirecciones can
	 * remove them before redrawing.
	 */
	private List<Marker> l_labels_favoritos = new ArrayList<Marker>();

	/**
	 * Intent extra key for a serialized Direccion that the screen should open at instead of the
	 * GPS position.
	 */
	public static final String DIRECCION_INICIAL_PARAMETRO = "direccion";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.startmap);

		if (((ApplicationPT) getApplicationContext()).getSesion_manager()
				.getEstado() == SesionManager.ESTADO_AUTENTICADA) {

			carrera = new Carrera();
			// The screen edits only leg 1 of a fresh trip.
			subcarrera = carrera.getSubCarrera(1);

			Bundle extras = getIntent().getExtras();

			SupportMapFragment map_fragment = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_start_map_layout));
			map = map_fragment.getMap();

			// Equal 60 dp padding at top and bottom keeps map controls out of those bands while
			// leaving the camera target at the vertical middle, where the center pin is drawn.
			map.setPadding(0, Util.dpToPx(60), 0, Util.dpToPx(60));
			direccion_txt=(EditText) findViewById(R.id.direccion_txt);
			numero_txt = (EditText) findViewById(R.id.numero_txt);
			tutorial_background = (RelativeLayout) findViewById(R.id.tutorial_background);
			direccion_marker_layout=findViewById(R.id.direccion_marker_layout);
			mensaje_marker_layout=findViewById(R.id.mensaje_marker_layout);
			subida_btn = (Button) findViewById(R.id.subida_btn);
			buscar_txt=(EditText) findViewById(R.id.buscar_txt);

			// Consumes Enter so the address field ignores it; returning false lets every other key
			// through.
			direccion_txt.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					}
					return false;
				}
			});

			// set_start must run first so that hecho validates the text the user may have edited,
			// not the last geocoded value.
			subida_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_start();
					hecho(false);
				}
			});

			findViewById(R.id.zoom_in_img).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							map.animateCamera(CameraUpdateFactory.zoomIn());
						}
					});

			findViewById(R.id.zoom_out_img).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							map.animateCamera(CameraUpdateFactory.zoomOut());
						}
					});

			// Saving a favorite needs non-blank text. set_start runs first so direccion_actual
			// carries the edited street and number that doInBackground turns into the summary. The
			// favorite is saved with a single-space name and type 1 at the camera center.
			findViewById(R.id.guardar_favorita_img).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (direccion_txt.getText().toString() != null && !direccion_txt.getText().toString().trim().isEmpty()){
						set_start();
						registrarDireccionFavorita(" ",1,map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
					}else{
						Toast.makeText(StartMapActivity.this, "Necesitas ingresar una direccion valida", Toast.LENGTH_LONG).show();
					}
				}
			});

			map.setMyLocationEnabled(true);
			map.getUiSettings().setZoomGesturesEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(false);

			// Returns true to take over the button: the camera goes to the location client's last
			// fix, and while GPS is off or no fix exists yet it only shows a loading toast.
			map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
				@Override
				public boolean onMyLocationButtonClick() {
					if (Util.isGpsConnected(getApplicationContext()) && location_client.getLastLocation()!=null) {
						Location loc = location_client.getLastLocation();
						map.animateCamera(CameraUpdateFactory
								.newLatLng(new LatLng(loc.getLatitude(), loc
										.getLongitude())));

					} else {
						Log.e(TAG, "No hay gps activado");
						Toast.makeText(StartMapActivity.this,
								"Cargando ubicaci\u00f3n", Toast.LENGTH_LONG).show();
					}
					return true;
				}
			});

			// Shows the center pin on every change and hands over to mapMoved, which ignores
			// changes while a finger is down, so lookups start only after release.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cp) {
					show_origen_marker(true);
					mapMoved();
				}
			});

			// Returns true only for favorite markers, which consumes the click. Taxi and label
			// markers keep the map's default handling.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					boolean res=false;
					DireccionFavorita df=m_marker_favoritos.get(marker);
					if (df!=null){
						// A geocode still in flight must not replace the favorite with its reply.
						if (dir_request != null) {
							dir_request.abort();
						}
						// direccion_actual is set before animating, so the settle in mapMoved
						// finds the camera within 10 m of it and paints the favorite instead of
						// geocoding.
						Direccion d_fav=new Direccion();
						d_fav.setFavorita(df);
						d_fav.setLatlon(new LatLon(df.getLatitud(), df.getLongitud()));
						direccion_actual=d_fav;
						map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(df.getLatitud(),df.getLongitud())));
						res=true;
					}
					return res;
				}
			});


			final Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			drawerLayout=(DrawerLayout) findViewById(R.id.drawer_layout);
			toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.open, R.string.close);
			ListView drawerList = (ListView) findViewById(R.id.left_drawer);


			// List order here is the order shown in the drawer.
			List<MenuItem> l_menus=new ArrayList<MenuItem>();
			l_menus.add(new MenuItem(MenuItem.COD_PIDEUNTAXI,true));
			l_menus.add(new MenuItem(MenuItem.COD_PERFIL));
			l_menus.add(new MenuItem(MenuItem.COD_ACTIVO));
			l_menus.add(new MenuItem(MenuItem.COD_HISTORIAL));
			l_menus.add(new MenuItem(MenuItem.COD_FAVORITOS));
			l_menus.add(new MenuItem(MenuItem.COD_BANDEJA));
			l_menus.add(new MenuItem(MenuItem.COD_COMENTARIO));
			l_menus.add(new MenuItem(MenuItem.COD_COMPRAR));

			MenuLateralArrayAdapter m_adapter = new MenuLateralArrayAdapter(this, R.layout.menu_lateral_item, new ArrayList<MenuItem>(l_menus));

			drawerList.setAdapter(m_adapter);

			toggle.setDrawerIndicatorEnabled(true);
			drawerLayout.setDrawerListener(toggle);

			// Theme code 2 swaps the pickup button and address bar to the light styling.
			if (((ApplicationPT)getApplicationContext()).getThemeCode()==2){
				subida_btn.setBackgroundResource(R.drawable.custom_button_activity_claro);
				subida_btn.setTextColor(Color.WHITE);
				findViewById(R.id.direccion_layout).setBackgroundResource(R.color.app_gray);
			}


			shouldStart = true;

			// block_dir_req makes the first settle paint this address without a lookup.
			// has_started stops onConnected from later animating to the GPS fix, and moveCamera
			// jumps without animation.
			if (extras!=null && extras.containsKey(DIRECCION_INICIAL_PARAMETRO)){
				direccion_actual=(Direccion) extras.getSerializable(DIRECCION_INICIAL_PARAMETRO);
				block_dir_req = true;
				has_started=true;
				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(direccion_actual.getLatlon().getLatitud(), direccion_actual.getLatlon().getLongitud())));
				pintar_direccion();

			}


			// Connected here and again in onStart if needed; onStop disconnects, so each visible
			// period has its own connection.
			location_client = new LocationClient(this, this, this);
			location_client.connect();

		} else {
			// Without an authenticated session, the launcher is started on a cleared task, this
			// activity finishes, and shouldStart stays false so onStart does nothing.
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, hence the version guard.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			startActivity(intent);

			finish();
			shouldStart = false;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		toggle.syncState();
	}

	@Override
	public void onMapTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Log.d(TAG, "Comenzo el press en el mapa");
				if (block_dir_req){
					block_dir_req=false;
				}
				is_map_pressed = true;
				show_pidetaxi_button(false);
				show_direccion_marker(false);
				show_mensaje_marker(false);
				show_origen_marker(true);
				Util.closeKeyboard(this, direccion_txt);
				break;
			case MotionEvent.ACTION_UP:
				Log.d(TAG, "Termino el press en el mapa");
				is_map_pressed = false;
				final CameraPosition cp_f = map.getCameraPosition();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						CameraPosition cp = map.getCameraPosition();
						if (cp_f.target.latitude != cp.target.latitude || cp_f.target.longitude != cp.target.longitude) {
							Log.d(TAG, "El mapa esta en movimiento");
						} else {
							Log.d(TAG, "El mapa no se movio");
							mapMoved();
						}
					}
				}, 100);
				break;
		}
	}

	/**
	 * Decides what the center of a settled camera means. While pressed it does nothing; otherwise
	 * it hides the pin and takes the first matching case: a pending block_dir_req paints the known
	 * address and shows the button; an address within 10 m of the center is repainted as is;
	 * bloqueo_direccion is consumed. Failing those, the address is cleared and the pending lookup
	 * aborted. A favorite within 15 m then gets a snap, which sets block_dir_req so the settle
	 * after the snap paints it; otherwise a new geocode starts. Example: dropping the pin 12 m
	 * from a favorite fails the 10 m test but passes the 15 m test, so the camera snaps.
	 */
	private void mapMoved() {
		if (!is_map_pressed) {
			show_origen_marker(false);
				if (!block_dir_req) {
					Log.d(TAG, "CAMERA CHANGE! -- diractual: "+direccion_actual);
					boolean actuar = true;
					if (direccion_actual != null) {
						Location loc_dir = direccion_actual.getLatlon().toLocation();
						Location loc_actual = new Location("actual");
						loc_actual.setLatitude(map.getCameraPosition().target.latitude);
						loc_actual.setLongitude(map.getCameraPosition().target.longitude);
						if (loc_dir.distanceTo(loc_actual) <= 10) {
							actuar = false;
							show_pidetaxi_button(true);
							pintar_direccion();
						}
					}
					if (actuar) {
						if (!bloqueo_direccion) {
							direccion_actual = null;
							if (dir_request != null) {
								Log.d(TAG, "Hay una consulta corriendo a googleapi. Se abortara");
								dir_request.abort();
							}

							Location loc_actual = new Location("actual");
							loc_actual.setLatitude(map.getCameraPosition().target.latitude);
							loc_actual.setLongitude(map.getCameraPosition().target.longitude);
							DireccionFavorita d_near = getNearestFav(loc_actual);
							// The snap animation triggers one more settle, which takes the
							// block_dir_req branch and paints this favorite.
							if (d_near != null) {  // cerca de una favorita: se centra en ella
								block_dir_req=true;
								Direccion d_fav=new Direccion();
								d_fav.setFavorita(d_near);
								d_fav.setLatlon(new LatLon(d_near.getLatitud(), d_near.getLongitud()));
								direccion_actual=d_fav;
								map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(d_near.getLatitud(),d_near.getLongitud())));
							} else {
								pintar_obteniendo_direccion();
								// no esta cerca a una favorita, se consultara la direccion al geocodificador
								Log.d(TAG, "Se ejecutara una nueva consulta a GoogleApi");
								// A fresh processor is created for each lookup and kept in
								// dir_request, so the next camera settle can abort it.
								ProcesadorDireccion dir = new ProcesadorDireccion();
								dir.ll = new LatLng(map.getCameraPosition().target.latitude,
										map.getCameraPosition().target.longitude);
								dir_request = dir;
								dir.doReverseGeolocation();
							}
						} else {
							bloqueo_direccion = false;
						}
					}
				} else {
					block_dir_req=false;
					pintar_direccion();
					show_pidetaxi_button(true);
				}
		}
	}

	/**
	 * Returns the first favorite in session-list order whose distance is at most 15 m, not
	 * necessarily the closest one. It returns null when the list is null or nothing is that near.
	 */
	private DireccionFavorita getNearestFav(Location l) {
		DireccionFavorita dfav=null;
		if (((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()!=null){
			for(DireccionFavorita favorita : ((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()){
				Location l_fav=new Location("fav");
				l_fav.setLatitude(favorita.getLatitud());
				l_fav.setLongitude(favorita.getLongitud());
				if (l.distanceTo(l_fav) <= 15){
					dfav=favorita;
					break;
				}
			}
		}
		return dfav;
	}

	/**
	 * Copies the visible text fields into direccion_actual, then stores that address and the
	 * camera center as the leg's start. An empty street field becomes null. When direccion_actual
	 * is null, the leg still gets the camera position but a null address, and the favorite code
	 * keeps its earlier value.
	 */
	public void set_start() {
		Log.d(TAG, "Direccionactual: "+direccion_actual);
		Log.d(TAG, "direcciontxt: "+direccion_txt);


		if (direccion_actual != null) { // actualiza la direccion con lo ingresado
			direccion_actual.setAvenida(direccion_txt.getText().toString().isEmpty() ? null : direccion_txt.getText().toString());
			// An empty field, or one that is not a number of up to 9 digits, is stored as null.
			String numero = numero_txt.getText().toString();
			// Example: "123" gives 123, while "12a" or "1234567890" gives null. Nine digits at
			// most keeps the value below the int limit.
			direccion_actual.setNumero(numero.matches("[0-9]{1,9}") ? Integer.valueOf(numero) : null);
			// A plain address clears the favorite code that an earlier pick left.
			if (direccion_actual.getFavorita() != null) {
				subcarrera.setDirfav_ini(direccion_actual.getFavorita().getCodigo());
			} else {
				subcarrera.setDirfav_ini(null);
			}
		}

		// The start point is the camera center, not the address's own coordinates, so the two can
		// differ by up to the 10 m tolerance used in mapMoved.
		subcarrera.setDir_ini(direccion_actual);
		subcarrera.setLatlng_ini(new LatLon(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude));


	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			DatosExtrasPersistencia de = ((ApplicationPT) getApplicationContext())
					.getPersistence_manager().obtenerDatosExtras(this);
			Log.d(TAG, "Data extra traida: " + de);
			if(de==null){
				de=new DatosExtrasPersistencia();
			}
			if (de.isMostrar_tutorial()) {
				empezarTutorial();
				de.setMostrar_tutorial(false);
				((ApplicationPT) getApplicationContext())
						.getPersistence_manager()
						.guardarDatosExtras(this, de);
			}
		}
	}

	/**
	 * Rebuilds every favorite marker from the session's list: existing icons and labels are
	 * removed from the map and forgotten first, so repeated calls do not stack duplicates. Any
	 * exception is logged, and whatever was drawn before it stays.
	 */
	public void cargarMarkersDirecciones() {
		try {
			if (m_marker_favoritos.size()>0){
				for(Map.Entry<Marker,DireccionFavorita> entry:m_marker_favoritos.entrySet()){
					Marker m=entry.getKey();
					DireccionFavorita value=entry.getValue();
					m.remove();
		        }
				m_marker_favoritos.clear();
			}
			if(l_labels_favoritos.size()>0){
				for(Marker m:l_labels_favoritos){
					m.remove();
				}
				l_labels_favoritos.clear();
			}
			if (((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()!=null){
				for(DireccionFavorita dirfav:((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()){
					pintarMarkerDireccionFavorita(dirfav);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo cargar las direcciones favoritas ",ex);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (shouldStart) {
			if (location_client != null && !location_client.isConnected()) {
				location_client.connect();
			}
			((ApplicationPT)getApplicationContext()).getGcm_manager().registrarActivity(this);
			iniciarTimerTaxis();
			cargarMarkersDirecciones();
		}
	}



	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "OnPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "OnResume()");
		if (carrera == null) {
			carrera = new Carrera();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onstop: ");

		if (location_client != null) {
			location_client.disconnect();
		}

		if (timer_taxis != null) {
			timer_taxis.cancel();
			timer_taxis = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "OnRestart()");
		if (carrera == null) {
			carrera = new Carrera();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "OnDestroy()");
		super.onDestroy();
	}

	/**
	 * The center pin is visible only while the camera is being dragged; mapMoved hides it on
	 * settle.
	 */
	public void show_origen_marker(boolean show){
		if (show) {
			findViewById(R.id.origen_img).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.origen_img).setVisibility(View.GONE);
		}
	}

	public void show_direccion_marker(boolean show) {
		if (show) {
			direccion_marker_layout.setVisibility(View.VISIBLE);
		} else {
			direccion_marker_layout.setVisibility(View.GONE);
		}
	}

	public void show_mensaje_marker(boolean show) {
		if (show) {
			mensaje_marker_layout.setVisibility(View.VISIBLE);
		} else {
			mensaje_marker_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored while a finger is down. A null address shows the not-found message. A favorite shows
	 * its stored text and hides the number field and save star, since it is already saved. A plain
	 * address shows the star, the number (empty when null) and the street.
	 */
	public void pintar_direccion() {
		if (!is_map_pressed) {
			show_direccion_marker(true);
			show_mensaje_marker(false);
			if (direccion_actual==null){
				pintar_error_direccion();
			} else if(direccion_actual.getFavorita()!=null){	//cuando direccion es favorita
				numero_txt.setText("");
				numero_txt.setVisibility(View.GONE);
				direccion_txt.setText(direccion_actual.getFavorita().getDireccion());
				findViewById(R.id.guardar_favorita_img).setVisibility(View.GONE);
				findViewById(R.id.sep_fav_view).setVisibility(View.GONE);
			}else{
				findViewById(R.id.guardar_favorita_img).setVisibility(View.VISIBLE);
				findViewById(R.id.sep_fav_view).setVisibility(View.VISIBLE);
				numero_txt.setVisibility(View.VISIBLE);
				numero_txt.setText(direccion_actual.getNumero()!=null ? ""+direccion_actual.getNumero():"");
				direccion_txt.setText(direccion_actual.getAvenida());
			}
		}
	}

	/**
	 * Shows the lookup-in-progress message in place of the address bar; ignored while pressed.
	 */
	public void pintar_obteniendo_direccion() {
		if (!is_map_pressed) {
			show_direccion_marker(false);
			show_mensaje_marker(true);
			((TextView)findViewById(R.id.mensaje_marker_txt)).setText("Obteniendo direcci\u00f3n ...");

		}
	}

	/**
	 * Shows the not-found message in place of the address bar; ignored while pressed.
	 */
	public void pintar_error_direccion() {
		if (!is_map_pressed) {
			show_direccion_marker(false);
			show_mensaje_marker(true);
			((TextView)findViewById(R.id.mensaje_marker_txt)).setText("No se encontr\u00f3 la direcci\u00f3n");
		}
	}

	/**
	 * Needs start coordinates, an address and a non-blank street, or it shows a toast. A trip
	 * without a code goes through registrarCarrera, which on success calls actualizarCarrera;
	 * otherwise actualizarCarrera runs directly. That step in turn calls pedirTaxiWS on success.
	 */
	public void hecho(boolean mostro_popup) {
		if (subcarrera.getLatlng_ini() == null
				|| subcarrera.getDir_ini() == null || subcarrera.getDir_ini().getAvenida()==null || subcarrera.getDir_ini().getAvenida().trim().isEmpty()) {
			Toast.makeText(this,"Primero debes seleccionar el lugar de inicio",Toast.LENGTH_LONG).show();
		} else {
			if (carrera.getCo_carrer() == null
					|| carrera.getCo_carrer() == 0) {
				registrarCarrera();
			} else {
				actualizarCarrera();
			}
		}
	}

	/**
	 * Shows a non-cancelable dialog and registers the trip off the main thread. Each chained step
	 * dismisses this shared procesDialog before the next step shows its own.
	 */
	private void registrarCarrera() {
		procesDialog = ProgressDialog.show(this, "",
				"Espere unos segundos...", true, false);

		AsyncTask<Carrera, Object, Integer> atask_guardar = new AsyncTask<Carrera, Object, Integer>() {
			@Override
			protected void onPostExecute(Integer result) {
				procesDialog.dismiss();
				// A null result, or the -1 set on any exception, is treated as a connection error;
				// otherwise the server's code is stored, so a later hecho updates instead of
				// registering again.
				if (result == null || result <= 0) {

					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.mensaje_error_conexion, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					carrera.setCo_carrer(result);
					actualizarCarrera();
				}
			}

			@Override
			protected Integer doInBackground(Carrera... params) {
				Integer co_carrer;
				try {
					// Sends the device's last fix when GPS is on and a fix exists, and 0.0, 0.0
					// otherwise; the request type comes from the ti_solici string resource parsed
					// as an int.
					if (Util.isGpsConnected(getApplicationContext()) && location_client.getLastLocation()!=null) {
						co_carrer = CarreraWS.registrarCarrera(
								((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getCo_sesion(),
								location_client.getLastLocation().getLatitude(),
								location_client.getLastLocation().getLongitude(),
								Integer.parseInt(getResources().getString(R.string.ti_solici))
						);
					}else{
						co_carrer = CarreraWS.registrarCarrera(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getCo_sesion(), 0.0, 0.0, Integer.parseInt(getResources().getString(R.string.ti_solici)));
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error registrando carrera" , ex);
					co_carrer = -1;
				}
				return co_carrer;
			}
		};

		atask_guardar.execute();
	}

	/**
	 * Sends leg 1 of the trip to the server and, on an OK answer, attaches the leg to the trip and
	 * requests a taxi.
	 */
	private void actualizarCarrera() {
		procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...",
				true, false);

		AsyncTask<SubCarrera, Object, ResponseWS> atask_guardar = new AsyncTask<SubCarrera, Object, ResponseWS>() {
			@Override
			protected void onPostExecute(ResponseWS res) {
				try{
					procesDialog.dismiss();
					// Both 200 and 204 count as success, but only a non-null body whose estado is
					// "OK" goes on; another estado shows the server's mensaje. A null result from
					// doInBackground makes the first read throw, so it ends in the catch with the
					// generic app error.
					if(res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT){
						if (res.getResponse() != null) {
							JSONObject j_res = new JSONObject(""+res.getResponse());
							if (j_res.getString("estado").equals("OK") ){
								Presupuesto presupuesto = new Gson().fromJson(j_res.getString("respuesta"), Presupuesto.class);
								Log.i(TAG, "Se pudo registrar la subcarrera");
								carrera.setSubCarrera(subcarrera);
								pedirTaxiWS();
							}else{
								Toast.makeText(StartMapActivity.this, j_res.getString("mensaje"), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(StartMapActivity.this, R.string.mensaje_error_app, Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(StartMapActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_SHORT).show();
					}
				}catch (Exception ex){
					Toast.makeText(StartMapActivity.this, R.string.mensaje_error_app, Toast.LENGTH_SHORT).show();
					Log.e(TAG, "Error registrando subcarrera",ex);
				}
			}

			@Override
			protected ResponseWS doInBackground(SubCarrera... params) {
				ResponseWS res=null;
				try{
					// Addresses are sent as "street number": street "Av. Lima" with number 123
					// gives "Av. Lima 123", and with no number "Av. Lima " keeps a trailing space.
					// A missing destination sends null coordinates, text and reference. Any
					// exception leaves res null.
					res=CarreraWS.registrarSubCarreraPresupuestoCorpor(
							carrera.getCo_carrer(),
							subcarrera.getOrden(),
							subcarrera.getLatlng_ini().getLatitud(),
							subcarrera.getLatlng_ini().getLongitud(),
							subcarrera.getLatlng_des() != null ? subcarrera.getLatlng_des().getLatitud() : null,
							subcarrera.getLatlng_des() != null ? subcarrera.getLatlng_des().getLongitud() : null,
							subcarrera.getDir_ini() == null ? null : "" + subcarrera.getDir_ini().getAvenida() + " " + (subcarrera.getDir_ini().getNumero() == null ? "" : subcarrera.getDir_ini().getNumero()),
							subcarrera.getDir_des() == null ? null : "" + subcarrera.getDir_des().getAvenida() + " " + (subcarrera.getDir_des().getNumero() == null ? "" : subcarrera.getDir_des().getNumero()),
							subcarrera.getDirfav_ini(),
							subcarrera.getDirfav_des(),
							subcarrera.getDir_ini() == null ? null : subcarrera.getDir_ini().getReferencia(),
							subcarrera.getDir_des() == null ? null : subcarrera.getDir_des().getReferencia(),
							((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getCo_corpor());
				}catch (Exception ex){
					Log.e(TAG,"Error registrando subcarrera",ex);
				}
				return res;
			}
		};
		atask_guardar.execute();
	}

	/**
	 * Asks the server for a taxi for the registered trip; the task parameters are the payment
	 * reason and the payment mode as a string, read back as params[0] and params[1].
	 */
	public void pedirTaxiWS() {
		procesDialog = ProgressDialog.show(this, "",
				"Espere unos segundos...", true, false);

		AsyncTask<String, Integer, ResponseWS> atask_guardar = new AsyncTask<String, Integer, ResponseWS>() {
			protected void onPostExecute(ResponseWS res) {
				Log.i(TAG, "pedirTaxi res : " +res);
				try {
					if (procesDialog != null)
						procesDialog.dismiss();

					if(res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT){
						if (res.getResponse() != null  && !((String)res.getResponse()).isEmpty()){
							JSONObject jo = new JSONObject(""+res.getResponse());
							boolean il_taxsel = jo.getBoolean("il_taxsel");
							// il_taxsel true means a driver is already assigned. The carrera
							// manager's new-trip state is reset, its active count goes up by one,
							// and the driver map opens on a cleared task while this activity
							// finishes. Otherwise the trip is marked with state 2 and passed to
							// TaxisActivity with the server's co_intent, and this screen stays in
							// the back stack.
							if (il_taxsel){
								Log.d(TAG,"Hay taxista un asignado");
								((ApplicationPT) getApplicationContext()).getCarrera_manager().resetCarreraNueva();
								((ApplicationPT) getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(((ApplicationPT) getApplicationContext()).getCarrera_manager().getNumero_carreras_activas()+1);
								Intent intent = new Intent(StartMapActivity.this,MapaTaxistaActivity.class);
								intent.putExtra("co_carrer",carrera.getCo_carrer());
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								}
								startActivity(intent);
								finish();
							}else{
								carrera.setEstado_carrera(2);
								Intent intent = new Intent(StartMapActivity.this,TaxisActivity.class);
								intent.putExtra("carrer", carrera);
								intent.putExtra("co_reinte",jo.getInt("co_intent"));
								intent.putExtra("tipo_pago",1);
								StartMapActivity.this.startActivity(intent);
							}
						} else {
							// A 200 or 204 reply with a null or empty body gets the app error
							// toast; other status codes get the connection error toast. Exceptions
							// are only logged.
							Toast.makeText(StartMapActivity.this, getResources().getString(R.string.mensaje_error_app), Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(StartMapActivity.this, getResources().getString(R.string.mensaje_error_conexion), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error: " + ex);
					ex.printStackTrace();
				}
			}

			@Override
			protected ResponseWS doInBackground(String... params) {
				return CarreraWS.pedirTaxi(
						carrera.getCo_carrer(),
						Integer.valueOf(params[1]), //co_modpag
						null,
						1,
						params[0], //motivo
						null,
						null
				);
			}
		};
		atask_guardar.execute(this.motivo_pago,""+modo_pago);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		if (shouldStart) {
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean result = true;

		if (!toggle.onOptionsItemSelected(item)) {

			switch (item.getItemId()) {
				case R.id.ac_search: {
					Log.i(TAG, "Seleccionado search");
					Intent i1 = new Intent(StartMapActivity.this,
							BuscarActivity.class);
					if (map.getCameraPosition() != null){
						i1.putExtra("posicion", new LatLon(map.getCameraPosition().target.latitude,map.getCameraPosition().target.longitude));
					}
					startActivityForResult(i1, BUSCAR_REQUEST_CODE);
					break;
				}
				case R.id.ac_extras: {
					Log.i(TAG, "Seleccionado extras");
					break;
				}
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}
		return result;
	}

	/**
	 * Takes a View so it can serve as a layout onClick handler. The budget screen opens only when
	 * set_start leaves a non-null start address, and it receives the whole trip.
	 */
	public void presupuestar(View view) {
		set_start();

		if (subcarrera.getDir_ini()!=null){
			Intent intent = new Intent(StartMapActivity.this,PresupuestoMapActivity.class);
			intent.putExtra("carrera", carrera);
			startActivity(intent);
		}else{
			Toast.makeText(this,"Debes seleccionar una direcci\u00f3n valida",Toast.LENGTH_LONG).show();
		}


	}

	/**
	 * Layout onClick handler that opens the search screen near the camera center; the result
	 * returns through onActivityResult.
	 */
	public void buscar(View view) {

		Intent i1 = new Intent(StartMapActivity.this,
				BuscarActivity.class);
		if (map.getCameraPosition() != null){
			i1.putExtra("posicion", new LatLon(map.getCameraPosition().target.latitude,map.getCameraPosition().target.longitude));
		}
		startActivityForResult(i1, BUSCAR_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BUSCAR_REQUEST_CODE) {	// desde buscar
			if (resultCode == RESULT_OK && data.getExtras().containsKey("direccion")) {
				Direccion dir = (Direccion) data.getExtras().getSerializable("direccion");
				block_dir_req = true;
				direccion_actual=dir;
				map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(dir.getLatlon().getLatitud(), dir.getLatlon().getLongitud())));
			}
		}
	}

	/**
	 * Fades the search bar in over 200 ms. It is made visible when the animation starts and gets
	 * the keyboard when it ends; fillAfter is false because the view's visibility already holds
	 * the final state.
	 */
	public void show_search (){
		AlphaAnimation anim=new AlphaAnimation(0,1);
		anim.setDuration(200);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				findViewById(R.id.search_view).setVisibility(View.VISIBLE);
				buscar_txt.requestFocus();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				buscar_txt.requestFocus();
				Util.openKeyboard(StartMapActivity.this, buscar_txt);
				search_open=true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		findViewById(R.id.search_view).startAnimation(anim);
	}

	/**
	 * Fades the search bar out over 200 ms, closing the keyboard first and setting the view to
	 * GONE only at the end so the fade stays visible.
	 */
	public void close_search (View view){
		AlphaAnimation anim=new AlphaAnimation(1,0);
		anim.setDuration(200);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Util.closeKeyboard(StartMapActivity.this,buscar_txt);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.search_view).setVisibility(View.GONE);
				search_open=false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		findViewById(R.id.search_view).startAnimation(anim);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.i(TAG, "LocationListener - conectado");
		if (!has_started) {
			has_started = true;

			Location loc = location_client.getLastLocation();
			LatLon ultima_locacion = carrera.getSubCarrera(1).getLatlng_ini();

			if (loc != null && ultima_locacion == null) {// UBICACION DE GPS
				LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
				map.animateCamera(CameraUpdateFactory.newLatLng(pos));
			} else if (ultima_locacion != null) { // UBICACION DE INICIO YA REGISTRADA
				LatLng pos = new LatLng(ultima_locacion.getLatitud(),
						ultima_locacion.getLongitud());
				map.animateCamera(CameraUpdateFactory.newLatLng(pos));
			}
		}

	}

	@Override
	public void onDisconnected() {
		Log.i(TAG, "LocationListener - desconectado");
	}

	@Override
	public void onConnectionFailed(ConnectionResult cr) {
		Log.i(TAG, "LocationListener - la conexion fallo");
	}

	/**
	 * Steps 1 to 3 move the highlight circle and caption, and each tap on the dark background
	 * calls the next step. Step 4, or any other number, closes the tutorial. Step 2 places the
	 * circle from the star's position relative to the root, minus its height and 18 dp; step 3
	 * uses the search field's left edge minus 8 dp.
	 */
	public void pintarTutorial(int orden) {

		StandOutView s_v = (StandOutView) findViewById(R.id.tutorial_marker);
		TextView tutorial_txt = (TextView) findViewById(R.id.tutorial_txt);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				tutorial_txt.getLayoutParams());
		params.leftMargin = Util.dpToPx(32);
		params.rightMargin = Util.dpToPx(32);

		switch (orden) {
			case 1:
				s_v.setCircle_bottom(0);
				s_v.setCircle_top(Util.dpToPx(1));
				s_v.setCircle_left(0);
				s_v.setCircle_right(Util.dpToPx(1));
				s_v.setCircle_radius(Util.dpToPx(32));
				s_v.invalidate();

				tutorial_txt.setText("Puedes acceder a la configuracion avanzada para agregar el destino de tu carrera, cambiar tu tipo de pago o programar carreras");
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				tutorial_txt.setLayoutParams(params);
				tutorial_background.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pintarTutorial(2);
					}
				});

				break;

			case 2:
				s_v.setCircle_bottom(0);
				s_v.setCircle_top(getRelativeTop(findViewById(R.id.guardar_favorita_img))
						- findViewById(R.id.guardar_favorita_img).getHeight()
						- Util.dpToPx(18));
				s_v.setCircle_left(getRelativeLeft(findViewById(R.id.guardar_favorita_img))
						- Util.dpToPx(18));
				s_v.setCircle_right(0);
				s_v.setCircle_radius(Util.dpToPx(32));
				s_v.invalidate();

				tutorial_txt.setText("Puedes guardar tu direccion presionando en la estrella");
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.topMargin = Util.dpToPx(32);
				tutorial_txt.setLayoutParams(params);
				tutorial_background.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pintarTutorial(3);

					}
				});

				break;
			case 3:
				s_v.setCircle_bottom(0);
				s_v.setCircle_top(1);
				s_v.setCircle_left(getRelativeLeft(findViewById(R.id.busqueda_txt))
						- Util.dpToPx(8));
				s_v.setCircle_right(0);
				s_v.setCircle_radius(Util.dpToPx(32));
				s_v.invalidate();

				tutorial_txt
						.setText("Puedes buscar tu direcci\u00f3n escribi\u00e9ndola en la barra superior");
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				tutorial_txt.setLayoutParams(params);
				tutorial_background.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pintarTutorial(4);
					}
				});
				break;

			default:
				cerrarTutorial(null);
				break;
		}
	}

	/**
	 * Adds each ancestor's left offset until the parent is the root view, giving an x relative to
	 * the root. Example: left 10 inside a parent at left 20 whose parent is the root gives 30.
	 */
	private int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft()
					+ getRelativeLeft((View) myView.getParent());
	}

	/**
	 * Same walk as getRelativeLeft, summing top offsets to get a y relative to the root view.
	 */
	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop()
					+ getRelativeTop((View) myView.getParent());
	}

	/**
	 * Shows the overlay before step 1 so the first caption and circle are drawn on top of the map.
	 */
	public void empezarTutorial() {
		((RelativeLayout) findViewById(R.id.tutorial_background))
				.setVisibility(View.VISIBLE);
		pintarTutorial(1);
	}

	/**
	 * The icon id is taken from the favorite's own id when it is positive, and otherwise from the
	 * directory entry for its address type. When neither gives an id, or no bitmap exists for it,
	 * the default marker drawable is used. The marker is registered for click lookup before its
	 * label is added.
	 */
	private void pintarMarkerDireccionFavorita(DireccionFavorita dirfav){
		int arcadj_direccion=0;
		if (dirfav.getId_arcadj()>0){
			arcadj_direccion=dirfav.getId_arcadj();
		}else{
			Directorio directorio=((ApplicationPT)getApplicationContext()).getSesion_manager().getDirectorio(dirfav.getTipo_direccion());
			if (directorio != null) {
				arcadj_direccion=directorio.getId_arcadj();
			}
		}

		Bitmap bm=null;
		if (arcadj_direccion>0){
			bm=((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(arcadj_direccion);
		}

		Log.i(TAG, "Se va a pintar con el arcadj: " + arcadj_direccion);

		MarkerOptions options = new MarkerOptions().position(new LatLng(
				dirfav.getLatitud(), dirfav.getLongitud()));
		if(bm==null){
			bm=((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(),R.drawable.marker_default);
		}
		MarkerOptions dirfav_mo=options.icon(BitmapDescriptorFactory
				.fromBitmap(bm));
		Marker m=map.addMarker(dirfav_mo);
		m_marker_favoritos.put(m,dirfav);
		pintarLabelDireccionFavorita(dirfav);
	}

	/**
	 * Renders the name as black anti-aliased 16 px text wrapped to 120 px and centred, into a
	 * bitmap sized to the layout. Anchor (0.5, 0) puts the bitmap's top middle on the point, so
	 * the label hangs below the icon, which uses the default bottom-middle anchor.
	 */
	private void pintarLabelDireccionFavorita(DireccionFavorita dirfav){ //TEXT AROUND MARKER
		TextPaint pt=new TextPaint();
		pt.setColor(Color.BLACK);
		pt.setTextSize(16);
		pt.setAntiAlias(true);
		StaticLayout sl=new StaticLayout(dirfav.getNombre(),pt,120, Layout.Alignment.ALIGN_CENTER,1.0F,0.0F,false);
		int width=sl.getWidth(),height=sl.getHeight();
		Bitmap bmp=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bmp);
		sl.draw(canvas);

		MarkerOptions dirfav_mo_label=new MarkerOptions()
				.anchor(0.5F, 0.0F)
				.snippet("label")
				.position(new LatLng(dirfav.getLatitud(), dirfav.getLongitud()))
				.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		Marker m_label=map.addMarker(dirfav_mo_label);
		l_labels_favoritos.add(m_label);

	}
	/**
	 * Clickability and visibility change together, so a hidden button cannot be triggered.
	 */
	public void show_pidetaxi_button(boolean show) {
		// boton subida
		subida_btn.setClickable(show);
		if (show) {
			subida_btn.setVisibility(View.VISIBLE);
		} else {
			subida_btn.setVisibility(View.GONE);
		}
	}

	/**
	 * One reverse lookup per instance. active becomes false on abort, so a reply arriving after
	 * cancellation does not overwrite the address; finish records that a reply or error was
	 * handled.
	 */
	private class ProcesadorDireccion {
		LatLng ll;
		JsonVolleyRequest request;
		boolean active = true;
		boolean finish = false;

		/**
		 * The Volley queue is created on first use. Later calls cancel every pending request in it
		 * (the filter accepts all), so only the newest lookup can deliver. The query asks for at
		 * most one address within 100 m of ll.
		 */
		public void doReverseGeolocation() {
			if (geocod_req_queue == null) {
				geocod_req_queue = Volley
						.newRequestQueue(getApplicationContext());
			} else {
				geocod_req_queue.cancelAll(new RequestQueue.RequestFilter() {
					@Override
					public boolean apply(Request<?> request) {
						return true;
					}
				});
			}

			request = new JsonVolleyRequest(
					"https://reverse.geocoder.cit.api.here.com/6.2/reversegeocode.json"
							+ "?app_id="
							+ getResources().getString(
							R.string.here_maps_app_id)
							+ "&app_code="
							+ getResources().getString(
							R.string.here_maps_app_code) + "&gen=8"
							+ "&prox=" + ll.latitude + "," + ll.longitude
							+ ",100" + "&mode=retrieveAddresses"
							+ "&maxresults=1"
							+ "&locationattributes=ar,-mr,-mv,-dt,-sd,-ad,-ai,-li,-in", Request.Method.GET,
					Request.Priority.IMMEDIATE, StartMapActivity.this, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {
							// Ignored while pressed or after abort. It reads
							// Response.View[0].Result[0].Location.Address. Street, City and
							// HouseNumber fill the address, while a result without Street gives an
							// address holding only coordinates, which hecho later rejects. A
							// non-numeric house number such as "12B" throws in parseInt; the
							// street already set is kept and the number stays empty. With no
							// results, the address stays null and the not-found message shows.
							Log.d(TAG ,"onResponse procesardireccion: ["+(!is_map_pressed && active)+"]");
							if (!is_map_pressed && active) {
								try{
									direccion_actual = null;
									if (json != null) {
										if (json.has("Response") &&
												json.getJSONObject("Response").has("View") &&
												json.getJSONObject("Response").getJSONArray("View").length() > 0 &&
												json.getJSONObject("Response").getJSONArray("View").getJSONObject(0).getJSONArray("Result").length() > 0
												) { //SE ENCONTRO RESULTADOS
											show_pidetaxi_button(true);
											JSONObject j_dir = json.getJSONObject("Response").getJSONArray("View").getJSONObject(0).getJSONArray("Result").getJSONObject(0);
											Log.d("ProcesarDirecciones", "Result != null: " + j_dir.toString());
											JSONObject j_addr = j_dir.getJSONObject("Location").getJSONObject("Address");
											if (j_addr.has("Street")) {
												direccion_actual = new Direccion();
												direccion_actual.setAvenida(j_addr.getString("Street"));
												direccion_actual.setLatlon(new LatLon(ll.latitude,ll.longitude));
												if (j_addr.has("City")) {
													direccion_actual.setDistrito(j_addr.getString("City"));
												}

												if (j_addr.has("HouseNumber")) {
													direccion_actual.setNumero(Integer.parseInt(j_addr.getString("HouseNumber")));
												}
											}else{
												direccion_actual = new Direccion();
												direccion_actual.setLatlon(new LatLon(ll.latitude,ll.longitude));
											}
										} else { // no hay resultados de direccion
											Log.e("StartMapActivity","NO hay respuesta de direccion");
										}
									} else {
										Log.e("StartMapActivity","Error al traer direccion, posiblemente abortado");
									}
								}catch(Exception ex){
									Log.e("StartMapActivity", "Error procesando direcciones",ex);
								}
								finish = true;
								pintar_direccion();
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG,"onErrorResponse procesardireccion: ["+(!is_map_pressed && active)+"]");
					Log.e("StartMapActivity", "Error raised por volley",error);
					if (!is_map_pressed && active) {
						direccion_actual = null;
						finish = true;
						pintar_direccion();
					}
				}
			});

			// 0 no vuelve a intentar
			request.setRetryPolicy(new DefaultRetryPolicy(
					5000, 0, 1.0f));
			// The 5000 ms timeout with zero retries means a slow lookup fails after about five
			// seconds and goes to the error listener.
			geocod_req_queue.add(request);
		}

		/**
		 * Does nothing until doReverseGeolocation has built the request; after that it cancels the
		 * request and ignores any late reply.
		 */
		public void abort() {
			if (request != null) {
				request.cancel();
				active = false;
			}
		}
	}

	/**
	 * The values are passed to the task in this order: user code, name, latitude, longitude, type.
	 * doInBackground parses each back from its string form.
	 */
	private void registrarDireccionFavorita(String nombre,int tipo_dirfav, double fav_latitu, double fav_longitu) {
		procesDialog = ProgressDialog.show(this, null,"Guardando direcci\u00f3n favorita", true, false);

		AsyncTask<Object, Object, DireccionFavorita> atask_guardar = new AsyncTask<Object, Object, DireccionFavorita>() {
			@Override
			protected void onPostExecute(DireccionFavorita result) {
				procesDialog.dismiss();
				// The new favorite joins the session list, becomes the current address's favorite
				// and is drawn. Repainting then hides the number field and the save star.
				if (result != null) {
					Log.i("StartMapActivity", "Se pudo guardar direccion favorita");
					((ApplicationPT) getApplicationContext()).getSesion_manager().getL_direcciones_favoritas().add(result);
					Toast.makeText(getApplicationContext(),"Se guard\u00f3 la direcci\u00f3n favorita",Toast.LENGTH_LONG).show();
					direccion_actual.setFavorita(result);
					cargarMarkersDirecciones();
					pintar_direccion();
				} else {
					Log.e("StartMapActivity","No se ha podido guardar la direccion ");
					Toast toast = Toast.makeText(getApplicationContext(),R.string.mensaje_error_conexion, Toast.LENGTH_LONG);
					toast.show();
				}
			}

			@Override
			protected DireccionFavorita doInBackground(Object... params) {
				DireccionFavorita res = null;
				int co_usuari = Integer.parseInt("" + params[0]);
				// Summary is "street, number", for example "Av. Lima, 123"; it is just "Av. Lima"
				// with no number and empty when there is no current address. The reference is sent
				// as null.
				String direccion_resumen = "";
				String referencia = null;
				if (direccion_actual != null) {
					direccion_resumen =  ((direccion_actual.getAvenida() != null) ? direccion_actual.getAvenida() : "") + ((direccion_actual.getNumero() != null) ? ", " + direccion_actual.getNumero() : "");
				}
				String direccion_nombre = "" + params[1];
				double latitud = Double.parseDouble("" + params[2]), longitud = Double.parseDouble("" + params[3]);
				int tipo_dirfav = Integer.parseInt("" + params[4]);
				try {
					res = DireccionWS.registrarDireccion(co_usuari, direccion_resumen,direccion_nombre, latitud, longitud, tipo_dirfav, referencia);
				} catch (Exception ex) {
					Log.e("StartMapActivity", "No se ha podido actualizar la carrera", ex);
				}
				return res;
			}
		};
		atask_guardar.execute(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(),nombre,fav_latitu,fav_longitu,tipo_dirfav);
	}

	/**
	 * The first run is immediate and then every 10,000 ms; a second call while a timer exists does
	 * nothing, so polls do not double up.
	 */
	private void iniciarTimerTaxis(){
		Log.i(TAG, "Iniciando servicio de obtencion de taxistas");
		if (timer_taxis==null){

			timer_taxis=new Timer();
			timer_taxis.schedule(getNewTimerTaxis(), 0, 10000);
		}else{
			Log.i(TAG, "No se inicio el servicio porque ya ahi un timer corriendo");
		}

	}

	/**
	 * The timer thread posts to the main thread because map calls must run there. The search
	 * radius is 1000 m or the distance from the center to the visible southwest corner, whichever
	 * is larger, for example 2345.6 m rounds to 2346. Taxis are then fetched around the camera
	 * center.
	 */
	private TimerTask getNewTimerTaxis(){
		return new TimerTask(){
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Corriendo servicio de obtencion de taxistas - "+map.getCameraPosition().target.toString());

						Integer radio_obtener = 1000;
						try {
							Projection projection = map.getProjection();
							VisibleRegion vr = projection.getVisibleRegion();

							Location far_loc = new Location("far");
							far_loc.setLatitude(vr.latLngBounds.southwest.latitude);
							far_loc.setLongitude(vr.latLngBounds.southwest.longitude);
							Location cen_loc = new Location("center");
							cen_loc.setLatitude(map.getCameraPosition().target.latitude);
							cen_loc.setLongitude(map.getCameraPosition().target.longitude);
							if (cen_loc.distanceTo(far_loc) > radio_obtener) {
								radio_obtener = Math.round(cen_loc.distanceTo(far_loc));
							}
						} catch (Exception ex) {
							Log.e(TAG,"Error: no se pudo obtener la distancia: "+ex);
							ex.printStackTrace();
						}

						new AsyncTask<Object,Integer,ResponseWS>(){
							protected void onPostExecute(ResponseWS result) {
								try{
									// Does a mark-and-sweep over taxi markers: all are marked
									// stale, each returned driver is added or moved and re-iconed
									// by state (1 available, otherwise busy), and stale ones are
									// removed. Example: markers {5, 7} and a reply {7, 9} move 7,
									// add 9 and remove 5. A null body removes all taxi markers.
									if(result.getResponse_code() == HttpURLConnection.HTTP_OK || result.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT){
										if (result.getResponse() != null){
											resetEstadoMarker();
											@SuppressWarnings("unchecked")
											List<PosicionTaxista> l_postax=(List<PosicionTaxista>) result.getResponse();
											for (PosicionTaxista taxi : l_postax){
												Log.i(TAG,"taxi - co_taxista: "+taxi.getCo_taxist());
												if (!m_markers_taxis.containsKey(taxi.getCo_taxist())){
													Log.i("ProcesarMitaxiWs", "agregando : "+taxi.getCo_taxist());

													CustomMarker m;
													if (taxi.getCo_estado()==1){
														m=new CustomMarker(map.addMarker(new MarkerOptions().position(new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon())).icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT) getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_disponible)))));
													}else{
														m=new CustomMarker(map.addMarker(new MarkerOptions().position(new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon())).icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT) getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_ocupado)))));
													}
													m.actualizarPosicion(map, new LatLng(
															taxi.getGr_ubilat(),
															taxi.getGr_ubilon()
													), false);
													m.setActualizado(true);
													m_markers_taxis.put(taxi.getCo_taxist(), m);
												}else{
													CustomMarker m=m_markers_taxis.get(taxi.getCo_taxist());
													m.actualizarPosicion(map, new LatLng(
															taxi.getGr_ubilat(),
															taxi.getGr_ubilon()
													), false);
													if (taxi.getCo_estado()==1){
														m.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT) getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_disponible)));
													}else{
														m.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT) getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_ocupado)));													}
													m.setActualizado(true);
												}
											}

											Log.i("ProcesarMitaxiWs", "taxi_markers_size: "+m_markers_taxis.size());
											Iterator<Map.Entry<Integer, CustomMarker>> it = m_markers_taxis.entrySet().iterator();
											while(it.hasNext()){
												Map.Entry<Integer, CustomMarker> entry=it.next();
												if (!entry.getValue().isActualizado()){
													Log.i("ProcesarMitaxiWs", "removiendo: "+String.valueOf(entry.getKey()));
													entry.getValue().getMarker().remove();
													m_markers_taxis.remove(entry.getKey());
												}
											}

										}else{
											eliminarMarkersTaxista();
										}
									}else{
										Log.e(TAG, "Error al llamar WS: "+result.getResponse_code());
									}
								}catch (Exception ex){
									Log.e(TAG, "Error en el timer: "+ex);
									ex.printStackTrace();
								}

							}

							@Override
							protected ResponseWS doInBackground(Object... params) {
								return TaxisWS.obtenerTaxis((Double)params[0], (Double)params[1], (Integer)params[2]);
							}
						}.execute(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, radio_obtener);
					}
				});
			}

		};
	}

	/**
	 * Removes every taxi marker from the map and empties the map; the final clear also catches
	 * entries the weakly consistent iterator may have missed.
	 */
	private void eliminarMarkersTaxista(){
		Iterator<Map.Entry<Integer, CustomMarker>> it = m_markers_taxis.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, CustomMarker> entry=it.next();
			entry.getValue().getMarker().remove();
			m_markers_taxis.remove(entry.getKey());
		}
		m_markers_taxis.clear();
	}

	/**
	 * Flags every taxi marker as not updated, so only those confirmed by the current reply survive
	 * the sweep.
	 */
	private void resetEstadoMarker(){
		Set<Map.Entry<Integer, CustomMarker>> mapSet = m_markers_taxis.entrySet();
		Iterator<Map.Entry<Integer, CustomMarker>> iterator = mapSet.iterator();
		while(iterator.hasNext()){
			Map.Entry<Integer, CustomMarker> mientry = iterator.next();
			mientry.getValue().setActualizado(false);
		}
	}

	@Override
	public void cerrarMenu() {
		drawerLayout.closeDrawers();
	}

	/**
	 * Takes a View so it can serve as a layout onClick handler, and it is also called with null by
	 * the last tutorial step. INVISIBLE hides the overlay but keeps its layout space.
	 */
	public void cerrarTutorial(View view) {
		((RelativeLayout) findViewById(R.id.tutorial_background))
				.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {

		Intent intent = new Intent(this,ExitActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
