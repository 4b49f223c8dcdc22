package teldenia.cliente;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import teldenia.cliente.adapter.SearchResultArrayAdapter;
import teldenia.cliente.interfaces.IBackFragment;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.DireccionWS;
import teldenia.cliente.ws.ExternoWS;

/**
 * Lists nearby places for the current position: sectors from the server first, then foursquare
 * venues, and fetches any category icons not yet held.
 */
public class DireccionesPredefinidasFragment extends Fragment implements IBackFragment{

	private final String TAG = "DireccionesPredefinidasFragment";
	
	private ListView busqueda_lv;
	
	private View principal_view;
	public static final String PARAM_POSICION = "posicion";
	private List<JSONObject> l_res;                   //Lista de resultados de la consulta
	private LatLon posicion_actual;
	private SearchResultArrayAdapter adapter;
	private Map<String, String> urls_imagen_downloads;
	
	private Integer adapterMostrado = 1;
	private EditText busqueda_txt;        //Texto de entrada para realizar la busqueda
	
	private TextView resultado_lbl;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the appropriate layout from XML
		principal_view = inflater.inflate(R.layout.direcciones_favoritas_teldenia, container, false);
		busqueda_lv = (ListView) principal_view.findViewById(R.id.busqueda_lv);

		//Establecemos los triggers para las acciones
		principal_view.findViewById(R.id.reintentar_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reintentar(v);
			}
		});
		return principal_view;
	}

	/**
	 * Queries only while l_res is null, so once a response with data has been parsed, later calls
	 * (including the retry button) do nothing.
	 */
	public void buscarCercanos(){
		//Solo se consulta si aun no hay resultados
		if(l_res==null){
			// Assumes the host activity is a DireccionesActivity; any other host throws
			// ClassCastException here.
			posicion_actual = ((DireccionesActivity)this.getActivity()).obtenerPosicion();
			if(posicion_actual!=null){
				//Se realiza la consulta
				consultarLocal();
				//Indicamos que se estan obteniendo lugares
				mostrarMensajeFallo("Obteniendo lugares cercanos...", false);
			}else{
				mostrarMensajeFallo("No se ha podido obtener tu ubicaci\u00f3n GPS", true);
			}
		}
	}

	private void consultarLocal(){
		//Comenzamos la busqueda en segundo plano
		new AsyncTask<String, Object, ResponseWS>() {

			// Runs on the UI thread; any exception while parsing or filling the list is logged and
			// shown as a connection error with the retry button.
			protected void onPostExecute(ResponseWS result) {
				Log.d(TAG,"Termino consulta local");
				try{
					principal_view.findViewById(R.id.error_layout).setVisibility(View.GONE);
					principal_view.findViewById(R.id.resultados_layout).setVisibility(View.VISIBLE);
					//Se valida que hayan respuesta
					if (result.getResponse_code()==HttpURLConnection.HTTP_OK || result.getResponse_code()==HttpURLConnection.HTTP_NO_CONTENT){
						Log.d(TAG, "Las consultas fueron exitosas");
						//Se verifica si la respuesta trae datos
						if(result.getResponse()==null){
							//Se le indica que no hay lugares cercanos
							mostrarMensajeFallo("No hay lugares cercanos", false);
						}else{
							//Se convertira en un JSONObject
							l_res = new ArrayList<JSONObject>();
							// Appending "" turns the response object into its string form before
							// parsing.
							JSONObject json = new JSONObject(result.getResponse()+"");
							//Cargamos los resultados de sectores
							if(json.has("sectores") && json.getJSONArray("sectores").length()>0)
								for(int i=0;i<json.getJSONArray("sectores").length();i++)
									l_res.add(json.getJSONArray("sectores").getJSONObject(i));

							//Cargamos los resultados de foursquare
							if(json.has("foursquare") && json.getJSONArray("foursquare").length()>0){
								//Inicializamos el map de urls_imagen_downloads
								urls_imagen_downloads = new HashMap<String, String>();
								// Each venue is added to l_res before its category is read, so a
								// bad category skips only the icon, never the row.
								for(int i=0;i<json.getJSONArray("foursquare").length();i++){
									l_res.add(json.getJSONArray("foursquare").getJSONObject(i));
									JSONObject j_four = json.getJSONArray("foursquare").getJSONObject(i);
									try{
										if(j_four.has("category") && j_four.getJSONObject("category").length()>0){
											String id_category = j_four.getJSONObject("category").getString("id");
											// Icon URL is prefix + "bg_64" + suffix, e.g. prefix
											// ".../shops/food_" and suffix ".png" give
											// ".../shops/food_bg_64.png".
											String url_category = j_four.getJSONObject("category")
													.getJSONObject("icon").getString("prefix") +
													"bg_64" +
													j_four.getJSONObject("category")
															.getJSONObject("icon").getString("suffix");
											// Each category id is downloaded at most once per
											// query, and not at all if the bitmap repository
											// already has it.
											if(!urls_imagen_downloads.containsKey(id_category) &&
													((ApplicationPT)getActivity().getApplicationContext())
															.getBitmap_repository().obtenerBitMapByIdFoursquare(id_category)==null)
												urls_imagen_downloads.put(id_category, url_category);
										}
									}catch(Exception ex){
										Log.e(TAG, "Error recorriendo los resultados de foursquare: " + ex);
										ex.printStackTrace();
									}
								}
								// Downloads start only after the loop, one task per distinct
								// category.
								if(urls_imagen_downloads.size()>0){
									Log.d(TAG, "Comenzara la descarga de " + urls_imagen_downloads.size() + " iconos de categorias");
									for(Map.Entry<String, String> entry : urls_imagen_downloads.entrySet()){
										obtenerImagenCateoria(entry.getValue(), entry.getKey());
									}
								}
							}

							//Agregamos el adapter
							adapter = new SearchResultArrayAdapter(getActivity(),
									R.layout.search_result_item, l_res.toArray(new JSONObject[l_res.size()]));

							busqueda_lv.setAdapter(adapter);
						}
					}else{
						//Se debe mostrar un mensaje de error
						mostrarMensajeFallo(getResources()
								.getString(R.string.mensaje_error_conexion), true);
					}
				}catch(Exception ex){
					Log.e(TAG, "Error: " + ex);
					ex.printStackTrace();
					// An unreadable reply: no results kept, so a retry queries again
					l_res = null;
					mostrarMensajeFallo(principal_view.getResources().getString(R.string.mensaje_error_conexion), true);
				}
			}

			// Reads posicion_actual, which buscarCercanos set before starting this task.
			protected ResponseWS doInBackground(String ... params) {
				return DireccionWS.buscarLugares(null, posicion_actual.getLatitud(),
						posicion_actual.getLongitud());
			}
		}.execute();

	}

	/**
	 * Realiza la consulta en segundo plano para obtener un icono de foursquare
	 * @param url URL de donde se descargara el icono
	 * @param id id de la categoria
	 */
	private void obtenerImagenCateoria(String url, String id){
		// On success the adapter is told to redraw so rows pick up the stored icon; params[0] is
		// the URL and params[1] the category id.
		new AsyncTask<String, Object, Boolean>() {

			protected void onPostExecute(Boolean result) {
				Log.d(TAG,"Termino obtenerImagenCateoria");
				//Si la descarga fue exitosa, actualizo el adaptador
				if(result)
					adapter.notifyDataSetChanged();
			}

			protected Boolean doInBackground(String ... params) {
				boolean r = false;
				ResponseWS res = ExternoWS.getFoursquareCategoryIcon(params[0]);
				// Only a non-null response is cast to Bitmap and saved; any other case returns
				// false and leaves the list as is.
				if (res.getResponse_code()==HttpURLConnection.HTTP_OK || res.getResponse_code()==HttpURLConnection.HTTP_NO_CONTENT){
					//Se verifica si la respuesta trae datos
					if(res.getResponse()!=null)
						//Se guarda la imagen en disco
						r = Util.guardarImagenFoursquare(
								(Bitmap)res.getResponse(),
								params[1]);
					else
						Log.e(TAG, "No hay imagen.");
				}else
					Log.e(TAG, "Hubo un error al bajar la imagen: " + res.getResponse_code());

				return r;
			}
		}.execute(url, id);

	}

	/**
	 * Shows the message panel in place of the results; the retry button appears only when
	 * reintentar is true.
	 */
	private void mostrarMensajeFallo(String men, boolean reintentar){
		//Se muestra el mensaje de error
		principal_view.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		principal_view.findViewById(R.id.resultados_layout).setVisibility(View.GONE);
		((TextView)principal_view.findViewById(R.id.mensaje_error_lbl)).setText(men);
		if(reintentar)
			principal_view.findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
		else principal_view.findViewById(R.id.reintentar_btn).setVisibility(View.GONE);
	}

	private void reintentar(View view){
		buscarCercanos();
	}

	@Override
	public boolean onBackPressed() {
		// Nothing to undo, so back is always left to the activity.
		return true;
	}
}
