/*
 * Stand-in for the maker's history server (/hms/manage/selectchat, /hms/manage/selectgroup), which can't be had.
 * It knows the messages from the archive file prosody's mod_cmcc_history writes (one JSON line per message a user
 * got: owner, peer, id, time, xml; property hms.archive, else $PROSODY_RUN_DIR/archive.jsonl, else
 * stubs/prosody/run/archive.jsonl) and answers a pull with the messages the user ("from") got from the peer
 * ("to", or the group's room) before the message "begin", newest first, at most "limit", as a JSON array of
 * message XML.
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class History {

	private final Path archive;

	History() {
		String dir = System.getenv("PROSODY_RUN_DIR");
		archive = Paths.get(System.getProperty("hms.archive", (dir == null || dir.isEmpty() ? "stubs/prosody/run" : dir) + "/archive.jsonl"));
	}

	void handle(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		JSONObject q = JSON.parseObject(p.getOrDefault("body", "{}"));
		String domain = System.getProperty("xmpp.domain", "127.0.0.1");
		String peer = path.endsWith("/selectgroup") ? q.getString("group") + "@conference." + domain : q.getString("to") + "@" + domain;
		List<JSONObject> got = new ArrayList<>();
		for (String line : Files.exists(archive) ? Files.readAllLines(archive, StandardCharsets.UTF_8) : List.<String>of()) {
			JSONObject m = line.isEmpty() ? null : JSON.parseObject(line);
			if (m != null && m.getString("owner").equals(q.getString("from") + "@" + domain) && m.getString("peer").equals(peer)) {
				if (m.getString("id").equals(q.getString("begin"))) {
					break;
				}
				got.add(m);
			}
		}
		JSONArray answer = new JSONArray();
		for (int i = got.size() - 1; i >= 0 && answer.size() < BackendServer.parseInt(q.getString("limit"), 20); i--) {
			answer.add(got.get(i).getString("xml"));
		}
		BackendServer.sendBytes(ex, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}
}
