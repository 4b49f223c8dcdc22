package teldenia.cliente.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra los datos de sesion guardados en el equipo (ses.data). La clave sale del nombre del
 * paquete, asi que es la misma en cada inicio y tras actualizar la app.
 * AES/CBC/PKCS5Padding con un IV al azar delante del texto cifrado, todo en Base64.
 */
public class CryptoLocal {

	private static final String SAL = "TeldeNia-ses.data";
	private static final String ALGORITMO = "AES/CBC/PKCS5Padding";
	private static final int LARGO_IV = 16;

	private final SecretKeySpec clave;

	public CryptoLocal(Context ctx) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((ctx.getPackageName() + SAL).getBytes(Charset.forName("UTF-8")));
		clave = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	public String encrypt(String texto) throws Exception {
		byte[] iv = new byte[LARGO_IV];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(ALGORITMO);
		cipher.init(Cipher.ENCRYPT_MODE, clave, new IvParameterSpec(iv));
		byte[] cifrado = cipher.doFinal(texto.getBytes(Charset.forName("UTF-8")));
		byte[] data = new byte[LARGO_IV + cifrado.length];
		System.arraycopy(iv, 0, data, 0, LARGO_IV);
		System.arraycopy(cifrado, 0, data, LARGO_IV, cifrado.length);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public String decrypt(String texto) throws Exception {
		byte[] data = Base64.decode(texto, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(ALGORITMO);
		cipher.init(Cipher.DECRYPT_MODE, clave, new IvParameterSpec(data, 0, LARGO_IV));
		return new String(cipher.doFinal(data, LARGO_IV, data.length - LARGO_IV), Charset.forName("UTF-8"));
	}
}
