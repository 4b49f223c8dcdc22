/*
 * Volley request that sends the given form parameters with the chosen HTTP method and priority and
 * turns the response body into an org.json JSONObject. Volley calls parseNetworkResponse first,
 * which yields either a success carrying cache headers or a ParseError. A success then reaches
 * deliverResponse, which hands it to the listener; an error goes to the error listener passed to
 * the constructor.
 */
package teldenia.cliente.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonVolleyRequest extends Request<JSONObject> {
	private static final String TAG = "JsonVolleyRequest";
	private final Response.Listener<JSONObject> listener;
	/**
	 * Starts empty and nothing in this class adds to it, so getHeaders supplies no extra headers.
	 */
	private Map<String,String> m_header=new HashMap<String, String>();
	private Map<String,String> m_params=null;
	private Priority priority=Priority.NORMAL;

	public JsonVolleyRequest(String url,int req_type,Priority priority,
							 Context context,Map<String,String> m_params,
							 Response.Listener<JSONObject> listener,Response.ErrorListener errorListener ) {
		super(req_type, url, errorListener);
		this.listener = listener;
		this.m_params = m_params;
		// A null priority keeps the NORMAL default instead of storing null.
		if (priority!=null)
			this.priority=priority;

		Log.d(TAG,"A consultar URL: " + url );
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return m_header;
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		// Returns the map passed to the constructor as is, which may be null.
		return m_params;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result;
		try {
			// The body is always decoded as UTF-8, whatever charset the response headers declare.
			String jsonString = new String(response.data,
					"UTF-8");

			result = Response.success(new JSONObject(jsonString) ,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure, including invalid JSON or a body that is not a JSON object, such as an
			// array, becomes a ParseError, so the error listener receives it instead of the
			// response listener.
			Log.e(TAG, "Error", e);
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
