package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MyEditText;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.XListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.Chat;

public class MessageActivity extends Activity
        implements RecipientCache.ContactChangeListener, XListView.IXListViewListener {

    private static final MyLogger logger = MyLogger.getLogger("XXX");

    /**
     * These tokens tell the query results apart, so each value must stay unique.
     */
    private static final int TOKEN_QUERY_MSG_LIST = 100;
    private static final int TOKEN_QUERY_CONVERSATION = 101;
    private static final int TOKEN_QUERY_MSG_DRAFT = 102;
    /**
     * The COLUMN_* indexes below are positions in this array, so reordering, inserting or removing
     * a column here means renumbering every COLUMN_* constant to match.
     */
    private static final String[] sRcsMessageColumns = {
            "_id",
            "_send_recv",
            "_content",
            "_content_type",
            "_status",
            "_time",
            "_address",
            "_trsfId",
            "_scale",
            "_thumb_url",
            "_backup1",
            "_backup2",
            "_backup3",
            "_backup4",
            "_backup5"
    };

    /**
     * Leaves out only rows where both _content_type and _status are 0. The draft query below picks
     * _content_type 0 rows by status, so those rows are read separately from the message list.
     */
    private static final String SELECTION_QUERY_MESSAGE_LIST = "_conversation_id = ? AND (_content_type != 0 OR _status != 0 ) ";
    private static final String SELECTION_QUERY_MESSAGE_DRAFT = "_conversation_id = ? AND _status = ? AND _content_type = 0";
    private static final String SELECTION_QUERY_CONVERSATION = "_recipient_id = ? ";
    private static final String SELECTION_QUERY_CONVERSATION_TEAM = "_type = ? ";

    /**
     * Each index must equal the position of its name in sRcsMessageColumns. For example,
     * COLUMN_TIME is 5 because "_time" is the sixth entry.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_SEND_RECV = 1;
    private static final int COLUMN_CONTENT = 2;
    private static final int COLUMN_CONTENT_TYPE = 3;
    private static final int COLUMN_STATUS = 4;
    private static final int COLUMN_TIME = 5;
    private static final int COLUMN_ADDRESS = 6;
    private static final int COLUMN_TRSFID = 7;
    private static final int COLUMN_SCALE = 8;
    private static final int COLUMN_THUMB = 9;
    private static final int COLUMN_BACKUP1 = 10;
    private static final int COLUMN_BACKUP2 = 11;
    private static final int COLUMN_BACKUP3 = 12;
    private static final int COLUMN_BACKUP4 = 13;
    private static final int COLUMN_BACKUP5 = 14;
    public static final String INTENT_KEY_CONVERSATION = "conversation";
    public static final String INTENT_KEY_CONTACT_ADDRESS = "contact_address";
    private static final String INTENT_KEY_CONTACT_ADDRESSES = "contact_addresses";
    public static final String INTENT_KEY_POSITION = "position";
    public static final String INTENT_KEY_TITLE = "title";
    public static final String INTENT_KEY_TYPE = "type";
    public static final String INTENT_KEY_FORWARD_MESSAGE = "forward_message";
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final String INTENT_KEY_RECIPIENT = "recipient";
    public static final String INTENT_KEY_REPLY = "reply_rcs";
    public static final String INTENT_KEY_PACKET_ID = "packet_id";

    /**
     * The request and result codes 0x60, 0x61, 0x63 and 0x65 to 0x6a must stay distinct from each
     * other, or one result would be taken for another.
     */
    private static final int SEND_MULTI_FORWARD_MESSAGE = 0x63;
    public static int sendCount = 0;
    public static final int CHANGE_TO_GROUP = 0x60;
    public static final int CHANGE_TO_GROUP_DETAIL = 0x61;

    private String[] mAddresses = null;
    public static final int VOICE_REFRESH = 1;
    public static final int VOICE_TIP = 2;
    public static final int VOICE_LONG = 3;

    public static final int WHAT_HIDE_BOTTOM = 0;
    public static final int WHAT_HIDE_BOTTOM_AND_INPUT = 1;
    public static final int WHAT_HIDE_TYPE_AND_INPUT = 2;
    public static final int WHAT_HIDE_EMOJI_AND_INPUT = 3;

    private static final int PICTRUE_CHOOSE_ACTIVITY_REQUEST_CODE = 0x65;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0x66;

    private static final int FILE_SEND_SUCESS = 301;
    private static final int FILE_SEND_IN_PROGRESS = 302;

    // 消息通知
    private static final int MESSAGE_TYPE_NOTIFY = 6;
    /**
     * Direction does not follow parity: sent text is 1 and received text is 0, but sent voice is 4
     * and received voice is 5. Test each value explicitly.
     */
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 3;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 2;
    private static final int MESSAGE_TYPE_SENT_VOICE = 4;
    private static final int MESSAGE_TYPE_RECV_VOICE = 5;
    private static final int MESSAGE_TYPE_SENT_AUDIO = 7;
    private static final int MESSAGE_TYPE_RECV_AUDIO = 8;
    private static final int MESSAGE_TYPE_SENT_VIDEO = 9;
    private static final int MESSAGE_TYPE_RECV_VIDEO = 10;
    private static final int MESSAGE_TYPE_SENT_FILE = 11;
    private static final int MESSAGE_TYPE_RECV_FILE = 12;
    private static final int MESSAGE_TYPE_RECV_IMAGETEXT = 13;// 图文混排消息类型
    private static final int MESSAGE_TYPE_RECV_LETTER_TXT = 14;// 公众帐号 普通文本信件(接收)
    private static final int MESSAGE_TYPE_SENT_LETTER_TXT = 15;// 公众帐号  普通文本信件(发送)
    private static final int MESSAGE_TYPE_SENT_LETTER_VOICE = 16;// 公众帐号 语音信件(发送)
    private static final int MESSAGE_TYPE_RECV_LETTER_VOICE = 17;// 公众帐号 语音信件(接收)

    private static final int IMAGE_BROWSER_REQUEST_CODE = 0x68;
    private static final int FILE_BROWSER_REQUEST_CODE = 0x69;
    private static final int ACTIVITY_REQ_QUIT_GROUP = 0x67;
    private static final int FEATHER_REQUEST_CODE = 0x6a;
    private static HashMap<Integer, ImageView> playingMap = new HashMap<Integer, ImageView>();

    private XListView mListView;
    private View recordingContainer;
    private TextView recordingHint;
    private PowerManager.WakeLock wakeLock;
    private VoiceRecorder voiceRecorder;
    private Toast mToast;
    private MyEditText mEditText;
    private TextView mTitleView;
    private ImageView ivDelete;
    private ImageView ivReply;
    private View rl_bottom;
    private View rl_more_bottom;
    private ImageView groupCall;
    private Dialog mLoadingDialog;
    private Dialog mWaitingDialog;
    private Dialog mListDialog;
    private Dialog mCallDialog;
    private Dialog mCreatingDialog;
    private DisplayMetrics mDisplayMetrics;
    private MessageQueryHandler mQueryHandler;
    private MessageAdapter mAdapter;
    private PackageManager pManager;
    /**
     * 发起人手机号码
     */
    private String member;
    private int totleCount; // 总的短信数量
    private int startIndex;
    private boolean isLoading = false; // 是否记载更多
    private int conversationId;
    private boolean isFirstLoad;
    private ArrayList<ContentProviderOperation> deleteMessageOpts = new ArrayList<ContentProviderOperation>();
    private boolean isFirst;
    public boolean isPlaying;
    private String mCurrentRecipient;
    private Conversation mConversation;
    private boolean isMessageSend = false;
    private String address; // 会话地址
    private HashMap<String, String> mFullPicMap = new HashMap<String, String>();

    private int numberSize = 20;
    public ArrayList<RcsMessage> array_pic = new ArrayList<RcsMessage>();
    public static ArrayList<RcsMessage> array_msg = new ArrayList<RcsMessage>();
    public static boolean isQuit = false;

    public String title = "";

    private int endPosition;

    private boolean isScoll = false;
    private int mDefPosition = -1;
    private boolean mDraftIsQueried = false;
    private boolean mHasDraft = false;
    public static int small_img_width_3 = 0;

    public static int small_img_width_4 = 0;
    private boolean mHasMarkConversationReaded = false;
    private String mImagePath;
    private boolean showSelectCheck = false;
    private Chat chat = null;

    public static final int SINGEL_READ = 4;
    public static final int SINGLE_SEND = 2;
    public static final int ALL_READ = 3;
    public static final int ALL_SEND = 1;

    public static final int SINGEL_UNREAD = 5;
    public static final int UNREAD = 6;

    public static boolean isFromReply = false;

    /**
     * Static, so all instances share it; the concurrent map lets other threads add or remove
     * entries while the UI reads it.
     */
    public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap = new ConcurrentHashMap<Integer, MessageActivity.RcsMessage>();

    public static void startFromConversationList(Context context,
                                                 Conversation conversation, String title) {
        startFromConversationList(context, conversation, -1, title);
    }

    public static void startFromConversationList(Context context,
                                                 Conversation conversation, int position, String title) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(INTENT_KEY_CONVERSATION, conversation.getId());
        intent.putExtra(INTENT_KEY_TITLE, title);
        // Only positions above 0 are put in the intent, so both 0 and the -1 default leave the
        // extra absent.
        if (position > 0) {
            intent.putExtra(INTENT_KEY_POSITION, position);
        }

        context.startActivity(intent);
    }

    public static void startFromContact1V1(Context context, String address,
                                           String name, String message, boolean isReply) {
        // Any address containing "msggw1" is routed to showTeamGroup, and no MessageActivity is
        // started for it.
        if (address.contains("msggw1")) {
            showTeamGroup(context, address, name);
        } else {
            Intent intent = new Intent(context, MessageActivity.class);
            intent.putExtra(INTENT_KEY_CONTACT_ADDRESS, address);
            intent.putExtra(INTENT_KEY_TITLE, name);
            intent.putExtra(INTENT_KEY_FORWARD_MESSAGE, message);
            intent.putExtra(INTENT_KEY_REPLY, isReply);
            // 重要：聊天界面只允许保留一个实例
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public static void startFromContactGroupIm(Context context,
                                               Conversation conversation, String message, String title,
                                               boolean isFromReply) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(INTENT_KEY_CONVERSATION, conversation.getId());
        intent.putExtra(INTENT_KEY_FORWARD_MESSAGE, message);
        intent.putExtra(INTENT_KEY_REPLY, isFromReply);
        intent.putExtra(INTENT_KEY_TITLE, title);
        // 重要：聊天界面只允许保留一个实例
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Unlike the single and group starters, this one adds no FLAG_ACTIVITY_CLEAR_TOP. It marks the
     * intent with type "multi_msg" and passes the addresses under the private key.
     */
    public static void startFromContactMultiMsg(Context context,
                                                String[] addresses, String name, String message) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(INTENT_KEY_CONTACT_ADDRESSES, addresses);
        intent.putExtra(INTENT_KEY_TITLE, name);
        intent.putExtra(INTENT_KEY_TYPE, "multi_msg");
        intent.putExtra(INTENT_KEY_FORWARD_MESSAGE, message);
        context.startActivity(intent);
    }

    private boolean isreturn = false;
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("rename_subject")) {
                int conversationIdChanged = intent.getIntExtra("conversationId", -1);
                // The -1 check stops a broadcast without the extra from matching a conversationId
                // that is itself -1.
                if (conversationIdChanged != -1 && conversationIdChanged == conversationId) {
                    title = intent.getStringExtra("GroupName");
                    updateTitleView();
                }
            } 
        }
    }

    private MyBroadcastReceiver mBroadcastReceiver;
    private BroadcastReceiver login_stateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The title is refreshed for every broadcast this receiver gets, whatever the call
            // state.
            updateTitleView();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                // An incoming call ends a recording that is still visible. Whatever was captured
                // is sent at once instead of being lost.
                case TelephonyManager.CALL_STATE_RINGING:
                    hideSoftInput();
                    // 0 is View.VISIBLE, so this runs only while the recording overlay is shown.
                    if (recordingContainer.getVisibility() == 0) {
                        findViewById(R.id.btn_press_to_speak)
                                .setBackgroundResource(
                                        R.drawable.msg_bth_toolbar_talk_nm);
                        ((TextView) findViewById(R.id.message_tv_voice))
                                .setText(R.string.msg_msg_voice_press_speak);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        try {
                            int length = voiceRecorder.stopRecoding();
                            // A length of 0 or less means nothing usable was recorded, so the user
                            // is told it was too short and nothing is sent.
                            if (length > 0) {
                                FileUtil.FileInfo fi = FileUtil
                                        .getFileInfo(getBaseContext(),
                                                voiceRecorder
                                                        .getVoiceFileName(length));
                                // If there is no conversation yet, it is created first. It is
                                // re-queried only for a positive id, but the file is sent either
                                // way.
                                if (mConversation == null) {
                                    // 保证会话存在
                                    int id = MessageService
                                            .getService()
                                            .ensureConversationExists(
                                                    0,
                                                    mCurrentRecipient, null,
                                                    0);
                                    if (id > 0) {
                                        queryConversation(mCurrentRecipient);
                                    }
                                    MessageService
                                            .getService().preSendFile(
                                            mCurrentRecipient, fi,
                                            2);
                                } else {
                                    MessageService
                                            .getService().preSendFile(
                                            mCurrentRecipient, fi,
                                            2);
                                }
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "录音时间太短",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger(getLocalClassName()).e("",
                                    e);
                            Toast.makeText(MessageActivity.this, "发送失败!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private Handler micImageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // what values 1, 2 and 3 match VOICE_REFRESH, VOICE_TIP and VOICE_LONG.
                case 1:
                    // Levels 0 and 1 both show micImages[1], and higher levels show the entry one
                    // below: arg1 of 5 shows micImages[4]. arg1 must not exceed the array length.
                    if (msg.arg1 <= 1) {
                        recordingContainer.setBackgroundDrawable(RCSApp.micImages[1]);
                    } else {
                        recordingContainer.setBackgroundDrawable(RCSApp.micImages[msg.arg1 - 1]);
                    }
                    break;
                case 2:
                    ((TextView) findViewById(R.id.im_send_cancel_text)).setText("您还可以说"
                            + msg.arg1 + "秒");
                    break;

                case 3:
                    findViewById(R.id.btn_press_to_speak).setBackgroundResource(
                            R.drawable.msg_bth_toolbar_talk_nm);
                    ((TextView) findViewById(R.id.message_tv_voice))
                            .setText(R.string.msg_msg_voice_press_speak);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    try {
                        // arg1 carries the recorded length here. 0 or less counts as too short.
                        int length = msg.arg1;
                        if (length > 0) {
                            // The static sendCount is set to 1 only on this path, not when a
                            // ringing call stops the recording.
                            sendCount = 1;
                            FileUtil.FileInfo fi = FileUtil.getFileInfo(getBaseContext(), voiceRecorder.getVoiceFileName(length));
                            if (mConversation == null) {
                                // 保证会话存在
                                int id = MessageService.getService().ensureConversationExists(
                                        0, mCurrentRecipient, null,
                                        0);
                                if (id > 0) {
                                    queryConversation(mCurrentRecipient);
                                }
                                MessageService.getService()
                                        .preSendFile(mCurrentRecipient, fi, 2);
                            } else {
                                MessageService.getService()
                                        .preSendFile(mCurrentRecipient, fi, 2);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        MyLogger.getLogger(getLocalClassName()).e("", e);
                        Toast.makeText(MessageActivity.this, "发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    public Handler myDeleteHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Closes the loading dialog and swaps the multi-select bar back for the normal
                // input bar once deletion is done.
                case 1:
                    mLoadingDialog.dismiss();
                    rl_bottom.setVisibility(View.VISIBLE);
                    rl_more_bottom.setVisibility(View.GONE);
                    break;
                case 2:
                    // Falls through into default, which does nothing further.
                    mTitleView.setText(title);
                default:
                    break;
            }
        }

        ;
    };
    private Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case FILE_SEND_SUCESS:
                    // 文件发送成功
                    onSendFileSuccess((MessageAdapter.ViewHolder) msg.obj, msg.arg1, msg.arg2);
                    break;
                case FILE_SEND_IN_PROGRESS:
                    // 文件发送中
                    onSendFileInProgress((MessageAdapter.ViewHolder) msg.obj, msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };
    private BitmapFactory.Options opts = new BitmapFactory.Options();
    private PluginInfo plugininfo = null;

    private Handler handler = new Handler();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores mImagePath under "outputFileUri", so reading it back must use that same key.
        outState.putString("outputFileUri", mImagePath);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
