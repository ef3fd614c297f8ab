/*
 * Runs the login page's forgot-password menu against the Host's in-memory server: reset by
 * security question, by a code texted to the bound mobile, by choosing one of this device's
 * accounts, and the WeChat help page, plus opening a few pages directly by tag. Each test sets
 * account data on the server first, opens the menu through forgotPassword and steps the page
 * through its stages, checking stage labels, toasts and the password the server stores. A finished
 * reset returns to the login page with the new credentials filled in, which the tests check after
 * idling 1500 ms.
 */
package cn.selrilor.common.ui;

import static cn.selrilor.Pages.click;
import static cn.selrilor.Pages.field;
import static cn.selrilor.Pages.openLoginPage;
import static cn.selrilor.Pages.scrollDropListToItsEnd;
import static cn.selrilor.Pages.text;
import static cn.selrilor.Pages.texts;
import static cn.selrilor.Pages.toast;
import static cn.selrilor.Pages.typeKeys;
import static cn.selrilor.Pages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.User;
import cn.selrilor.common.utils.RP;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;
import cn.selrilor.sdk.URLs;
import cn.selrilor.ui.HucnActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer.Account;

/** A4, A6: the login page's forgot-password menu and the pages it opens, as a player runs them. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {
	private Host host;
	private ExampleGame game;
	/**
	 * The account the resets target; its question, answer and mobile are set before the menu is
	 * opened.
	 */
	private Account player;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		player = host.server.addAccount("player1", "secret1");
		game = openLoginPage(host);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Taps "forgot password" on the login page and the menu's button with this id. */
	private void forgotPassword(String menuId) throws Exception {
		click(host, "hucn_forget_pwd_tv");
		// The menu is a PopupWindow, so it is found through the application's shadow rather than
		// among the activity's views.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(RP.id(game, menuId)).performClick();
		host.idleFor(500);
	}

	@Test
	public void resetBySecurityQuestion() throws Exception {
		player.question1 = "我的偶像是谁？";
		player.answer1 = "blue";
		forgotPassword("hucn_pop_menu1");
		// hucn_setting_current_page shows the step number, 1 to 4, of the question flow.
		assertEquals("1", text(host, "hucn_setting_current_page"));
		field(host, "hucn_setting_account").setText("player1");
		click(host, "hucn_submit_btn");
		host.idleUntil(() -> view(host, "hucn_setting_answer").getVisibility() == View.VISIBLE);
		assertTrue(text(host, "hucn_question_tip").endsWith("我的偶像是谁？"));
		assertEquals("2", text(host, "hucn_setting_current_page"));

		field(host, "hucn_setting_answer").setText("9999");
		click(host, "hucn_submit_btn");
		toast(host, "密保答案错误");
		// A wrong answer gives a toast and keeps the flow on step 2.
		assertEquals("2", text(host, "hucn_setting_current_page"));

		field(host, "hucn_setting_answer").setText("");
		// The field is emptied and then typed into key by key, so the page receives key input
		// rather than only a set text.
		typeKeys(field(host, "hucn_setting_answer"), "blue");
		click(host, "hucn_submit_btn");
		host.idleUntil(() -> view(host, "hucn_setting_pass").getVisibility() == View.VISIBLE);
		assertEquals("3", text(host, "hucn_setting_current_page"));
		field(host, "hucn_setting_pass").setText("newpass1");
		click(host, "hucn_submit_btn");
		host.idleUntil(() -> "4".equals(text(host, "hucn_setting_current_page")));
		assertEquals("newpass1", player.password);
		// Step 4 returns to the login page after a delay, and 1500 ms covers it.
		host.idleFor(1500);
		assertTrue(host.top() instanceof HucnActivity);
		assertEquals("player1", field(host, "hucn_login_account_ev").getText().toString());
		assertEquals("newpass1", field(host, "hucn_login_password_ev").getText().toString());
	}

	@Test
	public void resetByBoundMobile() throws Exception {
		player.mobile = "13812345678";
		forgotPassword("hucn_pop_menu2");
		field(host, "hucn_reset_account_ev").setText("player1");
		field(host, "hucn_reset_mobile_ev").setText("13812345678");
		click(host, "hucn_reset_next_btn");
		host.idleUntil(() -> view(host, "hucn_reset_input_layout2").getVisibility() == View.VISIBLE);
		// The server keeps the code it texted, so the test can enter both a wrong and the right
		// one.
		String code = host.server.smsCodes.get("13812345678");
		TextView resend = (TextView) view(host, "hucn_reset_getcode_btn");
		host.idleFor(1000);
		// One second in, the resend button counts down and cannot be tapped.
		assertTrue(resend.getText().toString().endsWith("秒重新获取"));
		assertTrue(!resend.isClickable());

		// Any six digits other than the real code: choosing between two keeps it wrong even when
		// the code is 000000.
		field(host, "hucn_reset_yanzhengma_tv").setText(code.equals("000000") ? "111111" : "000000");
		click(host, "hucn_reset_sure_btn");
		toast(host, "验证码错误");
		assertEquals(View.VISIBLE, view(host, "hucn_reset_input_layout2").getVisibility());
		// After 60 seconds the countdown has ended and the button can be tapped again.
		host.idleFor(60000);
		assertEquals("获取验证码", resend.getText().toString());
		assertTrue(resend.isClickable());

		field(host, "hucn_reset_yanzhengma_tv").setText(code);
		click(host, "hucn_reset_sure_btn");
		host.idleUntil(() -> view(host, "hucn_reset_input_layout3").getVisibility() == View.VISIBLE);
		field(host, "hucn_reset_password_ev").setText("newpass2");
		click(host, "hucn_reset_submit_btn");
		host.idleUntil(() -> "4".equals(text(host, "hucn_setting_current_page")));
		assertEquals("newpass2", player.password);
		host.idleFor(1500);
		assertEquals("newpass2", field(host, "hucn_login_password_ev").getText().toString());
	}

	@Test
	public void resetByThisDevicesAccounts() throws Exception {
		// Device accounts are keyed by the device of the current session; the list is created if
		// the server has none yet.
		List<String> names = host.server.deviceAccounts.computeIfAbsent(
				host.server.sessionDevices.get(HucnDataCenter.getInstance().getSessionId()), k -> new ArrayList<String>());
		for (int i = 1; i <= 11; i++) {
			host.server.addAccount("p" + i, "old" + i);
			names.add("p" + i);
		}
		// The drop list shows these in reverse order: player1 first and preselected, p1 at
		// position 11.
		names.add("player1");
		forgotPassword("hucn_pop_menu4");
		host.idleUntil(() -> "player1".equals(text(host, "hucn_reset_account_ev")));

		ListView list = scrollDropListToItsEnd(host, "hucn_reset_account_drop_view");
		assertEquals("p1", ((User) list.getItemAtPosition(11)).getName());
		list.performItemClick(null, 11, 11);
		host.idle();
		assertEquals("p1", text(host, "hucn_reset_account_ev"));

		field(host, "hucn_reset_password_ev").setText("short");
		click(host, "hucn_reset_pwd_btn");
		assertEquals(game.getString(RP.string(game, "hucn_password_tip")), ShadowToast.getTextOfLatestToast());
		field(host, "hucn_reset_password_ev").setText("newpass3");
		click(host, "hucn_reset_pwd_btn");
		toast(host, game.getString(RP.string(game, "hucn_reset_pwd_success")));
		// Only p1, the account chosen from the list, gets the new password.
		assertEquals("newpass3", host.server.accounts.get("p1").password);
		host.idleFor(1500);
		assertEquals("p1", field(host, "hucn_login_account_ev").getText().toString());
		assertEquals("newpass3", field(host, "hucn_login_password_ev").getText().toString());
	}

	@Test
	public void weChatHelpPage() throws Exception {
		forgotPassword("hucn_pop_menu3");
		WebView web = (WebView) ((ViewGroup) host.top().findViewById(1234567)).getChildAt(0);
		assertEquals(URLs.SERVER + "/weixin/return_url?url=weixin/about_password", shadowOf(web).getLastLoadedUrl());
		assertEquals(game.getString(RP.string(game, "hucn_findpwd_by_wx")), text(host, "hucn_title_tv"));

		// Back on the login page, the menu closed with no choice opens nothing.
		host.top().onBackPressed();
		host.idle();
		Activity login = host.top();
		click(host, "hucn_forget_pwd_tv");
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Tapping the menu's background closes it with no choice, and no page opens.
		menu.getContentView().findViewById(RP.id(game, "hucn_pop_bg")).performClick();
		host.idleFor(500);
		assertEquals(login, host.top());
	}

	@Test
	public void pagesNoFlowOpensOpenByTheirTag() throws Exception {
		// A null bundle is enough for pages that read no arguments.
		PageManager.go2Activity(game, null, LogoFragment.TAG);
		host.idle();
		ViewGroup logo = (ViewGroup) ((ViewGroup) host.top().findViewById(1234567)).getChildAt(0);
		assertEquals(RP.drawable(game, "hucn_logo"), shadowOf(((ImageView) logo.getChildAt(0)).getDrawable()).getCreatedFromResId());

		PageManager.go2Activity(game, null, ResetPwdByWxFragment.TAG);
		host.idle();
		assertEquals(game.getString(RP.string(game, "hucn_findpwd_by_wx")), text(host, "hucn_title_tv"));
		assertTrue(texts(host.top().getWindow().getDecorView()).contains("1. 在微信中关注游戏官方公众号\n2. 在公众号中选择“找回密码”\n3. 按提示设置新密码"));
		assertTrue(texts(host.top().getWindow().getDecorView()).contains("1. 在微信中关注游戏官方公众号\n2. 在公众号中选择“找回密码”\n3. 按提示设置新密码"));
		// The bind link on the WeChat help page opens the binding page, whose title replaces the
		// help page's.
		click(host, "hucn_setting_binding_wx_tv");
		assertEquals(game.getString(RP.string(game, "hucn_binding_wx")), text(host, "hucn_title_tv"));
	}
}
