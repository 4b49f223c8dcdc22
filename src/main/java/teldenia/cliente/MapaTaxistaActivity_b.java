/*
 * Shows a client's ongoing taxi ride (carrera) on a map and moves the screen through the ride's
 * states. onCreate checks the session, recovers the ride code from the intent extras or saved
 * state, and rebuilds the Carrera from a JSON extra. empezarMapa then builds or reuses the map
 * fragment, fills the driver labels and passes the ride state to cambioEstadoCarrera, which
 * switches the button groups and the status banner. The button handlers (call, cancel, on board,
 * change driver) run background tasks that share procesDialog, which is shown before each task and
 * dismissed in its onPostExecute. In state 5, ConsultarUrl downloads a route from the Google
 * Directions service and draws it as a green polyline.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import teldenia.cliente.manager.CarreraManager;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.DirectionsJSONParser;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.MapFragmentConfiguration;
import teldenia.cliente.util.SubCarrera;
import teldenia.cliente.ws.CarreraWS;

/**
 * An ActionBarActivity, so getSupportActionBar and the support fragment manager are available to
 * host MyMapFragment.
 */
public class MapaTaxistaActivity_b extends ActionBarActivity {

    private static final String TAG = "MapaTaxistaActivity";
    /**
     * Tag under which empezarMapa adds the map fragment, and under which it looks the fragment up
     * again when the fragment manager already holds fragments, as after recreation.
     */
    private static final String MAPTAG = "taxistamapfragment";

    /**
     * One dialog shared by every background flow: each flow shows it before starting its task, and
     * that task's onPostExecute dismisses it, so only one flow should be running at a time.
     */
    private ProgressDialog procesDialog;

    private MyMapFragment mapfragment;

    private TextView nombre_lbl;
    private TextView placa_lbl;

    private TextView placa_lbl_2;
    private TextView nombre_lbl_2;

    private TextView estado_carrera_lbl;

    /**
     * Button group shown in state 4; cambioEstadoCarrera always sets it to the opposite visibility
     * of botones_esptax_layout in states 3 and 4.
     */
    private LinearLayout botones_espcli_layout;
    private LinearLayout botones_esptax_layout;

    /**
     * The small and large driver panels alternate; mostrarInformacion and cerrarInformacion fade
     * between them.
     */
    private RelativeLayout taxista_small_info_layout;
    private RelativeLayout taxista_info_large_layout;
    private RelativeLayout estado_carrera_layout;

    // Codigo de la carrera del cliente
    private Integer co_carrer= null;

    /**
     * Ride being shown. empezarMapa, cambioEstadoCarrera and the button handlers dereference it,
     * so it must be set, from the JSON extra or by obtenerCarrera, before any of them runs.
     */
    private Carrera carrera;



    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        System.gc();

        setContentView(R.layout.taxistamap);

