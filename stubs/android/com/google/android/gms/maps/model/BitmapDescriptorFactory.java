// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory:
// wraps a bitmap as a marker image; it needs no map and no initialisation.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
