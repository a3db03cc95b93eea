/*
 * Holds one mail account's receive and SMTP settings and keeps a static cache of all accounts. The
 * cache is filled from MailProviderManager the first time a static lookup finds it null or empty,
 * and clean resets it. Configs entering the cache through addConfig or addConfigs get the shared
 * newReceivedMail callback, which writes received mails to the database; removal clears it again.
 * For a new account, setDefaultConfig derives user, hosts and ports from the address's domain,
 * getAllGuessConfigs hands that result to MailConfigGuess for alternatives, and getSession and
 * getStore turn the chosen settings into JavaMail objects keyed by receiveType.
 */
package com.evrerel.ercs.mail.config;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.interf.OnReceivedMailInterface;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * Cloneable so MailConfigGuess can copy a config and change one setting per candidate.
 */
public class MailConfigDO implements Cloneable {
	// uuid
	private String uuid = "";

	// user and password
	private String user = "";
	/**
	 * Passed as the password of the URLName built in getStore.
	 */
	private String pwd = "";

	// byName
	private String byName = "";

	// a flag, if is true, then delete mails after get them
	private boolean receiveAndDelete = false;

	// is true, when delete mail, server side delete it too
	private boolean synDelete = false;

	// signature mailAddress
	private String signature = "";
	/**
	 * Key for getUUid lookups and the source of user and host names in setDefaultConfig; lookups
	 * compare it with equals, so letter case must match.
	 */
	private String mailAddress = "";

	// mailName
	private String mailName = "139企业邮箱";

	// pop3 or imap ,basic
	private String receiveHost;
	/**
	 * Starts at the POP3 port 110 to agree with the initial receiveType "pop3"; the default-config
	 * methods reset it to 110 or 143.
	 */
	private int receivePort = DEFAULT_RECEIVE_PORT;
	private boolean receiveUseSSL = false;
	/**
	 * Used as the JavaMail protocol name both in the property keys of getProps and in the URLName
	 * of getStore, so it must name a store provider such as "pop3" or "imap".
	 */
	private String receiveType = "pop3";

	// smtp, basic attributes
	private String smtpHost = "smtp.139.com";
	private int smtpPort = DEFAULT_SEND_PORT;
	private boolean smtpUseSSL = false;

	// smtp starttls and socket factory port
	private boolean smtpUseStarttls = false;
	private int socketFactoryPort = DEFAULT_SOCKET_FACTORY_PORT;

	// if is pop3 type, true
	private boolean isPop3 = true;

	// 收到邮件后执行此回调，将邮件保存到数据库中
	private OnReceivedMailInterface onReceivedMailInterface = null;

	// 常用文件夹及其下标
	private Folder[] mFolders;
	private String[] mFolderNames;
	/**
	 * Positions in mFolders, -1 until set; passing -1 to getFolder throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int inboxIndex = -1;
	private int sentIndex = -1;
	private int draftIndex = -1;
	private int deletedIndex = -1;
	private int trashIndex = -1;

	// 配置信息。临时存放
	private static List<MailConfigDO> instance = new ArrayList<>();

	/**
	 * Shared with MailConfigGuess: 110 and 25 are the plain POP3 and SMTP ports applied by the
	 * pop3 defaults.
	 */
	public static final int DEFAULT_SOCKET_FACTORY_PORT = 465;
	public static final int DEFAULT_RECEIVE_PORT = 110;
	public static final int DEFAULT_SEND_PORT = 25;
	/**
	 * Serves as the host prefix in setImapDefaultConfig and as the marker setReceiveType looks for
	 * inside receiveHost.
	 */
	private static final String DEFAULT_IMAP_TYPE = "imap";
	public static final String DEFAULT_RECEIVE_TYPE = "pop3";

