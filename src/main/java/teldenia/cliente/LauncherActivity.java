/*
 * Runs the app's start screen: it checks Google Play services and the network, makes sure a GCM
 * registration id exists, then picks one of three start paths from the device, session and user
 * codes stored on the phone. With a stored user code it fetches start data from InicioWS,
 * downloads missing images and may update the GCM id on the server. It then opens CarrerasActivity
 * or StartMapActivity once a minimum time has passed. With only device and session codes it shows
 * an animated tutorial slider that ends in a login page; with no codes it first registers the
 * device and an anonymous session. The fields ac_gcmid, dw_direct and m_downloads track pending
 * background work, and every completion calls empezarAplicacion again, which only navigates once
 * nothing is pending; each failure shows the error panel, whose retry restarts the activity.
 */
package teldenia.cliente;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import teldenia.cliente.interfaces.IOpenKeyboard;
import teldenia.cliente.slider.CustomFragmentPagerAdapter;
import teldenia.cliente.slider.SliderItemFragment;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;
import teldenia.cliente.util.Dispositivo;
import teldenia.cliente.util.InicioWsRequest;
import teldenia.cliente.util.InicioWsResponse;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Sesion;
import teldenia.cliente.util.Usuario;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.DispositivoWS;
import teldenia.cliente.ws.GcmWS;
import teldenia.cliente.ws.ImageWS;
import teldenia.cliente.ws.InicioWS;
import teldenia.cliente.ws.LoginWS;

/**
 * Acts as both the connection and the failure callback of the LocationClient; those callbacks only
 * log, and the location itself is read once with getLastLocation when an anonymous session is
 * registered.
 */
