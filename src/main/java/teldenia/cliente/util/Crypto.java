package teldenia.cliente.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra la credencial ("<no_usuari>-<md5 del password>") que se envia al servidor. El back end
 * tiene la misma clave y la descifra para leer el usuario y el md5.
 * AES/ECB/PKCS5Padding; la salida es Base64 URL-safe sin padding ni saltos de linea, para que vaya
 * igual en un header, en un segmento del path y en un query string.
 */
public class Crypto {

	private static final String CLAVE = "TeldeNiaCrdClv16";
	private static final String ALGORITMO = "AES/ECB/PKCS5Padding";
	private static final int FLAGS_BASE64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	private final SecretKeySpec clave;

	/**
	 * La clave es fija (la comparte el back end), asi que el Context no se usa.
	 */
	public Crypto(Context ctx) {
		clave = new SecretKeySpec(CLAVE.getBytes(Charset.forName("UTF-8")), "AES");
	}

	public String encrypt(String texto) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITMO);
		cipher.init(Cipher.ENCRYPT_MODE, clave);
		byte[] cifrado = cipher.doFinal(texto.getBytes(Charset.forName("UTF-8")));
		return Base64.encodeToString(cifrado, FLAGS_BASE64);
	}
}
