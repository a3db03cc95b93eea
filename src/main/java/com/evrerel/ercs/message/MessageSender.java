/*
 * Queues outgoing messages onto a background HandlerThread and sends them by XMPP one-to-one chat,
 * by XMPP group chat, or by an HTTP POST to several receivers, keeping each one as a row in the
 * RcsContract message table. The public send methods only wrap their arguments in a SendInfo and
 * post it to SendHandler, which runs doSendChatMsg, doSendMultiUserChatMsg or doSendMultiPMsg on
 * that single thread. On a first send the worker inserts a row with _status 1, records the row id
 * in mPMsgMap and sends. A confirmed send writes _status 2; a failure goes to a retry method that
 * reposts the same SendInfo after 5 s and writes _status 3 once the limit is reached. mPMsgMap is
 * shared by the worker thread, the HTTP callback and SmsReceiver, and start must run before any
 * send method or stop, because it creates the handler and registers the receiver.
 */
package com.evrerel.ercs.message;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.smckx.extension.GroupTeamExtension;
import com.evrerel.ercs.smckx.extension.LetterExtension;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.smackx.XMPPLoginConfig;
import com.umeng.socialize.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.DeliveryReceiptFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import com.evrerel.ercs.util.StringUtils;
import com.evrerel.ercs.smack.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one single-thread send queue, plus the map of in-flight sends that the retry handlers and
 * the SMS result receiver read.
 */
public class MessageSender {
    private static final int INVALID = -1;
    private static final int MAX_RCS_SEND_RETRY = 3;
    private static final int MSG_SEND_CHAT_MSG = 200;
    private static final int MSG_SEND_CHAT_MSG_FAIL = 107;
    private static final int MSG_SEND_MULTIUSERCHAT_MSG = 202;
    private static final int MSG_SEND_MULTI_P_MSG = 101;
    private static final int MSG_SEND_P_MSG = 100;
    private static final int MSG_SEND_P_MSG_FAIL = 103;
    private static final int MSG_SEND_P_MSG_OK = 102;
    private static final int MSG_SEND_S_MSG = 104;
    private static final int MSG_SEND_S_MSG_FAIL = 106;
    private static final int MSG_SEND_S_MSG_OK = 105;
    private static final int SESSION_BIT_SHIFT = 16;
    private static final String SMS_SCHEME = "content";
    /**
     * Action for the per-part SMS sent broadcasts; start registers SmsReceiver for this action
     * together with the content scheme that doSendSms puts in each intent's data URI.
     */
    private static final String SMS_SENT_ACTION = "action.rcs.sms.sent";
    private Context mContext;
    private SendHandler mSendHandler;
    private SmsReceiver mSmsReceiver;
    private MyLogger logger = MyLogger.getLogger("XXX");
    /**
     * Maps the row id of a stored message to its SendInfo while a send is in flight. The fail
     * handlers and SmsReceiver find the SendInfo here, and updateMessageStatus removes the entry
     * when it writes a status for a known id. It is touched from the worker thread, the HTTP
     * callback and the receiver.
     */
    private HashMap<Integer, SendInfo> mPMsgMap = new HashMap<>(10);
    private HashMap<Integer, Integer> mSMsgMap = new HashMap<>(64);
    /**
     * Receipt wait in milliseconds; the send paths pass the same 12000 ms value as a literal to
     * nextResultOrThrow.
     */
    public static final int CUSTOMDEFAULTPACKETREPLYTIMEOUT = 12000;
    private final MessageService mService;

    public interface SendMultiPMsgListener {
        void onFail();

        void onSucc();
    }

    /**
     * One queued send. The same instance is reposted on every retry, so messageUri, messageId,
     * msgEntity and sendCount carry over from one attempt to the next.
     */
    private class SendInfo {
        final String address;
        final int addressType;
        final Chat chat;
        final int conversationType;
        final MultiUserChat muc;
        final String message;
        /**
         * Row of the stored message: the caller sets it for a resend, and the worker sets it after
         * the first insert.
         */
        Uri messageUri;
        /**
         * Stanza kept across retries, so its packet id, written to _packet_id and used in the
         * response filter, stays the same.
         */
        org.jivesoftware.smack.packet.Message msgEntity;
        final MessageService.QuitGroupInfo qInfo;
        /**
         * True means no row exists yet and the worker must insert one; the worker sets it to false
         * right after the insert.
         */
        boolean isFirst = true;
        /**
         * Number of retries already scheduled, from 0 up to 3; the fail handlers compare it with
         * 3.
         */
        int sendCount = 0;
        /**
         * Stays -1 until a row id is known from the insert or from messageUri.
         */
        int messageId = -1;
        boolean isLetter = false;

        public boolean isLetter() {
            return this.isLetter;
        }

