/*
 * Lets the user choose where one stop of a ride ends by moving a map under a fixed centre point.
 * The fragment reads the ride from the host intent and gets the sub-ride for the stop in
 * numero_orden. It then draws markers for every stop and for each saved favourite address. Each
 * settled camera move becomes the sub-ride's destination, and unless a nearby favourite or a
 * one-time lock applies, ProcesarDirecciones reverse-geocodes it in the background to fill the
 * address text. Touches reported by TouchableWrapper hide the confirm button during a drag. A
 * yes/no panel and a dialog can save the spot as a favourite through DireccionWS.
 */
package teldenia.cliente;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.Direccion;
import teldenia.cliente.util.DireccionFavorita;
import teldenia.cliente.util.Directorio;
import teldenia.cliente.util.GeodecodingJSONParser;
import teldenia.cliente.util.LatLon;
import teldenia.cliente.util.SubCarrera;
import teldenia.cliente.util.TouchableWrapper;
import teldenia.cliente.util.Util;
import teldenia.cliente.ws.DireccionWS;

/**
 * Gets raw map touches through MapTouchInterface to tell drags from programmatic camera moves, and
 * acts as the click listener for the two dimmed background layers.
 */
public class EndMapFragment extends Fragment implements TouchableWrapper.MapTouchInterface, OnClickListener{
	private static final String TAG="EndMapFragment";
	private View principal_view;
	private GoogleMap map;
	private ImageButton facebook_btn;
	private RelativeLayout popup_direccion_layout;
	private TextView direccion_txt;
	private ProgressDialog procesDialog;
	/**
	 * Which stop of the ride this fragment edits, read from the "nu_orden" argument; it stays 0
	 * when the argument is missing.
	 */
	private int numero_orden;
	
	private Carrera carrera;
    private SubCarrera sub_carrera;
    private Direccion direccion;
    
    /**
     * Becomes true only at the end of a full onCreateView, so onStart never reloads the sub-ride
     * or markers for a view that returned early with no sub-ride.
     */
    private boolean shouldStart=false;
    
    /**
     * One-shot lock: set when the screen opens on an already chosen destination, so the camera
     * change caused by centring on it does not start a lookup that would overwrite the stored
     * text; mapMoved clears it on that first change.
     */
    private boolean bloqueo_direccion=false;
    
    //Para cargar las direcciones
    private GeodecodingJSONParser jParser=null;
    
    //Almacenar direcciones favoritas
 	private Map<Marker, DireccionFavorita> m_marker_favoritos=new HashMap<Marker, DireccionFavorita>();																	//Para almacenar el marker y la direccion favorita
 	/**
 	 * Text-label markers, kept apart from the icon markers so a reload can remove both before
 	 * redrawing.
 	 */
 	private List<Marker> l_labels_favoritos=new ArrayList<Marker>();
 	
    private RelativeLayout bloqueo_background;
    private RelativeLayout bloqueo_background_dialogo;
    private RelativeLayout opciones_marker_layout;
    private LinearLayout opciones_marker_in_layout;
    private ListView direcciones_lv;
    private AlertDialog dialogo_direccion_favorita;
    
    private Button presupuesto_btn;
    private Menu menu;
    private ImageView icono_parada_img;
	
	//Modos
	private final static int MODO_NORMAL=0;
	private final static int MODO_EDITARDIRECCION=1;
	private final static int MODO_BUSCARDIRECCION=2;
	private final static int MODO_DIRECCIONESFAVORTIAS=3;
    /**
     * Changed only by cambiarModo; mostrarOpcionesMarker takes a mode constant as its argument but
     * never writes this field.
     */
    private int modo=MODO_NORMAL;
    
	// Direcciones - code
	private static final int DIRECCION_REQUEST_CODE = 101;
	
