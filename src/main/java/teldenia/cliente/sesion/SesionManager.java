/*
 * Keeps the client session in memory: a Sesion object, a state that goes from new to anonymous to
 * authenticated, a shared HttpClient, cached favourite addresses and directory entries, and a
 * notice count. iniciarSesionAnonima must run first because only it creates the Sesion that
 * iniciarSesionAutenticada and registrarNumero write into. desloguear drops the Sesion and returns
 * the state to new. Two static helpers save and load a single string in the app's private file
 * "crd.data" with Java object serialization, apart from any instance state.
 */
package teldenia.cliente.sesion;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;

import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;
import teldenia.cliente.util.Sesion;
import teldenia.cliente.util.Usuario;

public class SesionManager {

	public static final int ESTADO_NUEVA = 0;
	public static final int ESTADO_ANONIMA = 1;
	public static final int ESTADO_AUTENTICADA = 2;
	
	private Sesion sesion;
	private int estado = ESTADO_NUEVA;
	private HttpClient http_client;
	private List<DireccionFavorita> l_direcciones_favoritas = new ArrayList<DireccionFavorita>();
	private List<Directorio> l_directorio = new ArrayList<Directorio>();
	/**
	 * Null means no count is known yet, which is different from a count of zero.
	 */
	private Integer numero_avisos = null;
	
	public Sesion getSesion() {
		return sesion;
	}

	/**
	 * Replaces any earlier Sesion with a fresh one that carries only the session code.
	 */
	public void iniciarSesionAnonima(int co_sesion) {
		sesion = new Sesion();
		sesion.setCo_sesion(co_sesion);
		estado = ESTADO_ANONIMA;
	}

	/**
	 * Precondition: iniciarSesionAnonima has run, otherwise sesion is null and this throws
	 * NullPointerException; the session code from the anonymous step is kept and the user is
	 * attached to it.
	 */
	public void iniciarSesionAutenticada(Usuario user,Context context) {
		sesion.setUsuario(user);
		estado = ESTADO_AUTENTICADA;
	}
	
	/**
	 * Needs an authenticated session whose user has a Persona; the number is written into that
	 * in-memory object only, nothing is sent or saved.
	 */
	public void registrarNumero(String telefono) {
		sesion.getUsuario().getPersona().setNu_telefo(telefono);
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int nueva) {
		this.estado =nueva;
	}

	public HttpClient getHttp_client() {
		return http_client;
	}

	public void setHttp_client(HttpClient http_client) {
		this.http_client = http_client;
	}

	public List<DireccionFavorita> getL_direcciones_favoritas() {
		return l_direcciones_favoritas;
	}

	public void setL_direcciones_favoritas(
			List<DireccionFavorita> l_direcciones_favoritas) {
		this.l_direcciones_favoritas = l_direcciones_favoritas;
	}

	public List<Directorio> getL_directorio() {
		return l_directorio;
	}

	public void setL_directorio(List<Directorio> l_directorio) {
		this.l_directorio = l_directorio;
	}

	/**
	 * Linear search that returns the first favourite with a matching code, or null when none
	 * matches or the list is empty.
	 */
	public DireccionFavorita getDireccionFavorita(int co_dirfav) {
		DireccionFavorita df = null;
		for (DireccionFavorita direccionFavorita : l_direcciones_favoritas) {
			if(direccionFavorita.getCodigo() == co_dirfav){
				df = direccionFavorita;
				break;
			}
		}
		return df;
	}

	public Integer getNumero_avisos() {
		return numero_avisos;
	}

	public void setNumero_avisos(Integer numero_avisos) {
		this.numero_avisos = numero_avisos;
	}

	/**
	 * Same lookup as getDireccionFavorita, over the directory list; null when nothing matches.
	 */
	public Directorio getDirectorio(int codigo) {
		Directorio dir = null;
		for (Directorio directorio : l_directorio) {
			if(directorio.getCodigo() == codigo){
				dir = directorio;
				break;
			}
		}
		return dir;
	}

	/**
	 * Resets only the session and its state; the favourite and directory lists, the HttpClient and
	 * the notice count keep their values.
	 */
	public void desloguear(Context context) {
		sesion = null;
		estado = ESTADO_NUEVA;
	}
	
	/**
	 * Overwrites crd.data with the string as a serialized object, and MODE_PRIVATE limits the file
	 * to this app. Errors are logged and not thrown, so a caller cannot tell whether the write
	 * succeeded.
	 */
	public static void guardarCrd(Context context,String crd){
		Log.i("guardarCrd", "Escribiendo crd ... ("+context+")");
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = context.openFileOutput("crd.data", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(crd);
			fos.close();
			Log.i("guardarCrd", "Se escribio");
		} catch (Exception e) {
			Log.e("guardarCrd", "NO se escribio: "+e);
			try {
				if(out != null) out.close();
				if(fos != null) fos.close();
			} catch (Exception e2) {
				Log.e("guardarCrd", "No se pudo cerrar el stream");
			}
		}
	}
	
	/**
	 * Returns the string read back from crd.data, or null when the file is missing or unreadable,
	 * or when it holds something other than a String, since the failed cast is caught with the
	 * rest.
	 */
	public static String obtenerCrd(Context contexto){
		Log.i("obtenerCrd", "obteniendo crd ...");
		String crd = null;
		FileInputStream fos = null;
		ObjectInputStream ois = null;
		try {
			fos = contexto.openFileInput("crd.data");
			ois = new ObjectInputStream(fos);
			crd = (String) ois.readObject();
			ois.close();
			Log.i("obtenerCrd", "se obtuvo");
		} catch (Exception e) {
			Log.e("obtenerCrd", "NO se pudo obtener: "+e);
			try {
				if(ois != null) ois.close();
				if(fos != null) fos.close();
			} catch (Exception e2) {
				Log.e("obtenerCrd", "No se pudo cerrar el stream");
			}
		}
		Log.i("obtenerCrd", "se retornara el crd");
		return crd;
	}

}
