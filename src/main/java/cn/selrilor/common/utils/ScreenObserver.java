/*
 * Registers one BroadcastReceiver for screen on, screen off and user-present broadcasts on the
 * given Context, and forwards each to the current listener. requestScreenStateUpdate must run
 * before any callback can arrive. stopScreenStateUpdate must be called on the same Context before
 * that Context goes away.
 */
package cn.selrilor.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen goes on or off and when the user unlocks it, through a
 * receiver registered at run time.
 */
public class ScreenObserver {

	private Context context;
	private ScreenBroadcastReceiver receiver;
	private ScreenStateListener listener;

	public ScreenObserver(Context context) {
		this.context = context;
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		this.listener = listener;
		// A second call only swaps the listener; the receiver is never registered twice.
		if (receiver == null) {
			receiver = new ScreenBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			context.registerReceiver(receiver, filter);
		}
	}

	public void stopScreenStateUpdate() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			// Cleared so a later request registers again and a repeated stop does nothing.
			receiver = null;
		}
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, as with any receiver registered without a Handler.
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				listener.onUserPresent();
			}
		}
	}

	public interface ScreenStateListener {
		public void onScreenOn();

		public void onScreenOff();

		public void onUserPresent();
	}
}
