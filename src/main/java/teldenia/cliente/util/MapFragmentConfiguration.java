/*
 * Serializable set of options for a map view: a location switch, an optional starting latitude and
 * longitude, a co_taxista value and three display flags. All booleans start false, the coordinates
 * start null and co_taxista starts at 0. Getters and setters store values without checks or
 * cross-validation.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class MapFragmentConfiguration implements Serializable {
    private static final String TAG = "MapFragmentConfiguration";

    //GPS Location
    private boolean locationEnabled = false;

    //Location inicial
    private Double pos_inicial_lat;
    /**
     * pos_inicial_lat and pos_inicial_lon are boxed Doubles, so null means no starting position;
     * they are set separately, so one can be null while the other is not, and callers must check
     * both.
     */
    private Double pos_inicial_lon;

    //Filtros de busqueda
    private int co_taxista;
    private boolean mostrartaxis = false;
    private boolean mostrartaxista = false;
    /**
     * zoomtospan, like mostrartaxis and mostrartaxista, starts false and changes only through its
     * setter.
     */
    private boolean zoomtospan = false;

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public Double getPos_inicial_lat() {
        return pos_inicial_lat;
    }

    public void setPos_inicial_lat(Double pos_inicial_lat) {
        this.pos_inicial_lat = pos_inicial_lat;
    }

    public Double getPos_inicial_lon() {
        return pos_inicial_lon;
    }

    public void setPos_inicial_lon(Double pos_inicial_lon) {
        this.pos_inicial_lon = pos_inicial_lon;
    }

    public boolean isMostrartaxis() {
        return mostrartaxis;
    }

    public void setMostrartaxis(boolean mostrartaxis) {
        this.mostrartaxis = mostrartaxis;
    }

    public boolean isMostrartaxista() {
        return mostrartaxista;
    }

    public void setMostrartaxista(boolean mostrartaxista) {
        this.mostrartaxista = mostrartaxista;
    }

    public boolean isZoomtospan() {
        return zoomtospan;
    }

    public void setZoomtospan(boolean zoomtospan) {
        this.zoomtospan = zoomtospan;
    }

    /**
     * co_taxista is a plain int, so a value of 0 cannot be told apart from one that was never set.
     */
    public int getCo_taxista() {
        return co_taxista;
    }

    public void setCo_taxista(int co_taxista) {
        this.co_taxista = co_taxista;
    }
}
