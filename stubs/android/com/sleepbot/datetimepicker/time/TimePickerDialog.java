// Stand-in for the time picker of com.github.flavienlaurent.datetimepicker (not served): a support
// DialogFragment that shows Android's own android.app.TimePickerDialog and hands the chosen time
// (hour 0-23) to its listener. It has no RadialPickerLayout, so the listener gets null for it.
package com.sleepbot.datetimepicker.time;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.HapticFeedbackConstants;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

	private OnTimeSetListener listener;
	private int hora;
	private int minuto;
	private boolean formato24;
	private boolean vibrar;

	/** For the FragmentManager, which restores the shown time itself; the listener must be set again. */
	public TimePickerDialog() {
	}

	public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode, boolean vibrate) {
		TimePickerDialog dialogo = new TimePickerDialog();
		dialogo.listener = listener;
		dialogo.hora = hourOfDay;
		dialogo.minuto = minute;
		dialogo.formato24 = is24HourMode;
		dialogo.vibrar = vibrate;
		return dialogo;
	}

	/** The time the next show opens on. */
	public void setStartTime(int hourOfDay, int minute) {
		hora = hourOfDay;
		minuto = minute;
	}

	/** When on, choosing a time gives haptic feedback. */
	public void setVibrate(boolean vibrate) {
		vibrar = vibrate;
	}

	/** Android's dialog always waits for its OK button, which is what false asks for. */
	public void setCloseOnSingleTapMinute(boolean closeOnSingleTapMinute) {
	}

	public void setOnTimeSetListener(OnTimeSetListener listener) {
		this.listener = listener;
	}

	/** Opens on the time last chosen or set. */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				hora = hourOfDay;
				minuto = minute;
				if (vibrar)
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (listener != null)
					listener.onTimeSet(null, hourOfDay, minute);
			}
		}, hora, minuto, formato24);
	}

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}
}
