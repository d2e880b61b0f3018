/*
 * Both operations start from a digest: createHash renders it as hex text, and encryptAES uses it
 * as key material. digest looks up the algorithm by its standard name.
 */
package com.galvivo.base;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Hashes as lower-case hex, and AES under a key made by hashing a passphrase. */
public class Crypto {

	public enum CryptoHashType {
		MD5("MD5"), SHA1("SHA-1");

		private final String algorithm;

		CryptoHashType(String algorithm) {
			this.algorithm = algorithm;
		}

		public String getAlgorithm() {
			return algorithm;
		}
	}

	private static byte[] digest(CryptoHashType type, byte[] data) throws Exception {
		return MessageDigest.getInstance(type.getAlgorithm()).digest(data);
	}

	public static String createHash(CryptoHashType type, byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : digest(type, data))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			Logger.w("Crypto.createHash: " + e);
			// A failure yields null, and HttpClient.addHeader then drops the hash header.
			return null;
		}
	}

	/**
	 * AES (ECB, PKCS5 padding) of data under the first 16 bytes of the key's hash; the result is
	 * Base64 encoded with the given Base64 flags.
	 */
	public static byte[] encryptAES(CryptoHashType type, String key, byte[] data, int base64Flags) throws Exception {
		byte[] keyBytes = new byte[16];
		// MD5 yields exactly 16 bytes; SHA-1 yields 20, of which the last 4 are dropped.
		System.arraycopy(digest(type, key.getBytes("UTF-8")), 0, keyBytes, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return Base64.encode(cipher.doFinal(data), base64Flags);
	}
}
