/*
 * Classifies a card by the lengths of a digit-only number and password; any null, empty or
 * non-digit input gives "".
 */
package cn.selrilor.common.utils;

/**
 * Tells the kind of a Chinese prepaid phone card from the lengths of its number and password.
 */
public class Fpr {

	private Fpr() {
	}

	/**
	 * "SZX" (China Mobile 神州行: 17-digit number, 18-digit password), "UNICOM" (15 and 19 digits),
	 * "TELECOM" (19 and 18 digits), or "" for anything else.
	 */
	public static String getFpr(String cardNo, String cardKey) {
		// \\d+ needs at least one digit, so an empty string fails the match.
		if (cardNo == null || cardKey == null || !cardNo.matches("\\d+") || !cardKey.matches("\\d+")) {
			return "";
		}
		int no = cardNo.length();
		int key = cardKey.length();
		if (no == 17 && key == 18) {
			return "SZX";
		}
		if (no == 15 && key == 19) {
			return "UNICOM";
		}
		if (no == 19 && key == 18) {
			return "TELECOM";
		}
		return "";
	}
}
