package teldenia.cliente.ws;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.ResponseWS;

public class ImageWS {

	private static final String WSNAME = "imagen";
	private static String URL = "https://api.backend.example:8082/app/rest/imagen/";
	
	private static final String TAG = "ImageWS";
	
	/**
	 * Obtiene un arcadj del servidor
	 * 
	 * id_arcadj: Es el id del arcadj
	 * height: Es la altura deseada de la imagen
	 * 
	 * Retorna un HttpEntity con la data de la imagen
	 * */
	public static ResponseWS obtenerArcadj(Integer id_arcadj, Integer height){
		final String METHOD_NAME = "obtenerArcadj";
		
		ResponseWS res = new ResponseWS();
		try {
			//El url de la llamada
			String url = URL + METHOD_NAME + "/" + id_arcadj + "/" + height;
			//Realizando la llamada
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);
			//Nunca eviar lo contrario, si asi se hace se debe de ajustar las guardas de "response.getStatusLine().getStatusCode() == CODE" sino no se leera
			res.setResponse_code(response.getStatusLine().getStatusCode());
			//Recibe en caso de exito o error
			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity res_entity = response.getEntity();
				if(res_entity != null){
					res.setResponse(res_entity);
				}
				//Recibe en caso de fallo de auth
			} else if(response.getStatusLine().getStatusCode() == 401){
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if(crd != null && !crd.isEmpty()){
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<String, String>();
					mapa_headers.put("x-auth-credential", crd);
					
					response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);
					res.setResponse_code(response.getStatusLine().getStatusCode());
					if(response.getStatusLine().getStatusCode() == 200){
						HttpEntity res_entity = response.getEntity();
						if(res_entity != null){
							res.setResponse(res_entity);
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo (" + response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		return res;
	}
	
}
