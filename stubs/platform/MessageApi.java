/*
 * Part of the platform server stand-in (see PlatformServer): messages between users (conversations,
 * dialogs, unread ones, sending and deleting) and the upload of chat images.
 */
package platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.PlatformServer.Account;
import platform.PlatformServer.Message;
import platform.PlatformServer.Refused;
import platform.PlatformServer.Reply;
import platform.PlatformServer.Request;

/**
 * Builds every view from the server's one oldest-first message list. newestFirst reverses it for
 * one user, unread picks what one partner sent and nobody has read yet, and page cuts out a page
 * counted from 1. Viewing a dialog or the unread count sets read, so isView reports 1 from then
 * on.
 */
class MessageApi {

	static void register(final PlatformServer server) {
		// The newest message of each conversation, newest conversation first.
		server.route("GET /message", request -> {
			long me = request.user().id;
			Map<Long, Message> latest = new LinkedHashMap<Long, Message>();
			for (Message message : newestFirst(server, me, 0)) {
				// putIfAbsent keeps only each partner's first message, which is the newest one.
				// The LinkedHashMap then keeps the partners ordered by their latest message.
				latest.putIfAbsent(other(message, me), message);
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Message message : page(new ArrayList<Message>(latest.values()), request)) {
				JSONObject row = messageJson(server, message, me);
				row.put("isView", unread(server, me, other(message, me)).isEmpty() ? 1 : 0);
				rows.add(row);
			}
			return records(rows);
		});
		// One conversation, newest first; viewing it reads what the other side sent.
		server.route("GET /message/dialog", request -> {
			long me = request.user().id;
			long other = Long.parseLong(request.get("touid"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Message message : page(newestFirst(server, me, other), request)) {
				rows.add(messageJson(server, message, me));
			}
			for (Message message : unread(server, me, other)) {
				message.read = true;
			}
			return records(rows);
		});
		// What the other side sent that was not read yet, newest first; it is read from now on.
		server.route("GET /message/readCount", request -> {
			long me = request.user().id;
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Message message : unread(server, me, Long.parseLong(request.get("tuid")))) {
				// Inserting at 0 turns the oldest-first unread list into newest first.
				rows.add(0, messageJson(server, message, me));
				message.read = true;
			}
			return records(rows);
		});
		server.route("POST /message", request -> {
			long me = request.user().id;
			long to = Long.parseLong(request.get("takeUser"));
			// User 1 is accepted even though it has no account.
			if (to != 1 && server.byId(to) == null) {
				throw new Refused(404, "用户不存在");
			}
			Message message = server.addMessage(me, to, request.get("content"));
			return Reply.json(PlatformServer.json("message", messageJson(server, message, me)));
		});
		server.route("DELETE /message/one", request -> {
			server.messages.remove(own(server, request));
			return Reply.text("ok");
		});
		// The whole conversation the message belongs to.
		server.route("DELETE /message/dialog", request -> {
			Message message = own(server, request);
			for (Message each : new ArrayList<Message>(server.messages)) {
				if (each.from == message.from && each.to == message.to || each.from == message.to && each.to == message.from) {
					server.messages.remove(each);
				}
			}
			return Reply.text("ok");
		});
		// A chat image: kept among the files and served back from /files/.
		server.route("POST /uploadServlet", request -> {
			request.user();
			byte[] file = request.files.get("file");
			if (file == null) {
				throw new Refused(400, "缺少参数file");
			}
			// Names follow the file count: with two files kept, the next one is upload3.png.
			String name = "upload" + (server.files.size() + 1) + ".png";
			server.files.put(name, file);
			return Reply.json(PlatformServer.json("url", "/files/" + name, "fileName", name,
					"bytesRead", String.valueOf(file.length), "pContentLength", String.valueOf(file.length),
					"filePercent", "100"));
		});
	}

	/** The messages between me and other (with every user when other is 0), newest first. */
	private static List<Message> newestFirst(PlatformServer server, long me, long other) {
		List<Message> list = new ArrayList<Message>();
		for (Message message : server.messages) {
			if ((message.from == me || message.to == me) && (other == 0 || other(message, me) == other)) {
				list.add(0, message);
			}
		}
		return list;
	}

	/** What other sent me that I have not read, oldest first. */
	private static List<Message> unread(PlatformServer server, long me, long other) {
		List<Message> list = new ArrayList<Message>();
		for (Message message : server.messages) {
			if (message.to == me && message.from == other && !message.read) {
				list.add(message);
			}
		}
		return list;
	}

	private static long other(Message message, long me) {
		return message.from == me ? message.to : message.from;
	}

	/** The message with the request's id, which must be one of the caller's. */
	private static Message own(PlatformServer server, Request request) {
		long me = request.user().id;
		long id = Long.parseLong(request.get("id"));
		for (Message message : server.messages) {
			if (message.id == id && (message.from == me || message.to == me)) {
				return message;
			}
		}
		throw new Refused(404, "消息不存在");
	}

	/** Page {@code page} (from 1) of {@code pageSize} entries. */
	private static <T> List<T> page(List<T> all, Request request) {
		int size = request.getInt("pageSize");
		int from = Math.min(Math.max(0, (request.getInt("page") - 1) * size), all.size());
		return all.subList(from, Math.min(from + size, all.size()));
	}

	private static Reply records(List<JSONObject> rows) {
		return Reply.json(PlatformServer.json("pageBean", PlatformServer.json("recordList", new JSONArray(rows))));
	}

	private static JSONObject messageJson(PlatformServer server, Message message, long me) {
		return PlatformServer.json("id", message.id, "content", message.content, "time", message.time,
				"isView", message.to == me && !message.read ? 0 : 1,
				"sendUser", userJson(server, message.from), "takeUser", userJson(server, message.to));
	}

	/** What a message tells of a user; user 1 is customer service. */
	private static JSONObject userJson(PlatformServer server, long id) {
		Account account = server.byId(id);
		if (account == null) {
			return PlatformServer.json("id", id, "nickName", id == 1 ? "客服" : String.valueOf(id), "photoUrl", "");
		}
		return PlatformServer.json("id", account.id, "nickName", account.nickName, "photoUrl", account.photoUrl);
	}
}
