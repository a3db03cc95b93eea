/*
 * Hands out the reminder DAO, which is always the shared content-provider-backed instance.
 */
package com.evrerel.ercs.Reminder.data;

import android.content.Context;

public class ReminderDaoFactory {
	private ReminderDaoFactory() {
	}

	public static ReminderDAO getNotificationsDAO(Context ctx) {
		return ContentProviderDAO.getInstance(ctx);
	}
}
