/*
 * Holds a Carrera reference and a count of active rides, and publishes shared string keys and
 * integer state codes 1 through 8 as constants. The constructor starts the reference at null and
 * the count at zero. Within this class the reference is only ever set to null, so
 * obtenerCarreraNueva returns whatever state that leaves.
 */
package teldenia.cliente.manager;

import teldenia.cliente.util.Carrera;

public class CarreraManager
{
    public static final String TAG = "CarreraManager";
    private Carrera carrera_nueva;
    /**
     * Plain counter with no bounds check; the setter stores any int, negatives included.
     */
    private int numero_carreras_activas;

    public static final String JSON_PARAMETRO = "json_carrera";
    public static final String CO_CARRER_PARAMETRO = "co_carrer";
    public static final String NU_ORDEN_PARAMETRO = "nu_orden";
    public static final String CARRER_PARAMETRO = "carrer";

    // ESTADOS
    public static final int ESTADO_NUEVA = 1;
    public static final int ESTADO_SOLICITADA = 2;

    /**
     * State codes run from 1 to 8 with no gaps, so a stored state can be checked against this
     * closed range.
     */
    public static final int ESTADO_ESPERA_TAXISTA = 3;
    public static final int ESTADO_ESPERA_CLIENTE = 4;
    public static final int ESTADO_ABORDADA = 5;
    public static final int ESTADO_TERMINADA = 6;
    public static final int ESTADO_CANCELADA = 7;
    public static final int ESTADO_RESERVA = 8;


    public CarreraManager()
    {
        carrera_nueva = null;
        numero_carreras_activas = 0;
    }

    public Carrera obtenerCarreraNueva()
    {
        return carrera_nueva;
    }

    public void resetCarreraNueva()
    {
        carrera_nueva = null;
    }

    public int getNumero_carreras_activas()
    {
        return numero_carreras_activas;
    }

    public void setNumero_carreras_activas(int numero_carreras_activas)
    {
        this.numero_carreras_activas = numero_carreras_activas;
    }

}
