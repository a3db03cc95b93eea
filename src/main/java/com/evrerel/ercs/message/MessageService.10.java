package com.evrerel.ercs.message;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.taskflow.util.TaskNotification;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.NetworkUtil;
import java.io.File;
import java.util.HashMap;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives chat and group work on a WorkHandler and keeps the conversation, message, recipient and
 * group rows in the content provider consistent with each other.
 */
public class MessageService implements ConnectionListener {
    /**
     * While true, message 207 with arg1 0 or 1 does not reach the chat or group chat notification
     * branches.
     */
    public static boolean isStopMsgNotity = false;
    /**
     * Filled by message 209, keyed by the "id" from the message data; it is static, so every
     * instance shares it.
     */
    public static HashMap<Integer, MyFileDownLoadAsyncTask> mTaskDownMap = new HashMap<>();

    private MyLogger logger = MyLogger.getLogger("MessageService");

    private Context mContext = RCSApp.getInstance();

    /**
     * Shared by quit, kick and rename requests; each request uses only some of the fields.
     */
    public static class QuitGroupInfo {
        public String mContributionId;
        public QuitGroupListener mQuitListener;
        public String mTele;
        public String mGroupName;
    }

    public static interface AddUsersListener {
        public void onAddUsersSuccess(String contribution_id);

        public void onAddUsersFailed(int failedCode);
    }

