package teldenia.cliente.util;

import java.io.Serializable;

/**
 * Datos de una subcarrera de una carrera
 */
public class SubCarrera implements Serializable {
	
	//-------------------------------------------------------------------------
	//  Atributos
	//-------------------------------------------------------------------------
	
	/**
	 * Orden
	 */
	private int orden;
	
	/**
	 * Dirección inicial
	 */
	private Direccion dir_ini;
	
	/**
	 * Inicial - Geolocalización
	 */
	private LatLon latlng_ini;
	
	/**
	 * Identificador de la dirección favorita de inicio
	 */
	private Integer dirfav_ini;
	
	/**
	 * Dirección final
	 */
	private Direccion dir_des;
	
	/**
	 * Final - Geolocalización
	 */
	private LatLon latlng_des;
	
	/**
	 * Identificador de la dirección favorita de destino
	 */
	private Integer dirfav_des;

	/**
	 * Indicador de la ultima sub carrera
	 */
	private boolean il_desfin;
	
	//-------------------------------------------------------------------------
	//  Constructores
	//-------------------------------------------------------------------------
	
	public SubCarrera() {}
	
	/**
	 * Construye una nueva instancia con todos los datos extraidos del objeto ejemplar.
	 *  
	 * @param ejemplar el objeto del cual extraer los datos
	 */
	public SubCarrera(SubCarrera ejemplar) {
		// Direccion and LatLon are copied through their copy constructors, so changing the copy's
		// addresses does not change the source.
		this.orden = ejemplar.getOrden();
		this.dir_ini = ejemplar.getDir_ini() != null ? new Direccion(ejemplar.getDir_ini()) : null;
		this.latlng_ini = ejemplar.getLatlng_ini() != null ? new LatLon(ejemplar.getLatlng_ini()) : null;
		this.dirfav_ini = ejemplar.getDirfav_ini();
		this.dir_des = ejemplar.getDir_des() != null ? new Direccion(ejemplar.getDir_des()) : null;
		this.latlng_des = ejemplar.getLatlng_des() != null ? new LatLon(ejemplar.getLatlng_des()) : null;
		this.dirfav_des = ejemplar.getDirfav_des();
		this.il_desfin = ejemplar.isIl_desfin(); 
	}

	/**
	 * Construye una nueva instancia con el orden indicado
	 * @param orden el orden de la subcarrera
	 */
	public SubCarrera(int orden){
		this.orden = orden;
	}
	
	//-------------------------------------------------------------------------
	//  Getters y setters
	//-------------------------------------------------------------------------
	
	public int getOrden() {
		return orden;
	}
	
	public void setOrden(int orden) {
		this.orden = orden;
	}
	
	public Direccion getDir_ini() {
		return dir_ini;
	}
	
	public void setDir_ini(Direccion dir_ini) {
		this.dir_ini = dir_ini;
	}
	
	public LatLon getLatlng_ini() {
		return latlng_ini;
	}
	
	public void setLatlng_ini(LatLon latlng_ini) {
		this.latlng_ini = latlng_ini;
	}
	
	public Integer getDirfav_ini() {
		return dirfav_ini;
	}
	
	public void setDirfav_ini(Integer dirfav_ini) {
		this.dirfav_ini = dirfav_ini;
	}
	
	public Direccion getDir_des() {
		return dir_des;
	}
	
	public void setDir_des(Direccion dir_des) {
		this.dir_des = dir_des;
	}
	
	public LatLon getLatlng_des() {
		return latlng_des;
	}
	
	public void setLatlng_des(LatLon latlng_des) {
		this.latlng_des = latlng_des;
	}
	
	public Integer getDirfav_des() {
		return dirfav_des;
	}
	
	public void setDirfav_des(Integer dirfav_des) {
		this.dirfav_des = dirfav_des;
	}

	/**
	 * Marks the last leg of the ride.
	 */
	public boolean isIl_desfin() {
		return il_desfin;
	}

	public void setIl_desfin(boolean il_desfin) {
		this.il_desfin = il_desfin;
	}

	@Override
	public String toString() {
		return "SubCarrera{" +
				"orden=" + orden +
				", dir_ini=" + dir_ini +
				", latlng_ini=" + latlng_ini +
				", dirfav_ini=" + dirfav_ini +
				", dir_des=" + dir_des +
				", latlng_des=" + latlng_des +
				", dirfav_des=" + dirfav_des +
				", il_desfin=" + il_desfin +
				'}';
	}
}
