/*
 * Stand-in for the outside web servers the app calls (stubs/hosts points their names here): Google
 * Maps, HERE and the districts service (Mapas), the payment web application (Compras), and the
 * image hosts archivos.example and media.example (served here). The hosts that the app calls over
 * https (HOSTS_TLS) are served on port 443 only, over TLS with the back end's self-signed
 * certificate (Backend.contextoTls), which the test JVM trusts; the others on port 80 only, over
 * plain HTTP. Requests are told apart by Host header and path. The server is a small
 * hand-written one because the JDK's com.sun.net.httpserver answers 400 to the raw '|' the app
 * puts in Directions waypoints.
 */
package outside;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;

import backend.Backend;

public class Outside {

	private static ServerSocket servidor;
	private static final Pattern LADO_ICONO = Pattern.compile("(\\d+)\\.png$");
	/** Los hosts que la app llama por https: solo se sirven en el puerto 443. */
	private static final Set<String> HOSTS_TLS = Set.of("maps.googleapis.com", "reverse.geocoder.cit.api.here.com",
			"compras.example");

	/** Una peticion HTTP ya leida. */
	static class Peticion {
		String metodo;
		String ruta;
		String consulta = "";
		boolean tls;
		final Map<String, String> cabeceras = new HashMap<String, String>();
		byte[] cuerpo;

		/** Valor decodificado del parametro de la consulta, o null. */
		String param(String nombre) {
			return Outside.param(consulta, nombre);
		}

		String host() {
			String host = cabeceras.get("host");
			return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		}
	}

	static class Respuesta {
		final int codigo;
		final String tipo;
		final byte[] cuerpo;
		final Map<String, String> cabeceras = new LinkedHashMap<String, String>();

		Respuesta(int codigo, String tipo, byte[] cuerpo) {
			this.codigo = codigo;
			this.tipo = tipo;
			this.cuerpo = cuerpo;
		}

