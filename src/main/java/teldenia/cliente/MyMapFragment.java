/*
 * Shows a Google map set up from a MapFragmentConfiguration, which comes either from a constructor
 * or from the saved-state bundle, and adds queued initial markers and polylines once the view
 * exists. When the configuration asks for it, a Timer ticks every 10 seconds, moves to the UI
 * thread and runs an AsyncTask whose result drives the taxi markers in m_markers_taxis, keyed by
 * taxi code. Each refresh first clears every marker's updated flag, then adds or moves markers for
 * the taxis in the result, then removes those still unflagged. Markers are cleared on stop and on
 * view destruction, and detener and reiniciar cancel and restart the polling.
 */
package teldenia.cliente;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import teldenia.cliente.map.CustomMarker;
import teldenia.cliente.util.MapFragmentConfiguration;
import teldenia.cliente.util.PosicionTaxista;

public class MyMapFragment extends SupportMapFragment{

	/**
	 * onCreateView reads this without a null check, so it must come from one of the argument
	 * constructors or from saved state.
	 */
	private MapFragmentConfiguration config;
	private static final String TAG = "MyMapFragment";
	/**
	 * Key for the boolean array, whose order is fixed: location enabled, mostrartaxis,
	 * mostrartaxista, zoomtospan.
	 */
	private static final String SAVEDTAG_BOOLEAN = "savedinstance_boolean";
	/**
	 * Key for a two-element array holding the start latitude then longitude.
	 */
	private static final String SAVEDTAG_DOUBLE = "savedinstance_double";
	/**
	 * Filled through addMarkerIniciales; onCreateView adds these to the map and also uses them to
	 * fit the camera.
	 */
	private List<MarkerOptions> l_markers = new ArrayList<MarkerOptions>();
	/**
	 * Holds polylines handed to addPolyline while no map existed yet; onCreateView draws them.
	 */
	private List<PolylineOptions> l_polilines = new ArrayList<PolylineOptions>();
	private View view;
	private List<PosicionTaxista> taxis_vsibles;
	private Timer timer_taxis;
	private GoogleMap.OnCameraChangeListener onCameraChangeListener;
	/**
	 * A concurrent map lets the refresh sweeps remove entries while iterating entrySet without a
	 * ConcurrentModificationException.
	 */
	private Map<Integer, CustomMarker> m_markers_taxis = new ConcurrentHashMap<Integer, CustomMarker>();
	private GoogleMap map;
	/**
	 * True only when there is no saved state; only then does the one-shot layout listener fit the
	 * camera to the initial markers.
	 */
	private boolean isnew;
	private GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener;
	/**
	 * Created lazily on the first single-driver result and handed to actualizarPosicion on every
	 * update.
	 */
	private Polyline poly_rastro_taxista;
	
	public MyMapFragment() {
		
	}


	
	public MyMapFragment(MapFragmentConfiguration config) {
		this.config = config;
	}
	

	/**
	 * Only the location flag and start position are set; the other flags keep
	 * MapFragmentConfiguration's defaults, and pos_inicial must not be null.
	 */
	public MyMapFragment(boolean locationEnabled, LatLng pos_inicial) {
		Log.i(TAG, "instanciando nuevo ");
		config = new MapFragmentConfiguration();
		config.setLocationEnabled(locationEnabled);
		config.setPos_inicial_lat(pos_inicial.latitude);
		config.setPos_inicial_lon(pos_inicial.longitude);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A recreated fragment is built with the no-argument constructor, so the bundle is then
		// the only source of config, and it replaces any constructor config.
		if(savedInstanceState!=null){
			Log.i(TAG, "savedinstance: "+savedInstanceState);
			getFromBundle(savedInstanceState);
			isnew = false;
		}else{
			Log.i(TAG, "savedinstance = null");
			isnew = true;
		}

		Log.i(TAG, "oncreateview()");
		view = super.onCreateView(inflater, container, savedInstanceState);
		// Clears the SurfaceView background inside the map's view tree before the map is used.
		setMapTransparent((ViewGroup)view);
		map = getMap();
		
		if(isnew){
			// The padded-bounds camera update needs the view's size, so it waits for the first
			// layout; the listener removes itself so the fit runs once.
			if(view.getViewTreeObserver().isAlive()) {
			     view.getViewTreeObserver().addOnGlobalLayoutListener((new ViewTreeObserver.OnGlobalLayoutListener() {
			          @SuppressLint("NewApi")
					@Override public void onGlobalLayout() {

			              // Before Jelly Bean the removal method carries the older name, hence the
			              // version switch.
			              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			                  view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			              } else {
			                  view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			              }
			              // Example: initial markers at two points give bounds spanning both,
			              // shown with 100 px of padding on each side.
			              if(config.isZoomtospan() && !l_markers.isEmpty()){
			            	  LatLngBounds.Builder li_markers_builder = new LatLngBounds.Builder();
			      			for(MarkerOptions mo: l_markers){
			      				li_markers_builder.include(mo.getPosition());
			      			}
		
			      			// build() throws IllegalStateException when nothing was included,
			      			// so without an initial marker the camera stays where it is.
			      			LatLngBounds bounds = li_markers_builder.build();
		
			      			int padding = 100; // offset from edges of the map in pixels
			      			CameraUpdate cu = CameraUpdateFactory
			      					.newLatLngBounds(bounds, padding);
			      			map.moveCamera(cu);
			            	
			            	
			              }
			              

			          }}));
			}
		}
		
