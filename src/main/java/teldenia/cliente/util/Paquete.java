package teldenia.cliente.util;

import java.io.Serializable;

/**
 * Paquete de credito que vende el servidor: su costo y el extra de regalo.
 */
public class Paquete implements Serializable {

	private Integer codigo;
	private Double costo;
	private Double extra;

	public Integer getCodigo() {
		return codigo;
	}

	public Double getCosto() {
		return costo;
	}

	public Double getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		return "Paquete{" +
				"codigo=" + codigo +
				", costo=" + costo +
				", extra=" + extra +
				'}';
	}
}
