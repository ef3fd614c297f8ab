/*
 * Downloads one slice of a file on its own thread with an HTTP Range request, writing each chunk
 * at its offset in the file so several instances can fill different slices. run resumes at
 * startPos + compeleteSize and reads 8 KB chunks up to the slice's last byte. It asks the pause
 * listener before each read. Outcome lives in volatile fields read by another thread: finished on
 * success, error on any IOException, and neither when paused.
 */
package cn.selrilor.common.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the byte range startPos..endPos (inclusive) of url into the same range of file,
 * resuming after the compeleteSize bytes already done. DownLoadTask polls getCompeleteSize,
 * isFinished and isError from its own thread.
 */
public class MultiThreadDownload implements Runnable {

	private static final int BUFFER_SIZE = 8 * 1024;

	private final int threadId;
	private final long startPos;
	private final long endPos;
	private volatile long compeleteSize;
	private final String url;
	private final File file;
	private final Listener listener;

	private volatile boolean finished;
	private volatile boolean error;

	/**
	 * Asked before every read; true stops the thread, leaving it neither finished nor failed.
	 */
	public interface Listener {
		boolean isPause();
	}

	public MultiThreadDownload(int threadId, long startPos, long endPos, long compeleteSize, String url, File file,
			Listener l) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.file = file;
		this.listener = l;
	}

	@Override
	public void run() {
		long from = startPos + compeleteSize;
		// An already complete slice, such as startPos 0, endPos 99, compeleteSize 100, gives from
		// 100 and finishes without a request.
		if (from > endPos) {
			finished = true;
			return;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile raf = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setRequestMethod("GET");
			// Both ends are inclusive; from 50 and endPos 99 give bytes=50-99, which is 50 bytes.
			conn.setRequestProperty("Range", "bytes=" + from + "-" + endPos);
			int code = conn.getResponseCode();
			// 206 is the asked range. A plain 200 carries the whole file, which only fits when the
			// range starts at 0 (reading stops at endPos).
			if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && from == 0)) {
				throw new IOException("HTTP " + code);
			}
			is = conn.getInputStream();
			// rwd writes each chunk's content to storage before write returns, so compeleteSize
			// never runs ahead of what is stored.
			raf = new RandomAccessFile(file, "rwd");
			raf.seek(from);
			byte[] buffer = new byte[BUFFER_SIZE];
			long remaining = endPos - from + 1;
			while (remaining > 0) {
				if (listener.isPause()) {
					return;
				}
				// Capping the read at remaining keeps bytes past endPos in a 200 response from
				// being written.
				int len = is.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (len == -1) {
					throw new IOException("connection closed " + remaining + " bytes early");
				}
				raf.write(buffer, 0, len);
				// Raised only after the write, so a resumed run starts right after the last stored
				// byte.
				compeleteSize += len;
				remaining -= len;
			}
			finished = true;
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public int getThreadId() {
		return threadId;
	}

	public long getStartPos() {
		return startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public long getCompeleteSize() {
		return compeleteSize;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isError() {
		return error;
	}
}
