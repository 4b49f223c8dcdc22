/*
 * Stand-in for the data of the app's own back end (the P1TM and app/rest services): devices,
 * sessions, users, accounts, addresses, places, images, notices, packages, corporations, taxis and
 * rides, kept in memory. The constructor loads the seed (directories, predefined addresses, Lima
 * districts and venues, images, five taxis, six packages, one corporation); users, notices and
 * rides come from the requests.
 */
package backend;

import java.awt.Color;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds every piece of the back end's data in plain collections with no locking of its own;
 * Backend touches it only inside synchronized (CANDADO), and /control/reset swaps in a fresh
 * instance, so a reset restores the seed and restarts every counter.
 */
class Datos {

	/**
	 * A fare is TARIFA_BASE plus TARIFA_KM per kilometre, rounded to one decimal by redondear. For
	 * example, 4 km gives 5.0 + 6.0 = 11.0.
	 */
	static final double TARIFA_BASE = 5.0;
	static final double TARIFA_KM = 1.5;
	static final double DESCUENTO_PREPAGO = 0.05;
	/** Directorio al que va una direccion registrada con un tipo que no existe. */
	static final int DIRECTORIO_FAVORITO = 1;
	/**
	 * Carrera.activa checks against this list. A new ride starts at estado 1, which is not in it,
	 * so carrerasActivas does not count that ride until its state moves into the list.
	 */
	static final int[] ESTADOS_ACTIVOS = { 2, 3, 4, 5, 8 };

	// Las clases que viajan en JSON llevan los nombres de campo de las clases de la app;
	// lo que solo guarda el servidor es transient.

	static class Dispositivo {
		/**
		 * push sends nothing to a device whose gcm_id is null, even while it has an open session.
		 */
		int co_dispos;
		String imei, serie, version_so, gcm_id;
		Integer codigo_so;
	}

	/**
	 * co_usuari is null while no user is tied to the session. Only sessions that are not cerrada
	 * and that have a matching co_usuari receive pushes.
	 */
	static class Sesion {
		int co_sesion, co_dispos;
		Double latitud, longitud;
		Integer co_usuari;
		boolean cerrada;
	}

	/**
	 * The transient fields are skipped by Gson, so md5, the account and the recommended taxi never
	 * leave the server. Backend.usuarioDeCredencial compares md5 without regard to case.
	 */
	static class Usuario {
		Integer co_usuari;
		String no_usuari;
		Persona persona;
		transient String md5;
		transient Cuenta cuenta = new Cuenta();
		transient Integer co_taxist_recomendado;
	}

	static class Persona {
		int co_person;
		String co_docide, no_nombre, no_apepat, no_apemat, nu_telefo;
		Integer id_fottax, ca_puntos;
		Character sexo;
		Vehiculo vehiculo;
		Integer ti_estado;
		Integer co_corpor;
		String no_corpor;
		/** no_nombre, no_apelli, no_correo, nu_telefo, no_direcc, co_ubigeo, co_postal */
		transient String[] facturacion;

		/**
		 * Joins the non-null name parts with single spaces and no leading space. For example,
		 * "Juan", null, "Quispe" gives "Juan Quispe", and all three null give "".
		 */
		String nombreCompleto() {
			StringBuilder sb = new StringBuilder();
			for (String s : new String[] { no_nombre, no_apepat, no_apemat }) {
				if (s != null) sb.append(sb.length() > 0 ? " " : "").append(s);
			}
			return sb.toString();
		}
	}

	static class Vehiculo {
		Integer co_vehicu;
		String co_plaveh, no_marcas, no_modelo, nu_anofab, no_colveh;
		Integer id_fotveh;
	}

	/**
	 * Backend.acreditar adds to ca_credit and rounds it to cents, so repeated credits do not pile
	 * up floating-point tails.
	 */
	static class Cuenta {
		double ca_credit;
		int ca_puntos;
	}

	/**
	 * For seeded addresses, co_usuari stays null and tipo_directorio is 2, as set by predefinida.
	 */
	static class DireccionFavorita {
		int codigo;
		String nombre, direccion;
		double latitud, longitud;
		int tipo_direccion, tipo_directorio, id_arcadj;
		transient Integer co_usuari;
		transient String no_refere;
	}

	static class Directorio {
		int codigo;
		String nombre;
		int id_arcadj;

