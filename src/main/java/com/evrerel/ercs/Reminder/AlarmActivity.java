/*
 * Shows a full-screen alarm for the Reminder passed in the intent, sounds and vibrates according
 * to the ringer mode and the mail settings, and loops a three-arrow animation until the user
 * dismisses it. Pressing the close button stops the arrows and shows a circle. Releasing it closes
 * the activity only if the finger has moved at least the circle's radius away. On stop, sound and
 * vibration end. On destroy, the player is released, the reminder is marked as notified if its
 * next time has already passed, and ReminderManager reschedules reminders.
 */
package com.evrerel.ercs.Reminder;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.util.MyLogger;

import java.io.IOException;
import java.util.Calendar;

public class AlarmActivity extends Activity{
    ImageView image1 ;
    ImageView image2 ;
    ImageView image3 ;
    ImageView closeButton;
    ImageView circle;

    Animation  animation1;
    Animation  animation2;
    Animation  animation3;
    
    private Reminder alarm;
    /**
     * True while the close button is held; each animation listener checks it, so the arrow chain
     * stops instead of restarting itself.
     */
    private boolean animFlag = false;

    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
	private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        playAlarmNotification();
        setFinishOnTouchOutside(false);
    }
    
    private void init(){
        setContentView(R.layout.activity_alarming);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

    	// The Reminder arrives as a Parcelable extra under "alarm"; the text views are filled only
    	// when it is non-null.
    	alarm = (Reminder)getIntent().getExtras().getParcelable("alarm");
    	TextView date = (TextView)findViewById(R.id.tv_alarm_date);
    	TextView week = (TextView)findViewById(R.id.tv_alarm_week);
    	TextView time = (TextView)findViewById(R.id.tv_alarm_time);
    	TextView content = (TextView)findViewById(R.id.tv_alarm_text);
    	
    	image1 = (ImageView)findViewById(R.id.animation_clock1);
        image2 = (ImageView)findViewById(R.id.animation_clock2);
        image3 = (ImageView)findViewById(R.id.animation_clock3);
        closeButton = (ImageView)findViewById(R.id.clock_close);
        circle = (ImageView)findViewById(R.id.circle);
       
         // ACTION_DOWN records the start point and swaps the arrows for the circle. ACTION_UP
         // measures the drag against half the circle's width. With a 200px circle the radius is
         // 100, so a drag of 60 by 80 gives a distance of exactly 100, which is not below 100, and
         // the activity finishes.
         closeButton.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					MyLogger.getLogger("all").d("MotionEvent.ACTION_DOWN");
					mPosX = event.getX();
					mPosY = event.getY();
					animFlag = true;
					changeToPre();
					break;
				case MotionEvent.ACTION_MOVE:
					MyLogger.getLogger("all").d("MotionEvent.ACTION_MOVE");
					break;
				case MotionEvent.ACTION_UP:
					MyLogger.getLogger("all").d("MotionEvent.ACTION_UP");
					mCurrentPosX = event.getX();
					mCurrentPosY = event.getY();
					if (getDistance(mPosX, mPosY, mCurrentPosX, mCurrentPosY) < ((circle.getRight()-circle.getLeft())/2.0)){
						animFlag = false;
						changeToNor();
					}else{
						finish();
					}
					break;
				}
				// Returning true consumes ACTION_DOWN, which is what lets this listener receive
				// the MOVE and UP events of the same gesture.
				return true;
			}
    	});
         
         // One resource is loaded three times so that each arrow has its own Animation instance
         // and its own listener.
         animation1=AnimationUtils.loadAnimation(this, R.anim.arrow1);
         animation2=AnimationUtils.loadAnimation(this, R.anim.arrow1);
         animation3=AnimationUtils.loadAnimation(this, R.anim.arrow1);
       
       
         // The listeners form a ring: when arrow 1 ends, arrow 2 starts; arrow 2 starts arrow 3;
         // arrow 3 starts arrow 1 again. The cycle runs for as long as animFlag is false.
         animation1.setAnimationListener(new Animation.AnimationListener() {

			@Override
             public void onAnimationStart(Animation arg0) {
             }
			@Override
             public void onAnimationRepeat(Animation arg0) {
             }
			@Override
             public void onAnimationEnd(Animation arg0) {
				if(!animFlag)	image2.startAnimation(animation2);
             }
        });
         animation2.setAnimationListener(new Animation.AnimationListener() {

			@Override
             public void onAnimationStart(Animation arg0) {
             }
			@Override
             public void onAnimationRepeat(Animation arg0) {
             }
			@Override
             public void onAnimationEnd(Animation arg0) {
				if(!animFlag)	image3.startAnimation(animation3);
             }
        });
         animation3.setAnimationListener(new Animation.AnimationListener() {

			@Override
             public void onAnimationStart(Animation arg0) {
             }
			@Override
             public void onAnimationRepeat(Animation arg0) {
             }
			@Override
             public void onAnimationEnd(Animation arg0) {
				if(!animFlag) image1.startAnimation(animation1);
             }
        });
         
         Calendar c = Calendar.getInstance();
         int year = c.get(Calendar.YEAR);
         int month = c.get(Calendar.MONTH);
         int day = c.get(Calendar.DAY_OF_MONTH);
         // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 yields an index
         // of 0 to 6 into turnNumToWeek's Sunday-first array; Wednesday gives 4, then 3, then "三".
         int weekDay = c.get(Calendar.DAY_OF_WEEK)-1;
        
         if (alarm != null) {
        	 // The shown date is today's date from the device clock, not a date stored in the
        	 // reminder; the month from Calendar is zero-based, hence the +1.
        	 date.setText(year+"年"+(month+1)+"月"+day+"日");
        	 week.setText(turnNumToWeek(weekDay));
        	 time.setText(alarm.getAlarm_time());
        	content.setText(alarm.getText());

         }
    }
    /**
     * animFlag is set before this is called, so end callbacks fired by cancel() do not restart the
     * chain.
     */
    private void changeToPre(){
    	animation1.cancel();
    	animation2.cancel();
    	animation3.cancel();
    	circle.setVisibility(View.VISIBLE);
		image1.setVisibility(View.INVISIBLE);
		image2.setVisibility(View.INVISIBLE);
		image3.setVisibility(View.INVISIBLE);
    }
    /**
     * Called after animFlag is cleared, so starting arrow 1 restarts the whole ring.
     */
    private void changeToNor(){
    	circle.setVisibility(View.INVISIBLE);
		image1.setVisibility(View.VISIBLE);
		image2.setVisibility(View.VISIBLE);
		image3.setVisibility(View.VISIBLE);
		image1.startAnimation(animation1);
    }
      
    /**
     * Euclidean distance in pixels between the touch-down and touch-up points, both measured in
     * the close button's own coordinates.
     */
    private double getDistance(float x1,float y1,float x2,float y2){
    	double _x = Math.abs(x1-x2);
    	double _y = Math.abs(y1-y2);
    	return Math.sqrt((_x*_x) + (_y*_y));    	
    }
    private float mCurrentPosX;
	private float mCurrentPosY;
	private float mPosX;
	private float mPosY;
    
    private CharSequence turnNumToWeek(int num){
    	 String[] weekDays = {"日", "一", "二", "三", "四", "五", "六"};
    	 return "星期" + weekDays[num];
    }
    
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {    //开启动画
	image1.startAnimation(animation1);
	super.onWindowFocusChanged(hasFocus);
   }
    
    /**
     * The pattern waits 100 ms, vibrates for 400 ms, waits 100 ms and vibrates for 400 ms. A
     * repeat index of 1 loops from the first vibration until cancel() is called in onStop. Silent
     * mode does nothing and vibrate mode only vibrates. Normal mode rings and vibrates
     * unconditionally when the mail config fails to load; otherwise the MailSetting isRing and
     * isVibrate flags decide.
     */
    private void playAlarmNotification() {
		long[] pattern = { 100, 400, 100, 400};
		switch (mAudioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
        	
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			vibrator.vibrate(pattern, 1);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			// MediaPlayer.create returns null when it cannot open the URI, which is why every
			// later use of the player is null-checked.
			mMediaPlayer = MediaPlayer.create(this, getSystemDefaultRingtoneUri());
			if (mMediaPlayer != null) mMediaPlayer.setLooping(true);
			try {
				if (mMediaPlayer != null) mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
				MyLogger.getLogger("all").e("", e);
			} catch (IOException e) {
				MyLogger.getLogger("all").e("", e);
			}
			
			if(!MailSetting.getInstance().getMailConfigFromSharedPreferences()){
				if (mMediaPlayer != null) mMediaPlayer.start();
				vibrator.vibrate(pattern, 1);
				return;
			}
			if (MailSetting.isRing) {
					if (mMediaPlayer != null) mMediaPlayer.start();
			}

			// Vibration also requires that the system's vibrate-for-ringer setting is not off.
			if (MailSetting.isVibrate&&mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)!=AudioManager.VIBRATE_SETTING_OFF) {
				if(mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)==AudioManager.VIBRATE_SETTING_ONLY_SILENT){
					if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
						vibrator.vibrate(pattern, 1);
					}
				}else{
					vibrator.vibrate(pattern, 1);
				}
			}
			break;
		}
	}
    private Uri getSystemDefaultRingtoneUri() {
		return RingtoneManager.getActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onStop() {
    	// Runs whenever the activity leaves the screen, including after finish(), so the alarm
    	// never keeps sounding in the background.
    	super.onStop();
    	if(mMediaPlayer!=null) mMediaPlayer.stop();
    	if(vibrator!=null)vibrator.cancel();
    }
    
    @Override
   protected void onDestroy() {
   	if(mMediaPlayer!=null) mMediaPlayer.release();
   	// A next alarm time at or before now means the reminder has no future occurrence, so it is
   	// marked as notified before reminders are rescheduled.
   	if(ReminderManager.getNextAlarmTime(alarm) <= System.currentTimeMillis()){
   		ReminderDaoFactory.getNotificationsDAO(this).updateNotificationToNotify(alarm);
   	}
   	ReminderManager.reSetReminderToAlarmManager(this);
   	super.onDestroy();
   }
}
