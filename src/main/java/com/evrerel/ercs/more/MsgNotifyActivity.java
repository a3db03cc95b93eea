/*
 * Settings screen that binds switches to stored notification preferences for new messages, tasks
 * and mail. Message and task switches write RCSSharedPreferences keys and copy the value into
 * static RCSApp flags. Mail switches set static MailSetting fields and then save them through
 * writeMailConfigToSharedPreferences. Two time fields let the user pick the mail do-not-disturb
 * start and end times as HH:mm strings. setNotifyViewVisibility shows the mail notify layout when
 * the new-mail, message or task receive flag is on.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.mail.view.MailSetTmeDialog;
import com.evrerel.ercs.mail.view.MailSetTmeDialog.DateDialogListener;
import com.evrerel.ercs.util.MyLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgNotifyActivity extends Activity{
	private View mShowDetailLayout;
	private Switch mReceiveSwitch;
	private Switch mShowDetailSwitch;
	private Switch mShowTaskReceiveSwitch;
	
	/** 邮箱相关  **/
	private LinearLayout mMailNotifyLayout;
	private Switch mNewMailNotifySwitch;
	private LinearLayout mAvoidDisturbingLayout;
	private Switch mAvoidDisturbingSwitch;
	private RelativeLayout mMailRefreshLayout;
	private TextView txtStart,txtEnd;
	private MailSetTmeDialog dialog;
	private Switch ringNotify;
	private Switch vibrateNotify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_msg_nofity);

		findViewById(R.id.title_name).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mShowDetailLayout = findViewById(R.id.new_msg_notify_show_detail_layout);

		mReceiveSwitch = (Switch) findViewById(R.id.new_msg_notify_receive_switch);
		// A missing key counts as true, so receiving is on until the user turns it off.
		boolean receiveFlag = RCSSharedPreferences.getBoolean("new_msg_receive", true);
		// setChecked runs before the listener is attached, so loading the stored value writes
		// nothing back and does not reach mShowDetailSwitch, which is still unassigned here.
		mReceiveSwitch.setChecked(receiveFlag);
		mReceiveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				RCSSharedPreferences.putBoolean("new_msg_receive", isChecked);
				RCSApp.NOTIFY_RECEIVE = isChecked;
				// Turning receive off forces the show-detail flag off but leaves its stored key
				// alone, so turning receive back on restores the user's earlier choice.
				if(isChecked){
					RCSApp.NOTIFY_SHOW_DETAIL = RCSSharedPreferences.getBoolean("new_msg_show_detail", true);
				}else{
					RCSApp.NOTIFY_SHOW_DETAIL = false;
				}
				mShowDetailSwitch.setEnabled(isChecked);
				mShowDetailLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				setNotifyViewVisibility();
			}
		});

		mShowDetailSwitch = (Switch) mShowDetailLayout.findViewById(R.id.new_msg_notify_show_detail_switch);
		// The detail row starts hidden when receiving is off, matching what the receive listener
		// does on a later toggle.
		if(!mReceiveSwitch.isChecked()){
			mShowDetailLayout.setVisibility(View.GONE);
		}
		mShowDetailSwitch.setEnabled(receiveFlag);
		mShowDetailSwitch.setChecked(RCSSharedPreferences.getBoolean("new_msg_show_detail", true));
		mShowDetailSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				RCSSharedPreferences.putBoolean("new_msg_show_detail", isChecked);
				RCSApp.NOTIFY_SHOW_DETAIL = isChecked;
			}
		});
		
		mShowTaskReceiveSwitch = (Switch)findViewById(R.id.new_task_notify_switch);
		boolean showTaskFlag = RCSSharedPreferences.getBoolean("new_task_receive", true);
		mShowTaskReceiveSwitch.setChecked(showTaskFlag);
		mShowTaskReceiveSwitch.setClickable(true);
		mShowTaskReceiveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				RCSSharedPreferences.putBoolean("new_task_receive", isChecked);
				RCSApp.NOTIFY_TASK_RECEIVE = isChecked;
				setNotifyViewVisibility();
			}
		});
		
		/*  ----------------------- 以下是邮箱相关代码 -----------------------  */
		MailSetting.getInstance().Init();
		mMailNotifyLayout = (LinearLayout) findViewById(R.id.mail_more_config_notify_layout);
		mNewMailNotifySwitch = (Switch) findViewById(R.id.new_mail_notify_switch);
		// For this switch the layout passed in is never shown or hidden, because only the
		// do-not-disturb branch of the listener uses its view.
		mNewMailNotifySwitch.setOnCheckedChangeListener(new MyOnCheckedChangeListener(mMailNotifyLayout));
		mAvoidDisturbingLayout = (LinearLayout) findViewById(R.id.mail_avoid_disturbing_layout);
		mAvoidDisturbingSwitch = (Switch) findViewById(R.id.new_mail_notify_avoid_disturbing_switch);
		mAvoidDisturbingSwitch.setOnCheckedChangeListener(new MyOnCheckedChangeListener(mAvoidDisturbingLayout));
		// The two mail switches already have listeners here, so a setChecked in InitView that
		// changes their state fires them, which saves the mail config and updates visibility.
		InitView();

	}	
	
	/** 邮箱相关 **/
	private void InitView(){
		mNewMailNotifySwitch.setChecked(MailSetting.isNotify);
		mAvoidDisturbingSwitch.setChecked(MailSetting.isNoDisturbing);
		
		ringNotify = (Switch) findViewById(R.id.new_mail_notify_ring_switch);
		ringNotify.setChecked(MailSetting.isRing);
		// This listener is attached after setChecked, so loading the ring value does not trigger a
		// save.
		ringNotify.setOnCheckedChangeListener(onCheckedChangeListener);
		
		vibrateNotify = (Switch) findViewById(R.id.new_mail_notify_vibrate_switch);
		vibrateNotify.setChecked(MailSetting.isVibrate);
		vibrateNotify.setOnCheckedChangeListener(onCheckedChangeListener);
		
		txtStart = (TextView)findViewById(R.id.mail_avoid_disturbing_start_txt);
		txtEnd = (TextView)findViewById(R.id.mail_avoid_disturbing_end_txt);
		txtStart.setText(MailSetting.strNoDisturbingStart);
		txtEnd.setText(MailSetting.strNoDisturbingEnd);
		
		txtStart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored start string is parsed so that the dialog opens at the current hour
				// and minute.
				SimpleDateFormat sdf= new SimpleDateFormat("HH:mm");
				Date date = null;
				try {
					date = sdf.parse(MailSetting.strNoDisturbingStart);
				} catch (ParseException e) {
					MyLogger.getLogger("all").e("",e);
				}
				dialog = new MailSetTmeDialog(MsgNotifyActivity.this, date.getHours(),date.getMinutes(), "设置时间",":", null);
				dialog.show();
				dialog.setOnDateDialogListener(new DateDialogListener() {
					
					@Override
					public void getDate() {
						// Zero-padding keeps the HH:mm shape the click handler parses next time,
						// for example hour 7 and minute 5 become "07:05".
						MailSetting.strNoDisturbingStart = String.format("%02d",dialog.getSettingHour())	+ ":" +	String.format("%02d",dialog.getSettingMinute());
						// The new time is saved as soon as it is picked, before the label is
						// updated.
						MailSetting.getInstance().writeMailConfigToSharedPreferences();
						txtStart.setText(MailSetting.strNoDisturbingStart);
					}
				});
			}
		});
		txtEnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleDateFormat sdf= new SimpleDateFormat("HH:mm");
                Date date = null;
				try {
					date = sdf.parse(MailSetting.strNoDisturbingEnd); 
				} catch (ParseException e) {
					MyLogger.getLogger("all").e("",e);
				}
				// Mirrors the start-time handler, but reads and writes strNoDisturbingEnd and
				// txtEnd.
				dialog = new MailSetTmeDialog(MsgNotifyActivity.this, date.getHours(),date.getMinutes(), "设置时间",":", null);
				dialog.show();
				dialog.setOnDateDialogListener(new DateDialogListener() {
					
					@Override
					public void getDate() {
						MailSetting.strNoDisturbingEnd = String.format("%02d",dialog.getSettingHour())	+ ":" +	String.format("%02d",dialog.getSettingMinute());
						MailSetting.getInstance().writeMailConfigToSharedPreferences();
						txtEnd.setText(MailSetting.strNoDisturbingEnd);
					}
				});
			}
		});
	}
	
	/**
	 * Shared by the new-mail and do-not-disturb switches, and tells them apart by reference
	 * comparison with the fields.
	 */
	class MyOnCheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener{

		private View view;
		MyOnCheckedChangeListener(View view){
			this.view = view;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton v, boolean hasChecked) {
			if(v == mNewMailNotifySwitch){
				MailSetting.isNotify = hasChecked;
			}
			if(v == mAvoidDisturbingSwitch){
				// Only this switch shows or hides its layout: VISIBLE when checked, GONE when
				// unchecked.
				MailSetting.isNoDisturbing = hasChecked;
				if(hasChecked){
					view.setVisibility(View.VISIBLE);
				}else{
					view.setVisibility(View.GONE);
				}
			}
			// Saves the whole mail config on every change from either switch, then recomputes the
			// notify layout's visibility.
			MailSetting.getInstance().writeMailConfigToSharedPreferences();
			setNotifyViewVisibility();
		}
		
	}

	private void setNotifyViewVisibility() {
		// The layout is shown if any one of the three flags is true, and hidden only when
		// new-mail, message and task receiving are all off.
		if(MailSetting.isNotify != false || RCSApp.NOTIFY_RECEIVE != false || RCSApp.NOTIFY_TASK_RECEIVE != false){
			findViewById(R.id.mail_more_config_notify_layout).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.mail_more_config_notify_layout).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Ring and vibrate share this listener; it checks which switch fired by reference and saves
	 * the mail config after either change.
	 */
	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton v, boolean hasChecked) {
			if(v == ringNotify){
				MailSetting.isRing = hasChecked;
			}else if(v == vibrateNotify){
				MailSetting.isVibrate = hasChecked;
			}
			MailSetting.getInstance().writeMailConfigToSharedPreferences();
		}
	};

}
