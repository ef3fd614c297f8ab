/*
 * Formats dates with a pattern and answers time-of-day questions in the device's default time zone
 * and locale. getTime picks a short or long pattern by comparing calendar days. beforeTime and
 * afterTime compare the current clock with a moment that todayAt builds for today.
 */
package cn.selrilor.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and time-of-day checks.
 */
public class DateUtils {

	private DateUtils() {
	}

	public static Date Now() {
		return new Date();
	}

	public static String CTime(Date date, String pattern) {
		// A new formatter is made on each call because SimpleDateFormat keeps mutable state and
		// must not be shared between threads.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * "HH:mm" for a time today, "MM-dd HH:mm" otherwise.
	 */
	public static String getTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		boolean today = now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
		return CTime(time.getTime(), today ? "HH:mm" : "MM-dd HH:mm");
	}

	/**
	 * Day of the week, 0 = Sunday .. 6 = Saturday.
	 */
	public static int getWeekOfDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar numbers Sunday as 1 and Saturday as 7, so subtracting one gives the 0-based
		// range.
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * true when now is before hour:minute today.
	 */
	public static boolean beforeTime(int hour, int minute) {
		// At exactly hour:minute:00.000 both beforeTime and afterTime are false; e.g. at 09:30
		// beforeTime(10, 0) is true and afterTime(10, 0) is false.
		return System.currentTimeMillis() < todayAt(hour, minute);
	}

	/**
	 * true when now is after hour:minute today.
	 */
	public static boolean afterTime(int hour, int minute) {
		return System.currentTimeMillis() > todayAt(hour, minute);
	}

	private static long todayAt(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// The calendar starts from now, so the date stays today; seconds and milliseconds are
		// zeroed to make the boundary exact.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
