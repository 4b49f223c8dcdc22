/*
 * Personal-data registration page. It collects names, phone, identity document and sex, checks
 * that three of these are filled, and attaches them as a Persona to the Usuario received in the
 * arguments. It then registers that user through LoginWS on a background thread, sending an
 * encrypted credential built from the user name and the MD5 of the password. On a positive user
 * code it starts an authenticated session, stores the code and the credential, and hands the user
 * to LauncherActivity.registrarDatosPersonales. Otherwise it shows a connection-error toast. A
 * terms link opens in a browser, and the keyboard opens only when this is the pager's last page.
 */
package teldenia.cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import teldenia.cliente.interfaces.IOpenKeyboard;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Crypto;
import teldenia.cliente.util.Md5;
import teldenia.cliente.util.Persona;
import teldenia.cliente.util.Usuario;
import teldenia.cliente.ws.LoginWS;

public class RegistroDatosPersonalesFragment extends Fragment implements IOpenKeyboard {
	private EditText nombre_txt;
	private EditText numero_telefonico_txt;
	private EditText docide_txt;
	private ProgressDialog procesDialog;
	private EditText apellido_paterno_txt;
	private EditText apellido_materno_txt;
	private final String TAG = "RegistroDatosPersonalesFragment";
	private String password;
	private Usuario user;
	/**
	 * Starts as 'M', matching the spinner's first entry, and is updated by the spinner listener.
	 */
	private char sexo = 'M';
	private Spinner sexo_spi;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read once; without them user and password stay null, and registrar later
		// dereferences user.
		this.user = getArguments() != null ? (Usuario)getArguments().getSerializable("usuario") : null;
		this.password = getArguments() != null ? getArguments().getString("password") : null ;
		Log.i(TAG, "OnCreate. Parameters: " + user);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.registro_2, container, false);
		view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				registrar(v);
			}
			
		});
		
		nombre_txt = (EditText) view.findViewById(R.id.nombres);
		apellido_paterno_txt = (EditText) view.findViewById(R.id.apellido_paterno_txt);
		apellido_materno_txt = (EditText) view.findViewById(R.id.apellido_materno_txt);
		numero_telefonico_txt = (EditText) view.findViewById(R.id.numero_telefonico);
		docide_txt = (EditText) view.findViewById(R.id.docide);
		
		// Opens the terms page with an ACTION_VIEW intent, leaving the handling to whichever app
		// resolves the URI.
		view.findViewById(R.id.terminos_txt ).setOnClickListener( new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.servicio.example/info/terminos"));
				
			    startActivity(intent);				
			}
		});
		
		
		sexo_spi = (Spinner) view.findViewById(R.id.sexo_spi);
		// These entry texts are also the keys compared in onItemSelected, so renaming one here
		// requires changing the comparison too.
		List<String> list = new ArrayList<String>();
		list.add("Masculino");
		list.add("Femenino");
		ArrayAdapter<String> adapter_sexo = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
		adapter_sexo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sexo_spi.setAdapter(adapter_sexo);		
		sexo_spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				 // Any text other than these two leaves sexo unchanged.
				 if (parent.getItemAtPosition(position).toString().equals("Masculino")) {
					 sexo = 'M';
				 } else if (parent.getItemAtPosition(position).toString().equals("Femenino")) {
					 sexo = 'F';
				 }
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		
		// Pressing the IME Next action on the phone field hides the keyboard; returning false
		// leaves the event unconsumed, so the system still performs its default Next handling.
		numero_telefonico_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			      boolean handled = false;
			      
			      if (actionId == EditorInfo.IME_ACTION_NEXT) {
			    	  cerrarTeclado();
			      }
			      return handled;
			    }
			});
		openKeyboard();
		return view;
	}
	
    private void registrarUsuario(final Usuario use, final String pass) {
		// Indeterminate and not cancelable, so it blocks until one of the onPostExecute branches
		// dismisses it.
		procesDialog = ProgressDialog.show(getActivity(), null,
				"Espere unos segundos...", true, false);
		new AsyncTask<Object, Object, Usuario>() {

			protected Usuario doInBackground(Object... params) {
				Integer co_usuari;
				try {
					Crypto crypto = new Crypto(getActivity());
					// For user u and password hash h, the string "u-h" is encrypted; the same
					// string is rebuilt later in onPostExecute.
					String crd = crypto.encrypt(use.getNo_usuari() + "-" + pass);
					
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
					// -1 marks any failure, including a network or encryption exception, so the >
					// 0 test below rejects it.
					co_usuari = -1;
					ex.printStackTrace();
				}
				use.setCo_usuari(co_usuari);
				return use;
			}

			protected void onPostExecute(Usuario result) {
				

				// Only a non-null positive code counts as registered; null, 0 and -1 fall to the
				// error toast.
				if (result.getCo_usuari() != null && result.getCo_usuari() > 0) {
					
					((ApplicationPT) getActivity()
							.getApplicationContext()).getSesion_manager()
							.iniciarSesionAutenticada(result, getActivity());
					Log.i(TAG, "ya se creo sesion activa");
					((ApplicationPT) getActivity()
							.getApplicationContext()).getPersistence_manager().registrarCodigoUsuario(getActivity(), result.getCo_usuari());
					// If encryption fails here, crd stays null and is still passed to guardarCrd.
					String crd = null;
					try {
						Crypto crypto = new Crypto(getActivity());
						crd =  crypto.encrypt(use.getNo_usuari() + "-" + pass);
					} catch (Exception ex) {
						Log.e(TAG, "no se pudo crear el crd: " + ex);
					}
					SesionManager.guardarCrd(getActivity().getApplicationContext(), crd);
					// The dialog is dismissed before control passes to LauncherActivity, which
					// receives the user now carrying its server code.
					procesDialog.dismiss();
					
					((LauncherActivity) getActivity()).registrarDatosPersonales(result);
					

				} else {
					procesDialog.dismiss();
					Log.e(TAG, "No se ha podido registrar el usuario: cod_error: "
							+ result);
					// The failure message comes from a string resource, and the toast is pinned to
					// the top so the keyboard does not hide it.
					Toast toast = Toast.makeText(getActivity(), R.string.mensaje_error_conexion, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
	
			}
	
		}.execute();
	
	}
    
    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
		openKeyboard();	
		
    }
    
    /**
     * Reads all five fields, but only nombres, the paternal surname and the phone must be
     * non-empty. The maternal surname and document may go out as empty strings. For example, a
     * filled name with an empty paternal surname shows the toast and sends no request.
     */
    public void registrar(View view) {
    	String nombres = nombre_txt.getText().toString();
		String apellido_p = apellido_paterno_txt.getText().toString();
		String apellido_m = apellido_materno_txt.getText().toString();
		String numero = numero_telefonico_txt.getText().toString();
		String docide = docide_txt.getText().toString();
		
			//Validando que no esten vacios
		if(nombres.isEmpty() || apellido_p.isEmpty() || numero.isEmpty()) {
			Toast t = Toast.makeText(getActivity(), "Debe rellenar los campos", Toast.LENGTH_LONG);
			t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			t.show();
			return;
		}
		Persona persona = new Persona();
		persona.setNo_apepat(apellido_p);
		persona.setNo_apemat(apellido_m);
		persona.setNo_nombre(nombres);
		persona.setNu_telefo(numero);
		persona.setCo_docide(docide);
		persona.setSexo(this.sexo);
		// Changes the Usuario taken from the arguments; a null user here throws, so the fragment
		// must be created with a "usuario" argument.
		this.user.setPersona(persona);
		registrarUsuario(this.user, Md5.toMd5(this.password));
	}

	public void openKeyboard() {
		try {
			Log.i(TAG, "openKeyboard - " + getActivity());
			//Solo si el fragmento se esta mostrando. Sino entonces no tiene sentido abrir el teclado.
			if (((LauncherActivity)getActivity()).isLastPagerItem()) {
				Log.i(TAG, "Se abrira el teclado");
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(nombre_txt, 0);
					nombre_txt.requestFocus();		
			} 
			}
			catch (Exception ex) {
				Log.e(TAG, "Error: " + ex);
				ex.printStackTrace();
			}

	}
    /**
     * Hides the keyboard using the window token of whichever view has focus; with nothing focused
     * it does nothing.
     */
    private void cerrarTeclado() {
    	Log.i(TAG, "Actual focus: " + getActivity().getCurrentFocus());
    	
		View af = getActivity().getCurrentFocus();
		if (af != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(af.getWindowToken(), 0);
		}
	}
	
    
}
