/*
 * Stand-in for the maker's file server (/pafs/...), which can't be had: a multipart upload to
 * /pafs/rest/uploadservices/... stores the file part's bytes and answers {"original_link", "small_link" (images)};
 * a GET of any link the app derives from those (/pafs/original/, /original/real/, /small/, /middle/ + the
 * stored id) serves the stored bytes.
 */
package stubs.backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer {

	/** A stored upload. */
	public static class StoredFile {
		public final String name;
		public final byte[] bytes;

		StoredFile(String name, byte[] bytes) {
			this.name = name;
			this.bytes = bytes;
		}
	}

	private static final Pattern LINK = Pattern.compile("^/pafs/(?:original/real|original|small|middle)/(\\d+)/");
	private final BackendServer server;
	private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(1000);

	FileServer(BackendServer server) {
		this.server = server;
	}

	/** Every stored upload by its id. */
	public Map<String, StoredFile> getFiles() {
		return files;
	}

	void handle(HttpExchange ex, String path) throws IOException {
		Matcher m = LINK.matcher(path);
		if (path.startsWith("/pafs/rest/uploadservices/") && "POST".equals(ex.getRequestMethod())) {
			upload(ex);
		} else if (m.find() && files.containsKey(m.group(1))) {
			StoredFile f = files.get(m.group(1));
			String type = URLConnection.guessContentTypeFromName(f.name);
			BackendServer.sendBytes(ex, 200, type == null ? "application/octet-stream" : type, f.bytes);
		} else {
			BackendServer.send(ex, 404, BackendServer.status("0", "no such file: " + path));
		}
	}

	/** multipart/form-data: the text field "fileName" and one part with a filename (the app names it after the file). */
	private void upload(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (b < 0) {
			BackendServer.send(ex, 400, BackendServer.status("0", "multipart expected"));
			return;
		}
		byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		String fileName = null;
		StoredFile file = null;
		for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
			int next = indexOf(body, delimiter, at + delimiter.length);
			int head = at + delimiter.length + 2;
			int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			if (next < 0 || split < 0 || split > next) {
				break;
			}
			String headers = new String(body, head, split - head, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, split + 4, next - 2);
			Matcher name = Pattern.compile("\\sname=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (filename.find()) {
				file = new StoredFile(filename.group(1), content);
			} else if (name.find() && name.group(1).equals("fileName")) {
				fileName = new String(content, StandardCharsets.UTF_8);
			}
			at = next;
		}
		if (file == null) {
			BackendServer.send(ex, 400, BackendServer.status("0", "no file part"));
			return;
		}
		String id = String.valueOf(ids.incrementAndGet());
		String stored = fileName == null || fileName.isEmpty() ? file.name : fileName;
		files.put(id, new StoredFile(stored, file.bytes));
		int dot = stored.lastIndexOf('.');
		String stem = dot > 0 ? stored.substring(0, dot) : stored, ext = dot > 0 ? stored.substring(dot) : "";
		JSONObject r = BackendServer.status("1", "");
		r.put("original_link", server.base() + "pafs/original/" + id + "/" + encode(stored));
		String mime = URLConnection.guessContentTypeFromName(stored);
		if (mime != null && mime.startsWith("image/")) {
			r.put("small_link", server.base() + "pafs/small/" + id + "/" + encode(stem + "_small" + ext));
		}
		BackendServer.send(ex, 200, r);
	}

	/** Keeps the bytes as a new upload under that name; its id. */
	String store(String name, byte[] bytes) {
		String id = String.valueOf(ids.incrementAndGet());
		files.put(id, new StoredFile(name, bytes));
		return id;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
