/*
 * Queries the taxista endpoint with two coordinates and a radius, and returns a ResponseWS holding
 * the status code and, after a 200, a List of PosicionTaxista read from the JSON body by Gson. The
 * request goes through UtilWebService.ejecutarUrl with 10 and 10 as its last two arguments. A 401
 * leads to one resend carrying the stored x-auth-credential header, when SesionManager has a
 * non-empty credential.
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
import teldenia.cliente.util.PosicionTaxista;
import teldenia.cliente.util.ResponseWS;

public class TaxisWS {

    private static String URL = "https://ws.backend.example:8082/P1TM/rest/taxista/";
    private static final String WSNAME = "taxista";

    private static final String TAG = "TaxisWS";

    /**
     * The remote operation is obtenerTaxistas, taken from METHOD_NAME rather than the Java method
     * name. The returned object is never null. Its response stays unset on any failure, and its
     * response_code is the status of the last response read.
     */
    public static ResponseWS obtenerTaxis(Double latitud, Double longitud, Integer radio){
        String METHOD_NAME = "obtenerTaxistas";

        ResponseWS respuesta = new ResponseWS();

        try {
            String url = URL + METHOD_NAME + "/" + UtilWebService.encodeDoubleUrl(latitud) + "/" +
                    UtilWebService.encodeDoubleUrl(longitud) + "/" + UtilWebService.encodeIntUrl(radio);

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, 10, 10);

            respuesta.setResponse_code(response.getStatusLine().getStatusCode());

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){
                    Gson g = new Gson();
                    // TypeToken captures the generic List<PosicionTaxista> type, which a plain
                    // class literal cannot carry because of erasure; without it Gson would build a
                    // list of generic maps.
                    Type listType = new TypeToken<List<PosicionTaxista>>() {}.getType();
                    respuesta.setResponse(g.fromJson(EntityUtils.toString(res_entity), listType));
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    // The retry passes the same 10 and 10 values as the first attempt, so both
                    // calls run with identical settings.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, 10, 10);

                    // The retry's status replaces the 401, so callers see the final outcome rather
                    // than the first refusal.
                    respuesta.setResponse_code(response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){

                            Gson g = new Gson();
                            Type listType = new TypeToken<List<PosicionTaxista>>() {}.getType();
                            respuesta.setResponse(g.fromJson(EntityUtils.toString(res_entity), listType));
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            // Exceptions, including a malformed JSON body, are only logged; the caller gets the
            // ResponseWS with whatever status was already set.
            Log.e(TAG, "Ex: "+ ex);

        }

        return respuesta;
    }
}
