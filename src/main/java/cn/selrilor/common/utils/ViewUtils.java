/*
 * Global click debounce shared by every caller, timed with elapsedRealtime so wall-clock changes
 * do not matter.
 */
package cn.selrilor.common.utils;

import android.os.SystemClock;

public class ViewUtils {

	private static final long INTERVAL = 800;
	private static long lastClickTime = -1;

	private ViewUtils() {
	}

	/**
	 * true when called again within 800 ms of the last accepted click; the caller then ignores
	 * the tap.
	 */
	public static boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		if (lastClickTime >= 0 && time - lastClickTime < INTERVAL) {
			return true;
		}
		// Only accepted clicks move the mark: taps at 0, 500 and 900 ms give false, true and
		// false.
		lastClickTime = time;
		return false;
	}
}
