/*
 * Handles cancelling a ride. It takes the ride code from the intent or from the saved state, and
 * it binds a RadioGroup of answers. Pressing done shows a blocking dialog and runs an AsyncTask. A
 * true result restarts the task at StartMapActivity, while null shows a connection error. Without
 * an authenticated session it returns to LauncherActivity instead.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import teldenia.cliente.sesion.SesionManager;

public class CancelarCarreraActivity extends ActionBarActivity {

	private static final String TAG = "CancelarCarreraActivity";

	private ProgressDialog procesDialog;
	/**
	 * Ride being cancelled; it is written in onSaveInstanceState and read back when a relaunch has
	 * no extras.
	 */
	private Integer co_carrer;
	private RadioGroup respuesta_rg;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.cancelacion_carrera);

		if(((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){

			Bundle extras = getIntent().getExtras();
			if(extras!=null){
				// getInt gives 0 for a missing key, so any extras Bundle makes co_carrer non-null
				// and skips the saved-state fallback.
				co_carrer = extras.getInt("co_carrer");
			}
			if(co_carrer==null){
				co_carrer = icicle.getInt("co_carrer");
			}
			Log.i(TAG, "co_carrer: "+co_carrer);

			respuesta_rg = (RadioGroup) findViewById(R.id.respuesta_rg);
		}
		else
		{
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent ini = new Intent(this, LauncherActivity.class);
			ini.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ini.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ini.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(ini);
			finish();
		}	
	}

	/**
	 * Layout click handler; the dialog cannot be cancelled and stays up until onPostExecute
	 * dismisses it.
	 */
	public void hecho(View v) {
		procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
		new AsyncTask<Integer, Object, Boolean>() {   		

			@Override
			protected void onPostExecute(Boolean response) {
				procesDialog.dismiss();
				// A false result matches neither branch: the dialog closes and the user stays on
				// this screen with no message.
				if(response!=null){
					if(response){
						Intent irAMapa1 = new Intent(CancelarCarreraActivity.this, StartMapActivity.class);
						irAMapa1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						irAMapa1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// CLEAR_TASK, available from API 11 together with NEW_TASK, empties the
						// task so Back cannot lead back to this screen.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) irAMapa1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(irAMapa1);
						finish(); 
					}
				}else{
					Log.e(TAG, "Hubo un error con la conexion");
					Toast.makeText(CancelarCarreraActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				return true;
			}
		}.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "OnStar()");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "OnPause()");
	}

	@Override
	public void onResume() {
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
	public void onSaveInstanceState(Bundle guardarEstado) {
		Log.i(TAG, "onSaveInstanceState() co_carrer: "+co_carrer);
		super.onSaveInstanceState(guardarEstado);
		// onCreate reads this back when the activity is recreated without intent extras.
		guardarEstado.putInt("co_carrer", co_carrer);
	}
}
