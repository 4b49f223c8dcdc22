package teldenia.cliente.util;

/**
 * Cabecera de seccion dentro de una lista de resultados; SearchResultArrayAdapter la pinta con el
 * layout array_adapter_separador.
 */
public class ArrayAdapterSeparador {

	private String texto;

	public ArrayAdapterSeparador(String texto) {
		this.texto = texto;
	}

	public String getTexto() {
		return texto;
	}

	@Override
	public String toString() {
		return "ArrayAdapterSeparador{" +
				"texto=" + texto +
				'}';
	}
}
