package teldenia.cliente;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.Serializable;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.ws.DireccionWS;

/**
 * Edits the name and address of one favourite address on the server, then updates the session
 * copy.
 */
public class EditarDireccionActivity extends Activity {
	
	private static final String TAG = "EditarDireccionActivity";

	public static final String PARAM_DIRECCION = "direccion";
	
	private EditText nombre_txt;
	private EditText direccion_txt;
	private EditText referencia_txt;
	
	private DireccionFavorita direccion;
	
	private ProgressDialog procesDialog;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");
        
        //Verificar que la aplicacion tenga sesion abierta
    	if(((ApplicationPT)getApplicationContext())
    			.getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){

    		// Without an open session (state 2) the activity sends the user to the launcher
    		// instead.
    		setContentView(R.layout.editar_direccion);
    		
    		// Obtenemos los argumentos pasados por otras activities
    		Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			// direccion pasada
    			direccion = (DireccionFavorita)extras
    				.getSerializable(PARAM_DIRECCION);
    		}
    		
    		// Intent extras win; the saved state is used only when no address came in the intent.
    		if(direccion==null){
    			if(icicle!=null){
    				Serializable ser = icicle.getSerializable(PARAM_DIRECCION);
    				if(ser!=null)
    					direccion = (DireccionFavorita)ser;
    			}
    		}
    		
    		nombre_txt = (EditText)findViewById(R.id.nombre_txt);
    	    direccion_txt = (EditText)findViewById(R.id.direccion_txt);
    	    referencia_txt = (EditText)findViewById(R.id.referencia_txt);
    	    
    	    findViewById(R.id.aceptar_view).setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// Needs direccion to be set; with none from extras or saved state this click
        			// throws NullPointerException.
        			editarDireccion(direccion.getCodigo(), direccion_txt.getText().toString(), 
        					nombre_txt.getText().toString());
        			
        		}
        	});
    	    
    	    findViewById(R.id.cancelar_view).setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			onBackPressed();
        		}
        	});
    	    
    	    //Se muestran los datos de la direccion, solo al crear: al volver se conservan los cambios
    	    paintDireccion();
    	}else{
    		Log.i(TAG, "No hay datos en sesion.");
			//Se inicia la activity del launcher
			Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions rely on
			// CLEAR_TOP alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
    	}
    }
    
    
    /**
     * Muestra en pantalla los datos de la direccion a editar
     */
    public void paintDireccion(){
    	
    	// Blank or null fields are shown as empty text; referencia_txt is never filled.
    	if(direccion!=null){
    		nombre_txt.setText((direccion.getNombre()!=null && 
    				!direccion.getNombre().trim().isEmpty())?direccion.getNombre():"");
		    
    		direccion_txt.setText((direccion.getDireccion()!=null && 
    				!direccion.getDireccion().trim().isEmpty())?direccion.getDireccion():"");
    	}
    }
    
    private void editarDireccion(final int co_direccion, 
    		final String no_direcc, final String no_abrevi){
    	//Se muestra la pantalla de progreso
		procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
    	new AsyncTask<Object, Object, Boolean>() {

			protected void onPostExecute(Boolean res) {
				//Se oculta la pantalla de progreso
				procesDialog.dismiss();
				// The session list is updated only after the server accepts the edit; the first
				// entry with a matching code is changed.
				if(res){
					//si se encontro la direccion en la lista se actualiza
					for(DireccionFavorita dir : ((ApplicationPT)getApplicationContext())
							.getSesion_manager().getL_direcciones_favoritas())
						if(dir.getCodigo()==co_direccion){
							dir.setDireccion(no_direcc);
							dir.setNombre(no_abrevi);
							dir.setEditando(false);
							break;
						}
					//Se informa que todo fue correcto
					setResult(Activity.RESULT_OK);
					//Se cierra la activity
					finish();
				}else{
					//Se notifica que no se pudo editar la direccion
					Toast toast = Toast.makeText(EditarDireccionActivity.this, "No se pudo editar la direccion", Toast.LENGTH_LONG);
					toast.show();
				}
			}

			protected Boolean doInBackground(Object ... params) {
				//Se edita la direccion en el servidor
				return DireccionWS.editarDireccion(co_direccion, no_direcc, no_abrevi);

			}
		}.execute();
    }
    
    
    @Override
    public void onStart() {
      super.onStart();
    }


    @Override
    public void onPause() {
      super.onPause();
    }

    @Override
    public void onResume() {
      super.onResume();
    }

    @Override
    protected void onStop(){
       super.onStop();
    }

    @Override
    protected void onRestart() {
       super.onRestart();
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
      // The dialog goes with this window (e.g. on rotation); onPostExecute's dismiss is then a no-op
      if(procesDialog != null)
    	  procesDialog.dismiss();
    }


	@Override
	public void onBackPressed() {
		this.setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
        switch (item.getItemId()) {

            case android.R.id.home:
            	//Back pulsado desde el ActionBar
            	Log.i(TAG, "onOptionsItemSelected - home");
            	onBackPressed();
            	res = true;
                break;
            default:
            	res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
	}
    
    @Override  
	public void onSaveInstanceState(Bundle outState) {  
		Log.i(TAG, "onSaveInstanceState()");  
		super.onSaveInstanceState(outState);
		// Keeps the address so it can be restored when the activity is recreated without extras.
		outState.putSerializable(PARAM_DIRECCION, direccion);
	}  
}
