/*
 * Shows the registro_3 layout and, when omitir is triggered, runs a background task that is passed
 * the session user's code from ApplicationPT. It then opens either CarrerasActivity or
 * StartMapActivity, depending on whether the returned list has entries, and closes itself in both
 * cases. The lifecycle overrides only log and delegate to the superclass.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import teldenia.cliente.db.DispositivoOpenHelper;
import teldenia.cliente.util.CarreraResumen;
import teldenia.cliente.util.Usuario;

public class RegistroDatosPagoActivity extends ActionBarActivity{
	private EditText nombre_txt;
	private EditText numero_telefonico_txt;
	private DispositivoOpenHelper dispositivo_dao;
	private EditText apellidos_txt;
	private ProgressDialog procesDialog;
	private final String TAG = "RegistroDatosPagoActivity";
	private String password;
	private Usuario user;

	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.registro_3);
		
	}
	/**
	 * onPostExecute runs on the UI thread, so startActivity and finish are called there. A null
	 * result and an empty list both take the StartMapActivity branch.
	 */
	private void obtenerCarrerasActivas () {
		new AsyncTask<Integer, Object, List<CarreraResumen> >() {

			protected List<CarreraResumen>  doInBackground(Integer... params) {
				List<CarreraResumen> carrerasActivas = null;
				return carrerasActivas;

			}
			protected void onPostExecute (List<CarreraResumen> result) {
				if (result != null && result.size() > 0) {
					Log.i(TAG, "Hay carreras activas : " + result);
					Intent intent = new Intent (RegistroDatosPagoActivity.this, CarrerasActivity.class);
					startActivity(intent);
					// finish removes this screen, so pressing back from the next screen does not
					// return to it.
					finish();
				}
				else {
					Log.e(TAG, "No hay carreras activas");
					Intent intent = new Intent (RegistroDatosPagoActivity.this, StartMapActivity.class);
					startActivity(intent);
					finish();
				}
			}

			
		}.execute(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari());
		
		
	}
	/**
	 * Takes a View so it can serve as a click handler; the view itself is not used.
	 */
	public void omitir(View view) {
		obtenerCarrerasActivas();
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }
    @Override
    protected void onPause() {
        Log.i(TAG, "onPAuse");
        super.onPause();
    }
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

}
