/*
 * Builds and saves a new reminder from a form whose date, time, lead time and repeat rule are
 * picked in custom dialogs. The main OK button reads the form's text views, turns the lead-time
 * label into a minute count and the repeat label into a date code, inserts a Reminder through
 * ContentProviderDAO and, when the insert succeeds, has ReminderManager reschedule alarms. The
 * date-time dialog shows four near-endless lists. Their adapters work out the highlighted row from
 * the order in which getView is called and store it in shared id fields, which the scroll
 * listeners read once scrolling stops. The month and day adapters step the shared calendar and
 * monthC objects by the distance between successive positions, so both calendars depend on the
 * order rows are drawn. The lead-time and repeat dialogs share one listener class that offers
 * single-choice check boxes and, for the custom entry, a second hour/minute picker.
 */
package com.evrerel.ercs.Reminder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.data.ContentProviderDAO;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.provider.RcsContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * All picker state lives in the activity's fields: each adapter writes the position it takes as
 * highlighted into hourSetId, minuteSetId, monthSetId or daySetId, and stores labels or dates per
 * position in the maps, so scroll listeners and OK buttons can read them back after a list
 * settles.
 */
@SuppressLint("UseSparseArrays")
public class NewReminderActivity extends Activity {
    private RelativeLayout rl_time_set;
    private RelativeLayout rl_ahead_set;
    private RelativeLayout rl_repeat_set;
    private TextView tv_text;
    private TextView tv_date;
    private TextView tv_weekDay;
    private TextView tv_time_start;
    private TextView tv_ahead;
    private TextView tv_repeat;
    private Button btn_ok;
    String[] weekDayNames = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Starts at the current moment and feeds the initial date text; the month adapter then moves
     * it month by month as rows are drawn, and the day list's scroll listener resets it, so later
     * reads see wherever browsing left it.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Date cursor for the day list: the day adapter moves it day by day, and the month list's
     * scroll listener sets its year, month and day.
     */
    Calendar monthC = Calendar.getInstance();
    /**
     * Shared across every opening of the time dialog, so its prePos and the calendar it moves
     * carry over from one opening to the next.
     */
    MyMonthSetAdapter monthAdapter = new MyMonthSetAdapter();
    final MyDaySetAdapter dayAdapter = new MyDaySetAdapter();
    /**
     * Starting position in the middle of an Integer.MAX_VALUE-long list, so the hour and minute
     * wheels can scroll far in either direction; 1073741823 % 24 is 15 and % 60 is 3, which the
     * selection formulas below correct for.
     */
    int hourShowAccount = (Integer.MAX_VALUE / 2);
    int minuteShowAccount = (Integer.MAX_VALUE / 2);
    /**
     * Lookup tables holding 0–23 and 0–59; adapters map a list position to a value with position %
     * 24 or position % 60.
     */
    int[] hours = initHours();
    int[] minutes = initMinutes();
    /**
     * Position-to-label caches such as "07", filled by the hour and minute adapters; the time text
     * is rebuilt from the entries at hourSetId and minuteSetId.
     */
    HashMap<Integer, String> hourMap = new HashMap<Integer, String>();
    HashMap<Integer, String> minuteMap = new HashMap<Integer, String>();

    /**
     * 时间选择的 月份 视图
     */
    HashMap<Integer, View> month_view_map = new HashMap<Integer, View>();
    /**
     * Year and 1-based month of each drawn month row, keyed by list position; day and weekDay stay
     * 0 in these entries.
     */
    HashMap<Integer, MySelectDate> month_map = new HashMap<Integer, NewReminderActivity.MySelectDate>();
    /**
     * 时间选择的 日期 视图
     */
    HashMap<Integer, View> day_view_map = new HashMap<Integer, View>();
    /**
     * Full date of each drawn day row, keyed by list position, with weekDay 0 for Sunday through 6
     * for Saturday; the save handler reads it for weekly and monthly repeats.
     */
    HashMap<Integer, MySelectDate> day_map = new HashMap<Integer, NewReminderActivity.MySelectDate>();

    /**
     * Positions the hour and minute adapters last took as the highlighted row; scrolling snaps the
     * list so this row sits second from the top.
     */
    int hourSetId;
    int minuteSetId;

