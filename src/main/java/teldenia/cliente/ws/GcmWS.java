/*
 * Sends a device's push id to the backend's gcm endpoint, first with no headers. If the server
 * answers 401 and a credential is stored, the same URL is called once more with that credential in
 * the x-auth-credential header. The last status code is put into a ResponseWS. On a 200, the body
 * read as a boolean is put there too. The ResponseWS is returned even when an exception is caught.
 */
package teldenia.cliente.ws;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.ResponseWS;

public class GcmWS {

	private static final String WSNAME = "gcm";
	private static String URL = "https://api.backend.example:8082/app/rest/gcm/";
	
	private static final String TAG = "GcmWS";
		
	public static ResponseWS actualizarGcmId(int co_dispos, String gcmid){
		// The id goes into the path as given, so device 7 and id abc give
		// .../gcm/actualizarGcmId/7/abc.
		final String METHOD_NAME = "actualizarGcmId";
		
		ResponseWS res = new ResponseWS();
		try {
			//El url de la llamada
			String url = URL + METHOD_NAME + "/" + co_dispos + "/" + gcmid + "";
			//Realizando la llamada
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			//Nunca eviar lo contrario, si asi se hace se debe de ajustar las guardas de "response.getStatusLine().getStatusCode() == CODE" sino no se leera
			res.setResponse_code(response.getStatusLine().getStatusCode());
			//Recibe en caso de exito o error
			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = response.getEntity();
				// Boolean.parseBoolean yields true only for the text "true" in any case; any other
				// body stores false.
				if(entity != null)
					res.setResponse(Boolean.parseBoolean(EntityUtils.toString(entity)));
				//Recibe en caso de fallo de auth
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				// With no stored credential the 401 stays as the response code and no retry is
				// made.
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					
					// The retry's status overwrites the 401 in res, so callers see the second
					// code; only a 200 on the retry fills the response, and other codes are not
					// logged.
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					res.setResponse_code(response.getStatusLine().getStatusCode());
					if(response.getStatusLine().getStatusCode() == 200){
						HttpEntity entity = response.getEntity();
						if(entity != null)
							res.setResponse(Boolean.parseBoolean(EntityUtils.toString(entity)));
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// Any exception is only logged; res keeps whatever code was set before it.
			Log.e(TAG, "Ex: " + ex);
		}
		
		return res;
	}
	
}
