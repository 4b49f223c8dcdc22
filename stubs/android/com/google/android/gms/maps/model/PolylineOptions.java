// Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions: the points
// a Polyline is made from; every setter returns this for chaining.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> puntos = new ArrayList<LatLng>();

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng punto : points)
			puntos.add(punto);
		return this;
	}

	/** The stand-in draws no lines, so the width is not kept. */
	public PolylineOptions width(float width) {
		return this;
	}

	/** The stand-in draws no lines, so the colour is not kept. */
	public PolylineOptions color(int color) {
		return this;
	}
}
