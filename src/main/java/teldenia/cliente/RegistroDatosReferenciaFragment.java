/*
 * Collects the code of the taxi driver who recommended the app and then starts the app's start-up
 * data load. The Usuario comes from the "usuario" argument, and its code is read both by the
 * background call and by continuar, so the fragment must be created with that argument.
 * Registering the code checks that it is not empty, shows a blocking progress dialog and calls
 * PersonaWS off the UI thread; a 200 or 204 answer, or skipping with omitir, leads to continuar,
 * which hands the session, device and user codes to the hosting LauncherActivity. The keyboard is
 * raised only when that activity reports its pager is on the last item.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;

import teldenia.cliente.interfaces.IOpenKeyboard;
import teldenia.cliente.util.InicioWsRequest;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Usuario;
import teldenia.cliente.ws.PersonaWS;

public class RegistroDatosReferenciaFragment extends Fragment implements IOpenKeyboard {

    private final String TAG = "RegistroDatosReferenciaFragment";
    /**
     * Created by registrarCodigo or omitir; this class dismisses it only on the failure path, so
     * on success it stays shown while the activity loads data.
     */
    private ProgressDialog procesDialog;
    private EditText codigo_taxista_txt;
    private Usuario user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.user = getArguments() != null ? (Usuario) getArguments().getSerializable("usuario") : null;
        Log.i(TAG, "OnCreate. Parameters: "+user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registro_3, container, false);
        view.findViewById(R.id.registrar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrar(v);
            }
        });

        view.findViewById(R.id.omitir_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                omitir(v);

            }
        });
        // Assigned before openKeyboard runs below, so the focus request and soft input have a
        // field to target.
        codigo_taxista_txt = (EditText)view.findViewById(R.id.codigo_taxista_txt);

        // Called here and again from onStart, so the keyboard is attempted both when the view is
        // built and each time the fragment starts.
        openKeyboard();
        return view;
    }


    private void registrarCodigo(String codigo){
        // Not cancelable, so the user cannot leave this step while the request is running.
        procesDialog = ProgressDialog.show(getActivity(), null, "Espere unos segundos...", true, false);

        new AsyncTask<String, Object, ResponseWS>() {
            @Override
            protected void onPostExecute(ResponseWS result) {
                // The screen was left or rebuilt meanwhile: there is no launcher to go on with.
                if(getActivity() == null) return;
                // Both 200 and 204 count as success; any other code, such as 500, dismisses the
                // dialog and shows the connection error toast at the top of the screen.
                if(result.getResponse_code() != HttpURLConnection.HTTP_OK && result.getResponse_code() != HttpURLConnection.HTTP_NO_CONTENT){
                    procesDialog.dismiss();
                    Log.e(TAG,"No se ha podido registrar el codigo del taxista recomendado: "+result.getResponse_code());
                    Toast toast = Toast.makeText(getActivity(),R.string.mensaje_error_conexion,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                    toast.show();
                }else{
                    continuar();
                }
            }

            @Override
            protected ResponseWS doInBackground(String... params) {
                // Runs off the UI thread; params[0] is the code passed to execute below.
                return PersonaWS.registrarCodigoTaxistaRecomendado2(user.getCo_usuari(),params[0]);
            }
        }.execute(codigo);
    }


    private void omitir(View v){
        procesDialog = ProgressDialog.show(getActivity(), null, "Espere unos segundos...", true, false);
        // The dialog is shown first so skipping looks the same as a successful registration while
        // the start-up data loads.
        continuar();
    }

    /**
     * The flags below pick which items the start-up response should contain; the request is then
     * passed to the LauncherActivity with the session code, the device code and the user's code.
     */
    public void continuar(){
         /* Ejecuta el web service de incio */
        InicioWsRequest iwsr = new InicioWsRequest();
        //Se especifican los items que se quiere obtener en el response del inicio del servicio
        iwsr.setDirect(true);
        iwsr.setDirfav(true);
        iwsr.setGcmid(true);
        iwsr.setNu_avinoleidos(true);
        iwsr.setNu_caract(true);

        ((LauncherActivity)getActivity()).obtenerData(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getSesion().getCo_sesion(),
                ((ApplicationPT)getActivity().getApplicationContext()).getDispositivo().getCo_dispositivo(),user.getCo_usuari(),iwsr);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        openKeyboard();
    }

    public void registrar(View view){
        String codigo = codigo_taxista_txt.getText().toString();

        // Only an empty string is rejected; the text is not trimmed, so a code of only spaces is
        // still sent.
        if(! codigo.isEmpty()){
            registrarCodigo(codigo);
        }else{
            Toast.makeText(getActivity(),"Debe poner el codigo del taxista que recomendo la aplicación",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void openKeyboard() {
        try {
            Log.i(TAG,"openKeyboard - "+getActivity());
            // Fails with an exception if the host is not a LauncherActivity or the fragment is
            // detached; the catch below logs it, so view creation and onStart go on without a
            // keyboard.
            boolean isLast = ((LauncherActivity) getActivity()).isLastPagerItem();
            if(isLast){
                Log.i(TAG,"Se abrira el teclado");
                //Abro el teclado para que se llene el codigo
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focus is moved to the code field first, so the soft input is shown for it.
                codigo_taxista_txt.requestFocus();
                imm.showSoftInput(codigo_taxista_txt, 0);

            }

        } catch (Exception ex) {
            Log.e(TAG,"Error: "+ex);
            ex.printStackTrace();
        }
    }


}
