/*
 * Wraps the Google Maps support fragment so that the host activity, which must implement
 * MapFragmentListener, decides whether a map is shown at all. When the host agrees, onCreateView
 * clears the background of every SurfaceView in the map's view tree and hands the GoogleMap and
 * view to the host. After the first layout pass it runs the optional zoom-to-span callback and
 * then onMapVisible. When the host declines, no view is returned.
 */
package teldenia.cliente;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import teldenia.cliente.interfaces.IZoomToSpan;

public class CustomMapFragment extends SupportMapFragment {

	private static final String TAG = "CustomMapFragment";	
	private MapFragmentListener map_fragment_listener;
	
	private boolean visible = false;	
	private View view;	
	
	private IZoomToSpan zoom_span_listener;

	public void onMapAtach(Context context) {		
		
		try{  
			map_fragment_listener = (MapFragmentListener) context;  
		} catch(ClassCastException e) {  
				// A host activity that does not implement the listener fails here, with its own
				// name in the message.
				throw new ClassCastException(context.toString()+" must implement MapFragmentListener");  
		}  
		
	}
	
	@Override   
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
									 Bundle savedInstanceState) {	
		
		Log.i(TAG, "oncreateview()");
		
		view =  super.onCreateView(inflater, container, savedInstanceState);  		
			
		onMapAtach(getActivity());
		
		// Asked on every view creation, so the host can refuse the map each time the view is
		// rebuilt.
		if(map_fragment_listener.shouldStartMap()){		
		
			setMapTransparent((ViewGroup)view);
			
			map_fragment_listener.onMapCreated(getMap(), view);
			
			if(view.getViewTreeObserver().isAlive()){
				view.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
	
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						
						// The listener removes itself first so its body runs once; Jelly Bean
						// replaced the older removal method with removeOnGlobalLayoutListener.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						else
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						
						// The zoom listener must be set before the first layout to take part, and
						// it runs before the host is told the map is visible.
						if (zoom_span_listener != null)
							zoom_span_listener.doZoomToSpan();
						
						visible = true;
						map_fragment_listener.onMapVisible(getMap());				
					}
					
				});
			}
		}
		else{
			view = null;			
		}		
		
		return view;	   
	}
	
	@Override
	public void onDestroyView(){
		Log.i(TAG, "onDestroyView()");
		
		super.onDestroyView();
	}
	
	@Override
	public void onStart(){ 
		Log.i(TAG, "OnStart()");
		super.onStart();
	}
	
	@Override
	public void onStop(){
		Log.i(TAG, "OnStop()");		
		super.onStop();
	}
	
	/**
	 * Walks the tree depth first: nested ViewGroups are descended into, and only SurfaceView
	 * leaves get the fully transparent ARGB value 0x00000000.
	 */
	private void setMapTransparent(ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			}else if( child instanceof SurfaceView ){
				child.setBackgroundColor(0x00000000);
			}
		}
	}
	
	public void setZoom_span_listener(IZoomToSpan zoom_span_listener) {
		this.zoom_span_listener = zoom_span_listener;
	}
	
	public interface MapFragmentListener{
		
		void onMapCreated(GoogleMap gmap, View view);
		
		void onMapVisible(GoogleMap map);
		
		boolean shouldStartMap();
		
	}
	
}
