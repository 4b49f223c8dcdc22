// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions: the values
// a Marker is made from; every setter returns this for chaining.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng posicion;
	BitmapDescriptor icono;
	String snippet;

	public MarkerOptions position(LatLng latlng) {
		posicion = latlng;
		return this;
	}

	public LatLng getPosition() {
		return posicion;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		icono = icon;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	/** The stand-in draws no info window, so the title is not kept. */
	public MarkerOptions title(String title) {
		return this;
	}

	/** The stand-in draws no markers, so the anchor is not kept. */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}
}
