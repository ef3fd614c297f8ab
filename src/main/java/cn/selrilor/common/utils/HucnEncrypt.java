/*
 * Encrypts and decrypts strings with one AES key built once in the constructor from the MD5 digest
 * of the key string. Both directions create their own Cipher per call and share only the key spec.
 * Failures come back as "" instead of exceptions.
 */
package cn.selrilor.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible string cipher for values kept on the device (the saved "cc_password"): AES with a
 * 128-bit key taken from the MD5 of the key string, output in Base64. The same key gives the same
 * result on every run, so stored values can be read back after a restart.
 */
public class HucnEncrypt {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private final SecretKeySpec keySpec;

	public HucnEncrypt(String key) {
		byte[] raw;
		try {
			// MD5 gives 16 bytes, which is exactly the size of an AES-128 key.
			raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Every Java and Android runtime provides MD5.
			throw new IllegalStateException(e);
		}
		keySpec = new SecretKeySpec(raw, "AES");
	}

	/**
	 * Encrypts str; "" if that fails.
	 */
	public String getEncodeString(String str) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] out = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the result on one line; getDecodeString decodes with the same flag.
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Decrypts a value made by getEncodeString; "" for empty or unreadable input.
	 */
	public String getDecodeString(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			// Bad Base64, or a failed padding check after decrypting with another key, throws and
			// ends in the catch.
			byte[] out = cipher.doFinal(Base64.decode(str, Base64.NO_WRAP));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