public class LauncherActivity extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

    private final static String TAG = "LauncherActivity";
    /**
     * Request code handed to the Play services error dialog when the missing service can be fixed
     * by the user; nothing in this class reads it back.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The two values of modo say which form the slider ends with, login or registration; the
     * buttons compare against it to skip rebuilding a slider that already shows their form.
     */
    private static final int MODO_INICIO_SESION  = 1;
    private static final int MODO_REGISTRO       = 2;

    private int modo = MODO_INICIO_SESION;

    /**
     * Stored codes from the persistence manager, read as index 0 device code, 1 session code and 2
     * user code by continuarHilo; null when nothing is stored.
     */
    private Integer[] datos;

    private LocationClient location_client;
    private ViewPager pager;
    private LinearLayout botones_ingreso_layout;
    private Button inicia_sesion_btn;
    private Button registrate_btn;
    private TextView message;
    private ImageView app_tittle;
    private CustomFragmentPagerAdapter adapter;

    /**
     * Image id to completion flag: false while its download runs, true once it ends, whether it
     * succeeded or not.
     */
    private Map<Integer, Boolean> m_downloads = new HashMap<Integer, Boolean>();

    private boolean should_start = false;
    /**
     * Minimum times in milliseconds from init_time before leaving the splash, one for the
     * anonymous path and one for the authenticated path.
     */
    private int min_time = 2000;
    private int min_time_autenticada = 2000;
    private long init_time;

    /**
     * Drives the slider's autoplay; created in empezarPantallas and cancelled by a touch, by
     * either button, by the last autoplay step and in onStop.
     */
    private Timer timer_viewpager;

    //ESTADOS
    private Boolean ac_gcmid = null;
    /**
     * Three-state flags: null means that kind of work was never started, false means it is still
     * running, true means it finished; empezarAplicacion proceeds only while neither is false.
     */
    private Boolean dw_direct = null;


    @Override
    public void onCreate(Bundle saved_instance_state) {

        super.onCreate(saved_instance_state);
        // The action bar is hidden entirely so the launcher layout fills the screen.
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();
        setContentView(R.layout.launcher);



        pager = (ViewPager) findViewById(R.id.slider_launcher);
        message = (TextView) findViewById(R.id.launcher_message);
        botones_ingreso_layout = (LinearLayout) findViewById(R.id.botones_ingreso_layout);
        app_tittle = (ImageView) findViewById(R.id.app_tittle);
        inicia_sesion_btn = (Button) findViewById(R.id.inicia_sesion_btn);
        registrate_btn = (Button) findViewById(R.id.registrate_btn);

        // Switches the slider to the login form: the adapter is emptied, detached and replaced by
        // a new one with the three tutorial pages plus LoginFragment, rather than swapping only
        // the last page.
        inicia_sesion_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                timer_viewpager.cancel();
                // Rebuilds only when leaving registration mode or when not already on the last
                // page, so a second tap on the open login form does nothing.
                if(modo != MODO_INICIO_SESION || pager.getCurrentItem() != adapter.getCount()-1) {
                    modo = MODO_INICIO_SESION;
                    adapter.removeAll();
                    pager.setAdapter(null);
                    adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(), pager);
                    adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_1));
                    adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_2));
                    adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_3));
                    adapter.addFragment(new LoginFragment());
                    pager.setAdapter(adapter);
                    // The true flag selects the login-style drawables; the other button is drawn
                    // unpressed in its registration style.
                    botonPresionado(inicia_sesion_btn, true);
                    botonNoPresionado(registrate_btn, false);
                    // Jumps straight past the tutorial to the form, which is always the last page.
                    pager.setCurrentItem(adapter.getCount()-1);
                }

            }
        });

        // Same rebuild as the login button, but the final page is RegistroSesionFragment and the
        // mode becomes registration.
        registrate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                timer_viewpager.cancel();
                if(modo != MODO_REGISTRO || pager.getCurrentItem() != adapter.getCount()-1) {
                    modo = MODO_REGISTRO;
                    adapter.removeAll();
                    pager.setAdapter(null);
                    adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(), pager);
                    adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_1));
                    adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_2));
                    adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_3));
                    adapter.addFragment(new RegistroSesionFragment());
                    pager.setAdapter(adapter);
                    botonPresionado(registrate_btn, false);
                    botonNoPresionado(inicia_sesion_btn, true);
                    pager.setCurrentItem(adapter.getCount()-1);
                }
            }
        });

        // Play services are checked first because the LocationClient and GCM used below depend on
        // them.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // A recoverable problem shows the platform's fix-it dialog and the start sequence
                // does not run on this pass.
                GooglePlayServicesUtil.getErrorDialog(status, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // An unsupported device simply closes the launcher.
                finish();
            }
        }else{
            // Without an active connection only the error panel is shown; no location client is
            // created, which is why onStart and onStop test it for null.
            if(!isNetworkAvailable()){
                mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
            }else {
                Date d = new Date();
                // Start of the minimum splash time measured by empezarAplicacion and
                // empezarAplicacionAnonima.
                init_time = d.getTime();
                // Connects asynchronously; the connection may still be pending when
                // iniciarSesionAnonima reads the last location.
                location_client = new LocationClient(this, this, this);
                location_client.connect();
                // Loaded before the GCM check because continuarHilo, reached from either branch
                // below, reads it.
                datos = ((ApplicationPT) getApplicationContext()).getPersistence_manager().obtenerDatosSesion(this);
                // Each folder is made with a single mkdir whose result is ignored, so an already
                // existing folder is left as it is.
                File directory = new File(ApplicationPT.DIRECTORY_PATH);
                directory.mkdir();
                directory = new File(ApplicationPT.MUSIC_DIRECTORY_PATH);
                directory.mkdir();
                directory = new File(ApplicationPT.IMAGE_DIRECTORY_PATH);
                directory.mkdir();
                //Verificando que exista el GMCID
                ((ApplicationPT) getApplicationContext()).getGcm_manager().start(this);
                if (((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid().isEmpty()) {
                    Log.i(TAG, "No hay GCMID");
                    obtenerGCMID();
                } else {
                    Log.i(TAG, "Ya se tiene un GCMID: " + ((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid());
                    continuarHilo();
                }
            }
        }

    }

    /**
     * Registers with GCM on a background thread and, on the UI thread, either continues the start
     * sequence or shows the error panel.
     */
    public void obtenerGCMID(){
        Log.i(TAG, "Se obtendra un nuevo GCMID");
        AsyncTask<Object, Object, Boolean> async = new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected void onPostExecute(Boolean res) {
                if (res) {
                    continuarHilo();
                } else {
                    mostrarMensajeError("Hubo un error con un componente (GCM). Intentelo nuevamente");
                }

            }

            @Override
            protected Boolean doInBackground(Object... params) {
                boolean res = false;
                // The loop runs while contador is 5, 4, 3, 2, 1 and 0, so at most six registration
                // attempts are made before giving up.
                int contador=5;
                while(!res && contador >= 0) {
                    try {
                        Log.i(TAG, "Comenzando... | GCM: " + ((ApplicationPT) getApplicationContext()).getGcm_manager().getGcm());
                        // The GoogleCloudMessaging instance is created only the first time and
                        // reused by later attempts.
                        if (((ApplicationPT) getApplicationContext()).getGcm_manager().getGcm() == null) {
                            ((ApplicationPT) getApplicationContext()).getGcm_manager().setGcm(GoogleCloudMessaging.getInstance(LauncherActivity.this));
                        }
                        Log.i(TAG, "Ya hay GCM - " +((ApplicationPT) getApplicationContext()).getGcm_manager().getGcm());
                        ((ApplicationPT) getApplicationContext()).getGcm_manager().register();
                        ((ApplicationPT) getApplicationContext()).getGcm_manager().storeRegistrationId(LauncherActivity.this);
                        // An attempt counts as successful only if a non-empty id is present after
                        // register and storeRegistrationId; otherwise the loop tries again.
                        if(((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid() != null
                                && !((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid().isEmpty()){
                            Log.i(TAG, "Termino el registro exitosamente - GCMID: " + ((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid());
                            res = true;
                        }else{
                            Log.e(TAG, "Termino el registro pero sin GCMID");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error obteniendo GCMID: " + ex);
                        ex.printStackTrace();
                    }
                    contador--;
                }
                return res;
            }

        };
        async.execute();
    }

    /**
     * Chooses the start path from the stored codes: known device and session lead to either the
     * authenticated or the anonymous start, anything else registers the device from scratch.
     */
    public void continuarHilo(){
        Log.i(TAG, "Datos size: " + datos);
        if(datos != null){
            Log.i(TAG, "Datos[0]: " + datos[0]);
            Log.i(TAG, "Datos[1]: " + datos[1]);
            Log.i(TAG, "Datos[2]: " + datos[2]);
        }
        // Both the device and session codes must be positive; a missing array or a zero or
        // negative code means the phone is treated as new.
        if (datos != null && datos[0] > 0 && datos[1] > 0) {
            Log.i(TAG, "Existen co_dispos - "+datos[0]+" y co_sesion - "+datos[1]);
            // The device description is rebuilt from the phone and given its stored code instead
            // of being registered again.
            Dispositivo dis = crearDispositivo();
            dis.setCo_dispositivo(datos[0]);
            ((ApplicationPT) getApplicationContext()).setDispositivo(dis);
            ((ApplicationPT) getApplicationContext()).getSesion_manager().iniciarSesionAnonima(datos[1]);

            // A positive user code marks a logged-in user, for whom every part of the start data
            // is requested.
            if (datos[2] != null && datos[2] > 0) {
                Log.i(TAG, "Es una sesion autenticada");
                InicioWsRequest iwsr = new InicioWsRequest();
                iwsr.setDirect(true);
                iwsr.setDirfav(true);
                iwsr.setGcmid(true);
                iwsr.setNu_avinoleidos(true);
                iwsr.setNu_caract(true);
                iwsr.setUsuari(true);
                obtenerData(datos[1], datos[0], datos[2], iwsr);
            } else {
                Log.i(TAG, "Es una sesion anonima");
                empezarAplicacionAnonima();
            }
        } else {
            registrarDispositivo();
        }
    }

    /**
     * Sends the request as JSON with the session, device and user codes, then on the UI thread
     * applies each requested part of the answer in order: user, favourite addresses, GCM id,
     * unread notices, active races and directory, before calling empezarAplicacion.
     */
    public void obtenerData(Integer co_sesion, Integer co_dispos, Integer co_usuari, InicioWsRequest i_request) {
        Log.i(TAG, "A obtener data");
        // Kept final so the completion callback knows which parts were asked for and reads only
        // those from the answer.
        final InicioWsRequest request = i_request;
        String json_request = new Gson().toJson(i_request);
        Log.i(TAG, "request: "+ json_request);
        AsyncTask<Object, Object, ResponseWS> async = new AsyncTask<Object, Object, ResponseWS>() {

            @Override
            protected void onPostExecute(ResponseWS res) {
                // HTTP 200 and 204 both count as a reply; any other code shows the connection
                // error, while a reply with no body shows the app error.
                if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    if (res.getResponse() != null) {
                        try {
                            Log.i(TAG, "El json que se retorno: " + res.getResponse());
                            // The reply object is turned into a string by concatenation before
                            // Gson parses it.
                            InicioWsResponse j_response = new Gson().fromJson("" + res.getResponse(), InicioWsResponse.class);
                            // Only a result of exactly OK is applied; otherwise the server's own
                            // error text is shown in the error panel.
                            if (j_response.getResult().equals("OK")) {
                                Log.i(TAG, "El json vino ok");
                                if (request.isUsuari()) {
                                    Usuario usu = j_response.getUsuari();
                                    if (usu != null) {
                                        Log.i(TAG, "Se trajo al usuario");
                                        Log.i(TAG, "Co_usuari traido del json: " + usu.getCo_usuari());
                                        Log.i(TAG, "Co_corpor traido del json: " + usu.getPersona().getCo_corpor());
                                        ((ApplicationPT) getApplicationContext()).getSesion_manager().iniciarSesionAutenticada(usu, LauncherActivity.this);
                                    } else {
                                        Log.e(TAG, "No se trajo al usuario");
                                    }
                                }
                                if (request.isDirfav()) {
                                    List<DireccionFavorita> l_dirfav = j_response.getDirfav();
                                    if (l_dirfav != null) {
                                        Log.i(TAG, "Se trajo las direcciones favoritas");
                                        ((ApplicationPT) getApplicationContext()).getSesion_manager().setL_direcciones_favoritas(l_dirfav);
                                        for (DireccionFavorita dir : l_dirfav) {
                                            // For favourites only positive image ids are
                                            // downloaded, and an image already saved as id.png is
                                            // not fetched again.
                                            if (dir.getId_arcadj() > 0) {
                                                File f = new File(ApplicationPT.IMAGE_DIRECTORY_PATH + java.io.File.separator + dir.getId_arcadj() + ".png");
                                                if (!f.exists()) {
                                                    // Set to false before starting the download so
                                                    // empezarAplicacion waits for the image;
                                                    // downloadImagen sets it back to true when its last
                                                    // download ends.
                                                    dw_direct = false;
                                                    Log.i(TAG, "Se descargara la imagen: " + dir.getId_arcadj());
                                                    downloadImagen(dir.getId_arcadj());
                                                }
                                            }
                                        }
                                    } else {
                                        Log.i(TAG, "Se trajo direcciones favoritas nulas");
                                    }
                                }
                                if (request.isGcmid()) {
                                    String gcmid = j_response.getGcmid();
                                    if (gcmid != null) {
                                        Log.i(TAG, "Se trajo el GMCID");
                                        Log.i(TAG, "GCMID interno: " + ((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid());
                                        Log.i(TAG, "GCMID response: " + gcmid);
                                        // A local id that differs from the server's, or a null id
                                        // from the server, triggers an update, marking ac_gcmid as
                                        // pending first so the start waits for it.
                                        if (!((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid().equals(gcmid)) {
                                            Log.i(TAG, "Los GCMID son diferentes, se actualizara");
                                            ac_gcmid = false;
                                            actualizarGcmId();
                                        } else {
                                            Log.i(TAG, "Los GCMID son iguales");
                                        }
                                    } else {
                                        Log.i(TAG, "Se trajo un GMCID nulo");
                                        ac_gcmid = false;
                                        actualizarGcmId();
                                    }
                                }
                                if (request.isNu_avinoleidos()) {
                                    Integer nu_avisos = j_response.getNu_avinoleidos();
                                    if (nu_avisos != null) {
                                        Log.i(TAG, "Se trajo los numeros de avisos no leidos");
                                        ((ApplicationPT) getApplicationContext()).getSesion_manager().setNumero_avisos(nu_avisos);
                                    } else {
                                        Log.e(TAG, "No se trajo numero de avisos no leidos");
                                    }
                                }
                                if (request.isNu_caract()) {
                                    Integer nu_caract = j_response.getNu_caract();
                                    if (nu_caract != null) {
                                        Log.i(TAG, "Se trajo los numeros de carreras activas");
                                        ((ApplicationPT) getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(nu_caract);
                                    } else {
                                        Log.e(TAG, "No se trajo numero de carreras activas");
                                    }
                                }
                                if (request.isDirect()) {
                                    List<Directorio> l_directorio = j_response.getDirect();
                                    if (l_directorio != null) {
                                        Log.i(TAG, "Se pudo traer los directorio");
                                        ((ApplicationPT) getApplicationContext()).getSesion_manager().setL_directorio(l_directorio);
                                        // Directory entries are downloaded whenever their id.png
                                        // file is missing, without the positive-id check used for
                                        // favourites.
                                        for (Directorio dr : l_directorio) {
                                            File f = new File(ApplicationPT.IMAGE_DIRECTORY_PATH + java.io.File.separator + dr.getId_arcadj() + ".png");
                                            if (!f.exists()) {
                                                dw_direct = false;
                                                Log.i(TAG, "Se descargara la imagen: " + dr.getId_arcadj());
                                                downloadImagen(dr.getId_arcadj());
                                            }
                                        }
                                    } else {
                                        Log.e(TAG, "No se trajo el directorio");
                                    }
                                }

                                // Called even while downloads or the GCM update are pending; in
                                // that case it returns without navigating, and the last of those
                                // completions calls it again.
                                empezarAplicacion();
                            } else {
                                Log.e(TAG, "El json vino erroneo");
                                mostrarMensajeError(j_response.getMen_error());
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error: " + ex);
                            ex.printStackTrace();
                            // A response that cannot be read shows the error, with its retry.
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_app));
                        }
                    } else {
                        Log.e(TAG, "Error al llamar al WS obteniendo data, no hay respuesta: " + res.getResponse_code());
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_app));
                    }
                } else {
                    Log.e(TAG, "Error al llamar al WS obteniendo data: " + res.getResponse_code());
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
                }
            }

            @Override
            protected ResponseWS doInBackground(Object... params) {
                ResponseWS res = InicioWS.obtenerData((Integer) params[0], (Integer) params[1], (Integer) params[2], (String) params[3]);
                return res;
            }
        };

        async.execute(co_sesion, co_dispos, co_usuari, json_request);
    }

    /**
     * Sends the device code and local GCM id to the server and, once the server answers true,
     * resumes the start sequence.
     */
    private void actualizarGcmId() {
        AsyncTask<Object, Object, ResponseWS> async_gcm = new AsyncTask<Object, Object, ResponseWS>() {

            @Override
            protected void onPostExecute(ResponseWS res) {
                // Marks the update finished before checking the outcome, so a failed update no
                // longer holds empezarAplicacion back; the error panel is shown instead.
                ac_gcmid = true;
                if (res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    // The reply is cast to Boolean; a missing or false reply shows the app error.
                    if (res.getResponse() != null && (Boolean) res.getResponse()) {
                        Log.i(TAG, "Se actualizo el GCMID!");
                        empezarAplicacion();
                    } else {
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_app));
                    }
                } else {
                    Log.e(TAG, "No se ha podido actualizar el GCMID");
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
                }
            }

            @Override
            protected ResponseWS doInBackground(Object... params) {
                return GcmWS.actualizarGcmId(
                        ((ApplicationPT) getApplicationContext()).getDispositivo().getCo_dispositivo(),
                        ((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid()
                );
            }
        };
        async_gcm.execute();
    }

    /**
     * Fades the title image from fully opaque to transparent over 1000 ms, with fillAfter keeping
     * it hidden, and when the fade ends shows the slider and buttons and starts autoplay.
     */
    public void empezarPantallas(){
        //ANIMANDO EL NOMBRE
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                pager.setVisibility(View.VISIBLE);
                botones_ingreso_layout.setVisibility(View.VISIBLE);

                // The initial slider has the three tutorial pages and the login form, matching the
                // default login mode.
                adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(),pager);
                adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_1));
                adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_2));
                adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_3));
                adapter.addFragment(new LoginFragment());
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override public void onPageScrolled(int i, float v, int i2) {}

                    @Override
                    public void onPageSelected(int i) {
                        // Reaching the last page asks its fragment to open the keyboard, which
                        // requires every final-page fragment to implement IOpenKeyboard; other
                        // pages hide the keyboard.
                        if(pager.getCurrentItem() == adapter.getCount() - 1){
                            ((IOpenKeyboard) adapter.getItem(pager.getCurrentItem())).openKeyboard();
                        }else{
                            cerrarTeclado();
                        }
                    }
                    @Override public void onPageScrollStateChanged(int i) {}
                });
                // Any touch stops autoplay for good; returning false lets the pager still handle
                // the swipe.
                pager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if(timer_viewpager != null)
                                    timer_viewpager.cancel();
                                break;
                        }
                        return false;
                    }
                });

                // First tick after 1000 ms, then one every 4000 ms, each moving one page forward.
                timer_viewpager = new Timer();
                timer_viewpager.schedule(new TimerTask() {
                                                 @Override
                                                 public void run() {
                                                     Log.i("TimerViewPager", "Cambiando el item");
                                                     // The next index wraps to 0 after the last page;
                                                     // with four pages the sequence is 0, 1, 2, 3, and
                                                     // the tick after 3 yields 0.
                                                     final int item = pager.getCurrentItem()==adapter.getCount()-1?0:pager.getCurrentItem()+1;
                                                     runOnUiThread(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             // A wrapped index of 0 stops the timer instead of
                                                             // moving, so autoplay ends on the login page rather
                                                             // than looping.
                                                             if (item > 0)
                                                                 pager.setCurrentItem(item);
                                                             else
                                                                 timer_viewpager.cancel();
                                                         }
                                                     });

                                                 }
                                             }
                        , 1000, 4000
                );


            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        app_tittle.startAnimation(anim);

    }

    /**
     * Gate for the authenticated start: it leaves as soon as the GCM update or any image download
     * is still pending, and otherwise opens the next screen once the minimum time has passed.
     */
    public void empezarAplicacion(){

        boolean continuar = true;

        if(ac_gcmid != null || dw_direct != null) {
            Log.i(TAG, "Hay descargas");
            if (ac_gcmid != null && ac_gcmid == false) {
                Log.i(TAG, "Aun no termina la actualizacion del GCMID");
                continuar = false;
            }
            if(dw_direct != null && dw_direct == false){
                Log.i(TAG, "Aun no termina las descargas de las imagenes");
                continuar = false;
            }
        }

        if(continuar) {
            Log.i(TAG, "Ya termino todas las descargas");
            // Example: with min_time_autenticada at 2000 ms, finishing 1500 ms after init_time
            // waits in the background for the remaining 500 ms, while finishing after 2500 ms
            // navigates at once.
            if (new Date().getTime() - init_time < min_time_autenticada) {
                Log.i(TAG, "Aun no pasa el tiempo minimo");
                AsyncTask<Integer, Object, Object> async = new AsyncTask<Integer, Object, Object>() {
                    @Override
                    protected void onPostExecute(Object obj) {
                        Log.i(TAG, "Se pasara al menu");
                        Intent intent;
                        // Any active race opens CarrerasActivity on its active list; with none the
                        // map screen opens.
                        if(((ApplicationPT) getApplicationContext()).getCarrera_manager().getNumero_carreras_activas() > 0){
                            intent = new Intent(LauncherActivity.this, CarrerasActivity.class);
                            intent.putExtra("tipo", CarrerasActivity.TIPO_ACTIVA);
                        }else{
                            intent = new Intent(LauncherActivity.this, StartMapActivity.class);
                        }
                        startActivity(intent);
                        // The launcher finishes so it is not left behind the next screen.
                        finish();
                    }

                    @Override
                    protected Object doInBackground(Integer... objects) {
                        while (new Date().getTime() - init_time < min_time_autenticada) ;
                        return null;
                    }
                };

                async.execute();
            } else {
                Log.i(TAG, "Se pasara al menu");
                Intent intent;
                if(((ApplicationPT) getApplicationContext()).getCarrera_manager().getNumero_carreras_activas() > 0){
                    intent = new Intent(this, CarrerasActivity.class);
                    intent.putExtra("tipo", CarrerasActivity.TIPO_ACTIVA);
                }else{
                    intent = new Intent(this, StartMapActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Anonymous start: stops any running autoplay, then shows the title fade and slider once
     * min_time has passed since init_time, waiting in the background if needed.
     */
    public void empezarAplicacionAnonima(){
        Log.i(TAG, "Empezara aplicacion anonima");
        if(timer_viewpager != null){
            timer_viewpager.cancel();
        }
        if (new Date().getTime() - init_time < min_time) {
            AsyncTask<Integer, Object, Object> async = new AsyncTask<Integer, Object, Object>() {
                @Override
                protected void onPostExecute(Object obj) {
                    empezarPantallas();
                }

                @Override
                protected Object doInBackground(Integer... objects) {
                    while (new Date().getTime() - init_time < min_time);
                    return null;
                }
            };

            async.execute();
        }else{
            empezarPantallas();
        }
    }

    /**
     * Downloads one image by id in the background, saving it through Util.guardarImagen, and
     * records its completion in m_downloads.
     */
    private void downloadImagen(int arca_dj) {
        final int id = arca_dj;
        // An image id already queued (a favourite and a directory entry can share it) is downloaded
        // once, so only one completion finds every download done.
        if (m_downloads.containsKey(arca_dj)) return;
        m_downloads.put(arca_dj, false);

        AsyncTask<Integer, Object, Boolean> async = new AsyncTask<Integer, Object, Boolean>() {
            @Override
            protected void onPostExecute(Boolean result) {
                // Marked done whether or not the download worked, so a failed image does not block
                // the start.
                m_downloads.put(id, true);
                if(result)
                    Log.i("downloadImagen", "Se pudo bajar la imagen");
                else
                    Log.e("downloadImagen", "No se pudo bajar la imagen");
                // dw_direct becomes true only when every queued id is done; empezarAplicacion is
                // still called after each one and moves on only after the last.
                boolean estado_descargas = true;
                for (Map.Entry<Integer, Boolean> entry : m_downloads.entrySet()) {
                    if(!entry.getValue()){
                        estado_descargas = false;
                        break;
                    }
                }
                if(estado_descargas)
                    dw_direct = true;
                empezarAplicacion();
            }

            @Override
            protected Boolean doInBackground(Integer... integers) {
                Boolean res = false;
                // The second parameter passed to the image service is 32 dp converted to pixels.
                ResponseWS resws = ImageWS.obtenerArcadj(integers[0], integers[1]);
                if (resws.getResponse_code() == HttpURLConnection.HTTP_OK || resws.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    if (resws.getResponse() != null) {
                        // The result is whatever saving the image under its id reports.
                        res = Util.guardarImagen(resws, id);
                    } else {
                        Log.e(TAG, "No hay imagen.");
                    }
                } else {
                    Log.e(TAG, "Hubo un error al bajar la imagen: " + resws.getResponse_code());
                }
                return res;
            }
        };
        async.execute(arca_dj, Util.dpToPx(32));
    }

    /**
     * Builds the device description, stores it in the application, then asks the server for a
     * device code that also carries the GCM id.
     */
    private void registrarDispositivo(){
        //CREAR DISPOSITIVO
        Dispositivo dis = crearDispositivo();
        ApplicationPT app = (ApplicationPT) getApplicationContext();
        app.setDispositivo(dis);
        //REGISTRAR DISPOSITIVO
        AsyncTask<Dispositivo, Object, Integer> async = new AsyncTask<Dispositivo, Object, Integer>() {
            @Override
            protected void onPostExecute(Integer result) {
                // A positive code is set on the device, persisted for later launches and followed
                // by the anonymous session; null or zero or less shows the connection error.
                if(result != null && result > 0) {
                    ((ApplicationPT) getApplicationContext()).getDispositivo().setCo_dispositivo(result);
                    Log.i(TAG, "Registrando el co_dispos en la BD");
                    ((ApplicationPT) getApplicationContext()).getPersistence_manager().registrarCodigoDispositivo(LauncherActivity.this, result);
                    Log.i(TAG, "Iniciando sesion anonima");
                    iniciarSesionAnonima();
                }else{
                    Log.e(TAG, "No se ha podido registrar el dispositivo");
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
                }
            }

            @Override
            protected Integer doInBackground(Dispositivo... dispositivos) {

                Dispositivo dis = dispositivos[0];
                Integer co_dispos = DispositivoWS.obtenerCodigoDispositivo(dis.getImei(), dis.getSerial_number(), dis.getOs_code(), dis.getOs_version(), ((ApplicationPT) getApplicationContext()).getGcm_manager().getRegid());

                return co_dispos;
            }
        };

        async.execute(dis);
    }

    /**
     * Registers a new anonymous session for the current device, sending the last known coordinates
     * when there are any.
     */
    private void iniciarSesionAnonima() {
        Sesion sesion = new Sesion();
        // If the location cannot be read, the exception is logged and the session is still
        // registered, just without coordinates.
        try {
            Location loc_act = location_client.getLastLocation();
            if (loc_act != null) {
                sesion.setLatitud_inicio(loc_act.getLatitude());
                sesion.setLongitud_inicio(loc_act.getLongitude());
            }
        }catch (Exception ex){
            Log.e(TAG, "No se pudo traer locacion: "+ex);
            ex.printStackTrace();
        }
        AsyncTask<Sesion, Object, Sesion> async = new AsyncTask<Sesion, Object, Sesion>() {
            @Override
            protected void onPostExecute(Sesion result) {
                // A positive session code is handed to the session manager and persisted before
                // the slider is shown.
                if(result != null && result.getCo_sesion() > 0) {
                    Log.i(TAG, "Se registro la sesion exitosamente, codigo sesion: " + result.getCo_sesion());
                    ((ApplicationPT) getApplicationContext()).getSesion_manager().iniciarSesionAnonima(result.getCo_sesion());
                    ((ApplicationPT) getApplicationContext()).getPersistence_manager().registrarCodigoSesion(LauncherActivity.this, result.getCo_sesion());
                    should_start = true;
                    empezarAplicacionAnonima();
                }else{
                    Log.e(TAG, "No se ha podido iniciar sesion");
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_conexion));
                }
            }

            @Override
            protected Sesion doInBackground(Sesion... sesions) {

                Sesion ses = sesions[0];
                Integer co_sesion = -1;
                // Any exception from the login service becomes a session code of -1, which the
                // completion treats as a failure.
                try {
                    Log.i(TAG, "A iniciar sesion");
                    co_sesion = LoginWS.iniciarSesionAnonima(
                            ((ApplicationPT) getApplicationContext()).getDispositivo().getCo_dispositivo(),
                            sesions[0].getLatitud_inicio(),
                            sesions[0].getLongitud_inicio());
                }catch(Exception ex){
                    co_sesion = -1;
                    Log.i(TAG, "Error: "+ex);
                }

                ses.setCo_sesion(co_sesion);

                return ses;
            }
        };

        // Only the first argument is read by doInBackground; the two nulls are carried along in
        // the array.
        async.execute(sesion, null, null);
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the slider's final form with the personal-data registration page, keeping the
     * tutorial pages, and passes it the user under "usuario" and the password under "password".
     */
    public void registrarDatosSesion(Usuario usu, String password){
        adapter.removeAll();
        pager.setAdapter(null);
        adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(),pager);
        adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_1));
        adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_2));
        adapter.addFragment(SliderItemFragment.newInstance(R.drawable.tutorial_3));
        RegistroDatosPersonalesFragment dp_fra = new RegistroDatosPersonalesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("usuario", usu);
        bundle.putString("password", password);
        dp_fra.setArguments(bundle);
        adapter.addFragment(dp_fra);
        pager.setAdapter(adapter);
        modo = MODO_REGISTRO;
        pager.setCurrentItem(adapter.getCount()-1);
    }

    /**
     * Leaves a single page, the reference-data registration step, with the user under "usuario";
     * the login and register buttons are hidden so the flow cannot be switched back.
     */
    public void registrarDatosPersonales(Usuario usu){
        adapter.removeAll();
        pager.setAdapter(null);
        adapter = new CustomFragmentPagerAdapter(getSupportFragmentManager(),pager);
        RegistroDatosReferenciaFragment dp_fra = new RegistroDatosReferenciaFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("usuario", usu);
        dp_fra.setArguments(bundle);
        adapter.addFragment(dp_fra);
        pager.setAdapter(adapter);
        modo = MODO_REGISTRO;
        // With one page, getCount() - 1 is 0, so this selects the only page.
        pager.setCurrentItem(adapter.getCount()-1);
        botones_ingreso_layout.setVisibility(View.GONE);
    }

    /**
     * Shows the error panel with the given text after 1000 ms.
     */
    public void mostrarMensajeError(final String mensaje){
        // The Handler is bound to the calling thread's looper; every caller here runs on the UI
        // thread, so the delayed panel update also runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.launcher_message)).setText(mensaje);
            }
        }, 1000);
    }

    /**
     * Retries by starting a fresh launcher and finishing this one, so the whole start sequence,
     * including init_time, begins again.
     */
    public void reintentar(View view) {
        //VOLVEMOS A REINICIAR LA ACTIVIDAD
        Intent i = new Intent(this, LauncherActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Methods of the lifecycle
     */

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects after the disconnect done in onStop; the client is null when the Play
        // services or network checks stopped the start.
        if (location_client != null && !location_client.isConnected()) {
            location_client.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Disconnects the location client and stops autoplay whenever the launcher leaves the
        // screen.
        if (location_client != null) {
            location_client.disconnect();
        }
        super.onStop();
        if(timer_viewpager != null)
            timer_viewpager.cancel();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The location callbacks only log; nothing waits on them.
        Log.i(TAG, "LocationListener - conectado");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "LocationListener - desconectado");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "LocationListener - la conexion fallo");
    }

    /**
     * Describes the phone from the telephony device id, Build.SERIAL, the numeric so_code string
     * resource and the Android release name.
     */
    private Dispositivo crearDispositivo(){
        Dispositivo dis = new Dispositivo();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        Log.i(TAG, "IMEI: "+tm.getDeviceId());
        Log.i(TAG, "SERIALNUMBER: "+ Build.SERIAL);
        Log.i(TAG, "SO: "+getResources().getString(R.string.so_code));
        Log.i(TAG, "SO: "+Build.VERSION.RELEASE);
        dis.setImei(tm.getDeviceId());
        dis.setSerial_number(Build.SERIAL);
        // The so_code resource is parsed as an integer, so it must hold digits only or parseInt
        // throws.
        dis.setOs_code(Integer.parseInt(getResources().getString(R.string.so_code)));
        dis.setOs_version(Build.VERSION.RELEASE);
        return dis;
    }

    /**
     * True when the slider shows its final page, the current form.
     */
    public boolean isLastPagerItem() {
        return (pager.getCurrentItem() == adapter.getCount() - 1);
    }

    /**
     * Hides the soft keyboard through the focused view's window; does nothing when no view has
     * focus.
     */
    private void cerrarTeclado() {
        Log.i(TAG, "Actual focus: "+getCurrentFocus());
        View af = getCurrentFocus();
        if(af != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(af.getWindowToken(), 0);
        }
    }

    /**
     * Draws a button as selected; the flag picks the login drawable when true and the registration
     * drawable when false, with grey text.
     */
    private void botonPresionado(Button buton, boolean il_boton_ingreso) {
        if(il_boton_ingreso){
            buton.setBackgroundResource(R.drawable.background_launcher_button_ingreso_pressed);
        }else{
            buton.setBackgroundResource(R.drawable.background_launcher_button_registro_pressed);
        }
        buton.setTextColor(Color.rgb(102,102,102));
    }

    /**
     * Draws a button as not selected, with the same flag choosing login or registration drawables
     * and the app's yellow for the text.
     */
    private void botonNoPresionado(Button buton, boolean il_boton_ingreso) {
        if(il_boton_ingreso){
            buton.setBackgroundResource(R.drawable.background_launcher_button_ingreso_no_pressed);
        }else{
            buton.setBackgroundResource(R.drawable.background_launcher_button_registro_no_pressed);
        }
        buton.setTextColor(getResources().getColor(R.color.app_yellow));
    }
}
