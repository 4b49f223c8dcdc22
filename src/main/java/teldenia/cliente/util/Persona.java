/*
 * Serializable record of one person: identity and contact strings, some boxed optional values, an
 * attached Vehiculo, a numeric state and the co_corpor/no_corpor pair. The accessors read and
 * write each field with no checks, so any value, including null, is stored as given.
 * obtenerNombreCompleto builds a display name from the three name fields, and toString prints a
 * text dump that includes the nested Vehiculo through its own toString.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class Persona implements Serializable {
	
	/**
	 * Allowed values for ti_estado; setTi_estado does not check them, so any int can be stored.
	 */
	public static final int ESTADO_DISPONIBLE = 1;
	public static final int ESTADO_NO_DISPONIBLE = 2;
	public static final int ESTADO_OCUPADO = 3;
	
	private int co_person;
	private String co_docide;
	private String no_nombre;
	private String no_apepat;
	private String no_apemat;
	private String nu_telefo;
	/**
	 * These are boxed, unlike co_person, so they can stay null when unset; co_person defaults to
	 * 0.
	 */
	private Integer id_fottax;
	private Integer ca_puntos;
	private Character sexo;
	
	private Vehiculo vehiculo;
	/**
	 * New instances start as ESTADO_NO_DISPONIBLE (2) until setTi_estado is called.
	 */
	private int ti_estado = ESTADO_NO_DISPONIBLE;

	private Integer co_corpor;
	private String no_corpor;
	
	public int getCo_person() {
		return co_person;
	}
	public void setCo_person(int co_person) {
		this.co_person = co_person;
	}
	public String getCo_docide() {
		return co_docide;
	}
	public void setCo_docide(String co_docide) {
		this.co_docide = co_docide;
	}
	public String getNo_nombre() {
		return no_nombre;
	}
	public void setNo_nombre(String no_nombre) {
		this.no_nombre = no_nombre;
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
	public String getNu_telefo() {
		return nu_telefo;
	}
	public void setNu_telefo(String nu_telefo) {
		this.nu_telefo = nu_telefo;
	}
	public Vehiculo getVehiculo() {
		return vehiculo;
	}
	public void setVehiculo(Vehiculo vehiculo) {
		this.vehiculo = vehiculo;
	}
	public int getTi_estado() {
		return ti_estado;
	}
	public void setTi_estado(int ti_estado) {
		this.ti_estado = ti_estado;
	}
	public Integer getId_fottax() {
		return id_fottax;
	}
	public void setId_fottax(Integer id_fottax) {
		this.id_fottax = id_fottax;
	}
	public Integer getCa_puntos() {
		return ca_puntos;
	}
	public void setCa_puntos(Integer ca_puntos) {
		this.ca_puntos = ca_puntos;
	}
	public Character getSexo() {
		return sexo;
	}
	public void setSexo(Character sexo) {
		this.sexo = sexo;
	}
	public Integer getCo_corpor() {
		return co_corpor;
	}
	public void setCo_corpor(Integer co_corpor) {
		this.co_corpor = co_corpor;
	}
	public String getNo_corpor() {
		return no_corpor;
	}
	public void setNo_corpor(String no_corpor) {
		this.no_corpor = no_corpor;
	}
	/**
	 * Joins the name fields, skips each null one and puts a space before each surname that is
	 * present. For example, no_nombre Ana, no_apepat null and no_apemat Ruiz give "Ana Ruiz"; all
	 * three null give an empty string.
	 */
	public String obtenerNombreCompleto() {
		String user = "";
		user = user + (no_nombre != null ? no_nombre : "");
		user = user + (no_apepat != null ? " " + no_apepat : "");
		user = user + (no_apemat != null ? " " + no_apemat : "");

		return user;
	}

	@Override
	public String toString() {
		return "Persona{" +
				"co_person=" + co_person +
				", co_docide=" + co_docide +
				", no_nombre=" + no_nombre +
				", no_apepat=" + no_apepat +
				", no_apemat=" + no_apemat +
				", nu_telefo=" + nu_telefo +
				", id_fottax=" + id_fottax +
				", vehiculo=" + vehiculo +
				", ti_estado=" + ti_estado +
				'}';
	}
}
