/*
 * Declares the reminder storage operations: queries by date, weekday, monthly day or uuid, insert
 * and delete, refreshing the merged notification conversation, and marking one-off reminders as
 * notified.
 */
package com.evrerel.ercs.Reminder.data;

import java.util.Hashtable;
import java.util.List;

public interface ReminderDAO {
	/**
	 * @param weekDay
	 *            星期
	 * @return List<Reminder>
	 */
	public List<Reminder> getAlarmNotifications(String alarm_date, String weekDay, String repeatDay, String alarm_uuid, boolean containsNotNotify);

	public boolean insertAlarmNotification(Reminder alarm);

	public boolean updateConversationForNotification(Reminder alarm);

	public boolean deleteAlarmNotification(String alarm_uuid);

	public Hashtable<String, String> getNotifications();

	public int updateNotificationToNotify(Reminder alarm);

}