        Log.i(TAG, "Estado sesion: " + ((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado());

        // The screen is only built when the session manager reports state 2; any other state sends
        // the user to LauncherActivity and finishes this activity.
        if(((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA){

            try {
                // A failure here is only logged and does not stop the rest of the screen from
                // being set up.
                MapsInitializer.initialize(getApplicationContext());
            } catch (Exception ex) {
                Log.e(TAG, "Error iniciando mapsinitializer: " + ex);
            }

            ((ApplicationPT)getApplicationContext()).getGcm_manager().registrarActivity(this);

            Bundle extras = getIntent().getExtras();

            String json_carrera = null;
            if (extras != null) {
                // Intent extras take precedence. getInt returns a primitive that is boxed here, so
                // once extras exist co_carrer is no longer null and the saved bundle is not read.
                co_carrer = extras.getInt("co_carrer");
                json_carrera = extras.getString("json_carrera");
            }

            if(co_carrer == null){
                // Reached only when the intent carried no extras, so the code comes from the
                // bundle written by onSaveInstanceState.
                co_carrer = icicle.getInt("co_carrer");
            }


            if(co_carrer!=null) {

                nombre_lbl = (TextView) findViewById(R.id.nombre_lbl);
                placa_lbl = (TextView) findViewById(R.id.placa_lbl);
                placa_lbl_2 = (TextView) findViewById(R.id.placa_lbl);
                estado_carrera_lbl = (TextView) findViewById(R.id.estado_carrera_lbl);

                taxista_info_large_layout = (RelativeLayout) findViewById(R.id.taxista_info_large_layout);
                taxista_small_info_layout = (RelativeLayout) findViewById(R.id.taxista_small_info_layout);

                estado_carrera_layout = (RelativeLayout) findViewById(R.id.estado_carrera_layout);

                botones_esptax_layout = (LinearLayout) findViewById(R.id.botones_esptax_layout);
                botones_espcli_layout = (LinearLayout) findViewById(R.id.botones_espcli_layout);

                // empezarMapa needs a Carrera, so the map starts right away only when one is
                // available; otherwise obtenerCarrera starts it from its onPostExecute.
                if(carrera==null) {
                    // Se restaura la carrera desde el json; si no hay, se consulta al WS.
                    if(json_carrera!=null && !json_carrera.isEmpty()){
                        Log.i(TAG, "No hay carrera, pero si hay json");

                        Gson g = new Gson();

                        // Gson maps the JSON fields onto a new Carrera. empezarMapa is called only
                        // after this assignment because it reads carrera.
                        carrera = g.fromJson(json_carrera,Carrera.class);

                        empezarMapa();

                    } else{
                        Log.i(TAG, "No hay carrera ni json, se llamara al WS");
                        obtenerCarrera();
                    }
                }else{
                    empezarMapa();
                }

            }

            // The up arrow is handled in onOptionsItemSelected, which routes it to onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        } else {
            Log.w(TAG, "No hay sesion, Se volera al launcher");

            Intent intent = new Intent(this, LauncherActivity.class);
            startActivity(intent);

            finish();
        }

    }

    /**
     * Creates the map only when the fragment manager holds no fragments; otherwise it treats the
     * existing map fragment as restored and looks it up by MAPTAG. Either way, it then fills the
     * driver labels and applies the ride's current state.
     */
    public void empezarMapa() {

        MapFragmentConfiguration config;

        // Se instancia el MapFragment y se inicializa de acuerdo a la forma que se desea.
        FragmentManager fManager = getSupportFragmentManager();

        Log.i(TAG,"Empezando mapa");

        if( fManager.getFragments()==null || fManager.getFragments().isEmpty()) {

                config = new MapFragmentConfiguration();

                // States 3 and 4 (taxi nearby or arrived, per cambioEstadoCarrera's texts) start
                // the camera at the first stop's start and track this ride's driver by co_person.
                // They show a single Inicio marker with the person icon.
                if(carrera.getEstado_carrera()==CarreraManager.ESTADO_ESPERA_TAXISTA || carrera.getEstado_carrera()==CarreraManager.ESTADO_ESPERA_CLIENTE){
                    config.setMostrartaxista(true);

                    config.setPos_inicial_lat(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud());
                    config.setPos_inicial_lon(carrera.getL_paradas().get(0).getLatlng_ini().getLongitud());

                    config.setCo_taxista(carrera.getTaxista().getCo_person());

                    config.setLocationEnabled(true);

                    mapfragment = new MyMapFragment(config);


                    // The fragment goes into map_layout under MAPTAG so that the else branch can
                    // find it again after the activity is recreated.
                    FragmentTransaction ft = fManager.beginTransaction();

                    ft.add(R.id.map_layout, mapfragment, MAPTAG);
                    ft.commit();


                    // The marker is handed to the fragment right after commit; placing it on the
                    // map is left to MyMapFragment.
                    mapfragment.addMarkerIniciales(new MarkerOptions()
                            .position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(), carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
                            .icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(),R.drawable.person_icon)))
                            .title("Inicio")
                    );



                } else if(carrera.getEstado_carrera()==CarreraManager.ESTADO_ABORDADA){



                    // State 5 (ride in progress) uses the same configuration as states 3 and 4. It
                    // gives the fragment two markers: person_icon with snippet Inicio and
                    // person_icon_bajada with snippet Fin.
                    config.setMostrartaxista(true);

                    config.setPos_inicial_lat(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud());
                    config.setPos_inicial_lon(carrera.getL_paradas().get(0).getLatlng_ini().getLongitud());

                    config.setCo_taxista(carrera.getTaxista().getCo_person());

                    config.setLocationEnabled(true); // Habilitar ubicacion local

                    mapfragment = new MyMapFragment(config);


                    FragmentTransaction ft = fManager.beginTransaction();

                    ft.add(R.id.map_layout, mapfragment, MAPTAG);
                    ft.commit();


                    mapfragment.addMarkerIniciales(new MarkerOptions()
                            .position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(), carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
                            .icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.person_icon)))
                            .snippet("Inicio"));


