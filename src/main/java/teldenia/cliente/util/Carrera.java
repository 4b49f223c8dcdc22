/*
 * Models a ride as a list of legs (SubCarrera) numbered by orden from 1, plus the taxi driver, the
 * customer and a state code; a new ride starts with one leg of order 1. createSubCarrera appends a
 * leg that starts where the previous one ends, and actualizarIniciosSubCarreras chains every start
 * again after edits. eliminarPAradasSobrantes drops legs whose orden is above numero_paradas, a
 * counter the caller keeps in step with the list.
 */
package teldenia.cliente.util;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Carrera implements Serializable {

	private Integer co_carrer;
	private Persona taxista;
	private Persona cliente;
	/**
	 * Target number of legs; createSubCarrera does not change it, so callers must update it
	 * themselves.
	 */
	private int numero_paradas = 1;
	private int estado_carrera = 1;
	private List<SubCarrera> l_paradas = new ArrayList<SubCarrera>();
	
	public Carrera() {
		super();
		l_paradas.add(new SubCarrera(1));
	}
	
	public Integer getCo_carrer() {
		return co_carrer;
	}

	public void setCo_carrer(Integer co_carrer) {
		this.co_carrer = co_carrer;
	}

	public List<SubCarrera> getL_paradas() {
		return l_paradas;
	}

	public void setL_paradas(List<SubCarrera> l_paradas) {
		this.l_paradas = l_paradas;
	}

	public int getEstado_carrera() {
		return estado_carrera;
	}

	public void setEstado_carrera(int estado_carrera) {
		this.estado_carrera = estado_carrera;
	}

	public int getNumero_paradas() {
		return numero_paradas;
	}

	public void setNumero_paradas(int numero_paradas) {
		this.numero_paradas = numero_paradas;
	}

	public Persona getTaxista() {
		return taxista;
	}

	public void setTaxista(Persona taxista) {
		this.taxista = taxista;
	}

	public Persona getCliente() {
		return cliente;
	}

	public void setCliente(Persona cliente) {
		this.cliente = cliente;
	}
	
	/**
	 * Looks a leg up by its orden value, not by list index, and returns null when no leg has that
	 * order.
	 */
	public SubCarrera getSubCarrera(int orden){
		SubCarrera sub = null;
		for (SubCarrera sc : l_paradas) {
			if(sc.getOrden() == orden){
				sub = sc;
				break;
			}
		}
		return sub;
	}
	
	/**
	 * Always replaces the first element of the list, whatever the new leg's orden, and returns the
	 * leg that was there before.
	 */
	public SubCarrera setSubCarrera(SubCarrera sub){
		return l_paradas.set(0, sub);
	}
	
	/**
	 * Needs a leg with orden nu_orden-1, otherwise this throws NullPointerException. For example,
	 * with legs 1 and 2, createSubCarrera(3) copies leg 2's destination address and LatLng into
	 * leg 3's start.
	 */
	public SubCarrera createSubCarrera(int nu_orden){
		l_paradas.add(new SubCarrera(nu_orden));
		SubCarrera sc = getSubCarrera(nu_orden);
		sc.setDir_ini(getSubCarrera(nu_orden-1).getDir_des());
		sc.setLatlng_ini(getSubCarrera(nu_orden-1).getLatlng_des());
		return sc;
	}
	
	/**
	 * Goes in list order and takes the element before as the previous leg, so the first element
	 * must have orden 1; otherwise sc_ant is still null when a later leg is reached.
	 */
	public void actualizarIniciosSubCarreras(){
		SubCarrera sc_ant = null;
		for (SubCarrera sc : l_paradas) {
			if(sc.getOrden() > 1){
				sc.setDir_ini(sc_ant.getDir_des());
				sc.setLatlng_ini(sc_ant.getLatlng_des());
			}
			sc_ant = sc;
		}
	}
	
	public void eliminarPAradasSobrantes(){
		// Example: numero_paradas 2 with legs 1, 2 and 3 removes leg 3; when the sizes already
		// match, no leg is checked. Iterator.remove avoids a ConcurrentModificationException while
		// scanning.
		if(l_paradas.size() != numero_paradas){
			Log.i("Carrera", "hay paradas de mas");
			Log.i("Carrera", "Numero_paradas: "+numero_paradas+" - numero_lista: "+l_paradas.size());
			Iterator<SubCarrera> i = l_paradas.iterator();
			SubCarrera sc;
			while(i.hasNext()){
				sc = i.next();
				if(sc.getOrden() > numero_paradas){
					Log.e("Carrera", "Se removera la subcarrera: "+sc.getOrden());
					i.remove();
				}
			}
		}else{
			Log.i("Carrera", "Todo en orden");
		}
	}
}
