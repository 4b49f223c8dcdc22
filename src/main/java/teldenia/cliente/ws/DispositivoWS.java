/*
 * Gets a numeric device code from the "dispositivo" REST service by sending device identifiers and
 * operating-system details as encoded path segments. Unlike the other service classes shown, this
 * method sends no credentialed retry after a 401.
 */
package teldenia.cliente.ws;

import android.util.Log;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class DispositivoWS {
	private static final String TAG = "DispositivoWS";
	private static final String WSNAME = "dispositivo";
	private static String URL = "https://ws.servicio.example:8082/P1TM/rest/"+WSNAME+"/";
	
	/**
	 * There are three outcomes: the integer from a 200 body, null for any other status or a
	 * missing entity, and -1 when anything throws. A body of "42" gives 42, while "abc" or "42"
	 * followed by a newline makes Integer.parseInt throw and gives -1.
	 */
	public static Integer obtenerCodigoDispositivo(String imei, String serie, Integer codigo_so, String version_so, String gcm_id) {
		String METHOD_NAME = "obtenerCodigoDispositivo";
		Integer co_dispos = null;
	
		try {
			String url = URL + METHOD_NAME + "/" + UtilWebService.encodeStringUrl(imei) + "/" + UtilWebService.encodeStringUrl(serie) + 
					"/" + UtilWebService.encodeIntUrl(codigo_so) + "/" + UtilWebService.encodeStringUrl(version_so) + "/" + UtilWebService.encodeStringUrl(gcm_id);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			if(response.getStatusLine().getStatusCode() == 200) {
				// Logs every response header at info level before the body is read.
				for(Header hd: response.getAllHeaders())
					Log.i(TAG, "Header: " + hd.getName() + " - " + hd.getValue());
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null) {
					co_dispos = Integer.parseInt(EntityUtils.toString(res_entity));
				}
			} else if(response.getStatusLine().getStatusCode() == 401)
				Log.i(TAG, "La sesion no esta autorizada, se volvera a llamar con los headers de sesion");
			else 
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
		} catch(Exception ex) {
			co_dispos = -1;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando co_dispos: " + co_dispos);
		return co_dispos;
	}
}
