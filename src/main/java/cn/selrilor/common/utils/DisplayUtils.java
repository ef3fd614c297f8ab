/*
 * Converts dp to pixels and reads the screen size and orientation of an Activity.
 */
package cn.selrilor.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp conversion and screen size.
 */
public class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * dp to px with the system density, e.g. dp2Px(10) = 30 at density 3.
	 */
	public static int dp2Px(int dp) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3 dp
		// at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static int dp2Px(Context context, int dp) {
		// Uses the context's own display metrics rather than the system's.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * {width, height} in px of the screen as it is now, so it follows the current orientation.
	 */
	public static int[] getScreenWH(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * true in landscape.
	 */
	public static boolean isOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