		Directorio(int codigo, String nombre, int id_arcadj) {
			this.codigo = codigo;
			this.nombre = nombre;
			this.id_arcadj = id_arcadj;
		}
	}

	/**
	 * Backend.png keeps the ancho:alto ratio and scales to a requested height. alto is a divisor
	 * there, so it must not be 0; every seeded image has a non-zero alto.
	 */
	static class Imagen {
		final Color color;
		final boolean redonda;
		final int ancho, alto;

		Imagen(Color color, boolean redonda, int ancho, int alto) {
			this.color = color;
			this.redonda = redonda;
			this.ancho = ancho;
			this.alto = alto;
		}
	}

	/** Sector (distrito) de la busqueda de lugares. */
	static class Lugar {
		String nombre;
		double latitud, longitud;

		Lugar(String nombre, double latitud, double longitud) {
			this.nombre = nombre;
			this.latitud = latitud;
			this.longitud = longitud;
		}
	}

	static class Categoria {
		final String id, nombre;
		final int id_arcadj;

		Categoria(String id, String nombre, int id_arcadj) {
			this.id = id;
			this.nombre = nombre;
			this.id_arcadj = id_arcadj;
		}
	}

	/** Local (venue) de la busqueda de lugares. */
	static class Local {
		final String nombre, direccion;
		final double latitud, longitud;
		final Categoria categoria;

		Local(String nombre, String direccion, double latitud, double longitud, Categoria categoria) {
			this.nombre = nombre;
			this.direccion = direccion;
			this.latitud = latitud;
			this.longitud = longitud;
			this.categoria = categoria;
		}
	}

	/**
	 * An aviso counts as unread for avisosSinLeer only while it is neither il_leido nor eliminado.
	 */
	static class Aviso {
		int co_aviso;
		String url_destino;
		boolean il_leido;
		/** Con el formato "MMM dd, yyyy" que lee JsonDateDeserializer. */
		String fe_enviado;
		int id_arcadj_icono, id_arcadj_expandido;
		String no_empresa, descripcion_aviso;
		transient int co_usuari;
		transient boolean eliminado;
	}

	/**
	 * Crediting a package adds costo + extra. For example, package 2 credits 20 + 2 = 22.
	 */
	static class Paquete {
		int codigo;
		double costo, extra;

		Paquete(int codigo, double costo, double extra) {
			this.codigo = codigo;
			this.costo = costo;
			this.extra = extra;
		}
	}

	static class CorporIte {
		int co_corite;
		String no_corite, va_corite;

		CorporIte(int co_corite, String no_corite, String va_corite) {
			this.co_corite = co_corite;
			this.no_corite = no_corite;
			this.va_corite = va_corite;
		}
	}

	static class Corporacion {
		int co_corpor;
		String no_corpor;
		/** Los usuarios que se registran con un correo de este dominio son de la corporacion. */
		String dominio;
		/** Precio corporativo = precio * factor. */
		double factor;
		List<CorporIte> items = new ArrayList<>();
	}

	/**
	 * The rating average is suma_califi / nu_califi. The seed gives 20 / 5 = 4.
	 */
	static class Taxista {
		int co_taxist;
		Persona persona;
		double gr_ubilat, gr_ubilon;
		int suma_califi, nu_califi;
		boolean en_paradero;
	}

	static class Parada {
		int orden;
		double orilat, orilon;
		Double deslat, deslon;
		String di_carori, di_cardes, no_refori, no_refdes;
		Integer co_orifav, co_desfav;
	}

	/**
	 * paradas is a TreeMap, so its stops are iterated in ascending key order whatever order they
	 * were put in.
	 */
	static class Carrera {
		int co_carrer, co_sesion, co_usuari;
		Double gr_sollat, gr_sollon;
		int ti_solici;
		int estado = 1;
		TreeMap<Integer, Parada> paradas = new TreeMap<>();
		Integer co_corpor;
		Map<Integer, String> corites = new LinkedHashMap<>();
		List<String[]> pasajeros = new ArrayList<>();
		Integer ti_pagcar, im_propin;
		Long fe_reserv;
		int co_intent;
		String no_motivo, no_coment;
		Integer co_taxist;
		long fe_solici;
		Long fe_inicio, fe_fin;
		/** Recorrido del taxi desde que el cliente subio: {lat, lon}. */
		List<double[]> recorrido = new ArrayList<>();
		Double va_tarifa;
		Integer va_califi;
		String no_comcal;
		boolean il_califi;

