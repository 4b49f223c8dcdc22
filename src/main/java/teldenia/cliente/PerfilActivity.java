/*
 * Shows the signed-in user's profile from the session held by ApplicationPT, lets the phone number
 * be changed after a password check, loads the points and credit balance from a web service, and
 * signs the user out. onCreate either fills the views and builds the side drawer, or, when the
 * session is not authenticated, opens LauncherActivity and finishes. Phone editing switches
 * between two view modes through cambiarModo. Accepting an edit opens a password popup whose
 * answer re-enters actualizarTelefono with by_dialog true, and that call sends the update on an
 * AsyncTask. Each of the three network calls shows the shared procesDialog before it starts and
 * dismisses it in onPostExecute.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.adapter.MenuLateralArrayAdapter;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.CarreraResumen;
import teldenia.cliente.util.Cuenta;
import teldenia.cliente.util.Md5;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.CreditoWS;
import teldenia.cliente.ws.LoginWS;
import teldenia.cliente.ws.PersonaWS;

/**
 * Implements IMenuLateral through cerrarMenu, which closes the side drawer built in onCreate.
 */
public class PerfilActivity extends ActionBarActivity implements IMenuLateral {
    
    private static final String TAG = "PerfilActivity";
    
    /*Componentes*/
    private TextView username_txt;
    /**
     * Editable copy of the phone number, visible only in MODO_CAMBIO_TELEFONO; telefono_lbl shows
     * the stored number in MODO_NORMAL and changes only after the server accepts an update.
     */
    private EditText telefono_txt;
    private TextView telefono_lbl;
    private TextView email_txt;
    private TextView puntos_txt;
    private TextView credito_txt;
    private ImageView edit_telefo_img;
    private LinearLayout cambio_pwd_layout;
    private LinearLayout confirmacion_layout;
    /**
     * Shared by all three requests; each call replaces the reference, so it always points at the
     * most recently opened progress dialog.
     */
    private ProgressDialog procesDialog;
    private RelativeLayout foto_layout;
    private LinearLayout info_layout;
    private Menu menu;
    private CarreraResumen resumen;
    private Integer co_carrer;
    
    /*Modos*/
    private static final int MODO_NORMAL = 1;
    private static final int MODO_CAMBIO_TELEFONO = 2;
    /**
     * Holds the last mode applied by cambiarModo; values other than the two constants match no
     * case there and leave it unchanged.
     */
    private int modo = MODO_NORMAL;
    
