/*
 * Receives instant messages from the XMPP connection, stores them through the RcsContract content
 * provider and raises status-bar notifications, and also carries out the app's group and
 * conversation operations. allPacketListener sorts each incoming chat or groupchat packet.
 * Service-account pushes are handled inline and routed by a marker in the body; ordinary messages
 * go to WorkHandler, whose HandlerThread runs database writes, offline-history batches, downloads,
 * group operations and delayed notifications one at a time. Most public methods validate their
 * arguments and post a WorkHandler message tagged with one of the what constants. Shared state
 * includes the singleton sService, the current connection conn, the open conversation in
 * mCurrentRecipient (guarded by mLock) and the mucMap room cache. Callers get the instance with
 * getService, call initMessageListener once a connection exists, then sendOnlinePacket or
 * initConferenceData, and tear it down with releaseListener and release.
 */
package com.evrerel.ercs.message;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.approval.ApprovalManager;
import com.evrerel.ercs.approval.ApprovalMessage;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.manager.FailMessageManager;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.notification.NotificationMessage;
import com.evrerel.ercs.notification.NotificationMsgManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.smack.packet.MessageDelivery;
import com.evrerel.ercs.smack.packet.MessageDeliveryReceipt;
import com.evrerel.ercs.smack.packet.OffinePushPull;
import com.evrerel.ercs.smckx.extension.LetterExtension;
import com.evrerel.ercs.smckx.extension.SmsExtension;
import com.evrerel.ercs.teleconference.TeleConferenceManager;
import com.evrerel.ercs.teleconference.bean.ConferencePushMessage;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import com.evrerel.ercs.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import com.evrerel.ercs.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import com.evrerel.ercs.smack.MultiUserChat;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.mail.config.MailSetting;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.util.ArrayList;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.manager.HistoryMessageManager;
import com.evrerel.ercs.smack.packet.GroupChatSetName;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import com.cmcc.eas.OfficeApprovalUtils;
import com.evrerel.ercs.publicaccounts.PublicAccountsUtils;
import com.cmcc.eas.ThirdMessageUtil;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.taskflow.util.MailToTaskUtil;
import com.evrerel.ercs.taskflow.util.TaskNotification;
import com.evrerel.ercs.teleconference.bean.ParticipantInfo;
import org.json.JSONArray;
import android.app.Activity;
import com.evrerel.ercs.message.ui.ConversationListActivity;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;
import com.evrerel.ercs.util.CommonUtil;
import android.app.Notification;
import android.content.ContentUris;
import android.os.Vibrator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.jivesoftware.smack.Chat;
import com.evrerel.smackx.packet.MemberUpdatedMessageExtention;
import java.io.File;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import android.os.Handler;
import android.os.Looper;
import com.evrerel.ercs.util.http.NetworkUtil;
import org.json.JSONException;
import android.os.AsyncTask;
import android.widget.ImageView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 消息服务类
 */
public class MessageService implements ConnectionListener {

    /**
     * Callback for user-requested file and image downloads. It extends Serializable so an instance
     * can be stored in a Bundle with putSerializable; doFileDownload instead carries it in
     * Message.obj.
     */
    public interface FileTransferListener extends Serializable {

        /**
         * Called once from onPostExecute of the download tasks with the task's result. Those tasks
         * pass the download URL as the second argument on success and on failure alike.
         */
        public void onFileTransferCompleted(boolean isSuccess, String pathOrError);
		/**
		 * process is the percentage readNum / total * 100, so 512 of 2048 bytes gives 25. total is
		 * the HTTP content length, which HttpURLConnection reports as -1 when the server sends no
		 * length.
		 */
		void onFileTransferProgress(int process, int readNum, int total);
    }

    private MyLogger logger = MyLogger.getLogger("MessageService");

    /**
     * Created lazily by getService. releaseListener sets it back to null, so the next getService
     * call builds a fresh instance with its own handler thread and senders.
     */
    private static MessageService sService;

    /**
     * Bound to the background HandlerThread started in the constructor, so every posted work item
     * and delayed notification runs one after another on that thread.
     */
    private WorkHandler mWorkHandler;

    /**
     * Values of android.os.Message.what that WorkHandler.handleMessage understands. Each public
     * entry point that needs background work posts one of them, and its arguments travel in arg1,
     * arg2, obj or the data Bundle.
     */
    private static final int FILE_DOWNLOAD = 209;
    private static final int IMAGE_DOWNLOAD = 208;
    private static final String INVITER = "inviter";
    private static final String JID = "jid";
    private static final int MSG_ADD_MULTI_USERS_DONE = 113;
    private static final int MSG_ENABLE_DELIVER = 140;
    private static final int MSG_GET_CONFERENCE_DATA = 108;
    private static final int MSG_IM_NOTIFY_CHAT = 203;
    private static final int MSG_IM_NOTIFY_GROUPCHAT = 204;
    private static final int MSG_IM_RECV_CHAT_MSG = 200;
    private static final int MSG_IM_RECV_FILE_MSG_DONE = 205;
    private static final int MSG_IM_RECV_GROUPCHAT_MSG = 201;
    private static final int MSG_IM_RECV_USER_QUITGROUP = 206;
    private static final int MSG_RENAME_SUBJECT = 112;
    private static final int MSG_SEND_ONLINE_PACKET = 109;
    private static final int MSG_USER_CREATE_MULTIUSERCHAT = 130;
    private static final int MSG_USER_DELETE_ALL_MSG_IN_CONV = 104;
    private static final int MSG_USER_DELETE_CONVERSATION = 100;
    private static final int MSG_USER_DELETE_MSG = 102;
    private static final int MSG_USER_KICK_GROUP = 111;
    private static final int MSG_USER_MARK_ALL_SENDING_TO_FAILED = 107;
    private static final int MSG_USER_MARK_CONVERSATION_READED = 101;
    private static final int MSG_USER_MARK_CONVERSATION_TOP = 103;
    private static final int MSG_USER_QUIT_GROUP = 110;
    private static final String NOTIFY_ADDRESS = "address";
    private static final String NOTIFY_CONTENT_TYPE = "content_type";
    private static final String NOTIFY_CONTRIBUTIONID = "contributionId";
    private static final String NOTIFY_CONVERSATION_NUM = "conversationNum";
    private static final String NOTIFY_MESSAGE = "message";
    private static final String NOTIFY_PUSHMESSAGE = "pushmessage";
    /**
     * Delay in milliseconds before a queued notification is shown. Every sender removes pending
     * TOKEN_NOTIFY messages before posting, so messages arriving less than 500 ms apart produce
     * one notification, built from the last of them.
     */
    private static final int NOTIFY_TIME_DELAY = 500;
    private static final String NOTIFY_UNREAD = "unread";
    /**
     * what code for notification requests. In handleMessage, arg1 selects the kind: 0 single chat,
     * 1 group chat, 9 team messages, 10 task flow, 12 letter messages, where arg2 1 marks a group
     * letter.
     */
    private static final int TOKEN_NOTIFY = 207;
    private static final int TOKEN_NOTIFY_TASK_FLOW = 222;

    /**
     * When true, handleMessage drops chat (arg1 0) and group (arg1 1) notifications, and
     * doGroupTeamMsg queues none. Task and letter notifications are still shown.
     */
    public static boolean isStopMsgNotify = false;
    /**
     * Static maps shared with other classes. Being static, they outlive a released instance; of
     * these, releaseListener clears only mPortraitCountMap and mMembersMap.
     */
    public static HashMap<String, FileTransferListener> mFileTransferListenerMap = new HashMap<String, FileTransferListener>();
    public static HashMap<Integer, FileTransferListener> mFileMap = new HashMap<Integer, FileTransferListener>();
    public static HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
    public static HashMap<Integer, Boolean> mFetchMap = new HashMap<Integer, Boolean>();
    public static HashMap<String, Boolean> mActiveMap = new HashMap<String, Boolean>();
    public static HashMap<String, Boolean> mDeleteMap = new HashMap<String, Boolean>();
    public static HashMap<Integer, String> mFetchPercentMap = new HashMap<Integer, String>();
    /**
     * Member arrays per conversation id. checkMembers fills them from the local group row, and
     * onUpdateMemberInGroup fills them from the server.
     */
    public static HashMap<Integer, String[]> mMembersMap = new HashMap<Integer, String[]>();
    public static HashMap<String, Integer> mPortraitCountMap = new HashMap<String, Integer>();
    /**
     * Running user downloads, keyed by the id given to doFileDownload. The FILE_DOWNLOAD handler
     * adds an entry and onPostExecute removes it, so other code can find a running task and clear
     * its isRunning flag to stop it.
     */
    public static HashMap<Integer, MyFileDownLoadAsyncTask> mTaskDownMap = new HashMap<Integer, MyFileDownLoadAsyncTask>();

    /**
     * Chat address or group room id of the conversation the user has open, or null. Incoming
     * messages from it are stored as read (_read 0 rather than 1) and raise no notification.
     * Written under mLock.
     */
    private String mCurrentRecipient;

    /**
     * Id of the task conversation currently shown, 0 when none. When a push carries this id,
     * doTaskFlowMessage updates that task in place instead of posting a notification.
     */
    private long mCurrentTaskId;

    /**
     * Zero-length array used only as a lock for mCurrentRecipient and mCurrentTaskId, kept apart
     * from the instance monitor that the synchronized renameGroup uses.
     */
    private final byte[] mLock = new byte[0];

    /**
     * Sender for outgoing text and letters. Started in the constructor and stopped in release.
     */
    private MessageSender mSender;

    /**
     * Sender for outgoing files, with the same start and stop lifecycle as mSender.
     */
    private FileSender fSender;

    private Context mContext = RCSApp.getInstance();
    // Map: room id + connection hashcode --> muc
    private HashMap<String, MultiUserChat> mucMap = new HashMap<String,MultiUserChat>() ;

    /**
     * Connection the listener is registered on. initMessageListener and doSendOnlinePacket refresh
     * it from XmppConnectionManager, and doInitConferenceData does so when it is null.
     */
    private XMPPConnection conn = null;

    /**
     * Own account without app key, plus "@" and the XMPP service domain, built in doInitListener.
     * The group handlers use it to recognise events caused by the current user.
     */
    private String myJid;

