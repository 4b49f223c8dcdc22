// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer: the stand-in
// maps need no initialisation, so BitmapDescriptorFactory works at once.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
