/*
 * Binds each ride in the history to a row showing the ride's date and time, the start district and
 * the origin address. An icon is shown only for rides marked as unrated. Item ids are the ride
 * codes.
 */
package teldenia.cliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import teldenia.cliente.R;
import teldenia.cliente.util.CarreraResumen;

/**
 * Adapter para pintar los resumenes de todas las carreras del historial
 *
 */
public class HistorialCarrerasArrayAdapter extends ArrayAdapter<CarreraResumen> {

    Context mContext;
    int layoutResourceId;
    CarreraResumen data[] = null;

    public HistorialCarrerasArrayAdapter(Context mContext, int layoutResourceId, CarreraResumen[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
        }

        Log.i("HistorialCarrerasArrayAdapter", "Obteniendo view");
        final CarreraResumen carrera = data[position];
        // The ride timestamp is read as epoch milliseconds and must be non-null. Two formatters
        // split it into day-month-year and a 24-hour time, joined by " / ".
        Date fecha_resumen = new Date(carrera.getFe_carrer().longValue());
        SimpleDateFormat sdf_fecha = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat sdf_hora = new SimpleDateFormat("HH:mm");

        ((TextView) view.findViewById(R.id.fecha_lbl)).setText(sdf_fecha.format(fecha_resumen) + " / " + sdf_hora.format(fecha_resumen));
        ((TextView) view.findViewById(R.id.distrito_lbl)).setText(carrera.getNo_disini());
        ((TextView) view.findViewById(R.id.direccion_lbl)).setText(carrera.getDi_carori());

        Log.i("HistorialCarrerasArrayAdapter", "Il_califi: " + carrera.getIl_califi());
        // The icon appears only when the flag is explicitly false; null and true both hide it.
        // Both branches set visibility because rows are recycled.
        if(carrera.getIl_califi() != null && !carrera.getIl_califi()) {
            ((ImageView) view.findViewById(R.id.sin_califi_img)).setVisibility(View.VISIBLE);
        }else{
            ((ImageView) view.findViewById(R.id.sin_califi_img)).setVisibility(View.GONE);
        }


        return view;
    }

    @Override
    public long getItemId(int position) {
        // The ride code passes through intValue before being widened to long, so the id keeps only
        // its low 32 bits.
        return data[position].getCo_carrer().intValue();
    }
}
