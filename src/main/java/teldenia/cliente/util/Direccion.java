/*
 * Serializable bean for an address: three text parts, a nullable number, and linked
 * DireccionFavorita and LatLon objects. A copy constructor duplicates another instance field by
 * field. isOk reports whether the parts needed to form an address are present, and toString joins
 * avenida, numero and distrito into one line.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class Direccion implements Serializable {

    private String distrito;
    private String avenida;
    private Integer numero;
    private String referencia;
    private DireccionFavorita favorita;
    private LatLon latlon;

    /**
     * Shallow copy: the Strings and Integer cannot change, but favorita and latlon are the same
     * objects as in dir, so a change made through one instance shows in the other; a null dir
     * throws NullPointerException.
     */
    public Direccion(Direccion dir) {
        this.distrito = dir.getDistrito();
        this.avenida = dir.getAvenida();
        this.numero = dir.getNumero();
        this.referencia = dir.getReferencia();
        this.favorita = dir.getFavorita();
        this.latlon = dir.getLatlon();
    }

    public Direccion() {
    }

    public String getDistrito() {
        return distrito;
    }

    public void setDistrito(String distrito) {
        this.distrito = distrito;
    }

    public String getAvenida() {
        return avenida;
    }

    public void setAvenida(String avenida) {
        this.avenida = avenida;
    }

    public Integer getNumero() {
        return numero;
    }

    public void setNumero(Integer numero) {
        this.numero = numero;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public DireccionFavorita getFavorita() {
        return favorita;
    }

    public void setFavorita(DireccionFavorita favorita) {
        this.favorita = favorita;
    }

    public LatLon getLatlon() {
        return latlon;
    }

    public void setLatlon(LatLon latlon) {
        this.latlon = latlon;
    }

    /**
     * Returns true only when distrito and avenida are both non-null and non-empty and numero is
     * non-null; referencia, favorita and latlon are not checked, so an instance with no
     * coordinates can still pass.
     */
    public boolean isOk() {
        boolean res=false;
        if (distrito!=null && !distrito.isEmpty() && avenida!=null && !avenida.isEmpty() && numero!=null )
            res=true;
        return res;
    }

    @Override
    public String toString() {
        // Each part is added only when it is non-null: avenida "A", numero 7 and distrito "B" give
        // "A, 7 , B"; with only distrito set the result is " , B", and with all three null it is
        // the empty string.
        return (avenida != null ? avenida : "")+ (numero != null ? ", "+numero : "")+(distrito != null ? " , " + distrito:"");
    }
}
