/*
 * Stand-in for the services of the app's own back end: one method per GET that the app's ws/
 * classes send, in a dispatch table keyed by path, plus the driver's side of a ride (aceptar,
 * llegar, iniciar, terminar, cancelar, mover) that Backend's control API calls. Each reply is
 * computed from the state in Datos.
 */
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Backend.Peticion;
import backend.Backend.Respuesta;
import backend.Datos.Carrera;
import backend.Datos.Parada;
import backend.Datos.Taxista;
import backend.Datos.Usuario;

import static backend.Backend.error;
import static backend.Backend.json;
import static backend.Backend.nada;
import static backend.Backend.texto;

/**
 * Answers each request by reading its positional arguments from Peticion and reading or changing
 * the shared Datos, and reports most failures as a false or 0 reply, an empty body or a 404/409
 * error rather than by throwing. A device code from obtenerCodigoDispositivo opens a session,
 * which registrarUsuario or iniciarSesionCliente binds to a user before registrarCarrera accepts
 * it. pedirTaxi moves a ride from estado 1 or 2 to 2, or to 8 for a booking, and then aceptar,
 * llegar, iniciar and terminar take it to 3, 4, 5 and 6, or cancelar takes it to 7. pedirTaxi,
 * abordoCliente and cancelarCarrera reuse these driver-side methods, which return a reason on
 * failure or null on success.
 */
class Servicios {

	static final Map<String, Backend.Ruta> RUTAS = new HashMap<>();

	private static void ruta(boolean protegida, String ruta, Backend.Accion accion) {
		RUTAS.put(ruta, new Backend.Ruta(protegida, accion));
	}

	static {
		// Los que la app llama antes de tener credencial, y las imagenes (ExternoWS no reintenta)
		ruta(false, "/P1TM/rest/dispositivo/obtenerCodigoDispositivo", Servicios::obtenerCodigoDispositivo);
		ruta(false, "/P1TM/rest/login/iniciarSesionAnonima", Servicios::iniciarSesionAnonima);
		ruta(false, "/P1TM/rest/login/registrarUsuario", Servicios::registrarUsuario);
		ruta(false, "/P1TM/rest/login/cerrarSesion", Servicios::cerrarSesion);
		ruta(false, "/P1TM/rest/login/iniciarSesionCliente", Servicios::iniciarSesionCliente);
		ruta(false, "/P1TM/rest/login/existeUsuario", Servicios::existeUsuario);
		ruta(false, "/app/rest/imagen/obtenerArcadj", Servicios::obtenerArcadj);

		ruta(true, "/P1TM/rest/persona/actualizarTelefono", Servicios::actualizarTelefono);
		ruta(true, "/P1TM/rest/persona/actualizarPasswordMd5", Servicios::actualizarPasswordMd5);
		ruta(true, "/P1TM/rest/persona/actualizarDatosFacturacion", Servicios::actualizarDatosFacturacion);
		ruta(true, "/P1TM/rest/persona/registrarCodigoTaxistaRecomendado2", Servicios::registrarCodigoTaxistaRecomendado);
		ruta(true, "/P1TM/rest/taxista/obtenerTaxistas", Servicios::obtenerTaxistas);
		ruta(true, "/P1TM/rest/credito/obtenerCuenta", Servicios::obtenerCuenta);
		ruta(true, "/P1TM/rest/credito/obtenerPaquetes", (d, p) -> json(d.paquetes));
		ruta(true, "/P1TM/rest/direccion/registrarDireccion", Servicios::registrarDireccion);
		ruta(true, "/P1TM/rest/direccion/obtenerDireccionesFavoritas", Servicios::obtenerDireccionesFavoritas);
		ruta(true, "/P1TM/rest/direccion/eliminarDireccion", Servicios::eliminarDireccion);
		ruta(true, "/P1TM/rest/direccion/buscarLugares", Servicios::buscarLugares);
		ruta(true, "/P1TM/rest/direccion/editarDireccion", Servicios::editarDireccion);
		ruta(true, "/P1TM/rest/carrera/registrarCarrera", Servicios::registrarCarrera);
		ruta(true, "/P1TM/rest/carrera/registrarSubCarrera", Servicios::registrarSubCarrera);
		ruta(true, "/P1TM/rest/carrera/registrarSubCarreraPresupuestoCorpor", Servicios::registrarSubCarreraPresupuesto);
		ruta(true, "/P1TM/rest/carrera/pedirTaxiCorpor2", Servicios::pedirTaxi);
		ruta(true, "/P1TM/rest/carrera/obtenerTaxistaCarrera", Servicios::obtenerTaxistaCarrera);
		ruta(true, "/P1TM/rest/carrera/cancelarCarrera", Servicios::cancelarCarrera);
		ruta(true, "/P1TM/rest/carrera/cancelarSolicitud", Servicios::cancelarSolicitud);
		ruta(true, "/P1TM/rest/carrera/obtenerCarrera", Servicios::obtenerCarrera);
		ruta(true, "/P1TM/rest/carrera/obtenerCarrerasActivas", Servicios::obtenerCarrerasActivas);
		ruta(true, "/P1TM/rest/carrera/abordoCliente", Servicios::abordoCliente);
		ruta(true, "/P1TM/rest/carrera/obtenerResumen", Servicios::obtenerResumen);
		ruta(true, "/P1TM/rest/carrera/calificarTaxista", Servicios::calificarTaxista);
		ruta(true, "/P1TM/rest/carrera/obtenerCarrerasPorFecha", Servicios::obtenerCarrerasPorFecha);
		ruta(true, "/P1TM/rest/carrera/obtenerPosicionTaxistaCarrera", Servicios::obtenerPosicionTaxistaCarrera);
		ruta(true, "/P1TM/rest/carrera/solicitarPanico", Servicios::solicitarPanico);
		ruta(true, "/P1TM/rest/carrera/insertarCorpor", Servicios::insertarCorpor);
		ruta(true, "/P1TM/rest/carrera/insertarPersonaCarrera", Servicios::insertarPersonaCarrera);
		ruta(true, "/P1TM/rest/corpor/obtenerPopupCorpor", Servicios::obtenerPopupCorpor);
		ruta(true, "/P1TM/rest/corpor/insertarDatosCorite", Servicios::insertarDatosCorite);
		ruta(true, "/P1TM/rest/aviso/obtenerAvisos", Servicios::obtenerAvisos);
		ruta(true, "/P1TM/rest/aviso/registrarLeida", Servicios::registrarLeida);
		ruta(true, "/P1TM/rest/aviso/eliminarAviso", Servicios::eliminarAviso);
		ruta(true, "/app/rest/inicio/obtenerData", Servicios::obtenerData);
		ruta(true, "/app/rest/feedback/registrarFeedback", Servicios::registrarFeedback);
		ruta(true, "/app/rest/gcm/actualizarGcmId", Servicios::actualizarGcmId);
	}

