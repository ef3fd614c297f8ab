/*
 * Pairs a status code with the body text. It is created only inside this package, by
 * getResponseFromWeb; only the body has a getter, and the body is null when the response had no
 * entity.
 */
package cn.selrilor.common.net.core;

/**
 * A finished HTTP exchange: the status code and the body decoded as UTF-8 text.
 */
public class HttpResponse {

	private final int statusCode;
	private final String body;

	HttpResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
