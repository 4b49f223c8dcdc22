package teldenia.cliente.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lee la respuesta JSON de Google Directions: una lista de puntos por ruta, cada punto con "lat" y
 * "lng" como texto, tomados de las polilineas codificadas de todos los tramos (legs) y pasos.
 */
public class DirectionsJSONParser {

	public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
		JSONArray jRoutes = jObject.getJSONArray("routes");
		for (int i = 0; i < jRoutes.length(); i++) {
			List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
			// Con waypoints la ruta trae un leg por cada tramo
			JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
			for (int j = 0; j < jLegs.length(); j++) {
				JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
				for (int k = 0; k < jSteps.length(); k++) {
					String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
					path.addAll(decodePoly(polyline));
				}
			}
			routes.add(path);
		}
		return routes;
	}

	/**
	 * Decodifica una polilinea codificada de Google (coordenadas en 1e-5 grados, cada una como
	 * diferencia con la anterior, en grupos de 5 bits).
	 */
	private List<HashMap<String, String>> decodePoly(String encoded) {
		List<HashMap<String, String>> puntos = new ArrayList<HashMap<String, String>>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] res = decodeValor(encoded, index);
			lat += res[0];
			res = decodeValor(encoded, res[1]);
			lng += res[0];
			index = res[1];

			HashMap<String, String> punto = new HashMap<String, String>();
			punto.put("lat", Double.toString(lat / 1E5));
			punto.put("lng", Double.toString(lng / 1E5));
			puntos.add(punto);
		}
		return puntos;
	}

	/**
	 * Devuelve el valor que empieza en index y la posicion siguiente.
	 */
	private int[] decodeValor(String encoded, int index) {
		int shift = 0;
		int result = 0;
		int b;
		do {
			b = encoded.charAt(index++) - 63;
			result |= (b & 0x1f) << shift;
			shift += 5;
		} while (b >= 0x20);
		int valor = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
		return new int[] { valor, index };
	}
}
