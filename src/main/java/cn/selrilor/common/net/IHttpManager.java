package cn.selrilor.common.net;

import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.net.core.AsyncHttpResponseHandler;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Callers must not rely on return values. HttpManager returns null or 0 from its asynchronous
 * methods and delivers results through the response handler.
 */
public interface IHttpManager {

	/**
	 * get
	 * 
	 * @param url
	 * @param t
	 * @param cls
	 * @return
	 * @throws EdgException
	 */
	<T, W> T get(String url, W t, Class<T> cls) throws EdgException;

	<T, W> T getSync(String url, W t, Class<T> cls) throws EdgException;

	/**
	 * @param url
	 * @param nameParams
	 * @param cls
	 * @return
	 * @throws EdgException
	 */
	<T> T getArray(String url, List<NameValuePair> nameParams, Class<T> cls) throws EdgException;

	/**
	 * post
	 * 
	 * @param url
	 * @param t
	 * @param cls
	 * @return
	 * @throws EdgException
	 */
	<T, W> W post(String url, T t, Class<W> cls) throws EdgException;

	/**
	 * post 类型[urlencoded]
	 * 
	 * @param url
	 * @param headerParams
	 * @return
	 * @throws EdgException
	 */
	String postEncodedEntry(String url, Map<String, String> headerParams) throws EdgException;

	/**
	 * post 类型[multipart]
	 * 
	 * @param url
	 * @param headerParams
	 * @return
	 * @throws EdgException
	 */
	String postMultipartEntry(String url, Map<String, String> headerParams) throws EdgException;

	/**
	 * post 只返回状态码
	 * 
	 * @param url
	 * @param t
	 * @return
	 * @throws EdgException
	 */
	<T> int postResponseCodeOnly(String url, T t) throws EdgException;

	/**
	 * put
	 * 
	 * @param url
	 * @param t
	 * @param cls
	 * @return
	 * @throws EdgException
	 */
	<T, W> W put(String url, T t, Class<W> cls) throws EdgException;

	/**
	 * put 只返回状态码
	 * 
	 * @param url
	 * @param t
	 * @return
	 * @throws EdgException
	 */
	<T> int putResponseCodeOnly(String url, T t) throws EdgException;

	/**
	 * delete 只返回状态码
	 * 
	 * @param url
	 * @param t
	 * @return
	 * @throws EdgException
	 */
	<T> int delete(String url, T t) throws EdgException;

	/**
	 * This is the handler that asynchronous calls report their results to.
	 */
	AsyncHttpResponseHandler getResponseHandler();

	/**
	 * The new handler applies to every later asynchronous call on this manager.
	 */
	void setResponseHandler(AsyncHttpResponseHandler responseHandler);
}
