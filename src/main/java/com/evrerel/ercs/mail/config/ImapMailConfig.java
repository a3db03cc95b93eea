/*
 * Parallel lookup tables of known IMAP providers: entry i of every array here, and the same index
 * in SmtpMailConfig's arrays, describes one provider, found by matching the end of an address
 * against servers[i].
 */
package com.evrerel.ercs.mail.config;

public class ImapMailConfig {
	// servers
	public static final String servers[] = { "@tom.com", "@hotmail.com",
			"@outlook.com", "@qq.com", "@foxmail.com", "@yahoo.com",
			"@chinamobile.com", "@gmail.com"};

	// users postfix, "" means the user is the local part only
	public static final String users[] = { "@tom.com", "@hotmail.com",
			"@outlook.com", "", "@foxmail.com", "", "@chinamobile.com",
			"@gmail.com"};

	// receiveHosts
	public static final String receiveHosts[] = { "imap.tom.com",
			"imap.live.com", "imap.outlook.com", "imap.qq.com", "imap.qq.com",
			"imap.mail.yahoo.com", "imap.chinamobile.com", "imap.gmail.com"};

	// receivePort
	public static final int receivePorts[] = { 143, 143, 143, 993, 993, 143,
			143, 143};

	// receiveUseSSL
	public static final boolean receiveUseSSLs[] = { false, false, false, true,
			true, false, false, false};

}
