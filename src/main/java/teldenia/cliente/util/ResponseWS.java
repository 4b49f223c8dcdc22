package teldenia.cliente.util;

/**
 * Respuesta de un web service: el codigo HTTP del ultimo intento y el cuerpo ya procesado.
 * response_code queda en 0 si la llamada fallo antes de recibir respuesta.
 */
public class ResponseWS {

	private int response_code = 0;
	private Object response;

	public int getResponse_code() {
		return response_code;
	}

	public void setResponse_code(int response_code) {
		this.response_code = response_code;
	}

	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return "ResponseWS{" +
				"response_code=" + response_code +
				", response=" + response +
				'}';
	}
}
