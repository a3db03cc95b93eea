package com.evrerel.ercs.message;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageService implements ConnectionListener {

    private MyLogger logger = MyLogger.getLogger("MessageService");

    private Context mContext = RCSApp.getInstance();

    /**
     * A zero-length array used only as the monitor guarding mCurrentRecipient.
     */
    private final byte[] mLock = new byte[0];

    private String mCurrentRecipient;

    private WorkHandler mWorkHandler;

    public static boolean    isStopMsgNotity       = false;

    /**
     * Stores a team notice from the XML body. msg_content carries a JSON object whose notify_type
     * selects the row layout: 1 is a text summary, 2 is an image and 3 uses title, summary and
     * image.
     */
    public void doGroupTeamMsg(Message message) {
        int conv_id = 0;
        // All team notices share the single conversation row with _type 9, which is created on
        // first use. If the query returns null, conv_id stays 0.
        Cursor convCursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Conversation.CONTENT_URI, new String[]{"_id"}, "_type= ?", new String[]{"9"}, null);
        if (convCursor != null) {
            if (convCursor.moveToNext()) {
                conv_id = convCursor.getInt(0);
            } else {
                ContentValues values = new ContentValues();
                values.put("_recipient_id", -1);
                values.put("_type", 9);
                long date = MsgUtil.getCurrentTime();
                values.put("_date", date);
                values.put("_msg_content_type", 0);
                values.put("_msg_content", "");
                values.put("_msg_status", -1);
                values.put("_msg_send_recv", -1);
                ContentResolver resolver = RCSApp.getInstance().getContentResolver();
                Uri uri = resolver.insert(RcsContract.Conversation.CONTENT_URI, values);
                // The new conversation id is path segment 1 of the returned row URI. This block is
                // outside the try below, so a failure here leaves the method.
                String rowId = uri.getPathSegments().get(1);
                conv_id = Integer.valueOf(rowId);
            }
            convCursor.close();
        }

        XmlPullParser parser;
        try {
            String conent = null;
            ContentValues values = new ContentValues();
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new ByteArrayInputStream(message.getBody().toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("msg_content".equals(nodeName)) {
                            conent = parser.nextText();
                        } else if ("create_time".equals(nodeName)) {
                            String time = parser.nextText();
                            // Cases 1 to 3 overwrite _time with the current time. This parsed
                            // value is kept only for other notify_type values.
                            values.put("_time", time);
                        }
                        break;
                }
                eventType = parser.next();
            }

            if (!TextUtils.isEmpty(conent)) {
                boolean asRead = false;
                synchronized (mLock) {
                    if (mCurrentRecipient != null) {
                        // The notice is treated as already read only while conversation "1" is the
                        // one currently open.
                        asRead = mCurrentRecipient.equals("1");
                    }
                }
                JSONObject msgObj = new JSONObject(conent);
               // This runs before notify_type is read. If the switch below throws, this call has
               // already happened, but no row goes into the Message table.
               doInsertSecretar(msgObj);
               switch (Integer.parseInt(msgObj.getString("notify_type"))) {
                    case 1:
                        if (msgObj.getString("notify_summary") != null) {
                            values.put("_content", msgObj.getString("notify_summary"));
                        }
                        values.put("_packet_id", -1);
                        values.put("_content_type", 0);
                        values.put("_conversation_id", conv_id);
                        // _read stores 0 while the matching conversation is open and 1 otherwise.
                        // Every insert in this class follows the same convention.
                        values.put("_read", asRead ? 0 : 1);
                        values.put("_send_recv", 1);
                        values.put("_address", "1");
                        values.put("_time", MsgUtil.getCurrentTime());
                        values.put("_status", 5);
                        break;
                    case 2:
                        float scaleValue = 1.7f;
                        // This read is outside the inner try, so a missing notify_imgs aborts the
                        // whole message through the outer catch.
                        String thumb_url = msgObj.getString("notify_imgs");
                        // Any failure while deriving the thumbnail or scale is swallowed here.
                        // scaleValue then stays 1.7, and thumb_url keeps its last assignment. For
                        // example, "img/original/real/a.jpg" becomes "img/middle/a_middle.jpg".
                        try {
                            thumb_url = msgObj.getString("notify_imgs").replace("original/real", "middle");
                            String newUrl = thumb_url.substring(0, thumb_url.lastIndexOf("."));
                            newUrl += "_middle";
                            newUrl += thumb_url.substring(thumb_url.lastIndexOf("."), thumb_url.length());
                            thumb_url = newUrl;
                            if (msgObj.getString("imgs_measure") != null) {
                                String imgs_measure = msgObj.getString("imgs_measure");
                                if (!imgs_measure.equals("")) {
                                    // Drops the last character and splits on "_". The scale is the
                                    // third field divided by the second: "x_400_300;" gives 300 /
                                    // 400 = 0.75.
                                    String[] arrays = imgs_measure.substring(0, imgs_measure.length() - 1).split("_");
                                    scaleValue = Float.parseFloat(arrays[2]) / Float.parseFloat(arrays[1]);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        values.put("_content", "");
                        values.put("_packet_id", message.getPacketID());
                        values.put("_content_type", 1);
                        values.put("_conversation_id", conv_id);
                        values.put("_read", asRead ? 0 : 1);
                        values.put("_send_recv", 1);
                        values.put("_address", "1");
                        values.put("_status", 5);
                        values.put("_scale", scaleValue);
                        values.put("_time", MsgUtil.getCurrentTime());
                        values.put("_thumb_url", thumb_url);
                        if (msgObj.getString("notify_imgs") != null) {
                            values.put("_trsfId", msgObj.getString("notify_imgs"));
                        }
                        break;
                    case 3:
                        if (msgObj.getString("notify_summary") != null) {
                            values.put("_content", msgObj.getString("notify_summary"));
                        }
                        if (msgObj.getString("notify_imgs") != null) {
                            values.put("_trsfId", msgObj.getString("notify_imgs"));
                        }
                        if (msgObj.getString("notify_title") != null) {
                            values.put("_backup1", msgObj.getString("notify_title"));
                        }
                        // Unlike case 2, a malformed imgs_measure here is not caught locally. The
                        // outer catch ends the method and nothing is inserted.
                        if (!TextUtils.isEmpty(msgObj.getString("imgs_measure"))) {
                            String imgs_measure = msgObj.getString("imgs_measure");
                            String[] arrays = imgs_measure.substring(0, imgs_measure.length() - 1).split("_");
                            values.put("_scale", Float.parseFloat(arrays[2]) / Float.parseFloat(arrays[1]));
                            // The third field goes to _backup2 and the second to _backup3, which
                            // is the reverse of their order in the string.
                            values.put("_backup2", arrays[2]);
                            values.put("_backup3", arrays[1]);
                        }
                        values.put("_packet_id", -1);
                        values.put("_content_type", 9);
                        values.put("_conversation_id", conv_id);
                        values.put("_read", asRead ? 0 : 1);
                        values.put("_send_recv", 1);
                        values.put("_address", "1");
                        values.put("_time", MsgUtil.getCurrentTime());
                        values.put("_status", 5);
                        break;
                }
                mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                // Notifies when the global receive flag is on, or when the conversation is not
                // currently open, unless isStopMsgNotity is set.
                if (RCSApp.NOTIFY_RECEVICE || !asRead) {
                    if (!isStopMsgNotity) {
                        {
                            // Dropping any still-queued 207 and posting the new one 500 ms later
                            // collapses a burst of messages into one notification.
                            mWorkHandler.removeMessages(207);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("address", "1");

                            msg.what = 207;
                            // arg1 9 matches the conversation _type used above. One-to-one
                            // messages post arg1 0.
                            msg.arg1 = 9;

                            if (Integer.parseInt(msgObj.getString("notify_type")) == 1) {
                                bundle.putString("message", msgObj.getString("notify_summary"));
                                bundle.putInt("content_type", 0);
                            } else {
                                bundle.putString("message", "");
                                bundle.putInt("content_type", 1);
                            }
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, 500);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * Shows nothing when there are no conversations. Type 1 replaces the text with a picture
     * label, and any other type needs a non-null message, which is cut to 100 characters.
     */
    public void showTeamNotification(String mAddress, String message, int type) throws OutOfMemoryError {
        int conversationNum = MsgUtil.getConversationNum();
        if (conversationNum != 0) {
            int unread = MsgUtil.getConversationUnreadNum();
            switch (type) {
                case 1:
                    message = mContext.getString(R.string.message_content_type_picture);
                    break;
                default:
                    if (message.length() > 100) {
                        message = message.substring(0, 100);
                    }
            }
            String addr = "";
            // Addresses other than "1", "2" and "3" get an empty label.
            if (mAddress.equals("1")) {
                addr = "一起小秘书";
            } else if (mAddress.equals("2")) {
                addr = "公告";
            }else if (mAddress.equals("3")) {
                addr = "审批";
            }
            String title;
            String text;
            // With a single conversation the title shows the unread count and the text shows the
            // message. Otherwise the text summarises conversations and unread messages.
            if (conversationNum == 1) {
                title = String.format(mContext.getString(R.string.notification_title_im_unread), unread);
                text = addr + ":" + message;
            } else {
                title = mContext.getString(R.string.app_name);
                text = String.format(mContext.getString(R.string.notification_title_im_notify_several_unread), conversationNum, unread);
            }

            // Starts at once, then vibrates for 150 ms, pauses for 100 ms and vibrates for 150 ms.
            long mVibratePattern[]={0, 150, 100, 150};

            NotificationCompat.Builder b = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.public_icon_tabbar_msg_pre)
                    .setContentTitle(title)
                    .setContentText(EmojiManager.addSmileyTipSpans(text))
                    .setTicker(RCSApp.NOTIFY_SHOW_DETAIL ? (addr + ":" + EmojiManager.addSmileyTipSpans(message)) : mContext.getString(R.string.a_new_msg_notify))
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_samll))
                    .setContentInfo(String.valueOf(unread)).setDefaults(android.app.Notification.DEFAULT_LIGHTS);
            // While do-not-disturb is on, sound and vibration are added only when
            // checkDisturbing() returns false. Otherwise only the default lights set above apply.
            if (MailSetting.isNoDisturbing) {//免打扰时
                if (!checkDisturbing()) {
                    if (MailSetting.isVibrate) {
                        b.setVibrate(mVibratePattern);
                    }
                    b.setDefaults(getDefaultFlag());
                }
            } else {
                if (MailSetting.isVibrate) {
                    b.setVibrate(mVibratePattern);
                }
                b.setDefaults(getDefaultFlag());
            }

            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

            // One conversation opens that contact directly with notification_type 3. Several
            // conversations send only notification_type 2.
            if (conversationNum == 1) {
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction("android.intent.action.MAIN");
                resultIntent.addCategory("android.intent.category.LAUNCHER");
                Intent notifyIntent = resultIntent;
                notifyIntent.putExtra("contact_address", mAddress);
                notifyIntent.putExtra("title", addr);
                notifyIntent.putExtra("notification_type", 3);
                stackBuilder.addNextIntent(resultIntent);
            } else {
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction("android.intent.action.MAIN");
                resultIntent.addCategory("android.intent.category.LAUNCHER");
                Intent notifyIntent = resultIntent;
                notifyIntent.putExtra("notification_type", 2);
                stackBuilder.addNextIntent(resultIntent);
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 103, so the tap always uses the latest target.
            PendingIntent contactIntent = stackBuilder.getPendingIntent(103, PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(contactIntent);

            // Cancelling before notifying with the same id 103 replaces the previous notification
            // instead of only updating it.
            mNotificationManager.cancel(103);
            mNotificationManager.notify(103, b.build());
        }
    }


    /**
     * Builds one row per message, then bulk-inserts them all at once. Messages whose conversation
     * id is -1 are skipped. If FeatherLetterManager rejects a voice or text message, the method
     * returns at once, so rows already collected for earlier messages in the batch are never
     * inserted.
     */
    private void doInsertMultiMessage(List<Message> msgList) {
        logger.e("开始批量插入单聊消息，doInsertMultiMessage");
        ArrayList<ContentValues> insertMessageOpts = new ArrayList<ContentValues>();
        for (Message message : msgList) {
            logger.e("单聊消息id：" + message.getPacketID());
            int id;
            // Only the part of the JID before "@" is used as the address and conversation key.
            String from = message.getFrom().split("@")[0];
            logger.e(new StringBuilder().append("ListenerService <onChatRecvMsg>").append
                    (from).append(", ").append(message.getBody()).toString());

            id = MsgUtil.getConversationId(0, from, 0);
            if (id == -1) {
                continue;
            }
            MyLogger.getLogger().e("doInsertMultiMessage conversation id:" + id);

            ContentValues values = new ContentValues();
            PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
            if (exFileMessage != null) {
                int content_type;
                DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
                // fileType 1 stores a scale and thumbnail link, and 2 stores a duration checked by
                // FeatherLetterManager. Any other value stores "name;length" content without that
                // check.
                content_type = Integer.parseInt(ex.getValue("fileType"));
                if (content_type == 1) {
                    boolean asRead = false;
                    synchronized (mLock) {
                        if (from.equals(mCurrentRecipient)) {
                            asRead = true;
                        }
                    }
                    // The height-to-width ratio is stored as a string, so a height of 300 and a
                    // width of 400 give "0.75".
                    float scale = Float.parseFloat(ex.getValue("height")) / Float.parseFloat(ex.getValue("width"));
                    values.put("_content", "");
                    values.put("_packet_id", message.getPacketID());
                    values.put("_content_type", content_type);
                    values.put("_conversation_id", id);
                    values.put("_read", asRead ? 0 : 1);
                    values.put("_send_recv", 1);
                    values.put("_address", from);
                    values.put("_status", 5);
                    values.put("_time", message.getTimeStamp());
                    values.put("_scale", scale + "");
                    values.put("_thumb_url", ex.getValue("middle_link"));
                    values.put("_trsfId", ex.getValue("original_link"));
                    insertMessageOpts.add(values);
                    MyLogger.getLogger().e("doInsertMultiMessage add pic values" + message.getTimeStamp());
                }

                else if (content_type != 2) {
                    boolean asRead = false;
                    synchronized (mLock) {
                        if (from.equals(mCurrentRecipient)) {
                            asRead = true;
                        }
                    }
                    // For example, a file named a.pdf of length 2048 gives "a.pdf;2048".
                    values.put("_content", ex.getValue("fileName") + ";" + ex.getValue("fileLength"));
                    values.put("_packet_id", message.getPacketID());
                    values.put("_content_type", content_type);
                    values.put("_conversation_id", id);
                    values.put("_read", asRead ? 0 : 1);
                    values.put("_send_recv", 1);
                    values.put("_address", from);
                    values.put("_status", 5);
                    values.put("_time", message.getTimeStamp());
                    values.put("_trsfId", ex.getValue("original_link"));
                    insertMessageOpts.add(values);
                    MyLogger.getLogger().e("doInsertMultiMessage add file values" + message.getTimeStamp());
                }

                else {
                    boolean asRead = false;
                    synchronized (mLock) {
                        if (from.equals(mCurrentRecipient)) {
                            asRead = true;
                        }
                    }
                    // The duration defaults to 5 when the extension omits it, and it is stored in
                    // the _scale column.
                    int duration = 5;
                    if (ex.getValue("duration") != null) {
                        duration = Integer.parseInt(ex.getValue("duration"));
                    }
                    values.put("_content", "");
                    values.put("_packet_id", message.getPacketID());
                    values.put("_content_type", content_type);
                    values.put("_conversation_id", id);
                    values.put("_read", asRead ? 0 : 1);
                    values.put("_send_recv", 1);
                    values.put("_address", from);
                    values.put("_status", 5);
                    values.put("_time", message.getTimeStamp());
                    values.put("_scale", duration);
                    values.put("_thumb_url", ex.getValue("original_link"));
                    values.put("_trsfId", ex.getValue("fileName"));
                    boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 10);
                    if (result) {
                        insertMessageOpts.add(values);
                        MyLogger.getLogger().e("doInsertMultiMessage add voice values" + message.getTimeStamp());
                    } else {
                        return;
                    }
                }

            } else {
                boolean asRead = false;
                synchronized (mLock) {
                    if (from.equals(mCurrentRecipient)) {
                        asRead = true;
                    }
                }
                values.put("_content", message.getBody());
                values.put("_packet_id", message.getPacketID());
                values.put("_content_type", 0);
                values.put("_conversation_id", id);
                values.put("_read", asRead ? 0 : 1);
                values.put("_send_recv", 1);
                values.put("_address", from);
                values.put("_status", 5);
                values.put("_time", message.getTimeStamp());
                boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 11);
                if (result) {// 验证通过
                    MyLogger.getLogger().e("doInsertMultiMessage add text values" + message.getTimeStamp());
                    insertMessageOpts.add(values);
                } else {
                    return;
                }
            }
        }
        // Guards get(0) on an empty list. A non-empty batch whose messages were all skipped still
        // reaches the insert, with no rows.
        if (msgList.size() != 0) {
            // The whole batch is filed under the first message's sender, so all messages in
            // msgList are expected to share one sender.
            executeInsertOpertions(msgList, msgList.get(0).getFrom().split("@")[0], insertMessageOpts);
        }
    }

    /**
     * 事务中执行单聊消息的插入
     */
    public void executeInsertOpertions(List<Message> msgList, String from, ArrayList<ContentValues> insertMessageOpts) {
        // Looks up the conversation id once for the single sender. An id of -1 suppresses every
        // notification in the loop but does not stop the insert.
        MyLogger.getLogger().e("==事务插入单聊消息开始，executeInsertOpertions" + from + ",总数：" + msgList.size());
        ContentResolver contentResolver = RCSApp.getInstance().getContentResolver();
        int id = MsgUtil.getConversationId(0, from, 0);
        //开始批量插入
        try {
            int size = insertMessageOpts.size();
            logger.e("==事务执行插入单聊消息，实际总数：" + size);
            ContentValues[] insertMessageOptsArray = insertMessageOpts.toArray(new ContentValues[size]);
            // Any exception from bulkInsert is swallowed, and the notification loop below still
            // runs.
            contentResolver.bulkInsert(RcsContract.Message.CONTENT_URI, insertMessageOptsArray);
        } catch (Exception e) {
        }
        //更新会话和通知
        for (Message message : msgList) {
            PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
            if (exFileMessage != null) {
                DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
                if ((Integer.parseInt(ex.getValue("fileType"))) == 1) {
                    // The file callback runs only for fileType 1, and only after the bulk insert
                    // has been attempted.
                    onFileRcvMsg(0, ex, null, from, message.getPacketID(), true, message.getTimeStamp());
                }
            }
            //通知
            if (!(id == -1)) {
                if (RCSApp.NOTIFY_RECEVICE) {
                    if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();

                            // Each pass removes the 207 still pending from the previous pass, so
                            // within one batch only the last message's bundle reaches the handler.
                            mWorkHandler.removeMessages(207);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            msg.what = 207;

                            Bundle bundle = new Bundle();
                            bundle.putInt("conversationNum", conversationNum);
                            bundle.putInt("unread", unread);
                            bundle.putString("message", message.getBody());
                            bundle.putString("address", from);
                            if (exFileMessage != null) {
                                DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
                                bundle.putInt("content_type", Integer.parseInt(ex.getValue("fileType")));
                            } else {
                                bundle.putInt("content_type", 0);
                            }
                            // arg1 0 marks a one-to-one message, as opposed to 9 for team notices.
                            msg.arg1 = 0;
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, 500);
                        }
                    }
                }
            }
        }
        // This empties the caller's list, so it cannot be reused after this call.
        insertMessageOpts.clear();
    }

}