    /**
     * Rows currently marked selected in the day and month lists, kept so the next settle can clear
     * the old highlight before setting the new one.
     */
    View preDaySelect;
    View preMonthSelect;
    /**
     * These start at 0, while the lists' positions lie near the middle of the int range, so
     * lookups keyed by them find nothing until the time dialog has drawn rows.
     */
    int monthSetId = 0;
    int daySetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_new);
        initView();
    }


    /**
     * Binds the form views, shows today's date as yyyy-MM-dd, the weekday as 星期 plus its numeral
     * and the current time as HH:mm, then wires the click handlers.
     */
    @SuppressLint("SimpleDateFormat")
    private void initView() {

        tv_text = (TextView) findViewById(R.id.text_notification_text);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_weekDay = (TextView) findViewById(R.id.tv_week);
        tv_time_start = (TextView) findViewById(R.id.tv_time_from);
        tv_ahead = (TextView) findViewById(R.id.tv_ahead_time);
        tv_repeat = (TextView) findViewById(R.id.tv_repeat);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        rl_time_set = (RelativeLayout) findViewById(R.id.rl_time_set);
        rl_ahead_set = (RelativeLayout) findViewById(R.id.rl_ahead_set);
        rl_repeat_set = (RelativeLayout) findViewById(R.id.rl_repeat_set);

        // HH gives a 24-hour clock with a leading zero, e.g. 09:05, the same shape the time dialog
        // writes back.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String time = format.format(System.currentTimeMillis());
        tv_time_start.setText(time);
        // Calendar.MONTH is 0-based, hence the +1; month index 2 is shown as "03".
        tv_date.setText(calendar.get(Calendar.YEAR) + "-"
                + fillIntWithZero(calendar.get(Calendar.MONTH) + 1) + "-"
                + fillIntWithZero(calendar.get(Calendar.DAY_OF_MONTH)));
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives the 0–6 index into the
        // numeral table; Sunday shows 星期日.
        tv_weekDay.setText("星期" + turnNumSmallTobig(calendar.get(Calendar.DAY_OF_WEEK) - 1));

        setOnClickListener();
    }

    /**
     * 将提前的天、小时、分钟文字转换为分钟数
     *
     * @param string
     * @return
     */
    private String turnStrToDate(String string) {

        // Drops the first two characters, the 提前 prefix, then reads an optional day count, hour
        // count and minute count in that order, cutting each part off before looking for the next.
        // Examples: "提前1天提醒" gives 1440, and the custom label "提前01小时30分钟" gives 60 + 30 = 90.
        long res = 0;
        String substring = string.substring(2);

        // A marker only counts when text follows it, because String.split drops trailing empty
        // strings; in the labels "天" is followed by "提醒" and "分" by "钟".
        if (substring.split("天").length > 1) {
            res = Integer.valueOf(substring.split("天")[0]) * 24 * 60;
            substring = substring.substring(substring.indexOf("天") + 1);
        }
        // Splitting on "小" only tests whether an hour part is present; the count is taken from
        // before "小时", and the rest resumes after "时".
        if (substring.split("小").length > 1) {
            res += Integer.valueOf(substring.split("小时")[0]) * 60;
            substring = substring.substring(substring.indexOf("时") + 1);
        }
        if (substring.split("分").length > 1) {
            res += Integer.valueOf(substring.split("分")[0]);
        }

        // Returned as decimal text because Reminder takes its fields as strings; a label with no
        // markers yields "0".
        return res + "";
    }

    /**
     * Attaches the handlers for saving, for the date-time dialog and for the lead-time and repeat
     * list dialogs; initView calls it once.
     */
    private void setOnClickListener() {
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is read from the displayed text, so the form's labels decide what
                // gets stored.
                Reminder alarm = new Reminder();
                alarm.setText(tv_text.getText().toString());

                // The on-time label carries no number and is stored as lead time "0"; every other
                // label goes through turnStrToDate.
                if ("准时提醒".equals(tv_ahead.getText().toString().trim())) {
                    alarm.setAhead_time("0");
                } else {
                    alarm.setAhead_time(turnStrToDate(tv_ahead.getText().toString()));
                }

                String alarmDate;
                // The repeat label selects the date code; if the time dialog was never opened,
                // day_map has no entry at daySetId and today's weekday or day of month from
                // calendar is used instead.
                String repeatContent = tv_repeat.getText().toString().trim();
                // 重复设置：不重复（存储日期字符串）、每天/周一至周五/仅周末（存储星期序号列表，例如 0,1,2,3,4,5,6 ）
                // 、每周（存储一个星期序号）、每月（存储日的字符串，例如 |5 ）
                if ("每天".equals(repeatContent))
                    alarmDate = "0,1,2,3,4,5,6";
                else if ("每周".equals(repeatContent))
                    alarmDate = (day_map.get(daySetId) == null ? calendar.get(Calendar.DAY_OF_WEEK) - 1
                            : day_map.get(daySetId).weekDay) + "";
                else if ("周一至周五".equals(repeatContent))
                    alarmDate = "1,2,3,4,5";
                else if ("仅周末".equals(repeatContent))
                    alarmDate = "0,6";
                else if ("每月".equals(repeatContent)) {
                    // With the day list settled on the 5th this gives "|5"; otherwise calendar's
                    // day of month is used.
                    alarmDate = "|" + (day_map.get(daySetId) == null ? calendar.get(Calendar.DAY_OF_MONTH)
                            : day_map.get(daySetId).day);
                } else
                    alarmDate = tv_date.getText().toString();

                alarm.setAlarm_date(alarmDate);
                alarm.setAlarm_time(tv_time_start.getText().toString());
                // The save time in milliseconds, written as decimal text, serves as the reminder's
                // id.
                alarm.setAlarm_uuid(System.currentTimeMillis() + "");
                alarm.setHasnotice(RcsContract.REMINDER_NOT_NOTICE + "");
                alarm.setPa_uuid("");
                alarm.setRead(RcsContract.REMINDER_HAS_READ + "");
                alarm.setType("10");
                // Alarms are rescheduled only after a successful insert; the activity finishes
                // either way.
                if (ContentProviderDAO.getInstance(NewReminderActivity.this).insertAlarmNotification(alarm)) {
                    ReminderManager.reSetReminderToAlarmManager(NewReminderActivity.this);
                }
                finish();
            }
        });
        rl_time_set.setOnClickListener(new View.OnClickListener() {
            // Kept as fields of the listener so each date list's scroll listener can reposition
            // the other list.
            private ListView date_day_lv;
            private ListView date_month_lv;

            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap and seeded with the form's date and time;
                // nothing reaches the form until this dialog's OK is pressed.
                final Dialog timeDialog = new Dialog(NewReminderActivity.this, R.style.Theme_CustomDialog);
                timeDialog.setContentView(R.layout.dialog_notification_time_set);
                final TextView dateTv = (TextView) timeDialog.findViewById(R.id.dialog_tv_date);
                final TextView timeTv = (TextView) timeDialog.findViewById(R.id.dialog_tv_time);
                dateTv.setText(tv_date.getText());
                timeTv.setText(tv_time_start.getText());

                // 日期选择 模块
                date_month_lv = (ListView) timeDialog.findViewById(R.id.dialog_repeat_list_month);
                date_month_lv.setAdapter(monthAdapter);
                // monthSetPosition is the list middle at first; after rows have been drawn it is
                // two rows before the last drawn position.
                date_month_lv.setSelection(monthSetPosition);
                date_month_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Acting only on SCROLL_STATE_IDLE updates the highlight and date once per
                        // settle, not on every frame of motion.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            if (preMonthSelect != null)
                                preMonthSelect.setSelected(false);
                            // getItemAtPosition returns the cached row view for monthSetId;
                            // selecting monthSetId - 1 snaps that row to second from the top
                            // before it is highlighted.
                            View selectMonth = (View) view.getItemAtPosition(monthSetId);
                            view.setSelection(monthSetId - 1);
                            selectMonth.setSelected(true);
                            preMonthSelect = selectMonth;
//									取选中项的 年、月，并取 日
                            MySelectDate date = month_map.get(monthSetId);
                            monthC.set(Calendar.YEAR, date.year);
                            monthC.set(Calendar.MONTH, date.month - 1);

                            int day = day_map.get(daySetId).day;
                            if (day > monthC.getActualMaximum(Calendar.DAY_OF_MONTH))
                                day = monthC.getActualMaximum(Calendar.DAY_OF_MONTH);
                            monthC.set(Calendar.DATE, day);
//									设置完月、日后刷新日期的adapter
                            date_day_lv.setSelection(daySetPosition);
                            dayAdapter.notifyDataSetChanged();

                            // MONTH is 0-based, so values below 9 are months 1 to 9 and get a
                            // leading zero; index 0 prints "01".
                            dateTv.setText(monthC.get(Calendar.YEAR) + "-"
                                    + (monthC.get(Calendar.MONTH) < 9 ?
                                    ("0" + (monthC.get(Calendar.MONTH) + 1)) : ("" + (monthC.get(Calendar.MONTH) + 1)))
                                    + "-" + (monthC.get(Calendar.DAY_OF_MONTH) < 10 ?
                                    "0" + monthC.get(Calendar.DAY_OF_MONTH) : monthC.get(Calendar.DAY_OF_MONTH)));
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                    }
                });

                // Uses the shared dayAdapter, whose rows are drawn from monthC, and starts at
                // daySetPosition.
                date_day_lv = (ListView) timeDialog.findViewById(R.id.dialog_repeat_list_day);
                date_day_lv.setAdapter(dayAdapter);
                date_day_lv.setSelection(daySetPosition);
                date_day_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            if (preDaySelect != null)
                                preDaySelect.setSelected(false);
                            // Same snap-and-highlight step as the month list, using the day
                            // adapter's daySetId.
                            View selectDay = (View) view.getItemAtPosition(daySetId);
                            view.setSelection(daySetId - 1);
                            selectDay.setSelected(true);
                            preDaySelect = selectDay;
                            MySelectDate dayDate = day_map.get(daySetId);
                            int day = dayDate.day;
