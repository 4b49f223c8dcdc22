/*
 * Serializable bean with a single boolean, mostrar_tutorial, which starts true and changes only
 * through its setter.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class DatosExtrasPersistencia implements Serializable{
    private boolean mostrar_tutorial = true;

    public boolean isMostrar_tutorial() {
        return mostrar_tutorial;
    }

    public void setMostrar_tutorial(boolean mostrar_tutorial) {
        this.mostrar_tutorial = mostrar_tutorial;
    }
}
