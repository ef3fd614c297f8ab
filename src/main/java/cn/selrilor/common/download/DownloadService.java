/*
 * Keeps at most one running DownLoadTask per URL in a process-wide singleton and shows its
 * progress as a notification. Callers describe the app with initInfo or the five-argument start.
 * start then builds a task from that shared AppInfo, attaches the optional global listener and an
 * internal MyListener, and runs it. MyListener drops the task from the map when it pauses,
 * finishes or fails, so the same URL can be started again. On finish, it turns the notification
 * into an install prompt and broadcasts the file path.
 */
package cn.selrilor.common.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.selrilor.common.model.AppInfo;
import cn.selrilor.common.utils.FileHelper;
import cn.selrilor.common.utils.NotificationUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadService {
	/**
	 * Keyed by URL; an entry exists only while its task is running.
	 */
	private Map<String, DownLoadTask> tasks = new HashMap<String, DownLoadTask>();
	/**
	 * Holds the last description given to initInfo; start uses it, so it must describe the same
	 * URL being started.
	 */
	private AppInfo appInfo;
	private String savePath;
	private DownloadListener listener;

	/**
	 * The holder class gives lazy, one-time creation through the JVM's class initialization.
	 */
	private static class Holder {
		static DownloadService instance = new DownloadService();
	}

	private DownloadService() {
	}

	public static DownloadService getInstance() {
		return Holder.instance;
	}

	public DownLoadTask getTask(String url) {
		return tasks.get(url);
	}

	public int getDownloadCount() {
		return tasks.size();
	}

	public Map<String, DownLoadTask> getTasks() {
		return tasks;
	}

	public void initInfo(String url, String name, String icon, long size) {
		appInfo = new AppInfo();
		appInfo.setName(name);
		appInfo.setSize(size);
		appInfo.setIcon(icon);
		appInfo.setUrl(url);
	}

	public void setDownloadListener(DownloadListener l) {
		this.listener = l;
	}

	public String getSavePath(Context context) {
		// Resolved once and cached: on external storage it is an apk folder under FileHelper's
		// directory, otherwise the app's cache directory.
		if (savePath == null) {
			if (FileHelper.isExternalStorageAvailable()) {
				savePath = FileHelper.getSaveDirectory(context);
				File dir = new File(savePath + "/apk");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				savePath = dir.getAbsolutePath();
			} else {
				savePath = context.getCacheDir() + "";
			}
		}
		return savePath;

	}

	public void start(Context context, String url) {
		DownLoadTask task;
		// A URL already in the map is ignored, so a second start while a task is running does
		// nothing.
		if (!tasks.containsKey(url)) {
			task = new DownLoadTask(context, appInfo, getSavePath(context));
			if (listener != null) {
				task.addListener(listener);
			}
			// Added after the global listener, so it hears each event last.
			task.addListener(new MyListener(context, task, url, appInfo.getName()));
			tasks.put(url, task);
			task.start();
		}
	}

	public void start(Context context, String url, String name, String icon, long size) {
		initInfo(url, name, icon, size);
		start(context, url);
	}

	public void stop(String url) {
		DownLoadTask task = tasks.get(url);
		if (task != null) {
			task.stop();
		}
	}

	private void sendDownloadBroadcast(Context context, String url, String path) {
		Intent intent = new Intent();
		intent.setAction("cn.selrilor.sdk.DownloadReceiver");
		intent.putExtra("path", path);
		intent.putExtra("url", url);
		context.sendBroadcast(intent);

	}

	private class MyListener implements DownloadListener {

		private String key;
		private String name;
		private DownLoadTask task;
		private Context context;
		private PendingIntent intent;

		public MyListener(Context context, DownLoadTask task, String url, String name) {
			this.key = url;
			this.name = name;
			this.task = task;
			this.context = context;
		}

		private PendingIntent createIntent() {
			// Built from the save directory and the URL's file name, the same name DownLoadTask
			// uses when it resumes from a saved record.
			String newFile = savePath + "/" + FileHelper.getFileNameFromUrl(key);
			// Mode 644 makes the file readable by other apps, which the viewer opened by this
			// intent needs.
			FileHelper.chmod("644", newFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + newFile), "application/vnd.android.package-archive");
			return PendingIntent.getActivity(context, 0, intent, 0);
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onLoading(long fileSize, long compeleteSize, int percent, int speed) {
			// At 100 percent the finish notification takes over instead.
			if (percent < 100) {
				NotificationUtils.showNotification(context, key, android.R.drawable.stat_sys_download, "正在下载...", name, "正在下载..." + percent + "%", intent);
			}
		}

		@Override
		public void onPause() {
			// Removing the entry lets the same URL be started afresh; the listener also detaches
			// itself, which is why DownLoadTask notifies over a copy of its list.
			tasks.remove(key);
			task.removeListener(this);
		}

		@Override
		public void onFinish(File f) {
			tasks.remove(key);
			task.removeListener(this);
			NotificationUtils.updateNotification(context, key, name, "任务完成，点击安装", true, createIntent());
			sendDownloadBroadcast(context, key, f.getAbsolutePath());
		}

		@Override
		public void onFailed(String msg) {
			tasks.remove(key);
			task.removeListener(this);
		}

	}
}
