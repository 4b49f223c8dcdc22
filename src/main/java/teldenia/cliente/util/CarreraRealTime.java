/*
 * Holds a live snapshot of a ride in progress: the taxi's plate, its latitude and longitude, and a
 * state code meant to be one of the five constants. It is a plain mutable holder and, unlike
 * Carrera, not Serializable.
 */
package teldenia.cliente.util;

public class CarreraRealTime {

	/**
	 * State codes run from 0 to 4, and a new instance starts at 0, which equals EN_CAMINO.
	 */
	public static final int EN_CAMINO = 0;
	public static final int ABORDO = 1;
	public static final int CANCELADO = 2;
	public static final int TERMINADO = 3;
	public static final int TAXI_ESPERANDO = 4;
	
	private String placa_taxista;
	private double latitud_taxista;
	private double longitud_taxista;
	private int estado_carrera;
	
	public String getPlaca_taxista() {
		return placa_taxista;
	}
	public void setPlaca_taxista(String placa_taxista) {
		this.placa_taxista = placa_taxista;
	}
	public double getLatitud_taxista() {
		return latitud_taxista;
	}
	public void setLatitud_taxista(double latitud_taxista) {
		this.latitud_taxista = latitud_taxista;
	}
	public double getLongitud_taxista() {
		return longitud_taxista;
	}
	public void setLongitud_taxista(double longitud_taxista) {
		this.longitud_taxista = longitud_taxista;
	}
	public int getEstado_carrera() {
		return estado_carrera;
	}
	public void setEstado_carrera(int estado_carrera) {
		this.estado_carrera = estado_carrera;
	}
}
