/*
 * Second registration page, hosted in LauncherActivity's pager, which registers the Usuario and
 * password received as arguments. A background task sends an encrypted credential and the person's
 * data to LoginWS. On a positive user code it starts an authenticated session, stores the user
 * code and the credential, and then loads favourite addresses into the session manager. Any other
 * result shows a retry toast. The keyboard is opened on numero_tarjeta only when the host reports
 * this page as the last pager item.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import teldenia.cliente.interfaces.IOpenKeyboard;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Md5;
import teldenia.cliente.util.Usuario;
import teldenia.cliente.ws.DireccionWS;
import teldenia.cliente.ws.LoginWS;

public class RegistroDatosPagoFragment extends Fragment implements IOpenKeyboard {
	private EditText numero_tarjeta;
	private ProgressDialog procesDialog;
	private final String TAG = "RegistroDatosPagoFragment";
	private String password;
	private Usuario user;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, both user and password stay null; omitir passes them on exactly as
		// they are.
		this.user = getArguments() != null ? (Usuario) getArguments().getSerializable("usuario") : null;
		this.password = getArguments() != null ? getArguments().getString("password") : null;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.registro_3, container, false);
		numero_tarjeta = (EditText) view.findViewById(R.id.numero_tarjeta);
		// Both buttons lead to the same registration path through omitir.
		view.findViewById(R.id.omitir_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				omitir(v);
			}
			
		});
		view.findViewById(R.id.vincular_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				omitir(v);			}
			
		});
		// Called both here and in onStart; openKeyboard checks for itself whether this page is the
		// one being shown.
		openKeyboard();
		return view;
		
	}
    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
		openKeyboard();	
		
    }
	
	
	private void registrarUsuario(final Usuario use, final String pass) {
		// The last two arguments make the dialog indeterminate and not cancelable, so the user
		// waits until onPostExecute dismisses it.
		procesDialog = ProgressDialog.show(getActivity(), null,
				"Espere unos segundos...", true, false);
		new AsyncTask<Object, Object, Usuario>() {

			protected Usuario doInBackground(Object... params) {
				Integer co_usuari;
				try {
					Crypto crypto = new Crypto(getActivity());
					// The credential is the user name and the already hashed password joined by a
					// hyphen, then encrypted; for user u and hash h, "u-h" is encrypted.
					String crd = crypto.encrypt(use.getNo_usuari() + "-" + pass);
					
					// Sends the session code, credential, a fixed 0, both surnames, first name,
					// document, phone and sex as a one-character string; the Integer it returns is
					// stored as the user code.
					co_usuari = LoginWS
							.registrarUsuario(
									((ApplicationPT) getActivity()
											.getApplicationContext())
											.getSesion_manager().getSesion()
											.getCo_sesion(), crd, 0, use.getPersona()
											.getNo_apepat(), use.getPersona()
											.getNo_apemat(), use.getPersona()
											.getNo_nombre(), use.getPersona()
											.getCo_docide(), use.getPersona()
											.getNu_telefo(),
											use.getPersona().getSexo()+"");
				} catch (Exception ex) {
					// Any exception becomes -1, so onPostExecute takes the failure branch through
					// the > 0 test.
					co_usuari = -1;
					ex.printStackTrace();
				}
				use.setCo_usuari(co_usuari);
				return use;
			}

			protected void onPostExecute(Usuario result) {

				procesDialog.dismiss();
				// Success needs a non-null positive code; null, 0 and the -1 from a caught
				// exception all show the toast.
				if (result.getCo_usuari() != null && result.getCo_usuari() > 0) {
					
					((ApplicationPT) getActivity()
							.getApplicationContext()).getSesion_manager()
							.iniciarSesionAutenticada(result, getActivity());
					Log.i(TAG, "ya se creo sesion activa");
					((ApplicationPT) getActivity()
							.getApplicationContext()).getPersistence_manager().registrarCodigoUsuario(getActivity(), result.getCo_usuari());
					// The credential is rebuilt from the same inputs as in doInBackground; if
					// encryption throws, crd stays null and that null is passed to guardarCrd.
					String crd = null;
					try {
						Crypto crypto = new Crypto(getActivity());
						crd =  crypto.encrypt(use.getNo_usuari() + "-" + pass);
					} catch (Exception ex) {
						Log.e(TAG, "no se pudo crear el crd: " + ex);
					}
					SesionManager.guardarCrd(getActivity().getApplicationContext(), crd);
					// Addresses are requested only after the session exists, because the result is
					// stored on the session manager.
					obtenerDireccionesFavoritas(result.getCo_usuari());

				} else {
					Log.e(TAG, "No se ha podido registrar el usuario: cod_error: "
							+ result);
					Toast toast = Toast.makeText(getActivity(), "Al parecer hay un problema, por favor intentelo nuevamente", Toast.LENGTH_LONG);
					toast.show();
				}
	
			}
	
		}.execute();
	
	}

	/**
	 * A failed request is logged and returns null, which is still handed to
	 * setL_direcciones_favoritas.
	 */
	private void obtenerDireccionesFavoritas(int co_usuari) {
		new AsyncTask<Integer, Object, List<DireccionFavorita> >() {

			protected List<DireccionFavorita>  doInBackground(Integer... params) {
				List<DireccionFavorita> l_direcciones = null;
				try {
					l_direcciones = DireccionWS.obtenerDireccionesFavoritas(params[0]);
				} catch (Exception ex) {
					Log.e(TAG, "No se ha podido obtener las direcciones favoritas: " + ex );
					ex.printStackTrace();
				}
				return l_direcciones;

			}
			protected void onPostExecute (List<DireccionFavorita> result) {
				Log.i(TAG, "Se pudo traer las direcciones");
				((ApplicationPT) getActivity()
						.getApplicationContext()).getSesion_manager()
						.setL_direcciones_favoritas(result);
			}

			
		}.execute(co_usuari);
		
		
	}

	public void omitir(View view) {
		// The raw password from the arguments is MD5-hashed before it becomes part of the
		// credential.
		registrarUsuario(user, Md5.toMd5(password));
	}
	
	
	/**
	 * The cast requires LauncherActivity as host. Any exception, including a failed cast or a null
	 * activity, is logged and swallowed, so onCreateView and onStart carry on.
	 */
	public void openKeyboard() {
		try {
		Log.i(TAG, "openKeyboard - " + getActivity());
		//Solo si el fragmento se esta mostrando. Sino entonces no tiene sentido abrir el teclado.
		if (((LauncherActivity)getActivity()).isLastPagerItem()) {
			Log.i(TAG, "Se abrira el teclado");
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				// Shows the soft keyboard for numero_tarjeta and then moves focus to that same
				// field.
				imm.showSoftInput(numero_tarjeta, 0);
				numero_tarjeta.requestFocus();		
		} 
		}
		catch (Exception ex) {
			Log.e(TAG, "Error: " + ex);
			ex.printStackTrace();
		}
	}
	

}
