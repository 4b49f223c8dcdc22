/*
 * Stand-in for the payment web application at compras.example/webapp (FormularioCompraActivity):
 * rest/auth/obtenerKey hands out keys, beginpurchase takes the purchase form and redirects to
 * transa_response.jsp?res=N (0 authorised, 1 denied, 5 rejected, -1 error). It is a billing
 * stand-in: every purchase is denied (unpaid) and nothing is credited, unless a test sets pagado.
 */
package outside;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import backend.Backend;

public class Compras {

	/** Only a test sets it: then purchases are authorised and credited to the account. */
	public static volatile boolean pagado;

	private static final String RESPUESTA = "https://compras.example/webapp/transa_response.jsp?res=";
	private static final Set<String> llaves = ConcurrentHashMap.newKeySet();
	private static final SecureRandom azar = new SecureRandom();

	static Outside.Respuesta atender(Outside.Peticion p) {
		switch (p.ruta) {
		case "/webapp/rest/auth/obtenerKey":
			String llave = new BigInteger(130, azar).toString(32);
			llaves.add(llave);
			return new Outside.Respuesta(200, "text/plain", llave);
		case "/webapp/beginpurchase":
			Outside.Respuesta r = new Outside.Respuesta(302, "text/plain", "");
			r.cabeceras.put("Location", RESPUESTA + comprar(p));
			return r;
		case "/webapp/transa_response.jsp":
			String res = String.valueOf(p.param("res"));
			String mensaje = res.equals("0") ? "Compra autorizada" : res.equals("1") ? "Compra denegada"
					: res.equals("5") ? "Compra rechazada" : "Error en la compra";
			return new Outside.Respuesta(200, "text/html",
					"<html><body><h3>" + mensaje + "</h3><p>Resultado: " + res + "</p></body></html>");
		}
		return new Outside.Respuesta(404, "text/plain", "No encontrado");
	}

	/** Codigo de resultado de la compra. Cada llave sirve para un solo intento. */
	private static int comprar(Outside.Peticion p) {
		// La app pone la credencial sin codificar, asi que se toma tal cual llego
		String crd = Outside.paramCrudo(p.consulta, "x-auth-credential");
		String llave = Outside.param(p.consulta, "x-key-credential");
		if (crd == null || crd.isEmpty() || llave == null || !llaves.remove(llave)) {
			return -1;
		}
		String formulario = new String(p.cuerpo, StandardCharsets.UTF_8);
		int co_paquete;
		try {
			co_paquete = Integer.parseInt(Outside.param(formulario, "codpaq"));
		} catch (NumberFormatException ex) {
			return 5;
		}
		for (String campo : new String[] { "nombre", "apellido", "email" }) {
			String valor = Outside.param(formulario, campo);
			if (valor == null || valor.trim().isEmpty()) {
				return 5;
			}
		}
		if (!pagado) {
			return 1;
		}
		try {
			Backend.acreditarCompra(crd, co_paquete);
		} catch (RuntimeException ex) {
			return -1;
		}
		return 0;
	}
}