	/**
	 * Domains matched by isDefaultConfig; for these, getAllGuessConfigs keeps the derived settings
	 * instead of probing ports.
	 */
	public static final String[] defaultConfigMails = { "@139.com",
			"@chinamobile.com", "@126.com", "@163.com", "@yeah.net",
			"@sina.com", "@sina.cn", "@tom.com", "@hotmail.com",
			"@outlook.com", "@qq.com", "@foxmail.com", "@yahoo.com",
			"@gmail.com", "@sohu.com" };

	/**
	 * Loads the cache if it is empty. It then returns the first account for a null or empty uuid,
	 * or the account whose uuid equals the argument. It returns null when nothing matches or no
	 * account is stored. An empty database result leaves an empty list rather than null.
	 */
	public static MailConfigDO getInstance(String uuid) {
		if (instance == null || instance.size() == 0) {
			List<MailConfigDO> mailConfigs = MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext()).getAllMailAccount();
			if (mailConfigs == null || mailConfigs.size() == 0) {
				instance = new ArrayList<MailConfigDO>();
			} else {
				// clean sets the list to null, so addConfigs creates a fresh list and attaches the
				// callback to every loaded config.
				clean();
				addConfigs(mailConfigs);
			}
		}

		if (uuid == null || uuid.equals("")) {
			if (instance.size() <= 0) {
				return null;
			} else {
				return instance.get(0);
			}
		} else {
			for (int i = 0; i < instance.size(); i++) {
				if (instance.get(i).getUuid().equals(uuid)) {
					return instance.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Maps a mail address to its account uuid by exact equals; returns null for a null or empty
	 * address or when no cached account has it.
	 */
	public static String getUUid(String address) {
		if (instance == null || instance.size() == 0) {
			getAllInstance();
		}
		// getAllInstance returns without touching the list when the database has no accounts, so
		// after clean the list can still be null here.
		if(instance == null) {
			instance = new ArrayList<MailConfigDO>();
		}
		if (address == null || address.equals("")) {
			return null;
		} else {
			for (int i = 0; i < instance.size(); i++) {
				if (instance.get(i).getMailAddress().equals(address)) {
					return instance.get(i).getUuid();
				}
			}
		}
		return null;
	}
	
	/**
	 * Same lazy load as getAllInstance; returns null only when the database has no accounts,
	 * otherwise the uuid of the first cached account.
	 */
	public static String getFirstUid() {
		if (instance == null || instance.size() == 0) {
			List<MailConfigDO> mailConfigs = MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext()).getAllMailAccount();
			if (mailConfigs == null || mailConfigs.size() == 0) {
				return null;
			} else {
				clean();
				addConfigs(mailConfigs);
			}
		}
		return instance.get(0).uuid;
	}
	
	/**
	 * Returns an array copy in cache order, so later list changes do not appear in it; null means
	 * the cache was empty and the database has no accounts.
	 */
	public static MailConfigDO[] getAllInstance() {
		if (instance == null || instance.size() == 0) {
			List<MailConfigDO> mailConfigs = MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext()).getAllMailAccount();
			if (mailConfigs == null || mailConfigs.size() == 0) {
				return null;
			} else {
				clean();
				addConfigs(mailConfigs);
			}
		}
		return instance.toArray(new MailConfigDO[instance.size()]);
	}
	
	/**
	 * Reads the cache without loading it, so callers get an empty array before any lookup has
	 * filled it and null after clean; entries follow the same order as getAllUnread.
	 */
	public static String[] getAllAddress() {
		if (instance == null) {
			return null;
		}
		String[] addresses = new String[instance.size()];
		for (int i = 0; i < instance.size(); i++) {
			addresses[i] = instance.get(i).mailAddress;
		}
		return addresses;
	}
	
	/**
	 * Asks MailProviderManager for each cached account's unread count by uuid; like getAllAddress
	 * it does not load the cache.
	 */
	public static int[] getAllUnread() {
		if (instance == null) {
			return null;
		}
		int[] unRead = new int[instance.size()];
		for (int i = 0; i < instance.size(); i++) {
			unRead[i] = MailProviderManager.getInstance(RCSApp.getInstance()
					.getApplicationContext()).getUnReadCount(instance.get(i).uuid);
		}
		return unRead;
	}
	
	/**
	 * Queries the database directly, so it also sees accounts not yet in the cache.
	 */
	public static boolean isMailExists(String mailAddress) {
		return MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext()).isMailAddressExist(mailAddress);
	}

