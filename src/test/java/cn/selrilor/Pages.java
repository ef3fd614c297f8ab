/*
 * Helpers that drive the SDK's pages under Robolectric the way a player would: start the example
 * game and wait for the init reply, open the login page, fill fields, tap views by resource name
 * and wait on toasts. Every lookup goes through host.top() and RP.id, so it acts on whichever
 * activity is in front at the time of the call. Waiting goes through host.idle and host.idleUntil,
 * which let queued main-thread work and server replies run before the next step.
 */
package cn.selrilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.DropView;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the tests of the SDK's pages share: the game started and signed in, views on a page. */
public final class Pages {
	private Pages() {
	}

	/** Starts the example game and waits for the SDK's config. */
	public static ExampleGame startGame(Host host) throws Exception {
		ExampleGame game = host.start(ExampleGame.class, new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		// Later steps assume init has finished, so this waits until HucnDataCenter holds an
		// AppConfig.
		host.idleUntil(() -> HucnDataCenter.getInstance().getAppConfig() != null);
		return game;
	}

	/** Starts the game and opens its login page. */
	public static ExampleGame openLoginPage(Host host) throws Exception {
		ExampleGame game = startGame(host);
		game.onLoginClick();
		host.idle();
		return game;
	}

	/** Types the name and password into the login page and taps its sign-in button; does not wait for the answer. */
	public static void submitLogin(Host host, String name, String password) throws Exception {
		field(host, "hucn_login_account_ev").setText(name);
		field(host, "hucn_login_password_ev").setText(password);
		click(host, "hucn_user_login_btn");
	}

	/** Starts the game and signs the player in on the login page. */
	public static ExampleGame signIn(Host host, String name, String password) throws Exception {
		ExampleGame game = openLoginPage(host);
		submitLogin(host, name, password);
		// The game's userId stays null until the sign-in reply arrives, so it marks success.
		host.idleUntil(() -> game.userId != null);
		return game;
	}

	/** The view with this resource name on the top page. */
	public static View view(Host host, String id) {
		// RP.id resolves the resource name against the top activity, so the name must belong to
		// the page currently in front.
		return host.top().findViewById(RP.id(host.top(), id));
	}

	/** The text box the page put into the container with this id. */
	public static EditText field(Host host, String containerId) {
		// Child 0 of the container is cast to EditText; a container holding anything else there
		// throws ClassCastException.
		return (EditText) ((ViewGroup) view(host, containerId)).getChildAt(0);
	}

	public static String text(Host host, String id) {
		return ((TextView) view(host, id)).getText().toString();
	}

	/** Types the text into the field key by key, as the player's keyboard does. */
	public static void typeKeys(EditText field, String text) {
		field.requestFocus();
		// The virtual keyboard's key map turns each character into key down/up events, so key
		// listeners fire, which setText would not trigger.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			field.dispatchKeyEvent(key);
		}
	}

	/** Opens the drop list of accounts in that container, showing its first 10, then scrolls to its end and waits for the next page: 12 in all. */
	public static ListView scrollDropListToItsEnd(Host host, String containerId) throws Exception {
		DropView drop = (DropView) ((ViewGroup) view(host, containerId)).getChildAt(0);
		drop.performClick();
		host.idle();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The first page holds 10 accounts.
		assertEquals(10, list.getCount());
		// First visible 5 plus 5 visible equals the total of 10, so the last row counts as on
		// screen. The idle scroll state follows it, and the wait then expects the remaining 2
		// rows.
		drop.onScroll(list, 5, 5, 10);
		drop.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.idleUntil(() -> list.getCount() == 12);
		return list;
	}

	public static void click(Host host, String id) throws Exception {
		view(host, id).performClick();
		host.idle();
	}

	/** Waits for a toast that says this. */
	public static void toast(Host host, String text) throws Exception {
		// String.valueOf turns a missing toast (null) into "null", so contains never throws while
		// waiting.
		host.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
	}

	/** The first view of that type on the top page. */
	public static <T extends View> T find(Host host, Class<T> type) {
		return find(host.top().getWindow().getDecorView(), type, null);
	}

	/** The first view of that type under root (showing that text when text is given). */
	public static <T extends View> T find(View root, Class<T> type, String text) {
		// The text test casts to TextView, so text may only be given when type is a TextView kind.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		// Depth-first, children in index order; the first match wins and null means nothing under
		// root matched.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of every label under root, in order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		}
		// A parent's text is added before its children's, giving a pre-order walk.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now for every event; a drag is built by the caller
		// sending DOWN, MOVEs and UP in order.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
