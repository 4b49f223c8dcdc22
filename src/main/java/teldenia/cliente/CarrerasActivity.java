/*
 * Hosts the rides screen for an authenticated user in one of two modes, active rides or history.
 * The mode comes as an int from the intent or the saved state. It sets the toolbar title, which
 * drawer entry is highlighted, and which single fragment goes into the view pager. The pager's
 * page-change listener tells the selected fragment it is shown through IOnFragmentShow. Without a
 * session the user is sent to the launcher, and without any mode to the start map, each with the
 * task cleared. Back and the home button both open the start map with a slide animation.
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
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.adapter.CustomPagerAdapter;
import teldenia.cliente.adapter.MenuLateralArrayAdapter;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.interfaces.IOnFragmentShow;
import teldenia.cliente.sesion.SesionManager;

public class CarrerasActivity extends ActionBarActivity implements IMenuLateral{

    private static final String TAG = "CarrerasActivity";
    //variables de alerta
    private ProgressDialog procesDialog;
    //Parametros de la actividad
    public static final String TIPO_PARAMETRO="tipo";
    /**
     * Modes passed under TIPO_PARAMETRO: 1 shows the active-rides fragment, 2 the history
     * fragment.
     */
    public static final int TIPO_ACTIVA=1;
    public static final int TIPO_HISTORIAL=2;
    /**
     * Boxed so that null can mean no mode was found; getTipo and onSaveInstanceState unbox it.
     */
    private Integer tipo;
    //Interface
    private ViewPager mViewPager;
    private CustomPagerAdapter fragmentadapter;
    private ActionBarDrawerToggle toggle;
    private ListView carreras_lv;
    private TextView mensaje_lbl;

    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");

        // The layout is set before the session check, so it is loaded even when the screen
        // redirects at once.
        setContentView(R.layout.carreras);

        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA) {
            //obtenemos los parametros de la actividad
            Bundle extras = getIntent().getExtras();

            if(extras != null){
                // getInt yields 0 for a missing key, so tipo is never null here when extras exist.
                // The saved-state and redirect path below therefore runs only for an intent
                // without extras.
                tipo = extras.getInt(TIPO_PARAMETRO);
            }
            //Si fue nulo
            if(tipo == null){
                //probar con el icicle
                if(icicle != null && icicle.containsKey(TIPO_PARAMETRO)){
                    tipo = icicle.getInt(TIPO_PARAMETRO);
                }else{
                    // No mode was found anywhere: the start map becomes the only screen of a new
                    // task, and tipo stays null, so the setup below is skipped.
                    Intent intent = new Intent(this, StartMapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //en android 3.0 para delante se usa FLAG_ACTIVITY_CLEAR_TASK
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(intent);
                    finish();
                }
            }

            if(tipo != null){

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                //definimos el DrawerLayout con el MenuLateral
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                //Esto sera para ver la forma en como se actualiza nuestro menu cuendo se abre o cierre
                toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
                //la lista que contiene los items del menu
                ListView drawerList = (ListView)findViewById(R.id.left_drawer);
                //Creacion del adapter con la lista
                List<teldenia.cliente.menu.MenuItem> l_menus = new ArrayList<teldenia.cliente.menu.MenuItem>();
                // Eight drawer entries in a fixed order; the adapter receives its own copy of the
                // list.
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_PIDEUNTAXI));
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_PERFIL));
                // Highlights the drawer entry that matches the current tipo: active rides or
                // history.
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_ACTIVO, (tipo.intValue() == TIPO_ACTIVA ? true : false)));
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_HISTORIAL, (tipo.intValue() == TIPO_HISTORIAL ? true : false)));
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_FAVORITOS));
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_BANDEJA));
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_COMENTARIO));
                l_menus.add(new teldenia.cliente.menu.MenuItem(teldenia.cliente.menu.MenuItem.COD_COMPRAR));
                drawerList.setAdapter(new MenuLateralArrayAdapter(this,R.layout.menu_lateral_item,new ArrayList<teldenia.cliente.menu.MenuItem>(l_menus)));
                // Enable ActionBar app icon to behave as action to toggle nav drawer
                toggle.setDrawerIndicatorEnabled(true);
                // The toggle listens to the drawer so that the toolbar icon follows opening and
                // closing.
                drawerLayout.setDrawerListener(toggle);

                // The adapter holds one title and exactly one fragment, chosen by the mode below;
                // a mode other than 1 or 2 adds none.
                fragmentadapter = new CustomPagerAdapter(getSupportFragmentManager(), new String[]{"Activas"});

                // tipo is unboxed for these comparisons.
                if(tipo == TIPO_ACTIVA) {
                    fragmentadapter.addFragment(new CarrerasActivasFragment());
                    ((TextView) findViewById(R.id.toolbar_title)).setText("Carreras activas");
                }else if(tipo == TIPO_HISTORIAL){
                    fragmentadapter.addFragment(new CarrerasHistorialFragment());
                    ((TextView) findViewById(R.id.toolbar_title)).setText("Historial");
                }

                mViewPager = (ViewPager) findViewById(R.id.pager_carreras);
                mViewPager.setAdapter(fragmentadapter);

                mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Casts the page's fragment to IOnFragmentShow, so every fragment put in
                        // this adapter must implement it. For the active list, this reruns the
                        // query only if no reply has been handled yet.
                        Log.i(TAG,"PageSelected: "+position);
                            ((IOnFragmentShow) fragmentadapter.getItem(position)).onShow();
                    }
                });

            }

        }else{
            Log.i(TAG,"No hay datos en sesion.");
            Log.i(TAG,"Se volera al launcher");
            Intent intent = new Intent(this, LauncherActivity.class);
            //le metemos el clear top para que no se cargue hasta la ultima instancia del launcher
            //como cambio de actividad le ponemos FlagActivityNewTask
            //y como una mejora mas CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //en android 3.0 para delante se usa FLAG_ACTIVITY_CLEAR_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggle.syncState();
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.i(TAG, "OnStar()");
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.i(TAG, "OnPause()");
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.i(TAG, "OnResume()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onstop: ");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "OnRestart()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "OnDestroy()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        Log.i(TAG, "onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so this activity is not finished here; the start map is started on
        // top with a left-to-right slide.
        Intent i = new Intent(this, StartMapActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i(TAG, "onOptionsItemSelected - home");
                // The home icon takes the same path as back.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saved so that the saved-state fallback in onCreate can recover the mode after
        // recreation.
        outState.putInt(TIPO_PARAMETRO, tipo);
    }

    /**
     * Part of IMenuLateral; it closes whichever drawer is open.
     */
    public void cerrarMenu(){
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawers();
    }

    /**
     * Unboxes tipo for callers.
     */
    public int getTipo() {
        return tipo;
    }
}
