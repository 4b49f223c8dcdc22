/*
 * Login form fragment hosted by LauncherActivity. It suggests usernames from the device's email
 * accounts and hashes the password with MD5. In an AsyncTask it encrypts "user-hash" with Crypto
 * and sends it, with the session code, to LoginWS. On success it stores the user in the session
 * and persistence managers, saves an encrypted credential, and asks LauncherActivity to load the
 * start data. On failure it dismisses the progress dialog and shows a toast. openKeyboard focuses
 * the username field only while the launcher's pager shows its last page.
 */
package teldenia.cliente;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import teldenia.cliente.interfaces.IOpenKeyboard;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.InicioWsRequest;
import teldenia.cliente.util.Md5;
import teldenia.cliente.util.Usuario;
import teldenia.cliente.ws.LoginWS;

public class LoginFragment extends Fragment implements IOpenKeyboard {

    private static final String TAG = "LoginFragment";
    private final int INICIAR_SESION_REQUEST_CODE = 100;
    public static final int REGISTRAR_REQUEST_CODE = 101;
    public static final int REGISTRAR_DATOS_PAGO_REQUEST_CODE = 102;

    private AutoCompleteTextView txt_username;
    private EditText txt_password;
    private ProgressDialog procesDialog;
    private List<String> permissions;

