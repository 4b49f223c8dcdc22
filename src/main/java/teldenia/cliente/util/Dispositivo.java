/*
 * Holds this device's code, IMEI, serial number and operating system code and version, each read
 * and written through its own plain getter and setter with no checks.
 */
package teldenia.cliente.util;

/**
 * Este equipo. Solo co_dispositivo se guarda (en ses.data); lo demas se lee del equipo en cada
 * inicio.
 */
public class Dispositivo {

	/**
	 * Boxed, so it reads null until it is set, whereas os_code, a plain int, reads 0 before any
	 * value is given.
	 */
	private Integer co_dispositivo;
	private String imei;
	private String serial_number;
	private int os_code;
	private String os_version;

	public Integer getCo_dispositivo() {
		return co_dispositivo;
	}

	public void setCo_dispositivo(Integer co_dispositivo) {
		this.co_dispositivo = co_dispositivo;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	public int getOs_code() {
		return os_code;
	}

	public void setOs_code(int os_code) {
		this.os_code = os_code;
	}

	public String getOs_version() {
		return os_version;
	}

	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}
}
