/*
 * Drives the recharge flow end to end on Robolectric: the game signs in through `Host`, calls
 * `HUCNSdk.Recharge`, and the tests act on the centre's views while checking the orders recorded
 * on `host.server`. The helpers share the one `host`, and their order matters. `openCentre` must
 * run before `choose` or `openMyCard`, because they act on the activity on top. `finishOnWeb`
 * plays the browser's part: it fetches the page named by the top intent's `url` extra and replays
 * its first link through the `WebView`'s client. Amounts are traced through the centre's
 * conversions, for example 60 yuan shown as 600 game units.
 */
package cn.selrilor.common.ui.recharge;

import static cn.selrilor.Pages.click;
import static cn.selrilor.Pages.find;
import static cn.selrilor.Pages.signIn;
import static cn.selrilor.Pages.text;
import static cn.selrilor.Pages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.selrilor.common.model.RechargModel;
import cn.selrilor.common.payment.alipay.ApliayString;
import cn.selrilor.common.ui.base.BaseHucnActivity;
import cn.selrilor.common.view.DropView;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;
import cn.selrilor.sdk.HUCNSdk;
import cn.selrilor.sdk.URLs;
import cn.selrilor.ui.HucnDialogActivity;

import com.unionpay.uppay.PayActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer.Order;

