/*
 * Serializable holder for values named after InicioWsRequest's flags, plus result and men_error
 * strings. Every field is an object type, so each is null until set. Getters return the stored
 * references, including the two lists, without copying them. Setters store what they receive, and
 * nothing checks result against the other fields.
 */
package teldenia.cliente.util;

import java.io.Serializable;
import java.util.List;

public class InicioWsResponse implements Serializable {
    private String gcmid;
    /**
     * The ve_ fields are boxed Integers that sit beside usuari, dirfav and direct; callers must
     * check them for null before unboxing.
     */
    private Integer ve_usuari;
    private Usuario usuari;
    private Integer ve_dirfav;
    /**
     * The list is stored and returned as the same reference, so a change made through getDirfav
     * alters this object; direct behaves the same way.
     */
    private List<DireccionFavorita> dirfav;
    private Integer ve_direct;
    private List<Directorio> direct;
    private Integer nu_avinoleidos;
    private Integer nu_caract;
    private Integer nu_carsincalifi;
    /**
     * result and men_error are set independently; nothing in this class ties one to the other.
     */
    private String result;
    private String men_error;

    public String getGcmid() {
        return gcmid;
    }

    public void setGcmid(String gcmid) {
        this.gcmid = gcmid;
    }

    public Integer getVe_usuari() {
        return ve_usuari;
    }

    public void setVe_usuari(Integer ve_usuari) {
        this.ve_usuari = ve_usuari;
    }

    public Usuario getUsuari() {
        return usuari;
    }

    public void setUsuari(Usuario usuari) {
        this.usuari = usuari;
    }

    public Integer getVe_dirfav() {
        return ve_dirfav;
    }

    public void setVe_dirfav(Integer ve_dirfav) {
        this.ve_dirfav = ve_dirfav;
    }

    public List<DireccionFavorita> getDirfav() {
        return dirfav;
    }

    public void setDirfav(List<DireccionFavorita> dirfav) {
        this.dirfav = dirfav;
    }

    public Integer getVe_direct() {
        return ve_direct;
    }

    public void setVe_direct(Integer ve_direct) {
        this.ve_direct = ve_direct;
    }

    public List<Directorio> getDirect() {
        return direct;
    }

    public void setDirect(List<Directorio> direct) {
        this.direct = direct;
    }

    public Integer getNu_avinoleidos() {
        return nu_avinoleidos;
    }

    public void setNu_avinoleidos(Integer nu_avinoleidos) {
        this.nu_avinoleidos = nu_avinoleidos;
    }

    public Integer getNu_caract() {
        return nu_caract;
    }

    public void setNu_caract(Integer nu_caract) {
        this.nu_caract = nu_caract;
    }

    public Integer getNu_carsincalifi() {
        return nu_carsincalifi;
    }

    public void setNu_carsincalifi(Integer nu_carsincalifi) {
        this.nu_carsincalifi = nu_carsincalifi;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMen_error() {
        return men_error;
    }

    public void setMen_error(String men_error) {
        this.men_error = men_error;
    }
}
