/*
 * Turns raw public-account messages into stored data and status-bar notices. insertPMessage parses
 * the message through the SDK API. If the text is a JSON object with text, alarm_time and
 * ahead_time, it becomes a Reminder that is stored and rescheduled. Otherwise it is stored as a
 * received, unread message in its conversation and announced in a notification, but only when the
 * account's notify value is nonzero. The single instance keeps the first Context and a DAO, and
 * its constructor fills the static API fields. Notification building reads the MailSetting flags
 * and counts conversations through the content provider.
 */
package com.evrerel.ercs.publicaccounts;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.Reminder.ReminderManager;
import com.evrerel.ercs.Reminder.data.Reminder;
import com.evrerel.ercs.Reminder.data.ReminderDaoFactory;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.CommonPMessage;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PublicAccountsDAO;
import com.evrerel.ercs.util.MyLogger;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PublicAccountsUtils{
    private static final MyLogger sLogger = MyLogger.getLogger("PublicAccountsUtils");
    private PublicAccountsDAO dao;
    private Context mContext;
    private static IPublicAccountAPI mApi;
    private static PublicAccountAPIFactory mFactory;
    private static PublicAccountsUtils mInstance = null;

    /**
     * Keyed by pa_uuid: any non-null value, true or false, stops
     * showPublicAccountMsgToNotification from posting for that account. Only reads of this map
     * appear here.
     */
    public static final Map<String, Boolean> chatMap = new HashMap<>();

    private PublicAccountsUtils(Context context) {
        this.mContext = context;
        dao = DaoFactory.getPublicAccountsDAO(context);
        mFactory = PublicAccountAPIFactory.getInstance();
        mApi = mFactory.getAPI();
    }

    /**
     * Created lazily on first call, and the Context from that call is kept for the life of the
     * instance. Later contexts are ignored.
     */
    public static PublicAccountsUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PublicAccountsUtils(context);
        }
        return mInstance;
    }

    @SuppressLint("SimpleDateFormat")
    public void insertPMessage(String type, String address, String msg) {
        sLogger.d("Public Type: " + type);
        sLogger.d("Public Address: " + address);
        sLogger.d("Public Msg: " + msg);
        MsgContentEntity mPMsg = mApi.parseContentMessage(msg);
        // Empty or missing text becomes the word "null", which is not a JSON object, so such a
        // message takes the ordinary-message path in the catch below.
        if(mPMsg.getText() == null || mPMsg.getText().isEmpty()) {
            mPMsg.setText("null");
        }
        CommonPMessage mCMsg = convertPMsg2CMsg(mPMsg);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject alarmObject = null;
        boolean isNotification = false;
        String text = null;
        String times = null;
        String uuid = null;
        String ahead_time = null;
        try {
            // Any failure here, such as text that is not JSON, a missing key, or a create_time not
            // matching yyyy-MM-dd HH:mm:ss, sends the message to the catch branch. The reminder
            // uuid is create_time in epoch milliseconds.
            alarmObject = new JSONObject(mCMsg.getText());
            if(alarmObject != null) {
                text = alarmObject.getString("text");
                times = alarmObject.getString("alarm_time");
                uuid = String.valueOf(format.parse(mCMsg.getCreate_time()).getTime());
                ahead_time = alarmObject.getString("ahead_time");
                isNotification = true;
            }
        } catch (Exception e) {
            // 不是提醒消息，按普通公众号消息处理
            if (dao.getPNotify(mCMsg.getPa_uuid()) != 0) {
                int id = dao.getPConversationId(mCMsg.getPa_uuid());
                mCMsg.set_conversation_id(id);
                mCMsg.set_read(RcsContract.PMessage.UNREAD);
                mCMsg.set_send_recv(RcsContract.PMessage.MSG_RECV);
                mCMsg.set_status(RcsContract.PMessage.STATUS_RECVED);
                dao.insertLocalPMessage(mCMsg.getPa_uuid(), mCMsg);
                dao.updatePConversation(id, mCMsg);// 更新会话内容
                dao.updateOrInsertConversation(mCMsg);
                showPublicAccountMsgToNotification(mCMsg);
            }
        }

        // Reminder path, reached only when all three JSON keys and create_time parsed.
        if(isNotification == true && alarmObject != null) {
            Reminder an = new Reminder();
            an.setPa_uuid(mCMsg.getPa_uuid());
            an.setHasnotice(String.valueOf(1));
            an.setRead(String.valueOf(1));
            an.setType(mCMsg.getMedia_type());
            an.setText(text);
            // alarm_time must have at least 16 characters. For "yyyy-MM-dd HH:mm:ss",
            // substring(0,10) gives "yyyy-MM-dd" and substring(10,16) gives " HH:mm", which is
            // trimmed to "HH:mm". A shorter value throws out of this method.
            an.setAlarm_date(times.substring(0,10).trim());
            an.setAlarm_time(times.substring(10,16).trim());
            an.setAlarm_uuid(uuid);
            // An empty ahead_time is stored as "0".
            if(ahead_time == null || "".equals(ahead_time)) {
                an.setAhead_time("0");
            } else {
                an.setAhead_time(ahead_time);
            }
            // The notice is posted before the insert, so it appears even if storing fails.
            showToNotification(text);//系统状态栏显示新提醒通知
            boolean insert = ReminderDaoFactory.getNotificationsDAO(mContext).insertAlarmNotification(an);
            // AlarmManager is rescheduled only after a successful insert.
            if(insert) {//如果新数据插入成功，重新设置提醒到AlarmManager
                ReminderManager.reSetReminderToAlarmManager(mContext);
            }
        }
    }

    /**
     * 检测当前时间是否处在时间段之内
     * @return false:不在时间范围内,true：在时间范围内
     */
    private boolean checkDisturbing() {
        boolean nIsOff = true;
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat simp = new SimpleDateFormat("HH:mm");

        String strDate = simp.format(currentDate);
        String strDateStart = MailSetting.strNoDisturbingStart;
        String strDateEnd = MailSetting.strNoDisturbingEnd;
        // If either MailSetting bound fails to parse, nIsOff stays true, so quiet hours are
        // treated as in force.
        try {
            Date start = simp.parse(strDateStart);
            Date end =  simp.parse(strDateEnd);
            Date date = simp.parse(strDate);
            // All three times are parsed as HH:mm, so they share one base day. When end is before
            // start, the window wraps past midnight. With start 22:00 and end 07:00, both 23:15
            // and 06:00 count as inside and 12:00 does not. The comparisons are strict, so a time
            // equal to start or end is outside. Equal bounds never match.
            if ((end.getTime() < start.getTime() && (date.getTime()> start.getTime() || date.getTime() < end.getTime()))
                    ||  (date.getTime() > start.getTime() && date.getTime() < end.getTime()))
            {
                nIsOff = true;
            } else {
                nIsOff = false;
            }
        } catch (ParseException e) {
            MyLogger.getLogger("all").e("", e);
        }

        return nIsOff;
    }

    /**
     * Posts or replaces the single public-account notification, id 1, unless chatMap has an entry
     * for this account.
     */
    private void showPublicAccountMsgToNotification(CommonPMessage mCMsg) {
        if(chatMap.get(mCMsg.getPa_uuid()) == null) {
            StringBuffer sb = new StringBuffer();
            // The total unread count across all conversations is shown as the content info.
            int unread = getPConversationUnreadNum();
            PublicAccountsDetailEntity entity = dao.getPContactDetail(mCMsg.getPa_uuid());
            if(entity != null) {
                sb.append(entity.getName() + ":").append(getPConversationContent(mCMsg));
            } else{
                sb.append(getPConversationContent(mCMsg));
            }


            String title = mContext.getString(R.string.public_accounts_name);
            Intent intent = new Intent();
            intent.putExtra("pa_uuid", mCMsg.getPa_uuid());
            int conversationNum = getPConversationNum();
            // conversationNum counts conversations with unread messages. Exactly one opens the
            // chat screen with the pa_uuid extra. Any other count opens the conversation list, and
            // the title shows the count, for example "[3个]公众号" for 3.
            if(conversationNum == 1) {
                intent.setClassName("com.evrerel.ercs", "com.evrerel.ercs.publicaccounts.PublicAccountsChatActivity");
            } else {
                title = "[" + conversationNum + "个]公众号";
                intent.setClassName("com.evrerel.ercs", "com.evrerel.ercs.publicaccounts.PublicAccountsConversationActivity");
            }

            // FLAG_UPDATE_CURRENT with request code 100 reuses one PendingIntent and replaces its
            // extras with this message's pa_uuid.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The ticker is the emoji-spanned text cut to 16 characters plus "..." when longer.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ads_icon_rss)
                    .setContentTitle(title)
                    .setContentText(sb.toString())
                    .setTicker((EmojiManager.addSmileySpans(sb.toString()).length() > 16) ? EmojiManager.addSmileySpans(sb.toString()).subSequence(0, 16) + "..." : EmojiManager.addSmileySpans(sb.toString()))
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ads_icon_rss))
                    .setContentInfo(String.valueOf(unread))
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentIntent(pendingIntent);

            // Sound, and vibration if enabled, are added only when notify is on and either quiet
            // mode is off or the current time is outside the quiet window. Otherwise only the
            // lights default set above applies. The pattern vv means wait 0 ms, vibrate 150 ms,
            // pause 100 ms, vibrate 150 ms.
            if (MailSetting.isNotify) {
                long[] vv = {0,150,100,150};
                if(MailSetting.isNoDisturbing) {
                    if(checkDisturbing() == false) {
                        if (MailSetting.isVibrate) {
                            builder.setVibrate(vv);
                        }
                        builder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND);
                    }
                } else {
                    if (MailSetting.isVibrate) {
                        builder.setVibrate(vv);
                    }
                    builder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND);
                }
            }
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 means each new message replaces the previous public-account
            // notification.
            manager.cancel(1);
            manager.notify(1, builder.build());
        }
    }

    /**
     * media_type must be numeric or Integer.valueOf throws. Types 20, 30 and 40 show a localized
     * label for image, video or audio. Type 50 shows the first article's title and needs a
     * non-empty article list. Any other type shows the raw text.
     */
    private CharSequence getPConversationContent(CommonPMessage mCMsg) {
        String mContent;
        int type = Integer.valueOf(mCMsg.getMedia_type());
        switch(type) {
            case 20:
                mContent = mContext.getString(R.string.str_image);
                break;
            case 30:
                mContent = mContext.getString(R.string.str_video);
                break;
            case 40:
                mContent = mContext.getString(R.string.str_audio);
                break;
            case 50:
                mContent = mCMsg.getArticleList().get(0).getTitle();
                break;
            default:
                mContent = mCMsg.getText();
                break;
        }
        return mContent;
    }

    /**
     * Uses the process id as the notification id, so each new reminder notice replaces the
     * previous one. FLAG_ONE_SHOT lets its intent fire only once.
     */
    private void showToNotification(String msg) {
        Notification notification = new Notification(R.drawable.conversation_notify, "收到新提醒", System.currentTimeMillis());
        String title = "新提醒:";
        Intent intent = new Intent();
        intent.setClassName("com.evrerel.ercs",
                "com.evrerel.ercs.notification.PublicAccountsNotificationActivity");
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 100, intent, PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(mContext, title, msg, pendingIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(android.os.Process.myPid(),notification);
    }

    /**
     * 返回消息体转换成CommonPMessage
     */
    public CommonPMessage convertPMsg2CMsg(MsgContentEntity msg) {
        CommonPMessage cMsg = new CommonPMessage(msg);
        MyLogger.getLogger(PublicAccountsUtils.class.getName()).d("CommonPMessage.getText():" + cMsg.getText());
        return cMsg;
    }

    /**
     * 把服务器返回的消息列表里所有消息体类型转换成CommonPMessage
     */
    public LinkedList<CommonPMessage> convertPMsgList2CMsgList(LinkedList<MsgContentEntity> list) {

        // Order is kept, and every converted item is marked as received.
        LinkedList<CommonPMessage> mCList = new LinkedList<CommonPMessage>();
        for(MsgContentEntity item : list) {
            CommonPMessage mCItem = convertPMsg2CMsg(item);
            mCItem.set_send_recv(RcsContract.PMessage.MSG_RECV);
            mCList.add(mCItem);
        }

        return mCList;
    }

    /**
     * Same conversion, but appends to the caller's list instead of returning a new one.
     */
    public void convertPMsgList2CMsgList(LinkedList<CommonPMessage> clist, LinkedList<MsgContentEntity> list) {
        for(MsgContentEntity item : list) {
            CommonPMessage mCItem = convertPMsg2CMsg(item);
            mCItem.set_send_recv(RcsContract.PMessage.MSG_RECV);
            clist.add(mCItem);
        }
    }

    /**
     * Asks for the first page of 10 subscriptions in order 0 for the stored group_id, which
     * defaults to an empty string. The call's return value is not used here.
     */
    public void getPContactsFromServer() {
        int order = 0;
        int pagesize = 10;
        int pagenum = 1;
        String group_id = RCSSharedPreferences.getString("group_id","");
        mApi.getUserSubscribePublicList(order, pagesize, pagenum, group_id);
    }

    public boolean updatePContactList(List<PublicAccountsEntity> list) {
        return dao.updatePContactList(list);
    }

    /**
     * 返回消息内容中的公众号uuid
     */
    public String getMsgPa_uuid(String type, String address, String msg){
        sLogger.d("Public Type: " + type);
        sLogger.d("Public Address: " + address);
        sLogger.d("Public Msg: " + msg);
        MsgContentEntity mPMsg = mApi.parseContentMessage(msg);
        CommonPMessage mCMsg = convertPMsg2CMsg(mPMsg);
        return mCMsg.getPa_uuid();
    }

    /**
     * Counts rows whose _unread_count is not 0, which is one per conversation with unread
     * messages. It returns 0 when the query yields no cursor.
     */
    private int getPConversationNum() {
        int result = 0;
        String[] projection = {"_id"};
        String selection = "_unread_count != ? ";
        Cursor c = RCSApp.getInstance().getContentResolver().query(RcsContract.PConversation.CONTENT_URI, projection, selection, new String[] {"0"}, null);
        if (c != null) {
            result = c.getCount();
            c.close();
        }
        return result;
    }

    public static int getPConversationUnreadNum(){
        int result = 0;
        ContentResolver mContentResolver = RCSApp.getInstance().getContentResolver();
        // SUM yields a single row. The result stays 0 when there is no cursor or no row.
        String[] projection = {"sum(_unread_count)"};
        String selection = "_unread_count != ? ";
        Cursor c = mContentResolver.query(RcsContract.PConversation.CONTENT_URI, projection, selection, new String[] {"0"}, null);
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }
}
