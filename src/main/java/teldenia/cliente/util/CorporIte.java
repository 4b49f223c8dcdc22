/*
 * Serializable bean with one int code and two String values, each read and written through a plain
 * getter and setter; co_corite reads as 0 and the Strings as null until set.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class CorporIte implements Serializable {
    private int co_corite;
    private String no_corite;
    private String va_corite;

    public int getCo_corite() {
        return co_corite;
    }

    public void setCo_corite(int co_corite) {
        this.co_corite = co_corite;
    }

    public String getNo_corite() {
        return no_corite;
    }

    public void setNo_corite(String no_corite) {
        this.no_corite = no_corite;
    }

    public String getVa_corite() {
        return va_corite;
    }

    public void setVa_corite(String va_corite) {
        this.va_corite = va_corite;
    }
}
