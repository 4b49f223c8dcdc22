/*
 * Shows two checkboxes bound to the logged-in user's Configuracion, applies each toggle to that
 * shared object at once, and saves it when the activity stops. onCreate fills the screen only for
 * an authenticated session; otherwise it sends the user back to LauncherActivity in a fresh task
 * and finishes. The up button and the back key both leave with the same slide animation.
 */
package teldenia.cliente;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Configuracion;

public class ConfiguracionActivity extends ActionBarActivity {
	
	private static final String TAG = "ConfiguracionActivity";
	
	/**
	 * Taken from the configuration manager in onCreate; ConfigurationCheckListener changes it and
	 * onStop hands it to guardarConfiguracion.
	 */
	private Configuracion config;
	
	private CheckBox sonido_publi_check, pregunta_direccion_check;
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		Log.i(TAG, "oncreate()");
		
		setContentView(R.layout.configuracion);
		
		if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA){
		
			config = ((ApplicationPT)getApplicationContext()).getConfiguracion_manager().getConfig(); 
					
			sonido_publi_check = (CheckBox)findViewById(R.id.sonido_publi_check);
			pregunta_direccion_check = (CheckBox)findViewById(R.id.pregunta_direccion_check);						
			
			
			//Establecer los estados actuales de las opciones.
			sonido_publi_check.setChecked(config.getSonido_publicidad());
			pregunta_direccion_check.setChecked(config.getPregunta_direccion());
			
			//Agregando Listeners
			sonido_publi_check.setOnCheckedChangeListener(new ConfigurationCheckListener());
			pregunta_direccion_check.setOnCheckedChangeListener(new ConfigurationCheckListener());
			
			//Boton de retroceso en la action bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);		
		
		}
		else{
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on; older versions get just the
			// other two flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
			}
			
			startActivity(intent);
			finish();
		}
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
		Log.i(TAG, "onstop: ");
		
		((ApplicationPT)getApplicationContext()).getConfiguracion_manager().guardarConfiguracion(config);
		
		super.onStop();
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
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed finishes the activity, so the slide replaces the default
		// exit animation.
		overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // The up arrow goes through onBackPressed to get the same exit animation.
	        onBackPressed();
	        return true;	        
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * One class serves both checkboxes by switching on the view id; any other id is ignored.
	 */
	public class ConfigurationCheckListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			switch(buttonView.getId()){
			
			case R.id.sonido_publi_check:
				config.setSonido_publicidad(isChecked);
				
				break;
				
			case R.id.pregunta_direccion_check:
				config.setPregunta_direccion(isChecked);
				break;				
			}
				
		}	
		
		
	} 
}
