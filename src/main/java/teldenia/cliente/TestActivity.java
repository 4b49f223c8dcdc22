/*
 * Shows a test screen with the map from OSMapFragment, one marker at a fixed point, and the view
 * centred on the start coordinates taken from string resources. The lifecycle callbacks and
 * options menu only log their calls.
 */
package teldenia.cliente;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import teldenia.cliente.util.TouchableWrapper;

public class TestActivity extends ActionBarActivity implements TouchableWrapper.MapTouchInterface{
	private static final String TAG = "TestActivity";
	private MapView map;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle); 
		Log.i(TAG, "oncreate()");  

		setContentView(R.layout.test);

		// The fragment in R.layout.test must be an OSMapFragment, or this cast throws; its map
		// view receives the marker overlay.
		map = ((OSMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_start_map_layout)).getmMapView();
		
		OverlayItem marker = new OverlayItem("Test", null, new GeoPoint(-12.0644707,-77.0374256));
		marker.setMarker(getResources().getDrawable(R.drawable.marker_default));
		
		ArrayList<OverlayItem> list = new ArrayList<OverlayItem>();
		list.add(marker);
		
		// Both handlers return true, so a tap or long press on the marker is consumed and does
		// nothing else.
		ItemizedIconOverlay overyLay = new ItemizedIconOverlay<OverlayItem>(this, list, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				return true;
			}
			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return true;
			}
		});
		
		map.getOverlays().add(overyLay);
		
		// Centring is posted to the main thread 200 ms later; both resource strings must parse as
		// doubles or parseDouble throws inside the runnable.
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			@Override
			public void run() {
				map.getController().setCenter(new GeoPoint(Double.parseDouble(getResources().getString(R.string.latitud_inicio)),Double.parseDouble(getResources().getString(R.string.longitud_inicio))));
			}
		}, 200);
	} 
	@Override
	public void onMapTouch(MotionEvent ev) {
		
	}
	@Override  
	public void onStart() {   
		super.onStart();   
		Log.i(TAG, "OnStar()");
	}
	
	@Override  
	public void onPause() {   
		super.onPause();  
		Log.i(TAG, "OnPause()");
	}  
	
	@Override  
	public void onResume() {   
		super.onResume();  
		Log.i(TAG, "OnResume()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onstop: ");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "OnRestart()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}
}
