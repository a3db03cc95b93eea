/*
 * Stand-in for the public-account server (the "padata" address of the appcheck answer), which can't be had:
 * the XML messages the public-account SDK posts there (header msgname), answered from the seed's public
 * accounts ("publicAccounts" in seed.json), keeping each user's follows, complaints and the messages each
 * account has sent; the media and article pages the messages link to; and the accounts' side of the chat:
 * through the platform account (Platform) each account pushes to its followers (a welcome on follow, the
 * reply to a menu command, a published message), and the office account ("sender:oa") sends the seed's
 * office messages and reminders; every user follows it.
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublicAccounts {

	/** The result header of an answer the SDK takes as done; others are numeric error codes. */
	static final String OK = "000000", NO_SUCH_ACCOUNT = "200404", BAD_REQUEST = "200400";
	/** A 1x1 PNG and a 1x1 GIF, served for the media. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

	private final BackendServer server;
	private final JSONObject seed;
	/** userid (the user's IM account) -> the pa_uuids followed, in order of following */
	private final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
	/** {userid, pa_uuid, reason} of each complaint */
	private final List<String[]> complaints = new CopyOnWriteArrayList<>();
	/** pa_uuid -> messages the account has sent to all followers (the seed's history, then what it published) */
	private final Map<String, List<JSONObject>> sent = new ConcurrentHashMap<>();

	PublicAccounts(BackendServer server, JSONObject seed) {
		this.server = server;
		this.seed = seed.getJSONObject("publicAccounts");
		for (JSONObject a : accounts()) {
			List<JSONObject> list = new CopyOnWriteArrayList<>();
			for (Object m : a.getJSONArray("history")) {
				list.add((JSONObject) m);
			}
			sent.put(a.getString("pa_uuid"), list);
		}
		server.getPlatform().addListener(this::heard);
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex, String path, Map<String, String> params) throws IOException {
		if (path.startsWith("/padata/media/")) {
			media(ex, path.substring("/padata/media/".length()));
			return;
		}
		if (path.startsWith("/padata/page/")) {
			page(ex, path.substring("/padata/page/".length()));
			return;
		}
		String msgname = ex.getRequestHeaders().getFirst("msgname");
		String userid = ex.getRequestHeaders().getFirst("userid");
		String body = params.getOrDefault("body", "");
		if (msgname == null || userid == null || userid.isEmpty()) {
			answer(ex, msgname, BAD_REQUEST, "");
			return;
		}
		switch (msgname) {
		case "getpubliclist":
			answer(ex, msgname, OK, list(find(Platform.text(body, "keyword"), Platform.text(body, "corporation_id"), userid),
					body));
			break;
		case "queryusersub":
			List<JSONObject> followed = new ArrayList<>();
			followed.add(seed.getJSONObject("office")); // every user follows the office account, which sends to all
			for (String uuid : followsOf(userid)) {
				JSONObject a = account(uuid);
				if (a != null && visibleTo(a, Platform.text(body, "corporation_id"))) {
					followed.add(a);
				}
			}
			answer(ex, msgname, OK, list(followed, body));
			break;
		case "getpublicdetail":
			detail(ex, msgname, userid, account(Platform.text(body, "pa_uuid")));
			break;
		case "addsubscribe":
		case "cancelsubscribe":
			subscribe(ex, msgname, userid, body);
			break;
		case "getpublicmenu":
			menu(ex, msgname, account(Platform.text(body, "pa_uuid")));
			break;
		case "getpremessage":
			history(ex, msgname, body);
			break;
		case "complainpublic":
			JSONObject a = account(Platform.text(body, "pa_uuid"));
			String reason = Platform.text(body, "reason");
			if (a == null) {
				answer(ex, msgname, NO_SUCH_ACCOUNT, "");
			} else if (reason == null || reason.trim().isEmpty()) {
				answer(ex, msgname, BAD_REQUEST, "");
			} else {
				complaints.add(new String[] {userid, a.getString("pa_uuid"), reason});
				answer(ex, msgname, OK, "<body>" + entry(a) + "</body>");
			}
			break;
		default:
			answer(ex, msgname, BAD_REQUEST, "");
		}
	}

	private void detail(HttpExchange ex, String msgname, String userid, JSONObject a) throws IOException {
		if (a == null) {
			answer(ex, msgname, NO_SUCH_ACCOUNT, "");
			return;
		}
		StringBuilder x = new StringBuilder("<body>");
		x.append(el("pa_uuid", a.getString("pa_uuid"))).append(el("name", a.getString("name")))
				.append(el("logo", url(a.getString("logo")))).append(el("sip_uri", sipUri(a)))
				.append(el("subscribestatus", followsOf(userid).contains(a.getString("pa_uuid")) ? "1" : "0"))
				.append(el("type", a.getString("type"))).append(el("menutype", a.getString("menutype")))
				.append(el("menutimestamp", a.getString("menutimestamp")))
				.append(el("recommendlevel", a.getString("recommendlevel"))).append(el("company", a.getString("company")))
				.append(el("intro", a.getString("intro"))).append(el("qrcode", url(a.getString("logo"))))
				.append(el("updatetime", a.getString("updatetime")));
		answer(ex, msgname, OK, x.append("</body>").toString());
	}

	private void subscribe(HttpExchange ex, String msgname, String userid, String body) throws IOException {
		List<JSONObject> named = new ArrayList<>();
		Matcher m = Pattern.compile("<pa_uuid>(.*?)</pa_uuid>").matcher(body);
		while (m.find()) {
			JSONObject a = account(Platform.unescape(m.group(1)));
			if (a == null) {
				answer(ex, msgname, NO_SUCH_ACCOUNT, "");
				return;
			}
			named.add(a);
		}
		if (named.isEmpty()) {
			answer(ex, msgname, BAD_REQUEST, "");
			return;
		}
		Set<String> mine = follows.computeIfAbsent(userid, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
		StringBuilder x = new StringBuilder("<body>");
		List<JSONObject> welcomed = new ArrayList<>();
		for (JSONObject a : named) {
			boolean changed = msgname.equals("addsubscribe") ? mine.add(a.getString("pa_uuid")) : mine.remove(a.getString("pa_uuid"));
			if (changed && msgname.equals("addsubscribe") && a.containsKey("welcome")) {
				welcomed.add(a);
			}
			x.append(entry(a));
		}
		answer(ex, msgname, OK, x.append("</body>").toString());
		for (JSONObject a : welcomed) { // the account greets its new follower, a moment later
			CompletableFuture.runAsync(() -> {
				try {
					push(a, a.getJSONObject("welcome"), Collections.singletonList(userid), false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}, CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
		}
	}

	private void menu(HttpExchange ex, String msgname, JSONObject a) throws IOException {
		if (a == null) {
			answer(ex, msgname, NO_SUCH_ACCOUNT, "");
			return;
		}
		StringBuilder x = new StringBuilder("<body>").append(el("menutimestamp", a.getString("menutimestamp"))).append("<menulist>");
		for (Object o : a.getJSONArray("menu")) {
			menuItem(x, (JSONObject) o);
		}
		answer(ex, msgname, OK, x.append("</menulist>").append(entry(a)).append("</body>").toString());
	}

	private void menuItem(StringBuilder x, JSONObject item) {
		String command = item.getString("commandid"); // a command (type 0) or a page (type 1)
		x.append("<menu>").append(el("commandid", "1".equals(item.getString("type")) ? url(command) : command))
				.append(el("title", item.getString("title")))
				.append(el("type", item.getString("type"))).append(el("priority", item.getString("priority")));
		if (item.containsKey("submenu")) {
			x.append("<submenu>");
			for (Object o : item.getJSONArray("submenu")) {
				menuItem(x, (JSONObject) o);
			}
			x.append("</submenu>");
		}
		x.append("</menu>");
	}

	/** The account's last messages before timestamp (all when empty), oldest first; at most "number". */
	private void history(HttpExchange ex, String msgname, String body) throws IOException {
		JSONObject a = account(Platform.text(body, "pa_uuid"));
		if (a == null) {
			answer(ex, msgname, NO_SUCH_ACCOUNT, "");
			return;
		}
		String before = Platform.text(body, "timestamp");
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject m : sent.get(a.getString("pa_uuid"))) {
			if (before == null || before.isEmpty() || m.getString("create_time").compareTo(before) < 0) {
				all.add(m);
			}
		}
		int number = BackendServer.parseInt(Platform.text(body, "number"), 10);
		StringBuilder x = new StringBuilder("<body><msglist>");
		for (JSONObject m : all.subList(Math.max(0, all.size() - number), all.size())) {
			x.append(msgContent(a, m));
		}
		answer(ex, msgname, OK, x.append("</msglist></body>").toString());
	}

	/** The seed's media by name: .png and .jpg as a PNG, .gif as a GIF, anything else as its size in bytes. */
	private void media(HttpExchange ex, String name) throws IOException {
		if (name.endsWith(".png") || name.endsWith(".jpg")) {
			BackendServer.sendBytes(ex, 200, "image/png", PNG);
		} else if (name.endsWith(".gif")) {
			BackendServer.sendBytes(ex, 200, "image/gif", GIF);
		} else {
			JSONObject sizes = seed.getJSONObject("mediaBytes");
			if (!sizes.containsKey(name)) {
				BackendServer.send(ex, 404, BackendServer.status("0", "no such file"));
				return;
			}
			byte[] b = new byte[sizes.getIntValue(name)];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (i * 7 + name.length());
			}
			BackendServer.sendBytes(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "audio/amr", b);
		}
	}

	/** The page of an article, from its main_text. */
	private void page(HttpExchange ex, String name) throws IOException {
		for (List<JSONObject> msgs : sent.values()) {
			for (JSONObject m : msgs) {
				for (Object o : m.getJSONArray("article") == null ? new JSONArray() : m.getJSONArray("article")) {
					JSONObject art = (JSONObject) o;
					if (("page/" + name).equals(art.getString("source_link"))) {
						String html = "<html><head><title>" + Platform.escape(art.getString("title")) + "</title></head><body><h1>"
								+ Platform.escape(art.getString("title")) + "</h1><p>" + Platform.escape(art.getString("main_text"))
								+ "</p></body></html>";
						BackendServer.sendBytes(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
			}
		}
		BackendServer.send(ex, 404, BackendServer.status("0", "no such page"));
	}

	private static void answer(HttpExchange ex, String msgname, String result, String xml) throws IOException {
		ex.getResponseHeaders().set("msgname", msgname == null ? "" : msgname);
		ex.getResponseHeaders().set("result", result);
		byte[] b = (xml.isEmpty() ? "" : "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>" + xml).getBytes(StandardCharsets.UTF_8);
		BackendServer.sendBytes(ex, 200, "text/xml;charset=UTF-8", b);
	}

	// ---------------------------------------------------------------- the accounts' pushes

	/** Sends message number index of the account's seed "publish" list to every follower. */
	public void publish(String paUuid, int index) throws IOException {
		JSONObject a = account(paUuid);
		List<String> followers = new ArrayList<>();
		for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
			if (e.getValue().contains(paUuid)) {
				followers.add(e.getKey());
			}
		}
		push(a, a.getJSONArray("publish").getJSONObject(index), followers, true);
	}

	/** Sends the seed's office messages and reminders to a user, from the office account. */
	public void sendOffice(String imacct) throws IOException {
		JSONObject office = seed.getJSONObject("office");
		for (Object o : office.getJSONArray("messages")) {
			JSONObject m = stamped((JSONObject) o);
			server.getPlatform().send(office.getString("from"), server.getPlatform().jid(imacct),
					msgContent(office, m), null);
		}
	}

	/** The follows of a user (the SDK's userid, the IM account). */
	public Set<String> followsOf(String userid) {
		Set<String> s = follows.get(userid);
		return s == null ? Collections.emptySet() : s;
	}

	public List<String[]> getComplaints() {
		return complaints;
	}

	/** Sends a message of the account to users; a message to all followers (published) joins its history. */
	private void push(JSONObject a, JSONObject message, List<String> users, boolean published) throws IOException {
		JSONObject m = stamped(message);
		if (published) {
			sent.get(a.getString("pa_uuid")).add(m);
		}
		for (String userid : users) {
			server.getPlatform().send(a.getString("pa_uuid"), server.getPlatform().jid(userid), msgContent(a, m), null);
		}
	}

	/** What the app sends to an account: a menu command gets the command's reply, other text the account's auto-reply. */
	private void heard(String stanza) {
		String to = Platform.attr(stanza, "to"), from = Platform.attr(stanza, "from");
		if (!stanza.startsWith("<message") || to == null || from == null || !stanza.contains("<msg_content>")) {
			return;
		}
		JSONObject a = account(to.substring(0, Math.max(0, to.indexOf('@'))));
		if (a == null) {
			return;
		}
		JSONObject reply = command(a.getJSONArray("menu"), Platform.text(stanza, "text"));
		if (reply == null) {
			reply = a.getJSONObject("autoreply");
		}
		if (reply == null) {
			return;
		}
		try {
			push(a, reply, Collections.singletonList(from.substring(0, from.indexOf('@'))), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static JSONObject command(JSONArray menu, String commandid) {
		for (Object o : menu) {
			JSONObject item = (JSONObject) o;
			if ("0".equals(item.getString("type")) && item.getString("commandid").equals(commandid)) {
				return item.getJSONObject("reply");
			}
			if (item.containsKey("submenu")) {
				JSONObject r = command(item.getJSONArray("submenu"), commandid);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** A copy of a seed message with a create_time of now and a fresh msg_uuid. */
	private static JSONObject stamped(JSONObject message) {
		JSONObject m = (JSONObject) message.clone();
		m.put("create_time", BackendServer.now());
		m.put("msg_uuid", Long.toHexString(System.nanoTime()));
		return m;
	}

	// ---------------------------------------------------------------- XML of the seed

	private String msgContent(JSONObject a, JSONObject m) {
		StringBuilder x = new StringBuilder("<msg_content>");
		x.append(el("media_type", m.getString("media_type"))).append(el("create_time", m.getString("create_time")))
				.append(el("msg_uuid", m.getString("msg_uuid"))).append(el("pa_uuid", a.getString("pa_uuid")));
		if (m.containsKey("text")) {
			x.append(el("text", m.getString("text")));
		}
		for (String kind : new String[] {"pic", "audio", "video"}) {
			JSONObject media = m.getJSONObject(kind);
			if (media != null) {
				x.append('<').append(kind).append('>').append(el("thumb_link", url(media.getString("thumb"))))
						.append(el("original_link", url(media.getString("file")))).append(el("media_uuid", media.getString("file")))
						.append(el("title", media.getString("title"))).append(el("filesize", media.getString("filesize")))
						.append(el("duration", media.getString("duration"))).append(el("filetype", media.getString("filetype")))
						.append(el("createtime", m.getString("create_time"))).append("</").append(kind).append('>');
			}
		}
		if (m.containsKey("article")) {
			x.append("<article>");
			for (Object o : m.getJSONArray("article")) {
				JSONObject art = (JSONObject) o;
				x.append("<mediaarticle>").append(el("title", art.getString("title"))).append(el("author", art.getString("author")))
						.append(el("digest", art.getString("digest"))).append(el("thumb_link", url(art.getString("thumb"))))
						.append(el("original_link", url(art.getString("thumb")))).append(el("media_uuid", art.getString("source_link")))
						.append(el("source_link", url(art.getString("source_link"))))
						.append(el("article_source_link", url(art.getString("source_link"))))
						.append(el("main_text", art.getString("main_text"))).append("</mediaarticle>");
			}
			x.append("</article>");
		}
		return x.append("</msg_content>").toString();
	}

	private String list(List<JSONObject> accounts, String body) {
		int size = BackendServer.parseInt(Platform.text(body, "pagesize"), 20), num = BackendServer.parseInt(Platform.text(body, "pagenum"), 1);
		if ("1".equals(Platform.text(body, "order"))) { // the recommended first
			accounts = new ArrayList<>(accounts);
			accounts.sort((x, y) -> y.getIntValue("recommendlevel") - x.getIntValue("recommendlevel"));
		}
		StringBuilder x = new StringBuilder("<body>");
		for (int i = (num - 1) * size; i >= 0 && i < Math.min(accounts.size(), num * size); i++) {
			x.append(entry(accounts.get(i)));
		}
		return x.append("</body>").toString();
	}

	private String entry(JSONObject a) {
		return "<publicaccounts>" + el("name", a.getString("name")) + el("pa_uuid", a.getString("pa_uuid"))
				+ el("logo", url(a.getString("logo"))) + el("recommendlevel", a.getString("recommendlevel"))
				+ el("sip_uri", sipUri(a)) + "</publicaccounts>";
	}

	private String sipUri(JSONObject a) {
		return a.getString("pa_uuid") + "@" + server.getPlatform().getAddress();
	}

	/** Names in the seed are under this server's padata/media/ (or padata/ for "page/..."); full URLs stay. */
	private String url(String name) {
		if (name == null || name.isEmpty() || name.startsWith("http")) {
			return name;
		}
		return server.base() + "padata/" + (name.startsWith("page/") ? name : "media/" + name);
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + Platform.escape(text == null ? "" : text) + "</" + name + ">";
	}

	// ---------------------------------------------------------------- seed look-ups

	private List<JSONObject> accounts() {
		List<JSONObject> list = new ArrayList<>();
		for (Object o : seed.getJSONArray("accounts")) {
			list.add((JSONObject) o);
		}
		return list;
	}

	JSONObject account(String paUuid) {
		for (JSONObject a : accounts()) {
			if (a.getString("pa_uuid").equals(paUuid)) {
				return a;
			}
		}
		return null;
	}

	/** An account open to all (no gid) or to the company given (the user's group id). */
	private static boolean visibleTo(JSONObject a, String gid) {
		String own = a.getString("gid");
		return own == null || own.isEmpty() || own.equals(gid);
	}

	/** By keyword in name or intro (all when empty), among those open to the corporation, else to the user's company. */
	private List<JSONObject> find(String keyword, String corporation, String userid) {
		String gid = corporation != null && !corporation.isEmpty() ? corporation : userid.substring(userid.indexOf('_') + 1);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject a : accounts()) {
			if (visibleTo(a, gid) && (keyword == null || keyword.isEmpty() || a.getString("name").contains(keyword)
					|| a.getString("intro").contains(keyword))) {
				found.add(a);
			}
		}
		return found;
	}
}
