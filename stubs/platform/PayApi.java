/*
 * Part of the platform server stand-in (see PlatformServer): recharge info, recharge orders and the
 * web pay pages. Billing is not rebuilt: every order is kept unpaid, and its pages end on
 * /pay/callback with the order's status.
 */
package platform;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;

import platform.PlatformServer.Account;
import platform.PlatformServer.Order;
import platform.PlatformServer.Refused;
import platform.PlatformServer.Reply;
import platform.PlatformServer.Request;

/**
 * Handles recharge. GET /pay copies the game's pay info and adds the game and server names. POST
 * /pay/recharge checks the channel and the game, stores an unpaid order, and answers with either a
 * pay page or a message that depends on the channel. The order pages and the callback page only
 * read the status.
 */
class PayApi {

	/** Channel names by payApiId (cn.selrilor.common.model.domain.SDK_PayApi). */
	static final String[] CHANNELS = { "", "支付宝客户端", "支付宝网页", "财付通", "PayPal", "银联", "充值卡", "MyCard",
			"MyCard点卡" };
	static final int ALIPAY_APP = 1, CHINAPAY_APP = 5, YEEPAY = 6, MY_CARD1 = 8;

	/** The key pair the platform signs Alipay orders with, made on first use. */
	private static KeyPair alipayKeys;

	static void register(final PlatformServer server) {
		server.route("GET /pay", request -> {
			Account account = request.user();
			String gameId = request.get("gameId");
			JSONObject pay = server.payInfos.get(gameId);
			if (pay == null) {
				throw new Refused(404, "该游戏未开通充值");
			}
			JSONObject info = new JSONObject(pay.toString());
			info.put("gameName", gameName(server, gameId));
			info.put("serverName", serverName(server, account));
			return Reply.json(info);
		});
		// API calls (cc and ss) get what the channel's page expects; the WebView's form (ss only) a pay page.
		server.route("POST /pay/recharge", request -> {
			request.user();
			Order order = new Order();
			order.payApiId = request.getInt("payApiId");
			if (order.payApiId <= 0 || order.payApiId >= CHANNELS.length) {
				throw new Refused(400, "不支持的支付方式");
			}
			order.amount = Double.parseDouble(request.get("amount"));
			order.account = request.get("account");
			order.serverId = request.getInt("serverId");
			order.gameId = request.getInt("gameId");
			if (!server.payInfos.containsKey(String.valueOf(order.gameId))) {
				throw new Refused(404, "该游戏未开通充值");
			}
			if (order.payApiId == YEEPAY || order.payApiId == MY_CARD1) {
				request.get("cardNum");
				request.get("cardKey");
			}
			order.extraInfo = request.params.get("extraInfo");
			order.notifyUrl = request.params.get("notifyUrl");
			// Ids follow the order count: the first order is 100001 and the third is 100003.
			order.id = 100001 + server.orders.size();
			server.orders.add(order);
			if (request.params.get("cc") == null) {
				return payPage(server, order);
			}
			JSONObject result = PlatformServer.json("orderId", String.valueOf(order.id));
			if (order.payApiId == ALIPAY_APP) {
				result.put("message", alipayOrder(server, order));
			} else if (order.payApiId == CHINAPAY_APP) {
				// UnionPay's transaction number: 21 digits, the time and the order.
				result.put("message", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
						+ String.format("%07d", order.id));
			} else if (order.payApiId == MY_CARD1) {
				result.put("subject", "1");
				result.put("message", server.getAddress() + "/pay/order/" + order.id);
			} else if (order.payApiId == YEEPAY) {
				result.put("message", "充值卡已提交");
			} else {
				throw new Refused(400, CHANNELS[(int) order.payApiId] + "请在网页上支付");
			}
			return Reply.json(result);
		});
		// MyCard's page for an order (the URL an API order hands out); the WebView may GET or POST it.
		PlatformServer.Handler orderPage = request -> {
			for (Order order : server.orders) {
				if (String.valueOf(order.id).equals(request.tail)) {
					return payPage(server, order);
				}
			}
			throw new Refused(404, "没有这个订单");
		};
		server.route("GET /pay/order/", orderPage);
		server.route("POST /pay/order/", orderPage);
		server.route("GET /pay/callback", request -> Reply.html("true".equals(request.params.get("success"))
				? "支付成功" : String.valueOf(request.params.get("msg"))));
	}

	/** The channel's pay page: the order, and the way back to the game with its status. */
	static Reply payPage(PlatformServer server, Order order) throws Exception {
		boolean paid = "paid".equals(order.status);
		String back = server.getAddress() + "/pay/callback?orderId=" + order.id + "&success=" + paid
				+ (paid ? "" : "&msg=" + URLEncoder.encode("订单" + order.id + "未支付", "UTF-8"));
		return Reply.html("<h3>" + CHANNELS[(int) order.payApiId] + "</h3><p>订单号 " + order.id + "，金额 "
				+ order.amount + " ，账号 " + order.account + "</p><a href=\"" + back + "\">返回游戏</a>");
	}

	/** An order for Alipay's secure-pay client, signed SHA1withRSA with the platform's key. */
	static synchronized String alipayOrder(PlatformServer server, Order order) throws Exception {
		// The key pair is generated once and reused; synchronized keeps two first calls from
		// making different keys.
		if (alipayKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			alipayKeys = generator.generateKeyPair();
		}
		String content = "partner=\"2088000000000001\"&seller=\"pay@selrilor.example\"&out_trade_no=\"" + order.id
				+ "\"&subject=\"" + gameName(server, String.valueOf(order.gameId)) + "\"&body=\"" + order.account
				+ "\"&total_fee=\"" + order.amount + "\"";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(alipayKeys.getPrivate());
		signature.update(content.getBytes(StandardCharsets.UTF_8));
		String sign = Base64.getEncoder().encodeToString(signature.sign());
		return content + "&sign=\"" + URLEncoder.encode(sign, "UTF-8") + "\"&sign_type=\"RSA\"";
	}

	static String gameName(PlatformServer server, String gameId) {
		for (JSONObject app : server.apps.values()) {
			if (gameId.equals(String.valueOf(app.opt("gameId")))) {
				return app.optString("appName");
			}
		}
		return "";
	}

	/** The server the player last entered (from the game's login notices), e.g. "1服". */
	static String serverName(PlatformServer server, Account account) {
		String name = "";
		String prefix = "login " + account.id + " serverId=";
		for (String notice : server.notices) {
			if (notice.startsWith(prefix)) {
				// The last matching notice wins: a notice "login 7 serverId=3" gives "3服".
				name = notice.substring(prefix.length()).split(" ")[0] + "服";
			}
		}
		return name;
	}
}
