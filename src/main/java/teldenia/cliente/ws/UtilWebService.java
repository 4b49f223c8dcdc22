/*
 * Runs HTTP GET requests through one HttpClient kept on the application's session manager, and
 * offers helpers that turn possibly-null values into URL path pieces. The client is created and
 * stored on first use, so later calls reuse it and its parameters. ejecutarUrl sets both timeouts
 * on that shared client before every request, then attaches the headers and URI, executes the
 * request and returns the response with its body unread. The encode helpers map null to a
 * placeholder instead of failing.
 */
package teldenia.cliente.ws;

import android.util.Log;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import teldenia.cliente.ApplicationPT;

public class UtilWebService {
	
	
	public static HttpResponse ejecutarUrl(URI uri, Map<String, String> headers, Integer connectTimeoutSec, Integer readTimeoutSec) throws Exception{
		
		// The client lives on the session manager, so its parameters, timeouts included, are
		// shared by every caller; a new one is stored back for reuse.
		HttpClient httpclient = ((ApplicationPT) ApplicationPT.getContext()).getSesion_manager().getHttp_client();
		
		if (httpclient == null){
			httpclient = new DefaultHttpClient();
			((ApplicationPT) ApplicationPT.getContext()).getSesion_manager().setHttp_client(httpclient);
			Log.i("CallWebService", "Se ha creado un nuevo HttpClient");
		}
		
		// Timeouts are given in seconds; default is 15 seconds
		if (connectTimeoutSec != null && readTimeoutSec != null ){
			// Both values must be non-null to take effect; if either is null, both fall back to
			// 15000 ms. Seconds become milliseconds, e.g. 20 gives 20000.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), connectTimeoutSec*1000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), readTimeoutSec*1000);
		} else{
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);
		} 
		Log.i("CallWebService", "A ejecutar URL: " + uri.toASCIIString());
		Log.i("CallWebService", "A ejecutar URL - timeout: " + HttpConnectionParams.getConnectionTimeout(httpclient.getParams()));
		Log.i("CallWebService", "A ejecutar URL - linger: " + HttpConnectionParams.getLinger(httpclient.getParams()));
		Log.i("CallWebService", "A ejecutar URL - so_timeout: " + HttpConnectionParams.getSoTimeout(httpclient.getParams()));
		Log.i("CallWebService", "A ejecutar URL - socket_buffer: " + HttpConnectionParams.getSocketBufferSize(httpclient.getParams()));
		HttpGet request = new HttpGet();
	    
	    if (headers != null){
	    		for (Map.Entry<String, String> entry : headers.entrySet()){
	    			// Logs the index of the first newline in each value, or -1 if there is none; a
	    			// null header value would throw here.
	    			Log.i("CallWebService", "Linebreak: " + entry.getValue().indexOf("\n"));
	    			Log.i("CallWebService", "Se seteara el header: " + entry.getKey());
	    			request.setHeader(entry.getKey(), entry.getValue());
	    		}
	    }
        request.setURI(uri);
        long time_bef = new Date().getTime();
        // Blocks until the response arrives or a timeout fires; the entity is left for the caller
        // to read.
        HttpResponse hr = httpclient.execute(request);
        if (hr.getHeaders("Content-Length") != null && hr.getHeaders("Content-Length").length > 0){
        	Log.d("CallWebService", "Content-Length: " + hr.getHeaders("Content-Length")[0].getValue());
        }
        long time_aft = new Date().getTime();
        // Elapsed milliseconds from just before execute until after the Content-Length log.
        Log.d("CallWebService", "Deomro: " + (time_aft - time_bef));
		return hr;
	}

	public static String encodeStringUrl(String item_url){
		// Null or empty input yields the literal text "null" rather than an empty segment.
		if (item_url == null || item_url.isEmpty()){
			return "null";
		} else{
			try {
				// Slashes become the marker #slh before encoding, so the result has no raw slash
				// and the # is percent-encoded: "a/b c" becomes "a%23slhb+c".
				item_url = URLEncoder.encode(item_url.replace("/", "#slh"), "UTF-8");
			} catch (Exception ex){
				// On failure the input is returned unencoded, slashes kept.
				Log.e("encodeStringUrl", "Error al tratar de encodificar " + item_url + " : " + ex);
			}
		}
		return item_url;
	}
	
	public static Integer encodeIntUrl(Integer item_url){
		// Null maps to -1, as in the Double and Long versions, so a real -1 cannot be told apart
		// from a missing value.
		if (item_url == null){
			return -1;
		} else {
			return item_url;
		}
	}
	
	public static Double encodeDoubleUrl(Double item_url){
		if (item_url == null){
			return -1.0;
		} else {
			return item_url;
		}
	}
	
	public static Long encodeLongUrl(Long item_url){
		if (item_url == null){
			return Long.valueOf(-1);
		} else {
			return item_url;
		}
	}
}
