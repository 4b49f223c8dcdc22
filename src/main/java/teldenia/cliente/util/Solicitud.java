/*
 * Serializable request record whose fields are set and read one by one with no validation. Price
 * and payment mode are kept as strings exactly as given, with no parsing.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class Solicitud implements Serializable {
	
	//===========================================================================
	//  CONSTANTES	
	//===========================================================================
	
	private static final String TAG = "Solicitud";
	
	/**
	 * A primitive int, so an unset id reads as 0, not null.
	 */
	private int id_carrera;
	private String distrito_hasta;
	private String precio;
	private String modo_pago;
	private String cliente;
	/**
	 * Held by reference: the setter stores the caller's LatLon and the getter returns that same
	 * instance, so changes made through either are seen by the other.
	 */
	private LatLon pos_cliente;
	
	public int getId_carrera() {
		return id_carrera;
	}
	public void setId_carrera(int id_carrera) {
		this.id_carrera = id_carrera;
	}
	public String getDistrito_hasta() {
		return distrito_hasta;
	}
	public void setDistrito_hasta(String distrito_hasta) {
		this.distrito_hasta = distrito_hasta;
	}
	public String getPrecio() {
		return precio;
	}
	public void setPrecio(String precio) {
		this.precio = precio;
	}
	public String getModo_pago() {
		return modo_pago;
	}
	public void setModo_pago(String modo_pago) {
		this.modo_pago = modo_pago;
	}
	public String getCliente() {
		return cliente;
	}
	public void setCliente(String cliente) {
		this.cliente = cliente;
	}
	public LatLon getPos_cliente() {
		return pos_cliente;
	}
	public void setPos_cliente(LatLon pos_cliente) {
		this.pos_cliente = pos_cliente;
	}
}
