/*
 * A search screen that shows nearby places in origin mode or saved favorite addresses in
 * destination mode, and on a keyboard search runs two background queries at once: a local places
 * service and a Google address lookup. get_code_local and get_code_google work as completion
 * flags, where null means pending. Each query's callback calls terminoRequest, which renders only
 * once both flags are set. It merges Foursquare items, sectors and Google addresses into one list.
 * It also downloads Foursquare category icons that are not yet cached and refreshes the list as
 * each one is saved.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import teldenia.cliente.adapter.SearchResultArrayAdapter;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.DireccionWS;
import teldenia.cliente.ws.ExternoWS;

public class BuscarFragment extends Fragment {
	private final static String TAG = "BuscarFragment";

	/**
	 * Stored as the retry button's tag so reintentar knows whether to repeat the nearby search or
	 * the text search.
	 */
	private final static int TIPO_FALLO_CERCANOS = 10;
	private final static int TIPO_FALLO_BUSQUEDA = 11;
	/**
	 * Values expected in the "tipo" argument.
	 */
	public static final int TIPO_ORIGEN = 1;
	public static final int TIPO_DESTINO = 2;

	private int tipo;
	private View principal_view;
	private ListView busqueda_lv;
	private EditText busqueda_txt;
	private View titulo_resultado_layout;
	private View titulo_favoritas_layout;
	private TextView resultado_lbl;
	/**
	 * Filled by the query callbacks; each stays null when its source returned no items, and
	 * terminoRequest skips null arrays.
	 */
	private JSONObject[] array_res_sectores;
	private JSONObject[] array_res_foursquare;
	private JSONObject[] array_res_google;
	private List<JSONObject> l_res;
	private SearchResultArrayAdapter adapter;
	/**
	 * Hold the HTTP code of each finished query; null means that query has not answered yet.
	 */
	private Integer get_code_google;
	private Integer get_code_local;
	private ProgressDialog procesDialog;
	private LatLon posicion_actual;
	/**
	 * Maps a category id to its icon URL so each missing category icon is downloaded once per
	 * render.
	 */
	private Map<String, String> urls_imagen_downloads;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Log.i(TAG, "oncreate()");
		// tipo is read only when "posicion" is present, so without a position both tipo and
		// posicion_actual keep their defaults.
		if (getArguments() != null && getArguments().containsKey("posicion")) {
			posicion_actual = (LatLon) getArguments().getSerializable(
					"posicion");
			tipo = getArguments().getInt("tipo");
			Log.d(TAG,"Hay posicion actual");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		principal_view = inflater.inflate(R.layout.buscar, container, false);

		titulo_resultado_layout = principal_view
				.findViewById(R.id.titulo_resultado_layout);
		titulo_favoritas_layout = principal_view
				.findViewById(R.id.titulo_favoritas_layout);

		busqueda_lv = (ListView) principal_view.findViewById(R.id.busqueda_lv);
		resultado_lbl = (TextView) principal_view
				.findViewById(R.id.resultado_lbl);
		busqueda_txt = (EditText) principal_view
				.findViewById(R.id.busqueda_txt);
		busqueda_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					buscar();
					handled = true;
				}
				return handled;
			}
		});
		principal_view.findViewById(R.id.reintentar_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						reintentar(v);
					}
				});

		// tipo comes from the arguments; with 0 neither branch runs.
		if (tipo == TIPO_ORIGEN) {
			buscarCercanos();
		} else if (tipo == TIPO_DESTINO) {
			resetIndicadoresBusqueda();
			pintarDirFav();
		}

		return principal_view;
	}

	/**
	 * Only the local service is queried for nearby places; there is no Google query here.
	 */
	private void buscarCercanos() {
		resetIndicadoresBusqueda();
		// Presetting the Google flag to 200 lets terminoRequest render as soon as the local query
		// returns, instead of waiting for a Google answer that will never come.
		get_code_google = HttpURLConnection.HTTP_OK;
		consultarLocal(null, TIPO_FALLO_CERCANOS);
		// The placeholder stays until terminoRequest hides error_layout; no retry button is shown
		// yet.
		mostrarMensajeFallo("Obteniendo lugares cercanos...", false, 0);
	}

	private void reintentar(View view) {
		// The tag is the Integer set by mostrarMensajeFallo before the button is made visible;
		// concatenating with "" turns it into text for parsing.
		if (Integer.parseInt("" + view.getTag()) == TIPO_FALLO_CERCANOS) {
			buscarCercanos();
		} else if (Integer.parseInt("" + view.getTag()) == TIPO_FALLO_BUSQUEDA) {
			buscar();
		}
	}

	/**
	 * Must run before new queries start, because terminoRequest treats any non-null code as
	 * finished, and leftover codes would make it render early with stale arrays.
	 */
	private void resetIndicadoresBusqueda() {
		get_code_google = null;
		get_code_local = null;

		array_res_google = null;
		array_res_sectores = null;
		array_res_foursquare = null;

		busqueda_lv.setAdapter(null);
		l_res = null;
	}

	public void buscar() {
		// toString() does not return null here, so the emptiness test is what decides.
		if (busqueda_txt.getText().toString() != null
				&& !busqueda_txt.getText().toString().isEmpty()) {
			resetIndicadoresBusqueda();
			// Not cancelable; terminoRequest dismisses it once both queries have answered.
			procesDialog = ProgressDialog.show(getActivity(), null,
					"Espere unos segundos...", true, false);
			consultarLocal(busqueda_txt.getText().toString(),
					TIPO_FALLO_BUSQUEDA);
			// Both requests run concurrently and may finish in either order.
			consultarGoogle(busqueda_txt.getText().toString());
			cerrarTeclado();
		} else {
			Toast.makeText(getActivity(),
					"Debe insertar la dirección o lugar que desea buscar",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pinta mensaje de fallo en la vista de la busqueda
	 * 
	 * @param men
	 *            : mensaje a mostrar
	 * @param reintentar
	 *            : si se mostra o no opción reintentar
	 * @param tipo_fallo
	 *            : tipo de fallo para el TAG en el reintentar
	 */
	private void mostrarMensajeFallo(String men, boolean reintentar,
			int tipo_fallo) {
		principal_view.findViewById(R.id.error_layout).setVisibility(
				LinearLayout.VISIBLE);
		principal_view.findViewById(R.id.resultados_layout).setVisibility(
				LinearLayout.GONE);
		((TextView) principal_view.findViewById(R.id.mensaje_error_lbl))
				.setText(men);

		// The tag is only needed when the button is shown, since only the button's click reads it.
		if (reintentar) {
			principal_view.findViewById(R.id.reintentar_btn).setTag(
					tipo_fallo);
			principal_view.findViewById(R.id.reintentar_btn).setVisibility(
					LinearLayout.VISIBLE);
		} else {
			principal_view.findViewById(R.id.reintentar_btn).setVisibility(
					LinearLayout.GONE);
		}
	}

	/**
	 * Runs after each query finishes, so twice per text search; the first call only logs and
	 * returns.
	 */
	private void terminoRequest(String query, int tipo_fallo) {
		try {
			Log.d(TAG, "terminoRequest: " + get_code_google + " - "
					+ get_code_local);
			if (get_code_google == null || get_code_local == null) {
				Log.d(TAG, "Auno no terminan las consultas");
			} else {
				Log.d(TAG, "Ya terminaron las consultas");
				principal_view.findViewById(R.id.error_layout).setVisibility(
						LinearLayout.GONE);
				principal_view
						.findViewById(R.id.resultados_layout)
						.setVisibility(LinearLayout.VISIBLE);

				if (procesDialog != null)
					procesDialog.dismiss();

				// Comparing with an int constant unboxes the Integers. Both queries must report
				// 200, otherwise the error with retry tagged tipo_fallo is shown. A Google reply
				// whose status is not "OK" still has code 200, so it counts as success with no
				// Google rows.
				if (get_code_google == HttpURLConnection.HTTP_OK
						&& get_code_local == HttpURLConnection.HTTP_OK) {
					Log.d(TAG, "Las consultas fueron exitosas");

					// List order is Foursquare items first, then sectors, then Google addresses.
					l_res = new ArrayList<JSONObject>();

					if (array_res_foursquare != null) {
						String id_category;
						String url_category;
						urls_imagen_downloads = new HashMap<String,String>();
						
						for (int i = 0; i < array_res_foursquare.length; i++) {
							try {
								// The item is added before its category is parsed, so a malformed
								// category still leaves the place in the list.
								l_res.add(array_res_foursquare[i]);
								if (array_res_foursquare[i].has("category") && array_res_foursquare[i].getJSONObject("category").length() > 0) {
									id_category = array_res_foursquare[i].getJSONObject("category").getString("id");
									// Icon URL is prefix + "bg_64" + suffix; for example prefix
									// "P/" and suffix ".png" give "P/bg_64.png".
									url_category = array_res_foursquare[i].getJSONObject("category").getJSONObject("icon").getString("prefix")
											+ "bg_64"
											+ array_res_foursquare[i].getJSONObject("category").getJSONObject("icon").getString("suffix");
									
									// Skips categories already queued in this pass or already held
									// in the application's bitmap repository.
									if(!urls_imagen_downloads.containsKey(id_category) && ((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByIdFoursquare(id_category) == null){
										urls_imagen_downloads.put(id_category, url_category);
									}
								}
							} catch (Exception ex) {
								Log.e(TAG, "Error recorriendo los resultados de foursquare: " + ex);
								ex.printStackTrace();
							}
						}
						if(urls_imagen_downloads.size() > 0){
							Log.d(TAG,"Comenzara la descarga de "+ urls_imagen_downloads.size()+" iconos de categorias");
							for (Map.Entry<String, String> entry : urls_imagen_downloads.entrySet()) {
								// Downloads finish after the adapter below is set, and their
								// callbacks call notifyDataSetChanged on that adapter.
								obtenerImagenCateoria(entry.getValue(),entry.getKey());
							}
						}
					}
					if (array_res_sectores != null) {
						for (int i = 0; i < array_res_sectores.length; i++) {
							l_res.add(array_res_sectores[i]);
						}
					}
					if (array_res_google != null) {
						for (int i = 0; i < array_res_google.length; i++) {
							l_res.add(array_res_google[i]);
						}
					}

					adapter = new SearchResultArrayAdapter(getActivity(),
							R.layout.search_result_item, l_res.toArray(new JSONObject[l_res.size()]));

					busqueda_lv.setAdapter(adapter);

					titulo_resultado_layout.setVisibility(LinearLayout.VISIBLE);
					titulo_favoritas_layout.setVisibility(LinearLayout.GONE);

					// A null query means the nearby search started these results.
					if (query == null) {
						resultado_lbl.setText("LUGARES CERCANOS");
					} else {
						resultado_lbl.setText("RESULTADOS");
					}
				} else {
					mostrarMensajeFallo(getResources().getString(R.string.mensaje_error_conexion), true, tipo_fallo);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo pintar el resultado: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Pintar las direcciones favoritas
	 */
	private void pintarDirFav() {
		try {
			Log.d(TAG, "pintando Direccion favoritas");
			// Groups favorites whose tipo_directorio is 1 by their tipo_direccion.
			Map<Integer, List<DireccionFavorita>> m_dirfav = new HashMap<Integer, List<DireccionFavorita>>();
			List<DireccionFavorita> l_dirfavs = ((ApplicationPT) getActivity().getApplicationContext())
					.getSesion_manager().getL_direcciones_favoritas();
			if (l_dirfavs != null && l_dirfavs.size() > 0) {
				for (DireccionFavorita df : l_dirfavs) {
					if (df.getTipo_directorio() == 1) {
						if (m_dirfav.containsKey(df.getTipo_direccion())) {
							m_dirfav.get(df.getTipo_direccion()).add(df);
						} else {
							List<DireccionFavorita> l = new ArrayList<DireccionFavorita>();
							l.add(df);
							m_dirfav.put(df.getTipo_direccion(), l);
						}
					}
				}
			}
			if (m_dirfav.size() > 0) {
				Log.d(TAG, "Se pintaran " + m_dirfav.size()
						+ " tipos de direcciones");
				List<Object> l_pintar = new ArrayList<Object>();
				for (Map.Entry<Integer, List<DireccionFavorita>> entry : m_dirfav
						.entrySet()) {
					Integer co_direct = entry.getKey();
					List<DireccionFavorita> list = entry.getValue();

					// Looked up once per group and copied onto each clone of that group.
					int arcadj_directorio = ((ApplicationPT) getActivity()
							.getApplicationContext()).getSesion_manager()
							.getDirectorio(co_direct).getId_arcadj();

					for (DireccionFavorita d : list) {
						// The directory id is set on a new object, so the DireccionFavorita held
						// in the session list is left as it was.
						DireccionFavorita d_clone = new DireccionFavorita(d);
						d_clone.setId_arcadj(arcadj_directorio);
						l_pintar.add(d_clone);
					}
				}
				principal_view.findViewById(R.id.error_layout).setVisibility(
						LinearLayout.GONE);
				principal_view
						.findViewById(R.id.resultados_layout)
						.setVisibility(LinearLayout.VISIBLE);

				SearchResultArrayAdapter adapter;
				adapter = new SearchResultArrayAdapter(getActivity(),
						R.layout.search_result_item, l_pintar.toArray(new Object[l_pintar.size()]));
				busqueda_lv.setAdapter(adapter);

				titulo_resultado_layout.setVisibility(LinearLayout.GONE);
				titulo_favoritas_layout.setVisibility(LinearLayout.VISIBLE);
			} else {
				Log.e(TAG, "No hay direcciones favoritas a pintar");
				// With no favorites the message has no retry button; tipo_fallo 0 is not used
				// then.
				mostrarMensajeFallo("No tienes direcciones favoritas", false, 0);
			}
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo pintar el resultado: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * query is null for the nearby search; tipo_fallo is passed on to terminoRequest to tag a
	 * retry.
	 */
	private void consultarLocal(String query, int tipo_fallo) {
		final String qry = query;
		final int tipo = tipo_fallo;
		new AsyncTask<String, Object, ResponseWS>() {
			@Override
			protected void onPostExecute(ResponseWS result) {
				Log.d(TAG, "Termino consulta local");

				try {
					// The code is stored before parsing, so the query counts as finished even if
					// the body fails to parse.
					get_code_local = result.getResponse_code();

					if (result.getResponse_code() == HttpURLConnection.HTTP_OK) {
						Log.d(TAG, "Respuesta: " + result.getResponse());
						JSONObject json = new JSONObject("" + result.getResponse());

						// Only non-empty arrays are copied; a missing or empty key leaves the
						// field null.
						if (json.has("sectores") && json.getJSONArray("sectores").length() > 0) {
							array_res_sectores = new JSONObject[json.getJSONArray("sectores").length()];
							for (int i = 0; i < json.getJSONArray("sectores").length(); i++) {
								array_res_sectores[i] = json.getJSONArray("sectores").getJSONObject(i);
							}
						}
						if (json.has("foursquare")&& json.getJSONArray("foursquare").length() > 0) {
							array_res_foursquare = new JSONObject[json.getJSONArray("foursquare").length()];
							for (int i = 0; i < json.getJSONArray("foursquare").length(); i++) {
								array_res_foursquare[i] = json.getJSONArray("foursquare").getJSONObject(i);
							}
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error: " + ex);
					ex.printStackTrace();
				}

				// Outside the try so the completion check runs even after a parse error.
				terminoRequest(qry, tipo);
			}

			@Override
			protected ResponseWS doInBackground(String... params) {
				// Without a known position the service is called with null coordinates.
				if (posicion_actual != null) {
					return DireccionWS.buscarLugares(params[0],
							posicion_actual.getLatitud(),
							posicion_actual.getLongitud());
				} else {
					return DireccionWS.buscarLugares(params[0], null, null);
				}
			}
		}.execute(query);
	}

	private void consultarGoogle(String query) {
		final String qry = query;
		new AsyncTask<String, Object, ResponseWS>() {
			@Override
			protected void onPostExecute(ResponseWS result) {
				Log.d(TAG, "Termino consulta de google");

				try {
					// Stored before parsing, so a bad body still marks the Google query as
					// finished.
					get_code_google = result.getResponse_code();
					if (result.getResponse_code() == HttpURLConnection.HTTP_OK) {

						JSONObject json = new JSONObject("" + result.getResponse());

						// Only a status of "OK" fills array_res_google; any other status leaves it
						// null.
						if (json.getString("status").equals("OK")) {
							JSONArray l_direcciones = json.getJSONArray("results");
							if (l_direcciones != null && l_direcciones.length() > 0) {
								Log.i(TAG, "Direcciones traidas de google: "+ l_direcciones.length());
								array_res_google = new JSONObject[l_direcciones.length()];
								JSONObject jo;
								JSONObject loc;
								for (int i = 0; i < l_direcciones.length(); i++) {
									// Each result is reduced to formatted_address, lat and lng.
									jo = new JSONObject();
									jo.put("formatted_address", l_direcciones.getJSONObject(i).getString("formatted_address"));
									loc = l_direcciones.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
									jo.put("lat", loc.getDouble("lat"));
									jo.put("lng", loc.getDouble("lng"));
									array_res_google[i] = jo;
								}
							} else {
								Log.e(TAG, "El resultado de google es vacio");
							}
						} else {
							Log.e(TAG, "El resultado de google es fallido");
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error: " + ex);
					ex.printStackTrace();
				}

				// Google is only queried from a text search, so a retry always repeats buscar.
				terminoRequest(qry, TIPO_FALLO_BUSQUEDA);
			}

			@Override
			protected ResponseWS doInBackground(String... params) {
				return ExternoWS.searchGoogleDirection(params[0]);
			}
		}.execute(query);
	}
	
	/**
	 * Downloads one category icon in the background and saves it under the category id.
	 */
	private void obtenerImagenCateoria(String url, String id){
		new AsyncTask<String, Object, Boolean>() {
			
			@Override
			protected void onPostExecute(Boolean result) {
				Log.d(TAG,"Termino obtenerImagenCateoria");
				if(result){
					// Redraws the list so rows can pick up the newly saved icon.
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Boolean doInBackground(String... params) {
				ResponseWS res = ExternoWS.getFoursquareCategoryIcon(params[0]);
				boolean r = false;
				
				// A 204 answer is accepted too, but it still needs a non-null bitmap to be saved.
				if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
					if (res.getResponse() != null) {
						// The result is true only when the image was saved, which is what triggers
						// the list refresh.
						r = Util.guardarImagenFoursquare((Bitmap)res.getResponse(), params[1]);
					} else {
						Log.e(TAG, "No hay imagen.");
					}
				} else {
					Log.e(TAG, "Hubo un error al bajar la imagen: " + res.getResponse_code());
				}
				return r;
			}
		}.execute(url,id);
	}

	/**
	 * Cierra el teclado
	 */
	public void cerrarTeclado() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search field's window token to hide the keyboard after a search is launched.
		imm.hideSoftInputFromWindow(busqueda_txt.getWindowToken(), 0);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "OnStar()");
	}

	/**
	 * Da el foco al campo para ingresar la direccion y muestra el teclado
	 */
	public void mostrarTeclado() {
		busqueda_txt.requestFocus();
		// The 200 ms delay lets the focus request take effect before the keyboard is asked to
		// show.
		busqueda_txt.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.showSoftInput(busqueda_txt, 0);
		        }
		    }, 200);
	}
}
