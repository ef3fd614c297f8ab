/*
 * Creates one HucnHttpClient when the class loads and returns that instance from client(), so all
 * callers share its connection pool and timeouts.
 */
package cn.selrilor.common.net;

import cn.selrilor.common.net.core.HucnHttpClient;

/**
 * Holds the one HucnHttpClient that every request of the process goes through.
 */
public class BaseHttp {

	private static final HucnHttpClient CLIENT = new HucnHttpClient();

	public static HucnHttpClient client() {
		return CLIENT;
	}
}
