/*
 * Subclasses receive a request's outcome by overriding onStart, onSuccess, onFailure or onFinish,
 * which do nothing here. The package-private send methods only queue Runnables on a Handler made
 * for each instance, and each Runnable calls the matching callback.
 */
package cn.selrilor.common.net.core;

import android.os.Handler;
import android.os.Looper;

import cn.selrilor.common.exc.EdgException;

/**
 * Receives the result of an asynchronous request. AsyncHttpRequest calls the send* methods on its
 * worker thread; each one posts the matching on* call to the main looper, so the callbacks run on
 * the main thread in the order they were sent, whatever thread created this handler.
 */
public class AsyncHttpResponseHandler {

	/**
	 * Bound to the main looper rather than to the creating thread, so an instance can also be
	 * created on a worker thread that has no Looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * When true, the request is not sent; start and finish are still reported.
	 */
	public boolean isCancle() {
		return false;
	}

	public void onStart() {
	}

	/**
	 * T is inferred as Object at the call in sendSuccessMessage, so an override receives the
	 * parsed object without its type and must cast it.
	 */
	public <T> void onSuccess(T content) {
	}

	public void onFailure(int statusCode, String content) {
	}

	public void onFinish() {
	}

	void sendStartMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onStart();
			}
		});
	}

	void sendFinishMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onFinish();
			}
		});
	}

	/**
	 * The Runnable captures the reference, not a copy, so changes made to the object before the
	 * post runs are visible in onSuccess.
	 */
	void sendSuccessMessage(final Object content) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onSuccess(content);
			}
		});
	}

	/**
	 * The EdgException is not passed on; only code and msg reach onFailure.
	 */
	void sendFailureMessage(EdgException e, final int code, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onFailure(code, msg);
			}
		});
	}
}
