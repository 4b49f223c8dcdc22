package teldenia.cliente.util;

import android.location.Location;

import java.io.Serializable;

/**
 * Par latitud/longitud que viaja en Intents (Java serialization) y en Gson.
 */
public class LatLon implements Serializable {

	private Double latitud;
	private Double longitud;

	public LatLon(Double latitud, Double longitud) {
		this.latitud = latitud;
		this.longitud = longitud;
	}

	public LatLon(LatLon ll) {
		this.latitud = ll.getLatitud();
		this.longitud = ll.getLongitud();
	}

	public Double getLatitud() {
		return latitud;
	}

	public Double getLongitud() {
		return longitud;
	}

	/**
	 * Location con latitud y longitud puestas, para medir distancias con distanceTo.
	 */
	public Location toLocation() {
		Location loc = new Location("latlon");
		loc.setLatitude(latitud);
		loc.setLongitude(longitud);
		return loc;
	}

	@Override
	public String toString() {
		return "LatLon{" +
				"latitud=" + latitud +
				", longitud=" + longitud +
				'}';
	}
}
