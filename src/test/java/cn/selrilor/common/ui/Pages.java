package cn.selrilor.common.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.utils.RP;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What the tests of the content pages share: the game started and signed in, views on a page. */
final class Pages {
	private Pages() {
	}

	static ExampleGame startGame(Host host) throws Exception {
		ExampleGame game = host.start(ExampleGame.class, new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		host.idleUntil(() -> HucnDataCenter.getInstance().getAppConfig() != null);
		return game;
	}

	/** Starts the game and signs the player in on the login page. */
	static ExampleGame signIn(Host host, String name, String password) throws Exception {
		ExampleGame game = startGame(host);
		game.onLoginClick();
		host.idle();
		((EditText) ((ViewGroup) view(host, "hucn_login_account_ev")).getChildAt(0)).setText(name);
		((EditText) ((ViewGroup) view(host, "hucn_login_password_ev")).getChildAt(0)).setText(password);
		view(host, "hucn_user_login_btn").performClick();
		host.idleUntil(() -> game.userId != null);
		return game;
	}

	static View view(Host host, String id) {
		return host.top().findViewById(RP.id(host.top(), id));
	}

	/** The first view of that type on the top page. */
	static <T extends View> T find(Host host, Class<T> type) {
		return find(host.top().getWindow().getDecorView(), type, null);
	}

	/** The first view of that type under root (showing that text when text is given). */
	static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of every label under root, in order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
