/*
 * Shows one stored task, loaded by the long "taskid" extra through the task DAO, and lets the user
 * change its name, description, members and deadline unless the task is completed. Pending changes
 * live in fields and edit flags, and a visible confirm button marks that something is unsaved.
 * onConfirm validates the input. For mail-type tasks it first forwards the task's mail to newly
 * added members on a background HandlerThread, then sendEditInfo posts the change to the server,
 * writes the database only after a success reply, and closes the screen. A "refresh_task"
 * broadcast, registered from onStart to onStop, reloads the task while nothing is pending, and
 * toasts go through a main-thread Handler so the mail thread can raise them.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.activity.MailReceiveDetailActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.handler.SendHandler;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.taskflow.adapter.MemberAdapter;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.taskflow.data.TaskResult;
import com.evrerel.ercs.taskflow.util.MailToTaskUtil;
import com.evrerel.ercs.taskflow.util.MyDatePickerDialog;
import com.evrerel.ercs.taskflow.util.MyNewTextWatcher;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestEngine;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface;
import com.evrerel.ercs.taskflow.util.TaskMessageChangeUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailActivity extends Activity {

    /**
     * Refreshed from the database by queryData, sendEditInfo and onResume; queryData keeps the
     * previous object when the lookup returns null.
     */
    private Task mTaskCircle;                                          //当前任务对象

    /**
     * Loaded once by addMemberInfo and then reused, so later reloads skip the contact lookup for
     * the creator.
     */
    private ContactInfo mCreateUserContact;                           //创建任务的人的联系人信息

    private EditText mTaskTitle;                                       //任务名称

    private TextView mTaskDes;                                        //任务描述框

    private TextView mMemberNum;                                      //人数提示

    private GridView mTaskMember;                                     //任务成员

    private TextView mTaskMail;                                      //邮件

    private TextView mTaskDeadline;                                  //截止时间

    /**
     * Besides confirming, its visibility marks unsaved edits: handlePushInfo skips reloads while
     * it is visible, and a successful update hides it again.
     */
    private TextView mEditOKBtn;                                     //完成按钮

    /**
     * Bound to the same view id as mTaskDeadline: setTaskInfo writes the stored deadline through
     * mTaskDeadline, while this reference gets the click listener and the picked date.
     */
    private TextView mDeadline;

    private View deadlineView;

    private View mailView;                                          //邮件显示视图

    private MyDatePickerDialog mDatePickerDialog;                  //日期对话框

    private TaskFlowRequestEngine mTaskFlowRequestEngine;         //后台任务请求引擎

    /**
     * Full member list shown in the grid and written to the database, with the creator at index 0
     * when a creator contact was found.
     */
    private ArrayList<ContactInfo> selectedList;                 //任务成员数据

    /**
     * Members picked since the last successful update; their tele values go to the server and, for
     * mail tasks, their addresses become the mail recipients.
     */
    private ArrayList<ContactInfo> newSelectedList;             //添加的用户

    private MailEntity mMailEntity;                          //邮件

    private MemberAdapter mAdapter;

    private boolean isComplete = false;                                  //任务是否完成

    // 判断修改了任务的哪部分
    private boolean editTaskName = false;

    // 修改任务成员
    private boolean editTaskMember = false;

    // 修改任务描述
    private boolean editTaskDes = false;

    // 修改任务deadline
    private boolean editTaskDeadline = false;

    /**
     * Empty string means no deadline; otherwise getTaskNewDeadline fills it as year/month/day with
     * a one-based month.
     */
    private String mTask_DeadlineString = "";                        //设置好的截止时间

    private long mTaskID;

    /**
     * Stays empty unless the mail thread stores doTaskSend's result here before calling
     * sendEditInfo, which passes it to updateTaskInfo.
     */
    private String mMailId = "";                                    //邮件ID

    protected boolean isEditSuccess = false;

    private Handler mToastHandler;

    private final int TASK_TYPE = 0;

    private final int MAIL_TYPE = 1;

    private final int MESSAGE_TYPE = 2;                           //消息类型

    private MailConfigDO mailConfig;                             //邮件配置

    /**
     * Zero means no deadline. Loaded from the task by queryData, replaced by the date picker, and
     * compared against the stored value in onConfirm and sendEditInfo.
     */
    private long taskDeadLine = 0L;                             //任务截至时间

    /**
     * Today's date from initData, used as the picker's starting date; month keeps Calendar's
     * zero-based numbering.
     */
    private int year;                                          //当前时间的年

    private int month;                                        //当前时间该年的月

    private int day;                                       //当前时间该月的日

    // 任务名和描述的最大长度
    private int MAX_NAME_LENGTH = 30;

    private int MAX_DES_LENGTH = 1000;

    /**
     * The what code handled by mToastHandler; changeHandlerMessage sends every toast with it.
     */
    private static final int TOAST_MSG = 4;

    private RelativeLayout mTaskNameLayout;               //修改任务名的相对布局

    private RelativeLayout mTaskDesLayout;                //修改任务描述的相对布局

    /**
     * Push content types 1, 2 and 3; handlePushInfo reloads only for pushes of any other type or
     * with no payload.
     */
    private final int STATUS_TEXT = 1;

    private final int STATUS_PIC = 2;

    private final int STATUS_AUDIO = 3;

    /**
     * Current description text: set from the task by queryData, replaced by a TaskDesActivity
     * result, compared in sendEditInfo and shown by setTaskDes.
     */
    private String taskDesString = "";

    private MyNewTextWatcher mTitleWatcher;

    /**
     * Created on the first mail send and reused for later ones, then quit in onDestroy.
     */
    private HandlerThread mMailSender;

    @Override
    protected void onStart() {
        MyLogger.getLogger().d("taskdetailactivity onstart");
        super.onStart();
        IntentFilter refreshIntentFilter = new IntentFilter();
        // Paired with unregisterReceiver in onStop, so refresh broadcasts are handled only between
        // onStart and onStop.
        refreshIntentFilter.addAction("refresh_task");

        this.registerReceiver(notifyBroadCastReceiver, refreshIntentFilter);
    }

    @Override
    protected void onRestart() {
        MyLogger.getLogger().d("taskdetailactivity onrestart");
        super.onRestart();
    }

    private BroadcastReceiver notifyBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyLogger.getLogger().d("BroadCast OnReceive");
            Bundle bundle = intent.getExtras();
            TaskPushMessage pushInfo = null;
            if (bundle != null) {
                // A broadcast without extras leaves pushInfo null, which handlePushInfo still
                // treats as a reason to reload.
                pushInfo = (TaskPushMessage) bundle.getParcelable("pushmessage");
            } else {
                MyLogger.getLogger().d("BroadCast OnReceive传来的bundle为空");
            }
            handlePushInfo(pushInfo);
        }
    };

    public void handlePushInfo(TaskPushMessage pushInfo) {
        // 如果没点编辑按钮以前的推送消息不用管
        if (mEditOKBtn.getVisibility() != View.VISIBLE) {
            // 其他类型的消息统一调用queryData；
            if (pushInfo == null || (pushInfo.getContentType() != STATUS_TEXT && pushInfo.getContentType() != STATUS_AUDIO && pushInfo.getContentType() != STATUS_PIC)) {
                // queryData refreshes the fields first and setTask then redraws the name and
                // deadline from them; the description view is redrawn only by setTaskDes in
                // onResume.
                queryData(mTaskID);
                setTask();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        MyLogger.getLogger().d("taskdetailactivity onactivityresult");
        // Two result codes are handled: contacts returned by SelectContactTreeActivity and a
        // description returned by TaskDesActivity; any other result is ignored.
        if (resultCode == SelectContactTreeActivity.RESULT_CODE_TO_TASKFLOW) {
            ArrayList<ContactInfo> temp = data.getParcelableArrayListExtra("key_result_to_taskflow");
            MyLogger.getLogger().e("size=" + (temp != null ? temp.size() : 0));
            if (temp != null && temp.size() > 0) {
                // newSelectedList holds the members picked since the last successful update and is
                // what the server and mail recipients get. selectedList keeps accumulating for display and the database.
                if (!editTaskMember && newSelectedList != null && newSelectedList.size() > 0) {
                    newSelectedList.clear();
                }

                editTaskMember = true;
                selectedList.addAll(temp);
                newSelectedList.addAll(temp);
                mEditOKBtn.setVisibility(View.VISIBLE);
                // The adapter is handed the same selectedList again and redrawn so the new members
                // appear in the grid at once.
                mAdapter.setmContactList(selectedList);
                mAdapter.notifyDataSetChanged();
                mEditOKBtn.setVisibility(View.VISIBLE);
            }
        } else if (resultCode == TaskDesActivity.TASK_DES_RESULT_CODE) {
            // Only stored here; when the activity resumes after this result, onResume calls
            // setTaskDes, which shows the new text.
            taskDesString = data.getStringExtra("task_des");
            mEditOKBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getLogger().d("taskdetailactivity oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        mTaskID = getIntent().getLongExtra("taskid", 0);
        if (mTaskID == 0) {
            MyLogger.getLogger().e("taskid为0");
            // finish only schedules closing, so initData and initView still run after it with id
            // 0.
            finish();
        }
        // initData must come first: it creates selectedList, the date fields and the toast
        // handler, and runs queryData so that initView can read mTaskCircle and hand the filled
        // list to the adapter.
        initData();
        initView();
    }

    private void queryData(long taskid) {
        Task circle = DaoFactory.getTaskDaoInstance(TaskDetailActivity.this).queryTaskInfo(taskid);
        // A missing task returns early and leaves every derived field as it was.
        if (circle != null) {
            mTaskCircle = circle;
        } else {
            MyLogger.getLogger().e(mTaskID + ":任务不存在");
            return;
        }

        // 任务状态
        if (mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
            isComplete = true;
        } else {
            isComplete = false;
        }
        // 人员
        addMemberInfo();

        // deadline
        getTaskNewDeadline();

        // deadline
        taskDeadLine = mTaskCircle.getDeadLine();

        // 任务描述
        taskDesString = mTaskCircle.getDescription();


    }

    private void initView() {
        mMemberNum = (TextView) findViewById(R.id.tv_member_num);


        mTaskTitle = (EditText) findViewById(R.id.task_title_input);
        mTaskDes = (TextView) findViewById(R.id.task_des_input);
        mTaskDesLayout = (RelativeLayout) findViewById(R.id.task_des_input_layout);

        mTaskMember = (GridView) findViewById(R.id.gv_member);

        mTaskMail = (TextView) findViewById(R.id.tv_mail);

        mTaskDeadline = (TextView) findViewById(R.id.task_set_deadline);

        mEditOKBtn = (TextView) findViewById(R.id.contacts_ok_btcreate_task_ok_btnn);

        mEditOKBtn.setVisibility(View.GONE);

        deadlineView = findViewById(R.id.deadline_view);

        mailView = findViewById(R.id.mail_view);

        mDeadline = (TextView) findViewById(R.id.task_set_deadline);


		/*
         * 任务人
		 */
        //如果任务已经完成还是不可继续编辑任务

        mAdapter = new MemberAdapter(TaskDetailActivity.this, selectedList, MemberAdapter.EDIT_TYPE, isComplete, mMemberNum);
        mTaskMember.setAdapter(mAdapter);

		/*
         * mail
		 */
        mTaskMail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 获取邮件跳转
                gotoMail();
            }
        });

        // The mail link and its view are shown only for tasks whose type equals MAIL_TYPE, that is
        // 1.
        if (mTaskCircle != null && mTaskCircle.getType() == MAIL_TYPE) {
            mTaskMail.setVisibility(View.VISIBLE);
            mailView.setVisibility(View.VISIBLE);
        } else {
            mTaskMail.setVisibility(View.GONE);
            mailView.setVisibility(View.GONE);
        }

		/*
         * 设置截至时间DatePicker对话框
		 */
        mDatePickerDialog = new MyDatePickerDialog(this, null, year, month, day);
        mDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = mDatePickerDialog.getDatePicker();
                int year = datePicker.getYear();
                // DatePicker months are zero-based; adding 1 gives the displayed month, and
                // setMonth below subtracts it again.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                mDeadline.setText(year + "/" + month + "/" + day);
                // 转换为时间戳
                Date date = new Date();
                // Setting day 1 before year and month keeps today's day from rolling over: if
                // today is the 31st and the picked month has 30 days, setMonth would otherwise
                // jump into the following month before setDate corrects the day.
                date.setDate(1);
                date.setYear(year - 1900);
                date.setMonth(month - 1);
                date.setDate(day);
                // The deadline is set to 23:59:59 of the picked day in the device's default time
                // zone, so the task counts as due through the whole of that day.
                date.setHours(23);
                date.setMinutes(59);
                date.setSeconds(59);
                taskDeadLine = date.getTime();
                MyLogger.getLogger().d("createTaskActivity1中设定截止时间为" + taskDeadLine);
            }
        });

        mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // 设置任务描述的布局监听事件
        mTaskDesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出修改任务描述的Activity
                Intent mIntent = new Intent(TaskDetailActivity.this, TaskDesActivity.class);
                mIntent.putExtra("taskid", mTaskID);
                mIntent.putExtra("taskdes", taskDesString);
                startActivityForResult(mIntent, TaskDesActivity.TASK_DES_REQUEST_CODE);
            }
        });

        // Runs queryData a second time, now that the views exist, so that setTask can fill them
        // from fresh data.
        queryData(mTaskID);
        setTask();
    }


    /**
     * 初始化要编辑的Task
     */
    private void setTask() {
        setTaskInfo();

        // A completed task loses its deadline click listener, hides the deadline row and disables
        // the title field; other tasks get them re-enabled each time this runs.
        if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
            mDeadline.setOnClickListener(null);
            deadlineView.setVisibility(View.GONE);
            mTaskTitle.setEnabled(false);
        } else {
            mDeadline.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opening the dialog marks the task as edited even if the user then cancels;
                    // sendEditInfo later compares the values and reports when nothing changed.
                    mDatePickerDialog.show();
                    mEditOKBtn.setVisibility(View.VISIBLE);
                }
            });
            deadlineView.setVisibility(View.VISIBLE);
            mTaskTitle.setEnabled(true);
            // Any focus change, gained or lost, shows the confirm button.
            mTaskTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    mEditOKBtn.setVisibility(View.VISIBLE);
                }

            });

            // setTask runs again on every refresh broadcast, and this guard keeps more than one
            // watcher from being stacked on the title field.
            if (mTitleWatcher == null) {
                mTitleWatcher = new MyNewTextWatcher(getResources().getString(R.string.task_default_name), MAX_NAME_LENGTH, this, mTaskTitle, getResources().getString(R.string.task_name_too_big));
                mTaskTitle.addTextChangedListener(mTitleWatcher);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void gotoMail() {
        // 跳转到邮件页面
        if (mMailEntity == null) {
            MyLogger.getLogger().d("Taskcontentactivity中gotoMail的mMailEntity为空");
            mMailEntity = MailProviderManager.getInstance(this).getTaskMailByMessageId(mTaskCircle.getMailId());
        }
        if (mMailEntity == null) {
            MailToTaskUtil.refreshMail();
            mMailEntity = MailProviderManager.getInstance(this).getTaskMailByMessageId(mTaskCircle.getMailId());
        }
        if (mMailEntity != null) {
            Intent i = new Intent(this, MailReceiveDetailActivity.class);
            i.putExtra("id", mMailEntity.getMailRemoteId());
            i.putExtra("uuid", mMailEntity.getUuid());
            startActivity(i);
        } else {
            MyLogger.getLogger().d("Taskcontentactivity中gotoMail的mMailEntity为空");
            // When none of the three lookups finds the mail, a toast asks the user to log in to
            // the registered mailbox or contact the task creator.
            changeHandlerMessage("邮件读取失败，请登录注册邮箱加载邮件或联系任务创建者获取邮件");
        }
    }


    /**
     * 完成按钮点击
     * 1：校验任务名称、描述长度和截止时间，
     * 2：邮件任务先发送邮件，
     * 3：发送修改信息并更新任务数据库
     */
    public void onConfirm(View v) {
        String name = "";
        if (mTaskTitle.getText() != null) {
            // The name is trimmed before every length check and before the comparison with the
            // stored name.
            name = mTaskTitle.getText().toString().trim();
        }

        boolean verifyName = true;
        // An empty name passes validation; after a successful update the title then shows the
        // default-name hint.
        if (!TextUtils.isEmpty(name)) {
            if (name.length() > MAX_NAME_LENGTH) {
                mTaskTitle.setTextColor(Color.RED);
                verifyName = false;
            }
        }

        boolean verifyDes = true;
        // 判断长度
        if (!TextUtils.isEmpty(taskDesString)) {
            if (taskDesString.length() > MAX_DES_LENGTH) {
                mTaskDes.setTextColor(Color.RED);
                verifyDes = false;
            }
        }
        // When both limits fail, the description turns red and the combined message focuses the
        // title; when only one fails, its own message is shown.
        if (!verifyDes && !verifyName) {
            mTaskDes.setTextColor(Color.RED);
            verifyTitleOrDes(getResources().getString(R.string.task_info_too_big), mTaskTitle);
        } else if (!verifyDes) {
            mTaskDes.setTextColor(Color.RED);
            changeHandlerMessage(getResources().getString(R.string.task_des_too_big));
        } else if (!verifyName) {
            verifyTitleOrDes(getResources().getString(R.string.task_name_too_big), mTaskTitle);
        } else if (taskDeadLine != 0 && taskDeadLine != mTaskCircle.getDeadLine() && taskDeadLine < System.currentTimeMillis()) {
            changeHandlerMessage("任务截止时间早于当前时间");
        } else {
            // Mail tasks go through sendmail, which still ends in sendEditInfo on every path,
            // whether or not a mail is sent.
            if (mTaskCircle.getType() == MAIL_TYPE) {
                sendmail(name);
            } else {
                sendEditInfo(name, taskDeadLine);
            }
        }
    }

    private void verifyTitleOrDes(String tip, EditText mEditText) {
        changeHandlerMessage(tip);
        mEditText.requestFocus();
        // Moves the cursor to the end of the trimmed text so the user can shorten it right away.
        mEditText.setSelection(mEditText.getText().toString().trim().length());
    }


    // 初始化一些变量
    private void initData() {
        mTaskFlowRequestEngine = new TaskFlowRequestEngine();
        selectedList = new ArrayList<ContactInfo>();

        newSelectedList = new ArrayList<ContactInfo>();    //只把新添加的用户加入到这里

        // Created on the main thread, so this Handler posts to the main looper, and toasts raised
        // from the mail thread or the request callback appear on the UI thread.
        mToastHandler = new Handler() {

            @Override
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

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Queries before any view exists, only to fill mTaskCircle, selectedList and the deadline
        // and description fields that initView needs.
        queryData(mTaskID);
    }

    // 根据任务对象数据用户界面
    private void setTaskInfo() {
        if (mTaskCircle == null) {
            MyLogger.getLogger().e(mTaskID + ":任务不存在");
            return;
        }

        // 任务名称
        if (TextUtils.isEmpty(mTaskCircle.getTaskName())) {
            // An empty stored name is shown as the default-name hint with empty text, so the hint
            // is not read back as a real name.
            mTaskTitle.setHint(getResources().getString(R.string.task_default_name));
            mTaskTitle.setText("");
        } else {
            mTaskTitle.setHint("");
            mTaskTitle.setText(mTaskCircle.getTaskName());
        }
        // deadline
        if (TextUtils.isEmpty(mTask_DeadlineString)) {
            // An empty deadline string, meaning a stored deadline of 0, shows the no-deadline
            // text.
            mTaskDeadline.setText(getResources().getString(R.string.no_deadline));
        } else {
            mTaskDeadline.setText(mTask_DeadlineString);
        }
    }


    /**
     * 设置任务描述
     */
    private void setTaskDes() {
        if (!TextUtils.isEmpty(taskDesString)) {
            mTaskDes.setHint("");
            // Description text is passed through EmojiManager.addSmileySpans, and the returned
            // CharSequence is what the view shows.
            CharSequence mDesContent = EmojiManager.addSmileySpans(taskDesString);
            mTaskDes.setText(mDesContent);
        } else {
            mTaskDes.setHint(getResources().getString(R.string.task_default_des));
            mTaskDes.setText("");
        }
    }

    /**
     * 显示任务截止时间
     */
    private void getTaskNewDeadline() {
        if (mTaskCircle.getDeadLine() == 0) {
            mTask_DeadlineString = "";
        } else {
            // The stored timestamp is formatted in the fixed GMT+8 zone whatever the device zone
            // is, with Calendar's zero-based month raised by one.
            Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            mCalendar.setTimeInMillis(mTaskCircle.getDeadLine());
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH) + 1;
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            mTask_DeadlineString = year + "/" + month + "/" + day;
        }

    }

    // 获取任务成员
    private void addMemberInfo() {
        if (mCreateUserContact == null) {
            // The creator uid is used as a phone number for the contact lookup in loadData.
            mCreateUserContact = loadData(mTaskCircle.getCreatorUid());
        }
        if (selectedList != null) {
            selectedList.clear();
        } else {
            selectedList = new ArrayList<ContactInfo>();
        }
        // The creator goes in first, then the members returned by
        // TaskMessageChangeUtil.getTaskMember, which is also given the creator's uid.
        if (mCreateUserContact != null) {
            selectedList.add(mCreateUserContact);
        }
        ArrayList<ContactInfo> taskMemList = TaskMessageChangeUtil.getTaskMember(mTaskCircle.getMembers(), mTaskCircle.getCreatorUid(), this);
        if (taskMemList != null && taskMemList.size() > 0) {
            selectedList.addAll(taskMemList);
        }
    }

    private ContactInfo loadData(String uid) {
        ContactInfo mContact = null;
        // An empty uid, or one with no matching contact, falls back to a placeholder from
        // createUnknownAvatar instead of leaving a gap in the member list.
        if (TextUtils.isEmpty(uid)) {
            MyLogger.getLogger().d("TaskContentActivity中loadData中uid为空");
            mContact = TaskMessageChangeUtil.createUnknownAvatar(this, uid);
        } else {
            mContact = ContactsUtil.getInstance(this).getContactByPhone(uid);
            if (mContact == null) {
                MyLogger.getLogger().d("TaskContentActivity中loadData中" + uid + "信息为空");
                mContact = TaskMessageChangeUtil.createUnknownAvatar(this, uid);
            }
        }
        return mContact;
    }

    /**
     * 编辑后发送数据
     */
    public void sendEditInfo(final String newTaskName, final long deadline) {

        // Reloads the task so that the change flags are compared against what the database holds
        // now, not against values from when the screen was opened.
        mTaskCircle = DaoFactory.getTaskDaoInstance(TaskDetailActivity.this).queryTaskInfo(mTaskID);
        if (mTaskCircle != null) {
            if (mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED) {
                // 提示任务已完成不能编辑
                changeHandlerMessage(getResources().getString(R.string.task_can_not_edit));
            } else {
                // 任务名称
                if (mTaskCircle != null && mTaskCircle.getTaskName().equals(newTaskName)) {
                    editTaskName = false;
                } else {
                    editTaskName = true;
                }
                // 截至时间
                if (mTaskCircle != null && taskDeadLine == (mTaskCircle.getDeadLine())) {
                    editTaskDeadline = false;
                } else {
                    editTaskDeadline = true;
                }

                // 任务描述
                if (taskDesString.equals(mTaskCircle.getDescription())) {
                    editTaskDes = false;
                } else
                    editTaskDes = true;

                // 有修改的情况下，请求服务器，服务器返回成功之后，再更新数据库
                if (editTaskName || editTaskMember || editTaskDeadline || editTaskDes) {
                    JSONArray newSelectArray = new JSONArray();
                    if (editTaskMember && newSelectedList != null && newSelectedList.size() > 0) {
                        for (int i = 0; i < newSelectedList.size(); i++) {
                            // Only the new picks are sent, as a JSON array of their tele values;
                            // with two new members the array has two entries, and with none it is
                            // "[]".
                            newSelectArray.put(newSelectedList.get(i).tele);
                        }
                    }
                    mTaskFlowRequestEngine.updateTaskInfo(ProfileDO.getInstance().uid, mTaskID, newTaskName, newSelectArray.toString(), taskDeadLine, taskDesString, mMailId, new TaskFlowRequestInterface.UpdateTaskCallback() {
                        @Override
                        public void updateTaskCallback(int responseCode, String result) {

                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jobj = new JSONObject(result);
                                    TaskResult taskResult = new TaskResult(jobj);
                                    // A result of 0 from TaskResult means success; any other value
                                    // shows the server's error message, and the flags stay set so
                                    // the user can retry.
                                    if (taskResult.getResult() == 0) {
                                        // 服务器返回正常,保存当前设置名称
                                        if (TextUtils.isEmpty(newTaskName.trim())) {
                                            mTaskTitle.setHint(getResources().getString(R.string.task_default_name));
                                            mTaskTitle.setText("");
                                        } else {
                                            mTaskTitle.setHint("");
                                            mTaskTitle.setText(newTaskName.trim());
                                        }
                                        // The toast names the one kind of change when exactly one
                                        // flag is set; for example, changing both the name and the
                                        // deadline falls through to the general message.
                                        if (editTaskMember && !editTaskDeadline && !editTaskName && !editTaskDes) {
                                            isEditSuccess = true;
                                            changeHandlerMessage("成功更新了任务成员!");

                                        } else if (editTaskName && !editTaskMember && !editTaskDeadline && !editTaskDes) {
                                            isEditSuccess = true;
                                            changeHandlerMessage("成功修改了任务名称!");

                                        } else if (!editTaskName && !editTaskMember && editTaskDeadline && !editTaskDes) {
                                            isEditSuccess = true;
                                            changeHandlerMessage("成功修改了任务截止时间!");

                                        } else if (!editTaskName && !editTaskMember && !editTaskDeadline && editTaskDes) {
                                            isEditSuccess = true;
                                            changeHandlerMessage("成功修改了任务描述!");
                                        } else {
                                            isEditSuccess = true;
                                            changeHandlerMessage("成功修改了任务信息！");
                                        }

                                        // 去掉软键盘
                                        hideSoftInput(mTaskTitle);
                                        // The database is written only after the server accepts
                                        // the change, using the full selectedList and the same
                                        // flags, so that only the changed parts are updated.
                                        DaoFactory.getTaskDaoInstance(TaskDetailActivity.this).updateTaskTable(mTaskCircle, mTaskTitle.getText().toString(), selectedList, editTaskName, editTaskMember, editTaskDeadline, editTaskDes, taskDesString, taskDeadLine, mTaskID);

                                        // Flags are cleared and the button hidden before finish,
                                        // so a refresh arriving in between is not held back by
                                        // stale pending edits.
                                        editTaskMember = false;
                                        editTaskName = false;
                                        editTaskDeadline = false;
                                        editTaskDes = false;
                                        mEditOKBtn.setVisibility(View.GONE);
                                        finish();
                                    } else {
                                        // 服务器返回失败,弹出提示
                                        changeHandlerMessage(taskResult.getErrorMsg());
                                    }
                                } catch (JSONException e) {
                                    MyLogger.getLogger(getLocalClassName()).e(
                                            "发送修改任务名称、添加联系人请求，sendEditInfo(newTaskName)", e);
                                    changeHandlerMessage("任务修改失败，请稍后重试");
                                }
                            } else {
                                // 返回空也弹出提示
                                changeHandlerMessage(getResources().getString(R.string.network_connect_toolong));
                            }
                        }
                    });
                } else {
                    // Nothing differs from the stored task, so no request is made.
                    changeHandlerMessage("任务信息没有变化呀！");
                }
            }
        }
    }

    private void hideSoftInput(EditText mEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS closes the keyboard unless the user opened it explicitly, and clearFocus
        // stops the title field from taking it back.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mEditText.clearFocus();
    }

    private void changeHandlerMessage(String message) {
        // Each toast is wrapped in a TOAST_MSG message so it can be requested from any thread.
        Message msg = mToastHandler.obtainMessage();
        msg.what = TOAST_MSG;
        msg.obj = message;
        mToastHandler.sendMessage(msg);
    }

    private void toastTip(String str) {
        Toast.makeText(TaskDetailActivity.this, str,
                Toast.LENGTH_SHORT).show();
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        MyLogger.getLogger().d("taskdetailactivity onresume");
        super.onResume();

        // Reloads on every return to the screen, but keeps the old object when the lookup fails.
        Task circle = DaoFactory.getTaskDaoInstance(TaskDetailActivity.this).queryTaskInfo(mTaskID);
        if (circle != null) {
            mTaskCircle = circle;
        }

        // Shows taskDesString rather than the stored description, so text returned by
        // TaskDesActivity appears before it is saved.
        setTaskDes();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        MyLogger.getLogger().d("taskdetailactivity onPause");
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        MyLogger.getLogger().d("taskdetailactivity onStop");
        if (notifyBroadCastReceiver != null) {
            MyLogger.getLogger().d("TaskContentActivity注销notifyBroadCastReceiver");
            // Balances the registration made in onStart.
            this.unregisterReceiver(notifyBroadCastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMailSender != null) {
            // Quitting the looper ends the mail thread and drops any send posted but not yet
            // started.
            mMailSender.quit();
        }
    }


    /**
     * 根据任务mTaskCircle的MailId或mMailEntity ,生成发送邮件的数据结构MailEntity
     */
    private MailEntity generateSendMail() {
        // 联系人为空或邮箱为空的取消发送
        MailEntity mailEntity = new MailEntity();

        // 为空再去取一遍，怕更新之后取不到值
        if (mMailEntity == null) {
            // refreshMail runs before the second lookup, in case the mail has not been loaded
            // locally yet.
            MailToTaskUtil.refreshMail();
            mMailEntity = MailProviderManager.getInstance(TaskDetailActivity.this).getTaskMailByMessageId(mTaskCircle.getMailId());
        }

        // Stored in the field so that SendThread later builds its SendHandler from the same
        // account configuration.
        mailConfig = MailConfigDO.getInstance(mMailEntity.getUuid());

        mailEntity = mMailEntity.deepMailCopy();
        // MailId置空，才会发送新邮件
        mailEntity.setMailRemoteId(null);
        mailEntity.setSubject(mMailEntity.getSubject());
        mailEntity.setTime(new Date().getTime());
        // 邮件地址也要随之改变
        mailEntity.setFrom("<" + mailConfig.getMailAddress() + ">");

        // 邮件接收人是新添加的成员
        String toaddress = "";

        for (int i = 0; i < newSelectedList.size(); i++) {
            ContactInfo contact = newSelectedList.get(i);
            if (TextUtils.isEmpty(contact.email)) {
                // One new member without an email aborts the whole mail by returning null, and
                // sendmail then falls back to sendEditInfo without mailing anyone.
                return null;
            } else {
                // Recipients are joined as name<email> separated by commas with no trailing comma;
                // with no new members the To field is empty.
                toaddress += contact.name + "<" + contact.email + ">";
                if (i < newSelectedList.size() - 1) {
                    toaddress += ",";
                }
            }
        }

        mailEntity.setTo(toaddress);

        // 抄送人置空
        mailEntity.setCc("");

        mailEntity.setTextType(false);
        // 邮件为已发送
        mailEntity.setMailType(mailConfig.getSentIndex());
        return mailEntity;
    }


    /**
     * 发送邮件任务编辑信息引起的邮件
     */
    private void sendmail(String name) {
        // Without an email address on the user profile, no mail is attempted and only the edit is
        // sent to the server.
        if (TextUtils.isEmpty(ProfileDO.getInstance().email)) {
            MyLogger.getLogger().d("taskContentActivity用户没有配置邮箱");
            sendEditInfo(name, taskDeadLine);
        } else {
            if (mMailEntity == null) {
                MyLogger.getLogger().d("taskContentActivity中mMailEntity为空，生成mMailEntity");
                MailToTaskUtil.refreshMail();
                mMailEntity = MailProviderManager.getInstance(TaskDetailActivity.this).getTaskMailByMessageId(mTaskCircle.getMailId());
            }
            MailEntity newMailEntity = null;
            // generateSendMail reads mMailEntity without a check, so it is called only after the
            // lookup above found the mail.
            if (mMailEntity != null) {
                newMailEntity = generateSendMail();
            } else {
                MyLogger.getLogger().d("taskContentActivity中mMailEntity为空");
            }

            if (newMailEntity != null) {
                if (mMailSender == null) {
                    mMailSender = new HandlerThread("mail_list_loader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    mMailSender.start();
                }
                // A new Handler is made for each send, but all of them share the one HandlerThread
                // looper, so sends run one after another in posting order.
                Handler mailSendHandler = new Handler(mMailSender.getLooper());
                // SendThread is posted as a Runnable, so its run method executes on the mail
                // thread's looper rather than starting a thread of its own.
                mailSendHandler.post(new SendThread(newMailEntity, name));
            } else {
                MyLogger.getLogger().d("taskContentActivity中newMailEntity为空");
                sendEditInfo(name, taskDeadLine);
            }
        }

    }

    /**
     * Sends the prepared mail copy and then calls sendEditInfo with the given name, so the server
     * update happens after the mail, on the mail thread.
     */
    class SendThread extends Thread {
        private MailEntity mail;
        private String name;


        public SendThread(MailEntity mail, String name) {
            this.mail = mail;
            this.name = name;
        }

        @Override
        public void run() {
            super.run();
            SendHandler send = SendHandler.getInstance(mailConfig);
            Multipart multipart = null;
            try {
                // 如果邮件有附件或者图片，才会用下面的方法处理
                if (mail.isAttachmentFlag()
                        && mail.getAttachment() != null
                        && mail.getAttachment().size() > 0) {
                    multipart = new MimeMultipart();
                    for (int i = 0; i < mail.getAttachment().size(); i++) {
                        send.addAttachment(
                                mail.getAttachment().get(i).getLocalPath(),
                                multipart);
                    }
                } else {
                    multipart = new MimeMultipart("alternative");
                }
            } catch (Exception ex) {
                MyLogger.getLogger("all").e("", ex);
                changeHandlerMessage("邮件附件添加失败");
                sendEditInfo(name, taskDeadLine);
                return;
            }
            // The original mail's remote id goes along with the copy, and the returned id becomes
            // mMailId for the update request that follows.
            mMailId = send.doTaskSend(mMailEntity.getMailRemoteId(), mail, multipart);
            sendEditInfo(name, taskDeadLine);
        }
    }


}
