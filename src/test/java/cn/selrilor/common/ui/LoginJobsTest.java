/*
 * Exercises SDK init, the login page, silent sign-in, registration and QQ web sign-in end to end:
 * each test runs the example game in a Host against a test platform that already has
 * player1/secret1. Pages are reached and filled through the Pages helpers. Outcomes are read from
 * what the player would see (top activity, field texts, toasts, dialogs) and from the game's
 * callbacks (userId, cancelled). A restart keeps the SDK's stored data unless the test wipes the
 * table or preferences itself.
 */
package cn.selrilor.common.ui;

import static cn.selrilor.Pages.click;
import static cn.selrilor.Pages.field;
import static cn.selrilor.Pages.openLoginPage;
import static cn.selrilor.Pages.scrollDropListToItsEnd;
import static cn.selrilor.Pages.signIn;
import static cn.selrilor.Pages.startGame;
import static cn.selrilor.Pages.submitLogin;
import static cn.selrilor.Pages.toast;
import static cn.selrilor.Pages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilor.common.constans.HucnConfig;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.db.DatabaseHelper;
import cn.selrilor.common.model.AppConfig;
import cn.selrilor.common.model.User;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;
import cn.selrilor.common.view.DropView;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;
import cn.selrilor.sdk.URLs;
import cn.selrilor.ui.HucnActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import platform.PlatformServer;

