package teldenia.cliente.util;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Consulta bloqueante al Geocoding API que devuelve el JSON de respuesta. abort() se llama desde
 * otro hilo (el de la UI) para cancelar la consulta en curso.
 */
public class GeodecodingJSONParser {

	private static final String TAG = "GeodecodingJSONParser";

	private volatile HttpGet request;
	private volatile boolean abortado = false;

	/**
	 * Retorna null si la consulta fallo o fue abortada.
	 */
	public JSONObject getJSONFromUrl(String url) {
		JSONObject json = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);
			HttpGet get = new HttpGet(url);
			request = get;
			// Un abort que llego antes de crear el request
			if (abortado) {
				return null;
			}
			HttpResponse response = httpclient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					json = new JSONObject(EntityUtils.toString(entity, "UTF-8"));
				}
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		} finally {
			request = null;
			httpclient.getConnectionManager().shutdown();
		}
		return abortado ? null : json;
	}

	/**
	 * Cancela la consulta en curso; no hace nada si no hay ninguna o ya termino.
	 */
	public void abort() {
		abortado = true;
		HttpGet actual = request;
		if (actual != null) {
			actual.abort();
		}
	}
}
