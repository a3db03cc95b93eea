/*
 * Turns a reminder's stored date, time and ahead minutes into its next ring time, and keeps one
 * pending alarm for the soonest future time across all stored reminders. Each call to
 * reSetReminderToAlarmManager reads every reminder, picks the earliest, and either replaces the
 * pending intent under the same request code or cancels it, so it has to run again after the
 * reminders change.
 */
package com.evrerel.ercs.Reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.util.MyLogger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Works out when a reminder rings next and keeps one AlarmManager alarm for the earliest reminder
 * still to ring; it opens AlarmActivity with that reminder as extra "alarm".
 */
public class ReminderManager {
    private static final MyLogger logger = MyLogger.getLogger("ReminderManager");
    /**
     * Scheduling and cancelling both build the PendingIntent with this request code and the same
     * target, which lets a later call find and replace or cancel the earlier one.
     */
    private static final int REQUEST_ALARM = 0x4a4;

    /**
     * Ring time (alarm date and time minus the ahead minutes) in ms. A one-off reminder gives its
     * own time, past or not; a repeating one the first occurrence after now; -1 if unreadable.
     */
    public static long getNextAlarmTime(Reminder alarm) {
        if (alarm == null || TextUtils.isEmpty(alarm.getAlarm_date()) || TextUtils.isEmpty(alarm.getAlarm_time())) {
            return -1;
        }
        try {
            String date = alarm.getAlarm_date().trim();
            String[] hm = alarm.getAlarm_time().trim().split(":");
            // Ahead minutes become milliseconds: 15 gives 900000, taken off every candidate time
            // below.
            long ahead = TextUtils.isEmpty(alarm.getAhead_time()) ? 0 : Long.parseLong(alarm.getAhead_time().trim()) * 60000L;
            long now = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // One-off date: the month in the string is 1-based and Calendar's is 0-based, hence
            // the minus one; the time is returned even if it has already passed.
            if (date.contains("-")) {
                String[] ymd = date.split("-");
                c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                return c.getTimeInMillis() - ahead;
            }
            if (date.startsWith("|")) {
                int day = Integer.parseInt(date.substring(1));
                // Starting at the first of the current month keeps the month step from being
                // clamped; a month shorter than the wanted day is skipped, so day 31 in a 30-day
                // month moves on, and the search stops after 24 months.
                c.set(Calendar.DAY_OF_MONTH, 1);
                for (int i = 0; i < 24; i++, c.add(Calendar.MONTH, 1)) {
                    if (day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        continue;
                    }
                    Calendar t = (Calendar) c.clone();
                    t.set(Calendar.DAY_OF_MONTH, day);
                    if (t.getTimeInMillis() - ahead > now) {
                        return t.getTimeInMillis() - ahead;
                    }
                }
                return -1;
            }
            List<String> weekDays = Arrays.asList(date.replace(" ", "").split(","));
            // Eight days cover today and the same weekday a week later, so a weekday whose time
            // today has passed still finds next week; the list uses 0 for Sunday, hence
            // DAY_OF_WEEK minus one.
            for (int i = 0; i < 8; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
                if (weekDays.contains(String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1)) && c.getTimeInMillis() - ahead > now) {
                    return c.getTimeInMillis() - ahead;
                }
            }
        } catch (RuntimeException e) {
            // A bad number or a time without a colon ends up here, and the reminder counts as
            // unschedulable.
            logger.e("bad reminder " + alarm.getAlarm_uuid() + ": " + alarm.getAlarm_date() + " " + alarm.getAlarm_time(), e);
        }
        return -1;
    }

    /**
     * Sets the alarm for the earliest reminder still to ring that lies in the future, replacing
     * the one set before; with none, the alarm is cancelled.
     */
    public static void reSetReminderToAlarmManager(Context context) {
        List<Reminder> reminders = ReminderDaoFactory.getNotificationsDAO(context).getAlarmNotifications(null, null, null, null, false);
        long now = System.currentTimeMillis();
        Reminder next = null;
        long nextTime = Long.MAX_VALUE;
        for (Reminder r : reminders) {
            long t = getNextAlarmTime(r);
            // One-off reminders already past return a time at or before now and are skipped.
            if (t > now && t < nextTime) {
                next = r;
                nextTime = t;
            }
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (next == null) {
            // FLAG_NO_CREATE returns the existing PendingIntent only if one was set, so with
            // nothing to schedule nothing new is created.
            PendingIntent old = PendingIntent.getActivity(context, REQUEST_ALARM, intent, PendingIntent.FLAG_NO_CREATE);
            if (old != null) {
                am.cancel(old);
                old.cancel();
            }
            logger.d("no reminder to schedule");
            return;
        }
        // The chosen reminder travels as the parcelable extra alarm; FLAG_UPDATE_CURRENT swaps the
        // extras of the existing intent, and set replaces any earlier alarm for that intent.
        intent.putExtra("alarm", next);
        PendingIntent operation = PendingIntent.getActivity(context, REQUEST_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, nextTime, operation);
        logger.d("reminder " + next.getAlarm_uuid() + " scheduled at " + nextTime);
    }
}
