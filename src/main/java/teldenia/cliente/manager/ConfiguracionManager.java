package teldenia.cliente.manager;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import teldenia.cliente.util.Configuracion;

/**
 * Guarda la configuracion del cliente como objeto Java serializado en un archivo privado. Se lee
 * una sola vez; getConfig devuelve siempre la misma instancia, asi los cambios se ven en toda la
 * app antes de guardarlos.
 */
public class ConfiguracionManager {

	private static final String TAG = "ConfiguracionManager";
	private static final String FILE_CONFIGURACION = "conf.data";

	private Context ctx;
	private Configuracion config;

	public ConfiguracionManager(Context ctx) {
		this.ctx = ctx;
		Object data = obtenerData();
		if (data instanceof Configuracion) {
			config = (Configuracion) data;
		} else {
			// Nada guardado aun (o ilegible): valores por defecto
			config = new Configuracion();
		}
	}

	public Configuracion getConfig() {
		return config;
	}

	/**
	 * Retorna true si se escribio el archivo. Un null (la pantalla de configuracion se cerro sin
	 * haberla cargado) no se guarda, para que getConfig nunca devuelva null.
	 */
	public boolean guardarConfiguracion(Configuracion config) {
		if (config == null) {
			return false;
		}
		this.config = config;
		Log.i(TAG, "Escribiendo en " + FILE_CONFIGURACION + " ... ");
		FileOutputStream fos = null;
		boolean res = false;
		try {
			fos = ctx.openFileOutput(FILE_CONFIGURACION, Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(config);
			out.close();
			res = true;
		} catch (Exception e) {
			Log.e(TAG, "NO se escribio: " + e);
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e2) {
				Log.e(TAG, "No se pudo cerrar el stream");
			}
		}
		return res;
	}

	/**
	 * Retorna null si no hay archivo o no se pudo leer.
	 */
	private Object obtenerData() {
		if (!ctx.getFileStreamPath(FILE_CONFIGURACION).exists()) {
			return null;
		}
		FileInputStream fis = null;
		Object res = null;
		try {
			fis = ctx.openFileInput(FILE_CONFIGURACION);
			ObjectInputStream ois = new ObjectInputStream(fis);
			res = ois.readObject();
			ois.close();
		} catch (Exception e) {
			Log.e(TAG, "NO se pudo obtener: " + e);
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e2) {
				Log.e(TAG, "No se pudo cerrar el stream");
			}
		}
		return res;
	}
}
