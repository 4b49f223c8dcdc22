// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline: a line of points
// on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private List<LatLng> puntos;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions opciones) {
		puntos = new ArrayList<LatLng>(opciones.puntos);
	}

	/** Returns a copy; setPoints is what changes the line. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(puntos);
	}

	public void setPoints(List<LatLng> points) {
		puntos = new ArrayList<LatLng>(points);
	}
}
