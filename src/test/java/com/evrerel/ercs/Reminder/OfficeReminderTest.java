package com.evrerel.ercs.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cmcc.eas.OfficeApprovalUtils;
import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.contact.SignedInUser;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** An office reminder pushed to the user is stored, its alarm set; the alarm opens the alarm screen; the detail shows it. */
@RunWith(RobolectricTestRunner.class)
public class OfficeReminderTest extends SignedInUser {

    @Test
    public void officeReminderIsStoredAlarmedShownAndDetailed() throws Exception {
        login("13800000005", PASSWORD);
        server.getPublicAccounts().sendOffice("+8613800000005_2100100001"); // the office system's messages, a reminder among them
        Reminder[] stored = {null};
        waitFor(() -> {
            List<Reminder> all = ReminderDaoFactory.getNotificationsDAO(app).getAlarmNotifications(null, null, null, null, false);
            stored[0] = all.isEmpty() ? null : all.get(0);
            return stored[0] != null;
        });
        assertEquals("季度总结会", stored[0].getText());
        assertEquals("15", stored[0].getAhead_time());

        Context service = ReflectionHelpers.getField(OfficeApprovalUtils.getInstance(app), "mContext"); // the app's, kept since its first use
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar ring = Calendar.getInstance();
        ring.clear();
        ring.set(2030, Calendar.APRIL, 18, 8, 45);
        assertEquals(ring.getTimeInMillis(), alarm.getTriggerAtMs());

        NewReminderActivityTest.ringtone(app);
        Intent fired = shadowOf(alarm.operation).getSavedIntent(); // the alarm goes off
        ActivityController<AlarmActivity> ringing = Robolectric.buildActivity(AlarmActivity.class, fired).setup();
        assertEquals("季度总结会", ((TextView) ringing.get().findViewById(R.id.tv_alarm_text)).getText().toString());
        assertEquals("09:00:00", ((TextView) ringing.get().findViewById(R.id.tv_alarm_time)).getText().toString());
        ringing.get().findViewById(R.id.clock_close).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ringing.get().findViewById(R.id.clock_close).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 900, 900, 0));
        assertTrue(ringing.get().isFinishing());

        Intent detail = new Intent(app, ReminderDetailsActivity.class).putExtra("alarm_uuid", stored[0].getAlarm_uuid());
        ReminderDetailsActivity details = Robolectric.buildActivity(ReminderDetailsActivity.class, detail).setup().get();
        assertEquals("季度总结会", ((TextView) details.findViewById(R.id.text_notification_detail)).getText().toString());
        assertEquals("2030-04-18 09:00:00", ((TextView) details.findViewById(R.id.time_notification_detail)).getText().toString());
        assertEquals("15分钟", ((TextView) details.findViewById(R.id.ahead_notification_detail)).getText().toString());
    }
}
