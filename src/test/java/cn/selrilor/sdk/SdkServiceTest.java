/*
 * Drives SdkService.login against an in-process HTTP server on a loopback port, so a test can
 * check both what the request carries and how the reply reaches the response handler. The before
 * hook starts the server, points URLs.SERVER at it and sets the session id and cc on the
 * HttpManager singleton. The after hook stops the server and clears those values. The server's
 * handler records the decoded form fields and the request path in received, then answers with the
 * status and reply fields. Each test must set reply before calling login.
 */
package cn.selrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.selrilor.Loopers;
import cn.selrilor.common.model.AuthForm;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.net.HttpManager;
import cn.selrilor.common.net.core.AsyncHttpResponseHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every server call takes this path: SdkService, HttpManager, HucnHttpClient, JsonUtil, the reply model. */
@RunWith(RobolectricTestRunner.class)
public class SdkServiceTest {
	private HttpServer server;
	/**
	 * Decoded form fields keyed by name, plus the key "path" for the request path. The path is
	 * written last, so it overwrites a form field that is also named path.
	 */
	private final Map<String, String> received = new HashMap<String, String>();
	private int status = 200;
	private String reply;
	/**
	 * Set by onSuccess or onFailure. login waits until one of these two fields is non-null.
	 */
	private Object result;
	private String failure;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				// The limit of 2 keeps any '=' inside a value, so "a=b=c" gives key "a" and value
				// "b=c".
				String[] kv = pair.split("=", 2);
				received.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			received.put("path", exchange.getRequestURI().getPath());
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the character count. For the non-ASCII reply
			// in the second test, each of its four characters takes three bytes, so 12 is sent.
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		URLs.SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
		// These are the values the first test expects in the request as ss and cc.
		HttpManager.getInstance().setSessionId("16abcdef");
		HttpManager.getInstance().setCc("42token");
	}

	@After
	public void stopServer() {
		server.stop(0);
		// The singleton outlives the test, so without this reset its values would carry into later
		// tests in the same run.
		HttpManager.getInstance().setSessionId(null);
		HttpManager.getInstance().setCc(null);
	}

	private void login() throws Exception {
		SdkService service = new SdkService();
		service.setResponseHandler(new AsyncHttpResponseHandler() {
			@Override
			public <T> void onSuccess(T content) {
				result = content;
			}

			@Override
			public void onFailure(int statusCode, String content) {
				failure = statusCode + ":" + content;
			}
		});
		AuthForm form = new AuthForm();
		form.setName("player1");
		form.setPassword("secret");
		service.login(form);
		// login returns before the server answers. Waiting on this condition lets the reply be
		// handled until one of the callbacks has stored something.
		Loopers.idleUntil(() -> result != null || failure != null);
	}

	@Test
	public void requestCarriesFormAndSessionAndReplyIsParsed() throws Exception {
		reply = "{\"userId\":42,\"cc\":\"42token\",\"sign\":\"s1\",\"timestamp\":1700,"
				+ "\"userInfo\":{\"name\":\"player1\"}}";
		login();
		assertEquals("/user/login", received.get("path"));
		assertEquals("player1", received.get("name"));
		assertEquals("secret", received.get("password"));
		// The session id and cc reach the server as form fields beside name and password, even
		// though the form only set name and password.
		assertEquals("16abcdef", received.get("ss"));
		assertEquals("42token", received.get("cc"));
		LoginResponse response = (LoginResponse) result;
		assertEquals(42, response.getUserId());
		assertEquals("s1", response.getSign());
		assertEquals("player1", response.getUserInfo().getName());
	}

	@Test
	public void refusedRequestReachesOnFailureWithItsCode() throws Exception {
		// The reply body is plain text, not JSON, so only the failure path can accept it.
		status = 403;
		reply = "密码错误";
		login();
		// Passing failure as the message shows the actual text when the check fails. The code must
		// be 1015 although the server answered 403, so the number handed to onFailure is not the
		// HTTP status.
		assertTrue(failure, failure.startsWith("1015:") && failure.contains("密码错误"));
	}
}
