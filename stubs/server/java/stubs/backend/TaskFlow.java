/*
 * Stand-in for the task-flow server (the appcheck's "task" host + service/...), which can't be had. It serves the
 * ten paths the app calls: task/user_timeline, task/create, task/update, task/delete, task/bind_mail,
 * status/timeline, status/create, status/create_pic_media, status/complete and status/read. It keeps the tasks,
 * their members, their statuses (text, picture and voice comments, completion, edits) and who has heard which
 * voice comment, answers with the JSON the app parses, and pushes TASKGROUP_NOTIFY_PUSH through the platform
 * account to the task's other members on every change. Pictures and voice clips go to the file server (/pafs).
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskFlow {

	static final int TEXT = 1, PIC = 2, AUDIO = 3, DELETE = 5, CREATE = 6, COMPLETE = 7, DEADLINE = 8,
			ADD_MEMBER = 16, NAME = 32, DESCRIPTION = 64;

	private final BackendServer server;
	/** task id -> task, in the wire names of task/user_timeline (task_member as a JSONArray), plus "deleted". */
	private final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
	/** task id -> its statuses in order, in the wire names of status/timeline, plus "heard" (uids). */
	private final Map<Long, List<JSONObject>> statuses = new LinkedHashMap<>();
	private long lastTaskId = 10000, lastStatusId = 0;

	TaskFlow(BackendServer server) {
		this.server = server;
	}

	/** The tasks as kept (tests may read them). */
	public synchronized JSONObject task(long id) {
		return tasks.get(id);
	}

	public synchronized List<JSONObject> statuses(long taskId) {
		return new ArrayList<>(statuses.getOrDefault(taskId, new ArrayList<>()));
	}

	/** path: after "/service/". */
	void handle(HttpExchange ex, String path) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> p;
		Map<String, byte[]> files = new LinkedHashMap<>();
		if (type.startsWith("multipart/form-data")) {
			p = multipart(ex, type, files);
		} else {
			p = BackendServer.params(ex);
		}
		JSONObject r;
		synchronized (this) {
			JSONObject person = server.person(p.get("uid"));
			JSONObject company = server.company(null, p.get("org_id"));
			if (path.equals("task/bind_mail.json")) {
				r = bindMail(p);
			} else if (person == null || company == null || !server.companiesOf(person).contains(company)) {
				r = result(1, "用户不存在");
			} else if (path.equals("task/user_timeline.json")) {
				r = userTimeline(person, p);
			} else if (path.equals("task/create.json")) {
				r = create(person, company, p);
			} else if (path.equals("task/update.json")) {
				r = update(person, company, p);
			} else if (path.equals("task/delete.json")) {
				r = delete(person, company, p);
			} else if (path.equals("status/timeline.json")) {
				r = timeline(person, company, p);
			} else if (path.equals("status/create.json")) {
				r = comment(person, company, p, TEXT, p.get("content"), null);
			} else if (path.equals("status/create_pic_media.json")) {
				r = media(person, company, p, files);
			} else if (path.equals("status/complete.json")) {
				r = complete(person, company, p);
			} else if (path.equals("status/read.json")) {
				r = read(person, company, p);
			} else {
				BackendServer.send(ex, 404, result(404, "no such interface: " + path));
				return;
			}
		}
		BackendServer.send(ex, 200, r);
	}

	// ---------------------------------------------------------------- tasks

	private JSONObject userTimeline(JSONObject person, Map<String, String> p) {
		String uid = person.getString("phone");
		long since = BackendServer.parseLong(p.get("since_id")), max = BackendServer.parseLong(p.get("max_id"));
		int count = BackendServer.parseInt(p.get("count"), 0);
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject t : tasks.values()) {
			long id = t.getLongValue("task_id");
			if (!t.getBooleanValue("deleted") && t.getString("org_id").equals(p.get("org_id")) && involves(t, uid)
					&& id > since && (max <= 0 || id < max)) {
				mine.add(wire(t));
			}
		}
		mine.sort((a, b) -> Long.compare(b.getLongValue("update_time"), a.getLongValue("update_time")));
		JSONObject r = result(0, "");
		r.put("tasks", count > 0 && mine.size() > count ? mine.subList(0, count) : mine);
		return r;
	}

	private JSONObject create(JSONObject person, JSONObject company, Map<String, String> p) {
		String uid = person.getString("phone");
		JSONArray members = new JSONArray();
		for (Object m : parseArray(p.get("task_member"))) {
			JSONObject member = server.person(String.valueOf(m));
			if (member == null || !server.companiesOf(member).contains(company)) {
				return result(1, "任务成员" + m + "不存在");
			}
			if (!member.getString("phone").equals(uid) && !members.contains(member.getString("phone"))) {
				members.add(member.getString("phone"));
			}
		}
		long now = System.currentTimeMillis();
		JSONObject t = new JSONObject(true);
		t.put("task_id", ++lastTaskId);
		t.put("org_id", company.getString("gid"));
		t.put("creator_uid", uid);
		t.put("dispatched_uid", "");
		t.put("task_name", nz(p.get("task_name")).trim());
		t.put("task_logo", "");
		t.put("create_time", now);
		t.put("update_time", now);
		t.put("dead_line", BackendServer.parseLong(p.get("dead_line")));
		t.put("complete_state", 0);
		t.put("complete_time", 0);
		t.put("task_member", members);
		t.put("task_type", BackendServer.parseInt(p.get("task_type"), 0));
		t.put("description", "null".equals(p.get("description")) ? "" : nz(p.get("description")));
		t.put("mail_id", "");
		tasks.put(t.getLongValue("task_id"), t);
		statuses.put(t.getLongValue("task_id"), new ArrayList<>());
		JSONObject s = addStatus(t, uid, CREATE, "", null, now);
		push(t, s, uid, "create");
		JSONObject r = result(0, "");
		r.putAll(wire(t));
		return r;
	}

	/** update_param holds task_name, description (always), dead_line (when set), task_member (new ones), mail_id. */
	private JSONObject update(JSONObject person, JSONObject company, Map<String, String> p) {
		String uid = person.getString("phone");
		JSONObject t = tasks.get(BackendServer.parseLong(p.get("task_id")));
		JSONObject refused = refuse(t, uid, company, false, false);
		if (refused != null) {
			return refused;
		}
		JSONObject u = JSON.parseObject(nz(p.get("update_param")));
		if (u == null) {
			return result(1, "参数错误");
		}
		long now = System.currentTimeMillis();
		if (u.containsKey("dead_line") && u.getLongValue("dead_line") != t.getLongValue("dead_line")) {
			t.put("dead_line", u.getLongValue("dead_line"));
			t.put("update_time", now);
			JSONObject c = new JSONObject(true);
			c.put("new_dead_line", t.getLongValue("dead_line"));
			push(t, addStatus(t, uid, DEADLINE, c.toJSONString(), null, now), uid, "update");
		}
		int feature = 0;
		JSONObject c = new JSONObject(true);
		String name = u.containsKey("task_name") ? nz(u.getString("task_name")).trim() : t.getString("task_name");
		if (!name.equals(t.getString("task_name"))) {
			feature |= NAME;
			c.put("new_task_name", name);
			c.put("old_task_name", t.getString("task_name"));
			t.put("task_name", name);
		}
		JSONArray added = new JSONArray();
		for (Object m : parseArray(u.getString("task_member"))) {
			JSONObject member = server.person(String.valueOf(m));
			if (member == null || !server.companiesOf(member).contains(company)) {
				return result(1, "任务成员" + m + "不存在");
			}
			String phone = member.getString("phone");
			if (!involves(t, phone) && !added.contains(phone)) {
				added.add(phone);
			}
		}
		if (!added.isEmpty()) {
			feature |= ADD_MEMBER;
			c.put("add_member", added);
			t.getJSONArray("task_member").addAll(added);
		}
		if (u.containsKey("description") && !nz(u.getString("description")).equals(t.getString("description"))) {
			feature |= DESCRIPTION;
			t.put("description", nz(u.getString("description")));
		}
		if (u.containsKey("mail_id")) {
			t.put("mail_id", u.getString("mail_id").replaceAll("\\s", ""));
		}
		if (feature != 0) {
			t.put("update_time", now);
			push(t, addStatus(t, uid, feature, c.toJSONString(), null, now), uid, "update");
		}
		return result(0, "");
	}

	private JSONObject delete(JSONObject person, JSONObject company, Map<String, String> p) {
		String uid = person.getString("phone");
		JSONObject t = tasks.get(BackendServer.parseLong(p.get("task_id")));
		JSONObject refused = refuse(t, uid, company, true, true);
		if (refused != null) {
			return refused;
		}
		long now = System.currentTimeMillis();
		t.put("deleted", true);
		t.put("update_time", now);
		push(t, addStatus(t, uid, DELETE, "", null, now), uid, "delete");
		return result(0, "");
	}

	/** mail_id: the sent mail's id in Base64; the task keeps them comma-separated. No org_id comes with it. */
	private JSONObject bindMail(Map<String, String> p) {
		JSONObject t = tasks.get(BackendServer.parseLong(p.get("task_id")));
		if (t == null || t.getBooleanValue("deleted")) {
			return result(2, "任务不存在");
		}
		String id = nz(p.get("mail_id")).replaceAll("\\s", "");
		if (id.isEmpty()) {
			return result(1, "参数错误");
		}
		t.put("mail_id", t.getString("mail_id").isEmpty() ? id : t.getString("mail_id") + "," + id);
		JSONObject r = result(0, "");
		r.put("create_time", t.getLongValue("create_time"));
		return r;
	}

	// ---------------------------------------------------------------- statuses

	/**
	 * The task with its statuses, oldest first: count < 0 gives the last -count before since_id (or the last
	 * -count when since_id is 0), count 0 every one after since_id, count > 0 the first count after since_id.
	 */
	private JSONObject timeline(JSONObject person, JSONObject company, Map<String, String> p) {
		String uid = person.getString("phone");
		JSONObject t = tasks.get(BackendServer.parseLong(p.get("task_id")));
		JSONObject refused = refuse(t, uid, company, false, true);
		if (refused != null) {
			return refused;
		}
		long since = BackendServer.parseLong(p.get("since_id"));
		int count = BackendServer.parseInt(p.get("count"), 0);
		List<JSONObject> all = statuses.get(t.getLongValue("task_id")), picked = new ArrayList<>();
		for (JSONObject s : all) {
			long id = s.getLongValue("status_id");
			if (count < 0 ? since <= 0 || id < since : id > since) {
				picked.add(s);
			}
		}
		if (count < 0 && picked.size() > -count) {
			picked = picked.subList(picked.size() + count, picked.size());
		} else if (count > 0 && picked.size() > count) {
			picked = picked.subList(0, count);
		}
		JSONArray out = new JSONArray();
		for (JSONObject s : picked) {
			JSONObject w = new JSONObject(true);
			w.putAll(s);
			w.remove("heard");
			w.put("read", s.getIntValue("feature") == AUDIO && !s.getJSONArray("heard").contains(uid) ? 1 : 0);
			out.add(w);
		}
		JSONObject task = wire(t);
		task.put("status", out);
		JSONObject r = result(0, "");
		r.put("task", task);
		return r;
	}

	private JSONObject comment(JSONObject person, JSONObject company, Map<String, String> p, int feature, String content,
			JSONObject media) {
		String uid = person.getString("phone");
		JSONObject t = tasks.get(BackendServer.parseLong(p.get("task_id")));
		JSONObject refused = refuse(t, uid, company, false, false);
		if (refused != null) {
			return refused;
		}
		if (feature == TEXT && nz(content).trim().isEmpty()) {
			return result(1, "不能发送空的进展");
		}
		long now = System.currentTimeMillis();
		t.put("update_time", now);
		JSONObject s = addStatus(t, uid, feature, content, media, now);
		s.put("packetid", nz(p.get("packetid")));
		push(t, s, uid, "status");
		JSONObject r = result(0, "");
		r.put("status_id", s.getLongValue("status_id"));
		r.put("create_time", now);
		r.put("packetid", s.getString("packetid"));
		if (media != null) {
			r.putAll(media);
		}
		return r;
	}

	/** feature 2: the part "pic" (+ pic_name, pic_width_height); feature 3: "audio" (+ audio_name, audio_duration). */
	private JSONObject media(JSONObject person, JSONObject company, Map<String, String> p, Map<String, byte[]> files) {
		int feature = BackendServer.parseInt(p.get("feature"), 0);
		String part = feature == PIC ? "pic" : feature == AUDIO ? "audio" : null;
		if (part == null || !files.containsKey(part)) {
			return result(1, "没有上传的文件");
		}
		String name = nz(p.getOrDefault(part + "_name", p.get("filename"))).replaceFirst("^/", "");
		JSONObject links = server.getFileServer().keep(name.isEmpty() ? part : name, files.get(part));
		JSONObject media = new JSONObject(true);
		JSONObject content = new JSONObject(true);
		if (feature == PIC) {
			String original = links.getString("original_link");
			String small = links.containsKey("small_link") ? links.getString("small_link") : original;
			String size = nz(p.get("pic_width_height"));
			media.put("pic_name", name);
			media.put("original_pic", arr(original));
			media.put("thumbnail_pic", arr(small));
			media.put("original_pic_width_height", arr(size));
			content.put("thumbnail_pic", arr(small));
			content.put("original_pic", arr(original));
			content.put("pic_width_height", arr(size));
		} else {
			media.put("audio_name", name);
			media.put("audio_url", links.getString("original_link"));
			media.put("audio_duration", BackendServer.parseInt(p.get("audio_duration"), 0));
			content.put("audio_url", media.getString("audio_url"));
			content.put("audio_duration", media.getIntValue("audio_duration"));
		}
		return comment(person, company, p, feature, content.toJSONString(), media);
	}

	private JSONObject complete(JSONObject person, JSONObject company, Map<String, String> p) {
		String uid = person.getString("phone");
		JSONObject t = tasks.get(BackendServer.parseLong(p.get("task_id")));
		JSONObject refused = refuse(t, uid, company, true, false);
		if (refused != null) {
			return refused;
		}
		long now = System.currentTimeMillis();
		t.put("complete_state", 1);
		t.put("complete_time", now);
		t.put("update_time", now);
		JSONObject s = addStatus(t, uid, COMPLETE, "", null, now);
		push(t, s, uid, "complete");
		JSONObject r = result(0, "");
		r.put("status_id", s.getLongValue("status_id"));
		r.put("create_time", now);
		return r;
	}

	private JSONObject read(JSONObject person, JSONObject company, Map<String, String> p) {
		long id = BackendServer.parseLong(p.get("status_id"));
		for (Map.Entry<Long, List<JSONObject>> e : statuses.entrySet()) {
			for (JSONObject s : e.getValue()) {
				if (s.getLongValue("status_id") == id && involves(tasks.get(e.getKey()), person.getString("phone"))) {
					if (!s.getJSONArray("heard").contains(person.getString("phone"))) {
						s.getJSONArray("heard").add(person.getString("phone"));
					}
					return result(0, "");
				}
			}
		}
		return result(2, "动态不存在");
	}

	// ---------------------------------------------------------------- rules

	/** Why uid may not act on the task (null: it may); creatorOnly for complete and delete; evenCompleted for reading and deleting. */
	private JSONObject refuse(JSONObject t, String uid, JSONObject company, boolean creatorOnly, boolean evenCompleted) {
		if (t == null || t.getBooleanValue("deleted") || !t.getString("org_id").equals(company.getString("gid"))) {
			return result(2, "任务不存在");
		}
		if (!involves(t, uid)) {
			return result(3, "您不是该任务的成员");
		}
		if (creatorOnly && !t.getString("creator_uid").equals(uid)) {
			return result(4, "只有任务创建者才能执行此操作");
		}
		if (!evenCompleted && t.getIntValue("complete_state") == 1) {
			return result(5, "任务已归档，不能修改");
		}
		return null;
	}

	private static boolean involves(JSONObject t, String uid) {
		return t.getString("creator_uid").equals(uid) || t.getJSONArray("task_member").contains(uid);
	}

	private JSONObject addStatus(JSONObject t, String uid, int feature, String content, JSONObject media, long now) {
		JSONObject s = new JSONObject(true);
		s.put("status_id", ++lastStatusId);
		s.put("task_id", t.getLongValue("task_id"));
		s.put("feature", feature);
		s.put("content", content);
		s.put("create_time", now);
		s.put("packetid", "");
		s.put("uid", uid);
		JSONObject user = new JSONObject(true);
		user.put("uid", uid);
		user.put("user_name", server.person(uid).getString("name"));
		user.put("user_logo", "");
		s.put("user", user);
		if (media != null) {
			s.putAll(media);
		}
		s.put("heard", arr(uid));
		statuses.get(t.getLongValue("task_id")).add(s);
		return s;
	}

	/** The task as the app reads it: task_member as the text of a JSON array. */
	private static JSONObject wire(JSONObject t) {
		JSONObject w = new JSONObject(true);
		w.putAll(t);
		w.remove("deleted");
		w.remove("org_id");
		w.put("task_member", t.getJSONArray("task_member").toJSONString());
		return w;
	}

	// ---------------------------------------------------------------- pushes

	/**
	 * TASKGROUP_NOTIFY_PUSH to every member but the one who acted: XML whose msg_content holds XML whose text
	 * holds {"message": "<the task and status as JSON>", "action": ...}.
	 */
	private void push(JSONObject t, JSONObject status, String actor, String action) {
		JSONObject m = wire(t);
		m.put("status_id", status.getLongValue("status_id"));
		m.put("feature", status.getIntValue("feature"));
		m.put("content", status.getString("content"));
		m.put("create_time", status.getLongValue("create_time"));
		m.put("uid", actor);
		m.put("packetid", status.getString("packetid"));
		JSONObject text = new JSONObject(true);
		text.put("message", m.toJSONString());
		text.put("action", action);
		String inner = "<msg><text>" + Platform.escape(text.toJSONString()) + "</text></msg>";
		String body = "<msg><msgbiztype>TASKGROUP_NOTIFY_PUSH</msgbiztype><msg_content>" + Platform.escape(inner)
				+ "</msg_content><create_time>" + BackendServer.now() + "</create_time></msg>";
		JSONObject company = server.company(null, t.getString("org_id"));
		Set<String> to = new LinkedHashSet<>();
		to.add(t.getString("creator_uid"));
		for (Object o : t.getJSONArray("task_member")) {
			to.add(String.valueOf(o));
		}
		to.remove(actor);
		for (String phone : to) {
			try {
				server.getPlatform().send("taskflow", server.getPlatform().jid(BackendServer.imacct(server.person(phone), company)),
						body, null);
			} catch (IOException e) {
				e.printStackTrace(); // the platform account is not online: no push, as on the real server
			}
		}
	}

	// ---------------------------------------------------------------- files

	/** multipart/form-data: text fields into the map, parts with a filename into files by their field name. */
	private static Map<String, String> multipart(HttpExchange ex, String type, Map<String, byte[]> files) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		for (FileServer.Part part : FileServer.parts(ex.getRequestBody().readAllBytes(), type)) {
			if (part.fileName != null) {
				files.put(part.name, part.content);
			} else {
				p.put(part.name, new String(part.content, StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	// ---------------------------------------------------------------- plumbing

	private static JSONArray arr(Object value) {
		JSONArray a = new JSONArray();
		a.add(value);
		return a;
	}

	private static JSONArray parseArray(String s) {
		try {
			JSONArray a = JSON.parseArray(nz(s).trim().isEmpty() ? "[]" : s);
			return a == null ? new JSONArray() : a;
		} catch (RuntimeException e) {
			return new JSONArray();
		}
	}

	private static JSONObject result(int result, String msg) {
		JSONObject r = new JSONObject(true);
		r.put("result", result);
		r.put("error_msg", msg);
		return r;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
