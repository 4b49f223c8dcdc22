/*
 * Stand-in for the app's own back end on port 8082 (ws.servicio.example, ws.backend.example,
 * workflow.example, workflow.service.example and api.backend.example all point here through
 * stubs/hosts). It speaks only TLS, with the self-signed certificate of stubs/standins.p12
 * (contextoTls, also used by the outside services), which the test JVM trusts. It answers the
 * GETs of the app's ws/ classes (/P1TM/rest/... and /app/rest/...), dispatching by path (no two
 * hosts share one), with the 401 + x-auth-credential check; a request authorised by that header
 * gets a SESION cookie, which authorises the later ones until cerrarSesion or /control/reset. A
 * small control API (/control/...) plays the driver's side of a ride and hands out the push
 * messages the back end would send. acreditarCompra is called by the payment stand-in.
 */
package backend;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Backend {

	public static final int PUERTO = 8082;
	/** La clave que guarda util.Crypto (CLAVE): la credencial se cifra con ella. */
	private static final byte[] CLAVE_CRD = "TeldeNiaCrdClv16".getBytes(StandardCharsets.UTF_8);
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String TEXTO = "text/plain; charset=UTF-8";

	static final Gson GSON = new Gson();
	private static final Object CANDADO = new Object();
	private static Datos datos = new Datos();
	private static HttpsServer servidor;

	/** Arranca el servidor una sola vez; si el puerto ya esta tomado (otra copia) no hace nada. */
	public static synchronized void start() {
		if (servidor != null) return;
		try {
			HttpsServer s = HttpsServer.create(new InetSocketAddress(PUERTO), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(contextoTls()));
			s.createContext("/", Backend::atender);
			s.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "backend-8082");
				t.setDaemon(true);
				return t;
			}));
			// El hilo del servidor hereda el daemon del hilo que lo arranca: asi no retiene la JVM
			Thread arranque = new Thread(s::start);
			arranque.setDaemon(true);
			arranque.start();
			arranque.join();
			servidor = s;
		} catch (BindException ex) {
			// Ya hay un back end en el puerto
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (IOException ex) {
			throw new IllegalStateException("No se pudo abrir el puerto " + PUERTO, ex);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Back end escuchando en el puerto " + PUERTO);
		Thread.currentThread().join();
	}

	/**
	 * El TLS de los stand-ins: la llave y el certificado autofirmado de stubs/standins.p12 (desde la
	 * carpeta del proyecto), que nombra cada host que la app llama por https. El pom le dice a la
	 * JVM de las pruebas que confie en el mismo archivo (javax.net.ssl.trustStore).
	 */
	public static SSLContext contextoTls() throws IOException {
		char[] clave = "standins".toCharArray();
		try (InputStream in = new FileInputStream("stubs/standins.p12")) {
			KeyStore llaves = KeyStore.getInstance("PKCS12");
			llaves.load(in, clave);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(llaves, clave);
			SSLContext contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), null, null);
			return contexto;
		} catch (GeneralSecurityException ex) {
			throw new IOException("No se pudo leer stubs/standins.p12", ex);
		}
	}

	/**
	 * Acredita al usuario de la credencial (la crd de la app) el monto del paquete: costo + extra.
	 * Devuelve false si la credencial no es valida o el paquete no existe. Si el servidor que corre
	 * es otra copia (otro class loader), se lo pide a esa copia por /control/acreditar.
	 */
	public static boolean acreditarCompra(String crd, int co_paquete) {
		if (servidor == null) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL("https://ws.servicio.example:" + PUERTO + "/control/acreditar/"
						+ crd + "/" + co_paquete).openConnection();
				try (InputStream in = con.getInputStream()) {
					return "true".equals(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			} catch (IOException ex) {
				// No hay otra copia: se usa el estado de esta
			}
		}
		synchronized (CANDADO) {
			return acreditar(datos, crd, co_paquete);
		}
	}

	private static boolean acreditar(Datos d, String crd, int co_paquete) {
		Datos.Usuario u = usuarioDeCredencial(d, crd);
		if (u == null) return false;
		for (Datos.Paquete p : d.paquetes) {
			if (p.codigo == co_paquete) {
				u.cuenta.ca_credit = Math.round((u.cuenta.ca_credit + p.costo + p.extra) * 100) / 100.0;
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------
	// Credencial: AES/ECB/PKCS5Padding con la clave de util.Crypto, Base64 URL-safe sin padding

	/** {no_usuari, md5} de la credencial, o null si no se puede leer. */
	static String[] leerCredencial(String crd) {
		if (crd == null || crd.isEmpty()) return null;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CLAVE_CRD, "AES"));
			String texto = new String(c.doFinal(Base64.getUrlDecoder().decode(crd.trim())), StandardCharsets.UTF_8);
			int guion = texto.lastIndexOf('-');
			if (guion <= 0) return null;
			return new String[] { texto.substring(0, guion), texto.substring(guion + 1) };
		} catch (Exception ex) {
			return null;
		}
	}

	/** El usuario de la credencial si existe y su md5 es el guardado. */
	static Datos.Usuario usuarioDeCredencial(Datos d, String crd) {
		String[] cr = leerCredencial(crd);
		if (cr == null) return null;
		Datos.Usuario u = d.usuarioPorCorreo(cr[0]);
		return u != null && u.md5.equalsIgnoreCase(cr[1]) ? u : null;
	}

	// ---------------------------------------------------------------------------------------
	// Peticion y respuesta

	static class Peticion {
		final String[] args;
		final Datos.Usuario usuario;

		Peticion(String[] args, Datos.Usuario usuario) {
			this.args = args;
			this.usuario = usuario;
		}

		/** El segmento tal cual llego; falta → ArrayIndexOutOfBoundsException (404). */
		String crudo(int i) {
			return args[i];
		}

		/** Segmento de UtilWebService.encodeStringUrl: form-decoding, "#slh" → "/", "null" → null. */
		String texto(int i) {
			String s = args[i];
			try {
				s = URLDecoder.decode(s, "UTF-8");
			} catch (IllegalArgumentException | UnsupportedEncodingException ex) {
				// Se deja tal cual
			}
			s = s.replace("#slh", "/");
			return s.equals("null") ? null : s;
		}

		Integer entero(int i) {
			String s = texto(i);
			return s == null ? null : Integer.valueOf(s.trim());
		}

		/** Como entero, pero -1 (encodeIntUrl de null) tambien es null. */
		Integer codigo(int i) {
			Integer v = entero(i);
			return v == null || v == -1 ? null : v;
		}

		Double decimal(int i) {
			String s = texto(i);
			return s == null ? null : Double.valueOf(s.trim());
		}

		Long largo(int i) {
			String s = texto(i);
			return s == null ? null : Long.valueOf(s.trim());
		}
	}

	static class Respuesta {
		final int estado;
		final String tipo;
		final byte[] cuerpo;

		Respuesta(int estado, String tipo, byte[] cuerpo) {
			this.estado = estado;
			this.tipo = tipo;
			this.cuerpo = cuerpo;
		}
	}

	static Respuesta json(Object o) {
		return new Respuesta(200, JSON, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	static Respuesta texto(Object o) {
		return new Respuesta(200, TEXTO, String.valueOf(o).getBytes(StandardCharsets.UTF_8));
	}

	/** 204 sin cuerpo. */
	static Respuesta nada() {
		return new Respuesta(204, null, new byte[0]);
	}

	static Respuesta error(int estado, String mensaje) {
		return new Respuesta(estado, TEXTO, mensaje.getBytes(StandardCharsets.UTF_8));
	}

	interface Accion {
		Respuesta atender(Datos d, Peticion p);
	}

	static class Ruta {
		final boolean protegida;
		final Accion accion;

		Ruta(boolean protegida, Accion accion) {
			this.protegida = protegida;
			this.accion = accion;
		}
	}

	// ---------------------------------------------------------------------------------------

	private static void atender(HttpExchange ex) throws IOException {
		Respuesta r;
		try {
			String[] partes = ex.getRequestURI().getRawPath().split("/", -1);
			synchronized (CANDADO) {
				if (partes.length >= 2 && partes[1].equals("control")) {
					r = control(Arrays.copyOfRange(partes, 2, partes.length));
				} else if (partes.length >= 5) {
					Ruta ruta = Servicios.RUTAS.get("/" + partes[1] + "/" + partes[2] + "/" + partes[3] + "/" + partes[4]);
					Datos.Usuario usuario = usuarioDeCredencial(datos, ex.getRequestHeaders().getFirst("x-auth-credential"));
					Matcher galleta = Pattern.compile("(?:^|;\\s*)SESION=([^;]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
					if (usuario != null) {
						String sesion = UUID.randomUUID().toString();
						datos.cookies.put(sesion, usuario);
						ex.getResponseHeaders().set("Set-Cookie", "SESION=" + sesion + "; Path=/");
					} else if (galleta.find()) {
						usuario = datos.cookies.get(galleta.group(1));
					}
					if (ruta == null) {
						r = error(404, "No existe el servicio");
					} else if (ruta.protegida && usuario == null) {
						r = error(401, "No autorizado");
					} else {
						r = ruta.accion.atender(datos, new Peticion(Arrays.copyOfRange(partes, 5, partes.length), usuario));
					}
				} else {
					r = error(404, "No existe el servicio");
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			r = error(404, "Faltan datos en la ruta");
		} catch (NumberFormatException e) {
			r = error(400, "Dato no numerico: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = error(500, "Error: " + e);
		}
		if (r.tipo != null) ex.getResponseHeaders().set("Content-Type", r.tipo);
		ex.sendResponseHeaders(r.estado, r.cuerpo.length == 0 ? -1 : r.cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.cuerpo);
		}
	}

	/**
	 * /control/reset, /control/push, /control/carreras, /control/acreditar/{crd}/{co_paquete} y
	 * /control/carrera/{co_carrer}/{aceptar[/{co_taxist}]|llegar|iniciar|terminar|cancelar|mover/{lat}/{lon}}.
	 */
	private static Respuesta control(String[] a) {
		switch (a[0]) {
		case "reset":
			datos = new Datos();
			return texto(true);
		case "push":
			List<Datos.Push> l = new ArrayList<>(datos.pushes);
			datos.pushes.clear();
			return json(l);
		case "carreras":
			List<Map<String, Object>> cs = new ArrayList<>();
			for (Datos.Carrera c : datos.carreras.values()) {
				cs.add(estadoCarrera(c));
			}
			return json(cs);
		case "acreditar":
			return texto(acreditar(datos, a[1], Integer.parseInt(a[2])));
		case "carrera":
			Datos.Carrera c = datos.carreras.get(Integer.valueOf(a[1]));
			if (c == null) return error(404, "No existe la carrera");
			String falla;
			switch (a[2]) {
			case "aceptar":
				falla = Servicios.aceptar(datos, c, a.length > 3 && !a[3].isEmpty() ? Integer.valueOf(a[3]) : null);
				break;
			case "llegar":
				falla = Servicios.llegar(datos, c);
				break;
			case "iniciar":
				falla = Servicios.iniciar(datos, c, true);
				break;
			case "terminar":
				falla = Servicios.terminar(datos, c);
				break;
			case "cancelar":
				falla = Servicios.cancelar(datos, c, true);
				break;
			case "mover":
				falla = Servicios.mover(datos, c, Double.parseDouble(a[3]), Double.parseDouble(a[4]));
				break;
			default:
				return error(404, "Accion desconocida: " + a[2]);
			}
			return falla == null ? json(estadoCarrera(c)) : error(409, falla);
		default:
			return error(404, "No existe el control");
		}
	}

	private static Map<String, Object> estadoCarrera(Datos.Carrera c) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("co_carrer", c.co_carrer);
		m.put("co_usuari", c.co_usuari);
		m.put("estado_carrera", c.estado);
		m.put("co_taxist", c.co_taxist);
		m.put("va_tarifa", c.va_tarifa);
		return m;
	}

	// ---------------------------------------------------------------------------------------

	/** PNG de la imagen a la altura pedida (0 = su tamaño). */
	static byte[] png(Datos.Imagen im, int alto) {
		int h = alto > 0 ? Math.min(alto, 1024) : im.alto;
		int w = Math.max(1, Math.round((float) im.ancho * h / im.alto));
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(im.color);
		if (im.redonda) {
			g.fillOval(0, 0, w, h);
		} else {
			g.fillRoundRect(0, 0, w, h, h / 4, h / 4);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "png", out);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return out.toByteArray();
	}
}