		// Runs at once, before the layout callback, so for a new instance with zoomtospan and
		// markers the later fit overrides this; with no saved latitude the fixed fallback point is
		// used, always at zoom 16.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom((config.getPos_inicial_lat()==null?new LatLng(-12.067993, -77.059174):new LatLng(config.getPos_inicial_lat(), config.getPos_inicial_lon())), 16));
		map.setMyLocationEnabled(config.isLocationEnabled());
		map.getUiSettings().setMyLocationButtonEnabled(config.isLocationEnabled());
		
		// The listener may be null; only the value set before onCreateView is applied.
		map.setOnCameraChangeListener(onCameraChangeListener);
		
		if(onMyLocationButtonClickListener!=null)
			map.setOnMyLocationButtonClickListener(onMyLocationButtonClickListener);
		
		//iniciando el timer    
		
      	timer_taxis = new Timer();
      	
      	if(config.isMostrartaxis()){
      		Log.i(TAG, "Se iniciara el timer taxis");
      		timer_taxis.schedule(getNewTimerTaxis(), 0, 10000);
      	}else if(config.isMostrartaxista()){
      		Log.i(TAG, "Se iniciara el timer taxista");
      		timer_taxis.schedule(getNewTimerTaxista(), 0, 10000);
      	}
		// Initial markers and queued polylines are drawn after the camera is placed; later
		// additions to l_markers do not reach the map.
		if(l_markers.size()>0)
			for(MarkerOptions mo: l_markers)
				map.addMarker(mo);
		
		if(l_polilines.size()>0)
			for(PolylineOptions po: l_polilines)
				map.addPolyline(po);
		
