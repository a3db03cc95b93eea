/*
 * Shows the stored reminders under today's date and weekday and keeps the list in step with the
 * database. The list is reloaded from the DAO each time the screen resumes, so reminders added or
 * changed on the screens it opens appear on return. A long press deletes the row, lets
 * ReminderManager choose the single pending alarm again and reloads the list at once.
 */
package com.evrerel.ercs.Reminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDAO;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The reminders (the Messages tab's reminders row): today's date and weekday, then every stored
 * reminder with its text, date or repeat, and time. A tap opens its detail, a long press deletes
 * it, the add button opens the new-reminder screen.
 */
public class ReminderListActivity extends Activity {

	/** weekday names by number, 0 = Sunday, as the reminders store them */
	private static final String WEEK_DAYS = "日一二三四五六";

	/**
	 * Obtained in onCreate; the loader and the long-press handler both read and write through it.
	 */
	private ReminderDAO dao;
	private ArrayAdapter<Reminder> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_main);
		dao = ReminderDaoFactory.getNotificationsDAO(this);

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the weekday label subtracts one
		// to index WEEK_DAYS; a Wednesday gives 4 - 1 = 3.
		Calendar today = Calendar.getInstance();
		((TextView) findViewById(R.id.notify_current_time)).setText(new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()));
		((TextView) findViewById(R.id.notify_week)).setText("星期" + WEEK_DAYS.charAt(today.get(Calendar.DAY_OF_WEEK) - 1));

		findViewById(R.id.add_notification_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ReminderListActivity.this, NewReminderActivity.class));
			}
		});

		mAdapter = new ArrayAdapter<Reminder>(this, R.layout.reminder_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list offers one, which is why every field is
				// set again below for the new position.
				View view = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.reminder_item, parent, false);
				Reminder alarm = getItem(position);
				((TextView) view.findViewById(R.id.tv_alarm_text)).setText(alarm.getText());
				((TextView) view.findViewById(R.id.tv_alarm_date)).setText(dateOrRepeat(alarm.getAlarm_date()));
				((TextView) view.findViewById(R.id.tv_alarm_time)).setText(alarm.getAlarm_time());
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.notification_lv);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes only the reminder's uuid, under the extra alarm_uuid, not the reminder
				// object.
				startActivity(new Intent(ReminderListActivity.this, ReminderDetailsActivity.class)
						.putExtra("alarm_uuid", mAdapter.getItem(position).getAlarm_uuid()));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dao.deleteAlarmNotification(mAdapter.getItem(position).getAlarm_uuid());
				// The deleted reminder may be the one the pending alarm was set for, so the alarm
				// is chosen again before the list is refreshed.
				ReminderManager.reSetReminderToAlarmManager(ReminderListActivity.this);
				load();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		// Clears first so a reload replaces the rows instead of appending to them.
		mAdapter.clear();
		mAdapter.addAll(dao.getAlarmNotifications(null, null, null, null, true));
	}

	/** a date as it is, a monthly day ("|5") or the weekdays ("1,2,3,4,5") as words */
	private static String dateOrRepeat(String date) {
		// Checked in the same order as ReminderManager.getNextAlarmTime: a hyphen means a one-off
		// date, a leading bar a monthly day, and anything else a comma list of weekday numbers.
		if (date.contains("-")) {
			return date;
		}
		if (date.startsWith("|")) {
			return "每月" + date.substring(1) + "日";
		}
		StringBuilder days = new StringBuilder("每周");
		// Each number indexes WEEK_DAYS after trimming spaces, so "1,3,5" gives the weekly prefix
		// followed by three day characters.
		for (String day : date.split(",")) {
			days.append(WEEK_DAYS.charAt(Integer.parseInt(day.trim())));
		}
		return days.toString();
	}
}
