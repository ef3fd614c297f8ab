/*
 * Wraps an Android Handler bound to the main Looper and forwards its messages to the overridable
 * handleMessage.
 */
package cn.selrilor.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message handler that always runs handleMessage on the main thread, whatever thread created it.
 * Subclasses override handleMessage.
 */
public class HucnHandler {

	/**
	 * Binding to Looper.getMainLooper lets the object be created even on a thread that has no
	 * Looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			HucnHandler.this.handleMessage(msg);
		}
	};

	public HucnHandler() {
	}

	protected void handleMessage(Message msg) {
	}

	public boolean sendEmptyMessage(int what) {
		return handler.sendEmptyMessage(what);
	}

	public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
		return handler.sendEmptyMessageDelayed(what, delayMillis);
	}
}