    /**
     * Built only in the authenticated branch of onCreate; it ties the drawer to the toolbar's
     * navigation icon and is used again in onPostCreate and onOptionsItemSelected.
     */
    private ActionBarDrawerToggle toggle;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG,"oncreate()");
        setContentView(R.layout.perfil);
        // Only an authenticated session has a user and person to read, so all view setup and the
        // first network call sit inside this branch.
        if (((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){
            
            username_txt = (TextView)findViewById(R.id.username_txt);
            telefono_txt = (EditText)findViewById(R.id.telefono_txt);
            telefono_lbl = (TextView)findViewById(R.id.telefono_lbl);
            email_txt = (TextView)findViewById(R.id.email_txt);
            puntos_txt = (TextView)findViewById(R.id.puntos_txt);
            credito_txt = (TextView)findViewById(R.id.credito_txt);
            edit_telefo_img = (ImageView)findViewById(R.id.edit_telefo_img);
            cambio_pwd_layout = (LinearLayout)findViewById(R.id.cambio_pwd_layout);
            confirmacion_layout = (LinearLayout)findViewById(R.id.confirmacion_layout);
            foto_layout = (RelativeLayout)findViewById(R.id.foto_layout);
            info_layout = (LinearLayout)findViewById(R.id.info_layout);
            
            username_txt.setText(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().obtenerNombreCompleto());
            // The same stored number fills both the editable field and the label, so entering edit
            // mode starts from the current value.
            telefono_txt.setText(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getNu_telefo());
            telefono_lbl.setText(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getNu_telefo());
            email_txt.setText(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getNo_usuari());
            // The corporation row is made visible only when the person has a corporation name;
            // otherwise it keeps the visibility set in the layout.
            if (((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getNo_corpor()!=null){
                findViewById(R.id.corporacion_layout).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.corporacion_txt)).setText(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().getNo_corpor());
            }

            //Ajuste de layouts
            int h = 0;
            // h is the screen height minus two fixed bands of 60dp and 48dp converted by
            // Util.dpToPx, and the photo and info blocks each get half; if dpToPx gives 180 and
            // 144 on a 1920px screen, h is 1596 and each block is 798px.
            Display display = getWindowManager().getDefaultDisplay();
            // Display.getSize exists from HONEYCOMB_MR2 on, so older versions fall back to
            // Display.getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
				display.getSize(size);
				h = size.y-Util.dpToPx(60)-Util.dpToPx(48);
            }else{
               h = display.getHeight()-Util.dpToPx(60)-Util.dpToPx(48);
            } 
            Log.d(TAG, "1"); 
            // Copies the current params and changes only the height; integer division by 2 drops
            // the odd pixel when h is odd.
            LinearLayout.LayoutParams ly_pr_foto = new LinearLayout.LayoutParams(foto_layout.getLayoutParams());
            ly_pr_foto.height = h/2;
            foto_layout.setLayoutParams(ly_pr_foto);
            LinearLayout.LayoutParams ly_pr_info = new LinearLayout.LayoutParams(info_layout.getLayoutParams());
            ly_pr_info.height = h/2;
            info_layout.setLayoutParams(ly_pr_info);
            Log.d(TAG, "2");

            // The toolbar must become the action bar before the drawer toggle is attached to it.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            toggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.open, 
                R.string.close);
            // Drawer entries are shown in this fixed order, and the profile entry is the only one
            // built with the extra true argument.
            ListView drawerList = (ListView) findViewById(R.id.left_drawer); 
            List<MenuItem> l_menus = new ArrayList<MenuItem>();
            l_menus.add(new MenuItem(MenuItem.COD_PIDEUNTAXI));
            l_menus.add(new MenuItem(MenuItem.COD_PERFIL, true));
            l_menus.add(new MenuItem(MenuItem.COD_ACTIVO));
            l_menus.add(new MenuItem(MenuItem.COD_HISTORIAL));
            l_menus.add(new MenuItem(MenuItem.COD_FAVORITOS));
            l_menus.add(new MenuItem(MenuItem.COD_BANDEJA));
            l_menus.add(new MenuItem(MenuItem.COD_COMENTARIO));
            l_menus.add(new MenuItem(MenuItem.COD_COMPRAR));
            // The adapter gets its own copy of the list, not l_menus itself.
            MenuLateralArrayAdapter adapter = new MenuLateralArrayAdapter(this,R.layout.menu_lateral_item,new ArrayList<MenuItem>(l_menus));
            drawerList.setAdapter(adapter);
            toggle.setDrawerIndicatorEnabled(true);
            // Registering the toggle as listener lets its icon follow the drawer as it opens and
            // closes.
            drawerLayout.setDrawerListener(toggle);
            // Runs last because its callback writes into puntos_txt and credito_txt, which are
            // looked up above.
            obtenerPuntos();  
        }
        else{
            Log.i(TAG,"No hay datos en sesion.");
            Log.i(TAG,"Se volera al launcher");
            // CLEAR_TOP and NEW_TASK, plus CLEAR_TASK where the platform has it (HONEYCOMB and
            // later), start the launcher without this screen behind it; finish then removes this
            // activity.
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        // Syncing after the state is restored makes the drawer indicator match whether the drawer
        // is open.
        toggle.syncState();
    }
    public void cambiarTelefono(View view){
        cambiarModo(MODO_CAMBIO_TELEFONO);
    }
    public void cambioPassword(View view){
        Intent i = new Intent(this,CambioPasswordActivity.class);
        startActivity(i);
    }
    public void cancelarCambio(View view){
        cambiarModo(MODO_NORMAL);
    }
    /**
     * First step of the two-step update: passing false only opens the password popup and sends
     * nothing yet.
     */
    public void aceptarCambio(View view){
        actualizarTelefono(false,null);
    }
    /**
     * With by_dialog false the password popup is shown; with true the number in telefono_txt is
     * sent with the given password. The popup calls back with true only for a non-empty password.
     */
    public void actualizarTelefono(boolean by_dialog,String password){
        if (by_dialog==false){
            showPasswordConfirmation();
        }else{
            actualizarTelefono(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(),telefono_txt.getText().toString(),password);
        }
    }
    /**
     * Arguments go to the AsyncTask as Object varargs and are rebuilt in doInBackground; the
     * progress dialog is indeterminate and not cancelable, so the screen stays blocked until
     * onPostExecute.
     */
    private void actualizarTelefono(int co_usuari,String nu_telefo,String pwd){
        procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
        new AsyncTask<Object, Object, Boolean>(){
            @Override
            protected void onPostExecute(Boolean result) {
                procesDialog.dismiss();
                // Three outcomes: null means the call threw, false is reported as a wrong
                // password, and true means the number was stored.
                if (result!=null){
                    if (result==true){
                        Toast.makeText(getApplicationContext(), "Su teléfono ha sido actualizado", Toast.LENGTH_SHORT).show();
                        ((ApplicationPT)PerfilActivity.this.getApplicationContext()).getSesion_manager().getSesion().getUsuario().getPersona().setNu_telefo(telefono_txt.getText().toString());
                        telefono_lbl.setText(telefono_txt.getText().toString());
                        cambiarModo(MODO_NORMAL);
                    }else{
                        Toast.makeText(getApplicationContext(), "Su contraseña es incorrecta. Verifique y cuelva a intentarlo", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Verifique su conexión a internet y vuelva a intentarlo", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Each parameter is turned into text with string concatenation; the user id is
                // then parsed back to Integer, and the password is passed through Md5.toMd5 before
                // it reaches PersonaWS.
                Integer co_user = Integer.parseInt(""+params[0]);
                String telefo = ""+params[1];
                String pwd = ""+params[2];
                Boolean res = null;
                try{
                    res = PersonaWS.actualizarTelefono(co_user, telefo, Md5.toMd5(pwd));
                }catch(Exception ex){
                    Log.e(TAG, "Error actualizando telefono: "+ex);
                    ex.printStackTrace();
                }
                return res;
            }
            
        }.execute(co_usuari,nu_telefo,pwd);
    }
    /**
     * Each mode shows one side of two pairs: the label and edit icon against the text field, and
     * the password-change row against the accept and cancel row.
     */
    public void cambiarModo(int modo){
        switch (modo){
            case MODO_NORMAL:
                telefono_lbl.setVisibility(View.VISIBLE);
                edit_telefo_img.setVisibility(View.VISIBLE);
                telefono_txt.setVisibility(View.GONE);
                cambio_pwd_layout.setVisibility(View.VISIBLE);
                confirmacion_layout.setVisibility(View.GONE);
                // Hides the keyboard using the field's window token when leaving edit mode.
                cerrarTeclado(telefono_txt);
                this.modo = modo;
                break;
            case MODO_CAMBIO_TELEFONO:
                telefono_lbl.setVisibility(View.GONE);
                edit_telefo_img.setVisibility(View.GONE);
                telefono_txt.setVisibility(View.VISIBLE);
                cambio_pwd_layout.setVisibility(View.GONE);
                confirmacion_layout.setVisibility(View.VISIBLE);
                // Focus is requested first so showSoftInput has a focused view to attach the
                // keyboard to.
                telefono_txt.requestFocus();
                mostrarTeclado(telefono_txt);
                this.modo = modo;
                break;
        }
    }
    /**
     * Fetches the account for the session user's id; a null result shows the connection error and
     * leaves both text views as they were.
     */
    public void obtenerPuntos(){
        procesDialog = ProgressDialog.show(PerfilActivity.this, "", "Espere unos segundos...", true, false);
        new AsyncTask<Integer, Object, Cuenta>(){
            @Override
            protected void onPostExecute(Cuenta result) {
                procesDialog.dismiss();
                if (result != null){
                    // The "0.00" pattern always gives two decimals, so a credit of 12.5 is shown
                    // as 12.50; zero or a negative credit shows the fixed zero text.
                    DecimalFormat df = new DecimalFormat("0.00");
                    puntos_txt.setText(result.getCa_puntos()+" puntos");
                    if (result.getCa_credit()>0){
                        credito_txt.setText("S/. "+df.format(result.getCa_credit()));
                    }else{
                        credito_txt.setText("S/. 0.00");
                    }
                }
                else{
                    Toast.makeText(PerfilActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
                }  
                
            }
            @Override
            protected Cuenta doInBackground(Integer... params) {
                return CreditoWS.obtenerCuenta(params[0]);
            }
        }.execute(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari());
    }
    /**
     * The popup layout is inflated anew on each call. AlertDialog buttons close the dialog after
     * their click handler runs, so an empty password shows a toast, sends nothing and still closes
     * the popup.
     */
    private void showPasswordConfirmation() {
        View v = this.getLayoutInflater().inflate(R.layout.popup_confirmar_password, null);
        new AlertDialog.Builder(this).setView(v)
        .setPositiveButton("Aceptar",new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pass = ((EditText)v.findViewById(R.id.password_txt)).getText().toString();
                    if (pass.isEmpty()==false){
                        actualizarTelefono(true,pass);
                    }else{
                        Toast.makeText(PerfilActivity.this, "Necesitas ingresar tu contraseña", Toast.LENGTH_SHORT).show();
                    }
                    
                }
        })
        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        }).show();
    }
    /**
     * These lifecycle overrides, down to onRestart, only log and call through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG,"OnStar()");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG,"OnPause()");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"OnResume()");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onstop: ");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG,"OnRestart()");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        Log.i(TAG,"OnDestroy()");
        // Dismissed with its window, so a request still running finds it already dismissed.
        if (procesDialog != null) procesDialog.dismiss();
    }
    
    @Override
    public void onBackPressed() {
        // Back opens StartMapActivity with a left-to-right slide instead of the default back
        // behavior; this activity is not finished here.
        Intent i = new Intent(this,StartMapActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG,"onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_perfil, menu);
        // Keeps the inflated menu in the menu field.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The drawer toggle sees each item first and consumes taps on its own icon; only items it
        // does not handle reach the switch.
        if (!toggle.onOptionsItemSelected(item)){
            switch (item.getItemId()) {
                // The home button takes the same path as the back key.
                case android.R.id.home:
                    onBackPressed();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            } 
        }
        return true;
        
    }
    /**
     * Sign-out runs in order: server session, local persistence, session manager and application
     * state, then a fresh launcher task. The local steps run only when the server call returned
     * without throwing.
     */
    public void cerrarSesion(View view){
        procesDialog = ProgressDialog.show(PerfilActivity.this, "", "Espere unos segundos", true, false); 
        new AsyncTask<Object, Object, Boolean>(){

            @Override
            protected void onPostExecute(Boolean result) {
                procesDialog.dismiss();
                // doInBackground returns a primitive boolean, so result is never null here; false
                // means LoginWS threw.
                if (result!=null && result){
                    Log.i(TAG,"Cerrando sesion en la BD interna");
                    // When the persistence manager reports failure, the session is kept and the
                    // user stays on this screen with no message.
                    if (((ApplicationPT)getApplicationContext()).getPersistence_manager().cerrarSesion(PerfilActivity.this)){
                        Log.i(TAG,"..se pudo cerrar sesion");
                        ((ApplicationPT)PerfilActivity.this.getApplicationContext()).getSesion_manager().desloguear(PerfilActivity.this);
                        ((ApplicationPT)PerfilActivity.this.getApplicationContext()).reset();
                        Intent intent = new Intent(PerfilActivity.this, LauncherActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        startActivity(intent);
                        finish();
                    }
                }else{
                    Log.e(TAG,"No se ha podido cerrar sesion en el servidor");
                    procesDialog.dismiss();
                    Toast.makeText(PerfilActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
                }
                
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                boolean res = false;
                try{
                    Log.i(TAG,"Cerrando sesion en el servidor");
                    // The return of LoginWS.cerrarSesion is ignored; only getting through it
                    // without an exception counts as success.
                    LoginWS.cerrarSesion(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getCo_sesion());
                    res = true;
                }catch(Exception ex){
                    Log.i(TAG,"Error: "+ ex);
                }
                return res;
            }

        }.execute();
        
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * Flag 0 hides the keyboard with no extra conditions.
     */
    private void cerrarTeclado(View v){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
    }
    private void mostrarTeclado(View v){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * Looks the drawer layout up on each call and closes every open drawer.
     */
    @Override
    public void cerrarMenu() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawers();
    }
}
