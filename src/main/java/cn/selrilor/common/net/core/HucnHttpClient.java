/*
 * Wraps one pooled Apache HttpClient with fixed timeouts and its own socket factories.
 * buildRequest first turns a Method and AjaxParams into a GET, DELETE or POST request.
 * getResponseFromWeb then executes it, reads the body as UTF-8 and maps failures through
 * ErrorHandler. Finally JsonUtil.read2Object builds the result class. getObject runs all of this
 * on the calling thread, while getObjectAsyc builds the request on the caller's thread and hands
 * it, with the handler, to an AsyncHttpRequest that ThreadPoolUtils runs.
 */
package cn.selrilor.common.net.core;

import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.exc.ErrorHandler;
import cn.selrilor.common.utils.JsonUtil;
import cn.selrilor.common.utils.ThreadPoolUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求客户端。All requests share one Apache HttpClient. Transport and HTTP failures become
 * EdgException through ErrorHandler.
 */
public class HucnHttpClient {

	/**
	 * In milliseconds: 15 s to open a TCP connection, and up to 30 s of silence on a read.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	public enum Method {
		GET, POST, DELETE
	}

	private final CloseableHttpClient httpClient;

	public HucnHttpClient() {
		// Both schemes go through the nested SocketFactory, so plain and TLS connections skip
		// httpclient's own factories.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", new SocketFactory(false))
						.register("https", new SocketFactory(true))
						.build());
		// The pool applies this to each new socket before connectSocket runs, so the TLS handshake
		// there is also limited to 30 s.
		connManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(SOCKET_TIMEOUT).build());
		// Defaults for every request: the connect timeout is what connectSocket receives, and the
		// socket timeout limits each read of the response.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.build();
		httpClient = HttpClientBuilder.create()
				.setConnectionManager(connManager)
				.setDefaultRequestConfig(config)
				.build();
	}

	/**
	 * Sends the request on a pool thread. The parsed result (or the failure) goes to handler.
	 */
	public <T> void getObjectAsyc(String url, AjaxParams params, Class<T> cls, Method method,
			AsyncHttpResponseHandler handler) {
		// The request is built on the caller's thread, so a malformed URL throws
		// IllegalArgumentException here instead of reaching the handler.
		HttpUriRequest request = buildRequest(url, params, method);
		ThreadPoolUtils.execute(new AsyncHttpRequest<T>(this, request, handler, cls));
	}

	/**
	 * Sends the request on the calling thread and returns the parsed result.
	 */
	public <T> T getObject(String url, AjaxParams params, Class<T> cls, Method method) throws EdgException {
		HttpResponse response = getResponseFromWeb(buildRequest(url, params, method));
		// Parsing comes after the status check, so a non-200 reply never reaches read2Object.
		return JsonUtil.read2Object(response.getBody(), cls);
	}

