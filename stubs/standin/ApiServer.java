/**
 * Stand-in for the SDK's API server (which can't be had here), on 127.0.0.1: answers the SDK's
 * form-encoded POSTs with JSON computed from each request, keeping accounts and players in memory.
 * Also serves the GCM partner's createUser (reached through the JVM's HTTP proxy), the page
 * that the web payment opens and the toolbar's icons.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Each request's form body is decoded and logged as a Call before routing: /pay/ paths get an HTML
 * page wrapping a success JSON between ### marks, /icon/N.png gets a solid PNG, and the rest go to
 * answer, which maps /endpoint/gameCode.do to a JSON reply, with 404 when nothing matches and 500
 * on any exception. Register and the three logins give each account key one internal id from a
 * counter that order numbers share; qplayer records the server played, which the server list then
 * reports. answer is synchronized, guarding the maps.
 */
public class ApiServer {
	private static final String SECRET = "API_SECRET_PLACEHOLDER";
	public static final int ICON_SIZE = 48;
	private static final String[] ENDPOINTS = {"auth", "rgst", "fbauth", "gauth", "qplayer", "gsls", "logout",
			"ncr", "qgpkey", "mal", "gpcoe", "gppde", "ep", "cr", "v2/tb"};

	public static class Call {
		public final String path;
		public final Map<String, String> params;

		Call(String path, Map<String, String> params) {
			this.path = path;
			this.params = Collections.unmodifiableMap(params);
		}

		@Override
		public String toString() {
			return path + "?" + params;
		}
	}

	private final HttpServer server;
	private final int port;
	private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private final AtomicInteger counter = new AtomicInteger();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> internalIds = new HashMap<String, String>();
	private final Map<String, Set<String>> playedServers = new HashMap<String, Set<String>>();
	private final Map<String, String> lastServer = new HashMap<String, String>();
	private volatile boolean newVersion;
	private volatile String adUrl;
	private volatile String playerAdUrl = "";
	private volatile String uidKey = "uid";

	private ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.port = server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	/** The ad page that the player lookup answers with; "" for none. */
	public void setPlayerAdUrl(String playerAdUrl) {
		this.playerAdUrl = playerAdUrl;
	}

	/** The key under which the player lookup's login info holds the user ID. */
	public void setUidKey(String uidKey) {
		this.uidKey = uidKey;
	}

