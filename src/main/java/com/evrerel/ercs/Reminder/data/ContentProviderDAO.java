/*
 * Stores reminders in the Reminder content provider table and keeps one merged-notification
 * conversation row (_type 4) that shows a reminder. A single shared instance wraps the
 * ContentResolver of the Context it was first given. Inserting a reminder writes its row and then
 * updates or creates that conversation row. Deleting one refreshes the conversation from today's
 * earliest remaining reminder, or resets it to placeholder text when none remain. Reads build a
 * selection from optional date, weekday, monthly day and uuid filters, and successful changes
 * notify observers of the affected URI.
 */
package com.evrerel.ercs.Reminder.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.jsoup.helper.StringUtil;

@SuppressLint("SimpleDateFormat")
public class ContentProviderDAO implements ReminderDAO {

	private ContentResolver contentResolver;
	private Context mContext;

	/**
	 * Created on the first getInstance call and then reused, so the Context passed on that first
	 * call is the one mContext and contentResolver keep.
	 */
	private static ContentProviderDAO mInstance = null;

	private ContentProviderDAO(Context context) {
		mContext = context;
		contentResolver = context.getContentResolver();
	}

	/**
	 * Synchronized so that concurrent first calls still build only one instance; the Context
	 * passed on later calls is ignored.
	 */
	public static synchronized ContentProviderDAO getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ContentProviderDAO(ctx);
		}
		return mInstance;
	}

	/**
	 * Builds a selection from whichever filters are non-blank and returns the matching rows
	 * ordered by _alarm_time, or an empty list when nothing matches or the query returns no
	 * cursor.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public List<Reminder> getAlarmNotifications(String alarm_date, String weekDay, String repeatDay, String alarm_uuid,
			boolean containsNotNotify) {
		List<Reminder> alarms = new ArrayList<Reminder>();
		String selector = "";
		// values are bound as selection arguments, not concatenated into the SQL
		List<String> selectorArgs = new ArrayList<String>();
		if (!StringUtil.isBlank(alarm_date)) {
			selector = "_alarm_date=? ";
			selectorArgs.add(alarm_date);
		}
		if (!StringUtil.isBlank(alarm_uuid)) {
			if (StringUtil.isBlank(selector)) {
				selector = "alarm_uuid=?";
			} else {
				selector += " and alarm_uuid=?";
			}
			selectorArgs.add(alarm_uuid);
		}
		// Weekly rows hold neither '-' nor '|' in _alarm_date and match when it contains weekDay.
		// This branch is joined with "or", so a date plus a weekDay gives "_alarm_date=? or
		// (weekly...)": that day's rows plus the weekly ones. Because SQL "and" binds tighter, an
		// earlier uuid filter restricts only the date part.
		if (!StringUtil.isBlank(weekDay)) {
			if (StringUtil.isBlank(selector)) {
				selector = "_alarm_date not like '%-%' and _alarm_date not like '%|%' and _alarm_date like ?";
			} else {
				selector += " or (_alarm_date not like '%-%' and _alarm_date not like '%|%' and _alarm_date like ?)";
			}
			selectorArgs.add("%" + weekDay + "%");
		}
		// Matches monthly _alarm_date values, "|" and the day, that end in the given day: "|1" but
		// not "|11" or "|21".
		if (!StringUtil.isBlank(repeatDay)) {
			if (StringUtil.isBlank(selector)) {
				selector = "_alarm_date like '%|%' and _alarm_date like ?";
			} else {
				selector += " or (_alarm_date like '%|%' and _alarm_date like ?)";
			}
			selectorArgs.add("%|" + repeatDay);
		}
		
		// The existing selection is put in parentheses first, so the _hasnotice check applies to
		// every "or" branch and keeps only rows marked REMINDER_NOT_NOTICE.
		if (!containsNotNotify) {
			if (StringUtil.isBlank(selector)) {
				selector = "_hasnotice='" + RcsContract.REMINDER_NOT_NOTICE + "'";
			} else {
				selector = "(" + selector + ") and _hasnotice='" + RcsContract.REMINDER_NOT_NOTICE + "'";
			}
		}

		// Arguments are passed as null when no ? placeholder was added, which keeps the argument
		// count equal to the placeholder count.
		Cursor cursor = contentResolver.query(RcsContract.Reminder.CONTENT_URI, null, selector,
				selectorArgs.isEmpty() ? null : selectorArgs.toArray(new String[selectorArgs.size()]),
				"_alarm_time");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Reminder alarm = new Reminder();
				alarm.setPa_uuid(cursor.getString(cursor.getColumnIndex("_pa_uuid")));
				alarm.setText(cursor.getString(cursor.getColumnIndex("_text")));
				alarm.setType(cursor.getString(cursor.getColumnIndex("_type")));
				alarm.setAlarm_uuid(cursor.getString(cursor.getColumnIndex("alarm_uuid")));
				alarm.setAlarm_date(cursor.getString(cursor.getColumnIndex("_alarm_date")));
				alarm.setAlarm_time(cursor.getString(cursor.getColumnIndex("_alarm_time")));
				alarm.setAhead_time(cursor.getString(cursor.getColumnIndex("_ahead_time")));
				alarm.setRead(cursor.getString(cursor.getColumnIndex("_read")));
				alarm.setHasnotice(cursor.getString(cursor.getColumnIndex("_hasnotice")));
				alarms.add(alarm);
			}
			cursor.close();
		}
		return alarms;
	}

	/**
	 * Returns true only when the reminder row is inserted and the merged conversation row is then
	 * written; a failed insert skips the conversation step.
	 */
	@Override
	public boolean insertAlarmNotification(Reminder alarm) {
		ContentValues alarmValues = new ContentValues();
		alarmValues.put("_pa_uuid", alarm.getPa_uuid());
		alarmValues.put("_text", alarm.getText());
		alarmValues.put("_hasnotice", alarm.getHasnotice());
		alarmValues.put("_read", alarm.getRead());
		alarmValues.put("_type", alarm.getType());
		alarmValues.put("_alarm_date", alarm.getAlarm_date());
		alarmValues.put("_alarm_time", alarm.getAlarm_time());
		alarmValues.put("_ahead_time", alarm.getAhead_time());
		alarmValues.put("alarm_uuid", alarm.getAlarm_uuid());
		boolean isSuccess = false;
		Uri uri = contentResolver.insert(RcsContract.Reminder.CONTENT_URI, alarmValues);
		if (uri != null) {
			contentResolver.notifyChange(RcsContract.Reminder.CONTENT_URI, null);
			isSuccess = updateConversationForNotification(alarm);
		}
		return isSuccess;
	}

	/**
	 * Writes the reminder into the single conversation row whose _type is '4'. That row is updated
	 * when it exists and inserted otherwise, and the method returns whether the write took effect.
	 */
	@Override
	public boolean updateConversationForNotification(Reminder alarm) {
		ContentValues conValues = new ContentValues();
		conValues.put("_date", alarm.getAlarm_uuid());
		conValues.put("_hide", RcsContract.Conversation.NOT_HIDE);
		String type = alarm.getType();
		PublicAccountsDetailEntity mDetail = com.evrerel.ercs.publicaccounts.data.ContentProviderDAO.getInstance(mContext).getPContactDetail(alarm.getPa_uuid());
		String name;
		// The sender name comes from the public account detail looked up by pa_uuid. Without a
		// detail, the raw pa_uuid is shown, or a fixed label when pa_uuid is empty.
		if (mDetail != null) {
			name = mDetail.getName();
		} else {
			name = alarm.getPa_uuid();
			if (name.isEmpty()) {
				name = "自建提醒";
			}
		}

		// Only type "10" reminders set the message text, as "name:text". Other types leave the
		// stored content untouched on update, because those keys are absent from conValues.
		if ("10".equals(type)) {
			conValues.put("_msg_content_type", RcsContract.Message.TYPE_TEXT);
			conValues.put("_msg_content", name + ":" + alarm.getText());
		}
		conValues.put("_msg_send_recv", RcsContract.Message.MSG_RECV);
		conValues.put("_msg_status", RcsContract.Message.STATUS_RECVED);
		conValues.put("_recipient_id", "-1");
		conValues.put("_top", RcsContract.Conversation.NOT_TOP);
		conValues.put("_type", RcsContract.Conversation.TYPE_MERGED_NOTIFICATION);
		Cursor cursor = contentResolver.query(RcsContract.Conversation.CONTENT_URI, null,
				"_type='4'", null, null);
		// The query only checks whether the row exists, and the cursor is closed on both branches.
		if (cursor != null && cursor.moveToNext()) {
			int result = contentResolver.update(RcsContract.Conversation.CONTENT_URI, conValues,
					"_type='4'", null);
			cursor.close();
			if (result > 0) {
				contentResolver.notifyChange(RcsContract.Conversation.CONTENT_URI, null);
			}
			return result > 0 ? true : false;
		} else {
			if (cursor != null) {
				cursor.close();
			}

			Uri uri = contentResolver.insert(RcsContract.Conversation.CONTENT_URI, conValues);
			if (uri != null) {
				contentResolver.notifyChange(RcsContract.Conversation.CONTENT_URI, null);
			}
			return uri == null ? false : true;
		}
	}

	@Override
	public boolean deleteAlarmNotification(String alarm_uuid) {
		// The merged conversation is refreshed only when a row was actually deleted, so it
		// reflects the reminders that remain.
		String where = "alarm_uuid=?";
		int deletedRows = contentResolver.delete(RcsContract.Reminder.CONTENT_URI, where,
				new String[] { String.valueOf(alarm_uuid) });
		if (deletedRows > 0) {
			contentResolver.notifyChange(RcsContract.Reminder.CONTENT_URI, null);
		}
		boolean result = deletedRows > 0 ? true : false;
		if (result) {
			updateConversation();
		}
		return result;
	}

	/**
	 * Looks up today's reminders in yyyy-MM-dd form, including ones already notified, and shows
	 * the first by _alarm_time. When today has none, it resets the conversation text to a fixed
	 * placeholder and _date to "0".
	 */
	private void updateConversation() {
		String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Reminder> list = getAlarmNotifications(dateStr, null, null, null, true);
		if (list != null && list.size() > 0) {
			Reminder alarm = list.get(0);
			updateConversationForNotification(alarm);
		} else {
			ContentValues values = new ContentValues();
			values.put("_type", RcsContract.Conversation.TYPE_MERGED_NOTIFICATION);
			values.put("_msg_content", "亲,暂无提醒哦!");
			values.put("_date", "0");
			int updatedRows = contentResolver.update(RcsContract.Conversation.CONTENT_URI, values,
					"_type='4'", null);
			if (updatedRows > 0) {
				contentResolver.notifyChange(RcsContract.Conversation.CONTENT_URI, null);
			}
		}
	}

	/**
	 * Maps each reminder's trimmed _alarm_date to its alarm_uuid; when reminders share a date,
	 * only the uuid of the row read last is kept.
	 */
	@Override
	public Hashtable<String, String> getNotifications() {
		Hashtable<String, String> map = new Hashtable<String, String>();
		Cursor cursor = contentResolver.query(RcsContract.Reminder.CONTENT_URI, new String[] { "alarm_uuid", "_alarm_date" }, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String alarm_uuid = cursor.getString(cursor.getColumnIndex("alarm_uuid")).trim();
				String alarm_date = cursor.getString(cursor.getColumnIndex("_alarm_date")).trim();
				map.put(alarm_date, alarm_uuid);
			}
			cursor.close();
		}
		return map;
	}

	/**
	 * Marks only one-off reminders, whose date contains '-', as notified and returns the updated
	 * row count. Repeating weekly or monthly reminders are left unchanged and -1 is returned.
	 */
	@Override
	public int updateNotificationToNotify(Reminder alarm) {
		int result = -1;
		if (alarm.getAlarm_date().contains("-")) {
			ContentValues values = new ContentValues();
			values.put("_hasnotice", RcsContract.REMINDER_HAS_NOTICE);
			String where = "alarm_uuid=?";
			result = contentResolver.update(RcsContract.Reminder.CONTENT_URI, values, where,
					new String[] { String.valueOf(alarm.getAlarm_uuid()) });
			if (result > -1) {
				contentResolver.notifyChange(RcsContract.Reminder.CONTENT_URI, null);
			}
		} else {
			MyLogger.getLogger("all").d("the notification is set repeate,update hasnotice faile!");
		}
		return result;
	}
}
