/*
 * Stand-in for the map services the app calls: Google Geocoding (forward and reverse) and
 * Directions at maps.googleapis.com, HERE reverse geocoding at reverse.geocoder.cit.api.here.com,
 * and the districts service that test/test/test_2 calls at api.easytaxi.com.br. Every answer is
 * computed from the small set of Lima streets and districts kept here.
 */
package outside;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class Mapas {

	private static final String[] NOMBRES_DISTRITOS = { "Cercado de Lima", "Rímac", "Breña", "La Victoria",
			"Jesús María", "Lince", "Pueblo Libre", "Magdalena del Mar", "San Miguel", "San Isidro", "San Borja",
			"Surquillo", "Miraflores", "Barranco", "Santiago de Surco" };
	/** Centro (latitud, longitud) de cada distrito. */
	private static final double[][] CENTROS_DISTRITOS = { { -12.0500, -77.0400 }, { -12.0290, -77.0280 },
			{ -12.0600, -77.0520 }, { -12.0680, -77.0170 }, { -12.0760, -77.0480 }, { -12.0840, -77.0350 },
			{ -12.0740, -77.0630 }, { -12.0920, -77.0700 }, { -12.0790, -77.0900 }, { -12.0980, -77.0370 },
			{ -12.1000, -76.9990 }, { -12.1130, -77.0170 }, { -12.1210, -77.0300 }, { -12.1470, -77.0210 },
			{ -12.1400, -76.9950 } };
	/** Codigo de area del servicio de distritos. */
	private static final String AREA = "LIM";

	private static final String[] NOMBRES_CALLES = { "Avenida Arequipa", "Avenida José Larco",
			"Paseo de la República", "Avenida Javier Prado", "Avenida Angamos", "Avenida Benavides", "Avenida Brasil",
			"Avenida Salaverry", "Avenida La Marina", "Avenida Aviación", "Avenida Abancay", "Jirón de la Unión",
			"Avenida Grau", "Avenida Caminos del Inca" };
	/** Trazo de cada calle: lat, lng, lat, lng... en el sentido en que crece la numeracion. */
	private static final double[][] TRAZOS_CALLES = {
			{ -12.0600, -77.0370, -12.0850, -77.0345, -12.1000, -77.0330, -12.1195, -77.0297 },
			{ -12.1195, -77.0297, -12.1310, -77.0303 },
			{ -12.0560, -77.0340, -12.0800, -77.0295, -12.1000, -77.0260, -12.1210, -77.0240, -12.1420, -77.0220 },
			{ -12.0930, -77.0650, -12.0920, -77.0400, -12.0890, -77.0150, -12.0850, -76.9800 },
			{ -12.1120, -77.0380, -12.1115, -77.0150, -12.1110, -76.9950 },
			{ -12.1260, -77.0300, -12.1270, -77.0100, -12.1290, -76.9900 },
			{ -12.0620, -77.0450, -12.0800, -77.0580, -12.0930, -77.0680 },
			{ -12.0700, -77.0440, -12.0850, -77.0480, -12.0960, -77.0510 },
			{ -12.0770, -77.0650, -12.0780, -77.0850, -12.0770, -77.1000 },
			{ -12.0680, -77.0140, -12.0900, -77.0050, -12.1050, -77.0000 },
			{ -12.0430, -77.0290, -12.0580, -77.0330 },
			{ -12.0455, -77.0310, -12.0525, -77.0350 },
			{ -12.1400, -77.0210, -12.1540, -77.0200 },
			{ -12.1270, -76.9930, -12.1450, -76.9910 } };

	/** Mas lejos que esto del distrito mas cercano, el punto esta fuera de los datos. */
	private static final double LIMITE_M = 10000;
	/** Metros por grado en Lima (aproximacion plana, latitud -12). */
	private static final double M_LAT = 110580, M_LNG = 108900;
	/** Radio en metros dentro del cual Google da numero de casa. */
	private static final double RADIO_NUMERO_M = 100;
	/** Velocidad de las rutas, en metros por segundo (25 km/h). */
	private static final double VELOCIDAD = 25000 / 3600.0;
	private static final Set<String> PALABRAS_VACIAS = new HashSet<String>(Arrays.asList("av", "avenida", "jr",
			"jiron", "calle", "ca", "paseo", "de", "del", "la", "las", "el", "los", "y", "lima", "peru", "pe"));

	// ---------------------------------------------------------------- Google Geocoding

	static Outside.Respuesta geocodificar(Outside.Peticion p) {
		JsonObject json = new JsonObject();
		JsonArray resultados = new JsonArray();
		String latlng = p.param("latlng");
		String direccion = p.param("address");
		String componentes = p.param("components");
		double[] punto = latlng == null ? null : coordenadas(latlng);
		if ((latlng != null && punto == null) || (latlng == null && direccion == null)) {
			json.addProperty("status", "INVALID_REQUEST");
		} else {
			if (componentes != null && componentes.toLowerCase(Locale.ROOT).matches(".*country:(?!pe\\b).*")) {
				// Solo hay datos de Peru
			} else if (punto != null) {
				int d = distritoCercano(punto[0], punto[1]);
				if (distancia(punto, CENTROS_DISTRITOS[d]) <= LIMITE_M) {
					int c = calleCercana(punto[0], punto[1]);
					double[] enCalle = puntoCercano(c, punto[0], punto[1]);
					Integer numero = enCalle[2] <= RADIO_NUMERO_M ? numero(enCalle) : null;
					resultados.add(resultadoGoogle(c, numero, d, enCalle));
				}
			} else {
				buscar(direccion, resultados);
			}
			json.addProperty("status", resultados.size() > 0 ? "OK" : "ZERO_RESULTS");
		}
		json.add("results", resultados);
		return respuestaJson(json);
	}

	/**
	 * Busca el texto entre los distritos y las calles. Un distrito se nombra con todas sus palabras
	 * o con la ultima ("Surco", "Isidro"); las demas palabras deben estar todas en el nombre de la
	 * calle, y un numero es el de la casa.
	 * Sin calle se dan los distritos nombrados.
	 */
	private static void buscar(String texto, JsonArray resultados) {
		List<String> palabras = palabras(texto);
		Integer numero = null;
		for (String palabra : new ArrayList<String>(palabras)) {
			if (palabra.matches("\\d+")) {
				palabras.remove(palabra);
				if (numero == null && palabra.length() < 7) {
					numero = Integer.valueOf(palabra);
				}
			}
		}
		List<Integer> distritos = new ArrayList<Integer>();
		Set<String> usadas = new HashSet<String>();
		for (int d = 0; d < NOMBRES_DISTRITOS.length; d++) {
			List<String> nombre = palabras(NOMBRES_DISTRITOS[d]);
			String ultima = nombre.get(nombre.size() - 1);
			if (palabras.containsAll(nombre) || (ultima.length() > 3 && palabras.contains(ultima))) {
				distritos.add(d);
				usadas.addAll(nombre);
			}
		}
		palabras.removeAll(usadas);
		if (palabras.isEmpty()) {
			for (int d : distritos) {
				resultados.add(resultadoGoogle(-1, null, d, CENTROS_DISTRITOS[d]));
			}
			return;
		}
		for (int c = 0; c < NOMBRES_CALLES.length; c++) {
			if (!contiene(palabras(NOMBRES_CALLES[c]), palabras)) {
				continue;
			}
			double[] punto;
			if (numero != null) {
				punto = puntoEnCalle(c, numero - 1);
			} else if (!distritos.isEmpty()) {
				punto = puntoCercano(c, CENTROS_DISTRITOS[distritos.get(0)][0], CENTROS_DISTRITOS[distritos.get(0)][1]);
				if (distritoCercano(punto[0], punto[1]) != distritos.get(0)) {
					continue; // la calle no pasa por ese distrito
				}
			} else {
				punto = puntoEnCalle(c, largo(c) / 2);
			}
			resultados.add(resultadoGoogle(c, numero == null ? null : numero(punto), distritoCercano(punto[0], punto[1]), punto));
		}
	}

	/** Un resultado de Google: calle (c, o -1 para solo el distrito), numero y distrito d en punto. */
	private static JsonObject resultadoGoogle(int c, Integer numero, int d, double[] punto) {
		JsonArray componentes = new JsonArray();
		if (numero != null) {
			componentes.add(componente("" + numero, "street_number"));
		}
		if (c >= 0) {
			componentes.add(componente(NOMBRES_CALLES[c], "route"));
		}
		componentes.add(componente(NOMBRES_DISTRITOS[d], "locality", "political"));
		componentes.add(componente("Lima", "administrative_area_level_1", "political"));
		componentes.add(componente("Perú", "country", "political"));
		JsonObject r = new JsonObject();
		r.add("address_components", componentes);
		r.addProperty("formatted_address", (c >= 0 ? NOMBRES_CALLES[c] + (numero != null ? " " + numero : "") + ", " : "")
				+ NOMBRES_DISTRITOS[d] + ", Lima, Perú");
		JsonObject geometria = new JsonObject();
		geometria.add("location", ubicacion("lat", "lng", punto));
		geometria.addProperty("location_type", c >= 0 ? "RANGE_INTERPOLATED" : "APPROXIMATE");
		r.add("geometry", geometria);
		JsonArray tipos = new JsonArray();
		tipos.add(c < 0 ? "locality" : numero != null ? "street_address" : "route");
		r.add("types", tipos);
		return r;
	}

	private static JsonObject componente(String nombre, String... tipos) {
		JsonObject c = new JsonObject();
		c.addProperty("long_name", nombre);
		c.addProperty("short_name", nombre.replaceFirst("^Avenida ", "Av. ").replaceFirst("^Jirón ", "Jr. "));
		JsonArray t = new JsonArray();
		for (String tipo : tipos) {
			t.add(tipo);
		}
		c.add("types", t);
		return c;
	}

	// ---------------------------------------------------------------- Google Directions

	/** Ruta de origin a destination pasando por los waypoints: un tramo (leg) por segmento. */
	static Outside.Respuesta direcciones(Outside.Peticion p) {
		JsonObject json = new JsonObject();
		JsonArray rutas = new JsonArray();
		List<double[]> paradas = new ArrayList<double[]>();
		paradas.add(coordenadas(p.param("origin")));
		String intermedios = p.param("waypoints");
		if (intermedios != null) {
			for (String w : intermedios.split("\\|")) {
				if (!w.isEmpty()) {
					paradas.add(coordenadas(w));
				}
			}
		}
		paradas.add(coordenadas(p.param("destination")));
		if (paradas.contains(null)) {
			json.addProperty("status", "INVALID_REQUEST");
		} else {
			boolean dentro = true;
			for (double[] parada : paradas) {
				dentro &= distancia(parada, CENTROS_DISTRITOS[distritoCercano(parada[0], parada[1])]) <= LIMITE_M;
			}
			if (dentro) {
				rutas.add(ruta(paradas));
			}
			json.addProperty("status", dentro ? "OK" : "ZERO_RESULTS");
		}
		json.add("routes", rutas);
		return respuestaJson(json);
	}

	/** Cada tramo va primero de este a oeste y luego de norte a sur, como por calles en damero. */
	private static JsonObject ruta(List<double[]> paradas) {
		JsonArray tramos = new JsonArray();
		List<double[]> todos = new ArrayList<double[]>();
		todos.add(paradas.get(0));
		for (int i = 0; i + 1 < paradas.size(); i++) {
			double[] a = paradas.get(i), b = paradas.get(i + 1);
			double[] esquina = { a[0], b[1] };
			JsonArray pasos = new JsonArray();
			pasos.add(paso(a, esquina, b[1] >= a[1] ? "Dirígete al este" : "Dirígete al oeste"));
			pasos.add(paso(esquina, b, b[0] >= a[0] ? "Continúa hacia el norte" : "Continúa hacia el sur"));
			double metros = distancia(a, esquina) + distancia(esquina, b);
			JsonObject tramo = medidas(metros);
			tramo.add("start_location", ubicacion("lat", "lng", a));
			tramo.add("end_location", ubicacion("lat", "lng", b));
			tramo.addProperty("start_address", direccionTexto(a));
			tramo.addProperty("end_address", direccionTexto(b));
			tramo.add("steps", pasos);
			tramos.add(tramo);
			todos.add(esquina);
			todos.add(b);
		}
		JsonObject ruta = new JsonObject();
		ruta.addProperty("summary", NOMBRES_CALLES[calleCercana(paradas.get(0)[0], paradas.get(0)[1])]);
		ruta.add("legs", tramos);
		JsonObject general = new JsonObject();
		general.addProperty("points", polilinea(todos));
		ruta.add("overview_polyline", general);
		JsonArray orden = new JsonArray();
		for (int i = 0; i + 2 < paradas.size(); i++) {
			orden.add(i);
		}
		ruta.add("waypoint_order", orden);
		return ruta;
	}

	private static JsonObject paso(double[] a, double[] b, String instruccion) {
		JsonObject paso = medidas(distancia(a, b));
		paso.add("start_location", ubicacion("lat", "lng", a));
		paso.add("end_location", ubicacion("lat", "lng", b));
		paso.addProperty("html_instructions", instruccion);
		JsonObject linea = new JsonObject();
		linea.addProperty("points", polilinea(Arrays.asList(a, b)));
		paso.add("polyline", linea);
		paso.addProperty("travel_mode", "DRIVING");
		return paso;
	}

	private static JsonObject medidas(double metros) {
		JsonObject o = new JsonObject();
		JsonObject d = new JsonObject();
		d.addProperty("text", metros < 1000 ? Math.round(metros) + " m" : String.format(Locale.US, "%.1f km", metros / 1000));
		d.addProperty("value", Math.round(metros));
		o.add("distance", d);
		long segundos = Math.round(metros / VELOCIDAD);
		JsonObject t = new JsonObject();
		t.addProperty("text", Math.max(1, Math.round(segundos / 60.0)) + " min");
		t.addProperty("value", segundos);
		o.add("duration", t);
		return o;
	}

	/**
	 * Algoritmo de polilinea codificada de Google: cada coordenada en 1e-5 grados como diferencia
	 * con la anterior, doblada a la izquierda (negada si es negativa) y partida en grupos de 5 bits,
	 * del menos significativo al mas, con 0x20 en todos menos el ultimo y 63 sumado a cada uno.
	 */
	static String polilinea(List<double[]> puntos) {
		StringBuilder sb = new StringBuilder();
		long latPrevia = 0, lngPrevia = 0;
		for (double[] punto : puntos) {
			long lat = Math.round(punto[0] * 1e5), lng = Math.round(punto[1] * 1e5);
			codificar(sb, lat - latPrevia);
			codificar(sb, lng - lngPrevia);
			latPrevia = lat;
			lngPrevia = lng;
		}
		return sb.toString();
	}

	private static void codificar(StringBuilder sb, long valor) {
		long v = valor < 0 ? ~(valor << 1) : valor << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	// ---------------------------------------------------------------- HERE

	/** prox=LAT,LNG,R: la calle mas cercana de los datos; el numero de casa solo a R metros o menos. */
	static Outside.Respuesta geocodificarHere(Outside.Peticion p) {
		String prox = p.param("prox");
		double[] punto = prox == null ? null : coordenadas(prox);
		if (punto == null) {
			return new Outside.Respuesta(400, "application/json",
					"{\"_type\":\"ApplicationError\",\"type\":\"ApplicationError\",\"subtype\":\"InvalidInputData\"}");
		}
		String[] partes = prox.split(",");
		double radio = partes.length > 2 ? Double.parseDouble(partes[2].trim()) : 0;
		JsonArray vistas = new JsonArray();
		int d = distritoCercano(punto[0], punto[1]);
		if (distancia(punto, CENTROS_DISTRITOS[d]) <= LIMITE_M) {
			int c = calleCercana(punto[0], punto[1]);
			double[] enCalle = puntoCercano(c, punto[0], punto[1]);
			Integer numero = enCalle[2] <= radio ? numero(enCalle) : null;
			JsonObject direccion = new JsonObject();
			direccion.addProperty("Label", NOMBRES_CALLES[c] + (numero != null ? " " + numero : "") + ", "
					+ NOMBRES_DISTRITOS[d] + ", Lima, Perú");
			direccion.addProperty("Country", "PER");
			direccion.addProperty("State", "Lima");
			direccion.addProperty("City", NOMBRES_DISTRITOS[d]);
			direccion.addProperty("Street", NOMBRES_CALLES[c]);
			if (numero != null) {
				direccion.addProperty("HouseNumber", "" + numero);
			}
			JsonObject ubicacion = new JsonObject();
			ubicacion.addProperty("LocationType", "point");
			ubicacion.add("DisplayPosition", ubicacion("Latitude", "Longitude", enCalle));
			ubicacion.add("Address", direccion);
			JsonObject resultado = new JsonObject();
			resultado.addProperty("Relevance", 1.0);
			resultado.addProperty("Distance", Math.round(enCalle[2]));
			resultado.addProperty("MatchLevel", numero != null ? "houseNumber" : "street");
			resultado.add("Location", ubicacion);
			JsonArray lista = new JsonArray();
			lista.add(resultado);
			JsonObject vista = new JsonObject();
			vista.addProperty("_type", "SearchResultsViewType");
			vista.addProperty("ViewId", 0);
			vista.add("Result", lista);
			vistas.add(vista);
		}
		JsonObject respuesta = new JsonObject();
		respuesta.add("View", vistas);
		JsonObject json = new JsonObject();
		json.add("Response", respuesta);
		return respuestaJson(json);
	}

	// ---------------------------------------------------------------- distritos (test_2)

	/** {"zones":[nombres]} del codigo de area (area_code o la cabecera X-AREA), en gzip si se pide. */
	static Outside.Respuesta distritos(Outside.Peticion p) throws IOException {
		String area = p.param("area_code") != null ? p.param("area_code") : p.cabeceras.get("x-area");
		if (!AREA.equalsIgnoreCase(area)) {
			return new Outside.Respuesta(404, "application/json", "{\"error\":\"area_code desconocido\"}");
		}
		String[] nombres = NOMBRES_DISTRITOS.clone();
		Arrays.sort(nombres);
		JsonObject json = new JsonObject();
		json.add("zones", new Gson().toJsonTree(nombres));
		byte[] cuerpo = json.toString().getBytes(StandardCharsets.UTF_8);
		String aceptadas = p.cabeceras.get("accept-encoding");
		if (aceptadas == null || !aceptadas.contains("gzip")) {
			return new Outside.Respuesta(200, "application/json; charset=UTF-8", cuerpo);
		}
		ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(comprimido)) {
			gzip.write(cuerpo);
		}
		Outside.Respuesta r = new Outside.Respuesta(200, "application/json; charset=UTF-8", comprimido.toByteArray());
		r.cabeceras.put("Content-Encoding", "gzip");
		return r;
	}

	// ---------------------------------------------------------------- geometria

	private static int distritoCercano(double lat, double lng) {
		int mejor = 0;
		for (int d = 1; d < CENTROS_DISTRITOS.length; d++) {
			if (distancia(new double[] { lat, lng }, CENTROS_DISTRITOS[d]) < distancia(new double[] { lat, lng }, CENTROS_DISTRITOS[mejor])) {
				mejor = d;
			}
		}
		return mejor;
	}

	private static int calleCercana(double lat, double lng) {
		int mejor = 0;
		for (int c = 1; c < TRAZOS_CALLES.length; c++) {
			if (puntoCercano(c, lat, lng)[2] < puntoCercano(mejor, lat, lng)[2]) {
				mejor = c;
			}
		}
		return mejor;
	}

	/** Punto de la calle c mas cercano a (lat, lng): {lat, lng, distancia, metros desde el inicio}. */
	private static double[] puntoCercano(int c, double lat, double lng) {
		double[] t = TRAZOS_CALLES[c];
		double[] mejor = null;
		double recorrido = 0;
		for (int i = 0; i + 3 < t.length; i += 2) {
			// en metros, con el inicio del segmento como origen
			double bx = (t[i + 3] - t[i + 1]) * M_LNG, by = (t[i + 2] - t[i]) * M_LAT;
			double px = (lng - t[i + 1]) * M_LNG, py = (lat - t[i]) * M_LAT;
			double largo = Math.hypot(bx, by);
			double f = largo == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / (largo * largo)));
			double[] punto = { t[i] + f * (t[i + 2] - t[i]), t[i + 1] + f * (t[i + 3] - t[i + 1]),
					Math.hypot(px - f * bx, py - f * by), recorrido + f * largo };
			if (mejor == null || punto[2] < mejor[2]) {
				mejor = punto;
			}
			recorrido += largo;
		}
		return mejor;
	}

	/** Punto a metros del inicio de la calle c (su final si es mas corta), como en puntoCercano. */
	private static double[] puntoEnCalle(int c, double metros) {
		double[] t = TRAZOS_CALLES[c];
		double recorrido = 0;
		for (int i = 0; i + 3 < t.length; i += 2) {
			double largo = distancia(new double[] { t[i], t[i + 1] }, new double[] { t[i + 2], t[i + 3] });
			if (recorrido + largo >= metros || i + 4 >= t.length) {
				double f = largo == 0 ? 0 : Math.max(0, Math.min(1, (metros - recorrido) / largo));
				return new double[] { t[i] + f * (t[i + 2] - t[i]), t[i + 1] + f * (t[i + 3] - t[i + 1]), 0,
						recorrido + f * largo };
			}
			recorrido += largo;
		}
		return null;
	}

	private static double largo(int c) {
		double[] t = TRAZOS_CALLES[c];
		return puntoCercano(c, t[t.length - 2], t[t.length - 1])[3];
	}

	/** Numero de casa de un punto de puntoCercano: uno por metro desde el inicio de la calle. */
	private static int numero(double[] enCalle) {
		return 1 + (int) Math.round(enCalle[3]);
	}

	private static double distancia(double[] a, double[] b) {
		return Math.hypot((a[0] - b[0]) * M_LAT, (a[1] - b[1]) * M_LNG);
	}

	/** "calle numero, distrito" del punto, para los textos de las respuestas. */
	private static String direccionTexto(double[] punto) {
		int c = calleCercana(punto[0], punto[1]);
		return NOMBRES_CALLES[c] + " " + numero(puntoCercano(c, punto[0], punto[1])) + ", "
				+ NOMBRES_DISTRITOS[distritoCercano(punto[0], punto[1])] + ", Lima, Perú";
	}

	// ---------------------------------------------------------------- texto y JSON

	/** "lat,lng[,...]" como {lat, lng}, o null. */
	private static double[] coordenadas(String texto) {
		if (texto == null) {
			return null;
		}
		String[] partes = texto.split(",");
		try {
			double lat = Double.parseDouble(partes[0].trim()), lng = Double.parseDouble(partes[1].trim());
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/** Palabras del texto en minusculas y sin tildes, sin las que no distinguen un lugar. */
	private static List<String> palabras(String texto) {
		String plano = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
		List<String> palabras = new ArrayList<String>();
		for (String palabra : plano.split("[^a-z0-9]+")) {
			if (!palabra.isEmpty() && !PALABRAS_VACIAS.contains(palabra)) {
				palabras.add(palabra);
			}
		}
		return palabras;
	}

	/** Cada palabra buscada es el comienzo (3 letras o mas) o el total de una palabra del nombre. */
	private static boolean contiene(List<String> nombre, List<String> buscadas) {
		for (String buscada : buscadas) {
			boolean esta = false;
			for (String palabra : nombre) {
				esta |= palabra.equals(buscada) || (buscada.length() >= 3 && palabra.startsWith(buscada));
			}
			if (!esta) {
				return false;
			}
		}
		return true;
	}

	private static JsonObject ubicacion(String claveLat, String claveLng, double[] punto) {
		JsonObject o = new JsonObject();
		o.addProperty(claveLat, Math.round(punto[0] * 1e6) / 1e6);
		o.addProperty(claveLng, Math.round(punto[1] * 1e6) / 1e6);
		return o;
	}

	private static Outside.Respuesta respuestaJson(JsonObject json) {
		return new Outside.Respuesta(200, "application/json", new Gson().toJson(json));
	}
}
