package teldenia.cliente.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Resumen MD5 del password, el que guarda y compara el servidor.
 */
public class Md5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 de los bytes UTF-8 del texto, en 32 caracteres hexadecimales en minuscula (con los
	 * ceros a la izquierda).
	 */
	public static String toMd5(String texto) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(texto.getBytes(Charset.forName("UTF-8")));
		} catch (Exception ex) {
			// Toda plataforma Java trae MD5
			throw new IllegalStateException("MD5 no disponible", ex);
		}
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			hex[2 * i] = HEX[(digest[i] >> 4) & 0x0f];
			hex[2 * i + 1] = HEX[digest[i] & 0x0f];
		}
		return new String(hex);
	}
}