	/**
	 * Attaches the shared save callback before caching, so mails received for this account reach
	 * the database.
	 */
	public static void addConfig(MailConfigDO mailConfig) {
		if (instance == null) {
			instance = new ArrayList<MailConfigDO>();
		}
		mailConfig.setOnReceivedMailInterface(newReceivedMail);
		instance.add(mailConfig);
	}

	/**
	 * Attaches the callback to every given config and then appends them all; uuids already cached
	 * are not checked for duplicates.
	 */
	public static void addConfigs(List<MailConfigDO> mailConfigs) {
		if (instance == null) {
			instance = new ArrayList<MailConfigDO>();
		}
		for (int i = 0; i < mailConfigs.size(); i++) {
			mailConfigs.get(i).setOnReceivedMailInterface(newReceivedMail);
		}
		instance.addAll(mailConfigs);
	}

	/**
	 * Removes only the first cached config with this uuid and detaches its callback; the break
	 * also stops the loop from skipping an element after remove shifts the list.
	 */
	public static void deleteConfig(String uuid) {
		if (instance == null) {
			return;
		}
		for (int i = 0; i < instance.size(); i++) {
			if (instance.get(i).getUuid().equals(uuid)) {
				instance.get(i).setOnReceivedMailInterface(null);
				instance.remove(i);
				break;
			}
		}
	}

	// 清除instance实例
	public static void clean() {
		if (instance != null) {
			for (int i = 0; i < instance.size(); i++) {
				instance.get(i).setOnReceivedMailInterface(null);
			}
		}
		// Null rather than empty, so the next lazy lookup reloads from the database.
		instance = null;
	}

	// 是否为默认的配置（例如sina, 163, 139）邮箱
	public static boolean isDefaultConfig(String mailAddress) {
		for (int i = 0; i < defaultConfigMails.length; i++) {
			// Suffix test against each listed domain; a null address throws NullPointerException.
			if (mailAddress.endsWith(defaultConfigMails[i])) {
				return true;
			}
		}
		return false;
	}

	// 设置imap的默认配置
	private void setImapDefaultConfig(int index) {
		this.user = this.mailAddress.substring(0, index);

		String suffix = this.mailAddress.substring(index + 1);
		this.receiveHost = DEFAULT_IMAP_TYPE + "." + suffix;
		this.receivePort = 143;
		this.receiveUseSSL = false;

		this.smtpHost = "smtp" + "." + suffix;
		this.smtpPort = DEFAULT_SEND_PORT;
		this.smtpUseSSL = false;

		this.smtpUseStarttls = false;

		// Recomputes receiveType and isPop3 from the new host; without it getProps and getStore
		// would keep the old protocol.
		setReceiveType();
	}

	// 设置pop3的默认配置
	private void setPop3DefaultConfig(int index) {
		this.user = this.mailAddress.substring(0, index);

		String suffix = this.mailAddress.substring(index + 1);
		this.receiveHost = DEFAULT_RECEIVE_TYPE + "." + suffix;
		this.receivePort = DEFAULT_RECEIVE_PORT;
		this.receiveUseSSL = false;

		this.smtpHost = "smtp" + "." + suffix;
		this.smtpPort = DEFAULT_SEND_PORT;
		this.smtpUseSSL = false;

		this.smtpUseStarttls = false;

		setReceiveType();
	}

