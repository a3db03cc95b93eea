/*
 * Stand-in for the app's own backend servers (the EAS HTTP interface under /eas/...), which can't be had.
 * Every answer is computed from the request and from the seed data file (stubs/server/seed.json).
 * Start: java -cp <fastjson>:<classes> stubs.backend.BackendServer [port] (0 = a free port).
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class BackendServer {

	public static final String COOKIE = "EASSESSION";
	private static final Pattern AUTH = Pattern.compile("user=\"([^\"]*)\"\\s*,\\s*response=\"([^\"]*)\"");
	/** A 1x1 PNG, served for the company logos. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JSONObject seed;
	private final Set<String> nonces = new LinkedHashSet<>();
	/** session token -> {phone, cid} */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final List<Map<String, String>> errorLogs = new CopyOnWriteArrayList<>();
	/** tokenid given to another app -> {phone, appkey} */
	private final Map<String, String[]> appTokens = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final Platform platform = new Platform(System.getProperty("xmpp.domain", "127.0.0.1"), componentPort());
	private final FileServer files = new FileServer(this);
	private final Teleconference teleconference = new Teleconference(this);
	private final MdmServer mdm = new MdmServer(this);
	private final PublicAccounts publicAccounts;
	private final AppCentre appCentre;
	private final Accounts accounts;
	private final Services services = new Services(this);
	private final Bulletins bulletins = new Bulletins(this);
	private final TaskFlow taskFlow = new TaskFlow(this);
	private final Approvals approvals = new Approvals(this);
	private final History history = new History();

	private BackendServer(int port, String seedPath) throws IOException {
		seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8),
				Feature.OrderedField);
		publicAccounts = new PublicAccounts(this, seed);
		appCentre = new AppCentre(this, seed);
		accounts = new Accounts(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		pool.execute(() -> { // the platform account comes online once prosody is up
			for (int i = 0; i < 600 && !platform.isConnected(); i++) {
				try {
					platform.connect();
				} catch (IOException notYet) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
	}

	/** Starts on the port (0 = a free one) with the seed file of property backend.seed (default stubs/server/seed.json). */
	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port, System.getProperty("backend.seed", "stubs/server/seed.json"));
	}

	public void stop() {
		teleconference.stop();
		platform.disconnect();
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>/eas/", the EAS address the app is pointed at. */
	public String getEasAddress() {
		return base() + "eas/";
	}

	/** The seed, live: tests may change it (e.g. newBuild.available). */
	public JSONObject getSeed() {
		return seed;
	}

	public void setNewerBuild(boolean available) {
		seed.getJSONObject("newBuild").put("available", available);
	}

	/** The tokens handed to other apps at login: tokenid -> {phone, appkey}. */
	public Map<String, String[]> getAppTokens() {
		return appTokens;
	}

	/** Form fields of every errorlog upload received. */
	public List<Map<String, String>> getErrorLogs() {
		return errorLogs;
	}

	public static int xmppPort() {
		String p = System.getProperty("xmpp.port", System.getenv("XMPP_PORT"));
		return p == null || p.isEmpty() ? 5222 : Integer.parseInt(p);
	}

	/** The port of the platform account's component: xmpp.componentPort, else the XMPP port + 125 (as prosody.cfg.lua). */
	public static int componentPort() {
		return Integer.getInteger("xmpp.componentPort", xmppPort() + 125);
	}

	/** The file server (/pafs/...): the uploads it holds. */
	public FileServer getFileServer() {
		return files;
	}

	/** The conference platform (createConf, joinConf, delPartners). */
	public Teleconference getTeleconference() {
		return teleconference;
	}

	/** The device-management server (/mdm-web/httpanalysis). */
	public MdmServer getMdm() {
		return mdm;
	}

	/** Registration, members, passwords and avatars (see Accounts). */
	public Accounts getAccounts() {
		return accounts;
	}

	/** Feedback, conference minutes, log links (see Services). */
	public Services getServices() {
		return services;
	}

	/** The enterprise bulletins (see Bulletins). */
	public Bulletins getBulletins() {
		return bulletins;
	}

	/** The leave approvals (UpdateApprovedLeaveServlet and their pushes). */
	public Approvals getApprovals() {
		return approvals;
	}

	/** The task-flow server (/service/...). */
	public TaskFlow getTaskFlow() {
		return taskFlow;
	}

	/** The platform account, which sends the pushes (see Platform). */
	public Platform getPlatform() {
		return platform;
	}

	/** The public-account server and its accounts' pushes (see PublicAccounts). */
	public PublicAccounts getPublicAccounts() {
		return publicAccounts;
	}

	/** The app centre and its order check (see AppCentre). */
	public AppCentre getAppCentre() {
		return appCentre;
	}

	/** The IM account of a person in a company; the XMPP user name is the app's getStringWithAppKey of it. */
	public static String imacct(JSONObject person, JSONObject company) {
		return "+86" + person.getString("phone") + "_" + company.getString("gid");
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("backend listening on 127.0.0.1:" + s.getPort() + " (EAS " + s.getEasAddress()
				+ ", XMPP 127.0.0.1:" + xmppPort() + ")");
		System.out.println(s.getPort());
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/pafs/")) { // binary bodies: before params reads the body as text
				files.handle(ex, path);
				return;
			}
			if (path.equals("/eas/updateavatar")) {
				accounts.updateavatar(ex, files);
				return;
			}
			if (path.startsWith("/service/")) { // task flow; multipart bodies: before params reads the body
				taskFlow.handle(ex, path.substring("/service/".length()));
				return;
			}
			Map<String, String> p = params(ex);
			if (path.equals("/eas/appcheck")) {
				appcheck(ex, p);
			} else if (path.equals("/eas/login")) {
				login(ex, p);
			} else if (path.equals("/eas/userinfo")) {
				userinfo(ex, p);
			} else if (path.equals("/eas/contact")) {
				contact(ex, p);
			} else if (path.equals("/eas/findpsd")) {
				findpsd(ex, p);
			} else if (teleconference.serves(path)) {
				teleconference.handle(ex, path, p);
			} else if (path.equals("/mdm-web/httpanalysis")) {
				mdm.handle(ex, p);
			} else if (path.equals("/eas/UpdateApprovedLeaveServlet")) {
				approvals.update(ex, p);
			} else if (path.equals("/eas/errorlog")) {
				errorLogs.add(p);
				send(ex, 200, status("1", ""));
			} else if (path.startsWith("/eas/") && accounts.serve(ex, path.substring(5), p)) {
				// served
			} else if (path.startsWith("/eas/") && services.serve(ex, path.substring(5), p)) {
				// served
			} else if (path.startsWith("/eas/") && bulletins.serve(ex, path.substring(5), p)) {
				// served
			} else if (path.startsWith("/eas/download/")) {
				download(ex, path.substring("/eas/download/".length()));
			} else if (path.startsWith("/padata/")) {
				publicAccounts.handle(ex, path, p);
			} else if (path.startsWith("/adc/")) {
				appCentre.handle(ex, path, p);
			} else if (path.startsWith("/hms/manage/select")) {
				history.handle(ex, path, p);
			} else if (path.startsWith("/eas/static/") && path.endsWith(".png")) {
				sendBytes(ex, 200, "image/png", PNG);
			} else {
				send(ex, 404, status("0", "no such interface: " + path));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, status("0", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- paths

	private void appcheck(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject nb = seed.getJSONObject("newBuild");
		JSONObject data = new JSONObject(true);
		int build = parseInt(p.get("build"), 0);
		if (nb.getBooleanValue("available") && build < nb.getIntValue("build")) {
			data.put("build", nb.getIntValue("build"));
			data.put("time", now());
			data.put("version", nb.getString("version"));
			data.put("desc", nb.getString("desc"));
			data.put("force", nb.getBooleanValue("force"));
			data.put("fileurl", getEasAddress() + "download/" + nb.getString("file"));
			data.put("size", nb.getIntValue("sizeKB"));
		} else {
			data.put("build", -1);
			data.put("time", now());
		}
		JSONObject servers = new JSONObject(true);
		servers.put("pafs", base() + "pafs/");
		servers.put("adc", base() + "adc/");
		servers.put("openfire", "127.0.0.1:" + xmppPort());
		servers.put("padata", base() + "padata/");
		servers.put("impafs", base() + "pafs/");
		servers.put("voip", "127.0.0.1:" + getPort());
		servers.put("task", base());
		servers.put("hms", "127.0.0.1:" + getPort());
		JSONObject r = status("1", "");
		r.put("app_cmcc_url", "");
		r.put("data", data);
		r.put("servers", servers);
		send(ex, 200, r);
	}

	private void login(HttpExchange ex, Map<String, String> p) throws IOException {
		Session s = auth(ex, false);
		if (s == null) {
			return;
		}
		accounts.signedIn(s.person);
		JSONObject u = new JSONObject(true);
		u.put("uid", s.person.getString("phone"));
		u.put("uname", s.person.getString("name"));
		String[] keys = {"cid", "gid", "clogo", "cname", "province", "city", "provincecode"};
		String[] fields = {"cid", "gid", "logo", "name", "province", "city", "provincecode"};
		for (int i = 0; i < keys.length; i++) {
			JSONArray a = new JSONArray();
			for (JSONObject c : companiesOf(s.person)) {
				a.add(fields[i].equals("logo") ? getEasAddress() + c.getString("logo") : c.getString(fields[i]));
			}
			u.put(keys[i], a);
		}
		String appkey = p.get("appkey");
		if (appkey != null && !appkey.isEmpty()) { // sign-in for another app: a token for this user and that app
			String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			appTokens.put(token, new String[] {s.person.getString("phone"), appkey});
			u.put("tokenid", token);
		}
		JSONObject r = status("1", "");
		r.put("time", now());
		r.put("uinfo", u);
		send(ex, 200, r);
	}

	private void userinfo(HttpExchange ex, Map<String, String> p) throws IOException {
		Session s = auth(ex, true);
		if (s == null) {
			return;
		}
		JSONObject c = company(p.get("cid"), p.get("gid"));
		if (c == null || !companiesOf(s.person).contains(c)) {
			send(ex, 200, status("0", "用户不属于该企业"));
			return;
		}
		sessions.put(s.token, new String[] {s.person.getString("phone"), c.getString("cid")});
		JSONObject d = new JSONObject(true);
		JSONArray titles = new JSONArray(), orgIds = new JSONArray(), orgNames = new JSONArray();
		for (Object o : s.person.getJSONArray("orgs")) {
			JSONObject m = (JSONObject) o;
			JSONObject dept = dept(m.getLongValue("org"));
			if (dept.getString("cid").equals(c.getString("cid"))) {
				titles.add(m.getString("title"));
				orgIds.add(String.valueOf(dept.getLongValue("id")));
				orgNames.add(dept.getString("name"));
			}
		}
		d.put("uid", s.person.getString("phone"));
		d.put("name", s.person.getString("name"));
		d.put("title", titles);
		d.put("orgid", orgIds);
		d.put("department", orgNames);
		d.put("isdefaultpicture", s.person.getString("avatar") == null ? 1 : 0);
		d.put("avatar", s.person.getString("avatar") == null ? "" : s.person.getString("avatar"));
		d.put("email", s.person.getString("email"));
		d.put("shortnum", s.person.getString("shortnum"));
		d.put("phone", s.person.getString("phone"));
		d.put("qrcard", "");
		d.put("imacct", imacct(s.person, c));
		d.put("customization", 0);
		JSONObject r = status("1", "");
		r.put("data", d);
		send(ex, 200, r);
	}

	/**
	 * The directory of the session's company; "update" false when lastupdatetime is not older than it. A client
	 * whose copy is older than the directory's base time gets all of it ("upload": replace yours); else only the
	 * people changed since (actionType 1 added, 3 changed), in their departments (3: update or insert).
	 */
	private void contact(HttpExchange ex, Map<String, String> p) throws IOException {
		Session s = auth(ex, true);
		if (s == null) {
			return;
		}
		JSONObject c = company(s.cid, null);
		bulletins.signedIn(s.person, c); // a client syncing its directory is online, its database open
		approvals.signedIn(s.person, c); // and the approvals waiting for the user
		long base = Long.parseLong(c.getString("directoryTime"));
		String latest = String.valueOf(Math.max(base, parseLong(c.getString("changedTime"))));
		long last = parseLong(p.get("lastupdatetime"));
		JSONObject r = new JSONObject(true);
		if (last >= Long.parseLong(latest)) {
			r.put("update", false);
			send(ex, 200, r);
			return;
		}
		boolean full = last < base;
		r.put("update", true);
		r.put("upload", full);
		r.put("latestUpdateTime", latest);
		JSONArray orgs = new JSONArray();
		for (Object o : seed.getJSONArray("departments")) {
			JSONObject dept = (JSONObject) o;
			if (!dept.getString("cid").equals(c.getString("cid"))) {
				continue;
			}
			JSONObject org = new JSONObject(true);
			org.put("id", dept.getLongValue("id"));
			org.put("name", dept.getString("name"));
			org.put("parentId", dept.getLongValue("parentId"));
			org.put("priority", dept.getIntValue("priority"));
			org.put("actionType", full ? 1 : 3);
			JSONArray people = new JSONArray();
			JSONArray all = seed.getJSONArray("people");
			for (int i = 0; i < all.size(); i++) {
				JSONObject person = all.getJSONObject(i);
				for (Object m : person.getJSONArray("orgs")) {
					if (((JSONObject) m).getLongValue("org") == dept.getLongValue("id")
							&& (full || person.getLongValue("changed") > last)) {
						JSONObject e = personEntry(person, c, ((JSONObject) m).getString("title"), i + 1);
						e.put("actionType", full || person.getLongValue("added") > last ? 1 : 3);
						people.add(e);
					}
				}
			}
			if (!full && people.isEmpty()) {
				continue;
			}
			org.put("personList", people);
			orgs.add(org);
		}
		r.put("contacts", orgs);
		send(ex, 200, r);
	}

	private JSONObject personEntry(JSONObject person, JSONObject c, String title, int priority) {
		JSONObject e = new JSONObject(true);
		e.put("id", person.getString("id"));
		e.put("name", person.getString("name"));
		e.put("email", person.getString("email"));
		e.put("phone", person.getString("phone"));
		e.put("tele", person.getString("tele"));
		e.put("shotNum", person.getString("shortnum"));
		e.put("isdefaultpicture", person.getString("avatar") == null ? "1" : "0");
		e.put("avatarimgurl", person.getString("avatar") == null ? "" : person.getString("avatar"));
		e.put("position", person.getString("position"));
		e.put("title", title);
		e.put("actionType", 1);
		e.put("priority", priority);
		e.put("leaderPhoneVisibility", 1);
		e.put("imacct", imacct(person, c));
		StringBuilder pinyin = new StringBuilder(), head = new StringBuilder();
		for (char ch : person.getString("name").toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN);
			} catch (BadHanyuPinyinOutputFormatCombination ignored) {
			}
			String syllable = py == null || py.length == 0 ? String.valueOf(ch).toLowerCase() : py[0];
			pinyin.append(syllable);
			head.append(syllable.charAt(0));
		}
		e.put("pinyin", pinyin.toString());
		e.put("pinyinHead", head.toString());
		return e;
	}

	private static final HanyuPinyinOutputFormat PINYIN = new HanyuPinyinOutputFormat();
	static {
		PINYIN.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		PINYIN.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	private void findpsd(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject person = person(p.get("uid"));
		// Only checks that the number is a seeded person. The reply says a new password was sent
		// by SMS, but this stub sets no new password and sends nothing, so the seed password keeps
		// working.
		send(ex, 200, person == null ? status("0", "该手机号码未注册") : status("1", "新密码已通过短信发送到您的手机"));
	}

	/** The newer build's file (seed newBuild.sizeKB of bytes), with HTTP Range for resumed downloads. */
	private void download(HttpExchange ex, String name) throws IOException {
		JSONObject nb = seed.getJSONObject("newBuild");
		if (!nb.getBooleanValue("available") || !name.equals(nb.getString("file"))) {
			send(ex, 404, status("0", "no such file"));
			return;
		}
		// The update file is a generated byte pattern, newBuild.sizeKB × 1024 bytes long, not a
		// real installable package. It can exercise download size and resumption, but not
		// installing the new build.
		byte[] file = new byte[nb.getIntValue("sizeKB") * 1024];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 31 + 7);
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			from = Math.min(parseInt(range.substring(6, range.indexOf('-')), 0), file.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
		}
		byte[] part = java.util.Arrays.copyOfRange(file, from, file.length);
		sendBytes(ex, range != null ? 206 : 200, "application/vnd.android.package-archive", part);
	}

	// ---------------------------------------------------------------- the 401 challenge and sessions

	static class Session {
		String token;
		JSONObject person;
		String cid;
	}

	/**
	 * The person of the request: a valid Authorization answer to one of our nonces (a new session, the
	 * company from the cid/gid headers), else (cookieOk) the session cookie; otherwise answers 401 with a
	 * fresh nonce in WWW-Authenticate and returns null.
	 */
	Session auth(HttpExchange ex, boolean cookieOk) throws IOException {
		Session s = new Session();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = h == null ? null : AUTH.matcher(h);
		if (m != null && m.find() && (s.person = person(m.group(1))) != null && s.person.getString("password") != null
				&& takeNonce(m.group(1), s.person.getString("password"), m.group(2))) {
			JSONObject c = company(ex.getRequestHeaders().getFirst("cid"), ex.getRequestHeaders().getFirst("gid"));
			s.cid = (c != null && companiesOf(s.person).contains(c) ? c : companiesOf(s.person).get(0)).getString("cid");
			s.token = Long.toHexString(random.nextLong());
			sessions.put(s.token, new String[] {s.person.getString("phone"), s.cid});
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.token + "; Path=/");
			return s;
		}
		String[] known = h == null && cookieOk ? sessions.get(cookie(ex)) : null;
		if (known != null) {
			s.token = cookie(ex);
			s.person = person(known[0]);
			s.cid = known[1];
			return s;
		}
		String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
		synchronized (nonces) {
			nonces.add(nonce);
			if (nonces.size() > 500) {
				nonces.remove(nonces.iterator().next());
			}
		}
		ex.getResponseHeaders().set("WWW-Authenticate", nonce);
		send(ex, 401, status("0", "unauthorized"));
		return null;
	}

	private boolean takeNonce(String account, String password, String response) {
		synchronized (nonces) {
			for (Iterator<String> it = nonces.iterator(); it.hasNext(); ) {
				if (expectedResponse(it.next(), account, password).equals(response)) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}

	/** base64(md5hex(nonce + account + base64(md5hex(password)))), as the app's HttpBaseTask answers a 401. */
	public static String expectedResponse(String nonce, String account, String password) {
		return b64(md5hex(nonce + account + b64(md5hex(password))));
	}

	static String md5hex(String s) {
		return md5hex(s.getBytes(StandardCharsets.UTF_8));
	}

	static String md5hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private String cookie(HttpExchange ex) {
		String c = ex.getRequestHeaders().getFirst("Cookie");
		if (c != null) {
			for (String part : c.split(";")) {
				if (part.trim().startsWith(COOKIE + "=")) {
					return part.trim().substring(COOKIE.length() + 1);
				}
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- seed look-ups

	/** By phone number, with or without +86. */
	public JSONObject person(String account) {
		String phone = account == null ? "" : account.trim().replaceFirst("^\\+86", "");
		for (Object o : seed.getJSONArray("people")) {
			if (((JSONObject) o).getString("phone").equals(phone)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	public List<JSONObject> companiesOf(JSONObject person) {
		List<JSONObject> list = new ArrayList<>();
		for (Object o : seed.getJSONArray("companies")) {
			JSONObject c = (JSONObject) o;
			for (Object m : person.getJSONArray("orgs")) {
				if (dept(((JSONObject) m).getLongValue("org")).getString("cid").equals(c.getString("cid")) && !list.contains(c)) {
					list.add(c);
				}
			}
		}
		return list;
	}

	JSONObject company(String cid, String gid) {
		for (Object o : seed.getJSONArray("companies")) {
			JSONObject c = (JSONObject) o;
			if (c.getString("cid").equals(cid) || (cid == null || cid.isEmpty()) && c.getString("gid").equals(gid)) {
				return c;
			}
		}
		return null;
	}

	JSONObject dept(long id) {
		for (Object o : seed.getJSONArray("departments")) {
			if (((JSONObject) o).getLongValue("id") == id) {
				return (JSONObject) o;
			}
		}
		throw new IllegalStateException("seed: no department " + id);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	String base() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** Query and urlencoded form fields together. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		decode(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			decode(new String(body, StandardCharsets.UTF_8), p);
		} else if (body.length > 0) {
			p.put("body", new String(body, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void decode(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static JSONObject status(String status, String msg) {
		JSONObject r = new JSONObject(true);
		r.put("status", status);
		r.put("msg", msg);
		return r;
	}

	/**
	 * JSON in UTF-8, gzip-compressed when the client asks for gzip (HttpGetTask gunzips what comes with Content-Encoding: gzip) and the
	 * request is no answer to a 401 (the app reads that re-sent request's body as plain text).
	 */
	static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
		byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (ae != null && ae.contains("gzip") && ex.getRequestHeaders().getFirst("Authorization") == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(body);
			}
			body = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		sendBytes(ex, code, "application/json;charset=UTF-8", body);
	}

	static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0L;
		}
	}
}
