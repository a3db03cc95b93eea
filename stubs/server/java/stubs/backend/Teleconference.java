/*
 * Stand-in for the conference platform behind the EAS interface (createConf, joinConf, delPartners), which can't
 * be had. It keeps each conference's members and their status, "calls" each new member's phone (a seed person's
 * phone answers after seed teleconference.answerSeconds, any other number fails), and pushes every change as
 * confPartnersStatus to the members through the platform account. Minutes are counted per member from answering
 * to leaving; a company whose seed minutes are used up can create no conference.
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Teleconference {

	/** Member status codes, as the app reads them. */
	static final String INVITING = "1", CALLING = "2", INVITE_FAILED = "4", DELETED = "5";

	/** One conference: its host, access number and members (host first) by phone. */
	public static class Conf {
		public final String id, phone, caller, cid;
		public final Map<String, Member> members = new LinkedHashMap<>();

		Conf(String id, String phone, String caller, String cid) {
			this.id = id;
			this.phone = phone;
			this.caller = caller;
			this.cid = cid;
		}
	}

	public static class Member {
		public final String phone;
		public final boolean caller;
		public volatile String status = INVITING;
		volatile long answered, left;

		Member(String phone, boolean caller) {
			this.phone = phone;
			this.caller = caller;
		}
	}

	private final BackendServer server;
	private final Map<String, Conf> confs = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger(1);
	private final ScheduledExecutorService phones = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "conference-phones");
		t.setDaemon(true);
		return t;
	});

	Teleconference(BackendServer server) {
		this.server = server;
	}

	/** The conferences created so far, by id. */
	public Map<String, Conf> getConferences() {
		return confs;
	}

	boolean serves(String path) {
		return path.equals("/eas/createConf") || path.equals("/eas/joinConf") || path.equals("/eas/delPartners");
	}

	void handle(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return;
		}
		String me = s.person.getString("phone");
		if (!me.equals(p.get("caller"))) {
			BackendServer.send(ex, 200, BackendServer.status("0", "主叫号码与登录用户不符"));
			return;
		}
		JSONObject r;
		synchronized (this) {
			if (path.endsWith("createConf")) {
				r = create(me, s.cid, phones(p.get("callee")));
			} else {
				Conf c = confs.get(String.valueOf(p.get("confId")));
				if (c == null || !c.caller.equals(me) || !c.phone.equals(p.get("phone"))) {
					r = BackendServer.status("0", "会议不存在");
				} else if (path.endsWith("joinConf")) {
					r = invite(c, phones(p.get("callee")));
				} else {
					r = kick(c, p.get("callee"));
				}
			}
		}
		BackendServer.send(ex, 200, r);
	}

	private JSONObject create(String caller, String cid, List<String> callees) {
		callees.remove(caller);
		if (callees.isEmpty()) {
			return BackendServer.status("0", "请选择参会人");
		}
		if (minutesLeft(cid) <= 0) {
			return BackendServer.status("0", "会议时长已用完");
		}
		if (callees.size() + 1 > setting("maxMembers")) {
			return BackendServer.status("0", "参会人数超过上限");
		}
		JSONArray numbers = server.getSeed().getJSONObject("teleconference").getJSONArray("accessNumbers");
		int n = ids.getAndIncrement();
		Conf c = new Conf(String.valueOf(n), numbers.getString((n - 1) % numbers.size()), caller, cid);
		c.members.put(caller, new Member(caller, true));
		confs.put(c.id, c);
		JSONObject r = invite(c, callees);
		r.put("phone", c.phone);
		r.put("conferenceId", c.id);
		return r;
	}

	/** New numbers and members who left or failed are called again; the others stay as they are. */
	private JSONObject invite(Conf c, List<String> callees) {
		List<Member> calling = new ArrayList<>();
		for (Member m : c.members.values()) {
			if (m.status.equals(INVITING)) {
				calling.add(m);
			}
		}
		for (String phone : callees) {
			Member m = c.members.get(phone);
			if (m != null && (m.status.equals(INVITING) || m.status.equals(CALLING))) {
				continue;
			}
			if (active(c) + 1 > setting("maxMembers")) {
				return BackendServer.status("0", "参会人数超过上限");
			}
			if (m == null) {
				m = new Member(phone, false);
				c.members.put(phone, m);
			}
			m.status = INVITING;
			m.left = 0;
			calling.add(m);
		}
		// the platform starts calling once it has answered the request, and the phones answer later
		phones.schedule(() -> answer(c, new ArrayList<>()), 300, TimeUnit.MILLISECONDS);
		phones.schedule(() -> answer(c, calling), setting("answerSeconds"), TimeUnit.SECONDS);
		return BackendServer.status("1", "");
	}

	/** The calling phones answer (or fail); then the members' statuses go out. */
	private synchronized void answer(Conf c, List<Member> calling) {
		for (Member m : calling) {
			if (m.status.equals(INVITING)) {
				m.status = server.person(m.phone) != null ? CALLING : INVITE_FAILED;
				m.answered = m.status.equals(CALLING) ? System.currentTimeMillis() : 0;
			}
		}
		push(c, null);
	}

	private JSONObject kick(Conf c, String phone) {
		Member m = c.members.get(phone);
		if (m == null || m.caller || m.status.equals(DELETED)) {
			return BackendServer.status("0", "该成员不在会议中");
		}
		if (m.status.equals(CALLING)) {
			m.left = System.currentTimeMillis();
		}
		m.status = DELETED;
		push(c, m);
		return BackendServer.status("1", "");
	}

	private int active(Conf c) {
		int n = 0;
		for (Member m : c.members.values()) {
			n += m.status.equals(INVITING) || m.status.equals(CALLING) ? 1 : 0;
		}
		return n;
	}

	/** Minutes talked in the company's conferences: each member's, from answering to leaving (or now), begun minutes. */
	public synchronized int consumedMinutes(String cid) {
		long now = System.currentTimeMillis();
		int minutes = 0;
		for (Conf c : confs.values()) {
			for (Member m : c.members.values()) {
				if (c.cid.equals(cid) && m.answered > 0) {
					minutes += (int) ((((m.left > 0 ? m.left : now) - m.answered) + 59999) / 60000);
				}
			}
		}
		return minutes;
	}

	/** The company's seed minutes (teleconference.minutes) less those consumed. */
	public int minutesLeft(String cid) {
		return server.getSeed().getJSONObject("teleconference").getJSONObject("minutes").getIntValue(cid)
				- consumedMinutes(cid);
	}

	/** Sends the members' statuses to each member still in the conference, and to one just removed. */
	private void push(Conf c, Member removed) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray status = new JSONArray();
		for (Member m : c.members.values()) {
			JSONObject o = new JSONObject(true);
			o.put("callee", m.phone);
			o.put("status", m.status);
			o.put("speak", "false");
			o.put("iscaller", String.valueOf(m.caller));
			o.put("begin", m.answered > 0 ? time.format(new Date(m.answered)) : "");
			o.put("mute", "false");
			o.put("end", m.left > 0 ? time.format(new Date(m.left)) : "");
			status.add(o);
		}
		JSONObject content = new JSONObject();
		content.put("confPartnersStatus", status);
		String body = "<msg><msgbiztype>EAS_CONFPARTNERSSTATUS_DOWN</msgbiztype><create_time>" + BackendServer.now()
				+ "</create_time><msg_content>" + content.toJSONString() + "</msg_content></msg>";
		JSONObject company = server.company(c.cid, null);
		for (Member m : c.members.values()) {
			JSONObject person = server.person(m.phone);
			if (person != null && (!m.status.equals(DELETED) || m == removed)) {
				try { // a status that is over by then is not kept for a member who is offline
					server.getPlatform().send("conference", server.getPlatform().jid(BackendServer.imacct(person, company)),
							body, "<no-store xmlns='urn:xmpp:hints'/>");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private int setting(String name) {
		return server.getSeed().getJSONObject("teleconference").getIntValue(name);
	}

	private static List<String> phones(String callee) {
		List<String> list = new ArrayList<>();
		for (String phone : (callee == null ? "" : callee).split(";")) {
			if (!phone.trim().isEmpty() && !list.contains(phone.trim())) {
				list.add(phone.trim());
			}
		}
		return list;
	}

	void stop() {
		phones.shutdownNow();
	}
}
