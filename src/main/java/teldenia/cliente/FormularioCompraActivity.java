/*
 * Shows a billing form for buying the Paquete passed in the launching Intent and runs the purchase
 * inside an embedded WebView. Department and province spinners are filled from a local zones
 * database. Their listeners keep departamento, provincia and coubigeo_selected matched to the
 * current selection, and getPostData later reads those fields. The buy button checks the required
 * fields, fetches a key in the background, and then calls comprar, which can save the billing data
 * and then posts the form to the purchase page. A WebViewClient watches page starts for a
 * transaction-response URL and passes its res code to respuestaTransa, which swaps the WebView for
 * a result panel.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;

import teldenia.cliente.db.ZonasOpenHelper;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.DatosFacturacion;
import teldenia.cliente.util.Paquete;
import teldenia.cliente.ws.PersonaWS;

/**
 * Esta clase es la actividad que se abre para mostrar un formulario de 
 * datos para la compra.
 */
public class FormularioCompraActivity extends ActionBarActivity {
	private static final String TAG = "FormularioCompraActivity";
	
	/**
	 * Intent extra key for the Serializable Paquete; onCreate reads it with getSerializable, so a
	 * caller must put a Paquete under this key before starting the activity.
	 */
	public static final String PARAM_PAQUETE = "paquete";
	
	//vistas de la actividad
	private WebView webview;
	private EditText nombre_txt, apellido_txt, email_txt, telefono_txt, direccion_txt, zip_txt, pais_txt;
	private Spinner departamento_spi, provincia_spi;
	private TextView cant_pago_txt;
	private ProgressBar progressbar_view;
	private CheckBox guardar_chb;
	private ArrayAdapter<String> depart_adapter, provin_adapter;
	
