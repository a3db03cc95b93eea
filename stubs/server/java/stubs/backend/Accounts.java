/*
 * Stand-in for the EAS paths of accounts and companies in the app's own backend, which can't be had: registration
 * by SMS code (getVerify, verify, regist), members added or invited (addPersons, invite), the password (updatepsd),
 * the avatar (updateavatar, the picture kept on the file server, FileServer) and the user's companies (getCorporationList).
 * What a request changes stays in the live seed: new companies, departments and people, passwords, avatars. A
 * directory change stamps the person and the company, so the next incremental "contact" answer carries it. An
 * account that gets a password logs in to XMPP with it at once: the platform component asks prosody to set it
 * (stubs/prosody/modules/mod_eas_accounts.lua). The text messages the backend "sends" are kept in an outbox.
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Accounts {

	/** The key of the password fields' DES (ECB, PKCS5, hex), shared with the app. */
	private static final byte[] DES_KEY = "ercs#k3y".getBytes(StandardCharsets.UTF_8);
	private static final String PHONE = "1[0-9]{10}";

	private final BackendServer server;
	private final JSONObject seed;
	private final SecureRandom random = new SecureRandom();
	/** phone -> the code last texted to it */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	/** phone of a new user who passed verify -> the password chosen there */
	private final Map<String, String> verified = new ConcurrentHashMap<>();
	/** {phone, text} of each text message sent */
	private final List<String[]> outbox = new CopyOnWriteArrayList<>();
	private final Map<String, CompletableFuture<String>> answers = new ConcurrentHashMap<>();
	private long lastStamp;
	private int iqs;

	Accounts(BackendServer server) {
		this.server = server;
		this.seed = server.getSeed();
		// people the seed lists as invited: in the directory, not yet activated (no password)
		JSONArray invited = seed.getJSONArray("invited");
		for (int i = 0; invited != null && i < invited.size(); i++) {
			seed.getJSONArray("people").add(invited.getJSONObject(i));
		}
		server.getPlatform().addListener(xml -> {
			CompletableFuture<String> f = answers.remove(String.valueOf(Platform.attr(xml, "id")));
			if (f != null) {
				f.complete(xml);
			}
		});
	}

	/** Serves the path (after /eas/) if it is one of these; false otherwise. */
	boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		switch (path) {
		case "getVerify":
			getVerify(ex, p.get("phone"));
			return true;
		case "verify":
			verify(ex, p);
			return true;
		case "regist":
			regist(ex, JSON.parseObject(p.get("content")));
			return true;
		case "addPersons":
			addPersons(ex, JSON.parseObject(p.get("content")));
			return true;
		case "invite":
			invite(ex, p.get("phone"));
			return true;
		case "updatepsd":
			updatepsd(ex, p);
			return true;
		case "getCorporationList":
			corporations(ex);
			return true;
		default:
			return false;
		}
	}

	/** The text messages sent to a phone, oldest first. */
	public List<String> texts(String phone) {
		List<String> list = new ArrayList<>();
		for (String[] m : outbox) {
			if (m[0].equals(phone)) {
				list.add(m[1]);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- registration

	/** status 1 sent, 2 the number has an account already, 0 not a phone number. */
	private void getVerify(HttpExchange ex, String phone) throws IOException {
		JSONObject person = server.person(phone);
		if (phone == null || !phone.matches(PHONE)) {
			BackendServer.send(ex, 200, BackendServer.status("0", "手机号码格式不正确"));
		} else if (person != null && person.getString("password") != null) {
			BackendServer.send(ex, 200, BackendServer.status("2", "该手机号码已注册，请直接登录"));
		} else {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			outbox.add(new String[] {phone, "您的验证码是" + code + "，请勿告诉他人。"});
			BackendServer.send(ex, 200, BackendServer.status("1", "验证码已发送"));
		}
	}

	/**
	 * status 0 wrong code; else status 1 with data 2 (an invited person: the password is set and the account
	 * activated) or data 4 (a new user, who registers a company next).
	 */
	private void verify(HttpExchange ex, Map<String, String> p) throws IOException {
		String phone = p.get("phone");
		String code = codes.get(String.valueOf(phone));
		if (code == null || !code.equals(p.get("verifyCode"))) {
			BackendServer.send(ex, 200, BackendServer.status("0", "验证码错误"));
			return;
		}
		String password = des(p.get("psd"));
		JSONObject person = server.person(phone);
		if (person != null && person.getString("password") != null) {
			BackendServer.send(ex, 200, BackendServer.status("3", "该手机号码已注册，请直接登录"));
			return;
		}
		codes.remove(phone);
		JSONObject r = BackendServer.status("1", "验证成功");
		if (person != null) {
			setPassword(person, password);
			r.put("data", 2);
		} else {
			verified.put(phone, password);
			r.put("data", 4);
		}
		BackendServer.send(ex, 200, r);
	}

	/** A new company with its creator (a verified new user, or a user of another company) and members. */
	private void regist(HttpExchange ex, JSONObject content) throws IOException {
		JSONObject user = content.getJSONObject("userinfo");
		String phone = user.getString("phone");
		String password = des(user.getString("psd"));
		JSONObject creator = server.person(phone);
		if (creator == null ? !password.equals(verified.get(phone)) : !password.equals(creator.getString("password"))) {
			BackendServer.send(ex, 200, BackendServer.status("0", "请先验证手机号码"));
			return;
		}
		String name = user.getString("corporationName");
		for (Object o : seed.getJSONArray("companies")) {
			if (((JSONObject) o).getString("name").equals(name)) {
				BackendServer.send(ex, 200, BackendServer.status("0", "企业名称已被注册"));
				return;
			}
		}
		JSONObject company = new JSONObject(true);
		int cid = 0;
		for (Object o : seed.getJSONArray("companies")) {
			cid = Math.max(cid, BackendServer.parseInt(((JSONObject) o).getString("cid"), 0));
		}
		cid++;
		company.put("cid", String.valueOf(cid));
		company.put("gid", String.valueOf(2100000000L + cid * 100001L));
		company.put("name", name);
		company.put("logo", "static/logo_" + cid + ".png");
		company.put("province", "");
		company.put("city", "");
		company.put("provincecode", "");
		company.put("directoryTime", String.valueOf(stamp()));
		seed.getJSONArray("companies").add(company);
		JSONObject root = new JSONObject(true);
		long id = 0;
		for (Object o : seed.getJSONArray("departments")) {
			id = Math.max(id, ((JSONObject) o).getLongValue("id"));
		}
		root.put("id", id + 100);
		root.put("cid", company.getString("cid"));
		root.put("name", name);
		root.put("parentId", 0);
		root.put("priority", 1);
		seed.getJSONArray("departments").add(root);
		if (creator == null) {
			creator = newPerson(phone, user.getString("name"));
			verified.remove(phone);
		}
		join(creator, root, "管理员", "公司领导");
		creator.put("password", password);
		xmpp(creator);
		JSONArray members = content.getJSONArray("personList");
		for (int i = 0; members != null && i < members.size(); i++) {
			member(company, members.getJSONObject(i));
		}
		BackendServer.send(ex, 200, BackendServer.status("1", "注册成功"));
	}

	/** Members from the administrator's phone book join the company's top department. */
	private void addPersons(HttpExchange ex, JSONObject content) throws IOException {
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return;
		}
		JSONObject company = server.company(null, content.getString("groupcode"));
		if (company == null || !server.companiesOf(s.person).contains(company)) {
			BackendServer.send(ex, 200, BackendServer.status("0", "无权为该企业添加成员"));
			return;
		}
		JSONArray members = content.getJSONArray("personList");
		int added = 0;
		for (int i = 0; members != null && i < members.size(); i++) {
			if (member(company, members.getJSONObject(i))) {
				added++;
			}
		}
		BackendServer.send(ex, 200, BackendServer.status("1", "已添加" + added + "人"));
	}

	/** The number joins the inviter's company as an invited member and gets a text saying so. */
	private void invite(HttpExchange ex, String phone) throws IOException {
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return;
		}
		JSONObject company = server.company(s.cid, null);
		JSONObject person = server.person(phone);
		if (phone == null || !phone.matches(PHONE)) {
			BackendServer.send(ex, 200, BackendServer.status("0", "手机号码格式不正确"));
		} else if (person != null && server.companiesOf(person).contains(company)) {
			BackendServer.send(ex, 200, BackendServer.status("0", "该用户已是" + company.getString("name") + "的成员"));
		} else {
			JSONObject m = new JSONObject();
			m.put("phone", phone);
			m.put("name", phone.substring(7));
			member(company, m);
			outbox.add(new String[] {phone, s.person.getString("name") + "邀请您加入" + company.getString("name") + "，下载客户端后用本机号码注册即可使用。"});
			BackendServer.send(ex, 200, BackendServer.status("1", "邀请已发送"));
		}
	}

	/** A member added to the company of that group code (as addPersons does). */
	public void addMember(String gid, String phone, String name) {
		JSONObject m = new JSONObject();
		m.put("phone", phone);
		m.put("name", name);
		member(server.company(null, gid), m);
	}

	/** Adds {phone, name} to the company's top department (a new person is invited: no password); false if already in. */
	private boolean member(JSONObject company, JSONObject m) {
		JSONObject person = server.person(m.getString("phone"));
		if (person != null && server.companiesOf(person).contains(company)) {
			return false;
		}
		if (person == null) {
			person = newPerson(m.getString("phone"), m.getString("name"));
		}
		for (Object o : seed.getJSONArray("departments")) {
			JSONObject d = (JSONObject) o;
			if (d.getString("cid").equals(company.getString("cid")) && d.getLongValue("parentId") == 0) {
				join(person, d, "", "员工");
			}
		}
		xmpp(person);
		return true;
	}

	private JSONObject newPerson(String phone, String name) {
		long id = 0;
		for (Object o : seed.getJSONArray("people")) {
			id = Math.max(id, BackendServer.parseLong(((JSONObject) o).getString("id")));
		}
		JSONObject person = new JSONObject(true);
		person.put("id", String.valueOf(id + 1));
		person.put("phone", phone);
		person.put("name", name);
		person.put("email", "");
		person.put("shortnum", "");
		person.put("tele", "");
		person.put("orgs", new JSONArray());
		person.put("added", stamp());
		seed.getJSONArray("people").add(person);
		return person;
	}

	private void join(JSONObject person, JSONObject dept, String title, String position) {
		JSONObject m = new JSONObject(true);
		m.put("org", dept.getLongValue("id"));
		m.put("title", title);
		person.getJSONArray("orgs").add(m);
		if (person.getString("position") == null) {
			person.put("position", position);
		}
		changed(person);
	}

	// ---------------------------------------------------------------- the signed-in user

	private void updatepsd(HttpExchange ex, Map<String, String> p) throws IOException {
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return;
		}
		String old = des(p.get("oPsd")), fresh = des(p.get("nPsd"));
		if (!old.equals(s.person.getString("password"))) {
			BackendServer.send(ex, 200, BackendServer.status("0", "原密码错误"));
		} else if (!fresh.equals(des(p.get("rPsd")))) {
			BackendServer.send(ex, 200, BackendServer.status("0", "两次输入的新密码不一致"));
		} else if (fresh.length() < 6) {
			BackendServer.send(ex, 200, BackendServer.status("0", "密码长度至少6位"));
		} else {
			setPassword(s.person, fresh);
			BackendServer.send(ex, 200, BackendServer.status("1", "密码修改成功，请重新登录"));
		}
	}

	/** The multipart part "profileImageUrl" becomes the person's avatar, kept on the file server. */
	void updateavatar(HttpExchange ex, FileServer files) throws IOException {
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return;
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] picture = null;
		for (FileServer.Part part : FileServer.parts(ex.getRequestBody().readAllBytes(), type)) {
			if (part.name.equals("profileImageUrl")) {
				picture = part.content;
			}
		}
		if (picture == null || picture.length == 0) {
			BackendServer.send(ex, 200, BackendServer.status("0", "没有收到头像图片"));
			return;
		}
		String id = files.store("avatar_" + s.person.getString("id") + ".jpg", picture);
		JSONObject data = new JSONObject(true);
		data.put("middle_link", server.base() + "pafs/middle/" + id + "/avatar_" + s.person.getString("id") + "_middle.jpg");
		data.put("original_link", server.base() + "pafs/original/" + id + "/avatar_" + s.person.getString("id") + ".jpg");
		s.person.put("avatar", data.getString("middle_link"));
		changed(s.person);
		JSONObject r = BackendServer.status("1", "头像已更新");
		r.put("data", data);
		BackendServer.send(ex, 200, r);
	}

	private void corporations(HttpExchange ex) throws IOException {
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return;
		}
		JSONArray data = new JSONArray();
		for (JSONObject c : server.companiesOf(s.person)) {
			JSONObject e = new JSONObject(true);
			e.put("cid", c.getString("cid"));
			e.put("gid", c.getString("gid"));
			e.put("cname", c.getString("name"));
			e.put("province", c.getString("province"));
			e.put("city", c.getString("city"));
			data.add(e);
		}
		JSONObject r = BackendServer.status("1", "");
		r.put("time", BackendServer.now());
		r.put("data", data);
		BackendServer.send(ex, 200, r);
	}

	// ---------------------------------------------------------------- shared

	/** Remembers the person's change for the incremental directory of each of their companies. */
	public void changed(JSONObject person) {
		long t = stamp();
		person.put("changed", t);
		for (JSONObject c : server.companiesOf(person)) {
			c.put("changedTime", String.valueOf(t));
		}
	}

	/** A time in ms, later than every one handed out before. */
	synchronized long stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	/** At an EAS login: the XMPP accounts take the password the backend holds (prosody keeps older ones). */
	void signedIn(JSONObject person) {
		if (server.getPlatform().isConnected()) {
			xmpp(person);
		}
	}

	private void setPassword(JSONObject person, String password) {
		person.put("password", password);
		xmpp(person);
	}

	/** Gives the person's XMPP account in each company their password (none yet: nothing to do). */
	private void xmpp(JSONObject person) {
		String password = person.getString("password");
		if (password == null) {
			return;
		}
		Platform platform = server.getPlatform();
		for (JSONObject c : server.companiesOf(person)) {
			String id;
			synchronized (this) {
				id = "account" + (++iqs);
			}
			CompletableFuture<String> answer = new CompletableFuture<>();
			answers.put(id, answer);
			try {
				platform.sendStanza("<iq type='set' id='" + id + "' from='" + platform.getAddress() + "' to='"
						+ platform.getDomain() + "'><account xmlns='urn:stubs:eas:accounts' user='"
						+ Platform.escape(BackendServer.imacct(person, c)) + "' password='" + Platform.escape(password)
						+ "'/></iq>");
				String xml = answer.get(10, TimeUnit.SECONDS);
				if (!"result".equals(Platform.attr(xml, "type"))) {
					throw new IllegalStateException("XMPP account refused: " + xml);
				}
			} catch (Exception e) {
				answers.remove(id);
				throw new IllegalStateException("XMPP account of " + BackendServer.imacct(person, c) + " not set", e);
			}
		}
	}

	/** The app's DES password field, in plain text. */
	static String des(String hex) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY)));
			byte[] in = new byte[hex.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a password field: " + hex, e);
		}
	}
}