    /**
     * True from ACTION_DOWN to ACTION_UP; while it is set, mapMoved ignores camera changes and
     * actualizar_direccion leaves the text alone.
     */
    private boolean is_map_pressed=false;
		
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    Log.i(TAG, "oncreate()");
	    if(getArguments()!=null && getArguments().containsKey("nu_orden")){
	    	numero_orden=getArguments().getInt("nu_orden");
	    	Log.d(TAG, "Nu_orden: "+numero_orden);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		principal_view =  inflater.inflate(R.layout.endmap_fragment, container, false);
		// The ride comes with the host's intent, under the key that EndMapActivity reads too.
		carrera=(Carrera)getActivity().getIntent().getSerializableExtra(PresupuestoMapActivity.PARAM_CARRERA);
		
		// Must run after carrera and numero_orden are set, since it looks the sub-ride up by that
		// order.
		sub_carrera=obtenerSubCarrera();
		// Without a sub-ride the activity is already finishing, so the view is left unbuilt.
		if(sub_carrera==null){
			return principal_view;
		}
		
		Log.i(TAG, "SubCarrera: "+sub_carrera+" latlng: "+sub_carrera.getLatlng_ini()+" doireccion: "+sub_carrera.getDir_ini());
		
		direccion_txt 						= (EditText) principal_view.findViewById(R.id.direccion_actual_end);
		facebook_btn						= (ImageButton) principal_view.findViewById(R.id.facebook_btn);
		popup_direccion_layout 				= (RelativeLayout)principal_view.findViewById(R.id.popup_direccion_layout);

        bloqueo_background 					= (RelativeLayout) principal_view.findViewById(R.id.bloqueo_background);
        bloqueo_background_dialogo 			= (RelativeLayout) principal_view.findViewById(R.id.bloqueo_background_dialogo);
        opciones_marker_layout 				= (RelativeLayout) principal_view.findViewById(R.id.opciones_marker_layout);
        opciones_marker_in_layout 			= (LinearLayout)   principal_view.findViewById(R.id.opciones_marker_in_layout);
        direcciones_lv 						= (ListView) principal_view.findViewById(R.id.direcciones_lv);
        
        icono_parada_img					= (ImageView) principal_view.findViewById(R.id.icono_parada_img);
        
        presupuesto_btn						= (Button) principal_view.findViewById(R.id.presupuesto_btn);

        principal_view.findViewById(R.id.direccion_actual_end).setOnClickListener(this);
        principal_view.findViewById(R.id.bloqueo_background).setOnClickListener(this);
        principal_view.findViewById(R.id.bloqueo_background_dialogo).setOnClickListener(this);
        
        // Leaves the edit popup first if it is open, then commits the destination with pedirtaxi
        // true, which skips the save-as-favourite panel.
        presupuesto_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(modo!=MODO_NORMAL){
					cambiarModo(MODO_NORMAL);
				}
				registrarSubCarrera(true);
			}
		});
        
        // The label names the stop only on multi-stop rides; for example, with 3 stops, order 2
        // reads "segundo" and order 3 reads "último". With a single stop the layout's own text is
        // kept.
        if(carrera.getNumero_paradas()>1){
        	if(numero_orden==carrera.getNumero_paradas()){
        		presupuesto_btn.setText("Por aquí se baja el último");
        	}else{
        		presupuesto_btn.setText("Por aquí se baja el "+getOrdenNumero(numero_orden));
        	}
        }
        
        // The map fragment of this layout is nested, so it is held by the child fragment manager.
        Log.d(TAG, "Obteniendo map fragment: "+getChildFragmentManager().findFragmentById(R.id.map_end_map_layout));
		map = ( (SupportMapFragment)  getChildFragmentManager().findFragmentById(R.id.map_end_map_layout)).getMap();
		// Bottom padding of 60 dp keeps the map's centre and controls clear of the button strip at
		// the bottom.
		map.setPadding(0, 0, 0, Util.dpToPx(60));
		
		// The my-location layer is turned on only if GPS is on when the view is built.
		if(Util.isGpsConnected(getActivity().getApplicationContext())){
			map.setMyLocationEnabled(true);	
		}
		map.getUiSettings().setZoomGesturesEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		
		// Every camera change, whether from a drag, a fling or moveCamera, reaches mapMoved, which
		// itself ignores changes while a finger is down.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	        @Override
	        public void onCameraChange(CameraPosition cp) {
	        	mapMoved();
	        }
	    });
		
		// Agregando zoom con botones
		principal_view.findViewById(R.id.zoom_in_img).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		principal_view.findViewById(R.id.zoom_out_img).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});
		
		// Pintando las paradas de la carrera
		for(int i=0;i<carrera.getL_paradas().size();i++){
			SubCarrera sc=carrera.getL_paradas().get(i);
			map.addMarker(new MarkerOptions().position(new LatLng(sc.getLatlng_ini().getLatitud(), sc.getLatlng_ini().getLongitud())).icon(BitmapDescriptorFactory.fromBitmap(((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), 
					i==0? R.drawable.person_icon : obtenerResourceParada(sc.getOrden()-1)))));
		}
				
		// Pintando parada en caso exista ya una parada mas
		if(carrera.getNumero_paradas()>1 && numero_orden<carrera.getNumero_paradas()){
			pintarParada();
		}
		
		//Setear los valores - Solo si hay valor
		if(sub_carrera.getLatlng_des()==null){
			Log.d(TAG, "No hay destino aun");
			final LatLng pos_ini=new LatLng(sub_carrera.getLatlng_ini().getLatitud()+0.001, sub_carrera.getLatlng_ini().getLongitud());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos_ini, 16));
		}else{
			Log.d(TAG, "Ya hay destino, se setearan estos valores");
			// An existing destination shows either the favourite's name or the stored street. The
			// lock is set before moveCamera so the camera change that follows keeps this text.
			if(sub_carrera.getDirfav_des() == null){
				direccion_txt.setText(sub_carrera.getDir_des()!=null? sub_carrera.getDir_des().getAvenida():"");
			}else{
				direccion_txt.setText(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getDireccionFavorita(sub_carrera.getDirfav_des()).getNombre());
			}
			bloqueo_direccion=true;
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(sub_carrera.getLatlng_des().getLatitud(), sub_carrera.getLatlng_des().getLongitud()), 16));
			direccion=sub_carrera.getDir_des();
		}
		
		//Finalizando configuración de colores
		if(((ApplicationPT)getActivity().getApplicationContext()).getThemeCode()==2){
			presupuesto_btn.setBackgroundResource(R.drawable.custom_button_activity_claro);
			presupuesto_btn.setTextColor(Color.WHITE);
			principal_view.findViewById(R.id.direccion_layout).setBackgroundResource(R.color.app_gray);
		}
		
		shouldStart=true;
		
        // Termina el pintado de todo
		
		return principal_view;
	}

	@Override
	public void onClick(View v) {
		// Tapping either dimmed background closes the options panel.
		switch (v.getId()) {
		case R.id.bloqueo_background:
			desbloquearPantallaDialogo(v);
			break;
		case R.id.bloqueo_background_dialogo:
			desbloquearPantallaDialogo(v);
			break;
		default:
		}
	}

	@Override
	public void onMapTouch(MotionEvent event) {
		// Masking drops the pointer-index bits, so multi-touch events still match the DOWN and UP
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:                                                       //Cuando inicia el drag
		        Log.d(TAG, "Comenzo el press en el mapa");
		    	is_map_pressed=true;
		    	// The button is hidden while dragging, and the pressed address layout replaces the
		    	// normal one.
		    	cambiarBloqueoBoton(true);
		    	principal_view.findViewById(R.id.direccion_normal_layout).setVisibility(View.GONE);
				principal_view.findViewById(R.id.direccion_pressed_layout).setVisibility(View.VISIBLE);
		        break;
		    case MotionEvent.ACTION_UP:                                                         //Cuando finaliza el drag
		        Log.d(TAG, "Termino el press en el mapa");
		        is_map_pressed=false;
		        // The camera position is taken at release. After 100 ms it is compared exactly
		        // with the current one: if they are equal the map has settled, so the text is
		        // cleared and mapMoved runs here. If they differ, a fling is still moving the map
		        // and its own camera change will call mapMoved later.
		        final CameraPosition cp_f = map.getCameraPosition();
				
		        //Esperar para ver si el mapa sigue moviendose, se revisa si coinciden las latlng
		        Handler h=new Handler();
		        h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						CameraPosition cp=map.getCameraPosition();
						if(cp_f.target.latitude==cp.target.latitude && cp_f.target.longitude==cp.target.longitude){
							Log.d(TAG, "El mapa no se movio");
							direccion_txt.setText("");
							mapMoved();
						}else{
							Log.d(TAG, "El mapa esta en movimiento");
						}
					}
				}, 100);
		        break;
		}
	}
	
	/**
	 * Runs only when no finger is down. It restores the normal address layout, then decides
	 * whether the camera target replaces the destination and needs a new lookup.
	 */
	private void mapMoved(){
		if(!is_map_pressed){
			Log.w(TAG, "CAMERA CHANGE!");
			boolean actuar=true;
			principal_view.findViewById(R.id.direccion_normal_layout).setVisibility(View.VISIBLE);
			principal_view.findViewById(R.id.direccion_pressed_layout).setVisibility(View.GONE);
		    	
			final CameraPosition cp=map.getCameraPosition();
			//El cambio de camara puede estar dado por una direccion favorita
			Log.d(TAG, "DireccionFavorita: "+sub_carrera.getDirfav_des());
			// If the destination is a favourite (id above 0), its coordinates become the
			// destination. If the camera is within 10 m of the favourite, the favourite is kept
			// and nothing else happens. For example, 4 m keeps it; 25 m drops it in favour of the
			// camera target.
			if(sub_carrera.getDirfav_des()!=null && sub_carrera.getDirfav_des()>0){
				//Ver que no se vaya abrir la misma direccion favorita
				DireccionFavorita df=((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getDireccionFavorita(sub_carrera.getDirfav_des());
				sub_carrera.setLatlng_des(new LatLon(df.getLatitud(),df.getLongitud()));
				
				Location loc_dirfav=new Location("dirfav");
				loc_dirfav.setLatitude(df.getLatitud());
				loc_dirfav.setLongitude(df.getLongitud());
				
				Location loc_actual=new Location("actual");
				loc_actual.setLatitude(cp.target.latitude);
				loc_actual.setLongitude(cp.target.longitude);
				
				Log.w(TAG, "distancia: "+loc_dirfav.distanceTo(loc_actual));
				
				if(loc_dirfav.distanceTo(loc_actual)<=10){
					//Hay direccion favorita en esta direccion ya no hay que actualizar
					actuar=false;
				}
			}
			Log.w(TAG, "actuar = "+actuar);
			if(actuar){
				
				// The favourite link is cleared, so the plain coordinates of the camera target
				// become the destination.
				sub_carrera.setDirfav_des(null);
				sub_carrera.setLatlng_des(new LatLon(cp.target.latitude, cp.target.longitude));
				
				// A lookup starts unless the one-shot lock is set; in that case the lock is only
				// released, so the next move geocodes again.
				if(!bloqueo_direccion){
					direccion_txt.setText("Obteniendo dirección ...");
					direccion=null;
					// The previous parser is aborted so that its late reply is not written over
					// the newer lookup's address.
					if(jParser!=null){
						jParser.abort();
					}
					ProcesarDirecciones dir=new ProcesarDirecciones();
					dir.execute(new LatLng(map.getCameraPosition().target.latitude,map.getCameraPosition().target.longitude));
						
				}else{
					bloqueo_direccion=false;
				}
			}
		}
	}
	
	/**
	 * Removes every favourite icon and label marker drawn before, then draws one icon and one
	 * label for each favourite in the session. An exception is logged and stops the drawing of the
	 * remaining favourites.
	 */
	public void cargarMarkersDirecciones(){
    	try {
    		if(m_marker_favoritos.size()>0){	//Remove previous markers
    			for (Map.Entry<Marker, DireccionFavorita> entry : m_marker_favoritos.entrySet()) {
    				Marker m=entry.getKey();
    				DireccionFavorita value = entry.getValue();
    				m.remove();
    			}
    			m_marker_favoritos.clear();
    		}
    		
    		if(l_labels_favoritos.size()>0){
    			for(Marker m:l_labels_favoritos){
    				m.remove();
    			}
    			l_labels_favoritos.clear();
    		}
    		
    		if(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()!=null){
	    		for(DireccionFavorita dirfav:((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_direcciones_favoritas()){
		        	pintarMarkerDireccionFavorita(dirfav);	        	
		        }
    		}		
        } catch (Exception ex) {
            Log.e(TAG, "No se pudo cargar las direcciones favoritas: "+ex);
            ex.printStackTrace();
        }
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    Log.i(TAG, "OnStart");
	    if(shouldStart){
	    	sub_carrera=obtenerSubCarrera();
	    	cargarMarkersDirecciones();
	    }
	}
	
	/**
	 * Returns the sub-ride for numero_orden, creating it in carrera if it does not exist yet. On
	 * any exception it finishes the host activity and returns null, which onCreateView checks.
	 */
	public SubCarrera obtenerSubCarrera(){
		Log.i(TAG, "Obteniendo subcarrera");
		SubCarrera subca=null;
		try {
			if(carrera.getSubCarrera(numero_orden)!=null){
				Log.i(TAG, "La subcarrera ya exitia");
				subca=new SubCarrera(carrera.getSubCarrera(numero_orden));
			}else{
				Log.i(TAG, "Se ha creado una nueva subcarrera");
				subca=new SubCarrera(carrera.createSubCarrera(numero_orden));
			}
		} catch (Exception ex) {
			Log.e(TAG, "Nos e pudo obtener la subcarrera "+ex);
			getActivity().finish();
		}
		return subca;
	}
	
	/**
	 * Sets the address and then refreshes the displayed text from it.
	 */
	public void actualizar_direccion(Direccion dir){
		direccion=dir;
		actualizar_direccion();
	}
	/**
	 * A favourite destination (id above 0) shows the favourite's name and leaves dir_des
	 * untouched. Otherwise direccion is stored as dir_des, and the text is a prompt when it is
	 * null or is built from street, number and district. For example, street S, null number and
	 * district D give "S , D". The text is not written while the map is pressed.
	 */
	public void actualizar_direccion(){
		String direccion_text="";
		if(sub_carrera.getDirfav_des()!=null && sub_carrera.getDirfav_des()>0){
			direccion_text=((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getDireccionFavorita(sub_carrera.getDirfav_des()).getNombre();
		}else{
			sub_carrera.setDir_des(direccion);
			
			try {
				Log.d(TAG, "Direccion: "+direccion);
				if(direccion==null){
					direccion_text="Indíquenos donde se baja";
				}else{
					Log.d(TAG, "Direccion: "+(direccion.getAvenida()!=null? direccion.getAvenida():"")+
							  (direccion.getNumero()!=null?(", "+direccion.getNumero()):"")+
							  (direccion.getDistrito()!=null?(" , "+direccion.getDistrito()):""));
					direccion_text=(direccion.getAvenida()!=null? direccion.getAvenida():"")+
								(direccion.getNumero()!=null?(", "+direccion.getNumero()):"")+
								(direccion.getDistrito()!=null?(" , "+direccion.getDistrito()):"");
				}				
			} catch (Exception ex) {
				Log.e(TAG, "Error actualizando direccion: "+ex);
			}
		}
		if(!is_map_pressed){
			direccion_txt.setText(direccion_text);
		}
	}
	
	/**
	 * Makes sure dir_des is never null. With pedirtaxi, a missing or empty street is set to "" so
	 * later readers find a non-null street. Without it, the save-as-favourite panel is shown
	 * instead.
	 */
	public void registrarSubCarrera(boolean pedirtaxi) {
		if(direccion==null){
			direccion=new Direccion();
		}
		sub_carrera.setDir_des(direccion);
		
		if(pedirtaxi){
			if(direccion==null){
				direccion=new Direccion();
			}
			
			if(sub_carrera.getDir_des()==null || sub_carrera.getDir_des().getAvenida()==null || sub_carrera.getDir_des().getAvenida().isEmpty()){
				Log.w(TAG, "No hay direccion de destino..");
				if(sub_carrera.getDir_des()==null){
					sub_carrera.setDir_des(new Direccion());
				}
				sub_carrera.getDir_des().setAvenida("");
			}else{
				Log.i(TAG, "Id_Carrera: "+carrera.getCo_carrer());
			}
		}else{
			mostrarOpcionesMarker(MODO_BUSCARDIRECCION);
		}
	}
	/**
	 * Shows a modal progress dialog and saves the camera target as a favourite in the background.
	 * The execute arguments are user code, name, latitude, longitude and type, in that order. On
	 * success, the new favourite is added to the session list, the dialog closes and a toast is
	 * shown. Then the ride is either committed (pedirtaxi) or the markers are redrawn. On failure,
	 * a connection-error toast is shown.
	 */
	private void registrarDireccionFavorita(String nombre, int tipo_dirfav, final boolean pedirtaxi){
		procesDialog=ProgressDialog.show(getActivity(), null,
				"Espere unos segundos...", true, false);
		
		new AsyncTask<Object, Object, DireccionFavorita>() {
			@Override
			protected void onPostExecute(DireccionFavorita result) {
				procesDialog.dismiss();
				if(result!=null){
					Log.i(TAG, "Se pudo guardar direccion favorita");
					((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_direcciones_favoritas().add(result);
				
					// Cerrar dialogo y mostrar mensaje de registro
					dialogo_direccion_favorita.dismiss();
					Toast toast = Toast.makeText(getActivity(), "Se guardo la dirección.", Toast.LENGTH_LONG);
			    	toast.show();
			    	if(pedirtaxi){
						registrarSubCarrera(true);
			    	}else{
			    		cargarMarkersDirecciones();
			    	}
				}else{
					Log.e(TAG, "No se ha podido guardar la direccion ");
					Toast toast = Toast.makeText(getActivity(), R.string.mensaje_error_conexion, Toast.LENGTH_LONG);
			    	toast.show();
				}
			}
			@Override
			protected DireccionFavorita doInBackground(Object... params) {
				DireccionFavorita res = null;
				// Each argument is turned back into its type through string conversion, so the
				// index order must match the execute call.
				int co_usuari=Integer.parseInt(""+params[0]);
				// The summary holds only street and number, and it is read from direccion on the
				// worker thread; with no address it stays "" and the reference stays null.
				String direccion_resumen="";
				String referencia=null;
				if(direccion!=null){
					direccion_resumen=(direccion.getAvenida()!=null? direccion.getAvenida():"")+
							 (direccion.getNumero()!=null?(", "+direccion.getNumero()):"");
					referencia=direccion.getReferencia(); 
				}
				String direccion_nombre=(""+params[1]);
				double latitud=Double.parseDouble(""+params[2]);
				double longitud=Double.parseDouble(""+params[3]);
							
				int tipo_dirfav=Integer.parseInt(""+params[4]);
				try {
					res = DireccionWS.registrarDireccion(co_usuari, direccion_resumen, direccion_nombre, latitud, longitud, tipo_dirfav, referencia);
				} catch (Exception ex) {
				   Log.e(TAG, "No se ha podido actualizar la carrera");
				   ex.printStackTrace();
				}
				return res;
			}
		}.execute(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getSesion().getUsuario().getCo_usuari(), 
				nombre,
				map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, tipo_dirfav);
	}
	
	public void cancelarBusqueda(View view){
		cambiarModo(MODO_NORMAL);
	}
	
	public void desbloquearPantallaDialogo(View view){
		Log.i(TAG, "Desbloqueando pantalla dialogo");
		mostrarOpcionesMarker(MODO_NORMAL);
	}
	
	/**
	 * Clears the panel's content each time. NORMAL hides the panel and its background and makes
	 * the address text clickable again. EDITARDIRECCION shows a welcome text. BUSCARDIRECCION dims
	 * the screen and offers yes (open the favourite dialog, then commit) or no (close the panel,
	 * then commit). Other values only clear the panel.
	 */
	public void mostrarOpcionesMarker(int tipo)
    {
        Log.i(TAG, "mostrarOpcionesMarker - tipo: "+tipo);
        opciones_marker_in_layout.removeAllViews();
        switch (tipo) {
		case MODO_NORMAL:
			bloqueo_background_dialogo.setVisibility(View.INVISIBLE);
			opciones_marker_layout.setVisibility(View.GONE);
			direccion_txt.setClickable(true);
			break;
		case MODO_EDITARDIRECCION:
			opciones_marker_layout.setVisibility(View.VISIBLE);
			TextView tv=new TextView(getActivity());
			tv.setPadding(5, 5, 5, 5);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.WHITE);
			tv.setText("Bienvenido a \n TeldeNia");
			opciones_marker_in_layout.addView(tv);
			break;
		case MODO_BUSCARDIRECCION:
			opciones_marker_layout.setVisibility(View.VISIBLE);
			bloqueo_background_dialogo.setVisibility(View.VISIBLE);
			principal_view.findViewById(R.id.opciones_layout).bringToFront();
			direccion_txt.setClickable(false);
			
			View child = getActivity().getLayoutInflater().inflate(R.layout.opcion_marker_guardar_direccion, null);
			child.findViewById(R.id.boton_si).setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					mostrarPopupAgendarDireccion(true);
					mostrarOpcionesMarker(MODO_NORMAL);
		        }
		    });
			child.findViewById(R.id.boton_no).setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					mostrarOpcionesMarker(MODO_NORMAL);
					registrarSubCarrera(true);
		        }
		    });
			opciones_marker_in_layout.addView(child);
			break;
		default:
			break;
		}
        
    }
	
	/**
	 * Fills the type spinner with the directory names. Selection looks up the icon by the same
	 * position in the directory list, so the spinner and the list must keep the same order.
	 */
	public void mostrarPopupAgendarDireccion(final boolean pedirtaxi) {
        Log.i(TAG, "mostrarPopupAgendarDireccion");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialog_layout=inflater.inflate(R.layout.popup_agendar_direccion, null); 
        final Spinner spin=(Spinner) dialog_layout.findViewById(R.id.tipo_spinner);
        final ImageView icon_tipo_direccion=(ImageView)  dialog_layout.findViewById(R.id.icon_tipo_direccion);
        
        List<String> list_tipos=new ArrayList<String>();
        for(Directorio dr:((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_directorio()){
        	list_tipos.add(dr.getNombre());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list_tipos);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
      //Para cargar imagen
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "Id seleccionado: "+id);
				int id_arcadj_tipo=((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_directorio().get(position).getId_arcadj();
				icon_tipo_direccion.setImageBitmap(((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(id_arcadj_tipo));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        builder.setView(dialog_layout).setPositiveButton("Agendar", new DialogInterface.OnClickListener() {
	        	   	public void onClick(DialogInterface dialog, int id) {
	        	   		// An empty name returns without saving.
	        	   		if(((EditText) dialog_layout.findViewById(R.id.nombre_direccion_txt)).getText().toString().isEmpty()){
	        	   			return;
	        	   		}
	        	   		String tipo=spin.getSelectedItem().toString();
	        	   		Log.i(TAG, "Se guardara el tipo de direccion: "+tipo);
	        	   		// The chosen name is matched back to a directory code; if no name matches,
	        	   		// type 0 is sent.
	        	   		int tipo_dirfav=0;
	        	   		for(Directorio dr:((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getL_directorio()){
		    	        	if(dr.getNombre().equals(tipo)){
	        	   				tipo_dirfav=dr.getCodigo();
	        	   				break;
				        	}
		    	        }
	        	   		registrarDireccionFavorita(((EditText) dialog_layout.findViewById(R.id.nombre_direccion_txt)).getText().toString(), tipo_dirfav, pedirtaxi);
	        	   	}
        	   	})
        	   	.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
        	   		public void onClick(DialogInterface dialog, int id) {
        	   			dialog.cancel();
        	   		}
        	   	});       
        dialogo_direccion_favorita=builder.create();
        dialogo_direccion_favorita.show();
       
        dialogo_direccion_favorita.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((EditText)principal_view.findViewById(R.id.nombre_direccion_txt)).requestFocus();				
			}
		});

	}
	
	/**
	 * Animates only between edit and normal. Entering edit slides the popup down from above over
	 * 500 ms and then shows the blocking background. Leaving edit slides it back up, then hides it
	 * and the background and closes the keyboard. A request for normal sets modo even when no
	 * popup was open; other modes are ignored.
	 */
	private void cambiarModo(int m){
		if(m==MODO_EDITARDIRECCION){
        	if(modo!=MODO_EDITARDIRECCION){
				
				popup_direccion_layout.setVisibility(View.VISIBLE);
				TranslateAnimation animation = new TranslateAnimation(0, 0, -popup_direccion_layout.getBottom(), 0); //FromXDelta, ToXDelta, FromYDelta, ToYDelta
	            animation.setDuration(500);
	            animation.setFillAfter(false);
	            animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						bloqueo_background.setVisibility(View.VISIBLE);
						popup_direccion_layout.bringToFront();
					}
				});
				
				TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, popup_direccion_layout.getBottom()); //FromXDelta, ToXDelta, FromYDelta, ToYDelta
				animation2.setDuration(500);
	            animation2.setFillAfter(true);
				popup_direccion_layout.startAnimation(animation);
				modo=m;
        	}
		}else if(m==MODO_NORMAL){
			if(modo==MODO_EDITARDIRECCION){
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -popup_direccion_layout.getBottom()); //FromXDelta, ToXDelta, FromYDelta, ToYDelta
	            animation.setDuration(500);
	            animation.setFillAfter(false);
	            animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
	
					@Override
					public void onAnimationEnd(Animation animation) {
						popup_direccion_layout.setVisibility(View.GONE);
						bloqueo_background.setVisibility(View.GONE);
						cerrarTeclado();
					}
	
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				
				TranslateAnimation animation2 = new TranslateAnimation(0, 0, popup_direccion_layout.getBottom(), 0); //FromXDelta, ToXDelta, FromYDelta, ToYDelta
				animation2.setDuration(500);
	            animation2.setFillAfter(true);
				popup_direccion_layout.startAnimation(animation);
			}
			modo=m;
		}
	}

	/**
	 * Shows the badge for this fragment's own stop order.
	 */
	private void pintarParada() {
		icono_parada_img.setImageResource(obtenerResourceParada(numero_orden));
	}
	
	/**
	 * Orders 1 to 3 get their own icon; any other value, including 0 and negatives, gets
	 * ic_parada_4.
	 */
	private int obtenerResourceParada(int orden){
		int resource=R.drawable.ic_parada_1;
		switch (orden) {
		case 1:
			resource=R.drawable.ic_parada_1;
			break;
		case 2:
			resource=R.drawable.ic_parada_2;
			break;
		case 3:
			resource=R.drawable.ic_parada_3;
			break;
		default:
			resource=R.drawable.ic_parada_4;
			break;
		}
		return resource;
	}
	
	/**
	 * Refreshes the button label and badge after the stop count changes. The label is chosen from
	 * carrera's count, with a single stop reading "Por aquí me bajo". The badge is chosen from the
	 * given count: it shows the stop icon when later stops exist, and the drop-off person icon
	 * otherwise.
	 */
	public void actualizarParadas(int paradas) {
		// The update runs only once the view has been built; otherwise it is only logged.
		if(principal_view!=null){
			Log.d(TAG, "Se actualizara todo lo que tenga que ver con las paradas");
			if(carrera.getNumero_paradas()==1){
				presupuesto_btn.setText("Por aquí me bajo");
			}else if(numero_orden==carrera.getNumero_paradas()){
        		presupuesto_btn.setText("Por aquí se baja el último");
        	}else{
        		presupuesto_btn.setText("Por aquí se baja el "+getOrdenNumero(numero_orden));
        	}
			if(paradas>1 && numero_orden<paradas){
	    		pintarParada();
	    	}else{
	    		icono_parada_img.setImageResource(R.drawable.person_icon_bajada);
	    	}
		}else{
			Log.e(TAG, "Trataba de actrualizar las paradas pero la vista era nula");
		}
	}
	
	/**
	 * Gives the Spanish ordinals for 1 to 4 and "" for anything else, so a 5th stop reads "Por
	 * aquí se baja el ".
	 */
	public String getOrdenNumero(int num){
		String s="";
		switch (num) {
		case 1:
			s="primero";
			break;
		case 2:
			s="segundo";
			break;
		case 3:
			s="tercero";
			break;
		case 4:
			s="cuarto";
			break;
		default:
			break;
		}
		return s;
	}
 	
 	/**
 	 * The icon comes from the favourite's own image id, or else from its directory type's image.
 	 * When neither gives an id above 0, or the bitmap is null, the default marker is used. The
 	 * marker is stored with its favourite and a name label is added at the same point.
 	 */
 	private void pintarMarkerDireccionFavorita(DireccionFavorita dirfav){
 		int arcadj_direccion=0;
 		if(dirfav.getId_arcadj()>0){
 			arcadj_direccion=dirfav.getId_arcadj();
 		}else{
 			Directorio directorio=((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getDirectorio(dirfav.getTipo_direccion());
 			if(directorio!=null){
 				arcadj_direccion=directorio.getId_arcadj();
 			}
 		}
 		Bitmap bm=null;
    	if(arcadj_direccion>0){
		 		bm=((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByIdArcadj(arcadj_direccion);
    	}
    	MarkerOptions options=new MarkerOptions().position(new LatLng(dirfav.getLatitud(), dirfav.getLongitud()));
    	if(bm==null){
    		bm=((ApplicationPT)getActivity().getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(getResources(), R.drawable.marker_default);
    	}
    	MarkerOptions dirfav_mo = options.icon(BitmapDescriptorFactory.fromBitmap(bm));
	    Marker m=map.addMarker(dirfav_mo);
	    m_marker_favoritos.put(m, dirfav);
	    pintarLabelDireccionFavorita(dirfav);
 	}
 	
 	/**
 	 * Draws the name in 16-px black text, centred and wrapped to a 120-px width, into a bitmap of
 	 * the layout's size. Anchor (0.5, 0) puts the label's top centre on the point, so the text
 	 * hangs below the icon, which keeps the default bottom-centre anchor.
 	 */
 	private void pintarLabelDireccionFavorita(DireccionFavorita dirfav){
        TextPaint pt = new TextPaint();
        pt.setColor(Color.BLACK);
        pt.setTextSize(16);
        pt.setAntiAlias(true);

        StaticLayout sl = new StaticLayout(dirfav.getNombre(), pt, 120, Layout.Alignment.ALIGN_CENTER, 1f, 0, false);

        int width = sl.getWidth();
        int height = sl.getHeight();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        sl.draw(canvas);
        
        //Create the marker options object
        MarkerOptions dirfav_mo_label = new MarkerOptions()
                .anchor(0.5f, 0.0f)
                .snippet("label")
                .position(new LatLng(dirfav.getLatitud(), dirfav.getLongitud()))
                .icon(BitmapDescriptorFactory.fromBitmap(bmp));

        //Add the marker to the map
        Marker m_label=map.addMarker(dirfav_mo_label);
        l_labels_favoritos.add(m_label);
 	}
 	
 	/**
 	 * Hides the soft keyboard using the address field's window token.
 	 */
 	private void cerrarTeclado(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(direccion_txt.getWindowToken(), 0);
 	}
	
	/**
	 * Hides and disables the confirm button while locked; onMapTouch locks it on touch-down and
	 * ProcesarDirecciones unlocks it when a lookup finishes.
	 */
	public void cambiarBloqueoBoton(boolean bloqueo){
		
		presupuesto_btn.setClickable(!bloqueo);
		if(bloqueo){
			presupuesto_btn.setVisibility(View.GONE);
		}else{
			presupuesto_btn.setVisibility(View.VISIBLE);
		}
	}
	
    // Clase para parsear las direcciones
    private class ProcesarDirecciones extends AsyncTask<LatLng, Integer, JSONObject> {
    	protected void onPostExecute(JSONObject json) {
    		// When the destination is not a favourite, the address is reset and parsed from the
    		// reply. When it is a favourite, the reply is ignored, the parser reference is cleared
    		// and the favourite's name is shown.
    		if(!(sub_carrera.getDirfav_des()!=null && sub_carrera.getDirfav_des()!=0)){
    			direccion=null;
    			cambiarBloqueoBoton(false);
    			boolean actualizar=true;
    			try {
    				if (json!=null) {
    					// A false "ok" marks a request that was aborted. The text is then left
    					// untouched, because a newer request owns it. The Geocoding answer itself
    					// has no "ok", and counts as not aborted.
    					if(json.optBoolean("ok", true)){
							Log.d("ProcesarDirecciones", "Result != null: "+json.toString());
		    				// Only the first result is read; the street is the long_name of the
		    				// last component whose type contains "route".
		    				JSONArray location=json.getJSONArray("results");
		    				if (location.length()>0) {
		    					//Usamos solo el primero porque es el mas preciso al parecer
		                        String avenida="";
		                        JSONArray add_array=location.getJSONObject(0).getJSONArray("address_components");
		                        for (int i=0; i<add_array.length(); i++) {
		                            JSONObject p = add_array.getJSONObject(i);
		                            
		                            for (int j=0; j<p.getJSONArray("types").length(); j++) {
		                                String q=p.getJSONArray("types").getString(j);
		                                Log.i(TAG, "tipo: "+q);
		                                if(q.contains("route")){
		                                	avenida = p.getString("long_name");
		                                }
		                                if(q.contains("locality")){
		                                	p.getString("long_name");
		                                }
		                            }
		                        }
		                        // A Direccion is created only for a non-empty street; otherwise
		                        // direccion stays null and the text falls back to the prompt.
		                        if(avenida!=null && !avenida.isEmpty()){
			                        direccion=new Direccion();
			                        direccion.setAvenida(avenida);
		                        }
		    				}
    					}else{
    						Log.d("ProcesarDirecciones", "El JSON traido se aborto");
    						actualizar=false;
    					}
    				}else{
    					// A null reply means the request failed, so a connection-error toast is
    					// shown; direccion stays null and the prompt text follows.
    					Toast.makeText(getActivity(), R.string.mensaje_error_conexion, Toast.LENGTH_LONG).show();
    				}   
    			} catch (Exception ex) {
    				Log.e("EndMapFragment", "Error procesando direcciones: "+ex);
    				ex.printStackTrace();
    			}   
    			// Skipped only for an aborted reply, so that the newer lookup sets the text.
    			if(actualizar){
    				actualizar_direccion();
    			}
    		}else{
    			jParser=null; 
    			cambiarBloqueoBoton(false);
    			actualizar_direccion();
    		}
    	}
		@Override
		protected JSONObject doInBackground(LatLng... params) {
			JSONObject json=null;
			try {
				String url="https://maps.googleapis.com/maps/api/geocode/json?latlng="+params[0].latitude+","+params[0].longitude+"&sensor=true";
				Log.i(TAG, "Consultando URL: "+url);
				
				jParser=new GeodecodingJSONParser();
				json=jParser.getJSONFromUrl(url);
			} catch (Exception e) {
				Log.e("ProcesarDirecciones", "Ex: "+e);
			}
			return json;
		}
    }
}
