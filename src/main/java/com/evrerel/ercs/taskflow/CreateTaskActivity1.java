/*
 * Lets the user create a task from scratch, from a received mail or from a chat message, chosen by
 * the "source" extra. onCreate copies intent extras into fields, builds the deadline picker and
 * views, and seeds the member list with the current user plus an optional contact passed in.
 * onConfirm sends the create request; on success a plain or message task goes straight to
 * createSuccess, while a mail task first resends the original mail on a background looper thread,
 * binds the sent mail's id to the task on the server and only then calls createSuccess. Every
 * user-visible result or failure goes through changeHandlerMessage, which toasts on the main
 * thread and hides the progress overlay.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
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
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.mail.handler.SendHandler;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.adapter.MemberAdapter;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskResult;
import com.evrerel.ercs.taskflow.util.MailToTaskUtil;
import com.evrerel.ercs.taskflow.util.MyNewTextWatcher;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestEngine;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface;
import com.evrerel.ercs.taskflow.util.TaskMessageChangeUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.DialogFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is shared across the UI thread, request callbacks and the mail sender thread:
 * selectedList, mTask, taskDeadLine, mailID and mailConfig are written in one step and read in a
 * later one.
 */
public class CreateTaskActivity1 extends Activity {

    private TextView mTaskMail;
    private GridView mTaskMember;
    private TextView mDeadline;
    private RelativeLayout mCreateProcess;
    private RelativeLayout mTaskNameLayout;
    private RelativeLayout mTaskDesLayout;
    private Handler mHandler;

    private TaskFlowRequestEngine mTaskFlowRequestEngine;
    private DatePickerDialog mDatePickerDialog;
    /**
     * Deadline in epoch milliseconds; 0 means none was picked, which doBack treats as "nothing
     * entered".
     */
    private long taskDeadLine = 0;
    /**
     * Set only when the server accepts the create request; sendMailId and createSuccess read its
     * id.
     */
    private Task mTask;
    private EditText mTaskTitle;
    private EditText mTaskDes;

    private static final int TOAST_MSG = 1;
    /**
     * One of TASK_TYPE, MAIL_TYPE or MESSAGE_TYPE, taken from the "source" extra and sent to the
     * server as the task's origin.
     */
    private int mCreateType;
    private String id;// 邮件转任务，邮件的id
    private String uuid;// 邮箱用户身份标识
    private String mTaskName;
    private String mTaskDescription = "";
    private String mailID;
    /**
     * JSON array text of the member ids sent at creation, kept so the mail path can store the same
     * list after binding.
     */
    private String mMember;
    private int mMsgId;// 消息转任务时，需要将该消息打标
    private final int TASK_TYPE = 0;
    private final int MAIL_TYPE = 1;
    private final int MESSAGE_TYPE = 2;
    /**
     * Limits passed both to the text watchers and to the prefill truncation in mSetTitleOrDes, so
     * prefilled text already fits the watcher's limit.
     */
    private int MAX_NAME_LENGTH = 30;
    private int MAX_DES_LENGTH = 200;
    private ContactInfo contact;// 其他方式增加的联系人
    private ContactInfo mContact;// 自己的联系人信息

    private ArrayList<ContactInfo> selectedList;// 保存添加的成员列表

    private MemberAdapter mAdapter;

    /**
     * Extra key under which a caller passes a single ContactInfo to add as a member next to the
     * creator.
     */
    public final String CREATE_TASK_CONTACTINFO = "key_create_task_contactinfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData must run before initView, which reads mCreateType, mTaskName and
        // mTaskDescription, and before loadData, which fills the adapter created in initData.
        setContentView(R.layout.taskflow_create_layout);
        initData();
        initDatePicker();
        initView();
        loadData();

        // A Handler built here binds to the main thread's looper, so changeHandlerMessage can be
        // called from the mail sender thread or request callbacks and the toast still runs on the
        // UI thread.
        mHandler = new Handler() {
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

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the agent sees this screen's visible span.
        UEProbAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
    }

