/*
 * Sends updates for a persona to the backend through the remote operations actualizarTelefono,
 * actualizarPasswordMd5, actualizarDatosFacturacion and registrarCodigoTaxistaRecomendado2. Each
 * method encodes its arguments as ordered path segments after the base URL and sends the request
 * through UtilWebService.ejecutarUrl. On a 401 it resends the same URL once with the
 * x-auth-credential header, but only when SesionManager holds a non-empty credential. The three
 * actualizar methods return a Boolean that is null when no answer was read.
 * registrarCodigoTaxistaRecomendado2 instead returns a ResponseWS carrying both the HTTP status
 * and the parsed result.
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

public class PersonaWS {

    /**
     * Operation names are appended to this base, so each path is base + operation + one encoded
     * segment per argument, in parameter order.
     */
    private static String URL = "https://ws.backend.example:8082/P1TM/rest/persona/";
    private static final String WSNAME = "persona";

    private static final String TAG = "PersonaWS";


    /**
     * Sends co_usuari, nu_telefo and pwd as three path segments and returns the server's boolean.
     * The result is null when no body was read: a non-200 status, a skipped or failed retry, a 200
     * without an entity, or an exception. False comes only from a body that is not the text true
     * in some letter case.
     */
    public static Boolean actualizarTelefono(Integer co_usuari, String nu_telefo, String pwd){
        String METHOD_NAME = "actualizarTelefono";

        Boolean res = null;

        try {
            String url = URL + METHOD_NAME + "/"+ UtilWebService.encodeIntUrl(co_usuari)
                    + "/"+ UtilWebService.encodeStringUrl(nu_telefo)
                    + "/"+ UtilWebService.encodeStringUrl(pwd);

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){
                    res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                // Without a stored credential the 401 is final and res stays null.
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    // The retry reuses the same URI object's text, so every path segment, pwd
                    // included, is sent again unchanged.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){
                            res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            res = null;
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ res);
        return res;
    }

    /**
     * Same flow as actualizarTelefono, with nuevo_pwd placed before pwd in the path; swapping the
     * two arguments swaps the segments the server receives.
     */
    public static Boolean actualizarPasswordMd5(Integer co_usuari, String nuevo_pwd, String pwd){
        String METHOD_NAME = "actualizarPasswordMd5";

        Boolean res = null;

        try {
            String url = URL + METHOD_NAME + "/"+ UtilWebService.encodeIntUrl(co_usuari)
                    + "/"+ UtilWebService.encodeStringUrl(nuevo_pwd)
                    + "/"+ UtilWebService.encodeStringUrl(pwd);

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){
                    res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){
                            res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            res = null;
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ res);
        return res;
    }

    /**
     * Builds eight path segments in a fixed order, co_person first and co_postal last. Every
     * string passes through encodeStringUrl before joining, and the returned Boolean follows the
     * same null and false rules as actualizarTelefono.
     */
    public static Boolean actualizarDatosFacturacion(Integer co_person, String no_nombre, String no_apelli,
                                                        String no_correo, String nu_telefo,
                                                        String no_direcc, String co_ubigeo, String co_postal){
        String METHOD_NAME = "actualizarDatosFacturacion";

        Boolean res = null;

        try {
            String url = URL + METHOD_NAME +
                            "/"+ UtilWebService.encodeIntUrl(co_person) +
                            "/"+ UtilWebService.encodeStringUrl(no_nombre) +
                            "/"+ UtilWebService.encodeStringUrl(no_apelli) +
                            "/"+ UtilWebService.encodeStringUrl(no_correo) +
                            "/"+ UtilWebService.encodeStringUrl(nu_telefo) +

                            "/"+ UtilWebService.encodeStringUrl(no_direcc) +
                            "/"+ UtilWebService.encodeStringUrl(co_ubigeo) +
                            "/"+ UtilWebService.encodeStringUrl(co_postal);

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){
                    res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                // The credential is looked up only after a 401, so a 200 first answer never
                // touches SesionManager.
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){
                            res = Boolean.parseBoolean(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            res = null;
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ res);
        return res;
    }


    /**
     * Unlike the Boolean methods, this always returns a non-null ResponseWS. response_code holds
     * the status of the last response received. response holds the parsed boolean only after a 200
     * that carried a body.
     */
    public static ResponseWS registrarCodigoTaxistaRecomendado2(Integer co_usuari, String co_taxist){
        String METHOD_NAME = "registrarCodigoTaxistaRecomendado2";

        ResponseWS res = new ResponseWS();

        try {
            String url = URL + METHOD_NAME +
                    "/"+ UtilWebService.encodeIntUrl(co_usuari) +
                    "/"+ UtilWebService.encodeStringUrl(co_taxist);


            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            // The status is recorded before branching, so a caller still sees 401 when no
            // credential was available for a retry.
            res.setResponse_code(response.getStatusLine().getStatusCode());

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){
                    res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    // Overwrites the first 401 with the retry's status; for example, 401 followed
                    // by 200 leaves 200, and 401 followed by 401 leaves 401.
                    res.setResponse_code(response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){
                            res.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
                        }
                    }
                }

            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            // On an exception the object is still returned: it keeps any status set before the
            // failure, or the values a new ResponseWS starts with if the request itself threw.
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ res);
        return res;
    }

}
