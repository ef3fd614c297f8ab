/*
 * Runs the SDK's in-game jobs through the example game: the float icon and menu, the heartbeat,
 * reports to the platform, web pages, ads, push notifications and the exit dialog. Everything is
 * checked through Robolectric's views of shared state. Overlay windows are read from the window
 * manager's shadow, alarms from the alarm manager's shadow filtered by their `module` extra, and
 * notifications from the notification manager's shadow. The server's `notices` list records what
 * the SDK reported, in arrival order. Most tests call `play()` first, and its first heartbeat
 * alarm is the signal the other helpers rely on.
 */
package cn.selrilor.sdk;

import static cn.selrilor.Pages.click;
import static cn.selrilor.Pages.signIn;
import static cn.selrilor.Pages.startGame;
import static cn.selrilor.Pages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.ui.GiftsFragment;
import cn.selrilor.common.ui.MessageDetailsFragment;
import cn.selrilor.common.ui.MessageListFragment;
import cn.selrilor.common.ui.WebFragment;
import cn.selrilor.common.utils.AlarmUtils;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.ExitDialog;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;
import cn.selrilor.sdk.ui.AccountFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import platform.PlatformServer;

/** G3-G6, G8, G9, I1-I5: what the SDK does once the player is in the game, as the example game runs it. */
@RunWith(RobolectricTestRunner.class)
public class InGameJobsTest {
	/**
	 * `HOURS_2` is 7,200,000 ms. It bounds the push alarm and sets the push timestamp back by that
	 * much.
	 */
	private static final long MINUTE = 60 * 1000, HOURS_2 = 2 * 60 * MINUTE;
	private Host host;
	private ExampleGame game;
	private String address;
	private long uid;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		address = host.server.getAddress();
		// The id the server gave the account. It appears in notices and in page extras.
		uid = host.server.addAccount("player1", "secret1").id;
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The game starts, the player signs in on the login page, and the game enters server 1. */
	private void play() throws Exception {
		game = signIn(host, "player1", "secret1");
		// A heartbeat alarm only exists after the server login was answered, so its presence marks
		// the player as in the game.
		host.idleUntil(() -> !alarms("heartbeat").isEmpty());
	}

	/** The game enters another server; returns once the SDK has the platform's answer (a heartbeat set anew). */
	private void enter(int serverId) throws Exception {
		// Reads the first heartbeat alarm, so it needs `play()` to have run. A changed trigger
		// time is taken as the new server's answer.
		long before = alarms("heartbeat").get(0).getTriggerAtMs();
		HUCNSdk.getInstance().ServerLogin(serverId);
		host.idleUntil(() -> alarms("heartbeat").get(0).getTriggerAtMs() != before);
	}

	private String cc() {
		// The session value appended as `cc=` to every page URL the SDK opens for a signed-in
		// player.
		return HucnDataCenter.getInstance().getLoginUser().getCc();
	}

	/** The shown view with this id in the SDK's overlay windows (float icon, menu, banner), or null. */
	private View window(String id) {
		return window(RP.id(game, id), false);
	}

