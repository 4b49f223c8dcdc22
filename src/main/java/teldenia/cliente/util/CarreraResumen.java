/*
 * Carries one record's values as a plain serializable bean: twenty-one private fields, each read
 * and written through a matching getter and setter with no checks or conversions, plus a toString
 * that prints them all. Nothing is derived or validated, so whatever a caller sets is read back
 * unchanged. Every field is a primitive, a String or a boxed type, so an instance can be written
 * with Java serialization as it is. Fields of boxed types can be null, while the int fields read
 * as 0 until they are set.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class CarreraResumen implements Serializable {

    /**
     * Boxed Integer, so it stays null until set, unlike the int fields below, which read as 0.
     */
    private Integer co_carrer;
    private int numero_paradas;
    private int estado_carrera;
    private String no_disini;
    private String no_disfin;
    private String di_carori; //origen
    private String di_cardes; //destino
    private String no_refori; //referencia de origen
    private String no_refdes; //referencia de destino
    private int co_taxista;
    private String no_taxist;
    private String no_plaveh;
    private String no_marca;
    private String no_modelo;
    /**
     * no_tiempo and va_tarifa are kept as Strings exactly as given; nothing here parses them or
     * checks their format.
     */
    private String no_tiempo;
    private String va_tarifa;
    private int co_cliente;
    private String no_cliente;
    /**
     * Boxed Long, so getFe_carrer returns null rather than 0 until setFe_carrer is called.
     */
    private Long fe_carrer;
    /**
     * Boxed Boolean with three states (true, false, or null when never set), so callers that unbox
     * it must handle null first.
     */
    private Boolean il_califi;
    /**
     * Boxed Integer, null until set, so it must be checked before it is unboxed or compared as a
     * number.
     */
    private Integer ti_pagcar;

    public Integer getCo_carrer() {
        return co_carrer;
    }

    public void setCo_carrer(Integer co_carrer) {
        this.co_carrer = co_carrer;
    }

    public int getNumero_paradas() {
        return numero_paradas;
    }

    public void setNumero_paradas(int numero_paradas) {
        this.numero_paradas = numero_paradas;
    }

    public int getEstado_carrera() {
        return estado_carrera;
    }

    public void setEstado_carrera(int estado_carrera) {
        this.estado_carrera = estado_carrera;
    }

    public String getNo_disini() {
        return no_disini;
    }

    public void setNo_disini(String no_disini) {
        this.no_disini = no_disini;
    }

    public String getNo_disfin() {
        return no_disfin;
    }

    public void setNo_disfin(String no_disfin) {
        this.no_disfin = no_disfin;
    }

    public String getDi_carori() {
        return di_carori;
    }

    public void setDi_carori(String di_carori) {
        this.di_carori = di_carori;
    }

    public String getDi_cardes() {
        return di_cardes;
    }

    public void setDi_cardes(String di_cardes) {
        this.di_cardes = di_cardes;
    }

    public String getNo_refori() {
        return no_refori;
    }

    public void setNo_refori(String no_refori) {
        this.no_refori = no_refori;
    }

    public String getNo_refdes() {
        return no_refdes;
    }

    public void setNo_refdes(String no_refdes) {
        this.no_refdes = no_refdes;
    }

    public int getCo_taxista() {
        return co_taxista;
    }

    public void setCo_taxista(int co_taxista) {
        this.co_taxista = co_taxista;
    }

    public String getNo_taxist() {
        return no_taxist;
    }

    public void setNo_taxist(String no_taxist) {
        this.no_taxist = no_taxist;
    }

    public String getNo_plaveh() {
        return no_plaveh;
    }

    public void setNo_plaveh(String no_plaveh) {
        this.no_plaveh = no_plaveh;
    }

    public String getNo_marca() {
        return no_marca;
    }

    public void setNo_marca(String no_marca) {
        this.no_marca = no_marca;
    }

    public String getNo_modelo() {
        return no_modelo;
    }

    public void setNo_modelo(String no_modelo) {
        this.no_modelo = no_modelo;
    }

    public String getNo_tiempo() {
        return no_tiempo;
    }

    public void setNo_tiempo(String no_tiempo) {
        this.no_tiempo = no_tiempo;
    }

    public String getVa_tarifa() {
        return va_tarifa;
    }

    public void setVa_tarifa(String va_tarifa) {
        this.va_tarifa = va_tarifa;
    }

    public int getCo_cliente() {
        return co_cliente;
    }

    public void setCo_cliente(int co_cliente) {
        this.co_cliente = co_cliente;
    }

    public String getNo_cliente() {
        return no_cliente;
    }

    public void setNo_cliente(String no_cliente) {
        this.no_cliente = no_cliente;
    }

    public Long getFe_carrer() {
        return fe_carrer;
    }

    public void setFe_carrer(Long fe_carrer) {
        this.fe_carrer = fe_carrer;
    }

    public Boolean getIl_califi() {
        return il_califi;
    }

    public void setIl_califi(Boolean il_califi) {
        this.il_califi = il_califi;
    }

    public Integer getTi_pagcar() {
        return ti_pagcar;
    }

    public void setTi_pagcar(Integer ti_pagcar) {
        this.ti_pagcar = ti_pagcar;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order as name=value pairs, with null fields
        // printed as the word null and unset int fields as 0; for example a fresh instance starts
        // "CarreraResumen{co_carrer=null, numero_paradas=0, estado_carrera=0, no_disini=null".
        return "CarreraResumen{" +
                "co_carrer=" + co_carrer +
                ", numero_paradas=" + numero_paradas +
                ", estado_carrera=" + estado_carrera +
                ", no_disini=" + no_disini +
                ", no_disfin=" + no_disfin +
                ", di_carori=" + di_carori +
                ", di_cardes=" + di_cardes +
                ", no_refori=" + no_refori +
                ", no_refdes=" + no_refdes +
                ", co_taxista=" + co_taxista +
                ", no_taxist=" + no_taxist +
                ", no_plaveh=" + no_plaveh +
                ", no_marca=" + no_marca +
                ", no_modelo=" + no_modelo +
                ", no_tiempo=" + no_tiempo +
                ", va_tarifa=" + va_tarifa +
                ", co_cliente=" + co_cliente +
                ", no_cliente=" + no_cliente +
                ", fe_carrer=" + fe_carrer +
                ", il_califi=" + il_califi +
                ", ti_pagcar=" + ti_pagcar +
                '}';
    }
}
