package teldenia.cliente.util;

import java.io.Serializable;

/**
 * Direccion favorita (tipo_directorio 1) o predefinida (tipo_directorio 2) que envia el servidor.
 * tipo_direccion es el codigo del Directorio al que pertenece e id_arcadj el icono propio (0 si
 * usa el del directorio).
 */
public class DireccionFavorita implements Serializable {

	private int codigo;
	private String nombre;
	private String direccion;
	private double latitud;
	private double longitud;
	private int tipo_direccion;
	private int tipo_directorio;
	private int id_arcadj;
	/**
	 * Solo estado de la lista, no viene del servidor.
	 */
	private transient boolean editando;

	public DireccionFavorita() {
	}

	/**
	 * Copia todos los campos, para poder cambiar la copia sin tocar el original.
	 */
	public DireccionFavorita(DireccionFavorita df) {
		this.codigo = df.getCodigo();
		this.nombre = df.getNombre();
		this.direccion = df.getDireccion();
		this.latitud = df.getLatitud();
		this.longitud = df.getLongitud();
		this.tipo_direccion = df.getTipo_direccion();
		this.tipo_directorio = df.getTipo_directorio();
		this.id_arcadj = df.getId_arcadj();
		this.editando = df.isEditando();
	}

	public int getCodigo() {
		return codigo;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public int getTipo_direccion() {
		return tipo_direccion;
	}

	public int getTipo_directorio() {
		return tipo_directorio;
	}

	public int getId_arcadj() {
		return id_arcadj;
	}

	public void setId_arcadj(int id_arcadj) {
		this.id_arcadj = id_arcadj;
	}

	public boolean isEditando() {
		return editando;
	}

	public void setEditando(boolean editando) {
		this.editando = editando;
	}
}
