/*
 * Stand-in for the device-management (MDM) server, which can't be had: POST /mdm-web/httpanalysis takes
 * {"type": "<request type>", "body": {...}} and answers {"code": 0} on success. Type 2 (the push token upload)
 * signs a device up: its push client id with the user, company and device description, kept per client id.
 * An administrator's remote erase (orderErase) computes the push payload for each of a user's devices,
 * {"value": DES("{\"type\":1}")} with the key shared with the app's MDM library; the push cloud that carries
 * it to the device's push SDK can't be had, so the caller delivers it.
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MdmServer {

	/** A signed-up device. */
	public static class Device {
		public final String clientId, username, companyId;
		public final JSONObject deviceInfo;

		Device(String clientId, String username, String companyId, JSONObject deviceInfo) {
			this.clientId = clientId;
			this.username = username;
			this.companyId = companyId;
			this.deviceInfo = deviceInfo;
		}
	}

	static final int SUCCESS = 0, NOT_LOGIN = -1, BAD_REQUEST = 1;
	private static final byte[] KEY = "mdm#sdk1".getBytes(StandardCharsets.UTF_8);

	private final BackendServer server;
	private final Map<String, Device> devices = new ConcurrentHashMap<>();

	MdmServer(BackendServer server) {
		this.server = server;
	}

	/** The signed-up devices by push client id. */
	public Map<String, Device> getDevices() {
		return devices;
	}

	void handle(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject request;
		try {
			request = JSON.parseObject(p.get("body"));
		} catch (RuntimeException e) {
			request = null;
		}
		JSONObject body = request == null ? null : request.getJSONObject("body");
		int code;
		if (body == null) {
			code = BAD_REQUEST;
		} else if ("2".equals(request.getString("type"))) {
			code = signUp(body);
		} else {
			code = BAD_REQUEST;
		}
		JSONObject r = new JSONObject(true);
		r.put("code", code);
		BackendServer.send(ex, 200, r);
	}

	/** The token upload: the user must belong to the company (its group code); the client id may not be empty. */
	private int signUp(JSONObject body) {
		String clientId = body.getString("tokenId");
		JSONObject person = server.person(body.getString("username"));
		String gid = body.getString("companyid");
		if (clientId == null || clientId.isEmpty()) {
			return BAD_REQUEST;
		}
		if (person == null || server.company(null, gid) == null || !server.companiesOf(person).contains(server.company(null, gid))) {
			return NOT_LOGIN;
		}
		JSONObject info;
		try {
			info = JSON.parseObject(body.getString("deviceInfo"));
		} catch (RuntimeException e) {
			return BAD_REQUEST;
		}
		devices.put(clientId, new Device(clientId, person.getString("phone"), gid, info));
		return SUCCESS;
	}

	/** A remote erase of the user's devices: the push payload for each device's client id. */
	public Map<String, byte[]> orderErase(String username) {
		Map<String, byte[]> payloads = new LinkedHashMap<>();
		for (Device d : devices.values()) {
			if (d.username.equals(username)) {
				payloads.put(d.clientId, ("{\"value\":\"" + des("{\"type\":1}") + "\"}").getBytes(StandardCharsets.UTF_8));
			}
		}
		return payloads;
	}

	private static String des(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
