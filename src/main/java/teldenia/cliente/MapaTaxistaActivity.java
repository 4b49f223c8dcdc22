/*
 * Shows the map screen for a single taxi ride and follows it until it ends or is cancelled.
 * onCreate reads the ride id (and, when present, the ride as JSON) from the intent, or else
 * fetches the ride through CarreraWS. empezarMapa then fills in the driver and vehicle cards and
 * adds the map fragment. When the fragment reports that the map exists, a Timer polls the driver's
 * position every ten seconds and moves the taxi marker. cambioEstadoCarrera turns each ride state
 * code into a banner, buttons, camera framing or a jump to another activity. The ride object, the
 * last applied state, the map markers and the timer are shared fields, so the lifecycle order
 * (onCreate, onMapCreated, onStart/onStop) decides what exists at each step.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import teldenia.cliente.interfaces.IListenerAviso;
import teldenia.cliente.manager.CarreraManager;
import teldenia.cliente.map.CustomMarker;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.DirectionsJSONParser;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.PosicionCarrera;
import teldenia.cliente.util.ResponseWS;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.CarreraWS;
import teldenia.cliente.ws.ImageWS;

/**
 * Acts as the listener for CustomMapFragment, which asks shouldStartMap before building the map
 * and then calls onMapCreated and onMapVisible. It also receives mostrarNumeroAvisos callbacks
 * through IListenerAviso, after registering itself with the application's GCM manager.
 */
public class MapaTaxistaActivity extends ActionBarActivity implements CustomMapFragment.MapFragmentListener, IListenerAviso{

	/**
	 * Tag used both to add the map fragment and to find it again after the activity is recreated,
	 * so the map is not added twice.
	 */
	private static final String MAPTAG = "taxistamapfragment";
	private static final String TAG = "MapaTaxistaActivity";
	private CustomMapFragment mapfragment;
	private TextView nombre_lbl;
	private TextView placa_lbl;
	
	private Marker marker_label_inicio;
	private Marker marker_inicio;
	
	private TextView nombre_large_lbl;
	private TextView dni_large_lbl;
	private TextView placa_large_lbl;
	private TextView carro_large_lbl;
	private TextView color_large_lbl;
	private TextView mensaje_lbl;
	
	/**
	 * Last state code that cambioEstadoCarrera applied; 0 means none has been applied yet, which
	 * forces the first call to run even when the ride already holds that state.
	 */
	private int estado = 0;
	private RatingBar rating_taxista;
	/**
	 * Created on the first successful position poll and then only moved, so it stays null until
	 * the driver's position has arrived once.
	 */
	private CustomMarker marker_taxista;
	/**
	 * Ride id taken from the intent extras or the saved bundle, and passed to every CarreraWS call
	 * and to the next activities.
	 */
	private Integer co_carrer = null;
	
	private ProgressDialog procesDialog;
	
	/**
	 * True only when the session check in onCreate passed; it gates map creation through
	 * shouldStartMap as well as the GCM registration, timer and notice count in onStart.
	 */
	private boolean shouldStart = false;
	
	private RelativeLayout taxista_info_large_layout;
	private RelativeLayout taxista_small_info_layout;
	private RelativeLayout estado_carrera_layout;
	private LinearLayout botones_esptax_layout;
	private Carrera carrera;
	private Timer timer_taxista;
	private TextView estado_carrera_lbl;
	/**
	 * Blue trail of the driver's path, created lazily by the poller and extended only while the
	 * ride is in progress (state 5).
	 */
	private Polyline poly_rastro_taxista;
	private Polyline poly_ruta_carrera;
	
	/**
	 * Map padding in dp, turned into pixels by Util.dpToPx before setPadding, so the status banner
	 * and the bottom buttons do not cover framed points.
	 */
	private static final Integer MARGIN_TOP = 60;
	private static final Integer MARGIN_BOTTOM = 60;
	
	private Menu menu;
	
	/**
	 * Set by onMapCreated; empezarMapa applies the ride state only after this, because before it
	 * the map calls in cambioEstadoCarrera have no map to act on.
	 */
	private boolean mapcreated = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		// Requests a collection before inflating a layout that holds a map and several bitmaps.
		System.gc();
		setContentView(R.layout.taxistamap);
		
