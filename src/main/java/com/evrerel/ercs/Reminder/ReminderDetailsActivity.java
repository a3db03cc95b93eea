/*
 * Looks up one Reminder by the "alarm_uuid" intent extra and shows its text, its schedule, how it
 * repeats and how far ahead it warns. The schedule format is chosen from the shape of the stored
 * date string.
 */
package com.evrerel.ercs.Reminder;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDAO;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;

import org.jsoup.helper.StringUtil;

public class ReminderDetailsActivity extends Activity {
	
	private String alarm_uuid;
	private TextView content_text;
	private TextView time_text;
	private TextView ahead_text;
	private TextView repeat_text;
	private ReminderDAO dao;
	private Reminder alarm;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_detail);
		
		alarm_uuid = getIntent().getStringExtra("alarm_uuid");
		
		dao = ReminderDaoFactory.getNotificationsDAO(this);
		// If no row matches, alarm stays null and the views keep their layout defaults.
		if(dao.getAlarmNotifications(null, null, null, alarm_uuid, true).size()>0)
		alarm = dao.getAlarmNotifications(null, null, null, alarm_uuid, true).get(0);
		
		content_text = (TextView)findViewById(R.id.text_notification_detail);
		time_text = (TextView)findViewById(R.id.time_notification_detail);
		ahead_text = (TextView)findViewById(R.id.ahead_notification_detail);
		repeat_text = (TextView)findViewById(R.id.repeat_notification_detail);
		
		if(alarm != null){
			content_text.setText(alarm.getText());
			
			// A date containing "-" is a single fixed date, "|d" a day of each month. Otherwise it
			// is a comma-separated list of weekday numbers.
			if(alarm.getAlarm_date().contains("-")){
				time_text.setText(alarm.getAlarm_date()+" "+alarm.getAlarm_time());
				repeat_text.setText("不重复");
			}else if(alarm.getAlarm_date().startsWith("|")){
				time_text.setText("按月进行提醒");
				repeat_text.setText("每月"+alarm.getAlarm_date().substring(1)+"日");
			}else{
				time_text.setText("按星期进行提醒");
				repeat_text.setText(turnWeekDateToStr(alarm.getAlarm_date()));
			}
			
			//提前提醒
			if(StringUtil.isBlank(alarm.getAhead_time())
					||alarm.getAhead_time().equals("0")){
				ahead_text.setText("准时提醒");
			}else{
				ahead_text.setText(turnMToDate(alarm.getAhead_time()));
			}
		}
	}
	
	/**
	 * Splits a minute count into days, hours and minutes and omits any zero part. For 1500,
	 * 1500/1440 gives 1 day, 60 minutes remain, which is 1 hour and 0 minutes, so the result is
	 * "1天1小时".
	 */
	private String turnMToDate(String ahead_m){
		String ahead = null;
		if(StringUtil.isBlank(ahead_m)){
			ahead = null;
		}else{
			int m = Integer.valueOf(ahead_m);
			int d = m/(24*60);
			m = m%(24*60);
			int h = m/60;
			m = m%60;
			ahead = "";
			if(d>0){  ahead = d+"天";}
			if(h>0){  ahead = ahead+h+"小时";}
			if(m>0){  ahead = ahead+m+"分钟";}
		}
		return ahead;
	}
    /**
     * 将提醒时间由1,2,5类似格式 转化为中文星期
     * @param alarm_date
     * @return
     */
    private String turnWeekDateToStr(String alarm_date){
    	String repeat = "";
    	String[] olds = {"日","一","二","三","四","五","六"};
    	String[] smalls = alarm_date.split(",");
    	// Each number indexes olds with 0 as Sunday, and only the first entry gets the "星期"
    	// prefix, so "1,3" becomes "星期一,三".
    	for(int i=0;i<smalls.length;i++){
    		int j = Integer.valueOf(smalls[i]);
    		repeat = repeat+(TextUtils.isEmpty(repeat)?"星期"+olds[j]:","+olds[j]);
    	}
    	return repeat;
    }

	/**
	 * The public View-parameter signature fits an android:onClick handler; the method behaves like
	 * the back key.
	 */
	public void backup(View v){
		onBackPressed();
	}
	
}
