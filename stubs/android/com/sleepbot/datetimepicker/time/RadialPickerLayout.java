// Stand-in for the clock view of com.github.flavienlaurent.datetimepicker (not served). The
// TimePickerDialog stand-in shows Android's own time picker instead, so none is ever made.
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {

	public RadialPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
