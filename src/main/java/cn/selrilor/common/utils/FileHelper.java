/*
 * Helpers for downloads: formatting byte counts, deriving a file name from a URL, asking the
 * server for a file's size with an HTTP GET, checking free space and existing files, picking the
 * save directory and running chmod. getFileInfoFromUrl and getFileNameFromUrl share one naming
 * rule. A file saved under the returned name and checked with isExists against the returned size
 * can therefore be recognised as already downloaded.
 */
package cn.selrilor.common.utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import android.content.Context;
import android.os.Environment;

/**
 * File and download helpers.
 */
public class FileHelper {

	private FileHelper() {
	}

	/**
	 * Human-readable size, e.g. 1536 -> "1.50KB".
	 */
	public static String formetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			// Below 1024 the count is printed without decimals, e.g. 512 gives "512B"; negative
			// sizes also land here.
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		} else {
			return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
	}

	/**
	 * Last path segment of the url, without query or fragment.
	 */
	public static String getFileNameFromUrl(String url) {
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Asks the server for the file: {size as decimal text, file name}. The name is
	 * getFileNameFromUrl(url), so later lookups by url find the same file.
	 */
	public static String[] getFileInfoFromUrl(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("下载失败：" + code);
			}
			// getContentLength is -1 when the server sends no length, so such responses are
			// rejected here.
			long length = conn.getContentLength();
			if (length <= 0) {
				throw new Exception("无法获取文件大小");
			}
			return new String[] { String.valueOf(length), getFileNameFromUrl(url) };
		} finally {
			// Runs on success and on both throws; only the headers are used, and the body is never
			// read.
			conn.disconnect();
		}
	}

	/**
	 * true when the storage downloads go to has more than size bytes free.
	 */
	public static boolean isEnoughForDownload(long size) {
		File dir = isExternalStorageAvailable() ? Environment.getExternalStorageDirectory()
				: Environment.getDataDirectory();
		return dir.getUsableSpace() > size;
	}

	/**
	 * true when the file exists with exactly that length.
	 */
	public static boolean isExists(File file, long size) {
		return file.exists() && file.length() == size;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's external files directory, or its internal one when there is none.
	 */
	public static String getSaveDirectory(Context context) {
		File dir = null;
		if (isExternalStorageAvailable()) {
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Runs "chmod mode path"; a failure is ignored.
	 */
	public static void chmod(String mode, String path) {
		try {
			// waitFor blocks until the process ends; its exit code is not checked.
			Runtime.getRuntime().exec(new String[] { "chmod", mode, path }).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
