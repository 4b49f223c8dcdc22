/*
 * Calls the corpor REST endpoints with the same retry-on-401 pattern as the other web-service
 * classes: one retry carrying the stored session credential in the x-auth-credential header.
 * insertarDatosCorite sends a value in the URL path and reads back a boolean. obtenerPopupCorpor
 * downloads a list of CorporIte and keeps the item whose co_corite is 5. Both return a ResponseWS
 * holding the last HTTP status, and both catch and log every exception.
 */
package teldenia.cliente.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.CorporIte;
import teldenia.cliente.util.ResponseWS;

public class CorporWS {
	
	private static final String TAG = "CorporWS";
	private static final String WSNAME = "corpor";
	private static String URL = "https://workflow.service.example:8082/P1TM/rest/corpor/";
	
	public static ResponseWS insertarDatosCorite(Integer co_carrer, int co_corite, String va_corite){
		String METHOD_NAME = "insertarDatosCorite";
		ResponseWS res = new ResponseWS();
		try {
					// va_corite is free text, so it goes through encodeStringUrl before becoming a
					// path segment. co_corite is a primitive and is never "null", unlike
					// co_carrer.
					String url = URL + METHOD_NAME + "/" + co_carrer + "/" + co_corite + "/" + UtilWebService.encodeStringUrl(va_corite);
					HttpResponse response = UtilWebService.ejecutarUrl(new java.net.URI(url), null, null, null);
					res.setResponse_code(response.getStatusLine().getStatusCode());
				
					if (response.getStatusLine().getStatusCode() == 200){
						HttpEntity res_entity = response.getEntity();
						
						Log.i(TAG, "res entity"+ res_entity);
					
						if (res_entity != null){
							Gson g = new Gson();
							// The Boolean comes from the raw body: true only for "true", ignoring
							// case.
							Boolean b = Boolean.parseBoolean(EntityUtils.toString(res_entity));	
							res.setResponse(b);							
						}					
					
					} else if (response.getStatusLine().getStatusCode() == 401){
						Log.i(TAG, "La sesion no esta autorizada");				
						String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());			
						if (crd != null && !crd.isEmpty()){
							Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
							Map<String, String> mapa_headers = new HashMap<String, String>();
							mapa_headers.put("x-auth-credential", crd);
						
							response = UtilWebService.ejecutarUrl(new java.net.URI(url), mapa_headers, null, null);
							// The retry's status replaces the 401 in the result.
							res.setResponse_code(response.getStatusLine().getStatusCode());
						
							if (response.getStatusLine().getStatusCode() == 200){
								HttpEntity res_entity = response.getEntity();	
								if (res_entity != null){
									Gson g = new Gson();
									Boolean b = Boolean.parseBoolean(EntityUtils.toString(res_entity));	
									res.setResponse(b);
								}								
							}
						
						
						}								
					}  else {
						Log.e(TAG, "fallo al registrar (" + response.getStatusLine().getStatusCode() + ")");				
					}			
		} catch (Exception ex) {
			// After an exception the result keeps whatever status and response were set before the
			// throw.
			Log.i(TAG, "Excepcion: " + ex);			
		}
		return res;
	}
		
	public static ResponseWS obtenerPopupCorpor(Integer co_carrer){
		String METHOD_NAME = "obtenerPopupCorpor";
		ResponseWS res = new ResponseWS();
		try {			
			
			String url = URL + METHOD_NAME + "/" + co_carrer;
			
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			Log.i(TAG, "URL entity "+ url);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();	
				Log.i(TAG, "res entity "+ res_entity);
							
				if (res_entity != null){
					GsonBuilder gb = new GsonBuilder();
					Gson gson = gb.create();
										
					Type l_type = new TypeToken<List<CorporIte>>(){}.getType();
					// Gson reads straight from the entity's content stream with the platform
					// default charset. An empty body yields null, and the loop below then throws,
					// which is caught and logged.
					List<CorporIte> lcI = gson.fromJson(new InputStreamReader(res_entity.getContent()), l_type);
					Log.i(TAG, "lista corite " + lcI);
					for (CorporIte ci: lcI){
						Log.i(TAG, "el corite " + ci.getNo_corite());
						// The loop never breaks, so when several items have co_corite 5 the last
						// one wins. For co_corite values [3, 5, 5], the second 5 is returned; with
						// no match the response stays unset.
						if (ci.getCo_corite() == 5) {
							res.setResponse(ci);
							Log.i(TAG, "res final " + res.getResponse());
						}	
						else {
							Log.i(TAG, "corite no es igual a 5 " + res.getResponse());
						}
					}
				}								
			} else if (response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG, "La sesion no esta autorizada");				
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());			
				if (crd != null && !crd.isEmpty()){
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new java.net.URI(url), mapa_headers, null, null);			
					res.setResponse_code(response.getStatusLine().getStatusCode());
					
					if (response.getStatusLine().getStatusCode() == 200){
						HttpEntity res_entity = response.getEntity();	
						if (res_entity != null){
							GsonBuilder gb = new GsonBuilder();
							Gson gson = gb.create();
												
							Type l_type = new TypeToken<List<CorporIte>>(){}.getType();
							// Same parsing and selection as the first attempt, without logging the
							// items that do not match.
							List<CorporIte> lcI = gson.fromJson(new InputStreamReader(res_entity.getContent()), l_type);
							Log.i(TAG, "lista corite " + lcI);
							for (CorporIte ci: lcI){
								Log.i(TAG, "el corite " + ci.getNo_corite());
								if (ci.getCo_corite() == 5) {
									res.setResponse(ci);
									Log.i(TAG, "res final " + res.getResponse());
								}	
							}
						}								
					}
					
					
				}								
			}  else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");				
			}			
			
		} catch (Exception ex) {
			// Any exception, including one from parsing, leaves the status code from the last
			// response in place.
			Log.e(TAG, "Ex: " + ex);			
		}
		return res;
	}
		
	
}