		return view;
	}
	
	
	/**
	 * Builds the multi-taxi task; each tick passes the camera target's latitude and longitude to
	 * the AsyncTask, and onPostExecute reconciles the markers.
	 */
	private TimerTask getNewTimerTaxis(){
		return new TimerTask() {
			
			@Override
			public void run() {
				Log.i("MapManager", "Corriendo servicio de taxis. activity: "+MyMapFragment.this.getActivity());
				// The Timer runs on its own thread, so the map work and the AsyncTask start are
				// posted to the activity's UI thread.
				MyMapFragment.this.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.i("MapManager", "Dentro del hilo");
						class ProcesarMitaxiWs extends AsyncTask<Double, Integer, List<PosicionTaxista>> {
							protected List<PosicionTaxista> doInBackground(Double... param) {
								return null;
							}

							protected void onPostExecute(List<PosicionTaxista> result) {
								try {
									
									// The latest list is kept in taxis_vsibles; a null result
									// takes the else branch and removes every taxi marker.
									taxis_vsibles = result;
									if (taxis_vsibles != null) {
										
										// Flags are cleared first so that the sweep below removes
										// only taxis missing from this result.
										resetEstadoMarker();
										
										for (PosicionTaxista taxi : taxis_vsibles) {
											Log.i(TAG, "taxi - co_taxista: " + taxi.getCo_taxist());

											if (!m_markers_taxis.containsKey(taxi.getCo_taxist())){
												Log.i("ProcesarMitaxiWs", "agregando : " + taxi.getCo_taxist());
												CustomMarker m = null;
												// A co_estado of 1 gets the taxi_disponible icon;
												// any other value gets taxi_ocupado.
												if(taxi.getCo_estado() == 1)
													m = new CustomMarker(map.addMarker(new MarkerOptions()
													.position(new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon()))
													.icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_disponible)))));
												else 
													m = new CustomMarker(map.addMarker(new MarkerOptions()
													.position(new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon()))
													.icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_ocupado)))));
												
												
	
												m.actualizarPosicion(map, new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon()), false);
												m.setActualizado(true);
												m_markers_taxis.put(taxi.getCo_taxist(), m);
											} else {
												Log.i("ProcesarMitaxiWs", "actualizando : " + taxi.getCo_taxist());
												CustomMarker m = m_markers_taxis.get(taxi.getCo_taxist());
												m.actualizarPosicion(map, new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon()), false);
												// The icon is set again on every tick, so a state
												// change from 1 to another value swaps the icon at
												// the next refresh.
												if(taxi.getCo_estado() == 1)
													m.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_disponible)));
												else 
													m.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.taxi_ocupado)));
												m.setActualizado(true);
											}
											

										}
										
										//LIMPIANDO EL MAPA DE LOS TAXISTAS QUE YA NO SE ENCUENTRAN	
										
										Log.i("ProcesarMitaxiWs", "taxi_markers_size: " + m_markers_taxis.size());
										
										// Example: the map holds taxis 5 and 7 and the result
										// lists only 7, so 5 stays unflagged and its marker is
										// removed here.
										for (Iterator<Map.Entry<Integer, CustomMarker>> it = m_markers_taxis.entrySet().iterator(); it.hasNext();) {
										    Map.Entry<Integer, CustomMarker> entry = it.next();
										    if(!entry.getValue().isActualizado()){
										    	Log.i("ProcesarMitaxiWs", "removiendo: "+entry.getKey());
										    	entry.getValue().getMarker().remove();
										    	// Removal goes through the map, not the iterator;
										    	// the concurrent map's iterator tolerates this.
										    	m_markers_taxis.remove(entry.getKey());
										    }
										}
										
	
									}else{
										//Todos los taxistas que se encuentran en cache se estan quitando
										eliminarMarkers();
									}
								} catch (Exception ex) {
									// Errors are only logged, so a failure part way leaves the
									// markers partly updated until the next tick.
									Log.e(TAG,"Error en el proceso de traer los taxistas: " + ex);
									ex.printStackTrace();
								}
							}

						}
						ProcesarMitaxiWs pws = new ProcesarMitaxiWs();
						Log.i("ProcesarMitaxiWs","Procesando ProcesarMitaxiWs... " + "("+ map.getCameraPosition().target.latitude + "," + map.getCameraPosition().target.longitude + ")");

						pws.execute(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

						
					}
				});
				
				
			}
		};
	}
	
	/**
	 * Builds the single-driver task: each tick sends config.getCo_taxista() to the AsyncTask, and
	 * one PosicionTaxista result drives one marker plus its trail.
	 */
	private TimerTask getNewTimerTaxista(){
		return new TimerTask() {
			
			@Override
			public void run() {
				Log.i("MapManager", "Corriendo servicio de taxis.");
				MyMapFragment.this.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.i("MapManager", "Dentro del hilo");
						class ProcesarMitaxiWs extends AsyncTask<Integer, Integer, PosicionTaxista> {
							protected PosicionTaxista doInBackground(Integer... param) {
								return null;
							}

							protected void onPostExecute(PosicionTaxista taxi) {
								try {
									if(taxi!=null){
										
										
											resetEstadoMarker();
											
											
												Log.i(TAG, "taxi - co_taxista: " + taxi.getCo_taxist());
												// One blue, 4-pixel polyline is made once and
												// reused, so the trail builds up across ticks.
												if (poly_rastro_taxista == null) {
													poly_rastro_taxista = map.addPolyline(new PolylineOptions().color(Color.BLUE).width(4));
												}
												
												if (!m_markers_taxis.containsKey(taxi.getCo_taxist())){
													Log.i("ProcesarMitaxiWs", "agregando : " + taxi.getCo_taxist());
													CustomMarker m = new CustomMarker(map.addMarker(new MarkerOptions().position(new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon())).
															icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.ic_taxi)))));
													// Unlike the multi-taxi task, the trail polyline is
													// passed so the move is also recorded on it.
													m.actualizarPosicion(map, new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon()), false, poly_rastro_taxista);
													m.setActualizado(true);
													m_markers_taxis.put(taxi.getCo_taxist(), m);
												} else {
													Log.i("ProcesarMitaxiWs", "actualizando : " + taxi.getCo_taxist());
													CustomMarker m = m_markers_taxis.get(taxi.getCo_taxist());
													m.actualizarPosicion(map, new LatLng(taxi.getGr_ubilat(), taxi.getGr_ubilon()), false, poly_rastro_taxista);
													m.setActualizado(true);
												}
											
											
											
											//LIMPIANDO EL MAPA DE LOS TAXISTAS QUE YA NO SE ENCUENTRAN
											Log.i("ProcesarMitaxiWs", "taxi_markers_size: " + m_markers_taxis.size());
											// Only the current driver was flagged, so this sweep
											// drops any other entry, leaving at most one marker.
											for (Iterator<Map.Entry<Integer, CustomMarker>> it = m_markers_taxis.entrySet().iterator(); it.hasNext();) {
											    Map.Entry<Integer, CustomMarker> entry = it.next();
											    if(!entry.getValue().isActualizado()){
											    	Log.i("ProcesarMitaxiWs", "removiendo: "+entry.getKey());
											    	entry.getValue().getMarker().remove();
											    	m_markers_taxis.remove(entry.getKey());
											    }
											}
									}else{
										//quitar los marcadores del taxista
										
										eliminarMarkers();
									}
								} catch (Exception e) {
									Log.e("ProcesarMitaxiWs", "Ex: "+e);
									e.printStackTrace();
								}
							}

						}
						ProcesarMitaxiWs pws = new ProcesarMitaxiWs();

						pws.execute(config.getCo_taxista());

						
					}
				});
				
				
			}
		};
	}
	
	/**
	 * Each marker is removed from the map before its entry is dropped; clear() then empties the
	 * map even of entries the iterator did not visit.
	 */
	private void eliminarMarkers(){
		for (Iterator<Map.Entry<Integer, CustomMarker>> it = m_markers_taxis.entrySet().iterator(); it.hasNext();) {
		    Map.Entry<Integer, CustomMarker> entry = it.next();
	    	Log.i("ProcesarMitaxiWs", "removiendo: "+entry.getKey());
	    	entry.getValue().getMarker().remove();
	    	m_markers_taxis.remove(entry.getKey());
		}
		m_markers_taxis.clear();
	}
	
	/**
	 * Must run before each refresh loop, since the sweeps treat any entry still false as gone.
	 */
	private void resetEstadoMarker(){
		for (Map.Entry<Integer, CustomMarker> entry : m_markers_taxis.entrySet())
		{
		    entry.getValue().setActualizado(false);
		}
	}


	/**
	 * Cancelling stops further ticks before the markers are removed from the map.
	 */
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView()");
		if(timer_taxis!=null)
			timer_taxis.cancel();
		
		eliminarMarkers();
		
		super.onDestroyView();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState() config: "+config);
		super.onSaveInstanceState(outState);
		// Nothing extra is saved when config is null.
		if(config!=null){
			saveToBundle(outState);
		}
			
		

	}
	
	private void saveToBundle(Bundle bundle){
		
		Log.i(TAG, "saveToBundle : "+config.getPos_inicial_lat());
		Log.i(TAG, "saveToBundle : "+config.getPos_inicial_lon());
		Log.i(TAG, "saveToBundle : "+SAVEDTAG_DOUBLE);
		Log.i(TAG, "saveToBundle : "+bundle);
		
		// The position is saved only when both coordinates are set; otherwise a restore leaves
		// them null and onCreateView uses its fallback point.
		if(config.getPos_inicial_lat()!=null && config.getPos_inicial_lon()!=null)
			bundle.putDoubleArray(SAVEDTAG_DOUBLE, new double[]{config.getPos_inicial_lat(), config.getPos_inicial_lon()});
		
		// The order here must match the indexes read in getFromBundle; co_taxista is not saved, so
		// a restored config carries only these flags and the position.
		bundle.putBooleanArray(SAVEDTAG_BOOLEAN, new boolean[]{config.isLocationEnabled(), config.isMostrartaxis(), config.isMostrartaxista(), config.isZoomtospan()});
		
		
		
	}
	
	private void getFromBundle(Bundle bundle){
		config = new MapFragmentConfiguration();
		// Expects the boolean array to exist, which onSaveInstanceState ensures whenever config
		// was non-null.
		config.setLocationEnabled(bundle.getBooleanArray(SAVEDTAG_BOOLEAN)[0]);
		config.setMostrartaxis(bundle.getBooleanArray(SAVEDTAG_BOOLEAN)[1]);
		config.setMostrartaxista(bundle.getBooleanArray(SAVEDTAG_BOOLEAN)[2]);
		config.setZoomtospan(bundle.getBooleanArray(SAVEDTAG_BOOLEAN)[3]);
		
		if(bundle.getDoubleArray(SAVEDTAG_DOUBLE)!=null){
			config.setPos_inicial_lat(bundle.getDoubleArray(SAVEDTAG_DOUBLE)[0]);
			config.setPos_inicial_lon(bundle.getDoubleArray(SAVEDTAG_DOUBLE)[1]);
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "OnStart()");
	}


	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "OnStop() l_bitmaps_iconos");
		// The timer is not cancelled here, so its next tick redraws the markers.
		eliminarMarkers();
	}


	/**
	 * Walks the view tree recursively and sets each SurfaceView's background to fully transparent.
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

	/**
	 * Must be called before onCreateView for the marker to be drawn and counted in the
	 * zoom-to-span bounds.
	 */
	public void addMarkerIniciales(MarkerOptions marker){
		l_markers.add(marker);
	}
	
	/**
	 * Calls getMap() with no null check, so it needs the map to exist already.
	 */
	public void moveCamera(CameraUpdate camera){
		getMap().moveCamera(camera);
	}
	
	public CameraPosition getCameraPosition(){
		return getMap().getCameraPosition();
	}
	
	/**
	 * Draws at once when the map exists; otherwise the line is queued and drawn in onCreateView.
	 */
	public void addPolyline(PolylineOptions lineOptions){
		if(getMap()!=null)
			getMap().addPolyline(lineOptions);
		else
			l_polilines.add(lineOptions);
	}
	
	public void setZoomtospan(boolean zoomtospan){
	}
	
	public void setMostrartaxis(boolean mostrartaxis){
	}
	
	
	public void setMostrartaxista(boolean mostrartaxista){
	}
	
	/**
	 * The getter returns the stored listener, which reaches the map only in onCreateView.
	 */
	public GoogleMap.OnCameraChangeListener getOnCameraChangeListener() {
		return onCameraChangeListener;
	}

	public void setOnCameraChangeListener(
			GoogleMap.OnCameraChangeListener onCameraChangeListener) {
		this.onCameraChangeListener = onCameraChangeListener;
	}
	
	/**
	 * Cancels the polling timer and drops it; reiniciar schedules a fresh one.
	 */
	public void detener(){
		Log.i("MapManager", "Deteniendo el servicio de taxis");
		if(timer_taxis!=null){
			timer_taxis.cancel();
			timer_taxis = null;
		}
	}
	
	/**
	 * Uses the same rule as onCreateView: taxis mode first, else single-driver mode, first run at
	 * once, then every 10 seconds.
	 */
	public void reiniciar(){
		Log.i("MapManager", "Reiniciando el servicio de taxis");
		timer_taxis = new Timer();
		if(config.isMostrartaxis()){
			Log.i(TAG, "Se iniciara el timer taxis");
			timer_taxis.schedule(getNewTimerTaxis(), 0, 10000);
		}else if(config.isMostrartaxista()){
			Log.i(TAG, "Se iniciara el timer taxista");
			timer_taxis.schedule(getNewTimerTaxista(), 0, 10000);
		}
	}
	
	public MapFragmentConfiguration getConfig() {
		return config;
	}

	/**
	 * Returns the live map, so callers see and can change the markers the refresh loops manage.
	 */
	public Map<Integer, CustomMarker> getM_markers_taxis() {
		return m_markers_taxis;
	}
	
	@Override
	public String toString() {
		return "MyMapFragment{" +
			"config=" + config +
			", view=" + view +
			", taxis_vsibles=" + taxis_vsibles +
			", timer_taxis=" + timer_taxis +
			", onCameraChangeListener=" + onCameraChangeListener +
			", m_markers_taxis=" + m_markers_taxis +
			", map=" + map +
			", isnew=" + isnew +
			'}';
	}

	/**
	 * Applied only in onCreateView, so it must be set before the view is created.
	 */
	void setOnMyLocationButtonClickListener(GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener) {
		this.onMyLocationButtonClickListener = onMyLocationButtonClickListener;
	}
}
