package teldenia.cliente.util;

/**
 * Constant codes for the payment type.
 */
public class TipoPago {
	
	//===========================================================================
	//  CONSTANTES	
	//===========================================================================
	
	public static final int TIPO_EFECTIVO = 1;
	public static final int TIPO_CREDITO = 2;
}