	// 根据邮箱地址设置默认配置
	public void setDefaultConfig(String mailAddress, String passwd) {
		// A null or empty address leaves the config untouched; an address without '@' stores
		// address and password but keeps the previous hosts.
		if (mailAddress == null || mailAddress.equals("")) {
			return;
		}

		this.mailAddress = mailAddress;
		this.pwd = passwd;

		int index = mailAddress.lastIndexOf('@');
		if (index == -1) {
			return;
		}

		setMailConfig(index);
	}

	// 获取所有可配置的（cmcc和default， pop端口和imap，ssl和非ssl）
	public MailConfigDO[] getAllGuessConfigs() {
		// Re-derives user, hosts and ports from the address, overwriting manual edits, before the
		// guesses are built from this config.
		setDefaultConfig(this.mailAddress, this.pwd);
		MailConfigGuess mailConfigGuess = new MailConfigGuess();
		if (MailConfigDO.isDefaultConfig(this.mailAddress)) {
			// Known domains give this config plus a copy with the other user form; other domains
			// get only candidates whose port answers.
			mailConfigGuess.initDefaultGuessConfig(this);
		} else {
			mailConfigGuess.initAllGuessConfig(this);
		}
		return mailConfigGuess.getAllGuessConfigs();
	}

	// 设置receiveType等
	public void setReceiveType() {
		// Plain substring test: any host containing "imap" anywhere counts as IMAP; everything
		// else, such as "mail.example.org", is pop3.
		if (this.receiveHost.contains(DEFAULT_IMAP_TYPE)) {
			this.isPop3 = false;
			this.receiveType = DEFAULT_IMAP_TYPE;
		} else {
			this.isPop3 = true;
			this.receiveType = DEFAULT_RECEIVE_TYPE;
		}
	}

	// 按已知服务器列表设置imap配置，未匹配时使用默认配置
	private void setImapMailConfig(int index) {
		// Uses the first table entry whose server suffix ends the address; e.g. a match at index 3
		// takes users[3] "", so the user is the local part, with receive port 993 and SSL. The
		// SMTP values are read at the same index i.
		for (int i = 0; i < ImapMailConfig.servers.length; i++) {
			if (!this.mailAddress.endsWith(ImapMailConfig.servers[i])) {
				continue;
			}

			this.user = this.mailAddress.substring(0, index);
			this.user = this.user + ImapMailConfig.users[i];

			this.receiveHost = ImapMailConfig.receiveHosts[i];
			this.receivePort = ImapMailConfig.receivePorts[i];
			this.receiveUseSSL = ImapMailConfig.receiveUseSSLs[i];

			this.smtpHost = SmtpMailConfig.smtpHosts[i];
			this.smtpPort = SmtpMailConfig.smtpPorts[i];
			this.smtpUseSSL = SmtpMailConfig.smtpUseSSLs[i];
			this.smtpUseStarttls = SmtpMailConfig.smtpUseStarttlss[i];

			setReceiveType();
			return;
		}

		// 设置默认的imap配置
		setImapDefaultConfig(index);
	}

	// 按已知服务器列表设置pop3配置，未匹配时使用默认配置
	private void setPop3MailConfig(int index) {
		// Same first-match scan over the POP3 tables; each SMTP value is again read at the
		// matching index i of the SmtpMailConfig arrays.
		for (int i = 0; i < Pop3MailConfig.servers.length; i++) {
			if (!this.mailAddress.endsWith(Pop3MailConfig.servers[i])) {
				continue;
			}

			this.user = this.mailAddress.substring(0, index);
			this.user = this.user + Pop3MailConfig.users[i];

			this.receiveHost = Pop3MailConfig.receiveHosts[i];
			this.receivePort = Pop3MailConfig.receivePorts[i];
			this.receiveUseSSL = Pop3MailConfig.receiveUseSSLs[i];

			this.smtpHost = SmtpMailConfig.smtpHosts[i];
			this.smtpPort = SmtpMailConfig.smtpPorts[i];
			this.smtpUseSSL = SmtpMailConfig.smtpUseSSLs[i];
			this.smtpUseStarttls = SmtpMailConfig.smtpUseStarttlss[i];

			setReceiveType();
			return;
		}

		// 设置默认的pop3配置
		setPop3DefaultConfig(index);
	}

