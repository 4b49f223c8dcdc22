/*
 * Activity that closes itself as soon as it is created.
 */
package teldenia.cliente;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		finish();
	}
}
