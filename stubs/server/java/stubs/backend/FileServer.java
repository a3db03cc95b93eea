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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
		if (!type.contains("boundary=")) {
			BackendServer.send(ex, 400, BackendServer.status("0", "multipart expected"));
			return;
		}
		String fileName = null;
		Part file = null;
		for (Part part : parts(ex.getRequestBody().readAllBytes(), type)) {
			if (part.fileName != null) {
				file = part;
			} else if (part.name.equals("fileName")) {
				fileName = new String(part.content, StandardCharsets.UTF_8);
			}
		}
		if (file == null) {
			BackendServer.send(ex, 400, BackendServer.status("0", "no file part"));
			return;
		}
		BackendServer.send(ex, 200, keep(fileName == null || fileName.isEmpty() ? file.fileName : fileName, file.content));
	}

	/** Keeps the bytes as an upload does; the upload's answer: "original_link", and "small_link" for an image. */
	JSONObject keep(String stored, byte[] bytes) {
		String id = store(stored, bytes);
		int dot = stored.lastIndexOf('.');
		String stem = dot > 0 ? stored.substring(0, dot) : stored, ext = dot > 0 ? stored.substring(dot) : "";
		JSONObject r = BackendServer.status("1", "");
		r.put("original_link", server.base() + "pafs/original/" + id + "/" + encode(stored));
		String mime = URLConnection.guessContentTypeFromName(stored);
		if (mime != null && mime.startsWith("image/")) {
			r.put("small_link", server.base() + "pafs/small/" + id + "/" + encode(stem + "_small" + ext));
		}
		return r;
	}

	/** One part of a multipart/form-data body: its field name, its file name (null for a text field), its bytes. */
	static class Part {
		final String name, fileName;
		final byte[] content;

		Part(String name, String fileName, byte[] content) {
			this.name = name;
			this.fileName = fileName;
			this.content = content;
		}
	}

	/** The parts of a multipart/form-data body with the boundary the content type names. */
	static List<Part> parts(byte[] body, String type) {
		List<Part> parts = new ArrayList<>();
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return parts;
		}
		byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
			int next = indexOf(body, delimiter, at + delimiter.length);
			int head = at + delimiter.length + 2;
			int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			if (next < 0 || split < 0 || split > next) {
				break;
			}
			String headers = new String(body, head, split - head, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("\\sname=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			parts.add(new Part(name.find() ? name.group(1) : "", filename.find() ? filename.group(1) : null,
					Arrays.copyOfRange(body, split + 4, next - 2)));
			at = next;
		}
		return parts;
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

	private static int indexOf(byte[] data, byte[] what, int from) {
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