	// ---------------------------------------------------------------------------------------
	// dispositivo, login, persona

	static Respuesta obtenerCodigoDispositivo(Datos d, Peticion p) {
		String imei = p.texto(0), serie = p.texto(1), version_so = p.texto(3), gcm_id = p.texto(4);
		Datos.Dispositivo dis = null;
		for (Datos.Dispositivo x : d.dispositivos.values()) {
			if (Objects.equals(x.imei, imei) && Objects.equals(x.serie, serie)) dis = x;
		}
		if (dis == null) {
			dis = new Datos.Dispositivo();
			dis.co_dispos = d.sigDispos++;
			dis.imei = imei;
			dis.serie = serie;
			d.dispositivos.put(dis.co_dispos, dis);
		}
		dis.codigo_so = p.codigo(2);
		dis.version_so = version_so;
		dis.gcm_id = gcm_id;
		return texto(dis.co_dispos);
	}

	static Respuesta iniciarSesionAnonima(Datos d, Peticion p) {
		Integer co_dispos = p.entero(0);
		if (co_dispos == null || !d.dispositivos.containsKey(co_dispos)) return texto(0);
		Datos.Sesion s = new Datos.Sesion();
		s.co_sesion = d.sigSesion++;
		s.co_dispos = co_dispos;
		s.latitud = p.decimal(1);
		s.longitud = p.decimal(2);
		d.sesiones.put(s.co_sesion, s);
		return texto(s.co_sesion);
	}

	private static Datos.Sesion sesionAbierta(Datos d, Integer co_sesion) {
		Datos.Sesion s = co_sesion == null ? null : d.sesiones.get(co_sesion);
		return s == null || s.cerrada ? null : s;
	}

	static Respuesta registrarUsuario(Datos d, Peticion p) {
		Datos.Sesion s = sesionAbierta(d, p.entero(0));
		String[] cr = Backend.leerCredencial(p.texto(1));
		if (s == null || cr == null || cr[0].trim().isEmpty() || d.usuarioPorCorreo(cr[0]) != null) return texto(0);
		Usuario u = new Usuario();
		u.co_usuari = d.sigUsuari++;
		u.no_usuari = cr[0].trim();
		u.md5 = cr[1];
		Datos.Persona pe = new Datos.Persona();
		pe.co_person = d.sigPerson++;
		pe.no_apepat = p.texto(3);
		pe.no_apemat = p.texto(4);
		pe.no_nombre = p.texto(5);
		pe.co_docide = p.texto(6);
		pe.nu_telefo = p.texto(7);
		String sexo = p.texto(8);
		pe.sexo = sexo == null || sexo.isEmpty() ? null : sexo.charAt(0);
		String dominio = u.no_usuari.substring(u.no_usuari.indexOf('@') + 1);
		for (Datos.Corporacion c : d.corporaciones.values()) {
			if (c.dominio.equalsIgnoreCase(dominio)) {
				pe.co_corpor = c.co_corpor;
				pe.no_corpor = c.no_corpor;
			}
		}
		u.persona = pe;
		d.usuarios.put(u.co_usuari, u);
		s.co_usuari = u.co_usuari;
		d.avisar(u.co_usuari, "Bienvenido a TeldeNia, " + (pe.no_nombre == null ? u.no_usuari : pe.no_nombre)
				+ ". Pide tu taxi desde el mapa.", "http://www.servicio.example/info/terminos");
		return texto(u.co_usuari);
	}

	static Respuesta cerrarSesion(Datos d, Peticion p) {
		Datos.Sesion s = sesionAbierta(d, p.entero(0));
		if (s == null) return texto(false);
		s.cerrada = true;
		d.cookies.values().removeIf(u -> u.co_usuari.equals(s.co_usuari));
		return texto(true);
	}

	static Respuesta iniciarSesionCliente(Datos d, Peticion p) {
		Datos.Sesion s = sesionAbierta(d, p.entero(0));
		Usuario u = Backend.usuarioDeCredencial(d, p.texto(1));
		if (s == null || u == null) {
			// Nunca 401: la app reintentaria con la credencial vieja
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("co_usuari", 0);
			return json(m);
		}
		s.co_usuari = u.co_usuari;
		return json(u);
	}

	/** true si el correo esta libre: la app lo lee asi (RegistroSesionFragment). */
	static Respuesta existeUsuario(Datos d, Peticion p) {
		String no_usuari = p.texto(0);
		return texto(no_usuari != null && d.usuarioPorCorreo(no_usuari) == null);
	}

