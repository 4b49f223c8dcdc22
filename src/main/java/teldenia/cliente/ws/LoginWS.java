/*
 * Wraps the login operations of the REST backend as static calls, one method per remote operation.
 * Each method builds a URL from the base path, the operation name and its arguments as path
 * segments, then sends it through UtilWebService.ejecutarUrl. A 200 body becomes the return value.
 * A 401 leads to at most one resend of the same URL, adding the x-auth-credential header when
 * SesionManager holds a non-empty credential. The only state the methods share is that stored
 * credential and the base URL. No method lets an exception escape: each catches it, logs it and
 * returns a default value (null, false or -1).
 */
package teldenia.cliente.ws;

import android.util.Log;

import com.google.gson.Gson;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Usuario;

public class LoginWS {

    /**
     * Base path that every method extends, so each request reads base + operation name + "/" + one
     * segment per argument.
     */
    private static String URL = "https://ws.backend.example:8082/P1TM/rest/login/";
    private static final String WSNAME = "login";

    private static final String TAG = "LoginWS";

    /**
     * Opens an anonymous session for a device and returns the session code parsed from the
     * response body. It returns null when the status is not 200 or the credential retry does not
     * succeed. It returns -1 when any exception is thrown, including a body that is not a number,
     * so callers can tell a transport or parse failure apart from a refused request.
     */
    public static Integer iniciarSesionAnonima(Integer co_dispos, Double latitud, Double longitud){
        String METHOD_NAME = "iniciarSesionAnonima";

        Integer co_sesion = null;

        try {
            // co_dispos is concatenated without encoding, so a null becomes the literal text null
            // in the path; only the two coordinates go through encodeDoubleUrl.
            String url = URL + METHOD_NAME + "/" + co_dispos + "/" +
                    UtilWebService.encodeDoubleUrl(latitud) + "/" + UtilWebService.encodeDoubleUrl(longitud);

            // The first attempt carries no headers; the credential header is added only after the
            // server answers 401.
            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){
                    // The body must be a bare integer: "17" gives 17, while any surrounding
                    // whitespace or newline makes parseInt throw NumberFormatException, which the
                    // catch turns into -1.
                    co_sesion = Integer.parseInt(EntityUtils.toString(res_entity));
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                // Reads the stored credential from the application context; if it is null or
                // empty, no retry is made and the result stays null.
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    // Single retry with the same URI plus the header; a second 401 or any other
                    // status is not logged here and leaves co_sesion null.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){
                            co_sesion = Integer.parseInt(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            co_sesion = -1;
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ co_sesion);
        return co_sesion;
    }

    /**
     * Registers a user under the given session and returns the new user code parsed from the body.
     * It returns null on a non-200 status, a failed retry or any exception, because the catch
     * leaves co_usuari untouched. The nine arguments become path segments in this fixed order, so
     * callers must pass them in the order the server route expects.
     */
    public static Integer registrarUsuario(Integer co_sesion, String crd_param, Integer ti_regist, String no_apepat, String no_apemat,
                                     String no_nombre, String co_docide, String nu_telefo, String sexo){
        String METHOD_NAME = "registrarUsuario";

        Integer co_usuari = null;

        try {
            // Every argument here, co_sesion included, goes through the encode helpers before
            // joining, unlike the session code in cerrarSesion and iniciarSesionCliente.
            String url = URL + METHOD_NAME + "/"+ UtilWebService.encodeIntUrl(co_sesion)
                            + "/"+ UtilWebService.encodeStringUrl(crd_param)
                            + "/"+ UtilWebService.encodeIntUrl(ti_regist)
                            + "/"+ UtilWebService.encodeStringUrl(no_apepat)
                            + "/"+ UtilWebService.encodeStringUrl(no_apemat)
                            + "/"+ UtilWebService.encodeStringUrl(no_nombre)
                            + "/"+ UtilWebService.encodeStringUrl(co_docide)
                            + "/"+ UtilWebService.encodeStringUrl(nu_telefo)
                            + "/"+ UtilWebService.encodeStringUrl(sexo);

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){
                    co_usuari = Integer.parseInt(EntityUtils.toString(res_entity));
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    // The retry outcome alone decides the result; if it is not 200 the method
                    // returns null with no further log line.
                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){
                            co_usuari = Integer.parseInt(EntityUtils.toString(res_entity));
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ co_usuari);
        return co_usuari;
    }

    /**
     * Closes a session and returns the boolean read from the body. Boolean.parseBoolean yields
     * true only for the text true in any letter case, so an unexpected body, a non-200 status, a
     * skipped retry or an exception all give false.
     */
    public static boolean cerrarSesion(Integer co_sesion){
        String METHOD_NAME = "cerrarSesion";

        boolean res = false;

        try {
            // co_sesion is appended as is; for example 42 gives .../login/cerrarSesion/42.
            String url = URL + METHOD_NAME + "/" + co_sesion;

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
            res = false;
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ res);
        return res;
    }

    /**
     * Signs a client into an existing session using crd_param and returns the Usuario built by
     * Gson from the JSON body. It returns null on a non-200 status, a failed retry or any
     * exception.
     */
    public static Usuario iniciarSesionCliente(Integer co_sesion, String crd_param){
        String METHOD_NAME = "iniciarSesionCliente";

        Usuario usu = null;

        try {
            // crd_param is encoded for the path, while co_sesion is concatenated directly.
            String url = URL + METHOD_NAME + "/" + co_sesion + "/" + UtilWebService.encodeStringUrl(crd_param);

            HttpResponse response = UtilWebService.ejecutarUrl(new URI(url), null, null, null);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity res_entity = response.getEntity();

                if(res_entity != null){

                    Gson g = new Gson();
                    // Gson fills Usuario fields by matching JSON keys; a malformed body throws
                    // JsonSyntaxException, which the catch logs, leaving usu null.
                    usu = g.fromJson(EntityUtils.toString(res_entity), Usuario.class);
                }
            }
            else if(response.getStatusLine().getStatusCode() == 401){
                Log.i(TAG, "La sesion no esta autorizada");

                // The retry header uses the credential stored by SesionManager, not the crd_param
                // passed in, so the two may differ.
                String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());

                if(crd != null && !crd.isEmpty()){
                    Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
                    Map<String, String> mapa_headers = new HashMap<String, String>();
                    mapa_headers.put("x-auth-credential", crd);

                    response = UtilWebService.ejecutarUrl(new URI(url), mapa_headers, null, null);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity res_entity = response.getEntity();

                        if(res_entity != null){

                            Gson g = new Gson();
                            usu = g.fromJson(EntityUtils.toString(res_entity), Usuario.class);
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "La consulta fallo ("+response.getStatusLine().getStatusCode()+")");
            }

        } catch (Exception ex) {
            Log.e(TAG, "Ex: "+ ex);

        }

        Log.i(TAG, "Retornando: "+ usu);
        return usu;
    }


    /**
     * Returns a three-state Boolean. True or false comes from a 200 body; null means no answer was
     * read (another status, no credential for the retry, a failed retry or an exception), so
     * callers must not read null as "does not exist".
     */
    public static Boolean existeUsuario(String no_usuari){
        String METHOD_NAME = "existeUsuario";

        Boolean res = null;

        try {
            String url = URL + METHOD_NAME + "/"+ UtilWebService.encodeStringUrl(no_usuari);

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
            Log.e(TAG, "Ex: "+ ex);

        }

        return res;
    }

}
