/*
 * Runs one chat screen: it resolves the conversation from the launch extras, pages its messages
 * out of the message provider, and sends text, images, voice and files through MessageService.
 * Queries run through MessageQueryHandler. onQueryComplete passes each message cursor to
 * MessageAdapter, rebuilds the static array_msg and array_pic lists, and loads the draft once.
 * Sending a file inserts a row with status 0. When bindView meets such a row, it registers a
 * MyFileListener in MessageService.mFileMap and starts the transfer, and the listener reports
 * progress back through fileHandler. The static mRcsMap holds the multi-select used by delete and
 * forward. PressToSpeakListen and micImageHandler drive voice recording through VoiceRecorder, and
 * unsent text is saved as a draft when the screen closes.
 */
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
import android.content.ContentUris;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.ListView;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.http.NetworkUtil;
import org.jivesoftware.smack.XMPPConnection;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.AbsListView;
import cmcc.ueprob.agent.UEProbAgent;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.activity.SelectContactCommonActivity;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.more.asynctask.GetConfTimeCallBack;
import com.evrerel.ercs.more.asynctask.GetConfTimeTask;
import com.evrerel.ercs.teleconference.TeleConferenceManager;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.smackx.XMPPLoginConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import org.jivesoftware.smack.ChatManager;
import com.evrerel.ercs.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import com.evrerel.ercs.mail.activity.MailAttachmentChoosePhotoActivity;
import com.evrerel.ercs.message.ui.explorer.ExplorerActivity;
import com.evrerel.ercs.plugincenterplat.plugincenter.APPBook;
import java.io.File;
import java.util.Iterator;
import java.util.Map;
import android.os.Message;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.view.photoview.RoundImageView;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.featherLetter.activity.FeatherLetterActivity;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.util.Utility;
import com.cyvabex.android.TalkManager;
import com.cyvabex.android.bean.MtcCallStatus;
import com.cyvabex.android.util.MtcDelegate;
import com.evrerel.ercs.message.FileSender;
import com.evrerel.ercs.taskflow.CreateTaskActivity;
import org.apache.http.client.HttpClient;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.CursorAdapter;
import com.evrerel.ercs.featherLetter.activity.LetterDetailActivity;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.message.LinkMovementClickMethod;
import android.content.AsyncQueryHandler;
import android.content.pm.ApplicationInfo;
import android.view.MotionEvent;

/**
 * 本类为聊天窗口主类
 */
