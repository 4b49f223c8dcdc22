/*
 * Shows the signed-in user two pager tabs of addresses, favorites and nearby, under a toolbar with
 * a side drawer menu, and sends any other session straight back to the launcher. When an address
 * view is picked, its tag is turned into a Direccion and passed to StartMapActivity. A
 * LocationClient is connected in onCreate and onStart and disconnected in onStop, and
 * obtenerPosicion reads its last fix. tipo is read from the intent extras or from saved state, and
 * fragments read it through getTipo. Back and home are handed to the current page through
 * IBackFragment.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import teldenia.cliente.adapter.CustomPagerAdapter;
import teldenia.cliente.adapter.MenuLateralArrayAdapter;
import teldenia.cliente.interfaces.IBackFragment;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.SlidingTabLayout;

public class DireccionesActivity extends ActionBarActivity  implements  GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, IMenuLateral {
    private static final String TAG = "DireccionesActivity";

    private ActionBarDrawerToggle toggle;
    private TextView mensaje_lbl;
    private ListView carreras_lv;
    /**
     * onActivityResult rebuilds both pages only when this request code comes back with RESULT_OK.
     */
    public static final int REQUEST_CODE_EDITAR_FAVORITA = 1000;
    /**
     * The same key is used for the intent extra and for the saved state bundle.
     */
    public static final String TIPO_PARAMETRO="tipo";
    public static final int TIPO_LLAMADA_MAPA=1;
    public static final int TIPO_LLAMADA_MENU=2;
    /**
     * A boxed Integer, so null means no value has been read yet.
     */
    private Integer tipo;
    private LocationClient		location_client;
    private ProgressDialog      	procesDialog;
    private ViewPager mViewPager;
    private CustomPagerAdapter dir_adapter;
    private SlidingTabLayout tabs;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "oncreate()");
        setContentView(R.layout.direcciones);

        // Only an authenticated session builds the screen; any other state takes the else branch
        // to the launcher.
        if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){
            Bundle extras = getIntent().getExtras();
            if(extras!=null){
                // Bundle.getInt returns 0 when the key is absent, so once extras exist tipo is
                // never left null here.
                this.tipo =  extras.getInt(TIPO_PARAMETRO);
            }
            if(this.tipo == null){
                // Reached only when the intent carried no extras, and it relies on the value saved
                // by onSaveInstanceState.
                this.tipo =savedInstanceState.getInt(TIPO_PARAMETRO);
            }

            // The activity serves as both connection callback and failure listener. connect is
            // asynchronous, so a position read before onConnected can fail or come back null, and
            // obtenerPosicion turns both cases into null.
            location_client = new LocationClient(this, this, this);
            location_client.connect();

            // Titles pair with pages by order: index 0 is Favoritas and index 1 is Cercanos,
            // matching the two addFragment calls.
            dir_adapter = new CustomPagerAdapter(getSupportFragmentManager(), new String[]{"Favoritas", "Cercanos"});
            dir_adapter.addFragment(new BuscarFavoritasFragment());
            dir_adapter.addFragment(new DireccionesPredefinidasFragment());

            mViewPager = (ViewPager) findViewById(R.id.pager_direccion);
            mViewPager.setAdapter(dir_adapter);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Configurar el menu lateral
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle ties the drawer to the toolbar's navigation icon, and onPostCreate syncs
            // the icon with the drawer state.
            toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open, R.string.close);

            ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
            List<MenuItem> l_menus = new ArrayList<MenuItem>();
            l_menus.add(new MenuItem(MenuItem.COD_PIDEUNTAXI));
            l_menus.add(new MenuItem(MenuItem.COD_PERFIL));
            l_menus.add(new MenuItem(MenuItem.COD_ACTIVO));
            l_menus.add(new MenuItem(MenuItem.COD_HISTORIAL));
            l_menus.add(new MenuItem(MenuItem.COD_FAVORITOS,true));
            l_menus.add(new MenuItem(MenuItem.COD_BANDEJA));
            l_menus.add(new MenuItem(MenuItem.COD_COMENTARIO));
            l_menus.add(new MenuItem(MenuItem.COD_COMPRAR));
            mDrawerList.setAdapter(new MenuLateralArrayAdapter(this, R.layout.menu_lateral_item, new ArrayList<MenuItem>(l_menus)));
            toggle.setDrawerIndicatorEnabled(true);

            mDrawerLayout.setDrawerListener(toggle);

            tabs = (SlidingTabLayout) findViewById(R.id.tabs);
            tabs.setDistributeEvenly(true);
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(final int position) {
                    // Every tab gets the same indicator color whatever its position.
                    return getResources().getColor(R.color.app_yellow);
                }
            });

            // This must follow setAdapter, because the tab strip builds its tabs from the pager's
            // adapter.
            tabs.setViewPager(mViewPager);

            // The listener goes on the tab strip, which relays pager events. The nearby search
            // reruns each time that page is selected, and the instanceof test finds it without
            // depending on its index.
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    if(dir_adapter.getItem(i) instanceof DireccionesPredefinidasFragment){
                        ((DireccionesPredefinidasFragment) dir_adapter.getItem(i)).buscarCercanos();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

        }else{
            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");
            Intent		             intent;
            intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_CLEAR_TASK only exists from API 11, so older devices get only
            // CLEAR_TOP and NEW_TASK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            startActivity(intent);
            // Finishing keeps this screen out of the back stack while there is no session.
            finish();
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the drawer icon matches whether the drawer is open.
        toggle.syncState();
    }
    /**
     * Detaches the adapter and builds fresh fragment instances, so the favorites page is created
     * again and reloads its data.
     */
    public void recargarDireccionesFavoritas(){
        mViewPager.setAdapter(null);
        dir_adapter = new CustomPagerAdapter(getSupportFragmentManager(), new String[]{"Favoritas", "Cercanos"});
        dir_adapter.addFragment(new BuscarFavoritasFragment());
        dir_adapter.addFragment(new DireccionesPredefinidasFragment());
        mViewPager.setAdapter(dir_adapter);
    }

    /**
     * Builds a Direccion from the clicked view's tag, opens the map with it and closes this
     * screen.
     */
    public void itemSeleccionado(View vista){
        Log.d(TAG, "onItemSelected");

        try {
            Direccion dir_res = new Direccion();

            if(vista.getTag() instanceof JSONObject) {
                JSONObject pressed = (JSONObject) vista.getTag();

                // The JSON shape is told apart by key, checked in this order. With "nombre",
                // coordinates come from top-level latitud and longitud. With "name", they come
                // from a nested location object that may also hold an address. With
                // "formatted_address", they come from top-level lat and lng.
                if (pressed.has("nombre")) {
                    dir_res.setLatlon(new LatLon(pressed.getDouble("latitud"), pressed.getDouble("longitud")));
                    dir_res.setAvenida(pressed.getString("nombre"));
                } else if (pressed.has("name")) {
                    dir_res.setLatlon(new LatLon(pressed.getJSONObject("location").getDouble("lat"), pressed.getJSONObject("location").getDouble("lng")));
                    // In this shape the place name becomes the referencia, and the optional
                    // address becomes the avenida.
                    dir_res.setReferencia(pressed.getString("name"));
                    if(pressed.getJSONObject("location").has("address")) {
                        dir_res.setAvenida(pressed.getJSONObject("location").getString("address"));
                    }
                } else if (pressed.has("formatted_address")) {
                    dir_res.setLatlon(new LatLon(pressed.getDouble("lat"), pressed.getDouble("lng")));
                    dir_res.setAvenida(pressed.getString("formatted_address"));
                }
            }else if(vista.getTag() instanceof DireccionFavorita){
                DireccionFavorita df = (DireccionFavorita) vista.getTag();
                // A favorite is passed whole, along with its own coordinates.
                dir_res.setFavorita(df);
                dir_res.setLatlon(new LatLon(df.getLatitud(), df.getLongitud()));
            }

            // A tag of any other type still sends an empty Direccion.
            Intent intent = new Intent(this, StartMapActivity.class);
            intent.putExtra("direccion", dir_res);
            startActivity(intent);
            finish();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i(TAG, "OnStar()");
        // Connected again after onStop, e.g. when the user comes back to this screen
        if(location_client != null){
            location_client.connect();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i(TAG, "OnPause()");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "OnResume()");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(location_client != null){
            // Paired with the connect in onStart so location updates stop while the screen is not
            // visible.
            location_client.disconnect();
        }

        Log.i(TAG, "onstop: ");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.i(TAG, "OnRestart()");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.i(TAG, "OnDestroy()");
    }
    @Override
    public void onBackPressed() {
        // The cast expects each page to implement IBackFragment. When the page returns true, the
        // map opens with a slide animation. When it returns false, the page has handled back
        // itself. The activity is neither finished nor passed to super here.
        IBackFragment currentFragment = (IBackFragment) dir_adapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment.onBackPressed()) {
            Intent intent = new Intent(this, StartMapActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
        }
    }

    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved so that onCreate can recover tipo when the activity is recreated without extras.
        outState.putInt(TIPO_PARAMETRO, tipo);
    }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem menuItem)
    {
        boolean resultado = false;

        switch (menuItem.getItemId())
        {
            case android.R.id.home:
            {
            Log.i(TAG, "onOptionsItemSelected - home");
            // The toolbar home button follows the same path as the back key.
            onBackPressed();
            resultado = true;
            break;
        }
            default:
            {
                resultado = super.onOptionsItemSelected(menuItem);
            }
        }

        return resultado;
    }

    /**
     * Returns null when there is no last fix or when the client call throws, for example before
     * the connection completes. getLastLocation is queried up to three times.
     */
    public LatLon obtenerPosicion(){
        LatLon latlon;
        try{
            latlon = location_client.getLastLocation() != null
                    ? new LatLon(location_client.getLastLocation().getLatitude()
                    , location_client.getLastLocation().getLongitude())
                    : null;
        }catch (Exception ex){
            ex.printStackTrace();
            latlon = null;
        }
        return latlon;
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
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "LocationListener - la conexion fallo");
    }

    public Integer getTipo() {
        return tipo;
    }

    @Override
    public void cerrarMenu() {
        // Cerrar el menu lateral
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // closeDrawers closes every open drawer in the layout.
        mDrawerLayout.closeDrawers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, or any other request code, is ignored.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case REQUEST_CODE_EDITAR_FAVORITA: {
                    recargarDireccionesFavoritas();
                    break;
                }
            }
        }
    }
}