	public List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			calls.add(new Call(path, params));
			if (path.startsWith("/pay/")) {
				JSONObject paid = result(1, "儲值成功").put("orderNo", path.substring("/pay/".length()));
				send(ex, 200, "text/html", "<html><body>###" + paid + "###</body></html>");
				return;
			}
			if (path.matches("/icon/\\d+\\.png")) {
				send(ex, 200, "image/png", icon(Integer.parseInt(path.replaceAll("\\D", ""))));
				return;
			}
			JSONObject answer = answer(path, params);
			send(ex, answer == null ? 404 : 200, answer == null ? "text/plain" : "application/json",
					answer == null ? "not found" : answer.toString());
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
		if (path.equals("/vc.do") || path.equals("/m/gcmuser/v1/createUser")) {
			return path.equals("/vc.do") ? ok().put("hasNewVersion", newVersion) : ok();
		}
		String endpoint = null;
		for (String e : ENDPOINTS) {
			// The game code must be non-empty: with e = "cr", "/cr/.do" has length 7, not above 7,
			// so it is skipped while "/cr/x.do" matches; the last matching endpoint wins.
			if (path.startsWith("/" + e + "/") && path.endsWith(".do") && path.length() > e.length() + 5) {
				endpoint = e;
			}
		}
		if (endpoint == null) {
			return null;
		}
		// For "/ep/g1.do" this takes index 4 up to length 9 minus 3, giving "g1".
		String gameCode = path.substring(endpoint.length() + 2, path.length() - 3);
		String base = "http://127.0.0.1:" + port + "/";
		String internalId = p.get("internalId");
		switch (endpoint) {
		case "rgst":
			if (passwords.containsKey("acc:" + p.get("account"))) {
				return result(402, "帳號已存在");
			}
			passwords.put("acc:" + p.get("account"), p.get("password"));
			return session(idOf("acc:" + p.get("account")));
		case "auth":
			String raw = passwords.get("acc:" + p.get("account"));
			if (raw == null || !loginMatches(raw, p.get("password"), p.get("timestamp"))) {
				return result(301, "帳號或密碼錯誤");
			}
			return session(idOf("acc:" + p.get("account")));
		case "fbauth":
			return session(idOf("fb:" + p.get("fbUserId")));
		case "gauth":
			return session(idOf("g:" + p.get("email")));
		case "qplayer":
			if (internalId == null || !internalIds.containsValue(internalId)) {
				return result(202, "無法取得玩家資訊");
			}
			String serverId = p.get("serverId");
			lastServer.put(internalId, serverId);
			playedServers.computeIfAbsent(internalId, k -> new HashSet<String>()).add(serverId);
			JSONObject loginInfo = new JSONObject().put(uidKey, "U" + internalId).put("siteCode", "dornetor")
					.put("gameCode", gameCode).put("ck", random());
			return ok().put("playerId", "P" + internalId + "-" + serverId).put("token", random())
					.put("accessKey", random()).put("adUrl", playerAdUrl).put("loginInfo", loginInfo.toString());
		case "gsls":
			JSONObject answer = ok();
			JSONArray servers = new JSONArray();
			for (int i = 1; i <= 3; i++) {
				String code = String.valueOf(i);
				boolean played = playedServers.getOrDefault(internalId, Collections.<String>emptySet()).contains(code);
				JSONObject s = new JSONObject().put("code", code).put("code2", "s" + i).put("name", "伺服器" + i)
						.put("character", played ? "角色" + internalId : "");
				servers.put(s);
				if (code.equals(lastServer.get(internalId))) {
					answer.put("lastLoginServer", s);
				}
			}
			return answer.put("gameServers", servers);
		case "mal":
			return ok().put("message", p.containsKey("message") ? p.get("message") : "ok");
		case "qgpkey":
			return ok().put("googleAppId",
					Base64.getEncoder().encodeToString((gameCode + "-google-app").getBytes(StandardCharsets.UTF_8)));
		case "gpcoe":
			return ok().put("orderNo", "GP" + counter.incrementAndGet());
		case "ep":
			return ok().put("url", base + "pay/EP" + counter.incrementAndGet());
		case "cr":
			return ok().put("currency", "TWD").put("rate", "10");
		case "v2/tb":
			String[][] items = {{"活動", "1", ""}, {"訊息", "2", ""}, {"客服", "3", "123456789"}, {"VIP", "1", ""},
					{"公告", "2", ""}};
			JSONArray data = new JSONArray();
			for (int i = 0; i < items.length; i++) {
				data.put(new JSONObject().put("description", items[i][0]).put("icon", base + "icon/" + (i + 1) + ".png")
						.put("url", base + "event?key=#accessKey#").put("action", Integer.parseInt(items[i][1]))
						.put("appId", items[i][2]));
			}
			return ok().put("data", data).put("news", base + "news");
		default:
			return ok();
		}
	}

	private String idOf(String key) {
		String id = internalIds.get(key);
		if (id == null) {
			// The counter is shared with order numbers, so ids need not be consecutive: the first
			// id is 10001, and after one order the next is 10003.
			id = "1000" + counter.incrementAndGet();
			internalIds.put(key, id);
		}
		return id;
	}

	private JSONObject session(String internalId) throws JSONException {
		JSONObject answer = ok().put("internalId", internalId).put("sessionKey", random());
		return adUrl == null ? answer : answer.put("adUrl", adUrl);
	}

	/** The login sends md5(md5(password) + secret + timestamp). */
	private static boolean loginMatches(String raw, String sent, String timestamp) {
		return md5hex(md5hex(raw) + SECRET + timestamp).equals(sent);
	}

	private static JSONObject ok() throws JSONException {
		return result(1, "ok");
	}

	private static JSONObject result(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String md5hex(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (!pair.isEmpty()) {
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The colour of icon N: a hue that follows N, opaque. */
	public static int iconColor(int number) {
		return Color.HSBtoRGB(number / 6f, 0.8f, 0.9f);
	}

	/** A solid square PNG of the icon's colour. */
	private static byte[] icon(int number) throws IOException {
		BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[ICON_SIZE * ICON_SIZE];
		Arrays.fill(pixels, iconColor(number));
		image.setRGB(0, 0, ICON_SIZE, ICON_SIZE, pixels, 0, ICON_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