	static Respuesta actualizarTelefono(Datos d, Peticion p) {
		Usuario u = d.usuarios.get(p.entero(0));
		String md5 = p.texto(2);
		if (u == null || md5 == null || !u.md5.equalsIgnoreCase(md5)) return texto(false);
		u.persona.nu_telefo = p.texto(1);
		return texto(true);
	}

	static Respuesta actualizarPasswordMd5(Datos d, Peticion p) {
		Usuario u = d.usuarios.get(p.entero(0));
		String nuevo = p.texto(1), actual = p.texto(2);
		if (u == null || nuevo == null || actual == null || !u.md5.equalsIgnoreCase(actual)) return texto(false);
		u.md5 = nuevo;
		return texto(true);
	}

	/** co_person es 0 para quien se registro en esta corrida: entonces es la persona de la credencial. */
	static Respuesta actualizarDatosFacturacion(Datos d, Peticion p) {
		Integer co_person = p.entero(0);
		Datos.Persona pe = co_person == null ? null : d.personaPorCodigo(co_person);
		if (pe == null) pe = p.usuario.persona;
		pe.facturacion = new String[] { p.texto(1), p.texto(2), p.texto(3), p.texto(4), p.texto(5), p.texto(6), p.texto(7) };
		return texto(true);
	}

	static Respuesta registrarCodigoTaxistaRecomendado(Datos d, Peticion p) {
		Usuario u = d.usuarios.get(p.entero(0));
		String codigo = p.texto(1);
		Integer co_taxist = null;
		try {
			co_taxist = codigo == null ? null : Integer.valueOf(codigo.trim());
		} catch (NumberFormatException ex) {
			// No es un codigo de taxista
		}
		if (u == null || co_taxist == null || !d.taxis.containsKey(co_taxist)) return texto(false);
		u.co_taxist_recomendado = co_taxist;
		return texto(true);
	}

	// ---------------------------------------------------------------------------------------
	// taxista, credito, direccion

	static Respuesta obtenerTaxistas(Datos d, Peticion p) {
		Double lat = p.decimal(0), lon = p.decimal(1);
		Integer radio = p.codigo(2);
		List<Map<String, Object>> l = new ArrayList<>();
		if (lat == null || lon == null || (lat == -1.0 && lon == -1.0)) return json(l);
		double km = (radio == null || radio <= 0 ? 1000 : radio) / 1000.0;
		for (Taxista t : d.taxis.values()) {
			if (t.persona.ti_estado == 2) continue;
			if (Datos.distanciaKm(lat, lon, t.gr_ubilat, t.gr_ubilon) > km) continue;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("co_taxist", t.co_taxist);
			m.put("gr_ubilat", t.gr_ubilat);
			m.put("gr_ubilon", t.gr_ubilon);
			m.put("co_estado", t.persona.ti_estado);
			l.add(m);
		}
		return json(l);
	}

	static Respuesta obtenerCuenta(Datos d, Peticion p) {
		Usuario u = d.usuarios.get(p.entero(0));
		return u == null ? error(404, "No existe el usuario") : json(u.cuenta);
	}

	static Respuesta registrarDireccion(Datos d, Peticion p) {
		Usuario u = d.usuarios.get(p.entero(0));
		Double lat = p.decimal(3), lon = p.decimal(4);
		if (u == null || lat == null || lon == null) return error(404, "No existe el usuario");
		Integer tipo = p.entero(5);
		Datos.DireccionFavorita df = new Datos.DireccionFavorita();
		df.codigo = d.sigDirecc++;
		df.co_usuari = u.co_usuari;
		df.direccion = p.texto(1);
		String nombre = p.texto(2);
		df.nombre = nombre != null ? nombre : df.direccion != null ? df.direccion : "";
		df.latitud = lat;
		df.longitud = lon;
		df.tipo_direccion = tipo != null && d.directorio(tipo) != null ? tipo : Datos.DIRECTORIO_FAVORITO;
		df.tipo_directorio = 1;
		df.no_refere = p.texto(6);
		d.direcciones.put(df.codigo, df);
		return json(df);
	}

