/*
 * Thin wrappers over android.util.Log; the one-argument forms and e(Class, String) log under the
 * fixed tag.
 */
package cn.selrilor.common.utils;

import android.util.Log;

/**
 * Logging through android.util.Log. Messages without a tag use the tag "HUCN".
 */
public class L {

	private static final String TAG = "HUCN";

	private L() {
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	/**
	 * The class name goes in front of the message.
	 */
	public static void e(Class<?> cls, String msg) {
		// e.g. e(ReflexHelper.class, "x") logs "ReflexHelper: x" with tag HUCN.
		Log.e(TAG, cls.getSimpleName() + ": " + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