	//util
	private String departamento, provincia, coubigeo_selected;
	/**
	 * Arrays backing the two spinner adapters; cambiarSpinnerValue searches them to turn an item
	 * text into a position.
	 */
	private String[] departs, provins;
	private ZonasOpenHelper zonas_db;
	/**
	 * Shown by obtenerKey while the key request runs and dismissed in its onPostExecute or in
	 * onDestroy.
	 */
	private ProgressDialog procesDialog;
	private Paquete paquete;
	/**
	 * True while saved billing data are being restored; it stops cargarDepartamentos from forcing
	 * LIMA and is cleared by the delayed runnable in mostrarDatosGuardados.
	 */
	private boolean datos_precargados = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.formulario_compra);
		
		ApplicationPT application = (ApplicationPT)getApplicationContext();
		SesionManager sm = application.getSesion_manager();
		// Only session state 2 opens the form; any other state takes the else branch back to the
		// launcher.
		if(sm.getEstado() == 2){
			// The Intent must carry extras with a Paquete under PARAM_PAQUETE; otherwise this or
			// the getCosto call below fails.
			paquete = (Paquete)getIntent().getExtras().getSerializable(PARAM_PAQUETE);
			Log.i(TAG, "Paquete: "+paquete);
			
			zonas_db = new ZonasOpenHelper(this);
			nombre_txt = (EditText)findViewById(R.id.nombre_txt);
			apellido_txt = (EditText)findViewById(R.id.apellido_txt);
			email_txt = (EditText)findViewById(R.id.email_txt);
			telefono_txt = (EditText)findViewById(R.id.telefono_txt);
			direccion_txt = (EditText)findViewById(R.id.direccion_txt);
			zip_txt = (EditText)findViewById(R.id.zip_txt);
			pais_txt = (EditText)findViewById(R.id.pais_txt);
			departamento_spi = (Spinner)findViewById(R.id.departamento_spi);
			provincia_spi = (Spinner)findViewById(R.id.provincia_spi);
			cant_pago_txt = (TextView)findViewById(R.id.cant_pago_txt);
			guardar_chb = (CheckBox)findViewById(R.id.guardar_chb);
			progressbar_view = (ProgressBar)findViewById(R.id.progressbar_view);
			
			// DecimalFormat "#.00" always prints two decimals: costo 12.5 gives "S/. 12.50", while
			// 0.5 gives "S/. .50" because "#" drops the leading zero.
			cant_pago_txt.setText(("S/. "+(new DecimalFormat("#.00")).format(paquete.getCosto())));
			
			webview = (WebView)findViewById(R.id.webview);
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webview.setWebViewClient(new WebViewClient(){
				@Override 
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.i(TAG, "Webview: comenzando pagina "+url);
					try{
						// The bar is shown at every page start and hidden again in onPageFinished.
						progressbar_view.setVisibility(View.VISIBLE);
						//verificar si es una url de respuesta de transaccion
						if(url.indexOf("transa_response.jsp") != -1){
							Integer codres = null;
							List<NameValuePair> l_values = URLEncodedUtils.parse(new URI(url), "UTF-8");
							for(NameValuePair nvp : l_values){
								if(nvp.getName().equals("res")){
									codres = Integer.parseInt(nvp.getValue());
									break;
								}
							}
							if(codres != null){
								respuestaTransa(codres);
							}
						}
					}catch(Exception ex){
						Log.e(TAG, "Error al verificar url del webView: "+ex);
						ex.printStackTrace();
					}
			    }
				
				@Override 
			    public void onPageFinished(WebView view, String url) {
					Log.i(TAG, "webview: terminando pagina "+url);
					progressbar_view.setVisibility(View.GONE);
				}
			});
			// comprar is not called here; it runs from obtenerKey's onPostExecute once a key has
			// arrived.
			findViewById(R.id.compra_btn).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(validarDatosObligatorio()){
						obtenerKey();
					}else{
						Toast.makeText(FormularioCompraActivity.this, "Necesita llenar los campos para continuar", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			//cargar datos de facturacion guardados
			DatosFacturacion df = ((ApplicationPT)getApplicationContext()).getPersistence_manager().obtenerDatosFacturacion(this);
			// Both branches load departments; the flag is set first so the LIMA default is skipped
			// when saved data will pick the department.
			if(df != null){
				datos_precargados = true;
				cargarDepartamentos();
				mostrarDatosGuardados(df);
			}else{
				cargarDepartamentos();	
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}else{
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(this, LauncherActivity.class);
			// The flags start the launcher at the root of a fresh task; FLAG_ACTIVITY_CLEAR_TASK
			// is only added from API 11, where it exists.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= 11) {
			   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			//Cerrar esta actividad
			finish();
		}
	}
	
	/**
	 * Fills the text fields from saved data, with the country fixed to "Perú", then selects the
	 * department and province found for the saved ubigeo code. The province is selected in a
	 * runnable posted 1000 ms later. This leaves time for the department selection's listener to
	 * call cargarProvincias and replace provins with that department's list.
	 */
	public void mostrarDatosGuardados(DatosFacturacion df){
		nombre_txt.setText(df.getNo_nombre());
		apellido_txt.setText(df.getNo_apelli());
		email_txt.setText(df.getNo_correo());
		telefono_txt.setText(df.getNu_telefo());
		telefono_txt.setText(df.getNu_telefo());
		direccion_txt.setText(df.getNo_direcc());
		zip_txt.setText(df.getCo_postal());
		pais_txt.setText("Perú");
		// Element 0 is matched against department items and element 1 against province items. When
		// null, the spinners keep their current values and datos_precargados stays true.
		final String datos_ubigeo[] = zonas_db.obtenerDatosByCodigoUbigeo(df.getCo_ubigeo());
		if(datos_ubigeo != null){
			cambiarSpinnerValue(datos_ubigeo[0], departamento_spi, departs);
			Handler h = new Handler();
			h.postDelayed(new Runnable(){
				public void run(){
					cambiarSpinnerValue(datos_ubigeo[1], provincia_spi, provins);
					datos_precargados = false;
				}
			}, 1000);
		}
	}
	
	/**
	 * Metodo que carga los departamentos de la base de zonas
	 * al spinner correspondiente.
	 */
	public void cargarDepartamentos(){
		departs = zonas_db.obtenerDepartamentos();
		
		Log.i(TAG, "Se obtuvo los departamentos: "+departs);
		if(departs != null && departs.length > 0){
			depart_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, departs);
			depart_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			departamento_spi.setAdapter(depart_adapter);
			// Each department choice reloads the province spinner for that item, and departamento
			// keeps only the item's first two characters.
			departamento_spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					cargarProvincias(parent.getItemAtPosition(position).toString());
					departamento = parent.getItemAtPosition(position).toString().substring(0, 2);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			// When LIMA is not among the items, cambiarSpinnerValue falls back to position 0.
			if(!datos_precargados)
				cambiarSpinnerValue("LIMA", departamento_spi, departs);
		}
	}
	
	/**
	 * Metodo que carga las provincias segun un departamento
	 * @param depart
	 */
	public void cargarProvincias(String depart){
		// Cleared so a code from the previous department cannot be saved; when the new list is
		// empty the old adapter stays and the code stays null.
		coubigeo_selected = null;
		provins = zonas_db.obtenerProvincias(depart);
		Log.i(TAG, "Se obtuvo las provincias: "+provins);
		if(provins != null && provins.length > 0){
			provin_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, provins);
			provin_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			provincia_spi.setAdapter(provin_adapter);
			provincia_spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					provincia = parent.getItemAtPosition(position).toString();
					// This code is what comprar stores as the saved ubigeo.
					coubigeo_selected = zonas_db.obtenerCodigoUbigeo(provincia);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
	}
	
	/**
	 * Linear search for an exact match; a value not found selects position 0. For example, data
	 * {"CUSCO","LIMA"} and value "LIMA" select position 1. Null data throws inside the try, so it
	 * is only logged and the selection is left unchanged.
	 */
	private void cambiarSpinnerValue(String value, Spinner spi, String data[]){
		Log.i(TAG, "cambiarSpinnerValue a "+value+" - "+spi+" - "+data);
		int pos=0;
		try{
			for(int i=0; i<data.length; i++){
				if(data[i].equals(value)){
					pos = i;
					break;
				}
			}
			spi.setSelection(pos);
		}catch(Exception ex){
			Log.e(TAG, "Error: "+ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads a blank page to leave the response page, and clears the message and both button groups
	 * before showing the one that fits the code. Codes 0, 5, 1 and -1 show the result panel. Any
	 * other code leaves the WebView visible on the blank page with no panel.
	 */
	public void respuestaTransa(int codres){
		Log.i(TAG, "Hay respuesta de transaccion: "+codres);
		webview.loadUrl("about:blank");
		((TextView)findViewById(R.id.mensaje_respuesta_txt)).setText("");
		findViewById(R.id.botones_exito_layout).setVisibility(View.GONE);
		findViewById(R.id.botones_fallo_layout).setVisibility(View.GONE);
		switch(codres){
			//Autorizado
			case 0:
				webview.setVisibility(View.GONE);
				findViewById(R.id.respuesta_layout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.mensaje_respuesta_txt)).setText(R.string.mensaje_compra_resultado_autorizado);
				findViewById(R.id.botones_exito_layout).setVisibility(View.VISIBLE);
			break;
			//Rechazado
			case 5:
				webview.setVisibility(View.GONE);
				findViewById(R.id.respuesta_layout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.mensaje_respuesta_txt)).setText(R.string.mensaje_compra_resultado_rechazado);
				findViewById(R.id.botones_fallo_layout).setVisibility(View.VISIBLE);
			break;
			//Denegado
			case 1:
				webview.setVisibility(View.GONE);
				findViewById(R.id.respuesta_layout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.mensaje_respuesta_txt)).setText(R.string.mensaje_compra_resultado_denegado);
				findViewById(R.id.botones_fallo_layout).setVisibility(View.VISIBLE);
			break;
			//Error
			case -1:
				webview.setVisibility(View.GONE);
				findViewById(R.id.respuesta_layout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.mensaje_respuesta_txt)).setText(R.string.mensaje_compra_resultado_error);
				findViewById(R.id.botones_fallo_layout).setVisibility(View.VISIBLE);
			break;
		}
		
	}
	
	/**
	 * Hides the result panel and shows the form again, so the user can resubmit with the buy
	 * button.
	 */
	public void reintentar(View v){
		findViewById(R.id.respuesta_layout).setVisibility(View.GONE);
		findViewById(R.id.formulario_layout).setVisibility(View.VISIBLE);
	}
	
	public void cancelar(View v){
		this.finish();
	}
	
	public void hecho(View v){
		this.finish();
	}
	
	/**
	 * Metodo que realiza la compra haciendo
	 * un POST a la url beginpurchase
	 */
	public void comprar(String key){
		// Hides the soft keyboard before the form is swapped for the WebView.
		cerrarTeclado();
		// When the box is checked, the data are stored locally and then sent to the server in the
		// background. That update's result is only logged and does not stop the purchase.
		if(guardar_chb.isChecked()){
			//si marco la opcion de guardar se procede a guardar los datos de facturacion
			// localmente
			DatosFacturacion df = new DatosFacturacion();
			df.setNo_nombre(nombre_txt.getText().toString());
			df.setNo_apelli(apellido_txt.getText().toString());
			df.setNo_correo(email_txt.getText().toString());
			df.setNu_telefo(telefono_txt.getText().toString());
			df.setNo_direcc(direccion_txt.getText().toString());
			df.setCo_postal(zip_txt.getText().toString());
			// May be null if no province was selected since the provinces last loaded.
			df.setCo_ubigeo(coubigeo_selected);
			((ApplicationPT)getApplicationContext()).getPersistence_manager().guardarDatosFacturacion(this, df);
			
			//se actualiza online
			ApplicationPT application = (ApplicationPT)getApplicationContext();
			actualizarDatosFacturacion(
					application.getSesion_manager().getSesion().getUsuario().getPersona().getCo_person(), 
					df.getNo_nombre(), 
					df.getNo_apelli(), 
					df.getNo_correo(), 
					df.getNu_telefo(), 
					df.getNo_direcc(), 
					df.getCo_ubigeo(), 
					df.getCo_postal());
		}
		findViewById(R.id.formulario_layout).setVisibility(View.GONE);
		findViewById(R.id.webview).setVisibility(View.VISIBLE);
		Log.i(TAG, "A consultar url con data: "+getPostData());
		// The session credential and the fetched key go in the query string; the body is
		// getPostData encoded as UTF-8 bytes.
		webview.postUrl(
				"https://compras.example/webapp/beginpurchase?x-auth-credential="+
						SesionManager.obtenerCrd(getApplicationContext())+
						"&x-key-credential="+key, 
						EncodingUtils.getBytes(getPostData(), "utf-8"));
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body; each field passes through codificar, e.g.
	 * nombre "Ana María" becomes "nombre=Ana+Mar%C3%ADa&", while codpaq is appended as is.
	 */
	private String getPostData(){
		String data = "";
		data += "nombre="+codificar(nombre_txt.getText().toString())+"&";
		data += "apellido="+codificar(apellido_txt.getText().toString())+"&";
		data += "email="+codificar(email_txt.getText().toString())+"&";
		data += "telefono="+codificar(telefono_txt.getText().toString())+"&";
		data += "direccion="+codificar(direccion_txt.getText().toString())+"&";
		data += "ciudad="+codificar(provincia)+"&";
		data += "departamento="+codificar(departamento)+"&";
		data += "pais="+codificar(pais_txt.getText().toString())+"&";
		data += "zip="+codificar(zip_txt.getText().toString())+"&";
		data += "codpaq="+paquete.getCodigo();
		return data;
	}
	
	/**
	 * Codifica un valor para enviarlo como parametro de formulario.
	 */
	private String codificar(String valor){
		try{
			// String.valueOf turns a null value into the text "null", so a department or province
			// never selected is sent as "null".
			return URLEncoder.encode(String.valueOf(valor), "UTF-8");
		}catch(UnsupportedEncodingException ex){
			return String.valueOf(valor);
		}
	}
	
	/**
	 * Returns false if any of the six text fields is empty; the country field and the spinners are
	 * not checked, and a field holding only spaces counts as filled.
	 */
	public boolean validarDatosObligatorio(){
		if(
			nombre_txt.getText().toString() == null || nombre_txt.getText().toString().isEmpty() ||
			apellido_txt.getText().toString() == null || apellido_txt.getText().toString().isEmpty() ||
			email_txt.getText().toString() == null || email_txt.getText().toString().isEmpty() ||
			telefono_txt.getText().toString() == null || telefono_txt.getText().toString().isEmpty() ||
			direccion_txt.getText().toString() == null || direccion_txt.getText().toString().isEmpty() ||
			zip_txt.getText().toString() == null || zip_txt.getText().toString().isEmpty()){
			return false;
		}
		return true;
	}
	
	public void obtenerKey(){
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
		new AsyncTask<String, Object, String>(){
			@Override
			protected void onPostExecute(String res) {
				procesDialog.dismiss();
				// A null result covers every failure, an exception or a non-200 response, and
				// shows the connection error toast. Otherwise the response body is used as the key
				// as is.
				if(res != null){
					Log.i(TAG, "Se obtuvo la key");
					comprar(res);
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.mensaje_error_conexion), 
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			@Override
			protected String doInBackground(String... params) {
				String res = null;
				try{
					Log.i(TAG, "Se consultara la URL: "+params[0]);
					URL url = new URL(params[0]);
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					// Connecting and reading each time out after 10 seconds, which ends in the
					// catch with a null result.
					con.setConnectTimeout(10000);
					con.setReadTimeout(10000);
					// The "Connection: close" header is only sent when SDK_INT is above 13.
					if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13)
						con.setRequestProperty("Connection", "close");
					con.connect();
					int selection = con.getResponseCode();
					if(selection == HttpURLConnection.HTTP_OK){
						InputStream in = con.getInputStream();
						res = readStream(in);
						con.disconnect();
					}else{
						con.disconnect();
						// Thrown into the catch below, so res stays null and the caller shows the
						// error toast.
						throw new Exception("No se establecion conexion con el servidor, response code: "+selection);
					}
				}catch(Exception ex){
					Log.e(TAG, "Error descargando url: "+ex);
					ex.printStackTrace();
				}
				return res;
			}
		}.execute("https://compras.example/webapp/rest/auth/obtenerKey");
	}
	
	public void actualizarDatosFacturacion(final Integer co_person, final String no_nombre, final String no_apelli, final String no_correo, 
			final String nu_telefo, final String no_direcc, final String co_ubigeo, final String co_postal){
		// The arguments travel through execute as Objects. Each text is rebuilt with +"", which
		// turns null into "null", and the outcome is only logged.
		new AsyncTask<Object, Object, Boolean>(){
			@Override
			protected void onPostExecute(Boolean res) {
				if(res)
					Log.d(TAG, "Se actualizo los datos de facturazion");
				else
					Log.e(TAG, "No se pudo actualizar los datos de facturazion");
			}
			@Override
			protected Boolean doInBackground(Object... params) {
				return PersonaWS.actualizarDatosFacturacion((Integer)params[0], params[1]+"", params[2]+"", params[3]+"", params[4]+"", 
						params[5]+"", params[6]+"", params[7]+"");
			}
		}.execute(co_person, no_nombre, no_apelli, no_correo, nu_telefo, no_direcc, co_ubigeo, co_postal);
	}
	
	/**
	 * Joins the lines without separators, so "ab\ncd" comes back as "abcd". On an IOException it
	 * returns whatever was read before the error, and closing the reader also closes the stream.
	 */
	public String readStream(InputStream is) {
	    BufferedReader reader = null;
	    String res = "";
	    try {
	        reader = new BufferedReader(new InputStreamReader(is));
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	res += line;
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return res;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.i(TAG, "OnStar()");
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
		super.onStop();
		Log.i(TAG, "onstop: ");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "OnRestart()");
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");
		// Dismissed with its window, so a request still running finds it already dismissed.
		if(procesDialog != null) procesDialog.dismiss();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Adds the left-to-right slide after the activity finishes on back.
		overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()){
			// The action bar Up button behaves exactly like back, animation included.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
        }
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Hides the soft keyboard for the focused view; does nothing when no view has focus.
	 */
	private void cerrarTeclado(){
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
