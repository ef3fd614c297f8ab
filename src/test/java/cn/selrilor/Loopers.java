/*
 * Polls a condition for up to 10 seconds, draining Robolectric's main looper between checks and
 * sleeping 5 ms so worker threads can post their replies; a last idle runs whatever the final
 * reply queued.
 */
package cn.selrilor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds: replies come back on worker threads. */
public final class Loopers {
	private Loopers() {
	}

	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
