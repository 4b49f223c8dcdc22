/*
 * Asks for the user's phone number; a non-empty number is stored through the session manager, and
 * the activity returns RESULT_OK with an empty intent and finishes.
 */
package teldenia.cliente;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class RegistroTelefonoActivity extends ActionBarActivity {

    private EditText numero_telefonico_txt;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.registro_telefono);
        this.numero_telefonico_txt = (EditText) findViewById(R.id.numero_telefonico);
    }

    public void continuar(View view) {
        String numero = numero_telefonico_txt.getText().toString();
        // An empty number keeps the activity open with a short toast, and no result is set.
        if (!numero.isEmpty()) {
            ((ApplicationPT) getApplicationContext()).getSesion_manager().registrarNumero(numero);
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();

        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "Necesitas especificar tu número para continuar",
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
