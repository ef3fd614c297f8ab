/*
 * Runs Runnables on a shared cached pool whose threads are created on demand, reused when idle,
 * and all named hucn-pool.
 */
package cn.selrilor.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared cached thread pool for background work (requests, downloads, heartbeat), so a long
 * job never holds up another.
 */
public class ThreadPoolUtils {

	private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "hucn-pool");
			// Daemon threads do not keep the JVM alive when the process exits.
			t.setDaemon(true);
			return t;
		}
	});

	private ThreadPoolUtils() {
	}

	public static void execute(Runnable r) {
		pool.execute(r);
	}
}
