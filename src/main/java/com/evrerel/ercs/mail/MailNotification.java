/*
 * Posts mail status notifications from a lazily created singleton that holds the application
 * context and the NotificationManager. Every post uses the same ID and cancels that ID first, so
 * it replaces whatever this class showed before. SetNotification builds the new-mail alert from
 * MailGlobal.listNoRead and MailSetting. Vibration and sound follow the user settings unless the
 * current time is inside the quiet window, and a tap opens MainTabActivity with extras for one
 * mail or for several.
 */
package com.evrerel.ercs.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.NotificationContants;
import com.evrerel.ercs.mail.activity.MailBaseMoreActivity;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.util.MyLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class MailNotification {
	private int N_ID = 10086;
	private Context mContext;
	private Notification nf;
	private NotificationManager nm;
	private static MailNotification instance = null;
	/**
	 * Created on first call with fields filled from RCSApp, so the application object must already
	 * exist.
	 */
	public static MailNotification getInstance() {
		if (instance == null) {
			instance = new MailNotification();
			instance.mContext = RCSApp.getInstance().getApplicationContext();
			instance.nm = (NotificationManager)instance.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return instance;
	}
	public void SendedNotification(boolean isSend)
	{
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(RCSApp.getInstance().getApplicationContext());	    	    	    
	    String title;
	    if(isSend)
	    {
	    	title="发送成功";
	    }
	    else
	    {
	    	title="发送失败";
	    	mBuilder.setContentText("已保存至草稿箱");
	    }
	    mBuilder.setSmallIcon(R.drawable.public_icon_tabbar_mail_pre);
	    mBuilder.setContentTitle(title);	    
	    mBuilder.setTicker(title);
	    mBuilder.setAutoCancel(true);
		nm.cancel(N_ID);
		nm.notify(N_ID, mBuilder.build());
		// A success notice is cancelled right after being posted, so only the failure notice with
		// its draft-box text stays.
		if(isSend)
		{
			nm.cancel(N_ID);
		}
	}
	
	/**
	 * Shows an indeterminate progress bar titled with the given text; an empty or null title posts
	 * nothing.
	 */
	public void SendedNotification(String title)
	{
		if(!TextUtils.isEmpty(title))
		{
		    NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(RCSApp.getInstance().getApplicationContext());
		    mBuilder.setSmallIcon(R.drawable.public_icon_tabbar_mail_pre);
		    mBuilder.setProgress(0, 0, true);
		    mBuilder.setContentTitle(title);	    
		    mBuilder.setTicker(title);
		    mBuilder.setAutoCancel(true);
			nm.cancel(N_ID);
			nm.notify(N_ID, mBuilder.build());
		}
	}
	
	/**
	 * Returns true when the current HH:mm lies in the quiet window. An end before the start means
	 * the window spans midnight: with 22:00 to 07:00, 23:30 stays true while 12:00 gives false.
	 * For a same-day window, only times strictly between start and end give true. A parse failure
	 * leaves the result true.
	 */
	private boolean checkDisturbing()
	{
		boolean ret = true;
		Date currentDate = new Date(System.currentTimeMillis());
		SimpleDateFormat simp = new SimpleDateFormat("HH:mm");
		String strDate = simp.format(currentDate);
		String strDateStart = MailSetting.strNoDisturbingStart;
		String strDateEnd   = MailSetting.strNoDisturbingEnd;
		try {
			Date dateStart = simp.parse(strDateStart);
			Date dateEnd   = simp.parse(strDateEnd);
			Date dte       = simp.parse(strDate);
			if(dateEnd.getTime()<dateStart.getTime())
			{
				if(dte.getTime()<=dateStart.getTime() && dte.getTime() >= dateEnd.getTime())
				    ret = false;
			}
			else
			{
				if(dte.getTime() <= dateStart.getTime() || dte.getTime() >= dateEnd.getTime() )
					ret = false;
			}
		} catch (ParseException e) {
			MyLogger.getLogger(MailNotification.class.getName()).e("", e);
		}
		
		return ret;
	}
	
	private int getDefaultFlag()
	{
		// Only the default sound can be requested; with ringing off the result is 0, so no
		// defaults apply.
		int flag=0;
		if(MailSetting.isRing)
		   flag |= Notification.DEFAULT_SOUND;
		
		return flag;
	}

	public void SetNotification(String strTitle,String strTicker, String strText,
			boolean isProgress, boolean isNotify, String uuid) {
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(RCSApp.getInstance().getApplicationContext());
	    mBuilder.setSmallIcon(R.drawable.public_icon_tabbar_mail_pre);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.app_icon_samll));
	    mBuilder.setNumber(MailGlobal.listNoRead.size());
	    mBuilder.setContentTitle(strTitle);
	    mBuilder.setContentText(strText);
	    mBuilder.setTicker(strTicker);
	    if(isProgress)
	       mBuilder.setProgress(0, 0, true);
	    
		// Nothing is posted when isNotify or the notify setting is false, or when the unread map
		// is null.
		if (isNotify && MailSetting.isNotify) {
			if (isNotify && MailSetting.isNotify) {
				// Vibration pattern in milliseconds: no delay, vibrate 150, pause 100, vibrate
				// 150.
				long[] vv = {0, 150, 100, 150};
				if (MailSetting.isNoDisturbing) {
					boolean disturbLag = checkDisturbing();
					if (!disturbLag) {
						if(MailSetting.isVibrate) {
							mBuilder.setVibrate(vv);
						}
						mBuilder.setDefaults(getDefaultFlag());
					}
				} else {
					if(MailSetting.isVibrate)
						mBuilder.setVibrate(vv);
					mBuilder.setDefaults(getDefaultFlag());
				}

			}
			if ( MailGlobal.listNoRead!= null) {
	            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
				// With exactly one unread entry, the intent carries that mail's remote id and the
				// account uuid, and the uuid is also stored in MailBaseMoreActivity.changeUUid.
				// With more entries, only the multi-mail type is sent.
				if (MailGlobal.listNoRead.size() == 1) {
					for (Iterator<String> iter = MailGlobal.listNoRead.keySet().iterator(); iter.hasNext(); ) {
						String uid = iter.next();
						MailBaseMoreActivity.changeUUid = uuid;
						Intent nfIntent = new Intent(mContext, MainTabActivity.class);
						nfIntent.setAction(Intent.ACTION_MAIN)
								.addCategory(Intent.CATEGORY_LAUNCHER);
						nfIntent.putExtra("notification_type", NotificationContants.MAILSINGLE);
	                    nfIntent.putExtra("uuid", uuid);
						nfIntent.putExtra("mailId", uid);
	                    stackBuilder.addNextIntent(nfIntent);
					}
				}
				else {
					Intent nfIntent = new Intent(mContext, MainTabActivity.class);
					nfIntent.setAction(Intent.ACTION_MAIN)
							.addCategory(Intent.CATEGORY_LAUNCHER);
					nfIntent.putExtra("notification_type", NotificationContants.MAILMULTI);
	                stackBuilder.addNextIntent(nfIntent);
				}

				// FLAG_UPDATE_CURRENT with a fixed request code replaces the extras of any earlier
				// pending intent, so a tap reflects the latest unread set.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
					    NotificationContants.REQUEST_CODE_MAIL,
					    PendingIntent.FLAG_UPDATE_CURRENT
					);

				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setAutoCancel(true);
				nm.cancel(N_ID);
				nm.notify(N_ID, mBuilder.build());
				
				
			}
		}
	}
}
