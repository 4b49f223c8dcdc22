// Stand-in for Google Play services' com.google.android.gms.location.LocationClient (old API, not
// served): connecting is posted to the main thread, and the last location is Android's
// LocationManager's last known fix, GPS first, then network.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final Context contexto;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler principal = new Handler(Looper.getMainLooper());
	private final Runnable conexion = new Runnable() {
		@Override
		public void run() {
			conectando = false;
			conectado = true;
			callbacks.onConnected(null);
		}
	};
	private boolean conectando;
	private volatile boolean conectado;

	/** The stand-in services are always there, so the connection never fails and failedListener is never called. */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		contexto = context;
		callbacks = connectionCallbacks;
	}

	/** Calls onConnected later on the main thread; does nothing while connecting or connected. */
	public void connect() {
		if (conectando || conectado)
			return;
		conectando = true;
		principal.post(conexion);
	}

	/** Drops the connection, or a pending connect, without a callback. */
	public void disconnect() {
		principal.removeCallbacks(conexion);
		conectando = false;
		conectado = false;
	}

	public boolean isConnected() {
		return conectado;
	}

	/** The last known fix, or null when there is none or the client is not connected. Any thread. */
	public Location getLastLocation() {
		if (!conectado)
			return null;
		LocationManager lm = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
		Location fijo = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fijo == null)
			fijo = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return fijo;
	}
}
