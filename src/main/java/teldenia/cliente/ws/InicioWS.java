/*
 * Fetches a user's start data from the inicio endpoint, passing session, device and user ids plus
 * a URL-encoded JSON request in the path. Unlike the other calls, it sends the request only with a
 * stored credential in x-auth-credential, and it passes 15 and 15 as the last two ejecutarUrl
 * arguments. A 200 with a non-empty body is parsed into a JSONObject. The finally block consumes
 * the entity.
 */
package teldenia.cliente.ws;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.ResponseWS;

public class InicioWS {

	private static final String WSNAME = "inicio";
	private static String URL = "https://api.backend.example:8082/app/rest/inicio/";
	
	private static final String TAG = "InicioWS";
	
	/**
	 * Obtiene la data necesaria para un user
	 * 
	 * Retorna un JSONObject con la data obtenida
	 * */
	public static ResponseWS obtenerData(Integer co_sesion, Integer co_dispos, Integer co_usuari, String json_request){
		final String METHOD_NAME = "obtenerData";
		
		ResponseWS res = new ResponseWS();
		HttpResponse response = null;
		try {
			//El url de la llamada
			String url = URL + METHOD_NAME + "/" + co_sesion + "/" + co_dispos + "/" + co_usuari + "/" + UtilWebService.encodeStringUrl(json_request);

			// Without a credential no request is made, and res is returned with neither code nor
			// response set.
			String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
			if(crd != null && !crd.isEmpty()){
				Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
				Map<String, String> mapa_headers = new HashMap<String, String>();
				mapa_headers.put("x-auth-credential", crd);
				
				response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, 15, 15);
				res.setResponse_code(response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity res_entity = response.getEntity();
					if(res_entity != null){
						String string = EntityUtils.toString(res_entity);
						// An empty body leaves the response unset instead of reaching the JSON
						// parser.
						if(string != null && !string.isEmpty())
							res.setResponse(new JSONObject(string));
					}
				} else {
					Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
				}
			} else {
				Log.e(TAG, "No hay cabeceras de logueo");
			}
		} catch (Exception ex) {
			// A body that is not valid JSON throws here; the 200 code already stored in res
			// remains.
			Log.e(TAG, "Ex: " + ex);
		} finally {
			try {
				// Runs on every path; response stays null when no credential was found, so nothing
				// is consumed then.
				if(response != null) response.getEntity().consumeContent();
			} catch (Exception ex) {
				Log.e(TAG, "OJO AL PIOJO");
				ex.printStackTrace();
			}
		}
		
		return res;
	}
	
}
