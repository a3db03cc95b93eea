/*
 * Stand-in for the EAS leave-approval service, which can't be had: the leave requests of the seed ("leaves") wait
 * for their approver; each time the approver's app syncs the directory after signing in (contact) the still pending
 * ones are pushed to him as
 * EAS_APPROVE_PUSH through the platform account (the app keeps one row per leave id); UpdateApprovedLeaveServlet
 * takes the approver's decision (leaveid, status 1 agree / 2 refuse, advice) and pushes the outcome to the applicant.
 */
package stubs.backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class Approvals {

	private final BackendServer server;

	Approvals(BackendServer server) {
		this.server = server;
	}

	/** The seed's leave request of that id (live: status and advice change), or null. */
	public synchronized JSONObject leave(String id) {
		for (Object o : server.getSeed().getJSONArray("leaves")) {
			if (((JSONObject) o).getString("leaveid").equals(id)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/** The approver's pending requests in that company, pushed once his app is signed in. */
	synchronized void signedIn(JSONObject person, JSONObject company) {
		for (Object o : server.getSeed().getJSONArray("leaves")) {
			JSONObject leave = (JSONObject) o;
			if (leave.getString("approveid").equals(person.getString("phone")) && leave.getIntValue("status") == 0) {
				push(leave, person, company);
			}
		}
	}

	/** POST leaveid, status ("1" agree, "2" refuse), advice, in the approver's session: {status 1|0, msg}. */
	void update(HttpExchange ex, Map<String, String> p) throws IOException {
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return;
		}
		JSONObject r = new JSONObject(true);
		synchronized (this) {
			JSONObject leave = leave(p.get("leaveid"));
			int status = BackendServer.parseInt(p.get("status"), 0);
			if (leave == null) {
				r.put("status", 0);
				r.put("msg", "请假申请不存在");
			} else if (!leave.getString("approveid").equals(s.person.getString("phone"))) {
				r.put("status", 0);
				r.put("msg", "您不是该申请的审批人");
			} else if (leave.getIntValue("status") != 0) {
				r.put("status", 0);
				r.put("msg", "该申请已审批");
			} else if (status != 1 && status != 2) {
				r.put("status", 0);
				r.put("msg", "审批状态错误");
			} else {
				leave.put("status", status);
				leave.put("advice", p.get("advice") == null ? "" : p.get("advice"));
				push(leave, server.person(leave.getString("applyid")), server.company(s.cid, null));
				r.put("status", 1);
				r.put("msg", "审批成功");
			}
		}
		BackendServer.send(ex, 200, r);
	}

	/** EAS_APPROVE_PUSH: msg_content holds the request as JSON, create_time when it was sent. */
	private void push(JSONObject leave, JSONObject to, JSONObject company) {
		JSONObject c = new JSONObject(true);
		c.put("approvestatus", leave.getString("status"));
		c.put("applyname", server.person(leave.getString("applyid")).getString("name"));
		c.put("approvename", server.person(leave.getString("approveid")).getString("name"));
		for (String key : new String[] {"approvetype", "leaveid", "leavetype", "applyid", "approveid", "starttime", "endtime",
				"duration", "leavereason", "applytime"}) {
			c.put(key, leave.getString(key));
		}
		c.put("approveadvice", leave.getString("advice") == null ? "" : leave.getString("advice"));
		String body = "<msg><msgbiztype>EAS_APPROVE_PUSH</msgbiztype><msg_content>" + Platform.escape(c.toJSONString())
				+ "</msg_content><create_time>" + BackendServer.now() + "</create_time></msg>";
		try {
			server.getPlatform().send("approval", server.getPlatform().jid(BackendServer.imacct(to, company)), body, null);
		} catch (IOException e) {
			e.printStackTrace(); // the platform account is not online: no push
		}
	}
}
