/*
 * Shows the summary of one taxi ride. It reads the ride code, a display mode and an optional
 * already-loaded summary from the launching intent, or else from the saved state. It then either
 * paints that summary or fetches it from the ride web service on a background task. The mode picks
 * the title and whether the action bar offers an up arrow, and later decides how the rating screen
 * is opened. Users without an authenticated session are sent back to the launcher with the task
 * cleared. onSaveInstanceState writes the same three keys that onCreate reads back, so a recreated
 * screen can skip the network call.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.CarreraResumen;
import teldenia.cliente.ws.CarreraWS;

public class CarreraFinalizadaActivity extends ActionBarActivity {

    private static final String TAG = "CarrerasFinalizadaActivity";
    private ProgressDialog procesDialog;
    //Parametros
    public static final String TIPO_PARAMETER_NAME="tipo";
    /**
     * Display modes passed under TIPO_PARAMETER_NAME: 1 for a ride that just ended, 2 for a
     * summary opened from elsewhere. Any other value leaves the layout's default title and shows
     * no up arrow.
     */
    public static final int TIPO_CARRERA_FINALIZADA=1;
    public static final int TIPO_RESUMEN=2;
    private int tipo;
    public static final String CARRERA_PARAMETER_NAME="carrera_resumen";
    //Interface
    private TextView carrera_lbl;
    private TextView fecha_lbl;
    private TextView taxista_nombre_lbl;
    private TextView carro_lbl;
    private TextView placa_lbl;
    private TextView desde_distrito_lbl;
    private TextView desde_direccion_lbl;
    private TextView hasta_distrito_lbl;
    private TextView hasta_direccion_lbl;
    private TextView tiempo_lbl;
    private TextView precio_lbl;
    //Otros
    private Integer co_carrer;
    /**
     * Loaded summary. It is kept across recreation through onSaveInstanceState, so pintarDatos can
     * run again without the network.
     */
    private CarreraResumen resumen;


    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");

        // Only an authenticated session may see the screen; otherwise the else branch below
        // redirects to the launcher.
        if (((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA) {

            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // Bundle.getInt returns a primitive, 0 for a missing key, so once extras exist
                // co_carrer is never null and the saved-state fallback below is skipped.
                co_carrer = extras.getInt("co_carrer");
                tipo = extras.getInt(TIPO_PARAMETER_NAME);
                Serializable ser = extras.getSerializable(CARRERA_PARAMETER_NAME);
                if(ser != null){
                    resumen = (CarreraResumen) ser;
                }
            }
            // Reached only when the intent carried no extras at all; it reads the same keys that
            // onSaveInstanceState writes.
            if(co_carrer == null){
                co_carrer = icicle.getInt("co_carrer");
                tipo = icicle.getInt(TIPO_PARAMETER_NAME);
                Serializable ser = icicle.getSerializable(CARRERA_PARAMETER_NAME);
                if(ser != null){
                    resumen = (CarreraResumen) ser;
                }
            }
            Log.i(TAG,"Tipo de actividad: "+tipo);

            setContentView(R.layout.resumen_carrera);

            fecha_lbl = (TextView) findViewById(R.id.fecha_lbl);
            taxista_nombre_lbl = (TextView) findViewById(R.id.taxista_nombre_lbl);
            carro_lbl = (TextView) findViewById(R.id.carro_lbl);
            placa_lbl = (TextView) findViewById(R.id.placa_lbl);
            desde_distrito_lbl = (TextView) findViewById(R.id.desde_distrito_lbl);
            desde_direccion_lbl = (TextView) findViewById(R.id.desde_direccion_lbl);
            hasta_distrito_lbl = (TextView) findViewById(R.id.hasta_distrito_lbl);
            hasta_direccion_lbl = (TextView) findViewById(R.id.hasta_direccion_lbl);
            tiempo_lbl = (TextView) findViewById(R.id.tiempo_lbl);
            precio_lbl = (TextView) findViewById(R.id.precio_lbl);
            //Dependiendo del tipo de actividad mostrar un titulo u otro
            if(tipo == TIPO_CARRERA_FINALIZADA){
                TextView titulo = (TextView)findViewById(R.id.titulo);
                titulo.setText("Tu carrera finaliz\u00f3");
            }else if(tipo == TIPO_RESUMEN){
                TextView titulo = (TextView)findViewById(R.id.titulo);
                titulo.setText("Resumen");
                // Only the summary mode gets an up arrow, and onOptionsItemSelected turns it into
                // a back press.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            // A summary that was handed in or restored is painted at once. Without one the screen
            // asks the service, and painting then happens in onPostExecute.
            if(resumen == null){
                obtenerResumem();
            }else{
                pintarDatos();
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

    private void obtenerResumem(){
        // The dialog is not cancelable (last argument false), so the user waits until
        // onPostExecute dismisses it, whether or not a summary arrived.
        procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true,false);

        new AsyncTask<Integer, Object, CarreraResumen>(){

            @Override
            protected void onPostExecute(CarreraResumen result) {
                procesDialog.dismiss();
                if(result != null){
                    resumen = result;
                    pintarDatos();
                }else {
                    Log.e(TAG, "Hubo un error con la conexion");
                    Toast.makeText(CarreraFinalizadaActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected CarreraResumen doInBackground(Integer... params) {
                CarreraResumen resumen = null;
                try{
                    // Any exception from the service is printed and becomes a null result, which
                    // onPostExecute reports with a connection-error toast while the labels stay
                    // empty.
                    resumen = CarreraWS.obtenerResumen(params[0]);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return resumen;
            }
        }.execute(co_carrer);
    }

    /**
     * Fills every label from resumen. It does nothing while resumen is null, and it must run after
     * onCreate has looked up the labels.
     */
    public void pintarDatos(){
        Log.i(TAG, "resumen: " + resumen);
        if(resumen!= null){

            // fe_carrer goes to Date(long), so it is read as milliseconds since the epoch. The
            // label shows the date and the time on two lines, for example 05-03-2015 and then
            // 14:30.
            Date fecha_resumen = new Date(resumen.getFe_carrer());

            SimpleDateFormat sdf_fecha = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat sdf_hora = new SimpleDateFormat("HH:mm");

            fecha_lbl.setText(sdf_fecha.format(fecha_resumen) + " \n" +sdf_hora.format(fecha_resumen));
            taxista_nombre_lbl.setText(resumen.getNo_taxist());
            carro_lbl.setText(resumen.getNo_marca()+" "+resumen.getNo_modelo());
            placa_lbl.setText(resumen.getNo_plaveh());
            desde_distrito_lbl.setText(resumen.getNo_disini());
            desde_direccion_lbl.setText(resumen.getDi_carori());
            hasta_distrito_lbl.setText(resumen.getNo_disfin());
            hasta_direccion_lbl.setText(resumen.getDi_cardes());
            tiempo_lbl.setText(resumen.getNo_tiempo() + " min.");

            String tipo_pago = "";
            // Payment code 2 prints Prepago, code 1 prints Efectivo, and any other code prints
            // nothing. A fare of 12.5 paid in cash therefore reads "S/. 12.5 - Efectivo".
            if(resumen.getTi_pagcar().intValue() == 2){
                tipo_pago = "Prepago";
            }else if(resumen.getTi_pagcar().intValue() == 1){
                tipo_pago = "Efectivo";
            }

            precio_lbl.setText("S/. "+resumen.getVa_tarifa() + " - "+tipo_pago);

            // A null rating flag counts as not yet rated, so the rate section is shown instead of
            // the done section.
            if(resumen.getIl_califi() != null && resumen.getIl_califi()){
                findViewById(R.id.hecho_layout).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.calificar_layout).setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Click handler for the rate button. After a finished ride, the rating screen replaces the
     * whole task and this screen closes, so back cannot return here. In summary mode the rating
     * screen is pushed on top, and back comes back to this summary. Both paths pass on the ride
     * code and the mode.
     */
    public void calificarTaxista(View view){

        if(tipo == TIPO_CARRERA_FINALIZADA){
            Intent intent = new Intent(this, CalificarTaxistaActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //en android 3.0 para delante se usa FLAG_ACTIVITY_CLEAR_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            intent.putExtra("co_carrer",co_carrer);
            intent.putExtra(TIPO_PARAMETER_NAME,tipo);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(this, CalificarTaxistaActivity.class);
            intent.putExtra("co_carrer",co_carrer);
            intent.putExtra(TIPO_PARAMETER_NAME,tipo);
            startActivity(intent);
        }
    }

    /**
     * Click handler for the done button; it acts the same as pressing back.
     */
    public void hecho(View view){
        onBackPressed();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i(TAG, "onOptionsItemSelected - home");
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState() co_carrer: "+co_carrer);
        super.onSaveInstanceState(outState);
        // These keys match what onCreate reads in its saved-state fallback; putInt unboxes
        // co_carrer.
        outState.putInt("co_carrer", co_carrer);
        outState.putInt(TIPO_PARAMETER_NAME, tipo);
        outState.putSerializable(CARRERA_PARAMETER_NAME, resumen);
    }
}