		/**
		 * A linear scan of ESTADOS_ACTIVOS. An estado outside that list, including the starting 1,
		 * gives false.
		 */
		boolean activa() {
			for (int e : ESTADOS_ACTIVOS) {
				if (e == estado) return true;
			}
			return false;
		}
	}

	/**
	 * Pushes pile up here until /control/push copies the list, clears it and returns the copy, so
	 * each push is handed out once.
	 */
	static class Push {
		String gcm_id, tipo, mensaje;
	}

	/**
	 * Every code counter starts at 1. sigDirecc has already reached 5 when the constructor ends,
	 * because the four predefined addresses take codes 1 to 4.
	 */
	int sigDispos = 1, sigSesion = 1, sigUsuari = 1, sigPerson = 1, sigDirecc = 1, sigCarrer = 1, sigAviso = 1;
	final Map<Integer, Dispositivo> dispositivos = new LinkedHashMap<>();
	final Map<Integer, Sesion> sesiones = new LinkedHashMap<>();
	/** Cookie SESION -> usuario que autorizo x-auth-credential. */
	final Map<String, Usuario> cookies = new LinkedHashMap<>();
	final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
	final Map<Integer, DireccionFavorita> direcciones = new LinkedHashMap<>();
	final List<Directorio> directorios = new ArrayList<>();
	final List<Lugar> sectores = new ArrayList<>();
	final List<Local> locales = new ArrayList<>();
	final Map<Integer, Imagen> imagenes = new LinkedHashMap<>();
	final Map<Integer, Aviso> avisos = new LinkedHashMap<>();
	final List<Paquete> paquetes = new ArrayList<>();
	final Map<Integer, Corporacion> corporaciones = new LinkedHashMap<>();
	final Map<Integer, Taxista> taxis = new LinkedHashMap<>();
	final Map<Integer, Carrera> carreras = new LinkedHashMap<>();
	/** {co_usuari, texto, fecha} */
	final List<Object[]> feedbacks = new ArrayList<>();
	/** {co_usuari, co_sesion, latitud, longitud, fecha} */
	final List<Object[]> panicos = new ArrayList<>();
	final List<Push> pushes = new ArrayList<>();

