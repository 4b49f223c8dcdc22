// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment of the old
// maps API (with getMap(), on the support library's Fragment). Its view is the GoogleMap stand-in's
// plain view; the map is made with the first view and kept for the fragment's life.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mapa;

	/** Returns a new parentless ViewGroup, after which getMap() is not null. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mapa == null)
			mapa = new GoogleMap();
		return mapa.crearVista(inflater.getContext());
	}

	/** Null until the fragment's view has been made, then always the same map. */
	public GoogleMap getMap() {
		return mapa;
	}
}
