/*
 * Stand-in for the companies' mail servers (SMTP, POP3, IMAP), which can't be had: GreenMail on loopback with
 * every seed user (stubs/server/seed.json) as a mailbox, address and password. A login is the address or its
 * local part, as the app sends the one to SMTP and, for a company domain, the other to POP3 / IMAP. Each mailbox
 * has the folders Sent Messages, Drafts, Deleted Messages and Junk beside INBOX.
 * Start: java -cp <greenmail, fastjson, classes> stubs.mail.MailServer [smtp pop3 imap] (default 3025 3110 3143;
 * 0 = a free port); it prints the ports on its last line.
 */
package stubs.mail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.AuthorizationException;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MailServer extends GreenMail {
	/** Each mailbox's folders beside INBOX, as a company mail server keeps them. */
	static final String[] FOLDERS = {"Sent Messages", "Drafts", "Deleted Messages", "Junk"};

	private MailServer(ServerSetup[] setups) {
		super(setups);
		managers = new Managers() {
			private final UserManager users = new UserManager(getImapHostManager()) {
				@Override
				public GreenMailUser getUser(String login) {
					GreenMailUser user = super.getUser(login);
					return user != null ? user : getUserByEmail(login);
				}
			};
			private final SmtpManager smtp = new SmtpManager(getImapHostManager(), users);

			@Override
			public UserManager getUserManager() {
				return users;
			}

			@Override
			public SmtpManager getSmtpManager() {
				return smtp;
			}
		};
	}

	/** Starts SMTP, POP3 and IMAP (a port of 0 = a free one, -1 = none) with the seed users of property backend.seed. */
	public static MailServer start(int smtp, int pop3, int imap) throws IOException {
		List<ServerSetup> setups = new ArrayList<>();
		int[] ports = {smtp, pop3, imap};
		String[] protocols = {ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_POP3, ServerSetup.PROTOCOL_IMAP};
		for (int i = 0; i < 3; i++) {
			if (ports[i] >= 0) setups.add(new ServerSetup(ports[i], "127.0.0.1", protocols[i]));
		}
		MailServer server = new MailServer(setups.toArray(new ServerSetup[0]));
		server.start();
		JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(
				System.getProperty("backend.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8));
		for (Object o : seed.getJSONArray("people")) {
			JSONObject person = (JSONObject) o;
			String email = person.getString("email");
			GreenMailUser user = server.setUser(email, email.substring(0, email.indexOf('@')), person.getString("password"));
			for (String folder : FOLDERS) {
				try {
					server.getManagers().getImapHostManager().createMailbox(user, folder);
				} catch (FolderException | AuthorizationException e) {
					throw new IOException(e);
				}
			}
		}
		return server;
	}

	public static void main(String[] args) throws IOException {
		MailServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3025,
				args.length > 1 ? Integer.parseInt(args[1]) : 3110, args.length > 2 ? Integer.parseInt(args[2]) : 3143);
		System.out.println("mail on 127.0.0.1: smtp " + server.getSmtp().getPort() + " pop3 " + server.getPop3().getPort()
				+ " imap " + server.getImap().getPort());
	}
}
