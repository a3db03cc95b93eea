/*
 * Stand-in for the platform's push account on the maker's XMPP server, which can't be had: an XMPP component
 * "pubacct.<domain>" (XEP-0114) on prosody, through which the backend stand-in sends the pushes that the app
 * recognises by a sender containing "pubacct" (tasks, approvals, bulletins, conference status, office and
 * public-account messages), and hears what the app sends to addresses at pubacct.<domain>.
 * Prosody's side: the Component "pubacct.<domain>" in stubs/prosody/prosody.cfg.lua.
 */
package stubs.backend;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Platform {

	/** The component's secret, as in prosody.cfg.lua. */
	public static final String SECRET = "platform-secret";

	private final String domain;
	private final int port;
	/** The JVM-wide key of the connected platform's way to let go of the component. */
	private static final String OWNER = "stubs.backend.Platform.owner";
	private final Runnable release = this::disconnect;
	private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
	private Socket socket;
	private Writer out;
	private int ids;

	public Platform(String domain, int port) {
		this.domain = domain;
		this.port = port;
	}

	/** "pubacct.<domain>", the component's address. */
	public String getAddress() {
		return "pubacct." + domain;
	}

	/** The XMPP domain of the users ("127.0.0.1" here). */
	public String getDomain() {
		return domain;
	}

	/** Each stanza the component receives, as its XML text, goes to every listener. */
	public void addListener(Consumer<String> listener) {
		listeners.add(listener);
	}

	public synchronized boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	/**
	 * Connects and authenticates the component (XEP-0114); a no-op when connected. Prosody takes one connection
	 * of the component, so the platform of another backend in this JVM (a test class's before) lets go first.
	 */
	public void connect() throws IOException {
		Object owner = System.getProperties().get(OWNER);
		if (!isConnected() && owner instanceof Runnable && owner != release) {
			((Runnable) owner).run();
		}
		for (int i = 0; ; i++) {
			try {
				connectOnce();
				return;
			} catch (IOException refused) { // prosody has not yet seen the other one go
				if (i == 20) {
					throw refused;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw refused;
				}
			}
		}
	}

	private synchronized void connectOnce() throws IOException {
		if (isConnected()) {
			return;
		}
		Socket s = new Socket("127.0.0.1", port);
		Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
		Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		w.write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
				+ getAddress() + "'>");
		w.flush();
		String header = readUntil(in, '>');
		while (header.startsWith("<?")) {
			header = readUntil(in, '>');
		}
		String id = attr(header, "id");
		w.write("<handshake>" + sha1hex(id + SECRET) + "</handshake>");
		w.flush();
		String answer = readStanza(in);
		if (answer == null || !answer.startsWith("<handshake")) {
			s.close();
			throw new IOException("component handshake refused: " + answer);
		}
		socket = s;
		out = w;
		System.getProperties().put(OWNER, release);
		Thread reader = new Thread(() -> {
			try {
				for (String stanza; (stanza = readStanza(in)) != null; ) {
					for (Consumer<String> l : listeners) {
						try {
							l.accept(stanza);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException ignored) {
			}
			close(s);
		}, "platform-component");
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
		if (socket == s) {
			socket = null;
		}
	}

	public synchronized void disconnect() {
		if (socket != null) {
			close(socket);
		}
	}

	/**
	 * Sends a chat message from "<fromLocal>@pubacct.<domain>" (or the bare component when fromLocal is null)
	 * to a user's bare address, with the body escaped and extra child elements as given.
	 */
	public String send(String fromLocal, String to, String body, String extraXml) throws IOException {
		String id;
		synchronized (this) {
			id = "platform" + (++ids);
		}
		String from = fromLocal == null ? getAddress() : fromLocal + "@" + getAddress();
		sendStanza("<message type='chat' id='" + id + "' from='" + escape(from) + "' to='" + escape(to) + "'><body>"
				+ escape(body) + "</body>" + (extraXml == null ? "" : extraXml) + "</message>");
		return id;
	}

	/** Sends one stanza as it is, connecting first if needed. */
	public synchronized void sendStanza(String xml) throws IOException {
		connect();
		out.write(xml);
		out.flush();
	}

	/** A user's bare JID: the app logs in as the IM account, as run.sh registers it. */
	public String jid(String imacct) {
		return imacct + "@" + domain;
	}

	// ---------------------------------------------------------------- stanza text

	private static String readUntil(Reader in, char end) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1; ) {
			sb.append((char) c);
			if (c == end) {
				return sb.toString();
			}
		}
		throw new IOException("stream closed");
	}

	/** Reads one top-level element of the stream; null at the stream's end. */
	private static String readStanza(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		while (true) {
			String tag;
			try {
				tag = readUntil(in, '>');
			} catch (IOException closed) {
				return null;
			}
			int lt = tag.indexOf('<');
			if (depth == 0 && lt > 0) {
				tag = tag.substring(lt); // whitespace between stanzas
			}
			String t = tag.substring(tag.indexOf('<'));
			sb.append(tag);
			if (t.startsWith("</stream:stream")) {
				return null;
			} else if (t.startsWith("</")) {
				depth--;
			} else if (!t.endsWith("/>") && !t.startsWith("<?")) {
				depth++;
			}
			if (depth == 0) {
				return sb.toString();
			}
		}
	}

	/** The value of an attribute in the first tag of xml, unescaped; null if absent. */
	public static String attr(String xml, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=(['\"])(.*?)\\1").matcher(xml.substring(0, xml.indexOf('>') + 1));
		return m.find() ? unescape(m.group(2)) : null;
	}

	/** The text of the first element of that name in xml, unescaped; null if absent. */
	public static String text(String xml, String element) {
		Matcher m = Pattern.compile("<" + element + "(\\s[^>]*)?>(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
		if (m.find()) {
			return unescape(m.group(2));
		}
		return xml.matches("(?s).*<" + element + "(\\s[^>]*)?/>.*") ? "" : null;
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	public static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
	}

	private static String sha1hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
