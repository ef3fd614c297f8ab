/*
 * Random strings drawn from SecureRandom.
 */
package cn.selrilor.common.utils;

import java.security.SecureRandom;
import java.util.Random;

public class HucnMath {

	private static final Random RANDOM = new SecureRandom();

	private HucnMath() {
	}

	/**
	 * A string of length chars, each picked at random from alphabet, e.g. ("0123456789", 6) gives a
	 * six-digit string.
	 */
	public static String getRandomString(String alphabet, int length) {
		// A length of 0 gives ""; an empty alphabet with a positive length makes nextInt(0) throw
		// IllegalArgumentException.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}
		return sb.toString();
	}
}
