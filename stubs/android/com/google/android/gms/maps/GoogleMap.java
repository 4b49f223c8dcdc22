// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (the old maps API with
// SupportMapFragment.getMap(), which no served release has). It draws no map: it keeps its markers,
// polylines, camera and padding in memory, and its view (a plain FrameLayout) pans the camera on a
// drag, hands a tap on a marker to the marker-click listener and shows the my-location button.
// Every camera move ends in one call to the camera-change listener, posted to the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private static final float ZOOM_MIN = 2f;
	private static final float ZOOM_MAX = 21f;
	/** Width of the whole world at zoom 0, in dp. */
	private static final float MUNDO_DP = 256f;
	/** Side of the area above a marker's point that counts as a tap on it, in dp. */
	private static final float MARKER_DP = 48f;

	private final Handler principal = new Handler(Looper.getMainLooper());
	private final List<Marker> marcadores = new ArrayList<Marker>();
	private final List<Polyline> polilineas = new ArrayList<Polyline>();
	private final UiSettings ajustes = new UiSettings(this);
	private CameraPosition camara = new CameraPosition(new LatLng(0, 0));
	private float zoom = ZOOM_MIN;
	private int rellenoIzq, rellenoSup, rellenoDer, rellenoInf;
	private boolean miUbicacion;
	private OnCameraChangeListener camaraListener;
	private OnMarkerClickListener markerListener;
	private OnMyLocationButtonClickListener ubicacionListener;
	private Vista vista;

	GoogleMap() {
	}

	/** Makes the map's view; the newest one gives the map its size. */
	View crearVista(Context context) {
		vista = new Vista(context);
		actualizarBoton();
		return vista;
	}

	public CameraPosition getCameraPosition() {
		return camara;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marcador = new Marker(options, marcadores);
		marcadores.add(marcador);
		return marcador;
	}

	/** Null options (a route with no points) add nothing. */
	public Polyline addPolyline(PolylineOptions options) {
		if (options == null)
			return null;
		Polyline polilinea = new Polyline(options);
		polilineas.add(polilinea);
		return polilinea;
	}

	public void moveCamera(CameraUpdate update) {
		mover(update);
	}

	/** Moves at once, like moveCamera. */
	public void animateCamera(CameraUpdate update) {
		mover(update);
	}

	/** Pixels; the camera target is the centre of the area inside the padding. */
	public void setPadding(int left, int top, int right, int bottom) {
		rellenoIzq = left;
		rellenoSup = top;
		rellenoDer = right;
		rellenoInf = bottom;
	}

	public void setMyLocationEnabled(boolean enabled) {
		miUbicacion = enabled;
		actualizarBoton();
	}

	public UiSettings getUiSettings() {
		return ajustes;
	}

	public Projection getProjection() {
		int ancho = vista == null ? 0 : vista.getWidth();
		int alto = vista == null ? 0 : vista.getHeight();
		return new Projection(camara.target, escala(),
				rellenoIzq + (ancho - rellenoIzq - rellenoDer) / 2f,
				rellenoSup + (alto - rellenoSup - rellenoInf) / 2f, ancho, alto);
	}

	/** Null clears the listener. */
	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		camaraListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		ubicacionListener = listener;
	}

	private float densidad() {
		return vista == null ? 1f : vista.getResources().getDisplayMetrics().density;
	}

	/** Pixels per degree at the current zoom. */
	private double escala() {
		return densidad() * MUNDO_DP * Math.pow(2, zoom) / 360.0;
	}

	private void mover(CameraUpdate cambio) {
		LatLng objetivo = camara.target;
		if (cambio.limites != null) {
			LatLng so = cambio.limites.southwest;
			LatLng ne = cambio.limites.northeast;
			objetivo = new LatLng((so.latitude + ne.latitude) / 2, (so.longitude + ne.longitude) / 2);
			float ancho = (vista == null ? 0 : vista.getWidth()) - rellenoIzq - rellenoDer - 2 * cambio.relleno;
			float alto = (vista == null ? 0 : vista.getHeight()) - rellenoSup - rellenoInf - 2 * cambio.relleno;
			// Before layout the view has no size, and the zoom stays as it is. A single point fits
			// at any zoom, and gets the highest.
			if (ancho > 0 && alto > 0) {
				double pixelesPorGrado = Math.min(ancho / (ne.longitude - so.longitude), alto / (ne.latitude - so.latitude));
				zoom = (float) (Math.log(pixelesPorGrado * 360.0 / (densidad() * MUNDO_DP)) / Math.log(2));
			}
		}
		if (cambio.objetivo != null)
			objetivo = cambio.objetivo;
		if (!Float.isNaN(cambio.zoom))
			zoom = cambio.zoom;
		zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom + cambio.cambioZoom));
		camara = new CameraPosition(objetivo);
		avisarCambio();
	}

	/** Tells the listener of the camera as it is now, once the current main-thread work is done. */
	private void avisarCambio() {
		final CameraPosition posicion = camara;
		principal.post(new Runnable() {
			@Override
			public void run() {
				if (camaraListener != null)
					camaraListener.onCameraChange(posicion);
			}
		});
	}

	void actualizarBoton() {
		if (vista != null)
			vista.botonUbicacion.setVisibility(miUbicacion && ajustes.botonUbicacion ? View.VISIBLE : View.GONE);
	}

	/** The topmost marker whose pin area (MARKER_DP square standing on its point) holds the tap gets the click. */
	private void tocar(float x, float y) {
		Projection proyeccion = getProjection();
		float lado = MARKER_DP * densidad();
		for (int i = marcadores.size() - 1; i >= 0; i--) {
			Marker marcador = marcadores.get(i);
			Point punto = proyeccion.toScreenLocation(marcador.getPosition());
			if (Math.abs(x - punto.x) <= lado / 2 && y <= punto.y && y >= punto.y - lado) {
				// false asks for the default: centring on the marker.
				if (markerListener == null || !markerListener.onMarkerClick(marcador))
					animateCamera(CameraUpdateFactory.newLatLng(marcador.getPosition()));
				return;
			}
		}
	}

	/** Without a listener that takes the click, the camera goes to the device's last known fix. */
	private void tocarBotonUbicacion(Context context) {
		if (ubicacionListener != null && ubicacionListener.onMyLocationButtonClick())
			return;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fijo = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fijo == null)
			fijo = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (fijo != null)
			animateCamera(CameraUpdateFactory.newLatLng(new LatLng(fijo.getLatitude(), fijo.getLongitude())));
	}

	/** The map's view: a plain background that takes drags and taps, with the my-location button. */
	private final class Vista extends FrameLayout {

		final Button botonUbicacion;
		private final int holgura;
		private float xInicial, yInicial, xPrevio, yPrevio;
		private boolean arrastrando;

		Vista(final Context context) {
			super(context);
			setBackgroundColor(0xFFE8E4D8);
			holgura = ViewConfiguration.get(context).getScaledTouchSlop();
			botonUbicacion = new Button(context);
			botonUbicacion.setText("Mi ubicaci\u00f3n");
			botonUbicacion.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tocarBotonUbicacion(context);
				}
			});
			addView(botonUbicacion, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					xInicial = xPrevio = ev.getX();
					yInicial = yPrevio = ev.getY();
					arrastrando = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!arrastrando && Math.hypot(ev.getX() - xInicial, ev.getY() - yInicial) > holgura)
						arrastrando = true;
					if (arrastrando) {
						// The map follows the finger: dragging right shows what lies to the west.
						double escala = escala();
						camara = new CameraPosition(new LatLng(camara.target.latitude + (ev.getY() - yPrevio) / escala,
								camara.target.longitude - (ev.getX() - xPrevio) / escala));
						xPrevio = ev.getX();
						yPrevio = ev.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (arrastrando)
						avisarCambio();
					else
						tocar(ev.getX(), ev.getY());
					break;
				case MotionEvent.ACTION_CANCEL:
					if (arrastrando)
						avisarCambio();
					break;
			}
			return true;
		}
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}
}
