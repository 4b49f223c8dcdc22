/*
 * Mutable holder for one ride-position report. All four fields are boxed, so each can be null when
 * a value is absent. Unlike PosicionTaxista, it does not implement Serializable.
 */
package teldenia.cliente.util;

public class PosicionCarrera {
	private Integer co_taxist; // taxista
	private Double gr_ubilat; // latitud
	private Double gr_ubilon; // longitud
	private Integer co_estcar; // estado de la carrera
	
	public Integer getCo_taxist() {
		return co_taxist;
	}
	public void setCo_taxist(Integer co_taxist) {
		this.co_taxist = co_taxist;
	}
	public Double getGr_ubilat() {
		return gr_ubilat;
	}
	public void setGr_ubilat(Double gr_ubilat) {
		this.gr_ubilat = gr_ubilat;
	}
	public Double getGr_ubilon() {
		return gr_ubilon;
	}
	public void setGr_ubilon(Double gr_ubilon) {
		this.gr_ubilon = gr_ubilon;
	}
	public Integer getCo_estcar() {
		return co_estcar;
	}
	public void setCo_estcar(Integer co_estcar) {
		this.co_estcar = co_estcar;
	}
}
