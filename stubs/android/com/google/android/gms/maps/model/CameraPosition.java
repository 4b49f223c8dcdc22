// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition: the point
// the map camera is centred on.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