        public void setLetter(boolean isLetter) {
            this.isLetter = isLetter;
        }

        /**
         * Either muc or chat is null, depending on the route; message is null on the group-name
         * path, where qInfo carries the data instead.
         */
        public SendInfo(MultiUserChat muc, Chat chat, org.jivesoftware.smack.packet.Message msgEntity, int addressType, String address, String message, MessageService.QuitGroupInfo qInfo, int conversationType, boolean isFirst) {
            this.messageUri = null;
            this.muc = muc;
            this.chat = chat;
            this.addressType = addressType;
            this.address = address;
            this.message = message;
            this.isFirst = isFirst;
            this.qInfo = qInfo;
            this.conversationType = conversationType;
            this.msgEntity = msgEntity;
        }
    }

    /**
     * Reports the HTTP result to the listener: only response code 200 counts as success, and every
     * other code, other 2xx codes included, goes to onFail.
     */
    public static class SendMultiPMsgTask extends HttpPostTask {
        SendMultiPMsgListener listener;

        public SendMultiPMsgTask(SendMultiPMsgListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(String result) {
            if (getResponseCode() == 200) {
                this.listener.onSucc();
            } else {
                this.listener.onFail();
            }
        }
    }

    /**
     * Only stores references; nothing can be sent until start has created the handler.
     */
    public MessageSender(Context context, MessageService mService) {
        this.mContext = context;
        this.mService = mService;
    }

