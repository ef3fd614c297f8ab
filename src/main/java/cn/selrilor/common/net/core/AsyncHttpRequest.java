/*
 * Runs one HTTP request as a Runnable and reports to an optional AsyncHttpResponseHandler: a start
 * message, then a success message with the JSON body parsed into resultType, or a failure message
 * built from an EdgException, and finally a finish message. Each handler call is skipped when the
 * handler is null, and the request itself is skipped when the handler reports isCancle().
 */
package cn.selrilor.common.net.core;

import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.utils.JsonUtil;
import cn.selrilor.common.utils.L;

import org.apache.http.client.methods.HttpUriRequest;

class AsyncHttpRequest<T> implements Runnable {

	private final Class<T> resultType;
	private final HucnHttpClient client;
	private final HttpUriRequest request;
	private final AsyncHttpResponseHandler responseHandler;

	public AsyncHttpRequest(HucnHttpClient httpClient, HttpUriRequest request,
			AsyncHttpResponseHandler responseHandler, Class<T> type) {

		this.resultType = type;
		this.request = request;
		this.client = httpClient;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		if (responseHandler != null) {
			responseHandler.sendStartMessage();
		}

		// True when there is no handler or the handler is not cancelled, so a cancelled request
		// still gets its start and finish messages.
		if (responseHandler != null && !responseHandler.isCancle() || responseHandler == null) {
			makeRequest();
		}

		if (responseHandler != null) {
			responseHandler.sendFinishMessage();
		}
	}

	private void makeRequest() {

		try {
			HttpResponse response = client.getResponseFromWeb(request);
			if (responseHandler != null) {
				// The body is parsed only when a handler exists to receive it; with no handler the
				// response is fetched and dropped.
				T result = JsonUtil.read2Object(response.getBody(),resultType);
				responseHandler.sendSuccessMessage(result);
			}
		} catch (EdgException e) {
			L.w(">>> AsyncHttpRequest :" + e.getMessage());
			if (responseHandler != null) {
				responseHandler.sendFailureMessage(e, e.getErrorCode(),
						e.getMessage());
			}
		}

	}

}