	/**
	 * The order of steps matters. predefinida looks up its directory through directorio(), so the
	 * directory loop must run first; otherwise that lookup returns null and the id_arcadj read
	 * throws.
	 */
	Datos() {
		String[] dirs = { "Favorito", "Casa", "Trabajo", "Aeropuerto", "Centro comercial" };
		Color[] colores = { new Color(0xE53935), new Color(0x43A047), new Color(0x1E88E5), new Color(0x8E24AA),
				new Color(0xFB8C00) };
		// Directory i+1 uses image i+1, so image keys 1 to 5 are the directory icons. The other
		// seeded images use 100+, 200+, 301, 302 and 401 to 405, so no keys collide.
		for (int i = 0; i < dirs.length; i++) {
			directorios.add(new Directorio(i + 1, dirs[i], i + 1));
			imagenes.put(i + 1, new Imagen(colores[i], true, 64, 64));
		}
		// The last argument is the directory code, so these addresses go to directories 4 and 5
		// and take those directories' icons.
		predefinida("Aeropuerto Jorge Chávez", "Av. Elmer Faucett s/n, Callao", -12.0219, -77.1143, 4);
		predefinida("Jockey Plaza", "Av. Javier Prado Este 4200, Santiago de Surco", -12.0856, -76.9770, 5);
		predefinida("Larcomar", "Malecón de la Reserva 610, Miraflores", -12.1318, -77.0305, 5);
		predefinida("Real Plaza Salaverry", "Av. Salaverry 2370, Jesús María", -12.0894, -77.0527, 5);

		Object[][] distritos = { { "Cercado de Lima", -12.0464, -77.0428 }, { "Miraflores", -12.1211, -77.0297 },
				{ "San Isidro", -12.0977, -77.0365 }, { "Barranco", -12.1494, -77.0211 },
				{ "Santiago de Surco", -12.1390, -76.9930 }, { "San Borja", -12.1085, -76.9994 },
				{ "La Molina", -12.0795, -76.9367 }, { "Jesús María", -12.0700, -77.0450 },
				{ "Lince", -12.0836, -77.0363 }, { "Pueblo Libre", -12.0750, -77.0630 },
				{ "Magdalena del Mar", -12.0910, -77.0690 }, { "San Miguel", -12.0775, -77.0900 },
				{ "Surquillo", -12.1130, -77.0120 }, { "La Victoria", -12.0650, -77.0290 },
				{ "Callao", -12.0566, -77.1181 } };
		// The coordinates were autoboxed to Double when put in Object[], so the casts unbox them
		// back to double.
		for (Object[] d : distritos) {
			sectores.add(new Lugar((String) d[0], (Double) d[1], (Double) d[2]));
		}

		// Each category stores its icon image under its own id_arcadj before the venues refer to
		// it.
		Categoria parque = categoria("parque", "Parque", 401, new Color(0x2E7D32));
		Categoria museo = categoria("museo", "Museo", 402, new Color(0x6D4C41));
		Categoria compras = categoria("compras", "Compras", 403, new Color(0xF9A825));
		Categoria salud = categoria("salud", "Clínica", 404, new Color(0xC62828));
		Categoria estudio = categoria("estudio", "Universidad", 405, new Color(0x283593));
		locales.add(new Local("Parque Kennedy", "Av. José Larco 101", -12.1219, -77.0297, parque));
		locales.add(new Local("Parque El Olivar", "Av. La República s/n", -12.1000, -77.0350, parque));
		locales.add(new Local("Huaca Pucllana", "Calle General Borgoño cuadra 8", -12.1108, -77.0335, museo));
		locales.add(new Local("Museo Larco", "Av. Simón Bolívar 1515", -12.0725, -77.0708, museo));
		locales.add(new Local("Museo de Arte de Lima", "Paseo Colón 125", -12.0603, -77.0373, museo));
		locales.add(new Local("Mercado de Surquillo", "Av. Paseo de la República 4976", -12.1125, -77.0265, compras));
		locales.add(new Local("Plaza San Miguel", "Av. La Marina 2000", -12.0770, -77.0830, compras));
		locales.add(new Local("Clínica Anglo Americana", "Av. Alfredo Salazar 350", -12.1003, -77.0404, salud));
		locales.add(new Local("Universidad de Lima", "Av. Javier Prado Este 4600", -12.0845, -76.9713, estudio));
		locales.add(new Local("Pontificia Universidad Católica", "Av. Universitaria 1801", -12.0690, -77.0790, estudio));

		taxi(1, "Juan", "Pérez", "Quispe", "41234567", "987654321", 'M', "ABC-123", "Toyota", "Yaris", "2015", "Blanco",
				-12.1200, -77.0290, 1, new Color(0x00897B), new Color(0xECEFF1));
		taxi(2, "Carlos", "Mamani", "Flores", "42345678", "986543210", 'M', "B7Q-456", "Hyundai", "Accent", "2016", "Plata",
				-12.0990, -77.0350, 1, new Color(0x5E35B1), new Color(0x9E9E9E));
		taxi(3, "Rosa", "Huamán", "Torres", "43456789", "985432109", 'F', "C2M-789", "Kia", "Rio", "2017", "Rojo",
				-12.0470, -77.0410, 1, new Color(0xD81B60), new Color(0xD32F2F));
		taxi(4, "Luis", "Rojas", "Vega", "44567890", "984321098", 'M', "D4K-321", "Nissan", "Sentra", "2014", "Negro",
				-12.1480, -77.0220, 1, new Color(0x3949AB), new Color(0x212121));
		// Taxi 5 gets ti_estado 2, so taxiLibreMasCercano always skips it.
		taxi(5, "Miguel", "Castillo", "Ramos", "45678901", "983210987", 'M', "F9T-654", "Chevrolet", "Sail", "2018", "Azul",
				-12.1380, -76.9950, 2, new Color(0x6D4C41), new Color(0x1565C0));
		// Espera en el paradero de la Plaza San Martin
		taxi(6, "Pedro", "Salas", "Cruz", "46789012", "982109876", 'M', "G3P-987", "Toyota", "Corolla", "2019", "Gris",
				-12.0516, -77.0343, 1, new Color(0x00838F), new Color(0x757575));
		// taxi() leaves en_paradero false, so it is set afterwards for this one taxi only.
		taxis.get(6).en_paradero = true;

		// Package codes run from 1 to 6 in this order, with {costo, extra}. For example, code 5
		// credits 100 + 20 = 120.
		double[][] paq = { { 10, 0 }, { 20, 2 }, { 30, 4 }, { 50, 8 }, { 100, 20 }, { 200, 50 } };
		for (int i = 0; i < paq.length; i++) {
			paquetes.add(new Paquete(i + 1, paq[i][0], paq[i][1]));
		}

		Corporacion c = new Corporacion();
		c.co_corpor = 1;
		c.no_corpor = "Corporación Andina S.A.C.";
		c.dominio = "andina.example";
		c.factor = 0.9;
		c.items.add(new CorporIte(1, "Centro de costo", "ADM-01"));
		c.items.add(new CorporIte(5, "Vale", ""));
		corporaciones.put(c.co_corpor, c);

		// Iconos de los avisos
		imagenes.put(301, new Imagen(new Color(0xFFB300), true, 64, 64));
		// 301 and 302 are the icon and expanded image ids that avisar puts on every aviso.
		imagenes.put(302, new Imagen(new Color(0x0277BD), false, 320, 160));
	}

