package com.evrerel.ercs.smack;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.xdata.Form;

/**
 * A group chat room of the app: Smack's room, renamable by its owner.
 */
public class MultiUserChat extends org.jivesoftware.smackx.muc.MultiUserChat {

	private final XMPPConnection connection;

	public MultiUserChat(XMPPConnection connection, String room) {
		super(connection, room);
		this.connection = connection;
	}

	/**
	 * Sets the room's name (muc#roomconfig_roomname) through the owner configuration form; the
	 * server tells the members (set-natural-name). roomId is the room's id, as in the logs.
	 */
	public void changeGroupName(String roomId, String name) throws SmackException.NoResponseException,
			XMPPException.XMPPErrorException, SmackException.NotConnectedException {
		Form answer = getConfigurationForm().createAnswerForm();
		answer.setAnswer("muc#roomconfig_roomname", name);
		sendConfigurationForm(answer);
	}

	/** hash code of the connection the room was made on (to tell stale rooms in logs) */
	public int getConnectionHashCode() {
		return connection == null ? 0 : connection.hashCode();
	}
}
