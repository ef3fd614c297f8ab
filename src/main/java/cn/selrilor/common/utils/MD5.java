/*
 * Alias for MessageDigestUtil.getMD5; all hashing happens there.
 */
package cn.selrilor.common.utils;

public class MD5 {

	private MD5() {
	}

	/**
	 * 32 lowercase hex chars; the same digest as MessageDigestUtil.getMD5.
	 */
	public static String encode(String str) {
		return MessageDigestUtil.getMD5(str);
	}
}
