/*
 * Stand-in for the SDK's platform server (sign-in, billing and messaging service), which is not
 * part of this SDK and is not rebuilt here. It is a small HTTP server on loopback with in-memory
 * state, answering every path the SDK calls in the JSON shapes its reply classes parse, computed
 * from each request. Billing answers unpaid: orders are created and never paid.
 * Run alone: mvn -q compile exec:java -Dexec.mainClass=platform.PlatformServer -Dexec.classpathScope=compile
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are routed by "METHOD path". Keys ending in "/" act as prefixes, and whatever follows
 * the prefix becomes tail. read fills params from the query string, a form body or a multipart
 * body, and handlers run one at a time under the server's lock. A Refused becomes a plain-text
 * reply with its own status; any other exception becomes a 500. start must run before getAddress,
 * because getAddress reads the bound port.
 */
public class PlatformServer {

	/** One request as the handlers see it: query, form or multipart fields, and the caller. */
	public static class Request {
		public final String method;
		public final String path;
		/** What follows a prefix route, e.g. "42" for GET /idcode/42. */
		public String tail = "";
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> headers = new HashMap<String, String>();
		final PlatformServer server;

		Request(PlatformServer server, String method, String path) {
			this.server = server;
			this.method = method;
			this.path = path;
		}

		public String get(String key) {
			String value = params.get(key);
			if (value == null || value.length() == 0) {
				throw new Refused(400, "缺少参数" + key);
			}
			return value;
		}

		public int getInt(String key) {
			try {
				// The value is parsed as a double and then cut, so "3.9" gives 3.
				return (int) Double.parseDouble(get(key));
			} catch (NumberFormatException e) {
				throw new Refused(400, "参数错误" + key);
			}
		}

		/** The user whose cc the request carries; refused when there is none or it is unknown. */
		public Account user() {
			// When cc is absent or unknown, falls back to the last user who signed in with the
			// request's ss.
			Account account = server.byCc(params.get("cc"));
			if (account == null) {
				account = server.sessionUsers.get(String.valueOf(params.get("ss")));
			}
			if (account == null) {
				throw new Refused(401, "登录已失效，请重新登录");
			}
			return account;
		}
	}

	/** A refusal: the status and the message the SDK shows. */
	public static class Refused extends RuntimeException {
		final int status;

		public Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** What a handler answers: a body, its type and status. */
	public static class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		/** Bytes a second the body goes out at; 0 sends it at once. */
		int rate;
		final Map<String, String> headers = new HashMap<String, String>();

		public static Reply json(JSONObject object) {
			return text(object.toString());
		}

		public static Reply text(String text) {
			Reply reply = new Reply();
			reply.body = text.getBytes(StandardCharsets.UTF_8);
			return reply;
		}

		public static Reply html(String html) {
			Reply reply = text("<html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>");
			reply.type = "text/html; charset=utf-8";
			return reply;
		}
	}

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	/** A player account kept by the platform. */
	public static class Account {
		public long id;
		public String name;
		public String password;
		public String nickName;
		public String photoUrl = "";
		public String mobile;
		public String question1, answer1, question2, answer2;
		/** The ID code /idcode/{uid} shows, or null when the platform has none. */
		public String idCode;
	}

	/** A message between two users; touid 1 is customer service. */
	public static class Message {
		public long id;
		public long from;
		public long to;
		public String content;
		public long time;
		public boolean read;
	}

	/** A recharge order; billing never pays it, so it stays "unpaid" unless a test sets it "paid". */
	public static class Order {
		public long id;
		public long payApiId;
		public double amount;
		public String account;
		public int serverId;
		public long gameId;
		public String extraInfo;
		public String notifyUrl;
		public String status = "unpaid";
	}