		FragmentManager fManager = getSupportFragmentManager();
		Log.i(TAG,"fragmentmanager: " + fManager);
		// After a recreation the fragment manager still holds the old fragments, so a stale
		// sliding menu is removed and the existing map fragment is reused by tag.
		if (fManager.getFragments() != null && fManager.getFragments().size() > 0) {			
			for(Fragment f : fManager.getFragments()){
				if(f!= null){
					if(f.getId() == R.id.slidingmenu){
						FragmentTransaction ft = fManager.beginTransaction();					
						ft.remove(f);
						ft.commit();
					}
				}								
			}
			try{
				mapfragment = (CustomMapFragment)fManager.findFragmentByTag(MAPTAG);
			}catch(Exception ex){
				Log.e(TAG,"Error recuperando los fragments: " + ex);
				mapfragment = null;
			}
		}
		// Only session state 2 lets the screen load; any other value sends the user to
		// LauncherActivity and finishes this activity.
		if (((ApplicationPT)getApplicationContext()).getSesion_manager().getEstado() == SesionManager.ESTADO_AUTENTICADA) {	
			try{
				// Initialising the Maps library up front lets BitmapDescriptorFactory be used when
				// markers are built; a failure is only logged.
				MapsInitializer.initialize(this.getApplicationContext());
			}catch(Exception ex){
				Log.e(TAG,"Error iniciando mapsinitializer: " + ex);
			}
			String json_carrera = null;
			Bundle extras = getIntent().getExtras();
			if(extras != null){				
				// Bundle.getInt returns 0 for a missing key, so once extras exist co_carrer is a
				// number and is never null.
				co_carrer = extras.getInt("co_carrer");	
				json_carrera = extras.getString("json_carrera");
			}
			
			//CUANDO SE GIRA LA PANTALLA SE DESTRUYE Y CREA UNA NUEVA INSTANCIA
			if(co_carrer == null){			
				co_carrer = icicle.getInt("co_carrer");
			}
			// A map fragment restored by the recreation calls onMapCreated before a new load of the
			// ride could end, so the ride saved with it is taken back at once.
			if(json_carrera == null && mapfragment != null){
				json_carrera = icicle.getString("json_carrera");
			}
			if(co_carrer != null){			
				nombre_lbl = (TextView)findViewById(R.id.nombre_lbl);
				placa_lbl = (TextView)findViewById(R.id.placa_lbl);
				nombre_large_lbl = (TextView)findViewById(R.id.nombre_large_lbl);
				dni_large_lbl = (TextView)findViewById(R.id.dni_large_lbl);
				placa_large_lbl = (TextView)findViewById(R.id.placa_large_lbl);		
				carro_large_lbl = (TextView)findViewById(R.id.carro_large_lbl);		
				color_large_lbl = (TextView)findViewById(R.id.color_large_lbl);
				rating_taxista = (RatingBar)findViewById(R.id.rating_taxista);
				estado_carrera_lbl = (TextView)findViewById(R.id.estado_carrera_lbl);
				taxista_info_large_layout = (RelativeLayout)findViewById(R.id.taxista_info_large_layout);
				taxista_small_info_layout = (RelativeLayout)findViewById(R.id.taxista_small_info_layout);
				estado_carrera_layout = (RelativeLayout)findViewById(R.id.estado_carrera_layout);
				botones_esptax_layout = (LinearLayout)findViewById(R.id.botones_esptax_layout);
				mensaje_lbl = (TextView)findViewById(R.id.mensaje_lbl);
				// The listener does nothing on any action and returns false, so the touch is not
				// consumed and the normal click handling still runs.
				taxista_small_info_layout.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
							case MotionEvent.ACTION_UP:							
								break;
							default:								
						}				
						return false;
					}
				});
				// A ride passed as JSON is parsed locally and the map starts at once; without it
				// the ride is loaded from the server, and obtenerCarrera calls empezarMapa when it
				// succeeds.
				if(carrera == null){
					if(json_carrera != null && !json_carrera.isEmpty()){
						Log.i(TAG,"No hay carrera, pero si hay json");
						Gson g = new Gson();
						carrera = g.fromJson(json_carrera,Carrera.class);
						empezarMapa();
					}else{
						Log.i(TAG,"No hay carrera ni json, se llamara al WS");
						obtenerCarrera();
					}
				}else{					
					((ApplicationPT)getApplicationContext()).getGcm_manager().registrarActivity(this);
					empezarMapa();
				}
			}
			

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			// Set last so that shouldStartMap and onStart see the session as valid only after all
			// views have been bound.
			shouldStart = true;
		}else{
			Log.i(TAG,"No hay datos en sesion.");
			Log.i(TAG,"Se volera al launcher");
			Intent intent = new Intent(this,LauncherActivity.class);
			// CLEAR_TOP and NEW_TASK, plus CLEAR_TASK on API 11 and up (where that flag exists),
			// clear the back stack so Back does not return to this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}			
			startActivity(intent);
			finish();
			shouldStart = false;
		}
	
		
		
	}
	
	/**
	 * Needs carrera to be non-null. It adds the map fragment if no existing one was found, copies
	 * the driver's name, plate, ID document, vehicle and rating into both the small and the large
	 * card, and loads the photos. When the map already exists it also applies the ride state;
	 * otherwise onMapCreated does that later.
	 */
	public void empezarMapa(){
		FragmentManager fManager = getSupportFragmentManager();
		if(mapfragment == null){
			mapfragment = new CustomMapFragment();
			FragmentTransaction ft = fManager.beginTransaction();
			ft.add(R.id.map_layout, mapfragment,MAPTAG);			
			ft.commit();						
		}
		// Without an assigned driver the no-driver view is shown and every card field is left as
		// it was.
		if(carrera.getTaxista() != null){
			((View)findViewById(R.id.no_taxista_view)).setVisibility(View.GONE);
			
			nombre_lbl.setText(carrera.getTaxista().getNo_nombre() + " " +  carrera.getTaxista().getNo_apepat() + " " + carrera.getTaxista().getNo_apemat());
			nombre_large_lbl.setText(carrera.getTaxista().getNo_nombre() + " " +  carrera.getTaxista().getNo_apepat() + " " + carrera.getTaxista().getNo_apemat());
			placa_lbl.setText(carrera.getTaxista().getVehiculo().getCo_plaveh());			
			placa_large_lbl.setText(carrera.getTaxista().getVehiculo().getCo_plaveh());
			dni_large_lbl.setText(carrera.getTaxista().getCo_docide());
			carro_large_lbl.setText(carrera.getTaxista().getVehiculo().getNo_marcas() + " " + carrera.getTaxista().getVehiculo().getNo_modelo());
			color_large_lbl.setText(carrera.getTaxista().getVehiculo().getNo_colveh());
			if(carrera.getTaxista().getCa_puntos() != null){
				// The rating is cut to a whole number, so a score of 4.7 shows 4 stars.
				rating_taxista.setRating(carrera.getTaxista().getCa_puntos().intValue());	
			}
				// Photos come from the application's bitmap repository when it already holds them;
				// otherwise they are downloaded at 100 dp for the driver and 120 dp for the
				// vehicle, and all listed image views are filled once the download finishes.
				Bitmap bm_taxista = ((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(carrera.getTaxista().getId_fottax());
				if(bm_taxista != null){
					((ImageView)findViewById(R.id.taxista_img)).setImageBitmap(Util.getCroppedBitmap(bm_taxista));
					((ImageView)findViewById(R.id.taxista_image_info)).setImageBitmap(Util.getCroppedBitmap(bm_taxista));
				}else{
					List<ImageView> l_img = new ArrayList<ImageView>();
					l_img.add((ImageView)findViewById(R.id.taxista_img));
					l_img.add((ImageView)findViewById(R.id.taxista_image_info));
					downloadImagen(carrera.getTaxista().getId_fottax(), l_img, 100);
				}
				Bitmap bm_carro = ((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(carrera.getTaxista().getVehiculo().getId_fotveh());
				Log.i(TAG,"Bitmap del vehiculo: " + bm_carro);
				if(bm_carro != null){
					((ImageView)findViewById(R.id.carro_image_info)).setImageBitmap(Util.getCroppedBitmap(bm_carro));
				}else{
					List<ImageView> l_img = new ArrayList<ImageView>();
					l_img.add((ImageView)findViewById(R.id.carro_image_info));
					downloadImagen(carrera.getTaxista().getVehiculo().getId_fotveh(), l_img, 120);
				}
		}else{
			((View)findViewById(R.id.no_taxista_view)).setVisibility(View.VISIBLE);
		}
		

		// The cards are filled even before the map exists; the state is applied now only if the
		// map callback has already run.
		if(mapcreated){
			cambioEstadoCarrera(carrera.getEstado_carrera());
		}
	}
	
	@Override
	public boolean shouldStartMap(){
		return shouldStart;
	}
	
	@Override
	public void onMapCreated(GoogleMap map, View view){
		Log.i(TAG,"onMapCreated");
		mapcreated = true;
		map.setMyLocationEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setMyLocationEnabled(false);
		
		
		marker_inicio = map.addMarker(new MarkerOptions().position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(), carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
    			.icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.person_icon))).title("Inicio"));	
		
		// Draws the word "Inicio" into a bitmap: a StaticLayout 120 px wide wraps and centres the
		// text, and its measured width and height size an ARGB_8888 bitmap that the layout is
		// drawn onto.
		TextPaint pt = new TextPaint();
        pt.setColor(Color.BLACK);
        pt.setTextSize(16);
        pt.setAntiAlias(true);
        
        StaticLayout sl = new StaticLayout("Inicio", pt, 120, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        int width = sl.getWidth();
        int height = sl.getHeight();

        Bitmap bmp = Bitmap.createBitmap(width, height,  Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        
        sl.draw(canvas);
		
		// An anchor of (0.5, 0.0) puts the top centre of the label bitmap on the pickup point, so
		// the text hangs just below the person icon.
		MarkerOptions dirfav_mo_label = new MarkerOptions().anchor(0.5f,0.0f).snippet("label")
    			.position(new LatLng(carrera.getL_paradas().get(0).getLatlng_ini().getLatitud(), carrera.getL_paradas().get(0).getLatlng_ini().getLongitud()))
    			.icon(BitmapDescriptorFactory.fromBitmap(bmp));	
    	marker_label_inicio = map.addMarker(dirfav_mo_label);
    	
    	
		LatLon locacion_inicial = this.carrera.getSubCarrera(1).getLatlng_ini();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locacion_inicial.getLatitud(), locacion_inicial.getLongitud()),16f));
		iniciarTimerTaxista();
		if(carrera != null){
			cambioEstadoCarrera(carrera.getEstado_carrera());
		}

				
	
	}
	
	@Override
	public void onMapVisible(GoogleMap map){
		cambioEstadoCarrera(carrera.getEstado_carrera());
	}
	
	/**
	 * Starts a single poller: it needs a map to draw on and no running timer. Both onMapCreated
	 * and onStart call it, so whichever comes last with a ready map starts it, and onStop clears
	 * the field so the next onStart can start it again.
	 */
	private void iniciarTimerTaxista(){
		Log.i(TAG,"Iniciando servicio de obtencion de taxistas");
		Log.i(TAG,"mapfragment: " + mapfragment);
		if(mapfragment != null && mapfragment.getMap() != null && timer_taxista == null){
			timer_taxista = new Timer();
			// Starts with no delay and repeats every 10000 ms.
			timer_taxista.schedule(getNewTimerTaxista(), 0, 10000);
		}else{			
			Log.i(TAG,"No se inicio el servicio porque ya hay un timer corriendo");			
		}
	}
	
	/**
	 * Each tick runs on the Timer's background thread and hands work to the UI thread, where an
	 * AsyncTask is created and run. The server call happens in doInBackground and the map changes
	 * in onPostExecute, back on the UI thread.
	 */
	private TimerTask getNewTimerTaxista(){
		return new TimerTask() {

			@Override
			public void run() {		
				
				runOnUiThread(new Runnable(){
					public void run() {
						Log.i(TAG,"Corriendo servicio de obtencion de taxistas - " + mapfragment.getMap().getCameraPosition().target.toString());
						new AsyncTask<Integer,Integer,PosicionCarrera>(){
							
							@Override
							protected void onPostExecute(PosicionCarrera result){
								try{
									if(result != null){
										// The first position received creates the trail polyline
										// and the taxi marker; later positions only move the
										// marker.
										if(poly_rastro_taxista == null){
											poly_rastro_taxista = mapfragment.getMap().addPolyline(new PolylineOptions().color(Color.BLUE).width(4));
										}
										if(marker_taxista == null){		
											marker_taxista = new CustomMarker(mapfragment.getMap().addMarker(new MarkerOptions().position(new LatLng(result.getGr_ubilat(), result.getGr_ubilon()))
									    			.icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.ic_taxi)))));
											// This runs only when estado is still 0; otherwise the
											// guard in cambioEstadoCarrera sees the same state and
											// skips it, so the camera is reframed around the new
											// taxi marker only on a real state change.
											cambioEstadoCarrera(carrera.getEstado_carrera());
										}else{
											// Con la carrera en curso se dibuja el rastro del taxista
											if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ABORDADA){

												// Only while the ride is in progress (state 5) is
												// the trail polyline handed to actualizarPosicion;
												// in other states null is passed and the marker just
												// moves.
												marker_taxista.actualizarPosicion(mapfragment.getMap(), new LatLng(result.getGr_ubilat(), result.getGr_ubilon()),false,poly_rastro_taxista);
											}else{
												marker_taxista.actualizarPosicion(mapfragment.getMap(), new LatLng(result.getGr_ubilat(), result.getGr_ubilon()),false,null);
											}
											
											// While the taxi is on its way (state 3), the banner
											// shows the straight-line distance from the taxi to
											// the pickup point of getSubCarrera(1).
											if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_TAXISTA){
												Location lo_temp = new Location("hasta");
												lo_temp.setLatitude(carrera.getSubCarrera(1).getLatlng_ini().getLatitud());
												lo_temp.setLongitude(carrera.getSubCarrera(1).getLatlng_ini().getLongitud());
												
												Location loc_taxista = new Location("taxista");
												loc_taxista.setLatitude(result.getGr_ubilat());
												loc_taxista.setLongitude(result.getGr_ubilon());
												
												// distanceTo gives metres as a float, which is
												// rounded and then divided as an integer, so 1800 m
												// gives 1 km and 950 m gives 0, which shows the
												// "less than 1 km" text.
												int distancia = Math.round(lo_temp.distanceTo(loc_taxista))/1000;
												if(distancia == 0){
													estado_carrera_lbl.setText("Tu taxi está a menos de 1 Km.");											
												}else{
													estado_carrera_lbl.setText("Tu taxi está a " + distancia + " km.");
												}
											}
											// The server's state code for the ride is compared
											// with the local one; a different value runs the whole
											// state change, which may open another activity and
											// finish this one.
											if(carrera.getEstado_carrera() != result.getCo_estcar()){
												Log.i(TAG,"La carrera cambio de estado!!!");												
												cambioEstadoCarrera(result.getCo_estcar());
											}
										}
									}else{
										Log.w(TAG,"OJO, no hay posicion del taxista!!");
									}
								}catch(Exception e){
									Log.e(TAG,"Error en el timer: " + e);
									e.printStackTrace();
								}
								
							}
							
							@Override
							protected PosicionCarrera doInBackground(Integer... params) {
								PosicionCarrera res = null;
								try{
									// Network errors leave res null, which onPostExecute treats as
									// "no position" and skips.
									res = CarreraWS.obtenerPosicionTaxistaCarrera(params[0]);
								}catch(Exception e){
									Log.e("ProcesarMitaxiWs","Ex: " + e);
						        	e.printStackTrace();
								}
								
								return res;
							}
							
						}.execute(co_carrer);	
					}
				});
				
			}
		};
	}
	
	/**
	 * ACTION_CALL places the call straight away instead of opening the dialer, and on Android this
	 * needs the CALL_PHONE permission. Nothing happens when no driver is assigned.
	 */
	public void llamar_taxista(View view){
		if(carrera.getTaxista() != null){
			Log.i(TAG,"Llamando a : " + carrera.getTaxista().getNu_telefo());
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+carrera.getTaxista().getNu_telefo()));
			startActivity(callIntent);
		}	
	}
	
	public void cancelar(View view){
		showCancelConfirmation(this);
	}
	
	/**
	 * Reports to the server that the passenger is on board. The progress dialog cannot be
	 * cancelled while the request runs, and on success the screen moves to state 5 locally without
	 * waiting for the next poll.
	 */
	public void abordoCliente(View view){
		procesDialog = ProgressDialog.show(MapaTaxistaActivity.this, "", "Espere unos segundos...",true,false);
		new AsyncTask<Integer,Object,Boolean>(){

			@Override
			protected void onPostExecute(Boolean res){				
				procesDialog.dismiss();
				if(res){
					Log.i(TAG,"Se pudo registrar el abordo");
					cambioEstadoCarrera(5);
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), "Lo sentimos, no se pudo obtener los datos de la carrera", Toast.LENGTH_SHORT);
		    		toast.show();
				}
			}
			
			@Override
			protected Boolean doInBackground(Integer... params) {
				
				return CarreraWS.abordoCliente(params[0]);
			}
			
		}.execute(co_carrer);
	}
	
	
	
	/**
	 * Slides the large driver panel down from above: it starts offset by the panel's bottom
	 * coordinate and ends at its layout position, so fillAfter can stay false. The two smaller
	 * cards slide in at the same time.
	 */
	public void mostrarInformacion(View view){
		if(carrera.getTaxista() != null){
			TranslateAnimation animacion_large_info = new TranslateAnimation( 0.0f, 0.0f, -taxista_info_large_layout.getBottom(), 0.0f);
			animacion_large_info.setDuration(1000);
			animacion_large_info.setFillAfter(false);
			animacion_large_info.setAnimationListener(new Animation.AnimationListener(){
	
				@Override
				public void onAnimationStart(Animation animation) {
					taxista_info_large_layout.setVisibility(View.VISIBLE);
					taxista_info_large_layout.bringToFront();			
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
			});		
			taxista_info_large_layout.startAnimation(animacion_large_info);
			moverTarjetas(true);
		}
	}
	
	/**
	 * Both cards are offset by the width of tarjeta_taxista: the driver card goes to or from the
	 * left and the vehicle card to or from the right. fillAfter(true) keeps the final offset, so
	 * after closing the cards stay drawn off-screen while still marked VISIBLE.
	 */
	public void moverTarjetas(boolean abrir){
		TranslateAnimation anim_taxista;
		if(abrir){
			anim_taxista = new TranslateAnimation(-findViewById(R.id.tarjeta_taxista).getWidth(), 0.0f, 0.0f, 0.0f);
		}else{
			anim_taxista = new TranslateAnimation(0.0f, -findViewById(R.id.tarjeta_taxista).getWidth(), 0.0f, 0.0f);
		}		
		anim_taxista.setDuration(1000);
		anim_taxista.setFillAfter(true);
		anim_taxista.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				findViewById(R.id.tarjeta_taxista).setVisibility(View.VISIBLE);		
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
		});	
		findViewById(R.id.tarjeta_taxista).startAnimation(anim_taxista);
		
		TranslateAnimation anim_carro;
		if(abrir){
			anim_carro = new TranslateAnimation(findViewById(R.id.tarjeta_taxista).getWidth(), 0.0f, 0.0f, 0.0f);
		}else{
			anim_carro = new TranslateAnimation(0.0f, findViewById(R.id.tarjeta_taxista).getWidth(), 0.0f, 0.0f);
		}		
		anim_carro.setDuration(1000);
		anim_carro.setFillAfter(true);
		anim_carro.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				findViewById(R.id.tarjeta_carro).setVisibility(View.VISIBLE);		
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
		});	
		findViewById(R.id.tarjeta_carro).startAnimation(anim_carro);
	}
	
	/**
	 * The reverse of mostrarInformacion: the cards slide out and the panel moves up by its bottom
	 * coordinate, and it becomes GONE only when the animation ends so the slide stays visible.
	 */
	public void cerrarInformacion(View view){
		moverTarjetas(false);
		TranslateAnimation animacion_large_info = new TranslateAnimation( 0.0f, 0.0f,0.0f, -taxista_info_large_layout.getBottom());
		animacion_large_info.setDuration(1000);
		animacion_large_info.setFillAfter(false);
		animacion_large_info.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				taxista_info_large_layout.setVisibility(View.GONE);	
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
		});		
		taxista_info_large_layout.startAnimation(animacion_large_info);		
	}
	
	@Override
	public void onBackPressed(){		
		Intent intent = new Intent(this,CarrerasActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
	}
	
	/**
	 * Loads the ride by co_carrer in the background. Responses 200 and 204 with a body replace
	 * carrera, set its stop count from the stop list size and start the map. A missing body shows
	 * the app error message and any other code shows the connection error, both with the retry
	 * button.
	 */
	public void obtenerCarrera(){
		procesDialog = ProgressDialog.show(MapaTaxistaActivity.this, "", "Espere unos segundos...",true,false);
		new AsyncTask<Integer,Object,ResponseWS>(){

			@Override
			protected void onPostExecute(ResponseWS res){
				// A failure while dismissing the dialog is only logged, so the response is still
				// handled.
				try{
					procesDialog.dismiss();
				}catch(Exception ex){
					Log.i(TAG,"Error: " + ex);
					ex.printStackTrace();
				}
	        	if(res.getResponse_code() == HttpURLConnection.HTTP_OK || res.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT ){
	        		if(res.getResponse() != null){
	        			Log.i(TAG,"Se pudo obtener la carrera");
	        			carrera = (Carrera)res.getResponse();
	        			carrera.setNumero_paradas(carrera.getL_paradas().size());
	        			empezarMapa();
	        		}else{
	        			mostrarMensaje(getResources().getString(R.string.mensaje_error_app),true);
	        		}
				}else{						
					mostrarMensaje(getResources().getString(R.string.mensaje_error_conexion),true);
					
				}
			}
			
			@Override
			protected ResponseWS doInBackground(Integer... params) {
				
				return CarreraWS.obtenerCarrera(params[0]);
			}
			
		}.execute(co_carrer);
	}
	
	/**
	 * Cancels the ride only after the user picks "Si"; "No" just closes the dialog.
	 */
	private void showCancelConfirmation(Context context){
    	new AlertDialog.Builder(context).setTitle("Cancelar pedido")
        .setMessage("¿Estas seguro que deseas cancelar tu pedido?")
        .setPositiveButton("Si", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) { 
            	cancelarCarrera();
            	dialog.dismiss();
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) { 
                dialog.dismiss();
            }
        }).show(); 
    }
	
	/**
	 * Asks the server to cancel the ride; an exception counts as failure. On success the
	 * application's count of active rides drops by one and CancelarCarreraActivity opens on a
	 * cleared task with the ride id, so this screen cannot be reached with Back. On failure a
	 * toast is shown and the screen stays as it is.
	 */
	private void cancelarCarrera(){
		procesDialog = ProgressDialog.show(MapaTaxistaActivity.this, "", "Espere unos segundos...",true,false);
		
		new AsyncTask<Integer,Object,Boolean>(){

        	@Override 
        	protected void onPostExecute(Boolean res) {
        		procesDialog.dismiss();
        		if(res){  
        			((ApplicationPT)getApplicationContext()).getCarrera_manager().setNumero_carreras_activas(((ApplicationPT)getApplicationContext()).getCarrera_manager().getNumero_carreras_activas() - 1);
	        		Intent intent = new Intent(MapaTaxistaActivity.this,CancelarCarreraActivity.class);
	        		intent.putExtra("co_carrer", co_carrer);
	        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	            		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            	}
	        		startActivity(intent);
	        		finish();
	        		
        		
	            }else{
	            	Toast t = Toast.makeText(getApplicationContext(), "No se pudo cancelar la carrera.", Toast.LENGTH_LONG);
	            	t.show();
	            }
        	}
        	
			@Override
			protected Boolean doInBackground(Integer... params) {
				boolean res;
				try{
					res = CarreraWS.cancelarCarrera(params[0]);
				}catch(Exception ex){
					res = false;
					Log.e(TAG,"Error cancelando carrera: " + ex);
					ex.printStackTrace();
				}
				Log.i(TAG,"cancelando carrera termino: ");				
				return res;
			}
			
		}.execute(co_carrer);
	}

	/**
	 * Draws the badge only when the session already knows a notice count; a null count is only
	 * logged.
	 */
	private void obtenerNumeroAvisos(){
		if(((ApplicationPT)getApplicationContext()).getSesion_manager().getNumero_avisos() != null){
			mostrarNumeroAvisos();
		}else{
			Log.e(TAG,"HEY NO HAY NUMERO DE AVISOS");
		}
	}
	
	@Override
	public void mostrarNumeroAvisos(){
		try{
	        if(((ApplicationPT)getApplicationContext()).getSesion_manager().getNumero_avisos() > 0){
				Bitmap bm = ((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.ic_email);
				bm = bm.copy(Bitmap.Config.ARGB_8888, true); 
				
				Canvas canvas = new Canvas(bm); 
				
				Paint pt1 = new Paint();
				pt1.setColor(Color.RED);
				pt1.setAntiAlias(true);

				
				canvas.drawCircle(bm.getWidth() - 11 , bm.getHeight() - 16 , 10, pt1);
				
				Paint paint = new Paint();			  
				paint.setColor(Color.WHITE); 
				paint.setStrokeWidth(18);
				paint.setTextSize(18);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				
				canvas.drawText(((ApplicationPT)getApplicationContext()).getSesion_manager().getNumero_avisos() + "", bm.getWidth() - 15, bm.getHeight() - 10, paint);
				Log.i(TAG,"menu: " + menu);
				
			}
		}catch(Exception ex){
			Log.e(TAG,"Error poniendo el numero al bitmap: " + ex);
		}
	}
	
	/**
	 * Downloads an attachment by id at the pixel size that matches dp and saves it through
	 * Util.guardarImagen. When saving reports success, the image is read back from the bitmap
	 * repository by the same id and set, cropped, on every view in the list. An error code or
	 * empty body leaves the views unchanged.
	 */
	private void downloadImagen(int arca_dj,final List<ImageView> img_view, final int dp){
		final List<ImageView> l_img = img_view;
		final int id = arca_dj;
		new AsyncTask<Integer,Object,Boolean>(){

        	@Override 
        	protected void onPostExecute(Boolean result) {
        		if(result != null && result){
        			for(ImageView img : l_img){
        				img.setImageBitmap(Util.getCroppedBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(id)));
        			}
        			
        		}else{
        			Log.e(TAG,"No se pintara las imagenes");
        		}
        	}
        	
			@Override
			protected Boolean doInBackground(Integer... params) {
				Boolean res = false;
				
				Log.i(TAG,"A comenzar a bajar la imagen: " + params[0]);
				ResponseWS resws = ImageWS.obtenerArcadj(params[0],params[1]);
				if(resws.getResponse_code() == HttpURLConnection.HTTP_OK || resws.getResponse_code() == HttpURLConnection.HTTP_NO_CONTENT){
					if(resws.getResponse() != null){
						res = Util.guardarImagen(resws,id);
					}else{
						Log.e(TAG,"No hay imagen.");
					}
				}else{
					Log.e(TAG,"Hubo un error al bajar la imagen: " + resws.getResponse_code());
				}
								
				return res;
			}
			
		}.execute(arca_dj,Util.dpToPx(dp));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		Log.i(TAG,"onSaveInstanceState() nu_orden: " + co_carrer);
		super.onSaveInstanceState(outState);
		Gson g = new Gson();
		outState.putInt("co_carrer", co_carrer);
		outState.putString("json_carrera",g.toJson(carrera));
		
		
	}
	
	@Override
    protected void onStop() {
    	Log.i("StartMapActivity","onstop ");
    	if(timer_taxista != null){
    		timer_taxista.cancel();
    		timer_taxista = null;
    	}
    	((ApplicationPT)getApplicationContext()).getGcm_manager().eliminarActivity();
    	super.onStop();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// The counterpart of onStop: registers for GCM again, restarts polling if the map already
    	// exists, and refreshes the notice badge.
    	if(shouldStart){
    		((ApplicationPT)getApplicationContext()).getGcm_manager().registrarActivity(this);
    		iniciarTimerTaxista();
			obtenerNumeroAvisos();
    	}
    	
    }
	
    @Override
    protected void onRestart(){
    	super.onRestart();
    	Log.i("StartMapActivity","OnRestart()");
    	
    }
    
    /**
     * Applies a ride state code to the screen and stores it in both estado and carrera. A repeated
     * code is ignored once any state has been applied; for example, with estado 3 a second call
     * with 3 is skipped, but the first call with 3 runs while estado is still 0. States 3, 4, 5
     * and 8 change the banner and camera, 6 opens the finished-ride screen, 7 returns to
     * StartMapActivity, and other codes only update the stored value.
     */
    public void cambioEstadoCarrera(int co_estado){
    	if(carrera != null){
    		if(estado != 0 && carrera.getEstado_carrera() == co_estado){
    			Log.d(TAG,"no se cambio estado carrera.");
    			
    		}else{
    			Log.d(TAG,"cambioEstadoCarrera");
    			estado = co_estado;
    			carrera.setEstado_carrera(co_estado);
    	    	switch(co_estado){
    	    		// Taxi on its way: shows the wait buttons and frames the pickup point together
    	    		// with the taxi, or only the pickup point when no taxi marker exists yet.
    	    		case CarreraManager.ESTADO_ESPERA_TAXISTA:
    	    			botones_esptax_layout.setVisibility(View.VISIBLE);
    	    			estado_carrera_layout.setBackgroundColor(0xBBE51937);
    	    			estado_carrera_lbl.setText("Tu taxi está en camino");
    	    			estado_carrera_lbl.setTextColor(0xFFFFFFFF);
    	    			try{
    	    				mapfragment.getMap().setPadding(0, Util.dpToPx(MARGIN_TOP),0,Util.dpToPx(MARGIN_BOTTOM));
    	    				LatLngBounds.Builder builder = new LatLngBounds.Builder();  
		    	    		
		    	    		LatLng ltn_ini = new LatLng(carrera.getSubCarrera(1).getLatlng_ini().getLatitud(), carrera.getSubCarrera(1).getLatlng_ini().getLongitud());
		    	    		builder.include(ltn_ini);
		    	    		
	    	    			if(marker_taxista != null){
	    	    				builder.include(marker_taxista.getMarker().getPosition()); 
	    	    			}
		    	    		LatLngBounds bounds = builder.build();     		    	    		 
		    	    		// The 10 passed to newLatLngBounds is padding in pixels on top of the
		    	    		// map padding. Calling it before the map has been laid out throws, and
		    	    		// the catch only logs that.
		    	    		mapfragment.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
	    	    		}catch(Exception ex){
	    	    			Log.e(TAG,"No se pudo mover el mapa, aun no se inicia: " + ex);
	    	    		}
    	    			
    	    			
    	    			break;
    	    		// Taxi has arrived: hides the buttons and uses no bottom padding because no
    	    		// buttons are shown.
    	    		case CarreraManager.ESTADO_ESPERA_CLIENTE:
    	    			botones_esptax_layout.setVisibility(View.GONE);
    	    			estado_carrera_layout.setBackgroundColor(0xBBE51937);
    	    			estado_carrera_lbl.setText("Tu taxi ya llegó");
    	    			estado_carrera_lbl.setTextColor(0xFFFFFFFF);
    	    			
    	    			try{
    	    				mapfragment.getMap().setPadding(0, Util.dpToPx(MARGIN_TOP),0,0);
    	    				LatLngBounds.Builder builder = new LatLngBounds.Builder();
    	    		       //the include method will calculate the min and max bound.
		    	    		LatLng ltn_ini = new LatLng(carrera.getSubCarrera(1).getLatlng_ini().getLatitud(), carrera.getSubCarrera(1).getLatlng_ini().getLongitud());
		    	    		builder.include(ltn_ini);
		    	    		
		    	    		if(marker_taxista != null){
		    	    			builder.include(marker_taxista.getMarker().getPosition());  
		    	    		}
		    	    		
		    	    		LatLngBounds bounds2 = builder.build();
		    	    		mapfragment.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds2, 10));
		    	    		// After framing both points, the camera keeps that centre but zooms to
		    	    		// 17, so a far-away taxi does not keep the view zoomed out.
		    	    		mapfragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(mapfragment.getMap().getCameraPosition().target, 17));
		    	    		
	    	    		}catch(Exception ex){
	    	    			Log.e(TAG,"No se pudo mover el mapa, aun no se inicia: " + ex);
	    	    		}
    	    			break;
    	    		// Ride in progress: requests a driving route and draws it, marks the drop-off
    	    		// point of the first leg, and frames the taxi (or the pickup point) together
    	    		// with that drop-off.
    	    		case CarreraManager.ESTADO_ABORDADA:
    	    			botones_esptax_layout.setVisibility(View.GONE);
    	    			estado_carrera_layout.setBackgroundColor(0xBB53AB00);
    	    			estado_carrera_lbl.setText("Carrera en curso");
    	    			estado_carrera_lbl.setTextColor(0xFFFFFFFF);
    	    			
    	    			Log.d(TAG,"l_paradas size: " + carrera.getL_paradas().size());
    	    			Log.d(TAG,"numn paradas: " + carrera.getNumero_paradas());
    	    			
    	    			
    	    			if(carrera.getL_paradas().size() > 1){
    	    				List<LatLon> l_waypoints = new ArrayList<LatLon>();
    	    				// Every stop's destination except the last becomes a waypoint, and the
    	    				// last stop's destination is the route end; with 3 stops the waypoints
    	    				// are the destinations of legs 1 and 2 and the end is leg 3's.
    	    				for(int i = 1; i<=carrera.getL_paradas().size() - 1; i++){
    	    					Log.d(TAG,"Agregando un waypoint");
    	    					l_waypoints.add(new LatLon(carrera.getSubCarrera(i).getLatlng_des().getLatitud(),carrera.getSubCarrera(i).getLatlng_des().getLongitud()));
    	    				}
    	    				
    	    				new ConsultarUrl().execute(getDirectionsUrl(carrera.getSubCarrera(1).getLatlng_ini(),carrera.getSubCarrera(carrera.getL_paradas().size()).getLatlng_des(),l_waypoints));	
    	    			}else{
    	    				new ConsultarUrl().execute(getDirectionsUrl(carrera.getSubCarrera(1).getLatlng_ini(),carrera.getSubCarrera(carrera.getL_paradas().size()).getLatlng_des(),null));	
    	    			}
    	    			// The drop-off marker and the bounds framing are used only when leg 1 has
    	    			// a destination latitude that is non-null and not 0; otherwise the camera
    	    			// zooms to 17 on the taxi or the pickup point.
    	    			if(carrera.getSubCarrera(1).getLatlng_des().getLatitud() != null && carrera.getSubCarrera(1).getLatlng_des().getLatitud() != 0){
    	    				mapfragment.getMap().addMarker(new MarkerOptions().position(new LatLng(carrera.getSubCarrera(1).getLatlng_des().getLatitud(), carrera.getSubCarrera(1).getLatlng_des().getLongitud()))
					    			.icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.person_icon_bajada))));
	    	    			
    	    				try{
    	    					mapfragment.getMap().setPadding(0, Util.dpToPx(MARGIN_TOP),0,0);
    	    					LatLngBounds.Builder builder3 = new LatLngBounds.Builder();  
    	        	    		if(marker_taxista != null){
    	        	    			builder3.include(marker_taxista.getMarker().getPosition());
    	        	    		}else{
    	        	    			LatLng ltn_ini = new LatLng(carrera.getSubCarrera(1).getLatlng_ini().getLatitud(), carrera.getSubCarrera(1).getLatlng_ini().getLongitud());
    	        	    			builder3.include(ltn_ini);
    	        	    		}

	    	    	    		LatLng ltn_fin = new LatLng(carrera.getSubCarrera(1).getLatlng_des().getLatitud(), carrera.getSubCarrera(1).getLatlng_des().getLongitud());
	    	    	    		builder3.include(ltn_fin);			    	    	    		
	    	    	    		LatLngBounds bounds3 = builder3.build();
	    	    	    		
		    	    			mapfragment.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds3, 10));
	    	    	    	}catch(Exception ex){
		    	    			Log.e(TAG,"No se pudo mover el mapa, aun no se inicia: " + ex);
		    	    		}
    	    			}else{
    	    				if(marker_taxista != null){
    	    					mapfragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(marker_taxista.getMarker().getPosition(),17f));
    	    				}else{    	    					
    	    					mapfragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(carrera.getSubCarrera(1).getLatlng_ini().getLatitud(), carrera.getSubCarrera(1).getLatlng_ini().getLongitud()),17f));
    	    				}
    	    			}
    	    			
    	    			break;
    	    		case CarreraManager.ESTADO_TERMINADA:
    	    			// Finished ride: opens CarreraFinalizadaActivity with the ride id and tipo
    	    			// 1, then finishes this screen, so polling ends in onStop.
    	    			Intent intent = new Intent(this,CarreraFinalizadaActivity.class);
    	    			intent.putExtra("co_carrer", co_carrer);
    	    			intent.putExtra("tipo", 1);
    	    			startActivity(intent);
    	    			finish();
    	    			
    	    			break;
    	    		case CarreraManager.ESTADO_CANCELADA:
    	    			// Cancelled ride: tells the user and returns to StartMapActivity.
    	    			Toast.makeText(this, "Lo sentimos, se ha cancelado tu carrera.", Toast.LENGTH_LONG).show();
    	    			Intent intentMapa = new Intent(this,StartMapActivity.class);
    	    			startActivity(intentMapa);
    	    			finish();
    	    			break;
    	    		// Reservation: the same buttons, padding and framing as state 3, under the
    	    		// "Reserva" banner.
    	    		case CarreraManager.ESTADO_RESERVA:
    	    			botones_esptax_layout.setVisibility(View.VISIBLE);
    	    			estado_carrera_layout.setBackgroundColor(0xBBE51937);
    	    			estado_carrera_lbl.setText("Reserva");
    	    			estado_carrera_lbl.setTextColor(0xFFFFFFFF);
    	    			try{
    	    				mapfragment.getMap().setPadding(0, Util.dpToPx(MARGIN_TOP),0,Util.dpToPx(MARGIN_BOTTOM));
    	    				LatLngBounds.Builder builder = new LatLngBounds.Builder();  
		    	    		
		    	    		LatLng ltn_ini = new LatLng(carrera.getSubCarrera(1).getLatlng_ini().getLatitud(), carrera.getSubCarrera(1).getLatlng_ini().getLongitud());
		    	    		builder.include(ltn_ini);
		    	    		
	    	    			if(marker_taxista != null){
	    	    				builder.include(marker_taxista.getMarker().getPosition()); 
	    	    			}
		    	    		LatLngBounds bounds = builder.build();     		    	    		 
		    	    		mapfragment.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
	    	    		}catch(Exception ex){
	    	    			Log.e(TAG,"No se pudo mover el mapa, aun no se inicia: " + ex);
	    	    		}
    	    			break;
    	    	}
    		}
    	}    	
    }
    
	
	/**
	 * Fetches a Directions response as text in the background and, on the UI thread, parses it
	 * into polylines with DirectionsJSONParser and adds the result to the map as the green ride
	 * route.
	 */
	private class ConsultarUrl extends AsyncTask<String, Integer, String> {

		JSONObject jObject;
		List<List<HashMap<String, String>>> routes = null;
		ArrayList<LatLng> points = null;
		PolylineOptions lineOptions = null;
	    @Override
	    protected void onPostExecute(String result) {
	        // An empty string from a failed download makes the JSONObject constructor throw, so
	        // the route is skipped and only the stack trace is printed.
	        Log.i("ConsultarUrl", "ResultadO: " + result.length());
	        try{
	        	jObject = new JSONObject(result);
	            DirectionsJSONParser parser = new DirectionsJSONParser();
	 
	            // Starts parsing data
	            routes = parser.parse(jObject);		            
	            if(routes != null){
	            	// Traversing through all the routes
	                for( int indiceRuta=0;indiceRuta<routes.size();indiceRuta++){
	                    points = new ArrayList<LatLng>();
	                    lineOptions = new PolylineOptions();
	                    
	                    // Fetching i-th route
	                    List<HashMap<String, String>> path = routes.get(indiceRuta);
	         
	                    // Fetching all the points in i-th route
	                    for(int indicePunto=0;indicePunto<path.size();indicePunto++){
	                        HashMap<String,String> point = path.get(indicePunto);
	         
	                        double lat = Double.parseDouble(point.get("lat"));
	                        double lng = Double.parseDouble(point.get("lng"));
	                        LatLng position = new LatLng(lat, lng);
	         
	                        points.add(position);
	                    }
	         
	                    // Adding all the points in the route to LineOptions
	                    lineOptions.addAll(points);
	                    lineOptions.width(4);
	                    lineOptions.color(Color.GREEN);
	                }	
	                poly_ruta_carrera = mapfragment.getMap().addPolyline(lineOptions);
	            }            
	        }catch(Exception e){
	             e.printStackTrace();
	        }
	    }
	 
	    @Override
	    protected String doInBackground(String... params) {		    	
	        Log.d("ConsultarUrl","A consltar la URL: " + params[0]);
	    	// For storing data from web service
	        String data = "";
	 
	        // Obtener data del API http
	        InputStream iStream = null;
	        HttpURLConnection urlConnection = null;	
	        try{
	            // Conectando al URL
	            URL url = new URL(params[0]);	     
	            // Creando una conexion http para comunicarse con el URL
	            urlConnection = (HttpURLConnection) url.openConnection();	     
	            // Conectando al URL
	            urlConnection.connect();	     
	            // Leyendo data desde el URL
	            iStream = urlConnection.getInputStream();	     
	            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));	     
	            StringBuffer sb = new StringBuffer();	     
	            String line = "";
	            while( ( line = br.readLine()) != null){
	                // Append data in the string buffer
	                sb.append(line);
	            }	     	     
	            data = sb.toString();	     
		        br.close();

	        }catch(Exception e){
	        	Log.d("[EndMapaActivity]Excepcion descargando ruta: ", e.toString());
	        }finally{
	                // Both close calls share one try, so if the stream is null (the connection
	                // failed before it opened), disconnect is skipped and the error is only
	                // logged.
	                try {
	                	iStream.close();
	                	urlConnection.disconnect();
	                }catch (Exception e) {
				        Log.d("[EndMapaActivity]Excepcion descargando ruta: ", e.toString());
	                }
	        }
	        return data;
	    }
	}
    
    
    /**
     * Builds a Directions API query string: origin and destination as "lat,lng", sensor=false and,
     * when a list is given, a waypoints parameter where every point is followed by "|". For
     * example, one waypoint gives "...&waypoints=lat,lng|". Values are joined without URL
     * encoding.
     */
    private String getDirectionsUrl(LatLon origin,LatLon dest,List<LatLon> l_waypoints){
	     
	    // Origen de la ruta
	    String str_origin = "origin="+origin.getLatitud()+","+origin.getLongitud();
	 
	    // Destino de la ruta
	    String str_dest = "destination="+dest.getLatitud()+","+dest.getLongitud();
	 
	    // Sensor desactivado
	    String sensor = "sensor=false";

	    String parameters = "";
	    if(l_waypoints != null){
	    	String waypoints = "waypoints="; 
	    	for(LatLon ll : l_waypoints){
	    		waypoints = waypoints + ll.getLatitud() + "," + ll.getLongitud() + "|"; 
	    	}
	    	parameters = str_origin+"&"+str_dest+"&"+sensor+"&"+waypoints;
	    }else{
	    	// Construyendo los parametros para los servicios web de google
	        parameters = str_origin+"&"+str_dest+"&"+sensor;
	    }
	    	    
	    // Formato de salida
	    String output = "json";
	 
	    // Construyendo la url para los servicios web
	    String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;
	 
	    return url;
	 
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	Log.i(TAG,"onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.action_en_carrera, menu);
        this.menu = menu;
        if(shouldStart){
            obtenerNumeroAvisos();
        }
        return super.onCreateOptionsMenu(menu);        
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
            	onBackPressed();
	            break;             	           
    		case R.id.action_ubicar_taxista:
    			if(marker_taxista != null){
    				Log.i(TAG,"Se movera al taxista");
    				mapfragment.getMap().animateCamera(CameraUpdateFactory.newLatLng(marker_taxista.getMarker().getPosition()));
    			}else{
    				Log.w(TAG,"No hay marker taxista, no se movera a su posicion");
    			}
    			break;
        }
    	
        return(true);
   	}
    
    /**
     * Swaps the main layout for the error layout with the given text. The retry button is only
     * ever shown here, never hidden, so it stays visible in later error displays.
     */
    public void mostrarMensaje(String mensaje, boolean boton_reintentar){
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);	
		findViewById(R.id.principal_layout).setVisibility(View.GONE);
		mensaje_lbl.setText(mensaje);
		if(boton_reintentar){
			findViewById(R.id.reintentar_btn).setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Restores the main layout and loads the ride again; this is the retry button's click handler.
     */
    public void reintentar(View v){
		findViewById(R.id.error_layout).setVisibility(View.GONE);	
		findViewById(R.id.principal_layout).setVisibility(View.VISIBLE);		
		obtenerCarrera();
	}

	public Integer getCo_carrer() {
		return co_carrer;
	}
    
	/**
	 * Maps a stop's order to its marker icon: 1, 2 and 3 have their own icons, and any other
	 * value, including 0, negatives or 5 and up, uses the fourth.
	 */
	private int obtenerResourceParada(int orden){
		int resource = 0;
		switch(orden){
			case 1:
				resource = R.drawable.ic_parada_1;
				break;
			case 2:
				resource = R.drawable.ic_parada_2;
				break;
			case 3:
				resource = R.drawable.ic_parada_3;
				break;
			default:
				resource = R.drawable.ic_parada_4;
				break;
		}
		return resource;
	}
	
}
