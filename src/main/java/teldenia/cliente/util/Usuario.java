/*
 * Serializable holder that pairs an account number and name with a Persona object, which it stores
 * by reference.
 */
package teldenia.cliente.util;

import java.io.Serializable;

/**
 * Account record linked to a Persona.
 */
public class Usuario implements Serializable {
	
	private Integer co_usuari;
	private String no_usuari;
	private Persona persona;
	
	public Integer getCo_usuari() {
		return co_usuari;
	}
	public void setCo_usuari(Integer co_usuari) {
		this.co_usuari = co_usuari;
	}
	public String getNo_usuari() {
		return no_usuari;
	}
	public void setNo_usuari(String no_usuari) {
		this.no_usuari = no_usuari;
	}
	public Persona getPersona() {
		return persona;
	}
	public void setPersona(Persona persona) {
		this.persona = persona;
	}

	/**
	 * Embeds the Persona's own toString, so the output also includes that Persona's nested
	 * Vehiculo.
	 */
	@Override
	public String toString() {
		return "Usuario{" +
				"co_usuari=" + co_usuari +
				", no_usuari=" + no_usuari +
				", persona=" + persona +
				'}';
	}
}
