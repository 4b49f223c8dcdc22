/*
 * Bean for one grid item holding two ints, two Strings and a flag. The constructor sets all five,
 * and the getters and setters read and write them without checks.
 */
package teldenia.cliente.util;

public class GridPaquetesItem {
    private int codigo;
    private int img_src;
    private String costo;
    private String extra;
    /**
     * Stored as a boxed Boolean, so the constructor can receive null, but isPaquete_especial
     * unboxes it and so needs a non-null value whenever it is called.
     */
    private Boolean paquete_especial;

    public GridPaquetesItem(int codigo, int img_src, String costo, String extra, Boolean paquete_especial) {
        this.codigo = codigo;
        this.img_src = img_src;
        this.costo = costo;
        this.extra = extra;
        this.paquete_especial = paquete_especial;
    }

    public int getImg_src() {
        return img_src;
    }

    public void setImg_src(int img_src) {
        this.img_src = img_src;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getCosto() {
        return costo;
    }

    public void setCosto(String costo) {
        this.costo = costo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isPaquete_especial() {
        return paquete_especial;
    }

    public void setPaquete_especial(boolean paquete_especial) {
        this.paquete_especial = paquete_especial;
    }
}
