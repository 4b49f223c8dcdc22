/*
 * Command-line load test that starts a set number of threads, each making a set number of GET
 * requests to a fixed remote endpoint and printing the raw reply. Each request sends fixed custom
 * headers, asks for gzip and unzips the body, then turns the "zones" string array into objects
 * pairing an index id with each name and prints them. Any failure prints a stack trace and the
 * reply is printed as null.
 */
package test.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class test_2 {

	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Number of threads main starts, numbered from 1.
	 */
	private static int cant_hilos = 1;
	/**
	 * Requests each thread makes one after another.
	 */
	private static int numero_repeticiones = 1;
	
	public static void main(String[] args) {
		// Threads are not joined; main returns at once while these non-daemon threads keep the JVM
		// running.
		for(int i=1; i<=cant_hilos; i++){
			Thread th = new Thread(new Llama(i, numero_repeticiones));
			th.start();
		}
	}
	
	public static class Llama implements Runnable{
		
		private int numero_hilo;
		private int numero_veces;
		
		public Llama(int numero_hilo,int numero_veces){
			this.numero_hilo = numero_hilo;
			this.numero_veces = numero_veces;
		}
		
		@Override
		public void run() {
			for(int i=1; i<=this.numero_veces; i++){
				System.out.println("Hilo " + this.numero_hilo + " , intento " + i + " respuesta: " + llamarServidor());
			}
		}
		
		public static String llamarServidor(){
			String url = "http://api.easytaxi.com.br/tariff/districts?area_code=LIM";
			HttpURLConnection connection = null;
			try {
			    //Create connection
			    URL myurl = new URL(url);
			    connection = (HttpURLConnection) myurl.openConnection();
			    connection.setRequestMethod("GET");
			    
			    connection.setRequestProperty("X-LOCATION", "-12,065258,-12,065258");
			    connection.setRequestProperty("X-AREA", "LIM");
			    connection.setRequestProperty("X-OS", "15");
			    connection.setRequestProperty("X-VENDOR", "HTC");			    
			    connection.setRequestProperty("X-LANG", "es_PE");
			    connection.setRequestProperty("X-MODEL", "HTC One S");
			    connection.setRequestProperty("User-Agent", "ETCA-51");
			    connection.setRequestProperty("Accept-Encoding", "gzip");
			    connection.setRequestProperty("Connection", "Keep-Alive");
			    connection.setRequestProperty("Content-Length", "100");

				//Get Response	
				System.out.println("LLamando al servidor");
			    int responseCode = connection.getResponseCode();
			    System.out.println("Responsecode: " + responseCode);
			    // The body is always read through GZIPInputStream, so a reply not gzipped fails
			    // here and ends in the catch; an error status makes getInputStream throw, with the
			    // same result.
			    BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream())));
			    String inputLine;
			    StringBuffer response = new StringBuffer();
			    while ((inputLine = in.readLine()) != null) {
			        response.append(inputLine);
			    }
			    in.close();
			    // Expects a top-level object whose "zones" member is an array of strings;
			    // ["A","B"] becomes objects with id 0, nombre "A" and id 1, nombre "B".
			    JSONArray zones = new JSONObject(response.toString()).getJSONArray("zones"); 
			    JSONArray new_zones = new JSONArray();
			    for (int i=0; i<zones.length(); i++){
			    	JSONObject j = new JSONObject();
			    	j.put("id",i);
			    	j.put("nombre",zones.getString(i));
			    	new_zones.put(j);
			    }
			    System.out.println("NUEVAS ZONAS: " + new_zones.toString());
			    //print result
			    return response.toString();

			} catch (Exception e) {
			    e.printStackTrace();
			    return null;
			} finally {
			    // The connection is released whether the request succeeded or threw.
			    if(connection != null) {
			        connection.disconnect(); 
			    }
			}
		}
	}
	
	

}
