/*
 * Wraps a REST service for taxi rides with one static method per remote operation. Each method
 * builds a URL path from its arguments and runs it through UtilWebService.ejecutarUrl. Every
 * method that calls the service first sends the request without headers. On status 401 it asks
 * SesionManager.obtenerCrd for a credential and, if one is present, repeats the same URL once with
 * an x-auth-credential header. The answer body is read as a number, a boolean, raw text or
 * Gson-parsed JSON, and is returned either directly or inside a ResponseWS together with the last
 * status code. In these methods every exception is caught, logged and turned into a fallback
 * value.
 */
package teldenia.cliente.ws;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import teldenia.cliente.ApplicationPT;
import teldenia.cliente.sesion.SesionManager;
import teldenia.cliente.util.Carrera;
import teldenia.cliente.util.CarreraResumen;
import teldenia.cliente.util.Persona;
import teldenia.cliente.util.PosicionCarrera;
import teldenia.cliente.util.Presupuesto;
import teldenia.cliente.util.ResponseWS;

/**
 * Holds no instance state: every operation is a static method sharing only the constants below, so
 * the methods of this class do not depend on being called in any order.
 */
public class CarreraWS {

	/**
	 * Log tag for every message written here, including the "Retornando" lines that log the value
	 * a method is about to return.
	 */
	private static final String TAG = "CarreraWS";

	/**
	 * Service segment placed after the base path; URL is built from it when the class loads, so
	 * changing it moves every endpoint of this class at once.
	 */
	private static final String WSNAME = "carrera";
	/**
	 * Common prefix of every request. A method appends its operation name and then each argument
	 * as its own slash-separated path segment, so the order of the concatenation must match the
	 * order of the server's path parameters.
	 */
	private static String URL = "https://workflow.example:8082/P1TM/rest/"
			+ WSNAME + "/";

