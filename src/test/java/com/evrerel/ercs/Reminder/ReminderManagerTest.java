/*
 * Tests ReminderManager's alarm-time arithmetic and scheduling, together with two reminder
 * screens, against a real user database. The database-backed tests register RcsProvider and set up
 * a user before inserting reminders through the DAO. reminder() builds records whose date field
 * holds a calendar date, a comma list of weekday indices or a bar followed by a day of the month,
 * as these tests use them. tearDown closes the provider so each test opens its own user database.
 */
package com.evrerel.ercs.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {

    @After
    public void tearDown() {
        RcsProvider.close();
    }

    /**
     * Only uuid, date, time and ahead minutes vary; the text is derived from the uuid so intents
     * can be matched back to it.
     */
    private static Reminder reminder(String uuid, String date, String time, String ahead) {
        Reminder r = new Reminder();
        r.setAlarm_uuid(uuid);
        r.setAlarm_date(date);
        r.setAlarm_time(time);
        r.setAhead_time(ahead);
        r.setText("reminder " + uuid);
        r.setPa_uuid("");
        r.setType("10");
        r.setRead("0");
        r.setHasnotice("1");
        return r;
    }

    @Test
    public void computesNextAlarmOfDailyAndOneOffReminders() {
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2031, Calendar.MAY, 20, 8, 20);
        // A one-off reminder at 08:30 with 10 minutes ahead triggers at 08:20 that day.
        assertEquals(expected.getTimeInMillis(),
                ReminderManager.getNextAlarmTime(reminder("1", "2031-05-20", "08:30", "10")));

        long now = System.currentTimeMillis();
        long daily = ReminderManager.getNextAlarmTime(reminder("2", "0,1,2,3,4,5,6", "07:45", "15"));
        // A reminder on all seven weekdays must next trigger within 24 hours of now.
        assertTrue(daily > now && daily <= now + 24 * 3600 * 1000L);
        Calendar ring = Calendar.getInstance();
        // Adding back the 15 minutes ahead must land on 07:45.
        ring.setTimeInMillis(daily + 15 * 60 * 1000L);
        assertEquals(7, ring.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, ring.get(Calendar.MINUTE));
    }

    @Test
    public void schedulesTheEarliestReminderStillToRing() {
        Context app = RCSApp.getInstance();
        Robolectric.setupContentProvider(RcsProvider.class, RcsContract.AUTHORITY);
        RcsProvider.setupUser("13800000001-2100100001");
        // A future one-off, a past one-off and a daily reminder give three candidates for the next
        // alarm.
        ReminderDaoFactory.getNotificationsDAO(app).insertAlarmNotification(reminder("10", "2031-05-20", "08:30", "0"));
        ReminderDaoFactory.getNotificationsDAO(app).insertAlarmNotification(reminder("11", "2001-01-01", "08:30", "0"));
        Reminder daily = reminder("12", "0,1,2,3,4,5,6", "07:45", "0");
        ReminderDaoFactory.getNotificationsDAO(app).insertAlarmNotification(daily);

        ReminderManager.reSetReminderToAlarmManager(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only one alarm is set, the earliest one still to come; the past reminder is skipped.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The daily reminder rings within a day, so it comes before the future one-off and takes
        // the slot.
        assertEquals(ReminderManager.getNextAlarmTime(daily), alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
        // The whole reminder travels in the intent as the "alarm" extra.
        Reminder extra = intent.getParcelableExtra("alarm");
        assertEquals("12", extra.getAlarm_uuid());
        assertEquals("reminder 12", extra.getText());
    }

    @Test
    public void aMonthlyReminderShowsItsDayInTheDetail() {
        Context app = RCSApp.getInstance();
        Robolectric.setupContentProvider(RcsProvider.class, RcsContract.AUTHORITY);
        RcsProvider.setupUser("13800000001-2100100001");
        // A date of a bar and 5 means monthly on the 5th, which the detail screen labels.
        ReminderDaoFactory.getNotificationsDAO(app).insertAlarmNotification(reminder("20", "|5", "09:00", "0"));
        ReminderDetailsActivity details = Robolectric.buildActivity(ReminderDetailsActivity.class,
                new Intent(app, ReminderDetailsActivity.class).putExtra("alarm_uuid", "20")).setup().get();
        assertEquals("每月5日", ((TextView) details.findViewById(R.id.repeat_notification_detail)).getText().toString());
        ReminderDaoFactory.getNotificationsDAO(app).insertAlarmNotification(reminder("21", "|15", "09:00", "0"));
        // Querying day "5" returns the 5th-day reminder only, not the one on the 15th.
        List<Reminder> onThe5th = ReminderDaoFactory.getNotificationsDAO(app).getAlarmNotifications(null, null, "5", null, true);
        assertEquals(1, onThe5th.size());
        assertEquals("20", onThe5th.get(0).getAlarm_uuid());
    }

    @Test
    public void aWeeklyReminderAddedWithoutOpeningTheDateDialogRepeatsOnTodaysWeekday() {
        Robolectric.setupContentProvider(RcsProvider.class, RcsContract.AUTHORITY);
        RcsProvider.setupUser("13800000001-2100100001");
        // No date dialog is opened, so the saved weekly date comes from the screen's default.
        NewReminderActivity add = Robolectric.buildActivity(NewReminderActivity.class).setup().get();
        ((TextView) add.findViewById(R.id.text_notification_text)).setText("周会");
        ((TextView) add.findViewById(R.id.tv_repeat)).setText("每周"); // as the repeat dialog sets it
        add.findViewById(R.id.btn_ok).performClick();
        assertTrue(add.isFinishing());
        Reminder added = ReminderDaoFactory.getNotificationsDAO(add).getAlarmNotifications(null, null, null, null, true).get(0);
        // The stored weekday index is DAY_OF_WEEK minus one: on a Wednesday, 4, it is "3".
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1), added.getAlarm_date());
    }
}
