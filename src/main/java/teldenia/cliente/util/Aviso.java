/*
 * Serializable record of one notice: its code, target URL, read flag, send date, two attachment
 * ids, company name and text, with a getter and setter per field. Being Serializable lets it
 * travel through Java object streams, and its Date field is serializable as well. toString lists
 * every field on one line for logging.
 */
package teldenia.cliente.util;

import java.io.Serializable;
import java.util.Date;

public class Aviso implements Serializable{
	private int co_aviso;
	private String url_destino;
	/**
	 * False until set, so a new notice counts as unread.
	 */
	private boolean il_leido;
	private Date fe_enviado;
	private int id_arcadj_icono;
	private int id_arcadj_expandido;
	private String no_empresa;
	private String descripcion_aviso;
	
	public int getCo_aviso() {
		return co_aviso;
	}

	public void setCo_aviso(int co_aviso) {
		this.co_aviso = co_aviso;
	}

	public String getUrl_destino() {
		return url_destino;
	}

	public void setUrl_destino(String url_destino) {
		this.url_destino = url_destino;
	}

	public boolean isIl_leido() {
		return il_leido;
	}

	public void setIl_leido(boolean il_leido) {
		this.il_leido = il_leido;
	}

	public Date getFe_enviado() {
		return fe_enviado;
	}

	public void setFe_enviado(Date fe_enviado) {
		this.fe_enviado = fe_enviado;
	}

	public int getId_arcadj_icono() {
		return id_arcadj_icono;
	}

	public void setId_arcadj_icono(int id_arcadj_icono) {
		this.id_arcadj_icono = id_arcadj_icono;
	}

	public int getId_arcadj_expandido() {
		return id_arcadj_expandido;
	}

	public void setId_arcadj_expandido(int id_arcadj_expandido) {
		this.id_arcadj_expandido = id_arcadj_expandido;
	}

	public String getNo_empresa() {
		return no_empresa;
	}

	public void setNo_empresa(String no_empresa) {
		this.no_empresa = no_empresa;
	}

	public String getDescripcion_aviso() {
		return descripcion_aviso;
	}

	public void setDescripcion_aviso(String descripcion_aviso) {
		this.descripcion_aviso = descripcion_aviso;
	}

	/**
	 * Null fields print as "null" and the date uses Date.toString.
	 */
	@Override
	public String toString() {
		return "Aviso{" +
				"co_aviso=" + co_aviso +
				", url_destino=" + url_destino +
				", il_leido=" + il_leido +
				", fe_enviado=" + fe_enviado +
				", id_arcadj_icono=" + id_arcadj_icono +
				", id_arcadj_expandido=" + id_arcadj_expandido +
				", no_empresa=" + no_empresa +
				", descripcion_aviso=" + descripcion_aviso +
				'}';
	}
}
