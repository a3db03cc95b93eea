/*
 * Shows the timeline of status messages for one task, whose id arrives as the "taskid" intent
 * extra, and lets the user post text, photos, voice clips, a new deadline or an archive mark to
 * it. Rows cached by the task DAO are turned into TaskChangedMessage entries in mChangedMessages,
 * and picture rows go into mPicMessages; both lists are handed to TaskStatusAdapter, so every
 * change to them must be followed by notifyDataSetChanged. Local rows are appended in onResume and
 * by push broadcasts, newer server rows come from refreshTaskStatus, and older ones from
 * loadMoreStatus on pull-down. An outgoing item is first inserted locally as SENDING under a
 * random packet id, then appended to the list, then uploaded, and the upload callback updates its
 * state by local _id. onCreate must load the task before init() builds the views, and the
 * receivers registered in onStart are removed in onStop.
 */
package com.evrerel.ercs.taskflow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MyEditText;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.adapter.TaskStatusAdapter;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskChangedMessage;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.taskflow.data.TaskResult;
import com.evrerel.ercs.taskflow.data.TaskUser;
import com.evrerel.ercs.taskflow.http.TaskFlowHttpPostTask;
import com.evrerel.ercs.taskflow.util.AudioPlayer;
import com.evrerel.ercs.taskflow.util.ConstanceValue;
import com.evrerel.ercs.taskflow.util.MyDatePickerDialog;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestEngine;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface;
import com.evrerel.ercs.taskflow.util.TaskMessageChangeUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.XListView;
import com.evrerel.smackx.XMPPLoginConfig;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskContentActivity extends Activity {

    /**
     * Compose box of the input bar (R.id.message_bottom), cast from MyEditText; its text decides
     * whether the send or the voice button is shown.
     */
    private EditText messageEditText;

    /**
     * Overlay shown while press-to-speak is held; micImageHandler swaps its background to follow
     * the input level, and several paths hide it again (finger lifted, incoming call, onPause).
     */
    private View recordingContainer;

    private TextView recordingHint;

    /**
     * Posts the delayed start of a recording, 200 ms after the finger goes down, so that a short
     * tap can remove the runnable before recording starts.
     */
    private Handler mHandler = new Handler();

    /**
     * Screen-dim wake lock taken on press-to-speak down and released on up or cancel, so the
     * screen stays on during a recording.
     */
    private PowerManager.WakeLock wakeLock;

    private boolean micMoveFlag;

    /**
     * Built in initBottomBar with micImageHandler as its callback target and a 60 second limit; it
     * is read by onPause and by the call-state receiver, so initBottomBar must run before either
     * can fire.
     */
    private VoiceRecorder voiceRecorder;

    private MyLogger logger = MyLogger.getLogger("TaskContentActivity");


    /**
     * 控件区域
     */
    // 任务动态列表底部布局
    private View footerView;
    // ListView
    private XListView mListView;
    // 标题栏名字
    private TextView taskNameTv;
    /**
     * Fixed bar at the bottom of the screen that holds the same add and deadline controls as the
     * list footer; setStatusBottomVisibility shows exactly one of the two.
     */
    private RelativeLayout rl_task_status_bottom;
    // 底部加载+号
    private RelativeLayout rl_add_task_status_layout_bottom;
    // +号
    private RelativeLayout rl_add_task_status_layout;
    // 底部无截止日期整体布局
    private RelativeLayout rl_no_deadline_layout_bottom;
    // 无截止日期
    private RelativeLayout rl_no_deadline_layout;
    // 底部有截止日期整体布局
    private RelativeLayout rl_deadline_layout_bottom;
    // 有截止日期
    private RelativeLayout rl_deadline_layout;
    // 详情
    private RelativeLayout mDetailLayout;

    /**
     * Deadline text in the fixed bottom bar, in the "year/month/day" form built by
     * getTaskNewDeadline.
     */
    private TextView tv_deadline_bottom;
    // 底部截止日期下划线
    private View view_deadline_underline_bottom;
    // 底部无截止日期下划线
    private View view_no_deadline_underline_bottom;

    /**
     * Deadline text in the list footer; it mirrors tv_deadline_bottom.
     */
    private TextView tv_deadline;
    // 截止日期下划线
    private View view_deadline_underline;
    // 无截止日期下划线
    private View view_no_deadline_underline;
    // 日期选择框
    private MyDatePickerDialog mBottomDatePickerDialog;
    // 日期选择框
    private MyDatePickerDialog mFooterDatePickerDialog;

    /**
     * List height captured at the first pre-draw; onScroll compares it with the current height to
     * tell whether the list has been shrunk, for example by the soft keyboard.
     */
    private int listviewHeight;

    /**
     * 各种常量
     */
    private static final String SERVER_URL = "service/";

    /**
     * Direction argument for getTimeline when fetching rows after the newest known id.
     */
    private static final int ADD_AFTER = 0;

    private static final int ADD_BEFORE = 1;

    /**
     * Content type codes that are compared with TaskMessage.getContentType and also written into
     * new local rows.
     */
    private final int STATUS_TEXT = 1;

    private final int STATUS_PIC = 2;

    private final int STATUS_AUDIO = 3;

    private final int STATUS_COMPLETE = 7;
    // 创建任务
    private final int STATUS_CREATE_TASK = 6;
    // 修改时，用作标识
    private final int STATUS_FIRST = 0;

    // 标识任务名称，仅用于修改成功后更新UI
    private final int STATUS_EDIT_NAME = 0x0020;
    // 标识任务截止日期，仅用于修改成功后更新UI
    private final int STATUS_EDIT_DEADLINE = 0x0008;
    // 标识任务成员，仅用于修改成功后更新UI
    private final int STATUS_EDIT_MEMBER = 0x0010;

    private final int TASK_READ = 0;

    private final int TASK_UNREAD = 1;

    /**
     * Message codes handled by micImageHandler, alongside VOICE_REFRESH.
     */
    public static final int VOICE_TIP = 2;

    public static final int VOICE_LONG = 3;

    private final static String TASK_NAME = "task_name";

    private final static String TASK_ID = "task_id";
    // 邮件
    private MailEntity mMailEntity;

    /**
     * Mail id sent with deadline updates; it stays empty in this class.
     */
    private String mMailId = "";

    private final int mTaskStatusAfterCount = 20;

    /**
     * Count passed to getTimeline for history loads and for a refresh that has no newest id yet.
     */
    private final int mTaskStatusPriorCount = -20;

    /**
     * Server message id of the newest stored row, used as the anchor of a refresh; 0 means that no
     * row is known yet.
     */
    private long task_final_message_id = 0;

    /**
     * Server message id used as the anchor of the last history request, which is the oldest id
     * known.
     */
    private long task_last_message_id = 0;

    /**
     * Set while a refresh is in flight; loadMoreStatus and refreshTaskStatus each refuse to start
     * while the other's flag is set.
     */
    private boolean isRefreshing = false;

    private boolean isLoading = false;

    /**
     * Snapshot of whether the fixed bar was showing, taken in resetListFooterAndBottom.
     */
    private boolean isBottomVisible = true;

    /**
     * Origin codes passed to updateTaskInfo (push or other changes) and on to updateTaskStatusUI.
     */
    private final int TASK_TYPE = 0;

    private final int MAIL_TYPE = 1;

    private final int MESSAGE_TYPE = 2;

    /**
     * This flag and isLayoutMeasured ensure listviewHeight is captured only on the first pre-draw.
     */
    private boolean isFirstGetWidth = true;

    private boolean isLayoutMeasured = true;

    /**
     * True until the first onResume has started a server refresh; later resumes only reload the
     * task row.
     */
    private boolean isFirstRefresh = true;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private final int PICTURE_CHOOSE_ACTIVITY_REQUEST_CODE = 101;

    private final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 102;

    /**
     * 以下为图标入场动画使用到的一些数据
     */

    private int[] res = {R.id.task_iv_text, R.id.task_iv_complete};

    /**
     * ImageViews of the operator icons, in the same order as resList; startAnim and closeAnim
     * offset each one by its index.
     */
    private List<ImageView> imageViewList = new ArrayList<ImageView>();

    /**
     * Ids of the operator icons this user may use: the text icon always, plus the complete icon
     * only for the task creator.
     */
    private List<Integer> resList;

    /**
     * Screen density, read in initData and used by dip2px.
     */
    private float scale;

    /**
     * Today's year, month (zero-based) and day, read once in initData; they are the starting
     * values of every deadline picker.
     */
    private int mYear;

    private int mMonth;

    private int mDay;

    /**
     * Current deadline as "year/month/day", or "" when the task has no deadline; rebuilt by
     * getTaskNewDeadline before each use.
     */
    private String mTask_DeadlineString;

    /**
     * Task row loaded from the DAO; it can be null when the id is unknown, and several views retry
     * the load through queryData.
     */
    private Task mTaskCircle;

    /**
     * Current user, built in initData and attached to outgoing audio messages.
     */
    private TaskUser user;

    /**
     * Path where the camera app was told to write the photo; it is saved in the instance state so
     * onActivityResult can still find it if the activity is recreated.
     */
    private String mImagePath;

    private RelativeLayout rlTaskOperatorIcon;

    /**
     * Engine for timeline requests; mTaskFlowRequestEngine is used for task updates.
     */
    private TaskFlowRequestEngine mEngine;

    private ContactInfo mCreateUserContact;

    /**
     * Adapter that reads mChangedMessages and mPicMessages directly.
     */
    private TaskStatusAdapter mStatusAdapter;

    /**
     * Rendered timeline in display order, oldest first; history is prepended, new rows are
     * appended.
     */
    private ArrayList<TaskChangedMessage> mChangedMessages;

    private long taskId;

    private TaskFlowRequestEngine mTaskFlowRequestEngine;

    /**
     * Picture messages in the same order as the timeline, shared with the adapter.
     */
    private ArrayList<TaskMessage> mPicMessages;

    private MyImgClickListener mListener;

    private Dialog mConfirmTaskCompleteDialog = null;

    /**
     * Set by startAnim and cleared by closeAnim to follow whether the operator icons are open.
     */
    private boolean addFlag = false;

    /**
     * Set to this activity in onCreate and used for DAO calls and toasts, including from
     * callbacks.
     */
    private static Context mContext;

    public final int VOICE_REFRESH = 1;

    /**
     * Created in onCreate after init(), so changeHandlerMessage must not be called during init.
     */
    private Handler mToastHandler;

    /**
     * Audio player; most actions first call removeAllTask on it to stop playback.
     */
    private AudioPlayer mPlayer;

    private int MAX_NAME_LENGTH = 30;

    private int MAX_DES_LENGTH = 1000;

    /**
     * isFooterShow and isBottomShow hold which of footer and fixed bar were visible before
     * setBottomGone hid them; isGone marks that snapshot as pending.
     */
    private boolean isFooterShow = false;

    private boolean isBottomShow = false;

    private boolean isGone = false;

    private final int PUSH_TYPE = 0;

    private final int OTHER_TYPE = 1;

    /**
     * Send states stored on a message: SENDING while an upload is pending, then SEND_SUCCESS or
     * SEND_FAILED.
     */
    private final int SENDING = 2;

    private final int SEND_SUCCESS = 0;

    private final int SEND_FAILED = -1;

    MailConfigDO mailConfig;

    /**
     * Packet-id deduplication in addStatusBefore is applied only on the first history load.
     */
    private boolean isFirstLoadMessage = true;

    /**
     * Posts the delayed display of the emoji and more-buttons panels.
     */
    private Handler handler = new Handler();

    private final static int TOAST_MSG = 0x04;

    /**
     * Registered for "refresh_task" in onStart; the extras carry a TaskPushMessage under
     * "pushmessage", and a broadcast without it is ignored.
     */
    private BroadcastReceiver notifyBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d("BroadCast OnReceive");
            Bundle bundle = intent.getExtras();
            TaskPushMessage pushMessage = null;
            if (bundle != null) {
                pushMessage = bundle.getParcelable("pushmessage");
            } else {
                logger.d("BroadCast OnReceive传来的bundle为空");
            }
            if (pushMessage == null) {
                return;
            }
            // 如果推送消息类型为任务删除，则任务Activity直接关闭
            if (pushMessage.getContentType() == ConstanceValue.TASK_DELETE) {
                logger.d("BroadCast OnReceive：删除任务推送");
                finish();
            } else {
                handlePushInfo(pushMessage);
            }
        }
    };

    // 来电时取消正在进行的录音
    private BroadcastReceiver login_stateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d("-------------BroadCastOnReceive");
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    logger.d("BroadCastOnReceive中TelephonyManager.CALL_STATE_RINGING");
                    // Acts only when the recording overlay is up: the button and hint are reset
                    // and any recording in progress is discarded.
                    if (recordingContainer.getVisibility() == View.VISIBLE) {
                        findViewById(R.id.btn_press_to_speak).setBackgroundResource(
                                R.drawable.msg_bth_toolbar_talk_nm);
                        ((TextView) findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_press_speak);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        try {
                            if (voiceRecorder.isRecording()) {
                                voiceRecorder.discardRecording();
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger(getLocalClassName()).e("onResume()中voiceRecorder", e);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Merges database rows for a push into the timeline, starting after the local _id of the last
     * shown row (0 when the list is empty). Text, picture and audio pushes only append rows; an
     * archive push also switches the controls to the archived state; any other type, such as a
     * name, deadline or member edit, appends rows and then reloads the task row to refresh the
     * title and deadline.
     */
    public void handlePushInfo(TaskPushMessage pushMessage) {
        int since_id = 0;
        if (mChangedMessages != null) {
            if (mChangedMessages.size() == 0) {
                since_id = 0;
            } else {
                since_id = mChangedMessages.get(mChangedMessages.size() - 1).getmStatus()
                        .get_id();
            }
        }
        switch (pushMessage.getContentType()) {
            case STATUS_TEXT:
                logger.d("文本推送消息");
                addDataBaseStatus(taskId, since_id);
                break;
            case STATUS_PIC:
                logger.d("图片推送消息");
                addDataBaseStatus(taskId, since_id);
                break;
            case STATUS_AUDIO:
                logger.d("音频推送消息");
                addDataBaseStatus(taskId, since_id);
                break;
            case STATUS_COMPLETE:
                logger.d("将任务标识为归档推送");
                addDataBaseStatus(taskId, since_id);
                setTaskComplete();
                break;

            default:
                addDataBaseStatus(taskId, since_id);
                updateTaskInfo(TASK_TYPE);
                break;
        }
    }

    /**
     * Reloads the task row from the DAO and redraws the title, deadline and archive state; a
     * missing row is only logged and the old mTaskCircle is cleared.
     */
    private void updateTaskInfo(int type) {
        mTaskCircle = DaoFactory.getTaskDaoInstance(mContext).queryTaskInfo(taskId);
        if (mTaskCircle != null) {
            updateTaskStatusUI(type);
        } else {
            logger.d("TaskContentActivity中updateTaskInfo中task为空");
        }
    }

    /**
     * Appends stored rows from the DAO query for this task and starting _id, scrolls to the end
     * and reapplies the footer or bottom-bar choice; an empty result changes nothing.
     */
    private void addDataBaseStatus(long taskId, int _id) {
        ArrayList<TaskMessage> messages = DaoFactory.getTaskDaoInstance(mContext).queryTaskMessage(
                taskId, _id);
        if (messages != null && messages.size() > 0) {
            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            addStatusAfter(messages);
            mStatusAdapter.notifyDataSetChanged();
            mListView.setSelection(mListView.getCount());
            setStatusBottomVisibility();
        } else {
            logger.d("TaskContentActivity中addDataBaseStatus中message为空");
        }
    }

    /**
     * Resolves a contact by phone uid and falls back to an unknown-user avatar when the uid is
     * empty or no contact matches.
     */
    private ContactInfo loadData(String uid) {
        ContactInfo mContact;
        if (TextUtils.isEmpty(uid)) {
            logger.d("TaskContentActivity中loadData中uid为空");
            mContact = TaskMessageChangeUtil.createUnknownAvatar(mContext, uid);
        } else {
            mContact = ContactsUtil.getInstance(this).getContactByPhone(uid);
            if (mContact == null) {
                logger.d("TaskContentActivity中loadData中" + uid + "信息为空");
                mContact = TaskMessageChangeUtil.createUnknownAvatar(mContext, uid);
            }
        }
        return mContact;
    }

    /**
     * Must run before initView, because the adapter is built from mChangedMessages, mPicMessages
     * and mPlayer, and the date pickers start from mYear, mMonth and mDay.
     */
    private void initData() {
        logger.d("initData");
        scale = this.getResources().getDisplayMetrics().density;
        mEngine = new TaskFlowRequestEngine();
        mChangedMessages = new ArrayList<TaskChangedMessage>();
        isFirstLoadMessage = true;
        mPicMessages = new ArrayList<TaskMessage>();
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DATE);
        mTaskFlowRequestEngine = new TaskFlowRequestEngine();
        user = new TaskUser(ProfileDO.getInstance().uid, ProfileDO.getInstance().name,
                ProfileDO.getInstance().avatarUrl);
        mPlayer = new AudioPlayer();
        if (mTaskCircle == null || mTaskCircle.getComplete() != TaskListFragment.TASK_COMPLETED) {
            logger.d("initData中task为空或者已归档");
        }

    }

    /**
     * Picks which operator icons are offered (the complete icon only when the creator uid equals
     * the current uid, ignoring case) and attaches one shared click listener to each.
     */
    private void initAnimatorRes() {
        if (mTaskCircle != null) {
            if (mTaskCircle.getCreatorUid().equalsIgnoreCase(
                    ProfileDO.getInstance().uid)) {
                initResListData(true);
            } else {
                initResListData(false);
            }
        } else {
            // 初始化默认数据
            initResListData(false);
        }
        mListener = new MyImgClickListener();

        // new一批控件
        for (int i = 0; i < resList.size(); i++) {
            ImageView imageView = (ImageView) findViewById(resList.get(i));
            imageViewList.add(imageView);
            imageView.setOnClickListener(mListener);
        }
    }

    private void initResListData(boolean addAll) {
        resList = new ArrayList<Integer>();
        resList.add(R.id.task_iv_text);
        if (addAll) {
            resList.add(R.id.task_iv_complete);
        }
    }

    /**
     * Handles the operator icons: the text icon opens the compose bar in keyboard mode, and the
     * complete icon starts archiving.
     */
    private class MyImgClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // 发送评论
                case R.id.task_iv_text:
                    if (mPlayer != null) {
                        mPlayer.removeAllTask();
                    }
                    findViewById(R.id.message_bottom).setVisibility(
                            View.VISIBLE);
                    showSoftInput(messageEditText);
                    mListView
                            .setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    setBottomGone();
                    findViewById(R.id.rl_task_operator_icon).setVisibility(
                            View.GONE);
                    if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.ll_btn_container).setVisibility(
                                View.GONE);
                    }
                    View emojiContainer = findViewById(R.id.ll_face_container);
                    if (emojiContainer.getVisibility() == View.VISIBLE) {
                        emojiContainer.setVisibility(View.GONE);
                        findViewById(R.id.iv_emoticons_checked).setVisibility(
                                View.INVISIBLE);
                        findViewById(R.id.iv_emoticons_normal).setVisibility(
                                View.VISIBLE);
                    }
                    findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
                    findViewById(R.id.edittext_layout)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_press_to_speak)
                            .setVisibility(View.GONE);
                    findViewById(R.id.btn_set_mode_voice).setVisibility(
                            View.VISIBLE);
                    findViewById(R.id.btn_set_mode_keyboard).setVisibility(
                            View.GONE);
                    break;
                // The archive confirmation dialog decides whether anything is sent; the icons are
                // hidden either way.
                case R.id.task_iv_complete:
                    if (mPlayer != null) {
                        mPlayer.removeAllTask();
                    }
                    onTaskComplete(v);
                    findViewById(R.id.rl_task_operator_icon).setVisibility(
                            View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records which of the footer and fixed bar was visible and hides both. isGone blocks a second
     * call before resetBottomVisible, because a second call would record the hidden state and lose
     * the original one.
     */
    private void setBottomGone() {
        if (!isGone) {
            if (footerView.getVisibility() == View.VISIBLE) {
                isFooterShow = true;
            } else {
                isFooterShow = false;
            }
            if (rl_task_status_bottom.getVisibility() == View.VISIBLE) {
                isBottomShow = true;
            } else {
                isBottomShow = false;
            }
            footerView.setVisibility(View.GONE);
            rl_task_status_bottom.setVisibility(View.GONE);
            isGone = true;
        }

    }

    /**
     * Restores the footer or fixed bar recorded by setBottomGone, but only while both are hidden
     * and a snapshot is pending; otherwise it leaves the current layout alone.
     */
    private void resetBottomVisible() {
        if (footerView.getVisibility() != View.VISIBLE
                && rl_task_status_bottom.getVisibility() != View.VISIBLE
                && isGone) {
            if (isFooterShow) {
                footerView.setVisibility(View.VISIBLE);
            }
            if (isBottomShow) {
                rl_task_status_bottom.setVisibility(View.VISIBLE);
            }
            isGone = false;
        }
    }

    /**
     * Builds the timeline list with a hidden footer copy of the task controls, a pull-down history
     * loader, a touch listener that closes the compose bar, and a scroll listener that moves the
     * controls into the footer.
     */
    private void initListView() {
        // 初始化动态列表
        mListView = (XListView) findViewById(R.id.lv_task_statuslist);
        mStatusAdapter = new TaskStatusAdapter(mTaskCircle, this, mChangedMessages, mPicMessages,
                mPlayer);
        footerView = LayoutInflater.from(this).inflate(R.layout.taskflow_statuslist_footer_layout,
                null, false);
        initListViewFooter(footerView);
        // 开始是不显示的
        footerView.setVisibility(View.GONE);
        mListView.addFooterView(footerView);
        mListView.setAdapter(mStatusAdapter);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // 下拉加载历史动态
        mListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                loadMoreStatus();
            }

            @Override
            public void onLoadMore() {

            }
        });

        mListView.setSelection(mListView.getCount());
        // Before the first layout pass getHeight returns 0, so the pre-draw listener below
        // measures the height again.
        listviewHeight = mListView.getHeight();
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press on the list while the compose bar is open closes the keyboard and the
                // bar and restores the bottom controls; the bar stays open while press-to-speak is
                // held.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && findViewById(R.id.message_bottom).getVisibility() == View.VISIBLE) {
                    hideSoftInput(messageEditText);
                    resetBottomVisible();
                    if (findViewById(R.id.btn_press_to_speak).isPressed()) {
                        return true;
                    }
                    findViewById(R.id.message_bottom).setVisibility(View.GONE);
                    if (recordingContainer.getVisibility() == View.VISIBLE) {
                        recordingContainer.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });

        // 监听滚动高度，
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // 有可能存在，第一条数据完全显示时，屏幕不能滚动，可视区域小于200，仍然显示+号
                if (listviewHeight - view.getHeight() < 200) {
                    if (mListView.getFirstVisiblePosition() != 0) {
                        footerView.setVisibility(View.VISIBLE);
                        rl_task_status_bottom.setVisibility(View.GONE);
                        // After the switch, an archived task gets its archived footer state; the
                        // task row is loaded first if it is still missing.
                        if (mTaskCircle != null) {
                            if (mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
                                setTaskComplete();
                            }
                        } else {
                            mTaskCircle = DaoFactory.getTaskDaoInstance(mContext).queryTaskInfo(taskId);
                            if (mTaskCircle != null) {
                                if (mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
                                    setTaskComplete();
                                }
                            } else {
                                MyLogger.getLogger("TaskContentAcitity").d("当前任务信息类为空");
                            }
                        }
                    }
                }
            }
        });

        ViewTreeObserver vto = mListView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Records the height once, on the first pre-draw, when the list has its real size.
                if (isLayoutMeasured) {
                    listviewHeight = mListView.getHeight();
                    isLayoutMeasured = false;
                }
                return true;
            }
        });
    }

    /**
     * The title bar and fixed bar are built first because either may reload mTaskCircle, and
     * initAnimatorRes runs last so it sees that row when it decides which icons to offer.
     */
    private void initView() {
        logger.d("TaskContentActivity: taskId:" + taskId);
        initTitleBar();
        initStatusBottomBar();
        initListView();
        initBottomBar();
        initAnimatorRes();
        rlTaskOperatorIcon = (RelativeLayout) findViewById(R.id.rl_task_operator_icon);
        // While the icons overlay is up, a touch on it first closes the compose bar and otherwise
        // plays the closing animation; the touch is consumed in both cases.
        rlTaskOperatorIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logger.d("jinzhan back onTouch");
                if (findViewById(R.id.message_bottom).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.message_bottom).setVisibility(View.GONE);
                    return true;
                }
                if (findViewById(R.id.rl_task_operator_icon).getVisibility() == View.VISIBLE) {
                    closeAnim();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * The R.id.rl_back view shows the task name and acts as the back button; an empty name shows
     * the default-name hint instead.
     */
    private void initTitleBar() {
        taskNameTv = (TextView) findViewById(R.id.rl_back);
        taskNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The task is loaded again here in case onCreate found no row.
        if (mTaskCircle == null) {
            MyLogger.getLogger(getLocalClassName())
                    .e("initTitleBar()中当前taskid=" + taskId);
            queryData(taskId);
        }

        if (mTaskCircle == null) {
            taskNameTv.setText("");
        } else {
            if (TextUtils.isEmpty(mTaskCircle.getTaskName())) {
                taskNameTv.setText("");
                taskNameTv.setHint(R.string.task_default_name);
            } else {
                taskNameTv.setText(EmojiManager.addSmileySpans(mTaskCircle.getTaskName()));
            }
        }
        mDetailLayout = (RelativeLayout) findViewById(R.id.rl_detail_layout);

        mDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail page receives the same "taskid" extra this activity was started with.
                Intent intent = new Intent(TaskContentActivity.this, TaskDetailActivity.class);
                intent.putExtra("taskid", taskId);
                startActivity(intent);
            }
        });
    }

    /**
     * Replaces mTaskCircle only when the DAO returns a row, so a failed lookup keeps the current
     * value.
     */
    private void queryData(long taskid) {
        Task taskCircle = DaoFactory.getTaskDaoInstance(this).queryTaskInfo(taskid);
        if (taskCircle != null) {
            mTaskCircle = taskCircle;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_content);
        mContext = TaskContentActivity.this;
        // A photo path saved before recreation is restored before init.
        if (savedInstanceState != null) {
            mImagePath = savedInstanceState.getString("mImagePath");
        }
        // A missing extra gives task id 0.
        taskId = getIntent().getLongExtra("taskid", 0);
        MyLogger.getLogger("TaskContentAcitity").d("当前taskid=" + taskId);
        queryData(taskId);
        init();
        // Shows a toast for each TOAST_MSG posted by changeHandlerMessage; the handler runs on the
        // thread that created it here, the main thread.
        mToastHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case TOAST_MSG:
                        toastTip(msg.obj.toString());
                        break;
                    default:
                        break;
                }
            }

        };

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells MessageService which task page is in front; onStop resets it to 0.
        if (mTaskCircle != null) {
            MessageService.getService().setmCurrentTaskId(mTaskCircle.getTaskID());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Login_state");
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(login_stateBroadcastReceiver, intentFilter);

        IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("refresh_task");
        registerReceiver(notifyBroadCastReceiver, refreshIntentFilter);

    }

    /**
     * Undoes onStart: clears the current task id and unregisters both receivers, then has the DAO
     * prune the stored status rows of this task.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MessageService.getService().setmCurrentTaskId(0);

        if (login_stateBroadcastReceiver != null) {
            logger.d("TaskContentActivity注销login_stateBroadcastReceiver");
            unregisterReceiver(login_stateBroadcastReceiver);
        }
        if (notifyBroadCastReceiver != null) {
            logger.d("TaskContentActivity注销notifyBroadCastReceiver");
            unregisterReceiver(notifyBroadCastReceiver);
        }
        DaoFactory.getTaskDaoInstance(mContext).deleteTaskStatus(taskId);
        logger.d("TaskContentActivity删除数据库中数据，只保存30条");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera output path, because the camera app can cause this activity to
        // be recreated.
        outState.putString("mImagePath", mImagePath);
    }

    /**
     * Stops playback and discards any recording in progress, so no recording runs after the page
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logger.d("onPause,voice is recording ? " + voiceRecorder.isRecording());
        if (mPlayer != null) {
            logger.d("TaskContentActivity中onpause中音频播放取消");
            mPlayer.removeAllTask();
        }
        try {
            if (voiceRecorder.isRecording()) {
                logger.d("TaskContentActivity中onpause中停止录音");
                voiceRecorder.discardRecording();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            MyLogger.getLogger(getLocalClassName()).e("onResume()中voiceRecorder", e);
        }

        UEProbAgent.onPause(this);
        YouMeng.onPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes an open archive dialog so no dialog window outlives the activity.
        hideDialog(mConfirmTaskCompleteDialog);
        logger.d("TaskContentActivity中onDestroy中注销ContactChangeListener监听");
    }

    /**
     * Merges local rows each time the page shows: all of them on the first entry (starting _id 0),
     * otherwise only those after the last shown row. The first resume also pulls newer rows from
     * the server; later resumes reload the task row. Notification 0 is cancelled, and push rows
     * are marked read on a background thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
        if (mChangedMessages != null) {
            if (mChangedMessages.size() == 0) {
                logger.d("TaskContentActivity中onResume中首次进入任务动态详情页面");
                addDataBaseStatus(taskId, STATUS_FIRST);
            } else {
                logger.d("TaskContentActivity中onResume中屏幕黑后再次进入任务动态详情页面");
                addDataBaseStatus(
                        taskId,
                        mChangedMessages.get(mChangedMessages.size() - 1).getmStatus()
                                .get_id());
            }
        } else {
            logger.d("TaskContentActivity中onResume中mChangedMessages为空");
        }
        if (isFirstRefresh) {
            logger.d("TaskContentActivity中onResume中首次进入任务动态详情页面，刷新动态");
            refreshTaskStatus();
            isFirstRefresh = false;
        } else {
            // 其他情况下的动态更改
            updateTaskInfo(OTHER_TYPE);
        }
        setStatusBottomVisibility();
        ((NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE)).cancel(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mTaskCircle != null) {
                    logger.d("TaskContentActivity中onResume中更新PushMessage表read字段");
                    DaoFactory.getTaskDaoInstance(mContext).updatePushMessageReadState(
                            mTaskCircle.getTaskID());
                }
            }
        }).start();
    }

    /**
     * Wires the compose bar: a text watcher that swaps the voice and send buttons, a focus handler
     * that hides the other panels, two emoji tabs, the voice recorder and the press-to-speak
     * button.
     */
    private void initBottomBar() {
        logger.d("initBottomBar");
        findViewById(R.id.message_bottom).setVisibility(View.GONE);

        messageEditText = (MyEditText) this.findViewById(R.id.et_sendmessage);

        messageEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Text that is only whitespace counts as empty, so the voice button stays in place
                // of send.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    findViewById(R.id.btn_set_mode_voice).setVisibility(
                            View.VISIBLE);
                    findViewById(R.id.btn_send).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.btn_set_mode_voice).setVisibility(
                            View.GONE);
                    findViewById(R.id.btn_send)
                            .setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                }
            }
        });
        messageEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus hides the footer and fixed bar and closes the emoji and
                        // more-buttons panels.
                        if (hasFocus) {
                            setBottomGone();
                            if (findViewById(R.id.ll_face_container)
                                    .getVisibility() == View.VISIBLE) {
                                findViewById(R.id.iv_emoticons_checked)
                                        .setVisibility(View.INVISIBLE);
                                findViewById(R.id.iv_emoticons_normal)
                                        .setVisibility(View.VISIBLE);
                                findViewById(R.id.ll_face_container)
                                        .setVisibility(View.GONE);
                            }
                            if (findViewById(R.id.ll_btn_container)
                                    .getVisibility() == View.VISIBLE) {
                                findViewById(R.id.ll_btn_container)
                                        .setVisibility(View.GONE);
                            }
                            int paddingBottom = findViewById(R.id.edittext_layout).getPaddingBottom();//获取下边padding
                            int paddingTop = findViewById(R.id.edittext_layout).getPaddingTop();//获取上边padding
                            int paddingRight = findViewById(R.id.edittext_layout).getPaddingRight();
                            int paddingLeft = findViewById(R.id.edittext_layout).getPaddingLeft();
                            //focus 时候的特殊处理
                            findViewById(R.id.edittext_layout).setBackgroundResource(R.drawable.public_input_pre);//把原来的背景给换了，同时上下左右的padding也瞬间变为0了。。。
                            findViewById(R.id.edittext_layout).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);//重新设置一下四个方向的padding
                        }
                    }
                });

        // The two tabs load emoji grid 0 or 1 into the same container and highlight the chosen
        // tab.
        findViewById(R.id.message_emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#f2f2f2"));
                findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#ffffff"));
                EmojiManager.initEmojiGrid(getApplicationContext(), findViewById(R.id.ll_face_container), messageEditText, 0);
            }
        });
        findViewById(R.id.message_emoji_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#f2f2f2"));
                findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#ffffff"));
                EmojiManager.initEmojiGrid(getApplicationContext(), findViewById(R.id.ll_face_container), messageEditText, 1);
            }
        });
        // 按住说话录音按钮控件
        voiceRecorder = new VoiceRecorder(this, micImageHandler);
        // Recording limit in seconds; the press-to-speak move logic compares the elapsed time with
        // it.
        voiceRecorder.setVoiceTime(60);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

        recordingContainer = findViewById(R.id.task_talk_voice_layout);// 录音提示布局
        recordingHint = (TextView) findViewById(R.id.task_send_cancel_text);// 录音提示文字
        findViewById(R.id.btn_press_to_speak).setOnTouchListener(
                new PressToSpeakListen());
        // The compose bar consumes every touch, so touches on it do not reach the views below.
        findViewById(R.id.message_bottom).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
    }

    /**
     * Data first, then views, because the views depend on the lists and engines that initData
     * creates.
     */
    private void init() {
        initData();
        initView();
    }

    /**
     * Fills the footer copy of the task controls. The footer picker is created on first click;
     * deadline edits are allowed only while the task is TASK_TOBECONTINUED, and the picker is not
     * shown while the compose bar is open. An underline marks the deadline as editable.
     */
    private void initListViewFooter(View footerView) {
        rl_add_task_status_layout = (RelativeLayout) footerView
                .findViewById(R.id.rl_add_task_status_layout);
        rl_no_deadline_layout = (RelativeLayout) footerView
                .findViewById(R.id.rl_no_deadline_layout);
        rl_deadline_layout = (RelativeLayout) footerView
                .findViewById(R.id.rl_deadline_layout);
        tv_deadline = (TextView) footerView.findViewById(R.id.tv_deadline);
        view_deadline_underline = footerView
                .findViewById(R.id.view_deadline_underline);
        view_no_deadline_underline = footerView
                .findViewById(R.id.view_no_deadline_underline);

        rl_deadline_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.removeAllTask();
                }

                if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                    if (mFooterDatePickerDialog == null) {
                        mFooterDatePickerDialog = new MyDatePickerDialog(
                                TaskContentActivity.this, null, mYear, mMonth, mDay);
                        initDatePickerDialog(mFooterDatePickerDialog, rl_deadline_layout,
                                rl_no_deadline_layout, tv_deadline);
                    }

                    if (findViewById(R.id.message_bottom).getVisibility() != View.VISIBLE) {
                        mFooterDatePickerDialog.show();
                        view_deadline_underline.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_deadline_underline.setVisibility(View.GONE);
                }
            }
        });

        rl_no_deadline_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.removeAllTask();
                }
                if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                    if (mFooterDatePickerDialog == null) {
                        mFooterDatePickerDialog = new MyDatePickerDialog(
                                TaskContentActivity.this, null, mYear, mMonth, mDay);
                        initDatePickerDialog(mFooterDatePickerDialog, rl_deadline_layout,
                                rl_no_deadline_layout, tv_deadline);
                    }
                    if (findViewById(R.id.message_bottom).getVisibility() != View.VISIBLE) {
                        mFooterDatePickerDialog.show();
                        view_no_deadline_underline.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_no_deadline_underline.setVisibility(View.GONE);
                }
            }
        });

        // Archived tasks lose the add icon.
        if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
            rl_add_task_status_layout.setVisibility(View.GONE);
        } else {
            rl_add_task_status_layout.setVisibility(View.VISIBLE);
        }

        rl_add_task_status_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onAddIconClick();
            }
        });

        // The freshly built deadline string decides which of the deadline and no-deadline rows is
        // shown.
        getTaskNewDeadline();

        if ("".equals(mTask_DeadlineString)) {
            rl_no_deadline_layout.setVisibility(View.VISIBLE);
            rl_deadline_layout.setVisibility(View.GONE);

            if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                view_no_deadline_underline.setVisibility(View.VISIBLE);
            } else {
                view_no_deadline_underline.setVisibility(View.GONE);
            }
        } else {
            rl_no_deadline_layout.setVisibility(View.GONE);
            rl_deadline_layout.setVisibility(View.VISIBLE);
            tv_deadline.setText(mTask_DeadlineString);

            if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                view_deadline_underline.setVisibility(View.VISIBLE);
            } else {
                view_deadline_underline.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same wiring as initListViewFooter for the fixed bottom bar, except that its picker is
     * created here at once.
     */
    private void initStatusBottomBar() {
        rl_task_status_bottom = (RelativeLayout) findViewById(R.id.rl_task_status_bottom);
        rl_task_status_bottom.setVisibility(View.GONE);
        rl_add_task_status_layout_bottom = (RelativeLayout) findViewById(R.id.rl_add_task_status_layout_bottom);
        rl_no_deadline_layout_bottom = (RelativeLayout) findViewById(R.id.rl_no_deadline_layout_bottom);
        rl_deadline_layout_bottom = (RelativeLayout) findViewById(R.id.rl_deadline_layout_bottom);
        tv_deadline_bottom = (TextView) findViewById(R.id.tv_deadline_bottom);
        view_deadline_underline_bottom = findViewById(R.id.view_deadline_underline_bottom);
        view_no_deadline_underline_bottom = findViewById(R.id.view_no_deadline_underline_bottom);

        if (mTaskCircle == null) {
            MyLogger.getLogger(getLocalClassName())
                    .e("initStatusBottomBar()中当前taskid=" + taskId);
            queryData(taskId);
        }

        if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
            rl_add_task_status_layout_bottom.setVisibility(View.GONE);
        } else {
            rl_add_task_status_layout_bottom.setVisibility(View.VISIBLE);
        }

        rl_add_task_status_layout_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddIconClick();
            }
        });

        mBottomDatePickerDialog = new MyDatePickerDialog(this, null, mYear, mMonth, mDay);
        initDatePickerDialog(mBottomDatePickerDialog, rl_deadline_layout_bottom,
                rl_no_deadline_layout_bottom, tv_deadline_bottom);

        rl_deadline_layout_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.removeAllTask();
                }
                if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                    if (mBottomDatePickerDialog == null) {
                        mBottomDatePickerDialog = new MyDatePickerDialog(TaskContentActivity.this,
                                null, mYear, mMonth, mDay);
                        initDatePickerDialog(mBottomDatePickerDialog,
                                rl_deadline_layout_bottom, rl_no_deadline_layout_bottom,
                                tv_deadline_bottom);
                    }
                    if (findViewById(R.id.message_bottom).getVisibility() != View.VISIBLE) {
                        mBottomDatePickerDialog.show();
                        view_deadline_underline_bottom.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_deadline_underline_bottom.setVisibility(View.GONE);
                }
            }
        });

        rl_no_deadline_layout_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.removeAllTask();
                }
                if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                    if (mBottomDatePickerDialog == null) {
                        mBottomDatePickerDialog = new MyDatePickerDialog(TaskContentActivity.this,
                                null, mYear, mMonth, mDay);
                        initDatePickerDialog(mBottomDatePickerDialog,
                                rl_deadline_layout_bottom, rl_no_deadline_layout_bottom,
                                tv_deadline_bottom);
                    }
                    if (findViewById(R.id.message_bottom).getVisibility() != View.VISIBLE) {
                        mBottomDatePickerDialog.show();
                        view_no_deadline_underline_bottom.setVisibility(View.VISIBLE);
                    }
                } else {
                    view_no_deadline_underline_bottom.setVisibility(View.GONE);
                }
            }
        });

        getTaskNewDeadline();
        if ("".equals(mTask_DeadlineString)) {
            rl_deadline_layout_bottom.setVisibility(View.GONE);
            if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                view_no_deadline_underline_bottom.setVisibility(View.VISIBLE);
            } else {
                view_no_deadline_underline_bottom.setVisibility(View.GONE);
            }
            rl_no_deadline_layout_bottom.setVisibility(View.VISIBLE);
        } else {
            rl_no_deadline_layout_bottom.setVisibility(View.GONE);
            if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_TOBECONTINUED) {
                view_deadline_underline_bottom.setVisibility(View.VISIBLE);
            } else {
                view_deadline_underline_bottom.setVisibility(View.GONE);
            }
            rl_deadline_layout_bottom.setVisibility(View.VISIBLE);
            tv_deadline_bottom.setText(mTask_DeadlineString);
        }
    }

    /**
     * Completion handler for both pickers. DatePicker months are zero-based, so 1 is added for
     * display and removed again for Calendar. The deadline is the chosen day at 23:59:59 in the
     * default time zone and must lie in the future. For example, picking today at 15:00 passes,
     * while picking yesterday shows a toast and sends nothing.
     */
    private void initDatePickerDialog(final DatePickerDialog mDatePickerDialog,
                                      final RelativeLayout mDeadlineLayout, final RelativeLayout mNoDeadlineLayout,
                                      final TextView mDeadline) {
        mDatePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "完成",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatePicker datePicker = mDatePickerDialog.getDatePicker();
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth() + 1;
                        int day = datePicker.getDayOfMonth();
                        String newdeadline = year + "/" + month + "/" + day;
                        Calendar c = Calendar.getInstance();
                        c.set(year, month - 1, day, 23, 59, 59);
                        long time = c.getTimeInMillis();
                        if (time > System.currentTimeMillis()) {
                            sendEditInfo(newdeadline, time, year, month, day, mDeadlineLayout,
                                    mNoDeadlineLayout, mDeadline);
                        } else {
                            changeHandlerMessage("任务截止时间早于当前时间");
                        }
                        MyLogger.getLogger().d("createTaskActivity1中设定截止时间为" + newdeadline);
                        return;
                    }
                });

        // Cancel only closes the picker; the old deadline stays.
        mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * 改变截止日期
     *
     * @param newDeadline
     * @param time
     */
    public void sendEditInfo(final String newDeadline, final long time, final int year,
                             final int month, final int day, final RelativeLayout mDeadlineLayout,
                             final RelativeLayout mNoDeadlineLayout, final TextView mDeadline) {
        // Archived tasks reject the edit with a toast. Otherwise the request is sent only when the
        // new "year/month/day" string differs from the current one, so picking the same day sends
        // nothing.
        if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
            changeHandlerMessage(getResources().getString(R.string.task_can_not_edit));
        } else {
            // 对比任务显示的时间和新生成的时间
            getTaskNewDeadline();
            if (!mTask_DeadlineString.equals(newDeadline)) {
                mTaskFlowRequestEngine.updateTaskInfo(ProfileDO.getInstance().uid,
                        mTaskCircle.getTaskID(), null, null, time,
                        null, mMailId, new TaskFlowRequestInterface.UpdateTaskCallback() {
                            @Override
                            public void updateTaskCallback(int responseCode, String result) {
                                // A result of 0 shows the new date in the bar that opened the
                                // picker and stores the time in the task table; any other result
                                // shows the server's error text, and an empty body shows the
                                // network timeout message.
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        JSONObject jobj = new JSONObject(result);
                                        TaskResult taskResult = new TaskResult(jobj);
                                        if (taskResult.getResult() == 0) {
                                            mNoDeadlineLayout.setVisibility(View.GONE);
                                            mDeadlineLayout.setVisibility(View.VISIBLE);
                                            mDeadline.setText(year + "/" + month + "/" + day);
                                            changeHandlerMessage("成功修改了任务截止时间！");
                                            DaoFactory.getTaskDaoInstance(mContext)
                                                    .updateTaskTable(mTaskCircle, time);
                                        } else {
                                            changeHandlerMessage(taskResult.getErrorMsg());
                                        }
                                    } catch (JSONException e) {
                                        MyLogger.getLogger(getLocalClassName()).e(
                                                "发送修改截止时间请求sendEditInfo()", e);
                                    }
                                } else {
                                    changeHandlerMessage(getResources().getString(R.string.network_connect_toolong));
                                }
                            }

                        });
            }
        }
    }

    /**
     * Shows a short toast; it is called on the main thread through mToastHandler.
     */
    private void toastTip(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the text to mToastHandler, so callers on any thread get the toast on the main thread.
     */
    private void changeHandlerMessage(String message) {
        Message msg = mToastHandler.obtainMessage();
        msg.what = TOAST_MSG;
        msg.obj = message;
        mToastHandler.sendMessage(msg);
    }

    /**
     * Switches whichever controls are showing, the footer or the fixed bar, to the archived state:
     * no add icon, no deadline, and the no-deadline row showing the archived text without an edit
     * underline.
     */
    public void setTaskComplete() {
        logger.d("TaskContentActivity中调用setTaskComplete");
        if (footerView.getVisibility() == View.VISIBLE) {
            rl_add_task_status_layout.setVisibility(View.GONE);
            rl_deadline_layout.setVisibility(View.GONE);
            rl_no_deadline_layout.setVisibility(View.VISIBLE);
            view_no_deadline_underline.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_no_deadline)).setText("已标记任务归档");
        } else {
            rl_add_task_status_layout_bottom.setVisibility(View.GONE);
            rl_deadline_layout_bottom.setVisibility(View.GONE);
            rl_no_deadline_layout_bottom.setVisibility(View.VISIBLE);
            view_no_deadline_underline_bottom.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_no_deadline_bottom)).setText("已标记任务归档");
        }
    }

    private void hideSoftInput(EditText mEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user forced it open; clearing focus stops
        // the compose box from reopening it.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        mEditText.clearFocus();
    }

    private void showSoftInput(EditText mEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling it while the keyboard is already up
        // would hide it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        mEditText.requestFocus();
    }

    private boolean isSoftKeyBoardShow(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // isActive reports whether the box is the active input target, not whether the keyboard is
        // visible.
        return imm.isActive(et);
    }

    /**
     * Loads older rows before the oldest known message. The anchor is the database's first message
     * id, unless the list's oldest server id is non-zero and smaller. For example, database 120
     * and list 95 give 95; database 80 and list 95 give 80; a list whose oldest row has id 0 uses
     * the database value.
     */
    private void loadMoreStatus() {
        if (isLoading || isRefreshing) {
            mListView.stopRefresh();
            return;
        } else {
            isLoading = true;
        }
        long resultData = DaoFactory.getTaskDaoInstance(mContext).queryTaskFirstMessageID(taskId);
        long resultNet = 0;
        if (mChangedMessages != null) {
            if (mChangedMessages.size() == 0) {
                resultNet = 0;
            } else {
                resultNet = mChangedMessages.get(0).getmStatus().getMessageId();
            }
        }
        long result;
        if (resultNet == 0) {
            result = resultData;
        } else if (resultData > resultNet) {
            result = resultNet;
        } else {
            result = resultData;
        }
        task_last_message_id = result;
        mEngine.getTimeline(taskId, 0, mTaskStatusPriorCount, task_last_message_id, 0,
                ProfileDO.getInstance().uid, new TaskFlowRequestInterface.GetTimelineCallback() {
                    @Override
                    public void getTimelineCallback(Task taskCircle,
                                                    List<TaskMessage> statusList, TaskResult taskResult, String result) {
                        // Whatever the result, the pull spinner stops and the loading flag is
                        // cleared.
                        mListView.stopRefresh();
                        if (isLoading) {
                            isLoading = false;
                        }
                        if (!TextUtils.isEmpty(result)) {
                            if (taskResult.getResult() == 0) {
                                // An empty page means no older history exists, so pull-down is
                                // switched off.
                                if (statusList == null || statusList.size() == 0) {
                                    changeHandlerMessage("任务没有更多的历史动态了！");
                                    mListView.setPullRefreshEnable(false);
                                } else {
                                    // 更新task,刷新列表
                                    mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                                    addStatusBefore(statusList);
                                    mStatusAdapter.notifyDataSetChanged();
                                    // Selecting the index equal to the number of prepended rows
                                    // keeps the previously top row in view.
                                    mListView.setSelection(statusList.size());
                                    setStatusBottomVisibility();
                                    int count = 0;
                                    if (mChangedMessages != null
                                            || mChangedMessages.size() > 0) {
                                        count = mChangedMessages.size();
                                    }
                                    if (count == 0 && statusList.size() > 0) {
                                        DaoFactory.getTaskDaoInstance(mContext).insertTaskMessage(statusList,
                                                taskId);
                                    }
                                }
                            } else {
                                changeHandlerMessage(taskResult.getErrorMsg());
                                // When the server error text contains the "does not exist"
                                // wording, the local task row is deleted.
                                if (taskResult.getErrorMsg().contains("不存在")) {
                                    DaoFactory.getTaskDaoInstance(mContext).deleteTask(taskId);
                                }
                            }
                        } else {
                            changeHandlerMessage(getResources().getString(R.string.network_connect_toolong));
                        }

                    }
                });
    }

    /**
     * Prepends a page of older rows. On the first load only, any row whose packet id matches one
     * of the first 10 shown rows is dropped, since it is already on screen. The page is chained
     * the same way as in addStatusAfter, then the existing rows are added after it; pictures are
     * prepended to mPicMessages the same way.
     */
    public void addStatusBefore(List<TaskMessage> messages) {
        if (mChangedMessages == null || messages == null || messages.size() < 1) {
            return;
        }
        // 判断第一条消息是不是本地发送结束之后加载的
        if (messages.size() > 0 && isFirstLoadMessage) {
            for (int i = 0; i < messages.size(); i++) {
                String packetID = messages.get(i).getPacketId();
                if (!TextUtils.isEmpty(packetID)) {
                    int size = mChangedMessages.size();
                    if (size > 10) {
                        size = 10;
                    }
                    for (int j = 0; j < size; j++) {
                        String packetIDString = mChangedMessages.get(j).getmStatus().getPacketId();
                        if (!TextUtils.isEmpty(packetIDString) && packetID.equals(packetIDString)) {
                            // Stepping i back after the removal keeps the next row from being
                            // skipped when the list shifts left.
                            messages.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }
            isFirstLoadMessage = false;
        }
        ArrayList<TaskMessage> mTempPic = new ArrayList<TaskMessage>();
        ArrayList<TaskChangedMessage> mArrayList = new ArrayList<TaskChangedMessage>();
        TaskChangedMessage mChanged;
        // The chain is built the same way as in addStatusAfter, with the first row of the page
        // starting its own chain with index 0.
        for (int i = 0; i < messages.size(); i++) {
            if (i == 0) {
                mChanged = new TaskChangedMessage(messages.get(i), 0, true,
                                                    mContext);
                mArrayList.add(mChanged);
            } else {
                if (mArrayList.get(mArrayList.size() - 1).getmStatus().getContentType() == STATUS_COMPLETE) {
                    TaskMessage mLastStatus = mArrayList.get(mArrayList.size() - 1).getmStatus();
                    mArrayList.remove(mArrayList.size() - 1);
                    if (mArrayList.size() < 1) {
                        mChanged = new TaskChangedMessage(messages.get(i), 0, true,
                                                            mContext);
                    } else {
                        mChanged = TaskMessageChangeUtil.changeTaskStatus(
                                mArrayList.get(mArrayList.size() - 1), messages.get(i), mContext);
                    }
                    mArrayList.add(mChanged);
                    TaskChangedMessage mTemp = TaskMessageChangeUtil
                            .changeTaskStatus(mArrayList.get(mArrayList.size() - 1),
                                                mLastStatus, mContext);
                    mArrayList.add(mTemp);
                } else {
                    mChanged = TaskMessageChangeUtil.changeTaskStatus(
                            mArrayList.get(mArrayList.size() - 1), messages.get(i),
                                                                        mContext);
                    mArrayList.add(mChanged);
                }
            }

            if (messages.get(i).getContentType() == STATUS_PIC) {
                mTempPic.add(messages.get(i));
            }

        }

        // New rows go in front: the existing entries are appended to the new chain, and the shared
        // list is refilled in that order because the adapter holds this exact list object.
        if (mChangedMessages != null && mChangedMessages.size() > 0) {
            mArrayList.addAll(mChangedMessages);
            mChangedMessages.clear();
            mChangedMessages.addAll(mArrayList);
        } else {
            mChangedMessages.addAll(mArrayList);
        }
        if (mPicMessages != null && mPicMessages.size() > 0) {
            mTempPic.addAll(mPicMessages);
            mPicMessages.clear();
            mPicMessages.addAll(mTempPic);
        } else {
            mPicMessages.addAll(mTempPic);
        }
    }

    /**
     * Appends rows to the shared timeline. Each entry is built from the previous one by
     * changeTaskStatus; the very first entry uses the plain constructor. An archive entry is kept
     * last: for a batch A, C (archive), B, the list goes A, then A C, then, since C is last, C is
     * removed, B is built from A and C is rebuilt from B, giving A B C.
     */
    public void addStatusAfter(List<TaskMessage> messages) {
        if (mChangedMessages == null || messages == null || messages.size() < 1) {
            return;
        }
        TaskChangedMessage mChanged;
        for (int i = 0; i < messages.size(); i++) {
            if (mChangedMessages.size() < 1) {
                mChanged = new TaskChangedMessage(messages.get(i), 0, true,
                                                    mContext);
                mChangedMessages.add(mChanged);
            } else {
                if (mChangedMessages.get(mChangedMessages.size() - 1).getmStatus().getContentType() == STATUS_COMPLETE) {
                    TaskMessage mLastStatus = mChangedMessages.get(
                                mChangedMessages.size() - 1).getmStatus();
                    mChangedMessages.remove(mChangedMessages.size() - 1);
                    if (mChangedMessages.size() < 1) {
                        mChanged = new TaskChangedMessage(messages.get(i), 0, true,
                                                            mContext);
                    } else {
                        mChanged = TaskMessageChangeUtil.changeTaskStatus(mChangedMessages.get(
                                        mChangedMessages.size() - 1), messages.get(i), mContext);
                    }
                    mChangedMessages.add(mChanged);
                    TaskChangedMessage mTemp = TaskMessageChangeUtil.changeTaskStatus(mChangedMessages
                            .get(mChangedMessages.size() - 1), mLastStatus, mContext);
                    mChangedMessages.add(mTemp);
                } else {
                    mChanged = TaskMessageChangeUtil.changeTaskStatus(
                            mChangedMessages.get(mChangedMessages.size() - 1),
                                            messages.get(i), mContext);
                    mChangedMessages.add(mChanged);
                }
            }

            // Picture rows are also appended to mPicMessages, keeping timeline order.
            if (messages.get(i).getContentType() == STATUS_PIC) {
                mPicMessages.add(messages.get(i));
            }
        }

    }

    /**
     * Exactly one of the two controls is shown: the footer if it is not GONE (visible or
     * invisible), otherwise the fixed bar.
     */
    private void setStatusBottomVisibility() {
        if (footerView.getVisibility() != View.GONE) {
            rl_task_status_bottom.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        } else {
            rl_task_status_bottom.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads which control is showing and applies it again, so exactly one of the two ends up
     * visible.
     */
    public void resetListFooterAndBottom() {
        if (rl_task_status_bottom.getVisibility() == View.VISIBLE) {
            isBottomVisible = true;
        } else {
            isBottomVisible = false;
        }
        if (isBottomVisible) {
            rl_task_status_bottom.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        } else {
            rl_task_status_bottom.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles only RESULT_OK. A camera result needs the saved file to exist; a gallery result
     * takes the first entry of "path_list". Unless the task is archived, each picture is stored as
     * a SENDING row under a packet id of five random characters, a dash and a random int, shown at
     * once, and uploaded; the packet id later matches the server's copy to this row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                if (mImagePath != null && new File(mImagePath).exists()) {
                    if (!judgeTaskComplete()) {
                        String packetId = StringUtils.randomString(5) + "-" + new Random().nextInt();
                        Uri uri = DaoFactory.getTaskDaoInstance(mContext)
                                .insertMessage2db(ProfileDO.getInstance().uid,
                                        mTaskCircle.getTaskID(), STATUS_PIC, mImagePath, packetId, SENDING);
                        int _id = (int) ContentUris.parseId(uri);
                        notifyAdapterDataChanged(STATUS_PIC, mImagePath, _id, SENDING, packetId);
                        sendPicMessage(_id, mImagePath, packetId, STATUS_PIC);
                    }
                }
            } else if (requestCode == PICTURE_CHOOSE_ACTIVITY_REQUEST_CODE) {
                if (!judgeTaskComplete()) {
                    Bundle bundle = data.getExtras();
                    ArrayList<String> list = bundle.getStringArrayList("path_list");
                    String filePath = list.get(0);
                    String packetId = StringUtils.randomString(5) + "-" + new Random().nextInt();
                    Uri uri = DaoFactory.getTaskDaoInstance(mContext)
                            .insertMessage2db(ProfileDO.getInstance().uid,
                                    mTaskCircle.getTaskID(), STATUS_PIC, filePath, packetId, SENDING);
                    int _id = (int) ContentUris.parseId(uri);
                    notifyAdapterDataChanged(STATUS_PIC, filePath, _id, SENDING, packetId);
                    sendPicMessage(_id, filePath, packetId, STATUS_PIC);
                }

            }
        }
    }

    /**
     * 拉取最新动态
     */
    public void refreshTaskStatus() {
        if (isRefreshing || isLoading) {
            return;
        }
        isRefreshing = true;
        if (mChangedMessages != null) {
            if (mChangedMessages.size() == 0) {
                task_final_message_id = 0;
            } else {
                task_final_message_id = DaoFactory.getTaskDaoInstance(mContext)
                        .queryTaskFinalMessageID(taskId);
            }
        }
        int count = task_final_message_id == 0 ? mTaskStatusPriorCount
                : 0;
        mEngine.getTimeline(taskId, ADD_AFTER, count, task_final_message_id, 0,
                ProfileDO.getInstance().uid, new TaskFlowRequestInterface.GetTimelineCallback() {

                    @Override
                    public void getTimelineCallback(Task taskCircle,
                                                    List<TaskMessage> statusList, TaskResult taskResult, String result) {
                        isRefreshing = false;
                        mListView.stopLoadMore();
                        if (!TextUtils.isEmpty(result)) {
                            MyLogger.getLogger().e("result=" + result);
                            if (taskResult.getResult() == 0) {
                                if (statusList != null && statusList.size() != 0) {
                                    insertDBAndUpdateUI(statusList);
                                }
                            } else {
                                changeHandlerMessage(taskResult.getErrorMsg());
                                if (taskResult.getErrorMsg().contains("不存在")) {
                                    DaoFactory.getTaskDaoInstance(mContext).deleteTask(taskId);
                                }
                            }
                        } else {
                            changeHandlerMessage(getResources().getString(R.string.network_connect_toolong));
                        }
                    }
                });
    }


    /**
     * Stores server rows and shows only those not already on screen. Each returned row is compared
     * with the shown rows that still have server id 0 and the same packet id; a match gets its
     * server id, success state and read flag. The first returned row without a match and all rows
     * after it are appended. For example, shown X (id 0, packet p1) and returned X' (p1) then Y: X
     * is updated and Y is appended.
     */
    private void insertDBAndUpdateUI(List<TaskMessage> statusList) {
        ArrayList<TaskMessage> messages = DaoFactory.getTaskDaoInstance(mContext)
                .insertTaskMessage(statusList, taskId);
        if (messages != null && messages.size() > 0) {
            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            if (mChangedMessages.size() == 0) {
                // 界面更新
                addStatusAfter(messages);
                mStatusAdapter.notifyDataSetChanged();
            } else {
                // 通过数据库的消息处理pushmessage和changedmessage
                ArrayList<TaskMessage> temp = new ArrayList<TaskMessage>();
                int i;
                for (i = 0; i < messages.size(); i++) {
                    int j;
                    for (j = 0; j < mChangedMessages.size(); j++) {
                        // 本地未获得messageid的消息与服务器消息PacketID相同时，更新本地消息状态
                        if (mChangedMessages.get(j).getmStatus().getMessageId() == 0
                                && !TextUtils.isEmpty(messages.get(i).getPacketId())
                                && !TextUtils.isEmpty(mChangedMessages.get(j).getmStatus()
                                .getPacketId())
                                && messages.get(i).getPacketId()
                                .equals(mChangedMessages.get(j).getmStatus().getPacketId())) {
                            mChangedMessages.get(j).getmStatus().setMessageId(messages.get(i).getMessageId());
                            mChangedMessages.get(j).getmStatus().setStatus(SEND_SUCCESS);
                            mChangedMessages.get(j).getmStatus().setRead(messages.get(i).getRead());
                            break;
                        }
                    }
                    // j = mChangedMessages.size() 表明遍历完，没有找到
                    if (j != mChangedMessages.size()) {
                        continue;
                    } else {
                        // 找不到表明不是一样的了，那么后来的都需要展示
                        for (int k = i; k < messages.size(); k++) {
                            temp.add(messages.get(k));
                        }
                        break;
                    }
                }
                if (temp != null && temp.size() > 0) {
                    addStatusAfter(temp);
                    mStatusAdapter.notifyDataSetChanged();
                }
            }

            mListView.setSelection(mListView.getCount());
            setStatusBottomVisibility();
        }

        // The task list summary takes the content, type and sender name of the last returned row;
        // a last row of type STATUS_FIRST keeps the task's stored news type.
        if (statusList != null && statusList.size() > 0) {
            int new_type;
            if (statusList.get(statusList.size() - 1).getContentType() == STATUS_FIRST) {
                new_type = mTaskCircle.getNewsType();
            } else {
                new_type = statusList.get(statusList.size() - 1).getContentType();
            }
            // 会话列表更新
            DaoFactory.getTaskDaoInstance(mContext).updateTaskTable(
                    statusList.get(statusList.size() - 1).getContent(),
                    new_type,
                    statusList.get(statusList.size() - 1).getUser().getUserName(), taskId);
        }
    }

    /**
     * Redraws the title (a blank or whitespace-only name shows the hint), the deadline row, and
     * the archived controls when the task is complete.
     */
    private void updateTaskStatusUI(int type) {
        if (mTaskCircle != null) {

            if (TextUtils.isEmpty(mTaskCircle.getTaskName().trim())) {
                taskNameTv.setText("");
                taskNameTv.setHint(R.string.task_default_name);
            } else {
                taskNameTv.setText(EmojiManager.addSmileySpans(mTaskCircle.getTaskName()));
            }
            updateTaskDeadline();

            if (mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
                setTaskComplete();
            }
        }
    }

    /**
     * Formats the deadline in GMT+8 as year/month/day with no zero padding, adding 1 to Calendar's
     * zero-based month, so the third month and fifth day end in "/3/5". A null task or a deadline
     * of 0 gives "".
     */
    private void getTaskNewDeadline() {
        if (mTaskCircle == null || mTaskCircle.getDeadLine() == 0) {
            mTask_DeadlineString = "";
        } else {
            Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            mCalendar.setTimeInMillis(mTaskCircle.getDeadLine());

            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH) + 1;
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);

            mTask_DeadlineString = year + "/" + month + "/" + day;
        }
    }

    /**
     * Updates the deadline row of whichever control is showing, the footer or the fixed bar; the
     * hidden one keeps its old text.
     */
    private void updateTaskDeadline() {
        getTaskNewDeadline();

        if (footerView.getVisibility() == View.VISIBLE) {
            if (mTaskCircle != null && mTaskCircle.getDeadLine() != 0) {
                rl_deadline_layout.setVisibility(View.VISIBLE);
                rl_no_deadline_layout.setVisibility(View.GONE);
                tv_deadline.setText(mTask_DeadlineString);
            } else {
                rl_deadline_layout.setVisibility(View.GONE);
                rl_no_deadline_layout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mTaskCircle != null && mTaskCircle.getDeadLine() != 0) {
                rl_deadline_layout_bottom.setVisibility(View.VISIBLE);
                rl_no_deadline_layout_bottom.setVisibility(View.GONE);
                tv_deadline_bottom.setText(mTask_DeadlineString);
            } else {
                rl_deadline_layout_bottom.setVisibility(View.GONE);
                rl_no_deadline_layout_bottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rounds to the nearest pixel; at density 2.0, 38 dp gives 2.0 × 38 + 0.5 = 76.5, cast to 76.
     */
    public int dip2px(float dpValue) {
        return (int) (scale * dpValue + 0.5f);
    }

    /**
     * Slides icon i right to 38 dp + 60 dp × i while fading it from 0.3 to 1 over 200 ms; at
     * density 2.0 icon 0 ends at 76 px and icon 1 at 76 + 120 = 196 px.
     */
    private void startAnim() {
        findViewById(R.id.rl_task_operator_icon).setVisibility(View.VISIBLE);
        for (int i = 0; i < imageViewList.size(); i++) {
            findViewById(resList.get(i)).setVisibility(View.VISIBLE);
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(imageViewList.get(i),
                    "translationX", 0, dip2px(38.0f) + dip2px(60.0f) * i);
            translationAnimator.setInterpolator(new AccelerateInterpolator());
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageViewList.get(i), "alpha",
                    0.3f, 1f);
            set.playTogether(translationAnimator, alphaAnimator);
            set.setDuration(200);
            set.start();
        }
        addFlag = true;
    }

    /**
     * Reverses startAnim, fading to 0; once each slide ends, the container and all icons are set
     * to GONE so they no longer take touches. The compose bar is closed as well.
     */
    private void closeAnim() {
        findViewById(R.id.message_bottom).setVisibility(View.GONE);
        for (int i = 0; i < imageViewList.size(); i++) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(imageViewList.get(i),
                    "translationX", dip2px(38.0f) + dip2px(60.0f) * i, 0);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageViewList.get(i), "alpha",
                    1f, 0f);
            alphaAnimator.setInterpolator(new DecelerateInterpolator());
            set.playTogether(translationAnimator, alphaAnimator);
            set.setDuration(200);
            set.start();
            translationAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    findViewById(R.id.rl_task_operator_icon).setVisibility(View.GONE);
                    for (int i = 0; i < resList.size(); i++) {
                        findViewById(resList.get(i)).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
        addFlag = false;
    }

    // 从相册添加
    public void onChoosePicture(View v) {
        Intent intent = new Intent();
        intent.setClass(this, TaskChoosePhotoActivity.class);
        // The picker activity gets "from" = 1 and returns its choice to onActivityResult under the
        // gallery request code.
        intent.putExtra("from", 1);
        startActivityForResult(intent, PICTURE_CHOOSE_ACTIVITY_REQUEST_CODE);
    }

    // 拍摄
    public void onTakePicture(View v) {
        // Photos go to a folder under RCSApp.MTC_DATA_PATH named IMG_ with a second-resolution
        // timestamp; if the folder can neither be found nor created, no camera is started.
        File mediaStorageDir = new File(RCSApp.MTC_DATA_PATH,
                "MyCameraApp");
        // Create the storage directory if it does not exist
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // create a file to save the image
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
            Uri fileUri = Uri.fromFile(mediaFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Stored before launch because the camera returns no path, only the result code.
            mImagePath = mediaFile.getAbsolutePath();
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    // 任务归档
    public void onTaskComplete(View v) {
        // Only the creator (uid compared ignoring case) gets the confirm dialog; confirming sends
        // the archive request with a new packet id unless the database already marks the task
        // archived. Everyone else sees a notice dialog that clears the field on OK.
        if (ProfileDO.getInstance().uid
                .equalsIgnoreCase(mTaskCircle.getCreatorUid())) {
            mConfirmTaskCompleteDialog = DialogFactory
                    .getTaskCompleteConfirmDialog(
                            this,
                            getResources().getString(R.string.task_mark_as_organized),
                            String.format(getResources().getString(
                                    R.string.task_confirm_mark_as_organized)),
                            getResources().getString(R.string.cancel),
                            getResources().getString(R.string.ok), null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!judgeTaskComplete()) {
                                        String packetId = StringUtils.randomString(5) + "-" + new Random().nextInt();
                                        sendTaskCompleteInfo2Server(packetId,
                                                ProfileDO.getInstance().uid,
                                                mTaskCircle.getTaskID());
                                    }
                                }
                            });
            showConfirmTaskCompleteDialog();
        } else {
            mConfirmTaskCompleteDialog = DialogFactory.getBasicMessageDialog(this,
                    null, getResources().getString(R.string.task_only_creator_can_do_this_operator),
                    getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mConfirmTaskCompleteDialog.dismiss();
                            if (mConfirmTaskCompleteDialog != null) {
                                mConfirmTaskCompleteDialog = null;
                            }
                        }
                    });
            showConfirmTaskCompleteDialog();
        }
    }

    private void showConfirmTaskCompleteDialog() {
        // Shows the dialog only when one exists and is not already visible, so double taps do not
        // stack it.
        if (mConfirmTaskCompleteDialog != null && !mConfirmTaskCompleteDialog.isShowing()) {
            mConfirmTaskCompleteDialog.show();
        }
    }

    private void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Appends one message, scrolls to the end and reapplies the footer or bar choice; an archive
     * message also switches the controls to the archived state.
     */
    public void addTaskStatus(TaskMessage mStatus) {
        ArrayList<TaskMessage> messages = new ArrayList<TaskMessage>();
        if (mStatus != null) {
            messages.add(mStatus);

            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            addStatusAfter(messages);
            mStatusAdapter.notifyDataSetChanged();
            mListView.setSelection(mListView.getCount());
            setStatusBottomVisibility();

            if (mStatus.getContentType() == STATUS_COMPLETE) {
                setTaskComplete();
            }
        }
    }

    /**
     * Updates the recording overlay. VOICE_REFRESH maps level arg1 to micImages[arg1 - 1] with a
     * floor of index 1, so 4 gives index 3 and 0 or 1 give index 1. VOICE_TIP shows arg1 seconds
     * left. VOICE_LONG closes the overlay and sends arg1 seconds of audio when arg1 is positive.
     */
    private Handler micImageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VOICE_REFRESH:
                    logger.d("TaskContentActivity中" + "micHandler中VOICE_REFRESH");
                    try {
                        if (msg.arg1 <= 1) {
                            recordingContainer
                                    .setBackgroundDrawable(RCSApp.micImages[1]);
                        } else {
                            recordingContainer.setBackgroundDrawable(RCSApp.micImages[msg.arg1 - 1]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyLogger.getLogger(getLocalClassName())
                                .e("micImageHandler中VOICE_Refresh", e);
                    }

                    break;
                case VOICE_TIP:
                    logger.d("TaskContentActivity中" + "micHandler中VOICE_TIP");
                    recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    recordingHint.setText("您还可以说" + msg.arg1 + "秒");
                    break;
                case VOICE_LONG:
                    logger.d("TaskContentActivity中" + "micHandler中VOICE_LONG");
                    findViewById(R.id.btn_press_to_speak).setBackgroundResource(
                            R.drawable.msg_bth_toolbar_talk_nm);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    try {
                        int voiceDuration = msg.arg1;
                        if (voiceDuration > 0) {
                            sendAudio(voiceDuration);
                            changeHandlerMessage("录音时间：" + voiceDuration + ",s");
                        } else {
                            changeHandlerMessage("录音时间太短");
                        }
                    } catch (Exception e) {
                        MyLogger.getLogger(getLocalClassName()).e("micImageHandler中VOICE_LONG", e);
                        changeHandlerMessage("发送失败，请检测服务器是否连接");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Press-to-speak gesture: down schedules recording 200 ms later, move toggles the cancel hint,
     * up sends or discards, and cancel discards.
     */
    class PressToSpeakListen implements View.OnTouchListener {
        Runnable runnable;
        long time;

        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    logger.d("recording action down");
                    try {
                        ((TextView) findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                        // Recording starts from a delayed runnable so a tap shorter than 200 ms
                        // can remove it before anything is recorded; a failed start discards at
                        // once.
                        runnable = new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    voiceRecorder.startRecording(
                                            null,
                                            getApplicationContext());
                                } catch (Exception e) {
                                    voiceRecorder.discardRecording();
                                }
                            }
                        };
                        time = System.currentTimeMillis();
                        v.setPressed(true);
                        wakeLock.acquire();
                        // Voice playback still running elsewhere is stopped before recording.
                        if (VoiceRecorder.isPlaying) {
                            VoiceRecorder.currentPlayListener.stopPlayVoice();
                        }

                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_1));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        mHandler.postDelayed(runnable, 200);
                    } catch (Exception e) {
                        MyLogger.getLogger(getLocalClassName()).e("PressToSpeakListen", e);
                        v.setPressed(false);
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        if (voiceRecorder != null) {
                            voiceRecorder.discardRecording();
                        }
                        recordingContainer.setVisibility(View.INVISIBLE);
                        changeHandlerMessage("录音失败！");
                        return false;
                    }

                    return true;
                case MotionEvent.ACTION_MOVE: {
                    v.setPressed(true);
                    // The hint follows the finger only while more than 10 s of the limit remain;
                    // with a 60 s limit, 45 s elapsed leaves 15 and updates the hint, while 52 s
                    // leaves 8 and keeps the countdown text from VOICE_TIP.
                    if ((voiceRecorder.getVoiceTime() - voiceRecorder.voice_duration) > 10) {
                        // A finger more than 50 px above the button's top edge means "release to
                        // cancel".
                        if (event.getY() < -50) {
                            recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_2));
                            recordingHint.setBackgroundColor(0xff933432);
                            ((TextView) findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_do_cancel_send_2);
                        } else {
                            ((TextView) findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                            recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_1));
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    logger.d("recording action up ");
                    v.setPressed(false);
                    ((TextView) findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_press_speak);
                    micMoveFlag = false;
                    if (recordingContainer.getVisibility() == View.VISIBLE) {
                        recordingContainer.setVisibility(View.INVISIBLE);
                        // 大于200毫秒才有效
                        if (System.currentTimeMillis() - time > 200) {
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            // Releasing above the cancel line discards the clip; otherwise it is
                            // stopped and sent when its length is positive.
                            if (event.getY() < -50) {
                                voiceRecorder.discardRecording();
                                MyLogger.getLogger("all").d(
                                        "voice discard :" + voiceRecorder.voice_duration);
                            } else {
                                try {
                                    int length = voiceRecorder.stopRecording();
                                    MyLogger.getLogger("all").d(
                                            "voice stop :"
                                                    + length + ","
                                                    + voiceRecorder.voice_duration);
                                    if (length > 0) {
                                        sendAudio(length);
                                    } else {
                                        // The too-short toast is shown only for presses longer
                                        // than 400 ms.
                                        if (System.currentTimeMillis() - time > 400) {
                                            changeHandlerMessage("录音时间太短");
                                        }
                                    }
                                } catch (Exception e) {
                                    MyLogger.getLogger(getLocalClassName()).e(
                                            "MotionEvent.ACTION_UP", e);
                                    changeHandlerMessage("发送失败，请检测服务器是否连接");
                                }
                            }
                        } else {
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            if (runnable != null) {
                                mHandler.removeCallbacks(runnable);
                            }
                            if (voiceRecorder != null) {
                                voiceRecorder.stopRecording();
                            }
                        }
                    }
                    // The wake lock is released on every up path, including when the overlay was
                    // already hidden.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    return true;
                // A cancelled gesture, for example when the parent takes the touch, discards any
                // recording and resets the button.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    ((TextView) findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_press_speak);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (runnable != null) {
                        mHandler.removeCallbacks(runnable);
                    }
                    if (voiceRecorder.isRecording()) {
                        voiceRecorder.discardRecording();
                    }
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    return true;
                default:

                    return false;
            }
        }

    }

    public void sendTextMessage(final View view) {
    }

    /**
     * Does nothing for an archived task. Otherwise the clip file named by the recorder for this
     * length is stored as an audio row with a new packet id, then uploaded, then shown with state
     * SENDING, and the compose bar closes.
     */
    public void sendAudio(int length) {
        logger.d("send audio" + length);
        if (!judgeTaskComplete()) {
            String filePath = voiceRecorder.getVoiceFileName(length);
            String packetId = StringUtils.randomString(5) + "-" + new Random().nextInt();
            Uri uri = DaoFactory.getTaskDaoInstance(mContext)
                    .insertAudio2db(ProfileDO.getInstance().uid,
                            mTaskCircle.getTaskID(), STATUS_AUDIO, filePath, packetId, length);
            int _id = (int) ContentUris.parseId(uri);
            sendAudioMessage(_id, filePath, packetId, STATUS_AUDIO, length);
            notifyAdapterDataChanged(STATUS_AUDIO, filePath, length, _id, SENDING, packetId);
            findViewById(R.id.message_bottom).setVisibility(View.GONE);
        }
    }

    /**
     * 发送文本类型消息
     *
     * @param uid
     * @param taskID
     * @param content
     */
    public void sendTextMessage2Server(int id, String uid, long taskID, String content, String packetId) {
        // The request goes to the task-flow host plus "service/status/create.json" as form fields;
        // SendTextMessageTask later updates the row by local id and packet id.
        String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
        String url = server_url + "status/create.json";
        SendTextMessageTask task = new SendTextMessageTask(id, packetId, content);
        task.addNameValuePair("uid", uid);
        task.addNameValuePair("task_id", Long.toString(taskID));
        task.addNameValuePair("content", content);
        task.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);
        task.addNameValuePair("packetid", packetId);
        logger.d("TaskContentActivity发送网络请求：url=" + url);
        task.execute(new String[]{url});
    }

    /**
     * 更新列表中对应消息的发送状态
     * @param id
     * @param status
     */
    private void updateSendingStatus(int id, int status) {
        int i;
        if (mChangedMessages != null && mChangedMessages.size() > 0) {
            for (i = 0; i < mChangedMessages.size(); i++) {
                if (id == mChangedMessages.get(i).getmStatus().get_id()) {
                    break;
                }
            }
            if (i < mChangedMessages.size()) {
                mChangedMessages.get(i).getmStatus().setStatus(status);
                mStatusAdapter.notifyDataSetChanged();
            }
        }

    }

    public void sendAudioMessage(int id, String filePath, String packetId,
                                 int contentType, int audioDuration) {
        TaskFlowRequestEngine engine = new TaskFlowRequestEngine();
        // The file name keeps its leading slash, so "/a/b/x.amr" is sent as "/x.amr".
        int pos = filePath.lastIndexOf("/");
        String filename = filePath.substring(pos);
        engine.createMediaDynamic(TaskContentActivity.this, packetId,
                ProfileDO.getInstance().uid, mTaskCircle.getTaskID(),
                contentType, filename,
                audioDuration, new File(filePath), new TaskFlowRequestInterface.CreateMediaDynamicCallback() {
                    @Override
                    public void uploadProgress(int progress) {
                    }

                    @Override
                    public void createMediaDynamicCallback(TaskResult taskResult,
                                                           String result, String packetID, long messageID) {
                        logger.d("sendAudioMessage--result:" + result + ",messageId : " + messageID);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                // On result 0, the server id, audio URL and create time are read
                                // when present, the row is marked sent, and the task list summary
                                // becomes the voice label; any other result, or an empty body,
                                // marks the row failed. A JSON parse error is only logged.
                                if (object.getInt("result") == 0) {
                                    long messageid = 0;
                                    long createTime = 0;
                                    String audioUrl = "";
                                    if (object.has("status_id")) {
                                        messageid = object.getLong("status_id");
                                    }
                                    if (object.has("audio_url")) {
                                        audioUrl = object.getString("audio_url");
                                    }
                                    if (object.has("create_time")) {
                                        createTime = object.getLong("create_time");
                                    }
                                    updateSendingStatus(id, SEND_SUCCESS);
                                    DaoFactory.getTaskDaoInstance(mContext).updateAudioMessage(
                                            packetID, messageid, true, audioUrl, createTime);
                                    DaoFactory.getTaskDaoInstance(mContext)
                                            .updateTaskTable("[语音]", STATUS_AUDIO,
                                                    mTaskCircle.getTaskID());
                                } else {
                                    updateSendingStatus(id, SEND_FAILED);
                                    DaoFactory.getTaskDaoInstance(mContext)
                                            .updateAudioMessage(packetID, 0, false, null, 0);
                                }
                            } catch (JSONException e) {
                                MyLogger.getLogger(getLocalClassName()).e(
                                        "sendAudioMessage", e);
                            }
                        } else {
                            updateSendingStatus(id, SEND_FAILED);
                            DaoFactory.getTaskDaoInstance(mContext)
                                    .updateAudioMessage(packetID, 0, false, null, 0);
                        }
                    }
                });
    }

    /**
     * Uploads a picture the same way as sendAudioMessage, with duration 0.
     */
    public void sendPicMessage(final int id, final String filePath, final String packetId,
                               final int contentType) {

        TaskFlowRequestEngine engine = new TaskFlowRequestEngine();
        int pos = filePath.lastIndexOf("/");
        String filename = filePath.substring(pos);
        engine.createMediaDynamic(TaskContentActivity.this, packetId,
                ProfileDO.getInstance().uid, mTaskCircle.getTaskID(),
                contentType, filename,
                0, new File(filePath), new TaskFlowRequestInterface.CreateMediaDynamicCallback() {
                    @Override
                    public void uploadProgress(int progress) {
                    }

                    @Override
                    public void createMediaDynamicCallback(TaskResult taskResult,
                                                           String result, String packetID, long messageID) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (object.getInt("result") == 0) {
                                    long createTime = 0;
                                    // On success status_id is required, and thumbnail_pic and
                                    // original_pic are JSON-array strings whose first element is
                                    // stored with the row; any other result, or an empty body,
                                    // marks the row failed.
                                    long messageid = object.getLong("status_id");
                                    String thumbnailPic = new JSONArray(
                                            object.getString("thumbnail_pic")).get(0).toString();
                                    String originalPic = new JSONArray(
                                            object.getString("original_pic")).get(0).toString();
                                    if (object.has("create_time")) {
                                        createTime = object.getLong("create_time");
                                    }
                                    updateSendingStatus(id, SEND_SUCCESS);
                                    DaoFactory.getTaskDaoInstance(mContext)
                                            .updatePicMessage(packetID, messageid,
                                                    true, originalPic, thumbnailPic, createTime);
                                    DaoFactory.getTaskDaoInstance(mContext)
                                            .updateTaskTable("[图片]", STATUS_PIC,
                                                    mTaskCircle.getTaskID());
                                } else {
                                    updateSendingStatus(id, SEND_FAILED);
                                    DaoFactory.getTaskDaoInstance(mContext)
                                            .updatePicMessage(packetID, messageID,
                                                    false, null, null, 0);
                                }
                            } catch (JSONException e) {
                                MyLogger.getLogger(getLocalClassName()).e("sendPicMessage", e);
                            }
                        } else {
                            updateSendingStatus(id, SEND_FAILED);
                            DaoFactory.getTaskDaoInstance(mContext)
                                    .updatePicMessage(packetID, messageID,
                                            false, null, null, 0);
                        }
                    }
                });
    }

    // 发送会话标识归档请求到服务器
    public void sendTaskCompleteInfo2Server(String packetId, String uid, long taskId) {
        MarkTaskAsCompleteTask task = new MarkTaskAsCompleteTask(packetId);
        String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
        String url = server_url + "status/complete.json";
        task.addNameValuePair("uid", uid);
        task.addNameValuePair("task_id", Long.toString(taskId));
        task.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);
        task.addNameValuePair("complete_state", "1");
        task.execute(new String[]{url});
    }

    /**
     * Reads the _complete column of this task's row through the content provider instead of
     * mTaskCircle, so archive state written by other code is seen. Only the value 1 counts as
     * archived; a missing row or a query error gives false.
     */
    public boolean isTaskComplete() {
        Uri uri = RcsContract.Task.CONTENT_URI;
        String[] columns = new String[]{"_task_id",
                "_complete"};
        int result = 0;
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, columns, "_task_id = ?",
                    new String[]{Long.toString(mTaskCircle.getTaskID())}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(1);
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result == 1) {
            return true;
        }
        return false;
    }

    /**
     * Guard used before every send: for an archived task it closes the keyboard, compose bar and
     * icons, shows the cannot-edit toast and returns true.
     */
    public  boolean judgeTaskComplete() {
        if (isTaskComplete()) {
            hideSoftInput(messageEditText);
            resetBottomVisible();
            findViewById(R.id.message_bottom).setVisibility(
                    View.GONE);
            findViewById(R.id.rl_task_operator_icon).setVisibility(
                    View.GONE);
            changeHandlerMessage(getResources().getString(
                    R.string.task_can_not_edit));
            return true;
        }
        return false;
    }

    /**
     * 发送标识任务归档Task
     */
    private class MarkTaskAsCompleteTask extends TaskFlowHttpPostTask {
        private String packetId;

        public MarkTaskAsCompleteTask(String packetId) {
            this.packetId = packetId;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int responseCode = getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        long messageid = 0;
                        long createTime = 0;
                        if (object.getInt("result") == 0) {
                            if (object.has("status_id")) {
                                messageid = object.getLong("status_id");
                            }
                            if (object.has("create_time")) {
                                createTime = object.getLong("create_time");
                            }
                            DaoFactory.getTaskDaoInstance(mContext).updateMessageTableStatus(
                                    packetId, messageid, true, createTime);
                            mTaskCircle.setComplete(TaskListFragment.TASK_COMPLETED);
                            int _id = (int) ContentUris.parseId(DaoFactory.getTaskDaoInstance(mContext)
                                    .insertMessage2db(ProfileDO.getInstance().uid,
                                            mTaskCircle.getTaskID(), STATUS_COMPLETE, "", packetId, messageid, SEND_SUCCESS));
                            notifyAdapterDataChanged(STATUS_COMPLETE, "", _id, SEND_SUCCESS, packetId);
                            DaoFactory.getTaskDaoInstance(mContext).updateTaskTable("将任务标记为已归档", STATUS_COMPLETE, TaskListFragment.TASK_COMPLETED,
                                    createTime, mTaskCircle.getTaskID(), TaskContentActivity.this.getLocalClassName());
                        } else {
                            changeHandlerMessage("标识任务归档失败");
                        }
                    } catch (Exception e) {
                        MyLogger.getLogger(getLocalClassName()).e("MarkTaskAsCompleteTASK", e);
                    }
                } else {
                    changeHandlerMessage("标识任务归档失败");
                }
            } else {
                changeHandlerMessage("标识任务归档失败");
            }
        }
    }


    /**
     * 发送文本类型消息Task
     */
    private class SendTextMessageTask extends TaskFlowHttpPostTask {
        String packetId;
        String content;
        int id;

        public SendTextMessageTask(int id, String packetId, String content) {
            this.packetId = packetId;
            this.content = content;
            this.id = id;
        }

        @Override
        protected void onPostExecute(String result) {
            int responseCode = getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getInt("result") == 0) {
                            long messageid = 0;
                            long createTime = 0;
                            if (object.has("status_id")) {
                                messageid = object.getLong("status_id");
                            }
                            if (object.has("create_time")) {
                                createTime = object.getLong("create_time");
                            }

                            updateSendingStatus(id, SEND_SUCCESS);
                            DaoFactory.getTaskDaoInstance(mContext).updateMessageTableStatus(
                                    packetId, messageid, true, createTime);
                            DaoFactory.getTaskDaoInstance(mContext).updateTaskTable(content,
                                    STATUS_TEXT, mTaskCircle.getTaskID());
                            findViewById(R.id.message_bottom).setVisibility(
                                    View.GONE);
                        } else {
                            updateSendingStatus(id, SEND_FAILED);
                            DaoFactory.getTaskDaoInstance(mContext).updateMessageTableStatus(
                                    packetId, 0, false, 0);
                        }
                    } catch (Exception e) {
                        MyLogger.getLogger(getLocalClassName()).e("SendTextMessageTask", e);
                    }
                } else {
                    updateSendingStatus(id, SEND_FAILED);
                    DaoFactory.getTaskDaoInstance(mContext).updateMessageTableStatus(
                            packetId, 0, false, 0);
                }
            } else {
                updateSendingStatus(id, SEND_FAILED);
                DaoFactory.getTaskDaoInstance(mContext).updateMessageTableStatus(
                        packetId, 0, false, 0);
            }
        }
    }

    /**
     * Creates the photo folder when missing; a failed mkdirs is ignored.
     */
    public void makePicDir() {
        File mediaStorageDir = new File(RCSApp.MTC_DATA_PATH,
                "MyCameraApp");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
            }
        }
    }

    /**
     * Toggles the operator icons: an open set is closed; otherwise, unless the compose bar is
     * open, the list scrolls toward the end and the icons slide in.
     */
    public void onAddIconClick() {
        if (mPlayer != null) {
            mPlayer.removeAllTask();
        }
        if (findViewById(R.id.rl_task_operator_icon).getVisibility() == View.VISIBLE) {
            closeAnim();
        } else if (findViewById(R.id.message_bottom).getVisibility() != View.VISIBLE) {
            mListView.setSelection(mListView.getBottom());
            startAnim();
        }
    }

    /**
     * Shows a just-created outgoing item as the current user with the current time and the given
     * local _id, send state and packet id.
     */
    public void notifyAdapterDataChanged(int contentType, String content,
                                         int _id, int status, String packetId) {
        TaskUser user = new TaskUser(ProfileDO.getInstance().uid,
                ProfileDO.getInstance().name, ProfileDO.getInstance().avatarUrl);
        TaskMessage taskMessage = new TaskMessage(contentType, content, System.currentTimeMillis(), user, _id, status, packetId);
        addTaskStatus(taskMessage);
        if (contentType == STATUS_COMPLETE) {
            logger.d("TaskContentActivity中标识任务归档");
            setTaskComplete();
        }
    }

    /**
     * Audio variant that also carries the clip length in seconds and uses the user built in
     * initData.
     */
    public void notifyAdapterDataChanged(int contentType, String content, int audioTime,
                                         int _id, int status, String packetId) {
        logger.d("TaskContentActivity中添加任务动态:contenttype=" + contentType + ",content=" + content + ",packetId=" + packetId);
        TaskMessage taskMessage = new TaskMessage(contentType, content, System.currentTimeMillis(),
                user, audioTime, _id , status, packetId);
        addTaskStatus(taskMessage);
    }

    /**
     * Back first closes the compose bar (restoring the bottom controls), then the icons; only when
     * neither is open does the activity handle it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (findViewById(R.id.message_bottom).getVisibility() == View.VISIBLE) {
                findViewById(R.id.message_bottom).setVisibility(View.GONE);
                resetBottomVisible();
                result = true;
            } else if (findViewById(R.id.rl_task_operator_icon).getVisibility() == View.VISIBLE) {
                closeAnim();
                result = true;
            }
        }
        result = result ? result : super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Only logs key actions; the event still goes through the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                logger.e("Activity---dispatchTouchEvent---DOWN");
                break;
            case KeyEvent.ACTION_UP:
                logger.e("Activity---dispatchTouchEvent---UP");
                break;
            case KeyEvent.ACTION_MULTIPLE:
                logger.e("Activity---dispatchTouchEvent---MOVE");
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles the more-buttons panel and closes the emoji panel; the panel is shown 100 ms after
     * the keyboard-hide request.
     */
    public void onMoreElements(final View view) {
        hideSoftInput(messageEditText);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
        } else {
            if (findViewById(R.id.ll_face_container).getVisibility() == View.VISIBLE) {
                findViewById(R.id.iv_emoticons_checked).setVisibility(
                        View.INVISIBLE);
                findViewById(R.id.iv_emoticons_normal).setVisibility(
                        View.VISIBLE);
                findViewById(R.id.ll_face_container).setVisibility(View.GONE);
            }
            findViewById(R.id.iv_emoticons_checked).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.ll_btn_container).setVisibility(
                            View.VISIBLE);
                }
            }, 100);
        }
    }

    /**
     * Opens the emoji panel on tab 0 when the normal emoji icon is showing, otherwise closes it;
     * the panel appears 100 ms after the keyboard-hide request.
     */
    public void onEmotions(View view) {
        hideSoftInput(messageEditText);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        if (findViewById(R.id.iv_emoticons_normal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.iv_emoticons_checked).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_emoticons_normal)
                    .setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.ll_face_container).setVisibility(
                            View.VISIBLE);
                }
            }, 100);
            findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#f2f2f2"));
            findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#ffffff"));
            EmojiManager.initEmojiGrid(TaskContentActivity.this,
                    findViewById(R.id.ll_face_container), messageEditText, 0);
        } else {
            if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
                findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
            }
            findViewById(R.id.iv_emoticons_checked).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);

            findViewById(R.id.ll_face_container).setVisibility(View.GONE);

        }
    }

    /**
     * Switches the compose bar to keyboard mode: text box and voice-mode button shown,
     * press-to-speak hidden.
     */
    public void onKeyboard(View view) {
        showSoftInput(messageEditText);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
        findViewById(R.id.edittext_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_press_to_speak).setVisibility(View.GONE);
        findViewById(R.id.btn_set_mode_voice).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.GONE);
    }

    /**
     * Switches to voice mode: closes the keyboard and both panels, hides the text box and send
     * button, and shows press-to-speak with a keyboard-mode button.
     */
    public void onVoice(View view) {
        hideSoftInput(messageEditText);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if (findViewById(R.id.iv_emoticons_normal).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.iv_emoticons_checked).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
        }
        if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
        }
        findViewById(R.id.edittext_layout).setVisibility(View.GONE);
        findViewById(R.id.btn_press_to_speak).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
        findViewById(R.id.btn_send).setVisibility(View.GONE);
        findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the trimmed text unless the task is archived: it closes the input UI, stores a SENDING
     * row, shows it, starts the upload and clears the box. Text that is empty after trimming only
     * shows a toast.
     */
    public void onSend(View v) {

        if (mListView.getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
            mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
        if (!judgeTaskComplete()) {
            String content = messageEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(content)) {
                hideSoftInput(messageEditText);
                resetBottomVisible();
                findViewById(R.id.message_bottom).setVisibility(View.GONE);
                String packetId = StringUtils.randomString(5) + "-" + new Random().nextInt();

                Uri uri = DaoFactory.getTaskDaoInstance(mContext)
                        .insertMessage2db(
                                ProfileDO.getInstance().uid, mTaskCircle.getTaskID(), STATUS_TEXT, content, packetId, SENDING);
                int _id = (int) ContentUris.parseId(uri);
                notifyAdapterDataChanged(STATUS_TEXT, content, _id, SENDING, packetId);
                sendTextMessage2Server(_id, ProfileDO.getInstance().uid, mTaskCircle.getTaskID(), content,
                        packetId);
                messageEditText.setText("");
            } else {
                changeHandlerMessage("不能发送空的进展");
            }
        }
    }

    /**
     * Stops playback, launches the camera and hides the icons and compose bar; the photo is
     * handled in onActivityResult.
     */
    public void onSendPicture(final View view) {
        if (mPlayer != null) {
            mPlayer.removeAllTask();
        }

        onTakePicture(view);
        findViewById(R.id.rl_task_operator_icon).setVisibility(View.GONE);
        findViewById(R.id.message_bottom).setVisibility(View.GONE);
    }

    /**
     * Same as onSendPicture, but opens the gallery picker instead of the camera.
     */
    public void onSendPhoto(final View view) {
        if (mPlayer != null) {
            mPlayer.removeAllTask();
        }
        onChoosePicture(view);
        findViewById(R.id.rl_task_operator_icon).setVisibility(View.GONE);
        findViewById(R.id.message_bottom).setVisibility(View.GONE);
    }
}
