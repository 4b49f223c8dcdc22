// Stand-in for Google Play services' com.google.android.gms.maps.Projection: turns map points
// into view pixels and back, by a plain linear mapping around the camera target (the centre of
// the padded view) at the camera's zoom. Like the real one, it is a snapshot of the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final LatLng objetivo;
	/** Pixels per degree. */
	private final double escala;
	private final float centroX;
	private final float centroY;
	private final int ancho;
	private final int alto;

	Projection(LatLng objetivo, double escala, float centroX, float centroY, int ancho, int alto) {
		this.objetivo = objetivo;
		this.escala = escala;
		this.centroX = centroX;
		this.centroY = centroY;
		this.ancho = ancho;
		this.alto = alto;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(centroX + (location.longitude - objetivo.longitude) * escala),
				(int) Math.round(centroY - (location.latitude - objetivo.latitude) * escala));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(objetivo.latitude - (point.y - centroY) / escala,
				objetivo.longitude + (point.x - centroX) / escala);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds.Builder()
				.include(fromScreenLocation(new Point(0, alto)))
				.include(fromScreenLocation(new Point(ancho, 0)))
				.build());
	}
}
