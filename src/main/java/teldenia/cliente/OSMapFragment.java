package teldenia.cliente;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.views.MapView;

import teldenia.cliente.util.TouchableWrapper;

/**
 * Mapa de OpenStreetMap (osmdroid) envuelto en un TouchableWrapper, como MapFragment con el mapa
 * de Google; la actividad que lo contiene debe implementar TouchableWrapper.MapTouchInterface.
 */
public class OSMapFragment extends Fragment {

	private static final String TAG = "OSMapFragment";
	private static final int TILE_SIZE_PIXELS = 256;
	public TouchableWrapper mTouchView;
	private MapView mMapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "oncreateview()");
		mMapView = new MapView(getActivity(), TILE_SIZE_PIXELS);
		mMapView.setMultiTouchControls(true);
		mMapView.getController().setZoom((int) Float.parseFloat(getResources().getString(R.string.zoom_inicio)));

		mTouchView = new TouchableWrapper(getActivity());
		mTouchView.addView(mMapView);

		return mTouchView;
	}

	public MapView getmMapView() {
		return mMapView;
	}
}
