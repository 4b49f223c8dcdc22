/*
 * Shows a map screen that is reached through a VIEW intent, but only while the session is
 * authenticated; otherwise it sends the user back to LauncherActivity and clears the task. On
 * create it reuses a map fragment found by its tag or adds a new one, and connects a
 * LocationClient. It also sets shouldStart, which the map fragment reads through shouldStartMap.
 * onStart and onStop connect and disconnect the location client around the visible period. When
 * the map is created it is made static, with zoom and the my-location layer turned off.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import teldenia.cliente.sesion.SesionManager;

public class GuardarDireccionActivity extends ActionBarActivity implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
        CustomMapFragment.MapFragmentListener{


    private static final String TAG = "GuardarDireccionActivity";

    private Polyline polyline_cliente;
    private Marker marker_locacion;
    private ProgressDialog procesDialog;

    private CustomMapFragment mapfragment;
    private LocationClient mLocationClient;

    /**
     * Tag under which the map fragment is added and looked up. A recreated activity can then reuse
     * the fragment the FragmentManager restored instead of adding a second one.
     */
    private static final String MAPTAG = "direccion_map";

    /**
     * Returned by shouldStartMap. It stays false unless onCreate found an authenticated session
     * and a VIEW intent.
     */
    private boolean shouldStart = false;

    private LatLng locacion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guardar_direccion);

        FragmentManager fManager = getSupportFragmentManager();
        Log.i(TAG, "fragmentmanager: " + fManager);
        // getFragments can return null before any fragment was added, so the tag lookup only runs
        // when the manager already holds fragments, as after a rotation.
        if (fManager.getFragments() != null) {
            if (fManager.getFragments().size() > 0) {
                for (Fragment f : fManager.getFragments()) {
                    if (f == null) {
                        FragmentTransaction ft = fManager.beginTransaction();
                        ft.remove(f);
                        ft.commit();
                    }
                }
                try {
                    // If the tag holds another fragment type, the cast throws; the catch then
                    // leaves mapfragment null, so a fresh fragment is added below.
                    mapfragment = (CustomMapFragment) fManager.findFragmentByTag(MAPTAG);
                } catch (Exception ex) {
                    Log.e(TAG, "Error recuperando los fragments: " + ex);
                    mapfragment = null;
                }
            }
        }

        SesionManager sesion = ((ApplicationPT) getApplicationContext()).getSesion_manager();

        if(sesion.getEstado() == SesionManager.ESTADO_AUTENTICADA)
        {

            String action = getIntent().getAction();
            // Any other action leaves shouldStart false and adds no map fragment.
            if(Intent.ACTION_VIEW.equals(action)){
                Uri uri = getIntent().getData();
                Log.i(TAG, "URI: " + uri);
                String scheme = uri.getScheme();
                Log.i(TAG, "Scheme: " + scheme);

                String name = null;

                // For an http URI, name becomes the last path segment, e.g. a path /a/b gives "b";
                // an empty path leaves it null.
                if(scheme.equals("http")){
                    List st = uri.getPathSegments();
                    if(st.size() > 0)
                        name = (String)st.get(st.size() - 1);
                    for(Object s : st){
                        Log.i(TAG, "oath segment: " + s);
                    }
                    Log.i(TAG, "Name: " + name);

                }

                // The activity itself receives the connection and failure callbacks; connect
                // returns at once and reports later through onConnected or onConnectionFailed.
                mLocationClient = new LocationClient(this, this, this);
                mLocationClient.connect();

                // A new fragment is added only when none was recovered above, which keeps one map
                // per container.
                if(mapfragment == null)
                {
                    mapfragment = new CustomMapFragment();
                    FragmentTransaction ft = fManager.beginTransaction();
                    ft.add(R.id.map_layout, mapfragment, MAPTAG);
                    ft.commit();
                }

                // The commit above only schedules the transaction, so the flag is already true
                // when the new fragment later asks shouldStartMap.
                shouldStart = true;

            }
        }
        else
        {
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");

            Intent intent = new Intent(GuardarDireccionActivity.this, LauncherActivity.class);

            // CLEAR_TOP and NEW_TASK work on every version; CLEAR_TASK exists only from Honeycomb
            // on. Together with NEW_TASK it empties the task, so Back cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            startActivity(intent);
            finish();
            // Keeps the map from starting on this finishing activity.
            shouldStart = false;


        }

    }

    @Override
    public void onMapCreated(GoogleMap map, View view) {
        // No zoom buttons, no pinch zoom and no my-location layer, so the user cannot zoom the
        // map.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.setMyLocationEnabled(false);
    }

    @Override
    public void onMapVisible(GoogleMap map) {

    }

    @Override
    public boolean shouldStartMap() {
        // Answers the MapFragmentListener query with the flag set in onCreate.
        return shouldStart;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "LocationListener - conectado");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "LocationListener - desconectado");
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr) {
        Log.i(TAG, "LocationListener - la conexion fallo");
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "iniciando servicio de locacion");
        // The client is null when onCreate took the launcher path or the intent was not VIEW.
        // Otherwise this reconnects after onStop disconnected it.
        if (mLocationClient != null && !mLocationClient.isConnected()) {
            mLocationClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnecting before super.onStop releases the location service while the screen is
        // hidden; onStart connects again.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

    }

	@Override	
	public void onBackPressed() {
		super.onBackPressed();
	}

}
