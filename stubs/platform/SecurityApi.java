/*
 * Part of the platform server stand-in (see PlatformServer): password recovery (security question,
 * bound mobile, this device), password change, SMS codes, security questions, mobile binding, the
 * ID code and the WeChat help page.
 */
package platform;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.PlatformServer.Account;
import platform.PlatformServer.Refused;
import platform.PlatformServer.Reply;
import platform.PlatformServer.Request;

class SecurityApi {

	static void register(final PlatformServer server) {
		final SecureRandom random = new SecureRandom();
		// The account and mobile each session has checked for a reset by mobile.
		final Map<String, Account> pendingResets = new HashMap<String, Account>();

		server.route("POST /user/verify", request -> {
			signedIn(server, request.get("name"), request.get("password"));
			return Reply.text("ok");
		});
		server.route("POST /password/reset_by_password", request -> {
			Account account = signedIn(server, request.get("name"), request.get("password"));
			account.password = request.get("newPassword");
			return Reply.json(server.loginReply(request, account));
		});
		server.route("POST /password/reset_by_imei", request -> {
			List<String> names = server.deviceAccounts.get(String.valueOf(server.sessionDevices.get(request.get("ss"))));
			Account account = server.accounts.get(request.get("name"));
			if (account == null || names == null || !names.contains(account.name)) {
				throw new Refused(403, "该帐号没有在本机登录过");
			}
			account.password = request.get("password");
			return Reply.json(server.loginReply(request, account));
		});

		// Security questions: set with the password, asked by name, answered to reset.
		server.route("POST /password/protection", request -> {
			Account account = signedIn(server, request.get("name"), request.get("password"));
			if (request.get("question1").equals(request.get("question2"))) {
				throw new Refused(400, "两个密保问题不能相同");
			}
			account.question1 = request.get("question1");
			account.answer1 = request.get("answer1");
			account.question2 = request.get("question2");
			account.answer2 = request.get("answer2");
			return Reply.text("ok");
		});
		server.route("GET /password/protection", request -> {
			Account account = server.accounts.get(request.get("name"));
			if (account == null || account.question1 == null) {
				throw new Refused(404, "该帐号没有设置密保");
			}
			return Reply.json(PlatformServer.json("question1", account.question1));
		});
		server.route("POST /password/protection_verify", request -> {
			answered(server, request);
			return Reply.text("ok");
		});
		server.route("POST /password/reset_by_protection", request -> {
			Account account = answered(server, request);
			account.password = request.get("password");
			return Reply.json(server.loginReply(request, account));
		});

		// SMS codes: one per mobile, kept until used (the player reads it from the text message).
		// vtype 1 binds a mobile no account has yet, vtype 2 resets by a mobile an account has.
		server.route("POST /vcode/sms", request -> {
			String mobile = request.get("mobile");
			if (!mobile.matches("1[0-9]{10}")) {
				throw new Refused(400, "手机号码格式不正确");
			}
			boolean bound = false;
			for (Account account : server.accounts.values()) {
				bound |= mobile.equals(account.mobile);
			}
			int vtype = request.getInt("vtype");
			if (vtype != 1 && vtype != 2) {
				throw new Refused(400, "参数错误vtype");
			} else if (vtype == 1 && bound) {
				throw new Refused(409, "该手机号码已绑定其他帐号");
			} else if (vtype == 2 && !bound) {
				throw new Refused(404, "该手机号码没有绑定帐号");
			}
			server.smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
			return Reply.text("ok");
		});
		server.route("POST /password/mobile_verify", request -> {
			Account account = server.accounts.get(request.get("name"));
			if (account == null || !request.get("mobile").equals(account.mobile)) {
				throw new Refused(403, "帐号与绑定的手机号码不符");
			}
			pendingResets.put(request.get("ss"), account);
			return Reply.text("ok");
		});
		server.route("GET /vcode/sms", request -> {
			Account account = pendingResets.get(request.get("ss"));
			if (account == null) {
				throw new Refused(403, "请先验证帐号与手机号码");
			}
			checkCode(server, account.mobile, request.get("verifyCode"));
			return Reply.text("ok");
		});
		server.route("POST /password/reset_by_mobile", request -> {
			Account account = server.accounts.get(request.get("name"));
			if (account == null || !request.get("mobile").equals(account.mobile)) {
				throw new Refused(403, "帐号与绑定的手机号码不符");
			}
			checkCode(server, account.mobile, request.get("verifyCode"));
			server.smsCodes.remove(account.mobile);
			pendingResets.remove(request.get("ss"));
			account.password = request.get("password");
			return Reply.json(server.loginReply(request, account));
		});
		server.route("POST /user/mobile", request -> {
			Account account = request.user();
			checkCode(server, request.get("mobile"), request.get("verifyCode"));
			server.smsCodes.remove(request.get("mobile"));
			account.mobile = request.get("mobile");
			return Reply.text("ok");
		});

		// The ID code of a user, "0" when the platform has none for it.
		server.route("GET /idcode/", request -> {
			Account account;
			try {
				account = server.byId(Long.parseLong(request.tail));
			} catch (NumberFormatException e) {
				account = null;
			}
			if (account == null) {
				throw new Refused(404, "没有这个用户");
			}
			return Reply.text(account.idCode == null ? "0" : account.idCode);
		});
		server.route("GET /weixin/return_url", request -> {
			if (!"weixin/about_password".equals(request.get("url"))) {
				throw new Refused(404, "没有这个页面：" + request.get("url"));
			}
			return Reply.html("<h3>通过微信找回密码</h3><p>关注官方微信公众号，在公众号内发送“找回密码”和您的帐号，"
					+ "按提示验证后即可设置新密码。</p>");
		});
	}

	/** The account whose name and password these are; refused otherwise. */
	private static Account signedIn(PlatformServer server, String name, String password) {
		Account account = server.accounts.get(name);
		if (account == null || !account.password.equals(password)) {
			throw new Refused(403, "账号或密码错误");
		}
		return account;
	}

	/** The account whose security question (question1) has the answer sent (answer1); refused otherwise. */
	private static Account answered(PlatformServer server, Request request) {
		Account account = server.accounts.get(request.get("name"));
		String question = request.get("question1");
		String answer = request.get("answer1");
		if (account == null || account.question1 == null
				|| !(question.equals(account.question1) && answer.equals(account.answer1)
						|| question.equals(account.question2) && answer.equals(account.answer2))) {
			throw new Refused(403, "密保答案错误");
		}
		return account;
	}

	private static void checkCode(PlatformServer server, String mobile, String code) {
		if (!code.equals(server.smsCodes.get(mobile))) {
			throw new Refused(403, "验证码错误");
		}
	}
}
