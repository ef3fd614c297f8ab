/*
 * Part of the platform server stand-in (see PlatformServer): SDK start-up, game notices, ads,
 * heartbeat and push.
 */
package platform;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.PlatformServer.Refused;
import platform.PlatformServer.Reply;

class SdkApi {

	static void register(final PlatformServer server) {
		server.route("POST /sdk/init", request -> {
			JSONObject app = server.apps.get(String.valueOf(request.params.get("appId")));
			if (app == null) {
				throw new Refused(403, "未知的应用");
			}
			String device = request.params.get("imei");
			server.sessionDevices.put(request.get("ss"), device != null ? device : request.get("mac"));
			JSONObject config = new JSONObject(app.toString());
			// The forum's host name: AppConfig.getBbsHost puts "http://" before it.
			config.put("bbsHost", server.getAddress().substring("http://".length()));
			config.put("popAdvList", new JSONArray(server.initAds.toString()));
			if (server.loginAdv != null) {
				config.put("loginAdv", server.loginAdv);
			}
			return Reply.json(config);
		});
		// What the game reports is kept in arrival order, e.g. "login 10001 server=1".
		for (final String notice : new String[] { "login", "role", "recharge", "exit" }) {
			server.route("POST /sdk/notify/" + notice, request -> {
				StringBuilder line = new StringBuilder(notice + " " + request.user().id);
				for (String key : new String[] { "serverId", "level", "nickName", "result", "message" }) {
					if (request.params.containsKey(key)) {
						line.append(' ').append(key).append('=').append(request.params.get(key));
					}
				}
				server.notices.add(line.toString());
				return Reply.text("ok");
			});
		}
		// The unread messages to this user.
		server.route("GET /heartbeat", request -> {
			long uid = request.user().id;
			int count = 0;
			for (PlatformServer.Message message : server.messages) {
				if (message.to == uid && !message.read) {
					count++;
				}
			}
			return Reply.json(PlatformServer.json("msgCount", count));
		});
		// The ad set for the type asked for; none is an empty answer.
		server.route("GET /sdk/popadv/byType", request -> {
			JSONObject ad = server.popAds.get(request.getInt("type"));
			return Reply.json(ad != null ? ad : new JSONObject());
		});
		server.route("GET /push", request -> {
			String appid = request.get("appid");
			if (!server.apps.containsKey(appid)) {
				throw new Refused(403, "未知的应用");
			}
			JSONObject push = server.pushes.get(appid);
			return Reply.json(push != null ? push : new JSONObject());
		});
		// The game centre's pages, e.g. /game/1001/news, and the forum's, /topic/{forumId}/{page}.
		server.route("GET /game/", request -> {
			String[] parts = request.tail.split("/", 2);
			PlatformServer.Account account = server.byCc(request.params.get("cc"));
			return Reply.html("<h1>游戏中心</h1><p>游戏" + parts[0] + "：" + (parts.length > 1 ? parts[1] : "")
					+ "</p><p>" + (account != null ? account.name : "游客") + "</p>");
		});
		server.route("GET /topic/", request -> {
			String[] parts = request.tail.split("/", 2);
			PlatformServer.Account account = server.byCc(request.params.get("cc"));
			return Reply.html("<h1>论坛 " + parts[0] + "</h1><p>第" + (parts.length > 1 ? parts[1] : "1") + "页</p><p>"
					+ (account != null ? account.name : "游客") + "</p>");
		});
		// Pictures for ads and avatars: a solid square whose colour comes from its name.
		server.route("GET /images/", request -> {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Color color = new Color(0x808080 | request.tail.hashCode() & 0x7f7f7f);
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					image.setRGB(x, y, color.getRGB());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			Reply reply = new Reply();
			reply.type = "image/png";
			reply.body = out.toByteArray();
			return reply;
		});
	}
}
