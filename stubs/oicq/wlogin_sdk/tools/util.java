/*
 * Stand-in for Tencent's wtlogin library (see oicq.wlogin_sdk.request.WtloginHelper), which is not
 * part of this SDK: its logging helpers.
 */
package oicq.wlogin_sdk.tools;

import android.util.Log;

/**
 * Logs through Android's Log under one fixed tag; hex masks each byte, so -1 gives ff.
 */
public class util {

	public static void LOGD(String msg) {
		Log.d("wlogin_sdk", msg);
	}

	/** Bytes as lower-case hex; "" for null. */
	public static String buf_to_string(byte[] buf) {
		if (buf == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
