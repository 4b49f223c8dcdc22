/*
 * Calls the notice REST endpoints with one static method per operation, each appending its method
 * name and ids as path segments to a base URL. A 401 reply triggers one retry with the credential
 * stored in the session, sent in the x-auth-credential header. Any other non-200 status is only
 * logged. Results come back in a ResponseWS holding the last HTTP status and the parsed body,
 * except eliminarAviso, which returns a boolean. Every exception is caught and logged, so callers
 * never see one thrown.
 */
package teldenia.cliente.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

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
import teldenia.cliente.util.Aviso;
import teldenia.cliente.util.JsonDateDeserializer;
import teldenia.cliente.util.ResponseWS;

public class AvisoWS {
	
	private static final String TAG = "AvisoWS";
	private static final String WSNAME = "aviso";
	private static String URL = "https://workflow.service.example:8082/P1TM/rest/aviso/";
	
	
	/**
	 * Puts the parsed List of Aviso into the response. A body that is empty or absent leaves the
	 * response unset while the status code remains 200.
	 */
	public static ResponseWS obtenerAvisos(Integer co_usuari){
		String METHOD_NAME = "obtenerAvisos";
		ResponseWS res = new ResponseWS();
		try {			
			
			// Example: co_usuari 7 gives the base URL plus "obtenerAvisos/7"; a null id becomes
			// the text "null".
			String url = URL + METHOD_NAME + "/" + co_usuari;
			HttpResponse response = UtilWebService.ejecutarUrl(new java.net.URI(url), null, null, null);			
			res.setResponse_code(response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();	
				if (res_entity != null){
					
					String entity = EntityUtils.toString(res_entity);
					if (entity != null && !entity.isEmpty()){
						// The custom deserializer handles every java.util.Date field inside Aviso.
						Gson g = new GsonBuilder()
						.registerTypeAdapter(java.util.Date.class, new JsonDateDeserializer()).create();
						// The anonymous TypeToken subclass keeps the List<Aviso> element type at
						// runtime, so Gson builds Aviso objects instead of generic maps.
						Type listType = new TypeToken<List<Aviso>>() {}.getType();
						res.setResponse(g.fromJson(entity, listType));
					}			
				}								
			} else if (response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG, "La sesion no esta autorizada");				
				// With no stored credential, or an empty one, no retry is made and the result
				// keeps status 401.
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());			
				if (crd != null && !crd.isEmpty()){
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new java.net.URI(url), mapa_headers, null, null);			
					// The retry's status replaces the 401. There is only one retry, so a second
					// 401 is returned as is.
					res.setResponse_code(response.getStatusLine().getStatusCode());
					
					if (response.getStatusLine().getStatusCode() == 200){
						HttpEntity res_entity = response.getEntity();	
						if (res_entity != null){
							
							String entity = EntityUtils.toString(res_entity);
							if (entity != null && !entity.isEmpty()){
								Gson g = new GsonBuilder()
								.registerTypeAdapter(java.util.Date.class, new JsonDateDeserializer()).create();
								Type listType = new TypeToken<List<Aviso>>() {}.getType();
								res.setResponse(g.fromJson(entity, listType));
							}			
						}								
					}
					
					
				}								
			}  else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");				
			}			
			
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);			
			// Only this method resets the code to 0 on an exception, which lets its callers tell a
			// failed call from an HTTP status.
			res.setResponse_code(0);
		}
		return res;
	}
	
	public static ResponseWS registrarLeida(Integer co_usuari, Integer co_aviso){
		String METHOD_NAME = "registrarLeida";
		ResponseWS res = new ResponseWS();
		try {
			String url = URL + METHOD_NAME + "/" + co_usuari + "/" + co_aviso;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null){
					// parseBoolean returns true only for "true", ignoring case; any other body,
					// such as "1", gives false.
					res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
				}
			} else if (response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG, "La sesion no esta autorizada");				
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());			
				if (crd != null && !crd.isEmpty()){
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);						
					res.setResponse_code(response.getStatusLine().getStatusCode());
					
					if (response.getStatusLine().getStatusCode() == 200){
						HttpEntity res_entity = response.getEntity();	
						if (res_entity != null){							
							res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
						}								
					}
				}			
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");				
			}
			
		} catch (Exception ex){
			Log.e(TAG, "Ex: " + ex);			
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Returns true only when the first call or the retry answers 200; the body is never read.
	 */
	public static boolean eliminarAviso(Integer co_usuari, Integer co_aviso){
		String METHOD_NAME = "eliminarAviso";
		boolean res = false;
		try {
			String url = URL + METHOD_NAME + "/" + co_usuari + "/" + co_aviso;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			
					
			if (response.getStatusLine().getStatusCode() == 200){
				res = true;
			} else if (response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG, "La sesion no esta autorizada");				
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());			
				if (crd != null && !crd.isEmpty()){
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);				
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);		
					if (response.getStatusLine().getStatusCode() == 200){
						res = true;
					}
					
				}			
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");				
			}
		} catch (Exception ex) {
			res = false;
			Log.e(TAG, "Ex: " + ex);			
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Puts the unread count, parsed as an Integer, into the response.
	 */
	public static ResponseWS obtenerNumeroSinLeer(Integer co_usuari){
		String METHOD_NAME = "obtenerNumeroSinLeer";
		ResponseWS res = new ResponseWS();
		try {			
			
			String url = URL + METHOD_NAME + "/" + co_usuari;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);			
			res.setResponse_code(response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();	
				if (res_entity != null){
					
					String entity = EntityUtils.toString(res_entity);
					if (entity != null && !entity.isEmpty()){						
						// parseInt rejects surrounding whitespace or any non-numeric text. The
						// exception is caught below, so the response stays unset while the status
						// code stays 200.
						res.setResponse(Integer.parseInt(entity));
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
							
							String entity = EntityUtils.toString(res_entity);
							if (entity != null && !entity.isEmpty()){
								
								res.setResponse(Integer.parseInt(entity));
							}			
						}								
					}
					
					
				}								
			}  else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");				
			}			
			
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);			
		}
		return res;
	}

}