//									判断月份是否一样，如果不一样，则设置月份列表
                            MySelectDate monthDate = month_map.get(monthSetId);
                            if (monthDate.year != dayDate.year || monthDate.month != dayDate.month) {
                                calendar.set(Calendar.YEAR, dayDate.year);
                                calendar.set(Calendar.MONTH, dayDate.month - 1);
                                calendar.set(Calendar.DAY_OF_MONTH, day);
                                date_month_lv.setSelection(monthSetPosition);
                                monthAdapter.notifyDataSetChanged();
                            }

                            // Built from the day row's own date with month and day padded to two
                            // digits, e.g. month 3 and day 7 give "-03-07".
                            dateTv.setText(dayDate.year + "-"
                                    + (dayDate.month < 10 ? "0" + dayDate.month : dayDate.month)
                                    + "-" + (day < 10 ? "0" + day : day));
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                    }
                });


                // A new hour adapter for each dialog, but it writes to the shared hourSetId and
                // hourMap.
                ListView date_hour_lv = (ListView) timeDialog.findViewById(R.id.dialog_repeat_list_hour);
                MyHourAdapter mHourAdapter = new MyHourAdapter();
                date_hour_lv.setAdapter(mHourAdapter);
                // Centres the current hour: hours[hourShowAccount % 24] is 15, so at 9 o'clock the
                // selection is 1073741816, whose value is 8, and 9 lands on the second row, where
                // the snap to hourSetId - 1 keeps the highlight.
                date_hour_lv.setSelection(hourShowAccount - (hours[hourShowAccount % 24] - calendar.get(Calendar.HOUR_OF_DAY)) - 1);
                date_hour_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // Snaps the inferred hour to the second row, then rebuilds the time
                            // text from both wheels' cached labels.
                            view.setSelection(hourSetId - 1);
