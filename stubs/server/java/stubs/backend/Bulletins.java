/*
 * Stand-in for the enterprise bulletins ("通知") of the app's own backend, which can't be had. Each seed bulletin
 * ("bulletins") goes once to each user of its company, from the platform account (Platform) with
 * EMS_BIZ_NOTIFY_PUSH in the body, when the signed-in user syncs the directory (online then, with the local
 * database open: none piles up for users who are not); publish() adds one. noticeinfo_multi gives a
 * bulletin's paragraphs (text and picture links); the pictures (GET /eas/bulletin/<id>/<n>.png) are plain
 * placeholders of the size and colour the seed gives.
 */
package stubs.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Bulletins {

	private final BackendServer server;
	/** "phone/bulletin id" of each bulletin sent */
	private final Set<String> sent = ConcurrentHashMap.newKeySet();

	Bulletins(BackendServer server) {
		this.server = server;
	}

	private JSONArray all() {
		JSONArray a = server.getSeed().getJSONArray("bulletins");
		if (a == null) {
			server.getSeed().put("bulletins", a = new JSONArray());
		}
		return a;
	}

	/** Sends the company's bulletins the person has not had yet (the platform offline: none now, all next time). */
	void signedIn(JSONObject person, JSONObject company) {
		for (Object o : all()) {
			JSONObject b = (JSONObject) o;
			if (b.getString("cid").equals(company.getString("cid"))) {
				push(b, person, company);
			}
		}
	}

	/** A new bulletin of its company ("cid"): each of its users gets it at their next directory sync. */
	public void publish(JSONObject bulletin) {
		all().add(bulletin);
	}

	private void push(JSONObject b, JSONObject person, JSONObject company) {
		String key = person.getString("phone") + "/" + b.getString("id");
		if (!sent.add(key)) {
			return;
		}
		JSONObject content = new JSONObject(true);
		content.put("title", b.getString("title"));
		content.put("id", b.getString("id"));
		content.put("picUrl", picture(b, 0));
		String body = "<notify><msg_type>EMS_BIZ_NOTIFY_PUSH</msg_type><create_time>" + b.getString("time")
				+ "</create_time><msg_digest>" + Platform.escape(b.getString("digest")) + "</msg_digest><msg_content>"
				+ Platform.escape(content.toJSONString()) + "</msg_content></notify>";
		try {
			Platform platform = server.getPlatform();
			platform.send("notice", platform.jid(BackendServer.imacct(person, company)), body, null);
		} catch (IOException notConnected) {
			sent.remove(key);
		}
	}

	/** The link of the bulletin's first picture in paragraph n or after; "" when it has none. */
	private String picture(JSONObject b, int from) {
		JSONArray paragraphs = b.getJSONArray("paragraphs");
		for (int i = from; i < paragraphs.size(); i++) {
			if (paragraphs.getJSONObject(i).getJSONObject("picture") != null) {
				return server.base() + "eas/bulletin/" + b.getString("id") + "/" + i + ".png";
			}
		}
		return "";
	}

	private JSONObject bulletin(String id) {
		for (Object o : all()) {
			if (((JSONObject) o).getString("id").equals(id)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/** Serves noticeinfo_multi and the pictures (path after /eas/); false for other paths. */
	boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		if (path.startsWith("bulletin/") && path.endsWith(".png")) {
			String[] part = path.split("/");
			JSONObject b = bulletin(part[1]);
			int n = BackendServer.parseInt(part[2].replace(".png", ""), -1);
			JSONObject pic = b == null || n < 0 || n >= b.getJSONArray("paragraphs").size() ? null
					: b.getJSONArray("paragraphs").getJSONObject(n).getJSONObject("picture");
			if (pic == null) {
				BackendServer.send(ex, 404, BackendServer.status("0", "no such picture"));
			} else {
				BackendServer.sendBytes(ex, 200, "image/png", png(pic.getIntValue("width"), pic.getIntValue("height"),
						Integer.parseInt(pic.getString("color").substring(1), 16)));
			}
			return true;
		}
		if (!path.equals("noticeinfo_multi")) {
			return false;
		}
		BackendServer.Session s = server.auth(ex, true);
		if (s == null) {
			return true;
		}
		JSONArray data = new JSONArray();
		for (String id : String.valueOf(p.get("noticeIds")).split(",")) {
			JSONObject b = bulletin(id.trim());
			if (b != null && b.getString("cid").equals(s.cid)) {
				JSONArray text = new JSONArray();
				JSONArray paragraphs = b.getJSONArray("paragraphs");
				for (int i = 0; i < paragraphs.size(); i++) {
					JSONObject e = new JSONObject(true);
					e.put("text", paragraphs.getJSONObject(i).getString("text") == null ? "" : paragraphs.getJSONObject(i).getString("text"));
					e.put("picUrl", paragraphs.getJSONObject(i).getJSONObject("picture") == null ? "" : picture(b, i));
					text.add(e);
				}
				JSONObject d = new JSONObject(true);
				d.put("id", b.getString("id"));
				d.put("main_text", text.toJSONString());
				data.add(d);
			}
		}
		JSONObject r = BackendServer.status(data.isEmpty() ? "0" : "1", data.isEmpty() ? "通知不存在" : "");
		r.put("data", data);
		BackendServer.send(ex, 200, r);
		return true;
	}

	/** A PNG of one colour (0xRRGGBB). */
	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + 3 * width];
			for (int x = 0; x < width; x++) {
				row[1 + 3 * x] = (byte) (rgb >> 16);
				row[2 + 3 * x] = (byte) (rgb >> 8);
				row[3 + 3 * x] = (byte) rgb;
			}
			for (int y = 0; y < height; y++) {
				z.write(row);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
