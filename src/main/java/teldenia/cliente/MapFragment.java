/*
 * Map fragment that wraps the SupportMapFragment view in a TouchableWrapper and gives its
 * SurfaceViews a transparent background. It then moves the camera to a start point and zoom read
 * from string resources.
 */
package teldenia.cliente;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import teldenia.cliente.util.TouchableWrapper;

public class MapFragment extends SupportMapFragment{

    private static final String TAG = "CustomMapFragment";
    public TouchableWrapper mTouchView;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "oncreateview()");
        view = super.onCreateView(inflater, container, savedInstanceState);

        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(view);

        setMapTransparent((ViewGroup) view);
        // The start latitude, longitude and zoom are string resources parsed as numbers, so each
        // must be a plain decimal or parsing throws NumberFormatException.
        double latitude = Double.parseDouble( getResources().getString(R.string.latitud_inicio));
        double longitude = Double.parseDouble( getResources().getString(R.string.longitud_inicio));
        LatLng inicio = new LatLng(latitude, longitude);
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(inicio, Float.parseFloat(getResources().getString(R.string.zoom_inicio))));

        // The wrapper is returned, not the map view, so it is what gets attached to the container.
        return mTouchView;
    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        Log.i(TAG, "OnStart()");
        super.onStart();


    }

    @Override
    public void onStop()
    {
        Log.i(TAG, "OnStop()");
        super.onStop();

    }

    /**
     * Walks nested groups depth first and gives every SurfaceView a background with alpha zero,
     * which makes it fully transparent.
     */
    private void setMapTransparent(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(0x00000000);
            }
        }
    }
}