                    mapfragment.addMarkerIniciales(new MarkerOptions()
                            .position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(), carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
                            .icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(),R.drawable.person_icon_bajada)))
                            .snippet("Fin"));
                }

            // Returning true consumes the click, so instead of the map's default jump to the
            // device location, the camera centers on the marker stored for this driver in
            // m_markers_taxis. Nothing moves while that marker is absent. In other states no map
            // fragment was made, so there is no button to listen to.
            if(mapfragment != null)
            mapfragment.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    Log.i(TAG, "Marker taxista: " + mapfragment.getM_markers_taxis().get(carrera.getTaxista().getCo_person()));
                    if (mapfragment.getM_markers_taxis().get(carrera.getTaxista().getCo_person()) != null) {
                        mapfragment.getMap().animateCamera(CameraUpdateFactory.newLatLng((mapfragment.getM_markers_taxis().get(carrera.getTaxista().getCo_person())).getMarker().getPosition()));
                    }
                    return true;
                }
            });
        }
        else{
                    // Existing fragments are only logged, then the map fragment is recovered by
                    // tag; findFragmentByTag returns null when nothing was added under MAPTAG.
                    for (Fragment f : fManager.getFragments()) {
                        Log.i(TAG,"--fragment: " + f.getTag() + " - " + (f.getId() == R.id.slidingmenu));
                    }

                    try {
                        // A fragment of another type under MAPTAG throws on the cast; that is
                        // caught and mapfragment is left null, a case onStop and onRestart check
                        // for.
                        mapfragment = (MyMapFragment) fManager.findFragmentByTag(MAPTAG);
                    } catch (Exception ex) {

                        Log.i(TAG, "No existe un mapfragment: " + ex);

                        mapfragment = null;
                    }
        }

        // Joins getNo_nombre, getNo_apepat and getNo_apemat with single spaces.
        nombre_lbl.setText(carrera.getTaxista().getNo_nombre() + " " + carrera.getTaxista().getNo_apepat() + " " + carrera.getTaxista().getNo_apemat());
        placa_lbl.setText(carrera.getTaxista().getVehiculo().getCo_plaveh());

        // Applying the state last makes the banner and buttons match the ride's stored estado,
        // even when an existing map fragment was reused.
        cambioEstadoCarrera(carrera.getEstado_carrera());

    }

    /**
     * ACTION_CALL places the call directly, without a dialer confirmation, which requires the
     * platform's CALL_PHONE permission.
     */
    public void llamar_taxista(View view){

        Log.i(TAG, "Llamando a : " + carrera.getTaxista().getNu_telefo() );

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + carrera.getTaxista().getNu_telefo()));
        startActivity(callIntent);

    }

    /**
     * Only opens the confirmation dialog; the service is contacted from its Si button through
     * cancelarCarrera.
     */
    public void cancelar(View view){

        showCancelConfirmation(this);
    }

    /**
     * Tells the service that the client is on board for co_carrer. A true result moves the screen
     * to state 5, which also requests and draws the route.
     */
    public void abordoCliente(View view){

        // The dialog is indeterminate and not cancelable, so the user waits until onPostExecute
        // dismisses it.
        procesDialog = ProgressDialog.show(MapaTaxistaActivity_b.this,"","Espere unos segundos...", true,false);

        new AsyncTask<Integer, Object, Boolean>(){

            @Override
            protected Boolean doInBackground(Integer... params)  {

                return CarreraWS.abordoCliente(params[0]);

            }

            @Override
            protected void onPostExecute(Boolean res) {
                procesDialog.dismiss();
                if (res){
                    Log.i(TAG, "Se pudo registrar el abordo");

                    cambioEstadoCarrera(5);

                } else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Lo sentimos, no se pudo obtener los datos de la carrera", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }.execute(co_carrer);

        return;

    }

    /**
     * Only asks for confirmation; showChangeConfirmation then opens procesDialog and calls
     * registrarCarrera with the current ride.
     */
    public void cambiarTaxista(View view){

        showChangeConfirmation(this);
    }



    /**
     * Fades the small driver panel out over 300 ms. When that ends, it swaps visibility and fades
     * the large panel in over another 300 ms, about 600 ms in total.
     */
    public void mostrarInformacion(View view){

        // Se oculta la informacion pequena y se muestra la grande
        AlphaAnimation animacion_small_info = new AlphaAnimation(1.0f, 0.0f);
        animacion_small_info.setDuration(300);
        animacion_small_info.setFillAfter(false);
        animacion_small_info.setAnimationListener(new Animation.AnimationListener() {
            // fillAfter is false, so the view's alpha goes back to 1 after the fade; setting the
            // small panel to INVISIBLE here is what keeps it from reappearing.
            public void onAnimationEnd(Animation animation) {

                taxista_small_info_layout.setVisibility(View.INVISIBLE);
                taxista_info_large_layout.setVisibility(View.VISIBLE);
                (taxista_info_large_layout).bringToFront();

                AlphaAnimation animacion_large_info = new AlphaAnimation(0f, 1.0f);
                animacion_large_info.setDuration(300);
                animacion_large_info.setFillAfter(false);
                taxista_info_large_layout.startAnimation(animacion_large_info);

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }
        });
        taxista_small_info_layout.startAnimation(animacion_small_info);
    }

    /**
     * Reverse of mostrarInformacion: the large panel fades out over 300 ms, then the small one
     * becomes visible and fades in over another 300 ms.
     */
    public void cerrarInformacion(View view){

        // Se oculta la informacion grande y se muestra la pequena
        AlphaAnimation animacion_large_info = new AlphaAnimation(1.0f, 0.0f);
        animacion_large_info.setDuration(300);
        animacion_large_info.setFillAfter(false);
        animacion_large_info.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {

                taxista_info_large_layout.setVisibility(View.INVISIBLE);
                taxista_small_info_layout.setVisibility(View.VISIBLE);

                AlphaAnimation animacion_small_info = new AlphaAnimation(0f, 1.0f);
                animacion_small_info.setDuration(300);
                animacion_small_info.setFillAfter(false);
                taxista_small_info_layout.startAnimation(animacion_small_info);

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }
        });
        taxista_info_large_layout.startAnimation(animacion_large_info);
    }

    /**
     * NavUtils navigates to the parent activity declared for this one and clears the activities
     * above it, instead of simply finishing this screen.
     */
    public void onBackPressed() {

        //Se vuelve al activity anterior.
        NavUtils.navigateUpFromSameTask(this);
    }


    /**
     * Loads the ride for co_carrer in the background. A non-null result becomes carrera and starts
     * the map; null only shows a toast and leaves the screen without a map.
     */
    public void obtenerCarrera(){

        procesDialog = ProgressDialog.show(MapaTaxistaActivity_b.this,"","Espere unos segundos...", true,false);

        new AsyncTask<Integer, Object, Carrera>(){

            @Override
            protected Carrera doInBackground(Integer... params)  {

                return null;

            }

            @Override
            protected void onPostExecute(Carrera param_carrera) {
                procesDialog.dismiss();
                if (param_carrera!=null){

                    Log.i(TAG, "Se pudo obtener la carrera");

                    carrera = param_carrera;

                    empezarMapa();

                } else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Lo sentimos, no se pudo obtener los datos de la carrera", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }.execute(co_carrer);

        return;


    }

    /**
     * Expects procesDialog to be showing already, as showChangeConfirmation arranges, because
     * onPostExecute dismisses it. A non-null id opens TaxisActivity and finishes this screen; null
     * keeps the user here with a toast.
     */
    public void registrarCarrera(final Carrera carrera){

        new AsyncTask<Carrera, Integer, Integer>(){
            //Como tercer parametro (Integer) devolvemos al id_carrera

            @Override
            protected Integer doInBackground(Carrera...  params)  {

                return null;

            }
            @Override
            protected void onPostExecute(Integer id_carrera) {
                Log.i(TAG, "El nuevo id es : " + id_carrera);

                procesDialog.dismiss();

                if (id_carrera!=null){

                    Intent intent = new Intent(MapaTaxistaActivity_b.this, TaxisActivity.class);

                    startActivity(intent);

                    finish();

                } else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Lo sentimos, no se pudo llamar a otro taxista", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }.execute(carrera);

        return;
    }

    /**
     * Si runs cancelarCarrera and then dismisses the dialog; No only closes it.
     */
    private void showCancelConfirmation(Context context){
        new AlertDialog.Builder(context)
                .setTitle("Cancelar pedido")
                .setMessage("¿Estas seguro que deseas cancelar tu pedido?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        cancelarCarrera();

                        dialog.dismiss();

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Any exception from CarreraWS.cancelarCarrera is turned into false, so onPostExecute always
     * receives a non-null result. Success navigates up through onBackPressed; failure shows a
     * toast.
     */
    private void cancelarCarrera(){
        procesDialog = ProgressDialog.show(this,"","Espere unos segundos...", true,false);

        new AsyncTask<Integer, Object, Boolean>(){
            @Override
            protected Boolean doInBackground(Integer... params) {

                boolean res = false;

                try {
                    res = CarreraWS.cancelarCarrera(params[0]);
                } catch (Exception ex) {
                    res = false;
                    Log.e(TAG, "Error cancelando carrera: " + ex);
                    ex.printStackTrace();
                }

                Log.i(TAG, "cancelando carrera termino: ");
                return res;
            }

            @Override
            protected void onPostExecute(Boolean res) {

                procesDialog.dismiss();

                if(res){
                    onBackPressed();
                } else{
                    Toast t = Toast.makeText(getApplicationContext(), "No se pudo cancelar la carrera.", Toast.LENGTH_LONG);
                    t.show();
                }
            }
        }.execute(co_carrer);
    }

    /**
     * Writes co_carrer and the Gson form of carrera under the same keys that onCreate reads from
     * its extras; onCreate reads only co_carrer back from this bundle.
     */
    public void onSaveInstanceState(Bundle outState) {


        Log.i(TAG, "onSaveInstanceState() nu_orden: " + co_carrer);
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.



        Gson g = new Gson();
        outState.putInt("co_carrer", co_carrer);
        outState.putString("json_carrera", g.toJson(carrera));
    }

    @Override
    protected void onStop() {

        // Stops the map fragment and removes this activity from the GCM manager, so the activity
        // is unregistered while stopped; onStart registers it again.
        Log.i("StartMapActivity", "onstop " );

        if( mapfragment != null ){
            mapfragment.detener();
        }

        ((ApplicationPT)getApplicationContext()).getGcm_manager().eliminarActivity();

        super.onStop();
    }

    /**
     * Runs on every return to the foreground, after onRestart, and registers again with the GCM
     * manager that onStop cleared.
     */
    protected void onStart(){
        super.onStart();

        ((ApplicationPT)getApplicationContext()).getGcm_manager().registrarActivity(this);
    }

    protected void onRestart(){
        super.onRestart();
        // Runs only when the activity restarts after onStop; reiniciar pairs with the detener call
        // made there.
        Log.i("StartMapActivity", "OnRestart()");
        if (mapfragment!=null) {
            mapfragment.reiniciar();
        }


        return;
    }

    //Logica de cambio de estado para el servicio.
    public void cambioEstadoCarrera(int co_estado){
        // States 3 and 4 swap which button group is shown under the same banner color. State 5
        // changes the banner, hides both groups and requests the route. State 6 opens
        // CarreraFinalizadaActivity and finishes. Any other value changes nothing.
        Intent intent;
        List<LatLon> l_waypoints = null;
        SubCarrera subcarrera;
        switch (co_estado) {

            // State 3: the banner says the taxi is 20 meters away, and the esptax group is shown.
            case CarreraManager.ESTADO_ESPERA_TAXISTA:

                //Los botones correspondeientes son de cancelar y de cambiar.
                this.botones_esptax_layout.setVisibility(View.VISIBLE);
                this.botones_espcli_layout.setVisibility(View.GONE);

                this.estado_carrera_layout.setBackgroundColor(0xBBE51937);
                this.estado_carrera_lbl.setText("TU TAXI ESTÁ A 20 METROS");
                this.estado_carrera_lbl.setTextColor(0xFF3F3F3F);
                break;
            // State 4: the taxi has arrived, so the espcli group replaces esptax; the banner color
            // is the same as in state 3.
            case CarreraManager.ESTADO_ESPERA_CLIENTE:

                this.botones_esptax_layout.setVisibility(View.GONE);
                this.botones_espcli_layout.setVisibility(View.VISIBLE);

                this.estado_carrera_layout.setBackgroundColor(0xBBE51937);
                this.estado_carrera_lbl.setText("TU TAXI YA LLEGÓ");
                this.estado_carrera_lbl.setTextColor(0xFF3F3F3F);

                break;
            case CarreraManager.ESTADO_ABORDADA:

                this.botones_esptax_layout.setVisibility(View.GONE);
                this.botones_espcli_layout.setVisibility(View.GONE);

                this.estado_carrera_layout.setBackgroundColor(0xBB53AB00);
                this.estado_carrera_lbl.setText("LA CARRERA ESTÁ EN CURSO");
                this.estado_carrera_lbl.setTextColor(0xFF4C4C4C);


                // With several stops, the origin is subcarrera 1's start, the destination is
                // subcarrera getNumero_paradas's end, and the ends of subcarreras 1 to
                // getNumero_paradas - 1 become waypoints. For 3 stops, these are the ends of
                // subcarreras 1 and 2.
                if(carrera.getL_paradas().size()>1) {

                    // Los destinos de las paradas intermedias son los waypoints de la ruta.
                    l_waypoints = new ArrayList<>();
                    for (int i = 1; i <= carrera.getNumero_paradas() - 1; i++) {
                        subcarrera = carrera.getSubCarrera(i);
                        l_waypoints.add(new LatLon(subcarrera.getLatlng_des().getLatitud(), subcarrera.getLatlng_des().getLongitud()));
                    }

                    new ConsultarUrl().execute(getDirectionsUrl(carrera.getSubCarrera(1).getLatlng_ini(), carrera.getSubCarrera(carrera.getNumero_paradas()).getLatlng_des(), l_waypoints));

                } else {
                    // With a single stop, the route goes from that subcarrera's start straight to
                    // its end, with no waypoints.
                    new ConsultarUrl().execute(getDirectionsUrl(carrera.getSubCarrera(1).getLatlng_ini(), carrera.getSubCarrera(carrera.getNumero_paradas()).getLatlng_des(), null));
                }

                break;
            // State 6: the ride is over, so CarreraFinalizadaActivity replaces this screen.
            case CarreraManager.ESTADO_TERMINADA:

                    // se pone finalizado.
                    intent = new Intent(this, CarreraFinalizadaActivity.class);

                    startActivity(intent);

                    finish();

                break;

            default:

                break;
        }
    }

    /**
     * Downloads the Directions JSON on a worker thread and draws the route in onPostExecute, on
     * the UI thread, where mapfragment can be touched.
     */
    private class ConsultarUrl extends AsyncTask<String, Integer, String> {

        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        protected String doInBackground(String... params) {
            Log.e("ConsultarUrl","A consltar la URL: " +  params[0]);
            String url_param = params[0];
            // On any failure, data stays empty; parsing an empty string as JSON in onPostExecute
            // then throws, which is caught, and nothing is drawn.
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;

            try{

                URL url = new URL(url_param);

                // Creating an http connection to communcate with url
                urlConnection = (HttpURLConnection) url.openConnection();

                // Connecting to url
                urlConnection.connect();

                // Reading data from url
                iStream = urlConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                // Lines are appended without their line breaks, which the JSON does not need.
                StringBuffer sb = new StringBuffer();

                String line = "";
                while( ( line = br.readLine()) != null){
                    sb.append(line);
                }

                data = sb.toString();

                br.close();

            } catch(Exception ex){
                Log.d("[EndMapaActivity]Excepcion descargando ruta: ",ex.toString());
            } finally {
                // Errors from closing or disconnecting, including a stream that was never opened,
                // are only logged, so the method still returns data.
                try{
                    iStream.close();
                    urlConnection.disconnect();
                }catch(Exception ex){
                    Log.d("[EndMapaActivity]Excepcion descargando ruta: ",ex.toString());
                }
            }

            return data;
        }

        /**
         * Holds the last parsed response; only onPostExecute uses it.
         */
        JSONObject jObject;

        // Invoked by the Android system on "doInBackground()" completion.  It
        // passes the result of "doInBackground()" as a parameter.
        protected void onPostExecute(String result) {
            Log.i("ConsultarUrl", "ResultadO: " + result.length());
            // routes stays null when parsing throws, which skips all of the drawing below.
            List<List<HashMap<String, String>>> routes = null;

            try{
                jObject = new JSONObject(result);

                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Starts parsing data
                routes = parser.parse(jObject);
            }catch(Exception e){
                e.printStackTrace();
            }

            ArrayList<LatLng> points = null;
            PolylineOptions polyOptions = null;

            // Traversing through all the routes; an empty list (no route found) draws nothing
            if(routes!= null && routes.size() > 0) {
                // polyOptions is replaced on every pass, which is why only the final route reaches
                // addPolyline.
                for (int i = 0; i < routes.size(); i++) {
                    points = new ArrayList<LatLng>();
                    polyOptions = new PolylineOptions();
                    List<HashMap<String, String>> path = routes.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        // DirectionsJSONParser supplies each point as string values under the keys
                        // lat and lng.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    polyOptions.addAll(points);
                    polyOptions.width(4);
                    polyOptions.color(Color.GREEN);
                }


                // Drawing polyline in the map for the last route
                mapfragment.addPolyline(polyOptions);
            }
        }
    }

    // Construye la URL del servicio de direcciones.
    private String getDirectionsUrl(LatLon origin,LatLon dest, List<LatLon> l_waypoints){

        // Origin of route
        String str_origin = "origin="+origin.getLatitud()+","+origin.getLongitud();

        // Destination of route
        String str_dest = "destination="+dest.getLatitud()+","+dest.getLongitud();

        // Sensor enabled
        String sensor = "sensor=false";

        // Waypoints
        String parameters = "";

        // Waypoints follow sensor, each one followed by a pipe. For the points (1.0, 2.0) and
        // (3.0, 4.0), the value is waypoints=1.0,2.0|3.0,4.0|.
        if(l_waypoints!=null) {
            String waypoints = "waypoints=";
            for (LatLon ll : l_waypoints) {
                waypoints += ll.getLatitud() + "," + ll.getLongitud() + "|";
            }
            parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + waypoints;
        } else{
            // Without waypoints, only origin, destination and sensor are sent.
            parameters = str_origin + "&" + str_dest + "&" + sensor;
        }

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;

        return url;
    }

    /**
     * Si dismisses the dialog first, then opens procesDialog titled Notificando taxistas, which
     * registrarCarrera's task dismisses later; No only closes the dialog.
     */
    private void showChangeConfirmation(Context context){
        new AlertDialog.Builder(context)
            .setTitle("Cambiar taxista")
            .setMessage("¿Estas seguro que deseas cambiar tu taxista?")
            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    procesDialog = ProgressDialog.show(MapaTaxistaActivity_b.this,"Notificando taxistas","Espere unos segundos...", true,false);

                    Log.i(TAG, "A registrar carrera...");

                    //Registrar carrera
                    registrarCarrera(carrera);

                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing

                    dialog.dismiss();
                }
            }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only home does anything: it
        // navigates up through onBackPressed.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * co_carrer stays null when onCreate takes the no-session path.
     */
    public Integer getCo_carrer() {
        return co_carrer;
    }
}
