/*
 * Serializable holder of a taxista's position and status, with plain accessors and a toString that
 * prints all four fields.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class PosicionTaxista implements Serializable {

	/**
	 * Primitive fields default to 0 and 0.0, so an unset position reads as 0,0 instead of null;
	 * PosicionCarrera uses boxed types for the same data.
	 */
	private int co_taxist;
	private double gr_ubilat;
	private double gr_ubilon;
	private int co_estado;
	
	public int getCo_taxist() {
		return co_taxist;
	}
	public void setCo_taxist(int co_taxist) {
		this.co_taxist = co_taxist;
	}
	public double getGr_ubilat() {
		return gr_ubilat;
	}
	public void setGr_ubilat(double gr_ubilat) {
		this.gr_ubilat = gr_ubilat;
	}
	public double getGr_ubilon() {
		return gr_ubilon;
	}
	public void setGr_ubilon(double gr_ubilon) {
		this.gr_ubilon = gr_ubilon;
	}
	public int getCo_estado() {
		return co_estado;
	}
	public void setCo_estado(int co_estado) {
		this.co_estado = co_estado;
	}

	@Override
	public String toString() {
		return "PosicionTaxista{" +
				"co_taxist=" + co_taxist +
				", gr_ubilat=" + gr_ubilat +
				", gr_ubilon=" + gr_ubilon +
				", co_estado=" + co_estado +
				'}';
	}
}
