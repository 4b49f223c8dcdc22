/*
 * Serializable record of one vehicle, with plain accessors and a toString that prints all seven
 * fields. Every field is either boxed or a String, so a fresh instance holds only nulls and each
 * field can be cleared again with null. Persona holds one of these and prints it inside its own
 * toString.
 */
package teldenia.cliente.util;

import java.io.Serializable;

/**
 * Vehicle data nested inside Persona.
 */
public class Vehiculo implements Serializable {

	private Integer co_vehicu;
	private String co_plaveh;
	private String no_marcas;
	private String no_modelo;
	/**
	 * Stored as text, so the setter accepts any string and nothing here checks that it is numeric.
	 */
	private String nu_anofab;
	private String no_colveh;
	/**
	 * Boxed Integer, null until set.
	 */
	private Integer id_fotveh;

	public Integer getCo_vehicu() {
		return co_vehicu;
	}
	public void setCo_vehicu(Integer co_vehicu) {
		this.co_vehicu = co_vehicu;
	}
	public String getCo_plaveh() {
		return co_plaveh;
	}
	public void setCo_plaveh(String co_plaveh) {
		this.co_plaveh = co_plaveh;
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
	public String getNu_anofab() {
		return nu_anofab;
	}
	public void setNu_anofab(String nu_anofab) {
		this.nu_anofab = nu_anofab;
	}
	public String getNo_colveh() {
		return no_colveh;
	}
	public void setNo_colveh(String no_colveh) {
		this.no_colveh = no_colveh;
	}
	public Integer getId_fotveh() {
		return id_fotveh;
	}
	public void setId_fotveh(Integer id_fotveh) {
		this.id_fotveh = id_fotveh;
	}

	@Override
	public String toString() {
		return "Vehiculo{" +
				"co_vehicu=" + co_vehicu +
				", co_plaveh=" + co_plaveh +
				", no_marcas=" + no_marcas +
				", no_modelo=" + no_modelo +
				", nu_anofab=" + nu_anofab +
				", no_colveh=" + no_colveh +
				", id_fotveh=" + id_fotveh +
				'}';
	}
}