	/**
	 * Executes the request. Status 200 gives the body; any other status, a timeout or an IO
	 * failure throws the matching EdgException.
	 */
	public HttpResponse getResponseFromWeb(HttpUriRequest request) throws EdgException {
		// Declared outside the try so finally can close it; it is still null when execute itself
		// throws.
		CloseableHttpResponse response = null;
		try {
			response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// The body is read before the status check so ErrorHandler also gets the error text.
			String body = entity == null ? null : EntityUtils.toString(entity, Consts.UTF_8);
			// Only 200 counts as success; 201 or 204 also go to handleHttpResponseError.
			if (status != HttpStatus.SC_OK) {
				// ErrorHandler returns the exception and this line throws it.
				throw ErrorHandler.handleHttpResponseError(status, body);
			}
			return new HttpResponse(status, body);
		} catch (ConnectTimeoutException e) {
			throw ErrorHandler.responseTimeOut();
		} catch (SocketTimeoutException e) {
			throw ErrorHandler.responseTimeOut();
		} catch (NoHttpResponseException e) {
			throw ErrorHandler.noHttpResponse();
		} catch (IOException e) {
			throw ErrorHandler.hasIOException();
		} finally {
			// Releases the connection after the body has been fully read by EntityUtils.toString.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					// the body is already read
				}
			}
		}
	}

	/**
	 * GET and DELETE carry the parameters in the query string. POST sends them as a UTF-8 form,
	 * or as multipart when there is a file.
	 */
	private HttpUriRequest buildRequest(String url, AjaxParams params, Method method) {
		// Any method other than POST and DELETE becomes GET; a null method throws
		// NullPointerException at the switch.
		switch (method) {
			case POST:
				HttpPost post = new HttpPost(url);
				// A POST keeps the url as given and carries every text parameter in the body.
				post.setEntity(buildEntity(params));
				return post;
			case DELETE:
				return new HttpDelete(withQuery(url, params));
			default:
				return new HttpGet(withQuery(url, params));
		}
	}

	/**
	 * "/a" with a=1 gives "/a?a=1", "/a?x=0" gives "/a?x=0&a=1", and with no parameters the url is
	 * returned unchanged.
	 */
	private static String withQuery(String url, AjaxParams params) {
		String query = params.getParamString();
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	private static HttpEntity buildEntity(AjaxParams params) {
		// Without files the body is a UTF-8 url-encoded form; any file switches the whole body,
		// text included, to multipart.
		if (params.getFileParams().isEmpty()) {
			return new UrlEncodedFormEntity(params.getParamList(), Consts.UTF_8);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Text parts declare text/plain with UTF-8, so non-ASCII values keep their bytes.
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (NameValuePair pair : params.getParamList()) {
			builder.addTextBody(pair.getName(), pair.getValue(), text);
		}
		for (Map.Entry<String, File> entry : params.getFileParams().entrySet()) {
			// Each file goes in with the builder's default binary content type, under the file's
			// own name.
			builder.addBinaryBody(entry.getKey(), entry.getValue());
		}
		return builder.build();
	}

	/**
	 * Opens the client's sockets: plain for "http", TLS (platform default factory, host name
	 * checked against the certificate) for "https". httpclient's own socket factories are not used because android.jar has
	 * older copies of org.apache.http.conn.ConnectTimeoutException and org.apache.http.conn.ssl.*
	 * that take precedence: SSLConnectionSocketFactory then fails to load (NoSuchFieldError), and
	 * a connect timeout would end in NoSuchMethodError instead of ConnectTimeoutException.
	 */
	private static class SocketFactory implements ConnectionSocketFactory {

		/**
		 * Static, so both factory instances share one verifier.
		 */
		private static final HostnameVerifier VERIFIER = new DefaultHostnameVerifier();

		/**
		 * true only for the instance registered under "https"; it decides whether connectSocket
		 * wraps the socket in TLS.
		 */
		private final boolean tls;

		SocketFactory(boolean tls) {
			this.tls = tls;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// Returns an unconnected plain socket; connectSocket adds TLS only after the TCP
			// connect.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			// sock is normally the socket createSocket returned; a new one is made only when it is
			// null.
			Socket socket = sock != null ? sock : createSocket(context);
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			try {
				// connectTimeout is the configured 15 s; a value of 0 would make connect wait with
				// no limit.
				socket.connect(remoteAddress, connectTimeout);
			} catch (SocketTimeoutException e) {
				// The socket is closed before rethrowing so it does not stay open, and the
				// platform's SocketTimeoutException becomes the ConnectTimeoutException that
				// getResponseFromWeb catches first.
				socket.close();
				throw new ConnectTimeoutException("Connect to " + host + " timed out");
			}
			if (!tls) {
				return socket;
			}
			String hostName = host.getHostName();
			// The TLS socket is layered over the connected one; autoClose true means closing it
			// also closes the plain socket underneath.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					hostName, remoteAddress.getPort(), true);
			// The handshake is forced here so the session and certificate exist before the host
			// name check; a certificate chain the platform does not trust makes this call throw.
			ssl.startHandshake();
			// The default SSLSocketFactory checks the chain but not the host name, so this check
			// is what rejects a valid certificate issued for another host.
			if (!VERIFIER.verify(hostName, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + hostName);
			}
			return ssl;
		}
	}
}