	/** With root true, the window that holds the view, shown or not. */
	private View window(int id, boolean root) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Walks every view added through the window manager. With `root` false a view must be
		// shown; with it true the hidden window holding it is returned.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			View found = window.findViewById(id);
			if (found != null && (root || found.isShown())) {
				return root ? window : found;
			}
		}
		return null;
	}

	private void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0. Only the action and coordinates matter
		// to the icon.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private String module() {
		return host.top().getIntent().getStringExtra("module");
	}

	private void closePage() throws Exception {
		host.top().finish();
		// The short idle gives the SDK time to show the float icon again after its page closes.
		host.idleFor(100);
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms(String module) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Alarms are told apart only by the `module` string in the pending intent's saved
			// extras.
			if (module.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("module"))) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** Lets replies that should change nothing come back before the test looks. */
	private void settle() throws Exception {
		// Half a second of real time in ten steps lets server replies on other threads arrive, so
		// a check for nothing happening is not made too early.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			host.idle();
		}
	}

	@Test
	public void serverLoginShowsTheFloatMenuWhoseButtonsOpenTheirPages() throws Exception {
		host.server.apps.get("app1001").put("pushFrequency", 30);
		play();
		assertEquals("login " + uid + " serverId=1", host.server.notices.get(0));
		assertNull(window("hucn_float_icon"));
		// The heartbeat is set one minute ahead. The lower bound leaves room for the time the
		// sign-in took.
		long beat = alarms("heartbeat").get(0).getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(beat > 55000 && beat <= 60000);
		// The icon is not shown at once; after two seconds it is there.
		host.idleFor(2000);
		View icon = window("hucn_float_icon").getRootView();

		// Dragged to the right half, the icon snaps to the right edge and opens its menu to the left.
		touch(icon, MotionEvent.ACTION_DOWN, 10, 200);
		touch(icon, MotionEvent.ACTION_MOVE, 250, 220);
		touch(icon, MotionEvent.ACTION_UP, 250, 220);
		int width = game.getResources().getDisplayMetrics().widthPixels;
		// Integer division rounds the width down to even, so a width of 481 gives x = 480 and 480
		// gives 480.
		assertEquals(width / 2 * 2, ((WindowManager.LayoutParams) icon.getLayoutParams()).x);

		// Left alone it fades after 3 s and folds into an edge tab 3 s later; tapping the tab opens the menu.
		host.runTimersDueIn(3000);
		// After three idle seconds the icon goes back to its default background.
		assertEquals(RP.drawable(game, "hucn_icon_float_default"),
				shadowOf(window("hucn_float_icon").getBackground()).getCreatedFromResId());
		host.runTimersDueIn(3000);
		assertNull(window("hucn_float_icon"));
		View tab = window(1, true); // the tab's red dot has id 1
		// The tab sits on the same right edge the icon snapped to.
		assertEquals(width / 2 * 2, ((WindowManager.LayoutParams) tab.getLayoutParams()).x);
		((ViewGroup) tab).getChildAt(0).performClick();
		assertNotNull(window("hucn_float_icon"));
		assertNotNull(window("hucn_left_menu_btn1"));
		touch(icon, MotionEvent.ACTION_DOWN, 250, 220);
		touch(icon, MotionEvent.ACTION_UP, 250, 220);
		// A second tap on the icon while the menu is open closes the menu.
		assertNull(window("hucn_left_menu_btn1"));

		// Menu buttons 1 to 5 open these pages in this order.
		String[] pages = { GiftsFragment.TAG, AccountFragment.TAG, MessageDetailsFragment.TAG,
				MessageListFragment.TAG, WebFragment.TAG };
		for (int i = 0; i < pages.length; i++) {
			touch(icon, MotionEvent.ACTION_DOWN, 250, 220);
			touch(icon, MotionEvent.ACTION_UP, 250, 220);
			window("hucn_left_menu_btn" + (i + 1)).performClick();
			host.idle();
			assertEquals(pages[i], module());
			Intent page = host.top().getIntent();
			if (i == 0) {
				assertEquals(1001, page.getIntExtra("gameId", 0));
				assertEquals("礼包列表", page.getStringExtra("title"));
			} else if (i == 2) {
				assertEquals(1, page.getLongExtra("touid", 0));
				assertEquals(uid, page.getLongExtra("uid", 0));
			} else if (i == 3) {
				assertEquals(uid, page.getLongExtra("uid", 0));
			} else if (i == 4) {
				assertEquals(address + "/topic/7/1?cc=" + cc(), page.getStringExtra("url"));
				assertEquals("示例论坛", text(host, "hucn_title_tv"));
			}
			// The icon hides while an SDK page is open and comes back once it closes.
			assertNull(window("hucn_float_icon"));
			closePage();
			assertNotNull(window("hucn_float_icon"));
		}

		// G10: the screen going off hides the icon, unlocking shows it again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.idle();
		assertNull(window("hucn_float_icon"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		host.idleFor(100);
		assertNotNull(window("hucn_float_icon"));
	}

	@Test
	public void heartbeatCountsNewMessagesWithAToastAndARedDot() throws Exception {
		play();
		host.idleFor(2000);
		// A new message for the player is added before the heartbeat fires, so the heartbeat reply
		// counts one.
		host.server.addMessage(1, uid, "欢迎来到示例游戏");
		host.fireAlarmsDueIn(MINUTE);
		host.idleUntil(() -> window("hucn_toast_tip_tv") != null);
		TextView toast = (TextView) window("hucn_toast_tip_tv");
		assertEquals("你有1条新消息！", toast.getText().toString());
		int flag = RP.id(game, "hucn_float_left_flag_ic");
		View dot = window(flag, true).findViewById(flag);
		assertEquals(View.VISIBLE, dot.getVisibility());
		// After handling the reply, the heartbeat is set again as a single alarm.
		host.idleUntil(() -> alarms("heartbeat").size() == 1);

		toast.performClick();
		host.idle();
		assertEquals(MessageListFragment.TAG, module());
		assertEquals(uid, host.top().getIntent().getLongExtra("uid", 0));
		// The list page shows a loading dialog. The test waits for it to close before leaving, and
		// then the red dot is gone.
		host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		closePage();
		assertEquals(View.GONE, dot.getVisibility());
	}

	@Test
	public void heartbeatReadsAnAnswerLaidOutOnLines() throws Exception {
		// The heartbeat reply is JSON indented by 2 with a trailing newline, so the SDK must read
		// an answer spread over several lines.
		host.server.route("GET /heartbeat", request -> PlatformServer.Reply.text(PlatformServer.json("msgCount", 1).toString(2) + "\n"));
		play();
		host.idleFor(2000);
		host.fireAlarmsDueIn(MINUTE);
		host.idleUntil(() -> window("hucn_toast_tip_tv") != null);
		assertEquals("你有1条新消息！", ((TextView) window("hucn_toast_tip_tv")).getText().toString());
	}

	@Test
	public void roleHeldUntilServerLoginIsSentByTheFirstHeartbeatOnly() throws Exception {
		play();
		settle();
		// Role values set before the server login (level 1 and the nickname) are not sent at
		// login.
		assertEquals(1, host.server.notices.size());
		host.fireAlarmsDueIn(MINUTE);
		// The first heartbeat sends the two held role values, taking the notices from 1 to 3. The
		// second heartbeat sends nothing more.
		host.idleUntil(() -> host.server.notices.size() == 3);
		assertTrue(host.server.notices.contains("role " + uid + " serverId=1 level=1"));
		assertTrue(host.server.notices.contains("role " + uid + " serverId=1 nickName=勇者"));
		host.idleUntil(() -> alarms("heartbeat").size() == 1);
		host.fireAlarmsDueIn(MINUTE);
		host.idleUntil(() -> alarms("heartbeat").size() == 1);
		settle();
		assertEquals(3, host.server.notices.size());
	}

	@Test
	public void inTheServerRoleAndRechargeAreReportedAtOnce() throws Exception {
		play();
		// Once in a server, role and recharge reports go out at once. The level uses the current
		// server 1, and the nickname carries its own server id 2.
		HUCNSdk.getInstance().UpdateLevel(12);
		HUCNSdk.getInstance().UpdateNickName(2, "龙骑");
		HUCNSdk.getInstance().RechargeReceive(true, "已到账");
		host.idleUntil(() -> host.server.notices.size() == 4);
		assertTrue(host.server.notices.contains("role " + uid + " serverId=1 level=12"));
		assertTrue(host.server.notices.contains("role " + uid + " serverId=2 nickName=龙骑"));
		assertTrue(host.server.notices.contains("recharge " + uid + " result=true message=已到账"));
	}

	@Test
	public void openWebsiteShowsTheGamePageOfThePlayer() throws Exception {
		play();
		HUCNSdk.getInstance().OpenWebsite("news");
		host.idle();
		String url = host.top().getIntent().getStringExtra("url");
		assertEquals(address + "/game/1001/news?cc=" + cc(), url);
		// The page's `WebView` is the first child of the container with id 1234567.
		WebView web = (WebView) ((ViewGroup) host.top().findViewById(1234567)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals("游戏中心", text(host, "hucn_title_tv"));
		// Starting the page shows a loading dialog, and progress 100 closes it.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		host.idle();
		assertFalse(loading.isShowing());
		// Fetches the same URL directly to check that the server renders the game page for this
		// player.
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("游戏1001：news") && page.contains("player1"));
		}
		click(host, "hucn_title_left_btn");
		assertEquals(game, host.top());
	}

	@Test
	public void openWebsiteBeforeSignInShowsTheGamePageToAGuest() throws Exception {
		game = startGame(host);
		HUCNSdk.getInstance().OpenWebsite("news");
		host.idle();
		// Before sign-in there is no session, so `cc=` is left empty.
		assertEquals(address + "/game/1001/news?cc=", host.top().getIntent().getStringExtra("url"));
	}

	@Test
	public void inGameAdComesFiveMinutesAfterServerLoginAndOnlyOnce() throws Exception {
		// Stored under key 7, matching the ad's `type`.
		JSONObject ad = PlatformServer.json("id", 70, "type", 7, "title", "限时活动", "imageUrl", "/images/ad70.png",
				"advUrl", address + "/game/1001/event", "allowClose", true);
		host.server.popAds.put(7, PlatformServer.json("popAdv", ad));
		play();
		// The ad timer is due five minutes after the server login.
		host.runTimersDueIn(5 * MINUTE);
		host.idleUntil(() -> window("hucn_toast_iv") != null);
		window("hucn_toast_iv").performClick();
		host.idle();
		assertEquals(address + "/game/1001/event?cc=" + cc(), host.top().getIntent().getStringExtra("url"));
		closePage();
		assertNull(window("hucn_toast_iv"));

		// The player enters another server: the same ad again is not shown, a new one is.
		enter(2);
		host.runTimersDueIn(5 * MINUTE);
		settle();
		// Entering server 2 gets the same ad id 70, which is not shown a second time.
		assertNull(window("hucn_toast_iv"));
		// With id 71 and a new image, entering server 3 shows an ad again.
		ad.put("id", 71).put("imageUrl", "/images/ad71.png");
		enter(3);
		host.runTimersDueIn(5 * MINUTE);
		host.idleUntil(() -> window("hucn_toast_iv") != null);
	}

	@Test
	public void pushComesAsANotificationAtMostEveryTwoHoursAndOnce() throws Exception {
		host.server.pushes.put("app1001", PlatformServer.json("title", "新服开启", "content", "今晚八点新服开启",
				"type", 1, "link", address + "/game/1001/newserver"));
		// The game is only started, not signed in, and the push is still fetched and shown.
		game = host.start(ExampleGame.class, new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		host.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		Intent page = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(WebFragment.TAG, page.getStringExtra("module"));
		assertEquals(address + "/game/1001/newserver", page.getStringExtra("url"));
		host.idleUntil(() -> alarms("push").size() == 1);
		long next = alarms("push").get(0).getTriggerAtMs() - System.currentTimeMillis();
		// The next push alarm is set two hours ahead, within a minute of that.
		assertTrue(next > HOURS_2 - MINUTE && next <= HOURS_2);

		// A later web push opens its own page, and the first one still opens its own.
		host.server.pushes.put("app1001", PlatformServer.json("title", "周末活动", "content", "周末双倍",
				"type", 1, "link", address + "/game/1001/weekend"));
		twoHoursPass();
		// With the stored fetch time two hours old, a connectivity broadcast makes the SDK fetch
		// again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 2);
		Set<String> pages = new HashSet<String>();
		for (Notification each : shadowOf(nm).getAllNotifications()) {
			pages.add(shadowOf(each.contentIntent).getSavedIntent().getStringExtra("url"));
		}
		// Each notification keeps its own link, so the earlier one is not overwritten by the later
		// one.
		assertEquals(Set.of(address + "/game/1001/newserver", address + "/game/1001/weekend"), pages);

		// A new push (type 2: open the game) waits out the 2 hours; then the network coming back fetches it.
		nm.cancelAll();
		host.server.pushes.put("app1001", PlatformServer.json("title", "活动", "content", "双倍经验", "type", 2));
		ComponentName launcher = new ComponentName(game, ExampleGame.class);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher activity is registered so a type 2 push can resolve the game's launch
		// intent.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, main);
		Intent online = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		RuntimeEnvironment.getApplication().sendBroadcast(online);
		host.idle();
		// The last fetch was just now, so the connectivity broadcast fetches nothing.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		twoHoursPass();
		RuntimeEnvironment.getApplication().sendBroadcast(online);
		host.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Intent launch = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(launcher, launch.getComponent());

		// The alarm 2 hours later brings the same push, which is not shown again.
		nm.cancelAll();
		host.idleUntil(() -> alarms("push").size() == 1);
		twoHoursPass();
		// The alarm brings the same push again, and it is not shown twice.
		host.fireAlarmsDueIn(HOURS_2);
		host.idleUntil(() -> alarms("push").size() == 1);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void anAlarmSetAgainCarriesItsNewExtras() {
		for (String module : new String[] { "push", "news" }) {
			Bundle bundle = new Bundle();
			bundle.putString("module", module);
			// Both alarms use the same arguments apart from the module. Only one remains, and it
			// holds the later bundle's "news".
			AlarmUtils.startAlarm(RuntimeEnvironment.getApplication(), 5, MINUTE, bundle);
		}
		assertEquals(1, alarms("news").size());
	}

	/** The SDK's clock for push: its last fetch moves 2 hours back. */
	private void twoHoursPass() {
		// Writes the stored last-fetch time as two hours ago, so the SDK's next push check sees
		// the interval as passed.
		RuntimeEnvironment.getApplication().getSharedPreferences("HUCNCONFIG", Context.MODE_PRIVATE).edit()
				.putLong("PUSHTIMESTAMP", System.currentTimeMillis() - HOURS_2).commit();
	}

	@Test
	public void exitDialogShowsTheCachedExitAdAndItsLinks() throws Exception {
		host.server.popAds.put(6, PlatformServer.json("url", address + "/game/1001/activity", "popAdv",
				PlatformServer.json("id", 60, "type", 6, "imageUrl", "/images/exit.png", "advUrl", address + "/game/1001/exit")));
		play();
		String cached = ImageLoader.getInstance(game).getCacheFileName(game, "/images/exit.png", 0, 0);
		// The exit image has been cached once its file decodes to a bitmap.
		host.idleUntil(() -> BitmapFactory.decodeFile(cached) != null);
		game.onBackPressed();
		host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(RP.id(game, "hucn_exit_iv")).getVisibility());
		// With an ad cached, the image is shown and the plain layout is hidden.
		assertEquals(View.GONE, dialog.findViewById(RP.id(game, "hucn_exit_layout")).getVisibility());
		String[][] links = { { "hucn_exit_iv", "/game/1001/exit" }, { "hucn_join_activity_tv", "/game/1001/activity" },
				{ "hucn_enter_bbs_tv", "/topic/7/1" } };
		for (String[] link : links) {
			dialog.findViewById(RP.id(game, link[0])).performClick();
			host.idle();
			assertEquals(address + link[1] + "?cc=" + cc(), host.top().getIntent().getStringExtra("url"));
			closePage();
		}
		dialog.findViewById(RP.id(game, "hucn_exit_continue_btn")).performClick();
		assertFalse(dialog.isShowing());
		// Continuing closes the dialog without finishing the game.
		assertFalse(game.isFinishing());
		// The same dialog shown again with no ad shows the plain exit layout.
		ExitDialog again = new ExitDialog(game);
		// A new `ExitDialog` shown first with the cached ad and then with null must switch to the
		// plain layout.
		again.show(DataCenter.getInstance().getExitAd(), cc());
		ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_exit_continue_btn")).performClick();
		again.show(null, cc());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_exit_iv")).getVisibility());
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_exit_layout")).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_exit_continue_btn")).performClick();

		game.onBackPressed();
		host.idle();
		ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_exit_btn")).performClick();
		host.idle();
		assertTrue(game.isFinishing());
		// Exiting finishes the game and reports the exit.
		host.idleUntil(() -> host.server.notices.contains("exit " + uid));
	}

	@Test
	public void gameExitReportsTheHeldRoleAndTheExitThenEnds() throws Exception {
		play();
		host.idleFor(2000);
		final List<Integer> told = new ArrayList<Integer>();
		// The handler runs on the main looper and records each message's `what`. The first one
		// must be 0.
		HUCNSdk.getInstance().GameExit(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				told.add(msg.what);
			}
		});
		host.idle();
		assertEquals(0, (int) told.get(0));
		assertTrue(game.isFinishing());
		assertNull(window("hucn_float_icon"));
		List<String> reported = Arrays.asList("role " + uid + " serverId=1 level=1",
				"role " + uid + " serverId=1 nickName=勇者", "exit " + uid);
		// The data center is cleared to null, and the held role values are reported together with
		// the exit.
		host.idleUntil(() -> HucnDataCenter.getInstance() == null && host.server.notices.containsAll(reported));
	}

	@Test
	public void heartbeatRunsAgainWhenThePlayerComesBackAfterExit() throws Exception {
		play();
		game.onBackPressed();
		host.idle();
		ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_exit_btn")).performClick();
		host.idleUntil(() -> HucnDataCenter.getInstance() == null);

		// The same process starts the game again: the remembered player is signed in and enters.
		long back = System.currentTimeMillis() + MINUTE;
		game = host.start(ExampleGame.class, new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		host.idleUntil(() -> HucnDataCenter.getInstance() != null && HucnDataCenter.getInstance().getAppConfig() != null);
		host.idleFor(3000);
		host.idleUntil(() -> !alarms("heartbeat").isEmpty() && alarms("heartbeat").get(0).getTriggerAtMs() > back);
		// Two heartbeats in a row each set a new alarm, so the beat keeps running after the
		// restart.
		for (int beat = 0; beat < 2; beat++) {
			host.fireAlarmsDueIn(MINUTE);
			host.idleUntil(() -> alarms("heartbeat").size() == 1);
		}
	}
}
