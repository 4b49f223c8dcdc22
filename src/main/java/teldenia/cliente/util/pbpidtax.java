/*
 * Flat serializable record with no behaviour beyond getters and setters. It repeats identity
 * fields that Persona also has (co_docide and the three name fields) and vehicle fields that
 * Vehiculo also has (co_plaveh, no_marcas, no_modelo), plus coordinates and two more values. It
 * has no toString override, so printing it gives Object's default class-name-and-hash text. It has
 * no name-joining method either, so callers that want a full name must combine the three name
 * fields themselves.
 */
package teldenia.cliente.util;

import java.io.Serializable;

/**
 * Flat record that holds a person's name, vehicle and GPS data in one object.
 */
public class pbpidtax implements Serializable {
	private String co_plaveh;
	private String co_docide;
	private String no_nombre;
	private String no_apepat;
	private String no_apemat;
	private String no_marcas;
	private String no_modelo;
	/**
	 * Boxed Doubles that stay null until set; unboxing a null into a primitive double throws
	 * NullPointerException.
	 */
	private Double nu_geolat;
	private Double nu_geolon;
	/**
	 * Boxed Integer, null when unset, with the same unboxing caveat.
	 */
	private Integer va_dismet;
	/**
	 * Plain string stored exactly as given, with no parsing or format check.
	 */
	private String di_posgps;
	
	public String getCo_plaveh() {
		return co_plaveh;
	}
	public void setCo_plaveh(String co_plaveh) {
		this.co_plaveh = co_plaveh;
	}
	public String getCo_docide() {
		return co_docide;
	}
	public void setCo_docide(String co_docide) {
		this.co_docide = co_docide;
	}
	public String getNo_apepat() {
		return no_apepat;
	}
	public void setNo_apepat(String no_apepat) {
		this.no_apepat = no_apepat;
	}
	public String getNo_apemat() {
		return no_apemat;
	}
	public void setNo_apemat(String no_apemat) {
		this.no_apemat = no_apemat;
	}
	public String getNo_nombre() {
		return no_nombre;
	}
	public void setNo_nombre(String no_nombre) {
		this.no_nombre = no_nombre;
	}
	public Double getNu_geolat() {
		return nu_geolat;
	}
	public void setNu_geolat(Double nu_geolat) {
		this.nu_geolat = nu_geolat;
	}
	public Double getNu_geolon() {
		return nu_geolon;
	}
	public void setNu_geolon(Double nu_geolon) {
		this.nu_geolon = nu_geolon;
	}
	public String getNo_marcas() {
		return no_marcas;
	}
	public void setNo_marcas(String no_marcas) {
		this.no_marcas = no_marcas;
	}
	public String getNo_modelo() {
		return no_modelo;
	}
	public void setNo_modelo(String no_modelo) {
		this.no_modelo = no_modelo;
	}
	public Integer getVa_dismet() {
		return va_dismet;
	}
	public void setVa_dismet(Integer va_dismet) {
		this.va_dismet = va_dismet;
	}
	public String getDi_posgps() {
		return di_posgps;
	}
	public void setDi_posgps(String di_posgps) {
		this.di_posgps = di_posgps;
	}		
}
