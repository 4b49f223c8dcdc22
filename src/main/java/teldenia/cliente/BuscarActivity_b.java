/*
 * Hosts a two-page search screen where the user picks an origin or a destination point, and
 * returns the choice to the calling activity. onCreate reads the position and type extras. If the
 * session is authenticated, it builds a pager: the first page is always a BuscarFragment, and the
 * second is the favorites list for an origin or an EndMapFragment for a destination. Otherwise it
 * sends the user back to the launcher. Row clicks reach itemSeleccionado, which turns the row's
 * tag into a result and finishes with RESULT_OK, while back and home finish with RESULT_CANCELED.
 * The tipo field set in onCreate then decides the pages, the menu items and the shape of the
 * result.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

import teldenia.cliente.adapter.CustomPagerAdapter;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.SubCarrera;
import teldenia.cliente.util.TouchableWrapper;

public class BuscarActivity_b extends ActionBarActivity implements
		TouchableWrapper.MapTouchInterface {
	private static final String TAG = "BuscarActivity";
	/**
	 * Extra keys read from the caller's intent and passed unchanged to BuscarFragment in its
	 * arguments bundle.
	 */
	public static final String PARAM_POSICION = "posicion";
	public static final String PARAM_TIPO = "tipo";

	/**
	 * Only a RESULT_OK coming back under this request code is forwarded to the map page in
	 * onActivityResult.
	 */
	public static final int EDITAR_REQUEST_CODE = 103;

	/**
	 * Any other tipo, including the default 0 when the extra is missing, leaves the pager with
	 * only the search page and no result branch in itemSeleccionado.
	 */
	public static final int TIPO_ORIGEN = 1;
	public static final int TIPO_DESTINO = 2;

	private ViewPager pager_fragments;
	private CustomPagerAdapter adapter_fragments;
	/**
	 * Kept from onCreateOptionsMenu so onOptionsItemSelected can toggle item visibility later.
	 */
	private Menu menu;
	private ProgressDialog procesDialog;

	/**
	 * Stays null when the caller sends no position, and is then passed on to BuscarFragment as
	 * null.
	 */
	private LatLon posicion_actual;
	private int tipo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.buscar_contenedor);

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(PARAM_POSICION)) {
				posicion_actual = (LatLon) getIntent().getExtras().getSerializable(
						PARAM_POSICION);
				Log.d(TAG, "Hay posicion actual");
			}
			if (getIntent().getExtras().containsKey(PARAM_TIPO)) {
				tipo = getIntent().getExtras().getInt(PARAM_TIPO);
				Log.d(TAG, "Se configurara para le tipo: " + tipo);
			}
		}

		ApplicationPT app = (ApplicationPT) getApplicationContext();
		// Every page and the toolbar are built only for an authenticated session.
		if (app.getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA) {
			/*configuro la toolbar */

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			pager_fragments = (ViewPager) findViewById(R.id.pager_fragments);
			// The second tab title follows tipo: "Favoritas" for an origin, "Mapa" for anything
			// else.
			adapter_fragments = new CustomPagerAdapter(getSupportFragmentManager(), new String[]{"Buscar", tipo == TIPO_ORIGEN ? "Favoritas" : "Mapa"});
			Fragment buscarfragment = new BuscarFragment();
			Bundle bundle = new Bundle();
			bundle.putInt(PARAM_TIPO, tipo);
			bundle.putSerializable(PARAM_POSICION, posicion_actual);
			buscarfragment.setArguments(bundle);
			buscarfragment.setRetainInstance(true);
			adapter_fragments.addFragment(buscarfragment);
			// The second page is added only for TIPO_ORIGEN or TIPO_DESTINO, so index 1 exists
			// only in those two modes.
			if (tipo == TIPO_ORIGEN) {
				adapter_fragments.addFragment(new BuscarFavoritasFragment());
			} else if (tipo == TIPO_DESTINO) {
				Fragment endmapfragment = new EndMapFragment();
				Bundle extras = new Bundle();
				extras.putInt("nu_orden", 1);
				endmapfragment.setArguments(extras);
				endmapfragment.setRetainInstance(true);
				adapter_fragments.addFragment(endmapfragment);
			}
			
			pager_fragments.setAdapter(adapter_fragments);
			pager_fragments.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Page 0 is always the BuscarFragment, so moving to any other page can safely
					// cast item 0 to close its keyboard.
					if (adapter_fragments.getItem(position) instanceof BuscarFragment) {
						((BuscarFragment) adapter_fragments.getItem(position))
								.mostrarTeclado();

					} else {
						((BuscarFragment) adapter_fragments.getItem(0))
								.cerrarTeclado();
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

		}
		else {
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			// CLEAR_TOP with NEW_TASK, plus CLEAR_TASK where the API level provides it (Honeycomb
			// and later), makes the launcher start with this screen removed from the back stack.
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		}

	}

	
	@Override
	public void onMapTouch(MotionEvent event) {
		 // Only destination mode puts an EndMapFragment at index 1, so touches are forwarded just
		 // in that mode.
		 if(adapter_fragments.getItem(1)!=null && adapter_fragments.getItem(1) instanceof EndMapFragment) {
			 Log.d(TAG,"Se llamara al ontouch del fragment");
			 ((EndMapFragment)adapter_fragments.getItem(1)).onMapTouch(event);
		 }
		
	}

	
	/**
	 * Click handler for result rows, which takes the clicked View. The tag is either a JSONObject
	 * or a DireccionFavorita, and tags of any other type are ignored.
	 */
	public void itemSeleccionado(View view) {
		Log.d(TAG, "onItemSelected");
		try {
			if (view.getTag() instanceof JSONObject) {
				JSONObject pressed = ((JSONObject) view.getTag());
				if (tipo == TIPO_ORIGEN) {
					Intent returnIntent = new Intent();
					// Three JSON row shapes are recognised: "nombre" with top-level
					// latitud/longitud; "name" with a nested location object holding lat, lng and
					// an optional address; and "formatted_address" with top-level lat/lng. For
					// example, {"name":"X","location":{"lat":1.5,"lng":2.5}} yields only a latlon
					// of (1.5, 2.5).
					if (pressed.has("nombre")) {
						returnIntent.putExtra("latlon", new LatLon(Double.valueOf(pressed.getDouble("latitud")),
								Double.valueOf(pressed.getDouble("longitud"))));
					} else if (pressed.has("name")) {
						if (pressed.getJSONObject("location").has("address")) {
							returnIntent.putExtra("nombre",
									pressed.getString("name"));
							
							Direccion dir= new Direccion();
							dir.setAvenida(pressed.getJSONObject("location").getString("address"));
							returnIntent.putExtra("direccion",dir);
						}
						returnIntent.putExtra("latlon", new LatLon(Double
								.valueOf(pressed.getJSONObject("location")
										.getDouble("lat")), Double
								.valueOf(pressed.getJSONObject("location")
										.getDouble("lng"))));
					} else if (pressed.has("formatted_address")) {
						returnIntent
								.putExtra(
										"latlon",
										new LatLon(Double.valueOf(pressed
												.getDouble("lat")), Double
												.valueOf(pressed
														.getDouble("lng"))));
					}

					// If no recognised key is present, the activity still finishes with RESULT_OK
					// and an empty intent.
					terminoSeleccionExitosa(returnIntent);
				} else if (tipo == TIPO_DESTINO) {

					// A destination is built into a SubCarrera created from obtenerSubCarrera.
					// Each branch clears the favorite code, because the point came from a search
					// result rather than a saved favorite.
					SubCarrera subcarrera = new SubCarrera(obtenerSubCarrera());

					if (pressed.has("nombre")) {
						subcarrera.setDirfav_des(null);
						subcarrera.setLatlng_des(new LatLon(Double.valueOf(pressed.getDouble("latitud")),
												Double.valueOf(pressed.getDouble("longitud"))));
						Direccion dir= new Direccion();
						dir.setAvenida(pressed.getString("nombre"));
						subcarrera.setDir_des(dir);
					} else if (pressed.has("name")) {
						subcarrera.setDirfav_des(null);
						subcarrera.setLatlng_des(new LatLon(Double
								.valueOf(pressed.getJSONObject("location").getDouble("lat")),
								Double.valueOf(pressed
										.getJSONObject("location").getDouble(
												"lng"))));
						if (pressed.getJSONObject("location")
								.has("address")) {
							Direccion dir= new Direccion();
							dir.setAvenida(pressed.getJSONObject("location").getString("address"));
							subcarrera.setDir_des(dir);

						}
					} else if (pressed.has("formatted_address")) {
						subcarrera.setDirfav_des(null);
						subcarrera.setLatlng_des(new LatLon(Double.valueOf(pressed.getDouble("lat")),
												Double.valueOf(pressed.getDouble("lng"))));
						Direccion dir= new Direccion();
						dir.setAvenida(pressed.getString("formatted_address"));
						subcarrera.setDir_des(dir);
					}

					seleccionDestinoExitoso(subcarrera);
				}

			}
			else if (view.getTag() instanceof DireccionFavorita) {
				DireccionFavorita df = (DireccionFavorita) view.getTag();
				// An origin favorite returns latlon, nombre, direccion and co_dirfav, so the
				// caller can tell a saved address from a searched one.
				if (tipo == TIPO_ORIGEN) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("latlon", new LatLon(Double.valueOf(df.getLatitud()),
							Double.valueOf(df.getLongitud())));
					returnIntent.putExtra("nombre", df.getNombre());
					
					Direccion dir= new Direccion();
					dir.setAvenida(df.getDireccion());
					
					returnIntent.putExtra("direccion", dir);
					returnIntent.putExtra("co_dirfav", df.getCodigo());
					terminoSeleccionExitosa(returnIntent);
				}
				else if (tipo == TIPO_DESTINO) {
					SubCarrera subcarrera = new SubCarrera(obtenerSubCarrera());
					subcarrera.setLatlng_des(new LatLon(Double.valueOf(df.getLatitud()),
								Double.valueOf(df.getLongitud())));
					Direccion dir= new Direccion();
					dir.setAvenida(df.getDireccion());
					subcarrera.setDir_des(dir);
					// Unlike the JSON branches, a favorite destination keeps its code in the
					// favorite field.
					subcarrera.setDirfav_des(df.getCodigo());
					seleccionDestinoExitoso(subcarrera);
				}
			}
		} catch (Exception ex) {
			// Any JSON lookup failure, such as a missing lat key, is only printed, and the screen
			// stays open without a result.
			ex.printStackTrace();
		}
	}

	
	/**
	 * Returns null in this class.
	 */
	public SubCarrera obtenerSubCarrera() {
		Log.i(TAG,"Obteniendo subcarrera");
		return null;
	}

	
	/**
	 * Ignores the given SubCarrera and finishes with RESULT_OK and a null data intent.
	 */
	public void seleccionDestinoExitoso(SubCarrera sub) {
		terminoSeleccionExitosa(null);
	}

	
	/**
	 * Shared exit for every successful selection: it sets the result before finishing so the
	 * caller receives it.
	 */
	public void terminoSeleccionExitosa(Intent data) {
		setResult(RESULT_OK, data);
		finish();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode);

		if (requestCode == EDITAR_REQUEST_CODE) {
			Log.d(TAG, "vino del EDITAR_REQUEST_CODE");
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "EDITAR_REQUEST_CODE OK");
				// The edited address arrives in the "direccion" extra and is pushed into the map
				// page, which exists only in destination mode.
				if (adapter_fragments.getItem(1) != null
						&& adapter_fragments.getItem(1) instanceof EndMapFragment) {
					((EndMapFragment) adapter_fragments.getItem(1))
							.actualizar_direccion((Direccion) data
									.getSerializableExtra("direccion"));
				}
			}
		}

	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_buscar, menu);
		// Hides the menu button whose page is not in the pager for this tipo.
		if (tipo == TIPO_ORIGEN) {
			menu.findItem(R.id.action_mapa).setVisible(false);
		} else if (tipo == TIPO_DESTINO) {
			menu.findItem(R.id.action_favoritas).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "OnStar()");
		ApplicationPT app = (ApplicationPT) getApplicationContext();
		// Registers with the application's gcm manager on every start, including restarts.
		app.getGcm_manager().registrarActivity(this);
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

	}

	
	@Override
	protected void onStop() {
		Log.i(TAG, "onstop: ");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "OnRestart()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");
	}

	
	/**
	 * Does not call super; every back path, including home and close_search, reports
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Has a View parameter so it can serve as a layout click handler, and it behaves exactly like
	 * back.
	 */
	public void close_search(View view){
		onBackPressed();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Each page button jumps to its page without animation, hides itself and shows the button
		// for the other page. The stored menu must already exist, so these cases rely on
		// onCreateOptionsMenu having run.
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			break;
		}
		case R.id.action_buscar: {
			pager_fragments.setCurrentItem(0, false);
			menu.findItem(R.id.action_buscar).setVisible(false);
			if (tipo == TIPO_ORIGEN) {
				menu.findItem(R.id.action_favoritas).setVisible(true);
			} else if (tipo == TIPO_DESTINO) {
				menu.findItem(R.id.action_mapa).setVisible(true);
			}
			break;
		}
		case R.id.action_favoritas: {
			pager_fragments.setCurrentItem(1, false);
			menu.findItem(R.id.action_favoritas).setVisible(false);
			menu.findItem(R.id.action_buscar).setVisible(true);
			break;
		}
		case R.id.action_mapa: {
			pager_fragments.setCurrentItem(1, false);
			menu.findItem(R.id.action_mapa).setVisible(false);
			menu.findItem(R.id.action_buscar).setVisible(true);
			break;
		}
		default: {
			res = super.onOptionsItemSelected(item);
			break;
		}
		}
		return res;
	}

}
