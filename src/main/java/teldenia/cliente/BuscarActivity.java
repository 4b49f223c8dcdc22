/*
 * Android screen where an authenticated user looks up a place or address and sends the chosen one
 * back to the caller as a Direccion under the "direccion" extra. At start it either searches for
 * places near a position passed in the intent, or lists the user's favorite addresses. A text
 * search runs two background requests, one to the local address service and one to an external
 * Google service. Each request stores its HTTP code and parsed rows in shared fields, and
 * terminoRequest merges them only after both codes are set. Foursquare category icons that are not
 * yet cached are downloaded afterwards and the list is refreshed.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

import teldenia.cliente.adapter.SearchResultArrayAdapter;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.DireccionWS;
import teldenia.cliente.ws.ExternoWS;

public class BuscarActivity extends ActionBarActivity {
	
	private static final String TAG="BuscarActivity";
	/**
	 * Failure kinds stored as the retry button's tag so reintentar knows whether to repeat the
	 * nearby search or the text search; the two values only need to differ.
	 */
	private static final int TIPO_FALLO_CERCANOS = 10;
	private static final int TIPO_FALLO_BUSQUEDA = 11;
	
	private ProgressDialog procesDialog;
	private EditText busqueda_txt;
	private ListView busqueda_lv;
	private TextView resultado_lbl;
	private View titulo_resultado_layout;
	private View titulo_favoritas_layout;
	private SearchResultArrayAdapter adapter;
	/**
	 * Null while the Google request is pending, then set to its HTTP code; terminoRequest acts
	 * only when this and get_code_local are both non-null.
	 */
	private Integer get_code_google;
	private Integer get_code_local;
	/**
	 * Each result array stays null when its response had no such section or an empty one, and
	 * terminoRequest skips null arrays.
	 */
	private JSONObject[] array_res_google;
	private JSONObject[] array_res_sectores;
	private JSONObject[] array_res_foursquare;
	private LatLon posicion_actual;
	/**
	 * Maps a Foursquare category id to its icon URL, so a category shared by several venues is
	 * downloaded only once per result set.
	 */
	private Map<String, String> urls_imagen_downloads;
	/**
	 * Merged rows in display order: Foursquare venues first, then local sectors, then Google
	 * addresses.
	 */
	private List<JSONObject> l_res;	
	private int tipo;
	/**
	 * Intent extra key for a Serializable LatLon; when it is present the screen opens with a
	 * nearby search, and the position is also sent with every local query.
	 */
	public static final String PARAM_POSICION="posicion"; 

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.buscar);

		//Tomando la posicion en caso de venir.
		if (getIntent().getExtras()!= null && getIntent().getExtras().containsKey(PARAM_POSICION)){
			posicion_actual=(LatLon) getIntent().getExtras().getSerializable(PARAM_POSICION);
			Log.d(TAG, "Hay posicion actual");
		}
		
		// Views and listeners are only wired for an authenticated session; otherwise the user is
		// sent to the launcher and this screen closes.
		if (((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){
			
			titulo_resultado_layout=findViewById(R.id.titulo_resultado_layout);
			titulo_favoritas_layout=findViewById(R.id.titulo_favoritas_layout);
			busqueda_lv=(ListView) findViewById(R.id.busqueda_lv);
			resultado_lbl=(TextView) findViewById(R.id.resultado_lbl);
			busqueda_txt=(EditText) findViewById(R.id.busqueda_txt);
			
			busqueda_txt.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean consumed = false;
					// Only the keyboard's search action starts a search; other actions return
					// false so their default handling still applies.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						buscar();
						consumed = true;
					}
					return consumed;	
				}	    	  
			});
			
			findViewById(R.id.reintentar_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					reintentar(v);
					
				}
			});
			
			// Initial content: nearby places when a position arrived, otherwise the favorites
			// list.
			if (posicion_actual!=null){
				buscarCercanos();
			}else{
				resetIndicadoresBusqueda();
				pintarDirFav();
			}
			
		}else{
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent intent= new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so it is added conditionally;
			// together with NEW_TASK it leaves the launcher as the only screen in the task.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			this.finish();
		}	
	}
	
	/**
	 * Busca los lugares cercanos utilizando la coordenada actual.
	 * 
	 */
	private void buscarCercanos(){
		
		// The reset must come first because it nulls get_code_google; presetting it to 200
		// afterwards marks the Google side as finished and successful, so only the local reply
		// decides the outcome. The null query later selects the "LUGARES CERCANOS" title.
		resetIndicadoresBusqueda();
		get_code_google=200;
		consultarLocal(null, TIPO_FALLO_CERCANOS);
		// Shown without a retry button until terminoRequest replaces it with results or an error.
		mostrarMensajeFallo("Obteniendo lugares cercanos...", false, 0);
	}
	
	/**
	 * Se ejecuta al apretar el boton de volver a reintentar en caso de error.
	 * 
	 * @param view
	 */
	private void reintentar(View view){
		// The tag holds the Integer set by mostrarMensajeFallo; concatenating it with "" and
		// parsing turns it back into an int. The tag is only set when the button is made visible.
		if (Integer.parseInt(""+view.getTag())==TIPO_FALLO_CERCANOS){
			buscarCercanos();
		}else if (Integer.parseInt(""+view.getTag())==TIPO_FALLO_BUSQUEDA){
			buscar();
		}
	}
	
	/**
	 * Resetea los indicadores que permiten saber si se ha terminado de procesar 
	 * una busqueda.
	 */
	private void resetIndicadoresBusqueda(){
		get_code_google=null;
		get_code_local=null;		
		array_res_google=null;
		array_res_sectores=null;
		array_res_foursquare=null;
		// Clearing the adapter empties the list at once, so rows from an earlier search do not
		// stay on screen while the new requests run.
		busqueda_lv.setAdapter(null);
		l_res=null;
		
	}
	
	/**
	 * Metodo que ejecuta la busqueda a la api local y google direction
	 */
	public void buscar(){
		
		// toString() on the editable text returns a string, so in practice this check only rejects
		// empty input; text made only of spaces still starts a search.
		if (busqueda_txt.getText().toString()!=null && !busqueda_txt.getText().toString().isEmpty() ){		
			
			resetIndicadoresBusqueda();			
			// Indeterminate and not cancelable, so the user waits until terminoRequest dismisses
			// it after both replies.
			procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);		
			// Both requests run at the same time and their callbacks reach terminoRequest in
			// either order on the UI thread.
			consultarLocal(busqueda_txt.getText().toString(), TIPO_FALLO_BUSQUEDA);
			consultarGoogle(busqueda_txt.getText().toString());
			Util.closeKeyboard(this, busqueda_txt);
	
		}else{
			Toast.makeText(this,"Debe insertar la direcci\u00f3n o lugar que desea buscar",
					Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Muestra el mensaje de error en caso de que no se produzca la busqueda de manera 
	 * exitosa.
	 * 
	 * @param men Mensaje a mostrar
	 * @param reintentar Si el boton debe ser visible o no.
	 * @param tipo_fallo tipo de fallo.
	 */
	private void mostrarMensajeFallo(String men, boolean reintentar, int tipo_fallo){
		
		// Swaps the result area for the error area; the retry tag is only stored when the button
		// is shown.
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.resultados_layout).setVisibility(View.GONE);
		((TextView)findViewById(R.id.mensaje_error_lbl)).setText(men);
		if (reintentar){
			findViewById(R.id.reintentar_btn).setTag(tipo_fallo);
			findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.reintentar_btn).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Verifica si terminaron todas las consultas y si fueron exitosas pinta
	 * los resultados.
	 * 
	 * @param query Texto consultado, null si es una busqueda de lugares cercanos.
	 * @param tipo_fallo Tipo de fallo en caso de error.
	 */
	private void terminoRequest(String query, int tipo_fallo){
		
		try{
			Log.d(TAG, "terminoRequest: "+get_code_google+" - "+get_code_local);
			// The first callback to arrive finds one code still null and only logs; the second one
			// does the work.
			if (get_code_google!=null && get_code_local !=null){
				Log.d(TAG, "Ya terminaron las consultas");
				findViewById(R.id.error_layout).setVisibility(View.GONE);
				findViewById(R.id.resultados_layout).setVisibility(View.VISIBLE);
				if (procesDialog!=null)
					procesDialog.dismiss();
				// Any non-200 code from either side shows the connection error with retry. For
				// example, local 200 and Google 500 gives the error. A Google reply of 200 whose
				// JSON status is not "OK" still counts as success with no Google rows.
				if (get_code_google==200 && get_code_local==200 ){
					Log.d(TAG, "Las consultas fueron exitosas");

					l_res= new ArrayList<JSONObject>();
					if (array_res_foursquare!=null){

						urls_imagen_downloads= new HashMap<String, String>();

						//Se unen todos los resultados de foursquare
						for (int i=0; i<array_res_foursquare.length; i++){
							try {
								// The venue is added before its category is read, so a malformed
								// category only loses the icon and keeps the row.
								l_res.add(array_res_foursquare[i]);
								if (array_res_foursquare[i].has("category") 
										&& array_res_foursquare[i].getJSONObject("category").length()>0 ){
									String id_category=array_res_foursquare[i].getJSONObject("category").getString("id");
									// Icon URL is the category's prefix + "bg_64" + suffix.
									String url_category=array_res_foursquare[i].getJSONObject("category")
											.getJSONObject("icon").getString("prefix")+"bg_64"+
											array_res_foursquare[i].getJSONObject("category")
											.getJSONObject("icon").getString("suffix");

									//La imagen no se encuentra disponible en memoria
									if (!urls_imagen_downloads.containsKey(id_category) && 
											((ApplicationPT)getApplicationContext()).getBitmap_repository()
											.obtenerBitMapByIdFoursquare(id_category)==null){
										urls_imagen_downloads.put(id_category,url_category);
									}
								}
							} catch (Exception ex) {
								Log.e(TAG, "Error recorriendo los resultados de foursquare: "+ex );
								ex.printStackTrace();
							}
						}
						
						//Descargando las imagenes
						if (urls_imagen_downloads.size()>0){
							Log.d(TAG, "Comenzara la descarga de "+urls_imagen_downloads.size()+
									" iconos de categorias");
							// Each download's onPostExecute uses adapter; it runs on the UI thread
							// only after this method returns, and by then adapter is assigned
							// below.
							for (Entry<String, String> entry : urls_imagen_downloads.entrySet())   
								obtenerImagenCateoria(entry.getValue(), entry.getKey());  
						}

					}
					if (array_res_sectores!=null){
						for (int i=0; i<array_res_sectores.length; i++)
							l_res.add(array_res_sectores[i]);
					}

					if (array_res_google!=null){
						for (int i=0; i<array_res_google.length; i++)
							l_res.add(array_res_google[i]);
					}					

					adapter = new SearchResultArrayAdapter(this,R.layout.search_result_item,
							l_res.toArray(new JSONObject[l_res.size()]));
					busqueda_lv.setAdapter(adapter);

					titulo_resultado_layout.setVisibility(View.VISIBLE);
					titulo_favoritas_layout.setVisibility(View.GONE);

					// A null query means the nearby search, which uses a different heading.
					if (query==null)
						resultado_lbl.setText("LUGARES CERCANOS");
					else
						resultado_lbl.setText("RESULTADOS");
				}else{
					mostrarMensajeFallo(getResources().getString(R.string.mensaje_error_conexion), true, tipo_fallo);
				} 

			}else{
				Log.d(TAG, "Auno no terminan las consultas");
			}

		}catch (Exception ex){
			Log.e(TAG, "No se pudo pintar el resultado: "+ex);
			ex.printStackTrace();
		}

	}
	
	/**
	 * Pinta todas las direcciones favoritas.
	 */
	private void pintarDirFav(){
		
		// Groups favorites whose tipo_directorio is 1 by their tipo_direccion, then shows one flat
		// list.
		try{
			Log.d(TAG, "pintando Direccion favoritas");
			Map<Integer, List<DireccionFavorita>> m_dirfav=new HashMap<Integer, List<DireccionFavorita>>();
			List<DireccionFavorita> l_dirfavs=((ApplicationPT)getApplicationContext()).
					getSesion_manager().getL_direcciones_favoritas();
			
			if (l_dirfavs !=null && l_dirfavs.size()>0){
				
				for (DireccionFavorita df:l_dirfavs){
					if (df.getTipo_directorio()==1){
						if (m_dirfav.containsKey(df.getTipo_direccion()))
							m_dirfav.get(df.getTipo_direccion()).add(df);
						else{
							List<DireccionFavorita> l=new ArrayList<DireccionFavorita>();
							l.add(df);
							m_dirfav.put(df.getTipo_direccion(), l);
						}
					}
				}
			}

			if (m_dirfav.size()>0){
				Log.d(TAG, "Se pintaran "+m_dirfav.size()+" tipos de direcciones");
				
				List<Object> l_pintar= new ArrayList<Object>(); 

				for (Entry<Integer, List<DireccionFavorita>> entry : m_dirfav.entrySet()){
					Integer co_direct = entry.getKey();
					List<DireccionFavorita> list= entry.getValue();
					// Each group's directory id_arcadj is set on a new DireccionFavorita built
					// from each favorite, not on the session's own object.
					int arcadj_directorio=((ApplicationPT) getApplicationContext()).getSesion_manager()
							.getDirectorio(co_direct).getId_arcadj();
				
					for (DireccionFavorita d:list){
						DireccionFavorita d_clone=new DireccionFavorita(d);
						d_clone.setId_arcadj(arcadj_directorio);
						l_pintar.add(d_clone);
					}
				}
				
				findViewById(R.id.error_layout).setVisibility(View.GONE);
				findViewById(R.id.resultados_layout).setVisibility(View.VISIBLE);
	
				// Local variable, so the adapter field is left unchanged and icon downloads do not
				// refresh this list.
				SearchResultArrayAdapter adapter= new SearchResultArrayAdapter(this,R.layout.search_result_item,
						l_pintar.toArray(new Object[l_pintar.size()]));
				busqueda_lv.setAdapter(adapter);
				
				titulo_resultado_layout.setVisibility(View.GONE);
				titulo_favoritas_layout.setVisibility(View.VISIBLE);
			}else{
				Log.e(TAG, "No hay direcciones favoritas a pintar");
				// Message only; no retry, since nothing was requested.
				mostrarMensajeFallo("No tienes direcciones favoritas", false, 0);
			}
		}catch (Exception ex){
			Log.e(TAG, "No se pudo pintar el resultado: "+ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Hace la llamada al servicio de direcciones del modulo local.
	 * 
	 * @param query Texto a consultar.
	 * @param tipo_fallo Tipo de fallo en el cual se usa.
	 */
	private void consultarLocal(final String query, int tipo_fallo){
		
		final int tipo=tipo_fallo;
		final String qry=query;
		new AsyncTask<String, Object, ResponseWS>(){

			@Override
			protected void onPostExecute(ResponseWS result) {

				Log.d(TAG, "Termino consulta local");
				try{
					// The code is recorded before parsing, so a body that fails to parse still
					// counts as finished; with code 200 the screen then shows whatever other rows
					// arrived.
					get_code_local=result.getResponse_code();
					if (result.getResponse_code()==HttpURLConnection.HTTP_OK){
						Log.d(TAG, "Respuesta: "+result.getResponse());

						JSONObject json=new JSONObject(""+result.getResponse());
						// The arrays are only allocated for non-empty sections, so they stay null
						// from the reset otherwise.
						if (json.has("sectores") && json.getJSONArray("sectores").length()>0){
							array_res_sectores=new JSONObject[json.getJSONArray("sectores").length()];
							for (int i=0; i<json.getJSONArray("sectores").length(); i++)
								array_res_sectores[i]=json.getJSONArray("sectores").getJSONObject(i);
						}
						
						if (json.has("foursquare") && json.getJSONArray("foursquare").length()>0){
							array_res_foursquare=new JSONObject[json.getJSONArray("foursquare").length()];
							for (int i=0; i<json.getJSONArray("foursquare").length(); i++){
								array_res_foursquare[i]=json.getJSONArray("foursquare").getJSONObject(i);
							}
						}
					}
				}catch (Exception ex){
					Log.e(TAG, "Error: "+ex);
					ex.printStackTrace();
				}				

				// Called even after an exception, so terminoRequest is never left waiting on this
				// side.
				terminoRequest(qry, tipo);
			}

			@Override
			protected ResponseWS doInBackground(String... params) {
				
				// For a nearby search params[0] is null and only the coordinates drive the lookup.
				if (posicion_actual!=null)
					return DireccionWS.buscarLugares(params[0], posicion_actual.getLatitud(), 
							posicion_actual.getLongitud());
				else
					return DireccionWS.buscarLugares(params[0], null, null);
			}

		}.execute(query);
	}
	
	/**
	 * Hace la llamada al servicio de direcciones externas (google direction).
	 * 
	 * @param query Texto a consultar.
	 */
	private void consultarGoogle(final String query){
		
		final String qry=query;
		new AsyncTask<String, Object, ResponseWS>(){

			@Override
			protected void onPostExecute(ResponseWS result) {

				Log.d(TAG, "Termino consulta de google");
				try{
					get_code_google=result.getResponse_code();
					if (result.getResponse_code()==HttpURLConnection.HTTP_OK){
						JSONObject json=new JSONObject(""+result.getResponse());
						// A 200 reply also needs status "OK"; otherwise array_res_google stays
						// null, but the code is still 200.
						if (json.getString("status").equals("OK")){
							JSONArray l_direcciones=json.getJSONArray("results");

							if (l_direcciones!=null && l_direcciones.length()>0){
								Log.i(TAG, "Direcciones traidas de google: "+l_direcciones.length());
								array_res_google=new JSONObject[l_direcciones.length()];

								for (int i=0; i<l_direcciones.length(); i++){	
									// Each result is flattened to formatted_address, lat and lng,
									// the shape itemSeleccionado recognises by its
									// "formatted_address" key.
									JSONObject jo= new JSONObject();
									jo.put("formatted_address", 
											l_direcciones.getJSONObject(i).getString("formatted_address"));
									JSONObject loc= l_direcciones.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
									jo.put("lat",loc.getDouble("lat"));
									jo.put("lng",loc.getDouble("lng"));
									array_res_google[i]=jo;
								}
							}else{
								Log.e(TAG, "El resultado de google es vacio");
							}
						}else
							Log.e(TAG, "El resultado de google es fallido");
					}
				}catch (Exception ex){
					Log.e(TAG, "Error: "+ex);
					ex.printStackTrace();
				}				

				// Only the text search calls this method, so a failure here always offers a
				// text-search retry.
				terminoRequest(qry, TIPO_FALLO_BUSQUEDA);
			}

			@Override
			protected ResponseWS doInBackground(String... params) {
				return ExternoWS.searchGoogleDirection(params[0]);
			}

		}.execute(query);

	}
	
	/**
	 * Obtiene los iconos de categoria.
	 * 
	 * @param url URL de donde se bajara la imagen.
	 * @param id Id que servira para el almacenamiento de la imagen.
	 */
	private void obtenerImagenCateoria(String url, String id){

		new AsyncTask<String, Object, Boolean>(){

			@Override
			protected void onPostExecute(Boolean result) {

				Log.d(TAG, "Termino obtenerImagenCateoria");
				// The list is redrawn only when the icon was saved, so rows are rebound and can
				// show it.
				if (result){
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Boolean doInBackground(String... params) {

				// Runs off the UI thread; params[0] is the URL and params[1] is the category id
				// under which the bitmap is saved.
				ResponseWS res=ExternoWS.getFoursquareCategoryIcon(params[0]);
				boolean r=false;
				// Both 200 and 204 are accepted, but a 204 without a body is still logged as
				// having no image.
				if (res.getResponse_code()==HttpURLConnection.HTTP_OK ||  res.getResponse_code()==HttpURLConnection.HTTP_NO_CONTENT){
					if (res.getResponse()!=null)
						r=Util.guardarImagenFoursquare((Bitmap)res.getResponse(), params[1]);
					else{
						Log.e(TAG, "No hay imagen.");
					}
				}else
					Log.e(TAG, "Hubo un error al bajar la imagen: "+res.getResponse_code());

				return r;
			}

		}.execute(url, id);
	}
	
	/**
	 * Metodo que sirve como listener del evento onClick para cada item del list view.
	 * 
	 * @param view item seleccionado.
	 */
	public void itemSeleccionado(View view){
		
		Log.d(TAG, "onItemSelected");		
		try{
			Intent returnIntent = new Intent();
			Direccion dir_res= new Direccion();
			// The tag's type tells favorites apart from search rows; JSON rows are told apart by
			// key: "nombre" from the local service, "name" from Foursquare, "formatted_address"
			// from Google.
			if (view.getTag() instanceof JSONObject){

				JSONObject pressed =(JSONObject) view.getTag();
				if (pressed.has("nombre")){
					//Buscando en el resultado del servicio de direcciones del sistema.
					dir_res.setLatlon(new LatLon(pressed.getDouble("latitud"), pressed.getDouble("longitud")));
					dir_res.setAvenida(pressed.getString("nombre"));
				}else if (pressed.has("name")){
					//Buscando en el resultado foursquare.
					dir_res.setLatlon(new LatLon(pressed.getJSONObject("location").getDouble("lat"), 
							pressed.getJSONObject("location").getDouble("lng")));
					dir_res.setReferencia(pressed.getString("name"));
					// Foursquare venues may lack an address; then only the name is set, as the
					// reference.
					if (pressed.getJSONObject("location").has("address"))
						dir_res.setAvenida(pressed.getJSONObject("location").getString("address"));
				}else if (pressed.has("formatted_address")){ 
					//Buscando en el resultado del servicio de google direction
					dir_res.setLatlon(new LatLon(pressed.getDouble("lat"), pressed.getDouble("lng")));
					dir_res.setAvenida(pressed.getString("formatted_address"));
				}
				returnIntent.putExtra("direccion", dir_res);
			}else if (view.getTag() instanceof DireccionFavorita){
				DireccionFavorita df =(DireccionFavorita)view.getTag();
				dir_res.setFavorita(df);
				dir_res.setLatlon(new LatLon(df.getLatitud(),df.getLongitud()));
				returnIntent.putExtra("direccion", dir_res);
			}
			// A tag of neither type still returns RESULT_OK, but with no "direccion" extra. Any
			// exception is logged and the screen stays open with no result set.
			setResult(RESULT_OK,returnIntent);
			finish();
		}catch (Exception ex){
			Log.e(TAG, "Error en responder direccion", ex);
		}
		
	}
	
	@Override
	public void onStart(){
		
		super.onStart();
		Log.i(TAG, "OnStar()");
		((ApplicationPT)this.getApplicationContext()).getGcm_manager().registrarActivity(this);
	}

	@Override
	public void onPause(){
		
		super.onPause();
		Log.i(TAG, "OnPause()");
	}

	@Override
	public void onResume(){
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
	
	@Override
	public void onBackPressed() {
		// Finishes directly with RESULT_CANCELED instead of calling super, so the caller always
		// gets an explicit cancel.
		setResult( RESULT_CANCELED );
		finish();
	}
	
	/**
	 * Same cancel path as the back key.
	 */
	public void close_search(View view){
		onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result=true;
		switch (item.getItemId()) {
	      // The action bar's home/up item also cancels; other items go to the default handling.
	      case android.R.id.home:
		  	  onBackPressed();
	      break;
	    
	      default:
	    	  result=super.onOptionsItemSelected(item);
		}

			return result;
	}

}
