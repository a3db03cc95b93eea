/*
 * Stand-in for the app centre (the "adc" address of the appcheck answer), which can't be had: the plug-in
 * list the app checks against (/adc/check), built from the seed's plug-ins ("appCentre" in seed.json), and
 * their apk, icon and screenshot files; and the order check (/adc/judgeAppOrderRelation), a billing service,
 * which answers "not ordered", always.
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppCentre {

	/** A 1x1 PNG, served for the icons and screenshots. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	private final BackendServer server;
	private final JSONObject seed;
	/** The JSON body of each check received (the client's plug-ins and device). */
	private final List<JSONObject> checks = new CopyOnWriteArrayList<>();
	/** {pkg, detail} of each order check received. */
	private final List<String[]> orderChecks = new CopyOnWriteArrayList<>();

	AppCentre(BackendServer server, JSONObject seed) {
		this.server = server;
		this.seed = seed.getJSONObject("appCentre");
	}

	void handle(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		if (path.equals("/adc/check")) {
			JSONObject body = JSON.parseObject(p.getOrDefault("body", "{}"));
			checks.add(body);
			JSONObject r = new JSONObject(true);
			r.put("serverversion", seed.getIntValue("serverversion"));
			JSONArray list = new JSONArray();
			for (Object o : seed.getJSONArray("plugins")) {
				list.add(plugin((JSONObject) o));
			}
			r.put("plugins", list);
			BackendServer.send(ex, 200, r);
		} else if (path.equals("/adc/judgeAppOrderRelation")) {
			orderChecks.add(new String[] {ex.getRequestHeaders().getFirst("pkg"), ex.getRequestHeaders().getFirst("detail")});
			JSONObject r = new JSONObject(true);
			r.put("flag", false); // billing: never ordered
			BackendServer.send(ex, 200, r);
		} else if (path.startsWith("/adc/files/")) {
			file(ex, path.substring("/adc/files/".length()));
		} else {
			BackendServer.send(ex, 404, BackendServer.status("0", "no such interface: " + path));
		}
	}

	private JSONObject plugin(JSONObject s) {
		JSONObject p = new JSONObject(true);
		p.put("name", s.getString("name"));
		p.put("code", s.getLongValue("code"));
		p.put("digest", BackendServer.md5hex(apk(s)));
		p.put("sort", s.getIntValue("sort"));
		p.put("md5", BackendServer.md5hex(apk(s)));
		p.put("option", 0);
		p.put("type", "apk");
		p.put("desc_detail", s.getString("desc_detail"));
		p.put("desc", s.getString("desc"));
		JSONObject a = new JSONObject(true);
		a.put("version", s.getIntValue("version"));
		a.put("action", s.getString("action"));
		a.put("versionname", s.getString("versionname"));
		a.put("desc", s.getString("versiondesc"));
		a.put("size", String.valueOf(s.getIntValue("sizeKB")));
		a.put("url", files() + apkName(s));
		a.put("logo", files() + s.getString("pkg") + ".icon.png");
		a.put("pkg", s.getString("pkg"));
		JSONArray pics = new JSONArray();
		for (int i = 1; i <= s.getIntValue("screenshots"); i++) {
			pics.add(files() + s.getString("pkg") + ".shot" + i + ".png");
		}
		a.put("descpics", pics);
		a.put("patchurl", "");
		a.put("patchsize", "");
		p.put("androidInfo", a);
		return p;
	}

	/** An apk (the seed's size, with HTTP Range), an icon or a screenshot of a seed plug-in. */
	private void file(HttpExchange ex, String name) throws IOException {
		for (Object o : seed.getJSONArray("plugins")) {
			JSONObject s = (JSONObject) o;
			if (name.equals(apkName(s))) {
				byte[] apk = apk(s);
				String range = ex.getRequestHeaders().getFirst("Range");
				int from = 0;
				if (range != null && range.startsWith("bytes=")) {
					from = Math.min(BackendServer.parseInt(range.substring(6, range.indexOf('-')), 0), apk.length);
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
				}
				BackendServer.sendBytes(ex, range != null ? 206 : 200, "application/vnd.android.package-archive",
						Arrays.copyOfRange(apk, from, apk.length));
				return;
			}
			if (name.startsWith(s.getString("pkg") + ".") && name.endsWith(".png")) {
				BackendServer.sendBytes(ex, 200, "image/png", PNG);
				return;
			}
		}
		BackendServer.send(ex, 404, BackendServer.status("0", "no such file"));
	}

	private String files() {
		return server.base() + "adc/files/";
	}

	private static String apkName(JSONObject s) {
		return s.getString("pkg") + "-" + s.getIntValue("version") + ".apk";
	}

	private static byte[] apk(JSONObject s) {
		byte[] b = new byte[s.getIntValue("sizeKB") * 1024];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i * 13 + s.getIntValue("version"));
		}
		return b;
	}

	public List<JSONObject> getChecks() {
		return checks;
	}

	public List<String[]> getOrderChecks() {
		return orderChecks;
	}
}
