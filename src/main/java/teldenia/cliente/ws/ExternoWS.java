package teldenia.cliente.ws;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.R;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.ResponseWS;

/**
 * Clase que se comunica con los servicios externos
 * 
 *
 */
public class ExternoWS {
	
	private static final String TAG = "ExternoWS";
	
	/**
	 * Metodo para buscar un lugar dado el query y su ubicacion
	 * 
	 * query: es el query otorgado por en usuario
	 * cerca: es un lat,long bias proporcionado por el dispositivo
	 * 
	 * @return una cadena con una json con el resultado de la llamada a foursquare
	 */
	public static ResponseWS searchFoursquarePlaces(String query, LatLon latlon){
		
		ResponseWS res = new ResponseWS();
		HttpResponse response = null;
		try {
			/*
			https://api.foursquare.com/v2/venues/search
			   ?client_id=YOUR_CLIENT_ID
			   &client_secret=YOUR_CLIENT_SECRET
			   &v=20130815
			   &ll=40.7200403,-74.006400
			   &query=sushi
			*/
			
			//Realizando la llamada a foursquare
			String dominio = "https://api.foursquare.com/v2/venues/search";
			String client_id = "?client_id=" + ApplicationPT.getContext().getResources().getString(R.string.foursquare_client_id);
			String client_secret = "&client_secret=" + ApplicationPT.getContext().getResources().getString(R.string.foursquare_client_secret);
			String version = "&v=20130815";
			//De preferencia se debe de ingresar el lat, lon obtenido por el dispositivo de se no se tiene entonces se debe de usar un bias simulando una busqueda
			//cercana por ejemplo: &near=LIMA, PE
			String biaslatlon = latlon != null ? "&ll=" + latlon.getLatitud() + "," + latlon.getLongitud() : "&near=" + UtilWebService.encodeStringUrl("lima, PE");
			String qquery = "&query=" + UtilWebService.encodeStringUrl(query);
			String qlimit = "&limit=10";//Habria que limit el resultado a 10 lugares
			final String STR_URI = dominio + client_id + client_secret + version + biaslatlon + qquery + qlimit;
			
			response = UtilWebService.ejecutarUrl(new URI(STR_URI), null, 20, 20);
		
			 //Nunca eviar lo contrario, si asi se hace se debe de ajustar las guardas de "response.getStatusLine().getStatusCode() == CODE" sino no se leera
			res.setResponse_code(response.getStatusLine().getStatusCode());
		
			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null){
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		} finally {
			try {
				if(response != null) response.getEntity().consumeContent();
			} catch (Exception ex) {
				Log.e(TAG, "OJO AL PIOJO");
				ex.printStackTrace();
			}
		}
		
		return res;
	}

	/**
	 * Metodo para obtener el direction de una direccions
	 *
	 * query: es el query otorgado por en usuario
	 *
	 * @return una cadena con un json con el resultado de la llamada a google
	 */
	public static ResponseWS searchGoogleDirection(String query){

		ResponseWS res = new ResponseWS();
		HttpResponse response = null;
		try {

			String dominio = "https://maps.googleapis.com/maps/api/geocode/json";
			String strquery = "?address=" + UtilWebService.encodeStringUrl(query);
			String strsensor = "&sensor=true";
			String strregion = "&region=pe";
			String strcomponents = "&components=" + UtilWebService.encodeStringUrl("country:pe");
			final String STR_URI = dominio + strquery + strsensor + strregion + strcomponents;

			response = UtilWebService.ejecutarUrl(new URI(STR_URI), null, 15, 15);

			//Nunca eviar lo contrario, si asi se hace se debe de ajustar las guardas de "response.getStatusLine().getStatusCode() == CODE" sino no se leera
			res.setResponse_code(response.getStatusLine().getStatusCode());

			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null){
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		} finally {
			try {
				if(response != null) response.getEntity().consumeContent();
			} catch (Exception ex) {
				Log.e(TAG, "OJO AL PIOJO");
				ex.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Metodo para buscar el icono de una categoria
	 * 
	 * url: es el url del icono del lugar
	 * 
	 * @return un bitmap con el icon del lugar
	 */
	public static ResponseWS getFoursquareCategoryIcon(String url){
		
		ResponseWS res = new ResponseWS();
		HttpResponse response = null;
		try {
			response = UtilWebService.ejecutarUrl(new URI(url), null, 20, 20);
		
			//Nunca eviar lo contrario, si asi se hace se debe de ajustar las guardas de "response.getStatusLine().getStatusCode() == CODE" sino no se leera
			res.setResponse_code(response.getStatusLine().getStatusCode());
		
			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null){
					res.setResponse(BitmapFactory.decodeStream(res_entity.getContent()));
				}
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		} finally {
			try {
				if(response != null) response.getEntity().consumeContent();
			} catch (Exception ex) {
				Log.e(TAG, "OJO AL PIOJO");
				ex.printStackTrace();
			}
		}
		
		return res;
	}
}
