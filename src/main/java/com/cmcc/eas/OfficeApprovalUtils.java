/*
 * Processes incoming messages for the dedicated approval account. It parses each raw message
 * through the public account API and wraps it as a CommonAMessage. If the message text is JSON
 * with reminder fields, it stores a Reminder, reschedules alarms when the insert succeeds, and
 * shows a reminder notification. Any failure on that path makes it store the message as an
 * ordinary conversation message instead, and only when the account's notify value is non-zero. A
 * single lazily created instance keeps the first Context and DAO it is given for all later calls.
 */
package com.cmcc.eas;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cmcc.eas.data.CommonAMessage;
import com.cmcc.eas.data.OfficeApprovalDAO;
import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.ReminderManager;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.util.MyLogger;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class OfficeApprovalUtils {
	
    private static final MyLogger sLogger = MyLogger.getLogger("OfficeApprovalUtils");
	
	/**
	 * Created by the first getInstance call. Later calls return this instance and ignore their
	 * context argument.
	 */
	private static OfficeApprovalUtils mInstance = null;  
	private static  PublicAccountAPIFactory mFactory ;
	private static IPublicAccountAPI mApi ;
	private OfficeApprovalDAO dao;
	private Context mContext;
	
	private OfficeApprovalUtils(Context context){
		this.mContext = context;
		this.dao = DaoFactory.getOfficeApprovalDAO(context);
		mFactory = PublicAccountAPIFactory.getInstance();
		mApi = mFactory.getAPI();
	};
	
	/**
	 * The check and the creation are not synchronized, so the first call must come from one thread
	 * at a time.
	 */
	public static OfficeApprovalUtils getInstance(Context context) {
		if(mInstance == null)
			mInstance = new OfficeApprovalUtils(context);
		return mInstance;
	}
	
	/**
	 *  处理专用的PA消息体
	 * @param type
	 * @param address
	 * @param msg
	 */
	@SuppressLint("SimpleDateFormat")
	public void insertAMessage(String type, String address,String msg){
		sLogger.d("Public Type: "+type);
		sLogger.d("Public Address: "+address);
		sLogger.d("Public Msg: "+msg);

		MsgContentEntity mPMsg = mApi.parseContentMessage(msg);
		CommonAMessage mCMsg = convertPMsg2CMsg(mPMsg);
		try {
			// Any failure in this block sends the message to the ordinary-message path: text that
			// is not JSON, a missing key, an alarm_time shorter than ten characters, or a time
			// that does not parse.
			JSONObject alarmObject = new JSONObject(mCMsg.getText());
			// A JSONObject constructor never returns null, so this branch runs whenever the text
			// parses.
			if(alarmObject!=null){
				Reminder reminder = new Reminder();
				reminder.setPa_uuid(mCMsg.getPa_uuid());
				reminder.setHasnotice("1");
				reminder.setRead("1");
				reminder.setType("10"); 					//定义专用PA type为“10”
				reminder.setText(alarmObject.getString("text"));
				String time = alarmObject.getString("alarm_time");
				// Splits alarm_time at index 10. For "yyyy-MM-dd HH:mm:ss" this gives date
				// "yyyy-MM-dd" and time "HH:mm:ss" once the leading space is trimmed.
				reminder.setAlarm_date(time.substring(0, 10).trim());
				reminder.setAlarm_time(time.substring(10, time.length()).trim());
				// The current time in milliseconds becomes the reminder's id.
				reminder.setAlarm_uuid(System.currentTimeMillis()+"");
				String ahead_m = alarmObject.getString("ahead_time");
				reminder.setAhead_time(ahead_m);
				SimpleDateFormat formatStyle  =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The parsed value is discarded. The call acts as a format check: a ParseException
				// here happens before the insert, so a malformed time never reaches the DAO.
				formatStyle.parse(time).getTime();
				// Alarms are rescheduled only when the insert reports success, but the
				// notification below is shown either way.
				if (ReminderDaoFactory.getNotificationsDAO(mContext).insertAlarmNotification(reminder)) {
					ReminderManager.reSetReminderToAlarmManager(mContext);
				}
				showToNotification(reminder.getText());
			}
		}catch (Exception e) {    //插入正常A消息体

			// Messages from an account whose notify value is 0 are dropped without being stored or
			// shown.
			if (dao.getPNotify(mCMsg.getPa_uuid()) != 0) {
				int id = dao.getAConversationId(mCMsg.getPa_uuid());
				mCMsg.set_conversation_id(id);

				mCMsg.set_read(RcsContract.ApprovalMessage.UNREAD);
				mCMsg.set_send_recv(RcsContract.ApprovalMessage.MSG_RECV);
				mCMsg.set_status(RcsContract.ApprovalMessage.STATUS_RECVED);
				// The notification is posted before the message and its conversation are written.
				showPublicAccountOfficeMsgToNotification(mCMsg);
				dao.insertLocalAMessage(mCMsg.getPa_uuid(),mCMsg);
				dao.updateAConversation(id,mCMsg);
				dao.updateOrInsertConversation(mCMsg); 
			}
		}
	}
	
	/**
	 * Builds the notification text as "name:" plus a content summary, with the name included only
	 * when the account's details are found. The shown text is cut to 16 characters plus "...": a
	 * 20-character summary shows its first 16. Notify id 1 with FLAG_UPDATE_CURRENT means each new
	 * message replaces the previous one.
	 */
	private void showPublicAccountOfficeMsgToNotification(CommonAMessage mCMsg) {
		StringBuffer sb = new StringBuffer();
		PublicAccountsDetailEntity entity = dao.getPContactDetail(mCMsg.getPa_uuid());
		if (entity!=null) {
			sb.append(entity.getName()+":")
			.append(getAConversationContent(mCMsg));
		}else{
			sb.append(getAConversationContent(mCMsg));
		}
		
		
		sb = ThirdMessageUtil.splitToOnlyMsg(sb);
		Notification notification = new Notification(R.drawable.ads_icon_cases, sb.toString(),
				System.currentTimeMillis());
		String title = mContext.getString(R.string.public_accounts_custom_name);

		Intent intent = new Intent();
		intent.putExtra("pa_uuid", mCMsg.getPa_uuid());
		intent.putExtra("notification", "notification");
		intent.setClassName(mContext.getPackageName(), "com.cmcc.eas.PublicAccountsOfficeChatActivity");
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 100, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence text;
		if (EmojiManager.addSmileySpans(sb.toString()).length() > 16) {
			text = EmojiManager.addSmileySpans(sb.toString()).subSequence(0, 16) + "...";
		} else {
			text = EmojiManager.addSmileySpans(sb.toString());
		}
		notification.setLatestEventInfo(mContext, title, text, contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, notification);
	}
	
	private CharSequence getAConversationContent(CommonAMessage mCMsg) {
		// Media type is a numeric string; a non-numeric value throws NumberFormatException. Types
		// 20, 30 and 40 show fixed labels, 50 shows the first article's title, and every other
		// type shows the text.
		int type = Integer.valueOf(mCMsg.getMedia_type());
		String mContent ;
		switch (type) {
		case 20:
			mContent=mContext.getString(R.string.str_image);
			break;
		case 30:
			mContent=mContext.getString(R.string.str_video);
			break;
		case 40:
			mContent= mContext.getString(R.string.str_audio);
			break;
		case 50:
			mContent = mCMsg.getArticleList().get(0).getTitle() ;
			break;

		default:
			mContent=mCMsg.getText();
			break;
		}
		return mContent;

	}

	/**
	 * Uses the process id as the notification id, so a new reminder from the same process replaces
	 * the one already shown.
	 */
	private void showToNotification(String msg){

		Notification notification = new Notification(R.drawable.conversation_notify,
				"收到新提醒", System.currentTimeMillis());
		String title = "新提醒:";

		Intent intent = new Intent();
		intent.setClassName("com.evrerel.ercs","com.evrerel.ercs.notification.PublicAccountsNotificationActivity");
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 100, intent, PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(mContext, title, msg, contentIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(android.os.Process.myPid(), notification);
	}
	/**
	 * 消息体转换 
	 * @param msg
	 * @return
	 */
	public CommonAMessage convertPMsg2CMsg(MsgContentEntity msg) {
		// The CommonAMessage constructor does all of the field mapping.
		CommonAMessage cMsg = new CommonAMessage(msg);
		return cMsg;
	} 

	/**
	 * 消息列表转换
	 * @param list
	 * @return
	 */
	public LinkedList<CommonAMessage> convertPMsgList2CMsgList(LinkedList<MsgContentEntity> list) {
		// Every converted message is marked as received; the input order is kept.
		LinkedList<CommonAMessage> cMsg = new LinkedList<CommonAMessage>();
		for (MsgContentEntity msg : list) {
			CommonAMessage cItem = convertPMsg2CMsg(msg);
			cItem.set_send_recv(RcsContract.ApprovalMessage.MSG_RECV);
			cMsg.add(cItem);
		}
		return cMsg;
	}

	/**
	 * 从消息列表转换到消息体列表也
	 * @param clist
	 * @param list
	 */
	public void convertPMsgList2CMsgList(LinkedList<CommonAMessage> clist,
			LinkedList<MsgContentEntity> list) {
		// Appends to the caller's list in place and does not clear what is already there.
		for (MsgContentEntity msg : list) {
			CommonAMessage cItem = convertPMsg2CMsg(msg);
			cItem.set_send_recv(RcsContract.ApprovalMessage.MSG_RECV);
			clist.add(cItem);
		}
		return ;
	}

	public boolean updatePContactList(List<PublicAccountsEntity> list) {
		
		// Returns whatever the DAO reports for the update.
		return dao.updatePContactList(list);
		
	}

	
}