	/**
	 * Each call takes the next sigDirecc code and stores the address under it.
	 */
	private void predefinida(String nombre, String direccion, double lat, double lon, int directorio) {
		DireccionFavorita df = new DireccionFavorita();
		df.codigo = sigDirecc++;
		df.nombre = nombre;
		df.direccion = direccion;
		df.latitud = lat;
		df.longitud = lon;
		df.tipo_direccion = directorio;
		df.tipo_directorio = 2;
		// Con la imagen de su directorio, la misma que la app baja para el directorio
		df.id_arcadj = directorio(directorio).id_arcadj;
		direcciones.put(df.codigo, df);
	}

	private Categoria categoria(String id, String nombre, int id_arcadj, Color color) {
		imagenes.put(id_arcadj, new Imagen(color, true, 64, 64));
		return new Categoria(id, nombre, id_arcadj);
	}

	/**
	 * The photo and car images are keyed 100+co and 200+co, and the persona code is 1000+co. Every
	 * taxi starts with the same rating of 4 over 5 rides.
	 */
	private void taxi(int co, String nombre, String apepat, String apemat, String dni, String telefono, char sexo,
			String placa, String marca, String modelo, String anio, String color, double lat, double lon, int estado,
			Color colorFoto, Color colorAuto) {
		Taxista t = new Taxista();
		t.co_taxist = co;
		Persona p = new Persona();
		p.co_person = 1000 + co;
		p.no_nombre = nombre;
		p.no_apepat = apepat;
		p.no_apemat = apemat;
		p.co_docide = dni;
		p.nu_telefo = telefono;
		p.sexo = sexo;
		p.ti_estado = estado;
		p.id_fottax = 100 + co;
		Vehiculo v = new Vehiculo();
		v.co_vehicu = co;
		v.co_plaveh = placa;
		v.no_marcas = marca;
		v.no_modelo = modelo;
		v.nu_anofab = anio;
		v.no_colveh = color;
		v.id_fotveh = 200 + co;
		p.vehiculo = v;
		t.persona = p;
		t.gr_ubilat = lat;
		t.gr_ubilon = lon;
		// Calificacion de partida: 4 estrellas sobre 5 carreras
		t.suma_califi = 20;
		t.nu_califi = 5;
		p.ca_puntos = 4;
		imagenes.put(p.id_fottax, new Imagen(colorFoto, true, 96, 96));
		imagenes.put(v.id_fotveh, new Imagen(colorAuto, false, 160, 96));
		taxis.put(co, t);
	}

	// ---------------------------------------------------------------------------------------
	// Consultas

	static double distanciaKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Rounds to one decimal by scaling by 10. For example, 12.34 becomes 123.4, which rounds to
	 * 123 and gives 12.3.
	 */
	static double redondear(double soles) {
		return Math.round(soles * 10) / 10.0;
	}

	static double tarifa(double km) {
		return redondear(TARIFA_BASE + TARIFA_KM * km);
	}

	/** Sin tildes y en minusculas, para buscar. */
	static String normalizar(String s) {
		// NFD splits each accented letter into its base letter and a combining mark, and \p{M}
		// deletes the marks. For example, "Jesús María" becomes "jesus maria".
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	static String hoy() {
		// A new formatter is made on each call, and Locale.US keeps the month as a three-letter
		// English abbreviation whatever the JVM's locale.
		return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new java.util.Date());
	}

