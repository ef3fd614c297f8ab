/*
 * Part of the platform server stand-in (see PlatformServer): sign-in, registration, this device's
 * accounts and the QQ / Sina web sign-in pages.
 */
package platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import platform.PlatformServer.Account;
import platform.PlatformServer.Refused;
import platform.PlatformServer.Reply;
import platform.PlatformServer.Request;

/**
 * Registers the sign-in and account routes. Every successful sign-in goes through loginReply,
 * which also ties the account to the request's session and device. Later ss-only pages and the
 * device account list rely on that link.
 */
class AccountApi {

	/** Names on one page of this device's account list. */
	static final int ACCOUNTS_PAGE = 10;

	static void register(final PlatformServer server) {
		server.route("POST /user/login", request -> {
			Account account = server.accounts.get(request.get("name"));
			if (account == null || !account.password.equals(request.get("password"))) {
				throw new Refused(403, "账号或密码错误");
			}
			return Reply.json(server.loginReply(request, account));
		});
		server.route("POST /user", request -> {
			String name = request.get("name");
			if (server.accounts.containsKey(name)) {
				throw new Refused(409, "该帐号已存在");
			}
			return Reply.json(server.loginReply(request, server.addAccount(name, request.get("password"))));
		});
		// A taken name is answered with a free one made from it; a free name with nothing.
		server.route("GET /user/exists/", request -> {
			if (!server.accounts.containsKey(request.tail)) {
				return Reply.text("{}");
			}
			int n = 1;
			// Takes the first free numeric suffix from 1: with name and name1 both taken, the
			// reply suggests name2.
			while (server.accounts.containsKey(request.tail + n)) {
				n++;
			}
			return Reply.json(PlatformServer.json("name", request.tail + n));
		});
		server.route("POST /user/cclogin/", request -> {
			Account account = server.byCc(request.get("cc"));
			if (account == null) {
				throw new Refused(403, "自动登录已失效，请重新登录");
			}
			return Reply.json(server.loginReply(request, account));
		});
		server.route("GET /password/accounts_of_imei", request -> {
			List<String> names = server.deviceAccounts.get(String.valueOf(server.sessionDevices.get(request.get("ss"))));
			List<String> newestFirst = new ArrayList<String>(names == null ? Collections.<String> emptyList() : names);
			Collections.reverse(newestFirst);
			// Pages count from 1, and a page past the end gives an empty list instead of an error.
			int from = Math.min((request.getInt("page") - 1) * ACCOUNTS_PAGE, newestFirst.size());
			return Reply.text(new JSONArray(newestFirst.subList(from,
					Math.min(from + ACCOUNTS_PAGE, newestFirst.size()))).toString());
		});
		// QQ (type 3) and Sina (type 4) sign-in: the platform's page stands in for the provider's.
		server.route("GET /openplatform/platform", request -> Reply.html(
				"<form method=\"post\" action=\"/openplatform/signin\">"
						+ "<input type=\"hidden\" name=\"type\" value=\"" + request.getInt("type") + "\">"
						+ "<input type=\"hidden\" name=\"ss\" value=\"" + request.get("ss") + "\">"
						+ (request.getInt("type") == 3 ? "QQ号" : "微博账号") + "<input name=\"account\">"
						+ "密码<input name=\"password\" type=\"password\"><input type=\"submit\" value=\"登录\"></form>"));
		server.route("POST /openplatform/signin", request -> {
			String name = (request.getInt("type") == 3 ? "qq" : "sina") + request.get("account");
			Account account = server.accounts.get(name);
			if (account == null) {
				account = server.addAccount(name, request.get("password"));
			} else if (!account.password.equals(request.get("password"))) {
				throw new Refused(403, "账号或密码错误");
			}
			server.loginReply(request, account);
			return redirect("/appResponse?ss=" + request.get("ss") + "&step=1");
		});
		// The result page is reached twice: first it forwards to itself, then it shows the sign-in.
		server.route("GET /appResponse", request -> {
			if ("1".equals(request.params.get("step"))) {
				return Reply.html("<script>location.replace('/appResponse?ss=" + request.get("ss")
						+ "&step=2');</script>");
			}
			Account account = server.sessionUsers.get(request.get("ss"));
			if (account == null) {
				throw new Refused(403, "授权失败");
			}
			return Reply.html(server.loginReply(request, account).toString());
		});
	}

	static Reply redirect(String location) {
		Reply reply = Reply.text("");
		reply.status = 302;
		reply.headers.put("Location", location);
		return reply;
	}
}