	/** A gift of a game: its cards in stock, and the card each user was given. */
	public static class Gift {
		public int id, gameId, serverId, type;
		public String name, descrip = "", use = "", iconUrl = "";
		public final List<String> cards = new ArrayList<String>();
		public final Map<Long, String> given = new HashMap<Long, String>();
	}

	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
	private HttpServer http;

	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** Device (imei, else mac) of each session id, from /sdk/init. */
	public final Map<String, String> sessionDevices = new ConcurrentHashMap<String, String>();
	/** Accounts used on each device, oldest first. */
	public final Map<String, List<String>> deviceAccounts = new ConcurrentHashMap<String, List<String>>();
	/** The last account that signed in with each session id (web pages carry ss only). */
	public final Map<String, Account> sessionUsers = new ConcurrentHashMap<String, Account>();
	/** What the game reported: "login", "role", "recharge", "exit" notices in arrival order. */
	public final List<String> notices = new ArrayList<String>();
	/** Every message sent, oldest first. */
	public final List<Message> messages = new ArrayList<Message>();
	/** The gifts /gamecard/list shows, with their card stock. */
	public final List<Gift> gifts = new ArrayList<Gift>();
	/** Files GET /files/{name} serves: uploads, and what a test puts there (e.g. an apk). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Bytes a second /files/ sends each reply at (a slow network); 0 for no limit. */
	public volatile int fileRate;
	/** The game configuration that /sdk/init sends for each appid. */
	public final Map<String, JSONObject> apps = new ConcurrentHashMap<String, JSONObject>();
	/** The pop ads /sdk/init hands out (a type-3 one is kept for after login). */
	public final List<JSONObject> initAds = new ArrayList<JSONObject>();
	/** The SMS code last sent to each mobile and not yet used (what the text message says). */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	/** The login page's ad banner, or null. */
	public JSONObject loginAdv;
	/** Every recharge order, oldest first. */
	public final List<Order> orders = new ArrayList<Order>();
	/** The recharge limits and rates GET /pay tells for each game id (RechargeInfo without the names). */
	public final Map<String, JSONObject> payInfos = new ConcurrentHashMap<String, JSONObject>();
	/** What /sdk/popadv/byType answers for each ad type (6 exit, 7 in game): {url, popAdv}. */
	public final Map<Integer, JSONObject> popAds = new ConcurrentHashMap<Integer, JSONObject>();
	/** The push /push hands out for each appid: {title, content, type, link}. */
	public final Map<String, JSONObject> pushes = new ConcurrentHashMap<String, JSONObject>();
	private long nextUserId = 10001;
	private long nextMessageId = 1;

	public PlatformServer() {
		apps.put("app1001", json("gameId", 1001, "forumId", 7, "appName", "示例游戏", "appCode", "demo",
				"orentation", 1, "payType", 0, "openPrePay", false, "qqGroup", "100200300",
				"serviceQQ", "800800800", "hideIcon", false, "pushFrequency", 60, "debug", false,
				"admin", false));
		payInfos.put("1001", json("minRmb", 10, "maxRmb", 99999, "minDollor", 1, "maxDollor", 15000,
				"rateDollor", 6.5, "minTwd", 150, "maxTwd", 5000, "rateTwd", 0.2, "feeTwd", 1,
				"setting", json("unit", "元宝", "rate", 10)));
		SdkApi.register(this);
		AccountApi.register(this);
		PayApi.register(this);
		SecurityApi.register(this);
		MessageApi.register(this);
		GiftApi.register(this);
		FileApi.register(this);
	}

	public void route(String methodAndPath, Handler handler) {
		routes.put(methodAndPath, handler);
	}

	public String start() throws IOException {
		// Port 0 lets the system pick a free port, which getAddress reads back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		http.start();
		return getAddress();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = read(exchange);
			Handler handler = routes.get(request.method + " " + request.path);
			if (handler == null) {
				for (Map.Entry<String, Handler> route : routes.entrySet()) {
					String key = route.getKey();
					if (key.endsWith("/") && (request.method + " " + request.path).startsWith(key)) {
						handler = route.getValue();
						// The key's length minus the method and the space gives where tail starts:
						// for key "GET /files/" and path /files/a.png, tail is a.png.
						request.tail = request.path.substring(key.length() - request.method.length() - 1);
					}
				}
			}
			if (handler == null) {
				throw new Refused(404, "没有这个接口：" + request.path);
			}
			synchronized (this) {
				reply = handler.handle(request);
			}
		} catch (Refused e) {
			reply = Reply.text(e.getMessage());
			reply.status = e.status;
			reply.type = "text/plain; charset=utf-8";
		} catch (Exception e) {
			reply = Reply.text("服务器错误：" + e);
			reply.status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		// A length of -1 tells HttpServer that the reply has no body.
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// With a rate, a twentieth of a second's worth every 50 ms.
			int step = reply.rate > 0 ? Math.max(1, reply.rate / 20) : Math.max(1, reply.body.length);
			// At a rate of 2000, steps are 100 bytes, so a 1000-byte body goes out in 10 writes
			// over about 450 ms.
			for (int off = 0; off < reply.body.length; off += step) {
				if (off > 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
				out.write(reply.body, off, Math.min(step, reply.body.length - off));
				out.flush();
			}
		}
	}