    /**
     * Clears entries left from a previous run, then builds the worker thread (priority 10) that
     * every send runs on, and registers SmsReceiver.
     */
    public void start() {
        this.mPMsgMap.clear();
        this.mSMsgMap.clear();
        HandlerThread mSendHandlerThread = new HandlerThread("MessageSender", 10);
        mSendHandlerThread.start();
        this.mSendHandler = new SendHandler(mSendHandlerThread.getLooper());
        this.mSmsReceiver = new SmsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SMS_SENT_ACTION);
        intentFilter.addDataScheme("content");
        this.mContext.registerReceiver(this.mSmsReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * so stop must follow start.
     */
    public void stop() {
        this.mPMsgMap.clear();
        this.mSMsgMap.clear();
        this.mContext.unregisterReceiver(this.mSmsReceiver);
        if (this.mSendHandler != null) {
            // Quitting the looper ends the worker thread; queued sends and scheduled retries are
            // dropped with no status update, so their rows keep status 1.
            this.mSendHandler.getLooper().quit();
        }
    }

    /**
     * A null chat or content is ignored silently. The address is the id part of the chat
     * participant, and addressType and conversationType 0 select the one-to-one route. Pass
     * isFirst true with a null uri for a new message, or false with the stored row's uri to resend
     * it.
     */
    public void sendChatMessage(Chat chat, String content, Uri messageUri, boolean isFirst) {
        if (chat != null && content != null) {
            Message msg = this.mSendHandler.obtainMessage();
            msg.what = MSG_SEND_CHAT_MSG;
            SendInfo sendInfo = new SendInfo(null, chat, null, 0, StringUtils.getIdFromAddress(chat.getParticipant(), false), content, null, 0, isFirst);
            sendInfo.messageUri = messageUri;
            msg.obj = sendInfo;
            msg.sendToTarget();
        }
    }

    /**
     * Same as sendChatMessage, but flags the SendInfo as a letter, so the worker adds a
     * LetterExtension and stores the row with content type 11.
     */
    public void sendLetterMessage(Chat chat, String content, Uri messageUri, boolean isFirst) {
        if (chat != null && content != null) {
            Message msg = this.mSendHandler.obtainMessage();
            msg.what = MSG_SEND_CHAT_MSG;
            SendInfo sendInfo = new SendInfo(null, chat, null, 0, StringUtils.getIdFromAddress(chat.getParticipant(), false), content, null, 0, isFirst);
            sendInfo.messageUri = messageUri;
            sendInfo.setLetter(true);
            msg.obj = sendInfo;
            msg.sendToTarget();
        }
    }

    /**
     * Builds the stanza here, on the caller's thread, with a GroupTeamExtension carrying the
     * profile uid, the current time as yyyy-MM-dd HH:mm:ss, the group code and the content as
     * reply summary. doSendChatMsg reuses this stanza and only sets its body. conversationType is
     * 9 instead of 0.
     */
    public void sendGroupTeamMessage(Chat chat, String content, Uri messageUri, boolean isFirst) {
        if (chat != null && content != null) {
            Message msg = this.mSendHandler.obtainMessage();
            msg.what = MSG_SEND_CHAT_MSG;
            SendInfo sendInfo = new SendInfo(null, chat, null, 0, StringUtils.getIdFromAddress(chat.getParticipant(), false), content, null, 9, isFirst);
            sendInfo.messageUri = messageUri;
            org.jivesoftware.smack.packet.Message mGroupMsg1 = new org.jivesoftware.smack.packet.Message();
            GroupTeamExtension groupEx = new GroupTeamExtension();
            Date date = new Date(MsgUtil.getCurrentTime());
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            GroupTeamExtension.MsgContent msgContent = new GroupTeamExtension.MsgContent(ProfileDO.getInstance().uid, "1", df.format(date), ProfileDO.getInstance().groupCode);
            msgContent.setReplySummary(content);
            groupEx.setMsgContent(msgContent);
            groupEx.setMsgId(ProfileDO.getInstance().imacct);
            mGroupMsg1.addExtension(groupEx);
            sendInfo.msgEntity = mGroupMsg1;
            msg.obj = sendInfo;
            msg.sendToTarget();
        }
    }

    /**
     * Needs a non-null qInfo, since its mGroupName is read in the first check. When mGroupName is
     * set the send carries qInfo and no text; otherwise content is sent. addressType and
     * conversationType 1 select the group route.
     */
    public void sendMultiUserChatMessage(MultiUserChat muc, String content, Uri messageUri, boolean isFirst, MessageService.QuitGroupInfo qInfo) {
        SendInfo sendInfo;
        if (muc != null && (qInfo.mGroupName != null || content != null)) {
            Message msg = this.mSendHandler.obtainMessage();
            msg.what = MSG_SEND_MULTIUSERCHAT_MSG;
            if (qInfo.mGroupName != null) {
                sendInfo = new SendInfo(muc, null, null, 1, StringUtils.getIdFromAddress(muc.getRoom(), true), null, qInfo, 1, isFirst);
            } else if (content != null) {
                sendInfo = new SendInfo(muc, null, null, 1, StringUtils.getIdFromAddress(muc.getRoom(), true), content, null, 1, isFirst);
            } else {
                sendInfo = null;
            }
            sendInfo.messageUri = messageUri;
            msg.obj = sendInfo;
            msg.sendToTarget();
        }
    }

    /**
     * Only content is sent; qInfo is not read.
     */
    public void sendMultiUserLetterMessage(MultiUserChat muc, String content, Uri messageUri, boolean isFirst, MessageService.QuitGroupInfo qInfo) {
        SendInfo sendInfo;
        if (muc != null && content != null) {
            Message msg = this.mSendHandler.obtainMessage();
            msg.what = MSG_SEND_MULTIUSERCHAT_MSG;
            sendInfo = new SendInfo(muc, null, null, 1, StringUtils.getIdFromAddress(muc.getRoom(), true), content, null, 1, isFirst);
            sendInfo.messageUri = messageUri;
            sendInfo.setLetter(true);
            msg.obj = sendInfo;
            msg.sendToTarget();
        }
    }

    /**
     * There are no null checks here. The receivers travel in the message Bundle under
     * multi_address and SendHandler reads them back, so the SendInfo itself has a null address;
     * addressType and conversationType are 2.
     */
    public void sendMultiPageMessage(String[] address, String content, Uri messageUri, boolean isFirst) {
        Message msg = this.mSendHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putStringArray("multi_address", address);
        msg.what = MSG_SEND_MULTI_P_MSG;
        msg.setData(b);
        SendInfo sendInfo = new SendInfo(null, null, null, 2, null, content, null, 2, isFirst);
        sendInfo.messageUri = messageUri;
        msg.obj = sendInfo;
        msg.sendToTarget();
    }

    /**
     * Posts info.message to the receivers in s as a ByPaPlatformMsg form request. The listener
     * runs when the HTTP task finishes and writes _status 2 or 3 to msgUri. This route has no
     * retry.
     */
    private void execSendMultiMsg(final SendInfo info, String[] s, final Uri msgUri) {
        SendMultiPMsgTask t = new SendMultiPMsgTask(new SendMultiPMsgListener() {
            @Override
            public void onSucc() {
                // First attempt: take the row uri and id from the insert, record the entry, then
                // write status 2.
                if (info.isFirst) {
                    info.isFirst = false;
                    info.messageUri = msgUri;
                    info.messageId = (int) ContentUris.parseId(msgUri);
                    MessageSender.this.mPMsgMap.put(Integer.valueOf(info.messageId), info);
                    MessageSender.this.updateMessageStatus(info.messageId, msgUri, 2);
                    return;
                }
                // Resend: the id comes from the uri the caller supplied.
                info.messageId = (int) ContentUris.parseId(info.messageUri);
                MessageSender.this.updateMessageStatus(info.messageId, msgUri, 2);
                MessageSender.this.mPMsgMap.put(Integer.valueOf(info.messageId), info);
            }

            @Override
            public void onFail() {
                // An id of -1 leaves mPMsgMap alone; the row at msgUri is marked 3 and a failure
                // toast is shown.
                MessageSender.this.updateMessageStatus(-1, msgUri, 3);
                Toast.makeText(MessageSender.this.mContext, "消息发送失败", Toast.LENGTH_SHORT).show();
            }
        });
        // Sender JID: the profile's imacct at the XMPP service name, used both as the serverid
        // field and inside senderInfo.
        String serverId = ProfileDO.getInstance().imacct + "@" + XMPPLoginConfig.getInstance().getXmppServiceName();
        JSONObject senderInfo = new JSONObject();
        try {
            senderInfo.put(ByPaPlatformMsg.MSG_TYPE, ByPaPlatformMsg.MSG_MULTI_SEND);
            senderInfo.put(ByPaPlatformMsg.SENDER_ID, serverId);
        } catch (JSONException e) {
            MyLogger.getLogger("all").e("", e);
        }
        ByPaPlatformMsg.XmlBody body = new ByPaPlatformMsg.XmlBody("10", getCurrentDateTimeString(), info.message, "短信下发消息", senderInfo);
        ByPaPlatformMsg msg = new ByPaPlatformMsg(body);
        msg.setServerId(serverId);
        msg.setReceivers(s, true);
        // Three form fields are sent, serverid, receivers and contentxml, each read back from msg
        // after it has formatted them.
        t.addNameValuePair("serverid", msg.getServerId());
        t.addNameValuePair("receivers", msg.getReceivers());
        t.addNameValuePair("contentxml", msg.getContentXml());
        t.execute(ByPaPlatformMsg.getPaSendMsgUrl());
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default time zone.
     */
    public static String getCurrentDateTimeString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * On a first send, inserts the row (status 1, no packet id) in a conversation looked up from
     * all the receivers; a resend reuses info.messageUri. If no conversation id is found (-1),
     * nothing is stored or sent.
     */
    private void doSendMultiPMsg(SendInfo info, String[] s) {
        if (info.isFirst) {
            int convId = MsgUtil.getConversationIdByMulti(info.addressType, s, info.conversationType);
            if (convId == -1) {
                this.logger.e("MSender<doSendChatMsg> can not get conversation id, that's bad!");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("_content", info.message);
            values.put("_content_type", (Integer) 0);
            values.put("_conversation_id", Integer.valueOf(convId));
            values.put("_read", (Integer) 0);
            values.put("_send_recv", (Integer) 0);
            values.put("_address", info.address);
            values.put("_status", (Integer) 1);
            values.put("_time", Long.valueOf(MsgUtil.getCurrentTime()));
            Uri msgUri = this.mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
            execSendMultiMsg(info, s, msgUri);
            return;
        }
        execSendMultiMsg(info, s, info.messageUri);
    }

    public static String buildReceiversAddresses(String[] s, boolean isAppended) {
        if (s == null || s.length == 0) {
            return null;
        }
        String serviceName = XMPPLoginConfig.getInstance().getXmppServiceName();
        String receiversAddress = "";
        int i = 0;
        while (i < s.length - 1) {
            if (s[i] != null && !s[i].isEmpty()) {
                String withAddress = receiversAddress + s[i];
                receiversAddress = isAppended ? withAddress + "@" + serviceName + ";" : withAddress + ";";
            }
            i++;
        }
        return receiversAddress + s[i] + (isAppended ? "@" + serviceName : "");
    }

    /**
     * Runs on the worker thread and blocks up to 12 s per attempt waiting for a delivery receipt,
     * so later queued sends wait behind it.
     */
    private void doSendChatMsg(SendInfo info) {
        if (info.isFirst) {
            MyLogger.getLogger().e("MessageSender doSendChatMsg send chat msg first");
            int convId = MsgUtil.getConversationId(info.addressType, info.address, info.conversationType);
            if (convId == -1) {
                MyLogger.getLogger().e("MessageSender doSendChatMsg an not get conversation id, that's bad!");
                return;
            }
            org.jivesoftware.smack.packet.Message msgEntity = info.msgEntity;
            // Group-team sends arrive with a prebuilt stanza; the other routes get a new one here.
            if (msgEntity == null) {
                msgEntity = new org.jivesoftware.smack.packet.Message();
            }
            msgEntity.setBody(info.message);
            Log.e("how", "message:" + info.message);
            // The packet id is read before sending so it can be stored in _packet_id and matched
            // against the receipt.
            String packetId = msgEntity.getPacketID();
            // Asks the recipient for a urn:xmpp:receipts delivery receipt, which is what the
            // response filter below waits for.
            DeliveryReceiptManager.addDeliveryReceiptRequest(msgEntity);
            info.msgEntity = msgEntity;
            int retValue = 1;
            ContentValues values = new ContentValues();
            values.put("_packet_id", packetId);
            values.put("_content", info.message);
            values.put("_content_type", (Integer) 0);
            values.put("_conversation_id", Integer.valueOf(convId));
            values.put("_read", (Integer) 0);
            values.put("_send_recv", (Integer) 0);
            values.put("_address", info.address);
            values.put("_status", (Integer) 1);
            values.put("_time", Long.valueOf(MsgUtil.getCurrentTime()));
            // Letter rows are marked by _backup3 isLetter, _backup2 -2 and _content_type 11, which
            // replaces the 0 put above; the stanza also gains a LetterExtension.
            if (info.isLetter()) {
                values.put("_backup3", "isLetter");
                values.put("_backup2", "-2");
                values.put("_content_type", (Integer) 11);
                info.msgEntity = addLetterExtension(info.msgEntity);
            }
            // The row is inserted before sending, so it exists with status 1 even if the send
            // fails, and its id becomes the mPMsgMap key that the fail handler looks up.
            Uri msgUri = this.mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
            info.isFirst = false;
            info.messageUri = msgUri;
            info.messageId = (int) ContentUris.parseId(msgUri);
            this.mPMsgMap.put(Integer.valueOf(info.messageId), info);
            XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
            // Being offline counts as a failed attempt and goes through the same retry path as a
            // timeout.
            if (conn == null || !conn.isConnected() || !conn.isAuthenticated()) {
                retValue = -1;
            } else {
                PacketFilter responseFilter = new AndFilter(new DeliveryReceiptFilter("received", "urn:xmpp:receipts", packetId), new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
                // The collector is made before sending so that a receipt arriving quickly is not
                // missed; it accepts only message stanzas that carry a received receipt for this
                // packet id.
                PacketCollector response = conn.createPacketCollector(responseFilter);
                try {
                    info.chat.sendMessage(info.msgEntity);
                    // Throws NoResponseException after 12 s without a receipt; only a receipt
                    // leads to status 2.
                    response.nextResultOrThrow(12000L);
                    updateMessageStatus(info.messageId, packetId, info.messageUri, 2);
                } catch (SmackException.NoResponseException e) {
                    MyLogger.getLogger("all").w("", e);
                    this.logger.e("单聊服务器响应超时" + info.msgEntity);
                    retValue = -1;
                } catch (Exception ex) {
                    MyLogger.getLogger().e("MessageSender doSendChatMsg failue:" + ex.toString());
                    retValue = -1;
                }
            }
            // Any failure hands the row id to doSendChatMsgFail, which finds the SendInfo stored
            // above and reschedules it.
            if (retValue == -1) {
                if (conn == null) {
                    MyLogger.getLogger().e("MessageSender doSendChatMsg failue, conn==null");
                } else if (!conn.isConnected()) {
                    MyLogger.getLogger().e("MessageSender doSendChatMsg failue, conn not Connected");
                } else if (!conn.isAuthenticated()) {
                    MyLogger.getLogger().e("MessageSender doSendChatMsg conn not Authenticated");
                }
                MyLogger.getLogger().e("MessageSender doSendChatMsg failue");
                doSendChatMsgFail(info.messageId, packetId);
            }
            MyLogger.getLogger().e("MessageSender doSendChatMsg return message id: " + retValue);
            return;
        }
        // Resend of a message that is already stored
        if (info.msgEntity == null) {
            // A resend posted by sendChatMessage has no stanza yet, so one is built here with a
            // new packet id.
            org.jivesoftware.smack.packet.Message msgEntity = info.msgEntity;
            if (msgEntity == null) {
                msgEntity = new org.jivesoftware.smack.packet.Message();
            }
            msgEntity.setBody(info.message);
            DeliveryReceiptManager.addDeliveryReceiptRequest(msgEntity);
            info.msgEntity = msgEntity;
        }
        // Stored before any check so that doSendChatMsgFail can find the SendInfo. On a resend
        // posted from outside, messageId is still -1 at this point, so the key is -1.
        this.mPMsgMap.put(Integer.valueOf(info.messageId), info);
        String packetId = info.msgEntity.getPacketID();
        XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
        if (conn == null || !conn.isConnected() || !conn.isAuthenticated()) {
            MyLogger.getLogger().e("MessageSender doSendChatMsg failue");
            doSendChatMsgFail(info.messageId, packetId);
            return;
        }
        try {
            PacketFilter responseFilter = new AndFilter(new DeliveryReceiptFilter("received", "urn:xmpp:receipts", packetId), new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
            PacketCollector response = conn.createPacketCollector(responseFilter);
            if (info.isLetter()) {
                info.msgEntity = addLetterExtension(info.msgEntity);
            }
            info.chat.sendMessage(info.msgEntity);
            response.nextResultOrThrow(12000L);
            // The id is recomputed from the stored uri because a resend posted from outside starts
            // with messageId -1.
            info.messageId = (int) ContentUris.parseId(info.messageUri);
            updateMessageStatus(info.messageId, packetId, info.messageUri, 2);
        } catch (Exception ex) {
            MyLogger.getLogger().e("MessageSender doSendChatMsg failue:" + ex.toString());
            doSendChatMsgFail(info.messageId, packetId);
        }
    }

    /**
     * Group counterpart of doSendChatMsg, with the same insert-then-send order and 12 s wait. It
     * waits for any message stanza with the same packet id instead of a receipt, and failures go
     * to doSendMultiChatMsgFail.
     */
    private void doSendMultiUserChatMsg(SendInfo info) {
        if (info.isFirst) {
            int convId = MsgUtil.getConversationId(info.addressType, info.address, info.conversationType);
            if (convId == -1) {
                this.logger.e("MSender<doSendMultiUserChatMsg> can not get conversation id, that's bad!");
                return;
            }
            // The stanza is addressed to the room as groupchat. On the qInfo path the body is text
            // built from qInfo with kind 6 and the subject is the group name; otherwise the body
            // is info.message.
            org.jivesoftware.smack.packet.Message msgEntity = new org.jivesoftware.smack.packet.Message(info.muc.getRoom(), org.jivesoftware.smack.packet.Message.Type.groupchat);
            if (info.qInfo != null) {
                if (info.qInfo.mGroupName != null) {
                    msgEntity.setBody(ByPaPlatformMsg.buildInviteOrQuitViewText(info.qInfo.mTele, info.qInfo, null, 6, false));
                    msgEntity.addSubject(null, info.qInfo.mGroupName);
                }
            } else {
                msgEntity.setBody(info.message);
            }
            String packetId = msgEntity.getPacketID();
            info.msgEntity = msgEntity;
            ContentValues values = new ContentValues();
            values.put("_packet_id", packetId);
            // _content gets info.message, which is null on the qInfo path, so that row stores no
            // text.
            values.put("_content", info.message);
            values.put("_content_type", (Integer) 0);
            values.put("_conversation_id", Integer.valueOf(convId));
            values.put("_read", (Integer) 0);
            values.put("_send_recv", (Integer) 0);
            values.put("_address", info.address);
            values.put("_status", (Integer) 1);
            values.put("_time", Long.valueOf(MsgUtil.getCurrentTime()));
            if (info.isLetter()) {
                info.msgEntity = addLetterExtension(info.msgEntity);
                values.put("_backup3", "isLetter");
                values.put("_content_type", (Integer) 11);
                // _backup2 holds the member count minus one, so 5 members store 4; an unknown
                // count (-1) stores -2, as one-to-one letters do.
                int memberNumber = FeatherLetterManager.getInstance(RCSApp.getInstance()).getGroupMembersCount(info.address);
                if (memberNumber == -1) {
                    values.put("_backup2", "-2");
                } else {
                    values.put("_backup2", Integer.valueOf(memberNumber - 1));
                }
            }
            Uri msgUri = this.mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
            info.isFirst = false;
            info.messageUri = msgUri;
            info.messageId = (int) ContentUris.parseId(msgUri);
            this.mPMsgMap.put(Integer.valueOf(info.messageId), info);
            XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
            if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
                // No receipt is requested for group messages; any incoming message stanza with
                // this packet id ends the wait.
                PacketFilter responseFilter = new AndFilter(new PacketIDFilter(packetId), new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
                PacketCollector response = conn.createPacketCollector(responseFilter);
                try {
                    info.muc.sendMessage(info.msgEntity);
                    response.nextResultOrThrow(12000L);
                    updateMessageStatus(info.messageId, packetId, info.messageUri, 2);
                } catch (SmackException.NoResponseException e) {
                    MyLogger.getLogger("all").w("", e);
                    this.logger.e("群聊服务器响应超时，conn hashcode:" + conn.hashCode() + ",muc conn hashcode:" + info.muc.getConnectionHashCode());
                    doSendMultiChatMsgFail(info.messageId, packetId);
                } catch (Exception ex) {
                    MyLogger.getLogger("all").w("", ex);
                    this.logger.e("群聊发送失败，conn hashcode:" + conn.hashCode() + ",muc conn hashcode:" + info.muc.getConnectionHashCode());
                    doSendMultiChatMsgFail(info.messageId, packetId);
                }
            } else {
                // Logs the global connection hash and, below, the room's, then takes the retry
                // path.
                this.logger.e(new StringBuilder().append("群聊发送失败，not connected,conn:").append(conn == null ? "null" : (Object) Integer.valueOf(conn.hashCode())).toString());
                if (info.muc != null) {
                    this.logger.e("群聊发送失败，info.muc hashcode:" + info.muc.getConnectionHashCode());
                }
                doSendMultiChatMsgFail(info.messageId, packetId);
            }
            return;
        }
        // Resend of a message that is already stored
        if (info.msgEntity == null) {
            org.jivesoftware.smack.packet.Message msgEntity = new org.jivesoftware.smack.packet.Message(info.muc.getRoom(), org.jivesoftware.smack.packet.Message.Type.groupchat);
            if (info.qInfo != null) {
                if (info.qInfo.mGroupName != null) {
                    msgEntity.setBody(ByPaPlatformMsg.buildInviteOrQuitViewText(info.qInfo.mTele, info.qInfo, null, 6, false));
                    msgEntity.addSubject(null, info.qInfo.mGroupName);
                }
            } else {
                msgEntity.setBody(info.message);
            }
            info.msgEntity = msgEntity;
        }
        String packetId = info.msgEntity.getPacketID();
        this.mPMsgMap.put(Integer.valueOf(info.messageId), info);
        // retValue stays -1 unless a matching stanza arrives, so being offline, a timeout or any
        // exception all end in doSendMultiChatMsgFail below.
        int retValue = -1;
        XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
        if (conn != null) {
            try {
                if (conn.isConnected() && conn.isAuthenticated()) {
                    PacketFilter responseFilter = new AndFilter(new PacketIDFilter(packetId), new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
                    PacketCollector response = conn.createPacketCollector(responseFilter);
                    if (info.isLetter()) {
                        info.msgEntity = addLetterExtension(info.msgEntity);
                    }
                    info.muc.sendMessage(info.msgEntity);
                    response.nextResultOrThrow(12000L);
                    retValue = 1;
                    // Recomputed from the stored uri for the same reason as in the one-to-one
                    // resend.
                    info.messageId = (int) ContentUris.parseId(info.messageUri);
                    updateMessageStatus(info.messageId, packetId, info.messageUri, 2);
                }
            } catch (Exception ex) {
                this.logger.e("MSender doSendChatMsg failue");
                MyLogger.getLogger("all").w("", ex);
            }
        }
        this.logger.d("MS<doSendMultiUserChatMsg> return message id: " + retValue);
        if (retValue == -1) {
            this.logger.e(new StringBuilder().append("群聊发送失败，not connected,conn:").append(conn == null ? "null" : (Object) Integer.valueOf(conn.hashCode())).toString());
            if (info.muc != null) {
                this.logger.e("群聊发送失败，info.muc hashcode:" + info.muc.getConnectionHashCode());
            }
            doSendMultiChatMsgFail(info.messageId, packetId);
        }
    }

    /**
     * An entry with sendCount below 3 is reposted to the worker after 5 s with sendCount plus one;
     * at 3 the row is marked 3 and a failure toast is shown. Trace: failures move sendCount from 0
     * to 1, 1 to 2 and 2 to 3, and the fourth failure ends it, so there are at most four attempts.
     * With no entry for messageId nothing happens, and the row keeps status 1.
     */
    private void doSendChatMsgFail(int messageId, String packetId) {
        SendInfo info = this.mPMsgMap.get(Integer.valueOf(messageId));
        if (info != null) {
            this.logger.d("MSender<doSendChatMsgFail> message id: " + messageId + ", Uri: " + info.messageUri);
            if (info.sendCount >= 3) {
                Toast.makeText(this.mContext, "消息发送失败", Toast.LENGTH_SHORT).show();
                updateMessageStatus(messageId, packetId, info.messageUri, 3);
                return;
            }
            info.sendCount++;
            Message msg = this.mSendHandler.obtainMessage();
            msg.what = MSG_SEND_CHAT_MSG;
            msg.obj = info;
            this.mSendHandler.sendMessageDelayed(msg, 5000L);
        }
    }

    /**
     * Same policy as doSendChatMsgFail, but the repost uses the group code, so the retry reaches
     * doSendMultiUserChatMsg.
     */
    private void doSendMultiChatMsgFail(int messageId, String packetId) {
        SendInfo info = this.mPMsgMap.get(Integer.valueOf(messageId));
        if (info != null) {
            this.logger.d("MSender<doSendMultiChatMsgFail> message id: " + messageId + ", Uri: " + info.messageUri);
            if (info.sendCount >= 3) {
                Toast.makeText(this.mContext, "消息发送失败", Toast.LENGTH_SHORT).show();
                updateMessageStatus(messageId, packetId, info.messageUri, 3);
                return;
            }
            info.sendCount++;
            Message msg = this.mSendHandler.obtainMessage();
            msg.what = MSG_SEND_MULTIUSERCHAT_MSG;
            msg.obj = info;
            this.mSendHandler.sendMessageDelayed(msg, 5000L);
        }
    }

    /**
     * Splits info.message into parts and hands them to SmsManager with one sent PendingIntent per
     * part. true means the parts were handed to the platform, not that they went out; the outcome
     * arrives later in SmsReceiver.
     */
    private boolean doSendSms(SendInfo info) {
        boolean succ;
        this.logger.d("MSender<doSendSms> Try to send SMS to: " + info.address + " content: " + info.message);
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messages = smsManager.divideMessage(info.message);
        int size = messages.size();
        if (size == 0) {
            this.logger.d("MSender<doSendSms> Can not send empty SMS, return");
            return false;
        }
        ArrayList<PendingIntent> sendIntents = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Each intent gets its own data URI (current time plus the index) because
            // PendingIntent matching ignores extras; with equal intents and request code 0, the
            // parts would share one PendingIntent.
            Intent intent = new Intent(SMS_SENT_ACTION, Uri.parse("content://rcs-sms/" + (System.currentTimeMillis() + i)), this.mContext, SmsReceiver.class);
            // Only the last part carries the row id and the last flag, so the receiver updates the
            // row once, from the last part's result.
            if (i == size - 1) {
                intent.putExtra("id", info.messageId);
                intent.putExtra("last", true);
            }
            sendIntents.add(PendingIntent.getBroadcast(this.mContext, 0, intent, 0));
        }
        try {
            smsManager.sendMultipartTextMessage(info.address, null, messages, sendIntents, null);
            succ = true;
        } catch (Exception ex) {
            MyLogger.getLogger("Exception").e("", ex);
            succ = false;
        }
        return succ;
    }

    /**
     * Writes _status to the row. A null uri skips everything, map removal included, and an msgId
     * of -1 leaves mPMsgMap untouched, as the HTTP failure callback relies on.
     */
    private void updateMessageStatus(int msgId, Uri msgUri, int status) {
        if (msgUri != null) {
            ContentValues values = new ContentValues();
            values.put("_status", Integer.valueOf(status));
            ContentResolver cr = this.mContext.getContentResolver();
            cr.update(msgUri, values, null, null);
            if (msgId != -1) {
                this.mPMsgMap.remove(Integer.valueOf(msgId));
            }
        }
    }

    /**
     * Same as the other overload, but also rewrites _packet_id so the stored id matches the stanza
     * that was sent.
     */
    private void updateMessageStatus(int msgId, String packetId, Uri msgUri, int status) {
        if (msgUri != null) {
            ContentValues values = new ContentValues();
            values.put("_status", Integer.valueOf(status));
            values.put("_packet_id", packetId);
            ContentResolver cr = this.mContext.getContentResolver();
            cr.update(msgUri, values, null, null);
            if (msgId != -1) {
                this.mPMsgMap.remove(Integer.valueOf(msgId));
            }
        }
    }

    /**
     * Adds a LetterExtension naming the profile's company to the stanza and returns that same
     * instance.
     */
    private org.jivesoftware.smack.packet.Message addLetterExtension(org.jivesoftware.smack.packet.Message sendMessage) {
        LetterExtension letterEx = new LetterExtension();
        letterEx.setCorporation(ProfileDO.getInstance().companyName);
        sendMessage.addExtension(letterEx);
        return sendMessage;
    }

    /**
     * Dispatches queued sends on the worker looper and drops unknown codes. Because there is one
     * looper, sends and retries run strictly one after another.
     */
    private class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_MULTI_P_MSG:
                    MessageSender.this.doSendMultiPMsg((SendInfo) msg.obj, msg.getData().getStringArray("multi_address"));
                    return;
                case MSG_SEND_CHAT_MSG:
                    MessageSender.this.doSendChatMsg((SendInfo) msg.obj);
                    return;
                case MSG_SEND_MULTIUSERCHAT_MSG:
                    MessageSender.this.doSendMultiUserChatMsg((SendInfo) msg.obj);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Called on the main thread for each SMS part result; parts without the last flag are ignored.
     */
    private class SmsReceiver extends BroadcastReceiver {
        private SmsReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SendInfo sendInfo;
            boolean success = false;
            MessageSender.this.logger.d("-------------- SmsReceiver onReceiver --------------");
            if (intent.getBooleanExtra("last", false)) {
                int id = intent.getIntExtra("id", -1);
                // The row is only updated while its SendInfo is still in mPMsgMap; a missing entry
                // or an id of -1 leaves the row as it is.
                if (id != -1 && (sendInfo = MessageSender.this.mPMsgMap.get(Integer.valueOf(id))) != null) {
                    // Any result code but RESULT_OK marks the row failed (3).
                    if (getResultCode() == Activity.RESULT_OK) {
                        success = true;
                    }
                    MessageSender.this.updateMessageStatus(id, sendInfo.messageUri, success ? 2 : 3);
                    MessageSender.this.logger.d("MSender<SmsReceiver> send message by SMS SUCCESS? " + success);
                }
            }
        }
    }
}
