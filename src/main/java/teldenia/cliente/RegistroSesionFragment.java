/*
 * First registration step: collects an email, a password and its confirmation, then asks the
 * server whether the email can be used. Email suggestions come from the device accounts whose
 * names match the email pattern. registrar checks the email, then the password rule in
 * Util.validarPassword, then that both passwords match; only when all pass does verificarNoUsuari
 * call LoginWS in the background. A true answer builds a Usuario with the email and passes it with
 * the password to LauncherActivity.registrarDatosSesion, false reports that the user already
 * exists, and null reports a connection error. The keyboard is raised only when the host activity
 * reports its pager is on the last item.
 */
package teldenia.cliente;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import teldenia.cliente.interfaces.IOpenKeyboard;
import teldenia.cliente.util.Usuario;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.LoginWS;

public class RegistroSesionFragment extends  Fragment implements IOpenKeyboard {

    private final String TAG = "RegistroSesionFragment";
    private AutoCompleteTextView correo_electronico_txt;
    private EditText password_txt;
    private EditText repassword_txt;
    private ProgressDialog procesDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView");
        View view = inflater.inflate(R.layout.registro_1, container, false);
        correo_electronico_txt = (AutoCompleteTextView)view.findViewById(R.id.correo_electronico);
        password_txt = (EditText) view.findViewById(R.id.password);
        repassword_txt = (EditText) view.findViewById(R.id.repassword);
        repassword_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Left false so that, after the keyboard is hidden, the NEXT action still gets its
                // default handling.
                boolean handled = false;
                // Only the NEXT action hides the keyboard; other editor actions are ignored here.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cerrarTeclado();
                }
                return handled;
            }
        });
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrar(v);
            }
        });

        // Only account names that match Patterns.EMAIL_ADDRESS are kept, so non-email account
        // names never appear as suggestions.
        final List<String> l_correos = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getActivity().getApplicationContext()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {

                l_correos.add(account.name);
            }
        }

        // With no matching account no adapter is set, and the field offers no suggestions.
        if(l_correos.size()>0){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, l_correos);
            correo_electronico_txt.setAdapter(adapter);
        }
        openKeyboard();
        return view;
    }


    @Override
    public void onStart() {
        Log.i(TAG,"onStart");
        super.onStart();
        openKeyboard();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    public void registrar(View view) {
        String correo = correo_electronico_txt.getText().toString();
        String password  = password_txt.getText().toString();
        String repassword  = repassword_txt.getText().toString();

        // The checks run in order and stop at the first failure, so only one toast is shown; for
        // example, an invalid email is reported even when the passwords also differ.
        if (Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
            //correo valido
            if(Util.validarPassword(password)){
                if(password.equals(repassword)){
                    this.verificarNoUsuari(correo);
                }else{
                    //passwords deben ser iguales
                    Toast toast = Toast.makeText(getActivity(), "Los passwords deben ser iguales", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }else{
                //Password menor a 6 caracteres
                Toast toast = Toast.makeText(getActivity(), "El password debe tener mas de 5 caracteres", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                toast.show();
            }
        }else{
            //Muestro mensaje de que el correo no es valido
            Toast toast = Toast.makeText(getActivity(), "Debe ingresar un correo válido", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
            toast.show();
        }

    }



    /**
     * Comprobar si exite un usuario
     */
    private void verificarNoUsuari(String no_usuari){
        // Not cancelable; it is dismissed first in onPostExecute, so every outcome clears it.
        procesDialog = ProgressDialog.show(getActivity(), null, "Espere unos segundos...", true, false);
        new AsyncTask<String, Object, Boolean>() {
            @Override
            protected void onPostExecute(Boolean result) {
                procesDialog.dismiss();
                // null stands for a failed request, either an exception caught in doInBackground
                // or a null returned by LoginWS.
                if(result!=null){
                    // true is the only answer that lets registration go on.
                    if(result){
                        Usuario user = new Usuario();
                        // The email and the password are read again from the fields when the
                        // answer arrives, not taken from the values that were checked.
                        user.setNo_usuari(correo_electronico_txt.getText().toString());
                        ((LauncherActivity)getActivity()).registrarDatosSesion(user, password_txt.getText().toString());
                    }else{
                        //Muestro mensaje de que el usuari ya exite
                        Toast toast = Toast.makeText(getActivity(), "El usuario ya existe", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }else{
                    Log.e(TAG,"Error de conexion: "+result);
                    Toast toast = Toast.makeText(getActivity(),R.string.mensaje_error_conexion,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean res = null;
                try {
                    // Any exception becomes null, which onPostExecute shows as a connection error
                    // rather than crashing the task.
                    res = LoginWS.existeUsuario(params[0]);


                } catch (Exception ex) {
                    res = null;
                    ex.printStackTrace();
                }
                return res;
            }
        }.execute(no_usuari);
    }

    @Override
    public void openKeyboard() {
        try {
            Log.i(TAG,"openKeyboard - "+getActivity());
           // Throws if the host is not a LauncherActivity or the fragment is detached; the catch
           // below logs it so the callers go on without a keyboard.
           boolean isLast = ((LauncherActivity) getActivity()).isLastPagerItem();
            if(isLast){
                Log.i(TAG,"Se abrira el teclado");
                //Abro el teclado para que se llene el correo
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(correo_electronico_txt, 0);
                correo_electronico_txt.requestFocus();

            }

        } catch (Exception ex) {
            Log.e(TAG,"Error: "+ex);
            ex.printStackTrace();
        }
    }

    private void cerrarTeclado(){
        // Hides the keyboard for whichever view holds focus in the activity; when no view has
        // focus, nothing is done.
        Log.i(TAG,"Actual focus: "+getActivity().getCurrentFocus());
        View af = getActivity().getCurrentFocus();
        if(af!=null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(af.getWindowToken(), 0);
        }

    }
}