	private Request read(HttpExchange exchange) throws IOException {
		Request request = new Request(this, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
		for (String name : exchange.getRequestHeaders().keySet()) {
			request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
		}
		form(exchange.getRequestURI().getRawQuery(), request.params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(request.headers.get("content-type"));
		if (type.startsWith("multipart/form-data")) {
			// The boundary marker is "--" followed by whatever comes after boundary= in the
			// content type.
			multipart(body, "--" + type.substring(type.indexOf("boundary=") + 9), request);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8), request.params);
		}
		return request;
	}

	private static void form(String text, Map<String, String> into) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** Splits a multipart body: a part with a filename is a file, any other a field. */
	private static void multipart(byte[] body, String boundary, Request into) {
		// ISO-8859-1 maps each byte to one char, so file bytes come through the split unchanged;
		// fields are decoded as UTF-8 afterwards.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			// Drops the CRLF that comes before the next boundary; Math.max keeps a short part from
			// producing a negative length.
			String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
			String name = between(head, "name=\"", "\"");
			if (head.contains("filename=\"")) {
				into.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			} else if (name != null) {
				into.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String between(String text, String start, String end) {
		int from = text.indexOf(start);
		return from < 0 ? null : text.substring(from + start.length(), text.indexOf(end, from + start.length()));
	}

	// ---- accounts ----

	public Account addAccount(String name, String password) {
		Account account = new Account();
		account.id = nextUserId++;
		account.name = name;
		account.password = password;
		account.nickName = name;
		accounts.put(name, account);
		return account;
	}

	/** The login token: the user id followed by 12 characters derived from name and password. */
	public static String cc(Account account) {
		// The token is the id followed by the first 12 hex digits of the MD5 of name:password, so
		// changing the password changes the token.
		return account.id + md5(account.name + ":" + account.password).substring(0, 12);
	}

	public Account byCc(String cc) {
		if (cc != null) {
			for (Account account : accounts.values()) {
				if (cc.equals(cc(account))) {
					return account;
				}
			}
		}
		return null;
	}

	public Account byId(long id) {
		for (Account account : accounts.values()) {
			if (account.id == id) {
				return account;
			}
		}
		return null;
	}

	/** The reply of every sign-in: token, signature and the user (LoginResponse). */
	public JSONObject loginReply(Request request, Account account) {
		String ss = request.params.get("ss");
		if (ss != null) {
			sessionUsers.put(ss, account);
			String device = sessionDevices.get(ss);
			if (device != null) {
				List<String> names = deviceAccounts.computeIfAbsent(device, k -> new ArrayList<String>());
				// Removing the name first moves a returning account to the end, which keeps the
				// list oldest first and free of duplicates.
				names.remove(account.name);
				names.add(account.name);
			}
		}
		long timestamp = System.currentTimeMillis() / 1000;
		return json("userId", account.id, "cc", cc(account), "timestamp", timestamp,
				"sign", md5(account.id + "_" + timestamp + "_" + cc(account)), "valib", "",
				"userInfo", userJson(account));
	}

	public static JSONObject userJson(Account account) {
		return json("id", account.id, "userId", account.id, "name", account.name, "nickName", account.nickName,
				"photoUrl", account.photoUrl, "mobile", account.mobile == null ? "" : account.mobile,
				"hasPasswordProtection", account.question1 != null, "cc", cc(account));
	}

	/** Stores a message from one user to another and returns it. */
	public Message addMessage(long from, long to, String content) {
		Message message = new Message();
		message.id = nextMessageId++;
		message.from = from;
		message.to = to;
		message.content = content;
		message.time = System.currentTimeMillis();
		messages.add(message);
		return message;
	}

	/** Adds a gift of a game with the given cards in stock. */
	public Gift addGift(int gameId, String name, String... cards) {
		Gift gift = new Gift();
		// Id and type both follow the gift count, so the third gift added gets id 3 and type 3.
		gift.id = gifts.size() + 1;
		gift.type = gift.id;
		gift.gameId = gameId;
		gift.name = name;
		gift.cards.addAll(Arrays.asList(cards));
		gifts.add(gift);
		return gift;
	}

	// ---- helpers ----

	public static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		PlatformServer server = new PlatformServer();
		System.out.println("platform stand-in on " + server.start());
		Thread.currentThread().join();
	}
}
