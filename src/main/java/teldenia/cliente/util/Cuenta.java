/*
 * Serializable bean holding a double ca_credit and an int ca_puntos, both 0 until set and stored
 * by their setters without any range checks.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class Cuenta implements Serializable {

    private double ca_credit;
    private int ca_puntos;

    public double getCa_credit() {
        return ca_credit;
    }

    public void setCa_credit(double ca_credit) {
        this.ca_credit = ca_credit;
    }

    public int getCa_puntos() {
        return ca_puntos;
    }

    public void setCa_puntos(int ca_puntos) {
        this.ca_puntos = ca_puntos;
    }
}
