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
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MessageService implements ConnectionListener {

    /**
     * Callback for file transfers: progress as current out of total for a transfer id, then one
     * completion call with a success flag and result string.
     */
    public interface FileTransferListener extends Serializable {
        void onFileTransferCompleted(boolean success, String result);

        void onFileTransferProgress(int id, int current, int total);
    }

    private MyLogger logger = MyLogger.getLogger("MessageService");

    private static MessageService sService;

    private WorkHandler mWorkHandler;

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
    private static final int NOTIFY_TIME_DELAY = 500;
    private static final String NOTIFY_UNREAD = "unread";
    private static final int TOKEN_NOTIFY = 207;
    private static final int TOKEN_NOTIFY_TASK_FLOW = 222;

    public static boolean isStopMsgNotity = false;
    /**
     * These static maps live beyond any single instance. releaseListener clears only
     * mPortraitCountMap and mMembersMap.
     */
    public static HashMap<String, FileTransferListener> mFileTransferListenerMap = new HashMap<String, FileTransferListener>();
    public static HashMap<Integer, FileTransferListener> mFileMap = new HashMap<Integer, FileTransferListener>();
    public static HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
    public static HashMap<Integer, Boolean> mFetchMap = new HashMap<Integer, Boolean>();
    public static HashMap<String, Boolean> mActiveMap = new HashMap<String, Boolean>();
    public static HashMap<String, Boolean> mDeleteMap = new HashMap<String, Boolean>();
    public static HashMap<Integer, String> mFetchPercentMap = new HashMap<Integer, String>();
    public static HashMap<Integer, String[]> mMembersMap = new HashMap<Integer, String[]>();
    public static HashMap<String, Integer> mPortraitCountMap = new HashMap<String, Integer>();
    public static HashMap<Integer, MyFileDownLoadAsyncTask> mTaskDownMap = new HashMap<Integer, MyFileDownLoadAsyncTask>();

    private String mCurrentRecipient;

    private long mCurrentTaskId;

    private final byte[] mLock = new byte[0];

    private MessageSender mSender;

    private FileSender fSender;

    private Context mContext;
    // Map: room id + connection hashcode --> muc
    private HashMap<String, MultiUserChat> mucMap = new HashMap<String,MultiUserChat>() ;

    private XMPPConnection conn = null;

    private String myJid;

    PacketListener allPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet == null) {
                return;
            }
            Log.w("ListenerService,allPacketListener", packet.toXML().toString());
            if (packet instanceof Message) {
                Message message = (Message) packet;
                if (message == null) {
                    return;
                }
                // The app key is stripped first, so the "pubacct" check and all handlers see the
                // plain sender address.
                message.setFrom(StringUtils.removeAppKey(message.getFrom()));
                // Public-account messages are acknowledged at once and routed by marker strings in
                // the body. They never reach the work handler.
                if (message.getFrom() != null && message.getFrom().contains("pubacct")) {
                    // 公众号消息
                    responseDeliverReceipt(message);
                    String body = message.getBody();
                    if (body.contains("TASKGROUP_NOTIFY_PUSH")) {
                        doTaskFlowMessage(message);
                    } else if (body.contains("EAS_CONFPARTNERSSTATUS_DOWN")) {
                        ConferencePushMessage confMessage = doConfMessage(body);
                        TeleConferenceManager.getInstance().sendNotification(confMessage);
                    } else {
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
                        }
                        // Runs after the specific handlers above, so a body that matched one of
                        // them can also reach doOfficeMessage.
                        if (!isPublicAccountMessage(message)) {
                            doOfficeMessage(message);
                        }
                    }
                } else {
                    android.os.Message msg = mWorkHandler.obtainMessage();
                    msg.obj = message;
                    OffinePushPull offinePushPull = (OffinePushPull) message.getExtension("x",
                            "cmcc:offline:pushpull:count");
                    // -1 means the message carried no offline push-pull count. Only a count above
                    // 1 triggers a history pull.
                    int count = -1;
                    if (offinePushPull != null) {
                        count = offinePushPull.getCount();
                    }
                    PacketExtension smsExtension = message.getExtension(SmsExtension.ELEMENT_NAME,
                            SmsExtension.NAMESPACE);
                    DefaultPacketExtension smsPacketExtension = (DefaultPacketExtension) smsExtension;
                    // An SMS status receipt takes priority over the message type, and only updates
                    // the letter status.
                    if (smsExtension != null) {
                        // 短信状态回执
                        String id = smsPacketExtension.getValue(LetterExtension.ID);
                        FeatherLetterManager.getInstance(RCSApp.getInstance()).updateSmsStatu(id);
                    } else {
                        switch (message.getType()) {
                            // Error messages fall through and are handled like chat messages.
                            case error:
                            case chat:
                                // With several offline messages pending, history is fetched and
                                // the trigger message is acknowledged here. Otherwise the message
                                // goes to the work handler.
                                if (count > 1) {
                                    getChatHisttoryMessage(message, count, false);
                                    responseDeliverReceipt(message);
                                    break;
                                }
                                msg.what = MSG_IM_RECV_CHAT_MSG;
                                msg.sendToTarget();
                                break;
                            case groupchat:
                                if (count > 1) {
                                    getGroupChatHisttoryMessage(message, count, false);
                                    responseDeliverReceipt(message);
                                    break;
                                }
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
                // A subscribe request is accepted and answered with our own subscribe, so the
                // subscription becomes mutual.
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
     * Private so that getService is the only way to build an instance. Each construction starts
     * its own background HandlerThread, so all MSG_* work for this instance runs one item at a
     * time, in the order it was posted.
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
     * Broadcasts the login state as the "login_state" extra on the "Login_state" action.
     */
    public void sendLoginStateBroadcast(int argLoginState) {
        Intent intent = new Intent();
        intent.setAction("Login_state");
        intent.putExtra("login_state", argLoginState);
        RCSApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Synchronized so concurrent first callers build only one instance. After releaseListener
     * clears sService, the next call builds a new instance with a new worker thread and senders.
     */
    public static synchronized MessageService getService() {
        if (sService == null) {
            sService = new MessageService();
        }
        return sService;
    }

    /**
     * conn must be set before the deliver-receipt request is queued, because the worker thread
     * reads conn when it sends.
     */
    public  void initMessageListener() {
        conn = XmppConnectionManager.getInstance().getConnection();

        enableDeliverReceiptPacket();

        doInitListener();
    }

    public void init() {
        markAllSendingMessageFailed();
    }

    /**
     * Only queues the request; doEnableDeliverReceiptPacket sends it on the worker thread.
     */
    private void enableDeliverReceiptPacket() {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = MSG_ENABLE_DELIVER;
        msg.sendToTarget();
    }

    private void doEnableDeliverReceiptPacket() {
        try {
            // conn can still be null here if no connection existed when initMessageListener ran;
            // the request is then dropped with a log.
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
     * The receipt goes to the service domain and carries the original packet ID. Packets without
     * an ID get no receipt.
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

    private void doConnectionClosedOnError() {
        // Expects conn to be non-null.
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
     * Returns null when there is no connection. Otherwise returns the cached MultiUserChat for
     * this room and connection, creating it on first use.
     */
    public MultiUserChat getMuc(String room) {
        if (conn == null) {
            return null;
        }

        //测试conn!=null，但是却重连过，此时的conn已经废弃
        XMPPConnection latestConn = XmppConnectionManager.getInstance().getConnection();
        // A mismatch is only logged. The muc below is still built on the stored conn.
        if (latestConn != conn) {
            logger.e("getMuc，latestConn != conn, hashcode:" + latestConn + "," + conn.hashCode());
        }

        String groupId = StringUtils.removeAppKey(room);
        // The cache key is the room id without app key plus the connection hash code. A
        // reconnected connection therefore gets a new MultiUserChat, and entries for old
        // connections stay until releaseListener clears the map.
        MultiUserChat muc = mucMap.get(groupId + conn.hashCode());
        if (muc == null) {
            logger.e("new muc对象，connection hashcode：" + conn.hashCode());
            String groupServer = XMPPLoginConfig.getInstance().getXmppConferenceServiceName();
            if (TextUtils.isEmpty(groupServer)) {
                // Falls back to the saved preference when the login config has no conference
                // service name.
                groupServer = RCSSharedPreferences.getString("xmpp_ConferenceServiceName",
                        "conference.xmpp.example");
            }
            // The room address uses the app-key form of the room id, while the cache key uses the
            // form without it.
            muc = new MultiUserChat(conn,
                    StringUtils.getStringWithAppKey(room)
                            + "@" + groupServer);
            mucMap.put(groupId + conn.hashCode(), muc);
        }
        return muc;
    }

    public void releaseListener() {
        mPortraitCountMap.clear();
        mMembersMap.clear();
        mucMap.clear();
        // Dropping the singleton here makes the next getService build a fresh instance. This
        // instance's worker thread and senders are not stopped here.
        sService = null;
        logger.i("release 移除所有监听");
        if (conn == null) {
            logger.i("conn == null ,return;");
            return;
        }
        // The packet listener is removed before disconnecting, so no more packets reach this
        // instance.
        conn.removePacketListener(allPacketListener);
        logger.i("release, conn.isConnected():" + conn.isConnected());
        if (conn.isConnected()) {
            // disconnect runs on its own thread so the caller does not block on network I/O.
            // Failures are only logged.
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

    private void doInitListener() {

        if (conn != null) {
            // myJid is the account without app key at the XMPP service domain.
            myJid = StringUtils.removeAppKey(ProfileDO.getInstance().imacct) + "@" + XMPPLoginConfig.getInstance().getXmppServiceName();
            // Only chat and groupchat messages reach allPacketListener through this registration.
            PacketFilter chatMessageFilter = new OrFilter(
                    new MessageTypeFilter(Message.Type.groupchat),
                    new MessageTypeFilter(Message.Type.chat));

            logger.i("initListener 添加监听");
            conn.addPacketListener(allPacketListener, chatMessageFilter);
            conn.addConnectionListener(this);
        }
    }

    public void sendOnlinePacket() {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = MSG_SEND_ONLINE_PACKET;
        msg.sendToTarget();
    }


    /**
     * Re-reads the connection on every call, so presence goes out on the current connection even
     * after a reconnect.
     */
    private void doSendOnlinePacket() {
        try {
            //获取xmpp连接
            conn = XmppConnectionManager.getInstance().getConnection();
            Presence presence = new Presence(Presence.Type.available);
            presence.setPriority(8);
            if (conn == null) {
                MyLogger.getLogger().e("doSendOnlinePacket方法中conn为null");
                return;
            }
            conn.sendPacket(presence);
        } catch (SmackException.NotConnectedException e) {
            MyLogger.getLogger("all").e("", e);
        }

        //向所有chat失败的message发送push-pull
        List<Message> mChatFailedList = FailMessageManager.getInstance().getChatMessages();
        // Stored failed messages that carry a push-pull count have their history requested again,
        // with the last argument true.
        for (Message message : mChatFailedList) {
            OffinePushPull offinePushPull = (OffinePushPull) message.getExtension("x", "cmcc:offline:pushpull:count");
            if (offinePushPull != null) {
                int count = offinePushPull.getCount();
                getChatHisttoryMessage(message, count, true);
            }
        }

        List<Message> mGroupChatFailedList = FailMessageManager.getInstance().getChatMessages();
        for (Message message : mGroupChatFailedList) {
            OffinePushPull offinePushPull = (OffinePushPull) message.getExtension("x", "cmcc:offline:pushpull:count");
            if (offinePushPull != null) {
                int count = offinePushPull.getCount();
                getChatHisttoryMessage(message, count, true);
            }
        }

    }

    /**
     * Both requests go to the same single-threaded handler, so the online presence is sent before
     * the conference data is fetched.
     */
    public void initConferenceData() {
        sendOnlinePacket();
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = MSG_GET_CONFERENCE_DATA;
        msg.sendToTarget();
    }

    @SuppressWarnings("unchecked")
    private void doInitConferenceData() {
        try {

            // conn is filled in only when missing. A non-null stale connection is used as is.
            if (conn == null)
            {
                conn = XmppConnectionManager.getInstance().getConnection();
                logger.d("conn 为空");
            }
            //初始化时直接同步自己的组
            Collection<HostedRoom> hostedRoomCollec =
                    MultiUserChat.getHostedRooms(conn, XMPPLoginConfig.getInstance().getXmppConferenceServiceName());

            //先把所有群的退群标志位置为1
            if (hostedRoomCollec != null) {
                // Every group is marked as quit before syncing. Rooms the server returns are then
                // saved again through MsgUtil.saveGroupsAndUpdate, and any group that call does
                // not touch keeps _quit set to 1.
                ContentValues values=new ContentValues();
                values.put("_quit", 1);
                RCSApp.getInstance().getApplicationContext().getContentResolver().update(RcsContract.Group.CONTENT_URI, values, null, null);


                logger.e("群聊总个数：" + hostedRoomCollec.size());
                logger.i("connId:" + conn.getConnectionID());
            }
            // 每个HostedRoom都是一个群组
            for (HostedRoom room : hostedRoomCollec) {
                String addressUser = room.getJid();
                String addressWithoutSum = StringUtils.getIdFromAddress(addressUser, true);

                MsgUtil.saveGroupsAndUpdate(addressWithoutSum, room.getName(), null);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * Sends a presence of the given type to one address. Send failures are only logged.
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
}