	/**
	 * Creates a ride for a session, a requested position and a request type, and returns the ride
	 * id the server sends as plain text. It returns the parsed id on a 200 response with a body,
	 * and 0 when the answer has another status or no body. It returns -1 when anything throws,
	 * including a non-numeric body. Example: a body of "345" yields 345, while a body of "ok"
	 * makes Integer.parseInt throw and the result becomes -1.
	 */
	public static int registrarCarrera(Integer co_sesion, Double gr_sollat,
			Double gr_sollon, Integer ti_solici) {
		// Configuraciones del WS
		String METHOD_NAME = "registrarCarrera";
		// 0 is the value for "no id received", kept distinct from the -1 that the exception
		// handler sets.
		int co_carrer = 0;

		try {
			// Arguments are concatenated with their default text form, so -12.05 becomes "-12.05".
			// Nonzero doubles below 0.001 in magnitude print in exponent form, such as 1.0E-4, and
			// a null argument becomes the literal segment null.
			String url = URL + METHOD_NAME + "/" + co_sesion + "/" + gr_sollat
					+ "/" + gr_sollon + "/" + ti_solici;
			// Passing null headers makes the first attempt without the session credential; the
			// credential is only added after a 401.
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			// Only status 200 counts as success; any other 2xx code falls through to the final
			// else and is logged as a failure.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				// A missing entity leaves co_carrer at 0.
				if (res_entity != null) {
					co_carrer = Integer.parseInt(EntityUtils
							.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				// A 401 means the server rejected the call made without headers, so the credential
				// is fetched through the application context rather than passed in by the caller.
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				// Without a non-empty credential no retry happens, and the method returns its
				// default without logging anything more.
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					// The same header name is used in every method of this class, so a change on
					// the server side means changing all of them.
					mapa_headers.put("x-auth-credential", crd);
					// There is exactly one retry, using the same URL. If it answers 401 again or
					// any other non-200 code, the result keeps its default and no failure is
					// logged.
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							co_carrer = Integer.parseInt(EntityUtils
									.toString(res_entity));
						}
					}
				}
			} else {
				// Only statuses other than 200 and 401 on the first attempt reach this log line;
				// the result stays at its default.
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// Any exception, whether from building the URI, the network call or parsing, is
			// reported as -1.
			co_carrer = -1;
			Log.e(TAG, "Ex: " + ex);
		}
		// The value is logged for every outcome, including both fallback values.
		Log.i(TAG, "Retornando: " + co_carrer);
		return co_carrer;
	}

	/**
	 * Sends an updated position for a ride. It returns true only when the first call or the retry
	 * answers 200; the response body is never read, so its content does not affect the result.
	 */
	public static boolean actualizarCarrera(Integer co_carrer,
			Double latitude, Double longitude) {

		String METHOD_NAME = "actualizarCarrera";
		// false covers every outcome except a 200, including a non-200 retry.
		boolean res = false;

		try {
			// Latitude and longitude are appended as raw Double text, in the same form as in
			// registrarCarrera.
			String url = URL + METHOD_NAME + "/" + co_carrer + "/" + latitude
					+ "/" + longitude;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				res = true;
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						res = true;
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// Stays false on exception, so callers cannot tell a connection failure from a
			// rejected update.
			res = false;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Registers a leg of a ride between an origin and a destination, with addresses, favourite ids
	 * and references. It returns null when no 200 body was received or an exception occurred.
	 * Otherwise it returns the body parsed by Boolean.parseBoolean, which gives TRUE only for the
	 * text "true" in any letter case and FALSE for anything else. Callers must check for null
	 * before unboxing, or a NullPointerException follows.
	 */
	public static Boolean registrarSubCarrera(Integer co_carrer,
			Integer or_cardes, Double gr_orilat, Double gr_orilon,
			Double gr_deslat, Double gr_deslon, String di_carori,
			String di_cardes, Integer co_orifav, Integer co_desfav,
			String no_refori, String no_refdes) {

		String METHOD_NAME = "registrarSubCarrera";
		// null marks "no answer", kept separate from a server answer of false.
		Boolean res = null;

		try {
			// The ride id, the order value and the four coordinates are concatenated as plain
			// text. The addresses, favourite ids and references go through the UtilWebService
			// encode helpers before being joined, one path segment per argument in the order the
			// server expects.
			String url = URL + METHOD_NAME + "/" + co_carrer + "/" + or_cardes
					+ "/" + gr_orilat + "/" + gr_orilon + "/" + gr_deslat + "/"
					+ gr_deslon + "/"
					+ UtilWebService.encodeStringUrl(di_carori) + "/"
					+ UtilWebService.encodeStringUrl(di_cardes) + "/"
					+ UtilWebService.encodeIntUrl(co_orifav) + "/"
					+ UtilWebService.encodeIntUrl(co_desfav) + "/"
					+ UtilWebService.encodeStringUrl(no_refori) + "/"
					+ UtilWebService.encodeStringUrl(no_refdes);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					// For example, a body of "TRUE" gives TRUE, while "1" or "yes" gives FALSE.
					res = Boolean.parseBoolean(EntityUtils
							.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
									.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// Exceptions collapse to null, the same value as an unanswered request.
			res = null;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Registers the same leg as registrarSubCarrera with a corporate id added as the last segment.
	 * It returns a ResponseWS holding the last status code and the raw body text instead of
	 * interpreting the body. Here the destination coordinates go through encodeDoubleUrl, while
	 * the origin coordinates are appended directly.
	 */
	public static ResponseWS registrarSubCarreraPresupuestoCorpor(
			Integer co_carrer, Integer or_cardes, Double gr_orilat,
			Double gr_orilon, Double gr_deslat, Double gr_deslon,
			String di_carori, String di_cardes, Integer co_orifav,
			Integer co_desfav, String no_refori, String no_refdes,
			Integer co_corpor) {

		String METHOD_NAME = "registrarSubCarreraPresupuestoCorpor";
		// Created before the try so that a ResponseWS is returned even when an exception occurs;
		// what its fields hold then depends on how far the method got.
		ResponseWS res = new ResponseWS();

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer + "/" + or_cardes
					+ "/" + gr_orilat + "/" + gr_orilon + "/"
					+ UtilWebService.encodeDoubleUrl(gr_deslat) + "/"
					+ UtilWebService.encodeDoubleUrl(gr_deslon) + "/"
					+ UtilWebService.encodeStringUrl(di_carori) + "/"
					+ UtilWebService.encodeStringUrl(di_cardes) + "/"
					+ UtilWebService.encodeIntUrl(co_orifav) + "/"
					+ UtilWebService.encodeIntUrl(co_desfav) + "/"
					+ UtilWebService.encodeStringUrl(no_refori) + "/"
					+ UtilWebService.encodeStringUrl(no_refdes) + "/"
					+ UtilWebService.encodeIntUrl(co_corpor);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			// The status is stored before any body is read, so a later exception still leaves the
			// first attempt's code in the result.
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					// Replaces the stored 401 with the retry's status, so the caller sees the
					// outcome of the last attempt.
					res.setResponse_code(response.getStatusLine()
							.getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res.setResponse(EntityUtils.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// No fallback is set here; the result keeps whatever code and response were stored
			// before the exception.
			Log.e(TAG, "Ex: " + ex);
		}
		return res;
	}

	/**
	 * Submits the taxi request for an existing ride with payment type, reservation time, attempt
	 * number, reason, tip and comment, using the pedirTaxiCorpor2 operation as the path segment.
	 * It returns a ResponseWS with the final status code and, on 200, the raw body text.
	 */
	public static ResponseWS pedirTaxi(Integer co_carrer, Integer ti_pagcar,
			Long fe_reserv, Integer co_intent, String no_motivo,
			Integer im_propin, String no_coment) {

		// Constantes
		String METHOD_NAME = "pedirTaxiCorpor2";
		// Resultado
		ResponseWS res = new ResponseWS();

		try {
			// The reservation time goes through encodeLongUrl, and the reason, tip and comment
			// through their encode helpers. The ride id, payment type and attempt number are
			// concatenated directly.
			String url = URL + METHOD_NAME + "/" + co_carrer + "/" + ti_pagcar
					+ "/" + UtilWebService.encodeLongUrl(fe_reserv) + "/"
					+ co_intent + "/"
					+ UtilWebService.encodeStringUrl(no_motivo) + "/"
					+ UtilWebService.encodeIntUrl(im_propin) + "/"
					+ UtilWebService.encodeStringUrl(no_coment);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					res.setResponse_code(response.getStatusLine()
							.getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res.setResponse(EntityUtils.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		return res;
	}

	/**
	 * Requests the calculated price of a ride for a corporate client and returns the body parsed
	 * as a Presupuesto inside a ResponseWS, next to the final status code.
	 */
	public static ResponseWS obtenerPrecioCalculadoCorpor(Integer co_carrer,
			Integer co_corpor) {

		String METHOD_NAME = "obtenerPrecioCalculadoCorpor";
		ResponseWS res = new ResponseWS();

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer + "/" + co_corpor;
			// Both attempts pass 25000 for the last two ejecutarUrl arguments where most other
			// methods pass null; changing one call without the other would give the retry
			// different settings.
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, 25000, 25000);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {

					// A body that is not valid JSON for Presupuesto makes Gson throw; the catch
					// then leaves the 200 status in res with no response set.
					res.setResponse(new Gson().fromJson(
							EntityUtils.toString(res_entity), Presupuesto.class));

				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, 25000, 25000);
					res.setResponse_code(response.getStatusLine()
							.getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {

							// Same parse as the first attempt, so the caller receives a
							// Presupuesto whichever attempt succeeded.
							res.setResponse(new Gson().fromJson(EntityUtils
									.toString(res_entity), Presupuesto.class));

						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
			// Prints the stack trace in addition to the log line, which only this method does.
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Fetches the driver assigned to a ride as a Persona parsed from JSON. It returns null when
	 * the call is not answered with 200, has no body, or fails.
	 */
	public static Persona obtenerTaxistaCarrera(Integer co_carrer) {
		// Constantes
		String METHOD_NAME = "obtenerTaxistaCarrera";
		Persona taxista = null;
		Gson gson;

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					// A new Gson instance is built for each parse, so no parser state is shared
					// between calls.
					gson = new Gson();
					taxista = gson.fromJson(EntityUtils.toString(res_entity),
							Persona.class);
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							gson = new Gson();
							taxista = gson.fromJson(
									EntityUtils.toString(res_entity),
									Persona.class);
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			taxista = null;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + taxista);
		return taxista;
	}

	/**
	 * Tells the server to select a driver for the ride and returns nothing. A 200 is accepted
	 * without reading the body, so the caller gets no signal of the outcome; only other statuses
	 * and exceptions reach the log.
	 */
	public static void seleccionarTaxista(Integer co_carrer) {

		String METHOD_NAME = "seleccionarTaxista";

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {

			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {

					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
	}

	/**
	 * Cancels a ride, always sending true as the last path segment. It returns the body parsed
	 * with Boolean.parseBoolean on 200 and null when no 200 body arrives. It returns FALSE when an
	 * exception is thrown, so null and FALSE stand for different failures.
	 */
	public static Boolean cancelarCarrera(Integer co_carrer) {

		String METHOD_NAME = "cancelarCarrera";
		Boolean res = null;

		try {
			// The fixed true is part of every cancel request; no parameter lets a caller send
			// another value.
			String url = URL + METHOD_NAME + "/" + co_carrer + "/true";
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
							.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
									.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// Unlike registrarSubCarrera, an exception gives FALSE here, not null.
			res = false;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Cancels a pending request for a ride and returns the final status code and the raw body text
	 * in a ResponseWS.
	 */
	public static ResponseWS cancelarSolicitud(Integer co_carrer) {

		String METHOD_NAME = "cancelarSolicitud";
		ResponseWS res = new ResponseWS();

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					res.setResponse_code(response.getStatusLine()
							.getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res.setResponse(EntityUtils.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		// Logs the ResponseWS object itself, so the text shown depends on its toString.
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Loads a full ride as a Carrera parsed from JSON and returns it in a ResponseWS together with
	 * the final status code.
	 */
	public static ResponseWS obtenerCarrera(Integer co_carrer) {

		String METHOD_NAME = "obtenerCarrera";
		ResponseWS res = new ResponseWS();

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					Gson gson = new Gson();
					// Invalid JSON throws inside Gson; the catch below then leaves only the 200
					// code set.
					res.setResponse(gson.fromJson(
							EntityUtils.toString(res_entity), Carrera.class));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					res.setResponse_code(response.getStatusLine()
							.getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							Gson gson = new Gson();
							res.setResponse(gson.fromJson(
									EntityUtils.toString(res_entity),
									Carrera.class));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		return res;
	}

	/**
	 * Lists a user's active rides. On 200 the body is parsed as a JSON array of CarreraResumen and
	 * stored in the ResponseWS next to the final status code.
	 */
	public static ResponseWS obtenerCarrerasActivas(Integer co_usuari) {

		String METHOD_NAME = "obtenerCarrerasActivas";
		ResponseWS res = new ResponseWS();

		try {
			String url = URL + METHOD_NAME + "/" + co_usuari;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					String entity = EntityUtils.toString(res_entity);
					// An empty body leaves the response unset instead of storing an empty list, so
					// callers must handle a missing value even when the status is 200.
					if (entity != null && !entity.isEmpty()) {
						Gson g = new Gson();
						// The anonymous TypeToken subclass keeps the generic element type at
						// runtime. Gson needs it to build CarreraResumen objects; List.class alone
						// would lose the element type to erasure.
						Type listType = new TypeToken<List<CarreraResumen>>() {
						}.getType();
						res.setResponse(g.fromJson(entity, listType));
					}
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					res.setResponse_code(response.getStatusLine()
							.getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							String entity = EntityUtils.toString(res_entity);
							if (entity != null && !entity.isEmpty()) {
								Gson g = new Gson();
								Type listType = new TypeToken<List<CarreraResumen>>() {
								}.getType();
								// Same list parse as the first attempt, so the response has the
								// same type whichever attempt succeeded.
								res.setResponse(g.fromJson(entity, listType));
							}
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		return res;
	}

	/**
	 * Marks the client as on board for a ride, always sending false for both trailing path
	 * segments. It returns true only on a 200 from either attempt; the body is not read.
	 */
	public static boolean abordoCliente(Integer co_carrer) {

		String METHOD_NAME = "abordoCliente";
		boolean res = false;

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer + "/false/false";
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				res = true;
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						res = true;
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			res = false;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Fetches the summary of a single ride as a CarreraResumen. It returns null on any non-200
	 * result, a missing body or an exception.
	 */
	public static CarreraResumen obtenerResumen(Integer co_carrer) {
		// Constantes
		String METHOD_NAME = "obtenerResumen";
		CarreraResumen resumen = null;
		Gson gson;

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					gson = new Gson();
					resumen = gson.fromJson(EntityUtils.toString(res_entity),
							CarreraResumen.class);
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							gson = new Gson();
							resumen = gson.fromJson(
									EntityUtils.toString(res_entity),
									CarreraResumen.class);
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			resumen = null;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + resumen);
		return resumen;
	}

	/**
	 * Sends a rating and a comment for the driver of a ride. A non-200 answer leaves FALSE, a 200
	 * body is parsed with Boolean.parseBoolean, and an exception gives null.
	 */
	public static Boolean calificarTaxista(Integer co_carrer, Integer va_califi,
			String no_coment) {
		// Constantes
		String METHOD_NAME = "calificarTaxista";
		Boolean res = false;

		try {
			// The rating goes through encodeIntUrl and the comment through encodeStringUrl; only
			// the ride id is concatenated as it is.
			String url = URL + METHOD_NAME + "/" + co_carrer + "/"
					+ UtilWebService.encodeIntUrl(va_califi) + "/"
					+ UtilWebService.encodeStringUrl(no_coment);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res = Boolean.parseBoolean(EntityUtils
							.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res = Boolean.parseBoolean(EntityUtils
									.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			res = null;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	/**
	 * Lists a user's rides for a year and month as CarreraResumen objects. An empty list means the
	 * server answered with no rides: a 204, or a 200 with an empty body. null means the request
	 * failed, was rejected or threw, so callers can tell "none" from "unknown".
	 */
	public static List<CarreraResumen> obtenerCarrerasPorFecha(
			Integer co_usuari, Integer ano_car, Integer mes_car) {
		// Constantes
		String METHOD_NAME = "obtenerCarrerasPorFecha";
		List<CarreraResumen> l_carreras = null;

		try {
			// All three segments go through encodeIntUrl here, while most other methods
			// concatenate ids directly.
			String url = URL + METHOD_NAME + "/"
					+ UtilWebService.encodeIntUrl(co_usuari) + "/"
					+ UtilWebService.encodeIntUrl(ano_car) + "/"
					+ UtilWebService.encodeIntUrl(mes_car);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					String entity = EntityUtils.toString(res_entity);
					if (entity != null && !entity.isEmpty()) {
						// Logs the whole JSON body before parsing; the retry path below does not
						// log it.
						Log.i(TAG, "hay respuesta: " + entity);
						Gson g = new Gson();
						Type listType = new TypeToken<List<CarreraResumen>>() {
						}.getType();
						l_carreras = g.fromJson(entity, listType);
					} else {
						// An empty 200 body becomes an empty list, the same as a 204.
						l_carreras = new ArrayList<CarreraResumen>();
					}
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							String entity = EntityUtils.toString(res_entity);
							if (entity != null && !entity.isEmpty()) {
								Gson g = new Gson();
								Type listType = new TypeToken<List<CarreraResumen>>() {
								}.getType();
								l_carreras = g.fromJson(entity, listType);
							} else {
								l_carreras = new ArrayList<CarreraResumen>();
							}
						}
					}
				}
			} else if (response.getStatusLine().getStatusCode() == 204) {
				// A 204 on the first attempt yields an empty list. A 204 from the retry is not
				// handled this way and leaves null.
				l_carreras = new ArrayList<CarreraResumen>();
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			// Exceptions give null, distinct from the empty list that means no rides.
			l_carreras = null;
			Log.e(TAG, "Ex: " + ex);
		}
		return l_carreras;
	}

	/**
	 * Polls the current position of the driver on a ride and returns it as a PosicionCarrera. It
	 * returns null when there is no 200 body or an error occurs.
	 */
	public static PosicionCarrera obtenerPosicionTaxistaCarrera(
			Integer co_carrer) {
		// Constantes
		String METHOD_NAME = "obtenerPosicionTaxistaCarrera";
		PosicionCarrera postax = null;
		Gson g;

		try {
			String url = URL + METHOD_NAME + "/" + co_carrer;
			// Passes 10 for both of the last ejecutarUrl arguments on both attempts, unlike the
			// null used in most methods and the 25000 used for the price request.
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, 10, 10);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					g = new Gson();
					postax = g.fromJson(EntityUtils.toString(res_entity),
							PosicionCarrera.class);
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, 10, 10);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							g = new Gson();
							postax = g.fromJson(
									EntityUtils.toString(res_entity),
									PosicionCarrera.class);
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			postax = null;
			Log.e(TAG, "Ex: " + ex);
		}
		Log.i(TAG, "Retornando: " + postax);
		return postax;
	}

	/**
	 * Raises a panic alert for a user and a session at a position. On 200 the body is parsed with
	 * Boolean.parseBoolean and stored as a Boolean in the ResponseWS next to the last status code.
	 * An exception leaves whatever had been stored before it.
	 */
	public static ResponseWS solicitarPanico(Integer co_usuari,
			Integer co_sesion, Double gr_latitu, Double gr_longitu) {
		// Constantes
		String METHOD_NAME = "solicitarPanico";
		ResponseWS respuesta = new ResponseWS();

		try {
			// All four segments, including the coordinates, are concatenated as raw text rather
			// than through the encode helpers.
			String url = URL + METHOD_NAME + "/" + co_usuari + "/" + co_sesion
					+ "/" + gr_latitu + "/" + gr_longitu;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			respuesta.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					// The stored response is a Boolean, not the body text, so callers must cast it
					// accordingly.
					respuesta.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					respuesta.setResponse_code(response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							Gson g = new Gson();
							respuesta.setResponse(Boolean.parseBoolean(EntityUtils.toString(res_entity)));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: " + ex);
		}
		return respuesta;
	}

	public static ResponseWS pedirTaxi(Integer co_carrer, int modo_pago, Long fe_reserv, int co_intent, String no_motivo, String no_coment, Integer im_propin, String no_detall) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Links a corporate id to a ride and returns the final status code and the raw body in a
	 * ResponseWS.
	 */
	public static ResponseWS insertarCorpor(Integer co_carrer, Integer co_corpor){
		
		String METHOD_NAME = "insertarCorpor";
		ResponseWS res = new ResponseWS();
		
		try {
			String url = URL + METHOD_NAME + "/" + co_carrer +"/" + co_corpor;
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				// Logs the HttpEntity object itself, not its content.
				Log.i(TAG,"res entity"+res_entity );
				if (res_entity != null) {
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} 
			else if (response.getStatusLine().getStatusCode() == 401) {
				Log.i(TAG, "La sesion no esta autorizada");
				String crd = SesionManager.obtenerCrd(ApplicationPT
						.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG,
							"Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),
							mapa_headers, null, null);
					// Replaces the 401 with the retry's status, as the other ResponseWS methods
					// do.
					res.setResponse_code(response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res.setResponse(EntityUtils.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "La consulta fallo corpor  ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
				// Unlike most methods, the exception goes to the info log level rather than error,
				// and res is returned with whatever was set before.
				Log.i(TAG, "Excepcion: "+ex);
		}
		return res;
	}
	
	/**
	 * Registers a person on a ride with user, ride, area and person ids, a name and a phone
	 * number. It returns the final status code and the raw body in a ResponseWS.
	 */
	public static ResponseWS insertarPersonaCarrera(Integer co_usuari, Integer co_carrer, Integer co_arecor, Integer co_person, String no_person, String nu_telefo){
		
		String METHOD_NAME = "insertarPersonaCarrera";
		ResponseWS res = new ResponseWS();
		
		try {
			// Only the phone number passes through encodeStringUrl; the other five segments are
			// concatenated as they are.
			String url = URL + METHOD_NAME + "/" + co_usuari + "/" + co_carrer + "/" + co_arecor + "/" + co_person + "/" + no_person + "/" + UtilWebService.encodeStringUrl(nu_telefo);
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);
			res.setResponse_code(response.getStatusLine().getStatusCode());
			
			// The URL is logged only after the first request returns, so if new URI or ejecutarUrl
			// throws, the URL never reaches the log.
			Log.i(TAG, url);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				Log.i(TAG,"res entity insertarPersonaCarrera" + res_entity);
				if (res_entity != null) {
					res.setResponse(EntityUtils.toString(res_entity));
				}
			} else if (response.getStatusLine().getStatusCode() == 401) {
				// This message names the operation, unlike the shared text used by the other
				// methods; the retry logic itself is the same.
				Log.i(TAG, "La sesion no esta autorizada para insertarPersonaCarrera");
				String crd = SesionManager.obtenerCrd(ApplicationPT.getContext());
				if (crd != null && !crd.isEmpty()) {
					Log.i(TAG, "Hay credencial, se volvera a llamar con los headers de sesion");
					Map<String, String> mapa_headers = new HashMap<>();
					mapa_headers.put("x-auth-credential", crd);
					response = UtilWebService.ejecutarUrl(new URI(url),mapa_headers, null, null);
					res.setResponse_code(response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity res_entity = response.getEntity();
						if (res_entity != null) {
							res.setResponse(EntityUtils.toString(res_entity));
						}
					}
				}
			} else {
				Log.e(TAG, "fallo al registrar ("+ response.getStatusLine().getStatusCode() + ")");
			}
		} catch (Exception ex) {
				// As in insertarCorpor, the exception is logged at info level and the ResponseWS
				// keeps whatever code and body had been stored.
				Log.i(TAG, "Excepcion: "+ex);
		}
		return res;
	}
	
}
