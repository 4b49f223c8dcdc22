/*
 * Changes the signed-in user's password. The three fields are first checked locally: all filled,
 * the new pair matching, then Util.validarPassword. PersonaWS is then called in the background
 * with MD5 hashes of the new and current passwords. A null result means the call failed, false
 * means the current password was rejected, and true returns to the previous screen.
 * Unauthenticated sessions are sent to LauncherActivity instead, and the Up arrow and the cancel
 * button both act as Back.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Md5;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.PersonaWS;

public class CambioPasswordActivity extends ActionBarActivity{

	private static final String TAG = "CambioPasswordActivity";
	
	private ProgressDialog procesDialog;

	private EditText pwd_actual_txt;
	private EditText pwd_nuevo_txt;
	private EditText pwd_nuevo_re_txt;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		setContentView(R.layout.cambio_password);

		if(((ApplicationPT) getApplicationContext()).getSesion_manager().getEstado()==SesionManager.ESTADO_AUTENTICADA){

			pwd_actual_txt = (EditText) findViewById(R.id.pwd_actual_txt);
			pwd_nuevo_txt = (EditText) findViewById(R.id.pwd_nuevo_txt);
			pwd_nuevo_re_txt = (EditText) findViewById(R.id.pwd_nuevo_re_txt);
			// Shows the Up arrow; onOptionsItemSelected treats it as Back.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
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
	
	public void cancelarCambio(View v) {
		onBackPressed();
    }
	
	public void aceptarCambio(View v) {
		// The checks run in order and stop at the first failure: empty fields, then mismatch, then
		// Util.validarPassword, each with its own toast.
		if(isFull()){
			if(pwd_nuevo_txt.getText().toString().equals(pwd_nuevo_re_txt.getText().toString())){
				if(Util.validarPassword(pwd_nuevo_txt.getText().toString())){
					// Arguments go in the order user code, new password, current password;
					// doInBackground reads them back by these positions.
					this.actualizarPassword(((ApplicationPT) getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), 
							pwd_nuevo_txt.getText().toString(), pwd_actual_txt.getText().toString());
				}else{
					Toast.makeText(this, "El password debe tener mas de 5 caracteres", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, "Las contraseñas deben coincidir", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, "Necesita rellenar los campos", Toast.LENGTH_LONG).show();
		}		
    }
	
	private void actualizarPassword(int co_usuari, String nuevo_pwd, String pwd) {
		// Not cancelable, so the user cannot submit again until onPostExecute dismisses it.
		procesDialog = ProgressDialog.show(this, null, "Espere unos segundos...", true, false);	
		new AsyncTask<Object, Object, Boolean>() {   		

			@Override
			protected void onPostExecute(Boolean response) {
				procesDialog.dismiss();
				// null indica un error de conexion
				if(response!=null){
					// false here is the service refusing the current password, not a network
					// problem.
					if(response){
						Toast.makeText(getApplicationContext(), "Su contraseña ha sido actualizado", Toast.LENGTH_SHORT).show();
						// Leaves through Back, returning to the screen that opened this one.
						onBackPressed();
					}else{
						Toast.makeText(getApplicationContext(), "Su contraseña es incorrecta. Verifique y vuelva a intentarlo", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast toast = Toast.makeText(getApplicationContext(),R.string.mensaje_error_conexion, Toast.LENGTH_SHORT);
					toast.show();			
				}				
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Starts as null so that a caught exception reaches onPostExecute as a connection
				// error rather than as a wrong password.
				Boolean response = null;
				// execute boxes the int as an Integer; joining it to an empty string and parsing
				// turns it back into a number.
				Integer co_user = Integer.parseInt(""+params[0]);
				String nuevo = ""+params[1];
				String pwd = ""+params[2];
				try{
					// Only MD5 hashes of the two passwords are passed to PersonaWS.
					response = PersonaWS.actualizarPasswordMd5(co_user, Md5.toMd5(nuevo), Md5.toMd5(pwd));
				}catch(Exception ex){
					Log.e(TAG, "Error actualizando telefono: "+ex);
					ex.printStackTrace();
				}
				return response;
			}
		}.execute(co_usuari, nuevo_pwd, pwd);
	}

	/**
	 * True only when none of the three fields is empty; a field holding only spaces still counts
	 * as filled.
	 */
	public boolean isFull(){
		if(pwd_actual_txt.getText().toString().isEmpty() || pwd_nuevo_txt.getText().toString().isEmpty() || pwd_nuevo_re_txt.getText().toString().isEmpty()){
			return false;
		}
		return true;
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
	 public boolean onCreateOptionsMenu(Menu menu) {
	  Log.i(TAG, "onCreateOptionsMenu");
	  return super.onCreateOptionsMenu(menu);
	 }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up arrow enabled in onCreate arrives with this id.
        case android.R.id.home:
	        onBackPressed();
	        return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle guardarEstado) {
		super.onSaveInstanceState(guardarEstado);
	}

}
