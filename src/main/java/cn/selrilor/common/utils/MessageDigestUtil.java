/*
 * Hashes the UTF-8 bytes of a string with MD5 and prints the digest as hex.
 */
package cn.selrilor.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as hex strings.
 */
public class MessageDigestUtil {

	private MessageDigestUtil() {
	}

	/**
	 * MD5 of the UTF-8 bytes of str, as 32 lowercase hex chars.
	 */
	public static String getMD5(String str) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				// Masking after the shift drops sign extension, so byte 0xA5 (-91) gives 'a' then
				// '5'. Leading zeros are kept, so the result is always 32 chars.
				sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b[i] & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime provides MD5.
			throw new IllegalStateException(e);
		}
	}
}