    /**
     * Entry point for incoming packets. Smack calls it for each packet that passes the filter set
     * in doInitListener. Service-account pushes are processed right here; ordinary chats are
     * either fetched as history batches or handed to mWorkHandler.
     */
    PacketListener allPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet == null) {
                return;
            }
            Log.w("ListenerService,allPacketListener", packet.toXML().toString());
            if (packet instanceof org.jivesoftware.smack.packet.Message) {
                // Message.of converts Smack's packet into the app's Message type. A null result
                // means the packet cannot be represented, and it is ignored.
                Message message = Message.of(packet);
                if (message == null) {
                    return;
                }
                // The app key is stripped from the sender first, so the pubacct test and the later
                // splits on @ and / see the plain account.
                message.setFrom(StringUtils.removeAppKey(message.getFrom()));
                // Senders whose address contains pubacct deliver pushes. The delivery receipt goes
                // out before any parsing, so the server gets an acknowledgement even when a
                // handler below throws or ignores the body.
                if (message.getFrom() != null && message.getFrom().contains("pubacct")) {
                    // 公众号消息
                    responseDeliverReceipt(message);
                    String body = message.getBody();
                    // Markers are found with contains on the raw body, in this order. A body
                    // holding several markers is handled by the first matching branch among task,
                    // conference and the branches that follow.
                    if (body.contains("TASKGROUP_NOTIFY_PUSH")) {
                        doTaskFlowMessage(message);
                    } else if (body.contains("EAS_CONFPARTNERSSTATUS_DOWN")) {
                        // doConfMessage returns a message whose participant list is never null; it
                        // can be empty when the JSON could not be read.
                        ConferencePushMessage confMessage = doConfMessage(body);
                        TeleConferenceManager.getInstance().sendNotification(confMessage);
                    } else {
                        // Notification and approval pushes are parsed by their own managers. The
                        // conversation summary is written only when the insert of the message
                        // itself reports success.
                        if (body.contains("EMS_BIZ_NOTIFY_PUSH")) {
                            MyLogger.getLogger("notification").d("receive a notification");
                            NotificationMsgManager notificationManager = NotificationMsgManager.getInstance(mContext);
                            new NotificationMessage();
                            NotificationMessage notificationMessage = notificationManager.doNotificationMsg(message.getBody());
                            boolean isInsert = notificationManager.insertNotificationMsg(notificationMessage);
                            if (isInsert) {
                                notificationManager.insertOrUpdateConversationMsg(notificationMessage);
                            }
                        } else if (body.contains("EEC_DEVTEAM_NOTIFY_PUSH")) {
                            // Team messages go into one shared conversation through
                            // doGroupTeamMsg, which also queues their notification.
                            doGroupTeamMsg(message);
                        } else if (body.contains("EAS_APPROVE_PUSH")) {
                            MyLogger.getLogger("approval").d("receive a approval");
                            ApprovalManager approvalManager = ApprovalManager.getInstance(mContext);
                            new ApprovalMessage();
                            ApprovalMessage approvalMessage = approvalManager.doApprovalMsg(message.getBody());
                            boolean isInsert = approvalManager.insertApprovalMessage(approvalMessage);
                            if (isInsert) {
                                approvalManager.insertOrUpdateConversationMsg(approvalMessage);
                            }
                        } else if (isPublicAccountMessage(message)) {
                            // 公众号推送
                            PublicAccountsUtils.getInstance(mContext).insertPMessage("application/xml", message.getFrom(), body);
                        }
                        // Any body in this branch whose pa_uuid names an office account also goes
                        // to doOfficeMessage. That includes bodies already handled by the
                        // notification, team or approval branches above.
                        if (!isPublicAccountMessage(message)) {
                            doOfficeMessage(message);
                        }
                    }
                } else {
                    // Obtained before the type checks but sent only for single live messages. The
                    // history and SMS paths leave it unsent.
                    android.os.Message msg = mWorkHandler.obtainMessage();
                    msg.obj = message;
                    // The offline push-pull count is how many messages the server holds for this
                    // conversation, including this one. A count above 1 switches to a history
                    // fetch: a count of 5 requests the 4 earlier messages and inserts all 5 as one
                    // batch.
                    OffinePushPull offinePushPull = (OffinePushPull) message.getExtension("x",
                            "cmcc:offline:pushpull:count");
                    // -1 means the extension is absent, which acts like a count of 1: the message
                    // is processed on its own.
                    int count = -1;
                    if (offinePushPull != null) {
                        count = offinePushPull.getCount();
                    }
                    // A message carrying the SMS extension is only a status receipt for an earlier
                    // text. It updates that record by its id and creates no chat row.
                    PacketExtension smsExtension = message.getExtension(SmsExtension.ELEMENT_NAME,
                            SmsExtension.NAMESPACE);
                    // Casting null yields null, so this cast before the null check does not throw
                    // for messages without the extension.
                    DefaultPacketExtension smsPacketExtension = (DefaultPacketExtension) smsExtension;
                    if (smsExtension != null) {
                        // 短信状态回执
                        String id = smsPacketExtension.getValue(LetterExtension.ID);
                        FeatherLetterManager.getInstance(RCSApp.getInstance()).updateSmsStatus(id);
                    } else {
                        switch (message.getType()) {
                            // error-type messages fall through to the chat handling.
                            case error:
                            case chat:
                                if (count > 1) {
                                    // History path. The receipt is sent here because the chat
                                    // batch insert sends none; the live message itself is added to
                                    // the fetched batch.
                                    getChatHistoryMessage(message, count, false);
                                    responseDeliverReceipt(message);
                                    break;
                                }
                                // Single chat messages go to onChatRecvMsg on the work thread,
                                // which keeps database and notification work off the listener's
                                // thread.
                                msg.what = MSG_IM_RECV_CHAT_MSG;
                                msg.sendToTarget();
                                break;
                            case groupchat:
                                if (count > 1) {
                                    // Same history handling for groups, with the room id taken
                                    // from the sender address.
                                    getGroupChatHistoryMessage(message, count, false);
                                    responseDeliverReceipt(message);
                                    break;
                                }
                                // Single group messages go to onMucRecvMsg on the work thread.
                                msg.what = MSG_IM_RECV_GROUPCHAT_MSG;
                                msg.sendToTarget();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (packet instanceof Presence) {
                Presence presence = (Presence) packet;
                String from = presence.getFrom();
                presence.getTo();
                // A subscribe request is accepted and answered with our own subscribe, so presence
                // flows both ways. No other presence type is acted on.
                if (presence.getType().equals(Presence.Type.subscribe)) {
                    sendSubscribe(Presence.Type.subscribed, from);
                    sendSubscribe(Presence.Type.subscribe, from);
                } else if (!presence.getType().equals(Presence.Type.subscribed)
                        && !presence.getType().equals(Presence.Type.unsubscribe)
                        && !presence.getType().equals(Presence.Type.unsubscribed)
                        && !presence.getType().equals(Presence.Type.unavailable)
                        && presence.getType().equals(Presence.Type.available)) {
                }
            }
        }
    };

    /**
     * Private, so getService is the only way to get an instance. It starts a background-priority
     * HandlerThread for WorkHandler and both senders, so every instance owns running threads until
     * release is called.
     */
    private MessageService() {
        mContext = RCSApp.getInstance();
        final HandlerThread thread = new HandlerThread("MessageService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mWorkHandler = new WorkHandler(thread.getLooper());
        mSender = new MessageSender(mContext, sService);
        fSender = new FileSender(mContext);
        mSender.start();
        fSender.start();
        logger.e("+++++++++++++重新new了messageservice");
    }

    /**
     * Broadcasts action Login_state with extra login_state. The connection callbacks send 2 after
     * authentication and 0 when the connection closes, except when a conflict closes it.
     */
    public void sendLoginStateBroadcast(int argLoginState) {
        Intent intent = new Intent();
        intent.setAction("Login_state");
        intent.putExtra("login_state", argLoginState);
        RCSApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized MessageService getService() {
        if (sService == null) {
            sService = new MessageService();
        }
        return sService;
    }

    /**
     * Must run after XmppConnectionManager holds a connection; without one, the receipt request
     * only logs and no listener is added. The receipt request is queued, while the listener is
     * registered at once on the caller's thread.
     */
    public  void initMessageListener() {
        conn = XmppConnectionManager.getInstance().getConnection();

        enableDeliverReceiptPacket();

        doInitListener();
    }

    /**
     * Queues a pass that turns rows still marked as sending into failed ones.
     */
    public void init() {
        markAllSendingMessageFailed();
    }

    /**
     * Posting to the handler keeps the network write off the caller's thread.
     */
    private void enableDeliverReceiptPacket() {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = MSG_ENABLE_DELIVER;
        msg.sendToTarget();
    }

    /**
     * Sends the custom MessageDelivery packet on the work thread. A missing connection or a
     * NotConnectedException is only logged; reconnectionSuccessful queues this again after a
     * reconnect.
     */
    private void doEnableDeliverReceiptPacket() {
        try {
            if (conn == null) {
                MyLogger.getLogger().e("messagesevice中doEnableDeliverReceiptPacket方法conn为null");
            } else {
                conn.sendPacket(new MessageDelivery());
            }
        } catch (SmackException.NotConnectedException e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * Acknowledges a packet by sending a message to the service domain with a receipt extension
     * that carries the packet id. Packets without an id get no receipt, and a failed send is only
     * logged.
     */
    private void responseDeliverReceipt(Packet packet) {
        if (packet.getPacketID() != null) {
            logger.d("responseDeliverReceipt：" + packet.getPacketID());
            Message ack = new Message(XMPPLoginConfig.getInstance().getXmppServiceName());
            ack.addExtension(new MessageDeliveryReceipt(packet.getPacketID()));
            try {
                conn.sendPacket(ack);
            } catch (SmackException.NotConnectedException e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    /**
     * If the socket still reports connected after an error, disconnect runs on a separate thread
     * so the connection callback returns without waiting for it.
     */
    private void doConnectionClosedOnError() {
        logger.i("doConnectionClosedOnError, conn.isConnected():" + conn.isConnected());
        if (conn.isConnected()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        logger.i("release 断开连接");
                        conn.disconnect();

                    } catch (Exception e) {
                        if(e!=null){
                            MyLogger.getLogger("all").e("",e);
                        }
                    }
                }

            }

                    .start();
        }
    }

    /**
     * Returns the cached MultiUserChat for a room or creates one. The key is the room id without
     * app key followed by conn.hashCode(), so room abc on a connection whose hash is 123 uses key
     * abc123. Because the hash is part of the key, a new connection object gets fresh room
     * objects, while older ones stay in the map until releaseListener clears it. Returns null when
     * no connection is set.
     */
    public MultiUserChat getMuc(String room) {
        if (conn == null) {
            return null;
        }

        //测试conn!=null，但是却重连过，此时的conn已经废弃
        XMPPConnection latestConn = XmppConnectionManager.getInstance().getConnection();
        if (latestConn != conn) {
            logger.e("getMuc，latestConn != conn, hashcode:" + latestConn + "," + conn.hashCode());
        }

        String groupId = StringUtils.removeAppKey(room);
        MultiUserChat muc = mucMap.get(groupId + conn.hashCode());
        if (muc == null) {
            logger.e("new muc对象，connection hashcode：" + conn.hashCode());
            // Conference domain from the login config, falling back to the saved preference and
            // then to a built-in default when both are empty.
            String groupServer = XMPPLoginConfig.getInstance().getXmppConferenceServiceName();
            if (TextUtils.isEmpty(groupServer)) {
                groupServer = RCSSharedPreferences.getString("xmpp_ConferenceServiceName",
                        "conference.xmpp.example");
            }
            // The room JID uses the id with the app key added, while the cache key uses it
            // without.
            muc = new MultiUserChat(conn,
                    StringUtils.getStringWithAppKey(room)
                            + "@" + groupServer);
            mucMap.put(groupId + conn.hashCode(), muc);
        }
        return muc;
    }

    /**
     * Clears the caches, drops the singleton, detaches the packet listener and disconnects in the
     * background. It does not stop the handler thread or the senders; release does that.
     */
    public void releaseListener() {
        mPortraitCountMap.clear();
        mMembersMap.clear();
        mucMap.clear();
        sService = null;
        logger.i("release 移除所有监听");
        if (conn == null) {
            logger.i("conn == null ,return;");
            return;
        }
        conn.removePacketListener(allPacketListener);
        logger.i("release, conn.isConnected():" + conn.isConnected());
        if (conn.isConnected()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        logger.i("release 断开连接");
                        conn.disconnect();
                    } catch (Exception e) {
                        if(e!=null){
                            MyLogger.getLogger("all").e("",e);
                        }
                    }
                }

            }

                    .start();
        }

    }

    /**
     * Registers allPacketListener for messages of type chat or groupchat, registers this object as
     * connection listener, and derives myJid from the profile account. Without a connection
     * nothing is registered and myJid stays unset.
     */
    private void doInitListener() {

        if (conn != null) {
            myJid = StringUtils.removeAppKey(ProfileDO.getInstance().imacct) + "@" + XMPPLoginConfig.getInstance().getXmppServiceName();
            PacketFilter chatMessageFilter = new OrFilter(
                    new MessageTypeFilter(Message.Type.groupchat),
                    new MessageTypeFilter(Message.Type.chat));

            logger.i("initListener 添加监听");
            conn.addPacketListener(allPacketListener, chatMessageFilter);
            conn.addConnectionListener(this);
        }
    }

    /**
     * Queues doSendOnlinePacket, so the presence send and the stored retries run on the work
     * thread.
     */
    public void sendOnlinePacket() {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = MSG_SEND_ONLINE_PACKET;
        msg.sendToTarget();
    }


    /**
     * Announces availability, then retries offline history fetches that failed earlier. The
     * retries pass requestfrom_offline true, so a successful or complete fetch removes the entry
     * from FailMessageManager, while an error keeps it for the next call.
     */
    private void doSendOnlinePacket() {
        try {
            //获取xmpp连接
            conn = XmppConnectionManager.getInstance().getConnection();
            Presence presence = new Presence(Presence.Type.available);
            // XMPP presence priority ranges from -128 to 127. When routing to the bare account,
            // the server prefers the resource with the higher priority.
            presence.setPriority(8);
            if (conn == null) {
                MyLogger.getLogger().e("doSendOnlinePacket方法中conn为null");
                // Returning here also skips the retries below. A NotConnectedException, by
                // contrast, is logged and the retries still run.
                return;
            }
            conn.sendPacket(presence);
        } catch (SmackException.NotConnectedException e) {
            MyLogger.getLogger("all").e("", e);
        }

        //向所有chat失败的message发送push-pull
        List<Message> mChatFailedList = FailMessageManager.getInstance().getChatMessages();
        for (Message message : mChatFailedList) {
            OffinePushPull offinePushPull = (OffinePushPull) message.getExtension("x", "cmcc:offline:pushpull:count");
            if (offinePushPull != null) {
                int count = offinePushPull.getCount();
                getChatHistoryMessage(message, count, true);
            }
        }

        List<Message> mGroupChatFailedList = FailMessageManager.getInstance().getGroupChatMessages();
        for (Message message : mGroupChatFailedList) {
            OffinePushPull offinePushPull = (OffinePushPull) message.getExtension("x", "cmcc:offline:pushpull:count");
            if (offinePushPull != null) {
                int count = offinePushPull.getCount();
                getGroupChatHistoryMessage(message, count, true);
            }
        }

    }

    /**
     * Both messages go to the same handler, so the presence send and its retries finish before the
     * room list is fetched.
     */
    public void initConferenceData() {
        sendOnlinePacket();
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = MSG_GET_CONFERENCE_DATA;
        msg.sendToTarget();
    }

    /**
     * Brings the local group rows in line with the rooms the server reports. First every group row
     * gets _quit 1, then each room the server lists is passed to MsgUtil.saveGroupsAndUpdate. Any
     * exception ends the pass and is only logged.
     */
    @SuppressWarnings("unchecked")
    private void doInitConferenceData() {
        try {

            if (conn == null)
            {
                conn = XmppConnectionManager.getInstance().getConnection();
                logger.d("conn 为空");
            }
            //初始化时直接同步自己的组
            Collection<HostedRoom> hostedRooms =
                    MultiUserChat.getHostedRooms(conn, XMPPLoginConfig.getInstance().getXmppConferenceServiceName());

            //先把所有群的退群标志位置为1
            if (hostedRooms != null) {
                // The update has no selection, so it sets _quit on every row of the group table.
                ContentValues values=new ContentValues();
                values.put("_quit", 1);
                RCSApp.getInstance().getApplicationContext().getContentResolver().update(RcsContract.Group.CONTENT_URI, values, null, null);


                logger.e("群聊总个数：" + hostedRooms.size());
                logger.i("connId:" + conn.getConnectionID());
            }
            // 每个HostedRoom都是一个群组
            for (HostedRoom room : hostedRooms) {
                String addressUser = room.getJid();
                String addressWithoutSum = StringUtils.getIdFromAddress(addressUser, true);

                MsgUtil.saveGroupsAndUpdate(addressWithoutSum, room.getName(), null);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * Sends a presence of the given type to one address; used to accept and return subscription
     * requests.
     */
    protected void sendSubscribe(Presence.Type type, String to) {
            Presence ownPresence = new Presence(type);
            ownPresence.setTo(to);
            try {
                conn.sendPacket(ownPresence);
            } catch (SmackException.NotConnectedException e) {
                MyLogger.getLogger("all").e("", e);
            }
    }

    /**
     * Stores a team push in the one team conversation. It finds or creates the conversation of
     * _type 9, reads msg_content and create_time from the XML body, parses msg_content as JSON and
     * writes one message row shaped by notify_type: 1 text summary, 2 image, 3 titled item with
     * image. A parse or JSON failure before the insert leaves no row and no notification.
     */
    public void doGroupTeamMsg(Message message) {
        int conv_id = 0;
        // Only the first conversation of _type 9 is used; all team messages share it.
        Cursor convCursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Conversation.CONTENT_URI, new String[]{"_id"}, "_type= ?", new String[]{"9"}, null);
        if (convCursor != null) {
            if (convCursor.moveToNext()) {
                conv_id = convCursor.getInt(0);
            } else {
                // Creates the conversation with placeholder summary fields: no recipient (-1),
                // empty content, and -1 for status and direction.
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
                // Takes the new row id from the second path segment of the returned Uri, so a path
                // of the form /table/42 gives 42.
                String rowId = uri.getPathSegments().get(1);
                conv_id = Integer.valueOf(rowId);
            }
            convCursor.close();
        }

        XmlPullParser parser;
        try {
            String content = null;
            ContentValues values = new ContentValues();
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new ByteArrayInputStream(message.getBody().toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            // Only msg_content and create_time are read; every other element is skipped. Each of
            // the three notify_type cases below overwrites _time with the current time, so
            // create_time survives only for other notify_type values.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if ("msg_content".equals(nodeName)) {
                            content = parser.nextText();
                        } else if ("create_time".equals(nodeName)) {
                            String time = parser.nextText();
                            values.put("_time", time);
                        }
                        break;
                }
                eventType = parser.next();
            }

            if (!TextUtils.isEmpty(content)) {
                boolean asRead = false;
                synchronized (mLock) {
                    // Team messages use the fixed address 1, so they count as read when that
                    // address is the open conversation.
                    if (mCurrentRecipient != null) {
                        asRead = mCurrentRecipient.equals("1");
                    }
                }
                JSONObject msgObj = new JSONObject(content);
               // The sender details in the JSON are saved as a contact before the message row is
               // built.
               doInsertSecretar(msgObj);
               // A missing or non-numeric notify_type throws here, and the outer catch drops the
               // push.
               switch (Integer.parseInt(msgObj.getString("notify_type"))) {
                    case 1:
                        if (msgObj.getString("notify_summary") != null) {
                            values.put("_content", msgObj.getString("notify_summary"));
                        }
                        values.put("_packet_id", -1);
                        values.put("_content_type", 0);
                        values.put("_conversation_id", conv_id);
                        values.put("_read", asRead ? 0 : 1);
                        values.put("_send_recv", 1);
                        values.put("_address", "1");
                        values.put("_time", MsgUtil.getCurrentTime());
                        values.put("_status", 5);
                        break;
                    case 2:
                        // Derives the middle-size thumbnail URL from the original image URL, and
                        // the aspect ratio from imgs_measure. For example .../original/real/a.jpg
                        // becomes .../middle/a.jpg and then .../middle/a_middle.jpg. imgs_measure
                        // loses its last character and splits on underscores, and element 2 over
                        // element 1 gives the scale: x_200_300; gives 300 / 200 = 1.5. If anything
                        // throws, thumb_url and scaleValue (default 1.7) keep whatever values they
                        // held at that point.
                        float scaleValue = 1.7f;
                        String thumb_url = msgObj.getString("notify_imgs");
                        try {
                            thumb_url = msgObj.getString("notify_imgs").replace("original/real", "middle");
                            String newUrl = thumb_url.substring(0, thumb_url.lastIndexOf("."));
                            newUrl += "_middle";
                            newUrl += thumb_url.substring(thumb_url.lastIndexOf("."), thumb_url.length());
                            thumb_url = newUrl;
                            if (msgObj.getString("imgs_measure") != null) {
                                String imgs_measure = msgObj.getString("imgs_measure");
                                if (!imgs_measure.equals("")) {
                                    String[] arrays = imgs_measure.substring(0, imgs_measure.length() - 1).split("_");
                                    scaleValue = Float.parseFloat(arrays[2]) / Float.parseFloat(arrays[1]);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        values.put("_content", "");
                        // Unlike the text and titled variants, the image row keeps the real packet
                        // id, and it stores the original image URL in _trsfId.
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
                    // Titled item: the summary is the content, the image URL goes to _trsfId and
                    // the title to _backup1. The two imgs_measure dimensions go to _backup3 and
                    // _backup2 and their ratio to _scale, computed as in the image case.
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
                        if (!TextUtils.isEmpty(msgObj.getString("imgs_measure"))) {
                            String imgs_measure = msgObj.getString("imgs_measure");
                            String[] arrays = imgs_measure.substring(0, imgs_measure.length() - 1).split("_");
                            values.put("_scale", Float.parseFloat(arrays[2]) / Float.parseFloat(arrays[1]));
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
                // The row is written before the notification decision, so it is stored even when
                // notifications are off.
                mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                // Notifies when the global receive flag is on, or when the conversation is not
                // currently open, unless isStopMsgNotify is set.
                if (RCSApp.NOTIFY_RECEIVE || !asRead) {
                    if (!isStopMsgNotify) {
                        {
                            // Removing pending notification requests first collapses a burst into
                            // one. arg1 9 reaches showTeamNotification through the last branch in
                            // handleMessage.
                            mWorkHandler.removeMessages(TOKEN_NOTIFY);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("address", "1");

                            msg.what = TOKEN_NOTIFY;
                            msg.arg1 = 9;

                            // Only notify_type 1 has text to show; other types send content_type
                            // 1, which showTeamNotification renders as the picture label.
                            if (Integer.parseInt(msgObj.getString("notify_type")) == 1) {
                                bundle.putString("message", msgObj.getString("notify_summary"));
                                bundle.putInt("content_type", 0);
                            } else {
                                bundle.putString("message", "");
                                bundle.putInt("content_type", 1);
                            }
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * Shows the team, announcement or approval notification; nothing is shown when MsgUtil reports
     * no conversations. Addresses 1, 2 and 3 map to fixed sender labels, and any other address to
     * an empty label. The title counts unread messages for one conversation or summarises several.
     * It shares notification id 103 with the chat notifications, so each call replaces the
     * previous one.
     */
    public void showTeamNotification(String mAddress, String message, int type) throws OutOfMemoryError {
        int conversationNum = MsgUtil.getConversationNum();
        if (conversationNum != 0) {
            int unread = MsgUtil.getConversationUnreadNum();
            switch (type) {
                case 1:
                    // Type 1 shows a generic picture label instead of the body; other bodies are
                    // cut to 100 characters.
                    message = mContext.getString(R.string.message_content_type_picture);
                    break;
                default:
                    if (message.length() > 100) {
                        message = message.substring(0, 100);
                    }
            }
            String addr = "";
            if (mAddress.equals("1")) {
                addr = "一起小秘书";
            } else if (mAddress.equals("2")) {
                addr = "公告";
            }else if (mAddress.equals("3")) {
                addr = "审批";
            }
            String title;
            String text;
            // With exactly one conversation the notification shows sender label and text; with
            // more it shows the conversation and unread counts.
            if (conversationNum == 1) {
                title = String.format(mContext.getString(R.string.notification_title_im_unread), unread);
                text = addr + ":" + message;
            } else {
                title = mContext.getString(R.string.app_name);
                text = String.format(mContext.getString(R.string.notification_title_im_notify_several_unread), conversationNum, unread);
            }

            // Android vibration pattern: wait 0 ms, vibrate 150 ms, pause 100 ms, vibrate 150 ms.
            long mVibratePattern[]={0, 150, 100, 150};

            // Lights are the initial default. NotificationCompat.setDefaults replaces the whole
            // flag set, so whenever setDefaults(getDefaultFlag()) runs below, the result is sound
            // or nothing, without lights.
            NotificationCompat.Builder b = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.public_icon_tabbar_msg_pre)
                    .setContentTitle(title)
                    .setContentText(EmojiManager.addSmileyTipSpans(text))
                    .setTicker(RCSApp.NOTIFY_SHOW_DETAIL ? (addr + ":" + EmojiManager.addSmileyTipSpans(message)) : mContext.getString(R.string.a_new_msg_notify))
                    .setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_samll))
                    .setContentInfo(String.valueOf(unread)).setDefaults(android.app.Notification.DEFAULT_LIGHTS);
            // With do-not-disturb on, vibration and sound are applied only outside the quiet
            // period that checkDisturbing reports. With it off they follow the vibrate and ring
            // settings directly.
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

            // One conversation: the tap opens it directly through contact_address and
            // notification_type 3. Several: notification_type 2 is sent without an address.
            if (conversationNum == 1) {
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction("android.intent.action.MAIN");
                resultIntent.addCategory("android.intent.category.LAUNCHER");
                resultIntent.putExtra("contact_address", mAddress);
                resultIntent.putExtra("title", addr);
                resultIntent.putExtra("notification_type", 3);
                stackBuilder.addNextIntent(resultIntent);
            } else {
                Intent resultIntent = new Intent(mContext, MainTabActivity.class);
                resultIntent.setAction("android.intent.action.MAIN");
                resultIntent.addCategory("android.intent.category.LAUNCHER");
                resultIntent.putExtra("notification_type", 2);
                stackBuilder.addNextIntent(resultIntent);
            }
            // Request code 103 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and replaces
            // the extras of any earlier one.
            PendingIntent contactIntent = stackBuilder.getPendingIntent(103, PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(contactIntent);

            mNotificationManager.cancel(103);
            mNotificationManager.notify(103, b.build());
        }
    }


    /**
     * Builds one row per message, then bulk-inserts them all at once. Messages whose conversation
     * id is -1 are skipped, and so are voice or text messages that FeatherLetterManager rejects.
     */
    private void doInsertMultiMessage(List<Message> msgList) {
        logger.e("开始批量插入单聊消息，doInsertMultiMessage");
        ArrayList<ContentValues> insertMessageOpts = new ArrayList<ContentValues>();
        for (Message message : msgList) {
            logger.e("单聊消息id：" + message.getPacketID());
            int id;
            // The conversation address is the sender's local part, so u1@host/res gives u1.
            String from = message.getFrom().split("@")[0];
            logger.e(new StringBuilder().append("ListenerService <onChatRecvMsg>").append
                    (from).append(", ").append(message.getBody()).toString());

            // Type 0 means a single chat. -1 means no conversation could be found or created, and
            // the message is left out of the batch.
            id = MsgUtil.getConversationId(0, from, 0);
            if (id == -1) {
                continue;
            }
            MyLogger.getLogger().e("doInsertMultiMessage conversation id:" + id);

            ContentValues values = new ContentValues();
            // File messages carry a fileMessageExtention element whose fileType is 1 for pictures
            // and 2 for voice, as the group handler notes; any other value is handled as a generic
            // file.
            PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
            if (exFileMessage != null) {
                int content_type;
                DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
                content_type = Integer.parseInt(ex.getValue("fileType"));
                if (content_type == 1) {
                    boolean asRead = false;
                    synchronized (mLock) {
                        if (from.equals(mCurrentRecipient)) {
                            asRead = true;
                        }
                    }
                    // Scale is height over width, so 300 / 200 = 1.5, stored as a string.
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
                    // Generic files store their name and size joined by a semicolon, such as
                    // a.pdf;2048.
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
                    // Voice rows keep the duration in _scale, 5 when the extension has none, and
                    // the file name in _trsfId.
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
                    // FeatherLetterManager decides whether the row may be stored, given the
                    // conversation and code 10 for voice. Rejected messages are left out of the
                    // batch.
                    boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 10);
                    if (result) {
                        insertMessageOpts.add(values);
                        MyLogger.getLogger().e("doInsertMultiMessage add voice values" + message.getTimeStamp());
                    } else {
                        continue;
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
                // Code 11 is the text counterpart of the voice check above.
                boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 11);
                if (result) {// 验证通过
                    MyLogger.getLogger().e("doInsertMultiMessage add text values" + message.getTimeStamp());
                    insertMessageOpts.add(values);
                } else {
                    continue;
                }
            }
        }
        // The whole batch is attributed to the first message's sender, since getChatHistoryMessage
        // fetches one conversation's history. An empty list inserts nothing.
        if (msgList.size() != 0) {
            executeInsertOperations(msgList, msgList.get(0).getFrom().split("@")[0], insertMessageOpts);
        }
    }

    /**
     * 事务中执行单聊消息的插入
     */
    public void executeInsertOperations(List<Message> msgList, String from, ArrayList<ContentValues> insertMessageOpts) {
        // Bulk-inserts the prepared rows, then walks the original messages to start picture
        // thumbnail downloads and queue notifications. Insert failures are swallowed, so the
        // follow-up still runs. Each notification request cancels the pending one, so a batch
        // produces at most one notification, for the last message that passed the checks. The
        // caller's row list is emptied at the end.
        MyLogger.getLogger().e("==事务插入单聊消息开始，executeInsertOperations" + from + ",总数：" + msgList.size());
        ContentResolver contentResolver = RCSApp.getInstance().getContentResolver();
        int id = MsgUtil.getConversationId(0, from, 0);
        //开始批量插入
        try {
            int size = insertMessageOpts.size();
            logger.e("==事务执行插入单聊消息，实际总数：" + size);
            ContentValues[] insertMessageOptsArray = insertMessageOpts.toArray(new ContentValues[size]);
            // One provider call carries the whole batch instead of one insert per message.
            contentResolver.bulkInsert(RcsContract.Message.CONTENT_URI, insertMessageOptsArray);
        } catch (Exception e) {
        }
        //更新会话和通知
        for (Message message : msgList) {
            PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
            if (exFileMessage != null) {
                DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
                // Only pictures need a follow-up download here. isAfter true makes the finished
                // download update the existing row's _content rather than insert a new row.
                if ((Integer.parseInt(ex.getValue("fileType"))) == 1) {
                    onFileRcvMsg(0, ex, null, from, message.getPacketID(), true, message.getTimeStamp());
                }
            }
            //通知
            if (!(id == -1)) {
                if (RCSApp.NOTIFY_RECEIVE) {
                    if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();

                            mWorkHandler.removeMessages(TOKEN_NOTIFY);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            msg.what = TOKEN_NOTIFY;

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
                            msg.arg1 = 0;
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                        }
                    }
                }
            }
        }
        // The list belongs to the caller but is emptied here.
        insertMessageOpts.clear();
    }
	
    /**
     * Runnable for a fetched history batch: type 1 inserts single-chat messages, type 2 group
     * messages, and any other type does nothing. Chat batches run on a new Thread, group batches
     * on mWorkHandler.
     */
    private class MyMessageRunnable implements Runnable
	{
		private List<Message> msgList;
		private int type = -1;
		public MyMessageRunnable(List<Message> msgList, int type)
		{
			this.msgList = msgList;
			this.type =type;
		}

		@Override
		public void run() {
			switch(this.type){
				case 1 :
					doInsertMultiMessage(msgList);
					break;
				case 2 :
					doInsertGroupMessage(msgList);
					break;
			}
		}
	}

	/**
	 * Batch version of onMucRecvMsg for fetched group history. It applies the same filtering and
	 * system-event rewriting to each message, collects rows and inserts them through
	 * executeInsertGroupOperations. A message that fails a check is skipped on its own, but a
	 * letter-check rejection returns and abandons the whole batch. The member list is refreshed
	 * from the server at most once per batch.
	 */
	private void doInsertGroupMessage(List<Message> msgList) {
		
		// msgList.get(0) needs a non-empty list; getGroupChatHistoryMessage appends the live
		// message before posting the batch.
		logger.e("开始批量插入群消息，doInsertGroupMessage" + msgList.get(0).getFrom());
		boolean asRead;
		boolean isDownloadMembers = true;
		ArrayList<ContentValues> insertGroupMessageOpts = new ArrayList<ContentValues>();
		for (Message message : msgList)
		{
			logger.e(message.getFrom() + ",群消息id，" + message.getPacketID());
			String to = message.getFrom();
			// The sender has the form room@domain/nick; a message without a nick part is dropped.
			String[] from = to.split("/");
			//表明是聊天对象为空，不正常的消息，抛弃处理
			if(from.length == 1)
			{
				 continue;
			}
			// The room's local part is the group id, so g1@conf/nick gives g1.
			String contributionId = from[0].split("@")[0];
			// Nicknames without an underscore are normalised to the account format: +86 is
			// prefixed if absent, then _ and the profile's group code are appended. Nick 123 with
			// group code c becomes +86123_c.
			if(!from[1].contains("_")){
				if (!from[1].contains("+86"))
				{
					from[1] = "+86" + from[1];
				}
				from[1] += "_" + ProfileDO.getInstance().groupCode;
			}
			// to is the sender's user JID on the XMPP service, not a recipient.
			to = from[1] + "@" + conn.getServiceName();
			MUCUser mucUser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
			// 自己发出的群消息不再插入
			if (to.contains(myJid)
					&& (mucUser == null || mucUser.getItem() == null ||
							(mucUser != null && mucUser.getItem() != null && (mucUser.getItem().getActor() == null
									|| mucUser.getItem().getActor().equals("")
									|| StringUtils.removeAppKey(mucUser.getItem().getActor()).contains(myJid)
									|| mucUser.getItem().getAffiliation().equals("owner")
									|| mucUser.getDestroy() != null))))
			{
				// Events produced by the current user are dropped, as in onMucRecvMsg: a self-sent
				// message with no muc#user item, with a missing or empty actor, with self as
				// actor, with owner affiliation, or with a destroy element.
				continue;
			}
			MultiUserChat muc = getMuc(contributionId);
			boolean isInvitationMessage = false;
			boolean isGroupExitMessage = false;
			boolean isCreateGroupMessage = false;
			boolean isKickGroupMessage = false;
			boolean isRenameSubjectMessage = false;
			// A MemberUpdatedMessageExtention marks a group-creation notice. The group row is
			// created with its name and members, and the body is rewritten to name the creator and
			// list the members.
			PacketExtension extension = message.getExtension("x", "jabber:x:MemberUpdatedMessageExtention");
			if (extension != null)
			{
				DefaultPacketExtension defaultPacketExtension = (DefaultPacketExtension) extension;
				defaultPacketExtension.getValue("groupId");
				String groupName = defaultPacketExtension.getValue("groupName");
				String member = defaultPacketExtension.getValue("members");
				if (member == null)
				{
					continue;
				}
				String[] members = member.split(";");
				ArrayList<String> memberList = new ArrayList<String>();
				StringBuilder memberNames = new StringBuilder();
				for (String jid:members)
				{
					// Member ids get the same normalisation as nicknames before the name lookup.
					if (!jid.contains("_"))
					{
						if (!jid.contains("+86"))
						{
							jid = "+86" + jid;
						}
						jid += "_" + ProfileDO.getInstance().groupCode;
					}
					memberList.add(jid);
					// Names are joined with 、; the trailing separator is cut off below.
					memberNames.append(ByPaPlatformMsg.getNameByImacct(jid));
					memberNames.append("、");
				}
				try
				{
					// A false result or an XMPPException skips the message.
					if (!MsgUtil.saveGroupsIfNotExist(contributionId, groupName, memberList))
					{
						continue;
		        	}
				} catch (XMPPException e)
				{
					e.printStackTrace();
					continue;
		        }
				String creator = to.split("@")[0];
				// The display name is the contact's name when known, otherwise the part of the
				// account before the first underscore.
				ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(creator);
                if (contactInfo == null)
                {
                	creator = creator.contains("_") ? creator.split("_")[0] : creator;
                }else{
                	creator = contactInfo.name;
                }
				// Drops the trailing 、, so A、B、 becomes A、B.
				memberNames.setLength(memberNames.length() - 1);
				message.setBody(creator + "创建群(" + groupName + "),成员包括: " + memberNames.toString());
				isCreateGroupMessage = true;
			}
			try
	        {
	        	// Makes sure the group exists for every message, not only creation notices. A
	        	// false result skips the message, while an exception is only printed.
	        	if (!MsgUtil.saveGroupsIfNotExist(contributionId, null, null))
	        	{
	        		logger.e("onMucRecvMsg,saveGroupsIfNotExist failed");
	        		continue;
	        	}
	        } catch (XMPPException e1)
	        {
	        	e1.printStackTrace();
	        }
			// Type 1 is a group conversation; -1 skips the message.
			int conversationId = MsgUtil.getConversationId(1, contributionId, 1);
			if (conversationId == -1)
			{
				continue;
			}
			logger.e("事务批量插入values conversationId："+conversationId);
            message.getSubject();
            
            //fileType 1表示图片 fileType 2表示语音
            PacketExtension ex = message.getExtension("x", "jabber:x:fileMessageExtention");
            
            if (ex != null)
            {
                DefaultPacketExtension dpe = (DefaultPacketExtension) ex;
                // parseIntOrNull turns a missing or malformed fileType into null, and such a
                // message is skipped.
                Integer fileType = parseIntOrNull(dpe.getValue("fileType"));
                if (fileType == null)
                {
                	continue;
                }
                int content_type = fileType;
				// Picture row: thumbnail URL in _thumb_url, original in _trsfId, and height over
				// width in _scale.
				if(content_type == 1){
					synchronized (mLock)
                    {
                        asRead = contributionId.equals(mCurrentRecipient);
                    }
                    float scale = 1;
                    // Missing or non-numeric dimensions keep the scale at 1.
                    try{
                    	scale = Float.parseFloat(dpe.getValue("height")) / Float.parseFloat(dpe.getValue("width"));
                    }catch(Exception e){
                    	
                    }
                    ContentValues opt = new ContentValues();
                    opt.put("_content_type", 1);
        			opt.put("_packet_id", message.getPacketID());
                    opt.put("_content", "");
                    opt.put("_conversation_id", conversationId);
                    opt.put("_read", asRead ? 0 : 1);
                    opt.put("_send_recv", 1);
                    opt.put("_address", to.split("@")[0]);
        			opt.put("_status", 5);
                    opt.put("_time", message.getTimeStamp());
        			opt.put("_scale", scale+"");
        			opt.put("_thumb_url", dpe.getValue("middle_link"));
					opt.put("_trsfId", dpe.getValue("original_link"));
        			insertGroupMessageOpts.add(opt);
        			logger.e("事务批量插入 pic values time："+message.getTimeStamp());
				}else{
					if(content_type == 2){
	                	synchronized (mLock)
	                    {
	                        asRead = contributionId.equals(mCurrentRecipient);
	                    }
						// Voice duration defaults to 5 and is stored in _scale as a string.
						int scale = 5;
						
						Integer duration = parseIntOrNull(dpe.getValue("duration"));
						if(duration != null)
						{
							scale = duration;
						}
	                	ContentValues opt = new ContentValues();
	                	opt.put("_content_type", 2);
	        			opt.put("_packet_id", message.getPacketID());
	        			opt.put("_content", "");
	        			opt.put("_conversation_id", conversationId);
	        			opt.put("_read", asRead ? 0 : 1);
	        			opt.put("_send_recv", 1);
	        			opt.put("_address", to.split("@")[0]);
	        			opt.put("_status", 5);
	        			opt.put("_time", message.getTimeStamp());
	        			opt.put("_scale", scale+"");
	        			opt.put("_thumb_url", dpe.getValue("original_link"));
	        			opt.put("_trsfId", dpe.getValue("fileName"));
	        			// A voice row must pass FeatherLetterManager's check with code 10 before
	        			// it joins the batch.
	        			boolean insertRet = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, opt, conversationId, 10);
						if(insertRet){
							insertGroupMessageOpts.add(opt);
							logger.e("事务批量插入 voice values time："+message.getTimeStamp());
						}else{
							// Returning here skips executeInsertGroupOperations, so none of the
							// rows collected earlier in this batch are inserted and no
							// notification is sent.
							return; //占位消息必须申请到了才替换实际消息
						}
					}else{
						synchronized (mLock)
                        {
                            asRead = contributionId.equals(mCurrentRecipient);
                        }
						// Any other file type stores name;length as content and the original URL
						// in _trsfId.
						ContentValues opt = new ContentValues();
	                	opt.put("_content", dpe.getValue("fileName") + ";" + dpe.getValue("fileLength"));
	        			opt.put("_packet_id", message.getPacketID());
	        			opt.put("_content_type", content_type);
	        			opt.put("_conversation_id", conversationId);
	        			opt.put("_read", asRead ? 0 : 1);
	        			opt.put("_send_recv", 1);
	        			opt.put("_address", to.split("@")[0]);
	        			opt.put("_status", 5);
	        			opt.put("_time", message.getTimeStamp());
	        			opt.put("_trsfId", dpe.getValue("original_link"));
	        			insertGroupMessageOpts.add(opt);
	        			logger.e("事务批量插入 file values time："+message.getTimeStamp());
					}
				}

            }else{
            	synchronized (mLock)
                {
                    asRead = contributionId.equals(mCurrentRecipient);
                }
            	// A muc#user item marks a membership event rather than user text, and the body is
            	// replaced with a generated sentence.
            	if (mucUser != null && mucUser.getItem() != null)
				{
					String creator = to.split("@")[0];
					ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(creator);
	                String name = null;
	                if (contactInfo == null)
	                {
	                	creator = creator.contains("_") ? creator.split("_")[0] : creator;
	                	name= creator;
	                }else{
	                	creator = contactInfo.name;
	                	name = creator;
	                }
	                
					MUCUser.Item item = mucUser.getItem();
					// Affiliation and role none means someone left. If the item jid contains the
					// actor, the person left on their own. Otherwise it is a removal, worded as
					// the current user being removed when the sender part matches this account.
					if (item.getAffiliation().equals("none") && item.getRole().equals("none"))
					{//退群者发送的消息
						if (item.getJid().contains(item.getActor()))
						{
							logger.e("退群者：" + name);
							message.setBody(creator + "退出群聊");
							isGroupExitMessage = true;
						} else
						{
							String outMessage = creator + "退出群聊";
							if (myJid.contains(to.split("@")[0]))
							{
								outMessage = "你被移出群聊";
							}
							message.setBody(outMessage);
							isKickGroupMessage = true;
						}
						
						// The member list is fetched from the server at most once per batch, on
						// the first membership event.
						if (isDownloadMembers)
						{
							onUpdateMemberInGroup(muc, conversationId, contributionId);
							isDownloadMembers = false;
						}
						
					} else if (mucUser.getItem().getAffiliation().equals("member"))
					{//被邀请加入群聊者的群成员
						// Display name of the invited person: 你 for the current user, otherwise
						// the contact name or the account prefix.
						name = StringUtils.removeAppKey(mucUser.getItem().getJid()).split("@")[0];
						if (myJid.contains(name))
						{
							name = "你";
						}else{
							contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(name);
			                if (contactInfo == null)
			                {
			                	name = name.contains("_") ? name.split("_")[0] : name;
			                }else{
			                	name = contactInfo.name;
			                }
						}
						String body = creator + "邀请" + name + "加入群聊";
						message.setBody(body);
						// An invitation whose inviter and invitee names match is acknowledged and
						// dropped.
						if (creator.equals(name))
						{
							responseDeliverReceipt(message);
							continue;
						}
						if (isDownloadMembers)
						{
							onUpdateMemberInGroup(muc, conversationId, contributionId);
							isDownloadMembers = false;
						}
						isInvitationMessage = true;
					} else if ((mucUser.getItem().getAffiliation().equals("owner") && mucUser.getItem().getRole().equals("none"))
							|| (mucUser.getItem().getAffiliation().equals("owner") && mucUser.getItem().getRole().equals("moderator")))
					{//群主解散群的消息
						// Owner events with role none or moderator are dropped without a receipt.
						continue;
					}

				}
            	// A set-natural-name extension means a rename; renameGroup updates the group and
            	// rewrites the body.
            	GroupChatSetName groupNameExtention = (GroupChatSetName) message.getExtension("x", "set-natural-name");
				if(groupNameExtention != null){
					isRenameSubjectMessage = true;
					renameGroup(message, contributionId, to, conversationId, groupNameExtention);
					logger.e("事务批量插入 修改群名称");
				}
				// System events are stored as read (_read 0) with content type 5.
				if (isGroupExitMessage || isInvitationMessage || isCreateGroupMessage || isKickGroupMessage || isRenameSubjectMessage)
                {//是否为群聊操作
                    asRead = true;
                }
            	ContentValues opt = new ContentValues();
                opt.put("_content_type", isInvitationMessage || isGroupExitMessage || isCreateGroupMessage || isKickGroupMessage || isRenameSubjectMessage ? 5
        				: 0);
    			opt.put("_packet_id", message.getPacketID());
    			opt.put("_content", message.getBody());
    			opt.put("_conversation_id", conversationId);
    			opt.put("_read", asRead ? 0 : 1);
    			opt.put("_send_recv", 1);
    			opt.put("_address", to.split("@")[0]);
    			opt.put("_status", 5);
    			opt.put("_time", message.getTimeStamp());
    			logger.e("事务批量插入 text values time："+message.getTimeStamp());
    			// Text and notice rows go through FeatherLetterManager with code 11. A rejection
    			// returns from the method and discards the rows collected so far.
    			boolean insertRet = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, opt, conversationId, 11);
    			if(insertRet){
    				insertGroupMessageOpts.add(opt);
    			}else{
    				return; //占位消息必须申请到了才替换实际消息
    			}
            }
		}
		executeInsertGroupOperations(msgList, insertGroupMessageOpts);
	}
	/**
	 * Bulk-inserts the collected group rows, then derives the room id and sender JID from the
	 * first message for the follow-up. For each message it starts picture downloads and, when the
	 * room is not open and notifications are enabled for it, queues a group notification. Each
	 * request cancels the pending one, so a batch yields at most one.
	 */
	public void executeInsertGroupOperations(List<Message> msgList, ArrayList<ContentValues> insertGroupMessageOpts){
		boolean asRead;
		if (msgList != null && msgList.size() > 0)
		{
			logger.e("事务执行插入群消息，" + msgList.get(0).getFrom() + ",总数：" + msgList.size());
		}else
		{
			logger.e("事务执行插入群消息，but null");
		}
		ContentResolver resolver = RCSApp.getInstance().getContentResolver();
		try{
		    int num = insertGroupMessageOpts.size();
		    logger.e("事务执行插入群消息，实际总数：" + num);
	        ContentValues[] ops = insertGroupMessageOpts.toArray(new ContentValues[num]);
	        resolver.bulkInsert(
	                RcsContract.Message.CONTENT_URI, ops);
	    }catch (Exception exp) {
	        
	    }
		
		String from = null;
		String contributionId = null;
		// Room id and sender come from the first message only, with the same nickname
		// normalisation as doInsertGroupMessage. A first message without a nick part ends the
		// method before any notification.
		if(msgList.size() != 0){
			String to = msgList.get(0).getFrom();
			String[] fromArray = to.split("/");
			//表明是聊天对象为空，不正常的消息，抛弃处理
			if(fromArray.length == 1)
			{
				 return;
			}
			contributionId = fromArray[0].split("@")[0];
			if(!fromArray[1].contains("_")){
				if (!fromArray[1].contains("+86"))
				{
					fromArray[1] = "+86" + fromArray[1];
				}
				fromArray[1] += "_" + ProfileDO.getInstance().groupCode;
			}
			from = fromArray[1] + "@" + conn.getServiceName();
		}
		for(Message message:msgList){
			PacketExtension ex = message.getExtension("x", "jabber:x:fileMessageExtention");
	        if (ex != null)
			{
				DefaultPacketExtension dpe = (DefaultPacketExtension) ex;
				Integer content_type = parseIntOrNull(dpe.getValue("fileType"));
				if(content_type != null && content_type == 1){
					// isAfter true: the finished thumbnail download updates the row already
					// inserted.
					onFileRcvMsg(1, dpe, contributionId, from.split("@")[0], message.getPacketID(), true, message.getTimeStamp());
				}
			}
	        synchronized (mLock)
	        {
	            asRead = contributionId.equals(mCurrentRecipient);
	        }
	        if (!asRead 
	        		&& (mCurrentRecipient==null || !mCurrentRecipient.equals(contributionId))
	        		)
	        {
	        	if(RCSApp.NOTIFY_RECEIVE && MsgUtil.isRecipientNotifyReceive(contributionId, 1))
	        	{
				int totalNum = MsgUtil.getConversationNum();
				// With no conversations there is nothing to summarise, so this message raises no
				// notification.
				if(totalNum == 0){
					continue;
				}
				int unreadMsgTotal = MsgUtil.getConversationUnreadNum();
				mWorkHandler.removeMessages(TOKEN_NOTIFY);
	            android.os.Message notifyMsg = mWorkHandler.obtainMessage();
	            Bundle b = new Bundle();
	            b.putString("contributionId", contributionId);
	            b.putString("address", from.split("@")[0]);
	            b.putString("message", message.getBody());
	            if (ex != null)
				{
					DefaultPacketExtension dpe = (DefaultPacketExtension) ex;
	                Integer fileType = parseIntOrNull(dpe.getValue("fileType"));
	                b.putInt("content_type", fileType != null ? fileType : 0);
				}else{
					b.putInt("content_type", 0);
				}
	            b.putInt("conversationNum", totalNum);
	            b.putInt("unread", unreadMsgTotal);
	            notifyMsg.what=TOKEN_NOTIFY;
	            notifyMsg.arg1=1;
	            notifyMsg.obj=b;
	            mWorkHandler.sendMessageDelayed(notifyMsg, NOTIFY_TIME_DELAY);
	        	}
	        }
		}
	    insertGroupMessageOpts.clear();
	}

	/**
	 * Closes a stream if there is one; a failing close is logged and not rethrown.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			} catch (IOException e)
			{
				MyLogger.getLogger("all").e("", e);
			}
		}
	}

	/**
	 * Parses an integer and returns null for null or malformed input: 2 gives 2, and 2a gives
	 * null.
	 */
	private static Integer parseIntOrNull(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return Integer.parseInt(value);
		} catch (NumberFormatException e)
		{
			return null;
		}
	}

    /**
     * Fetches the messages that came before a live message with a push-pull count. It asks for
     * messagecount - 1 earlier messages, passing the live message's guid, appends the live message
     * and inserts everything as one batch on a new thread. requestfrom_offline false marks a live
     * arrival, which is parked in FailMessageManager on error for doSendOnlinePacket to retry.
     * true marks such a retry, which success or RequestedAll removes.
     */
    private void getChatHistoryMessage(final Message message,int messagecount,final boolean requestfrom_offline)
    {
    		if(messagecount>1)
    		{
    			// The peer is the sender's local part.
    			HistoryMessageManager.getInstance().getChatMessages(message.getFrom().split("@")[0], message.getGuid(), messagecount-1, new HistoryMessageManager.HistoryMessageCallback() {
					
					@Override
					public void Success(List<Message> msgList) {
						MyLogger.getLogger().e("getChatHistoryMessage getList listsize:"+msgList.size());
						// The live message is appended last, after the fetched history.
						msgList.add(message);
						// The batch runs on a fresh thread, so single-chat batches can run at the
						// same time as work on mWorkHandler.
						new Thread(new MyMessageRunnable(msgList, 1)).start();
						//后台拉取清除容器中的消息
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteChatMessage(message);
						}
					}
					
					@Override
					public void Error(int errorCode, int responseCode) {
						logger.e("获取单聊离线消息失败");
						 MyLogger.getLogger().e("getChatHistoryMessage 获取单聊离线消息失败");
						//失败的消息从新放回数据容器重拉
						if(!requestfrom_offline){
							 // Only live arrivals are parked here; a retry that fails stays parked
							 // from before.
							 FailMessageManager.getInstance().putChatMessage(message);
						}
					}

					@Override
					public void RequestedAll() {
						// RequestedAll removes a parked retry, the same as success.
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteChatMessage(message);
						}
						
					}
				});
    		} 	
    }
    private void getGroupChatHistoryMessage(final Message message,int messagecount,final boolean requestfrom_offline)
    {
    		
    		if(messagecount>1)
    		{
    			HistoryMessageManager.getInstance().getGroupChatMessages(message.getFrom().split("@"+(XMPPLoginConfig.getInstance().getXmppConferenceServiceName()))[0], message.getGuid(), messagecount-1, new HistoryMessageManager.HistoryMessageCallback() {
					
					@Override
					public void Success(List<Message> msgList) {
						msgList.add(message);
						// Group batches run on mWorkHandler, in order with the other work on that
						// thread.
						mWorkHandler.post(new MyMessageRunnable(msgList, 2));
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteGroupChatMessage(message);
						}
					}
					
					@Override
					public void Error(int errorCode, int responseCode) {
						logger.e("获取群离线消息失败");
						if(!requestfrom_offline){
							 FailMessageManager.getInstance().putGroupChatMessage(message);
						}
					}

					@Override
					public void RequestedAll() {
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteGroupChatMessage(message);
						}
						
					}
				});
    		} 	
    }
	
	/**
	 * Reports whether the body's msgbiztype element equals TASKGROUP_NOTIFY_PUSH, stopping at the
	 * first match. Parse failures and bodies without that element give false.
	 */
	private boolean isTaskFlowMessage(Message message){
		boolean flag = false;
		boolean end = false;
		try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            XmlPullParser parser = factory
                    .newPullParser();
            parser.setInput(new ByteArrayInputStream(message
                    .getBody().toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            String nodeName;
            String msgbiztype_node_value = null;
            while (!end) {
                // getName is null for events other than tags; only the START_TAG case uses it.
                nodeName = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                	if("msgbiztype".equals(nodeName)){
                		msgbiztype_node_value = parser.nextText();
                		if(!TextUtils.isEmpty(msgbiztype_node_value)&&msgbiztype_node_value.equals("TASKGROUP_NOTIFY_PUSH")){
                			flag = true;
                			end = true;
                		}
                	}
                	break;
                case XmlPullParser.END_TAG:
                	break;
                }
                if (end) {
                    break;
                }
                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
       } catch (Exception e) {
    	    MyLogger.getLogger("all").e("",e);
       }		
		return flag;
	}
	
	/**
	 * Builds a ConferencePushMessage from a push body. The text of the first msg_content element
	 * is JSON, and each entry of its confPartnersStatus array yields one ParticipantInfo. Errors
	 * are logged, and the list is attached anyway, possibly partial or empty.
	 */
	private ConferencePushMessage doConfMessage(String pushMsg){
		boolean end = false;
		String msgContent = null;
		ConferencePushMessage cMessage= new ConferencePushMessage();
		List<ParticipantInfo> parInfo = new ArrayList<ParticipantInfo>();
		JSONArray data;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(pushMsg.toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            String nodeName = null;
            while (!end) {
	            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	// Remembers the latest start tag so that the next TEXT event can be matched to
	            	// msg_content.
	            	nodeName = parser.getName();
	                break;
	            case XmlPullParser.TEXT:
	                if ("msg_content".equals(nodeName)) {
	                    msgContent = parser.getText();
	                    end = true;
	                }
	                break;
	            }
	            if (end) {
	                break;
	            }
	            eventType = parser.next();
	            if (eventType == XmlPullParser.END_DOCUMENT) {
	                break;
	            }         
           }
           if(!TextUtils.isEmpty(msgContent)){
        	   JSONObject object = new JSONObject(msgContent);
               data = object.getJSONArray("confPartnersStatus");
               for(int i=0;i<data.length();i++){
            	   JSONObject status = data.getJSONObject(i);
            	   ParticipantInfo pInfo = new ParticipantInfo();
            	   pInfo.parsePushMessage(status);
            	   parInfo.add(pInfo);
               }
           }             
        } catch (Exception e) {
        	MyLogger.getLogger("all").e("",e);
        }
        cMessage.participantList = parInfo;
		return cMessage;		
	}
	
	/**
	 * Handles a task-flow push. If the pushed uid is not a known phone contact, the contact list
	 * is reloaded; mail tasks (type 1) also refresh the mail list. When the task is open, its
	 * local data is updated, or deleted for content type 5, and refresh_task is broadcast.
	 * Otherwise a task notification is raised.
	 */
	private void doTaskFlowMessage(Message message){
		logger.d("messageservice 中收到任务的消息在doTaskFlowMessage方法中处理--> " + message.getBody());
		String from = message.getFrom().split("@")[0];
		String content = message.getBody();
		TaskPushMessage pushMessage = new TaskPushMessage(content);
		// With an empty address, checkPersonExists looks the uid up as a phone number.
		if (!checkPersonExists(pushMessage.getUid(), "")) {
			logger.d("任务中获取用户信息失败,重新加载数据!");
			ContactsUtil.getInstance(mContext).loadDataFromServer();
		}
		if(pushMessage.getTaskType()==1){
			//邮件任务流程刷新邮件列表
			MailToTaskUtil.refreshMail();
		}
		//判断是否为已经在聊天界面的
		if (mCurrentTaskId == pushMessage.getTaskID()) {
			// Vibrates directly because no notification is posted for the open task; skipped
			// during the quiet period.
			if (MailSetting.isVibrate
					&& (!checkDisturbing())) {
				doVibrate();
			}
			// Content type 5 deletes the task locally before the broadcast; any other type updates
			// the task and appends the message.
			if (pushMessage.getContentType() == 5) {
				DaoFactory.getTaskDaoInstance(mContext).deleteTask(mCurrentTaskId);
				// 删除会话
				Intent intent = new Intent();
				intent.setAction("refresh_task");
				Bundle b = new Bundle();
				b.putParcelable("pushmessage", pushMessage);
				intent.putExtras(b);
				mContext.sendBroadcast(intent);
			} else {
				DaoFactory.getTaskDaoInstance(mContext).updateTaskTable(pushMessage);
				DaoFactory.getTaskDaoInstance(mContext).insertTaskMessageTable(pushMessage);
				// 更新会话
				Intent intent = new Intent();
				intent.setAction("refresh_task");
				Bundle b = new Bundle();
				b.putParcelable("pushmessage", pushMessage);
				intent.putExtras(b);
				mContext.sendBroadcast(intent);
			}
		} else {
			// 显示通知栏
			TaskNotification.getInstance(mContext).onTaskReceiveMessage(message.getBody());
			// Pending notification requests of every kind are removed even when task notifications
			// are turned off.
			mWorkHandler.removeMessages(TOKEN_NOTIFY);
			if (RCSApp.NOTIFY_TASK_RECEIVE) {
				Bundle bundle = new Bundle();
				bundle.putString("address", from);
				bundle.putString("message", message.getBody());
				bundle.putParcelable("pushmessage", pushMessage);
				android.os.Message msg = mWorkHandler.obtainMessage();
				msg.what = TOKEN_NOTIFY;
				msg.arg1 = 10;
				msg.obj = bundle;
				mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
			}
		}
	}
	
	/**
	 * Returns false only when a pa_uuid element names an office account according to
	 * ThirdMessageUtil. Bodies without one, and bodies that fail to parse, count as public-account
	 * messages.
	 */
	private boolean isPublicAccountMessage(Message message){
        boolean pa_uuid = true;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            XmlPullParser parser = factory
                    .newPullParser();
            parser.setInput(new ByteArrayInputStream(message
                    .getBody().toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            String nodeName;
            String pa_uuid_node_value = null;
            while (true) {
                nodeName = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                	if("pa_uuid".equals(nodeName)){
                		pa_uuid_node_value = parser.nextText();
                		if(!TextUtils.isEmpty(pa_uuid_node_value)&&ThirdMessageUtil.isOfficeMsgByPa_uuid(pa_uuid_node_value)){
                			pa_uuid = false;
                		}
                	}
                	break;
                case XmlPullParser.END_TAG:
                	break;
                }
                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
       } catch (Exception e) {
    	    MyLogger.getLogger("all").e("",e);
       }
        return pa_uuid;
	}
	
	/**
	 * Hands the raw XML body to OfficeApprovalUtils under a fixed address; failures are only
	 * logged.
	 */
	private void doOfficeMessage(Message message){
		try {
			String type = "application/xml";
			String address = "1252000219001230810";
			String content = message.getBody();
			OfficeApprovalUtils.getInstance(mContext).insertAMessage(type, address, content);
				
		} catch (Exception e) {
			MyLogger.getLogger("all").e("",e);
		}
	}

    /**
     * Checks whether a person is in the local contacts. A non-empty address is looked up as an
     * account and takes precedence over name, which is looked up as a phone number. Both empty
     * gives false.
     */
    private boolean checkPersonExists(String name, String address) {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
            return false;
        }
        if (!TextUtils.isEmpty(address)) {
            return ContactsUtil.getInstance(mContext).getContactByImacct(address) != null;
        } else if (!TextUtils.isEmpty(name)) {
            return ContactsUtil.getInstance(mContext).getContactByPhone(name) != null;
        }
        return false;
    }

    /**
     * Processes one live group message on the work thread. It normalises the sender, reloads
     * contacts for unknown senders, drops events caused by the current user, records group
     * creation, makes sure the group and conversation exist and skips duplicates by packet id.
     * Then it stores a picture, voice, file or text row, sends the delivery receipt and queues a
     * notification when the room is not open.
     */
    private void onMucRecvMsg(Message message) {
        String[] jid = message.getFrom().split("/");
        // A message from the bare room JID has no sender; it is only acknowledged.
        if (jid.length == 1) {
            responseDeliverReceipt(message);
        } else {
            String roomId = StringUtils.getIdFromAddress(jid[0], true);
            if (!jid[1].contains("_")) {
                if (!jid[1].contains("+86")) {
                    jid[1] = "+86" + jid[1];
                }
                jid[1] = jid[1] + "_" + ProfileDO.getInstance().groupCode;
            }
            // Builds the sender's user JID from the normalised nickname, so room/123 with group
            // code c gives +86123_c@service.
            String fromJid = jid[1] + "@" + conn.getServiceName();
            // An unknown sender triggers a full contact reload, so names resolve for later
            // messages.
            if (!checkPersonExists("", StringUtils.removeAppKey(fromJid.split("@")[0]))) {
                logger.d("群聊中获取用户信息失败,重新加载数据!");
                ContactsUtil.getInstance(mContext).loadDataFromServer();
            }

            MUCUser mucUser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
            // Events the current user caused are acknowledged and dropped, under the same rules as
            // the batch path.
            if (fromJid.contains(myJid)) {
                if (mucUser == null || mucUser.getItem() == null) {
                    responseDeliverReceipt(message);
                    return;
                }
                if (mucUser != null && mucUser.getItem() != null) {
                    if (mucUser.getItem().getActor() == null || mucUser.getItem().getActor().equals("")) {
                        responseDeliverReceipt(message);
                        return;
                    }
                    if (StringUtils.removeAppKey(mucUser.getItem().getActor()).contains(myJid)) {
                        responseDeliverReceipt(message);
                        return;
                    }
                    if (mucUser.getItem().getAffiliation().equals("owner")) {
                        responseDeliverReceipt(message);
                        return;
                    }
                    if (mucUser.getDestroy() != null) {
                        responseDeliverReceipt(message);
                        return;
                    }
                }
            }

            MultiUserChat muc = getMuc(roomId);
            boolean isInvitationMessage = false;
            boolean isGroupExitMessage = false;
            boolean isCreateGroupMessage = false;
            boolean isKickGroupMessage = false;
            boolean isRenameSubjectMessage = false;


            PacketExtension memberExtension = message.getExtension("x", "jabber:x:MemberUpdatedMessageExtention");
            // Group-creation notice: saves the group with its name and members, and rewrites the
            // body to list them.
            if (memberExtension != null) {
                DefaultPacketExtension ex = (DefaultPacketExtension) memberExtension;
                ex.getValue("groupId");
                String groupName = ex.getValue("groupName");
                String members = ex.getValue("members");
                if (members == null) {
                    responseDeliverReceipt(message);
                    return;
                }
                String[] array = members.split(";");
                ArrayList<String> memberList = new ArrayList<String>();
                StringBuilder sb = new StringBuilder();
                for (String str : array) {
                    if (!str.contains("_")) {
                        if (!str.contains("+86")) {
                            str = "+86" + str;
                        }
                        str = str + "_" + ProfileDO.getInstance().groupCode;
                    }
                    memberList.add(str);
                    sb.append(ByPaPlatformMsg.getNameByImacct(str));
                    sb.append("、");
                }
                try {
                    if (!MsgUtil.saveGroupsIfNotExist(roomId, groupName, memberList)) {
                        return;
                    }
                } catch (XMPPException e) {
                    e.printStackTrace();
                    responseDeliverReceipt(message);
                    return;
                }

                String from = fromJid.split("@")[0];
                ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(from);

                String addr = null;
                if (contactInfo == null) {
                    if (from.contains("_")) {
                        addr = from.split("_")[0];
                    } else {
                        addr = from;
                    }
                } else {
                    addr = contactInfo.name;
                }
                // Cuts the trailing 、 after the last name.
                sb.setLength(sb.length() - 1);
                message.setBody(addr + "创建群(" + groupName + "),成员包括: " + sb.toString());
                isCreateGroupMessage = true;
            }
            int conversationId;
            try {
                if (!MsgUtil.saveGroupsIfNotExist(roomId, null, null)) {
                    return;
                }

            } catch (XMPPException e) {
                e.printStackTrace();
                responseDeliverReceipt(message);
                return;
            }
            // -1, or a packet id already stored, ends processing; the duplicate check stops a
            // redelivered message from producing a second row.
            conversationId = MsgUtil.getConversationId(1, roomId, 1);
            if ((conversationId == -1) || MsgUtil.isMessageAlreadyExist(message.getPacketID()))
                return;

            message.getSubject();

            //收到文件时。房间的Id都是群的Id
            PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
            if (exFileMessage != null) {
                DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
                int content_type;
                // A non-numeric fileType is acknowledged and dropped.
                try {
                    content_type = Integer.parseInt(ex.getValue("fileType"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    responseDeliverReceipt(message);
                    return;
                }
                // Picture: the row is inserted first with its URLs, then a thumbnail download
                // starts with isAfter true, so the finished file path is written into this row's
                // _content.
                if (content_type == 1) {
                    boolean isRead;
                    synchronized (mLock) {
                        isRead = roomId.equals(mCurrentRecipient);
                    }
                    float scale = 1.0f;
                    // Scale is height over width when both parse, so 300 / 200 = 1.5; otherwise
                    // 1.0.
                    if (ex.getValue("height") != null && ex.getValue("width") != null) {
                        try {
                            scale = Float.parseFloat(ex.getValue("height")) / Float.parseFloat(ex.getValue("width"));
                        } catch (NumberFormatException e) {
                            scale = 1.0f;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("_content_type", 1);
                    values.put("_packet_id", message.getPacketID());
                    values.put("_content", "");
                    values.put("_conversation_id", conversationId);
                    values.put("_read", isRead ? 0 : 1);
                    values.put("_send_recv", 1);
                    values.put("_address", fromJid.split("@")[0]);
                    values.put("_status", 5);
                    values.put("_time", message.getTimeStamp());
                    values.put("_scale", "" + scale);
                    values.put("_thumb_url", ex.getValue("middle_link"));
                    values.put("_trsfId", ex.getValue("original_link"));

                    mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                    responseDeliverReceipt(message);
                    onFileRcvMsg(1, ex, roomId, fromJid.split("@")[0], message.getPacketID(), true, message.getTimeStamp());

                    // Notifies only when the room is not open, notifications are on both globally
                    // and for this room, and at least one conversation exists.
                    if (!isRead && (mCurrentRecipient == null || !mCurrentRecipient.equals(roomId))) {
                        if (RCSApp.NOTIFY_RECEIVE && MsgUtil.isRecipientNotifyReceive(roomId, 1)) {
                            int conversationNum = MsgUtil.getConversationNum();
                            if (conversationNum != 0) {
                                int unread = MsgUtil.getConversationUnreadNum();
                                mWorkHandler.removeMessages(TOKEN_NOTIFY);
                                android.os.Message msg = mWorkHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("contributionId", roomId);
                                bundle.putString("address", fromJid.split("@")[0]);
                                bundle.putString("message", message.getBody());
                                bundle.putInt("content_type", 1);
                                bundle.putInt("conversationNum", conversationNum);
                                bundle.putInt("unread", unread);
                                msg.what = TOKEN_NOTIFY;
                                msg.arg1 = 1;
                                msg.obj = bundle;
                                mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                            }
                        }
                    }
                } else if (content_type == 2) {
                    boolean isRead;
                    synchronized (mLock) {
                        isRead = roomId.equals(mCurrentRecipient);
                    }
                    // Duration defaults to 5 when absent or malformed.
                    int duration = 5;
                    if (ex.getValue("duration") != null) {
                        try {
                            duration = Integer.parseInt(ex.getValue("duration"));
                        } catch (NumberFormatException e) {
                            duration = 5;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("_content_type", 2);
                    values.put("_packet_id", message.getPacketID());
                    values.put("_content", "");
                    values.put("_conversation_id", conversationId);
                    values.put("_read", isRead ? 0 : 1);
                    values.put("_send_recv", 1);
                    values.put("_address", fromJid.split("@")[0]);
                    values.put("_status", 5);
                    values.put("_time", message.getTimeStamp());
                    values.put("_scale", "" + duration);
                    values.put("_thumb_url", ex.getValue("original_link"));
                    values.put("_trsfId", ex.getValue("fileName"));
                    boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, conversationId, 10);
                    if (!result) {
                        return;
                    }
                    mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                    responseDeliverReceipt(message);
                    onFileRcvMsg(1, ex, roomId, fromJid.split("@")[0], message.getPacketID(), true, message.getTimeStamp());
                    if (!isRead && (mCurrentRecipient == null || !mCurrentRecipient.equals(roomId))) {
                        // Letter packets notify even when NOTIFY_RECEIVE or the per-room setting
                        // is off, and they use arg1 12 with arg2 1 instead of arg1 1.
                        if (FeatherLetterManager.getInstance(mContext).isLetterMsg(message)) {
                            int conversationNum = MsgUtil.getConversationNum();
                            if (conversationNum != 0) {
                                int unread = MsgUtil.getConversationUnreadNum();
                                mWorkHandler.removeMessages(TOKEN_NOTIFY);
                                android.os.Message msg = mWorkHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("contributionId", roomId);
                                bundle.putString("address", fromJid.split("@")[0]);
                                bundle.putString("message", message.getBody());
                                bundle.putInt("content_type", 2);
                                bundle.putInt("conversationNum", conversationNum);
                                bundle.putInt("unread", unread);
                                msg.what = TOKEN_NOTIFY;
                                msg.arg1 = 12;
                                msg.arg2 = 1;
                                msg.obj = bundle;
                                mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                            }
                        } else if (RCSApp.NOTIFY_RECEIVE && MsgUtil.isRecipientNotifyReceive(roomId, 1)) {
                            int conversationNum = MsgUtil.getConversationNum();
                            if (conversationNum != 0) {
                                int unread = MsgUtil.getConversationUnreadNum();
                                mWorkHandler.removeMessages(TOKEN_NOTIFY);
                                android.os.Message msg = mWorkHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("contributionId", roomId);
                                bundle.putString("address", fromJid.split("@")[0]);
                                bundle.putString("message", message.getBody());
                                bundle.putInt("content_type", 2);
                                bundle.putInt("conversationNum", conversationNum);
                                bundle.putInt("unread", unread);
                                msg.what = TOKEN_NOTIFY;
                                msg.arg1 = 1;
                                msg.obj = bundle;
                                mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                            }
                        }
                    }
                } else {
                    // Other file types: the six-argument onFileRcvMsg acts only on type 6, posting
                    // a row without a download; any other type is only acknowledged.
                    onFileRcvMsg(1, ex, roomId, fromJid.split("@")[0], message.getPacketID(), message.getTimeStamp());
                    responseDeliverReceipt(message);
                }
            } else {
                boolean isRead;
                synchronized (mLock) {
                    isRead = roomId.equals(mCurrentRecipient);
                }

                // Membership event: the body is replaced with a sentence naming who left, was
                // removed or was invited.
                if (mucUser != null && mucUser.getItem() != null) {
                    String from = StringUtils.removeAppKey(fromJid.split("@")[0]);
                    ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(from);
                    String addr = null;
                    if (contactInfo == null) {
                        if (from.contains("_")) {
                            addr = from.split("_")[0];
                        } else {
                            addr = from;
                        }
                    } else {

                        addr = contactInfo.name;
                    }
                    MUCUser.Item item = mucUser.getItem();
                    // Affiliation none means a departure. It is a voluntary exit when the actor is
                    // set and the item jid contains it; otherwise it is a removal, worded for the
                    // current user when the sender part matches this account. The member list is
                    // refreshed from the server in both cases.
                    if (item.getAffiliation().equals("none")) {
                        if (item.getActor() != null && item.getJid().contains(item.getActor())) { //这里面有自身对应的imaccount
                            logger.e("退群者：" + addr);
                            message.setBody(addr + "退出群聊");
                            isGroupExitMessage = true;

                        } else {
                            message.setBody(myJid.contains(from) ? "你被移出群聊" : (addr + "退出群聊"));
                            isKickGroupMessage = true;

                        }
                        onUpdateMemberInGroup(muc, conversationId, roomId);

                    } else if (mucUser.getItem().getAffiliation().equals("member")) {

                        // Invited account id from the item jid, shown as 你 for the current user.
                        String invited = StringUtils.getIdFromAddress(mucUser.getItem().getJid(), false);
                        if (myJid.contains(invited)) {
                            invited = "你";
                        } else {
                            contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(invited);
                            if (contactInfo == null) {
                                if (invited.contains("_")) {
                                    invited = invited.split("_")[0];
                                }
                            } else {

                                invited = contactInfo.name;
                            }
                        }
                        message.setBody(addr + "邀请" + invited + "加入群聊");
                        // An invitation whose inviter and invitee names match is acknowledged and
                        // dropped.
                        if (addr.equals(invited)) {
                            responseDeliverReceipt(message);
                            return;
                        } else {
                            onUpdateMemberInGroup(muc, conversationId, roomId);
                        }
                        isInvitationMessage = true;
                    } else if (mucUser.getItem().getAffiliation().equals("owner")) {
                        responseDeliverReceipt(message);
                        return;
                    }
                }

                GroupChatSetName groupNameExtention = (GroupChatSetName) message.getExtension("x", "set-natural-name");
                if (groupNameExtention != null) {
                    isRenameSubjectMessage = true;
                    renameGroup(message, roomId, fromJid, conversationId, groupNameExtention);

                }
                // Every system event is stored as read.
                if (isGroupExitMessage) {
                    isRead = true;
                }
                if (isInvitationMessage) {
                    isRead = true;
                }
                if (isCreateGroupMessage) {
                    isRead = true;
                }
                if (isKickGroupMessage) {
                    isRead = true;
                }
                if (isRenameSubjectMessage) {
                    isRead = true;
                }


                ContentValues values = new ContentValues();
                // Content type 5 marks a system notice, 0 plain text.
                values.put("_content_type", (isInvitationMessage || isGroupExitMessage || isCreateGroupMessage || isKickGroupMessage || isRenameSubjectMessage) ? 5 : 0);
                values.put("_packet_id", message.getPacketID());
                values.put("_content", message.getBody());
                values.put("_conversation_id", conversationId);
                values.put("_read", isRead ? 0 : 1);
                values.put("_send_recv", 1);
                values.put("_address", fromJid.split("@")[0]);
                values.put("_status", 5);
                values.put("_time", message.getTimeStamp());
                // Code 11 check for text; a rejection drops the message with no row and no
                // receipt.
                boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, conversationId, 11);
                if (!result) {
                    return;
                }

                mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                responseDeliverReceipt(message);
                if (!isRead && (mCurrentRecipient == null || !mCurrentRecipient.equals(roomId))) {
                    // Letter messages notify with arg1 12 and arg2 1, even when the global or
                    // per-room switch is off.
                    if (FeatherLetterManager.getInstance(mContext).isLetterMsg(message)) {
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();
                            mWorkHandler.removeMessages(TOKEN_NOTIFY);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("contributionId", roomId);
                            bundle.putString("address", fromJid.split("@")[0]);
                            bundle.putString("message", message.getBody());
                            bundle.putInt("content_type", 2);
                            bundle.putInt("conversationNum", conversationNum);
                            bundle.putInt("unread", unread);
                            msg.what = TOKEN_NOTIFY;
                            msg.arg1 = 12;
                            msg.arg2 = 1;
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                        }
                    } else if (RCSApp.NOTIFY_RECEIVE && MsgUtil.isRecipientNotifyReceive(roomId, 1)) {
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();
                            mWorkHandler.removeMessages(TOKEN_NOTIFY);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("contributionId", roomId);
                            bundle.putString("address", fromJid.split("@")[0]);
                            bundle.putString("message", message.getBody());
                            bundle.putInt("content_type", 0);
                            bundle.putInt("conversationNum", conversationNum);
                            bundle.putInt("unread", unread);
                            msg.what = TOKEN_NOTIFY;
                            msg.arg1 = 1;
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a rename event. It updates the group's _subject, broadcasts rename_subject with the
     * room id, new name and conversation id, and updates the shared name map in
     * ConversationListActivity, creating the map if needed. It then rewrites the message body to
     * say who renamed the group. Synchronized on the instance.
     */
    private synchronized void renameGroup(Message message, String roomId, String fromJid, int conversationId,
                                          GroupChatSetName groupNameExtention) {
        String groupName = groupNameExtention.getGroupName();
        onUpdateSubjectInGroup(groupName, conversationId, roomId);
        Intent intent = new Intent();
        intent.setAction("rename_subject");
        intent.putExtra("contributionid", roomId);
        intent.putExtra("GroupName", groupName);
        intent.putExtra("conversationId", conversationId);
        mContext.sendBroadcast(intent);
        if (ConversationListActivity.mGroupMap == null) {
            ConversationListActivity.mGroupMap = new HashMap<>();
        }
        // The map is keyed by room id and holds the latest name.
        ConversationListActivity.mGroupMap.put(roomId, groupName);
        message.setBody(ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(fromJid))
                + "修改群名称为:" + groupName);
    }

    /**
     * Queues a user-requested image download. The activity travels in obj and the listener in the
     * data Bundle, and the download runs in an ImageDownLoadAsyncTask.
     */
    public void doImageDownload(Activity activity, String address, String url, String filePath, ImageBrowserActivity.MyFetchFileListener fileTransferListener) {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = IMAGE_DOWNLOAD;
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("url", url);
        bundle.putString("filePath", filePath);
        bundle.putSerializable("file_listener", fileTransferListener);
        msg.setData(bundle);
        msg.obj = activity;
        msg.sendToTarget();
    }

    /**
     * Queues a user-requested file download. The id is the message row that onPostExecute updates,
     * and also the key under which the task sits in mTaskDownMap.
     */
    public void doFileDownload(int id, String url, String filePath, FileTransferListener fileTransferListener) {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = FILE_DOWNLOAD;
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("url", url);
        bundle.putString("filePath", filePath);
        msg.setData(bundle);
        msg.obj = fileTransferListener;
        msg.sendToTarget();
    }

    /**
     * Starts work for a received file whose row has not been inserted yet (isAfter false). Voice
     * (2) downloads from original_link. Pictures (1) download the middle thumbnail and keep the
     * full-size URL. Generic files (6) post MSG_IM_RECV_FILE_MSG_DONE directly, so a row is
     * inserted without any download. Other types do nothing.
     */
    private void onFileRcvMsg(int conversationType, DefaultPacketExtension ex, String roomId, String contact, String packetId, long time) {
        int content_type = Integer.parseInt(ex.getValue("fileType"));
        if (conversationType == 0) {
            logger.e(" 收到单聊文件消息" + conversationType);
            
            if(content_type == 2){
            	new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
            }
            if (content_type == 1) {
                String middleDownloadUrl = ex.getValue("middle_link");
                String realDownloadUrl = ex.getValue("original_link");
                // The full-size URL is the original link with /original/ widened to
                // /original/real/, so h/original/a.jpg becomes h/original/real/a.jpg.
                realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
                new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
            }
            if(content_type == 6){
            	Bundle b = new Bundle();
                b.putString("contribution_id", null);
                b.putString("contact", contact);
                b.putString("packetId", packetId);
                b.putBoolean("isgroup", false);
                b.putInt("content_type", content_type);
                b.putBoolean("isAfter", false);
                b.putString("address", contact);
                b.putString("content", ex.getValue("fileName") + ";" + ex.getValue("fileLength"));
                b.putString("trsfId", ex.getValue("original_link"));
                // Single chats give the file row the current time; the group branch below keeps
                // the message time.
                b.putLong("time", MsgUtil.getCurrentTime());
                android.os.Message msg = mWorkHandler.obtainMessage();
                msg.what = MSG_IM_RECV_FILE_MSG_DONE;
                msg.obj = b;
                msg.sendToTarget();
            }
        } else if (conversationType == 1) {
        	logger.e(" 收到群文件消息");
        	if(content_type == 2){
        		new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
        	}
        	if (content_type == 1) {
        		String middleDownloadUrl = ex.getValue("middle_link");
                String realDownloadUrl = ex.getValue("original_link");
                realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
                new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
        	}
        	if(content_type == 6){
        		Bundle b = new Bundle();
                b.putString("contribution_id", roomId);
                b.putString("contact", contact);
                b.putString("packetId", packetId);
                b.putBoolean("isgroup", true);
                b.putInt("content_type", content_type);
                b.putBoolean("isAfter", false);
                // For groups the address is the room id and contact is the sender.
                b.putString("address", roomId);
                b.putString("content", ex.getValue("fileName") + ";" + ex.getValue("fileLength"));
                b.putString("trsfId", ex.getValue("original_link"));
                b.putLong("time", time);
                android.os.Message msg = mWorkHandler.obtainMessage();
                msg.what = MSG_IM_RECV_FILE_MSG_DONE;
                msg.obj = b;
                msg.sendToTarget();
        	}
        }
    }
    
    /**
     * Variant used after the row already exists. isAfter is passed on, so the download result
     * updates _content instead of inserting. fileType 2 downloads voice; any other value is
     * handled as a picture and downloads the middle thumbnail.
     */
    private void onFileRcvMsg(int conversationType, DefaultPacketExtension ex, String roomId, String contact, String packetId, boolean isAfter, long time) {
    	if (conversationType == 0) {
            String middleDownloadUrl = ex.getValue("middle_link");
            String realDownloadUrl = ex.getValue("original_link");
            realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
            
            if(Integer.parseInt(ex.getValue("fileType")) == 2){
            	new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, 2, isAfter, time).execute();
            }else{
            	 new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                         contact, roomId, packetId, 1, isAfter, time).execute();
            }

        } else if (conversationType == 1) {
        	String middleDownloadUrl = ex.getValue("middle_link");
            String realDownloadUrl = ex.getValue("original_link");
            realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
            
            if(Integer.parseInt(ex.getValue("fileType")) == 2){
            	new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, 2, isAfter, time).execute();
            }else{
            	new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                        contact, roomId, packetId, 1, isAfter, time).execute();
            }
        	
        }
    }

    /**
     * Inserts the row for a completed file that had no row yet, looking up the chat or group
     * conversation from address. Group rows record the sender (contact) as _address, chat rows the
     * chat address. A notification is queued when that address is not open and the global and
     * per-recipient switches allow it.
     */
    private void onFileRecvDone(boolean isGroup, String packetId, String contribution_id, String address, String contact, String content, long time, int content_type, String trsfId) {
        logger.d("FileRecvDone<onFileRecvDone> address:" + address + ",content:" + content + ",time:" + time + ",content_type:" + content_type);
        int id;
        if (isGroup) {
            id = MsgUtil.getConversationId(1, address, 1);
        } else {
            id = MsgUtil.getConversationId(0, address, 0);
        }

        if (id != -1) {
            boolean asRead = false;
            synchronized (mLock) {
                if (address.equals(mCurrentRecipient)) {
                    asRead = true;
                }
            }

            ContentValues values = new ContentValues();
            values.put("_content", content);
            values.put("_packet_id", packetId);
            values.put("_content_type", content_type);
            values.put("_conversation_id", id);
            values.put("_read", (asRead ? 0 : 1));
            values.put("_send_recv", 1);
            if (contribution_id == null) {
                values.put("_address", address);
            } else {
                values.put("_address", contact);
            }
            values.put("_status", 5);
            values.put("_time", time);
            if (trsfId != null) {
                values.put("_trsfId", trsfId);
            }
            mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);

            if (mCurrentRecipient == null || !mCurrentRecipient.equals(address)) {
                if (RCSApp.NOTIFY_RECEIVE) {
                    if (MsgUtil.isRecipientNotifyReceive(address, 0)) {
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();

                            mWorkHandler.removeMessages(TOKEN_NOTIFY);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            msg.what = TOKEN_NOTIFY;
                            Bundle bundle = new Bundle();
                            bundle.putInt("conversationNum", conversationNum);
                            bundle.putInt("unread", unread);
                            bundle.putString("message", content);
                            if (isGroup) {
                                bundle.putString("contributionId", address);
                                bundle.putString("address", contact);
                                bundle.putInt("content_type", content_type);
                                msg.arg1 = 1;
                            } else {
                                bundle.putString("address", address);
                                bundle.putInt("content_type", content_type);
                                msg.arg1 = 0;
                            }
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Completion for rows inserted before the download: _content is set to the local file path on
     * the row with this packet id.
     */
    private void onFileRecvDone(boolean isGroup, String packetId, String contribution_id, String address, String contact, String content, long time, int content_type, String trsfId, boolean isAfter) {
    	ContentValues values = new ContentValues();
        values.put("_content", content);
        
        mContext.getContentResolver().update(RcsContract.Message.CONTENT_URI, values, "_packet_id=?", new String[] { String.valueOf(packetId) });
    }

    private void onTaskRecvMsg(Message message) {
    	long taskid = 0;
        if (mCurrentTaskId == 0 || mCurrentTaskId != taskid){

    	}
    }

    /**
     * Processes one live single-chat message on the work thread. A message without a sender is
     * passed to FeatherLetterManager alone. Otherwise, messages from the own account, from unknown
     * conversations and with packet ids already stored are ignored. The rest are stored as
     * picture, voice, file or text rows, acknowledged, and may raise a notification.
     */
    private void onChatRecvMsg(Message message) {
    	if(message.getFrom() == null){
    		//没有发送者的展翅消息
    		ContentValues values = new ContentValues();
    		FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, -1,-1);
    	}else{
	        String from = message.getFrom().split("@")[0];
	        // An unknown sender triggers a full contact reload.
	        if (!checkPersonExists("", from)) {
	        	logger.d("单聊中获取用户信息失败,重新加载数据!");
	        	ContactsUtil.getInstance(mContext).loadDataFromServer();
	        }
	        if (!(from.equals(ProfileDO.getInstance().imacct))) {
	            logger.i("ListenerService <onChatRecvMsg>" + from + ", " + message.getBody());
	            int id = MsgUtil.getConversationId(0, from, 0);
	            // -1, or a packet id already stored, means nothing is stored and no receipt is
	            // sent.
	            if (id != -1 && !MsgUtil.isMessageAlreadyExist(message.getPacketID())) {
	                PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
	                if (exFileMessage != null) {
	                	DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
	                	int content_type = Integer.parseInt(ex.getValue("fileType"));
	                    if (content_type == 1) {
	                        boolean asRead = false;
	                        synchronized (mLock) {
	                            if (from.equals(mCurrentRecipient)) {
	                                asRead = true;
	                            }
	                        }
	                        float scale = 1;
	                        // Scale is computed only when height is present, and then width is
	                        // expected as well.
	                        if (ex.getValue("height") != null) {
	                            scale = Float.parseFloat(ex.getValue("height")) / Float.parseFloat(ex.getValue("width"));
	                        }

	                        ContentValues values = new ContentValues();
	                        values.put("_content", "");
	                        values.put("_packet_id", message.getPacketID());
	                        values.put("_content_type", content_type);
	                        values.put("_conversation_id", id);
	                        values.put("_read", (asRead ? 0 : 1));
	                        values.put("_send_recv", 1);
	                        values.put("_address", from);
	                        values.put("_status", 5);
	                        values.put("_time", message.getTimeStamp());
	                        values.put("_scale", "" + scale);
	                        values.put("_thumb_url", ex.getValue("middle_link"));
	                        values.put("_trsfId", ex.getValue("original_link"));
	                        mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
	                        responseDeliverReceipt(message);

	                        // Looked up again after the insert, before the notification checks.
	                        id = MsgUtil.getConversationId(0, from, 0);
	                        onFileRcvMsg(0, ex, null, from, message.getPacketID(), true, message.getTimeStamp());

	                        if (id != -1) {
	                            if (mCurrentRecipient == null || !mCurrentRecipient.equals(from)) {
	                                // Normal notification path: global switch, per-recipient
	                                // switch, and at least one conversation.
	                                if (RCSApp.NOTIFY_RECEIVE) {
	                                    if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
	                                        int conversationNum = MsgUtil.getConversationNum();
	                                        if (conversationNum != 0) {
	                                            int unread = MsgUtil.getConversationUnreadNum();

	                                            mWorkHandler.removeMessages(TOKEN_NOTIFY);
	                                            android.os.Message msg = mWorkHandler.obtainMessage();
	                                            msg.what = TOKEN_NOTIFY;
	                                            Bundle bundle = new Bundle();
	                                            bundle.putInt("conversationNum", conversationNum);
	                                            bundle.putInt("unread", unread);
	                                            bundle.putString("message", "");
	                                            bundle.putString("address", from);
	                                            bundle.putInt("content_type", content_type);
	                                            msg.arg1 = 0;
	                                            msg.obj = bundle;
	                                            mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
	                                        }
	                                    }
	                                }
	                            }
	                        }
	                    } else if(content_type == 2){
	                    	boolean asRead = false;
	                        synchronized (mLock) {
	                            if (from.equals(mCurrentRecipient)) {
	                                asRead = true;
	                            }
	                        }
	                        
	                        int duration = 5;
	                        if (ex.getValue("duration") != null) {
	                            duration = Integer.parseInt(ex.getValue("duration"));
	                        }

	                        ContentValues values = new ContentValues();
	                        values.put("_content", "");
	                        values.put("_packet_id", message.getPacketID());
	                        values.put("_content_type", content_type);
	                        values.put("_conversation_id", id);
	                        values.put("_read", (asRead ? 0 : 1));
	                        values.put("_send_recv", 1);
	                        values.put("_address", from);
	                        values.put("_status", 5);
	                        values.put("_time", message.getTimeStamp());
	                        values.put("_scale", duration);
	                        values.put("_thumb_url", ex.getValue("original_link"));
	                        values.put("_trsfId", ex.getValue("fileName"));

	                        // Voice must pass FeatherLetterManager with code 10; otherwise nothing
	                        // is stored or acknowledged.
	                        boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 10);
	                        if(result){
	                        	mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
		                        responseDeliverReceipt(message);

		                        id = MsgUtil.getConversationId(0, from, 0);
		                        onFileRcvMsg(0, ex, null, from, message.getPacketID(), true, message.getTimeStamp());

		                        if (id != -1) {
		                            if (mCurrentRecipient == null || !mCurrentRecipient.equals(from)) {
		                            	// Letter messages notify with arg1 12 and skip both the
		                            	// NOTIFY_RECEIVE switch and the per-recipient setting
		                            	// checked in the other branch.
		                            	if(FeatherLetterManager.getInstance(mContext).isLetterMsg(message)){//展翅消息
		                            		int conversationNum = MsgUtil.getConversationNum();
		                                    if (conversationNum != 0) {
		                                        int unread = MsgUtil.getConversationUnreadNum();

		                                        mWorkHandler.removeMessages(TOKEN_NOTIFY);
		                                        android.os.Message msg = mWorkHandler.obtainMessage();
		                                        msg.what = TOKEN_NOTIFY;
		                                        Bundle bundle = new Bundle();
		                                        bundle.putInt("conversationNum", conversationNum);
		                                        bundle.putInt("unread", unread);
		                                        bundle.putString("message", "");
		                                        bundle.putString("address", from);
		                                        bundle.putInt("content_type", content_type);
		                                        msg.arg1 = 12;
		                                        msg.obj = bundle;
		                                        mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
		                                    }
		                            	}else{
		                            		if (RCSApp.NOTIFY_RECEIVE) {
			                                    if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
			                                        int conversationNum = MsgUtil.getConversationNum();
			                                        if (conversationNum != 0) {
			                                        	int unread = MsgUtil.getConversationUnreadNum();

			                                            mWorkHandler.removeMessages(TOKEN_NOTIFY);
			                                            android.os.Message msg = mWorkHandler.obtainMessage();
			                                            msg.what = TOKEN_NOTIFY;
			                                            Bundle bundle = new Bundle();
			                                            bundle.putInt("conversationNum", conversationNum);
			                                            bundle.putInt("unread", unread);
			                                            bundle.putString("message", "");
			                                            bundle.putString("address", from);
			                                            bundle.putInt("content_type", content_type);
			                                            msg.arg1 = 0;
			                                            msg.obj = bundle;
			                                            mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
			                                        }
			                                    }
			                                }
		                            	}
		                                
		                            }
		                        }
	                        }
	                    }else {
	                        // Other file types: only type 6 produces a row, through a posted
	                        // MSG_IM_RECV_FILE_MSG_DONE; the receipt is sent in every case.
	                        onFileRcvMsg(0, ex, null, from, message.getPacketID(), message.getTimeStamp());
	                        responseDeliverReceipt(message);
	                    }
	                } else {
	                    boolean asRead = false;
	                    synchronized (mLock) {
	                        if (from.equals(mCurrentRecipient)) {
	                            asRead = true;
	                        }
	                    }

	                    ContentValues values = new ContentValues();
	                    values.put("_content", message.getBody());
	                    values.put("_packet_id", message.getPacketID());
	                    values.put("_content_type", 0);
	                    values.put("_conversation_id", id);
	                    values.put("_read", (asRead ? 0 : 1));
	                    values.put("_send_recv", 1);
	                    values.put("_address", from);
	                    values.put("_status", 5);
	                    values.put("_time", message.getTimeStamp());
	                    // Text passes the code 11 check. Accepted letter messages then notify with
	                    // arg1 12 whatever the switches say; other messages follow the normal
	                    // checks.
	                    boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 11);
	                    if(result){
	                    	mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
		                    responseDeliverReceipt(message);
		                    if (mCurrentRecipient == null || !mCurrentRecipient.equals(from)) {
		                    	if(FeatherLetterManager.getInstance(mContext).isLetterMsg(message)){//展翅消息
		                    		int conversationNum = MsgUtil.getConversationNum();
		                            if (conversationNum != 0) {
		                                int unread = MsgUtil.getConversationUnreadNum();

		                                mWorkHandler.removeMessages(TOKEN_NOTIFY);
		                                Bundle bundle = new Bundle();
		                                bundle.putString("address", from);
		                                bundle.putString("message", message.getBody());
		                                bundle.putInt("content_type", 0);
		                                bundle.putInt("conversationNum", conversationNum);
		                                bundle.putInt("unread", unread);
		                                final android.os.Message msg = mWorkHandler.obtainMessage();
		                                msg.what = TOKEN_NOTIFY;
		                                msg.arg1 = 12;
		                                msg.obj = bundle;
		                                mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
		                            }
		                    	}else{
		                    		if (RCSApp.NOTIFY_RECEIVE) {
		                                if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
		                                    int conversationNum = MsgUtil.getConversationNum();
		                                    if (conversationNum != 0) {
		                                        int unread = MsgUtil.getConversationUnreadNum();

		                                        mWorkHandler.removeMessages(TOKEN_NOTIFY);
		                                        Bundle bundle = new Bundle();
		                                        bundle.putString("address", from);
		                                        bundle.putString("message", message.getBody());
		                                        bundle.putInt("content_type", 0);
		                                        bundle.putInt("conversationNum", conversationNum);
		                                        bundle.putInt("unread", unread);
		                                        final android.os.Message msg = mWorkHandler.obtainMessage();
		                                        msg.what = TOKEN_NOTIFY;
		                                        msg.arg1 = 0;
		                                        msg.obj = bundle;
		                                        mWorkHandler.sendMessageDelayed(msg, NOTIFY_TIME_DELAY);
		                                    }
		                                }
		                            }
		                    	}
		                    }
	                    }
	                }
	            }
	        }
	    }
    }

    /**
     * Loads a group conversation's members into mMembersMap. It reads the conversation row, then
     * its recipient (column 1 of the conversation projection is the recipient id), whose address
     * is the group id, then the group's _members. The current user's formatted number is put first
     * when missing, so a stored a;b for user c gives [c, a, b].
     */
    public void checkMembers(int conversationId) {
        Cursor cur = mContext.getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                Conversation.sRcsConversationColumns,
                "_id = " + conversationId,
                null, null);
        if (cur != null && cur.moveToNext()) {
            Cursor re_cur = mContext
                    .getContentResolver()
                    .query(RcsContract.Recipient.CONTENT_URI,
                            new String[] { "_address" },
                            "_id =" + cur.getInt(1), null, null);
            if (re_cur != null && re_cur.moveToNext()) {
                Cursor gp_cur = mContext
                        .getContentResolver()
                        .query(RcsContract.Group.CONTENT_URI,
                                new String[] { "_members" },
                                "_contribution_id = ?", new String[] { String.valueOf(re_cur.getString(0)) }, null);
                if (gp_cur != null && gp_cur.moveToNext()) {
                    String[] members;
                    if (gp_cur.getString(0).contains(CommonUtil.formatPhoneNum(StringUtils.removeAppKey(ProfileDO.getInstance().imacct)))) {
                    	 members = gp_cur.getString(0).split(";");
                    } else {
                    	 members = (CommonUtil.formatPhoneNum(StringUtils
                                .removeAppKey(ProfileDO.getInstance().imacct)) + ";" + gp_cur
                                .getString(0)).split(";");
                    }
                    if (members != null) {
                        mMembersMap.put(conversationId, members);
                    }
                }
                if (gp_cur != null) {
                    gp_cur.close();
                }
            }
            if (re_cur != null) {
                re_cur.close();
            }
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Shows a single-chat notification under id 103. Pictures, audio and files show a type label
     * instead of text; other bodies are cut to 100 characters. The sender and text appear only
     * when both the global detail switch and this contact's detail flag are on; otherwise a
     * generic new-message line is used. Vibration and sound follow the same rules as in
     * showTeamNotification.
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
        if (contactInfo == null) {
            addr = mAddress;
        } else {
            addr = contactInfo.name;
        }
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
        long[] vv = {0, 150, 100, 150};
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext)
                .setSmallIcon(R.drawable.public_icon_tabbar_msg_pre)
                .setContentTitle(title)
                .setContentText(EmojiManager.addSmileyTipSpans(contentText))
                .setTicker(RCSApp.NOTIFY_SHOW_DETAIL && MsgUtil.isRecipientNotifyDetailReceive(mAddress, 0) ? addr + ":" + EmojiManager.addSmileyTipSpans(message) : mContext.getString(R.string.a_new_msg_notify))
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
     * Letter notification: it shows the letter label in place of the message and forces the
     * default sound, regardless of the ring, vibrate or quiet-period settings. The tap target
     * follows the same one-or-many rule as chat notifications.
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
     * DEFAULT_SOUND when ringing is enabled, otherwise 0, which asks for no default sound,
     * vibration or lights.
     */
    private int getDefaultFlag() {
        int flag = 0;
        if (MailSetting.isRing) {
            flag |= Notification.DEFAULT_SOUND;
        }
        return flag;
    }

    /**
     * True when the current minute falls inside the quiet period from strNoDisturbingStart to
     * strNoDisturbingEnd. A parse failure leaves it true.
     */
    private boolean checkDisturbing() {
        boolean isCurrent = true;
        // Parsing HH:mm values puts all three times on the same reference day, so comparing
        // getTime compares minutes of the day.
        SimpleDateFormat simp = new SimpleDateFormat("HH:mm");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String strDate = simp.format(curDate);
        String strDateStart = MailSetting.strNoDisturbingStart;//开始时间 
        String strDateEnd = MailSetting.strNoDisturbingEnd;//结束时间 

        try {
            Date curTime = simp.parse(strDate);
            Date startTime = simp.parse(strDateStart);
            Date endTime = simp.parse(strDateEnd);

            if (endTime.getTime() - startTime.getTime() >= 0) {//正序，即结束时间大于开始时间
                // Window within one day, exclusive at both ends: with 12:00-14:00, 13:00 is quiet
                // and 12:00 is not.
                if (curTime.getTime() > startTime.getTime() && curTime.getTime() < endTime.getTime()) {
                    isCurrent = true;
                } else {
                    isCurrent = false;
                }
            } else {//逆序，即结束时间小于开始时间
                // Window across midnight: a time from end to start, inclusive, is outside the
                // quiet period. With 22:00-07:00, 12:00 is not quiet and 23:30 is.
                if ((curTime.getTime() <= startTime.getTime() && curTime.getTime() >= endTime.getTime())
                        || (curTime.getTime() >= startTime.getTime() && curTime.getTime() <= endTime.getTime())) {
                    isCurrent = false;
                } else {
                    isCurrent = true;
                }
            }

        } catch (ParseException e) {
            MyLogger.getLogger("all").e("", e);
        }

        return isCurrent;
    }


    /**
     * Shows a group-chat notification under id 103, or nothing when message is null. The group's
     * subject, or a default prefix, labels the text, and the sender's contact name labels the
     * ticker when known. With one conversation the tap opens that group through notification_type
     * 4 with its conversation id and title, loading the conversation into ConversationCache if it
     * is not there. With several it opens the list.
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
                // With several conversations the text is a count summary, so the group prefix is
                // dropped.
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
                int conversationId = MsgUtil.getConversationId(1, groupId, 1);
                // If the group has no conversation, no notification is shown at all.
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
                    // The group subject is the title; the conversation's display name is used when
                    // the group row is missing.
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
     * Group variant of the letter notification: the letter label instead of the message, the
     * default sound forced, and the same open-group tap target as showGroupChatNotification.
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
     * Vibration used for the open task instead of a notification: 50 ms pause, 100 ms on, 50 ms
     * pause, 100 ms on, played once because repeat is -1.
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
        // Login state 2 after authentication.
        sendLoginStateBroadcast(2);
    }

    @Override
    public void connectionClosed() {
        logger.w("connectionClosed normal ,or reconnect aborted");
        // State 0 after a normal close or an aborted reconnect.
        sendLoginStateBroadcast(0);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        logger.e("connectionClosedOnError");
        // A conflict stream error is how an XMPP server closes a session that another login of the
        // same account and resource has replaced. The UI is told through user_conflict instead of
        // a plain state change.
        boolean isConflict = "stream:error (conflict)".equals(e.getMessage());
        // Runs first, so the connection is shut down in either case.
        doConnectionClosedOnError();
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
        // After a reconnect, receipts are enabled again and presence is re-sent, which also
        // retries the stored offline fetches.
        enableDeliverReceiptPacket();
        try {
            sendOnlinePacket();
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

	/**
	 * Result callback for createMultiUserChat; doCreateMultiUserChat reports failures with
	 * REASON_NON.
	 */
	public interface CreateGroupListener {
		static final int REASON_NON = 0;
		static final int REASON_SESS_CANCEL = -2;
		static final int REASON_SESS_ESATB_FAIL = -1;

        public void onGroupCreateFailed(int reason);

		void onGroupCreateSuccess(int conversationId, String contributionId);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		logger.d("reconnectionFailed");
	}

	/**
	 * Stops the work thread's looper, which discards queued and delayed work, pending
	 * notifications included, and stops both senders.
	 */
	public void release() {
		if (mWorkHandler != null)
			mWorkHandler.getLooper().quit();
		if (mSender != null) {
			mSender.stop();
		}
		if (fSender != null) {
			fSender.stop();
		}
	}

	/**
	 * Records the open conversation. Pass null when the user leaves it, so its messages count as
	 * unread and notify again.
	 */
	public void setCurrentRecipient(String address) {
		synchronized (mLock) {
			this.mCurrentRecipient = address;
		}
	}

	public long getmCurrentTaskId() {
		return mCurrentTaskId;
	}

	public void setmCurrentTaskId(long mCurrentTaskId) {
		synchronized (mLock) {
			this.mCurrentTaskId = mCurrentTaskId;
		}
	}

	/**
	 * Sends through MessageSender when the chat has a participant; otherwise the call is silently
	 * ignored.
	 */
	public void sendChatMessage(Chat chat, String content, Uri uri, boolean notifyOnly) {
		if (chat != null && chat.getParticipant() != null) {
			mSender.sendChatMessage(chat, content, uri, notifyOnly);
		}
	}
	public void sendLetterMessage(Chat chat, String content, Uri uri, boolean notifyOnly) {
		if (chat != null && chat.getParticipant() != null) {
			mSender.sendLetterMessage(chat, content, uri, notifyOnly);
		}
	}
	public void sendGroupTeamMessage(Chat chat, String content, Uri uri, boolean notifyOnly) {
		if (chat != null && chat.getParticipant() != null) {
			mSender.sendGroupTeamMessage(chat, content, uri, notifyOnly);
		}
	}

	/**
	 * Looks up or creates the room's MultiUserChat, which is null when no connection is set and is
	 * passed on unchanged.
	 */
	public void sendMultiUserChatMessage( QuitGroupInfo qInfo , String content, Uri uri, boolean notifyOnly){
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		mSender.sendMultiUserChatMessage(muc, content, uri, notifyOnly ,qInfo);
	}

	public void sendMultiUserLetterMessage( QuitGroupInfo qInfo , String content, Uri uri, boolean notifyOnly){
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		mSender.sendMultiUserLetterMessage(muc , content, uri, notifyOnly, qInfo);
	}

	/**
	 * Nothing is sent when the first number is empty.
	 */
	public void sendMultiPageMessage(String[] numbers, String content, Uri uri, boolean notifyOnly) {
		if(!TextUtils.isEmpty(numbers[0])){
			mSender.sendMultiPageMessage(numbers, content, uri, notifyOnly);
		}
	}

	public void sendFile(Chat chat, FileUtil.FileInfo fi, int threadId) {
		fSender.sendFile(chat, fi, threadId);
	}

	public void sendGroupFile(String address,String groupUri,String subject ,FileUtil.FileInfo fi, int threadId) {
		fSender.sendGroupFile(address, groupUri, subject, fi, threadId);
	}
	public void preSendFile(String destAddress, FileUtil.FileInfo fi, int contentType) {
		fSender.preSendFile(destAddress, fi, contentType);
	}

	/**
	 * Queues deleting a conversation; negative ids are ignored. In doDeleteConversation the type
	 * decides whether a notification or approval table is cleared instead of messages.
	 */
	public void deleteConversation(int conversationId, int conversationType) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_DELETE_CONVERSATION;// delete conversation
		message.arg1 = conversationId;
		message.arg2 = conversationType;
		message.sendToTarget();
	}

	/**
	 * Queues resetting the unread count; negative ids are ignored.
	 */
	public void markConversationReaded(int conversationId) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_MARK_CONVERSATION_READED;// mark conversation as read
		message.arg1 = conversationId;
		message.sendToTarget();
	}

	/**
	 * Queues deleting one message together with the conversation summary update.
	 */
	public void deleteMessage(int conversationId, int messageId) {
		if (conversationId < 0 || messageId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_DELETE_MSG;// delete message
		message.arg1 = conversationId;
		message.arg2 = messageId;
		message.sendToTarget();
	}

	public void markConversationAsTop(int conversationId, boolean isTop) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_MARK_CONVERSATION_TOP;// pin conversation to top
		message.arg1 = conversationId;
		// arg2 carries the flag as 1 or 0.
		message.arg2 = isTop ? 1 : 0;
		message.sendToTarget();
	}

	public void deleteAllMessagesInConversation(int conversationId) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_DELETE_ALL_MSG_IN_CONV;// delete all messages in conversation
		message.arg1 = conversationId;
		message.sendToTarget();
	}

	public void markAllSendingMessageFailed() {
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_MARK_ALL_SENDING_TO_FAILED;// mark all sending messages as failed
		message.sendToTarget();
	}

	/**
	 * Queues creating a group. A missing listener, empty subject or empty address list returns
	 * without any callback.
	 */
	public void createMultiUserChat(CreateGroupListener listener, String subject, String[] addressArray) {
		if (listener == null || TextUtils.isEmpty(subject) || addressArray == null || addressArray.length == 0) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_CREATE_MULTIUSERCHAT;// create group chat
		CreateGroupInfo state = new CreateGroupInfo();
		state.mCreateListener = listener;
		state.mSubject = subject;
		state.mAddressArray = addressArray;
		message.obj = state;
		message.sendToTarget();
	}

	public int ensureConversationExists(int addressType, String destAddress, String[] mList, int conversationType) {
		// type 2 is a group chat with several addresses
		if (conversationType == 2) {
			return MsgUtil.getConversationIdByMulti(addressType, mList, conversationType);
		}
		// Other types address one peer or group through MsgUtil.getConversationId.
		return MsgUtil.getConversationId(addressType, destAddress, conversationType);
	}

	/**
	 * Keeps at most one draft per conversation, as a row with _status 0. An unchanged draft is
	 * left alone; otherwise the draft found is deleted and a new one is inserted with the current
	 * time. A conversation id of -1 does nothing.
	 */
	public void saveDraftMessage(int conversationId, String address, String content) {
		if (conversationId == -1) {
			return;
		}

		ContentResolver resolver = mContext.getContentResolver();
		String[] PROJECTION = {
				"_id",
				"_content"
		};
		String selection = "_conversation_id = ? AND _status = ? ";
		String[] selectionArgs = {
				String.valueOf(conversationId),
				String.valueOf(0)
		};

		Cursor cursor = resolver.query(RcsContract.Message.CONTENT_URI, PROJECTION,
				selection, selectionArgs, null);

		if (cursor != null) {
			int localDraftId = 0;
			String localDraftContent = "";

			// Only the first draft row returned is compared and replaced.
			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				localDraftId = cursor.getInt(0);
				localDraftContent = cursor.getString(1);
				if (content.equals(localDraftContent)) {
					logger.d("draft is not changed, return");
					cursor.close();
					return;
				}
				// Delete old draft.
				Uri uri = ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, localDraftId);
				resolver.delete(uri, null, null);
			}

			ContentValues values = new ContentValues();
			values.put("_content", content);
			values.put("_content_type", Integer.valueOf(0));
			values.put("_conversation_id", Integer.valueOf(conversationId));
			values.put("_read", Integer.valueOf(0));
			values.put("_send_recv", Integer.valueOf(0));
			values.put("_address", address);
			values.put("_status", Integer.valueOf(0));
			values.put("_time", Long.valueOf(MsgUtil.getCurrentTime()));
			resolver.insert(RcsContract.Message.CONTENT_URI, values);
			cursor.close();
		}
	}

	/**
	 * Resolves the conversation by contentType (0 chat, 1 group, anything else a multi-address
	 * conversation of type 2) and saves the draft into it.
	 */
	public void saveDraftMessage(String destination_address, String[] number, String str , int contentType) {
		final int conversationId;
		if(contentType == 0){
			conversationId = MsgUtil.getConversationId(0, destination_address, 0);
		}else if(contentType == 1){
			conversationId = MsgUtil.getConversationId(1 , destination_address , 1);
		}else{
			conversationId = MsgUtil.getConversationIdByMulti(contentType, number, 2);
		}
		saveDraftMessage(conversationId, destination_address, str);
	}

	/**
	 * Deletes every draft row of the conversation and returns how many were deleted; -1 deletes
	 * nothing and returns 0.
	 */
	public int deleteDraft(int conversationId) {
		int delResult = 0;
		logger.d("deleteDraft , conversationId:" + conversationId);
		if (conversationId != -1) {
			String selection = "_conversation_id = ? AND _status = 0";
			String[] selectionArgs = {String.valueOf(conversationId)};
			delResult = mContext.getContentResolver().delete(RcsContract.Message.CONTENT_URI, selection, selectionArgs);
		}
		return delResult;
	}

	/**
	 * Removes the first draft through deleteMessage, so the conversation summary is updated on the
	 * work thread as for any other deletion.
	 */
	public void deleteDraftAfterOnActivityFinish(int conversationId) {
		logger.d("deleteDraftAfterOnActivityFinish , conversationId:" + conversationId);
		if (conversationId != -1) {
			ContentResolver resolver = mContext.getContentResolver();
			String selection = "_conversation_id = ? AND _status = 0";
			Cursor cursor = resolver.query(RcsContract.Message.CONTENT_URI,
					new String[]{"_id"}, selection,
					new String[]{String.valueOf(conversationId)}, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int messageId = cursor.getInt(cursor
							.getColumnIndex("_id"));
					logger.d("deleteDraftAfterOnActivityFinish , conversationId:" + conversationId + ",messageId:" + messageId);
					deleteMessage(conversationId, messageId);
				}
				cursor.close();
			}
		}
	}

	/**
	 * Carries arguments and results for quit, kick and rename requests. doKickGroup replaces mTele
	 * with the member's full JID before reporting.
	 */
	public static class QuitGroupInfo {
		public QuitGroupListener mQuitListener;
		public String mContributionId;
		public String mTele;
		public String mGroupName;
	}

	/**
	 * Queues leaving a group. An empty id reports failure at once on the caller's thread. The
	 * handler carries out the request only when the network is available; otherwise it drops it
	 * without calling the listener.
	 */
	public void quitGroup(String contribution_id, QuitGroupListener quitGroupListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			quitGroupListener.onGroupQuit(false);
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_QUIT_GROUP;// quit group
		QuitGroupInfo qInfo = new QuitGroupInfo();
		qInfo.mQuitListener = quitGroupListener;
		qInfo.mContributionId = contribution_id;
		message.obj = qInfo;
		message.sendToTarget();
	}

	/**
	 * Queues removing the member whose entry contains tele, with the same empty-id and network
	 * rules as quitGroup.
	 */
	public void kickGroup(String contribution_id, String tele, QuitGroupListener groupKickListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			groupKickListener.onGroupQuit(false);
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_USER_KICK_GROUP;// kick member from group
		QuitGroupInfo qInfo = new QuitGroupInfo();
		qInfo.mQuitListener = groupKickListener;
		qInfo.mContributionId = contribution_id;
		qInfo.mTele = tele;
		message.obj = qInfo;
		message.sendToTarget();
	}

	/**
	 * Queues a rename; the handler does not check the network for this request.
	 */
	public void renameSubject(String contribution_id, String tele, String name, QuitGroupListener renameSubjectListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			renameSubjectListener.onGroupQuit(false);
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_RENAME_SUBJECT;// rename group
		QuitGroupInfo qInfo = new QuitGroupInfo();
		qInfo.mQuitListener = renameSubjectListener;
		qInfo.mContributionId = contribution_id;
		qInfo.mTele = tele;
		qInfo.mGroupName = name;
		message.obj = qInfo;
		message.sendToTarget();
	}

	/**
	 * Queues adding members; an empty id returns without calling the listener.
	 */
	public void addMultiUsersToGroup(String contribution_id, String[] addresses, AddUsersListener addUsersListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = MSG_ADD_MULTI_USERS_DONE;// add users to group
		Bundle bundle = new Bundle();
		bundle.putString("contribution_id", contribution_id);
		bundle.putStringArray("addresses", addresses);
		message.setData(bundle);
		message.obj = addUsersListener;
		message.sendToTarget();
	}

	/**
	 * One callback interface for three operations; notifyGroupQuitResult picks the method from the
	 * operation's message type.
	 */
	public interface QuitGroupListener  {
		void onGroupQuit(boolean success);
		void onKickGroup(QuitGroupInfo groupInfo ,boolean isKick);
		void onRenameSubject(QuitGroupInfo groupInfo,boolean isSuccess);
	}

	public interface AddUsersListener {
        public void onAddUsersSuccess(String contribution_id);

        public void onAddUsersFailed(int failedCode);
	}

	/**
	 * Leaves a group by revoking the current user's membership in the room. On success the cached
	 * room object is dropped and the group marked as quit; on a Smack error the failure is
	 * reported. Without a connection there is no room object, and the quit is recorded locally as
	 * a success.
	 */
	private void doQuitGroup(QuitGroupInfo qInfo) {

		logger.d("MS<doQuitGroup> Group contribution id:" + qInfo.mContributionId);
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		if (muc != null) {
			try {
				muc.revokeMembership(StringUtils.getStringWithAppKey(ProfileDO.getInstance().imacct) + "@" + XMPPLoginConfig.getInstance().getXmppServiceName());
				mucMap.remove(StringUtils.removeAppKey(qInfo.mContributionId) + conn.hashCode());
				doQuitGroupInner(qInfo, true, ByPaPlatformMsg.MSG_QUIT_GROUP);
			} catch (SmackException.NotConnectedException e) {
				doQuitGroupInner(qInfo, false, ByPaPlatformMsg.MSG_QUIT_GROUP);
				MyLogger.getLogger("all").e("", e);
			} catch (SmackException.NoResponseException e) {
				doQuitGroupInner(qInfo, false, ByPaPlatformMsg.MSG_QUIT_GROUP);
				MyLogger.getLogger("all").e("", e);
			} catch (XMPPException e) {
				doQuitGroupInner(qInfo, false, ByPaPlatformMsg.MSG_QUIT_GROUP);
				MyLogger.getLogger("all").e("", e);
			}
		} else {
			doQuitGroupInner(qInfo, true, ByPaPlatformMsg.MSG_QUIT_GROUP);
		}
	}

	private void doKickGroup(QuitGroupInfo qInfo) {
		// Uses only a room object already in the cache; when there is none, the kick fails at
		// once.
		MultiUserChat muc = conn == null ? null : mucMap.get(StringUtils.removeAppKey(qInfo.mContributionId) + conn.hashCode());
		if (muc != null) {

			String jid = null;
			Cursor gp_cur = mContext.getContentResolver().query(
					RcsContract.Group.CONTENT_URI, new String[]{"_members"},
					"_contribution_id = ?", new String[]{qInfo.mContributionId}, null);
			// The member is searched for only when the current user's number is in the stored
			// member list; the first entry containing tele is taken.
			if(gp_cur != null && gp_cur.moveToNext()){
				if(gp_cur.getString(0).contains(CommonUtil.formatPhoneNum(StringUtils.removeAppKey(ProfileDO.getInstance().imacct)))){
					String members[] = gp_cur.getString(0).split(";");
					for(String member : members){
						if(member.contains(qInfo.mTele)){
							jid=member;
							break;
						}
					}
				}
			}
			if (!TextUtils.isEmpty(jid)) {
				try {
					// Full JID of the member, which also replaces mTele for the listener.
					jid = jid+"@"+XmppConnectionManager.getInstance().getConnection().getServiceName();
					qInfo.mTele = jid;
					muc.revokeMembership(jid);
					doQuitGroupInner(qInfo, true, ByPaPlatformMsg.MSG_REMOVE_MEMBER);
				} catch (XMPPException.XMPPErrorException e) {
					doQuitGroupInner(qInfo, false, ByPaPlatformMsg.MSG_REMOVE_MEMBER);
					MyLogger.getLogger("all").e("", e);
				} catch (SmackException.NoResponseException e) {
					doQuitGroupInner(qInfo, false, ByPaPlatformMsg.MSG_REMOVE_MEMBER);
					MyLogger.getLogger("all").e("", e);
				} catch (SmackException.NotConnectedException e) {
					doQuitGroupInner(qInfo, false, ByPaPlatformMsg.MSG_REMOVE_MEMBER);
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				qInfo.mQuitListener.onKickGroup(qInfo, false);
			}
			if(gp_cur != null){
				gp_cur.close();
			}
		} else {
			qInfo.mQuitListener.onKickGroup(qInfo, false);
		}
	}

	/**
	 * Renames through the room's changeGroupName. The local subject changes only after the server
	 * call succeeds.
	 */
	private void doRenameGroup(QuitGroupInfo qInfo) {
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		if(muc == null){
			doRenameGroupInner(qInfo, false, ByPaPlatformMsg.MSG_RENAME_GROUP);
			return ;
		}
		try {
			muc.changeGroupName(qInfo.mContributionId, qInfo.mGroupName);
			doRenameGroupInner(qInfo, true, ByPaPlatformMsg.MSG_RENAME_GROUP);
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			doRenameGroupInner(qInfo, false, ByPaPlatformMsg.MSG_RENAME_GROUP);
		}

	}

	/**
	 * Sets _status 3 on outgoing rows (_send_recv 0) whose _status is 1. Reached through
	 * markAllSendingMessageFailed, including from init.
	 */
	private void doMarkAllSendingMessageToFailed() {
		logger.d("MS<doMarkAllSendingMessageToFailed>");
		ContentValues values = new ContentValues();
		values.put("_status", Integer.valueOf(3));

		String selection = "_send_recv = ? AND _status = ? ";
		String[] selectionArgs = {String.valueOf(0),
				String.valueOf(1)};

		mContext.getContentResolver().update(RcsContract.Message.CONTENT_URI, values,
				selection, selectionArgs);
	}

	/**
	 * Grants membership to each non-empty address, reports success, then stores an outgoing invite
	 * notice (content type 5, status 2) in the group conversation. An exception reports failure
	 * with code 0.
	 */
	private void doAddMultiUsersToGroup(String contribution_id, String[] addresses, AddUsersListener mListener) {

		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		MultiUserChat muc = getMuc(contribution_id);
		try {
			ArrayList<String> mList= new ArrayList<String>();
			for(String address : addresses){
				if(address != null && !address.isEmpty()){
					// Each entry becomes a full JID with a resource: the app-keyed account, @, the
					// service, then / and the part before the first underscore, so 123_c becomes
					// ...@service/123.
					String jid = StringUtils.getStringWithAppKey(address) + "@" + connection.getServiceName();
					mList.add(jid+"/"+address.split("_")[0]);
				}
			}
			muc.grantMembership(mList);
			mListener.onAddUsersSuccess(contribution_id);
			int conId = MsgUtil.getConversationId(1, contribution_id, 1);
			ContentValues values = new ContentValues();
			values.put("_content", ByPaPlatformMsg.buildInviteOrQuitViewText(null, null, ByPaPlatformMsg.buildReceiversAddresses(addresses,false), ByPaPlatformMsg.MSG_INVITE ,true));
			values.put("_content_type", Integer.valueOf(5));
			values.put("_conversation_id", Integer.valueOf(conId));
			values.put("_read", Integer.valueOf(0));
			values.put("_send_recv", Integer.valueOf(0));
			values.put("_address", contribution_id);
			values.put("_status", Integer.valueOf(2));
			values.put("_time", Long.valueOf(MsgUtil.getCurrentTime()));
			mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
		} catch (Exception e) {
			MyLogger.getLogger("doAddMultiUsersToGroup").d("add Failed" + e.toString());
			mListener.onAddUsersFailed(0);
		}

	}

	/**
	 * Refreshes a group's members from the server, owner included. It updates mMembersMap and the
	 * stored _members string joined by semicolons. If the current user is no longer listed, it
	 * drops the room's cache entry and leaves the room. It then broadcasts kick_member. A failed
	 * fetch changes nothing.
	 */
	private void onUpdateMemberInGroup(MultiUserChat muc, int conversationId, String contributionId) {
		ArrayList<String> mList = null;
		try {
			mList = MsgUtil.getMemberListWithOwnerfromServer(getMuc(contributionId));
		} catch (XMPPException e1) {
			e1.printStackTrace();
		}
		if (mList != null) {
			mMembersMap.put(conversationId, mList.toArray(new String[mList.size()]));
			StringBuilder sb = new StringBuilder();
			ArrayList<String> addrList = new ArrayList<String>();
			for (String item : mList) {
				sb.append(item).append(";");
				addrList.add(item);
			}
			ContentValues values = new ContentValues();
			values.put("_members", sb.substring(0, sb.length() - 1));
			mContext.getContentResolver().update(RcsContract.Group.CONTENT_URI, values, "_contribution_id = ?", new String[]{contributionId});

			String[] mArray = new String[addrList.size()];
			// leave the room when the current user is no longer a member
			if(!mList.contains(StringUtils.removeAppKey(ProfileDO.getInstance().imacct))){
				mucMap.remove(StringUtils.removeAppKey(contributionId) + conn.hashCode());
				try {
					muc.leave();
				} catch (SmackException.NotConnectedException e) {
					MyLogger.getLogger("all").e("", e);
				}
			}
			Intent intent = new Intent();					
			intent.setAction("kick_member");							
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Stores a new group subject by contribution id.
	 */
	private void onUpdateSubjectInGroup(String subject, int conversationId, String contributionId) {
		ContentValues values = new ContentValues();
		values.put("_subject", subject);
		mContext.getContentResolver().update(RcsContract.Group.CONTENT_URI, values, "_contribution_id = ?", new String[]{contributionId});
	}

	/**
	 * Request data carried from createMultiUserChat to the work thread.
	 */
	private class CreateGroupInfo {
		public String mSubject;
		public String[] mAddressArray;
		public CreateGroupListener mCreateListener;
	}

    /**
     * Creates a persistent members-only room. The current user is taken out of the address list,
     * and the room id is fffff followed by the current milliseconds. The room is created with the
     * user's number as nickname and configured through setForm. The group is then stored locally,
     * the listener gets the new conversation and room ids, and a creation notice goes to the room.
     * On failure the listener is told and the half-made room is cancelled and destroyed. With no
     * connection nothing happens and no callback is made.
     */
    private void doCreateMultiUserChat(CreateGroupInfo info) {
        CreateGroupListener listener = info.mCreateListener;
        String roomName = info.mSubject;
		String[] addresses = info.mAddressArray;
		ArrayList<String> addressList = new ArrayList<String>();
        for (int i = 0; i < addresses.length; i++) {
            // Drops any entry that contains the own account; the creator is added separately to
            // the notice list.
            if (!addresses[i].contains(ProfileDO.getInstance().imacct)) {
                addressList.add(addresses[i]);
			}
		}
        String[] addressesChange = addressList.toArray(new String[addressList.size()]);
        XMPPConnection xmppService = XmppConnectionManager.getInstance().getConnection();
        if (xmppService != null) {
            // create session
            String roomId = "fffff" + System.currentTimeMillis();
            MultiUserChat muc = null;
            try {
                muc = getMuc(roomId);
                muc.create(StringUtils.removeAppKey(ProfileDO.getInstance().imacct).split("_")[0]);
                muc.sendConfigurationForm(setForm(xmppService, muc, roomName, addressesChange));

                int id = onCreateMUCDBInsert(roomId, info.mSubject, addressesChange,
                        StringUtils.removeAppKey(ProfileDO.getInstance().imacct), RCSApp
                        .getInstance(), true);
                listener.onGroupCreateSuccess(id, roomId);
                // 只有创建群聊会话成功的情况下才发送离线消息
                ArrayList<String> list = new ArrayList<String>();
                for (String str : addressesChange) {
                    list.add(str.split("_")[0]);
                }
                // 将自己加入
                list.add(0, ProfileDO.getInstance().imacct.split("_")[0]);
                // 增加成员通知消息的扩展
                sendMemberUpdateMessage(muc, roomId, roomName, list,
                        MemberUpdatedMessageExtention.Type.TYPE_CREATEGROUP);
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
                listener.onGroupCreateFailed(CreateGroupListener.REASON_NON);
                mucMap.remove(roomId);
                try {
                    muc.sendConfigurationForm(new Form("cancel"));
                } catch (Exception e1) {
                    MyLogger.getLogger("Exception").e("", e1);
                }
                try {
                    muc.destroy("create error", null);
                } catch (Exception e1) {
                    MyLogger.getLogger("all").e("", e1);
                }
            }
        }
    }

    /**
     * Sends a groupchat message to the room carrying the member extension and a body naming the
     * creator and the members. Errors are only logged.
     */
    private void sendMemberUpdateMessage(MultiUserChat muc, String groupId, String groupName,
            ArrayList<String> memberList, MemberUpdatedMessageExtention.Type type) {
        Message msg = null;
        try {
            msg = new Message(muc.getRoom(), Message.Type.groupchat);

            MemberUpdatedMessageExtention msgExtension = new MemberUpdatedMessageExtention(type);
            msgExtension.setGroupId(groupId);
            msgExtension.setGroupName(groupName);
            msgExtension.setMembers(memberList);

            StringBuffer sb = new StringBuffer();
            for (String member : memberList) {
                // Members are normalised to the account format before the name lookup, as for
                // incoming creation notices.
                if (!member.contains("_")) {
                    if (!member.contains("+86")) {
                        member = "+86" + member;
                    }
                    member += "_" + ProfileDO.getInstance().groupCode;
                }
                sb.append(ByPaPlatformMsg.getNameByImacct(member));
                sb.append("、");
            }
            msg.setBody(ProfileDO.getInstance().name + "创建群(" + groupName + "),成员包括: " + sb.toString());
            msg.addExtension(msgExtension);
            muc.sendMessage(msg);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * 当有群创建，发送群创建通知插入数据库
     */
    public static int onCreateMUCDBInsert(String contributionId, String subject,
            String[] memberList, String ChairMan, Context context, boolean needInsertNotifyMsg) {
        int id = -1;
        try {
            if (!MsgUtil.isGroupExist(contributionId)) {
                ContentValues values = new ContentValues();
                values.put("_contribution_id", contributionId);
                values.put("_uri", "");
                values.put("_subject", subject);
                values.put("_portrait", contributionId);
                StringBuilder sb = new StringBuilder();
                sb.append(ChairMan).append(";");
                for (String address : memberList) {
                    sb.append(address).append(";");
                }
                values.put("_members", sb.substring(0, sb.length() - 1));
                values.put("_chairman", ChairMan);
                // 进行本地数据库插入
                context.getContentResolver().insert(RcsContract.Group.CONTENT_URI, values);

                int recipientId = -1;
                Cursor cur = RCSApp
                        .getInstance()
                        .getContentResolver()
                        .query(RcsContract.Recipient.CONTENT_URI,
                                new String[] {
                                        "_id",
                                        "_address_type",
                                        "_address",
                                        "_notify"
                                },
                                "_address=?", new String[] {
                                        contributionId
                                },
                                null);
                if (cur != null) {
                    if (cur.moveToNext()) {
                        recipientId = cur.getInt(0);
                        cur.close();
                    } else {
                        cur.close();
                    }
                }

                if (recipientId == -1) {
                    ContentValues values1 = new ContentValues();
                    values1.put("_address_type", 1);
                    values1.put("_address", contributionId);
                    values1.put("_notify", 11);
                    Uri uri = context.getContentResolver().insert(RcsContract.Recipient.CONTENT_URI,
                            values1);
                    // Row id from the second path segment of the returned Uri.
                    String idString = uri.getPathSegments().get(1);
                    recipientId = Integer.valueOf(idString);
                }

            }

            id = MsgUtil.getConversationId(1, contributionId, 1);
            if (needInsertNotifyMsg)
                doInsertNotifyMessage(id, contributionId, memberList, ChairMan, context);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return id;
    }

    /**
     * 根据群信息插入一条动态消息到对话中 example:你邀请管理员、张三、李四加入了群聊
     */
    public static void doInsertNotifyMessage(int convId, String address, String[] memberList,
            String chairMan, Context context) {
        if (convId != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append("你邀请");
            for (String member : memberList) {
                if (!chairMan.equals(member)) {
                    ContactInfo contactInfo = ContactsUtil.getInstance(context).getContactByImacct(member);
                    sb.append(contactInfo == null ? member : contactInfo.name);
                    sb.append("、");
                }
            }
            // Removes the trailing 、 after the last name.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("加入了群聊");
            ContentValues values = new ContentValues();
            values.put("_content", sb.toString());
            values.put("_content_type", 5);
            values.put("_conversation_id", convId);
            values.put("_read", 0);
            values.put("_send_recv", 0);
            values.put("_address", address);
            values.put("_status", 2);
            values.put("_time", MsgUtil.getCurrentTime());
            context.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
        }
    }

    /**
     * 设置群的形式
     */
    private Form setForm(XMPPConnection xmppService, MultiUserChat muc, String roomName,
            String[] addresses) {
        Form submitForm = null;
        try {
            Form form = muc.getConfigurationForm();
            submitForm = form.createAnswerForm();
            List<FormField> fields = form.getFields();
            for (FormField field : fields) {
                if (!"hidden".equals(field.getType())
                        && field.getVariable() != null) {
                    // Sets the default value as the answer
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            List<String> memberList = new ArrayList<String>();
            for (String address : addresses) {
                // Member JIDs use the same account@service/resource form as
                // doAddMultiUsersToGroup.
                memberList.add(StringUtils.getStringWithAppKey(address) + "@"
                        + xmppService.getServiceName() + "/" + address.split("_")[0]);
            }
            submitForm.setAnswer("muc#roomconfig_roommembers", memberList);
            submitForm.setAnswer("muc#roomconfig_roomname", roomName);
            submitForm.setAnswer("muc#roomconfig_roomdesc", roomName);
            submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            submitForm.setAnswer("muc#roomconfig_membersonly", true);
            submitForm.setAnswer("muc#roomconfig_allowinvites", true);//允许邀请
            submitForm.setAnswer("muc#roomconfig_publicroom", false);
            submitForm.setAnswer("muc#roomconfig_isdiscussionroom", true);
            submitForm.setAnswer("muc#roomconfig_changesubject", true);
            submitForm.setAnswer("muc#roomconfig_enablelogging", true);
            submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
            submitForm.setAnswer("x-muc#roomconfig_registration", false);
            List<String> list = new ArrayList<String>();
            list.add("anyone");
            submitForm.setAnswer("muc#roomconfig_whois", list);
            List<String> list1 = new ArrayList<String>();
            list1.add("0");
            submitForm.setAnswer("muc#roomconfig_maxusers", list1);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return submitForm;
    }

    /**
     * doDeleteAllMessageInConv
     *
     * @param conversationId        conversation id
     * @param updateConversationNow update conversation now
     */
    private void doDeleteAllMessageInConv(int conversationId, boolean updateConversationNow) {
        logger.d("MS<doDeleteAllMessageInConv> conversation id: " + conversationId
                + ", update conversation: " + updateConversationNow);

        ContentResolver contentResolver = mContext.getContentResolver();
        String[] MESSAGE_DETAIL_PROJECTION = new String[] {
                "_content_type",
                "_content"
        };
        String selection = "_conversation_id = ? ";
        String[] selectionArgs = new String[] {
                String.valueOf(conversationId)
        };
        Cursor cursor = contentResolver.query(RcsContract.Message.CONTENT_URI, MESSAGE_DETAIL_PROJECTION,
                selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Content types 1 and 2 hold a local path in _content once their download has
                // finished.
                int contentType = cursor.getInt(0);
                // content types 1 and 2 keep a local file path in _content
                if (contentType == 2
                        || contentType == 1) {
                    String filePath = cursor.getString(1);
                    File file = new File(filePath);
                    if (file.exists()) {
                        logger.d("MS<doDeleteAllMessageInConv> delete file: " + filePath);
                        file.delete();
                    }
                }
            }

            cursor.close();
        }
        // delete message of conversation, notify conversation content changed.
        int num = contentResolver.delete(RcsContract.Message.CONTENT_URI, selection, selectionArgs);
        // doDeleteConversation passes false because it deletes the conversation row right
        // afterwards.
        if (num > 0 && updateConversationNow) {
            ContentValues values = new ContentValues();
            values.put("_total_count", 0);
            values.put("_unread_count", 0);
            values.put("_msg_content", "");
            values.put("_msg_content_type", 0);
            values.put("_msg_status", 5);
            contentResolver.update(
                    ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId), values,
                    null, null);
        }
    }

    /**
     * doDeleteAllPMessageInConv
     */
    private void doDeleteAllPMessageInConv() {
        logger.d("MS<doDeleteAllPMessageInConv>");
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor qCursor = contentResolver.query(RcsContract.PConversation.CONTENT_URI, null, null, null,
                null);
        while (qCursor != null && qCursor.moveToNext()) {
            String pa_uuid = qCursor.getString(qCursor.getColumnIndex("_pa_uuid"));
            doDeletePConversation(pa_uuid);
        }
        if (qCursor != null) {
            qCursor.close();
        }

    }

    /**
     * doDeletePConversation
     *
     * @param pa_uuid pa uuid
     */
    private void doDeletePConversation(String pa_uuid) {
        logger.d("MS<doDeletePConversation> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        doDeletePMessageInConv(pa_uuid);
        contentResolver.delete(RcsContract.PConversation.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.PConversation.CONTENT_URI, null);

    }

    /**
     * doDeletePMessageInConv
     *
     * @param pa_uuid where condition
     */
    private void doDeletePMessageInConv(String pa_uuid) {
        logger.d("MS<doDeltePMessageInConv> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        Cursor pmCursor = contentResolver.query(RcsContract.PMessage.CONTENT_URI, null, where, whereArgs, null);
        //删除相关media消息
        while (pmCursor != null && pmCursor.moveToNext()) {

            String msg_uuid = pmCursor.getString(pmCursor.getColumnIndex("_msg_uuid"));
            if(!TextUtils.isEmpty(msg_uuid)) {
                contentResolver.delete(RcsContract.MediaBasic.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaBasic.CONTENT_URI, null);

                contentResolver.delete(RcsContract.MediaArticle.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaArticle.CONTENT_URI, null);
            }

        }
        if (pmCursor != null) {
            pmCursor.close();
        }
        contentResolver.delete(RcsContract.PMessage.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.PMessage.CONTENT_URI, null);
    }


    /**
     * Approval counterpart of doDeleteAllPMessageInConv.
     */
    private void doDeleteAllAMessageInConv() {
        logger.d("MS<doDeleteAllAMessageInConv>");
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor qCursor = contentResolver.query(RcsContract.ApprovalConversation.CONTENT_URI, null, null, null,
                null);
        while (qCursor != null && qCursor.moveToNext()) {
            String pa_uuid = qCursor.getString(qCursor.getColumnIndex("_pa_uuid"));
            doDeleteAConversation(pa_uuid);
        }
        if (qCursor != null) {
            qCursor.close();
        }

    }

    /**
     * Approval counterpart of doDeletePConversation.
     */
    private void doDeleteAConversation(String pa_uuid) {
        logger.d("MS<doDeletePConversation> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        doDeleteAMessageInConv(pa_uuid);
        contentResolver.delete(RcsContract.ApprovalConversation.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.ApprovalConversation.CONTENT_URI, null);

    }

    /**
     * doDeleteAMessageInConv
     *
     * @param pa_uuid where condition
     */
    private void doDeleteAMessageInConv(String pa_uuid) {
        logger.d("MS<doDeltePMessageInConv> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        Cursor pmCursor = contentResolver.query(RcsContract.ApprovalMessage.CONTENT_URI, null, where, whereArgs, null);
        //删除相关media消息
        while (pmCursor != null && pmCursor.moveToNext()) {

            String msg_uuid = pmCursor.getString(pmCursor.getColumnIndex("_msg_uuid"));
            if(!TextUtils.isEmpty(msg_uuid)) {
                contentResolver.delete(RcsContract.MediaBasic.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaBasic.CONTENT_URI, null);

                contentResolver.delete(RcsContract.MediaArticle.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaArticle.CONTENT_URI, null);
            }

        }
        if (pmCursor != null) {
            pmCursor.close();
        }
        contentResolver.delete(RcsContract.ApprovalMessage.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.ApprovalMessage.CONTENT_URI, null);
    }


    /**
     * doMarkConversationTop
     *
     * @param conversationId conversation id
     * @param topStatus whether the conversation is pinned
     */
    private void doMarkConversationTop(int conversationId, boolean topStatus) {
        logger.d("MS<doMarkConversationTop> conversation id: " + conversationId);

        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // Pinning takes the next value of the static maxPriority, so the conversation pinned last
        // ranks highest: maxPriority 4 gives 5. Unpinning writes 0.
        int topValue = 0;
        if (topStatus) {
            topValue = ++ConversationListActivity.maxPriority;
        }

        values.put("_top", topValue);
        contentResolver.update(
                ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId), values, null,
                null);
    }

    /**
     * Runs queued work one item at a time on the HandlerThread. Each case unpacks what its posting
     * method put into arg1, arg2, obj or the data Bundle.
     */
    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            logger.d("handleMessage " + msg.what);
            switch (msg.what) {
            case MSG_ENABLE_DELIVER:
                doEnableDeliverReceiptPacket();
                break;
            case MSG_USER_MARK_CONVERSATION_READED:
                doMarkConversationRead(msg.arg1);
                break;
            case MSG_USER_DELETE_CONVERSATION:
                doDeleteConversation(msg.arg1, msg.arg2);
                break;
            case MSG_USER_DELETE_MSG:
                doDeleteMessage(msg.arg1, msg.arg2);
                break;
            case MSG_USER_MARK_CONVERSATION_TOP:
                doMarkConversationTop(msg.arg1, msg.arg2 == 1);
                break;
            case MSG_USER_DELETE_ALL_MSG_IN_CONV:
                doDeleteAllMessageInConv(msg.arg1, true);
                break;
            case MSG_IM_RECV_CHAT_MSG:
                logger.e("单条接收单聊消息");
                onChatRecvMsg((Message) msg.obj);
                break;
            case MSG_IM_RECV_GROUPCHAT_MSG:
                logger.e("单条接收群消息");
                onMucRecvMsg((Message) msg.obj);
                break;
            case MSG_IM_RECV_FILE_MSG_DONE:
                Bundle dataRecv = (Bundle) msg.obj;
                // isAfter false inserts a new row; true only fills in the file path of the
                // existing row.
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
            case TOKEN_NOTIFY:
                Bundle dataMsg = (Bundle) msg.obj;
                // Task pushes (arg1 10) are handled first and shown regardless of isStopMsgNotify.
                if (msg.arg1 == 10) {
                    TaskPushMessage pushmessage = dataMsg.getParcelable("pushmessage");
                    TaskNotification.getInstance(mContext).showTaskFlowNotification(pushmessage);
                } else if (msg.arg1 == 0 && !isStopMsgNotify) {
                    showChatNotification(dataMsg.getString("address"), dataMsg.getString("message"),
                            dataMsg.getInt("content_type"), dataMsg.getInt("conversationNum"), dataMsg.getInt("unread"));
                } else if (msg.arg1 == 12) {
                    if (msg.arg2 == 1) {
                        showGroupLetterNotification(dataMsg.getString("contributionId"), dataMsg.getString("address"),
                                dataMsg.getString("message"), dataMsg.getInt("content_type"),
                                dataMsg.getInt("conversationNum"), dataMsg.getInt("unread"));
                    } else {
                        showLetterNotification(dataMsg.getString("address"), dataMsg.getString("message"),
                                dataMsg.getInt("content_type"), dataMsg.getInt("conversationNum"),
                                dataMsg.getInt("unread"));
                    }
                } else if (!isStopMsgNotify && msg.arg1 == 1) {
                    showGroupChatNotification(dataMsg.getString("contributionId"), dataMsg.getString("address"),
                            dataMsg.getString("message"), dataMsg.getInt("content_type"),
                            dataMsg.getInt("conversationNum"), dataMsg.getInt("unread"));
                } else if (msg.arg1 != 0 && msg.arg1 != 1) {
                    // Any other arg1, such as 9 from team pushes, shows the team notification.
                    showTeamNotification(dataMsg.getString("address"), dataMsg.getString("message"),
                            dataMsg.getInt("content_type"));
                }
                break;
            case IMAGE_DOWNLOAD:
                Bundle dataImg = msg.getData();
                new ImageDownLoadAsyncTask((Activity) msg.obj, dataImg.getString("address"), dataImg.getString("url"),
                        dataImg.getString("filePath"),
                        (ImageBrowserActivity.MyFetchFileListener) dataImg.getSerializable("file_listener")).execute();
                break;
            case FILE_DOWNLOAD:
                Bundle dataImg2 = msg.getData();
                MyFileDownLoadAsyncTask myFileDownLoadAsyncTask = new MyFileDownLoadAsyncTask(dataImg2.getInt("id"),
                        dataImg2.getString("url"), dataImg2.getString("filePath"), (FileTransferListener) msg.obj);
                // Registered before execute, so the task can be found and stopped while it runs.
                mTaskDownMap.put(dataImg2.getInt("id"), myFileDownLoadAsyncTask);
                myFileDownLoadAsyncTask.execute();
                break;
            case MSG_GET_CONFERENCE_DATA:
                doInitConferenceData();
                break;
            case MSG_USER_CREATE_MULTIUSERCHAT:
                doCreateMultiUserChat((CreateGroupInfo) msg.obj);
                break;
            case MSG_USER_QUIT_GROUP:
                // Quit and kick requests are skipped entirely while offline.
                if (NetworkUtil.isNetworkAvailable(mContext))
                    doQuitGroup((QuitGroupInfo) msg.obj);
                break;
            case MSG_USER_KICK_GROUP:
                if (NetworkUtil.isNetworkAvailable(mContext))
                    doKickGroup((QuitGroupInfo) msg.obj);
                break;
            case MSG_RENAME_SUBJECT:
                doRenameGroup((QuitGroupInfo) msg.obj);
                break;
            case MSG_ADD_MULTI_USERS_DONE:
                Bundle dataAdd = msg.getData();
                doAddMultiUsersToGroup(dataAdd.getString("contribution_id"), dataAdd.getStringArray("addresses"),
                        (AddUsersListener) msg.obj);
                break;
            case MSG_USER_MARK_ALL_SENDING_TO_FAILED:
                doMarkAllSendingMessageToFailed();
                break;
            case MSG_SEND_ONLINE_PACKET:
                doSendOnlinePacket();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Resets a conversation's unread count; when there were unread messages, notification id 0 is
     * cancelled first.
     */
    private void doMarkConversationRead(int conversationId) {
        logger.d("MS<doMarkConversationRead> id: " + conversationId);
        Cursor cursor = mContext.getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                new String[] { "_unread_count" }, "_id = ? ",
                new String[] { String.valueOf(conversationId) }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                if (cursor.getInt(0) > 0) {
                    ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
                }
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("_unread_count", 0);
        mContext.getContentResolver().update(RcsContract.Conversation.CONTENT_URI, values,
                "_id = ? ", new String[] { String.valueOf(conversationId) });
    }


    /**
     * Notification and approval conversations clear their whole table; other conversations delete
     * their messages without the summary update. The conversation row and its cache entry are
     * removed in every case.
     */
    private void doDeleteConversation(int conversationId, int type) {
        logger.d("MS<doDeleteConversation> id: " + conversationId);
        if (type == RcsContract.Conversation.TYPE_NOTIFICATION) {
            mContext.getContentResolver().delete(RcsContract.Notification.CONTENT_URI, null, null);
        } else if (type == RcsContract.Conversation.TYPE_APPROVAL) {
            mContext.getContentResolver().delete(RcsContract.Approval.CONTENT_URI, null, null);
        } else {
            doDeleteAllMessageInConv(conversationId, false);
        }
        mContext.getContentResolver().delete(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId), null, null);
        ConversationCache.getInstance().deleteConversation(conversationId);
    }

    /**
     * Deletes one message and keeps the conversation summary in step. A voice row's local file is
     * removed first. If the row existed, the total count drops by one and the latest remaining
     * message by time is loaded. If its id is below the deleted one, the summary is rebuilt from
     * that message; otherwise only the count changes. With no messages left the summary is reset.
     */
    private void doDeleteMessage(int convId, int msgId) {
        logger.d("MS<doMarkConversationRead> conversation id: " + convId + ", message id: " + msgId);
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, msgId), new String[] {
                "_content_type", "_content" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // content type 2: the message content is a local file path
                if (cursor.getInt(cursor.getColumnIndexOrThrow("_content_type")) == 2) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("_content"));
                    File file = new File(path);
                    if (file.exists()) {
                        logger.d("MS<doMarkConversationRead> delete file: " + path);
                        file.delete();
                    }
                }
            }
            cursor.close();
        }

        int cnt = resolver.delete(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, msgId), null, null);

        if (cnt == 0) {
            logger.e("The message try to delete is not exist, message id = " + msgId);
            return;
        }

        int totalCnt = 0;
        Cursor convCur = resolver.query(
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
        // Floored at 0: a total of 3 becomes 2, and 0 stays 0.
        totalCnt = Math.max(totalCnt - 1, 0);

        String[] projection = new String[] { "_id", "_content",
                "_content_type", "_status",
                "_time", "_send_recv" };

        // latest remaining message of the conversation
        String selection = "_id IN ( SELECT _id FROM "
                + RcsContract.Message.TABLE_NAME
                + " WHERE _conversation_id = ?  ORDER BY _time DESC  LIMIT 1 ) ";

        Cursor msgCur = resolver.query(RcsContract.Message.CONTENT_URI, projection, selection,
                new String[] { String.valueOf(convId) }, null);

        if (msgCur != null) {
            logger.d("remain size: " + msgCur.getCount());
            if (msgCur.getCount() > 0) {
                msgCur.moveToNext();
                int id = msgCur.getInt(msgCur.getColumnIndexOrThrow("_id"));
                // Deleting id 10 when id 9 is now the latest rebuilds the summary from id 9 and
                // lowers the total from 3 to 2.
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
                    resolver.update(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId), values, null, null);
                } else {
                    logger.d("Latest message is still there, only update conversation's total count to "
                            + totalCnt);
                    ContentValues values = new ContentValues();
                    values.put("_total_count", totalCnt);
                    resolver.update(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId), values, null, null);
                }
            } else {
                logger.d("all message is deleted, update conversation now!");
                ContentValues values = new ContentValues();
                values.put("_total_count", 0);
                values.put("_unread_count", 0);
                values.put("_msg_content", "");
                values.put("_msg_status", -1);
                values.put("_msg_send_recv", -1);
                resolver.update(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId), values, null, null);
            }
            msgCur.close();
        }
    }

    // _notify keeps the receive flag in the tens digit and the detail flag in the units digit
    public void updateRecipientNotifyReceive(String address, boolean isChecked) {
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
            // The units digit, the detail flag, is kept: _notify 11 with receive turned off
            // becomes 0 * 10 + 1 = 1. Detail defaults to 1 when no value could be read.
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

    /**
     * Counterpart for the detail flag in the units digit. The tens digit is kept, so _notify 11
     * with detail turned off becomes 1 * 10 + 0 = 10; the tens digit defaults to 1 when nothing is
     * read.
     */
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

    /**
     * A successful quit marks the group row _quit 1 before the listener is told; a failure only
     * notifies.
     */
    private void doQuitGroupInner(QuitGroupInfo qInfo, boolean success, int msgType) {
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
     * A successful rename stores the new subject locally before notifying.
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
     * True when the stored chairman equals immact; false when the group row is missing.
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
     * Returns the chairman only when it is the current user, without app key; otherwise null.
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


    /**
     * Falls back to the id itself when no subject is stored.
     */
    public String getGroupSubject(String contribution_id) {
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
     * Passes the result to the listener method that matches the operation; no listener, or an
     * unknown type, does nothing.
     */
    private void notifyGroupQuitResult(QuitGroupInfo qInfo, int msgType, boolean success) {
        if (qInfo.mQuitListener != null) {
            switch (msgType) {
            case ByPaPlatformMsg.MSG_QUIT_GROUP:
                qInfo.mQuitListener.onGroupQuit(success);
                break;
            case ByPaPlatformMsg.MSG_REMOVE_MEMBER:
                qInfo.mQuitListener.onKickGroup(qInfo, success);
                break;
            case ByPaPlatformMsg.MSG_RENAME_GROUP:
                qInfo.mQuitListener.onRenameSubject(qInfo, success);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Saves the sender described by a team push as a contact. Absent fields become empty strings,
     * and a JSON error is only logged.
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
	
	
	/**
	 * Download task for doFileDownload. Clearing isRunning stops it before it starts or between
	 * chunks, and the result is then false. Progress reports bytes read and content length. On
	 * completion the task leaves mTaskDownMap, tells the listener with the URL and marks the
	 * message row with the task id: _status 5 with the local path on success, _status 6 otherwise.
	 */
	public class MyFileDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {
		private String urlSite;
		private String localFilePath;
		private FileTransferListener fileTransferListener;
		private int id ;
		public boolean isRunning = true;

		public MyFileDownLoadAsyncTask(int id,String url, String filePath, FileTransferListener fileTransferListener) {
			this.urlSite = url;
			this.id = id;
			this.localFilePath = filePath;
			this.fileTransferListener = fileTransferListener;
		}

		
		@Override
    	protected void onPreExecute() {
			
    	}
		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean isSuccess = false;
			if(!isRunning){
				return isSuccess;
			}
			HttpURLConnection urlConn = null;
			InputStream is = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(urlSite);
				urlConn = (HttpURLConnection) url.openConnection();
				is = urlConn.getInputStream();
				int size = urlConn.getContentLength();
				if (is != null) {
					File file = new File(localFilePath);
					out = new FileOutputStream(file);
					// Copies in 1 KB chunks and publishes progress after each one.
					byte[] b = new byte[1024];
					int ch = 0, readNum = 0;
					while((ch = is.read(b)) != -1){
						// stop copying once the task has been cancelled
						if(!isRunning){
							break;
						}
						out.write(b, 0, ch);
						readNum += ch;
						Log.i("ImageDownLoadAsyncTask", "总字节数：" + size + " 已下载字节数：" + readNum);
						publishProgress(readNum, size);
					}
					// A stopped task reports failure even though part of the file was written.
					if(isRunning){
						isSuccess = true;
					}else{
						isSuccess = false;
					}
				}
				out.flush();
			} catch (Exception e) {
				MyLogger.getLogger("all").e("", e);
			} finally {
				closeQuietly(out);
				closeQuietly(is);
				if(urlConn!=null)urlConn.disconnect();
			}
			return isSuccess;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (fileTransferListener != null) {
				// Percentage from bytes read over content length, so 512 / 2048 * 100 = 25.
				fileTransferListener.onFileTransferProgress((int) ((float) progress[0] / (float) progress[1] * 100), progress[0], progress[1]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on failure too, so finished tasks do not stay in the map.
			mTaskDownMap.remove(id);
			if (fileTransferListener != null) {
				fileTransferListener.onFileTransferCompleted(result,urlSite);
			}
			ContentValues values = new ContentValues();
			if(result){
				values.put("_status", 5);
				values.put("_content", localFilePath);
			}else{
				values.put("_status", 6);
			}
			mContext.getContentResolver().update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, id), values,null, null);
		}

		
	}
	
	/**
	 * Image download for doImageDownload. It streams and reports progress like
	 * MyFileDownLoadAsyncTask but has no cancellation and no database update; only the listener
	 * learns the result.
	 */
	class ImageDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {
		private String urlSite;
		private String address ;
		private String localFilePath;
		private ImageBrowserActivity.MyFetchFileListener fileTransferListener;
		private Activity activity;
	

		public ImageDownLoadAsyncTask(Activity activity,String address,String url, String filePath, ImageBrowserActivity.MyFetchFileListener fileTransferListener) {
			this.urlSite = url;
			this.address = address ;
			this.activity = activity ;
			this.localFilePath = filePath;
			this.fileTransferListener = fileTransferListener;
		}

		
		@Override
    	protected void onPreExecute() {
    	}
		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean isSuccess = false;
			HttpURLConnection urlConn = null;
			InputStream is = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(urlSite);
				urlConn = (HttpURLConnection) url.openConnection();
				is = urlConn.getInputStream();
				int size = urlConn.getContentLength();
				if (is != null) {
					File file = new File(localFilePath);
					out = new FileOutputStream(file);
					byte[] b = new byte[1024];
					int ch = 0, readNum = 0;
					while((ch = is.read(b)) != -1){
						out.write(b, 0, ch);
						readNum += ch;
						Log.i("ImageDownLoadAsyncTask", "总字节数：" + size + " 已下载字节数：" + readNum);
						publishProgress(readNum, size);
					}
					isSuccess = true;
				}
				out.flush();
			} catch (Exception e) {
				MyLogger.getLogger("all").e("", e);
			} finally {
				closeQuietly(out);
				closeQuietly(is);
				if(urlConn!=null)urlConn.disconnect();
			}
			return isSuccess;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (fileTransferListener != null) {
				fileTransferListener.onFileTransferProgress((int) ((float) progress[0] / (float) progress[1] * 100), progress[0], progress[1]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (fileTransferListener != null) {
				fileTransferListener.onFileTransferCompleted(result,urlSite);
			}
		}

	}
	/**
	 * Download for received attachments. onPreExecute picks the target: pictures go to the
	 * thumbnail directory as fileName.eq, other types to the download directory under fileName. On
	 * HTTP 200 the body is copied there, and on success onPostExecute posts
	 * MSG_IM_RECV_FILE_MSG_DONE so the work thread inserts or updates the message row, depending
	 * on isAfter.
	 */
	class FileDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {
		private String url;
		private String originalUrl;
		private String contact;
		private String fileName;
		private String contribution_id;
		private String localFilePath;
		private String packetId;
		private int content_type = -1;
		private int conversationType;
		private boolean isAfter;
		private long time;
		public FileDownLoadAsyncTask(int conversationType ,String url, String originalUrl ,String fileName, String contact, 
				String contribution_id, String packetId,int content_type,boolean isAfter,long time) {
			this.conversationType = conversationType ;
			this.url = url;
			this.originalUrl = originalUrl;
			this.fileName = fileName ;
			this.contact = contact;
			this.contribution_id = contribution_id ;
			this.packetId = packetId;
			this.content_type = content_type;
			this.isAfter = isAfter;
			this.time = time;
		}
		@Override
    	protected void onPreExecute() {
			if(content_type == 1){
			    localFilePath = RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH+"/"+fileName+".eq";
			}else{
			    localFilePath = RCSApp.MTC_DOWNLOAD_PATH+"/"+fileName;
			}
    	}
		/**
		 * True only when the canonical target lies inside baseDir: a fileName such as ../x
		 * resolves outside and fails, and so does a path that cannot be resolved.
		 */
		private boolean isInsideDir(String baseDir, String path) {
			try {
				String base = new File(baseDir).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				// Comparing against base plus a separator stops /dl from matching /dl2/x.
				return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean isSuccess = false;
			// The base directory must match the one onPreExecute chose for the same content type.
			String baseDir = content_type == 1 ? RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH : RCSApp.MTC_DOWNLOAD_PATH;
			// Checked before any network access.
			if(!isInsideDir(baseDir, localFilePath)){
				return false;
			}
			HttpClient httpClient = new DefaultHttpClient();  
	        // Requests use HTTP/1.1.
	        httpClient.getParams().setParameter("http.protocol.version",HttpVersion.HTTP_1_1);  
			logger.e("start to download:   " + url);
			// A missing URL fails the download before any request is made.
			if(url == null){
				return false;
			}
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
            HttpGet httpget = new HttpGet(url);  
            try {  
                HttpResponse httpResponse = httpClient.execute(httpget);
                // Only status 200 writes a file. Any other status leaves isSuccess false, so
                // onPostExecute sends nothing.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {  
                    HttpEntity httpEntity = httpResponse.getEntity();  
                    inputStream = httpEntity.getContent();
                    if(inputStream != null){
	                    // Creates the thumbnail directory if it does not exist before the output
	                    // file is opened.
	                    File dir = new File(RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH);
	                    if(!dir.exists()){
		                    dir.mkdirs();
	                    }
                    	File file = new File(localFilePath);
                    	outputStream = new FileOutputStream(file);
                        byte[] b = new byte[1024];
                        int readNum = 0;
                        // Copies in 1 KB chunks; these downloads publish no progress.
                        while((readNum = inputStream.read(b)) != -1){
                        	outputStream.write(b, 0, readNum);
                        }
                        isSuccess = true;
                    }
                    outputStream.flush();
                }
            } catch (ClientProtocolException e) {
           	 MyLogger.getLogger("all").e("", e);  
            } catch (ConnectTimeoutException e){
            	MyLogger.getLogger("all").e("", e);
            } catch (Exception  e) {  
            	MyLogger.getLogger("all").e("", e);  
            } finally {  
                closeQuietly(outputStream);
                closeQuietly(inputStream);
                if(httpClient!=null&&httpClient.getConnectionManager()!=null){  
                	httpClient.getConnectionManager().shutdown();  
                }  
            } 
			
			return isSuccess;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failed download posts nothing, so with isAfter false no row is inserted for that
			// file.
			if(result){
				if(conversationType == 0){
					Bundle bundle = new Bundle();
					bundle.putString("contribution_id", null);
					bundle.putString("contact",contact);
					bundle.putString("packetId", packetId);
					bundle.putBoolean("isgroup", false);
					bundle.putInt("content_type", content_type);
					bundle.putString("address", contact);
					bundle.putString("content", localFilePath);
					bundle.putBoolean("isAfter", isAfter);
					// trsfId carries the full-size URL for pictures and null for other types.
					bundle.putString("trsfId", content_type == 1?originalUrl:null);
					bundle.putLong("time", time);
					
					android.os.Message msg = mWorkHandler.obtainMessage();
					msg.what = MSG_IM_RECV_FILE_MSG_DONE;
					msg.obj = bundle;
					msg.sendToTarget();
				}else if(conversationType == 1){
					Bundle bundle = new Bundle();
					bundle.putString("contribution_id", contribution_id);
					bundle.putString("contact", contact);
					bundle.putString("packetId", packetId);
					bundle.putBoolean("isgroup", true);
					bundle.putInt("content_type", content_type);
					bundle.putBoolean("isAfter", isAfter);
					// For groups the address is the room id and contact is the sender.
					bundle.putString("address", contribution_id);
					bundle.putString("content", localFilePath);
					bundle.putString("trsfId", content_type == 1?originalUrl:null);
					bundle.putLong("time", time);


					android.os.Message msg = mWorkHandler.obtainMessage();
					msg.what = MSG_IM_RECV_FILE_MSG_DONE;
					msg.obj = bundle;
					msg.sendToTarget();
				}
			}
		}
	}
}
