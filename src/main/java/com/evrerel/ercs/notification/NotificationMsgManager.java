package com.evrerel.ercs.notification;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton that stores pushed notification messages in the Notification table and keeps a single
 * type-8 row in the Conversation table in step with them.
 */
public class NotificationMsgManager {
	private static NotificationMsgManager instance = null;
	private static Context mContext;
	private static ContentResolver contentResolver;
	private String mCurrentRecipient;
	private boolean asRead = false;

	/**
	 * Only the first caller's context is kept; later calls return the same instance and ignore
	 * their argument.
	 */
	public static NotificationMsgManager getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationMsgManager();
			mContext = context;
			contentResolver = mContext.getContentResolver();
		}
		return instance;
	}
	
	public boolean insertOrUpdateConversationMsg(NotificationMessage msg){
		try {
			ContentValues nmvalues = new ContentValues();
			nmvalues.put("_msg_content", msg.getTitle());
			nmvalues.put("_date", Utility.stringToLong(msg.getTime(), "yyyy-MM-dd HH:mm:ss"));
			nmvalues.put("_hide", RcsContract.Conversation.NOT_HIDE);
			nmvalues.put("_type", RcsContract.Conversation.TYPE_NOTIFICATION);
			// Counts Notification rows with _read=1 at the time of this call, which in that table
			// marks unread rows.
			nmvalues.put("_unread_count", getUnreadCount());
			nmvalues.put("_recipient_id", "notification");
			nmvalues.put("_msg_status", RcsContract.Message.STATUS_RECVED);
			
			// conversation row of type 8 holds the notification entry
			String wClause = "_type='8'";

			Cursor cursor = contentResolver.query(
					RcsContract.Conversation.CONTENT_URI, null, wClause, null, null);
			// Any existing type-8 row means update, and the update applies to every row matching
			// the clause.
			if (null != cursor && cursor.moveToNext()) {
				contentResolver.update(RcsContract.Conversation.CONTENT_URI, nmvalues,
						wClause, null);
			}else{
				// _top is set only on first insert, so later updates leave its current value
				// alone.
				nmvalues.put("_top", RcsContract.Conversation.TOP);
				contentResolver.insert(RcsContract.Conversation.CONTENT_URI, nmvalues);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
		// Runs even when the provider write threw, and the method always returns true.
		showNotification(msg.getTitle());
		return true;
	}
	
	/**
	 * Returns false without writing when a row with the same _msg_id already exists. The id is
	 * compared row by row, so it must be non-null whenever the table has rows.
	 */
	public boolean insertNotificationMsg(NotificationMessage msg) {
		Cursor idCursor = contentResolver.query(RcsContract.Notification.CONTENT_URI, null, null, null, null);
		idCursor.getCount();
		while (idCursor.moveToNext()) {
			String msgId = idCursor.getString(idCursor
					.getColumnIndex("_msg_id"));
			if (msg.getMsgId().equals(msgId)) {
				idCursor.close();
				return false;
			}
		}
		idCursor.close();
		// asRead is true only while the recipient is "2", which NotificationActivity sets between
		// onStart and onStop.
		if(mCurrentRecipient != null){
			asRead = mCurrentRecipient.equals("2");
		} else {
			asRead = false;
		}
		ContentValues pmvalues = new ContentValues();
		pmvalues.put("_creat_time", msg.getTime());
		pmvalues.put("_content", msg.getContent());
		pmvalues.put("_pic_url", msg.getPicURL());
		pmvalues.put("_title", msg.getTitle());
		pmvalues.put("_msg_id", msg.getMsgId());
		pmvalues.put("_receive",RcsContract.Notification.IS_RECEIVE);
		// Inverted on purpose: an open list screen stores 0 and otherwise 1, so _read=1 means
		// unread here, matching getUnreadCount.
		pmvalues.put("_read",asRead?RcsContract.Notification.READ:RcsContract.Notification.UNREAD);
		boolean result = false;
		if(contentResolver.insert(RcsContract.Notification.CONTENT_URI, pmvalues) != null){
			result = true;
		}
		return result;
	}

	/**
	 * Reads create_time, msg_digest and msg_content from the XML; msg_content holds JSON with
	 * title, id and picUrl. On any parse error the partly filled message is returned, never null.
	 */
	public NotificationMessage doNotificationMsg(String message) {
		String msgContent = null;
		NotificationMessage notificationMsg = new NotificationMessage();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(
					new ByteArrayInputStream(message.toString().getBytes()),
					"UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events, so comparisons keep the literal on the left.
				String nodeName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					if ("msg_content".equals(nodeName)) {
						msgContent = parser.nextText();
					} else if ("create_time".equals(nodeName)) {
						notificationMsg.setTime(parser.nextText());
					} else if ("msg_digest".equals(nodeName)) {
						notificationMsg.setContent(parser.nextText());
					}
					break;
				}
				default:
					break;
				}
				eventType = parser.next();
			}
			if (!TextUtils.isEmpty(msgContent)) {
				JSONObject msgObj = new JSONObject(msgContent);
				notificationMsg.setTitle(msgObj.getString("title"));
				notificationMsg.setMsgId(msgObj.getString("id"));
				if (msgObj.optString("picUrl") != null) {
					notificationMsg.setPicURL(msgObj.getString("picUrl"));
				}
			}
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
		return notificationMsg;
	}

	/**
	 * Counts unread rows (_read=1); an empty or null cursor gives 0.
	 */
	public int getUnreadCount() {
		int result = 0;
		String where = "_read='1'";
		Cursor qCursor = contentResolver.query(RcsContract.Notification.CONTENT_URI, null,
				where, null, null);
		if (null != qCursor && qCursor.moveToNext()) {
			result = qCursor.getCount();
		}
		if (qCursor != null) {
			qCursor.close();
		}

		return result;
	}

	/**
	 * Returns only rows still flagged _receive=1 and clears _receive and _read on each, so every
	 * row is handed out once.
	 */
	public List<NotificationMessage> getNMessageList() {
		List<NotificationMessage> mList = new ArrayList<NotificationMessage>();
		try {
			String selector = "_receive='1'";
			Cursor qCursor = contentResolver.query(RcsContract.Notification.CONTENT_URI,
					null, selector, null, null);
			while (null != qCursor && qCursor.moveToNext()) {
				NotificationMessage NMessage = new NotificationMessage();
				NMessage.setContent(qCursor.getString(qCursor
						.getColumnIndex("_content")));
				NMessage.setPicURL(qCursor.getString(qCursor
						.getColumnIndex("_pic_url")));
				NMessage.setTime(qCursor.getString(qCursor
						.getColumnIndex("_creat_time")));
				NMessage.setTitle(qCursor.getString(qCursor
						.getColumnIndex("_title")));
				NMessage.setMsgId(qCursor.getString(qCursor
						.getColumnIndex("_msg_id")));
				mList.add(NMessage);
				String id = qCursor.getString(qCursor
						.getColumnIndex("_id"));
				String where = "_id=" + id;
				ContentValues values = new ContentValues();
				values.put("_receive", RcsContract.Notification.RECEIVED);
				values.put("_read", RcsContract.Notification.READ);
				contentResolver.update(RcsContract.Notification.CONTENT_URI, values, where,
						null);
			}
			if (qCursor != null) {
				qCursor.close();
			}
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
		return mList;
	}

	/**
	 * Returns every row, then clears _receive and _read on all unread rows, so a later
	 * getNMessageList does not return rows already listed here.
	 */
	public List<NotificationMessage> getAllMessage() {
		List<NotificationMessage> mList = new ArrayList<NotificationMessage>();
		try {
			Cursor qCursor = contentResolver.query(RcsContract.Notification.CONTENT_URI,
					null, null, null, null);
			while (null != qCursor && qCursor.moveToNext()) {
				NotificationMessage NMessage = new NotificationMessage();
				NMessage.setContent(qCursor.getString(qCursor
						.getColumnIndex("_content")));
				NMessage.setPicURL(qCursor.getString(qCursor
						.getColumnIndex("_pic_url")));
				NMessage.setTime(qCursor.getString(qCursor
						.getColumnIndex("_creat_time")));
				NMessage.setTitle(qCursor.getString(qCursor
						.getColumnIndex("_title")));
				NMessage.setMsgId(qCursor.getString(qCursor
						.getColumnIndex("_msg_id")));
				mList.add(NMessage);
			}
			String selector = "_read=1";
			Cursor wCursor = contentResolver.query(RcsContract.Notification.CONTENT_URI, null,
					selector, null, null);
			while (null != wCursor && wCursor.moveToNext()) {
				String id = wCursor.getString(wCursor
						.getColumnIndex("_id"));
				String where = "_id=" + id;
				ContentValues values = new ContentValues();
				values.put("_receive", RcsContract.Notification.RECEIVED);
				values.put("_read", RcsContract.Notification.READ);
				contentResolver.update(RcsContract.Notification.CONTENT_URI, values, where,
						null);
			}
			if (qCursor != null) {
				qCursor.close();
			}
			if (wCursor != null) {
				wCursor.close();
			}

		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
		return mList;
	}

	/**
	 * True whenever the update does not throw; zero matched rows still counts as success.
	 */
	public boolean clearUnreadStatus() {
		ContentValues cValues = new ContentValues();
		cValues.put("_unread_count", 0);
		String cWhere = "_type='8'";
		int result = contentResolver.update(RcsContract.Conversation.CONTENT_URI, cValues,
				cWhere, null);
		return (result >= 0);
	}
	
	public void setCurrentRecipient(String currentRecipient){
		mCurrentRecipient = currentRecipient;
	}
	
	public void showNotification(String title){
		// asRead holds the value from the last insertNotificationMsg, so the screen being open
		// suppresses the notification unless NOTIFY_RECEIVE is set.
		if(RCSApp.NOTIFY_RECEIVE||!asRead){
			MessageService.getService().showTeamNotification("2", title, 0);
		}
	}
	
	/**
	 * Cancels the bulletin notification, which showTeamNotification posts under id 103.
	 */
	public void cancelNotification(){
		NotificationManager mNM = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(103);
	}

}
