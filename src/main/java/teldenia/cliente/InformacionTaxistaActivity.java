/*
 * Shows a driver's name and car labels and offers four actions: call, view the map, cancel the
 * order, or change the driver. Cancelling and the hardware Back key both go through a yes/no
 * dialog. On "Si", that dialog calls onBackPressed(false), which runs the default Back handling.
 * Changing the driver asks for confirmation and then shows a progress dialog. It then runs
 * registrarCarrera, whose background result decides between opening TaxisActivity and showing a
 * toast.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import teldenia.cliente.util.Carrera;

public class InformacionTaxistaActivity extends ActionBarActivity

{

    private static final String TAG = "InformacionTaxistaActivity";

    private ProgressDialog procesDialog;

    private TextView nombre_lbl;

    private TextView descripcion_carro_lbl;

    private Carrera carrera;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.informacion_taxista);

        nombre_lbl = (TextView) findViewById(R.id.nombre_lbl);
        descripcion_carro_lbl = (TextView) findViewById(R.id.descripcion_carro_lbl);
    }

    /**
     * ACTION_CALL dials at once, without the dialer step, and needs the CALL_PHONE permission. The
     * number is fixed in the code.
     */
    public void llamar_taxista(View v){
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+"900000000"));
        startActivity(callIntent);

    }

    /**
     * finish removes this screen from the back stack, so Back from the map does not return here.
     */
    public void verMapa(View v){

        Intent intent = new Intent(InformacionTaxistaActivity.this, MapaTaxistaActivity.class);
        startActivity(intent);
        finish();

    }

    public void cancelar(View v)
    {
        showCancelConfirmation(this);

    }

    public void cambiarTaxista(View v)
    {
        showChangeConfirmation(this);
    }

    /**
     * The task's Integer result is taken as the new order id. A non-null id finishes this screen
     * and opens TaxisActivity; null shows a toast and keeps the user here.
     */
    public void registrarCarrera(Carrera carrera)
    {
        new AsyncTask<Carrera, Integer, Integer>(){
            @Override
            protected void onPostExecute(Integer id_carrera) {
                Log.i(TAG, "El nuevo id es : " + id_carrera);
                // procesDialog must already exist, which is why showChangeConfirmation creates it
                // before calling this method.
                procesDialog.dismiss();
                if(id_carrera != null)
                {
                    Intent intent = new Intent(InformacionTaxistaActivity.this, TaxisActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "Lo sentimos, no se pudo llamar a otro taxista", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            protected Integer doInBackground(Carrera... params) {
                return null;
            }
        }.execute(carrera);
    }


    @Override
    public void onBackPressed()
    {
        // The hardware Back key always asks for confirmation first.
        onBackPressed(true);
    }

    /**
     * Passing false skips the dialog and runs the default Back handling, which finishes the
     * activity.
     */
    public void onBackPressed(boolean showConfirmation)
    {
        if(showConfirmation)
            showCancelConfirmation(this);
        else
            super.onBackPressed();
    }

    private void showChangeConfirmation(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle("Cambiar taxista")
                .setMessage("¿Estas seguro que deseas cambiar tu taxista?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // Indeterminate and not cancelable (last argument false), so the user
                        // cannot close it; it stays until onPostExecute dismisses it.
                        procesDialog = ProgressDialog.show(InformacionTaxistaActivity.this, "Notificando taxistas", "Espere unos segundos...",  true, false);
                        Log.i(TAG, "A registrar carrera...");
                        registrarCarrera(carrera);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
    }

    private void showCancelConfirmation(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle("Cancelar pedido")
                .setMessage("¿Estas seguro que deseas cancelar tu pedido?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Goes to the no-confirmation branch, or this dialog would open again.
                        onBackPressed(false);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();

    }

}
