package com.evrerel.ercs.manager;

import android.text.TextUtils;

import com.evrerel.ercs.smack.ErcsXMPPConnection;
import com.evrerel.ercs.smack.ReconnectionManager;
import com.evrerel.ercs.smack.packet.GroupChatSetName;
import com.evrerel.ercs.smack.packet.GroupMemberManage;
import com.evrerel.ercs.smack.packet.OffinePushPull;
import com.evrerel.ercs.smack.provider.EntityConfigureProvider;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Owns the app's one XMPP connection.
 */
public class XmppConnectionManager {

	private static final MyLogger logger = MyLogger.getLogger("XmppConnectionManager");
	private static XmppConnectionManager instance;

	static {
		// the server's own extensions and IQs that the app parses
		ProviderManager.addExtensionProvider(OffinePushPull.ELEMENT_NAME, OffinePushPull.NAMESPACE,
				new OffinePushPull.Provider());
		ProviderManager.addExtensionProvider(GroupChatSetName.ELEMENT_NAME, GroupChatSetName.NAMESPACE,
				new GroupChatSetName.Provider());
		ProviderManager.addExtensionProvider(GroupMemberManage.ELEMENT_NAME, GroupMemberManage.NAMESPACE,
				new GroupMemberManage.Provider());
		ProviderManager.addIQProvider("query", "http://jabber.org/protocol/econfig", new EntityConfigureProvider());
	}

	private ErcsXMPPConnection connection;

	private XmppConnectionManager() {
	}

	public static synchronized XmppConnectionManager getInstance() {
		if (instance == null) {
			instance = new XmppConnectionManager();
		}
		return instance;
	}

	/**
	 * Makes a new (not yet connected) connection to host:port, replacing any earlier one. The
	 * service name is the one learned at the last login, else the server names it when connecting.
	 */
	public synchronized void init(String host, int port) {
		destroyConnection();
		String serviceName = XMPPLoginConfig.getInstance().getXmppServiceName();
		ConnectionConfiguration config = TextUtils.isEmpty(serviceName)
				? new ConnectionConfiguration(host, port)
				: new ConnectionConfiguration(host, port, serviceName);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// reconnection is done by the app's own ReconnectionManager
		config.setReconnectionAllowed(false);
		// the app goes online itself (MessageService.sendOnlinePacket) once its listeners hear what the server sends then
		config.setSendPresence(false);
		connection = new ErcsXMPPConnection(config);
		ReconnectionManager.watch(connection);
		logger.d("xmpp connection made for " + host + ":" + port);
	}

	public synchronized XMPPConnection getConnection() {
		return connection;
	}

	public synchronized void destroyConnection() {
		if (connection == null) {
			return;
		}
		ReconnectionManager.stopReconnection();
		try {
			if (connection.isConnected()) {
				connection.disconnect();
			}
		} catch (SmackException.NotConnectedException e) {
			logger.e("disconnect", e);
		}
		connection = null;
	}
}
