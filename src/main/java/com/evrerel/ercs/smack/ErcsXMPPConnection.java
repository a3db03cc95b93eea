package com.evrerel.ercs.smack;

import java.io.IOException;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * The app's XMPP connection: a failed SASL login is reported as {@link SaslException}, and the
 * connection listeners are open to {@link ReconnectionManager}.
 */
public class ErcsXMPPConnection extends XMPPTCPConnection {

	public ErcsXMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	@Override
	public synchronized void login(String username, String password, String resource)
			throws XMPPException, SmackException, javax.security.sasl.SaslException, IOException {
		try {
			super.login(username, password, resource);
		} catch (SASLErrorException e) {
			throw new SaslException(e.getMessage(), e);
		}
	}

	Collection<ConnectionListener> listeners() {
		return getConnectionListeners();
	}

	boolean hasBeenAuthenticated() {
		return wasAuthenticated;
	}
}
