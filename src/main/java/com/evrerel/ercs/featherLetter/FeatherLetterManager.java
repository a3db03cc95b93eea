package com.evrerel.ercs.featherLetter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.smckx.extension.LetterExtension;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.StringUtils;
import com.evrerel.smackx.XMPPLoginConfig;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Bookkeeping of letters (鸡毛信): a letter row has "isLetter" in _backup3. On a sent letter
 * _backup2 holds the unread count ("-2" one-to-one unread, "-1" one-to-one read, N readers
 * missing in a group, "0" all read), _backup4 the SMS state ("-2" one-to-one, "-1" group sent
 * by SMS) and _backup5 the readers ("a;b"). A receiver reports reading with a read report.
 */
public class FeatherLetterManager {

	private static final MyLogger logger = MyLogger.getLogger("FeatherLetterManager");
	private static final String IS_LETTER = "isLetter";
	private static FeatherLetterManager instance;
	private final ContentResolver resolver;

	private FeatherLetterManager(Context context) {
		resolver = context.getApplicationContext().getContentResolver();
	}

	public static synchronized FeatherLetterManager getInstance(Context context) {
		if (instance == null) {
			instance = new FeatherLetterManager(context);
		}
		return instance;
	}

	private static DefaultPacketExtension letterOf(Message message) {
		PacketExtension ex = message.getExtension(LetterExtension.ELEMENT_NAME, LetterExtension.NAMESPACE);
		return ex instanceof DefaultPacketExtension ? (DefaultPacketExtension) ex : null;
	}

	public boolean isLetterMsg(Message message) {
		return letterOf(message) != null;
	}

	/** whether the message row (its uri) is a letter */
	public boolean isLetterMsg(String msgUri) {
		Cursor c = resolver.query(Uri.parse(msgUri), new String[]{"_backup3"}, null, null, null);
		if (c == null) {
			return false;
		}
		try {
			return c.moveToFirst() && IS_LETTER.equals(c.getString(0));
		} finally {
			c.close();
		}
	}

	/**
	 * Checks an incoming message before its row (values) is stored in conversation convId:
	 * a letter becomes contentType (10 voice, 11 text) with the letter mark; a read report is
	 * applied to the letter it names and gives false (no row). Other messages pass unchanged.
	 */
	public boolean insertLetterMsg(Message message, ContentValues values, int convId, int contentType) {
		DefaultPacketExtension letter = letterOf(message);
		if (letter == null) {
			return contentType != -1;
		}
		if (letter.getValue(LetterExtension.READ) != null) {
			onLetterRead(letter.getValue(LetterExtension.ID), message.getFrom());
			return false;
		}
		if (contentType == -1) {
			return false;
		}
		values.put("_content_type", contentType);
		values.put("_backup3", IS_LETTER);
		return true;
	}

	private void onLetterRead(String packetId, String from) {
		if (TextUtils.isEmpty(packetId)) {
			return;
		}
		String reader = from == null ? "" : StringUtils.removeAppKey(from.split("@")[0]);
		Cursor c = resolver.query(RcsContract.Message.CONTENT_URI, new String[]{"_id", "_backup2", "_backup5"},
				"_packet_id = ? AND _send_recv = 0", new String[]{packetId}, null);
		if (c == null) {
			return;
		}
		try {
			if (!c.moveToFirst()) {
				return;
			}
			String unread = c.getString(1);
			String readers = c.getString(2) == null ? "" : c.getString(2);
			if ((";" + readers + ";").contains(";" + reader + ";")) {
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put("_backup5", readers.length() == 0 ? reader : readers + ";" + reader);
			if ("-2".equals(unread)) {
				cv.put("_backup2", "-1");
			} else if (unread != null && !"-1".equals(unread)) {
				try {
					cv.put("_backup2", String.valueOf(Math.max(0, Integer.parseInt(unread) - 1)));
				} catch (NumberFormatException e) {
					logger.e("unread count " + unread);
				}
			}
			resolver.update(RcsContract.Message.CONTENT_URI, cv, "_id = ?", new String[]{c.getString(0)});
		} finally {
			c.close();
		}
	}

	/**
	 * A voice message row (its uri) got its packet: a letter keeps the packet id and starts
	 * unread by everyone at address.
	 */
	public void updateVoiceId(String msgUri, Message message, String address) {
		if (!isLetterMsg(msgUri)) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("_packet_id", message.getPacketID());
		int members = getGroupMembersCount(address);
		cv.put("_backup2", members <= 0 ? "-2" : String.valueOf(members - 1));
		resolver.update(Uri.parse(msgUri), cv, null, null);
	}

	/** the server sent the letter with this packet id by SMS */
	public void updateSmsStatus(String id) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		Cursor c = resolver.query(RcsContract.Message.CONTENT_URI, new String[]{"_id", "_backup2"},
				"_packet_id = ? AND _send_recv = 0", new String[]{id}, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				String unread = c.getString(1);
				ContentValues cv = new ContentValues();
				cv.put("_backup4", "-2".equals(unread) || "-1".equals(unread) ? "-2" : "-1");
				resolver.update(RcsContract.Message.CONTENT_URI, cv, "_id = ?", new String[]{c.getString(0)});
			}
		} finally {
			c.close();
		}
	}

	/** members of the group roomId, -1 when it is no known group */
	public int getGroupMembersCount(String roomId) {
		if (roomId == null) {
			return -1;
		}
		Cursor c = resolver.query(RcsContract.Group.CONTENT_URI, new String[]{RcsContract.Group._MEMBERS},
				RcsContract.Group._CONTRIBUTION_ID + " = ?", new String[]{roomId}, null);
		if (c == null) {
			return -1;
		}
		try {
			if (!c.moveToFirst() || TextUtils.isEmpty(c.getString(0))) {
				return -1;
			}
			return c.getString(0).split(";").length;
		} finally {
			c.close();
		}
	}

	public String queryPacketID(int msgId) {
		Cursor c = resolver.query(RcsContract.Message.CONTENT_URI, new String[]{"_packet_id"}, "_id = ?",
				new String[]{String.valueOf(msgId)}, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The user has read the incoming letter row msgId: its sender gets a read report (once).
	 */
	public void setLetterIsRead(int msgId) {
		Cursor c = resolver.query(RcsContract.Message.CONTENT_URI, new String[]{"_packet_id", "_address", "_backup5"},
				"_id = ? AND _send_recv = 1 AND _backup3 = ?", new String[]{String.valueOf(msgId), IS_LETTER}, null);
		if (c == null) {
			return;
		}
		String packetId;
		String address;
		try {
			if (!c.moveToFirst() || "reported".equals(c.getString(2))) {
				return;
			}
			packetId = c.getString(0);
			address = c.getString(1);
		} finally {
			c.close();
		}
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		if (conn == null || !conn.isAuthenticated() || packetId == null || address == null) {
			return;
		}
		Message report = new Message(StringUtils.getStringWithAppKey(address) + "@"
				+ XMPPLoginConfig.getInstance().getXmppServiceName(), Message.Type.chat);
		LetterExtension ex = new LetterExtension();
		ex.setId(packetId);
		ex.setRead(true);
		report.addExtension(ex);
		try {
			conn.sendPacket(report);
			ContentValues cv = new ContentValues();
			cv.put("_backup5", "reported");
			resolver.update(RcsContract.Message.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(msgId)});
		} catch (Exception e) {
			logger.e("letter read report", e);
		}
	}
}