	private void setMailConfig(int index) {
		setPop3MailConfig(index);
	}

	/**
	 * Builds properties whose keys embed receiveType, e.g. "mail.pop3.port" for pop3. With SSL it
	 * sets an SSL socket factory on receivePort, turns off fallback to plain sockets and turns on
	 * server identity checking; without SSL it sets only the host. Both paths set a 3000 ms
	 * timeout.
	 */
	private Properties getProps() {
		String protocol = getReceiveType();
		String keyReceiveHost = "mail." + protocol + ".host";
		String keyTimeOut = "mail." + protocol + ".timeout";
		String keySocketFactoryClass = "mail." + protocol
				+ ".socketFactory.class";
		String keySocketFactoryFallback = "mail." + protocol
				+ ".socketFactory.fallback";
		String keyPort = "mail." + protocol + ".port";
		String keyFactoryPort = "mail." + protocol + ".socketFactory.port";
		String keyCheckserveridentity = "mail." + protocol
				+ ".ssl.checkserveridentity";

		Properties props = new Properties();

		props.setProperty("mail.store.protocol", protocol);

		int timeOut = 3 * 1000;
		// receive use ssl
		if (isReceiveUseSSL()) {
			String port = String.valueOf(getReceivePort());

			props.setProperty(keySocketFactoryClass,
					"javax.net.ssl.SSLSocketFactory");
			props.setProperty(keySocketFactoryFallback, "false");
			props.setProperty(keyPort, port);
			props.setProperty(keyFactoryPort, port);
			props.put(keyTimeOut, timeOut);
			props.setProperty(keyCheckserveridentity, "true");
		} else {
			props.put(keyTimeOut, timeOut);
			props.setProperty(keyReceiveHost, getReceiveHost());
		}
		return props;
	}

	// 获取连接的session
	public Session getSession() {
		Session session = null;
		Properties props = this.getProps();
		// A new session is built on each call, with no authenticator; the credentials travel in
		// the URLName built by getStore.
		session = Session.getInstance(props, null);
		return session;
	}

	// 获取连接的store
	public Store getStore() {
		Session session = this.getSession();
		Store store = null;
		// Protocol, host, port, user and password all go into the URLName, so the returned Store
		// is not yet connected but needs no further connection details.
		URLName urln = new URLName(this.getReceiveType(), this.getReceiveHost(),
				this.getReceivePort(), null, this.getUser(), this.getPassword());
		try {
			store = session.getStore(urln);
		} catch (NoSuchProviderException e) {
			MyLogger.getLogger(MailConfigDO.class.getName()).e("", e);
		}
		return store;
	}

	public Folder getFolder(int index) {
		if (mFolders == null) {
			return null;
		}
		// Throws ArrayIndexOutOfBoundsException for indices outside mFolders, including the -1
		// default of the folder index fields.
		return mFolders[index];
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mail) {
		this.mailAddress = mail;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return pwd;
	}

	public void setPassword(String pwd) {
		this.pwd = pwd;
	}

	public String getByName() {
		return byName;
	}

	public void setByName(String byName) {
		this.byName = byName;
	}

	public boolean isReceiveAndDelete() {
		return receiveAndDelete;
	}

	public void setReceiveAndDelete(boolean receiveAndDelete) {
		this.receiveAndDelete = receiveAndDelete;
	}

	public boolean isSynDelete() {
		return synDelete;
	}