public class MessageActivity extends Activity
        implements RecipientCache.ContactChangeListener, XListView.IXListViewListener {

    private static final MyLogger logger = MyLogger.getLogger("XXX");

    /**
     * Query tokens that tell MessageQueryHandler which of its three query kinds has finished. Each
     * start first cancels a pending query with the same token, so only the newest list,
     * conversation or draft query delivers a result.
     */
    private static final int TOKEN_QUERY_MSG_LIST = 100;
    private static final int TOKEN_QUERY_CONVERSATION = 101;
    private static final int TOKEN_QUERY_MSG_DRAFT = 102;
    /**
     * Projection for every message query. Its order defines the cursor indices read by
     * RcsMessage(Cursor), by setDateElement (index 5 is _time) and by onQueryComplete (indices 0
     * to 9), so reordering it means updating all of those literal indices.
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
     * The list selection drops rows whose _content_type and _status are both 0, which is exactly
     * the draft row shape matched by the draft selection (type 0, status 0), so a draft is not
     * shown as a bubble. The query methods repeat these selections as inline literals, so any
     * change here must be mirrored there.
     */
    private static final String SELECTION_QUERY_MESSAGE_LIST = "_conversation_id = ? AND (_content_type != 0 OR _status != 0 ) ";
    private static final String SELECTION_QUERY_MESSAGE_DRAFT = "_conversation_id = ? AND _status = ? AND _content_type = 0";
    private static final String SELECTION_QUERY_CONVERSATION = "_recipient_id = ? ";
    private static final String SELECTION_QUERY_CONVERSATION_TEAM = "_type = ? ";

    /**
     * Indices into sRcsMessageColumns. The reading code uses the same numbers as literals rather
     * than these names.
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
    /**
     * Extra keys shared by the static start methods and onCreate. onCreate reads them by the
     * matching literal strings ("conversation", "contact_address", "contact_addresses",
     * "position", "title", "type", "reply_rcs").
     */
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
     * Request code for the contact picker that onForwardMultiMessage opens. A RESULT_OK answer
     * finishes this screen.
     */
    private static final int SEND_MULTI_FORWARD_MESSAGE = 0x63;
    /**
     * Number of files queued by the latest send action. It is the count of picked images or files,
     * or 1 for a single voice, photo or forwarded file. Being public and static, it is visible
     * outside this activity.
     */
    public static int sendCount = 0;
    public static final int CHANGE_TO_GROUP = 0x60;
    public static final int CHANGE_TO_GROUP_DETAIL = 0x61;

    /**
     * Recipient addresses of a multi-recipient chat. They are filled from the contact list of a
     * type 2 conversation or from the contact_addresses extra, and stay null for one-to-one and
     * group chats. onSend and onMessageActivityFinish use null here to tell a new one-to-one chat
     * from a new multi chat.
     */
    private String[] mAddresses = null;
    /**
     * What codes that VoiceRecorder posts to micImageHandler. VOICE_REFRESH carries a level in
     * arg1 and VOICE_TIP the number of seconds left. VOICE_LONG carries the recorded length and
     * makes the handler finish and send the recording without a finger lift.
     */
    public static final int VOICE_REFRESH = 1;
    public static final int VOICE_TIP = 2;
    public static final int VOICE_LONG = 3;

    public static final int WHAT_HIDE_BOTTOM = 0;
    public static final int WHAT_HIDE_BOTTOM_AND_INPUT = 1;
    public static final int WHAT_HIDE_TYPE_AND_INPUT = 2;
    public static final int WHAT_HIDE_EMOJI_AND_INPUT = 3;

    /**
     * Request codes for the photo picker result and the camera capture result in onActivityResult.
     */
    private static final int PICTURE_CHOOSE_ACTIVITY_REQUEST_CODE = 0x65;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0x66;

    /**
     * What codes that MyFileListener posts to fileHandler. The transfer callbacks therefore reach
     * the row views on the main thread, whose looper owns that handler.
     */
    private static final int FILE_SEND_SUCCESS = 301;
    private static final int FILE_SEND_IN_PROGRESS = 302;

    // 消息通知
    private static final int MESSAGE_TYPE_NOTIFY = 6;
    /**
     * Labels for message kinds. The adapter and the long-press menu switch on raw _content_type
     * values (0, 1, 2, 4, 5, 6, 7, 9, 10, 11) instead of these constants.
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

    /**
     * IMAGE_BROWSER follows a camera capture so the shot can be previewed before sending.
     * FILE_BROWSER returns picked file paths. FEATHER_REQUEST_CODE returns from the letter screen
     * and triggers a conversation requery.
     */
    private static final int IMAGE_BROWSER_REQUEST_CODE = 0x68;
    private static final int FILE_BROWSER_REQUEST_CODE = 0x69;
    private static final int ACTIVITY_REQ_QUIT_GROUP = 0x67;
    private static final int FEATHER_REQUEST_CODE = 0x6a;
    /**
     * Static map from message id to the ImageView that shows that message's playing animation.
     * PlayAudioClick and VoiceDownLoadAsyncTask add an entry when playback starts and remove it
     * when playback stops. bindView moves the animation onto the newly bound view when the list is
     * rebound during playback.
     */
    private static HashMap<Integer, ImageView> playingMap = new HashMap<Integer, ImageView>();

    private XListView mListView;
    private View recordingContainer;
    private TextView recordingHint;
    /**
     * Screen-dim wake lock held while the record button is pressed. It is released on ACTION_UP,
     * on ACTION_CANCEL, in onPause, and when starting a recording throws.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Created in initView with micImageHandler, so its level, countdown and maximum-length
     * callbacks arrive on the main thread.
     */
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
    /**
     * Runs every provider query of this screen off the main thread and delivers the results to
     * onQueryComplete.
     */
    private MessageQueryHandler mQueryHandler;
    private MessageAdapter mAdapter;
    private PackageManager pManager;
    /**
     * 发起人手机号码
     */
    private String member;
    /**
     * The _total_count value of the conversation row, read by getNewCount. Together with
     * startIndex it fixes the window that queryMessageList loads: rows startIndex up to
     * totalCount.
     */
    private int totalCount; // 总的短信数量
    /**
     * Offset of the first loaded message row. It starts at totalCount minus numberSize, floored at
     * 0, and each onRefresh lowers it by numberSize, so the loaded window grows toward the oldest
     * message.
     */
    private int startIndex;
    /**
     * True while a pull-to-refresh page is in flight. It blocks overlapping pulls, and
     * onQueryComplete clears it after restoring the scroll position.
     */
    private boolean isLoading = false; // 是否记载更多
    /**
     * Conversation id from the launch intent, -1 when absent. MyBroadcastReceiver compares rename
     * broadcasts against it.
     */
    private int conversationId;
    /**
     * Set in initView and cleared by the first list result, so that first result does not trigger
     * the paging scroll restore.
     */
    private boolean isFirstLoad;
    /**
     * Pending provider delete operations that deleteOptAnalyse fills and executeDeleteOperations
     * applies and clears.
     */
    private ArrayList<ContentProviderOperation> deleteMessageOpts = new ArrayList<ContentProviderOperation>();
    /**
     * Latch for the edit box focus handler: the keyboard and panel handling there runs only on the
     * first focus gain.
     */
    private boolean isFirst;
    public boolean isPlaying;
    private String mCurrentRecipient;
    private Conversation mConversation;
    /**
     * Set by each send path. The next list result then skips the paging scroll restore and lets
     * transcript mode keep the list at the bottom.
     */
    private boolean isMessageSend = false;
    private String address; // 会话地址
    /**
     * Maps a compressed image path to its original path for images the picker marked as full size.
     * bindView removes the entry when it starts that image's upload.
     */
    private HashMap<String, String> mFullPicMap = new HashMap<String, String>();

    /**
     * Page size for message paging: the first load and each pull-to-refresh cover numberSize rows.
     */
    private int numberSize = 20;
    /**
     * Image messages of the current list result in cursor order. MyImageClickListener passes an
     * index into this list, together with a copy of it, to the image browser.
     */
    public ArrayList<RcsMessage> array_pic = new ArrayList<RcsMessage>();
    /**
     * Static list of every non-system-event message in the current list result. It is rebuilt on
     * each list query and cleared in onDestroy.
     */
    public static ArrayList<RcsMessage> array_msg = new ArrayList<RcsMessage>();
    public static boolean isQuit = false;

    /**
     * Plain conversation title. updateTitleView adds the connection-state suffixes to it, and
     * rename broadcasts and the detail screen result replace it.
     */
    public String title = "";

    /**
     * Value startIndex had just before the last page that reached offset 0. onQueryComplete
     * selects row endPosition + 1 so that the row previously at the top stays in view.
     */
    private int endPosition;

    private boolean isScroll = false;
    /**
     * Position extra from the launch intent, -1 when absent. The shown code only logs it.
     */
    private int mDefPosition = -1;
    /**
     * Ensures the draft query is issued only once, after the first list result.
     */
    private boolean mDraftIsQueried = false;
    /**
     * Set when a draft row was loaded into the edit box. onSend and onMessageActivityFinish then
     * delete that draft once it is sent or cleared.
     */
    private boolean mHasDraft = false;
    /**
     * A third of the screen width in pixels, set in initView and used by loadBitmap for wide
     * images. On a 1080-pixel-wide screen it is 360.
     */
    public static int small_img_width_3 = 0;

    /**
     * A quarter of the screen width, used by loadBitmap for tall images and as the minimum height.
     * On a 1080-pixel-wide screen it is 270.
     */
    public static int small_img_width_4 = 0;
    /**
     * Ensures a conversation found through queryConversation is marked read only once per screen.
     */
    private boolean mHasMarkConversationReaded = false;
    /**
     * Absolute path of the camera output file, set by getOutputMediaFile. It is saved in
     * onSaveInstanceState so it survives a recreation of this activity while the camera is open,
     * and the capture and browser results read it.
     */
    private String mImagePath;
    /**
     * Multi-select mode flag. When true, bindView shows checkboxes and routes taps to
     * MyViewListener, and long presses are ignored.
     */
    private boolean showSelectCheck = false;
    /**
     * XMPP chat with the current recipient. onStart creates it, onStop sets it to null, and
     * onForwardMultiMessage recreates it if it is missing.
     */
    private Chat chat = null;

    public static final int SINGLE_READ = 4;
    public static final int SINGLE_SEND = 2;
    public static final int ALL_READ = 3;
    public static final int ALL_SEND = 1;

    public static final int SINGLE_UNREAD = 5;
    public static final int UNREAD = 6;

    /**
     * Static flag set in onCreate from the reply_rcs extra. It switches onForwardMultiMessage
     * between opening the contact picker and resending the selection into this chat.
     */
    public static boolean isFromReply = false;

    /**
     * Static selection of messages keyed by id, shared by MyViewListener (toggle),
     * onDeleteMultiMessage and onForwardMultiMessage. Being static, it is shared by every instance
     * of this activity. doBack and the back key clear it when they leave select mode.
     */
    public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap = new ConcurrentHashMap<Integer, MessageActivity.RcsMessage>();

    public static void startFromConversationList(Context context,
                                                 Conversation conversation, String title) {
        // Passes position -1, so no position extra is added.
        startFromConversationList(context, conversation, -1, title);
    }

    public static void startFromConversationList(Context context,
                                                 Conversation conversation, int position, String title) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(INTENT_KEY_CONVERSATION, conversation.getId());
        intent.putExtra(INTENT_KEY_TITLE, title);
        // Only a position above 0 is stored, and onCreate treats a missing one as -1. Unlike the
        // contact starters, this path adds no FLAG_ACTIVITY_CLEAR_TOP.
        if (position > 0) {
            intent.putExtra(INTENT_KEY_POSITION, position);
        }

        context.startActivity(intent);
    }

    public static void startFromContact1V1(Context context, String address,
                                           String name, String message, boolean isReply) {
        // An address containing msggw1 does not open a one-to-one chat. showTeamGroup opens, or
        // first creates, the single type 9 conversation instead.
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
        // Opens an existing group conversation by id. The reply flag makes onCreate resend the
        // current mRcsMap selection into it.
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(INTENT_KEY_CONVERSATION, conversation.getId());
        intent.putExtra(INTENT_KEY_FORWARD_MESSAGE, message);
        intent.putExtra(INTENT_KEY_REPLY, isFromReply);
        intent.putExtra(INTENT_KEY_TITLE, title);
        // 重要：聊天界面只允许保留一个实例
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startFromContactMultiMsg(Context context,
                                                String[] addresses, String name, String message) {
        // Starts a new multi-recipient chat with no conversation row yet. The "multi_msg" type
        // extra makes onCreate hide the file, voice, call and profile controls and disable the
        // send button, the edit box and the emoji toggle.
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(INTENT_KEY_CONTACT_ADDRESSES, addresses);
        intent.putExtra(INTENT_KEY_TITLE, name);
        intent.putExtra(INTENT_KEY_TYPE, "multi_msg");
        intent.putExtra(INTENT_KEY_FORWARD_MESSAGE, message);
        context.startActivity(intent);
    }

    /**
     * Caches a definite answer from checkBook. After hasBook or notBook it is true and non-forced
     * calls return early; onError sets it back to false so the next call asks again.
     */
    private boolean isreturn = false;
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A rename only applies when the broadcast names this conversation. A missing
            // conversationId extra reads as -1 and is ignored.
            if (intent.getAction().equals("rename_subject")) {
                int conversationIdChanged = intent.getIntExtra("conversationId", -1);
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
            updateTitleView();
            // This receiver is registered for both Login_state and phone-state broadcasts, so
            // every delivery refreshes the title. The call state is read from TelephonyManager
            // rather than from the intent.
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // An incoming ring while the record button is held ends the recording and sends what
            // was captured, in the same way releasing the button would.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    hideSoftInput();
                    // This runs only while the recording overlay is shown.
                    if (recordingContainer.getVisibility() == View.VISIBLE) {
                        findViewById(R.id.btn_press_to_speak)
                                .setBackgroundResource(
                                        R.drawable.msg_bth_toolbar_talk_nm);
                        ((TextView) findViewById(R.id.message_tv_voice))
                                .setText(R.string.msg_msg_voice_press_speak);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        try {
                            // stopRecording returns the recorded length. Only a length above 0
                            // produces a file to send; 0 or less shows a too-short toast.
                            int length = voiceRecorder.stopRecording();
                            if (length > 0) {
                                FileUtil.FileInfo fi = FileUtil
                                        .getFileInfo(getBaseContext(),
                                                voiceRecorder
                                                        .getVoiceFileName(length));
                                // With no conversation yet, ensureConversationExists creates one
                                // (a result above 0 is its id) and queryConversation fills
                                // mConversation asynchronously. Both branches then queue the file
                                // with send type 2, which is voice.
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
                case VOICE_REFRESH:
                    // arg1 is a level index into RCSApp.micImages. Levels 0 to 2 all show
                    // micImages[1], and level n above that shows micImages[n-1]; for example,
                    // level 5 shows micImages[4].
                    if (msg.arg1 <= 1) {
                        recordingContainer.setBackgroundDrawable(RCSApp.micImages[1]);
                    } else {
                        recordingContainer.setBackgroundDrawable(RCSApp.micImages[msg.arg1 - 1]);
                    }
                    break;
                // Countdown hint shown near the end of a recording: arg1 is the number of seconds
                // the user may still speak.
                case VOICE_TIP:
                    ((TextView) findViewById(R.id.im_send_cancel_text)).setText("您还可以说"
                            + msg.arg1 + "秒");
                    break;

                // Ends a recording that reached its limit while the finger is still down. It
                // restores the button label, re-enables the keyboard and file buttons and hides
                // the overlay. Hiding the overlay also makes the later ACTION_UP skip its own
                // send, so the recording is sent once, here.
                case VOICE_LONG:
                    findViewById(R.id.btn_press_to_speak).setBackgroundResource(
                            R.drawable.msg_bth_toolbar_talk_nm);
                    findViewById(R.id.btn_set_mode_keyboard).setClickable(true);
                    findViewById(R.id.msg_btn_send_file).setClickable(true);
                    ((TextView) findViewById(R.id.message_tv_voice))
                            .setText(R.string.msg_msg_voice_press_speak);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    try {
                        int length = msg.arg1;
                        if (length > 0) {
                            // One voice file is queued, so sendCount is 1.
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

    /**
     * Runs on the main thread for the delete worker. What 1 ends a multi-delete by dismissing the
     * loading dialog and restoring the normal bottom bar. What 2 puts the plain title back after
     * select mode ends.
     */
    public Handler myDeleteHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    mLoadingDialog.dismiss();
                    rl_bottom.setVisibility(View.VISIBLE);
                    rl_more_bottom.setVisibility(View.GONE);
                    break;
                case 2:
                    mTitleView.setText(title);
                default:
                    break;
            }
        }

        ;
    };
    /**
     * Applies MyFileListener callbacks to row views on the main thread. arg1 is the duration or
     * progress, arg2 the send type.
     */
    private Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case FILE_SEND_SUCCESS:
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
    /**
     * Shared decode options; onCreate sets a subsample factor of 6.
     */
    private BitmapFactory.Options opts = new BitmapFactory.Options();
    /**
     * Plugin details fetched by checkBook once the user is known to have the voice plugin.
     */
    private PluginInfo plugininfo = null;

    /**
     * Main-thread handler for delayed work: showing panels after 100 ms and starting a recording
     * 200 ms after the button is pressed.
     */
    private Handler handler = new Handler();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera activity may outlive this instance, so the expected output path must survive
        // recreation for the capture result to find the file.
        outState.putString("outputFileUri", mImagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the camera output path saved before recreation.
			mImagePath = savedInstanceState.getString("outputFileUri");
		}
		final View v = LayoutInflater.from(this).inflate(R.layout.activity_message, null);
		if ( null == v ) {
			finish();
		} else {
			setContentView(v);
		}
		// initView calls findViewById, so it must run after setContentView.
		initView();
		title = getIntent().getStringExtra("title");
		pManager = this.getPackageManager();
		// The query handler must exist before any of the queries posted below run.
		mQueryHandler = new MessageQueryHandler(getContentResolver());
		// Subsample factor 6 decodes one pixel in six along each side whenever these options are
		// used.
		opts.inSampleSize = 6;
		boolean isValidConversation = true;
		final Intent intent = getIntent();
		if (intent == null) {
			logger.e("Invalid request Intent to MessageActivity, Intent is null");
			isValidConversation = false;
		} else {
			// Position and conversation id come from the extras. A conversation id with no cached
			// conversation falls through to the address branches below.
			mDefPosition = intent.getIntExtra("position", -1);
			logger.d("ListView.setSelection>>>" +  mDefPosition);
			conversationId = intent.getIntExtra("conversation", -1);		
			Conversation c = MsgUtil.getConversationById(conversationId);
			if (c != null) {
				mConversation = c;
				int conversationType = mConversation.getType();
				totalCount = getNewCount();
				// Start loading at the last numberSize messages, e.g. totalCount 57 gives
				// startIndex 37, while 12 or 20 gives 0, so the index never goes negative.
				startIndex = totalCount;
				if(startIndex>numberSize){
					startIndex = startIndex-numberSize;
				}else{
					startIndex = 0; 
				}
				// Type 1 (group) shows only the group profile icon; every other type shows only
				// the one-to-one icon.
				ImageView profile_1v1View = (ImageView)findViewById(R.id.message_profile_1v1);
				ImageView profile_groupView = (ImageView)findViewById(R.id.message_profile_group);
				if(conversationType==1) {//讨论组会议
					profile_1v1View.setVisibility(View.GONE);
				} else {
					profile_groupView.setVisibility(View.GONE);
				}
				// Types 0 and 1 use the first contact's address as the recipient. A group the user
				// has quit also hides the group profile icon.
				if ((conversationType == 0) || (conversationType == 1)) {
					mCurrentRecipient = mConversation.getContactList().get(0).getAddress();
					if (MsgUtil.isGroupQuit(mCurrentRecipient)) {	
						profile_groupView.setVisibility(View.GONE);
					}
					// Posting the first page query makes it start after onCreate returns, once the
					// rest of the setup below has run.
					mQueryHandler.post(new Runnable() {
					    public void run() {
					    	queryMessageList(mConversation.getId(),startIndex);
					    }
					});
				} else {
					// Type 2 is a multi-recipient chat: every contact address is collected into
					// mAddresses for sending.
					if (conversationType == 2) {								//多人对讲
						mAddresses = new String[mConversation.getContactList().size()];
						for(int i=0;i<mConversation.getContactList().size();i++) {
							mAddresses[i] = mConversation.getContactList().get(i).getAddress();
						}
						mQueryHandler.post(new Runnable() {
						    public void run() {
						    	queryMessageList(mConversation.getId(),startIndex);
						    }
						});
					} else {
						mQueryHandler.post(new Runnable() {
						    public void run() {
						    	queryMessageList(mConversation.getId(),startIndex);
						    }
						});
					}
				}
				// A group conversation replaces the one-to-one call, audio and video entries with
				// the group call entry.
				if(conversationType == 1) {
					findViewById(R.id.message_call).setVisibility(View.GONE);
					findViewById(R.id.group_call_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.audio_layout).setVisibility(View.GONE);
					findViewById(R.id.video_layout).setVisibility(View.GONE);
				}
				// Type 9 is the special conversation. Its recipient is fixed to msggw1, and emoji,
				// voice, call, profile and letter controls are hidden, leaving text only.
				if (conversationType == 9){ //特殊会话
					mCurrentRecipient = "msggw1";
					findViewById(R.id.iv_emoticons_normal).setVisibility(View.GONE);
					findViewById(R.id.iv_emoticons_checked).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
					findViewById(R.id.message_call).setVisibility(View.GONE);
					findViewById(R.id.message_profile_1v1).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
					findViewById(R.id.letter_layout).setVisibility(View.GONE);
				}

			} else {

				// No known conversation: the intent carries either an address array (a new multi
				// chat) or a single address (a one-to-one chat that may already exist).
				String[] addresses = intent.getStringArrayExtra("contact_addresses");
				if (addresses == null) {
					address = intent.getStringExtra("contact_address");
					// A single address may already have a conversation row. queryConversation
					// looks it up by recipient and loads its messages when found.
					if (address != null) {
						mCurrentRecipient = address;
						mConversation = null;
						ImageView profile_groupView = (ImageView)findViewById(R.id.message_profile_group);
						profile_groupView.setVisibility(View.GONE);
						mQueryHandler.post(new Runnable() {
							public void run() {
								queryConversation(mCurrentRecipient);
							}
						});
					} else {
						logger.e("Invalid request Intent to MessageActivity, empty conversation"
								+ " and empty address");
						isValidConversation = false;
					}
				} else {
					// Multi chat with no conversation row yet; sending later creates a type 2
					// conversation from mAddresses.
					mAddresses = intent.getStringArrayExtra("contact_addresses");
					if(mAddresses[0] != null) {
						mConversation = null;
						mCurrentRecipient = mAddresses.toString();
						ImageView profile_groupView = (ImageView)findViewById(R.id.message_profile_group);
						profile_groupView.setVisibility(View.GONE);
					} else {
						logger.e("Invalid request Intent to MessageActivity, empty conversation"
								+ " and empty address");
						isValidConversation = false;						
					}
				}
			}
		}
		// An intent with neither a conversation nor an address cannot show a chat, so the screen
		// finishes.
		if (!isValidConversation) {
			finish();
		} else {
			if(mConversation != null) {
				// A multi-RCS conversation supports only text: file, voice and call controls are
				// hidden and the send button is shown.
				if(mConversation.getType() == RcsContract.Conversation.TYPE_MULTI_RCS) {
					findViewById(R.id.msg_btn_send_file).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.GONE);
					findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
					findViewById(R.id.message_call).setVisibility(View.GONE);//不显示通话按钮
					findViewById(R.id.message_profile_1v1).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
				}
			} else {//新建会话屏蔽
				// A new multi chat (type extra present) gets the same text-only controls, and its
				// send button, emoji toggle and edit box are disabled.
				if(getIntent().getStringExtra("type") != null) {
					findViewById(R.id.msg_btn_send_file).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.GONE);
					findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
					findViewById(R.id.message_call).setVisibility(View.GONE);
					findViewById(R.id.message_profile_1v1).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
					findViewById(R.id.btn_send).setEnabled(false);
					findViewById(R.id.iv_emoticons_checked).setEnabled(false);
					findViewById(R.id.et_sendmessage).setEnabled(false);
				}
			}
			// Registered here and removed in onDestroy. Contact changes refresh the title and the
			// rows.
			RecipientCache.getInstance().addContactChangeListener(this);
			// Reply launches resend the current mRcsMap selection into this chat at once.
			if (getIntent().getBooleanExtra("reply_rcs", false)) {
				isFromReply=true;
				onForwardMultiMessage();						//回复他人快讯消息
			}
			else{
				isFromReply=false;
			}
			// A chat with the user's own account hides the audio, video and letter entries.
			if (mCurrentRecipient != null && mCurrentRecipient.equals(ProfileDO.getInstance().imacct)) {//当前是个人快讯
				findViewById(R.id.audio_layout).setVisibility(View.GONE);
				findViewById(R.id.video_layout).setVisibility(View.GONE);
				findViewById(R.id.letter_layout).setVisibility(View.GONE);
			}
			// Keeps the list pinned to its last row as new rows arrive until paging or a panel
			// switches it to normal mode.
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);//此方法可使ListView的焦点始终集中在最后一行
		}
	}

	/**
	 * Reads _total_count of mConversation from its conversation row and returns 0 when the cursor
	 * is null or empty. mConversation must be non-null before calling.
	 */
	private int getNewCount(){
		int newTotalMessageCount=0;
		Cursor conCursor = getContentResolver().query(ContentUris
						.withAppendedId(
								RcsContract.Conversation.CONTENT_URI,
								mConversation.getId()),
				new String[] { "_total_count" },
				null, null,
				null);
		if (conCursor != null) {
			if(conCursor.getCount()>0){
				conCursor.moveToNext();
				newTotalMessageCount = conCursor.getInt(conCursor
						.getColumnIndexOrThrow("_total_count"));
			}
			conCursor.close();
		}
		return newTotalMessageCount;
	}

    /**
     * Completion handling by send type. 1 (image) hides the percent text and the progress bar. 2
     * (voice) hides the progress bar and shows the duration, so 7 becomes 7". 6 (file) hides only
     * the progress bar.
     */
    private void onSendFileSuccess(MessageAdapter.ViewHolder holder, int duration, int mimetype) {
        switch (mimetype) {
            case 1: {
                holder.tvOutgoing.setVisibility(View.GONE);
                holder.pbOutgoing.setVisibility(View.GONE);
                break;
            }
            case 2: {
                holder.pbOutgoing.setVisibility(View.GONE);
                holder.tvVoiceTime.setVisibility(View.VISIBLE);
                holder.tvVoiceTime.setText(duration + "\"");
                break;
            }
            case 6: {
                holder.pbOutgoing.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The tag check drops progress meant for a recycled view. bindView tags tvOutgoing (images)
     * and pbOutgoing (files) with their message id, so after the view is rebound to another
     * message the tag no longer equals this holder's message id and the update is skipped.
     */
    private void onSendFileInProgress(MessageAdapter.ViewHolder holder, int progress, int mimetype) {
        switch (mimetype) {
            case 1:
                if ((int) (holder.tvOutgoing.getTag()) == holder.rcsMessage.id) {
                    holder.tvOutgoing.setText(progress + "%");
                }
                break;
            case 6:
                if ((int) (holder.pbOutgoing.getTag()) == holder.rcsMessage.id) {
                    holder.pbOutgoing.setProgress(progress);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * With no network the title gets the not-connected suffix. With a network, a connected and
	 * authenticated XMPP connection shows the plain title, and anything else, including a null
	 * connection, shows the connecting suffix.
	 */
	private void updateTitleView() {
		MyLogger.getLogger().e("MessageActivity updateTitleView");
		XMPPConnection mConnection = XmppConnectionManager.getInstance().getConnection();
		boolean isLogin = false;
		if (mConnection != null) {
			if (mConnection.isConnected() && mConnection.isAuthenticated()) {
				isLogin = true;
			} else {
				isLogin = false;
			}
		}
		boolean isNetWorkConnected = NetworkUtil.isNetworkAvailable(this);
		if (!isNetWorkConnected) {
			mTitleView.setText(title + "[未连接]");
		} else {
			if (isLogin) {
				mTitleView.setText(title);
			} else {
				mTitleView.setText(title + "[正在连接…]");
			}
		}
	}

    private void initView() {
        mTitleView = (TextView) findViewById(R.id.message_img_back);
        rl_bottom = findViewById(R.id.rl_bottom);
        Log.e("how", "vis:" + rl_bottom.getVisibility());
        rl_more_bottom = findViewById(R.id.rl_more_bottom);
        mListView = (XListView) findViewById(R.id.list_message);
        mEditText = (MyEditText) findViewById(R.id.et_sendmessage);

        ivDelete = (ImageView) findViewById(R.id.msg_detail_delete);
        ivReply = (ImageView) findViewById(R.id.msg_detail_reply);

        // The recorder reports levels, countdown and maximum length through micImageHandler.
        voiceRecorder = new VoiceRecorder(this, micImageHandler);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        recordingContainer = findViewById(R.id.im_talk_voice_layout);
        recordingHint = (TextView) findViewById(R.id.im_send_cancel_text);
        mListView.setXListViewListener(this);
        // Transcript scrolling starts disabled while the views are set up; onCreate turns on
        // always-scroll at its end.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        //listener

        findViewById(R.id.message_emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two emoji tabs: the tapped one gets the highlight color, the other turns white,
                // and the grid is rebuilt for set 0 or set 1.
                findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#f2f2f2"));
                findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#ffffff"));
                EmojiManager.initEmojiGrid(getApplicationContext(), findViewById(R.id.ll_face_container), mEditText, 0);
            }
        });
        findViewById(R.id.message_emoji_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#f2f2f2"));
                findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#ffffff"));
                EmojiManager.initEmojiGrid(getApplicationContext(), findViewById(R.id.ll_face_container), mEditText, 1);
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing selected only a toast is shown; otherwise a confirm dialog guards
                // the delete.
                if (mRcsMap.isEmpty()) {
                    Toast.makeText(MessageActivity.this, R.string.msg_msg_no_select, Toast.LENGTH_SHORT).show();
                    return;
                } else {

                    View.OnClickListener okEvent = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loading dialog is shown on the UI thread before the delete
                            // starts, so handler message 1 always finds it.
                            mLoadingDialog = DialogFactory.getLoadingDialog(MessageActivity.this, "正在删除消息…", false, null);
                            mLoadingDialog.show();

                            // The delete and the conversation summary update run on a worker
                            // thread. Message 1 then closes the dialog and restores the bottom bar
                            // on the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    onDeleteMultiMessage();
                                    myDeleteHandler.sendEmptyMessage(1);
                                }
                            }).start();
                        }
                    };

                    DialogFactory.getConfirmDialog(
                            MessageActivity.this,
                            R.string.dialog_title_default, R.string.dialog_delete_multi_message_prompt_content,
                            R.string.btn_subject_cancel, R.string.chatting_delete,
                            null, okEvent).show();
                }

            }
        });

        ivReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards the selection; with nothing selected it only shows a toast.
                if (mRcsMap.isEmpty()) {
                    Toast.makeText(MessageActivity.this, R.string.msg_msg_no_select, Toast.LENGTH_SHORT).show();
                } else {
                    onForwardMultiMessage();
                }

            }
        });


        // isScroll is set by a click on the edit box and used up by the next scroll-state change.
        // That change, caused by the transcript scroll, then leaves the keyboard open; any other
        // scroll hides it.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true) {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isScroll) {
                    isScroll = false;
                } else {
                    hideSoftInput();
                }
            }
        });
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // isFirst is only ever set to true, so only the first focus gain runs this
                    // block. Later edit box clicks close the panels through the click listener
                    // instead.
                    if (!isFirst) {
                        isFirst = true;
                        showSoftInput();
                        if (findViewById(R.id.ll_face_container).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
                            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
                            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
                        }
                        if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
                        }

                        // The padding is read before setBackgroundResource and restored
                        // afterwards, because setting a background drawable can replace the view's
                        // padding with the drawable's own padding.
                        int bottom = findViewById(R.id.edittext_layout).getPaddingBottom();
                        int top = findViewById(R.id.edittext_layout).getPaddingTop();
                        int right = findViewById(R.id.edittext_layout).getPaddingRight();
                        int left = findViewById(R.id.edittext_layout).getPaddingLeft();
                        findViewById(R.id.edittext_layout).setBackgroundResource(R.drawable.public_input_pre);
                        findViewById(R.id.edittext_layout).setPadding(left, top, right, bottom);
                    }
                }
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {

            // 编辑框内容改变的时候回调此方法
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // An empty or blank box shows the voice button instead of send, except in
                // multi-RCS and group team conversations and new multi chats, which keep send.
                // Typed text shows send in every case except a multi-RCS conversation, whose send
                // button is already visible.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    if (mConversation != null && mConversation.getType() != RcsContract.Conversation.TYPE_MULTI_RCS && mConversation.getType() != RcsContract.Conversation.TYPE_GROUPTEAM) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_send).setVisibility(View.GONE);
                    } else if (mConversation == null && getIntent().getStringExtra("type") == null) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_send).setVisibility(View.GONE);
                    }
                } else {
                    if (mConversation != null && mConversation.getType() != RcsContract.Conversation.TYPE_MULTI_RCS) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
                        findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                    } else if (mConversation == null && getIntent().getStringExtra("type") == null) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
                        findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                    }
                }
                Editable editable = mEditText.getText();

                // Text past 3000 characters is cut to the first 3000, emoji spans are applied
                // again, and the cursor goes back to its old end or to the new end if that is
                // shorter; a cursor at 3050 ends at 3000. The setText call runs this watcher
                // again, but a length of 3000 does not pass the check, so it does not loop.
                if (editable.length() > 3000) {
                    Toast.makeText(MessageActivity.this, "消息最多输入3000字！", Toast.LENGTH_SHORT).show();
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String newStr = editable.toString().substring(0, 3000);
                    mEditText.setText(EmojiManager.addSmileySpans(newStr));
                    editable = mEditText.getText();

                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }

            // 编辑框内容改变之前回调此方法
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // 编辑框内容改变之后回调此方法
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isScroll makes the scroll listener ignore the next scroll-state change, which
                // the always-scroll transcript mode set here may cause, so the keyboard that the
                // click opens stays up.
                isScroll = true;
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                if (findViewById(R.id.ll_face_container).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
                    findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_face_container).setVisibility(View.GONE);
                }
                if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
                }
            }
        });

        // Marks the coming first list result so that it skips the paging scroll restore.
        isFirstLoad = true;
        findViewById(R.id.btn_press_to_speak).setOnTouchListener(
                new PressToSpeakListen());
        // The adapter starts without a cursor; the first list query supplies one through
        // changeCursor.
        mAdapter = new MessageAdapter(this, null, false);
        mListView.setAdapter(mAdapter);
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Thumbnail widths used by loadBitmap; a 1080-pixel-wide screen gives 270 and 360.
        small_img_width_4 = (mDisplayMetrics.widthPixels / 4);
        small_img_width_3 = (mDisplayMetrics.widthPixels / 3);
        groupCall = (ImageView) findViewById(R.id.group_call);
        groupCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                YouMeng.onEvent(MessageActivity.this, "onGroupCall");
                // Group call: the server's conference time is fetched while a loading dialog
                // shows, and the callback dismisses it. A nonzero status with time left (total,
                // default 1000, minus consume: 1000 minus 200 leaves 800) and no conference in
                // progress opens the contact picker with the group members from
                // MessageService.mMembersMap and request type 100. Status 0 does nothing.
                GetConfTimeTask task = new GetConfTimeTask(new GetConfTimeCallBack() {
                    @Override
                    public void onGetTime(String result) {
                        if (mCreatingDialog != null && mCreatingDialog.isShowing()) {
                            mCreatingDialog.dismiss();
                            mCreatingDialog = null;
                        }
                        try {
                            JSONObject responseJson = new JSONObject(result);
                            int status = CommonUtil
                                    .getJsonIntValue("status", 0,
                                            responseJson);
                            if (status != 0) {

                                int total = CommonUtil.getJsonIntValue("total", 1000,
                                        responseJson);

                                int consume = CommonUtil.getJsonIntValue("consume", 0,
                                        responseJson);

                                if (total - consume > 0) {
                                    if (TeleConferenceManager.getInstance().isInConference()) {
                                        Toast.makeText(MessageActivity.this, R.string.already_in_conference, Toast.LENGTH_SHORT).show();
                                    } else {
                                        String[] phoneNums = MessageService.mMembersMap.get(mConversation.getId());
                                        if (phoneNums != null && phoneNums.length > 0) {
                                            Bundle b = new Bundle();
                                            ArrayList<String> list = new ArrayList<String>();
                                            for (String phone : phoneNums) {
                                                list.add(phone);
                                            }
                                            b.putStringArrayList(
                                                    "key_contact_uid_list", list);
                                            b.putInt("request_type",
                                                    100);
                                            Intent intent = new Intent(MessageActivity.this, SelectContactCommonActivity.class);
                                            intent.putExtras(b);
                                            startActivity(intent);
                                        }
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.conference_charges_owed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            MyLogger.getLogger("Exception").e("", e);
                        }
                    }
                });
                // The task is started before the dialog is created. The callback checks
                // mCreatingDialog for null, so it copes with either order of completion.
                task.execute(new String[]{URLHandler.getRequest("confTime")});
                mCreatingDialog = DialogFactory.getLoadingDialog(MessageActivity.this,
                        getResources().getString(R.string.hint_create_enterprise),
                        true, null
                );
                mCreatingDialog.show();
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Applies all queued deletes in one batch, then clears the queue even when the batch throws,
     * so a failed batch is not retried later.
     */
    public void executeDeleteOperations() {
        // remember to clear the deletemessageopts
        ContentResolver contentResolver = getContentResolver();
        try {
            contentResolver.applyBatch(RcsContract.AUTHORITY,
                    deleteMessageOpts);
        } catch (Exception e) {
            MyLogger.getLogger(this
                    .getLocalClassName()).e("", e);
        }
        deleteMessageOpts.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册广播监听
        SdkLogger.Log("MessageAcitvity onStart");
        // The receivers registered here are unregistered in onStop, so title and call-state
        // updates only arrive while the screen is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Login_state");
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.registerReceiver(login_stateBroadcastReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("rename_subject");
        mBroadcastReceiver = new MyBroadcastReceiver();
        this.registerReceiver(mBroadcastReceiver, intentFilter1);
        // Sets the current recipient in MessageService while the screen is visible; onStop clears
        // it again.
        MessageService.getService().setCurrentRecipient(mCurrentRecipient);

        String serviceName = XMPPLoginConfig.getInstance().getXmppServiceName();
        Log.e("how", "serviceName:" + serviceName);
        // When the login configuration has no service name, the one stored in preferences is used,
        // with a fixed default.
        if (TextUtils.isEmpty(serviceName)) {
            serviceName = RCSSharedPreferences.getString("xmpp_ServiceName", "xmpp.example");
        }
        if (mConversation != null && mConversation.getType() == RcsContract.Conversation.TYPE_GROUPTEAM) {
            chat = ChatManager.getInstanceFor(XmppConnectionManager.getInstance().getConnection()).createChat(mCurrentRecipient + "@" + "pubacct" + "." + serviceName, null);
        } else {
            chat = ChatManager.getInstanceFor(XmppConnectionManager.getInstance().getConnection()).createChat(StringUtils.getStringWithAppKey(mCurrentRecipient) + "@" + serviceName, null);
        }
        Log.e("how", "WithAppKey" + StringUtils.getStringWithAppKey(mCurrentRecipient));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.getLogger().e("MessageActivity onResume");
        // The title is refreshed with or without a conversation. In select mode the title shows
        // the cancel label instead.
        if (mConversation != null) {
            updateTitleView();
        } else {
            updateTitleView();
        }
        if (showSelectCheck) {
            mTitleView.setText("取消");
        }
        UEProbAgent.onResume(this);
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLogger.getLogger().e("MessageActivity onPause");
        // Leaving the screen stops auto-scrolling, hides the keyboard, stops any voice playback
        // and discards a recording in progress so nothing keeps recording in the background.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        hideSoftInput();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        UEProbAgent.onPause(this);
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();// 释放并关闭屏幕常亮
            }
            if (VoiceRecorder.isPlaying && VoiceRecorder.currentPlayListener != null) {
                VoiceRecorder.currentPlayListener.stopPlayVoice();
            }
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();// 释放录音资源
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").d(
                    "messageActivity onpause" + e.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLogger.getLogger().e("MessageActivity onStop");
        // Balances the registration in onStart.
        if (login_stateBroadcastReceiver != null)
            this.unregisterReceiver(login_stateBroadcastReceiver);
        if (mBroadcastReceiver != null)
            this.unregisterReceiver(mBroadcastReceiver);
        MessageService.getService().setCurrentRecipient(null);
        // The chat is dropped when the screen is no longer visible; onStart creates it again.
        chat = null;
    }

    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLogger.getLogger().e("MessageActivity onDestroy");
        // Closing the screen marks the conversation read, clears the static message lists and
        // detaches the adapter's cursor. onMessageActivityFinish then saves or deletes the draft.
        if (mConversation != null)
            MessageService.getService().markConversationReaded(
                    mConversation.getId());
        hideWaitingDialog();
        clearImgList();
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        RecipientCache.getInstance().removeContactChangeListener(this);
        onMessageActivityFinish();
    }

    /**
     * A contact change can alter names and avatars, so the title and every visible row are
     * refreshed.
     */
    @Override
    public void onContactChanged() {
        updateTitleView();
        mAdapter.notifyDataSetChanged();
        MyLogger.getLogger().e("MessageActivity onContactChanged");
    }

	public void onSend(View v) {
        Log.e("how", "onsend");
		// Switching to always-scroll makes the list follow the new outgoing row.
		if(mListView.getTranscriptMode()!= AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL)
			mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		String msg = mEditText.getText().toString();
		// The box is cleared before sending, and empty text sends nothing.
		mEditText.setText("");
		if(!TextUtils.isEmpty(msg)) {
			MyLogger.getLogger().e("MessageActivity send message:" + msg);
			if (mConversation != null) {
				isMessageSend=true;
				// Routing by conversation type: a one-to-one RCS chat uses the XMPP chat, a group
				// uses its contribution id, a multi-RCS chat goes to every address, and a group
				// team chat uses the chat. A loaded draft is deleted once something is sent.
				switch (mConversation.getType()) {
				case RcsContract.Conversation.TYPE_RCS:
					MessageService.getService().sendChatMessage(chat, msg, null, true);
					break;
				case RcsContract.Conversation.TYPE_GROUP:
					MessageService.QuitGroupInfo qInfo = new MessageService.QuitGroupInfo();
					qInfo.mContributionId = mCurrentRecipient;
					MessageService.getService().sendMultiUserChatMessage(qInfo, msg, null,true);
					break;
				case RcsContract.Conversation.TYPE_MULTI_RCS:
					MessageService.getService().sendMultiPageMessage(mAddresses, msg, null, true);
					break;
                case RcsContract.Conversation.TYPE_GROUPTEAM:
                    MessageService.getService().sendGroupTeamMessage(chat, msg, null, true);
                    break;
				default:
					break;
				}
				if (mHasDraft) {
					int deleted = MessageService.getService().deleteDraft(mConversation.getId());
						if (deleted > 0)
							mHasDraft = false;
					}
			}
			else {
				 // With no conversation row, a one-to-one chat first creates one (type 0) and
				 // requeries it. A multi chat creates a type 2 conversation from mAddresses and
				 // sends to each address.
				 if(mAddresses==null){
					int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
					if(converId > 0)
						queryConversation(mCurrentRecipient);
					logger.d("onSend(): this message is creating conversation: " + converId);
				 MessageService.getService().sendChatMessage(chat, msg,null, true);
			 }
				else{
					MessageService.getService().ensureConversationExists(2, null, mAddresses, 2);
					MessageService.getService().sendMultiPageMessage(mAddresses, msg,null, true);
				}
			}
		}
	}

	public void onSendPicture(View view)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// getOutputMediaFileUri(1) also stores the target path in mImagePath, which the capture
		// result reads.
		Uri fileUri = getOutputMediaFileUri(1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

	}

	public void onSendPhoto(View view)
	{
		Intent intent = new Intent();
		intent.setClass(this, MailAttachmentChoosePhotoActivity.class);
		intent.putExtra("from", 0);
		// Opens the photo picker; its result carries path_list and, optionally, map_isFull.
		startActivityForResult(intent, PICTURE_CHOOSE_ACTIVITY_REQUEST_CODE);
	}
	public void onSendFile(View view)
	{
		Intent intent = new Intent();
		intent.setClass(this, ExplorerActivity.class);
		startActivityForResult(intent, FILE_BROWSER_REQUEST_CODE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileUtil.FileInfo fi;
		switch (requestCode)
		{
			// Request code 96 finishes this screen on RESULT_OK, like the forward picker.
			case 96:
				if(resultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
			case SEND_MULTI_FORWARD_MESSAGE:
				if(resultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
			case PICTURE_CHOOSE_ACTIVITY_REQUEST_CODE:
				if(resultCode == Activity.RESULT_OK && data != null)
				{
                    isMessageSend=true;

                    // Each picked path is checked on its own. Files of 10 MiB or more
                    // (10*1024*1024 = 10,485,760 bytes) and missing files are skipped with a
                    // toast, and the loop goes on to the next path.
                    ArrayList<String> path_list = data.getExtras().getStringArrayList("path_list");
                    sendCount = path_list.size();

                    for(int i=0;i<path_list.size();i++){
                    	logger.w(path_list.get(i));
                        File file = new File(path_list.get(i));
                        if(file.length() >= 10*1024*1024){
                            Toast.makeText(this, R.string.file_too_large_please_send_other_file, Toast.LENGTH_SHORT).show();
                            continue;
                        }
						if(!file.exists()) {
							Toast.makeText(this, R.string.file_not_exist_please_send_other_file, Toast.LENGTH_SHORT).show();
							continue;
						}
                        if(mConversation != null) {
                            switch (mConversation.getType()) {
                                case RcsContract.Conversation.TYPE_RCS:
                                case RcsContract.Conversation.TYPE_GROUPTEAM:
									// map_isFull, when present, maps a picker index to whether
									// that image was chosen at full size. For those images the
									// compressed path is stored in mFullPicMap with the original
									// path. Every branch queues the compressed image with send
									// type 1.
									if(data.getExtras().getSerializable("map_isFull") == null){
										MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
									}else{
										if(((HashMap<Integer,Boolean>)data.getExtras().getSerializable("map_isFull")).get(i)!=null) {
											if (((HashMap<Integer, Boolean>) data.getExtras().getSerializable("map_isFull")).get(i)) {
												fi = FileUtil.compressImage(path_list.get(i));
												mFullPicMap.put(fi.mPath, path_list.get(i));
												MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
											} else {
												MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
											}
										}else {
											MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
										}
									}

                                    break;
                                case RcsContract.Conversation.TYPE_GROUP:
									if(data.getExtras().getSerializable("map_isFull") == null){
										MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
									}else {
										if(((HashMap<Integer,Boolean>)data.getExtras().getSerializable("map_isFull")).get(i)!=null) {
											if (((HashMap<Integer, Boolean>) data.getExtras().getSerializable("map_isFull")).get(i)) {
												fi = FileUtil.compressImage(path_list.get(i));
												mFullPicMap.put(fi.mPath, path_list.get(i));
												MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
											} else {
												MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
											}
										}else{
											MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
										}}
                                    break;
                            }
                        } else {
                            // No conversation yet: one is created, queried and then used for the
                            // image.
                            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
                            if (converId > 0)
                                queryConversation(mCurrentRecipient);
                            logger.d("onSend(): this message is creating conversation: " + converId);
							if(data.getSerializableExtra("map_isFull")==null){
								MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
							}else {
								if(((HashMap<Integer,Boolean>)data.getExtras().getSerializable("map_isFull")).get(i)!=null) {
									if (((HashMap<Integer, Boolean>) data.getExtras().getSerializable("map_isFull")).get(i)) {
										fi = FileUtil.compressImage(path_list.get(i));
										mFullPicMap.put(fi.mPath, path_list.get(i));
										MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
									} else {
										MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
									}
								}else{
									MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
								}
							}
                        }
                    }
					// The more-options panel is closed after the picker result is handled.
					findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				}
				break;
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				// A capture is first shown in ImageBrowserActivity; only that browser's result
				// sends it. A missing output file shows a toast and stops.
				if (resultCode == Activity.RESULT_OK) {
					Intent intent = new Intent(this, ImageBrowserActivity.class);
					ArrayList<String> temList = new ArrayList<String>();
					if(mImagePath == null || !(new File(mImagePath).exists()))
					{
						Toast.makeText(this, "照片保存出现错误，请重新拍摄！", Toast.LENGTH_SHORT).show();
						break;
					}
					temList.add(mImagePath);
					intent.putExtra(ImageBrowserActivity._IMAGE_FROM_TYPE, ImageBrowserActivity._TYPE_FROM_CAMERA);
					intent.putStringArrayListExtra("path_list",temList);
					startActivityForResult(intent, IMAGE_BROWSER_REQUEST_CODE);
				}
				break;
			// Request code 103 is the detail screen opened by showContactsDetail. It may return a
			// new title, and the title view is refreshed either way.
			case 103:
				if (data != null) {
					title = data.getStringExtra("title");
				}
				updateTitleView();
				break;
			case IMAGE_BROWSER_REQUEST_CODE:
				if(resultCode == Activity.RESULT_OK ){

                    // The captured file is compressed and then queued with send type 1 in every
                    // conversation branch. A browser result with isFullPic set records the
                    // compressed path in mFullPicMap.
                    fi = FileUtil.compressImage(mImagePath);
					if(fi != null && data!=null&&data.getBooleanExtra("isFullPic",false)){
						mFullPicMap.put(fi.mPath,mImagePath);
					}
                    if(fi != null) {
                        isMessageSend=true;
                        Log.d("ZZZ", "++++++++++++++++onActivityResult" + fi.mPath);
                        sendCount=1;
                        if (mConversation != null) {
                            switch (mConversation.getType()) {
                                case RcsContract.Conversation.TYPE_RCS:
                                case RcsContract.Conversation.TYPE_GROUPTEAM:
                                    MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
                                    break;
                                case RcsContract.Conversation.TYPE_GROUP:
                                    MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
                                    break;

                            }
                        } else {
                            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
                            if (converId > 0)
                                queryConversation(mCurrentRecipient);
                            logger.d("onSend(): this message is creating conversation: " + converId);
                            MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
                        }
                    }
					findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				}
				break;
			case FILE_BROWSER_REQUEST_CODE:
				if(resultCode == Activity.RESULT_OK)
				{
					// Each picked file is queued with send type 6. Missing files are skipped with
					// a toast. A new chat first gets its conversation created.
					ArrayList<String> file_source = data.getExtras().getStringArrayList("file_source");
								sendCount=file_source.size();
							isMessageSend=true;
					for(int i = 0; i < file_source.size(); i++) {
						File file = new File(file_source.get(i));
						if(!file.exists()) {
							Toast.makeText(this, R.string.file_not_exist_please_send_other_file, Toast.LENGTH_SHORT).show();
							continue;
						}
                        FileUtil.FileInfo fileInfo = FileUtil.getFileInfo(this, file_source.get(i));

						if(mConversation != null) {
							MessageService.getService().preSendFile(mCurrentRecipient, fileInfo, 6);
						} else {
							int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
							if(converId > 0)
								queryConversation(mCurrentRecipient);
							MessageService.getService().preSendFile(mCurrentRecipient, fileInfo, 6);
							logger.d("onSend(): this message is creating conversation: " + converId);
						}
					}


				}
				// The panel is closed even when the file picker was cancelled.
				findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				break;
			case FEATHER_REQUEST_CODE:
				// Returning from the letter screen requeries the conversation, which may have been
				// created while that screen was open.
				queryConversation(mCurrentRecipient);
				break;

		}
	}
    /**
     * Asks whether the user has the voice plugin. hasBook shows the audio button and, when forced
     * or not yet known, fetches the plugin details. notBook hides the button, and onError hides it
     * and clears the cached answer.
     */
    private void checkBook(final boolean isforce) {
        if (isreturn && !isforce) {
            return;
        }
        final APPBook.BookCallback bookCallback = new APPBook.BookCallback() {
            @Override
            public void hasBook() {
                findViewById(R.id.btn_audio).setVisibility(View.VISIBLE);
                isreturn = true;
                if (plugininfo == null || isforce) {
                    APPBook.PluginDetailCallback detailCallback = new APPBook.PluginDetailCallback() {
                        @Override
                        public void onsuc(PluginInfo plugin) {
                            if (plugin != null) {
                                MessageActivity.this.plugininfo = plugin;
                            }
                        }

                        @Override
                        public void onError(String msg) {

                        }
                    };
                    APPBook.getAPPDetail(getBaseContext(), "com.techbridge.multivoice", detailCallback);
                }
            }

            @Override
            public void notBook() {
                findViewById(R.id.btn_audio).setVisibility(View.INVISIBLE);

                isreturn = true;
            }

            @Override
            public void onError(String msg) {
                findViewById(R.id.btn_audio).setVisibility(View.INVISIBLE);
                isreturn = false;

            }
        };
        APPBook.isBook(MessageActivity.this, "com.techbridge.multivoice", bookCallback);
    }


	/**
	 * Toggles the more-options panel. Opening it hides the keyboard, closes the emoji panel (or,
	 * in group team chats, hides the file, audio and video entries) and shows the panel 100 ms
	 * later, after the keyboard hide has been requested.
	 */
	public void onMoreElements(View view) {
		hideSoftInput();
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE)
		findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
		else {
			if (mConversation != null && mConversation.getType() == RcsContract.Conversation.TYPE_GROUPTEAM) {
				findViewById(R.id.send_file).setVisibility(View.GONE);
				findViewById(R.id.btn_audio).setVisibility(View.GONE);
				findViewById(R.id.btn_video).setVisibility(View.GONE);
			} else {
				if (findViewById(R.id.ll_face_container).getVisibility() == View.VISIBLE) {
					findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
					findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_face_container).setVisibility(View.GONE);
				}
				findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
				findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_face_container).setVisibility(View.GONE);
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ll_btn_container).setVisibility(View.VISIBLE);
				}
			}, 100);
		}
	}

	/**
	 * Appends a delete for this message's _id and applies the pending list.
	 */
	private void deleteOptAnalyse(RcsMessage msg){
		deleteMessageOpts.add(ContentProviderOperation
				.newDelete(RcsContract.Message.CONTENT_URI)
				.withSelection("_id='" + msg.id + "'", null)
				.build());

		try {
			getContentResolver().applyBatch(RcsContract.AUTHORITY,
					deleteMessageOpts);
		} catch (RemoteException e) {
			MyLogger.getLogger(this.getLocalClassName()).e("", e);
		} catch (OperationApplicationException e) {
			MyLogger.getLogger(this.getLocalClassName()).e("", e);
		}

	}

	/**
	 * Runs on a worker thread. ConcurrentHashMap iterators do not throw on concurrent change, so
	 * entries can be removed while walking; only entries still present when reached are deleted.
	 * Images and voice notes (types 1 and 2) also lose their local file.
	 */
	private void onDeleteMultiMessage() {
		int count = mRcsMap.size();
		Iterator<Map.Entry<Integer, RcsMessage>> iter = mRcsMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Integer, RcsMessage> ent = iter.next();
			if(mRcsMap.remove(ent.getValue().id) != null) {
				if (ent.getValue().contentType == 2||ent.getValue().contentType == 1) {
					File file = new File(ent.getValue().content);
					if (file.exists())
						file.delete();
				}
				deleteOptAnalyse(ent.getValue());
			}
		}
		executeDeleteOperations();

		int oldTotalMessageCount = 0;
		Cursor conCursor = getContentResolver().query(
				ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, mConversation.getId()),
				new String[] { "_total_count" }, null, null,
				null);
		if (conCursor != null) {
			if (conCursor.getCount() > 0) {
				conCursor.moveToNext();
				oldTotalMessageCount = conCursor
						.getInt(conCursor.getColumnIndexOrThrow("_total_count"));
			}
			conCursor.close();
		}

		// The remaining count is the old total minus the number selected, floored at 0: 50 minus 3
		// gives 47, and 2 minus 5 gives 0.
		int newCount = Math.max(oldTotalMessageCount - count, 0);

		String[] projection = new String[]{"_id", "_content",
				"_content_type", "_status", "_time",
				"_send_recv"};
		// newest message left in this conversation
		String selection = "_id IN ( SELECT _id FROM " + RcsContract.Message.TABLE_NAME
				+ " WHERE _conversation_id = ?  ORDER BY _time DESC  LIMIT 1 ) ";
		Cursor msgCursor = getContentResolver().query(RcsContract.Message.CONTENT_URI,
				projection, selection, new String[]{String.valueOf(mConversation.getId())}, null);
		// When a message remains, the newest one becomes the conversation's summary together with
		// the new count. When none remains, the counts are zeroed and the summary is emptied with
		// status -1.
		if (msgCursor != null) {
			if (msgCursor.getCount() > 0) {
				msgCursor.moveToNext();
				msgCursor.getInt(msgCursor.getColumnIndexOrThrow("_id"));
				logger.d("Latest message is deleted, update conversation now!");
				ContentValues values = new ContentValues();
				values.put("_total_count", newCount);
				values.put("_msg_content",
						msgCursor.getString(msgCursor.getColumnIndexOrThrow("_content")));
				values.put("_msg_content_type",
						msgCursor.getInt(msgCursor.getColumnIndexOrThrow("_content_type")));
				values.put("_msg_status",
						msgCursor.getInt(msgCursor.getColumnIndexOrThrow("_status")));
				values.put("_date",
						msgCursor.getLong(msgCursor.getColumnIndexOrThrow("_time")));
				values.put("_msg_send_recv",
						msgCursor.getInt(msgCursor.getColumnIndexOrThrow("_send_recv")));
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, mConversation.getId()),
						values, null, null);
			} else {
				logger.d("all message is deleted, update conversation now!");
				ContentValues values = new ContentValues();
				values.put("_total_count", 0);
				values.put("_unread_count", 0);
				values.put("_msg_content", "");
				values.put("_msg_status", -1);
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, mConversation.getId()),
						values, null, null);
			}
			msgCursor.close();
		}

			// Leaves select mode; message 2 puts the plain title back on the main thread.
			showSelectCheck = false;
			myDeleteHandler.sendEmptyMessage(2);



	}


	/**
	 * Outside reply mode this only opens the contact picker with request source 105. In reply mode
	 * the current mRcsMap entries are resent into this chat in ascending message id order, and
	 * each entry is removed from the map as it is handled.
	 */
	private void onForwardMultiMessage(){
	    if(!isFromReply){
            Intent intent=new Intent(this, SelectContactTreeActivity.class);
            intent.putExtra("key_request_from", 105);
            startActivityForResult(intent, SEND_MULTI_FORWARD_MESSAGE);
        }else{
            List<Map.Entry<Integer, RcsMessage>> msges=new ArrayList<Map.Entry<Integer,RcsMessage>>(mRcsMap.entrySet());
            Collections.sort(msges, new Comparator<Map.Entry<Integer, RcsMessage>>() {
                @Override
                public int compare(Map.Entry<Integer, RcsMessage> o1, Map.Entry<Integer, RcsMessage> o2) {
                    
                    return o1.getValue().id-o2.getValue().id;
                }
            });
            FileUtil.FileInfo fi = null;
            for(Map.Entry<Integer, RcsMessage> ent:msges){
                RcsMessage msg=mRcsMap.remove(ent.getValue().id);
                if(msg!=null){
                    switch (ent.getValue().contentType) {
                    case 0:
                    case 11:
                        // Text and text letters (types 0 and 11) go to the group when the screen
                        // was opened without a contact_address extra, otherwise to the one-to-one
                        // chat. That chat is created here if onStop left it null.
                        if(getIntent().getStringExtra("contact_address")==null){
                            MessageService.QuitGroupInfo qInfo=new MessageService.QuitGroupInfo();
                            qInfo.mContributionId=mCurrentRecipient;
                            MessageService.getService().sendMultiUserChatMessage(qInfo, ent.getValue().content, null, true);;
                        }else{
                            if(chat==null){
                                chat = ChatManager.getInstanceFor(XmppConnectionManager.getInstance().getConnection())
                                        .createChat(StringUtils.getStringWithAppKey(mCurrentRecipient)+"@"+ XMPPLoginConfig.getInstance().getXmppServiceName(), null);
                            }
                            logger.e("chat.getParticipant():"+chat.getParticipant());
                            
                            MessageService.getService().sendChatMessage(chat, ent.getValue().content,null,true);
                        }
                        break;
                    // Images (type 1) are resent from their local path with send type 1, creating
                    // the conversation first if there is none.
                    case 1:
                        sendCount = 1;
                        fi = FileUtil.getFileInfo(this, ent.getValue().content);
                        fi.sendType=1;
                        if(mConversation==null){
                            int converId = MessageService.getService()
                                    .ensureConversationExists(
                                            0,
                                            mCurrentRecipient,
                                            null, 0); //建立一个新的会话
                            if(converId>0){
                                queryConversation(mCurrentRecipient);
                            }
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,1);
                        }else{
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,1);
                        }
                        break;
                    // Voice and voice letters (types 2 and 10) are resent as voice, send type 2.
                    case 2:
                    case 10:
                        sendCount = 1;
                        fi = FileUtil.getFileInfo(this, ent.getValue().content);
                        fi.sendType=2;
                        
                        if(mConversation==null){
                            int converId = MessageService.getService()
                                    .ensureConversationExists(
                                            0,
                                            mCurrentRecipient,
                                            null, 0); //建立一个新的会话
                            if(converId>0){
                                queryConversation(mCurrentRecipient);
                            }
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,2);
                        }else{
                            MessageService.getService().preSendFile(mCurrentRecipient, fi,2);
                        }
                        break;
                    case 6:
                        // A file whose content still has the "name;size" form was never
                        // downloaded, so it cannot be forwarded; a toast names it.
                        if(ent.getValue().content.contains(";")){
                            Toast.makeText(this, ent.getValue().content.split(";")[0]+"还未下载，无法转发！",
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            sendCount = 1;
                            fi = FileUtil.getFileInfo(this, ent.getValue().content);
                            fi.sendType=6;
                            if(mConversation==null){
                                int converId = MessageService.getService()
                                        .ensureConversationExists(
                                                0,
                                                mCurrentRecipient,
                                                null, 0); //建立一个新的会话
                                if(converId>0){
                                    queryConversation(mCurrentRecipient);
                                }
                                MessageService.getService().preSendFile(mCurrentRecipient, fi,6);
                            }else{
                                MessageService.getService().preSendFile(mCurrentRecipient, fi,6);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            // Triggers a requery, so the resent rows appear, and leaves reply mode.
            mAdapter.onContentChanged(); 
            isFromReply=false;
        }
    }

    /**
     * Toggles the emoji panel. Opening it closes the more-options panel, shows the grid 100 ms
     * later and selects emoji set 0. isScroll stops the list's scroll listener from hiding the
     * keyboard on the next scroll change.
     */
    public void onEmotions(View view){
        hideSoftInput();
        isScroll = true;
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        if(findViewById(R.id.iv_emoticons_normal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.iv_emoticons_checked).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.ll_face_container).setVisibility(View.VISIBLE);
                }
            },100);
            findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#f2f2f2"));
            findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#ffffff"));
            EmojiManager.initEmojiGrid(this, findViewById(R.id.ll_face_container), mEditText,0);
        }
        else{
            if(findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE)
                findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
            findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
        }
    }

    /**
     * Switches to voice input: closes both panels, hides the edit box and the send and voice
     * buttons, and shows the press-to-speak and keyboard buttons.
     */
    public void onVoice(View view){
        hideSoftInput();
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if(findViewById(R.id.iv_emoticons_normal).getVisibility() == View.INVISIBLE){
            findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
        }
        if(findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE)
            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);

        findViewById(R.id.edittext_layout).setVisibility(View.GONE);
        findViewById(R.id.btn_press_to_speak).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
        findViewById(R.id.btn_send).setVisibility(View.GONE);
        findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.VISIBLE);
    }

    /**
     * Switches back to text input, the reverse of onVoice, and opens the keyboard.
     */
    public void onKeyboard(View view){
        showSoftInput();
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
        findViewById(R.id.edittext_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
        findViewById(R.id.btn_set_mode_voice).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.GONE);
    }

	private void clearImgList() {
		array_msg.clear();
		array_pic.clear();
	}

	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Create a File for saving an image or video
	 */
	private File getOutputMediaFile(int type) {
		File mediaFile = null;
		File mediaStorageDir = new File(RCSApp.MTC_DATA_PATH, "MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.i("", "MessageActivity failed to create directory");
		} else {
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.getDefault()).format(new Date());
			if (type == 1) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg");
			} else if (type == 2) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "VID_" + timeStamp + ".mp4");
			} else {
				return null;
			}
			Log.i("", mediaFile.getAbsolutePath());
			mImagePath = mediaFile.getAbsolutePath();
		}
		return mediaFile;
	}



    /**
	 * 隐藏软件键盘
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}


	/**
	 * Requests focus first so the forced keyboard opens on the edit box.
	 */
	private void showSoftInput() {
		mEditText.requestFocus();
		mEditText.setFocusableInTouchMode(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 9 dp at density 3.0 gives 27,
     * and 1.2 dp at density 2.0 gives 2 (2.4 + 0.5 = 2.9).
     */
    public int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }

    /**
     * Loads the whole conversation in ascending _id order with no paging window.
     */
    private void queryMessageList(int conversationId) {
		mQueryHandler.cancelOperation(TOKEN_QUERY_MSG_LIST);
		mQueryHandler.startQuery(TOKEN_QUERY_MSG_LIST, null, RcsContract.Message.CONTENT_URI,
				sRcsMessageColumns,
				"_conversation_id = ? AND (_content_type != 0 OR _status != 0 ) ",
				new String[] { String.valueOf(conversationId) },
				"_id ASC ");
	}

	/**
	 * The "limit offset,count" clause rides in the sort-order string. With totalCount 50 and
	 * startIndex 30 it returns the 20 rows after the first 30 by _id. If startIndex exceeds
	 * totalCount the count is negative, which SQLite treats as no limit.
	 */
	private void queryMessageList(int conversationId,int startIndex) {
		mQueryHandler.cancelOperation(TOKEN_QUERY_MSG_LIST);
		mQueryHandler.startQuery(TOKEN_QUERY_MSG_LIST, null, RcsContract.Message.CONTENT_URI,
				sRcsMessageColumns,
				"_conversation_id = ? AND (_content_type != 0 OR _status != 0 ) ",
				new String[] { String.valueOf(conversationId) },
				"_id limit "+startIndex+","+(totalCount-startIndex));
	}

	private void queryConversation(String address) {
		// msggw1 addresses map to the single type 9 conversation, which is found by type rather
		// than by recipient.
		if (address.contains("msggw1")) {
			mQueryHandler.cancelOperation(TOKEN_QUERY_CONVERSATION);
			mQueryHandler.startQuery(TOKEN_QUERY_CONVERSATION, null, RcsContract.Conversation.CONTENT_URI,
						Conversation.sRcsConversationColumns,
						"_type = ? ",
						new String[] { "9" }, null);
		} else {
			int recipientId = -1 ;
			// The recipient id lookup runs synchronously on the calling thread; only the
			// conversation query afterwards is asynchronous. An address that is not yet a
			// recipient starts no query.
			Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
					new String[]{ "_id", "_address_type", "_address", "_notify"},
					"_address=?", new String[] { address }, null);
			if (cur != null) {
				if (cur.moveToNext()) {
					recipientId = cur.getInt(0);
					cur.close();
				} else {
					cur.close();
				}
			}

			if (recipientId == -1) {
				logger.d("MessageActivity Contact: " + address+ " is not a recipient yet, no more query.");
				
			}  else {
				mQueryHandler.cancelOperation(TOKEN_QUERY_CONVERSATION);
				mQueryHandler.startQuery(TOKEN_QUERY_CONVERSATION,
					null, RcsContract.Conversation.CONTENT_URI,
					Conversation.sRcsConversationColumns,
					"_recipient_id = ? ",
					new String[] { String.valueOf(recipientId) }, null);
		
			}
		}
	}

	/**
	 * Newest first; onQueryComplete reads only the first draft row.
	 */
	private void queryMessageDraft(int conversationId) {
		mQueryHandler.cancelOperation(TOKEN_QUERY_MSG_DRAFT);
		mQueryHandler.startQuery(TOKEN_QUERY_MSG_DRAFT, null,
				RcsContract.Message.CONTENT_URI, sRcsMessageColumns,
				"_conversation_id = ? AND _status = ? AND _content_type = 0",
				new String[] { String.valueOf(conversationId), String.valueOf(0) },
				"_time DESC ");
	}

	public void loadBitmap(final RcsMessage msg,final RoundImageView imageView,final RelativeLayout imageMask) throws OutOfMemoryError {

		// Empty content means a remote image. scale holds height divided by width, and the
		// thumbnail is sized from it before the thumbnail URL is loaded.
		if (msg.content.equals("")) {
			// 如果是网络图片
			float h_w = Float.parseFloat(msg.scale);
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			// A tall image (ratio above 1) is a quarter of the screen wide. A height over twice
			// that width is capped at 1.5 widths: width 270 with ratio 3 gives 810, which is over
			// 540, so the height becomes 405. The mask is 9 dp wider and 1.2 dp taller than the
			// image.
			if (h_w > 1) {
				layoutParams.width = small_img_width_4;
				layoutParams.height = (int) (small_img_width_4 * h_w);



				if(layoutParams.height>small_img_width_4*2){
					layoutParams.height=(int)(small_img_width_4*1.5);
				}
				if (imageMask != null) {
					imageMask.getLayoutParams().width=small_img_width_4+dip2px(this,9);
					imageMask.getLayoutParams().height=(int) (small_img_width_4 * h_w)+dip2px(this,1.2f);
					if(layoutParams.height==(int)(small_img_width_4*1.5) ){
						imageMask.getLayoutParams().height=(int)(small_img_width_4*1.5)+dip2px(this,1.2f);
					}
				}
			} else {
				// A wide image is a third of the screen wide. A height under 150 px becomes a
				// quarter width: width 360 with ratio 0.3 gives 108, so the height becomes 270.
				layoutParams.width = small_img_width_3;
				layoutParams.height = (int) (small_img_width_3 * h_w);
				if ((int) (small_img_width_3 * h_w) < 150) {
					layoutParams.height = small_img_width_4;
				}

				if (imageMask != null) {
					imageMask.getLayoutParams().width=small_img_width_3+dip2px(this,9);
					imageMask.getLayoutParams().height=(int) (small_img_width_3 * h_w)+dip2px(this,1.2f);
					if(layoutParams.height==small_img_width_4){
						imageMask.getLayoutParams().height=small_img_width_4+dip2px(this,1.2f);
					}
				}
			}

			logger.d("picAddrress:"+msg.getThumb_url());
			ImageLoader.getInstance().displayImage(msg.getThumb_url().trim(), imageView);
		} else {
			// 本地图片，算好图片宽高，然后再加载
			if (new File(msg.content).exists()) {
				// Decodes only the bounds, without pixel data, to size the view before the loader
				// fetches the image. A stored scale takes precedence over the bounds.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(msg.content, options);
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
				float h_w = 0;
				if (msg.scale != null && !msg.scale.equals("")) {
					h_w = Float.parseFloat(msg.scale);
				} else {
					int degree = ImageUtil.readPictureDegree(msg.content);
					// the raw bounds are height/width only when the picture is not turned sideways
					if (degree == 0 || degree == 180) {
						h_w = (Float.intBitsToFloat(options.outHeight) / Float
								.intBitsToFloat(options.outWidth));
					} else {
						h_w = (Float.intBitsToFloat(options.outWidth) / Float
								.intBitsToFloat(options.outHeight));
					}
				}
				if (h_w > 1) {
					layoutParams.width = small_img_width_4;
					layoutParams.height = (int) (small_img_width_4 * h_w);



					if(layoutParams.height>small_img_width_4*2){
						layoutParams.height=(int)(small_img_width_4*1.5);
					}
					if (imageMask != null) {
						imageMask.getLayoutParams().width=small_img_width_4+dip2px(this,9);
						imageMask.getLayoutParams().height=(int) (small_img_width_4 * h_w)+dip2px(this,1.2f);
						if(layoutParams.height==(int)(small_img_width_4*1.5) ){
							imageMask.getLayoutParams().height=(int)(small_img_width_4*1.5)+dip2px(this,1.2f);
						}
					}
				} else {
					layoutParams.width = small_img_width_3;
					layoutParams.height = (int) (small_img_width_3 * h_w);
					if ((int) (small_img_width_3 * h_w) < 150) {
						layoutParams.height = small_img_width_4;
					}

					if (imageMask != null) {
						imageMask.getLayoutParams().width=small_img_width_3+dip2px(this,9);
						imageMask.getLayoutParams().height=(int) (small_img_width_3 * h_w)+dip2px(this,1.2f);
						if(layoutParams.height==small_img_width_4){
							imageMask.getLayoutParams().height=small_img_width_4+dip2px(this,1.2f);
						}
					}
				}
				ImageLoader.getInstance().displayImage("file://" + msg.content, imageView);
			} else {
				// A missing local file is still handed to the image loader.
				ImageLoader.getInstance().displayImage("file://" + msg.content, imageView);
			}
		}
	}

	public void doBack(View v) {
	    // In select mode, back only leaves select mode and clears the selection; otherwise the
	    // draft is saved and the screen finishes.
	    if(findViewById(R.id.rl_more_bottom).getVisibility()==View.VISIBLE){
            rl_more_bottom.setVisibility(View.GONE);
            rl_bottom.setVisibility(View.VISIBLE);
            mTitleView.setText(title);
            showSelectCheck=false;
            mRcsMap.clear();
            mAdapter.notifyDataSetChanged();
        }else{
            onMessageActivityFinish();
            finish();
        }
    }
	public void doCall(View v) {
		 // Collects up to three numbers (mobile, fixed line, short number) and skips empty ones.
		 // Exactly one number is dialed directly by taking the text after the label's space.
		 // Several open a chooser that dials the tag of the tapped row and shows a permission
		 // toast on SecurityException. A contact marked not visible only gets a toast.
		 ContactInfo cb = ContactsUtil.getInstance(this).getContactByImacct(mCurrentRecipient);
		 if(cb!= null){
			 if(cb.visibility == 0){
				 Toast.makeText(this, "该用户信息不可见", Toast.LENGTH_SHORT).show();
			 }else{
				 String tel = cb.tele;
				 String fixed_tele = cb.fixed_tele;
				 String shortNum = cb.shortnum;
				 ArrayList<String> list =  new ArrayList<>();
				 if(!tel.equals("")){
					 list.add("电话: "+tel);
				 }
				 if(!fixed_tele.equals("")){
					 list.add("固话: "+fixed_tele);
				 }
				 if(!shortNum.equals("")){
					 list.add("短号: "+shortNum);
				 }
				 if(list.size()==1) {
                     Intent intent = new Intent();
                     intent.setAction(Intent.ACTION_CALL);
                     intent.setData( Uri.parse("tel:"+list.get(0).split(" ")[1]));
                     startActivity(intent);
                 }else{
                     mCallDialog=DialogFactory.getListDialog(MessageActivity.this,"选择号码", list.toArray(new String[list.size()]),new AdapterView.OnItemClickListener() {
                         @Override
                         public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                             try {
                                 Intent intent = new Intent();
                                 intent.setAction(Intent.ACTION_CALL);
                                 intent.setData( Uri.parse("tel:" + view.getTag()));
                                 startActivity(intent);
                                 mCallDialog.dismiss();
                             } catch (SecurityException e) { Toast.makeText(MessageActivity.this, R.string.permission_denial, Toast.LENGTH_SHORT).show(); }
                         }
                     });
				 }
			 }
		 }
	}

    public void showContactsDetail(View view){
        Log.e("how", "showContactsDetail");
        hideSoftInput();
        // Type 0 needs the contact to exist before its detail opens. Groups and multi chats (types
        // 1 and 2) open the detail with request code 103, whose result updates the title.
        if (mConversation != null) {
            int type = mConversation.getType();
            if (type == 0) {
                String phoneNum = mCurrentRecipient;
                ContactInfo c = ContactsUtil.getInstance(this).getContactByImacct(phoneNum);
                if (c == null) {
                    Toast.makeText(getApplicationContext(), "该联系人不存在", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, mCurrentRecipient, title);
                }
            } else if (type == 1) {
                GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, title, 103);
            } else if (type == 2) {
                GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, title, 103);
            }
        } else if (mAddresses == null) {
            GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, mCurrentRecipient, title);
        }
    }


    /**
     * Unsent text is saved as a draft: by conversation id when one exists, as a type 0 one-to-one
     * draft for a new single chat, or as a type 2 draft with mAddresses for a new multi chat. An
     * empty box deletes a draft that was loaded earlier.
     */
    private void onMessageActivityFinish() {
        String strContent = mEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(strContent)){
            if (mConversation != null) {
                MessageService.getService().saveDraftMessage(mConversation.getId(), mCurrentRecipient, strContent);
            } else if (mAddresses == null) {
                MessageService.getService().saveDraftMessage(mCurrentRecipient, null, strContent, 0);
            } else {
                MessageService.getService().saveDraftMessage(mCurrentRecipient, mAddresses, strContent, 2);
            }
        } else if (mConversation != null && mHasDraft) {
            MessageService.getService().deleteDraftAfterOnActivityFinish(mConversation.getId());//delete empty draft in db.
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes things in order: select mode, then the emoji panel, then the more-options
        // panel, each consuming the key. With nothing open, the draft is saved and the screen
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            logger.d("Back key is pressed");
            View faceContainer = findViewById(R.id.ll_face_container);
            View buttonContainer = findViewById(R.id.ll_btn_container);
            if (findViewById(R.id.rl_more_bottom).getVisibility() == View.VISIBLE) {
                rl_more_bottom.setVisibility(View.GONE);
                rl_bottom.setVisibility(View.VISIBLE);
                mTitleView.setText(title);
                showSelectCheck = false;
                mRcsMap.clear();
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
                findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
                findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
                return true;
            } else if (buttonContainer.getVisibility() == View.VISIBLE) {
                buttonContainer.setVisibility(View.GONE);
                return true;
            } else {
                onMessageActivityFinish();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {

        mListView.setTranscriptMode(XListView.TRANSCRIPT_MODE_NORMAL);
        // Once the list holds more rows than totalCount while scrolled to the top, there is
        // nothing older to load, so pull-to-refresh is turned off.
        if (mListView.getCount() > totalCount && mListView.getFirstVisiblePosition() == 0) {
            mListView.setPullRefreshEnable(false);
            mListView.stopRefresh();
        } else {
            // Each pull moves startIndex back by numberSize and queries 300 ms later: 37 becomes
            // 17, then 0 with endPosition 17. isLoading stays true until onQueryComplete restores
            // the scroll position.
            if (!isLoading) {
                isLoading = true;
                if (startIndex > numberSize) {
                    startIndex = startIndex - numberSize;
                } else {
                    endPosition = startIndex;
                    startIndex = 0;
                }
                mQueryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryMessageList(mConversation.getId(), startIndex);
                        mListView.stopRefresh();
                    }
                }, 300);
            }
        }
    }

    @Override
    public void onLoadMore() {

    }


    public void onDialAudio(View view)
    {
        YouMeng.onEvent(this, "onDialAudio");
        // Calls need MtcDelegate logged in. Any other state shows a toast, starts a relogin and
        // abandons the call.
        if (MtcDelegate.getState() != MtcDelegate.STATE_LOGINED) {
            MyLogger.getLogger().e("Mtc is off-line.State:" + MtcDelegate.getState());
            Toast.makeText(getApplicationContext(), "登陆服务器失败，请稍后再试!", Toast.LENGTH_SHORT).show();
            MtcDelegate.startRelogin();
            return;
        }

        // A chat with no conversation row gets one now, read back synchronously so the call screen
        // has a contact. A missing contact leaves the manager's contact unchanged.
        final TalkManager tm = TalkManager.getInstance();
        if (mConversation == null) {
            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
            if (converId > 0) {
                Cursor cursor = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id = " + converId, null, null);
                if (cursor != null) {
                    cursor.moveToNext();
                    mConversation = new Conversation(cursor);
                    ConversationCache.getInstance().saveConversationIfNotExist(mConversation);
                    cursor.close();
                }

            }
        }
        String str = mConversation.getContactList().get(0).getAddress();
        ContactInfo contactInfo = ContactsUtil.getInstance(this).getContactByImacct(str);

        if (contactInfo != null) {
            tm.setContactInfo(contactInfo);
        }
        // No network shows a toast. A mobile connection asks for confirmation in a 332 x 236 dp
        // dialog before calling. Wi-Fi starts the outgoing audio call directly.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        } else if (!NetworkUtil.isWifi(this)) {
            // 提示当前不是WiFi
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);

            dialog.setContentView(R.layout.dialog_wifi_state_alarm);
            Button btn_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
            Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    tm.setStartType(MtcCallStatus.STATE_AUDIO_OUT);
                    tm.startCallActivity();
                    dialog.dismiss();
                }
            });

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = Utility.dip2px(this, 332);
            lp.height = Utility.dip2px(this, 236);
            dialogWindow.setAttributes(lp);

            dialog.show();
        } else {
            tm.setStartType(MtcCallStatus.STATE_AUDIO_OUT);
            tm.startCallActivity();
        }
    }

    public void onDialVideo(View view)
    {
        YouMeng.onEvent(this, "onDialVideo");
        // Same flow as onDialAudio with the video start type, except that the contact info is set
        // even when the lookup found none.
        if (MtcDelegate.getState() != MtcDelegate.STATE_LOGINED) {
            Toast.makeText(getApplicationContext(), "登陆服务器失败，请稍后再试!", Toast.LENGTH_SHORT).show();
            MtcDelegate.startRelogin();
            return;
        }
        final TalkManager tm = TalkManager.getInstance();
        if (mConversation == null) {
            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
            if (converId > 0) {
                Cursor cursor = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id = " + converId, null, null);
                if (cursor != null) {
                    cursor.moveToNext();
                    mConversation = new Conversation(cursor);
                    ConversationCache.getInstance().saveConversationIfNotExist(mConversation);
                    cursor.close();
                }
            }
        }
        String str = mConversation.getContactList().get(0).getAddress();
        ContactInfo contactInfo = ContactsUtil.getInstance(this).getContactByImacct(str);
        tm.setContactInfo(contactInfo);
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        } else if (!NetworkUtil.isWifi(this)) {
            // 提示当前不是WiFi
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);

            dialog.setContentView(R.layout.dialog_wifi_state_alarm);
            Button btn_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
            Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    tm.setStartType(MtcCallStatus.STATE_VIDEO_OUT);
                    tm.startCallActivity();
                    dialog.dismiss();
                }
            });

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = Utility.dip2px(this, 332);
            lp.height = Utility.dip2px(this, 236);
            dialogWindow.setAttributes(lp);

            dialog.show();
        } else {
            tm.setStartType(MtcCallStatus.STATE_VIDEO_OUT);
            tm.startCallActivity();
        }
    }

    /**
     * Opens the single type 9 conversation, creating its row first when none exists. The new id is
     * the second path segment of the returned URI, so a URI ending in <table>/42 gives 42.
     */
    private static void showTeamGroup(Context mContext, String address, String trsf) {

        Cursor cursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                Conversation.sRcsConversationColumns,
                "_type= 9",
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                Conversation conversation = new Conversation(cursor);
                cursor.close();
                startFromConversationList(mContext, conversation, "一起小秘书");
            } else {
                ContentResolver resolver = RCSApp.getInstance().getContentResolver();
                ContentValues values = new ContentValues();
                values.put("_recipient_id", -1);
                values.put("_type", 9);
                values.put("_date", MsgUtil.getCurrentTime());
                values.put("_msg_content_type", 0);
                values.put("_msg_content", "");
                values.put("_msg_status", -1);
                values.put("_msg_send_recv", -1);

                Uri uri = resolver.insert(RcsContract.Conversation.CONTENT_URI, values);

                String idString = uri.getPathSegments().get(1);
                int conversationId = Integer.valueOf(idString);

                Intent intent = new Intent(mContext, MessageActivity.class);
                intent.putExtra("conversation", conversationId);
                intent.putExtra("title", "一起小秘书");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
            cursor.close();
        }
    }

    /**
     * One message row in memory. It is built in cursor projection order and is Parcelable so lists
     * of messages can go to ImageBrowserActivity. writeToParcel and CREATOR must keep the same
     * field order (id, sendOrRecv, contentType, status, content, time, then the strings), which
     * differs from the cursor order, where content comes before contentType.
     */
    public static class RcsMessage implements Parcelable {
        private int id;
        private int sendOrRecv;
        private String content;
        private int contentType;
        private int status;
        private long time;
        private String address;
        private String trsf;
        private String scale;
        private String thumb_url;
        private String backup1;

        private String backup2;
        private String backup3;
        private String backup4;
        private String backup5;

        public String getBackup1() {
            return backup1;
        }

        public void setBackup1(String backup1) {
            this.backup1 = backup1;
        }

        public String getBackup2() {
            return backup2;
        }

        public void setBackup2(String backup2) {
            this.backup2 = backup2;
        }

        public String getBackup3() {
            return backup3;
        }

        public void setBackup3(String backup3) {
            this.backup3 = backup3;
        }

        public String getBackup4() {
            return backup4;
        }

        public void setBackup4(String backup4) {
            this.backup4 = backup4;
        }

        public String getBackup5() {
            return backup5;
        }

        public void setBackup5(String backup5) {
            this.backup5 = backup5;
        }

        public String getScale() {
            return scale;
        }

        public void setScale(String scale) {
            this.scale = scale;
        }

        public String getThumb_url() {
            return thumb_url;
        }

        public void setThumb_url(String thumb_url) {
            this.thumb_url = thumb_url;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getSendOrRecv() {
            return sendOrRecv;
        }

        public void setSendOrRecv(int sendOrRecv) {
            this.sendOrRecv = sendOrRecv;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getTrsf() {
            return trsf;
        }

        public void setTrsf(String trsf) {
            this.trsf = trsf;
        }

        /**
         * Used by CREATOR and by onQueryComplete, which fill the fields one by one.
         */
        public RcsMessage() {

        }
        /**
         * Requires a cursor in sRcsMessageColumns order, read by position.
         */
        public RcsMessage(Cursor cursor) {
            this.id = cursor.getInt(0);
            this.sendOrRecv = cursor.getInt(1);
            this.content = cursor.getString(2);
            this.contentType = cursor.getInt(3);
            this.status = cursor.getInt(4);
            this.time = cursor.getLong(5);
            this.address = cursor.getString(6);
            this.trsf = cursor.getString(7);
            this.scale = cursor.getString(8);
            this.thumb_url = cursor.getString(9);
            this.backup1 = cursor.getString(10);
            this.backup2 = cursor.getString(11);
            this.backup3 = cursor.getString(12);
            this.backup4 = cursor.getString(13);
            this.backup5 = cursor.getString(14);
        }
        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no special contents flags.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(sendOrRecv);
            dest.writeInt(contentType);
            dest.writeInt(status);
            dest.writeString(content);
            dest.writeLong(time);
            dest.writeString(address);
            dest.writeString(trsf);
            dest.writeString(scale);
            dest.writeString(thumb_url);
            dest.writeString(backup1);
            dest.writeString(backup2);
            dest.writeString(backup3);
            dest.writeString(backup4);
            dest.writeString(backup5);
        }

        public static final Creator<RcsMessage> CREATOR = new Creator<RcsMessage>() {
            @Override
            public RcsMessage createFromParcel(Parcel source) {
                RcsMessage p = new RcsMessage();
                p.setId(source.readInt());
                p.setSendOrRecv(source.readInt());
                p.setContentType(source.readInt());
                p.setStatus(source.readInt());
                p.setContent(source.readString());
                p.setTime(source.readLong());
                p.setAddress(source.readString());
                p.setTrsf(source.readString());
                p.setScale(source.readString());
                p.setThumb_url(source.readString());
                p.setBackup1(source.readString());
                p.setBackup2(source.readString());
                p.setBackup3(source.readString());
                p.setBackup4(source.readString());
                p.setBackup5(source.readString());
                return p;
            }

            @Override
            public RcsMessage[] newArray(int size) {
                return new RcsMessage[size];
            }
        };
    }

    public void onLetter(View view){
        Intent intent = new Intent(MessageActivity.this, FeatherLetterActivity.class);
        // The member count is read before the conversation is ensured. A group with only one
        // member left gets a tip dialog instead of the letter screen.
        int memberCount = FeatherLetterManager.getInstance(this).getGroupMembersCount(mCurrentRecipient);

        // The letter screen needs a conversation id, so a row is created if missing and, for a new
        // chat, read back to fill mConversation. The result returns as FEATHER_REQUEST_CODE, which
        // requeries the conversation.
        int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
        if (mConversation == null && converId>0) {
            Cursor cursor = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id = " + converId, null, null);
            if (cursor != null) {
                cursor.moveToNext();
                mConversation = new Conversation(cursor);
                ConversationCache.getInstance().saveConversationIfNotExist(mConversation);
                cursor.close();
            }
        }
        if(mConversation.getType() == RcsContract.Conversation.TYPE_GROUP && memberCount == 1){
            Dialog d = DialogFactory.getTipDialog(this, "提示", "群成员仅剩1人，鸡毛信暂不可用！", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            d.show();
        }else {
            intent.putExtra("recipient", mCurrentRecipient);
            intent.putExtra("conversation", converId);
            startActivityForResult(intent, FEATHER_REQUEST_CODE);
        }
    }

    // 第一个参数为backup2,第二个参数为backup4
    public int letterSendStatus(String sendStatus, String userStatus)
    {
        // A null sendStatus gives 0. Examples: ("0", null) gives 3, ("5", null) gives 6, ("-2", "-2")
        // gives 2, and ("0", "-2") gives 0. Any userStatus other than null, "-1" or "-2" also gives
        // 0.
        int status = 0;
        if (sendStatus != null) {
            if (userStatus == null) {
                if (sendStatus.equals("0")) {
                    status = 3;
                } else if (sendStatus.equals("-1")) {
                    status = 4;
                } else if (sendStatus.equals("-2")) {
                    status = 5;
                } else {
                    status = 6;
                }
            } else if (userStatus.equals("-1")) {
                // Under userStatus "-1", sendStatus "0" still gives 3 and any other value gives 1,
                // so ("-2", "-1") gives 1.
                if (sendStatus.equals("0")) {
                    status = 3;
                } else {
                    status = 1;
                }
            } else if (userStatus.equals("-2")) {
                // Under userStatus "-2", only sendStatus "-1" and "-2" give a code (4 and 2). The
                // 0 left otherwise makes the adapter hide the label.
                if (sendStatus.equals("-1")) {
                    status = 4;
                } else if (sendStatus.equals("-2")){
                    status = 2;
                }
            }
        }
        return status;
    }

    /**
     * Entry 0 forwards only this message by replacing the selection with it. Entry 1 copies the
     * text. Entry 2 deletes after confirmation and drops the message's file listener. The dialog
     * is dismissed after any choice.
     */
    private void createForwardDialog(final RcsMessage msg, String[] items) {
        mListDialog = DialogFactory.getListDialog(
                MessageActivity.this, title, items,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                        switch (arg2) {
                            case 0:
                                mRcsMap.clear();
                                mRcsMap.put(msg.id, msg);
                                onForwardMultiMessage();
                                break;

                            case 1:
                                MsgUtil.copyMessage(getApplicationContext(),
                                        msg.id);

                                Toast.makeText(
                                        MessageActivity.this,
                                        getResources()
                                                .getString(R.string.copyed),
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case 2:
                                View.OnClickListener okEvent = new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mListView.setTranscriptMode(XListView.TRANSCRIPT_MODE_NORMAL);
                                        MessageService.getService().deleteMessage(
                                                mConversation.getId(), msg.id);
                                        MessageService.mFileMap.remove(msg.id);
                                    }

                                };
                                Dialog odlg = DialogFactory
                                        .getConfirmDialog(
                                                MessageActivity.this,
                                                R.string.dialog_title_default,
                                                R.string.dialog_delete_message_prompt_content,
                                                R.string.btn_subject_cancel,
                                                R.string.chatting_delete, null,
                                                okEvent);
                                odlg.show();
                                break;
                        }
                        mListDialog.dismiss();
                    }
                });
    }
	
	// Long-press on a chat item: shows the option dialog that fits the message's content type
	private class MyItemOnClickListener implements View.OnLongClickListener {
		/**
		 * Holder whose rcsMessage bindView sets last, so the menu reads the message bound at the
		 * time of the press.
		 */
		private MessageAdapter.ViewHolder convTag;
		/**
		 * Menu with a create-task entry, used for plain text without the task mark.
		 */
		final String[] charSequences = {
				MessageActivity.this.getResources().getString(R.string.menu_forward_message),
				MessageActivity.this.getResources().getString(R.string.menu_copy_message),
				MessageActivity.this.getResources().getString(R.string.menu_delete_message),
				MessageActivity.this.getResources().getString(R.string.menu_message_to_task)
		};
		/**
		 * Menu without the task entry, for text already marked as a task and for text letters.
		 */
		final String[] charSequences_another = {
				MessageActivity.this.getResources().getString(R.string.menu_forward_message),
				MessageActivity.this.getResources().getString(R.string.menu_copy_message),
				MessageActivity.this.getResources().getString(R.string.menu_delete_message),
		};
		/**
		 * Forward and delete only, for images, voice and other types.
		 */
		final String[] charSequences_other = {
				MessageActivity.this.getResources().getString(R.string.menu_forward_message),
				MessageActivity.this.getResources().getString(R.string.menu_delete_message)
		};
		
		public MyItemOnClickListener(MessageAdapter.ViewHolder viewHolder) {
			convTag = viewHolder;
		}

		@Override
		public boolean onLongClick(View v) {
			// Long presses do nothing in select mode but are still consumed. Otherwise the panels
			// and keyboard are closed before the menu shows.
			if (!showSelectCheck) {
				String title = "";
				findViewById(R.id.ll_face_container).setVisibility(View.GONE);
				findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				hideSoftInput();
				switch (convTag.rcsMessage.contentType) {
				// Text: the menu title is the user's own name for sent messages and the contact's
				// name, or the unknown label, for received ones; group team chats use their fixed
				// title. Messages whose backup1 is "task" get the menu without the task entry.
				case 0:
					if (convTag.rcsMessage.sendOrRecv == 0){
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					if(mConversation.getType() == RcsContract.Conversation.TYPE_GROUPTEAM){
						title = "一起小秘书";
					}
					if(convTag.rcsMessage.backup1 != null && convTag.rcsMessage.backup1.equals("task")){
						mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, charSequences_another, new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									mRcsMap.clear();
									mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
									onForwardMultiMessage();
									break;
								case 1:
									MsgUtil.copyMessage(getApplicationContext(), convTag.rcsMessage.id);
									Toast.makeText(MessageActivity.this, getResources().getString(R.string.copyed), Toast.LENGTH_SHORT).show();
									break;

								case 2:
									View.OnClickListener okEvent = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											MessageService.mFileMap.remove(convTag.rcsMessage.id);
										}
									};
									DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
											okEvent).show();
									break;
								default:
									break;
								}
								mListDialog.dismiss();
							}
						});
					} else {
						mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, charSequences, new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									mRcsMap.clear();
									mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
									onForwardMultiMessage();
									break;
								case 1:
									MsgUtil.copyMessage(getApplicationContext(), convTag.rcsMessage.id);
									Toast.makeText(MessageActivity.this, getResources().getString(R.string.copyed), Toast.LENGTH_SHORT).show();
									break;

								case 2:
									View.OnClickListener okEvent = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											MessageService.mFileMap.remove(convTag.rcsMessage.id);
										}
									};
									DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
											okEvent).show();
									break;
								// Opens task creation with source 2, this message's id and its
								// text.
								case 3:
									YouMeng.onEvent(MessageActivity.this, "onMessageToTask");
									Intent intent = new Intent();
									intent.putExtra("source", 2);
									intent.putExtra("msg_id", convTag.rcsMessage.id);
									intent.putExtra("msg", convTag.rcsMessage.content);
									intent.setClass(MessageActivity.this, CreateTaskActivity.class);
									startActivity(intent);
									break;
								default:
									break;
								}
								mListDialog.dismiss();
							}
						});
					}
					break;
				// Files sent by the user: while the progress bar is visible the only entry cancels
				// the upload; otherwise forward and delete are offered.
				case 6: {
					if (convTag.rcsMessage.sendOrRecv != 1) {
						title = ProfileDO.getInstance().name;
						if (convTag.pbOutgoing.getVisibility() == View.VISIBLE) {
							mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "取消发送" }, new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									switch (arg2) {
									case 0:
										if (convTag.pbOutgoing.getVisibility() == View.VISIBLE) {
											Uri msg_uri = ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, convTag.rcsMessage.id);
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											HttpClient httpClient = null;
											// An upload with a registered HTTP client is aborted
											// by shutting down its connection manager. Without
											// one, the upload is flagged in the extra map, its
											// task is stopped and the row is set to status 3,
											// which bindView shows with the retry icon.
											if (FileSender.mUploadMap != null
													&& FileSender.mUploadMap.get(msg_uri) != null)
												httpClient = FileSender.mUploadMap.get(msg_uri);
											if (httpClient != null) {
												httpClient.getConnectionManager().shutdown();
												FileSender.mUploadMap.remove(msg_uri);
											} else {
												if (FileSender.mUploadExtraMap != null) {
													FileSender.mUploadExtraMap.put(msg_uri, true);
													Log.d("tester","set " + msg_uri + "----false");
												}
												if (FileSender.mTaskMap != null
														&& FileSender.mTaskMap.get(msg_uri) != null) {
													FileSender.mTaskMap.get(msg_uri).isRunning = false;
												}
												ContentValues values = new ContentValues();
												values.put("_status", Integer.valueOf(3));
												getContentResolver().update(msg_uri, values, null, null);
											}
										}
										break;
									}
									mListDialog.dismiss();
								}
							});
						} else {
							mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "转发", "删除" }, new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									switch (arg2) {
									case 0:
										mRcsMap.clear();
										mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
										onForwardMultiMessage();
										break;
									case 1:
										View.OnClickListener okEvent = new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
												MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											}
										};
										DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
												okEvent).show();
										break;
									default:
										break;
									}
									mListDialog.dismiss();
								}
							});
						}
					} else {
						// A received file whose content still has the "name;size" form is not
						// downloaded. While it downloads the entry cancels it; otherwise only
						// delete is offered.
						if(convTag.rcsMessage.content.contains(";")){
							if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
								title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
							} else {
								title = getResources().getString(R.string.name_unknow);
							}
							if (convTag.pbOutgoing.getVisibility() == View.VISIBLE) {
								mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "取消下载" }, new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
										switch (arg2) {
										case 0:
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											// Cancelling a download stops its task and sets status
											// 6, the state bindView handles by dropping the
											// listener and hiding the progress bar.
											MessageService.mTaskDownMap.get(convTag.rcsMessage.id).isRunning = false;
											ContentValues values = new ContentValues();
											values.put("_status", Integer.valueOf(6));
											getContentResolver().update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, convTag.rcsMessage.id), values, null, null);
											break;
										default:
											break;
										}
										mListDialog.dismiss();
									}
								});
							} else {
								mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "删除" }, new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
										switch (arg2) {
										case 0:
											View.OnClickListener okEvent = new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
													MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
												}
											};
											DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
													okEvent).show();
											break;
										default:
											break;
										}
										mListDialog.dismiss();
									}
								});
							}
						}else{
							// A downloaded received file offers forward and delete.
							if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
								title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
							} else {
								title = getResources().getString(R.string.name_unknow);
							}
							mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "转发", "删除" }, new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									switch (arg2) {
									case 0:
										mRcsMap.clear();
										mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
										onForwardMultiMessage();
										break;
									case 1:
										View.OnClickListener okEvent = new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
												MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											}
										};
										DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
												okEvent).show();
										break;
									default:
										break;
									}
									mListDialog.dismiss();
								}
							});
						}
					}

					
					
					break;
				}
				// Type 11 hands the menu to createForwardDialog with the forward, copy and delete
				// entries.
				case 11:
					if (convTag.rcsMessage.sendOrRecv == 0) {
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					createForwardDialog(convTag.rcsMessage, charSequences_another);
					break;
				// Voice letters offer forward and delete; the delete also resets the transcript
				// mode.
				case 10:
					if (convTag.rcsMessage.sendOrRecv == 0) {
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "转发", "删除" }, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							switch (arg2) {
							case 0:
								mRcsMap.clear();
								mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
								onForwardMultiMessage();
								break;
							case 1:
								View.OnClickListener okEvent = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
										MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
									}
								};
								DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
										okEvent).show();
								break;
							default:
								break;
							}
							mListDialog.dismiss();
						}
					});
					break;
				default:
					// Images, voice and the other types share the forward and delete menu.
					if (convTag.rcsMessage.sendOrRecv == 0) {
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					if(mConversation.getType() == RcsContract.Conversation.TYPE_GROUPTEAM){
						title = "一起小秘书";
					}
					mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, charSequences_other, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							switch (arg2) {
							case 0:
								mRcsMap.clear();
								mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
								onForwardMultiMessage();
								break;
							case 1:
								View.OnClickListener okEvent = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
									}
								};
								DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
										okEvent).show();
								break;
							default:
								break;
							}
							mListDialog.dismiss();
						}
					});
					break;
				}
			}
			return true;
		}
	}
	
	

	private class MyLetterOnClickListener implements View.OnClickListener {

		/**
		 * Opens the letter detail for the bound message; the packet id is looked up from the
		 * message id.
		 */
		private MessageAdapter.ViewHolder convTag;

        public MyLetterOnClickListener(MessageAdapter.ViewHolder viewHolder) {
            convTag = viewHolder;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MessageActivity.this, LetterDetailActivity.class);
            String packetID = FeatherLetterManager.getInstance(MessageActivity.this.getApplicationContext())
                    .queryPacketID(convTag.rcsMessage.id);
            intent.putExtra("packet_id", packetID);
            MessageActivity.this.startActivity(intent);
        }
	}



	/**
	 * Retry for a failed outgoing message, shown only after confirmation. Text is set back to
	 * status 1 and resent through the same route as onSend, passing the existing row's URI. File
	 * types are set back to status 0, so the next bindView of that row restarts the transfer
	 * through its status 0 branch.
	 */
	class RetrySendClick implements View.OnClickListener {

		private RcsMessage msg;

		public RetrySendClick(RcsMessage msg) {
			this.msg = msg;
		}

		@Override
		public void onClick(View arg0) {
			View.OnClickListener okEvent = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					switch (msg.contentType) {
					case 0:
						// Retried text routes by raw type: 0 over the chat, 1 through the group, 2
						// to every address of the multi chat.
						int type = mConversation.getType();
						ContentValues values = new ContentValues();
						values.put("_status", Integer.valueOf(1));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						switch (type) {
						case 0:
							
							MessageService
									.getService()
									.sendChatMessage(
											chat,
											msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);							
							break;
						case 1:
							MessageService.QuitGroupInfo qInfo = new MessageService.QuitGroupInfo();
							qInfo.mContributionId = mCurrentRecipient;
							MessageService
									.getService()
									.sendMultiUserChatMessage(
											qInfo,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						case 2:
							MessageService
									.getService()
									.sendMultiPageMessage(
											mAddresses,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						}
						break;
					case 1:
						sendCount = 1;
						// An image whose local file is gone cannot be re-uploaded, so its row
						// keeps its current status and a toast is shown.
						File temp = new File(msg.content);
						if (!temp.exists()) {
                            Toast.makeText(MessageActivity.this,
                                    R.string.file_not_exist_please_send_other_file,
                                    Toast.LENGTH_SHORT).show();
							break;
						}
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						break;
					case 2:
						sendCount = 1;
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						break;
					case 6:
						sendCount = 1;
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);
						break;
					case 10:
						sendCount = 1;
						values = new ContentValues();
						values.put("_status", Integer.valueOf(0));
						getContentResolver()
								.update(
										ContentUris.withAppendedId(
												RcsContract.Message.CONTENT_URI, msg.id),
										values, null, null);

						break;
					// Text letters route by conversation constant: one-to-one over the chat, group
					// through the group, multi-RCS as a multi-page message.
					case 11:
						switch (mConversation.getType()) {
						case RcsContract.Conversation.TYPE_RCS:

							MessageService
									.getService()
									.sendLetterMessage(
											chat,
											msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						case RcsContract.Conversation.TYPE_GROUP:
							MessageService.QuitGroupInfo qInfo = new MessageService.QuitGroupInfo();
							qInfo.mContributionId = mCurrentRecipient;
							MessageService
									.getService()
									.sendMultiUserLetterMessage(
											qInfo,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						case RcsContract.Conversation.TYPE_MULTI_RCS:
							MessageService
									.getService()
									.sendMultiPageMessage(
											mAddresses,
                                            msg.content,
											ContentUris
													.withAppendedId(
															RcsContract.Message.CONTENT_URI,
															msg.id), false);
							break;
						}
						break;
					}
					mAdapter.notifyDataSetChanged();
				}
			};
			DialogFactory
					.getConfirmDialog(
							MessageActivity.this,
							R.string.dialog_title_default,
							R.string.dialog_resend_message_prompt_content,
							R.string.btn_subject_cancel,
							R.string.chatting_resend,
							null, okEvent).show();
		}
	}

	/**
	 * Downloads a voice file that is missing locally into the download directory, records the
	 * local path in the message row and plays it with the same animation handling as
	 * PlayAudioClick.
	 */
	class VoiceDownLoadAsyncTask extends AsyncTask<ImageView, Integer, Boolean> {

		private String url;
		private String fileName;
		private String localFilePath;
		private RcsMessage rcsMessage;
		private boolean isOut;
		private int outgoAnim = R.anim.chatting_outgo_playing_audio;
		private int incomAnim = R.anim.chatting_income_playing_audio;
        private int defOut = R.drawable.chatto_voice_playing;
        private int defIn = R.drawable.chatfrom_voice_playing_f3;

        private ImageView img;
		public VoiceDownLoadAsyncTask(String url, String fileName,
                                      RcsMessage rcsMessage,ImageView img, boolean isOut) {
			this.url = url;
			this.fileName = fileName;
			this.rcsMessage = rcsMessage;
            this.img = img;
			this.isOut=isOut;
		}

		@Override
		protected void onPreExecute() {
			// The target is the download directory plus the server-given file name. Names that
			// resolve outside that directory, such as "../a.amr", are rejected by nulling the
			// path, which makes doInBackground return false.
			localFilePath = (RCSApp.MTC_DOWNLOAD_PATH + "/" + fileName);
			if (!isInDownloadDir(localFilePath)) {
				localFilePath = null;
			}
		}

		/**
		 * Compares canonical paths, so ".." segments and links are resolved first. The separator
		 * is appended so that a sibling directory whose name only starts with the download
		 * directory's name does not match.
		 */
		private boolean isInDownloadDir(String path) {
			try {
				String base = new File(RCSApp.MTC_DOWNLOAD_PATH).getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return new File(path).getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected Boolean doInBackground(ImageView... params) {
			boolean result = false;
			// Only a 200 response is copied, in 1 KiB chunks, and the result becomes true only
			// after the whole stream is written. The finally block closes both streams and shuts
			// down the client whatever happened.
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			logger.e("start to download:   " + url);
			if (url == null || localFilePath == null) {
				result = false;
			} else {
				HttpGet get = new HttpGet(url);
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						result = false;
					} else {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();

						if (is != null) {
							File file = new File(localFilePath);
							fileOutputStream = new FileOutputStream(file);
							byte[] buf = new byte[1024];
							int ch = 0;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
							}
							result = true;
						}

						fileOutputStream.flush();
					}
				} catch (ClientProtocolException e) {
					MyLogger.getLogger("all").e("",e);
				} catch (ConnectTimeoutException e) {
					MyLogger.getLogger("all").e("",e);
				} catch (Exception e) {
					MyLogger.getLogger("all").e("",e);
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							MyLogger.getLogger("all").e("",e);
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							MyLogger.getLogger("all").e("",e);
						}
					}
					if (client != null && client.getConnectionManager() != null) {
						client.getConnectionManager().shutdown();
					}
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the row's _content is set to the local path, so later taps play the file
			// directly without downloading.
			if (result) {
				ContentValues values = new ContentValues();
				values.put("_content", localFilePath);
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
								rcsMessage.id), values, null, null);

				voiceRecorder.playVoice(localFilePath, new VoiceRecorder.MediaPlayerCallback() {
					@Override
					public void onStart() {
						Log.d("IM", "start");
						isPlaying = true;
						playingMap.put(rcsMessage.id,img);
						img.setBackgroundResource(isOut?outgoAnim:incomAnim);
						AnimationDrawable ad  = (AnimationDrawable)img.getBackground();
						ad.start();
					}

					@Override
					public void onStop() {
						isPlaying = false;
						ImageView img = playingMap.get(rcsMessage.id);
						if(img!=null){
                            Drawable drawable = img.getBackground();
                            if(drawable instanceof AnimationDrawable){
                                ((AnimationDrawable) drawable).stop();
                            }

							img.setBackgroundResource(isOut?defOut:defIn);
							playingMap.remove(rcsMessage.id);
						}
					}
				});
			}
		}

	}

	class PlayAudioClick implements View.OnClickListener {

		private FileUtil.FileInfo fi;
		private boolean isOut;
		private ImageView img;

		private int outgoAnim = R.anim.chatting_outgo_playing_audio;
		private int incomAnim = R.anim.chatting_income_playing_audio;
        private int defOut = R.drawable.chatto_voice_playing;
        private int defIn = R.drawable.chatfrom_voice_playing_f3;
		private MessageAdapter.ViewHolder holder;
		public PlayAudioClick(FileUtil.FileInfo fi, boolean isOut,ImageView img,MessageAdapter.ViewHolder holder) {
			this.fi = fi;
			this.isOut = isOut;
			this.img = img;
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			Log.v("IM", "IM_Play audio path:" + fi.mPath);
			// an unplayed received voice message is marked as played
			if (holder.rcsMessage.sendOrRecv == 1 && holder.ivTip.getVisibility()== View.VISIBLE){
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
				holder.ivTip.setVisibility(View.GONE);
				ContentValues cv = new ContentValues();
				cv.put("_backup1", "Played");
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, holder.rcsMessage.id), cv,
						null, null);
				FeatherLetterManager.getInstance(getApplicationContext())
						.setLetterIsRead(holder.rcsMessage.id);

			}
            File f = new File(fi.mPath);
            // Only an existing .amr or .mp3 file is played. Otherwise, when both a thumbnail URL
            // and a trsf name are present, the file is downloaded under that name and then played.
            if(f.exists()&&(f.getName().endsWith(".amr")||f.getName().endsWith(".mp3"))) {
                voiceRecorder.playVoice(fi.mPath, new VoiceRecorder.MediaPlayerCallback() {
                    @Override
                    public void onStart() {
                        Log.d("IM", "start");
                        isPlaying = true;
                        playingMap.put(holder.rcsMessage.id,img);
                        img.setBackgroundResource(isOut?outgoAnim:incomAnim);
                        AnimationDrawable ad  = (AnimationDrawable)img.getBackground();
                        ad.start();
                    }

                    @Override
                    public void onStop() {
                        isPlaying = false;
                        ImageView img = playingMap.get(holder.rcsMessage.id);
                        if(img!=null){
                            Drawable drawable = img.getBackground();
                            if(drawable instanceof AnimationDrawable){
                                ((AnimationDrawable) drawable).stop();
                            }

                            img.setBackgroundResource(isOut?defOut:defIn);
                            playingMap.remove(holder.rcsMessage.id);
                        }
                    }
                });
            }else if(holder.rcsMessage.getThumb_url()!=null&&holder.rcsMessage.getTrsf()!=null
                    &&!holder.rcsMessage.getTrsf().equals("")&&!holder.rcsMessage.getThumb_url().equals("")){
                // the local file is missing, so download it first
                new VoiceDownLoadAsyncTask(holder.rcsMessage.getThumb_url(),
                        holder.rcsMessage.getTrsf(),holder.rcsMessage,img,isOut).execute();
            }
		}
	}

	/**
	 * Per-message transfer listener kept in MessageService.mFileMap. bindView re-targets it
	 * through setView on every bind, so progress lands on whichever view currently shows the
	 * message. Progress is also stored in MessageService.hashMap as "0-<percent>", and completion
	 * as "8-0".
	 */
	private class MyFileListener implements MessageService.FileTransferListener {
		private static final long serialVersionUID = 1L;
		private MessageAdapter.ViewHolder holder;
		private RcsMessage msg;
		private int fileType;

		/**
		 * Called on each bind with the current holder, message and send type (1 image, 2 voice, 6
		 * file).
		 */
		public void setView(MessageAdapter.ViewHolder h, RcsMessage msg, int type) {
			holder = h;
			this.msg = msg;
			fileType = type;
		}

		@Override
		public void onFileTransferProgress(int progress, int iSentSize,
				int iTotalSize) {
			if (holder != null) {
				switch (fileType) {
				case 1:
					MessageService.hashMap.put(msg.id, 0 + "-" + progress);
					// A report of 100 is posted as 99, so the view only reaches completion through
					// onFileTransferCompleted.
					int m2 = progress == 100?progress -1:progress;
					Message msg2 = fileHandler.obtainMessage(FILE_SEND_IN_PROGRESS);
					msg2.obj = holder;
					msg2.arg1 = m2;
					msg2.arg2 = fileType;
					msg2.sendToTarget();
					break;
				case 6:
					MessageService.hashMap.put(msg.id, 0 + "-" + progress);
					int m = progress == 100?progress -1:progress;
					Message msg3 = fileHandler.obtainMessage(FILE_SEND_IN_PROGRESS);
					msg3.obj = holder;
					msg3.arg1 = m;
					msg3.arg2 = fileType;
					msg3.sendToTarget();
					break;
				}
			}
		}

		@Override
		public void onFileTransferCompleted(boolean success, String fileName) {
			// A failed transfer posts nothing. Success marks hashMap with the 8 prefix that
			// bindView's sent states check, and voice also carries its duration in arg1.
			if (holder != null && success) {
					Message message = fileHandler.obtainMessage(FILE_SEND_SUCCESS);
					message.obj = holder;
					message.arg2 = fileType;
					MessageService.hashMap.put(msg.id,8 + "-" + 0);
					switch (fileType) {
					case 1:
						message.sendToTarget();
						break;
					case 2:
						message.arg1 = voiceRecorder
								.getAudioTime(msg.content);
						message.sendToTarget();
						break;
					case 6:
						message.sendToTarget();
						break;

					}
				}
		}

	}
	/**
	 * Message list adapter: builds item views for each message content type
	 * and maps each row to a view type for the list.
	 */
	private class MessageAdapter extends CursorAdapter {
		/**
		 * Inflater reused by newView for every row layout.
		 */
		private LayoutInflater mInflater;
		public MessageAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = LayoutInflater.from(context);

		}
        
        @Override
        /**
         * Make a new view to hold the data pointed to by cursor.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	View view = null;
            // Content type and direction choose the layout. Text and text letters (0, 11) share
            // the text layouts, and voice and voice letters (2, 10) share the voice layouts.
            // System events (5) and notifications (9) have one layout for both directions, and
            // unknown types get a null view.
            int contentType = cursor.getInt(cursor.getColumnIndex("_content_type"));
            // 0 means the message was sent by the user, anything else received
            int sendOrRecv = cursor.getInt(cursor.getColumnIndex("_send_recv"));
            switch (contentType) {
            case 0:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_msg, null);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_msg, null);
            	}
            	break;
            case 1:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_img, parent, false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_img, parent, false);
            	}
            	break;
            case 2:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_voice, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_voice, parent,false);
            	}
            	break;
            case 4:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_video, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_video, parent,false);
            	}
            	break;
            case 5:
            	view = mInflater.inflate(R.layout.im_item_system_event, parent, false);
            	break;
            case 6:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_document, parent, false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_document, parent, false);
            	}
            	break;
            case 7:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_audio, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_audio, parent,false);
            	}
            	break;
            case 9:
            	view = mInflater.inflate(R.layout.notification_item, parent, false);
            	break;
            case 10:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_voice, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_voice, parent,false);
            	}
            	break;
            case 11:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_msg, null);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_msg, null);
            	}
            	break;
            default:
            	break;
            }

            return view;
        }

        
        public MessageAdapter(Context context) {
            super(context, null, false);
    		mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getViewTypeCount() {
        	// The count must exceed every type getItemViewType returns, and 0 to 17 are used.
        	// Unknown content types return -1, which equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so
        	// such rows are not recycled.
        	return 18;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Each content type and direction pair gets its own recycle pool, so bindView always
            // receives a view inflated from the layout it expects; an outgoing image (type 1,
            // send_recv 0) is view type 3. Moving the shared cursor here does not affect binding,
            // because CursorAdapter.getView positions it again first.
            Cursor tempCursor = getCursor();
            tempCursor.moveToPosition(position);
            int viewType;
            switch (tempCursor.getInt(tempCursor.getColumnIndex("_content_type"))) {
            case 0:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 1;
                } else {
                    viewType = 0;
                }
            	break;
            case 1:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 3;
                } else {
                    viewType = 2;
                }
            	break;
            case 2:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 4;
                } else {
                    viewType = 5;
                }
            	break;
            case 4:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                     viewType = 9;
                   } else {
                     viewType = 10;
                   }
            	break;
            case 5:
            	 viewType = 6;
            	break;
            case 6:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                  viewType = 11;
                } else {
                  viewType = 12;
                }
            	break;
            case 7:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 7;
                } else {
                    viewType = 8;
                }
            	break;
            case 9:
            	viewType = 13;
            	break;
            case 10:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 16;
                } else {
                    viewType = 17;
                }
            	break;
            case 11:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 15;
                } else {
                    viewType = 14;
                }
            	break;
            default:
            	viewType = -1;
            	break;
            }
            
            return viewType;
        }

        /**
         * 点击头像打开联系人详情
         */
        private class MyPortraitClickListener implements View.OnClickListener {
            ContactInfo cb;

            public MyPortraitClickListener(ContactInfo cb) {
                this.cb = cb;
            }

            @Override
            public void onClick(View v) {
                // Opens the contact's detail; an unknown contact only gets a toast.
                if (cb != null) {
                    Intent intent = new Intent(MessageActivity.this, ContactsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("contactInfo", cb);
                    intent.putExtras(bundle);
                    MessageActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(MessageActivity.this,
                            MessageActivity.this.getResources().getString(R.string.name_detail_unknow),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Built afresh in each bindView rather than kept in the view tag. It holds only the views
         * the current content type uses, leaving the rest null, and the listeners keep it so they
         * can reach the message and its views later.
         */
        private class ViewHolder {
            CheckBox cbSelect_me;
            CheckBox cbSelect_other;
            ImageView ivError;
            ImageView ivImg;
            TextView ivLetterRead;
            RoundImageView ivRound;
            ImageView ivTip;
            ProgressBar pbOutgoing;
            RcsMessage rcsMessage;
            RelativeLayout rlVoice;
            TextView tvCreateTime;
            TextView tvMessage;
            TextView tvOther;
            TextView tvOutgoing;
            TextView tvTime;
            TextView tvTitle;
            TextView tvVoiceTime;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                // Only the last row gets 10 dp of bottom padding. A reused view gets its layout's
                // bottom back, which equals its top because the row layouts pad all sides alike.
                if (cursor.getPosition() == cursor.getCount() - 1) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                            Utility.dip2px(RCSApp.getInstance(), 10.0F));
                } else {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                            view.getPaddingTop());
                }
                // The message is rebuilt from the cursor row on every bind.
                RcsMessage msg = new RcsMessage(cursor);
                ViewHolder holder = new ViewHolder();
                // Checkboxes and avatars exist on every layout except system events (5) and
                // notifications (9). A checkbox is visible in select mode and checked when its
                // message id is in mRcsMap.
                if (msg.contentType != 5 && msg.contentType != 9) {
                    if (msg.sendOrRecv == 1) {
                        view.findViewById(R.id.select_check_other)
                                .setVisibility(MessageActivity.this.showSelectCheck ? View.VISIBLE : View.GONE);
                        holder.cbSelect_other = (CheckBox) view.findViewById(R.id.select_check_other);
                        holder.cbSelect_other.setChecked(MessageActivity.mRcsMap.containsKey(msg.id));
                    } else {
                        view.findViewById(R.id.select_check_me)
                                .setVisibility(MessageActivity.this.showSelectCheck ? View.VISIBLE : View.GONE);
                        holder.cbSelect_me = (CheckBox) view.findViewById(R.id.select_check_me);
                        holder.cbSelect_me.setChecked(MessageActivity.mRcsMap.containsKey(msg.id));
                    }
                    // The user's own avatar is looked up by their account with the app key
                    // removed.
                    if (msg.sendOrRecv == 0) {
                        ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this)
                                .getContactByImacct(StringUtils.removeAppKey(ProfileDO.getInstance().imacct));
                        if (cb != null) {
                            cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_me), MessageActivity.this);
                        }
                        view.findViewById(R.id.im_item_photo_me).setOnClickListener(new MyPortraitClickListener(cb));
                    } else if (MessageActivity.this.mConversation != null) {
                        // Other people's avatars depend on the conversation type: one-to-one and
                        // group rows look up the row's address, groups also show the sender's
                        // name, and type 9 uses the secretary contact.
                        int type = MessageActivity.this.mConversation.getType();
                        if (type == 0) {
                            String phonenum = cursor.getString(cursor.getColumnIndexOrThrow("_address"));
                            ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(phonenum);
                            if (cb != null) {
                                cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_other),
                                        MessageActivity.this);
                            }
                            view.findViewById(R.id.im_item_photo_other)
                                    .setOnClickListener(new MyPortraitClickListener(cb));
                        } else if (type == 1) {
                            String phonenum = cursor.getString(cursor.getColumnIndexOrThrow("_address"));
                            ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(phonenum);
                            if (cb != null) {
                                cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_other),
                                        MessageActivity.this);
                            }
                            view.findViewById(R.id.im_item_photo_other)
                                    .setOnClickListener(new MyPortraitClickListener(cb));
                            if (msg.sendOrRecv == 1 && msg.contentType != 5) {
                                holder.tvOther = (TextView) view.findViewById(R.id.im_item_address_other);
                                holder.tvOther.setVisibility(View.VISIBLE);
                                holder.tvOther.setText(cb == null
                                        ? MessageActivity.this.getResources().getString(R.string.name_unknow) : cb.name);
                            } else {
                                view.findViewById(R.id.im_item_address_other).setVisibility(View.GONE);
                            }
                        } else if (type == 9) {
                            ContactInfo cb = ContactsUtil.getInstance(MessageActivity.this).getSecretaryInfo();
                            if (cb != null) {
                                cb.showAvatar((ImageView) view.findViewById(R.id.im_item_photo_other),
                                        MessageActivity.this);
                            }
                            view.findViewById(R.id.im_item_photo_other)
                                    .setOnClickListener(new MyPortraitClickListener(cb));
                        }
                    }
                }
                switch (msg.contentType) {
                    case 0:
                        // Text rows: a task mark is shown when backup1 is "task". Outgoing text
                        // gets a retry listener on its error icon and a read-status label that
                        // opens the letter detail.
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_incoming);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            if (msg.backup1 != null && msg.backup1.equals("task")) {
                                view.findViewById(R.id.iv_rec_task_tip).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.iv_rec_task_tip).setVisibility(View.GONE);
                            }
                            view.findViewById(R.id.container_msg_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_text_state_outgoing);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_outgoing);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.msg_text_outgoing);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                            if (msg.backup1 != null && msg.backup1.equals("task")) {
                                view.findViewById(R.id.iv_send_task_tip).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.iv_send_task_tip).setVisibility(View.GONE);
                            }
                            holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                            view.findViewById(R.id.container_msg_outgoing)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        }
                        setDateElement(cursor, holder.tvTime);
                        if (msg.sendOrRecv == 0) {
                            // Outgoing text status: 1 shows the spinner, 2 hides both indicators,
                            // 3 shows the error icon that retries on tap, and any other status
                            // shows the spinner.
                            switch (msg.status) {
                                case 1:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    holder.ivError.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.GONE);
                                    break;
                                case 3:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        holder.tvMessage.setText(EmojiManager.addSmileySpans(msg.content));
                        holder.tvMessage.setMovementMethod(LinkMovementClickMethod.getInstance());
                        break;
                    case 1:
                        // Images: the outgoing percent text is tagged with the message id, which
                        // onSendFileInProgress checks before writing to it.
                        if (msg.sendOrRecv == 1) {
                            holder.rlVoice = (RelativeLayout) view.findViewById(R.id.container_image_bg_incoming);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.iv_thumb_incoming);
                        } else {
                            holder.rlVoice = (RelativeLayout) view.findViewById(R.id.container_image_bg_outgoing);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.iv_thumb_outgoing);
                            holder.tvOutgoing = (TextView) view.findViewById(R.id.tv_thumb_outgoing);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.pb_thumb_outgoing);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_img_state_outgoing);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            holder.tvOutgoing.setTag(Integer.valueOf(msg.id));
                        }
                        setDateElement(cursor, holder.tvTime);
                        holder.ivRound.setRect_adius(28.0F);
                        MessageActivity.this.loadBitmap(msg, holder.ivRound, holder.rlVoice);
                        holder.ivRound.setOnLongClickListener(new MyItemOnClickListener(holder));
                        switch (msg.status) {
                            case 0:
                                // Status 0 is a freshly queued image. The first bind with no
                                // listener registered creates one, moves the row to status 1 and
                                // starts the upload: over the chat for conversation types 0 and 9,
                                // through the group for type 1, and not at all for other types.
                                // The listener registered here keeps the rebind that the status
                                // change causes from starting a second upload.
                                if (!MessageService.mFileMap.containsKey(msg.id)) {
                                    holder.tvOutgoing.setText("0%");
                                    holder.ivRound.setColorFilter(MessageActivity.this.getResources().getColor(R.color.bgcor5));
                                    holder.ivError.setVisibility(View.GONE);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener == null) {
                                        listener = new MyFileListener();
                                        MessageService.mFileMap.put(msg.id, listener);
                                    }
                                    listener.setView(holder, msg, 1);
                                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                    ContentValues values = new ContentValues();
                                    values.put("_status", Integer.valueOf(1));
                                    if (MessageActivity.this.getContentResolver()
                                            .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, id),
                                            values, null, null) > 0 && MessageActivity.this.mConversation != null) {
                                        int type = MessageActivity.this.mConversation.getType();
                                        if (type != 0 && type != 9) {
                                            if (type == 1) {
                                                if (MessageActivity.this.mFullPicMap.get(msg.content) == null) {
                                                    FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                            msg.content);
                                                    fi.sendType = 1;
                                                    MessageService.getService()
                                                            .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                            MessageActivity.this.mConversation.getGroupUri(),
                                                            MessageActivity.this.mConversation.getDisplayName(), fi,
                                                            msg.id);
                                                } else {
                                                    FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                            msg.content);
                                                    fi.sendType = 1;
                                                    MessageService.getService()
                                                            .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                            MessageActivity.this.mConversation.getGroupUri(),
                                                            MessageActivity.this.mConversation.getDisplayName(), fi,
                                                            msg.id);
                                                    MessageActivity.this.mFullPicMap.remove(msg.content);
                                                }
                                            }
                                        } else if (MessageActivity.this.mFullPicMap.get(msg.content) == null) {
                                            FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                    msg.content);
                                            fi.sendType = 1;
                                            MessageService.getService().sendFile(MessageActivity.this.chat, fi, msg.id);
                                        } else {
                                            FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                    msg.content);
                                            fi.sendType = 1;
                                            MessageService.getService().sendFile(MessageActivity.this.chat, fi, msg.id);
                                            MessageActivity.this.mFullPicMap.remove(msg.content);
                                        }
                                    }
                                }
                                break;
                            case 1:
                                {
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivRound.setColorFilter(MessageActivity.this.getResources().getColor(R.color.bgcor5));
                                    // 进度格式为 "状态-百分比"
                                    String str = MessageService.hashMap.get(msg.id);
                                    holder.tvOutgoing.setVisibility(View.VISIBLE);
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener != null) {
                                        listener.setView(holder, msg, 1);
                                    }
                                    // hashMap holds "state-percent", so "0-45" shows 45%.
                                    if (str != null && Integer.parseInt(str.split("-")[0]) == 0) {
                                        holder.tvOutgoing.setText(str.split("-")[1] + "%");
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivRound.clearColorFilter();
                                    String str = MessageService.hashMap.get(msg.id);
                                    // A finished image waits for the completion mark: a stored
                                    // state other than 8, such as "0-99", leaves the progress
                                    // views as they are. Otherwise the views are hidden and the
                                    // listener is dropped.
                                    if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                        break;
                                    }
                                    holder.tvOutgoing.setVisibility(View.GONE);
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    break;
                                }
                            case 3:
                                {
                                    // Failed upload: the listener is dropped and the retry icon is
                                    // shown.
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    holder.ivRound.clearColorFilter();
                                    holder.tvOutgoing.setVisibility(View.GONE);
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 2:
                        {
                            // Voice rows: an incoming message shows its unplayed tip until backup1
                            // is set. Its duration comes from scale while the file is not local
                            // (empty content) and from the file otherwise.
                            if (msg.sendOrRecv == 1) {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.ll_audio);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_incoming);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                if (msg.backup1 != null) {
                                    holder.ivTip.setVisibility(View.GONE);
                                } else {
                                    holder.ivTip.setVisibility(View.VISIBLE);
                                }
                                if (msg.content.equals("")) {
                                    holder.tvVoiceTime.setText(msg.scale + "\"");
                                } else {
                                    holder.tvVoiceTime.setText(MessageActivity.this.voiceRecorder.getAudioTime(msg.content)
                                            + "\"");
                                }
                                view.findViewById(R.id.container_audio_incoming)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            } else {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.rl_voice_outgoing_item);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_outgoing);
                                holder.tvVoiceTime.setVisibility(View.GONE);
                                holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.pb_audio_outgoing);
                                holder.ivError = (ImageView) view.findViewById(R.id.iv_send_voice_state_outgoing);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                                holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                                holder.ivError.setOnClickListener(new RetrySendClick(msg));
                                holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            }
                            // 语音气泡宽度随时长变化，最大为屏幕宽度的 6/10
                            ViewGroup.LayoutParams layoutParams = holder.rlVoice.getLayoutParams();
                            // The bubble width is 10 px per second plus a fifth of the screen,
                            // capped at 6/10 of the screen: on a 1080-pixel screen 5 s gives 266
                            // px, and 60 s gives 816, capped to 648.
                            int voice_time;
                            if (msg.content.equals("")) {
                                voice_time = Integer.parseInt(msg.scale);
                            } else {
                                voice_time = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                            }
                            int rl_width = voice_time * 10 + MessageActivity.this.mDisplayMetrics.widthPixels / 5;
                            if (rl_width < MessageActivity.this.mDisplayMetrics.widthPixels / 10 * 6) {
                                layoutParams.width = rl_width;
                            } else {
                                layoutParams.width = MessageActivity.this.mDisplayMetrics.widthPixels / 10 * 6;
                            }
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            setDateElement(cursor, holder.tvTime);
                            switch (msg.status) {
                                case 0:
                                    // Queued voice is uploaded the same way as images, but only
                                    // for conversation types 0 (over the chat) and 1 (through the
                                    // group). The local status is set to 1 as well.
                                    if (!MessageService.mFileMap.containsKey(msg.id)) {
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        if (listener == null) {
                                            listener = new MyFileListener();
                                            MessageService.mFileMap.put(msg.id, listener);
                                        }
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        listener.setView(holder, msg, 2);
                                        ContentValues values = new ContentValues();
                                        values.put("_status", Integer.valueOf(1));
                                        int updatedRows = MessageActivity.this.getContentResolver()
                                                .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                msg.id), values, null, null);
                                        msg.status = 1;
                                        if (updatedRows > 0 && MessageActivity.this.mConversation != null) {
                                            int type = MessageActivity.this.mConversation.getType();
                                            if (type == 0) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendFile(MessageActivity.this.chat, fi, msg.id);
                                                break;
                                            }
                                            if (type == 1) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                        MessageActivity.this.mConversation.getGroupUri(),
                                                        MessageActivity.this.mConversation.getDisplayName(), fi, msg.id);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        holder.ivError.setVisibility(View.GONE);
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        if (listener != null) {
                                            listener.setView(holder, msg, 2);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        // Sent voice shows its duration once the completion mark
                                        // is present or no progress entry remains.
                                        String str = MessageService.hashMap.get(msg.id);
                                        if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                            break;
                                        }
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.tvVoiceTime.setVisibility(View.VISIBLE);
                                        int duration = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                                        holder.tvVoiceTime.setText(duration + "\"");
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        break;
                                    }
                                case 3:
                                    {
                                        holder.ivError.setVisibility(View.VISIBLE);
                                        holder.tvVoiceTime.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // 列表刷新后，把正在播放的动画转移到新的视图上
                            if (MessageActivity.this.isPlaying && MessageActivity.playingMap.containsKey(msg.id)) {
                                ((AnimationDrawable) MessageActivity.playingMap.get(msg.id)
                                        .getBackground()).stop();
                                ImageView iv_out = (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing);
                                ImageView iv_in = (ImageView) view.findViewById(R.id.iv_audio_icon_incoming);
                                if (msg.sendOrRecv == 1) {
                                    iv_in.setBackgroundResource(R.anim.chatting_income_playing_audio);
                                    ((AnimationDrawable) iv_in.getBackground()).start();
                                    MessageActivity.playingMap.put(msg.id, iv_in);
                                    break;
                                }
                                iv_out.setBackgroundResource(R.anim.chatting_outgo_playing_audio);
                                ((AnimationDrawable) iv_out.getBackground()).start();
                                MessageActivity.playingMap.put(msg.id, iv_out);
                            }
                            break;
                        }
                    case 4:
                        if (msg.sendOrRecv == 1) {
                            // Types 4 and 7 show the content string as-is in the time field of
                            // their layouts.
                            holder.tvMessage = (TextView) view.findViewById(R.id.im_tv_voice_time);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_voice_time_outgoing);
                        }
                        setDateElement(cursor, holder.tvTime);
                        holder.tvMessage.setText(msg.content);
                        break;
                    case 5:
                        holder.tvTime = (TextView) view.findViewById(R.id.im_item_system_date);
                        holder.tvMessage = (TextView) view.findViewById(R.id.im_item_event_content);
                        // System events show trimmed content with a timestamp.
                        holder.tvMessage.setText(msg.content.trim());
                        setDateElement(cursor, holder.tvTime);
                        break;
                    case 6:
                        // Files: the progress bar is tagged with the message id for the progress
                        // check in onSendFileInProgress. Both directions open and long-press
                        // through MyFileClickListener and MyItemOnClickListener.
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.item_rec_document_name);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            holder.tvOther = (TextView) view.findViewById(R.id.item_rec_document_size);
                            holder.tvOutgoing = (TextView) view.findViewById(R.id.item_rec_tv_state);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.item_rec_pb_document_loading);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.im_item_rec_document_icon);
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnClickListener(new MyFileClickListener(holder));
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_document_state_outgoing);
                            holder.tvMessage = (TextView) view.findViewById(R.id.item_send_document_name);
                            holder.tvOther = (TextView) view.findViewById(R.id.item_send_document_size);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.item_send_pb_document_loading);
                            holder.tvOutgoing = (TextView) view.findViewById(R.id.item_send_tv_state);
                            holder.ivRound = (RoundImageView) view.findViewById(R.id.im_item_send_document_icon);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            view.findViewById(R.id.container_document_outgoing)
                                    .setOnClickListener(new MyFileClickListener(holder));
                            view.findViewById(R.id.container_document_outgoing)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        }
                        holder.ivRound.setRect_adius(10.0F);
                        holder.pbOutgoing.setTag(Integer.valueOf(msg.id));
                        switch (msg.sendOrRecv) {
                            case 0:
                                {
                                    // Outgoing files show the local file's name, type icon and
                                    // size.
                                    File file = new File(msg.content);
                                    holder.tvMessage.setText(file.getName());
                                    setFileDrawable(file.getAbsolutePath(), holder, 0);
                                    holder.tvOther.setText(Utility.getFileSize(file.length()));
                                    break;
                                }
                            case 1:
                                {
                                    // 未下载的文件内容为 "文件名;大小"
                                    if (msg.content.contains(";")) {
                                        // Undownloaded received content is "name;size", so the
                                        // name and the byte count are split out of it.
                                        setFileDrawable(msg.content.split(";")[0], holder, 1);
                                        holder.tvOutgoing.setText("\u672a\u4e0b\u8f7d");
                                        holder.tvMessage.setText(msg.content.split(";")[0]);
                                        holder.tvOther.setText(Utility.getFileSize(Long.parseLong(msg.content.split(";")[1])));
                                        break;
                                    }
                                    holder.tvOutgoing.setText("\u5df2\u4e0b\u8f7d");
                                    // Closes a list dialog that may still be open, such as a
                                    // cancel-download menu, now that the file is downloaded.
                                    if (MessageActivity.this.mListDialog != null
                                            && MessageActivity.this.mListDialog.isShowing()) {
                                        MessageActivity.this.mListDialog.dismiss();
                                    }
                                    File file = new File(msg.content);
                                    setFileDrawable(file.getAbsolutePath(), holder, 1);
                                    // Downloaded names have the form "<millis>__<name>" as built
                                    // by the download call below, so "123__report.pdf" shows
                                    // report.pdf.
                                    holder.tvMessage.setText(file.getName().split("__")[1]);
                                    holder.tvOther.setText(Utility.getFileSize(file.length()));
                                    break;
                                }
                            default:
                                break;
                        }
                        setDateElement(cursor, holder.tvTime);
                        switch (msg.status) {
                            case 0:
                                // Status 0 starts a transfer once per message. Outgoing files
                                // upload like images, and an .apk is renamed to the label that
                                // setFileDrawable put into tvMessage plus ".apk". Received files
                                // move to status 4 and download to "<millis>__<name>" in the
                                // download directory.
                                if (!MessageService.mFileMap.containsKey(msg.id)) {
                                    holder.pbOutgoing.setProgress(0);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener == null) {
                                        listener = new MyFileListener();
                                        MessageService.mFileMap.put(msg.id, listener);
                                    }
                                    listener.setView(holder, msg, 6);
                                    switch (msg.sendOrRecv) {
                                        case 0:
                                            {
                                                holder.ivError.setVisibility(View.GONE);
                                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                ContentValues values = new ContentValues();
                                                values.put("_status", Integer.valueOf(1));
                                                if (MessageActivity.this.getContentResolver()
                                                        .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                        id), values, null, null) > 0
                                                        && MessageActivity.this.mConversation != null) {
                                                    int type = MessageActivity.this.mConversation.getType();
                                                    if (type == 0) {
                                                        FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                                msg.content);
                                                        fi.sendType = 6;
                                                        if (fi.mPath.endsWith(".apk")) {
                                                            fi.setName(holder.tvMessage.getText().toString() + ".apk");
                                                        }
                                                        MessageService.getService()
                                                                .sendFile(MessageActivity.this.chat, fi, msg.id);
                                                        break;
                                                    }
                                                    if (type == 1) {
                                                        FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                                msg.content);
                                                        fi.sendType = 6;
                                                        if (fi.mPath.endsWith(".apk")) {
                                                            fi.setName(holder.tvMessage.getText().toString() + ".apk");
                                                        }
                                                        MessageService.getService()
                                                                .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                                MessageActivity.this.mConversation.getGroupUri(),
                                                                MessageActivity.this.mConversation.getDisplayName(), fi,
                                                                msg.id);
                                                    }
                                                }
                                                break;
                                            }
                                        case 1:
                                            {
                                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                ContentValues values = new ContentValues();
                                                values.put("_status", Integer.valueOf(4));
                                                if (MessageActivity.this.getContentResolver()
                                                        .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                        id), values, null, null) > 0
                                                        && MessageActivity.this.mConversation != null) {
                                                    MessageService.getService()
                                                            .doFileDownload(msg.id, msg.trsf,
                                                            RCSApp.MTC_DOWNLOAD_PATH + "/" + System.currentTimeMillis()
                                                            + "__" + new File(msg.getContent().split(";")[0]).getName(),
                                                            listener);
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Status 1 (sending) and status 4 (downloading) show the percent from
                            // hashMap while the stored state is 0 and re-target the listener.
                            case 1:
                                {
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.tvOutgoing.setText("\u6b63\u5728\u53d1\u9001");
                                    String str = MessageService.hashMap.get(msg.id);
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener != null) {
                                        listener.setView(holder, msg, 6);
                                    }
                                    if (str != null && Integer.parseInt(str.split("-")[0]) == 0) {
                                        holder.pbOutgoing.setProgress(Integer.parseInt(str.split("-")[1]));
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    // Statuses 2 (sent) and 5 (downloaded) hide the progress bar
                                    // and drop the listener once the completion mark is present or
                                    // no progress entry remains.
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.tvOutgoing.setText("\u5df2\u53d1\u9001");
                                    String str = MessageService.hashMap.get(msg.id);
                                    if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                        break;
                                    }
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    break;
                                }
                            case 3:
                                {
                                    // Status 3 is a failed upload and status 6 a stopped download.
                                    // Both drop the listener and hide the progress bar; only 3
                                    // shows the retry icon.
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    holder.tvOutgoing.setText("\u53d1\u9001\u5931\u8d25");
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    break;
                                }
                            case 4:
                                {
                                    String str = MessageService.hashMap.get(msg.id);
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    holder.tvOutgoing.setText("\u6b63\u5728\u4e0b\u8f7d");
                                    MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                    if (listener != null) {
                                        listener.setView(holder, msg, 6);
                                    }
                                    if (str != null && Integer.parseInt(str.split("-")[0]) == 0) {
                                        holder.pbOutgoing.setProgress(Integer.parseInt(str.split("-")[1]));
                                    }
                                    break;
                                }
                            case 5:
                                {
                                    String str = MessageService.hashMap.get(msg.id);
                                    if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                        break;
                                    }
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    break;
                                }
                            case 6:
                                {
                                    holder.tvOutgoing.setText("\u4e0b\u8f7d\u5931\u8d25");
                                    MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 7:
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.im_tv_voice_time);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_voice_time_outgoing);
                        }
                        setDateElement(cursor, holder.tvTime);
                        holder.tvMessage.setText(msg.content);
                        break;
                    case 9:
                        {
                            // Notification articles show a creation time, the text, the title from
                            // backup1 and an optional image from trsf. A tap opens
                            // TeamDetailActivty with the image size from backup2 and backup3.
                            holder.tvTime = (TextView) view.findViewById(R.id.tv_incoming_date);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_main_text_incoming);
                            holder.tvTitle = (TextView) view.findViewById(R.id.tv_notification_title);
                            holder.ivImg = (ImageView) view.findViewById(R.id.iv_notification);
                            holder.tvCreateTime = (TextView) view.findViewById(R.id.tv_simple_date);
                            Date date = new Date(msg.getTime());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            holder.tvCreateTime.setText(sdf.format(date));
                            setDateElement(cursor, holder.tvTime);
                            holder.tvMessage.setText(msg.content);
                            holder.tvTitle.setText(msg.backup1);
                            holder.ivImg.setTag(Integer.valueOf(cursor.getPosition()));
                            if (!TextUtils.isEmpty(msg.trsf)) {
                                holder.ivImg.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(msg.trsf, holder.ivImg);
                            } else {
                                holder.ivImg.setVisibility(View.GONE);
                            }
                            view.findViewById(R.id.container_articles_incoming)
                                    .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MessageActivity.this, TeamDetailActivty.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", msg.getBackup1());
                                    bundle.putString("img", msg.getTrsf());
                                    bundle.putLong("time", msg.getTime());
                                    bundle.putString("content", msg.getContent());
                                    bundle.putString("height", msg.getBackup2());
                                    bundle.putString("width", msg.getBackup3());
                                    intent.putExtras(bundle);
                                    MessageActivity.this.startActivity(intent);
                                }
                            });
                            break;
                        }
                    case 10:
                        {
                            // Voice letters follow the voice layout with a letter icon. Outgoing
                            // ones open the letter detail from their read label only in group
                            // conversations.
                            if (msg.sendOrRecv == 1) {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.ll_audio);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_incoming);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                if (msg.backup1 != null) {
                                    holder.ivTip.setVisibility(View.GONE);
                                } else {
                                    holder.ivTip.setVisibility(View.VISIBLE);
                                }
                                if (msg.content.equals("")) {
                                    holder.tvVoiceTime.setText(msg.scale + "\"");
                                } else {
                                    holder.tvVoiceTime.setText(MessageActivity.this.voiceRecorder.getAudioTime(msg.content)
                                            + "\"");
                                }
                                view.findViewById(R.id.iv_voice_letter_icon_incoming).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.container_audio_incoming)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            } else {
                                holder.rlVoice = (RelativeLayout) view.findViewById(R.id.rl_voice_outgoing_item);
                                holder.tvVoiceTime = (TextView) view.findViewById(R.id.tv_audio_duration_outgoing);
                                holder.tvVoiceTime.setVisibility(View.GONE);
                                holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.pb_audio_outgoing);
                                holder.ivError = (ImageView) view.findViewById(R.id.iv_send_voice_state_outgoing);
                                holder.ivTip = (ImageView) view.findViewById(R.id.tv_audio_tip_incoming);
                                holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                                holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                                holder.ivError.setOnClickListener(new RetrySendClick(msg));
                                view.findViewById(R.id.iv_voice_letter_icon_outgoing).setVisibility(View.VISIBLE);
                                if (MessageActivity.this.mConversation != null) {
                                    int type = MessageActivity.this.mConversation.getType();
                                    if (type == 1) {
                                        holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                                    }
                                }
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                            }
                            // 语音信件气泡最大为屏幕宽度的一半
                            ViewGroup.LayoutParams layoutParams1 = holder.rlVoice.getLayoutParams();
                            int voice_time1;
                            if (msg.content.equals("")) {
                                voice_time1 = Integer.parseInt(msg.scale);
                            } else {
                                voice_time1 = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                            }
                            // The voice letter bubble is capped at half the screen: on a
                            // 1080-pixel screen 40 s gives 616, capped to 540.
                            int rl_width1 = voice_time1 * 10 + MessageActivity.this.mDisplayMetrics.widthPixels / 5;
                            if (rl_width1 < MessageActivity.this.mDisplayMetrics.widthPixels / 2 * 1) {
                                layoutParams1.width = rl_width1;
                            } else {
                                layoutParams1.width = MessageActivity.this.mDisplayMetrics.widthPixels / 2 * 1;
                            }
                            layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            setDateElement(cursor, holder.tvTime);
                            switch (msg.status) {
                                case 0:
                                    if (!MessageService.mFileMap.containsKey(msg.id)) {
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        if (listener == null) {
                                            listener = new MyFileListener();
                                            MessageService.mFileMap.put(msg.id, listener);
                                        }
                                        holder.ivLetterRead.setVisibility(View.GONE);
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        listener.setView(holder, msg, 2);
                                        ContentValues values = new ContentValues();
                                        values.put("_status", Integer.valueOf(1));
                                        int updatedRows = MessageActivity.this.getContentResolver()
                                                .update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI,
                                                msg.id), values, null, null);
                                        msg.status = 1;
                                        if (updatedRows > 0 && MessageActivity.this.mConversation != null) {
                                            int type = MessageActivity.this.mConversation.getType();
                                            if (type == 0) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendFile(MessageActivity.this.chat, fi, msg.id);
                                                break;
                                            }
                                            if (type == 1) {
                                                FileUtil.FileInfo fi = FileUtil.getFileInfo(MessageActivity.this,
                                                        msg.content);
                                                fi.sendType = 2;
                                                MessageService.getService()
                                                        .sendGroupFile(MessageActivity.this.mCurrentRecipient,
                                                        MessageActivity.this.mConversation.getGroupUri(),
                                                        MessageActivity.this.mConversation.getDisplayName(), fi, msg.id);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        holder.ivError.setVisibility(View.GONE);
                                        MyFileListener listener = (MyFileListener) MessageService.mFileMap.get(msg.id);
                                        holder.pbOutgoing.setVisibility(View.VISIBLE);
                                        holder.ivLetterRead.setVisibility(View.GONE);
                                        if (listener != null) {
                                            listener.setView(holder, msg, 2);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        String str = MessageService.hashMap.get(msg.id);
                                        if (str != null && Integer.parseInt(str.split("-")[0]) != 8) {
                                            break;
                                        }
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        holder.ivError.setVisibility(View.GONE);
                                        holder.tvVoiceTime.setVisibility(View.VISIBLE);
                                        int duration = MessageActivity.this.voiceRecorder.getAudioTime(msg.content);
                                        holder.tvVoiceTime.setText(duration + "\"");
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        holder.ivLetterRead.setVisibility(View.VISIBLE);
                                        // letterSendStatus maps backup2 and backup4 to a code.
                                        // Codes 1 to 4 use the read bubble and 5 and 6 the unread
                                        // bubble. Code 6 puts backup2 in front of its suffix, so
                                        // backup2 "3" shows 3 followed by that text. Any other
                                        // code hides the label.
                                        switch (MessageActivity.this.letterSendStatus(msg.backup2, msg.backup4)) {
                                            case 1:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u5168\u90e8\u9001\u8fbe");
                                                break;
                                            case 2:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u9001\u8fbe");
                                                break;
                                            case 3:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u5168\u90e8\u5df2\u8bfb");
                                                break;
                                            case 4:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                                holder.ivLetterRead.setText("\u5df2\u8bfb");
                                                break;
                                            case 5:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                                holder.ivLetterRead.setText("\u672a\u8bfb");
                                                break;
                                            case 6:
                                                holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                                holder.ivLetterRead.setText(msg.backup2 + "\u4eba\u672a\u8bfb");
                                                break;
                                            default:
                                                holder.ivLetterRead.setVisibility(View.GONE);
                                                break;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        holder.ivError.setVisibility(View.VISIBLE);
                                        holder.tvVoiceTime.setVisibility(View.GONE);
                                        holder.pbOutgoing.setVisibility(View.GONE);
                                        holder.ivLetterRead.setVisibility(View.GONE);
                                        MessageService.mFileMap.remove(Integer.valueOf(msg.id));
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // During playback the animation moves from the old icon to this row's
                            // icon, so a rebind does not leave it running on a stale view.
                            if (MessageActivity.this.isPlaying && MessageActivity.playingMap.containsKey(msg.id)) {
                                ((AnimationDrawable) MessageActivity.playingMap.get(msg.id)
                                        .getBackground()).stop();
                                ImageView iv_out = (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing);
                                ImageView iv_in = (ImageView) view.findViewById(R.id.iv_audio_icon_incoming);
                                if (msg.sendOrRecv == 1) {
                                    iv_in.setBackgroundResource(R.anim.chatting_income_playing_audio);
                                    ((AnimationDrawable) iv_in.getBackground()).start();
                                    MessageActivity.playingMap.put(msg.id, iv_in);
                                    break;
                                }
                                iv_out.setBackgroundResource(R.anim.chatting_outgo_playing_audio);
                                ((AnimationDrawable) iv_out.getBackground()).start();
                                MessageActivity.playingMap.put(msg.id, iv_out);
                            }
                            break;
                        }
                    case 11:
                        // Text letters: an incoming one is marked read each time it is bound. An
                        // outgoing one opens the letter detail from its read label only in groups.
                        if (msg.sendOrRecv == 1) {
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_incoming);
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_other);
                            view.findViewById(R.id.iv_text_letter_icon_incoming).setVisibility(View.VISIBLE);
                            FeatherLetterManager.getInstance(MessageActivity.this.getApplicationContext())
                                    .setLetterIsRead(msg.id);
                            view.findViewById(R.id.container_msg_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        } else {
                            holder.tvTime = (TextView) view.findViewById(R.id.im_item_date_me);
                            holder.ivError = (ImageView) view.findViewById(R.id.iv_send_text_state_outgoing);
                            holder.tvMessage = (TextView) view.findViewById(R.id.tv_msg_outgoing);
                            holder.pbOutgoing = (ProgressBar) view.findViewById(R.id.msg_text_outgoing);
                            holder.ivError.setOnClickListener(new RetrySendClick(msg));
                            holder.ivLetterRead = (TextView) view.findViewById(R.id.tv_read_statu);
                            view.findViewById(R.id.iv_text_letter_icon_outgoing).setVisibility(View.VISIBLE);
                            if (MessageActivity.this.mConversation != null) {
                                int type = MessageActivity.this.mConversation.getType();
                                if (type == 1) {
                                    holder.ivLetterRead.setOnClickListener(new MyLetterOnClickListener(holder));
                                }
                            }
                            view.findViewById(R.id.container_msg_outgoing)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                        }
                        setDateElement(cursor, holder.tvTime);
                        // Outgoing text letters: status 2 shows the read-status label from
                        // letterSendStatus, and statuses 1 and 3 hide it.
                        if (msg.sendOrRecv == 0) {
                            switch (msg.status) {
                                case 1:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivLetterRead.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.GONE);
                                    holder.ivLetterRead.setVisibility(View.VISIBLE);
                                    switch (MessageActivity.this.letterSendStatus(msg.backup2, msg.backup4)) {
                                        case 1:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u5168\u90e8\u9001\u8fbe");
                                            break;
                                        case 2:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u9001\u8fbe");
                                            break;
                                        case 3:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u5168\u90e8\u5df2\u8bfb");
                                            break;
                                        case 4:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_read);
                                            holder.ivLetterRead.setText("\u5df2\u8bfb");
                                            break;
                                        case 5:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                            holder.ivLetterRead.setText("\u672a\u8bfb");
                                            break;
                                        case 6:
                                            holder.ivLetterRead.setBackgroundResource(R.drawable.bubble_tip_unread);
                                            holder.ivLetterRead.setText(msg.backup2 + "\u4eba\u672a\u8bfb");
                                            break;
                                        default:
                                            holder.ivLetterRead.setVisibility(View.GONE);
                                            break;
                                    }
                                    break;
                                case 3:
                                    holder.pbOutgoing.setVisibility(View.GONE);
                                    holder.ivError.setVisibility(View.VISIBLE);
                                    holder.ivLetterRead.setVisibility(View.GONE);
                                    break;
                                default:
                                    holder.pbOutgoing.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                        holder.tvMessage.setText(EmojiManager.addSmileySpans(msg.content));
                        holder.tvMessage.setMovementMethod(LinkMovementClickMethod.getInstance());
                        break;
                    default:
                        break;
                }
                // rcsMessage is set last, but the listeners created above read it only when
                // clicked, so they see it.
                holder.rcsMessage = msg;
                // In select mode, taps on text, images, voice and files toggle the selection
                // instead of their normal action; other types cannot be toggled by tapping.
                if (MessageActivity.this.showSelectCheck) {
                    if (holder.cbSelect_me != null) {
                        holder.cbSelect_me.setOnClickListener(new MyViewListener(holder));
                    }
                    if (holder.cbSelect_other != null) {
                        holder.cbSelect_other.setOnClickListener(new MyViewListener(holder));
                    }
                    switch (msg.contentType) {
                        case 0:
                            holder.tvMessage.setOnClickListener(new MyViewListener(holder));
                            break;
                        case 1:
                            holder.ivRound.setOnClickListener(new MyViewListener(holder));
                            break;
                        case 2:
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnClickListener(new MyViewListener(holder));
                                break;
                            }
                            view.findViewById(R.id.container_audio_incoming)
                                    .setOnClickListener(new MyViewListener(holder));
                            break;
                        case 6:
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.container_document_outgoing)
                                        .setOnClickListener(new MyViewListener(holder));
                                break;
                            }
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnClickListener(new MyViewListener(holder));
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (msg.contentType) {
                        case 0:
                            holder.tvMessage.setOnClickListener(null);
                            holder.tvMessage.setOnLongClickListener(new MyItemOnClickListener(holder));
                            break;
                        case 1:
                            {
                                // 找出该图片在图片列表中的位置
                                int i = 0;
                                Iterator<RcsMessage> iterator = MessageActivity.this.array_pic.iterator();
                                while (iterator.hasNext() && iterator.next().id != msg.id) {
                                    i++;
                                }
                                holder.ivRound.setOnClickListener(new MyImageClickListener(i, msg.sendOrRecv));
                                break;
                            }
                        case 2:
                            if (msg.sendOrRecv == 0) {
                                // A voice tap plays the local file, or downloads it when it is
                                // missing, through PlayAudioClick with the direction's icon.
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                        msg.content), true, (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing),
                                        holder));
                                break;
                            }
                            view.findViewById(R.id.container_audio_incoming)
                                    .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                    msg.content), false, (ImageView) view.findViewById(R.id.iv_audio_icon_incoming),
                                    holder));
                            break;
                        case 6:
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.container_document_outgoing)
                                        .setOnClickListener(new MyFileClickListener(holder));
                                view.findViewById(R.id.container_document_outgoing)
                                        .setOnLongClickListener(new MyItemOnClickListener(holder));
                                break;
                            }
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnClickListener(new MyFileClickListener(holder));
                            view.findViewById(R.id.container_document_incoming)
                                    .setOnLongClickListener(new MyItemOnClickListener(holder));
                            break;
                        case 10:
                            if (msg.sendOrRecv == 0) {
                                view.findViewById(R.id.rl_voice_outgoing_item)
                                        .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                        msg.content), true, (ImageView) view.findViewById(R.id.iv_audio_icon_outgoing),
                                        holder));
                                break;
                            }
                            view.findViewById(R.id.container_audio_incoming)
                                    .setOnClickListener(new PlayAudioClick(FileUtil.getFileInfo(MessageActivity.this,
                                    msg.content), false, (ImageView) view.findViewById(R.id.iv_audio_icon_incoming),
                                    holder));
                            break;
                        case 11:
                            holder.tvMessage.setOnClickListener(null);
                            holder.tvMessage.setOnLongClickListener(new MyItemOnClickListener(holder));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        /**
         * Picks a file icon by the lowercase file name ending. Received apks (from_type 1) get the
         * generic apk icon, while sent apks use the package's own icon and label. Images with a
         * path show the file itself, and bare names get a placeholder. Other endings leave the
         * icon unchanged.
         */
        private void setFileDrawable(String path, final ViewHolder holder, int from_type) {
            String originalPath = path;
            path = path.toLowerCase(Locale.ENGLISH);

            if (path.endsWith("apk")) {
                if (1 == from_type) {
                    holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_content_apk));
                } else {

                    ApplicationInfo appInfo = ExplorerActivity.getApplicationInfo(MessageActivity.this, originalPath);
                    if (appInfo != null) {
                        holder.ivRound.setImageDrawable(pManager.getApplicationIcon(appInfo));
                        holder.tvMessage.setText(pManager.getApplicationLabel(appInfo));
                    } else {
                        holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_content_apk));
                    }
                }
            } else if (path.endsWith("txt")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_text));
            } else if (path.endsWith("xls") || path.endsWith("xlsx")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_excel));
            } else if (path.endsWith("doc") || path.endsWith("docx")) {
                holder.ivRound
                        .setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_word));
            } else if (path.endsWith("ppt") || path.endsWith("pptx")) {
                holder.ivRound
                        .setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_ppt));
            } else if (path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("jpg")) {
                if (path.contains("/")) {
                    ImageLoader.getInstance().displayImage("file://" + originalPath, holder.ivRound);
                } else {
                    holder.ivRound.setImageDrawable(getResources().getDrawable(
                            R.drawable.mail_picture_attachfile_icon));
                }
            } else if (path.endsWith("mp3") || path.endsWith("amr") || path.endsWith("w4a")
                    || path.endsWith("wma") || path.endsWith("aac")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_music));
            } else if (path.endsWith("rmvb") || path.endsWith("3gp") || path.endsWith("rm")
                    || path.endsWith("asf") || path.endsWith("mp4") || path.endsWith("avi")) {
                holder.ivRound.setImageDrawable(getResources().getDrawable(R.drawable.msg_icon_file_list_video));
            }
        }

        /**
         * Shows the time only when this row is at least 5 minutes (300,000 ms) after the previous
         * one, so a 4-minute gap hides it; the first row always shows it. On the first row
         * moveToPrevious fails and leaves the cursor before the start, so the final moveToNext
         * restores the original position in both cases.
         */
        private void setDateElement(Cursor cursor, TextView tvTime) {
            long current_time = cursor.getLong(5);
            if (cursor.moveToPrevious()) {
                long previous_time = cursor.getLong(5);
                long delta = current_time - previous_time;
                if (delta < 5 * 60 * 1000) {
                    tvTime.setVisibility(View.GONE);
                } else {
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(Utility.getDetailFormattedTime(MessageActivity.this, current_time));
                }
            } else {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(Utility.getDetailFormattedTime(MessageActivity.this, current_time));
            }
            cursor.moveToNext();
        }

        @Override
        protected void onContentChanged() {
            if (mConversation != null) {
                totalCount = getNewCount();
                queryMessageList(mConversation.getId(), startIndex);
            } else {
                int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
                if (converId > 0) {
                    queryConversation(mCurrentRecipient);
                }
            }
        }

        private class MyImageClickListener implements View.OnClickListener {
            int img_position;

            /**
             * from_type is accepted but not stored.
             */
            public MyImageClickListener(int img_position, int from_type) {
                this.img_position = img_position;
            }

            @Override
            public void onClick(View v) {
                // Passes a copy of array_pic and the tapped index to the image browser; an index
                // outside the list does nothing.
                if (array_pic.size() > 0 && img_position < array_pic.size()) {
                    Intent intent = new Intent();
                    ArrayList<RcsMessage> messages = new ArrayList<RcsMessage>(array_pic);
                    intent.putParcelableArrayListExtra("path_list", messages);
                    intent.putExtra("position", img_position);
                    intent.putExtra("address", mCurrentRecipient);
                    intent.putExtra(ImageBrowserActivity._IMAGE_FROM_TYPE, ImageBrowserActivity._TYPE_FROM_MSG);
                    if (mConversation != null && mConversation.getType() == RcsContract.Conversation.TYPE_GROUP) {
                        intent.putExtra("title", mConversation.getDisplayName());
                    }
                    intent.setClass(MessageActivity.this, ImageBrowserActivity.class);
                    startActivity(intent);
                }
            }
        }

        /** 切换消息的选中状态 */
        private class MyViewListener implements View.OnClickListener {
            private ViewHolder holder;

            public MyViewListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                // The direction decides which checkbox mirrors the toggle; mRcsMap holds the
                // selection itself.
                if (holder.rcsMessage.sendOrRecv == 1) {
                    if (mRcsMap.get(holder.rcsMessage.id) != null) {
                        mRcsMap.remove(Integer.valueOf(holder.rcsMessage.id));
                        holder.cbSelect_other.setChecked(false);
                    } else {
                        holder.cbSelect_other.setChecked(true);
                        mRcsMap.put(holder.rcsMessage.id, holder.rcsMessage);
                    }
                } else if (holder.rcsMessage.sendOrRecv == 0) {
                    if (mRcsMap.get(holder.rcsMessage.id) != null) {
                        mRcsMap.remove(Integer.valueOf(holder.rcsMessage.id));
                        holder.cbSelect_me.setChecked(false);
                    } else {
                        mRcsMap.put(holder.rcsMessage.id, holder.rcsMessage);
                        holder.cbSelect_me.setChecked(true);
                    }
                }
            }
        }

        private class MyFileClickListener implements View.OnClickListener {
            private ViewHolder holder;

            public MyFileClickListener(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                // Content still in the "name;size" form is not downloaded. With no progress
                // showing, a confirm dialog starts the download by setting status 0, which
                // bindView turns into a download. During a download the menu offers cancel, which
                // stops the task and sets status 6.
                if (holder.rcsMessage.content.contains(";")) {
                    // 文件尚未下载：提示下载，或在下载中时提供取消下载
                    if (holder.pbOutgoing.getVisibility() == View.GONE) {
                        View.OnClickListener okEvent = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The normal transcript mode lets the list follow the row update that the
                                // status change triggers.
                                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                                ContentValues values = new ContentValues();
                                values.put("_status", Integer.valueOf(0));
                                getContentResolver().update(ContentUris.withAppendedId(
                                        RcsContract.Message.CONTENT_URI, holder.rcsMessage.id), values, null, null);
                            }
                        };
                        DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default,
                                R.string.dialog_download_message_file_content, R.string.btn_subject_cancel,
                                R.string.chatting_download, null, okEvent).show();
                    } else {
                        mListDialog = DialogFactory.getListDialog(MessageActivity.this, title,
                                new String[]{"\u53d6\u6d88\u4e0b\u8f7d"}, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (position) {
                                    case 0:
                                        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                                        MessageService.mTaskDownMap.get(holder.rcsMessage.id).isRunning = false;
                                        ContentValues values = new ContentValues();
                                        values.put("_status", Integer.valueOf(6));
                                        getContentResolver().update(ContentUris.withAppendedId(
                                                RcsContract.Message.CONTENT_URI, holder.rcsMessage.id), values, null, null);
                                        break;
                                    default:
                                        break;
                                }
                                mListDialog.dismiss();
                            }
                        });
                    }
                } else if (holder.pbOutgoing.getVisibility() == View.GONE) {
                    File file = new File(holder.rcsMessage.content);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    String type = FileUtil.getFileType(file.getAbsolutePath());
                    intent.setDataAndType(Uri.fromFile(file), type);
                    startActivity(intent);
                }
            }
        }




	}
    private class MessageQueryHandler extends AsyncQueryHandler {

        public MessageQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_QUERY_MSG_LIST:
                    if (cursor != null) {
                        clearImgList();
                        // Rebuilds the static lists from the new result: every message except
                        // system events (type 5) goes into array_msg, and images (type 1) also go
                        // into array_pic for the browser.
                        while (cursor.moveToNext()) {
                            if (cursor.getInt(3) != 5) {
                                array_msg.add(new RcsMessage(cursor));
                            }

                            // 收集图片消息，供图片浏览使用
                            if (cursor.getInt(3) == 1) {
                                RcsMessage msg_pic = new RcsMessage();
                                msg_pic.id = cursor.getInt(0);
                                msg_pic.sendOrRecv = cursor.getInt(1);
                                msg_pic.content = cursor.getString(2);
                                msg_pic.contentType = cursor.getInt(3);
                                msg_pic.status = cursor.getInt(4);
                                msg_pic.address = cursor.getString(6);
                                msg_pic.time = cursor.getLong(5);
                                msg_pic.trsf = cursor.getString(7);
                                msg_pic.thumb_url = cursor.getString(9);
                                array_pic.add(msg_pic);
                            }
                        }
                        mAdapter.changeCursor(cursor);
                        // An empty result after the first load steps the window back by calling
                        // onRefresh again.
                        if (cursor.getCount() == 0 && !isFirstLoad) {
                            isLoading = false;
                            onRefresh();
                        } else {
                            if (isMessageSend || isFirstLoad) {
                                isMessageSend = false;
                                isFirstLoad = false;
                            } else {
                                // After a page load the previously visible rows are pushed down.
                                // Row endPosition + 1 is selected once offset 0 is reached, row
                                // numberSize + 1 when the list was at the top, and otherwise one
                                // past the first visible row.
                                if (isLoading) {
                                    // 保持listView停留在当前位置
                                    if (startIndex == 0) {
                                        mListView.setSelection(endPosition + 1);
                                    } else {
                                        if (mListView.getFirstVisiblePosition() == 0) {
                                            mListView.setSelection(numberSize + 1);
                                        } else {
                                            mListView.setSelection(mListView.getFirstVisiblePosition() + 1);
                                        }
                                    }
                                    isLoading = false;
                                }
                            }
                        }
                    }

                    // The draft is queried once, after the first list result.
                    if (!mDraftIsQueried) {
                        mDraftIsQueried = true;
                        if (mConversation != null) {
                            queryMessageDraft(mConversation.getId());
                        }
                    }

                    break;
                case TOKEN_QUERY_CONVERSATION:
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToNext();
                            Conversation c = new Conversation(cursor);
                            ConversationCache.getInstance().saveConversationIfNotExist(c);
                            //如果已经保存于数据库中，id >0
                            if (c.getId() > 0) {
                                mConversation = c;

                                totalCount = getNewCount(); // 获取总的消息条数
                                startIndex = totalCount; // 开始位置
                                if (startIndex > numberSize) {
                                    startIndex = startIndex - numberSize;
                                } else {
                                    startIndex = 0;
                                }


                                if (!mHasMarkConversationReaded) {
                                    //标记该会话为已读
                                    MessageService.getService().markConversationReaded(mConversation.getId());
                                    mHasMarkConversationReaded = true;
                                }

                                //查询消息列表
                                queryMessageList(c.getId(), startIndex);
                            }
                        } else {
                            // No matching conversation yet: the list is queried for id -1 at
                            // offset 0, so the adapter still receives a cursor.
                            queryMessageList(-1, 0);
                        }

                        cursor.close();
                    }
                    break;
                case TOKEN_QUERY_MSG_DRAFT:
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToNext();
                            int type = cursor.getInt(3);
                            String content = cursor.getString(2);
                            // Only a text draft with content is loaded into the box, with the
                            // cursor at its end; mHasDraft then lets sending or clearing delete
                            // it.
                            if (type == 0 && content
                                    != null) {
                                mHasDraft = true;
                                CharSequence cs = EmojiManager.addSmileySpans(content);
                                mEditText.setText(cs);
                                mEditText.setSelection(cs.length());
                            }
                        }
                        cursor.close();
                    }
                    break;
                default:
                    logger.d("Unknown query token: " + token);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }
    }
    // Press-and-hold to record a voice message; sliding up above the button cancels it.
    class PressToSpeakListen implements View.OnTouchListener {
        /**
         * Press start time; a release within 200 ms cancels the pending start instead of sending.
         */
        long time;
        Runnable runnable;
        @Override

        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Recording starts 200 ms after the press through handler, so a short tap
                    // records nothing. The keyboard and file buttons are disabled, playback is
                    // stopped, the wake lock is taken and the overlay is shown at once.
                    try {
                        time = System.currentTimeMillis();
                        runnable = new Runnable() {

                            @Override

                            public void run() {

                                try {
                                    voiceRecorder.startRecording(null, getApplicationContext());

                                } catch (Exception e) {

                                    voiceRecorder.discardRecording();

                                }

                            }

                        };
                        v.setPressed(true);
                        // These buttons stay disabled while recording and are re-enabled on UP,
                        // or by micImageHandler when the recording reaches its maximum length.
                        findViewById(R.id.btn_set_mode_keyboard).setClickable(false);
                        findViewById(R.id.msg_btn_send_file).setClickable(false);
                        ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                        wakeLock.acquire();
                        if(VoiceRecorder.isPlaying){
                            VoiceRecorder.currentPlayListener.stopPlayVoice();
                        }
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_1));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        handler.postDelayed(runnable, 200);
                    } catch (Exception e) {
                        MyLogger.getLogger(getLocalClassName()).e("", e);
                        v.setPressed(false);
                        if (wakeLock.isHeld()) wakeLock.release();
                        if (voiceRecorder != null) voiceRecorder.discardRecording();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        Toast.makeText(MessageActivity.this, "录音失败！", Toast.LENGTH_SHORT).show();
                        return false;

                    }

                    return true;

                case MotionEvent.ACTION_MOVE: {
                    v.setPressed(true);
                    // y below 0 means the finger is above the button's top edge, where a release
                    // cancels. Only when getVoiceTime() exceeds voice_duration by more than 10
                    // does the overlay hint change too; otherwise only the button label changes.
                    if (voiceRecorder.getVoiceTime() - voiceRecorder.voice_duration > 10) {
                        if (event.getY() < 0) {
                            recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_2));
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_cancel);
                        } else {
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                            recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_1));
                        }
                    } else {
                        if (event.getY() < 0) {
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_cancel);
                        } else {
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                        }
                    }
                    return true;

                }

                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_press_speak);
                    // An overlay that is no longer visible means VOICE_LONG or a ringing call
                    // already ended and sent the recording, so the release does nothing more.
                    // Otherwise, after 200 ms a release above the button discards and any other
                    // release sends the recording as voice (type 2), creating the conversation
                    // first if needed.
                    if (recordingContainer.getVisibility() == View.VISIBLE) {
                        findViewById(R.id.btn_set_mode_keyboard).setClickable(true);
                        findViewById(R.id.msg_btn_send_file).setClickable(true);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        if (System.currentTimeMillis() - time > 200) {
                            if (wakeLock.isHeld()) wakeLock.release();
                            if (event.getY() < 0) {
                                // discard the recorded audio.
                                voiceRecorder.discardRecording();
                            } else {
                                // stop recording and send voice file
                                try {
                                    int length = voiceRecorder.stopRecording();
                                    if (length > 0) {
                                        isMessageSend = true;
                                        FileUtil.FileInfo fi = FileUtil.getFileInfo(getBaseContext(), voiceRecorder.getVoiceFileName(length));
                                        if (mConversation == null) {
                                            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);

                                            if (converId > 0) {
                                                queryConversation(mCurrentRecipient);
                                            }
                                            sendCount = 1;
                                            MessageService.getService().preSendFile(mCurrentRecipient, fi, 2);
                                        } else {
                                            sendCount = 1;
                                            MessageService.getService().preSendFile(mCurrentRecipient, fi, 2);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {
                                    MyLogger.getLogger(getLocalClassName()).e("", e);
                                    Toast.makeText(MessageActivity.this, "发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();

                                }

                            }

                        } else {
                            // A release within 200 ms removes the pending start so recording never
                            // begins.
                            if (wakeLock.isHeld()) wakeLock.release();
                            if (runnable != null) handler.removeCallbacks(runnable);
                        }
                    }
                    if (wakeLock.isHeld()) wakeLock.release();
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture restores the button, re-enables the disabled buttons,
                    // removes a pending start and discards any recording without sending.
                    v.setPressed(false);
                    ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_press_speak);
                    findViewById(R.id.btn_set_mode_keyboard).setClickable(true);
                    findViewById(R.id.msg_btn_send_file).setClickable(true);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (runnable != null) handler.removeCallbacks(runnable);
                    if (voiceRecorder.isRecording()) voiceRecorder.discardRecording();
                    if (wakeLock.isHeld()) wakeLock.release();
                    return true;

                default:
                    return false;
            }
        }
    }

}