	/**
	 * A linear, case-insensitive match that trims only the argument. A null argument, or no match,
	 * gives null.
	 */
	Usuario usuarioPorCorreo(String no_usuari) {
		if (no_usuari == null) return null;
		for (Usuario u : usuarios.values()) {
			if (u.no_usuari.equalsIgnoreCase(no_usuari.trim())) return u;
		}
		return null;
	}

	/**
	 * Searches only the users' personas, not the taxis', and returns the first match.
	 */
	Persona personaPorCodigo(int co_person) {
		for (Usuario u : usuarios.values()) {
			if (u.persona.co_person == co_person) return u.persona;
		}
		return null;
	}

	/**
	 * Gives null for an unknown code.
	 */
	Directorio directorio(int codigo) {
		for (Directorio d : directorios) {
			if (d.codigo == codigo) return d;
		}
		return null;
	}

	/** Nombre del distrito (sector) mas cercano al punto. */
	String distrito(double lat, double lon) {
		Lugar cerca = null;
		double min = Double.MAX_VALUE;
		for (Lugar l : sectores) {
			double d = distanciaKm(lat, lon, l.latitud, l.longitud);
			if (d < min) {
				min = d;
				cerca = l;
			}
		}
		return cerca == null ? null : cerca.nombre;
	}

	int avisosSinLeer(int co_usuari) {
		int n = 0;
		for (Aviso a : avisos.values()) {
			if (a.co_usuari == co_usuari && !a.eliminado && !a.il_leido) n++;
		}
		return n;
	}

	/**
	 * Counts only this user's rides whose estado is in ESTADOS_ACTIVOS.
	 */
	int carrerasActivas(int co_usuari) {
		int n = 0;
		for (Carrera c : carreras.values()) {
			if (c.co_usuari == co_usuari && c.activa()) n++;
		}
		return n;
	}

	/** Taxi libre mas cercano al punto, o null. */
	Taxista taxiLibreMasCercano(double lat, double lon) {
		Taxista cerca = null;
		double min = Double.MAX_VALUE;
		for (Taxista t : taxis.values()) {
			if (t.persona.ti_estado != 1) continue;
			double d = distanciaKm(lat, lon, t.gr_ubilat, t.gr_ubilon);
			if (d < min) {
				min = d;
				cerca = t;
			}
		}
		return cerca;
	}

	/** Guarda el push que el back end manda a cada dispositivo con sesion abierta del usuario. */
	void push(int co_usuari, String tipo, String mensaje) {
		// The set removes repeated gcm_ids, so two open sessions on one device give one push, and
		// LinkedHashSet keeps the pushes in session order.
		Set<String> destinos = new LinkedHashSet<>();
		for (Sesion s : sesiones.values()) {
			// The null check comes first because comparing Integer co_usuari with the int unboxes
			// it. The comparison then is by value.
			if (!s.cerrada && s.co_usuari != null && s.co_usuari == co_usuari) {
				Dispositivo d = dispositivos.get(s.co_dispos);
				if (d != null && d.gcm_id != null) destinos.add(d.gcm_id);
			}
		}
		for (String gcm_id : destinos) {
			Push p = new Push();
			p.gcm_id = gcm_id;
			p.tipo = tipo;
			p.mensaje = mensaje;
			pushes.add(p);
		}
	}

	/** Aviso nuevo para el usuario, con su push de no leidos (tipo 5). */
	void avisar(int co_usuari, String texto, String url) {
		Aviso a = new Aviso();
		a.co_aviso = sigAviso++;
		a.co_usuari = co_usuari;
		a.descripcion_aviso = texto;
		a.url_destino = url;
		a.fe_enviado = hoy();
		a.id_arcadj_icono = 301;
		a.id_arcadj_expandido = 302;
		a.no_empresa = "TeldeNia";
		avisos.put(a.co_aviso, a);
		// The push is built after the put, so its count includes the new aviso. For example, 2
		// unread before the call give "3".
		push(co_usuari, "5", "" + avisosSinLeer(co_usuari));
	}

	/**
	 * valor is autoboxed and matched with equals. For example, en(3, 2, 3) is true, and with no
	 * options the result is false.
	 */
	static boolean en(int valor, Integer... opciones) {
		return Arrays.asList(opciones).contains(valor);
	}
}
