/*
 * Serializable holder of a quote made of precio, descuento, a Boolean flag and va_precor, all
 * boxed and so nullable.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class Presupuesto implements Serializable {
	private Double precio;
	private Double descuento;
	/**
	 * A null here throws NullPointerException if it is unboxed in a boolean test.
	 */
	private Boolean il_credit;
	private Double va_precor;
	
	public Double getPrecio() {
		return precio;
	}
	public void setPrecio(Double precio) {
		this.precio = precio;
	}
	public Double getDescuento() {
		return descuento;
	}
	public void setDescuento(Double descuento) {
		this.descuento = descuento;
	}
	public Boolean getIl_credit() {
		return il_credit;
	}
	public void setIl_credit(Boolean il_credit) {
		this.il_credit = il_credit;
	}
	public Double getVa_precor() {
		return va_precor;
	}
	public void setVa_precor(Double va_precor) {
		this.va_precor = va_precor;
	}
	/**
	 * Prints precio, descuento and il_credit; va_precor is not part of the output.
	 */
	@Override
	public String toString() {
		return "Presupuesto{" +
				"precio=" + precio +
				", descuento=" + descuento +
				", il_credit=" + il_credit +
				'}';
	}
}
