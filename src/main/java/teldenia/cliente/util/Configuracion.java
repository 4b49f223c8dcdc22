/*
 * Holds user settings as a serializable bean: two Boolean switches that start true and an int
 * theme code that starts at THEME_DEFAULT, all stored by their setters without checks.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class Configuracion implements Serializable {
    /**
     * The two theme codes, 1 and 2, are the values theme_code is meant to hold, but setTheme_code
     * accepts any int.
     */
    public static final int THEME_DEFAULT = 1;
    public static final int THEME_CLARO = 2;
    /**
     * Starts true, so only an explicit setter call with false or null changes it;
     * pregunta_direccion works the same way.
     */
    private Boolean sonido_publicidad = true;
    private Boolean pregunta_direccion = true;
    /**
     * Expected to hold THEME_DEFAULT or THEME_CLARO.
     */
    private int theme_code=THEME_DEFAULT;

    public Boolean getSonido_publicidad() {
        return sonido_publicidad;
    }

    public void setSonido_publicidad(Boolean sonido_publicidad) {
        this.sonido_publicidad = sonido_publicidad;
    }

    public Boolean getPregunta_direccion() {
        return pregunta_direccion;
    }

    public void setPregunta_direccion(Boolean pregunta_direccion) {
        this.pregunta_direccion = pregunta_direccion;
    }

    public int getTheme_code() {
        return theme_code;
    }

    public void setTheme_code(int theme_code) {
        this.theme_code = theme_code;
    }
}
