/*
 * Serializable bean of seven String fields, each null until set and stored exactly as passed, with
 * no format checks on any of the values.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class DatosFacturacion implements Serializable {
    private String no_nombre;
    private String no_apelli;
    private String no_correo;
    /**
     * The phone value is a String, so leading zeros and symbols are kept as typed rather than lost
     * to a numeric conversion.
     */
    private String nu_telefo;
    private String no_direcc;
    /**
     * co_ubigeo and co_postal are also Strings; nothing here checks their length or content.
     */
    private String co_ubigeo;
    private String co_postal;

    public String getNo_nombre() {
        return no_nombre;
    }

    public void setNo_nombre(String no_nombre) {
        this.no_nombre = no_nombre;
    }

    public String getNo_apelli() {
        return no_apelli;
    }

    public void setNo_apelli(String no_apelli) {
        this.no_apelli = no_apelli;
    }

    public String getNo_correo() {
        return no_correo;
    }

    public void setNo_correo(String no_correo) {
        this.no_correo = no_correo;
    }

    public String getNu_telefo() {
        return nu_telefo;
    }

    public void setNu_telefo(String nu_telefo) {
        this.nu_telefo = nu_telefo;
    }

    public String getNo_direcc() {
        return no_direcc;
    }

    public void setNo_direcc(String no_direcc) {
        this.no_direcc = no_direcc;
    }

    public String getCo_ubigeo() {
        return co_ubigeo;
    }

    public void setCo_ubigeo(String co_ubigeo) {
        this.co_ubigeo = co_ubigeo;
    }

    public String getCo_postal() {
        return co_postal;
    }

    public void setCo_postal(String co_postal) {
        this.co_postal = co_postal;
    }
}