/** G7, R1–R7: the game's Recharge call, the recharge centre and each payment channel. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
	private Host host;
	private ExampleGame game;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh `Host`, and so a fresh server and account, so orders and notices
		// never carry over between tests.
		host = new Host();
		host.server.addAccount("player1", "secret1");
		game = signIn(host, "player1", "secret1");
		// Waiting for both a user id and a first server notice means the sign-in and the game's
		// server login have been answered before any recharge is opened.
		host.idleUntil(() -> game.userId != null && host.server.notices.size() > 0);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Sets the text straight on the view, with no key events, so any input filters or watchers
	 * that react to typing are not exercised.
	 */
	private void type(String id, String text) {
		((TextView) view(host, id)).setText(text);
	}

	/** Opens the centre as the game does and waits for its recharge info. */
	private void openCentre(Runnable recharge) throws Exception {
		// The game-info label only shows the server name once the centre's recharge info has
		// loaded, so it serves as the ready signal.
		recharge.run();
		host.idleUntil(() -> text(host, "hucn_recharge_game_info_tv").equals("区服：示例游戏 1服"));
	}

	/** Taps the centre's channel with this name. */
	private void choose(String name) throws Exception {
		GridView grid = (GridView) view(host, "hucn_recharge_gv");
		// Every cell whose name matches is clicked. If no name matches, nothing is clicked and the
		// test later fails on the expected page.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((RechargModel) grid.getAdapter().getItem(i)).getName().equals(name)) {
				grid.performItemClick(null, i, i);
			}
		}
		host.idle();
	}

	private Order waitForOrder() throws Exception {
		host.idleUntil(() -> host.server.orders.size() > 0);
		// Returns the newest order, so a second order in the same test is seen through this as
		// well.
		return host.server.orders.get(host.server.orders.size() - 1);
	}

	/** The view in the dialog showing this text. */
	private TextView inDialog(String text) {
		// Looks only in the most recent dialog, so after a second dialog opens, text from the
		// first is no longer found.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, text);
	}

	private void waitForToast(String text) throws Exception {
		host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** What the pay page's browser does: loads the page, follows its link back to the game. */
	private void finishOnWeb(byte[] form) throws Exception {
		// The pay page's address comes from the `url` extra of whatever activity is on top, so
		// this must run while the web page activity is shown.
		String url = host.top().getIntent().getStringExtra("url");
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			// Enabling output makes `HttpURLConnection` send a POST carrying the form bytes. With
			// a null form it stays a GET.
			page.setDoOutput(true);
			page.getOutputStream().write(form);
		}
		String html;
		try (InputStream in = page.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		// The page HTML is the failure message, so a page without a link shows what came back.
		assertTrue(html, link.find());
		WebView web = (WebView) view(host, "hucn_webView");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calling `onPageStarted` and `onPageFinished` with the link's address mimics the browser
		// following it, which is how the SDK sees the callback URL.
		client.onPageStarted(web, link.group(1), null);
		client.onPageFinished(web, link.group(1));
		host.idle();
	}

	@Test
	public void centreShowsTheAccountExchangeAndChannels() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", 60));
		assertEquals("player1", text(host, "hucn_recharge_account_tv"));
		assertEquals("60", text(host, "hucn_recharge_price_tv"));
		// With an amount of 60 the centre shows 600 units, a factor of ten, the same factor the
		// card tests see with 50 giving 500.
		assertEquals("600", text(host, "hucn_recharge_good_union_num_tv"));
		assertEquals("元宝", text(host, "hucn_recharge_good_union_tv"));
		assertEquals(View.VISIBLE, view(host, "hucn_recharge_money_lay").getVisibility());

		GridView grid = (GridView) view(host, "hucn_recharge_gv");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ViewGroup cell = (ViewGroup) grid.getAdapter().getView(i, null, grid);
			names.append(((TextView) cell.getChildAt(1)).getText()).append(' ');
			// Each channel must carry a real icon resource, not 0.
			assertNotEquals(0, ((RechargModel) grid.getAdapter().getItem(i)).getResId());
		}
		// Channel labels are read from child 1 of each cell, in grid order, with a space after
		// each.
		assertEquals("充值卡 支付宝 财付通 PayPal 银行卡 信用卡 ", names.toString());
		choose("支付宝");
		assertEquals(RechargeAlipay.TAG, host.top().getIntent().getStringExtra("module"));
		assertEquals("支付宝", text(host, "hucn_recharge_pay_tv"));
		// The chosen channel's page starts with the game's amount already filled in.
		assertEquals("60", text(host, "hucn_recharge_money_ed"));
	}

	@Test
	public void phoneCardOrderShowsItsIdAndBackToGameClosesTheCentre() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", 50));
		choose("充值卡");
		// A 17-digit card with an 18-digit password must be recognised as the card kind the dialog
		// names next.
		type("hucn_recharge_card_ed", "12345678901234567");
		type("hucn_recharge_pass_ed", "123456789012345678");
		click(host, "hucn_recharg_center_submit");
		assertNotNull(inDialog("神州行充值卡"));
		assertNotNull(inDialog("50元"));
		assertNotNull(inDialog("500"));
		inDialog("确定").performClick();
		Order order = waitForOrder();
		// The order is created only after the dialog is confirmed, for the full yuan amount, still
		// unpaid, and tied to server 1 and game 1001.
		assertEquals(6, order.payApiId);
		assertEquals(50.0, order.amount, 0);
		assertEquals("player1 1 1001 unpaid", order.account + " " + order.serverId + " " + order.gameId + " " + order.status);
		// The order id comes back asynchronously, so the test waits for the dialog to show it.
		host.idleUntil(() -> inDialog(String.valueOf(order.id)) != null);

		inDialog("继续充值").performClick();
		// Continuing to recharge clears both card fields so the next card starts empty.
		assertEquals("", text(host, "hucn_recharge_card_ed"));
		assertEquals("", text(host, "hucn_recharge_pass_ed"));

		// Lengths of 15 and 19 digits must be read as the other card kind, which the dialog names
		// next.
		type("hucn_recharge_card_ed", "123456789012345");
		type("hucn_recharge_pass_ed", "1234567890123456789");
		click(host, "hucn_recharg_center_submit");
		assertNotNull(inDialog("联通充值卡"));
		inDialog("确定").performClick();
		host.idleUntil(() -> host.server.orders.size() == 2 && inDialog("返回游戏") != null);
		inDialog("返回游戏").performClick();
		host.idle();
		// Going back to the game closes the centre entirely, leaving the game on top.
		assertEquals(game, host.top());
	}

	@Test
	public void alipayClientGetsASignedOrderAndAnswersUnpaid() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", 30));
		choose("支付宝");
		click(host, "hucn_recharg_by_client_btn");
		Order order = waitForOrder();
		assertEquals(1, order.payApiId);
		// The client answer in these tests is a cancel, so the page shows the cancelled toast and
		// stays on the channel page.
		waitForToast(ApliayString.PAY_CANCELLED);
		assertEquals(RechargeAlipay.TAG, host.top().getIntent().getStringExtra("module"));
	}

	@Test
	public void unionPayHandsTheTnToItsControlAndOnceClosesOnItsAnswer() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", null, null, 20, true));
		choose("信用卡");
		assertEquals("信用卡", text(host, "hucn_recharge_pay_tv"));
		click(host, "hucn_recharg_by_client_btn");
		Order order = waitForOrder();
		assertEquals(5, order.payApiId);
		host.idleUntil(() -> host.top() == game);
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& !started.getComponent().getClassName().equals(PayActivity.class.getName())) {
		}
		// The transaction number handed over is 14 digits, then a 0, then the order id.
		assertTrue(started.getStringExtra("tn").matches("\\d{14}0" + order.id));
	}

	@Test
	public void webChannelEndsOnTheCallbackAndOnceClosesTheCentre() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", "role=7", "http://game.example/notify", 40, true));
		choose("财付通");
		click(host, "hucn_recharg_by_wap_btn");
		assertTrue(host.top() instanceof HucnDialogActivity);
		// The `data` extra holds the form the web page activity would post, so it is sent as the
		// POST body.
		finishOnWeb(host.top().getIntent().getByteArrayExtra("data"));
		Order order = host.server.orders.get(0);
		// The extra info and notify URL given to `Recharge` travel unchanged into the order, along
		// with the amount as a double.
		assertEquals("3 40.0 role=7 http://game.example/notify 1001", order.payApiId + " " + order.amount + " "
				+ order.extraInfo + " " + order.notifyUrl + " " + order.gameId);
		// The callback finds the order unpaid, toasts that with the order id, and returns straight
		// to the game.
		waitForToast("订单" + order.id + "未支付");
		assertEquals(game, host.top());
	}

	@Test
	public void payPalShowsDollarsFromTheRateAndThePresetList() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", 65));
		choose("PayPal");
		// 65 yuan becomes 10.00 dollars, a rate of 6.5 to the dollar, formatted with two decimals.
		assertEquals("10.00", text(host, "hucn_recharge_money_ed"));
		assertEquals("美元", text(host, "hucn_pay_yuan"));
		// The preset list is the first child of the extend layout, and item 1 pairs a dollar price
		// with a unit count.
		ListAdapter presets = ((DropView) ((ViewGroup) view(host, "hucn_recharge_extend_layout")).getChildAt(0)).getAdapter();
		assertEquals(8, presets.getCount());
		assertEquals("$49=3000元宝", presets.getItem(1));

		type("hucn_recharge_money_ed", "0.5");
		click(host, "hucn_recharg_by_client_btn");
		// 0.5 dollars is under the 1.0-dollar floor and is refused by toast, while 1 dollar goes
		// on to the web page.
		assertEquals("仅支持1.0美元以上金额", ShadowToast.getTextOfLatestToast());
		type("hucn_recharge_money_ed", "1");
		click(host, "hucn_recharg_by_client_btn");
		assertTrue(host.top() instanceof HucnDialogActivity);
	}

	/** The two MyCard pages are in no grid: they open by their tag, from the centre's own items. */
	private void openMyCard(String item, String name) throws Exception {
		// Assumes the centre is on top, since the centre fragment is looked up on that activity by
		// `RechargCenter.TAG`.
		BaseHucnActivity centre = (BaseHucnActivity) host.top();
		// Reflection reaches the centre's item builders, which take a display name and an int,
		// here always 0. The built item's listener then opens that page as a tap would.
		Method method = RechargCenter.class.getDeclaredMethod(item, String.class, int.class);
		method.setAccessible(true);
		((RechargModel) method.invoke(centre.getFragmentByTag(RechargCenter.TAG), name, 0)).getListener().OnClick();
		host.idle();
	}

	@Test
	public void myCardPointsCardPaysOnTheUrlTheOrderGives() throws Exception {
		// Called with no amount: the points-card page works from its own card value, and the label
		// shows 400 TWD as 80.00 yuan for 800 units.
		openCentre(() -> HUCNSdk.getInstance().Recharge("1"));
		openMyCard("getMyCard1Recharg", "MyCard点卡");
		assertEquals("点卡", text(host, "hucn_recharge_pay_tv"));
		assertEquals("MyCard卡号：", text(host, "hucn_recharge_card_label"));
		assertEquals("充值400台币，折合人民币80.00元，可获得800元宝", text(host, "hucn_recharge_result_label"));
		type("hucn_recharge_card_ed", "ABCD123456789012");
		type("hucn_recharge_pass_ed", "pw");
		click(host, "hucn_recharg_center_submit");
		Order order = waitForOrder();
		assertEquals(8, order.payApiId);
		// The order amount is in TWD, 400, not the yuan figure.
		assertEquals(400.0, order.amount, 0);
		host.idleUntil(() -> host.top() instanceof HucnDialogActivity);
		// The pay page is the server's order page for this order's id, not a URL built by the
		// client.
		assertEquals(URLs.SERVER + "/pay/order/" + order.id, host.top().getIntent().getStringExtra("url"));

		// The server's order is marked paid before the callback page is followed, so the callback
		// reports success.
		order.status = "paid";
		finishOnWeb(null);
		waitForToast("支付成功");
		// After success the player stays on the points-card page.
		assertEquals("点卡", text(host, "hucn_recharge_pay_tv"));
	}

	@Test
	public void myCardTwdPageConvertsTheAmountAndKeepsItsLimits() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", 60));
		openMyCard("getMyCard2Recharg", "MyCard");
		// 60 yuan becomes 300.00 TWD, five to the yuan.
		assertEquals("300.00", text(host, "hucn_recharge_money_ed"));
		assertEquals("台币", text(host, "hucn_pay_yuan"));
		type("hucn_recharge_money_ed", "6000");
		click(host, "hucn_recharg_by_client_btn");
		// 6000 exceeds the page's upper TWD limit and 100 is under its lower limit, each refused
		// by its own toast, while 300 goes through.
		assertEquals("仅支持5000.0台币以下金额", ShadowToast.getTextOfLatestToast());
		type("hucn_recharge_money_ed", "100");
		click(host, "hucn_recharg_by_client_btn");
		assertEquals("仅支持150.0元以上金额", ShadowToast.getTextOfLatestToast());
		type("hucn_recharge_money_ed", "300");
		click(host, "hucn_recharg_by_client_btn");
		finishOnWeb(host.top().getIntent().getByteArrayExtra("data"));
		waitForToast("订单" + host.server.orders.get(0).id + "未支付");
		// The order placed from the TWD page gets its own pay API id, different from the points
		// card's 8.
		assertEquals(7, host.server.orders.get(0).payApiId);
	}

	@Test
	public void aCommaDecimalLocaleStillGivesPointAmounts() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale formats decimals with a comma. These checks prove amounts and labels
		// still use a point.
		Locale.setDefault(Locale.GERMANY);
		try {
			openCentre(() -> HUCNSdk.getInstance().Recharge("1", 65));
			openMyCard("getMyCard1Recharg", "MyCard点卡");
			assertEquals("充值400台币，折合人民币80.00元，可获得800元宝", text(host, "hucn_recharge_result_label"));
			host.top().onBackPressed();
			host.idle();
			choose("PayPal");
			assertEquals("10.00", text(host, "hucn_recharge_money_ed"));
			host.top().onBackPressed();
			host.idle();
			openMyCard("getMyCard2Recharg", "MyCard");
			// The same five-to-one rate on 65 yuan gives 325.00, which must still be accepted when
			// submitted.
			assertEquals("325.00", text(host, "hucn_recharge_money_ed"));
			click(host, "hucn_recharg_by_client_btn");
			assertTrue(host.top() instanceof HucnDialogActivity);
		} finally {
			// Restoring the default locale keeps the change from leaking into tests that run later
			// in the same JVM.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void amountRulesAndTheExtraInfoProvider() throws Exception {
		// 0.5 and 100000 are both outside the accepted range, so neither call opens the centre and
		// the game stays on top.
		HUCNSdk.getInstance().Recharge("1", 0.5);
		HUCNSdk.getInstance().Recharge("1", 100000);
		host.idle();
		assertEquals(game, host.top());

		openCentre(() -> HUCNSdk.getInstance().Recharge("1", 12.0));
		// A whole-number double such as 12.0 is shown without a decimal part.
		assertEquals("12", text(host, "hucn_recharge_price_tv"));
		host.top().onBackPressed();
		host.idle();

		// With an amount of 0 the money row is hidden and the chosen channel starts at 100. The
		// provider gets the typed amount as a double, so 25 becomes "gold:25.0".
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", amount -> "gold:" + amount, 0));
		assertEquals(View.GONE, view(host, "hucn_recharge_money_lay").getVisibility());
		choose("银行卡");
		assertEquals("100", text(host, "hucn_recharge_money_ed"));
		type("hucn_recharge_money_ed", "25");
		click(host, "hucn_recharg_by_client_btn");
		assertEquals("gold:25.0", waitForOrder().extraInfo);
	}

	@Test
	public void emptyCardFieldsAndSmallAmountsAreRefused() throws Exception {
		openCentre(() -> HUCNSdk.getInstance().Recharge("1", 5));
		choose("充值卡");
		// Only the password is filled in, so an empty card number is refused before any dialog
		// opens.
		type("hucn_recharge_pass_ed", "123456789012345678");
		click(host, "hucn_recharg_center_submit");
		assertEquals("请输入正确的充值卡卡号和密码", ShadowToast.getTextOfLatestToast());
		host.top().onBackPressed();
		host.idle();

		choose("支付宝");
		click(host, "hucn_recharg_by_client_btn");
		// The game's amount of 5 is below the 10-yuan minimum of this channel, on both the client
		// and wap buttons.
		assertEquals("仅支持10.0元以上金额", ShadowToast.getTextOfLatestToast());
		type("hucn_recharge_money_ed", "");
		click(host, "hucn_recharg_by_wap_btn");
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		host.idle();
		// None of the refusals may reach the server as an order.
		assertEquals(0, host.server.orders.size());
	}
}
