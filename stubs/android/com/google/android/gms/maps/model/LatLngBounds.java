// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds and its
// Builder: the smallest latitude/longitude box holding the points given to the builder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	private LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {

		private double sur = Double.POSITIVE_INFINITY;
		private double norte = Double.NEGATIVE_INFINITY;
		private double oeste = Double.POSITIVE_INFINITY;
		private double este = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			sur = Math.min(sur, point.latitude);
			norte = Math.max(norte, point.latitude);
			oeste = Math.min(oeste, point.longitude);
			este = Math.max(este, point.longitude);
			return this;
		}

		/** Throws IllegalStateException when no point was included. */
		public LatLngBounds build() {
			if (sur > norte)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(sur, oeste), new LatLng(norte, este));
		}
	}
}
