/*
 * Shows one notice in a WebView, loaded from the url extra, with buttons that step to the previous
 * or next notice in a list. The activity only works for an authenticated session; otherwise it
 * clears the task and goes back to LauncherActivity. The previous, next, messages, back and home
 * actions all end the activity with RESULT_OK and the notice's co_aviso. Previous and next also
 * add an accion code taken from BuzonEntradaActivity's constants, which leaves the caller to
 * decide which notice to open next. posicion and avisos_size only decide which arrow buttons are
 * hidden.
 */
package teldenia.cliente;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import teldenia.cliente.sesion.SesionManager;

public class AvisoActivity extends ActionBarActivity {
    private static final String TAG = "AvisoActivity";

    private WebView webview;
    private ImageButton before_img;
    private ImageButton after_img;

    private String url_destino;
    private int co_aviso;
    private int posicion;
    private int avisos_size;

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        Log.i(TAG, "oncreate()");

        setContentView(R.layout.aviso_mensaje);

        Log.i(TAG, "Estado sesion: " + ((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado());

        // Any state other than ESTADO_AUTENTICADA sends the user to the launcher instead of
        // showing the notice.
        if (((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA) {

            // Bundle.getInt gives 0 for a missing key, so a notice launched without these extras
            // counts as position 0 of 0.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                url_destino = bundle.getString("url");
                co_aviso = bundle.getInt("co_aviso");
                posicion = bundle.getInt("posicion");
                avisos_size = bundle.getInt("avisos_size");
            }
            // Falls back to the saved state, when there is one, if the intent gave no url; only url
            // and co_aviso are saved in onSaveInstanceState, while posicion and avisos_size are read
            // from the intent extras again (0 when it has none).
            if (url_destino == null && icicle != null) {
                url_destino = icicle.getString("url");
                co_aviso = icicle.getInt("co_aviso");
                posicion = getIntent().getIntExtra("posicion", 0);
                avisos_size = getIntent().getIntExtra("avisos_size", 0);
            }

            Log.i(TAG, "url: " + url_destino);
            Log.i(TAG, "co_aviso: " + co_aviso);
            Log.i(TAG, "posicion: " + posicion);
            Log.i(TAG, "avisos_size: " + avisos_size);

            webview = (WebView) findViewById(R.id.webview);
            before_img = (ImageButton) findViewById(R.id.before_img);
            after_img = (ImageButton) findViewById(R.id.after_img);

            webview.loadUrl(url_destino);

            // First notice, so there is nothing to go back to. For example, posicion 0 of
            // avisos_size 3 hides only the previous button.
            if (posicion == 0) before_img.setVisibility(View.INVISIBLE);

            // Last notice. For example, posicion 2 of avisos_size 3 hides the next button, and
            // avisos_size 1 with posicion 0 hides both buttons.
            if (posicion == (avisos_size - 1)) after_img.setVisibility(View.INVISIBLE);

            // The up arrow is handled in onOptionsItemSelected as android.R.id.home, which routes
            // to onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        else {

            Log.i(TAG, "No hay datos en sesion.");
            Log.i(TAG, "Se volera al launcher");
            // CLEAR_TOP and NEW_TASK, plus CLEAR_TASK, leave the launcher as the only activity in
            // the task, so back cannot return to this screen.
            Intent i = new Intent(this, LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_CLEAR_TASK only exists from Honeycomb (API 11), so it is added only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
            // Finishes right after starting the launcher so this activity does not stay behind it.
            finish();
        }
    }

    /**
     * Returns co_aviso and ACCION_AVISO_ANTERIOR to the caller and closes; the View argument is
     * not used.
     */
    public void avisoAnterior(View v) {

        Intent i = new Intent();
        i.putExtra("co_aviso", co_aviso);
        i.putExtra("accion", BuzonEntradaActivity.ACCION_AVISO_ANTERIOR);
        setResult(RESULT_OK, i);
        finish();
    }

    public void avisoSiguiente(View v) {

        Intent i = new Intent();
        i.putExtra("co_aviso", co_aviso);
        i.putExtra("accion", BuzonEntradaActivity.ACCION_AVISO_SIGUIENTE);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Same result as back: co_aviso with no accion extra, so the caller can tell it apart from a
     * previous or next request.
     */
    public void mensajes(View v) {

        Intent i = new Intent();
        i.putExtra("co_aviso", co_aviso);
        setResult(RESULT_OK, i);
        finish();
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
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.i(TAG, "onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed(){

        // Back still returns RESULT_OK, not RESULT_CANCELED, so the caller always gets the
        // co_aviso of the notice it opened.
        Intent i = new Intent();
        i.putExtra("co_aviso", co_aviso);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Log.i(TAG, "onSaveInstanceState() url: " + url_destino);
        super.onSaveInstanceState(outState);
        // Only url and co_aviso are saved; onCreate reads these keys back when the intent has no
        // url.
        outState.putString("url", url_destino);
        outState.putInt("co_aviso", co_aviso);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Opens StartMapActivity on top of this one without finishing it, then lets the
            // superclass handle the item.
            case R.id.action_nueva:

                Intent intent = new Intent(this, StartMapActivity.class);
                startActivity(intent);
                return super.onOptionsItemSelected(item);

            case android.R.id.home:
                Log.i(TAG, "onOptionsItemSelected - home");
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }
}
