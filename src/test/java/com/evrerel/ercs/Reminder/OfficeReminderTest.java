/*
 * Follows office reminders through the app under Robolectric as a user signed in by SignedInUser.
 * The first test pushes office messages, waits for the stored reminder, checks its alarm time and
 * opens the alarm screen from the alarm's intent. The second test opens the reminder list from the
 * Messages tab's row. There it adds a reminder through the time, ahead and repeat dialogs, checks
 * its alarm, opens its details and deletes it. The static helpers stand in for drawing, scrolling
 * and the device ringtone, which do not run on their own here.
 */
package com.evrerel.ercs.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.eas.OfficeApprovalUtils;
import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.contact.SignedInUser;
import com.evrerel.ercs.message.ConversationListTest;
import com.evrerel.ercs.message.ui.ConversationListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** An office reminder pushed to the user is stored, its alarm set, the alarm opens the alarm screen; the Messages tab's reminders row opens the reminders, where one is added (its alarm set), opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class OfficeReminderTest extends SignedInUser {

    @Test
    public void officeReminderIsStoredAlarmedAndShown() throws Exception {
        login("13800000005", PASSWORD);
        // The office messages are sent to the user's address, and a reminder is among them.
        server.getPublicAccounts().sendOffice("+8613800000005_2100100001"); // the office system's messages, a reminder among them
        Reminder[] stored = {null};
        // Storing is asynchronous, so the DAO is polled until the first reminder shows up.
        waitFor(() -> {
            List<Reminder> all = ReminderDaoFactory.getNotificationsDAO(app).getAlarmNotifications(null, null, null, null, false);
            stored[0] = all.isEmpty() ? null : all.get(0);
            return stored[0] != null;
        });
        assertEquals("季度总结会", stored[0].getText());
        assertEquals("15", stored[0].getAhead_time());

        // Alarms were set through the context OfficeApprovalUtils keeps, so its AlarmManager
        // shadow holds them; the field is read by reflection.
        Context service = ReflectionHelpers.getField(OfficeApprovalUtils.getInstance(app), "mContext"); // the app's, kept since its first use
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar ring = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so the expected time matches to the
        // millisecond.
        ring.clear();
        ring.set(2030, Calendar.APRIL, 18, 8, 45);
        // The reminder's time is 09:00 and it rings 15 minutes ahead, so the trigger is 08:45.
        assertEquals(ring.getTimeInMillis(), alarm.getTriggerAtMs());

        // The alarm screen plays the default ringtone, so the media player needs it registered.
        ringtone(app);
        // The intent saved in the alarm's PendingIntent is what the system would start when it
        // fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent(); // the alarm goes off
        ActivityController<AlarmActivity> ringing = Robolectric.buildActivity(AlarmActivity.class, fired).setup();
        assertEquals("季度总结会", ((TextView) ringing.get().findViewById(R.id.tv_alarm_text)).getText().toString());
        // The screen shows the reminder's own time, not the earlier trigger time.
        assertEquals("09:00:00", ((TextView) ringing.get().findViewById(R.id.tv_alarm_time)).getText().toString());
        // A down and then an up event 900 ms later are dispatched to the close control, and after
        // them the screen is finishing.
        ringing.get().findViewById(R.id.clock_close).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ringing.get().findViewById(R.id.clock_close).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 900, 900, 0));
        assertTrue(ringing.get().isFinishing());
    }

    /** Scrolls a wheel of the dialog to a position and lets it settle, as a finger would. */
    private static void scrollTo(ListView wheel, int position) {
        // setSelection alone does not fire the wheel's scroll callbacks here, so the steps below
        // do it by hand.
        wheel.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Relaying out the wheel at its size moves the children to the new selection before the
        // listener reads them.
        wheel.layout(0, 0, wheel.getWidth(), wheel.getHeight());
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(wheel, "mOnScrollListener");
        // The wheel's own scroll listener, read by reflection, is told scrolling has stopped; the
        // dialog's time text changes after this.
        l.onScrollStateChanged(wheel, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's default ringtone, which the alarm screen plays. */
    static void ringtone(Context context) {
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, tone.toString());
        // Gives the shadow media player a 30000 ms clip with no preparation delay for that URI, so
        // playback can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** The dialog just shown, laid out as the screen draws it (no frames run here). */
    private static Dialog laidOut() {
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The window is measured and laid out at 480 by 800 exactly, so the wheels get a size and
        // visible rows.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        return ShadowDialog.getLatestDialog();
    }

    static String field(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter rather than reading an on-screen child, so the
        // list need not be laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void remindersRowListsTheRemindersWhereOneIsAddedOpenedAndDeleted() throws Exception {
        ConversationListActivity tab = (ConversationListActivity) tab("13800000007", 0);
        server.getPublicAccounts().sendOffice("+8613800000007_2100100001"); // an office reminder makes the row
        ListView conversations = tab.findViewById(R.id.converstaion_list);
        // The conversation list fills asynchronously; row() gives a negative index until that row
        // exists.
        waitFor(() -> ConversationListTest.row(conversations, "提醒") >= 0);
        conversations.performItemClick(null, ConversationListTest.row(conversations, "提醒"), 0);
        ActivityController<ReminderListActivity> shown = Robolectric.buildActivity(ReminderListActivity.class,
                started(screen(ReminderListActivity.class))).setup();
        ReminderListActivity reminders = shown.get();
        Calendar today = Calendar.getInstance();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()),
                ((TextView) reminders.findViewById(R.id.notify_current_time)).getText().toString());
        // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so subtracting one indexes the
        // seven-character string from 0; Monday gives index 1.
        assertEquals("星期" + "日一二三四五六".charAt(today.get(Calendar.DAY_OF_WEEK) - 1),
                ((TextView) reminders.findViewById(R.id.notify_week)).getText().toString());
        ListView list = reminders.findViewById(R.id.notification_lv);
        // Only the pushed office reminder is listed at first.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("季度总结会", field(list, 0, R.id.tv_alarm_text));
        assertEquals("2030-04-18", field(list, 0, R.id.tv_alarm_date));

        reminders.findViewById(R.id.add_notification_btn).performClick();
        NewReminderActivity a = open(NewReminderActivity.class);
        ((EditText) a.findViewById(R.id.text_notification_text)).setText("交周报");
        a.findViewById(R.id.rl_time_set).performClick();
        Dialog time = laidOut();
        String before = ((TextView) time.findViewById(R.id.dialog_tv_time)).getText().toString();
        ListView hours = time.findViewById(R.id.dialog_repeat_list_hour);
        // Three rows past the first visible hour, far enough that the picked time must differ from
        // the starting one.
        scrollTo(hours, hours.getFirstVisiblePosition() + 3);
        String picked = ((TextView) time.findViewById(R.id.dialog_tv_time)).getText().toString();
        assertNotEquals(before, picked);
        time.findViewById(R.id.dialog_btn_ok).performClick();
        // OK copies the dialog's time into the new reminder's time field.
        assertEquals(picked, ((TextView) a.findViewById(R.id.tv_time_from)).getText().toString());

        a.findViewById(R.id.rl_ahead_set).performClick();
        Dialog ahead = laidOut();
        ((CheckBox) ((ListView) ahead.findViewById(R.id.dialog_repeat_list)).getItemAtPosition(2)).performClick();
        ahead.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("提前10分钟", ((TextView) a.findViewById(R.id.tv_ahead_time)).getText().toString());

        a.findViewById(R.id.rl_repeat_set).performClick();
        Dialog repeat = laidOut();
        ((CheckBox) ((ListView) repeat.findViewById(R.id.dialog_repeat_list)).getItemAtPosition(1)).performClick();
        repeat.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("每天", ((TextView) a.findViewById(R.id.tv_repeat)).getText().toString());

        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
        Reminder added = null;
        // The new reminder is found by its text among all stored reminders.
        for (Reminder r : ReminderDaoFactory.getNotificationsDAO(app).getAlarmNotifications(null, null, null, null, false)) {
            if ("交周报".equals(r.getText())) added = r;
        }
        assertEquals("10", added.getAhead_time());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The newly added reminder owns the next scheduled alarm, and its trigger is the time
        // ReminderManager computes for it.
        assertEquals(ReminderManager.getNextAlarmTime(added), alarm.getTriggerAtMs()); // it rings at its time, before the office one
        assertEquals("交周报", ((Reminder) shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("alarm")).getText());

        // Pausing and resuming the list screen reloads it, so the adapter now holds both
        // reminders.
        shown.pause().resume(); // back on the list
        assertEquals(2, list.getAdapter().getCount());
        // The order of the two rows is not fixed, so the new one is found by its text.
        int row = "交周报".equals(field(list, 0, R.id.tv_alarm_text)) ? 0 : 1;
        // A daily reminder shows its repeat label in the date column instead of a date.
        assertEquals("每周日一二三四五六", field(list, row, R.id.tv_alarm_date));
        assertEquals(picked, field(list, row, R.id.tv_alarm_time));
        list.performItemClick(null, row, 0);
        ReminderDetailsActivity details = open(ReminderDetailsActivity.class);
        assertEquals("交周报", ((TextView) details.findViewById(R.id.text_notification_detail)).getText().toString());
        assertEquals("10分钟", ((TextView) details.findViewById(R.id.ahead_notification_detail)).getText().toString());
        details.onBackPressed();
        assertTrue(details.isFinishing());

        // The long-click listener is called directly; it deletes the reminder at once, with no
        // confirmation step.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("季度总结会", field(list, 0, R.id.tv_alarm_text));
        // After the deletion only the office reminder is left in the store.
        assertEquals(1, ReminderDaoFactory.getNotificationsDAO(app).getAlarmNotifications(null, null, null, null, true).size());
    }
}