    private void initData() {
        mTaskFlowRequestEngine = new TaskFlowRequestEngine();

        selectedList = new ArrayList<ContactInfo>();

        // Defaults to a plain task; with extras present, getInt("source") also yields 0
        // (TASK_TYPE) when the key is missing.
        mCreateType = TASK_TYPE;
        Intent intent = this.getIntent();
        if (intent != null) {
            mCreateType = TASK_TYPE;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                MyLogger.getLogger().d("createTaskActivity1中initdata()中其他方式创建");
                id = extras.getString("id");
                uuid = extras.getString("uuid");
                mTaskName = extras.getString("title");
                mCreateType = extras.getInt("source");
                // A missing "msg" extra overwrites the "" default with null; mSetTitleOrDes turns
                // null back into an empty string before use.
                mTaskDescription = extras.getString("msg");
                // Row id of the chat message to mark after a message-to-task succeeds; 0 when not
                // supplied.
                mMsgId = extras.getInt("msg_id");
                contact = intent.getParcelableExtra(CREATE_TASK_CONTACTINFO);
            } else {
                MyLogger.getLogger().d("createTaskActivity1中initdata()中直接创建任务");
                mCreateType = TASK_TYPE;
            }
        } else {
            MyLogger.getLogger().d("createTaskActivity1中initdata()中intent为空");
        }

