package teldenia.cliente.util;

/**
 * Constant codes for the payment type. Nothing in this class enforces these values on the fields
 * that hold them.
 */
public class TipoPago {
	
	//===========================================================================
	//  CONSTANTES	
	//===========================================================================
	
	public static final int TIPO_EFECTIVO = 1;
	public static final int TIPO_CREDITO = 2;
}