    /**
     * Runs each request on the given looper, so the provider writes below happen off the caller's
     * thread in the order the messages were posted.
     */
    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            logger.d("handleMessage " + msg.what);
            switch (msg.what) {
            case 140:
                doEnableDeliverReceiptPacket();
                break;
            case 101:
                doMarkConversationRead(msg.arg1);
                break;
            case 100:
                doDeleteConversation(msg.arg1, msg.arg2);
                break;
            case 102:
                doDeleteMessage(msg.arg1, msg.arg2);
                break;
            case 103:
                // arg2 equal to 1 pins the conversation to the top; any other value unpins it.
                doMarkConversationTop(msg.arg1, msg.arg2 == 1);
                break;
            case 104:
                doDeleteAllMessageInConv(msg.arg1, true);
                break;
            case 200:
                logger.e("单条接收单聊消息");
                onChatRecvMsg((Message) msg.obj);
                break;
            case 201:
                logger.e("单条接收群消息");
                onMucRecvMsg((Message) msg.obj);
                break;
            case 205:
                Bundle dataRecv = (Bundle) msg.obj;
                // The same values go to both branches; "isAfter" only picks the onFileRecvDone
                // overload that takes an extra true argument.
                if (!dataRecv.getBoolean("isAfter")) {
                    onFileRecvDone(dataRecv.getBoolean("isgroup"), dataRecv.getString("packetId"),
                            dataRecv.getString("contribution_id"), dataRecv.getString("address"),
                            dataRecv.getString("contact"), dataRecv.getString("content"), dataRecv.getLong("time"),
                            dataRecv.getInt("content_type"), dataRecv.getString("trsfId"));
                } else {
                    onFileRecvDone(dataRecv.getBoolean("isgroup"), dataRecv.getString("packetId"),
                            dataRecv.getString("contribution_id"), dataRecv.getString("address"),
                            dataRecv.getString("contact"), dataRecv.getString("content"), dataRecv.getLong("time"),
                            dataRecv.getInt("content_type"), dataRecv.getString("trsfId"), true);
                }
                break;
            case 207:
                Bundle dataMsg = (Bundle) msg.obj;
                // arg1 selects the notification kind: 10 is task flow, 0 is chat, 12 is a letter,
                // 1 is group chat, and anything else is a team notification.
                if (msg.arg1 == 10) {
                    TaskPushMessage pushmessage = dataMsg.getParcelable("pushmessage");
                    TaskNotification.getInstance(mContext).showTaskFlowNotification(pushmessage);
                } else if (msg.arg1 == 0 && !isStopMsgNotity) {
                    showChatNotification(dataMsg.getString("address"), dataMsg.getString("message"),
                            dataMsg.getInt("content_type"), dataMsg.getInt("conversationNum"), dataMsg.getInt("unread"));
                } else if (msg.arg1 == 12) {
                    // For letters, arg2 equal to 1 marks a group letter, which also needs the
                    // contribution id.
                    if (msg.arg2 == 1) {
                        showGroupLetterNotification(dataMsg.getString("contributionId"), dataMsg.getString("address"),
                                dataMsg.getString("message"), dataMsg.getInt("content_type"),
                                dataMsg.getInt("conversationNum"), dataMsg.getInt("unread"));
                    } else {
                        showLetterNotification(dataMsg.getString("address"), dataMsg.getString("message"),
                                dataMsg.getInt("content_type"), dataMsg.getInt("conversationNum"),
                                dataMsg.getInt("unread"));
                    }
                } else if (!isStopMsgNotity && msg.arg1 == 1) {
                    showGroupChatNotification(dataMsg.getString("contributionId"), dataMsg.getString("address"),
                            dataMsg.getString("message"), dataMsg.getInt("content_type"),
                            dataMsg.getInt("conversationNum"), dataMsg.getInt("unread"));
                } else {
                    showTeamNotification(dataMsg.getString("address"), dataMsg.getString("message"),
                            dataMsg.getInt("content_type"));
                }
                break;
            case 208:
                Bundle dataImg = msg.getData();
                new ImageDownLoadAsyncTask((Activity) msg.obj, dataImg.getString("address"), dataImg.getString("url"),
                        dataImg.getString("filePath"),
                        (ImageBrowserActivity.MyFetchFileListener) dataImg.getSerializable("file_listener")).execute();
                break;
            case 209:
                Bundle dataImg2 = msg.getData();
                MyFileDownLoadAsyncTask myFileDownLoadAsyncTask = new MyFileDownLoadAsyncTask(dataImg2.getInt("id"),
                        dataImg2.getString("url"), dataImg2.getString("filePath"), (FileTransferListener) msg.obj);
                // The task is registered before execute() so its id already maps to it once it is
                // running.
                mTaskDownMap.put(dataImg2.getInt("id"), myFileDownLoadAsyncTask);
                myFileDownLoadAsyncTask.execute();
                break;
            case 108:
                doInitConferenceData();
                break;
            case 130:
                doCreateMutilUserChat((CreateGroupInfo) msg.obj);
                break;
            case 110:
                // With no network the request is dropped and the listener is never called.
                if (NetworkUtil.isNetworkAvailable(mContext))
                    doQuitGroup((QuitGroupInfo) msg.obj);
                break;
            case 111:
                if (NetworkUtil.isNetworkAvailable(mContext))
                    doKickGroup((QuitGroupInfo) msg.obj);
                break;
            case 112:
                doRenameGroup((QuitGroupInfo) msg.obj);
                break;
            case 113:
                Bundle dataAdd = msg.getData();
                doAddMultiUsersToGroup(dataAdd.getString("contribution_id"), dataAdd.getStringArray("addresses"),
                        (AddUsersListener) msg.obj);
                break;
            case 107:
                doMarkAllSendingMessageToFailed();
                break;
            case 109:
                doSendOnlinePacket();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Carries the subject, member addresses and callback for message 130 in a single msg.obj.
     */
    private class CreateGroupInfo {
        public String mSubject;
        public String[] mAddressArray;
        public CreateGroupListener mCreateListener;
    }

    private void doMarkConversationRead(int conversationId) {
        logger.d("MS<doMarkConversationRead> id: " + conversationId);
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                new String[] { "_unread_count" }, "_id = ? ",
                new String[] { String.valueOf(conversationId) }, null);
        // Notification id 0 is cancelled only when the conversation still had unread messages.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                if (cursor.getInt(0) > 0) {
                    ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
                }
            }
            cursor.close();
        }

        // The unread count is reset even when the query above returned no row.
        ContentValues values = new ContentValues();
        values.put("_unread_count", 0);
        mContext.getContentResolver().update(RcsContract.Conversation.CONTENT_URI, values,
                "_id = ? ", new String[] { String.valueOf(conversationId) });
    }


    private void doDeleteConversation(int conversationId, int type) {
        logger.d("MS<doDeleteConversation> id: " + conversationId);
        // Types 8 and 11 clear the whole Notification or Approval table, not only rows of this
        // conversation; other types delete only this conversation's messages.
        if (type == 8) {
            mContext.getContentResolver().delete(RcsContract.Notification.CONTENT_URI, null, null);
        } else if (type == 11) {
            mContext.getContentResolver().delete(RcsContract.Approval.CONTENT_URI, null, null);
        } else {
            doDeleteAllMessageInConv(conversationId, false);
        }
        // The conversation row and its cache entry go last, after everything that belongs to them.
        mContext.getContentResolver().delete(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId), null, null);
        ConversationCache.getInstance().deleteConversation(conversationId);
    }

    /**
     * Extends Serializable so a listener can be stored in a Bundle.
     */
    public static interface FileTransferListener extends java.io.Serializable {
        public void onFileTransferProgress(int j, int total, int i);

        public void onFileTransferCompleted(boolean isSuccess, String pathOrError);
    }

    private void doDeleteMessage(int convId, int msgId) {
        logger.d("MS<doMarkConversationRead> conversation id: " + convId + ", message id: " + msgId);
        ContentResolver resover = mContext.getContentResolver();
        Cursor cursor = resover.query(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, msgId), new String[] {
                "_content_type", "_content" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // content type 2: the message content is a local file path
                if (cursor.getInt(cursor.getColumnIndexOrThrow("_content_type")) == 2) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("_content"));
                    File file = new File(path);
                    // The file is removed before the row, because after the row is deleted the
                    // path can no longer be read.
                    if (file.exists()) {
                        logger.d("MS<doMarkConversationRead> delete file: " + path);
                        file.delete();
                    }
                }
            }
            cursor.close();
        }

        int cnt = resover.delete(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, msgId), null, null);

        // When no row was deleted, the conversation summary and counts stay as they were.
        if (cnt == 0) {
            logger.e("The message try to delete is not exist, message id = " + msgId);
            return;
        }

        int totalCnt = 0;
        Cursor convCur = resover.query(
                ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId),
                new String[] { "_total_count" }, null, null, null);
        if (convCur != null) {
            if (convCur.getCount() > 0) {
                convCur.moveToNext();
                totalCnt = convCur.getInt(convCur
                        .getColumnIndexOrThrow("_total_count"));
            }
            convCur.close();
        }
        // Clamped so a missing row or a count of 0 stays at 0 instead of going to -1.
        totalCnt = Math.max(totalCnt - 1, 0);

        String[] projection = new String[] { "_id", "_content",
                "_content_type", "_status",
                "_time", "_send_recv" };

        // latest remaining message of the conversation
        String selection = "_id IN ( SELECT _id FROM "
                + RcsContract.Message.TABLE_NAME
                + " WHERE _conversation_id = ?  ORDER BY _time DESC  LIMIT 1 ) ";

        Cursor msgCur = resover.query(RcsContract.Message.CONTENT_URI, projection, selection,
                new String[] { String.valueOf(convId) }, null);

        if (msgCur != null) {
            logger.d("remain size: " + msgCur.getCount());
            if (msgCur.getCount() > 0) {
                msgCur.moveToNext();
                int id = msgCur.getInt(msgCur.getColumnIndexOrThrow("_id"));
                // The deleted message counts as the latest when the newest remaining one has a
                // smaller _id. This relies on _id increasing together with _time.
                if (id < msgId) {
                    logger.d("Latest message is deleted, update conversation now!");
                    ContentValues values = new ContentValues();
                    values.put("_total_count", totalCnt);
                    values.put("_msg_content", msgCur.getString(msgCur
                            .getColumnIndexOrThrow("_content")));
                    values.put("_msg_content_type", msgCur.getInt(msgCur
                            .getColumnIndexOrThrow("_content_type")));
                    values.put("_msg_status", msgCur.getInt(msgCur
                            .getColumnIndexOrThrow("_status")));
                    values.put("_date", msgCur.getLong(msgCur
                            .getColumnIndexOrThrow("_time")));
                    values.put("_msg_send_recv", msgCur.getInt(msgCur
                            .getColumnIndexOrThrow("_send_recv")));
                    resover.update(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId), values, null, null);
                } else {
                    logger.d("Latest message is still there, only update conversation's total count to "
                            + totalCnt);
                    ContentValues values = new ContentValues();
                    values.put("_total_count", totalCnt);
                    resover.update(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId), values, null, null);
                }
            } else {
                // With no messages left, the summary fields are cleared and -1 marks "no status".
                // _date is left unchanged.
                logger.d("all message is deleted, update conversation now!");
                ContentValues values = new ContentValues();
                values.put("_total_count", 0);
                values.put("_unread_count", 0);
                values.put("_msg_content", "");
                values.put("_msg_status", -1);
                values.put("_msg_send_recv", -1);
                resover.update(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId), values, null, null);
            }
            msgCur.close();
        }
    }

    // _notify keeps the receive flag in the tens digit and the detail flag in the units digit
    public void updateRecipientNotifyReceive(String address, boolean isChecked) {
        // Stays -1 when there is no recipient row for the address, and then nothing is written.
        int recipientId = -1;
        Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
                new String[] { "_id", "_address_type", "_address", "_notify" },
                "_address = ? ", new String[] { String.valueOf(address) }, null);
        if (cur != null) {
            if (cur.moveToNext()) {
                recipientId = cur.getInt(0);
                cur.close();
            } else {
                cur.close();
            }
        }
        logger.d("MS<updateRecipientNotifyReceive>  address: " + address + ",recipientId:" + recipientId);
        if (recipientId != -1) {
            // The units digit is kept. Example: _notify 11 unchecked becomes 0 * 10 + 1 = 1. The
            // value 1 is used only if the second query finds no row.
            int detail = 1;
            Cursor cursor = mContext.getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
                    new String[] { "_notify" }, "_address = ? ",
                    new String[] { String.valueOf(address) }, null);
            if (cursor != null && cursor.moveToNext()) {
                detail = cursor.getInt(0) % 10;
            }
            if (cursor != null) {
                cursor.close();
            }
            int i = isChecked ? 1 : 0;
            ContentValues values = new ContentValues();
            values.put("_notify", i * 10 + detail);
            mContext.getContentResolver().update(RcsContract.Recipient.CONTENT_URI, values,
                    "_address = ? ", new String[] { String.valueOf(address) });
        }
    }

    public void updateRecipientNotifyDetailReceive(String address, boolean isChecked) {
        int recipientId = -1;
        Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
                new String[] { "_id", "_address_type", "_address", "_notify" },
                "_address = ? ", new String[] { String.valueOf(address) }, null);
        if (cur != null) {
            if (cur.moveToNext()) {
                recipientId = cur.getInt(0);
                cur.close();
            } else {
                cur.close();
            }
        }
        logger.d("MS<updateRecipientNotifyReceive>  address: " + address + ",recipientId:" + recipientId);
        if (recipientId != -1) {
            // The tens digit is kept. Example: _notify 10 checked becomes 1 * 10 + 1 = 11. The
            // value 1 is used only if the second query finds no row.
            int notify = 1;
            Cursor cursor = mContext.getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
                    new String[] { "_notify" }, "_address = ? ",
                    new String[] { String.valueOf(address) }, null);
            if (cursor != null && cursor.moveToNext()) {
                notify = cursor.getInt(0) / 10;
            }
            if (cursor != null) {
                cursor.close();
            }
            int i = isChecked ? 1 : 0;
            ContentValues values = new ContentValues();
            values.put("_notify", notify * 10 + i);
            mContext.getContentResolver().update(RcsContract.Recipient.CONTENT_URI, values,
                    "_address = ? ", new String[] { String.valueOf(address) });
        }
    }

    private void doQuitGroupInner(QuitGroupInfo qInfo, boolean success, int msgType) {
        // The group row is marked as quit only on success, but the listener hears the result
        // either way.
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_quit", 1);
            String selection = "_contribution_id = ? ";
            mContext.getContentResolver().update(RcsContract.Group.CONTENT_URI, values, selection,
                    new String[] { qInfo.mContributionId });
            notifyGroupQuitResult(qInfo, msgType, true);
        } else {
            notifyGroupQuitResult(qInfo, msgType, false);
        }
    }

    /**
     * Rename results go through notifyGroupQuitResult; msgType decides which callback fires.
     */
    private void doRenameGroupInner(QuitGroupInfo qInfo, boolean success, int msgType) {
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_subject", qInfo.mGroupName);
            mContext.getContentResolver().update(
                    RcsContract.Group.CONTENT_URI,
                    values,
                    "_contribution_id = ? ",
                    new String[] { String.valueOf(qInfo.mContributionId) });
            notifyGroupQuitResult(qInfo, msgType, true);
        } else {
            notifyGroupQuitResult(qInfo, msgType, false);
        }
    }

    /**
     * Returns false when the group has no row.
     */
    public boolean isGroupChairMan(String contribution_id, String immact) {
        String chairman = null;
        boolean isEquals = false;
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Group.CONTENT_URI,
                new String[] { "_chairman" },
                "_contribution_id = ? ", new String[] { String.valueOf(contribution_id) }, null);
        if (cursor != null && cursor.moveToNext()) {
            chairman = cursor.getString(0);
            isEquals = chairman.equals(immact);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return isEquals;
    }

    /**
     * Returns the chairman only when it equals this user's account with the app key removed;
     * otherwise it returns null.
     */
    public String getGroupChairManNumber(String contribution_id) {
        String immNumber = null;
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Group.CONTENT_URI,
                new String[] { "_chairman" },
                "_contribution_id = ? ", new String[] { String.valueOf(contribution_id) }, null);
        if (cursor != null) {
            if (cursor.moveToNext()
                    && cursor.getString(0).equals(
                            StringUtils.removeAppKey(ProfileDO.getInstance().imacct))) {
                immNumber = cursor.getString(0);
            }
            cursor.close();
        }

        return immNumber;
    }


    public String getGroupSubject(String contribution_id) {
        // Falls back to the contribution id when the group has no row.
        String subject = contribution_id;
        Cursor cur = mContext.getContentResolver().query(RcsContract.Group.CONTENT_URI,
                new String[] { "_subject" },
                "_contribution_id = ?",
                new String[] { contribution_id }, null);

        if (cur != null && cur.moveToNext()) {
            subject = cur.getString(0);
            cur.close();
        } else if (cur != null) {
            cur.close();
        }
        return subject;
    }

    /**
     * 3 reports a quit, 5 a kick and 6 a rename. Other types, or a null listener, report nothing.
     */
    private void notifyGroupQuitResult(QuitGroupInfo qInfo, int smgType, boolean success) {
        if (qInfo.mQuitListener != null) {
            switch (smgType) {
            case 3:
                qInfo.mQuitListener.onGroupQuit(success);
                break;
            case 5:
                qInfo.mQuitListener.onKickGroup(qInfo, success);
                break;
            case 6:
                qInfo.mQuitListener.onRenameSubject(qInfo, success);
                break;
            default:
                break;
            }
        }
    }

    /**
     * A missing key becomes an empty string. A JSONException is logged and no contact is inserted.
     */
    private void doInsertSecretar(JSONObject secretarObject) {
        try {
            String phone = "";
            if (secretarObject.has("phone")) {
                phone = secretarObject.getString("phone");
            }
            String email = "";
            if (secretarObject.has("email")) {
                email = secretarObject.getString("email");
            }
            String avatarimgurl = "";
            if (secretarObject.has("avatarimgurl")) {
                avatarimgurl = secretarObject.getString("avatarimgurl");
            }
            String imacct = "";
            if (secretarObject.has("imacct")) {
                imacct = secretarObject.getString("imacct");
            }
            String name = "";
            if (secretarObject.has("name")) {
                name = secretarObject.getString("name");
            }
            ContactInfo secretarContactInfo = new ContactInfo();
            secretarContactInfo.name = name;
            secretarContactInfo.imacct = imacct;
            secretarContactInfo.imag = avatarimgurl;
            secretarContactInfo.tele = phone;
            secretarContactInfo.email = email;
            ContactsUtil.getInstance(RCSApp.getInstance()).insertCollectTable(secretarContactInfo);
        } catch (JSONException e) {
            MyLogger.getLogger("all").e("", e);
        }
    }
}
