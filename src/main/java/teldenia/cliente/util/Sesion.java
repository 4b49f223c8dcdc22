package teldenia.cliente.util;

/**
 * Sesion actual. El usuario solo esta puesto en una sesion autenticada; la latitud y longitud
 * de inicio quedan null si no habia ubicacion.
 */
public class Sesion {

	private Integer co_sesion;
	private Usuario usuario;
	private Double latitud_inicio;
	private Double longitud_inicio;

	/**
	 * Un codigo null (el servidor no dio sesion) se lee como 0.
	 */
	public int getCo_sesion() {
		return co_sesion != null ? co_sesion : 0;
	}

	public void setCo_sesion(Integer co_sesion) {
		this.co_sesion = co_sesion;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public Double getLatitud_inicio() {
		return latitud_inicio;
	}

	public void setLatitud_inicio(Double latitud_inicio) {
		this.latitud_inicio = latitud_inicio;
	}

	public Double getLongitud_inicio() {
		return longitud_inicio;
	}

	public void setLongitud_inicio(Double longitud_inicio) {
		this.longitud_inicio = longitud_inicio;
	}
}
