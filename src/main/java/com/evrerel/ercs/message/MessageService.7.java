package com.evrerel.ercs.message;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 消息服务类
 */
public class MessageService implements ConnectionListener {

    private MyLogger logger = MyLogger.getLogger("MessageService");

    /**
     * Application-wide context taken when the object is built. It is used for strings, resources
     * and system services.
     */
    private Context mContext = RCSApp.getInstance();

    /**
     * Posts the one-to-one chat notification. Picture, audio and file types (1, 2, 6) show a fixed
     * label in place of the body. Any other type shows the text cut to its first 100 characters,
     * so message must not be null for those types.
     */
    private void showChatNotification(String mAddress, String message, int type,
                                      int conversationNum, int unread) throws OutOfMemoryError {
        String contentText = null;
        String title = null;
        switch (type) {
            case 1:
                message = mContext.getString(R.string.message_content_type_picture);
                break;
            case 2:
                message = mContext.getString(R.string.message_content_type_audio);
                break;
            case 6:
                message = mContext.getString(R.string.message_content_type_file);
                break;
            default:
                if (message.length() > 100) {
                    message = message.substring(0, 100);
                }
        }
        ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(mAddress);
        String addr;
        // Falls back to the raw address when the sender is not in contacts.
        if (contactInfo == null) {
            addr = mAddress;
        } else {
            addr = contactInfo.name;
        }
        // One conversation: the title shows the unread count, and the body names the sender unless
        // detail display is off globally or for this address. Several conversations: a summary
        // with both counts and no sender.
        if (conversationNum == 1) {
            title = String.format(mContext.getString(R.string.notification_title_im_unread), unread);
            if (RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(mAddress, 0)) {
                contentText = addr + ":" + message;
            } else {
                contentText = mContext.getString(R.string.a_new_msg_notify);
            }
        } else {
            title = mContext.getString(R.string.app_name);
            contentText = String.format(
                    mContext.getString(R.string.notification_title_im_notify_several_unread),
                    conversationNum, unread);
        }
        // Vibration pattern in milliseconds: no delay, buzz 150, pause 100, buzz 150.
        long[] vv = {0, 150, 100, 150};
        // The detail check is made again for the ticker. The ticker shows sender and message
        // whenever details are allowed, even for the several-conversations summary.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext)
                .setSmallIcon(R.drawable.public_icon_tabbar_msg_pre)
                .setContentTitle(title)
                .setContentText(EmojiManager.addSmileyTipSpans(contentText))
                .setTicker(RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(mAddress, 0) ? addr + ":" + EmojiManager.addSmileyTipSpans(message) : mContext.getString(R.string.a_new_msg_notify))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_samll))
                .setContentInfo(String.valueOf(unread)).setDefaults(Notification.DEFAULT_LIGHTS);
        // Inside the no-disturb window neither vibration nor a sound flag is set, and the builder
        // keeps DEFAULT_LIGHTS. Elsewhere setDefaults replaces the flags rather than adding to
        // them, so DEFAULT_LIGHTS gives way to whatever getDefaultFlag returns, which may be 0.
        if (MailSetting.isNoDisturbing) {
            if (!checkDisturbing()) {
                if (MailSetting.isVibrate) {
                    builder.setVibrate(vv);
                }
                builder.setDefaults(getDefaultFlag());
            }
        } else {
            if (MailSetting.isVibrate) {
                builder.setVibrate(vv);
            }
            builder.setDefaults(getDefaultFlag());
        }
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Type 3 carries the address and the display name. Type 2, used for the summary, carries
        // nothing else.
        if (conversationNum == 1) {
            Intent resultIntent = new Intent(mContext, MainTabActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_LAUNCHER);
            resultIntent.putExtra("contact_address", mAddress);
            resultIntent.putExtra("title", addr);
            resultIntent.putExtra("notification_type", 3);
            stackBuilder.addNextIntent(resultIntent);
        } else {
            Intent resultIntent = new Intent(mContext, MainTabActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_LAUNCHER);
            resultIntent.putExtra("notification_type", 2);
            stackBuilder.addNextIntent(resultIntent);
        }
        // Request code 103 is shared by every notification here. With FLAG_UPDATE_CURRENT the
        // extras of an existing PendingIntent are replaced, so a tap always carries the latest
        // extras.
        PendingIntent resultPendingIntent = stackBuilder
                .getPendingIntent(103,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Chat, letter and group notifications all share id 103, so only one is shown at a time.
        // Cancelling first makes the new one post afresh instead of updating the shown one in
        // place.
        notificationManager.cancel(103);
        notificationManager.notify(103, builder
                .build());
    }

    /**
     * Same layout as showChatNotification, but the body is always the letter label; message and
     * type are not read.
     */
    private void showLetterNotification(String mAddress, String message, int type,
                                        int conversationNum, int unread) throws OutOfMemoryError {
        String title;
        String contentText;
        //content 默认为短信邮箱
        String content = mContext.getString(R.string.message_content_type_letter);


        ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(mAddress);
        String addr;
        if (contactInfo == null) {
            addr = mAddress;
        } else {
            addr = contactInfo.name;
        }
        if (conversationNum == 1) {
            title = String.format(mContext.getString(R.string.notification_title_im_unread), unread);
            if (RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(mAddress, 0)) {
                contentText = addr + ":" + content;
            } else {
                contentText = mContext.getString(R.string.a_new_msg_notify);
            }

        } else {
            title = mContext.getString(R.string.app_name);
            contentText = String.format(
                    mContext.getString(R.string.notification_title_im_notify_several_unread),
                    conversationNum, unread);

        }


        long[] ls = {0, 150, 100, 150};
        // The DEFAULT_LIGHTS set at the end of this chain is replaced below by DEFAULT_SOUND
        // alone. That sound applies regardless of quiet hours, isRing and isVibrate, and no
        // vibration is set.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext)
                .setSmallIcon(R.drawable.public_icon_tabbar_msg_pre)
                .setContentTitle(title)
                .setContentText(EmojiManager.addSmileyTipSpans(contentText))
                .setTicker(RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(mAddress, 0) ? addr + ":" + EmojiManager.addSmileyTipSpans(content) : mContext.getString(R.string.a_new_msg_notify))
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_samll))
                .setContentInfo(String.valueOf(unread)).setDefaults(Notification.DEFAULT_LIGHTS);
        /**
         * 短信邮箱不受振动设置，声音跟设置无关
         */
        builder.setDefaults(Notification.DEFAULT_SOUND);


        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        if (conversationNum == 1) {
            Intent resultIntent = new Intent(mContext, MainTabActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_LAUNCHER);
            resultIntent.putExtra("contact_address", mAddress);
            resultIntent.putExtra("title", addr);
            resultIntent.putExtra("notification_type", 3);
            stackBuilder.addNextIntent(resultIntent);
        } else {
            Intent resultIntent = new Intent(mContext, MainTabActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_LAUNCHER);
            resultIntent.putExtra("notification_type", 2);
            stackBuilder.addNextIntent(resultIntent);
        }
        PendingIntent resultPendingIntent = stackBuilder
                .getPendingIntent(103,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        notificationManager.cancel(103);
        notificationManager.notify(103, builder
                .build());
    }

    /**
     * Sound only when ringing is enabled. Otherwise this returns 0, which clears every default
     * flag when passed to setDefaults.
     */
    private int getDefaultFlag() {
        int flag = 0;
        if (MailSetting.isRing) {
            flag |= Notification.DEFAULT_SOUND;
        }
        return flag;
    }

    /**
     * Returns true while the current minute lies inside the no-disturb window, false outside it.
     * All three times are parsed from "HH:mm" alone, so they fall on the same reference day and
     * only the time of day is compared.
     */
    private boolean checkDisturbing() {
        boolean isCurrent = true;
        SimpleDateFormat simp = new SimpleDateFormat("HH:mm");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String strDate = simp.format(curDate);
        String strDateStart = MailSetting.strNoDisturbingStart;//开始时间 
        String strDateEnd = MailSetting.strNoDisturbingEnd;//结束时间 

        try {
            Date curTime = simp.parse(strDate);
            Date startTime = simp.parse(strDateStart);
            Date endTime = simp.parse(strDateEnd);

            // Window within one day, e.g. 08:00 to 12:00. Both bounds are exclusive: at exactly
            // 08:00 or 12:00 the result is false. If start equals end the window is empty and the
            // result is always false.
            if (endTime.getTime() - startTime.getTime() >= 0) {//正序，即结束时间大于开始时间
                if (curTime.getTime() > startTime.getTime() && curTime.getTime() < endTime.getTime()) {
                    isCurrent = true;
                } else {
                    isCurrent = false;
                }
            } else {//逆序，即结束时间小于开始时间
                if ((curTime.getTime() <= startTime.getTime() && curTime.getTime() >= endTime.getTime())
                        || (curTime.getTime() >= startTime.getTime() && curTime.getTime() <= endTime.getTime())) {
                    isCurrent = false;
                } else {
                    isCurrent = true;
                }
            }

        } catch (ParseException e) {
            // If a stored start or end time does not parse, isCurrent keeps its initial true, so
            // the caller treats the moment as quiet and adds no sound or vibration.
            MyLogger.getLogger("all").e("", e);
        }

        return isCurrent;
    }


    /**
     * Group version of showChatNotification. Does nothing when message is null. The body omits the
     * sender. The group subject is put in front of the body, or "群消息:" when the group row is not
     * found. The ticker names the sender when the sender is a known contact.
     */
    private void showGroupChatNotification(String groupId,String mAddress, String message, int type,
                                           int conversationNum, int unread) throws OutOfMemoryError {
        String contentText = null;
        String title = null;
        if (message != null) {
            switch (type) {
                case 1:
                    message = mContext.getString(R.string.message_content_type_picture);
                    break;
                case 2:
                    message = mContext.getString(R.string.message_content_type_audio);
                    break;
                case 6:
                    message = mContext.getString(R.string.message_content_type_file);
                    break;
                default:
                    if (message.length() > 100) {
                        message = message.substring(0, 100);
                    }
            }
            ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(mAddress);
            String addr;
            String groupPrefix = "群消息:";
            // Only the first matching row is used. The cursor is closed whether or not a row was
            // found.
            Cursor cursor = RCSApp.getInstance().getContentResolver().
                    query(RcsContract.Group.CONTENT_URI,
                            new String[]{"_subject"},
                            "_contribution_id = ?", new String[]{String.valueOf(groupId)}, null);
            if (null != cursor) {
                if (cursor.moveToNext()) {

                    groupPrefix = cursor.getString(0) + ":";
                }
                cursor.close();
            }
            if (contactInfo == null) {
                addr = groupPrefix;
            } else {
                addr = contactInfo.name + ":";
            }
            if (conversationNum == 1) {
                title = String.format(mContext.getString(R.string.notification_title_group_im_unread), unread);
                if (RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(groupId, 1)) {
                    contentText = message;
                } else {
                    contentText = mContext.getString(R.string.a_new_msg_notify);
                }

            } else {
                title = mContext.getString(R.string.app_name);
                contentText = String.format(
                        mContext.getString(R.string.notification_title_im_notify_several_unread),
                        conversationNum, unread);
                // The summary spans several conversations, so no group name goes in front of it.
                groupPrefix = "";
            }


            long[] vv = {0, 150, 100, 150};
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    mContext)
                    .setSmallIcon(R.drawable.public_icon_tabbar_msg_pre)
                    .setContentTitle(title)
                    .setContentText(groupPrefix + EmojiManager.addSmileyTipSpans(contentText))
                    .setTicker(RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(groupId, 1) ? addr + EmojiManager.addSmileyTipSpans(message) : mContext.getString(R.string.a_new_msg_notify))
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_samll))
                    .setContentInfo(String.valueOf(unread)).setDefaults(Notification.DEFAULT_LIGHTS);
            if (MailSetting.isNoDisturbing) {
                if (!checkDisturbing()) {
                    if (MailSetting.isVibrate) {
                        builder.setVibrate(vv);
                    }
                    builder.setDefaults(getDefaultFlag());
                }
            } else {
                if (MailSetting.isVibrate) {
                    builder.setVibrate(vv);
                }
                builder.setDefaults(getDefaultFlag());
            }
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            if (conversationNum == 1) {
                // When the conversation id cannot be found, the method returns and no notification
                // is posted, although the builder is already set up.
                int conversationId = MsgUtil.getConversationId(1, groupId, 1);
                if (conversationId == -1) {
                    logger.e("MS showGroupNotification ,conversationId==-1");
                    return;
                }
                // The cache is tried first. On a miss the row is read from the provider and stored
                // in the cache for later calls.
                Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
                if (conversation == null) {
                    Cursor cursorConversation = mContext.getContentResolver().
                            query(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId),
                                    Conversation.sRcsConversationColumns,
                                    null, null, null);

                    if (cursorConversation != null) {
                        cursorConversation.moveToNext();
                        conversation = new Conversation(cursorConversation);
                        ConversationCache.getInstance().saveConversationIfNotExist(conversation);
                        cursorConversation.close();
                    }
                }
                // The tap target's title prefers the group subject and falls back to the
                // conversation's display name.
                StringBuilder displayNameBuilder = new StringBuilder();
                Cursor cursor2 = RCSApp.getInstance().getContentResolver().
                        query(RcsContract.Group.CONTENT_URI,
                                new String[]{"_subject", "_members"},
                                "_contribution_id = ?", new String[]{String.valueOf(groupId)}, null);
                if (null != cursor2) {
                    if (cursor2.moveToNext()) {
                        displayNameBuilder.append(cursor2.getString(0));
                    } else {
                        displayNameBuilder.append(conversation.getDisplayName());
                    }
                    cursor2.close();
                } else {
                    displayNameBuilder.append(conversation.getDisplayName());
                }
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER);
                // Type 4 carries the conversation id and title. Single-chat notifications use type
                // 3 with an address instead.
                resultIntent.putExtra("notification_type", 4);
                resultIntent.putExtra("conversation", conversation.getId());
                resultIntent.putExtra("title", displayNameBuilder.toString());
                stackBuilder.addNextIntent(resultIntent);
            } else {
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER);
                resultIntent.putExtra("notification_type", 2);
                stackBuilder.addNextIntent(resultIntent);
            }
            PendingIntent resultPendingIntent = stackBuilder
                    .getPendingIntent(103,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            notificationManager.cancel(103);
            notificationManager.notify(103, builder
                    .build());
        }
    }

    /**
     * Group counterpart of showLetterNotification. message is only checked for null, and the body
     * is always the letter label.
     */
    private void showGroupLetterNotification(String groupId,String mAddress, String message, int type,
                                             int conversationNum, int unread) throws OutOfMemoryError {
        String title;
        String contentText;
        //content 默认为短信邮箱
        String content = mContext.getString(R.string.message_content_type_letter);
        if (message != null) {
            ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(mAddress);
            String addr;
            String groupPrefix = "群消息:";
            Cursor cursor = RCSApp.getInstance().getContentResolver().
                    query(RcsContract.Group.CONTENT_URI,
                            new String[]{"_subject"},
                            "_contribution_id = ?", new String[]{String.valueOf(groupId)}, null);
            if (null != cursor) {
                if (cursor.moveToNext()) {

                    groupPrefix = cursor.getString(0) + ":";
                }
                cursor.close();
            }
            if (contactInfo == null) {

                addr = groupPrefix;
            } else {
                addr = contactInfo.name + ":";
            }
            if (conversationNum == 1) {
                title = String.format(mContext.getString(R.string.notification_title_group_im_unread), unread);
                if (RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(groupId, 1)) {
                    contentText = content;
                } else {
                    contentText = mContext.getString(R.string.a_new_msg_notify);
                }
            } else {
                title = mContext.getString(R.string.app_name);
                contentText = String.format(
                        mContext.getString(R.string.notification_title_im_notify_several_unread),
                        conversationNum, unread);
                groupPrefix = "";
            }


            // As in showLetterNotification, DEFAULT_SOUND below replaces these lights, whatever
            // the quiet-hour and vibration settings.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    mContext)
                    .setSmallIcon(R.drawable.public_icon_tabbar_msg_pre)
                    .setContentTitle(title)
                    .setContentText(groupPrefix + EmojiManager.addSmileyTipSpans(contentText))
                    .setTicker(RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(groupId, 1) ? addr + EmojiManager.addSmileyTipSpans(content) : mContext.getString(R.string.a_new_msg_notify))
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_samll))
                    .setContentInfo(String.valueOf(unread)).setDefaults(Notification.DEFAULT_LIGHTS);
            /**
             * 短信邮箱不受振动设置，声音跟设置无关
             */
            builder.setDefaults(Notification.DEFAULT_SOUND);


            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            if (conversationNum == 1) {
                int conversationId = MsgUtil.getConversationId(1, groupId, 1);
                if (conversationId == -1) {
                    logger.e("MS showGroupNotification ,conversationId==-1");
                    return;
                }
                Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
                if (conversation == null) {
                    Cursor cursorConversation = mContext.getContentResolver().
                            query(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId),
                                    Conversation.sRcsConversationColumns,
                                    null, null, null);

                    if (cursorConversation != null) {
                        cursorConversation.moveToNext();
                        conversation = new Conversation(cursorConversation);
                        ConversationCache.getInstance().saveConversationIfNotExist(conversation);
                        cursorConversation.close();
                    }
                }
                StringBuilder displayNameBuilder = new StringBuilder();
                Cursor cursor2 = RCSApp.getInstance().getContentResolver().
                        query(RcsContract.Group.CONTENT_URI,
                                new String[]{"_subject", "_members"},
                                "_contribution_id = ?", new String[]{String.valueOf(groupId)}, null);
                if (null != cursor2) {
                    if (cursor2.moveToNext()) {
                        displayNameBuilder.append(cursor2.getString(0));
                    } else {
                        displayNameBuilder.append(conversation.getDisplayName());
                    }
                    cursor2.close();
                } else {
                    displayNameBuilder.append(conversation.getDisplayName());
                }
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER);
                resultIntent.putExtra("notification_type", 4);
                resultIntent.putExtra("conversation", conversation.getId());
                resultIntent.putExtra("title", displayNameBuilder.toString());
                stackBuilder.addNextIntent(resultIntent);
            } else {
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER);
                resultIntent.putExtra("notification_type", 2);
                stackBuilder.addNextIntent(resultIntent);
            }
            PendingIntent resultPendingIntent = stackBuilder
                    .getPendingIntent(103,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            notificationManager.cancel(103);
            notificationManager.notify(103, builder
                    .build());
        }
    }

    /**
     * Vibrates once with its own pattern, independent of any notification: wait 50 ms, buzz 100,
     * wait 50, buzz 100. The -1 repeat index means the pattern does not loop.
     */
    private void doVibrate() {
        Vibrator vibrator = (Vibrator) mContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {50, 100, 50, 100}; // OFF/ON/OFF/ON...
        vibrator.vibrate(pattern, -1);
    }

    @Override
    public void reconnectingIn(int seconds) {
        logger.d("reconnectingIn:" + seconds);
    }

    @Override
    public void connected(XMPPConnection connection) {
        logger.w("01 ,connected,id:" + connection.getConnectionID());
    }

    @Override
    public void authenticated(XMPPConnection connection) {
        logger.w("02,authenticated:" + connection.isAuthenticated());
        // Login state 2 follows authentication. Both kinds of close report 0.
        sendLoginStateBroadcast(2);
    }

    @Override
    public void connectionClosed() {
        logger.w("connectionClosed normal ,or reconnect aborted");
        sendLoginStateBroadcast(0);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        logger.e("connectionClosedOnError");
        // Only a close whose message is exactly this string counts as a login elsewhere. Calling
        // equals on the literal also copes with a null message.
        boolean isConflict = "stream:error (conflict)".equals(e.getMessage());
        doConnectionClosedOnError();
        // A conflict sends "user_conflict" instead of the logged-out state 0, so listeners get one
        // or the other, never both.
        if (isConflict) { //账号被挤
            logger.d("======账号conflict=======");
            RCSApp.ALLOW_SHOW_DEACTED_LOGOUT_DIALOG = true;
            Intent it = new Intent("user_conflict");
            RCSApp.getInstance().sendBroadcast(it);
        } else {
            sendLoginStateBroadcast(0);
        }
    }

    @Override
    public void reconnectionSuccessful() {
        logger.d("03,reconnectionSuccessful");
        // Delivery receipts are switched back on before the online packet is sent. A failure while
        // sending that packet is logged and not rethrown.
        enableDeliverReceiptPacket();
        try {
            sendOnlinePacket();
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }
}
