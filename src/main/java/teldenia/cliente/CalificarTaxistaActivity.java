/*
 * Lets an authenticated user rate a ride's driver with one to five stars and an optional comment,
 * and sends the rating through CarreraWS off the UI thread. onCreate takes the ride code and a
 * type from the intent extras, falling back to the saved state, and sends the user to
 * LauncherActivity when the session is not authenticated. The type decides whether Back works and
 * which screen follows a successful rating.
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
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.ws.CarreraWS;

public class CalificarTaxistaActivity extends ActionBarActivity{

	private static final String TAG = "CalificarTaxistaActivity";

	private ProgressDialog procesDialog;

	/**
	 * Ride code sent with the rating; it is written in onSaveInstanceState so a recreated screen
	 * can still find it.
	 */
	private Integer co_carrer;
	/**
	 * Only compared against 2: that value enables Back and routes a successful rating to
	 * CarrerasActivity instead of StartMapActivity.
	 */
	private Integer tipo;

	private RatingBar rating_taxista;
	private TextView puntuacion_txt;
	private EditText comentario_taxista;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.calificar_taxista);

		if(((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){

			Bundle extras = getIntent().getExtras();        
			if(extras !=null)
			{
				// Bundle.getInt returns 0 for a missing key, so once extras exist co_carrer is
				// non-null and the saved-state fallback below is skipped.
				co_carrer = extras.getInt("co_carrer");
				tipo = extras.getInt("tipo");
			}
			// Reached only when the intent carried no extras.
			if(co_carrer==null)
			{
				co_carrer = icicle.getInt("co_carrer");
				tipo = icicle.getInt("tipo");
			}
			Log.i(TAG, "co_carrer: "+co_carrer);
			Log.i(TAG, "tipo: "+tipo);
			
			rating_taxista = (RatingBar) findViewById(R.id.rating_taxista);
			comentario_taxista = (EditText) findViewById(R.id.comentario_taxista);
			puntuacion_txt = (TextView) findViewById(R.id.puntuacion_txt);
			// Starting label; the listener below replaces it whenever the rating changes.
			puntuacion_txt.setText("Eficiente");
			
			rating_taxista.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					// la calificacion minima permitida es 1
					if(rating < 1.0f){
						// Setting the rating to 1 fires this listener again with 1.0, which then
						// takes the else branch and shows Deficiente.
						ratingBar.setRating(1.0f);
					}else{
						// Half stars round up, so 2.5 shows Bueno and 4.5 shows Excelente.
						switch(Math.round(rating)){
						case 1: puntuacion_txt.setText("Deficiente");break;
						case 2: puntuacion_txt.setText("Regular");break;
						case 3: puntuacion_txt.setText("Bueno");break;
						case 4: puntuacion_txt.setText("Eficiente");break;
						case 5: puntuacion_txt.setText("Excelente");break;
						}
					}
				}
			});
			

		}
		else
		{
			Log.i(TAG, "No hay datos en sesion.");

			Log.i(TAG, "Se volera al launcher");
			Intent ini = new Intent(this, LauncherActivity.class);
			ini.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ini.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// CLEAR_TASK exists from API 11 and needs NEW_TASK; it empties the task so Back cannot
			// return to this screen.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ini.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(ini);
			finish();
		}	
	}
	
	/**
	 * Layout click handler; the dialog is not cancelable, so it blocks further taps until
	 * onPostExecute dismisses it.
	 */
	public void registrar(View v) {
		procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);

		new AsyncTask<Integer, Object, Boolean>() {   		
			
			@Override
			protected void onPostExecute(Boolean response) {
				procesDialog.dismiss();
				// false comes both from the service and from an exception caught in
				// doInBackground, so both cases show the connection error.
				if(response){
					Intent irAMapa1;
					if(tipo.intValue() == 2){
						irAMapa1 = new Intent(CalificarTaxistaActivity.this, CarrerasActivity.class);
					}else{
						irAMapa1 = new Intent(CalificarTaxistaActivity.this, StartMapActivity.class);
					}
					irAMapa1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					irAMapa1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) irAMapa1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(irAMapa1);
					finish(); 
				}else{
					Log.e(TAG, "Hubo un error con la conexion");
					Toast.makeText(CalificarTaxistaActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				Boolean result = false;
                try {
                	// The star value is rounded to an int (3.5 becomes 4), and an empty comment is
                	// sent as null rather than as an empty string.
                	result = CarreraWS.calificarTaxista(co_carrer, Math.round(rating_taxista.getRating()), 
                			comentario_taxista.getText().toString().isEmpty()?null:comentario_taxista.getText().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
				return result;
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
		// solo se permite volver atras cuando tipo es 2
		if(tipo.intValue() == 2){
			super.onBackPressed();
		}
    }

	@Override
	public void onSaveInstanceState(Bundle guardarEstado) {
		Log.i(TAG, "onSaveInstanceState() co_carrer: "+co_carrer);
		super.onSaveInstanceState(guardarEstado);
		// Read back in onCreate when the activity is recreated without intent extras.
		guardarEstado.putInt("co_carrer", co_carrer);
	}
}
