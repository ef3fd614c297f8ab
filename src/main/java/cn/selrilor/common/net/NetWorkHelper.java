/*
 * Asks ConnectivityManager for the active network and reports whether that network is connected.
 */
package cn.selrilor.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetWorkHelper {

	/**
	 * True when there is an active network and it is connected. Needs ACCESS_NETWORK_STATE.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and counts as unavailable; a network that is still
		// connecting also gives false.
		return info != null && info.isConnected();
	}
}