    private ImageView fbButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.login, container, false);
        txt_username = (AutoCompleteTextView) view
                .findViewById(R.id.username);
        txt_password = (EditText) view.findViewById(R.id.password);

        txt_password
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // handled stays false, so the input method still performs its own action
                        // after the login has started.
                        boolean handled = false;
                        // Pressing Next on the password keyboard starts the login, the same as the
                        // login button.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            loguear(null);
                        }
                        return handled;
                    }

                });

        view.findViewById(R.id.login_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loguear(v);
                    }

                });

        List<String> l_correos = new ArrayList<String>();
        /**
         * Se obtienen los correos de la el dispositivo
         */
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(
                getActivity().getApplicationContext()).getAccounts();
        // Keeps only account names that match Patterns.EMAIL_ADDRESS, each once, since several
        // accounts can share one address.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                if (!l_correos.contains(possibleEmail)) {
                    l_correos.add(possibleEmail);
                }
            }
        }

        // One address fills the field directly, two or more become dropdown suggestions, and none
        // leaves the field empty.
        if (l_correos.size() > 0) {
            if(l_correos.size() == 1)
            {
                txt_username.setText(l_correos.get(0));
            }
            else
            {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, l_correos);
                txt_username.setAdapter(adapter);
            }
        }

        permissions = new ArrayList<String>();
        permissions.add("email");
        permissions.add("basic_info");

        // Called again from onStart.
        openKeyboard();

        return view;
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        openKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }


    public void loguear(View v) {

        String username = txt_username.getText().toString();
        String password = txt_password.getText().toString();

        // The session code comes from SesionManager. The password is MD5-hashed here, so
        // iniciarSesion and the server only receive the hash.
        iniciarSesion(
                ((ApplicationPT) getActivity().getApplicationContext())
                        .getSesion_manager().getSesion().getCo_sesion(),
                username, Md5.toMd5(password));
    }

    /**
     * The dialog cannot be cancelled by the user. The execute call passes co_sesion, username and
     * hash, which arrive in doInBackground as params 0, 1 and 2.
     */
    private void iniciarSesion(int co_sesion, String no_usuari, String pw_usuari) {
        procesDialog = ProgressDialog.show(getActivity(), "",
                "Espere unos segundos", true, false);
        // Final copies let onPostExecute re-encrypt the credentials and pass the session code on.
        final String usu = no_usuari;
        final String pass = pw_usuari;
        final int codigo_sesion = co_sesion;
        new AsyncTask<Object, Object, Usuario>() {

            @Override
            protected Usuario doInBackground(Object... params) {

                Usuario usu;
                try {
                    Log.i(TAG, "Se va a obtener la sesion al sevidor");

                    Crypto crypto = new Crypto(getActivity());

                    Log.d(TAG, "A encriptar las credenciales del usuario");
                    // Username and hash are joined with a dash before encryption, e.g. "u" and "h"
                    // become "u-h".
                    String crd = crypto.encrypt(params[1] + "-" + params[2]);
                    Log.d(TAG, "Credenciales del usuario encriptadas");

                    // params[0] arrives as a boxed Integer; String.valueOf and parseInt turn it
                    // back into an int.
                    usu = LoginWS.iniciarSesionCliente(
                            Integer.parseInt(String.valueOf(params[0])), crd);
                } catch (Exception ex) {
                    // Any failure in encryption or in the call yields null, which onPostExecute
                    // treats like wrong credentials.
                    usu = null;
                    Log.e(TAG, "Error: " + ex);
                }

                return usu;
            }

            @Override
            protected void onPostExecute(Usuario user) {
                // The screen was left or rebuilt meanwhile: the log-in is done again on the new one.
                if (getActivity() == null) return;
                // A login succeeds only with a non-null user whose id is above zero; a null user
                // or an id of zero or less takes the error branch.
                if (user != null && user.getCo_usuari() != null && user.getCo_usuari() > 0) {
                    Log.i(TAG, "Se va a guardar el usuario");
                    ((ApplicationPT) getActivity().getApplicationContext())
                            .getSesion_manager().iniciarSesionAutenticada(
                            user, getActivity());
                    Log.i(TAG, "Ya se guardo");

                    ((ApplicationPT) getActivity().getApplicationContext()).getPersistence_manager().registrarCodigoUsuario(getActivity(), user.getCo_usuari());

                    String crd = null;
                    try {
                        Crypto crypto = new Crypto(getActivity());
                        // Here usu is the captured username string, not the Usuario local of
                        // doInBackground, so this is the same "user-hash" text that was sent to
                        // the server.
                        crd = crypto.encrypt(usu + "-" + pass);

                    } catch (Exception ex) {
                        // On failure crd stays null, and null is what gets saved.
                        Log.e(TAG, "no se pudo crear el crd: " + ex);
                    }

                    SesionManager.guardarCrd(getActivity().getApplicationContext(),
                            crd);

                    InicioWsRequest iwsr = new InicioWsRequest();

                    // All five request flags are set to true, and the request goes to the launcher
                    // with the session, device and user codes.
                    iwsr.setDirect(true);
                    iwsr.setDirfav(true);
                    iwsr.setGcmid(true);
                    iwsr.setNu_avinoleidos(true);
                    iwsr.setNu_caract(true);

                    ((LauncherActivity) getActivity()).obtenerData(codigo_sesion,
                            ((ApplicationPT) getActivity().getApplicationContext())
                                    .getDispositivo().getCo_dispositivo(),
                            user.getCo_usuari(), iwsr);
                } else {
                    // Within this fragment, the dialog is dismissed only here; the success path
                    // leaves it showing.
                    procesDialog.dismiss();
                    Log.e(TAG, "No se ha podido obtener al usuario");
                    Toast toast = Toast
                            .makeText(
                                    getActivity()
                                            .getApplicationContext(),
                                    "La combinacion de usuario/password no es correcta. Intentelo nuevamente",
                                    Toast.LENGTH_LONG);
                    // Shown at the top and centred horizontally, so the on-screen keyboard does
                    // not cover it.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            };

        }.execute(co_sesion, no_usuari, pw_usuari);

    }

    @Override
    public void setUserVisibleHint (boolean visible)
    {
    }

    @Override
    public void openKeyboard() {
        try {
            Log.i(TAG, "openKeyboard - " + getActivity());
            // A null activity or a host that is not LauncherActivity throws here; the catch logs
            // it, and the keyboard just stays closed.
            if(((LauncherActivity)getActivity()).isLastPagerItem()) {
                Log.i(TAG, "Se abrira el teclado");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                txt_username.requestFocus();
                imm.showSoftInput(txt_username, 0);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Error: " + ex);
            ex.printStackTrace();
        }
    }
}
