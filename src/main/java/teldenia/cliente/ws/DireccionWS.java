/*
 * Client calls for the "direccion" REST service: registering, listing, editing and deleting a
 * user's favourite addresses, reading a directory list, and searching places near a coordinate.
 * Every method follows the same sequence as CreditoWS. It builds the URL from the base address,
 * the method name and the path values, runs it through UtilWebService.ejecutarUrl, and on a 401
 * retries once with the SesionManager credential in an x-auth-credential header. The methods
 * differ only in how a 200 becomes a result: a Gson object or list, a raw string, or a boolean
 * that means the status was 200. Exceptions are logged and swallowed, leaving the method's initial
 * result.
 */
package teldenia.cliente.ws;

import android.util.Log;

import com.google.gson.Gson;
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
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;
import teldenia.cliente.util.ResponseWS;

public class DireccionWS {
	private static final String TAG = "DireccionWS";
	private static final String WSNAME = "direccion";
	/**
	 * Shared prefix to which each method appends its own method name and path segments.
	 */
	private static String URL = "https://ws.servicio.example:8082/P1TM/rest/"+WSNAME+"/";
	
	/**
	 * Returns the saved address parsed from a 200 body, or null on any other final status, a
	 * missing entity, or an exception.
	 */
	public static DireccionFavorita registrarDireccion(Integer co_usuari, String direccion, String nombre, 
			Double latitud, Double longitud, Integer tipo, String no_refere) {
		String METHOD_NAME = "registrarDireccion";
		DireccionFavorita res = null;
	
		try {
			// Text values pass through encodeStringUrl, while co_usuari, latitud, longitud and
			// tipo are appended in their toString form. For example latitud -12.05 and tipo 1 add
			// the segments -12.05 and 1, and a null Integer or Double adds the text null.
			String url = URL + METHOD_NAME + "/" + co_usuari + "/" + UtilWebService.encodeStringUrl(direccion) + 
					"/" + UtilWebService.encodeStringUrl(nombre) + "/" + latitud + "/" + longitud + "/" + tipo + 
					"/" + UtilWebService.encodeStringUrl(no_refere);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					Gson g = new Gson();
					res = g.fromJson(EntityUtils.toString(res_entity), DireccionFavorita.class);
				}
			} else if(response.getStatusLine().getStatusCode() == 401) {
				// Retry path, taken only when the stored credential is non-null and non-empty; any
				// retry status other than 200 leaves res null.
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
							res = g.fromJson(EntityUtils.toString(res_entity), DireccionFavorita.class);
						}
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Returns the user's favourite addresses, or null when the request does not end in a 200 with
	 * an entity. A JSON body of [] gives an empty list, so null and empty mean different things to
	 * callers.
	 */
	public static List<DireccionFavorita> obtenerDireccionesFavoritas(Integer co_usuari) {
		String METHOD_NAME = "obtenerDireccionesFavoritas";
		List<DireccionFavorita> l_direcciones = null;
	
		try {
			String url = URL + METHOD_NAME + "/" + co_usuari;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					Gson g = new Gson();
					// The anonymous TypeToken subclass keeps the element type, so Gson creates
					// DireccionFavorita objects.
					Type listType = new TypeToken<List<DireccionFavorita>>(){}.getType();
					l_direcciones = g.fromJson(EntityUtils.toString(res_entity), listType);
				}
			} else if(response.getStatusLine().getStatusCode() == 401) {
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
							Type listType = new TypeToken<List<DireccionFavorita>>(){}.getType();
							l_direcciones = g.fromJson(EntityUtils.toString(res_entity), listType);
						}
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + l_direcciones);
		return l_direcciones;
	}
	
	/**
	 * Success is judged by status alone: the result is true exactly when the first request or its
	 * authorised retry returns 200, and the body is never read.
	 */
	public static boolean eliminarDireccion(Integer co_usuari, Integer co_direc) {
		String METHOD_NAME = "eliminarDireccion";
		boolean res = false;
	
		try {
			// Both ids are appended as they are; user 7 and address 3 give
			// .../eliminarDireccion/7/3.
			String url = URL + METHOD_NAME + "/" + co_usuari + "/" + co_direc;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			if(response.getStatusLine().getStatusCode() == 200) {
				res = true;
			} else if(response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if(crd != null && !crd.isEmpty()) {
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					if(response.getStatusLine().getStatusCode() == 200) {
						res = true;
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
	
	/**
	 * Takes no parameters; a failed call gives null and an empty JSON array gives an empty list,
	 * as in obtenerDireccionesFavoritas.
	 */
	public static List<Directorio> obtenerDirectorio() {
		String METHOD_NAME = "obtenerDirectorio";
		List<Directorio> l_directorio = null;
	
		try {
			String url = URL + METHOD_NAME;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					Gson g = new Gson();
					Type listType = new TypeToken<List<Directorio>>(){}.getType();
					l_directorio = g.fromJson(EntityUtils.toString(res_entity), listType);
				}
			} else if(response.getStatusLine().getStatusCode() == 401) {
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
							Type listType = new TypeToken<List<Directorio>>(){}.getType();
							l_directorio = g.fromJson(EntityUtils.toString(res_entity), listType);
						}
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + l_directorio);
		return l_directorio;
	}
	
	/**
	 * Searches for places matching query around the given coordinates and returns the body
	 * unparsed as a String, leaving JSON decoding to the caller. The response code is the status
	 * of the last request made.
	 */
	public static ResponseWS buscarLugares(String query, Double latitud, Double longitud) {
		String METHOD_NAME = "buscarLugares";
		ResponseWS res = new ResponseWS();
	
		try {
			// Here both coordinates go through encodeDoubleUrl, while registrarDireccion appends
			// them directly.
			String url = URL + METHOD_NAME + "/" + UtilWebService.encodeStringUrl(query) + "/" + UtilWebService.encodeDoubleUrl(latitud) + 
					"/" + UtilWebService.encodeDoubleUrl(longitud);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if(crd != null && !crd.isEmpty()) {
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					// Replaces the 401 with the retry's status, so a caller sees 401 only when no
					// credential was stored or the retry was also refused.
					res.setResponse_code(response.getStatusLine().getStatusCode());
					if(response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if(res_entity != null) {
							res.setResponse(EntityUtils.toString(res_entity));
						}
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			// After an exception the response code is whatever was last set, and the response
			// keeps its ResponseWS default if the failure came before setResponse.
			Log.e(TAG, "Ex: " + ex);
		}
		return res;
	}
	
	/**
	 * Sends no_direc and no_abrevi as encoded path segments after the raw id co_direcc. Returns
	 * true only when the first request or its retry returns 200, and the body is ignored.
	 */
	public static boolean editarDireccion(Integer co_direcc, String no_direc, String no_abrevi) {
		String METHOD_NAME = "editarDireccion";
		boolean res = false;
	
		try {
			String url = URL + METHOD_NAME + "/" + co_direcc + "/" + UtilWebService.encodeStringUrl(no_direc) + "/" + UtilWebService.encodeStringUrl(no_abrevi);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			if(response.getStatusLine().getStatusCode() == 200) {
				res = true;
			} else if(response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if(crd != null && !crd.isEmpty()) {
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					if(response.getStatusLine().getStatusCode() == 200) {
						res = true;
					}
				}
			} else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
}
