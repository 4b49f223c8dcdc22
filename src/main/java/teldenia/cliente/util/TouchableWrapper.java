package teldenia.cliente.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view so every touch is reported to the hosting context before normal dispatch.
 */
public class TouchableWrapper extends FrameLayout {

	//===========================================================================
	//  ATRIBUTOS
	//===========================================================================
	
	private MapTouchInterface mapTouchInterface;
	
	//===========================================================================
	//  INTERFACES
	//===========================================================================
	
	/**
	 * Interfaz que debe implementar el contexto para recibir
	 * los eventos de touch sobre el mapa.
	 */
	public interface MapTouchInterface {
		/**
		 * Delegado del evento OnMapTouch.
		 * 
		 * @param ev el evento de touch
		 */
		public void onMapTouch(MotionEvent ev);
	}
	
	//===========================================================================
	//  Constructores	
	//===========================================================================
	
	/**
	 * Constructor de la clase.
	 * 
	 * @param context el contexto
	 */
	public TouchableWrapper(Context context) {
		super(context);
		
		try {
			// Fails at construction time if the context lacks the interface, instead of failing
			// later on the first touch.
			mapTouchInterface = (MapTouchInterface) context;
		} 
		catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MapTouchInterface");
        }		
	}
	
	//===========================================================================
	//  Método existente	
	//===========================================================================
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The listener runs first for every event, whether or not a child view later consumes it.
		mapTouchInterface.onMapTouch(ev);
		// Returning the superclass result keeps map gestures working; returning true here would
		// swallow them.
		return super.dispatchTouchEvent(ev);
	}
}
