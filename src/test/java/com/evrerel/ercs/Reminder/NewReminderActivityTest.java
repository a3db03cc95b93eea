package com.evrerel.ercs.Reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The new-reminder screen (started by its Intent): type a text, pick a time, how early and how often, OK → stored, then set to ring. */
@RunWith(RobolectricTestRunner.class)
public class NewReminderActivityTest {

    @After
    public void tearDown() {
        RcsProvider.close();
    }

    /** Scrolls a wheel of the dialog to a position and lets it settle, as a finger would. */
    private static void scrollTo(ListView wheel, int position) {
        wheel.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        wheel.layout(0, 0, wheel.getWidth(), wheel.getHeight());
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(wheel, "mOnScrollListener");
        l.onScrollStateChanged(wheel, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's default ringtone, which the alarm screen plays. */
    static void ringtone(Context context) {
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, tone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @Test
    public void typedReminderWithPickedTimeIsStored() {
        RCSApp app = RCSApp.getInstance();
        app.getContentResolver().acquireContentProviderClient(RcsContract.AUTHORITY).close();
        RcsProvider.setupUser("13800000001-2100100001");
        NewReminderActivity a = Robolectric.buildActivity(NewReminderActivity.class, new Intent(app, NewReminderActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.text_notification_text)).setText("交周报");

        a.findViewById(R.id.rl_time_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog time = ShadowDialog.getLatestDialog();
        String before = ((TextView) time.findViewById(R.id.dialog_tv_time)).getText().toString();
        ListView hours = time.findViewById(R.id.dialog_repeat_list_hour);
        int first = hours.getFirstVisiblePosition();
        scrollTo(hours, first + 3);
        String picked = ((TextView) time.findViewById(R.id.dialog_tv_time)).getText().toString();
        assertNotEquals(before, picked);
        time.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(picked, ((TextView) a.findViewById(R.id.tv_time_from)).getText().toString());

        a.findViewById(R.id.rl_ahead_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ahead = ShadowDialog.getLatestDialog();
        ListView items = ahead.findViewById(R.id.dialog_repeat_list);
        ((CheckBox) items.getItemAtPosition(2)).performClick();
        ahead.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("提前10分钟", ((TextView) a.findViewById(R.id.tv_ahead_time)).getText().toString());

        a.findViewById(R.id.rl_repeat_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog repeat = ShadowDialog.getLatestDialog();
        ListView repeats = repeat.findViewById(R.id.dialog_repeat_list);
        ((CheckBox) repeats.getItemAtPosition(1)).performClick();
        repeat.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("每天", ((TextView) a.findViewById(R.id.tv_repeat)).getText().toString());

        a.findViewById(R.id.btn_ok).performClick();
        List<Reminder> stored = ReminderDaoFactory.getNotificationsDAO(app).getAlarmNotifications(null, null, null, null, false);
        assertEquals(1, stored.size());
        Reminder r = stored.get(0);
        assertEquals("交周报", r.getText());
        assertEquals(picked, r.getAlarm_time());
        assertEquals("10", r.getAhead_time());
        assertEquals("0,1,2,3,4,5,6", r.getAlarm_date());
        assertTrue(a.isFinishing());

        // it rings from where the app sets its alarms, e.g. when an alarm screen closes
        ringtone(app);
        Robolectric.buildActivity(AlarmActivity.class, new Intent(app, AlarmActivity.class).putExtra("alarm", r)).setup().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(ReminderManager.getNextAlarmTime(r), alarm.getTriggerAtMs());
        assertEquals("交周报", ((Reminder) shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("alarm")).getText());
    }
}
