/*
 * Static helpers over Android system services for keyboard, clipboard, process state, threads and
 * packages. Each call works through the Context or Activity it is given and keeps no state between
 * calls. getPackageInfo is the lookup that checkApkInstall builds on, and doInThreadForMain joins
 * ThreadPoolUtils with a main-looper Handler.
 */
package cn.selrilor.common.utils;

import java.util.List;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard, clipboard, installed-app and thread helpers.
 */
public class AppHelper {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private AppHelper() {
	}

	public static void hideSoftInput(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With no focused view, the decor view of the same window supplies the token, so the
		// keyboard still closes.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		// Flags 0, so the keyboard is hidden even when it was shown explicitly.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void copyToBoard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// "text" is only the clip's label; the new clip replaces whatever the clipboard held.
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/**
	 * true while this app's process is the foreground one.
	 */
	public static boolean isOnForeground(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list is treated as not in the foreground.
		if (processes == null) {
			return false;
		}
		String packageName = activity.getPackageName();
		for (RunningAppProcessInfo info : processes) {
			// Only the process whose name equals the package name is checked; a process such as
			// pkg:remote is ignored.
			if (packageName.equals(info.processName)) {
				// Only IMPORTANCE_FOREGROUND counts; a visible but unfocused process gives false.
				return info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * Runs inBackground on the thread pool, then posts onMain to the main thread delayMs later
	 * (after inBackground has finished when both are given). Either may be null.
	 */
	public static void doInThreadForMain(Activity activity, final Runnable onMain,
			final Runnable inBackground, final int delayMs) {
		// The Handler is on the main looper, so onMain runs on the main thread even when this is
		// called from a worker.
		final Handler handler = new Handler(Looper.getMainLooper());
		if (inBackground == null) {
			if (onMain != null) {
				// Without background work onMain is only delayed: delayMs 300 runs it 300 ms from
				// now.
				handler.postDelayed(onMain, delayMs);
			}
			return;
		}
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					inBackground.run();
				} finally {
					if (onMain != null) {
						handler.postDelayed(onMain, delayMs);
					}
				}
			}
		});
	}

	/**
	 * Opens the package installer for the apk file (same intent as DownloadService's
	 * notification).
	 */
	public static void install(Context context, String apkPath) {
		// Mode 644 (rw-r--r--) lets the installer, which runs in another process, read the file.
		FileHelper.chmod("644", apkPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed when context is not an Activity, such as an application or service
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Package name inside the apk file; null when the file cannot be parsed.
	 */
	public static String getPackNameFromApk(Context context, String apkPath) {
		// Flags 0 parse only basic package data, which is enough for packageName.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info == null ? null : info.packageName;
	}

	public static boolean checkApkInstall(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	/**
	 * null when the package is not installed.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		// A null or empty name returns null without asking the package manager.
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}
		try {
			// The PackageInfo carries the installed versionCode, which a caller can compare with a
			// download's version.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Starts the app's launcher activity; does nothing when it has none.
	 */
	public static void openApk(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return;
		}
		// null when the package is missing or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return;
		}
		// NEW_TASK lets a non-Activity context start it, and the app opens in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
