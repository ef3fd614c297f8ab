/*
 * Shares one gateway for server calls. Each request object is turned into AjaxParams by
 * reflection, the stored session id and cc value are appended, and the call goes to
 * BaseHttp.client(). Most methods send asynchronously, hand the result to the
 * AsyncHttpResponseHandler set beforehand, and return null or 0 at once; getSync alone returns the
 * parsed object. put, putResponseCodeOnly and postMultipartEntry send nothing.
 */
package cn.selrilor.common.net;

import android.text.TextUtils;

import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.net.core.AjaxParams;
import cn.selrilor.common.net.core.AsyncHttpResponseHandler;
import cn.selrilor.common.net.core.HucnHttpClient;
import cn.selrilor.common.utils.ReflexHelper;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 基础网络连接类
 * 
 * @ClassName: HttpManager
 */
public class HttpManager implements IHttpManager {
	/**
	 * 回调Handler
	 */
	private AsyncHttpResponseHandler responseHandler;
	/**
	 * Created on the first getInstance call and then reused, so the session id, cc and handler are
	 * shared by every caller.
	 */
	private static HttpManager instance;
	private String sessionId;
	private String cc;

	private HttpManager() {
		super();
	}

	public static HttpManager getInstance() {
		if (instance == null) {
			instance = new HttpManager();
		}
		return instance;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	@Override
	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	/**
	 * For example, with sessionId "abc" and cc empty, only ss=abc is added. An empty or null value
	 * is never sent.
	 */
	private <T> AjaxParams initParams(T t) {
		AjaxParams params = ReflexHelper.getFiledsInfo(t);
		if (!TextUtils.isEmpty(sessionId)) {
			params.put("ss", sessionId);
		}
		if (!TextUtils.isEmpty(cc)) {
			params.put("cc", cc);
		}
		return params;
	}

	@Override
	public <T, W> T get(String url, W t, Class<T> cls) throws EdgException {
		// The returned null is not a response: the parsed cls object reaches responseHandler,
		// which must be set before the call.
		BaseHttp.client().getObjectAsyc(url, initParams(t), cls, HucnHttpClient.Method.GET, responseHandler);
		return null;
	}

	@Override
	public <T, W> T getSync(String url, W t, Class<T> cls) throws EdgException {
		try {
			// Blocks until the client returns, and an EdgException from it passes to the caller
			// unchanged.
			return BaseHttp.client().getObject(url, initParams(t), cls, HucnHttpClient.Method.GET);
		} catch (EdgException e) {
			throw e;
		}
	}

	@Override
	public <T> T getArray(String url, List<NameValuePair> nameParams, Class<T> cls) throws EdgException {
		BaseHttp.client().getObjectAsyc(url, initParams(nameParams), cls, HucnHttpClient.Method.GET, responseHandler);
		return null;
	}

	@Override
	public <T, W> W post(String url, T t, Class<W> cls) throws EdgException {
		BaseHttp.client().getObjectAsyc(url, initParams(t), cls, HucnHttpClient.Method.POST, responseHandler);
		return null;
	}

	@Override
	public String postEncodedEntry(String url, Map<String, String> headerParams) throws EdgException {
		BaseHttp.client().getObjectAsyc(url, initParams(headerParams), String.class, HucnHttpClient.Method.POST, responseHandler);
		return null;
	}

	@Override
	public String postMultipartEntry(String url, Map<String, String> headerParams) throws EdgException {
		// Returns null without sending any request.
		return null;
	}

	@Override
	public <T> int postResponseCodeOnly(String url, T t) throws EdgException {
		BaseHttp.client().getObjectAsyc(url, initParams(t), String.class, HucnHttpClient.Method.POST, responseHandler);
		// Returns 0 whatever the server replies, and the real status only reaches the handler.
		return 0;
	}

	@Override
	public <T, W> W put(String url, T t, Class<W> cls) throws EdgException {
		return null;
	}

	@Override
	public <T> int putResponseCodeOnly(String url, T t) throws EdgException {
		return 0;
	}

	@Override
	public <T> int delete(String url, T t) throws EdgException {
		BaseHttp.client().getObjectAsyc(url, initParams(t), String.class, HucnHttpClient.Method.DELETE, responseHandler);
		return 0;
	}

	@Override
	public AsyncHttpResponseHandler getResponseHandler() {
		return responseHandler;
	}

}