		Respuesta(int codigo, String tipo, String texto) {
			this(codigo, tipo + "; charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Arranca el servidor en los puertos 80 y 443 una sola vez; si el 80 esta ocupado no hace nada. */
	public static synchronized void start() {
		if (servidor != null) {
			return;
		}
		final ServerSocket socket;
		final ServerSocket socketTls;
		try {
			socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
		} catch (IOException ex) {
			return;
		}
		try {
			socketTls = Backend.contextoTls().getServerSocketFactory().createServerSocket();
			socketTls.setReuseAddress(true);
			socketTls.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443));
		} catch (IOException ex) {
			throw new IllegalStateException("No se pudo abrir el puerto 443", ex);
		}
		servidor = socket;
		final ExecutorService hilos = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "outside");
			t.setDaemon(true);
			return t;
		});
		for (ServerSocket escucha : new ServerSocket[] { socket, socketTls }) {
			Thread aceptador = new Thread(() -> {
				while (true) {
					try {
						Socket cliente = escucha.accept();
						hilos.execute(() -> atender(cliente));
					} catch (IOException ex) {
						return;
					}
				}
			}, "outside-accept");
			aceptador.setDaemon(true);
			aceptador.start();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Outside services listening on ports 80 and 443");
		Thread.currentThread().join();
	}

	private static Respuesta despachar(Peticion p) throws IOException {
		if (HOSTS_TLS.contains(p.host()) != p.tls) {
			return new Respuesta(404, "text/plain", "No encontrado");
		}
		switch (p.host()) {
		case "maps.googleapis.com":
			if (p.ruta.equals("/maps/api/geocode/json")) {
				return Mapas.geocodificar(p);
			}
			if (p.ruta.equals("/maps/api/directions/json")) {
				return Mapas.direcciones(p);
			}
			break;
		case "reverse.geocoder.cit.api.here.com":
			if (p.ruta.equals("/6.2/reversegeocode.json")) {
				return Mapas.geocodificarHere(p);
			}
			break;
		case "api.easytaxi.com.br":
			if (p.ruta.equals("/tariff/districts")) {
				return Mapas.distritos(p);
			}
			break;
		case "compras.example":
			return Compras.atender(p);
		case "archivos.example":
		case "media.example":
			return imagen(p);
		}
		return new Respuesta(404, "text/plain", "No encontrado");
	}

	/**
	 * Imagenes de los archivos por id (view_load4.jsp?file=ID) y los iconos de categoria (cualquier
	 * ruta .png; un numero antes de ".png" da el lado). Un circulo de color segun el id o la ruta.
	 */
	private static Respuesta imagen(Peticion p) throws IOException {
		if (p.ruta.endsWith("/view_load4.jsp")) {
			int id;
			try {
				id = Integer.parseInt(p.param("file"));
			} catch (NumberFormatException ex) {
				return new Respuesta(404, "text/plain", "Archivo no encontrado");
			}
			// Sin tipo image/*: la app lee URL.getContent() como InputStream, y la JVM convierte las
			// imagenes en otro objeto
			return new Respuesta(200, "application/octet-stream", png(id, 128));
		}
		if (p.ruta.endsWith(".png")) {
			Matcher m = LADO_ICONO.matcher(p.ruta);
			int lado = m.find() ? Math.max(8, Math.min(512, Integer.parseInt(m.group(1)))) : 64;
			return new Respuesta(200, "image/png", png(p.ruta.hashCode(), lado));
		}
		return new Respuesta(404, "text/plain", "Archivo no encontrado");
	}

	private static byte[] png(int semilla, int lado) throws IOException {
		BufferedImage img = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Ids seguidos quedan lejos en el circulo de tonos
		g.setColor(Color.getHSBColor(Math.floorMod(semilla * 137, 360) / 360f, 0.65f, 0.85f));
		g.fillOval(0, 0, lado, lado);
		g.dispose();
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ImageIO.write(img, "png", salida);
		return salida.toByteArray();
	}

	/** Valor decodificado (formulario: '+' es espacio) del parametro nombre en consulta, o null. */
	static String param(String consulta, String nombre) {
		String crudo = paramCrudo(consulta, nombre);
		try {
			return crudo == null ? null : URLDecoder.decode(crudo, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException ex) {
			return crudo;
		}
	}

	/** Valor tal como llego del parametro nombre en consulta, o null. */
	static String paramCrudo(String consulta, String nombre) {
		for (String par : consulta.split("&")) {
			int i = par.indexOf('=');
			if ((i < 0 ? par : par.substring(0, i)).equals(nombre)) {
				return i < 0 ? "" : par.substring(i + 1);
			}
		}
		return null;
	}

	private static void atender(Socket cliente) {
		try (Socket socket = cliente) {
			socket.setSoTimeout(15000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] linea = leerLinea(in).split(" ");
			if (linea.length < 2) {
				return;
			}
			Peticion p = new Peticion();
			p.tls = socket instanceof SSLSocket;
			p.metodo = linea[0];
			int q = linea[1].indexOf('?');
			p.ruta = q < 0 ? linea[1] : linea[1].substring(0, q);
			p.consulta = q < 0 ? "" : linea[1].substring(q + 1);
			for (String h = leerLinea(in); !h.isEmpty(); h = leerLinea(in)) {
				int i = h.indexOf(':');
				if (i > 0) {
					p.cabeceras.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
				}
			}
			String largo = p.cabeceras.get("content-length");
			p.cuerpo = largo == null ? new byte[0] : in.readNBytes(Integer.parseInt(largo));
			Respuesta r;
			try {
				r = despachar(p);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				r = new Respuesta(500, "text/plain", "Error: " + ex);
			}
			StringBuilder cab = new StringBuilder("HTTP/1.1 " + r.codigo + " " + razon(r.codigo) + "\r\n");
			cab.append("Content-Type: ").append(r.tipo).append("\r\n");
			cab.append("Content-Length: ").append(r.cuerpo.length).append("\r\n");
			for (Map.Entry<String, String> e : r.cabeceras.entrySet()) {
				cab.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			cab.append("Connection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(cab.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!p.metodo.equals("HEAD")) {
				out.write(r.cuerpo);
			}
			out.flush();
		} catch (IOException | RuntimeException ex) {
			// el cliente corto o envio algo ilegible
		}
	}

	private static String leerLinea(InputStream in) throws IOException {
		ByteArrayOutputStream linea = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				linea.write(b);
			}
		}
		return linea.toString(StandardCharsets.ISO_8859_1);
	}

	private static String razon(int codigo) {
		switch (codigo) {
		case 200: return "OK";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		default: return "Error";
		}
	}
}
