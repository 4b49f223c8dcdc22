package teldenia.cliente.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.LocationManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;

import teldenia.cliente.ApplicationPT;

/**
 * Funciones de ayuda usadas por varias pantallas.
 */
public class Util {

	private static final String TAG = "Util";

	/**
	 * Convierte dp a pixeles con la densidad de la pantalla.
	 */
	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Guarda la imagen que bajo ImageWS (un HttpEntity) en IMAGE_DIRECTORY_PATH/<id>.png, de donde
	 * la lee BitMapRepository.obtenerBitMapByIdArcadj. Retorna true si se escribio.
	 */
	public static boolean guardarImagen(ResponseWS res, int id) {
		boolean ok = false;
		File f = new File(ApplicationPT.IMAGE_DIRECTORY_PATH + File.separator + id + ".png");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			((HttpEntity) res.getResponse()).writeTo(fos);
			fos.close();
			ok = true;
		} catch (Exception ex) {
			Log.e(TAG, "No se pudo guardar la imagen " + id + ": " + ex);
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e2) {
				Log.e(TAG, "No se pudo cerrar el stream");
			}
			// Un archivo a medias se tomaria como imagen ya bajada
			f.delete();
		}
		return ok;
	}

	/**
	 * Guarda el icono de Foursquare en el repositorio de bitmaps, de donde lo leen las listas con
	 * obtenerBitMapByIdFoursquare.
	 */
	public static boolean guardarImagenFoursquare(Bitmap bm, String id) {
		((ApplicationPT) ApplicationPT.getContext()).getBitmap_repository().addBitMapFoursquare(id, bm);
		return true;
	}

	/**
	 * Recorta el centro de la imagen en un circulo. Retorna null si no hay imagen.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int lado = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int x = (bitmap.getWidth() - lado) / 2;
		int y = (bitmap.getHeight() - lado) / 2;
		Bitmap output = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(lado / 2f, lado / 2f, lado / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(x, y, x + lado, y + lado), new Rect(0, 0, lado, lado), paint);
		return output;
	}

	public static boolean isGpsConnected(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void closeKeyboard(Activity activity, EditText text) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}

	/**
	 * Da el foco al campo y muestra el teclado 200 ms despues, porque pedirlo junto con el foco
	 * puede ser ignorado.
	 */
	public static void openKeyboard(final Activity activity, final EditText text) {
		text.requestFocus();
		text.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(text, 0);
			}
		}, 200);
	}

	/**
	 * El password debe tener al menos 6 caracteres.
	 */
	public static boolean validarPassword(String password) {
		return password.length() >= 6;
	}
}