//			  					刷新时间！
                            timeTv.setText(hourMap.get(hourSetId) + ":" + minuteMap.get(minuteSetId));
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                    }
                });

                ListView date_minute_lv = (ListView) timeDialog.findViewById(R.id.dialog_repeat_list_minite);
                MyMiniteAdapter mMinuteAdapter = new MyMiniteAdapter();
                date_minute_lv.setAdapter(mMinuteAdapter);
                // The same centring for minutes: minuteShowAccount % 60 is 3. At minute 20 the
                // selection is 1073741839, which shows 19, with 20 on the second row.
                date_minute_lv.setSelection(minuteShowAccount - (minutes[minuteShowAccount % 60] - calendar.get(Calendar.MINUTE)) - 1);
                date_minute_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            view.setSelection(minuteSetId - 1);

                            timeTv.setText(hourMap.get(hourSetId) + ":" + minuteMap.get(minuteSetId));
                        }

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                    }
                });

                // This OK button is local to the dialog and shadows the activity field of the same
                // name.
                Button btn_ok = (Button) timeDialog.findViewById(R.id.dialog_btn_ok);
                Button btn_cancel = (Button) timeDialog.findViewById(R.id.dialog_btn_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeDialog.dismiss();
                    }
                });
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // fillStringWithZero only pads strings shorter than two characters, so a
                        // full yyyy-MM-dd date passes unchanged.
                        tv_date.setText(fillStringWithZero(dateTv.getText().toString().trim()));
                        // The weekday is the label of the day row at daySetId, i.e. exactly the 星期
                        // text the day list showed.
                        tv_weekDay.setText(((TextView) day_view_map.get(daySetId).findViewById(R.id.time_set_last))
                                .getText().toString());
                        tv_time_start.setText(timeTv.getText());
                        timeDialog.dismiss();
                    }
                });

                // The window is sized in dp, 332 × 236, converted to pixels for the screen
                // density.
                Window dialogWindow = timeDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = dip2px(332);
                lp.height = dip2px(236);
                dialogWindow.setAttributes(lp);
                timeDialog.show();
            }
        });

        // OK copies the checked label to the form, and turnStrToDate parses these labels, so their
        // wording must keep the 提前 prefix and the 天/小时/分 markers; "自定义" opens the custom picker
        // instead.
        String[] aheadItems = {"准时提醒", "提前5分钟", "提前10分钟", "提前15分钟", "提前30分钟", "提前1小时", "提前2小时", "提前3小时", "提前1天提醒", "提前2天提醒", "提前7天提醒", "自定义"};
        rl_ahead_set.setOnClickListener(new ShowDialogOnClickListener(aheadItems, tv_ahead, "提前设置"));

        // The save handler compares these labels verbatim to choose the date code; any label it
        // doesn't match, including "不重复", stores the form's date.
        String[] repeatItems = {"不重复", "每天", "每周", "周一至周五", "仅周末", "每月"};
        rl_repeat_set.setOnClickListener(new ShowDialogOnClickListener(repeatItems, tv_repeat, "重复设置"));

    }

    /**
     * 时间设置对话框
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Copied into a final local so the listener can find the target view; the picked time is
        // written unpadded as hour:minute, e.g. 9:5, into the TextView whose id equals the dialog
        // id.
        final int ids = id;
        Dialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                ((TextView) findViewById(ids)).setText(hourOfDay + ":" + minute);
            }
        }, calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), true);
        return dialog;
    }

    /**
     * Hands the click to the standard back handling, which finishes this activity.
     */
    public void backup(View v) {
        super.onBackPressed();
    }

    /**
     * Converts pixels to dp, rounding to the nearest whole value: 664 px at density 2.0 gives 332.
     */
    public int px2dip(float pxValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 45 dp at density 1.5 is 67.5,
     * which becomes 68.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Pads to two digits: 7 becomes "07", 12 stays "12".
     */
    public String fillIntWithZero(int before) {
        String after = null;
        if (before < 10)
            after = "0" + String.valueOf(before);
        else
            after = String.valueOf(before);
        return after;
    }

    /**
     * Adds a "0" only to strings under two characters, e.g. "5" becomes "05".
     */
    public String fillStringWithZero(String before) {
        String after = before;
        if (before.length() < 2)
            after = "0" + before;
        return after;
    }

    /**
     * One instance backs each list dialog and keeps its Dialog, check-box rows and check flags
     * between openings; the custom picker it can open writes straight to tv_ahead.
     */
    class ShowDialogOnClickListener implements View.OnClickListener {

        /**
         * tv_show is the form field this dialog edits; the chosen entry of items is written to it.
         */
        private String[] items;
        private TextView tv_show;
        private String title;

        public ShowDialogOnClickListener(String[] items, TextView textView, String title) {
            super();
            this.items = items;
            this.tv_show = textView;
            this.title = title;
        }

        /**
         * Created once per listener and given fresh content on each tap.
         */
        private Dialog builder = new Dialog(NewReminderActivity.this, R.style.Theme_CustomDialog);
        private ListView vlist;
        LayoutInflater inflater = (LayoutInflater)
                NewReminderActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public void onClick(View v) {
            // Inflated anew on every tap, so the title, list and buttons are rebuilt for this
            // opening.
            View view = inflater.inflate(R.layout.dialog_notification_repeat_list, null);
            builder.setContentView(view);
            Window dialogWindow = builder.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = dip2px(332);
            lp.height = dip2px(370);
            dialogWindow.setAttributes(lp);

            TextView tv_title = (TextView) view.findViewById(R.id.dialog_repeat_title);
            tv_title.setText(title);
            vlist = (ListView) view.findViewById(R.id.dialog_repeat_list);
            Button btn_ok = (Button) view.findViewById(R.id.dialog_btn_ok);
            Button btn_cancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

            // A new adapter per opening; its constructor appends one false flag per item to
            // cbChecks.
            vlist.setAdapter(new NRAdapter());

            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks every registered row; clicking a box unchecks the others, so at most
                    // one box is checked and its label is used; if none is checked the field keeps
                    // its text.
                    for (int i = 0; i < listCBs.size(); i++) {
                        if (((CheckBox) vlist.getItemAtPosition(i)).isChecked())
                            tv_show.setText(items[i]);
                    }
                    // The custom entry is only a trigger: the field is reset to the first item,
                    // the on-time label, and the hour/minute picker replaces that text if its OK
                    // is pressed.
                    if (tv_show.getText().toString().equals("自定义")) {
                        tv_show.setText(items[0]);
                        showNewDialogForAhead();
                    }
                    builder.dismiss();
                    // Rows are forgotten on each close so the next opening registers only its own
                    // check boxes.
                    listCBs.clear();
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                    listCBs.clear();
                }
            });
            builder.show();
        }

        /**
         * 以滚动列表的方式 设置自定义的小时、分钟 提醒。
         * （如果设置的值均为0则当做 准时提醒）
         */
        protected void showNewDialogForAhead() {
            // Builds a two-wheel dialog for a custom lead time of up to 23 hours 59 minutes; it
            // opens at 00 and 00 and writes its result to tv_ahead.
            final Dialog customAhead = new Dialog(NewReminderActivity.this, R.style.Theme_CustomDialog);
            View caview = inflater.inflate(R.layout.dialog_notification_custom_ahead, null);
            ListView lv_hour_num = (ListView) caview.findViewById(R.id.custom_ahead_day_num);

            CustomHourAdapter hourAdapter = new CustomHourAdapter();
            lv_hour_num.setAdapter(hourAdapter);
            // startHourPosition shows 23 on the top row and 00 on the second, the row the snap
            // keeps highlighted.
            lv_hour_num.setSelection(startHourPosition);
            hourAdapter.notifyDataSetChanged();
            lv_hour_num.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        view.setSelection(customHourSetId - 1);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            ListView lv_minute_num = (ListView) caview.findViewById(R.id.custom_ahead_minite_num);
            CustomMiniteAdapter minuteAdapter = new CustomMiniteAdapter();
            lv_minute_num.setAdapter(minuteAdapter);
            // Likewise startMinutePosition shows 59 on top and 00 on the second row.
            lv_minute_num.setSelection(startMinutePosition);
            lv_minute_num.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        view.setSelection(customMinuteSetId - 1);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            Button btn_cancel = (Button) caview.findViewById(R.id.custom_ahead_btn_cancel);
            Button btn_ok = (Button) caview.findViewById(R.id.custom_ahead_btn_ok);

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customAhead.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the labels at the inferred ids; a missing or "00" part is left out.
                    // Example: hour "02" and minute "00" give "提前02小时", which turnStrToDate reads
                    // as 120 minutes; both zero give the on-time label.
                    String hour = customHourMap.get(customHourSetId);
                    String minute = customMinuteMap.get(customMinuteSetId);
                    if (("00".equals(hour) || TextUtils.isEmpty(hour))
                            && ("00".equals(minute) || TextUtils.isEmpty(minute))) {
                        tv_ahead.setText("准时提醒");
                    } else {
                        if ("00".equals(hour) || TextUtils.isEmpty(hour))
                            hour = null;
                        if ("00".equals(minute) || TextUtils.isEmpty(minute))
                            minute = null;
                        tv_ahead.setText("提前" + (hour == null ? "" : hour + "小时") +
                                (minute == null ? "" : minute + "分钟"));
                    }
                    customAhead.dismiss();
                }
            });

            customAhead.setContentView(caview);
            Window dialogWindow = customAhead.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = dip2px(332);
            lp.height = dip2px(236);
            dialogWindow.setAttributes(lp);

            customAhead.show();

        }

        /**
         * Check boxes of the open dialog by position, used as adapter items and read by OK;
         * cbChecks holds each row's checked flag by position.
         */
        SparseArray<CheckBox> listCBs = new SparseArray<CheckBox>();
        ArrayList<Boolean> cbChecks = new ArrayList<Boolean>();

        /**
         * Single-choice adapter over items: every getView inflates a fresh row and registers its
         * check box in listCBs.
         */
        class NRAdapter extends BaseAdapter {
            public NRAdapter() {
                super();
                // Rows read flags by position, so only the first items.length entries are used.
                for (int i = 0; i < items.length; i++) {
                    cbChecks.add(false);
                }
            }

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return listCBs.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertViews, ViewGroup parent) {
                View view = View.inflate(NewReminderActivity.this, R.layout.dialog_notification_repeat_list_item, null);
                CheckBox cbItem = (CheckBox) view.findViewById(R.id.dialog_repeat_list_cb);

                view.setTag(cbItem);

                // The box's id is its position, so the shared change listener can update the
                // matching flag.
                cbItem.setId(position);
                cbItem.setChecked(cbChecks.get(position));
                cbItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int id = buttonView.getId();
                        cbChecks.set(id, isChecked);
                    }
                });
                listCBs.put(position, cbItem);
                cbItem.setText(items[position]);

                // Gives radio-button behaviour: unchecks every box flagged as checked, then checks
                // the clicked one, whose change listener records true.
                cbItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < listCBs.size(); i++) {
                            if (cbChecks.get(i)) {
                                listCBs.get(i).setChecked(false);
                            }
                        }
                        ((CheckBox) v).setChecked(true);
                    }
                });

                return view;
            }
        }

        /**
         * Start positions near the middle: 1073741807 % 24 is 23 and 1073741819 % 60 is 59, so
         * each wheel opens one row before 00.
         */
        int startHourPosition = Integer.MAX_VALUE / 2 - 16;
        int customHourSetId;

        int startMinutePosition = Integer.MAX_VALUE / 2 - 4;
        int customMinuteSetId;
        /**
         * Position-to-label caches for the custom wheels, read at the inferred ids when OK is
         * pressed.
         */
        HashMap<Integer, String> customHourMap = new HashMap<Integer, String>();
        HashMap<Integer, String> customMinuteMap = new HashMap<Integer, String>();

        /**
         * Endless hour wheel for the custom picker, with 45 dp rows and the same id inference as
         * MyHourAdapter.
         */
        class CustomHourAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            @Override
            public Object getItem(int position) {
                return customHourMap.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            int prePos;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv;
                if (convertView == null) {
                    tv = new TextView(NewReminderActivity.this);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(16);
                    tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dip2px(45)));
                } else
                    tv = (TextView) convertView;
                // Infers the highlighted row from draw order: consecutive draws take the previous
                // position; a jump takes the midpoint, plus one when moving forward, e.g. prePos
                // 100 then 104 gives 102 + 1 = 103. The sum is taken in long because two positions
                // can together exceed the int range.
                if (Math.abs(position - prePos) == 1)
                    customHourSetId = prePos;
                else {
                    customHourSetId = (int) ((Long.valueOf(prePos) + Long.valueOf(position)) / 2);
                    if (position > prePos)
                        customHourSetId++;
                }

                int hour = hours[position % 24];
                tv.setText((hour < 10 ? ("0" + hour) : hour) + "");

                customHourMap.put(position, tv.getText().toString());
                prePos = position;
                return tv;
            }

        }

        /**
         * Endless minute wheel for the custom picker; rows are 45 dp high through setHeight, and
         * the id is inferred as in the hour wheel.
         */
        class CustomMiniteAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            @Override
            public Object getItem(int position) {
                return customMinuteMap.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            int prePos;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv;
                if (convertView == null) {
                    tv = new TextView(NewReminderActivity.this);
                    tv.setHeight(dip2px(45));
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(16);
                } else
                    tv = (TextView) convertView;
                int minute = minutes[position % 60];
                tv.setText((minute < 10 ? ("0" + minute) : minute) + "");

                if (Math.abs(position - prePos) == 1)
                    customMinuteSetId = prePos;
                else {
                    customMinuteSetId = (int) ((Long.valueOf(prePos) + Long.valueOf(position)) / 2);
                    if (position > prePos)
                        customMinuteSetId++;
                }
                customMinuteMap.put(position, tv.getText().toString());
                prePos = position;
                return tv;
            }
        }
    }


    /**
     * Identity table 0 to 23, built when the fields are initialised.
     */
    int[] initHours() {
        int[] hours = new int[24];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = i;
        }
        return hours;
    }

    /**
     * Identity table 0 to 59, built when the fields are initialised.
     */
    int[] initMinutes() {
        int[] minutes = new int[60];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = i;
        }
        return minutes;
    }

    /**
     * Hour wheel of the date-time dialog: reports position % 24, draws two-digit labels in 40 dp
     * rows, caches them in hourMap and infers hourSetId from successive draws.
     */
    class MyHourAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return hours[position % 24];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        int prePos;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = new TextView(NewReminderActivity.this);
                tv.setTextSize(16);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dip2px(40)));
            } else
                tv = (TextView) convertView;
            int hour = hours[position % 24];
            tv.setText((hour < 10 ? ("0" + hour) : hour) + "");

            // Same inference as the custom wheels: consecutive draws keep the previous position,
            // and a jump lands on the midpoint, plus one when moving forward.
            if (Math.abs(position - prePos) == 1)
                hourSetId = prePos;
            else {
                hourSetId = (int) ((Long.valueOf(prePos) + Long.valueOf(position)) / 2);
                if (position > prePos)
                    hourSetId++;
            }
            hourMap.put(position, tv.getText().toString());
            prePos = position;
            return tv;
        }
    }

    /**
     * Minute counterpart of MyHourAdapter, caching labels in minuteMap and inferring minuteSetId.
     */
    class MyMiniteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return minutes[position % 60];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        int prePos;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; size, text size and centring are set only when a row is
            // first created.
            if (convertView == null) {
                convertView = new TextView(NewReminderActivity.this);
                AbsListView.LayoutParams lps = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dip2px(40));
                ((TextView) convertView).setTextSize(16);
                ((TextView) convertView).setGravity(Gravity.CENTER);
                ((TextView) convertView).setLayoutParams(lps);
            }
            int minute = minutes[position % 60];
            ((TextView) convertView).setText((minute < 10 ? ("0" + minute) : minute) + "");

            if (Math.abs(position - prePos) == 1)
                minuteSetId = prePos;
            else {
                minuteSetId = (int) ((Long.valueOf(prePos) + Long.valueOf(position)) / 2);
                if (position > prePos)
                    minuteSetId++;
            }
            minuteMap.put(position, ((TextView) convertView).getText().toString());
            prePos = position;
            return convertView;
        }

    }

    /**
     * Maps 0 to 日 (Sunday) through 6 to 六; an index outside 0–6 throws
     * ArrayIndexOutOfBoundsException.
     */
    String turnNumSmallTobig(int i) {
        String[] weeks = {"日", "一", "二", "三", "四", "五", "六"};
        return weeks[i];
    }

    /**
     * Date of one picker row, with a 1-based month and weekDay counted from 0 for Sunday; month
     * rows fill only year and month.
     */
    class MySelectDate {
        int year;
        int month;
        int day;
        int weekDay;
    }

    /**
     * Anchor positions: they start at the list middle and then track two rows before the last
     * drawn row; the date adapters compare each drawn position with them.
     */
    int daySetPosition = Integer.MAX_VALUE / 2;
    int monthSetPosition = Integer.MAX_VALUE / 2;

    /**
     * 月份列表适配器：按相邻加载位置之差移动 calendar 的月份
     */
    class MyMonthSetAdapter extends BaseAdapter {

        /**
         * Reporting Integer.MAX_VALUE rows makes the month list effectively endless; a row's month
         * depends on where calendar stands when it is drawn.
         */
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return month_view_map.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        int prePos = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(NewReminderActivity.this,
                        R.layout.dialog_notification_time_set_item, null);
            TextView tv_ahead = (TextView) convertView.findViewById(R.id.time_set_ahead);
            TextView tv_after = (TextView) convertView.findViewById(R.id.time_set_last);
            // Drawing the anchor row steps calendar back one month; any other row moves it by the
            // gap from the last drawn row. If the first draw is at the middle with calendar in
            // June, that row shows May and the next position, one month later, shows June on the
            // second row.
            if (position == monthSetPosition)
                calendar.add(Calendar.MONTH, -1);
            else
                calendar.add(Calendar.MONTH, position - prePos);
            if (Math.abs(position - prePos) == 1)
                monthSetId = prePos;
            else {
                // prePos is still 0 before any row has been drawn, so the first draw takes its own
                // position as the id instead of a midpoint.
                if (prePos == 0)
                    monthSetId = position;
                else {
                    monthSetId = (int) ((Long.valueOf(prePos) + Long.valueOf(position)) / 2);
                    if (position > prePos)
                        monthSetId++;
                }
            }
            // Stores this position's year and month in month_map, and the row view in
            // month_view_map below, for the month scroll listener to read.
            MySelectDate msDate = new MySelectDate();
            msDate.year = calendar.get(Calendar.YEAR);
            msDate.month = calendar.get(Calendar.MONTH) + 1;
            month_map.put(position, msDate);
            prePos = position;
            tv_ahead.setText(String.valueOf(calendar.get(Calendar.YEAR)));
            tv_ahead.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tv_ahead.setPadding(0, 0, 12, 0);
            tv_after.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1) + "月");
            tv_after.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            month_view_map.put(position, convertView);
            // Moves the anchor to two rows before this draw, so the next dialog opening starts
            // near the last drawn month.
            monthSetPosition = position - 2;

            return convertView;
        }

    }

    /**
     * Day-level twin of MyMonthSetAdapter: rows step monthC by days, show the day number and 星期
     * label, and store their full date in day_map and their view in day_view_map.
     */
    class MyDaySetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return day_view_map.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        int prePos = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(NewReminderActivity.this,
                        R.layout.dialog_notification_time_set_item, null);
            TextView tv_ahead = (TextView) convertView.findViewById(R.id.time_set_ahead);
            TextView tv_after = (TextView) convertView.findViewById(R.id.time_set_last);

            // The anchor draw steps monthC back one day; other draws move it by the position gap.
            // If the first draw is at the middle on the 10th, that row shows the 9th and the next
            // the 10th.
            if (position == daySetPosition)
                monthC.add(Calendar.DATE, -1);
            else
                monthC.add(Calendar.DATE, position - prePos);
//					根据相邻两次加载的位置推算当前选中条目的 id
            if (Math.abs(position - prePos) == 1)
                daySetId = prePos;
            else {
                daySetId = (int) ((Long.valueOf(prePos) + Long.valueOf(position)) / 2);
                if (position > prePos)
                    daySetId++;
            }

            MySelectDate msDate = new MySelectDate();
            msDate.year = monthC.get(Calendar.YEAR);
            msDate.month = monthC.get(Calendar.MONTH) + 1;
            msDate.day = monthC.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK - 1 gives 0 for Sunday, matching the weekday numbers the save handler
            // stores for weekly repeats.
            msDate.weekDay = monthC.get(Calendar.DAY_OF_WEEK) - 1;
            day_map.put(position, msDate);
            prePos = position;
            tv_ahead.setText(String.valueOf(monthC.get(Calendar.DAY_OF_MONTH)));
            tv_ahead.setPadding(0, 0, 15, 0);
            tv_after.setText("星期" + turnNumSmallTobig(monthC.get(Calendar.DAY_OF_WEEK) - 1));

            day_view_map.put(position, convertView);
            daySetPosition = position - 2;
            return convertView;
        }


    }
}
