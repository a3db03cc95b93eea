/*
 * Builds candidate account configs by cloning a base config and varying receive host, port, SSL
 * and user name. For domains outside the default list, a candidate is kept only if
 * MailGlobal.isPortOpen accepts its host and port. Each kept candidate is followed by an unprobed
 * copy with the other user form, either the full address or the local part. configList grows
 * across calls and getAllGuessConfigs returns it in insertion order.
 */
package com.evrerel.ercs.mail.config;

import com.evrerel.ercs.mail.MailGlobal;

import java.util.ArrayList;
import java.util.List;

public class MailConfigGuess {
	List<MailConfigDO> configList = new ArrayList<MailConfigDO>();

	private void initUser(MailConfigDO oneMailConfig) {
		MailConfigDO mailConfig = (MailConfigDO) oneMailConfig.clone();
		if (!mailConfig.getUser().equals(mailConfig.getMailAddress())) {
			mailConfig.setUser(mailConfig.getMailAddress());
		} else {
			String mailAddress = mailConfig.getMailAddress();
			int index = mailAddress.lastIndexOf('@');
			if (index != -1) {
				mailConfig.setUser(mailAddress.substring(0, index));
			}
		}

		configList.add(mailConfig);
	}

	private void initSSL(MailConfigDO oneMailConfig) {
		MailConfigDO mailConfig = (MailConfigDO) oneMailConfig.clone();
		mailConfig.setReceiveUseSSL(false);
		if (mailConfig.isPop3()) {
			// 995 and 993 are the SSL ports for POP3 and IMAP; the base config's port is not used.
			mailConfig.setReceivePort(995);
		} else {
			mailConfig.setReceivePort(993);
		}
		mailConfig.setReceiveUseSSL(true);

		if (MailGlobal.isPortOpen(mailConfig.getReceiveHost(), mailConfig.getReceivePort())) {
			configList.add(mailConfig);
			initUser(mailConfig);
		}
	}

	private void initAddress(String pre, MailConfigDO oneMailConfig) {
		MailConfigDO mailConfig = (MailConfigDO) oneMailConfig.clone();
		String mailAddress = mailConfig.getMailAddress();
		int index = mailAddress.lastIndexOf('@');
		String suffix = mailAddress.substring(index + 1);

		mailConfig.setReceiveHost(pre + "." + suffix);
		// Only the "mail" prefix also moves SMTP, e.g. to mail.example.org; with "pop3" and "pop"
		// the SMTP host keeps its earlier value.
		if (pre.equals("mail")) {
			mailConfig.setSmtpHost(pre + "." + suffix);
		}
		mailConfig.setReceiveType();

		if (mailConfig.isPop3()) {
			mailConfig.setReceivePort(MailConfigDO.DEFAULT_RECEIVE_PORT);
		} else {
			mailConfig.setReceivePort(143);
		}
		mailConfig.setReceiveUseSSL(false);
		// The SSL variant is tried next whether or not this plain port was open.
		if (MailGlobal.isPortOpen(mailConfig.getReceiveHost(), mailConfig.getReceivePort())) {
			configList.add(mailConfig);
			initUser(mailConfig);
		}

		// 处理SSL的情况
		initSSL(mailConfig);
	}

	private void initChinaMobileAddress(MailConfigDO oneMailConfig) {
		MailConfigDO mailConfig = (MailConfigDO) oneMailConfig.clone();

		mailConfig.setReceiveHost("pop.chinamobile.com");
		mailConfig.setSmtpHost("smtp.chinamobile.com");
		mailConfig.setReceiveType();

		if (mailConfig.isPop3()) {
			mailConfig.setReceivePort(MailConfigDO.DEFAULT_RECEIVE_PORT);
		} else {
			mailConfig.setReceivePort(143);
		}
		mailConfig.setReceiveUseSSL(false);

		if (MailGlobal.isPortOpen(mailConfig.getReceiveHost(), mailConfig.getReceivePort())) {
			configList.add(mailConfig);
			initUser(mailConfig);
		}

		// 处理SSL的情况
		initSSL(mailConfig);
	}

	// pop, imap, ssl, non-ssl
	private void initAllAddress(MailConfigDO mailConfig) {
		// first
		initAddress("pop3", mailConfig);

		// second
		initAddress("pop", mailConfig);

		// third
		initAddress("mail", mailConfig);

		// cmcc
		if (mailConfig.getMailAddress().endsWith(".chinamobile.com")) {
			// Only addresses on a subdomain pass this suffix test; an address directly at that
			// domain does not end with the leading-dot form.
			initChinaMobileAddress(mailConfig);
		}
	}

	/**
	 * Candidates come only from probing: at most twelve from the three prefixes and four more from
	 * the subdomain branch.
	 */
	public void initAllGuessConfig(MailConfigDO mailConfig) {
		// init all address combination, pop, imap, ssl
		initAllAddress(mailConfig);
	}

	/**
	 * Known domain: no probing, just a copy of the given config followed by its other-user-form
	 * copy.
	 */
	public void initDefaultGuessConfig(MailConfigDO mailConfig) {
		configList.add((MailConfigDO) mailConfig.clone());
		initUser(mailConfig);
	}

	public MailConfigDO[] getAllGuessConfigs() {
		return configList.toArray(new MailConfigDO[configList.size()]);
	}
}
