package teldenia.cliente.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Selector de la propina en unidades enteras, de 0 a PROPINA_MAXIMA.
 */
public class NumberPicker extends android.widget.NumberPicker {

	private static final int PROPINA_MAXIMA = 20;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(0);
		setMaxValue(PROPINA_MAXIMA);
	}
}
