/*
 * Serializable bean that pairs two ints, codigo and id_arcadj, with a String nombre; the only
 * constructor takes all three, so every instance starts with them set.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class Directorio implements Serializable {

    private int codigo;
    private String nombre;
    private int id_arcadj;

    public Directorio(int codigo, String nombre, int id_arcadj) {
        this.codigo = codigo;
        this.nombre = nombre;
        this.id_arcadj = id_arcadj;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getId_arcadj() {
        return id_arcadj;
    }

    public void setId_arcadj(int id_arcadj) {
        this.id_arcadj = id_arcadj;
    }

    @Override
    public String toString() {
        // Prints the three fields as name=value pairs; for example codigo 3, nombre "X" and
        // id_arcadj 9 give "Directorio{codigo=3, nombre=X, id_arcadj=9}".
        return "Directorio{" +
                "codigo=" + codigo +
                ", nombre=" + nombre +
                ", id_arcadj=" + id_arcadj +
                '}';
    }
}
