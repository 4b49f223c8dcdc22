// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move made
// by CameraUpdateFactory and carried out by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** New target, or null to keep it. */
	final LatLng objetivo;
	/** New zoom, or NaN to keep it. */
	final float zoom;
	/** Added to the zoom. */
	final float cambioZoom;
	/** Bounds to fit, or null. */
	final LatLngBounds limites;
	/** Pixels kept clear around the fitted bounds. */
	final int relleno;

	CameraUpdate(LatLng objetivo, float zoom, float cambioZoom, LatLngBounds limites, int relleno) {
		this.objetivo = objetivo;
		this.zoom = zoom;
		this.cambioZoom = cambioZoom;
		this.limites = limites;
		this.relleno = relleno;
	}
}
