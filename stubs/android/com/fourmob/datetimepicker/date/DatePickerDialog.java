// Stand-in for the date picker of com.github.flavienlaurent.datetimepicker (not served): a support
// DialogFragment that shows Android's own android.app.DatePickerDialog and hands the chosen date to
// its listener, the month 0-based as in Calendar.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.HapticFeedbackConstants;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

	private OnDateSetListener listener;
	private int anio;
	private int mes;
	private int dia;
	private boolean vibrar;

	/** For the FragmentManager, which restores the shown date itself; the listener must be set again. */
	public DatePickerDialog() {
	}

	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
		DatePickerDialog dialogo = new DatePickerDialog();
		dialogo.listener = listener;
		dialogo.anio = year;
		dialogo.mes = month;
		dialogo.dia = day;
		dialogo.vibrar = vibrate;
		return dialogo;
	}

	/** When on, choosing a date gives haptic feedback. */
	public void setVibrate(boolean vibrate) {
		vibrar = vibrate;
	}

	/** Android's dialog always waits for its OK button, which is what false asks for. */
	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
	}

	public void setOnDateSetListener(OnDateSetListener listener) {
		this.listener = listener;
	}

	/** Opens on the date last chosen, or the one given to newInstance. */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				anio = year;
				mes = month;
				dia = day;
				if (vibrar)
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (listener != null)
					listener.onDateSet(DatePickerDialog.this, year, month, day);
			}
		}, anio, mes, dia);
	}

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int month, int day);
	}
}
