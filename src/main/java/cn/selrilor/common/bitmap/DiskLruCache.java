/*
 * Stores bitmaps as PNG files in one directory, one file per key, and keeps the directory under a
 * byte limit after every put. Recency is the file modification time: put writes a file and get
 * touches it on a successful decode. trimToSize deletes the oldest files first until the total
 * fits. get, containsKey and put are synchronized on the cache object.
 */
package cn.selrilor.common.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps kept as files in one directory, one file per entry named exactly <dir>/<key> (other code
 * reads and writes these paths directly). When the files together exceed the size limit, the
 * least recently used ones (oldest lastModified) are deleted.
 */
public class DiskLruCache {

	private final File mCacheDir;

	private final long mMaxBytes;

	private DiskLruCache(File cacheDir, long maxBytes) {
		mCacheDir = cacheDir;
		mMaxBytes = maxBytes;
	}

	/**
	 * The app's cache directory plus uniqueName; for "" the cache directory itself.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = context.getCacheDir();
		// Null is treated like an empty name.
		if (uniqueName == null || uniqueName.length() == 0) {
			return cacheDir;
		}
		return new File(cacheDir, uniqueName);
	}

	/**
	 * Opens a cache over dir, creating the directory if needed.
	 */
	public static DiskLruCache openCache(Context context, File dir, long maxBytes) {
		// A failed mkdirs is not reported here; put tries again before writing.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new DiskLruCache(dir, maxBytes);
	}

	/**
	 * The bitmap stored under key, or null.
	 */
	public synchronized Bitmap get(String key) {
		File file = new File(mCacheDir, key);
		if (!file.exists()) {
			return null;
		}
		// A file that does not decode returns null and keeps its old time, so it is among the
		// first trimmed.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null) {
			// A hit counts as a use, so this entry is deleted later than ones not read since.
			file.setLastModified(System.currentTimeMillis());
		}
		return bitmap;
	}

	public synchronized boolean containsKey(String key) {
		return new File(mCacheDir, key).exists();
	}

	/**
	 * Writes bitmap as PNG to <dir>/key, then trims the directory to the size limit.
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		ImageUtils.writeToFile(bitmap, new File(mCacheDir, key).getPath());
		trimToSize();
	}

	private void trimToSize() {
		// Null when the directory is missing or unreadable; nothing is trimmed then.
		File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		if (size <= mMaxBytes) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// For example, with a limit of 100 and files of 60 (oldest), 30 and 40, the total is 130,
		// so only the 60-byte file is deleted, leaving 70. Directories and files that fail to
		// delete are passed over, and their bytes still count.
		for (int i = 0; i < files.length && size > mMaxBytes; i++) {
			long len = files[i].length();
			if (files[i].isFile() && files[i].delete()) {
				size -= len;
			}
		}
	}
}
