/*
 * Runs the account page and the pages it opens through a whole host: its platform server, the
 * example game and the float menu. setUp adds account player1 on the host's server. Tests change
 * that Account record before opening the page, to shape what the page shows, and read it
 * afterwards, to see what the page's requests changed. Time only moves when the test idles the
 * host, so every wait for a delay, a server answer or a page change is an explicit idle call.
 * Views are found by resource id name through the Pages helpers.
 */
package cn.selrilor.sdk.ui;

import static cn.selrilor.Pages.click;
import static cn.selrilor.Pages.field;
import static cn.selrilor.Pages.signIn;
import static cn.selrilor.Pages.text;
import static cn.selrilor.Pages.toast;
import static cn.selrilor.Pages.touch;
import static cn.selrilor.Pages.typeKeys;
import static cn.selrilor.Pages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilor.common.db.UserDBUtils;
import cn.selrilor.common.lan.HucnString;
import cn.selrilor.common.utils.HucnEncrypt;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.DropView;
import cn.selrilor.common.view.RoundedImageView;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;
import cn.selrilor.ui.HucnActivity;
import cn.selrilor.ui.HucnDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import platform.PlatformServer.Account;

/** A5: the account page from the float menu, and the pages it opens, as a signed-in player runs them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private Host host;
	private ExampleGame game;
	/**
	 * Server-side record of the signed-in player. Tests both seed it and assert against it.
	 */
	private Account player;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		player = host.server.addAccount("player1", "secret1");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Signs in from the game's login button and opens the account page from the float menu. */
	private void openAccountPage() throws Exception {
		game = signIn(host, "player1", "secret1");
		// The float menu shows 2 s after the server login is answered.
		host.idleUntil(() -> {
			// Each poll advances the clock by 100 ms, so the menu's 2 s delay passes after about
			// 20 polls.
			host.idleFor(100);
			return floatWindow("hucn_float_icon") != null;
		});
		// The player taps the float icon (the menu opens beside it), then its account button.
		View icon = floatWindow("hucn_float_icon");
		// Down and up land at the same point with no move between them, so the icon gets a tap
		// rather than a drag.
		touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
		touch(icon, MotionEvent.ACTION_UP, 5, 5);
		// The menu button lives in its own window, not in the activity, so it is found through
		// floatWindow rather than through host.
		floatWindow("hucn_right_menu_btn2").findViewById(RP.id(game, "hucn_right_menu_btn2")).performClick();
		host.idle();
	}

	/** The float menu's window that holds the view with this id, or null. */
	private View floatWindow(String id) {
		WindowManager wm = (WindowManager) game.getSystemService(Context.WINDOW_SERVICE);
		// The float windows are added to the window manager directly, outside any activity's view
		// tree, so the shadow's list of added views is searched instead.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (window.findViewById(RP.id(game, id)) != null) {
				return window;
			}
		}
		return null;
	}

	@Test
	public void accountPageAndChangePassword() throws Exception {
		player.mobile = "13812345678";
		// The photo URL points at the host's server, so the avatar download is answered locally.
		player.photoUrl = host.server.getAddress() + "/images/me.png";
		openAccountPage();
		assertEquals("player1", text(host, "hucn_account_tv"));
		assertEquals(String.valueOf(player.id), text(host, "hucn_account_id_tv"));
		// The middle four digits are masked: 13812345678 becomes 138****5678.
		assertEquals("138****5678", text(host, "hucn_account_mobile_tv"));
		// The label is hidden because no security questions are set yet. setSecurityQuestions
		// expects it visible once they are.
		assertEquals(View.GONE, view(host, "hucn_account_has_setsecret_tv").getVisibility());
		RoundedImageView avatar = (RoundedImageView) ((ViewGroup) view(host, "hucn_user_iv")).getChildAt(0);
		// The wait ends only when the avatar's drawable is no longer the default picture, that is,
		// once the downloaded photo has replaced it.
		host.idleUntil(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != RP.drawable(game, "hucn_default_avator"));

		click(host, "hucn_account_menu1");
		assertTrue(field(host, "hucn_updatepw_user_password").getTransformationMethod() instanceof PasswordTransformationMethod);
		field(host, "hucn_updatepw_user_password").setText("secret1");
		field(host, "hucn_updatepw_new_password1").setText("newpass1");
		// The two new passwords differ (newpass1 and newpass2), so the submit below must be
		// refused.
		field(host, "hucn_updatepw_new_password2").setText("newpass2");
		click(host, "hucn_updatepw_submit_btn");
		// The toast is read right after the click with no idling, so the mismatch is caught on the
		// page before any request is sent.
		assertEquals(game.getString(RP.string(game, "hucn_update_pwd_hint3")), ShadowToast.getTextOfLatestToast());
		field(host, "hucn_updatepw_new_password2").setText("newpass1");
		click(host, "hucn_updatepw_submit_btn");
		toast(host, game.getString(RP.string(game, "hucn_update_pwd_success")));
		// Success must show both on the server record and in the local user store. The stored
		// value, decoded with HucnEncrypt("sign"), ends with "_" followed by the new password.
		assertEquals("newpass1", player.password);
		String stored = new HucnEncrypt("sign").getDecodeString(UserDBUtils.geUserByName(game, "player1").getPassword());
		assertTrue(stored, stored.endsWith("_newpass1"));
		// After the success toast, the page returns to the account page within 1.5 s.
		host.idleFor(1500);
		assertEquals("player1", text(host, "hucn_account_tv"));
	}

	@Test
	public void bindMobile() throws Exception {
		openAccountPage();
		// The tip shows because the account has no mobile number bound.
		assertEquals(View.VISIBLE, view(host, "hucn_account_mobile_tip_tv").getVisibility());
		click(host, "hucn_account_menu2");
		assertTrue(field(host, "hucn_binding_user_password").getTransformationMethod() instanceof PasswordTransformationMethod);
		field(host, "hucn_binding_user_password").setText("secret1");
		click(host, "hucn_binding_submit_btn");
		// A correct password moves the page to its second layout, where the number and code are
		// entered.
		host.idleUntil(() -> view(host, "hucn_binding_setting_layout2").getVisibility() == View.VISIBLE);
		field(host, "hucn_binding_mobile_ly").setText("13987654321");
		click(host, "hucn_reset_getcode_btn");
		toast(host, "验证码已下发至您手机");
		TextView resend = (TextView) view(host, "hucn_reset_getcode_btn");
		// After a code is requested, the button stays locked until the timer runs out. It is
		// clickable again within 61 s.
		assertTrue(!resend.isClickable());
		host.idleFor(61000);
		assertTrue(resend.isClickable());
		// The server keeps the last code sent to each number in smsCodes.
		String code = host.server.smsCodes.get("13987654321");

		// Any value other than the real code counts as wrong: "000000", or "111111" when the real
		// code happens to be "000000".
		field(host, "hucn_binding_yanzhengma_ly").setText(code.equals("000000") ? "111111" : "000000");
		click(host, "hucn_binding_submit_btn");
		toast(host, "验证码错误");
		field(host, "hucn_binding_yanzhengma_ly").setText(code);
		click(host, "hucn_binding_submit_btn");
		// Success closes the binding page, and the wait ends when the account page's mobile field
		// exists again.
		host.idleUntil(() -> view(host, "hucn_account_mobile_tv") != null);
		assertEquals("13987654321", player.mobile);
		// The new number is masked the same way: 13987654321 becomes 139****4321.
		assertEquals("139****4321", text(host, "hucn_account_mobile_tv"));
		assertEquals(View.GONE, view(host, "hucn_account_mobile_tip_tv").getVisibility());
	}

	@Test
	public void setSecurityQuestions() throws Exception {
		openAccountPage();
		click(host, "hucn_account_menu3");
		assertTrue(field(host, "hucn_setting_secret_user_password").getTransformationMethod() instanceof PasswordTransformationMethod);
		field(host, "hucn_setting_secret_user_password").setText("wrong1");
		click(host, "hucn_setting_secret_submit_btn");
		// A wrong password gives the same toast as a wrong account or password, and the page stays
		// on its first step.
		toast(host, "账号或密码错误");
		field(host, "hucn_setting_secret_user_password").setText("secret1");
		click(host, "hucn_setting_secret_submit_btn");
		// The page counter text tells the steps apart. "2" means the password was accepted.
		host.idleUntil(() -> "2".equals(text(host, "hucn_setting_current_page")));

		// The drop button is the first child of its container.
		DropView drop = (DropView) ((ViewGroup) view(host, "hucn_setting_secret_questions_drop_btn1")).getChildAt(0);
		drop.performClick();
		host.idle();
		// The choices open in a popup window whose content is the list, so the application's
		// latest popup is used to reach the list.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Picking list position 1 must fill in Questions[2], as the next assertion requires.
		list.performItemClick(null, 1, 1);
		host.idle();
		assertEquals(HucnString.Questions[2], field(host, "hucn_setting_secret_user_question_tv1").getText().toString());
		typeKeys(field(host, "hucn_setting_secret_user_answer_tv1"), "blue");
		field(host, "hucn_setting_secret_user_answer_tv2").setText("22");
		// Setting question 2 to the same text as question 1 must be refused with tip3, which keeps
		// the page on step 2.
		field(host, "hucn_setting_secret_user_question_tv2").setText(HucnString.Questions[2]);
		click(host, "hucn_setting_secret_submit_btn");
		assertEquals(game.getString(RP.string(game, "hucn_setting_question_tip3")), ShadowToast.getTextOfLatestToast());
		field(host, "hucn_setting_secret_user_question_tv2").setText(HucnString.Questions[1]);
		click(host, "hucn_setting_secret_submit_btn");
		// With two different questions the page moves to step 3, a summary whose tv3 line ends
		// with the second question.
		assertEquals("3", text(host, "hucn_setting_current_page"));
		assertTrue(text(host, "hucn_setting_secret_tv3").endsWith(HucnString.Questions[1]));

		// This third submit sends the questions. Only afterwards do question1 and the answers
		// appear on the server record.
		click(host, "hucn_setting_secret_submit_btn");
		toast(host, game.getString(RP.string(game, "hucn_setting_question_tip5")));
		assertEquals(HucnString.Questions[2], player.question1);
		assertEquals("blue", player.answer1);
		assertEquals("22", player.answer2);
		host.idleFor(1500);
		// Back on the account page, the label now shows that questions are set.
		assertEquals(View.VISIBLE, view(host, "hucn_account_has_setsecret_tv").getVisibility());
	}

	@Test
	public void serviceNumberShowsTheIdCodeOrDials() throws Exception {
		// With an idCode on the account, the service number opens HucnDialogActivity, which shows
		// the code. With no idCode, the same tap opens the phone dialer.
		player.idCode = "A1B2C3";
		openAccountPage();
		click(host, "hucn_service_num_no_tv");
		assertTrue(host.top() instanceof HucnDialogActivity);
		host.idleUntil(() -> "A1B2C3".equals(text(host, "hucn_idcode_code_tv")));
		click(host, "hucn_idcode_close_btn");

		player.idCode = null;
		click(host, "hucn_service_num_no_tv");
		// host.systemPages collects the intents sent to system pages, so the dial request can be
		// inspected without a real dialer.
		host.idleUntil(() -> !host.systemPages.isEmpty());
		Intent dial = host.systemPages.get(0);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number dialed comes from the service number string resource, prefixed with "tel:".
		assertEquals("tel:" + game.getString(RP.string(game, "hucn_kefu_detail_mobile_no")), dial.getDataString());
		host.idle();
		// After the dial intent, the app's own HucnActivity is still the top page.
		assertTrue(host.top() instanceof HucnActivity);
	}
}
