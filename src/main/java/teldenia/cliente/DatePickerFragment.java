package teldenia.cliente;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Dialogo para elegir el mes del historial. Recibe el mes (de 1 a 12) y el anio seleccionados;
 * con 0 (aun sin seleccion) abre en el mes actual. El dia es siempre el 1.
 */
public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener listener;
	private int month;
	private int year;

	public DatePickerFragment() {
	}

	public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, int month, int year) {
		this.listener = listener;
		this.month = month;
		this.year = year;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int mes = month;
		int anio = year;
		if (mes == 0 || anio == 0) {
			Calendar c = Calendar.getInstance();
			mes = c.get(Calendar.MONTH) + 1;
			anio = c.get(Calendar.YEAR);
		}
		// DatePickerDialog cuenta los meses desde 0
		return new DatePickerDialog(getActivity(), listener, anio, mes - 1, 1);
	}
}
