/*
 * Counts down five seconds on screen, vibrating on every tick, then sends a panic request with the
 * user's code, the session code and the last known location, unless the user cancels first. Only
 * an authenticated session gets the countdown; any other state restarts the launcher in a fresh
 * task and finishes this screen. The location client is connected in onCreate so that a fix may be
 * ready when the background task reads it. The countdown, cancel, back and destroy paths all
 * cancel the same Timer.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.ws.CarreraWS;

public class PanicoActivity extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener{

	private static final String TAG = "PanicoActivity";
	
	private LocationClient location_client;
	
	private ProgressDialog procesDialog;
	
	private TextView timer_lbl;
	private Timer timer;
	private Vibrator vibrador;
	/**
	 * Seconds left on the countdown. It starts at 5, reaches 0 on the sixth tick, and -1 marks
	 * that the request has been sent.
	 */
	private int contador=5;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.panico);

		if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){
			location_client = new LocationClient(this,this,this);
			location_client.connect();

			timer_lbl = (TextView)findViewById(R.id.timer_lbl);
			timer_lbl.setText(contador+"");
			
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			vibrador = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			
			timer = new Timer();
			// The first tick runs at once and the rest every 1000 ms, each posted to the UI thread
			// because it changes the label. The ticks at 0 to 4 s show 5, 4, 3, 2 and 1, and the
			// tick at 5 s shows 0 and sends the request, so six 500 ms vibrations come before it.
			timer.schedule(new TimerTask() {			
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							Log.i(TAG, "Corriendo timer: "+contador);
							vibrador.vibrate(500);
							if(contador>0){
								timer_lbl.setText(contador+"");
								contador--;
							}else if(contador==0){
								timer_lbl.setText(contador+"");
								// Set to -1 before cancelling, so a tick already queued on the UI
								// thread matches neither branch and cannot send the request twice.
								contador=-1;
								solicitarPanico();
								timer.cancel();
							}
						}
					});

				}
			},0, 1000);

		}else{
			Log.i(TAG,"No hay datos en sesion.");
			Log.i(TAG,"Se volera al launcher");
			Intent intent = new Intent(PanicoActivity.this,LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on; older versions get just the
			// other two flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			this.finish();
		}

	}
	
	

	/**
	 * Button handler that stops the countdown before it reaches 0, so no request is sent, and then
	 * leaves the screen.
	 */
	public void cancelar(View v){
		Log.i(TAG,"Cancelar");
		timer.cancel();
		onBackPressed();
	}

	
	private void solicitarPanico(){
		
		// Indeterminate and not cancelable, so the user waits for the answer; onPostExecute
		// dismisses it.
		procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);
		new AsyncTask<Object, Object, ResponseWS>() {

			@Override
			protected void onPostExecute(ResponseWS res) {
				procesDialog.dismiss();

				// Success needs an HTTP 200 or 204 and a response that is Boolean true. A 2xx with
				// a null or false response shows the app error, any other code shows the
				// connection error, and only success leaves the screen.
				if(res.getResponse_code()==HttpURLConnection.HTTP_OK||res.getResponse_code()==HttpURLConnection.HTTP_NO_CONTENT){
					if(res.getResponse()!=null&&(Boolean)res.getResponse()){
						Log.d(TAG,"Se pudo solicitar con exito");
						Toast.makeText(getApplicationContext(), "Se envi\u00f3 la solicitud. ", Toast.LENGTH_LONG).show();
						onBackPressed();
					}else{
						//Hubo un error en la app con el response
						Toast.makeText(getApplicationContext(), R.string.mensaje_error_app, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
				}

			}

			@Override
			protected ResponseWS doInBackground(Object... params) {
				// Null when no fix is known or the client is not connected (reading it then would
				// throw). The request is still sent, with 0.0, 0.0 as coordinates.
				Location l = location_client.isConnected() ? location_client.getLastLocation() : null;
				if(l!=null){
					return CarreraWS.solicitarPanico(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getCo_sesion(), l.getLatitude(), l.getLongitude());
				}else{
					return CarreraWS.solicitarPanico(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), ((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getCo_sesion(),0.0,0.0);
				}
			}

		}.execute();

	}

	/**
	 * Nothing is done here; the client stays unconnected and the request goes out with the
	 * fallback coordinates.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult cr) {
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
	protected void onRestart(){
		super.onRestart();
		Log.i(TAG, "OnRestart()");
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");
		// Destroyed without Back (e.g. a rotation): the countdown and the location client of this
		// instance end here, so that only the new instance sends the request.
		if(timer!=null){
			timer.cancel();
			location_client.disconnect();
		}
	}

	@Override
	public void onBackPressed() {
		// Cancelling here covers the up button, the system back key and both callers above;
		// cancelling a Timer that is already cancelled has no effect.
		timer.cancel();
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG,"Location conectado");
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG,"Location desconectado");
	}

}
