/*
 * Stand-in for the EAS paths behind the More tab in the app's own backend, which can't be had: feedback (kept),
 * confTime (the company's conference minutes: the seed's teleconference.minutes and those talked, Teleconference), logurl (an uploaded log's link,
 * kept) and visibility (who sees whose phone, from the seed's "visibility"; everything visible when absent).
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Services {

	private final BackendServer server;
	private final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();

	Services(BackendServer server) {
		this.server = server;
	}

	/** Serves the path (after /eas/) if it is one of these; false otherwise. */
	boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		if (!path.equals("feedback") && !path.equals("confTime") && !path.equals("logurl") && !path.equals("visibility")) {
			return false;
		}
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return true;
		}
		if (path.equals("feedback")) {
			String text = p.get("feedback");
			if (text == null || text.trim().isEmpty()) {
				BackendServer.send(ex, 200, BackendServer.status("0", "反馈内容不能为空"));
				return true;
			}
			p.put("phone", s.person.getString("phone"));
			p.put("time", BackendServer.now());
			feedback.add(p);
			BackendServer.send(ex, 200, BackendServer.status("1", "提交成功，感谢您的反馈"));
		} else if (path.equals("confTime")) {
			int total = server.getSeed().getJSONObject("teleconference").getJSONObject("minutes").getIntValue(s.cid);
			JSONObject r = BackendServer.status(total > 0 ? "1" : "0", total > 0 ? "" : "未开通电话会议");
			if (total > 0) {
				r.put("total", total);
				r.put("consume", server.getTeleconference().consumedMinutes(s.cid));
			}
			BackendServer.send(ex, 200, r);
		} else if (path.equals("logurl")) {
			if (p.get("logurl") == null || p.get("logurl").isEmpty()) {
				BackendServer.send(ex, 200, BackendServer.status("0", "缺少日志地址"));
				return true;
			}
			p.put("phone", s.person.getString("phone"));
			logs.add(p);
			BackendServer.send(ex, 200, BackendServer.status("1", ""));
		} else {
			JSONObject v = server.getSeed().getJSONObject("visibility");
			v = v == null ? null : v.getJSONObject(s.cid);
			JSONObject leader = new JSONObject(true);
			leader.put("leaderVisibility", v == null ? 1 : v.getIntValue("leaderVisibility"));
			leader.put("leaderPhoneVisibility", v == null ? 1 : v.getIntValue("leaderPhoneVisibility"));
			JSONObject r = new JSONObject(true);
			r.put("status", 1);
			r.put("leaderVisibility", leader);
			JSONObject list = new JSONObject(true);
			list.put("visibilityList", v == null || v.getJSONArray("orgs") == null ? new JSONArray() : v.getJSONArray("orgs"));
			JSONArray person = new JSONArray();
			person.add(list);
			r.put("personVisibility", person);
			BackendServer.send(ex, 200, r);
		}
		return true;
	}

	/** Form fields of each feedback received, with the sender's phone and the time. */
	public List<Map<String, String>> getFeedback() {
		return feedback;
	}

	/** Form fields of each logurl report. */
	public List<Map<String, String>> getLogs() {
		return logs;
	}
}
