/*
 * Describes one entry of a navigation menu: a numeric code picks both the icon drawable and the
 * Spanish label through setCodigo, and a selected flag marks the highlighted entry. The
 * constructors that take a code go through setCodigo, so icon and label are filled as soon as the
 * item is built.
 */
package teldenia.cliente.menu;

import teldenia.cliente.R;

public class MenuItem {
	public static final int COD_PERFIL = 1;
	public static final int COD_HISTORIAL = 2;
	public static final int COD_ACTIVO = 3;
	public static final int COD_FAVORITOS = 4;
	public static final int COD_BANDEJA = 5;
	public static final int COD_COMENTARIO = 6;
	public static final int COD_COMPRAR = 7;
	public static final int COD_PIDEUNTAXI = 8;
	
	private int codigo;
	/**
	 * Holds an R.drawable id; it is set by setCodigo or directly through its own setter.
	 */
	private int layout_resource_id;
	private String nombre;
	private boolean selected = false;
	
	public MenuItem() {
		super();
	}
	
	public MenuItem(int codigo) {
		super();
		setCodigo(codigo);
	}
	
	public MenuItem(int codigo, boolean selected) {
		super();
		this.selected = selected;
		setCodigo(codigo);
	}
	
	public int getCodigo() {
		return codigo;
	}
	/**
	 * Codes 1 to 8 each pick a fixed icon and label, for example 5 gives ic_buzon and "Bandeja de
	 * entrada"; any other code only stores the number and leaves the previous icon and name as
	 * they were (0 and null on a fresh item).
	 */
	public void setCodigo(int codigo) {
		this.codigo = codigo;
		if(codigo == COD_PERFIL){
			layout_resource_id = R.drawable.ic_perfil;
			nombre = "Perfil";
		}else if(codigo == COD_HISTORIAL){
			layout_resource_id = R.drawable.ic_historial;
			nombre = "Historial de carreras";
		}else if(codigo == COD_ACTIVO){
			layout_resource_id = R.drawable.ic_carreras;
			nombre = "Carreras activas";
		}else if(codigo == COD_FAVORITOS){
			layout_resource_id = R.drawable.ic_favoritos;
			nombre = "Direcciones favoritas";
		}else if(codigo == COD_BANDEJA){
			layout_resource_id = R.drawable.ic_buzon;
			nombre = "Bandeja de entrada";
		}else if(codigo == COD_COMENTARIO){
			layout_resource_id = R.drawable.ic_feedback;
			nombre = "Dejanos un comentario";
		}else if(codigo == COD_COMPRAR){
			layout_resource_id = R.drawable.ic_comprar;
			nombre = "Compra saldo";
		}else if(codigo == COD_PIDEUNTAXI){
			layout_resource_id = R.drawable.ic_teldenia;
			nombre = "Pide un taxi";
		}
	}
	public int getLayout_resource_id() {
		return layout_resource_id;
	}
	/**
	 * Setting the icon or name directly overrides what setCodigo chose, until setCodigo is called
	 * again.
	 */
	public void setLayout_resource_id(int layout_resource_id) {
		this.layout_resource_id = layout_resource_id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