/** G1, G2, A1, A2, A3: Init, the login page, registration and web sign-in, as a game runs them. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private Host host;
	private ExampleGame game;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.server.addAccount("player1", "secret1");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theConfigOfAnAppWithoutAdsPrintsItself() throws Exception {
		game = startGame(host);
		// With no ads configured, toString still starts with the class name; the call not throwing
		// is part of the check.
		assertTrue(HucnDataCenter.getInstance().getAppConfig().toString().startsWith(AppConfig.class.getName()));
	}

	@Test
	public void aMessageWithoutAViewShowsInTheOverlay() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With a null view the message has no anchor, yet it must still reach the screen as a
		// window of its own.
		ToastUtil.showMessage(app, "请稍候", null, 3000, null);
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		// The newest window added is the message's TextView.
		assertEquals("请稍候", ((TextView) shown.get(shown.size() - 1)).getText().toString());
	}

	@Test
	public void rememberedPlayerIsSignedInSilentlyOnTheNextStart() throws Exception {
		game = signIn(host, "player1", "secret1");
		assertEquals(game, host.top());

		host.restart();
		game = startGame(host);
		// Right after the restart a dialog is up and userId is still null, so the sign-in hasn't
		// happened yet.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(game.userId);
		// Time is moved on 3 seconds so the silent sign-in behind the dialog can go ahead.
		host.idleFor(3000);
		host.idleUntil(() -> game.userId != null);
		// The game receives player1's platform id as text.
		assertEquals(String.valueOf(host.server.accounts.get("player1").id), game.userId);
		assertEquals(game, host.top());
	}

	@Test
	public void cancellingTheAutoLoginDialogOpensTheLoginPage() throws Exception {
		game = signIn(host, "player1", "secret1");
		host.restart();
		game = startGame(host);
		ShadowDialog.getLatestDialog().cancel();
		host.idleFor(3000);
		assertTrue(host.top() instanceof HucnActivity);
		assertEquals("player1", field(host, "hucn_login_account_ev").getText().toString());
		assertEquals("secret1", field(host, "hucn_login_password_ev").getText().toString());
		// The stored password is filled in but stays masked.
		assertTrue(field(host, "hucn_login_password_ev").getTransformationMethod() instanceof PasswordTransformationMethod);
		assertNull(game.userId);
	}

	@Test
	public void aRememberedPlayerWithoutAStoredPasswordCanStillLogIn() throws Exception {
		game = signIn(host, "player1", "secret1");
		host.restart();
		// Blanking every stored password leaves a remembered name with no password.
		DatabaseHelper.getWritableDatabase(RuntimeEnvironment.getApplication()).execSQL("UPDATE userTable SET password=''");
		game = startGame(host);
		host.idleFor(3000);
		// Without a password no auto-login dialog stays up, and the login button still opens the
		// page.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		game.onLoginClick();
		host.idle();
		assertTrue(host.top() instanceof HucnActivity);
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
		game = openLoginPage(host);
		submitLogin(host, "", "");
		// Empty fields are refused before any request: the hint toast is checked straight after
		// the tap, without waiting.
		assertEquals(game.getString(RP.string(game, "hucn_account_hint")), ShadowToast.getTextOfLatestToast());
		submitLogin(host, "player1", "wrong");
		// A wrong password is refused by the platform, so that toast has to be awaited.
		toast(host, "账号或密码错误");
		assertTrue(host.top() instanceof HucnActivity);
		assertNull(game.userId);

		host.top().onBackPressed();
		host.idle();
		assertEquals(game, host.top());
	}

	@Test
	public void afterReinstallTheDropListOffersThisDevicesAccounts() throws Exception {
		host.server.addAccount("player2", "secret2");
		game = signIn(host, "player1", "secret1");
		// Clearing userId lets the next wait tell when player2's sign-in lands.
		game.userId = null;
		game.onLoginClick();
		host.idle();
		submitLogin(host, "player2", "secret2");
		host.idleUntil(() -> game.userId != null);

		// A new install on the same device: the SDK's local data is gone.
		host.restart();
		Context app = RuntimeEnvironment.getApplication();
		// Deleting userTable and clearing the preferences models a reinstall, so only the platform
		// still knows this device's accounts.
		DatabaseHelper.getWritableDatabase(app).delete("userTable", null, null);
		app.getSharedPreferences(HucnConfig.PREFERENCE_FILE_NAME, 0).edit().clear().commit();
		game = startGame(host);
		game.onLoginClick();
		// The name field gets player2, the account signed in last on this device.
		host.idleUntil(() -> field(host, "hucn_login_account_ev").getText().toString().equals("player2"));

		DropView drop = (DropView) ((ViewGroup) view(host, "hucn_login_account_drop_view")).getChildAt(0);
		drop.performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Row 1 is player1, so the list has the newest account first.
		list.performItemClick(null, 1, 1);
		assertEquals("player1", field(host, "hucn_login_account_ev").getText().toString());

		// Deleting row 0 (player2) leaves player1 as the only entry.
		drop.getAdapter().getView(0, null, list).findViewById(RP.id(app, "hucn_list_del_iv")).performClick();
		assertEquals(1, drop.getAdapter().getCount());
		assertEquals("player1", ((User) drop.getAdapter().getItem(0)).getName());
	}

	@Test
	public void theDropListOfThisDevicesAccountsLoadsItsNextPageAtTheEnd() throws Exception {
		game = startGame(host);
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			names.add("p" + i);
		}
		// Twelve accounts, p1 to p12, are registered for the device behind this session: more than
		// one page of 10.
		host.server.deviceAccounts.put(host.server.sessionDevices.get(HucnDataCenter.getInstance().getSessionId()), names);
		game.onLoginClick();
		// p12, last in the list, is offered first.
		host.idleUntil(() -> field(host, "hucn_login_account_ev").getText().toString().equals("p12"));

		ListView list = scrollDropListToItsEnd(host, "hucn_login_account_drop_view");
		// After the second page loads, p1 sits at position 11, the end.
		assertEquals("p1", ((User) list.getItemAtPosition(11)).getName());
	}

	@Test
	public void anAdWithNothingToOpenLeavesTheLoginPage() throws Exception {
		host.server.loginAdv = PlatformServer.json("image", "/images/ad.png");
		game = openLoginPage(host);
		View ad = view(host, "hucn_ad_iv");
		host.idleUntil(() -> ad.getVisibility() == View.VISIBLE);
		ad.performClick();
		host.idle();
		// An ad with only an image has no download or link, so clicking it keeps the login page on
		// top.
		assertTrue(host.top() instanceof HucnActivity);
	}

	@Test
	public void backOnTheLoginPageCancelsLogin() throws Exception {
		game = openLoginPage(host);
		click(host, "hucn_title_left_btn");
		// The title's left button reports a cancel to the game and returns to it.
		assertTrue(game.cancelled);
		assertEquals(game, host.top());
	}

	@Test
	public void registeringSignsTheNewPlayerIn() throws Exception {
		game = openLoginPage(host);
		click(host, "hucn_user_register_btn");
		String name = field(host, "hucn_reg_user_account_ev").getText().toString();
		// The suggested name is two lower-case letters then seven digits, such as ab1234567; the
		// second tap registers it unchanged.
		assertTrue(name, name.matches("[a-z]{2}[0-9]{7}"));
		click(host, "hucn_user_register_btn");
		host.idleUntil(() -> game.userId != null);
		assertEquals(String.valueOf(host.server.accounts.get(name).id), game.userId);
		assertEquals(game, host.top());
	}

	@Test
	public void aTakenNameGetsAFreeOneSuggestedAndIsRefused() throws Exception {
		game = openLoginPage(host);
		click(host, "hucn_user_register_btn");
		EditText account = field(host, "hucn_reg_user_account_ev");
		account.requestFocus();
		account.setText("player1");
		// Focus leaves the name field, after which the tip is awaited.
		field(host, "hucn_user_password_ev").requestFocus();
		TextView tip = (TextView) view(host, "hucn_reg_account_tip_tv");
		// The tip ends with a free name, player11, because player1 is taken.
		host.idleUntil(() -> tip.getText().toString().endsWith("player11"));
		tip.performClick();
		assertEquals("player11", account.getText().toString());

		account.setText("player1");
		// Submitting the taken name is refused by the platform.
		click(host, "hucn_user_register_btn");
		toast(host, "该帐号已存在");
		assertNull(game.userId);
	}

	@Test
	public void qqWebSignInReadsTheResultPage() throws Exception {
		game = openLoginPage(host);
		click(host, "hucn_qq_login_btn");
		// The page puts its web view into a container with id 1234567.
		WebView web = (WebView) ((ViewGroup) host.top().findViewById(1234567)).getChildAt(0);
		String ss = HucnDataCenter.getInstance().getSessionId();
		// The web page opens for type 3, with the session id as ss.
		assertEquals(URLs.SERVER + "/openplatform/platform?type=3&ss=" + ss, shadowOf(web).getLastLoadedUrl());

		// What the browser does: the player submits the page's form, which ends on the result page twice.
		showResultPage(web, post("/openplatform/signin", "type=3&ss=" + ss + "&account=12345&password=pw"));
		// The platform made account qq12345 for QQ account 12345, and its id reaches the game.
		host.idleUntil(() -> game.userId != null);
		assertEquals(String.valueOf(host.server.accounts.get("qq12345").id), game.userId);
		assertEquals(game, host.top());
	}

	@Test
	public void qqWebSignInThatThePlatformRefusesIsReportedOnTheLoginPage() throws Exception {
		game = openLoginPage(host);
		click(host, "hucn_qq_login_btn");
		WebView web = (WebView) ((ViewGroup) host.top().findViewById(1234567)).getChildAt(0);
		// The player never signed in on the page: the result page only says 授权失败.
		showResultPage(web, "授权失败");
		// The refusal is reported with hucn_oauth_fail, and the login page stays in front.
		toast(host, game.getString(RP.string(game, "hucn_oauth_fail")));
		assertTrue(host.top() instanceof HucnActivity);
		assertNull(game.userId);
	}

	/** The web page reaches the result page twice, and its script hands that page's body to the SDK. */
	private void showResultPage(WebView web, String body) throws Exception {
		for (String step : new String[] { "1", "2" }) {
			String url = URLs.SERVER + "/appResponse?ss=" + HucnDataCenter.getInstance().getSessionId() + "&step=" + step;
			// Both loads of the result page, step 1 and then step 2, are reported as started and
			// finished before the script hands over the body.
			shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
		}
		Object handler = shadowOf(web).getJavascriptInterface("handler");
		// show is looked up on the object registered as handler; setAccessible lets the call
		// through whatever its access level.
		java.lang.reflect.Method show = handler.getClass().getDeclaredMethod("show", String.class);
		show.setAccessible(true);
		show.invoke(handler, body);
	}

	/** Posts a form to the platform and follows its redirects, as the page's browser would. */
	private String post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(URLs.SERVER + path).openConnection();
		// Redirects aren't followed, so the step=1 Location header can be read.
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		String location = connection.getHeaderField("Location");
		// The redirect target is rewritten from step=1 to step=2, the second load, and that page's
		// body comes back as UTF-8.
		connection = (HttpURLConnection) new URL(URLs.SERVER + location.replace("step=1", "step=2")).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void withoutNetworkInitOffersTheNetworkSettings() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		game = host.start(ExampleGame.class, new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Init shows a dialog instead, and no AppConfig has been stored.
		assertNull(HucnDataCenter.getInstance().getAppConfig());
	}
}
