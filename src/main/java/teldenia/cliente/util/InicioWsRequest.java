/*
 * Serializable set of ten boolean flags, all false until set, each with a plain getter and setter
 * and each included in toString. The flag names match, one for one, field names in
 * InicioWsResponse: gcmid, ve_usuari, usuari, ve_dirfav, dirfav, ve_direct, direct,
 * nu_avinoleidos, nu_caract and nu_carsincalifi appear in both. Here each is only an on/off
 * switch, while the response class holds a typed value under the same name.
 */
package teldenia.cliente.util;

import java.io.Serializable;

public class InicioWsRequest implements Serializable {
    /**
     * Every flag defaults to false, so a newly built request has none set until the caller turns
     * them on one by one.
     */
    private boolean gcmid = false;
    private boolean ve_usuari = false;
    private boolean usuari = false;
    /**
     * ve_dirfav and dirfav are booleans here, but in InicioWsResponse ve_dirfav is an Integer and
     * dirfav a list of DireccionFavorita; ve_usuari/usuari and ve_direct/direct follow the same
     * split.
     */
    private boolean ve_dirfav = false;
    private boolean dirfav = false;
    private boolean ve_direct = false;
    private boolean direct = false;
    private boolean nu_avinoleidos = false;
    private boolean nu_caract = false;
    private boolean nu_carsincalifi = false;

    public boolean isGcmid() {
        return gcmid;
    }

    public void setGcmid(boolean gcmid) {
        this.gcmid = gcmid;
    }

    public boolean isVe_usuari() {
        return ve_usuari;
    }

    public void setVe_usuari(boolean ve_usuari) {
        this.ve_usuari = ve_usuari;
    }

    public boolean isUsuari() {
        return usuari;
    }

    public void setUsuari(boolean usuari) {
        this.usuari = usuari;
    }

    public boolean isVe_dirfav() {
        return ve_dirfav;
    }

    public void setVe_dirfav(boolean ve_dirfav) {
        this.ve_dirfav = ve_dirfav;
    }

    public boolean isDirfav() {
        return dirfav;
    }

    public void setDirfav(boolean dirfav) {
        this.dirfav = dirfav;
    }

    public boolean isVe_direct() {
        return ve_direct;
    }

    public void setVe_direct(boolean ve_direct) {
        this.ve_direct = ve_direct;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public boolean isNu_avinoleidos() {
        return nu_avinoleidos;
    }

    public void setNu_avinoleidos(boolean nu_avinoleidos) {
        this.nu_avinoleidos = nu_avinoleidos;
    }

    public boolean isNu_caract() {
        return nu_caract;
    }

    public void setNu_caract(boolean nu_caract) {
        this.nu_caract = nu_caract;
    }

    public boolean isNu_carsincalifi() {
        return nu_carsincalifi;
    }

    public void setNu_carsincalifi(boolean nu_carsincalifi) {
        this.nu_carsincalifi = nu_carsincalifi;
    }

    @Override
    public String toString() {
        // Lists all ten flags in declaration order; for example a new instance after only
        // setGcmid(true) prints "InicioWsRequest{gcmid=true, ve_usuari=false, " and so on, with
        // the rest false.
        return "InicioWsRequest{" +
                "gcmid=" + gcmid +
                ", ve_usuari=" + ve_usuari +
                ", usuari=" + usuari +
                ", ve_dirfav=" + ve_dirfav +
                ", dirfav=" + dirfav +
                ", ve_direct=" + ve_direct +
                ", direct=" + direct +
                ", nu_avinoleidos=" + nu_avinoleidos +
                ", nu_caract=" + nu_caract +
                ", nu_carsincalifi=" + nu_carsincalifi +
                '}';
    }
}
