/*
 * Lets a user with an authenticated session type a comment and send it to a web service, behind a
 * toolbar with a side drawer menu. onCreate checks the session first. With a live session it wires
 * the text field, toolbar, drawer toggle and menu list. Otherwise it sends the user back to the
 * launcher and finishes. enviar runs the web-service call on a background thread while a progress
 * dialog blocks input, then reports the outcome with a toast and closes the screen on success.
 * Back and the home button both go to StartMapActivity.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.adapter.MenuLateralArrayAdapter;
import teldenia.cliente.interfaces.IMenuLateral;
import teldenia.cliente.menu.MenuItem;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.ws.FeedbackWS;

public class FeedbackActivity extends ActionBarActivity implements IMenuLateral{
	
	private final static String TAG = "FeedbackActivity";
	private EditText feedback_txt;
	private ProgressDialog procesDialog;
	private ActionBarDrawerToggle toggle;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");
		this.setContentView(R.layout.feedback);
        // Only an authenticated session builds the screen. Any other state leaves feedback_txt and
        // toggle unset and redirects.
        if(((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA)
        {
    		feedback_txt = (EditText) findViewById(R.id.feedback_txt);
            
    		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    		setSupportActionBar(toolbar);
    		
    		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    		// The toolbar is passed so the toggle draws its drawer indicator there and reacts to
    		// taps on it.
    		toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open, R.string.close);
    		ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
    		
    		List<MenuItem> l_menus = new ArrayList<MenuItem>();
    		l_menus.add(new MenuItem(MenuItem.COD_PIDEUNTAXI));
    		l_menus.add(new MenuItem(MenuItem.COD_PERFIL));
    		l_menus.add(new MenuItem(MenuItem.COD_ACTIVO));
    		l_menus.add(new MenuItem(MenuItem.COD_HISTORIAL));
    		l_menus.add(new MenuItem(MenuItem.COD_FAVORITOS));
    		l_menus.add(new MenuItem(MenuItem.COD_BANDEJA));
    		// Unlike the other entries, the comment entry is built with the extra true argument.
    		l_menus.add(new MenuItem(MenuItem.COD_COMENTARIO, true));
    		l_menus.add(new MenuItem(MenuItem.COD_COMPRAR));
    		mDrawerList.setAdapter(new MenuLateralArrayAdapter(this, R.layout.menu_lateral_item, new ArrayList<MenuItem>(l_menus)));
    		
            toggle.setDrawerIndicatorEnabled(true);
            // Registering the toggle as the drawer listener keeps its indicator in step as the
            // drawer opens and closes.
            mDrawerLayout.setDrawerListener(toggle);
        }
        else
        {
        	Log.i(TAG, "No hay datos en sesion.");
        	Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(this, LauncherActivity.class);
			// CLEAR_TOP plus NEW_TASK, and CLEAR_TASK where the platform has it (Honeycomb and
			// later), start the launcher in a fresh task. This activity is finished right after.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
        }
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after the state is restored makes the indicator match whether the drawer was
		// left open.
		toggle.syncState();
	}
	
	public void enviar(View view)
	{
		// Only a fully empty text is rejected. Text made only of spaces passes, since it is not
		// trimmed.
		if(!feedback_txt.getText().toString().isEmpty())
		{
			 // The dialog is indeterminate and not cancelable, so it stays until onPostExecute
			 // dismisses it.
			 procesDialog = ProgressDialog.show(this, "", "Espere unos segundos...", true, false);
			 new AsyncTask<Object, Object, ResponseWS>()
			 {
				@Override
				protected void onPostExecute(ResponseWS result) 
				{
					procesDialog.dismiss();
					// Only HTTP 200 or 204 count as a reply from the service. Any other code shows
					// the connection error.
					if(result.getResponse_code() != HttpURLConnection.HTTP_OK && result.getResponse_code() != HttpURLConnection.HTTP_NO_CONTENT)
					{
						Log.e(TAG,"Hubo un error con la conexion");
						Toast.makeText(FeedbackActivity.this, R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Success needs a non-null response equal to Boolean true. The toast is
						// shown before finish closes the screen. A null or false response shows
						// the app error message instead.
						if(result.getResponse() != null && (Boolean) result.getResponse())
						{
							Toast.makeText(FeedbackActivity.this, "Se envió tu comentario", Toast.LENGTH_LONG).show();
							finish();
						}
						else
						{
							Log.e(TAG, "La respuesta del WS es nula!!");
							Toast.makeText(FeedbackActivity.this, R.string.mensaje_error_app, Toast.LENGTH_LONG).show();
						}
					}
				}

				@Override
				protected ResponseWS doInBackground(Object... params) {
					// The two execute arguments arrive as Objects. The user id goes through its
					// string form into an int, for example 42 becomes "42" and then 42. The text
					// goes through string concatenation.
					return FeedbackWS.registrarFeedback(Integer.parseInt(params[0]+""), params[1]+"");
				}
			 }.execute(((ApplicationPT)getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), feedback_txt.getText().toString());
		}
		else
			Toast.makeText(this, "Necesitas escribir tu comentario", Toast.LENGTH_LONG).show();
	}
	
	private void cerrarTeclado()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(feedback_txt.getWindowToken(), 0);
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
	    // Back neither calls super nor finish. It opens StartMapActivity with a left-to-right
	    // animation, and this activity stays on the stack.
	    Intent i = new Intent(this,StartMapActivity.class); 
	    startActivity(i);
		overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (toggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		// Handle your other action bar items...
		switch (item.getItemId()) {
		// The home button follows the same path as back.
		case android.R.id.home:
			Log.i(TAG, "onOptionsItemSelected - home");
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }
    
    @Override
	public void cerrarMenu() {
		// The drawer layout is looked up again here, so every open drawer closes.
		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.closeDrawers();
	}
}
