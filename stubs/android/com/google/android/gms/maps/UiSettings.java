// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: the map's on-screen
// controls. The stand-in's view has only the my-location button.
package com.google.android.gms.maps;

public final class UiSettings {

	private final GoogleMap mapa;
	boolean botonUbicacion = true;

	UiSettings(GoogleMap mapa) {
		this.mapa = mapa;
	}

	/** The button shows while this and GoogleMap.setMyLocationEnabled are both on. */
	public void setMyLocationButtonEnabled(boolean enabled) {
		botonUbicacion = enabled;
		mapa.actualizarBoton();
	}

	/** The stand-in's view has no pinch zoom, so there is nothing to switch. */
	public void setZoomGesturesEnabled(boolean enabled) {
	}

	/** The stand-in's view has no zoom buttons, so there is nothing to switch. */
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
