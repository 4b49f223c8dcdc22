// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker on a
// GoogleMap, kept in the map's list of markers until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> marcadores;
	private LatLng posicion;
	private BitmapDescriptor icono;
	private final String snippet;

	/** Made by GoogleMap.addMarker, which adds it to marcadores, the map's list. */
	public Marker(MarkerOptions opciones, List<Marker> marcadores) {
		this.marcadores = marcadores;
		posicion = opciones.posicion;
		icono = opciones.icono;
		snippet = opciones.snippet;
	}

	public LatLng getPosition() {
		return posicion;
	}

	public void setPosition(LatLng latlng) {
		posicion = latlng;
	}

	public void setIcon(BitmapDescriptor icon) {
		icono = icon;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Takes the marker off its map; removing it twice does nothing. */
	public void remove() {
		marcadores.remove(this);
	}
}
