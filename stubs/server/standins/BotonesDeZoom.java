package standins;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The device's zoom buttons for osmdroid's MapView: Robolectric's own shadow builds a controller
 * without buttons, on which MapView's every zoom change throws; here there are no buttons to
 * enable.
 */
@Implements(ZoomButtonsController.class)
public class BotonesDeZoom extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
