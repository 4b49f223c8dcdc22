/*
 * Plain holder for a String id_gcm and three Integer counters, all null until set, with getters
 * and setters that store values as given.
 */
package teldenia.cliente.util;

public  class IndicadoresSesion {
        private String id_gcm;
        /**
         * The counters are boxed Integers, so null means never set; each must be checked before it
         * is unboxed or used in arithmetic.
         */
        private Integer nu_avi_no_leidos;
        private Integer nu_car_activas;
        private Integer nu_car_sin_califi;

        public Integer getNu_avi_no_leidos() {
            return nu_avi_no_leidos;
        }

        public void setNu_avi_no_leidos(Integer nu_avi_no_leidos) {
            this.nu_avi_no_leidos = nu_avi_no_leidos;
        }

        public Integer getNu_car_activas() {
            return nu_car_activas;
        }

        public void setNu_car_activas(Integer nu_car_activas) {
            this.nu_car_activas = nu_car_activas;
        }

        public Integer getNu_car_sin_califi() {
            return nu_car_sin_califi;
        }

        public void setNu_car_sin_califi(Integer nu_car_sin_califi) {
            this.nu_car_sin_califi = nu_car_sin_califi;
        }

        public String getId_gcm() {
            return id_gcm;
        }

        public void setId_gcm(String id_gcm) {
            this.id_gcm = id_gcm;
        }
    }
