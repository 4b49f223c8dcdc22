/*
 * Wraps three calls to the "credito" REST service: reading an account for a user, listing
 * packages, and buying a package. Each method builds a URL from the base address, the method name
 * and any path values, then sends it through UtilWebService.ejecutarUrl with no headers. On a 401
 * it reads the stored credential from SesionManager and repeats the same URL once with that
 * credential in an x-auth-credential header. The body is parsed only when the final status is 200,
 * and every exception is caught and logged, so callers must check for null or for the ResponseWS
 * code instead of catching errors.
 */
package teldenia.cliente.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Cuenta;
import teldenia.cliente.util.JsonDateDeserializer;
import teldenia.cliente.util.Paquete;
import teldenia.cliente.util.ResponseWS;

public class CreditoWS {
	private static final String TAG = "CreditoWS";
	private static final String WSNAME = "credito";
	/**
	 * Base address that already ends in the service segment and a slash, so each method only
	 * appends its method name and path segments, giving for example URL + "obtenerCuenta/" + the
	 * encoded user id.
	 */
	private static String URL = "https://ws.servicio.example:8082/P1TM/rest/"+WSNAME+"/";
	
	/**
	 * Returns the account parsed from a 200 body, or null when the status is neither 200 nor a 401
	 * that succeeds on retry, when the entity is absent, or when any step throws.
	 */
	public static Cuenta obtenerCuenta(Integer co_usuari) {
		String METHOD_NAME = "obtenerCuenta";
		Cuenta res = null;
	
		try {
			String url = URL + METHOD_NAME + "/" + UtilWebService.encodeIntUrl(co_usuari);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					Gson g = new Gson();
					res = g.fromJson(EntityUtils.toString(res_entity), Cuenta.class);
				}
			} else if(response.getStatusLine().getStatusCode() == 401) {
				// A 401 gets exactly one retry: the same URL with the stored credential as the
				// x-auth-credential header. A null or empty credential ends the call here with res
				// still null, and a retry that does not return 200 is not logged.
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if(crd != null && !crd.isEmpty()) {
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					if(response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if(res_entity != null) {
							Gson g = new Gson();
							res = g.fromJson(EntityUtils.toString(res_entity), Cuenta.class);
						}
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			// Makes every failure yield null, including a malformed URI or JSON that Gson cannot
			// parse.
			res = null;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * The returned ResponseWS carries the status of the last request made, which is the retry's
	 * status if a 401 led to one. Its response is a List<Paquete> only when that status is 200 and
	 * the body is non-empty; otherwise the response field keeps its ResponseWS default.
	 */
	public static ResponseWS obtenerPaquetes() {
		String METHOD_NAME = "obtenerPaquetes";
		ResponseWS res = new ResponseWS();
	
		try {
			String url = URL + METHOD_NAME;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					String entity = EntityUtils.toString(res_entity);
					// The empty-body check means Gson is never given an empty string; in that case
					// only the 200 code is reported.
					if(entity != null && !entity.isEmpty()) {
						// Date fields in the package JSON are read by JsonDateDeserializer instead
						// of by Gson's default date handling.
						Gson g = new GsonBuilder()
								.registerTypeAdapter(Date.class, new JsonDateDeserializer())
								.create();
						// TypeToken captures the generic type List<Paquete>, which a class literal
						// cannot express, so Gson builds Paquete elements instead of generic maps.
						Type listType = new TypeToken<List<Paquete>>(){}.getType();
						res.setResponse(g.fromJson(entity, listType));
					}
				}
			} else if(response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if(crd != null && !crd.isEmpty()) {
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					// Overwrites the first 401 so the caller sees the retry's outcome; when no
					// credential is stored the code stays 401.
					res.setResponse_code(response.getStatusLine().getStatusCode());
					if(response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if(res_entity != null) {
							String entity = EntityUtils.toString(res_entity);
							if(entity != null && !entity.isEmpty()) {
								Gson g = new GsonBuilder()
										.registerTypeAdapter(Date.class, new JsonDateDeserializer())
										.create();
								Type listType = new TypeToken<List<Paquete>>(){}.getType();
								res.setResponse(g.fromJson(entity, listType));
							}
						}
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			// After an exception the code is whatever was set before it, so a parse failure after
			// a 200 still reports 200 with no response.
			Log.e(TAG, "Ex: " + ex);
		}
		return res;
	}
	
	/**
	 * Buys package co_paquet for person co_person. The response holds a Boolean parsed from the
	 * body, and the code follows the same last-request rule as obtenerPaquetes.
	 */
	public static ResponseWS comprarPaquete(Integer co_person, Integer co_paquet) {
		String METHOD_NAME = "comprarPaquete";
		ResponseWS respuesta = new ResponseWS();
	
		try {
			String url = URL + METHOD_NAME + "/" + UtilWebService.encodeIntUrl(co_person)+"/" + UtilWebService.encodeIntUrl(co_paquet);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			respuesta.setResponse_code(response.getStatusLine().getStatusCode());
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					// parseBoolean gives true only for the text true in any letter case; a body of
					// "1", "ok" or " true" gives false. A 200 code paired with false therefore
					// means the server answered something other than true.
					respuesta.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
				}
			} else if(response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if(crd != null && !crd.isEmpty()) {
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					if(response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if(res_entity != null) {
							respuesta.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
						}
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		return respuesta;
	}
}
