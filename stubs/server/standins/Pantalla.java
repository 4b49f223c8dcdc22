package standins;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device under Robolectric: opens the app as Android's launcher would, lets
 * time pass on the main looper while the app's background threads talk to the stand-in servers,
 * follows the screens that the app starts, reads a screen's texts and draws it into a PNG.
 */
public class Pantalla {

	/** Opens the activity that the manifest gives as MAIN/LAUNCHER. */
	public static Activity abrirLauncher() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> res = app.getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(app, res.get(0).activityInfo.name);
		return abrir(main);
	}

	/** Opens the screen that an intent names, through its whole start (create, start, resume). */
	@SuppressWarnings("unchecked")
	public static Activity abrir(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** Lets ms pass, on the main looper's clock and in real time for the background threads. */
	public static void esperar(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Waits up to ms for the app to start another screen, and opens it; null if none comes. */
	public static Activity siguiente(long ms) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		for (long t = 0; t <= ms; t += 100) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return abrir(intent);
			}
			esperar(100);
		}
		return null;
	}

	/** The texts that the screen shows, one a line. */
	public static String textos(Activity activity) {
		StringBuilder sb = new StringBuilder();
		textos(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void textos(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				textos(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Draws the screen into a PNG file (needs @GraphicsMode(NATIVE)). */
	public static void foto(Activity activity, File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int w = decor.getRootView().getWidth() > 0 ? decor.getWidth() : 480;
		int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