	static Respuesta obtenerDireccionesFavoritas(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0);
		List<Datos.DireccionFavorita> l = new ArrayList<>();
		for (Datos.DireccionFavorita df : d.direcciones.values()) {
			if (co_usuari != null && co_usuari.equals(df.co_usuari)) l.add(df);
		}
		return json(l);
	}

	static Respuesta eliminarDireccion(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0);
		Datos.DireccionFavorita df = d.direcciones.get(p.entero(1));
		if (df == null || co_usuari == null || !co_usuari.equals(df.co_usuari)) return error(404, "No existe la direccion");
		d.direcciones.remove(df.codigo);
		return texto(true);
	}

	static Respuesta editarDireccion(Datos d, Peticion p) {
		Datos.DireccionFavorita df = d.direcciones.get(p.entero(0));
		if (df == null || df.tipo_directorio != 1) return error(404, "No existe la direccion");
		df.direccion = p.texto(1);
		String nombre = p.texto(2);
		if (nombre != null) df.nombre = nombre;
		return texto(true);
	}

	/**
	 * Sectores y locales cuyo nombre (o direccion) tiene todas las palabras buscadas, del mas cercano
	 * al mas lejano; sin texto, los que estan cerca del punto (sectores a 3 km, locales a 1,5 km).
	 */
	static Respuesta buscarLugares(Datos d, Peticion p) {
		String q = p.texto(0);
		Double lat = p.decimal(1), lon = p.decimal(2);
		boolean conPunto = lat != null && lon != null && !(lat == -1.0 && lon == -1.0);
		String[] palabras = q == null ? new String[0] : Datos.normalizar(q).trim().split("\\s+");
		List<Datos.Lugar> sectores = new ArrayList<>();
		for (Datos.Lugar l : d.sectores) {
			if (q != null ? contiene(l.nombre, palabras)
					: conPunto && Datos.distanciaKm(lat, lon, l.latitud, l.longitud) <= 3.0) {
				sectores.add(l);
			}
		}
		List<Datos.Local> locales = new ArrayList<>();
		for (Datos.Local l : d.locales) {
			if (q != null ? contiene(l.nombre + " " + l.direccion + " " + l.categoria.nombre, palabras)
					: conPunto && Datos.distanciaKm(lat, lon, l.latitud, l.longitud) <= 1.5) {
				locales.add(l);
			}
		}
		if (conPunto) {
			sectores.sort(Comparator.comparingDouble(l -> Datos.distanciaKm(lat, lon, l.latitud, l.longitud)));
			locales.sort(Comparator.comparingDouble(l -> Datos.distanciaKm(lat, lon, l.latitud, l.longitud)));
		}
		List<Map<String, Object>> js = new ArrayList<>();
		for (Datos.Lugar l : sectores.subList(0, Math.min(10, sectores.size()))) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("nombre", l.nombre);
			m.put("latitud", l.latitud);
			m.put("longitud", l.longitud);
			js.add(m);
		}
		List<Map<String, Object>> jl = new ArrayList<>();
		for (Datos.Local l : locales.subList(0, Math.min(10, locales.size()))) {
			Map<String, Object> loc = new LinkedHashMap<>();
			loc.put("lat", l.latitud);
			loc.put("lng", l.longitud);
			loc.put("address", l.direccion);
			// El icono se pide a prefix + "bg_64" + suffix: cae en obtenerArcadj con alto "bg_64"
			Map<String, Object> icon = new LinkedHashMap<>();
			icon.put("prefix", "https://api.backend.example:8082/app/rest/imagen/obtenerArcadj/" + l.categoria.id_arcadj + "/");
			icon.put("suffix", "");
			Map<String, Object> cat = new LinkedHashMap<>();
			cat.put("id", l.categoria.id);
			cat.put("name", l.categoria.nombre);
			cat.put("icon", icon);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("name", l.nombre);
			m.put("location", loc);
			m.put("category", cat);
			jl.add(m);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("sectores", js);
		r.put("foursquare", jl);
		return json(r);
	}

	private static boolean contiene(String texto, String[] palabras) {
		String t = Datos.normalizar(texto);
		for (String w : palabras) {
			if (!t.contains(w)) return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// carrera

	private static Carrera carrera(Datos d, Peticion p, int i) {
		Integer co = p.entero(i);
		return co == null ? null : d.carreras.get(co);
	}

	static Respuesta registrarCarrera(Datos d, Peticion p) {
		Datos.Sesion s = sesionAbierta(d, p.entero(0));
		if (s == null || s.co_usuari == null) return texto(0);
		Carrera c = new Carrera();
		c.co_carrer = d.sigCarrer++;
		c.co_sesion = s.co_sesion;
		c.co_usuari = s.co_usuari;
		c.gr_sollat = p.decimal(1);
		c.gr_sollon = p.decimal(2);
		Integer ti_solici = p.entero(3);
		c.ti_solici = ti_solici == null ? 0 : ti_solici;
		c.fe_solici = System.currentTimeMillis();
		d.carreras.put(c.co_carrer, c);
		return texto(c.co_carrer);
	}

	/** Guarda la parada (co_carrer, orden) de los 12 primeros segmentos; devuelve el error o null. */
	private static String guardarParada(Carrera c, Peticion p) {
		if (c == null) return "No existe la carrera";
		if (c.estado != 1 && c.estado != 2) return "La carrera ya no se puede modificar";
		Integer orden = p.entero(1);
		Double orilat = p.decimal(2), orilon = p.decimal(3), deslat = p.decimal(4), deslon = p.decimal(5);
		if (orden == null || orden < 1 || orilat == null || orilon == null) return "Falta el origen de la carrera";
		Parada pa = new Parada();
		pa.orden = orden;
		pa.orilat = orilat;
		pa.orilon = orilon;
		if (deslat != null && deslon != null && !(deslat == -1.0 && deslon == -1.0)) {
			pa.deslat = deslat;
			pa.deslon = deslon;
		}
		pa.di_carori = p.texto(6);
		pa.di_cardes = p.texto(7);
		pa.co_orifav = p.codigo(8);
		pa.co_desfav = p.codigo(9);
		pa.no_refori = p.texto(10);
		pa.no_refdes = p.texto(11);
		c.paradas.put(orden, pa);
		return null;
	}

	static Respuesta registrarSubCarrera(Datos d, Peticion p) {
		return texto(guardarParada(carrera(d, p, 0), p) == null);
	}

	static Respuesta registrarSubCarreraPresupuesto(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		Integer co_corpor = p.codigo(12);
		String falla = guardarParada(c, p);
		Map<String, Object> r = new LinkedHashMap<>();
		if (falla != null) {
			r.put("estado", "ERROR");
			r.put("mensaje", falla);
		} else {
			if (co_corpor != null && d.corporaciones.containsKey(co_corpor)) c.co_corpor = co_corpor;
			r.put("estado", "OK");
			r.put("respuesta", presupuesto(d, c, c.co_corpor));
		}
		return json(r);
	}

	/** Base + tarifa por km sobre la distancia haversine de las paradas; 0 si falta un destino. */
	static Map<String, Object> presupuesto(Datos d, Carrera c, Integer co_corpor) {
		double km = 0;
		boolean destino = !c.paradas.isEmpty();
		for (Parada pa : c.paradas.values()) {
			if (pa.deslat == null) {
				destino = false;
				break;
			}
			km += Datos.distanciaKm(pa.orilat, pa.orilon, pa.deslat, pa.deslon);
		}
		double precio = destino ? Datos.tarifa(km) : 0.0;
		double descuento = Datos.redondear(precio * Datos.DESCUENTO_PREPAGO);
		Usuario u = d.usuarios.get(c.co_usuari);
		// Sin corporacion pedida vale la del usuario
		if (co_corpor == null && u != null) co_corpor = u.persona.co_corpor;
		Datos.Corporacion corp = co_corpor == null ? null : d.corporaciones.get(co_corpor);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("precio", precio);
		m.put("descuento", descuento);
		m.put("il_credit", precio > 0 && u != null && u.cuenta.ca_credit >= precio - descuento);
		m.put("va_precor", corp == null ? null : Datos.redondear(precio * corp.factor));
		return m;
	}

	static Respuesta pedirTaxi(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		Integer co_intent = p.entero(3);
		Map<String, Object> r = new LinkedHashMap<>();
		if (Datos.en(c.estado, 3, 4, 5)) {
			// Un taxista ya acepto (por ejemplo mientras la app reintentaba)
			r.put("il_taxsel", true);
			r.put("co_intent", co_intent);
			return json(r);
		}
		if (c.estado != 1 && c.estado != 2) return error(409, "La carrera ya no se puede pedir");
		if (c.paradas.isEmpty()) return error(409, "La carrera no tiene paradas");
		Integer ti_pagcar = p.entero(1);
		Long fe_reserv = p.largo(2);
		c.ti_pagcar = ti_pagcar == null ? 1 : ti_pagcar;
		c.fe_reserv = fe_reserv == null || fe_reserv <= 0 ? null : fe_reserv;
		c.co_intent = co_intent == null ? 1 : co_intent;
		c.no_motivo = p.texto(4);
		c.im_propin = p.codigo(5);
		c.no_coment = p.texto(6);
		c.fe_solici = System.currentTimeMillis();
		c.estado = c.fe_reserv != null ? 8 : 2;
		// Un taxi libre que espera en un paradero a menos de 100 m de la partida se asigna en el acto
		Parada pa = c.paradas.firstEntry().getValue();
		Taxista t = null;
		for (Taxista x : d.taxis.values()) {
			if (x.en_paradero && x.persona.ti_estado == 1 && Datos.distanciaKm(pa.orilat, pa.orilon, x.gr_ubilat, x.gr_ubilon) < 0.1) t = x;
		}
		boolean al_toque = c.estado == 2 && t != null && aceptar(d, c, t.co_taxist) == null;
		if (al_toque) t.en_paradero = false;
		r.put("il_taxsel", al_toque);
		r.put("co_intent", c.co_intent);
		return json(r);
	}

	static Respuesta obtenerTaxistaCarrera(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		return c.co_taxist == null ? nada() : json(d.taxis.get(c.co_taxist).persona);
	}

	static Respuesta cancelarCarrera(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		return texto(c != null && cancelar(d, c, false) == null);
	}

	static Respuesta cancelarSolicitud(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		Map<String, Object> r = new LinkedHashMap<>();
		if (Datos.en(c.estado, 3, 4, 5)) {
			r.put("il_taxsel", true);
		} else {
			if (c.estado == 2 || c.estado == 8) c.estado = 1;
			r.put("il_taxsel", false);
		}
		return json(r);
	}

	static Respuesta obtenerCarrera(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		List<Map<String, Object>> paradas = new ArrayList<>();
		List<Parada> lp = new ArrayList<>(c.paradas.values());
		if (lp.isEmpty()) {
			// Sin paradas todavia: el punto de la solicitud
			Parada pa = new Parada();
			pa.orden = 1;
			pa.orilat = c.gr_sollat == null ? 0.0 : c.gr_sollat;
			pa.orilon = c.gr_sollon == null ? 0.0 : c.gr_sollon;
			lp.add(pa);
		}
		for (int i = 0; i < lp.size(); i++) {
			Parada pa = lp.get(i);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("orden", pa.orden);
			m.put("dir_ini", direccion(d, pa.orilat, pa.orilon, pa.di_carori, pa.no_refori));
			m.put("latlng_ini", latlon(pa.orilat, pa.orilon));
			m.put("dirfav_ini", pa.co_orifav);
			if (pa.deslat != null) m.put("dir_des", direccion(d, pa.deslat, pa.deslon, pa.di_cardes, pa.no_refdes));
			// 0.0 = sin destino (la app no pone marcador)
			m.put("latlng_des", pa.deslat == null ? latlon(0.0, 0.0) : latlon(pa.deslat, pa.deslon));
			m.put("dirfav_des", pa.co_desfav);
			m.put("il_desfin", i == lp.size() - 1);
			paradas.add(m);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("co_carrer", c.co_carrer);
		if (c.co_taxist != null) r.put("taxista", d.taxis.get(c.co_taxist).persona);
		Usuario u = d.usuarios.get(c.co_usuari);
		if (u != null) r.put("cliente", u.persona);
		r.put("numero_paradas", paradas.size());
		r.put("estado_carrera", c.estado);
		r.put("l_paradas", paradas);
		return json(r);
	}

	private static Map<String, Object> latlon(double lat, double lon) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("latitud", lat);
		m.put("longitud", lon);
		return m;
	}

	private static Map<String, Object> direccion(Datos d, double lat, double lon, String avenida, String referencia) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("distrito", d.distrito(lat, lon));
		m.put("avenida", avenida);
		m.put("referencia", referencia);
		m.put("latlon", latlon(lat, lon));
		return m;
	}

	/** CarreraResumen; en la lista de activas fe_carrer solo va en las reservas. */
	private static Map<String, Object> resumen(Datos d, Carrera c, boolean activas) {
		Parada primera = c.paradas.isEmpty() ? null : c.paradas.firstEntry().getValue();
		Parada ultima = c.paradas.isEmpty() ? null : c.paradas.lastEntry().getValue();
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("co_carrer", c.co_carrer);
		m.put("numero_paradas", c.paradas.size());
		m.put("estado_carrera", c.estado);
		if (primera != null) {
			m.put("no_disini", d.distrito(primera.orilat, primera.orilon));
			m.put("di_carori", primera.di_carori);
			m.put("no_refori", primera.no_refori);
		}
		if (ultima != null && ultima.deslat != null) {
			m.put("no_disfin", d.distrito(ultima.deslat, ultima.deslon));
			m.put("di_cardes", ultima.di_cardes);
			m.put("no_refdes", ultima.no_refdes);
		}
		if (c.co_taxist != null) {
			Datos.Persona t = d.taxis.get(c.co_taxist).persona;
			m.put("co_taxista", c.co_taxist);
			m.put("no_taxist", t.nombreCompleto());
			m.put("no_plaveh", t.vehiculo.co_plaveh);
			m.put("no_marca", t.vehiculo.no_marcas);
			m.put("no_modelo", t.vehiculo.no_modelo);
		}
		if (c.fe_fin != null && c.fe_inicio != null) {
			m.put("no_tiempo", "" + Math.max(1, Math.round((c.fe_fin - c.fe_inicio) / 60000.0)));
		}
		if (c.va_tarifa != null) m.put("va_tarifa", String.format(Locale.US, "%.2f", c.va_tarifa));
		Usuario u = d.usuarios.get(c.co_usuari);
		m.put("co_cliente", c.co_usuari);
		if (u != null) m.put("no_cliente", u.persona.nombreCompleto());
		if (activas) {
			if (c.estado == 8) m.put("fe_carrer", c.fe_reserv);
		} else {
			m.put("fe_carrer", c.fe_fin != null ? c.fe_fin : c.fe_reserv != null ? c.fe_reserv : c.fe_solici);
		}
		m.put("il_califi", c.il_califi);
		m.put("ti_pagcar", c.ti_pagcar == null ? 1 : c.ti_pagcar);
		return m;
	}

	static Respuesta obtenerCarrerasActivas(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0);
		List<Map<String, Object>> l = new ArrayList<>();
		for (Carrera c : d.carreras.values()) {
			if (co_usuari != null && c.co_usuari == co_usuari && c.activa()) l.add(resumen(d, c, true));
		}
		// Sin carreras activas: sin cuerpo (la app lo lee como ninguna)
		return l.isEmpty() ? nada() : json(l);
	}

	static Respuesta abordoCliente(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		if (c.estado == 5) return texto(true);
		String falla = iniciar(d, c, false);
		return falla == null ? texto(true) : error(409, falla);
	}

	static Respuesta obtenerResumen(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		return c == null ? error(404, "No existe la carrera") : json(resumen(d, c, false));
	}

	static Respuesta calificarTaxista(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		Integer va = p.codigo(1);
		if (c == null || c.estado != 6 || c.il_califi || c.co_taxist == null || va == null || va < 0 || va > 5) {
			return texto(false);
		}
		c.va_califi = va;
		c.no_comcal = p.texto(2);
		c.il_califi = true;
		Taxista t = d.taxis.get(c.co_taxist);
		t.suma_califi += va;
		t.nu_califi++;
		t.persona.ca_puntos = Math.round((float) t.suma_califi / t.nu_califi);
		return texto(true);
	}

	/** Carreras terminadas del usuario en el mes (1-12); con 0/0, el ultimo mes con carreras. */
	static Respuesta obtenerCarrerasPorFecha(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0), anio = p.codigo(1), mes = p.codigo(2);
		List<Carrera> hechas = new ArrayList<>();
		for (Carrera c : d.carreras.values()) {
			if (co_usuari != null && c.co_usuari == co_usuari && c.estado == 6) hechas.add(c);
		}
		hechas.sort(Comparator.comparingLong((Carrera c) -> c.fe_fin).reversed());
		Calendar cal = Calendar.getInstance();
		if ((anio == null || anio <= 0 || mes == null || mes <= 0) && !hechas.isEmpty()) {
			cal.setTimeInMillis(hechas.get(0).fe_fin);
			anio = cal.get(Calendar.YEAR);
			mes = cal.get(Calendar.MONTH) + 1;
		}
		List<Map<String, Object>> l = new ArrayList<>();
		for (Carrera c : hechas) {
			cal.setTimeInMillis(c.fe_fin);
			if (anio != null && mes != null && cal.get(Calendar.YEAR) == anio && cal.get(Calendar.MONTH) + 1 == mes) {
				l.add(resumen(d, c, false));
			}
		}
		return json(l);
	}

	static Respuesta obtenerPosicionTaxistaCarrera(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		if (c.co_taxist == null) return nada();
		Taxista t = d.taxis.get(c.co_taxist);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("co_taxist", t.co_taxist);
		m.put("gr_ubilat", t.gr_ubilat);
		m.put("gr_ubilon", t.gr_ubilon);
		m.put("co_estcar", c.estado);
		return json(m);
	}

	static Respuesta solicitarPanico(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0);
		if (co_usuari == null || !d.usuarios.containsKey(co_usuari)) return texto(false);
		d.panicos.add(new Object[] { co_usuari, p.entero(1), p.decimal(2), p.decimal(3), System.currentTimeMillis() });
		return texto(true);
	}

	static Respuesta insertarCorpor(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		Integer co_corpor = p.codigo(1);
		if (c == null) return error(404, "No existe la carrera");
		boolean hay = co_corpor != null && d.corporaciones.containsKey(co_corpor);
		if (hay) c.co_corpor = co_corpor;
		return texto(hay);
	}

	static Respuesta insertarPersonaCarrera(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 1);
		if (c == null) return error(404, "No existe la carrera");
		c.pasajeros.add(new String[] { p.texto(0), p.texto(2), p.texto(3), p.texto(4), p.texto(5) });
		return texto(true);
	}

	static Respuesta obtenerPopupCorpor(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		Datos.Corporacion corp = c.co_corpor == null ? null : d.corporaciones.get(c.co_corpor);
		return json(corp == null ? new ArrayList<>() : corp.items);
	}

	static Respuesta insertarDatosCorite(Datos d, Peticion p) {
		Carrera c = carrera(d, p, 0);
		if (c == null) return error(404, "No existe la carrera");
		Integer co_corite = p.entero(1);
		String valor = p.args.length > 2 ? p.texto(2) : null;
		c.corites.put(co_corite, valor);
		return texto(true);
	}

	// ---------------------------------------------------------------------------------------
	// Lado del taxista (control): devuelven el motivo si no se puede, o null

	static String aceptar(Datos d, Carrera c, Integer co_taxist) {
		if (c.estado != 2 && c.estado != 8) return "La carrera no espera taxi (estado " + c.estado + ")";
		Taxista t;
		if (co_taxist != null) {
			t = d.taxis.get(co_taxist);
			if (t == null) return "No existe el taxista " + co_taxist;
			if (t.persona.ti_estado != 1) return "El taxista " + co_taxist + " no esta libre";
		} else {
			Parada pa = c.paradas.isEmpty() ? null : c.paradas.firstEntry().getValue();
			double lat = pa != null ? pa.orilat : c.gr_sollat == null ? 0 : c.gr_sollat;
			double lon = pa != null ? pa.orilon : c.gr_sollon == null ? 0 : c.gr_sollon;
			t = d.taxiLibreMasCercano(lat, lon);
			if (t == null) return "No hay taxis libres";
		}
		boolean reserva = c.estado == 8;
		c.co_taxist = t.co_taxist;
		t.persona.ti_estado = 3;
		c.estado = 3;
		if (reserva) {
			d.push(c.co_usuari, "3", c.co_carrer + "-3");
		} else {
			d.push(c.co_usuari, "9", "" + c.co_carrer);
		}
		return null;
	}

	static String llegar(Datos d, Carrera c) {
		if (c.estado != 3) return "El taxi no esta en camino (estado " + c.estado + ")";
		Parada pa = c.paradas.isEmpty() ? null : c.paradas.firstEntry().getValue();
		if (pa != null) mover(d, c, pa.orilat, pa.orilon);
		c.estado = 4;
		d.push(c.co_usuari, "3", c.co_carrer + "-4");
		return null;
	}

	/** El cliente sube: por el taxista (con push) o por abordoCliente de la app. */
	static String iniciar(Datos d, Carrera c, boolean conPush) {
		if (c.estado != 3 && c.estado != 4) return "El taxi no esta con el cliente (estado " + c.estado + ")";
		Taxista t = d.taxis.get(c.co_taxist);
		c.estado = 5;
		c.fe_inicio = System.currentTimeMillis();
		c.recorrido.clear();
		c.recorrido.add(new double[] { t.gr_ubilat, t.gr_ubilon });
		if (conPush) d.push(c.co_usuari, "3", c.co_carrer + "-5");
		return null;
	}

	/**
	 * Fin de la carrera: tarifa segun el tipo de pago (con la propina) o, sin destino, por el
	 * recorrido; el prepago se descuenta del credito y cada sol da un punto.
	 */
	static String terminar(Datos d, Carrera c) {
		if (c.estado != 5) return "La carrera no esta en curso (estado " + c.estado + ")";
		Map<String, Object> pres = presupuesto(d, c, c.co_corpor);
		double precio = (Double) pres.get("precio");
		double tarifa;
		if (precio > 0) {
			tarifa = precio;
			if (c.ti_pagcar != null && c.ti_pagcar == 2) tarifa = precio - (Double) pres.get("descuento");
			if (c.ti_pagcar != null && c.ti_pagcar == 3 && pres.get("va_precor") != null) tarifa = (Double) pres.get("va_precor");
		} else {
			double km = 0;
			for (int i = 1; i < c.recorrido.size(); i++) {
				double[] a = c.recorrido.get(i - 1), b = c.recorrido.get(i);
				km += Datos.distanciaKm(a[0], a[1], b[0], b[1]);
			}
			tarifa = Datos.tarifa(km);
		}
		if (c.im_propin != null && c.im_propin > 0) tarifa += c.im_propin;
		c.va_tarifa = Datos.redondear(tarifa);
		c.fe_fin = System.currentTimeMillis();
		c.estado = 6;
		d.taxis.get(c.co_taxist).persona.ti_estado = 1;
		Usuario u = d.usuarios.get(c.co_usuari);
		if (u != null) {
			if (c.ti_pagcar != null && c.ti_pagcar == 2) {
				u.cuenta.ca_credit = Math.round((u.cuenta.ca_credit - c.va_tarifa) * 100) / 100.0;
			}
			u.cuenta.ca_puntos += (int) Math.floor(c.va_tarifa);
		}
		d.push(c.co_usuari, "3", c.co_carrer + "-6");
		return null;
	}

	/** Cancela una carrera pedida, en camino, esperando o reservada; el taxista/operador avisa con push. */
	static String cancelar(Datos d, Carrera c, boolean conPush) {
		if (!Datos.en(c.estado, 2, 3, 4, 8)) return "La carrera no se puede cancelar (estado " + c.estado + ")";
		if (c.co_taxist != null) d.taxis.get(c.co_taxist).persona.ti_estado = 1;
		c.estado = 7;
		if (conPush) d.push(c.co_usuari, "3", c.co_carrer + "-7");
		return null;
	}

	static String mover(Datos d, Carrera c, double lat, double lon) {
		if (c.co_taxist == null) return "La carrera no tiene taxi";
		Taxista t = d.taxis.get(c.co_taxist);
		t.gr_ubilat = lat;
		t.gr_ubilon = lon;
		if (c.estado == 5) c.recorrido.add(new double[] { lat, lon });
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// aviso, inicio, imagen, feedback, gcm

	static Respuesta obtenerAvisos(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0);
		List<Datos.Aviso> l = new ArrayList<>();
		for (Datos.Aviso a : d.avisos.values()) {
			if (co_usuari != null && a.co_usuari == co_usuari && !a.eliminado) l.add(0, a);
		}
		// Buzon vacio: sin cuerpo ("No tienes mensajes")
		return l.isEmpty() ? nada() : json(l);
	}

	private static Datos.Aviso aviso(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0);
		Datos.Aviso a = d.avisos.get(p.entero(1));
		return a == null || a.eliminado || co_usuari == null || a.co_usuari != co_usuari ? null : a;
	}

	static Respuesta registrarLeida(Datos d, Peticion p) {
		Datos.Aviso a = aviso(d, p);
		if (a == null || a.il_leido) return texto(false);
		a.il_leido = true;
		return texto(true);
	}

	static Respuesta eliminarAviso(Datos d, Peticion p) {
		Datos.Aviso a = aviso(d, p);
		if (a == null) return error(404, "No existe el aviso");
		a.eliminado = true;
		return texto(true);
	}

	static Respuesta obtenerData(Datos d, Peticion p) {
		Integer co_sesion = p.entero(0), co_dispos = p.entero(1), co_usuari = p.entero(2);
		String pedido = p.texto(3);
		JsonObject req = new JsonObject();
		if (pedido != null) {
			JsonElement e = JsonParser.parseString(pedido);
			if (e.isJsonObject()) req = e.getAsJsonObject();
		}
		Usuario u = p.usuario;
		Datos.Sesion s = sesionAbierta(d, co_sesion);
		Map<String, Object> r = new LinkedHashMap<>();
		if (co_usuari == null || !co_usuari.equals(u.co_usuari)) {
			r.put("result", "ERROR");
			r.put("men_error", "La credencial no corresponde al usuario");
			return json(r);
		}
		if (s == null) {
			r.put("result", "ERROR");
			r.put("men_error", "La sesion ya no existe, vuelve a ingresar");
			return json(r);
		}
		s.co_usuari = u.co_usuari;
		r.put("result", "OK");
		if (pide(req, "gcmid")) {
			Datos.Dispositivo dis = co_dispos == null ? null : d.dispositivos.get(co_dispos);
			r.put("gcmid", dis == null ? null : dis.gcm_id);
		}
		if (pide(req, "ve_usuari")) r.put("ve_usuari", 1);
		if (pide(req, "usuari")) r.put("usuari", u);
		if (pide(req, "ve_dirfav")) r.put("ve_dirfav", 1);
		if (pide(req, "dirfav")) {
			List<Datos.DireccionFavorita> l = new ArrayList<>();
			for (Datos.DireccionFavorita df : d.direcciones.values()) {
				if (df.tipo_directorio == 2 || u.co_usuari.equals(df.co_usuari)) l.add(df);
			}
			r.put("dirfav", l);
		}
		if (pide(req, "ve_direct")) r.put("ve_direct", 1);
		if (pide(req, "direct")) r.put("direct", d.directorios);
		if (pide(req, "nu_avinoleidos")) r.put("nu_avinoleidos", d.avisosSinLeer(u.co_usuari));
		if (pide(req, "nu_caract")) r.put("nu_caract", d.carrerasActivas(u.co_usuari));
		if (pide(req, "nu_carsincalifi")) {
			int n = 0;
			for (Carrera c : d.carreras.values()) {
				if (c.co_usuari == u.co_usuari && c.estado == 6 && !c.il_califi) n++;
			}
			r.put("nu_carsincalifi", n);
		}
		return json(r);
	}

	private static boolean pide(JsonObject req, String campo) {
		return req.has(campo) && req.get(campo).isJsonPrimitive() && req.get(campo).getAsBoolean();
	}

	/** El alto puede venir como "bg_64" (iconos de categoria de buscarLugares): valen sus digitos. */
	static Respuesta obtenerArcadj(Datos d, Peticion p) {
		Datos.Imagen im = d.imagenes.get(p.entero(0));
		if (im == null) return error(404, "No existe la imagen");
		String alto = p.args.length > 1 ? p.crudo(1).replaceAll("\\D", "") : "";
		return new Respuesta(200, "image/png", Backend.png(im, alto.isEmpty() ? 0 : Integer.parseInt(alto)));
	}

	static Respuesta registrarFeedback(Datos d, Peticion p) {
		Integer co_usuari = p.entero(0);
		String texto = p.texto(1);
		if (co_usuari == null || !d.usuarios.containsKey(co_usuari) || texto == null || texto.trim().isEmpty()) {
			return texto(false);
		}
		d.feedbacks.add(new Object[] { co_usuari, texto, System.currentTimeMillis() });
		return texto(true);
	}

	static Respuesta actualizarGcmId(Datos d, Peticion p) {
		Datos.Dispositivo dis = d.dispositivos.get(p.entero(0));
		// Va sin codificar
		String gcm_id = p.crudo(1).equals("null") ? null : p.crudo(1);
		if (dis == null || gcm_id == null) return texto(false);
		dis.gcm_id = gcm_id;
		return texto(true);
	}
}