	public void setSynDelete(boolean synDelete) {
		this.synDelete = synDelete;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getMailName() {
		return mailName;
	}

	public void setMailName(String mailName) {
		this.mailName = mailName;
	}

	public String getReceiveHost() {
		return receiveHost;
	}

	public void setReceiveHost(String receiveHost) {
		this.receiveHost = receiveHost;
	}

	public int getReceivePort() {
		return receivePort;
	}

	public void setReceivePort(int receivePort) {
		this.receivePort = receivePort;
	}

	public boolean isReceiveUseSSL() {
		return receiveUseSSL;
	}

	public void setReceiveUseSSL(boolean receiveUseSSL) {
		this.receiveUseSSL = receiveUseSSL;
	}

	public String getReceiveType() {
		return receiveType;
	}

	/**
	 * Unlike the no-argument setReceiveType, this leaves isPop3 unchanged, so the two values can
	 * disagree if only this setter is called.
	 */
	public void setReceiveType(String receiveType) {
		this.receiveType = receiveType;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public boolean isSmtpUseSSL() {
		return smtpUseSSL;
	}

	public void setSmtpUseSSL(boolean smtpUseSSL) {
		this.smtpUseSSL = smtpUseSSL;
	}

	public int getSocketFactoryPort() {
		return socketFactoryPort;
	}

	public void setSocketFactoryPort(int socketFactoryPort) {
		this.socketFactoryPort = socketFactoryPort;
	}

	public boolean isSmtpUseStarttls() {
		return smtpUseStarttls;
	}

	public void setSmtpUseStarttls(boolean smtpUseStarttls) {
		this.smtpUseStarttls = smtpUseStarttls;
	}

	public boolean isPop3() {
		return isPop3;
	}

	public void setPop3(boolean isPop3) {
		this.isPop3 = isPop3;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public OnReceivedMailInterface getOnReceivedMailInterface() {
		return onReceivedMailInterface;
	}

	public void setOnReceivedMailInterface(
			OnReceivedMailInterface onReceivedMailInterface) {
		this.onReceivedMailInterface = onReceivedMailInterface;
	}

	public Folder[] getmFolders() {
		return mFolders;
	}

	public void setmFolders(Folder[] mFolders) {
		this.mFolders = mFolders;
	}

	public String[] getmFolderNames() {
		return mFolderNames;
	}

	public void setmFolderNames(String[] mFolderNames) {
		this.mFolderNames = mFolderNames;
	}

	public int getInboxIndex() {
		return inboxIndex;
	}

	public void setInboxIndex(int inboxIndex) {
		this.inboxIndex = inboxIndex;
	}

	public int getSentIndex() {
		return sentIndex;
	}

	public void setSentIndex(int sentIndex) {
		this.sentIndex = sentIndex;
	}

	public int getDraftIndex() {
		return draftIndex;
	}

	public void setDraftIndex(int draftIndex) {
		this.draftIndex = draftIndex;
	}

	public int getDeletedIndex() {
		return deletedIndex;
	}

	public void setDeletedIndex(int deletedIndex) {
		this.deletedIndex = deletedIndex;
	}

	public int getTrashIndex() {
		return trashIndex;
	}

	public void setTrashIndex(int trashIndex) {
		this.trashIndex = trashIndex;
	}

	@Override
	protected Object clone() {
		MailConfigDO o = null;
		try {
			// Shallow copy: setting a field on the clone leaves the original alone, but mFolders,
			// mFolderNames and the callback object are shared. The class implements Cloneable, so
			// the catch branch that returns null is not expected to run.
			o = (MailConfigDO) super.clone();
		} catch (CloneNotSupportedException e) {
			MyLogger.getLogger(MailConfigDO.class.getName()).e("", e);
		}
		return o;
	}
	
	/**
	 * One stateless callback shared by every cached config; SaveMail stores the mails in list
	 * order under the given account uuid, with one addMail call per mail.
	 */
	private static OnReceivedMailInterface newReceivedMail = new OnReceivedMailInterface() {
		
		@Override
		public void SaveMail(String uuid, List<MailEntity> mail) {
			MailProviderManager manager = MailProviderManager.getInstance(RCSApp.getInstance().getApplicationContext());
			for (int i = 0; i < mail.size(); i++) {
				manager.addMail(uuid, mail.get(i));
			}
		}
	};
}