        // The adapter holds selectedList itself, so later add/clear calls on the list only need
        // notifyDataSetChanged.
        mAdapter = new MemberAdapter(this, selectedList, MemberAdapter.CREATE_TYPE, false);

    }

    private void initView() {
        mTaskTitle = (EditText) findViewById(R.id.task_title_input);
        mTaskDes = (EditText) findViewById(R.id.task_des_input);
        mTaskMail = (TextView) findViewById(R.id.tv_mail);
        mTaskMember = (GridView) findViewById(R.id.gv_member);
        mDeadline = (TextView) findViewById(R.id.task_set_deadline);
        mCreateProcess = (RelativeLayout) findViewById(R.id.rl_progress);
        mTaskNameLayout = (RelativeLayout) findViewById(R.id.task_title_input_layout);
        mTaskDesLayout = (RelativeLayout) findViewById(R.id.task_des_input_layout);

        // Tapping anywhere in the surrounding row focuses the field and opens the keyboard, giving
        // a larger touch target than the EditText.
        mTaskNameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyLogger.getLogger().d("createTaskActivity1中点击编辑任务名称");
                getEditFocus(mTaskTitle);
            }
        });

        mTaskDesLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyLogger.getLogger().d("createTaskActivity1中点击编辑任务描述");
                getEditFocus(mTaskDes);
            }
        });

        if (mCreateType == MAIL_TYPE) {// 从邮件创建任务
            MyLogger.getLogger().d("createTaskActivity1中邮件创建任务");
            mTaskMail.setVisibility(View.VISIBLE);
        } else {
            MyLogger.getLogger().d("createTaskActivity1中其他方式创建任务");
            mTaskMail.setVisibility(View.GONE);
        }

        // Opens the source mail by the same id and uuid that generateSendMail and markMail use;
        // the link is only shown for mail-created tasks.
        mTaskMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.getLogger().d("createTaskActivity1中查看原始邮件");
                Intent intent = new Intent(CreateTaskActivity1.this, MailReceiveDetailActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("uuid", uuid);
                intent.putExtra("type", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Mail subjects prefill the title and message text prefills the description, each cut to
        // the field's limit; a plain task starts with both empty.
        if (mCreateType == MAIL_TYPE) {
            MyLogger.getLogger().d("createTaskActivity1中限制邮件转任务的任务名称大小为30");
            mSetTitleOrDes("", mTaskTitle, mTaskName, 0, MAX_NAME_LENGTH);
        } else if (mCreateType == MESSAGE_TYPE) {
            MyLogger.getLogger().d("createTaskActivity1中限制消息转任务的任务描述大小为200");
            mSetTitleOrDes("", mTaskDes, mTaskDescription, 0, MAX_DES_LENGTH);
        }

        mDeadline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // 新建对话框，显示
                MyLogger.getLogger().d("createTaskActivity1中设定任务截止时间");
                mDatePickerDialog.show();
            }

        });

        // Each watcher gets its field's hint text, limit and too-long message, so title and
        // description enforce their own limits.
        mTaskTitle.addTextChangedListener(new MyNewTextWatcher(this.getResources().getString(
                R.string.task_default_name), MAX_NAME_LENGTH, this, mTaskTitle, getString(R.string.task_name_too_big)));
        mTaskDes.addTextChangedListener(new MyNewTextWatcher(this.getResources().getString(
                R.string.task_default_des), MAX_DES_LENGTH, this, mTaskDes, getString(R.string.task_des_too_big)));

        mTaskMember.setAdapter(mAdapter);

    }

    /**
     * Prefills an EditText: null becomes "", text longer than length is cut to substring(start,
     * length), emoji codes become spans, and the cursor goes to the end. With start 0 and length
     * 30, a 45-character subject keeps its first 30 characters.
     */
    private void mSetTitleOrDes(String mDefault, EditText mEditText, String string, int start, int length) {
        mEditText.setHint(mDefault);
        CharSequence s;
        if (TextUtils.isEmpty(string)) {
            string = "";
        }

        if (!TextUtils.isEmpty(string) && string.length() > length) {
            string = string.substring(start, length);
        }

        s = EmojiManager.addSmileySpans(string);
        mEditText.setText(s);
        mEditText.setSelection(mEditText.getText().length());
    }

    /**
     * Focus alone does not raise the keyboard, so the input method is asked explicitly to show it
     * for this field.
     */
    private void getEditFocus(EditText mEditText) {
        mEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mEditText, 0);
    }

    /**
     * The picker opens on today's date; picking a day sets the label to "yyyy/m/d" and
     * taskDeadLine to 23:59:59 local time on that day.
     */
    private void initDatePicker() {
        MyLogger.getLogger().d("createTaskActivity1中initDatePicker()");
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // create a Dialog with set the data
        DatePickerDialog.OnDateSetListener dateDialog = new DatePickerDialog.OnDateSetListener() {

            // Initialized with the set date
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based, so 1 is added only for the label while the Date
                // setters below take the 0-based value.
                int month = monthOfYear + 1;
                int day = dayOfMonth;
                mDeadline.setText(new StringBuilder().append(year).append("/").append(month).append("/").append(day));

                Date date = new Date();
                // Moving to day 1 first keeps the year and month changes from rolling over. If
                // today is Jan 31 and Feb 10 is picked, setMonth(1) on Jan 31 would give "Feb 31",
                // which becomes Mar 3, and setDate(10) would then give Mar 10.
                date.setDate(1);
                date.setYear(year - 1900);
                date.setMonth(monthOfYear);
                date.setDate(dayOfMonth);
                // 23:59:59 makes the deadline cover the whole chosen day rather than its start.
                date.setHours(23);
                date.setMinutes(59);
                date.setSeconds(59);

                taskDeadLine = date.getTime();
                MyLogger.getLogger().d("createTaskActivity1中设定截止时间为" + taskDeadLine);
            }
        };
        mDatePickerDialog = new DatePickerDialog(CreateTaskActivity1.this, dateDialog, year, month, day);
    }

    /**
     * Rebuilds the member list from scratch: the creator first, then the contact passed in the
     * intent, if any.
     */
    private void loadData() {
        MyLogger.getLogger().d("createTaskActivity1中调用loadData");
        selectedList.clear();
        // The creator is looked up by ProfileDO's uid, which is matched against contact phone
        // numbers in obtainData.
        mContact = obtainData(ProfileDO.getInstance().uid);
        if (mContact != null) {
            MyLogger.getLogger().d("createTaskActivity1中创建者信息不为空");
            selectedList.add(mContact);
        } else {
            MyLogger.getLogger().d("createTaskActivity1中创建者信息为空");
        }

        if (contact != null) {
            MyLogger.getLogger().d("createTaskActivity1中增加的任务成员信息不为空");
            selectedList.add(contact);
        } else {
            MyLogger.getLogger().d("createTaskActivity1中增加的任务成员信息为空");
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the address book entry whose phone matches uid; an empty uid or no match falls back
     * to the placeholder built by TaskMessageChangeUtil.createUnknownAvatar.
     */
    private ContactInfo obtainData(String uid) {
        ContactInfo mContact = null;
        if (TextUtils.isEmpty(uid)) {
            MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid + "为空");
            mContact = TaskMessageChangeUtil.createUnknownAvatar(this, uid);
        } else {
            MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid);
            mContact = ContactsUtil.getInstance(this).getContactByPhone(uid);
            if (mContact == null) {
                MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid + "获取信息为空");
                mContact = TaskMessageChangeUtil.createUnknownAvatar(this, uid);
            } else {
                MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid + "获取信息不为空");
            }
        }
        return mContact;
    }

    public void onBack(View v) {
        doBack();
    }

    /**
     * Asks for confirmation before discarding when the member list is non-empty, a deadline was
     * set, or either text field has content; otherwise it closes at once.
     */
    private void doBack() {
        MyLogger.getLogger().d("createTaskActivity1中调用doback");
        if (selectedList.size() > 0 || taskDeadLine != 0 || !mTaskTitle.getText().toString().equals("")
                || !"".equals(mTaskDes.getText().toString())) {
            MyLogger.getLogger().d("createTaskActivity1中调用doback时用户输入部分信息弹出会话框确认是否取消创建");
            DialogFactory.getConfirmDialog(CreateTaskActivity1.this, -1, R.string.task_back_tip, R.string.task_no,
                    R.string.task_yes, null, new View.OnClickListener() {

                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
        } else {
            MyLogger.getLogger().d("createTaskActivity1中调用doback直接退出");
            finish();
        }
    }

    public void onConfirm(View v) {
        MyLogger.getLogger().d("createTaskActivity1中调用onConfirm");
        // Blocks creation only when both the member list is empty and no creator contact was
        // loaded.
        if (selectedList.size() == 0 && mContact == null) {
            MyLogger.getLogger().d("任务执行人不能为空");
            changeHandlerMessage(this.getResources().getString(R.string.task_content_tip));
        } else {
            MyLogger.getLogger().d("创建任务");
            createTask(mTaskTitle.getText().toString().trim(), mTaskDes.getText().toString().trim());
        }
    }

    /**
     * Shows the progress overlay, then sends the title, description, member ids, deadline and
     * source type; the overlay is hidden again by toastTip when any result message arrives.
     */
    private void createTask(String taskNameText, String des) {
        MyLogger.getLogger().d("隐藏软键盘，弹出progressbar");
        hideSoftInput(mTaskTitle);
        hideSoftInput(mTaskDes);
        mCreateProcess.setVisibility(View.VISIBLE);
        JSONArray array = new JSONArray();
        // The creator is left out of the member array because the creator's uid is sent
        // separately. With members [self, A, B], the array is ["A","B"].
        for (ContactInfo contact : selectedList) {
            MyLogger.getLogger().d("添加任务成员id");
            if (!contact.tele.equals(ProfileDO.getInstance().uid)) {
                array.put(contact.tele);
            }
        }
        mMember = array.toString();
        mTaskFlowRequestEngine.createTask(ProfileDO.getInstance().uid, taskNameText, array.toString(), taskDeadLine,
                mCreateType, des, new TaskFlowRequestInterface.CreateTaskCallback() {
                    @Override
                    public void createTaskCallback(Task taskCircle, TaskResult taskResult, String result) {
                        // A null result string means no response arrived; otherwise taskResult's
                        // code 0 is success and any other code shows the server's error text.
                        if (result != null) {
                            if (taskResult.getResult() == 0) {
                                mTask = taskCircle;
                                // Locks both fields once the server has the task, so text shown
                                // during mail sending and binding matches what was created.
                                mTaskTitle.setEnabled(false);
                                mTaskDes.setEnabled(false);

                                // For a mail task, success is reported only after the mail is sent
                                // and bound, in sendMailId; other types finish here.
                                if (mCreateType == MAIL_TYPE) {
                                    MyLogger.getLogger().d("邮件转任务第一次请求成功，发送邮件");
                                    sendMail();
                                } else {
                                    MyLogger.getLogger().d("任务创建成功");
                                    createSuccess(taskNameText, des, array.toString(), "");
                                }
                            } else {
                                MyLogger.getLogger().d("任务创建失败，原因是" + taskResult.getErrorMsg());
                                changeHandlerMessage(taskResult.getErrorMsg());
                            }
                        } else {
                            MyLogger.getLogger().d("任务创建失败，原因是网络连接超时");
                            changeHandlerMessage(CreateTaskActivity1.this.getResources().getString(
                                    R.string.network_connect_toolong));
                        }
                    }
                });
    }

    /**
     * Posts a toast message to mHandler; safe to call from any thread because mHandler runs on the
     * main looper.
     */
    private void changeHandlerMessage(String str) {
        Message msg = mHandler.obtainMessage();
        msg.what = TOAST_MSG;
        msg.obj = str;
        mHandler.sendMessage(msg);
    }

    private void toastTip(String message) {
        // Hiding the progress overlay here means every success or failure message also ends the
        // busy state.
        mCreateProcess.setVisibility(View.INVISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    MailConfigDO mailConfig;

    /**
     * A null mail means some member has no email address, so nothing is sent and the task is
     * reported as failed.
     */
    private void sendMail() {
        MailEntity prepareMail = generateSendMail();
        if (prepareMail == null) {
            MyLogger.getLogger().d("sendMail时，邮件为空无法发送");
            changeHandlerMessage("平台邮箱为空，创建任务失败，请联系管理员！！！");
        } else {
            MyLogger.getLogger().d("createTaskAcitivty1调用sendMail");
            // A one-off looper thread runs the send; the quit runnable is queued after SendThread,
            // and since a looper handles messages in order, the thread stops only after the send
            // has finished.
            final HandlerThread mailsender = new HandlerThread("mail_list_loader", Process.THREAD_PRIORITY_BACKGROUND);
            mailsender.start();
            Handler mailSendHandler = new Handler(mailsender.getLooper());
            mailSendHandler.post(new SendThread(prepareMail));
            mailSendHandler.post(new Runnable() {
                @Override
                public void run() {
                    mailsender.quit();
                }
            });
        }
    }

    /**
     * Copies the original mail into a new outgoing one addressed to every member, including the
     * creator, as "name<email>" joined by commas. Sets mailConfig, which SendThread reads, so it
     * must run before the send is posted.
     */
    private MailEntity generateSendMail() {
        MyLogger.getLogger().d("createTaskAcitivty1调用generateSendMail");
        MailEntity prepareMail = new MailEntity();

        MailEntity oldMail = MailProviderManager.getInstance(this).getMailById(uuid, id);
        mailConfig = MailConfigDO.getInstance(uuid);
        // The copy starts from oldMail; clearing the remote id makes the send treat it as a new
        // message rather than the stored one.
        prepareMail = oldMail.deepMailCopy();
        prepareMail.setMailRemoteId(null);

        prepareMail.setSubject("[任务]" + oldMail.getSubject());
        prepareMail.setTime(new Date().getTime());
        prepareMail.setFrom("<" + mailConfig.getMailAddress() + ">");
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < selectedList.size(); i++) {
            ContactInfo contact = selectedList.get(i);
            // One member without an email aborts the whole mail and returns null, so no partial
            // recipient list is ever sent.
            if (TextUtils.isEmpty(contact.email)) {
                MyLogger.getLogger().d("createTaskAcitivty1调用generateSendMail用户邮箱为空");
                return null;
            }
            builder.append(contact.name).append("<").append(contact.email).append(">");
            if (i < selectedList.size() - 1) {
                builder.append(",");
            }
        }
        prepareMail.setTo(builder.toString());
        prepareMail.setCc("");
        prepareMail.setTextType(false);
        // The mail is filed under the account's sent folder index from mailConfig.
        prepareMail.setMailType(mailConfig.getSentIndex());
        return prepareMail;
    }

    /**
     * Although it extends Thread, it is only posted as a Runnable, so run executes on the mail
     * sender's looper thread and no separate thread is started.
     */
    class SendThread extends Thread {
        private MailEntity mail;

        public SendThread(MailEntity mail) {
            super();
            this.mail = mail;
        }

        @Override
        public void run() {
            super.run();
            MyLogger.getLogger().d("createTaskAcitivty1发送邮件线程run");
            SendHandler send = SendHandler.getInstance(mailConfig);
            Multipart multipart = null;
            // A failure while building the multipart ends the send and reports the task as failed.
            try {
                // With attachments, each local file is added to a plain MimeMultipart; otherwise
                // an "alternative" multipart is used for the body.
                if (mail.isAttachmentFlag() && mail.getAttachment() != null && mail.getAttachment().size() > 0) {
                    multipart = new MimeMultipart();
                    for (int i = 0; i < mail.getAttachment().size(); i++) {
                        send.addAttachment(mail.getAttachment().get(i).getLocalPath(), multipart);
                    }
                } else {
                    multipart = new MimeMultipart("alternative");
                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
                changeHandlerMessage(getResources().getString(R.string.add_task_failed));
                return;
            }
            // doTaskSend returns the sent mail's id; sendMailId treats an empty value as a failed
            // send.
            mailID = send.doTaskSend(uuid, mail, multipart);
            sendMailId();
        }
    }

    /**
     * Binds the sent mail to the task only if the send produced an id and the server gave the task
     * a non-zero id; otherwise creation is reported as failed.
     */
    private void sendMailId() {
        if (!TextUtils.isEmpty(mailID) && mTask != null && mTask.getTaskID() != 0) {
            // The mail id is sent Base64-encoded from its bytes in the platform default charset;
            // the DEFAULT flag can add line breaks to the encoded text.
            mTaskFlowRequestEngine.bindTaskAndMail(mTask.getTaskID(),
                    Base64.encodeToString(mailID.getBytes(), Base64.DEFAULT),
                    new TaskFlowRequestInterface.BindTaskAndMailCallBack() {

                        @Override
                        public void bindTaskAndMailCallBack(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jobj = new JSONObject(result);
                                    // A response without a "result" field keeps -1 and takes the
                                    // failure path.
                                    int mTaskresult = -1;
                                    if (jobj.has("result")) {
                                        mTaskresult = jobj.getInt("result");
                                    }
                                    if (mTaskresult == 0) {
                                        long createTime = 0;
                                        if (jobj.has("create_time")) {
                                            createTime = jobj.getLong("create_time");
                                        }

                                        // A missing or zero create_time leaves the task's existing
                                        // create time unchanged.
                                        if (createTime != 0) {
                                            mTask.setCreateTime(createTime);
                                        }
                                        // Title and description are re-read from the disabled
                                        // fields, and mMember is used here because this callback
                                        // cannot see createTask's local array.
                                        createSuccess(mTaskTitle.getText().toString().trim(), mTaskDes.getText()
                                                .toString().trim(), mMember, mailID);
                                        // The source mail is flagged only after the task is stored
                                        // locally, so a failed bind leaves the mail unmarked.
                                        markMail();
                                        MailToTaskUtil.refreshMail();
                                    } else {
                                        String error = "";
                                        if (jobj.has("error_msg")) {
                                            error = jobj.getString("error_msg");
                                        }
                                        // An empty or missing server message falls back to the
                                        // generic "add task failed" text.
                                        if (TextUtils.isEmpty(error)) {
                                            changeHandlerMessage(getResources().getString(R.string.add_task_failed));
                                        } else {
                                            changeHandlerMessage(error);
                                        }
                                    }
                                } catch (JSONException e) {
                                    MyLogger.getLogger("all").e("", e);
                                    changeHandlerMessage(getResources().getString(R.string.add_task_failed));
                                }
                            } else {
                                changeHandlerMessage(CreateTaskActivity1.this.getResources().getString(
                                        R.string.network_connect_toolong));
                            }
                        }
                    });
        } else {
            MyLogger.getLogger().d("createTaskAcitivty1发送邮件失败");
            changeHandlerMessage(getResources().getString(R.string.add_task_failed));
        }
    }

    /**
     * Re-reads the source mail, sets its task flag bit through MailState while keeping its other
     * state bits, and writes the updated state back.
     */
    private void markMail() {
        MyLogger.getLogger().d("createTaskActivity1中调用markmail");
        MailEntity mailTmp = MailProviderManager.getInstance(this).getMailById(uuid, id);
        int state = mailTmp.getMailState();
        MailState ms = new MailState(state);
        ms.setTaskFlag(true);
        mailTmp.setMailState(ms.getMailState());
        MailProviderManager.getInstance(this).updateMail(uuid, mailTmp);
    }

    /**
     * Shows the success toast, stores the task locally with its members, deadline, type,
     * description and mail id (empty for non-mail tasks), then opens its detail screen.
     */
    private void createSuccess(String name, String des, String member, String mail_id) {
        MyLogger.getLogger().d("createTaskActivity1跳转到任务详情界面");
        changeHandlerMessage(getResources().getString(R.string.add_task_success));
        DaoFactory.getTaskDaoInstance(this).insertTaskTable(mTask, name, member, taskDeadLine, mCreateType, des,
                mail_id);
        Intent intent = new Intent();
        intent.setClass(CreateTaskActivity1.this, TaskContentActivity.class);
        intent.putExtra("taskid", mTask.getTaskID());
        startActivity(intent);
        // finish() only schedules the close, so the message-marking step below still runs.
        finish();

        if (mCreateType == MESSAGE_TYPE) {// 将消息打标志表示已转为任务(已拆任务)
            MyLogger.getLogger().d("createTaskActivity1中消息转任务成功后将消息打标");
            ContentValues values = new ContentValues();
            // Marks the source chat message by writing "task" into its _backup1 column, matched on
            // _id = mMsgId.
            values.put("_backup1", "task");
            getContentResolver().update(RcsContract.Message.CONTENT_URI, values, "_id =? ",
                    new String[] { String.valueOf(mMsgId) });
        }
    }

    /**
     * Hides the keyboard for this field's window and drops focus, so neither field keeps the caret
     * while the request runs.
     */
    private void hideSoftInput(EditText mEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mEditText.clearFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode rather than requestCode, so any screen returning
        // RESULT_CODE_TO_TASKFLOW is handled here.
        switch (resultCode) {
            case SelectContactTreeActivity.RESULT_CODE_TO_TASKFLOW:
                MyLogger.getLogger().d("createTaskActivity1选人成功后返回");
                ArrayList<ContactInfo> addList = data.getParcelableArrayListExtra("key_result_to_taskflow");
                if (addList != null && addList.size() > 0) {
                    MyLogger.getLogger().d("createTaskActivity1选人后更新成员列表");
                    // Picked contacts are appended to the current list without checking against
                    // existing members.
                    selectedList.addAll(addList);
                    mAdapter.setmContactList(selectedList);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the phone ids of current members so the picker can show them as already selected; the
     * result returns to onActivityResult.
     */
    public void onSelect() {
        MyLogger.getLogger().d("createTaskActivity1跳转到选人界面");
        Intent intent = new Intent(CreateTaskActivity1.this, SelectContactTreeActivity.class);
        intent.putExtra("key_request_from", SelectContactTreeActivity.REQ_FROM_TASKFLOW);
        ArrayList<String> list = new ArrayList<String>();
        for (ContactInfo contact : selectedList) {
            list.add(contact.tele);
        }
        intent.putStringArrayListExtra("key_selected_uid_list", list);
        this.startActivityForResult(intent, SelectContactTreeActivity.REQ_FROM_TASKFLOW);
    }

}
