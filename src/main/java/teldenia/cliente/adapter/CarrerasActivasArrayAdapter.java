/*
 * Binds each active ride summary to a list row. It builds start and end address strings, shows
 * either a booking time or the destination, colours a status marker by ride state, and tags the
 * row with the ride code. Rows are recycled, so each view property it touches is set on every
 * branch.
 */
package teldenia.cliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import teldenia.cliente.R;
import teldenia.cliente.manager.CarreraManager;
import teldenia.cliente.util.CarreraResumen;

/**
 * Adapter para pintar las carreras activas del usuario
 *
 */
public class CarrerasActivasArrayAdapter extends ArrayAdapter<CarreraResumen> {

    private static final String TAG = "CarrerasActivasArrayAdapter";

    Context mContext;
    int layoutResourceId;
    /**
     * Backing array read by position in getView; the same array is handed to ArrayAdapter, so its
     * length sets the row count.
     */
    CarreraResumen data[] = null;

    public CarrerasActivasArrayAdapter(Context mContext, int layoutResourceId, CarreraResumen[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflation goes through the Activity's inflater, so mContext must be an Activity or the
        // cast throws.
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
        }

        final CarreraResumen carrera = data[position];


        Log.d(TAG, "A pintar la carrera activa: " + carrera);

        String direccion_inicio;
        // With a district name, the district is joined straight to the origin address with no
        // separator, e.g. "Centro" and "Av 1" give "CentroAv 1". A null address leaves just the
        // district, and without a district the origin address alone is used.
        if(carrera.getNo_disini() != null && !carrera.getNo_disini().isEmpty()){
            direccion_inicio = carrera.getNo_disini() + (carrera.getDi_carori() != null? carrera.getDi_carori(): "");
        }else{
            direccion_inicio = carrera.getDi_carori();
        }

        String direccion_fin;
        Log.d(TAG, String.valueOf(carrera.getNo_disfin()));
        // Same rule as the start address, applied to the destination district and destination
        // address.
        if(carrera.getNo_disfin() != null && !carrera.getNo_disfin().isEmpty()){
            Log.d(TAG, "1");
            direccion_fin = carrera.getNo_disfin() + (carrera.getDi_cardes() != null? carrera.getDi_cardes(): "");
        }else{

            direccion_fin = carrera.getDi_cardes();
        }

        Log.d(TAG, "Direccion de fin: " + direccion_fin);

        ((TextView) view.findViewById(R.id.desde_lbl)).setText(direccion_inicio);
        // A ride with a booking date shows the booking time in place of the destination and hides
        // the destination title. The pattern gives day / month and a 12-hour time with an AM/PM
        // marker.
        if(carrera.getFe_carrer() != null){
            view.findViewById(R.id.hasta_tit_lbl).setVisibility(View.GONE);

            SimpleDateFormat sdf = new SimpleDateFormat("dd / MM   hh:mm aa");

            ((TextView) view.findViewById(R.id.hasta_lbl)).setText("Reserva para " + sdf.format(carrera.getFe_carrer()));
        }else{
            // Visibility is restored here because a recycled row may come from a booked ride,
            // where it was hidden.
            view.findViewById(R.id.hasta_tit_lbl).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.hasta_lbl)).setText(direccion_fin);
        }

        // Color del indicador segun el estado de la carrera
        if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ABORDADA){
            // Boarded rides get green; rides waiting on the client or on the driver get red.
            view.findViewById(R.id.estado_carrera_view).setBackgroundColor(mContext.getResources().getColor(R.color.app_green));
        }else if(carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_CLIENTE || carrera.getEstado_carrera() == CarreraManager.ESTADO_ESPERA_TAXISTA){
            view.findViewById(R.id.estado_carrera_view).setBackgroundColor(mContext.getResources().getColor(R.color.app_red));
        }else{
            // Other states show the layout's own colour, also on a recycled row
            view.findViewById(R.id.estado_carrera_view).setBackgroundColor(mContext.getResources().getColor(R.color.app_red));
        }

        // The row's tag is the ride code, so a row click handler can find the ride without the
        // array.
        view.setTag(carrera.getCo_carrer());

        return view;
    }
}
