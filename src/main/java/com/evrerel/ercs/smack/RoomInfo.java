/*
 * Turns a room's disco#info reply into a name, subject and description: getRoomInfo sends the
 * blocking query, and the constructor reads the identities and the attached data form.
 */
package com.evrerel.ercs.smack;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * What a room's disco#info tells: its name (the identity's name), subject and description.
 */
public class RoomInfo {

	private String roomName;
	private String subject = "";
	private String description = "";

	RoomInfo(DiscoverInfo info) {
		for (DiscoverInfo.Identity identity : info.getIdentities()) {
			// Keeps the first non-null identity name; if every identity is nameless, roomName
			// stays null.
			if (roomName == null) {
				roomName = identity.getName();
			}
		}
		// Without a data form, or without the roominfo fields, subject and description keep their
		// empty-string defaults.
		Form form = Form.getFormFrom(info);
		if (form != null) {
			subject = firstValue(form.getField("muc#roominfo_subject"), subject);
			description = firstValue(form.getField("muc#roominfo_description"), description);
		}
	}

	private static String firstValue(FormField field, String otherwise) {
		if (field == null) {
			return otherwise;
		}
		// Only the first value is used; a field with no values falls back to the given default.
		for (String value : field.getValues()) {
			return value;
		}
		return otherwise;
	}

	public static RoomInfo getRoomInfo(XMPPConnection connection, String room)
			throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
			SmackException.NotConnectedException {
		return new RoomInfo(ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(room));
	}

	public String getRoomName() {
		return roomName;
	}

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}
}
