/*
 * Builds and submits a new task, started from scratch, from a mail or from a chat message
 * depending on the "source" extra. The user sets a title, a description edited in
 * TaskEditDesActivity, a deadline and a member list that starts with the current user's contact
 * plus any contact passed in. onConfirm validates these and sends a create request through
 * TaskFlowRequestEngine. A plain or message task is finished from that reply; for a mail task the
 * original mail is copied and re-sent to every member on a short-lived HandlerThread, and the new
 * mail id is bound to the task in a second request. On success the task is stored locally, the
 * source mail or message is marked and TaskContentActivity opens; each outcome is reported as a
 * toast through mHandler, which also hides the progress overlay.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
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
import com.evrerel.ercs.taskflow.util.MyDatePickerDialog;
import com.evrerel.ercs.taskflow.util.MyNewTextWatcher;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestEngine;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface;
import com.evrerel.ercs.taskflow.util.TaskMessageChangeUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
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
 * 任务加成员部分
 * 任务创建分为两次请求，第一次生成任务，返回taskid，第二次绑定任务和邮件
 *
 */
public class CreateTaskActivity extends Activity {

    private String id;// 邮件id
    /**
     * Used with id to look up the source mail (getMailById(uuid, id)) and to load the MailConfigDO
     * for the sending account.
     */
    private String uuid;// 邮件uuid
    /**
     * Set only when the first create request returns result 0; sendMailId, createSuccess and the
     * bind callback all read it afterwards.
     */
    private Task mTask;// taskid及任务创建者信息
    private TaskFlowRequestEngine mTaskFlowRequestEngine;// 任务协议处理类
    private EditText mTaskTitle;// 任务名称控件
    private TextView mTaskDes;// 任务描述控件
    private TextView mTaskMail;// 原始邮件
    private GridView mTaskMember;// 任务成员列表控件
    private TextView mMemberNum;//任务成员数目
    private TextView mDeadline;// 任务期限设置控件
    private RelativeLayout mCreateProcess; // 任务加载控件
    /**
     * Created on the main thread at the end of onCreate, so toasts requested from the mail-sending
     * thread or request callbacks are shown on the UI thread.
     */
    private Handler mHandler;// 在主线程显示toast
    /**
     * Written by SendThread on the background mail thread and read right after by sendMailId on
     * that same thread.
     */
    private String mailID;// 创建后返回邮件id
    /**
     * JSON array of member phone numbers from createTask, kept so the later bind callback can
     * store the same member list.
     */
    private String mMember;// 任务成员
    private MyDatePickerDialog mDatePickerDialog;// 任务截至时间选择控件
    private String mTaskName;// 邮件主题

    /**
     * Zero means no deadline chosen; doBack and onConfirm both treat 0 as unset.
     */
    private long taskDeadLine = 0;// 任务截至时间
    private String mTaskDescription = "";// 任务描述
    private int mCreateType;// 任务来源：0:默认，1:邮件，2:消息
    public static final String CREATE_TASK_CONTACTINFO = "key_create_task_contactinfo";
    private int mMsgId;// 消息id
    private ArrayList<ContactInfo> selectedList;// 任务参与人列表
    private ContactInfo contact;
    private ContactInfo mContact;
    private MemberAdapter mAdapter;// 任务参与人适配器
    private RelativeLayout mTaskNameLayout;// 任务主题获取焦点layout
    private RelativeLayout mTaskDesLayout;// 任务描述获取焦点layout

    /**
     * Compared against the int read from the "source" extra; TASK_TYPE is also what a missing
     * extra yields.
     */
    private final int TASK_TYPE = 0;
    private final int MAIL_TYPE = 1;
    private final int MESSAGE_TYPE = 2;
    /**
     * Title limit, enforced both live by MyNewTextWatcher and again in onConfirm on the trimmed
     * text.
     */
    private int MAX_NAME_LENGTH = 30;
    private int MAX_DES_LENGTH = 1000;
    /**
     * Mirror of the last description returned by TaskEditDesActivity; mTaskDescription is the
     * value actually submitted.
     */
    private String mTaskDesString = "";
    private static final int TOAST_MSG = 1;
    /**
     * Assigned in generateSendMail before SendThread is posted, and read by SendThread to get its
     * SendHandler.
     */
    MailConfigDO mailConfig;// 邮件相关配置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The init calls must keep this order: initView reads the fields set by initData, and
        // loadData calls notifyDataSetChanged on the adapter that initView creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskflow_create_layout);

        initData();
        initDatePicker();
        initView();
        loadData();
        // No-arg Handler binds to the looper of the calling (main) thread; only TOAST_MSG is acted
        // on.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case TOAST_MSG:
                        // Every message, success or failure, goes through toastTip and so also
                        // hides the progress overlay.
                        toastTip(msg.obj.toString());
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
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    /**
     * 邮件转任务传过来的相关数据id,uuid
     */
    private void initData() {
        mTaskFlowRequestEngine = new TaskFlowRequestEngine();
        selectedList = new ArrayList<ContactInfo>();
        mCreateType = TASK_TYPE;
        Intent intent = getIntent();
        if (intent != null) {
            mCreateType = TASK_TYPE;
            Bundle data = intent.getExtras();
            if (data != null) {
                MyLogger.getLogger().d("createTaskActivity1中initdata()中其他方式创建");
                id = data.getString("id");
                uuid = data.getString("uuid");
                mTaskName = data.getString("title");
                // Bundle.getInt returns 0 when "source" is absent, so an intent with extras but no
                // source is treated as a plain task.
                mCreateType = data.getInt("source");
                mTaskDescription = data.getString("msg");
                // Normalised to "" so later length checks and doBack never see null.
                if(TextUtils.isEmpty(mTaskDescription)){
                    mTaskDescription = "";
                }
                // Defaults to 0 when absent; only used in createSuccess for message-sourced tasks.
                mMsgId = data.getInt("msg_id");
                // Optional extra member that loadData adds after the creator.
                contact = intent.getParcelableExtra(CREATE_TASK_CONTACTINFO);
            } else {
                MyLogger.getLogger().d("createTaskActivity1中initdata()中直接创建任务");
                mCreateType = TASK_TYPE;
            }
        } else {
            MyLogger.getLogger().d("createTaskActivity1中initdata()中intent为空");
        }

    }

    private void initView() {
        mTaskTitle = (EditText) findViewById(R.id.task_title_input);
        mTaskDes = (TextView) findViewById(R.id.task_des_input);
        mTaskMail = (TextView) findViewById(R.id.tv_mail);
        mTaskMember = (GridView) findViewById(R.id.gv_member);
        mMemberNum = (TextView)findViewById(R.id.tv_member_num);
        mDeadline = (TextView) findViewById(R.id.task_set_deadline);
        mCreateProcess = (RelativeLayout) findViewById(R.id.rl_progress);

        mTaskNameLayout = (RelativeLayout) findViewById(R.id.task_title_input_layout);
        mTaskDesLayout = (RelativeLayout) findViewById(R.id.task_des_input_layout);

        mTaskNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.getLogger().d("createTaskActivity1中点击编辑任务名称");
                // Tapping anywhere in the title row focuses the EditText and opens the soft
                // keyboard.
                getEditFocus(mTaskTitle);
            }
        });

        mTaskDesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited text comes back in onActivityResult under TASK_DES_RESULT_CODE.
                Intent intent = new Intent(CreateTaskActivity.this, TaskEditDesActivity.class);
                intent.putExtra("taskdes", mTaskDescription);
                startActivityForResult(intent, TaskEditDesActivity.TASK_DES_REQUEST_CODE);
            }
        });

        // 如果是邮件转任务则显示原始邮件
        if (mCreateType == MAIL_TYPE) {
            MyLogger.getLogger().d("createTaskActivity1中邮件创建任务");
            mTaskMail.setVisibility(View.VISIBLE);
        } else {
            MyLogger.getLogger().d("createTaskActivity1中其他方式创建任务");
            mTaskMail.setVisibility(View.GONE);
        }

        // 查看原邮件详细内容
        mTaskMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.getLogger().d("createTaskActivity1中查看原始邮件");
                // Reopens the source mail with the same id and uuid this screen received; type 1
                // and FLAG_ACTIVITY_NEW_TASK are passed as the detail screen expects.
                Intent intent = new Intent(CreateTaskActivity.this, MailReceiveDetailActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("uuid", uuid);
                intent.putExtra("type", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        if (mCreateType == MAIL_TYPE) {
            MyLogger.getLogger().d("createTaskActivity1中限制邮件转任务的任务名称大小为30");
            // Prefills the title with the mail subject (with emoji spans) and leaves no hint.
            mSetTitleOrDes("", mTaskTitle, mTaskName, TASK_TYPE, MAX_NAME_LENGTH);
        } else if (mCreateType == MESSAGE_TYPE) {
            MyLogger.getLogger().d("createTaskActivity1中限制消息转任务的任务描述大小为1000");
            // mTaskDescription already holds this message text from initData, so it is submitted
            // unchanged unless the user edits it.
            mTaskDes.setText(EmojiManager.addSmileySpans(mTaskDescription));
        }

        // 设置截止时间
        findViewById(R.id.task_deadline_input_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MyLogger.getLogger().d("createTaskActivity1中设定任务截止时间");
                mDatePickerDialog.show();
            }
        });

        // Uses the same MAX_NAME_LENGTH as onConfirm and shows task_name_too_big when exceeded.
        mTaskTitle.addTextChangedListener(new MyNewTextWatcher(getResources().getString(R.string.task_default_name), MAX_NAME_LENGTH,
                this, mTaskTitle, getResources().getString(R.string.task_name_too_big)));

        // The adapter is given selectedList itself, so later additions to the list appear once
        // notifyDataSetChanged is called.
        mAdapter = new MemberAdapter(CreateTaskActivity.this, selectedList, TASK_TYPE, false,mMemberNum);
        mTaskMember.setAdapter(mAdapter);
    }

    /**
     * 设置任务名称和描述信息
     *
     * @param mDefault
     *            :提示名称
     * @param mEditText
     *            :显示名称的控件
     * @param text
     *            :名称信息
     * @param start
     *            :开始默认光标位置
     * @param length
     *            :名称最大长度
     */
    private void mSetTitleOrDes(String mDefault, EditText mEditText, String text, int start, int length) {
        // Of the parameters, only mDefault, mEditText and text affect the result.
        mEditText.setHint(mDefault);
        // Null or empty text becomes "", then emoji codes are turned into smiley spans.
        CharSequence s = EmojiManager.addSmileySpans((TextUtils.isEmpty(text) ? "" : text));
        mEditText.setText(s);
        // Puts the cursor after the last character so typing continues at the end.
        mEditText.setSelection(mEditText.getText().length());
    }

    private void getEditFocus(EditText mEditText) {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, 0);

    }

    private void initDatePicker() {
        MyLogger.getLogger().d("createTaskActivity1中initDatePicker()");
        // The picker opens on today's date.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // No date-set listener; the chosen date is read from the picker inside the positive button
        // instead.
        mDatePickerDialog = new MyDatePickerDialog(this, null, year, month, day);
        mDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = mDatePickerDialog.getDatePicker();
                int year = datePicker.getYear();
                // DatePicker months are 0-based; +1 gives the displayed month, e.g. picker month 0
                // shows as 2024/1/15-style "1".
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                mDeadline.setText(year + "/" + month + "/" + day);

                Date date = new Date();
                // Day is set to 1 before changing month so the current day cannot overflow, e.g.
                // on Jan 31 choosing Feb 10 would otherwise roll Feb 31 to early March before
                // setDate(10).
                date.setDate(1);
                date.setYear(year - 1900);
                date.setMonth(month - 1);
                date.setDate(day);
                // The deadline is the end of the chosen day, 23:59:59 local time; milliseconds
                // keep whatever the current time had.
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
    }

    private void loadData() {
        MyLogger.getLogger().d("createTaskActivity1中调用loadData");
        // Rebuilt from scratch: the creator first, then the optional contact from the intent.
        selectedList.clear();
        // Looks up the current user by their uid from ProfileDO.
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

    private ContactInfo obtainData(String uid) {
        ContactInfo mContact;
        // Empty uid, or a uid with no stored contact, both fall back to a placeholder from
        // TaskMessageChangeUtil.createUnknownAvatar.
        if (TextUtils.isEmpty(uid)) {
            MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid + "为空");
            mContact = TaskMessageChangeUtil.createUnknownAvatar(CreateTaskActivity.this, uid);
        } else {
            MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid);
            mContact = ContactsUtil.getInstance(CreateTaskActivity.this).getContactByPhone(uid);
            if (mContact == null) {
                MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid + "获取信息为空");
                mContact = TaskMessageChangeUtil.createUnknownAvatar(CreateTaskActivity.this, uid);
            } else {
                MyLogger.getLogger().d("createTaskActivity1中增加的任务成员" + uid + "获取信息不为空");
            }
        }

        return mContact;
    }

    public void onBack(View v) {
        doBack();
    }

    private void doBack() {
        MyLogger.getLogger().d("createTaskActivity1中调用doback");
        // Leaves at once only when no member, no deadline, an empty title and an empty description
        // are all present; anything else asks for confirmation first.
        if (selectedList.size() <= 0 && taskDeadLine == 0 && mTaskTitle.getText().toString().equals("")
                && "".equals(mTaskDes.getText().toString())) {
            MyLogger.getLogger().d("createTaskActivity1中调用doback直接退出");
            finish();
        } else {
            MyLogger.getLogger().d("createTaskActivity1中调用doback时用户输入部分信息弹出会话框确认是否取消创建");
            DialogFactory.getConfirmDialog(CreateTaskActivity.this, -1, R.string.task_back_tip, R.string.task_no,
                    R.string.task_yes, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
        }
    }

    public void onConfirm(View v) {
        MyLogger.getLogger().d("createTaskActivity1中调用onConfirm");
        // Blocks creation only when both the member list is empty and no creator contact was
        // loaded.
        if (selectedList.size() == 0 && mContact == null) {
            MyLogger.getLogger().d("任务执行人不能为空");
            changeHandlerMessage(getResources().getString(R.string.task_content_tip));
        } else {

            String name = "";

            // The trimmed title is what gets validated and submitted.
            if (mTaskTitle.getText() != null) {
                name = mTaskTitle.getText().toString().trim();
            }

            boolean verifyName = true;
            boolean verifyDes = true;
            // Oversized fields are turned red; the checks below decide which tip to show.
            if (!TextUtils.isEmpty(name) && name.length() > MAX_NAME_LENGTH) {
                mTaskTitle.setTextColor(Color.RED);
                verifyName = false;
            }

            if (!TextUtils.isEmpty(mTaskDescription) && mTaskDescription.length() > MAX_DES_LENGTH) {
                mTaskDes.setTextColor(Color.RED);
                verifyDes = false;
            }

            // When both are too long, one combined tip is shown and focus goes to the title.
            if (!verifyDes && !verifyName) {
                mTaskDes.setTextColor(Color.RED);
                verifyTitleOrDes(getResources().getString(R.string.task_info_too_big), mTaskTitle);
            } else if (!verifyDes) {
                mTaskDes.setTextColor(Color.RED);
                changeHandlerMessage(getResources().getString(R.string.task_des_too_big));
            } else if (!verifyName) {
                verifyTitleOrDes(getResources().getString(R.string.task_name_too_big), mTaskTitle);
            } else if (taskDeadLine!=0 && taskDeadLine<System.currentTimeMillis()) {
                // A deadline of 0 skips this check; picking today still passes because the stored
                // time is 23:59:59.
                changeHandlerMessage("任务截止时间早于当前时间");
            } else {
                MyLogger.getLogger().d("创建任务");
                // Reached only when title, description and deadline all pass.
                createTask(name, mTaskDescription);
            }
        }
    }

    private void verifyTitleOrDes(String tip, EditText mEditText) {
        changeHandlerMessage(tip);
        mEditText.requestFocus();
        // Cursor goes to the trimmed text length, i.e. the end of the visible content.
        mEditText.setSelection(mEditText.getText().toString().trim().length());
    }

    private void createTask(final String taskNameText, final String des) {
        MyLogger.getLogger().d("隐藏软键盘，弹出progressbar");
        // The keyboard is hidden and the progress overlay shown until a toast hides it again.
        hideSoftInput(mTaskTitle);
        mCreateProcess.setVisibility(View.VISIBLE);

        // 获取参与人成员
        final JSONArray array = new JSONArray();
        for (ContactInfo contact : selectedList) {
            MyLogger.getLogger().d("添加任务成员id");
            // The creator's own phone number is left out of the members sent to the server.
            if(contact.tele.equals(ProfileDO.getInstance().uid)){
                continue;
            }
            array.put(contact.tele);
        }
        // Kept for the mail bind path, which calls createSuccess later without this local array.
        mMember = array.toString();

        // First request: creates the task and returns its id; for mail tasks a second request
        // binds the mail.
        mTaskFlowRequestEngine.createTask(ProfileDO.getInstance().uid, taskNameText, array.toString(), taskDeadLine,
                mCreateType, des, new TaskFlowRequestInterface.CreateTaskCallback() {
                    @Override
                    public void createTaskCallback(Task taskCircle, TaskResult taskResult, String result) {
                        // A null result string is treated as a network timeout.
                        if (result != null) {
                            // Result 0 is success; any other code shows the server's error
                            // message.
                            if (taskResult.getResult() == 0) {
                                mTask = taskCircle;
                                // Inputs are locked once the task exists, so the later bind step
                                // saves the same title and description.
                                mTaskTitle.setEnabled(false);
                                mTaskDes.setEnabled(false);
                                if (mCreateType == MAIL_TYPE) {
                                    MyLogger.getLogger().d("邮件转任务第一次请求成功，发送邮件");
                                    sendMail();
                                } else {
                                    MyLogger.getLogger().d("任务创建成功");
                                    // Non-mail tasks need no second request, so the mail id is
                                    // stored as "".
                                    createSuccess(taskNameText, des, array.toString(), "");
                                }

                            } else {
                                MyLogger.getLogger().d("任务创建失败，原因是" + taskResult.getErrorMsg());
                                changeHandlerMessage(taskResult.getErrorMsg());
                            }
                        } else {
                            MyLogger.getLogger().d("任务创建失败，原因是网络连接超时");
                            changeHandlerMessage(getResources().getString(R.string.network_connect_toolong));
                        }
                    }
                });

    }

    /**
     * 调用handler发送消息
     * 
     * @param str：message提示信息
     */
    private void changeHandlerMessage(String str) {
        // Posts instead of toasting directly so it can be called from any thread.
        Message msg = mHandler.obtainMessage();
        msg.what = TOAST_MSG;
        msg.obj = str;
        mHandler.sendMessage(msg);
    }

    /**
     * 弹框提示信息
     * 
     * @param message
     *            ：提示内容
     */
    private void toastTip(String message) {
        // Hiding the overlay here lets every outcome end the loading state.
        mCreateProcess.setVisibility(View.INVISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 发送邮件
     */
    private void sendMail() {
        MailEntity prepareMail = generateSendMail();
        // A null mail means some member has no email address, so nothing is sent.
        if (prepareMail == null) {
            MyLogger.getLogger().d("sendMail时，邮件为空无法发送");
            changeHandlerMessage("平台邮箱为空，创建任务失败，请联系管理员！！！");
            return;
        }
        MyLogger.getLogger().d("createTaskAcitivty1调用sendMail");
        // A dedicated looper thread at background priority keeps the network send off the UI
        // thread.
        final HandlerThread mailsender = new HandlerThread("mail_list_loader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mailsender.start();
        Handler mailSendHandler = new Handler(mailsender.getLooper());
        // SendThread is used as a Runnable, so its run executes on this HandlerThread and no extra
        // thread is started.
        mailSendHandler.post(new SendThread(prepareMail));
        // Queued after the send, so the looper quits only once sending and the bind request call
        // have returned.
        mailSendHandler.post(new Runnable() {
            @Override
            public void run() {
                mailsender.quit();
            }
        });
    }

    /**
     * 准备好邮件数据
     */
    private MailEntity generateSendMail() {
        MyLogger.getLogger().d("createTaskAcitivty1调用generateSendMail");
        MailEntity oldMail = new MailEntity();
        // Reloads the source mail by uuid and id; the fresh MailEntity above is replaced.
        oldMail = MailProviderManager.getInstance(this).getMailById(uuid, id);

        mailConfig = MailConfigDO.getInstance(uuid);

        // Works on a deep copy so the stored original mail is not changed.
        MailEntity prepareMail = oldMail.deepMailCopy();
        // Remote id is cleared so the copy is sent as a new mail.
        prepareMail.setMailRemoteId(null);
        prepareMail.setSubject("[任务]" + oldMail.getSubject());
        prepareMail.setTime(new Date().getTime());
        prepareMail.setFrom("<" + mailConfig.getMailAddress() + ">");

        String toAddress = "";
        // Every member, the creator included, becomes a recipient.
        for(int i=0; i<selectedList.size(); i++){
        	ContactInfo contact = selectedList.get(i);
        	if (TextUtils.isEmpty(contact.email)) {
                MyLogger.getLogger().d("createTaskAcitivty1调用generateSendMail用户邮箱为空");
                return null;
            }
        	// Recipients are joined as name<email> with commas, e.g. two members give
        	// "A<a@x>,B<b@y>" with no trailing comma.
        	toAddress += contact.name + "<" + contact.email + ">";
        	if(i<selectedList.size()-1){
        		toAddress += ",";
        	}
        }
        
        prepareMail.setTo(toAddress);

        prepareMail.setCc("");
        prepareMail.setTextType(false);
        // Mail type is set to the account's sent folder index from the config.
        prepareMail.setMailType(mailConfig.getSentIndex());
        return prepareMail;
    }

    /**
     * 发送邮件id
     */
    private void sendMailId() {

        // Fails unless the send returned a mail id and the first request produced a task with a
        // non-zero id.
        if (TextUtils.isEmpty(mailID) || mTask == null || mTask.getTaskID() == 0) {
            MyLogger.getLogger().d("createTaskAcitivty1发送邮件失败");
            changeHandlerMessage(getResources().getString(R.string.add_task_failed));
            return;
        }

        // Second request: binds the task id to the sent mail's id, which is Base64 encoded from
        // its default-charset bytes.
        mTaskFlowRequestEngine.bindTaskAndMail(mTask.getTaskID(),
                Base64.encodeToString(mailID.getBytes(), Base64.DEFAULT),
                new TaskFlowRequestInterface.BindTaskAndMailCallBack() {
                    @Override
                    public void bindTaskAndMailCallBack(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                // A missing "result" key leaves -1 and is handled as a failure.
                                int mTaskresult = -1;
                                if (jobj.has("result")) {
                                    mTaskresult = jobj.getInt("result");
                                }

                                if (mTaskresult == 0) {
                                    long createTime = 0;
                                    if(jobj.has("create_time")){
                                        createTime = jobj.getLong("create_time");
                                    }

                                    // The server's create time replaces the task's only when it is
                                    // non-zero.
                                    if(createTime != 0){
                                        mTask.setCreateTime(createTime);
                                    }

                                    // Title and description are read back from the views, which
                                    // were disabled after the first request so they still match
                                    // what was submitted.
                                    createSuccess(mTaskTitle.getText().toString().trim(), mTaskDes.getText().toString()
                                            .trim(), mMember, mailID);

                                    // The source mail is flagged and the mail list refreshed after
                                    // the task is saved.
                                    markMail();
                                    MailToTaskUtil.refreshMail();
                                } else {
                                    // Falls back to the generic add_task_failed text when the
                                    // server gives no error message.
                                    String error = "";
                                    if (jobj.has("error_msg")) {
                                        error = jobj.getString("error_msg");
                                    }
                                    if (TextUtils.isEmpty(error)) {
                                        changeHandlerMessage(getResources().getString(R.string.add_task_failed));
                                    } else {
                                        changeHandlerMessage(error);
                                    }
                                }

                            } catch (JSONException e) {
                                // A malformed response is logged and reported as a failure.
                                MyLogger.getLogger("all").e("", e);
                                changeHandlerMessage(getResources().getString(R.string.add_task_failed));
                            }

                        } else {
                            changeHandlerMessage(getResources().getString(R.string.network_connect_toolong));
                        }

                    }
                });
    }

    /**
     * Runs on the mail HandlerThread; builds the MIME body, sends the copied mail, then starts the
     * bind request.
     */
    class SendThread extends Thread {
        private MailEntity mail;

        public SendThread(MailEntity mail) {
            this.mail = mail;
        }

        @Override
        public void run() {
            super.run();
            MyLogger.getLogger().d("createTaskAcitivty1发送邮件线程run");
            Multipart multipart = null;
            // Relies on mailConfig having been set by generateSendMail before this is posted.
            SendHandler send = SendHandler.getInstance(mailConfig);
            try {
                // Attachments are added only when the flag is set and the list is non-empty, each
                // by its local file path.
                if (mail.isAttachmentFlag() && mail.getAttachment() != null && mail.getAttachment().size() > 0) {
                    multipart = new MimeMultipart();
                    for (int i = 0; i < mail.getAttachment().size(); i++) {
                        send.addAttachment(mail.getAttachment().get(i).getLocalPath(), multipart);
                    }
                } else {
                    // Without attachments the body uses the "alternative" subtype.
                    multipart = new MimeMultipart("alternative");
                }
            } catch (Exception e) {
                // Any failure building the body reports add_task_failed and stops before sending.
                MyLogger.getLogger("all").e("", e);
                changeHandlerMessage(getResources().getString(R.string.add_task_failed));
                return;
            }

            // The returned id is kept in mailID for sendMailId, which runs next on this same
            // thread.
            mailID = send.doTaskSend(uuid, mail, multipart);
            sendMailId();
        }
    }

    private void markMail() {
        MyLogger.getLogger().d("createTaskActivity1中调用markmail");
        // Reloads the source mail so the latest stored state is updated, not the sent copy.
        MailEntity mailTmp = MailProviderManager.getInstance(this).getMailById(uuid, id);
        int state = mailTmp.getMailState();
        MailState ms = new MailState(state);
        // Only the task flag is changed; the other state bits are kept through MailState.
        ms.setTaskFlag(true);
        mailTmp.setMailState(ms.getMailState());
        MailProviderManager.getInstance(this).updateMail(uuid, mailTmp);
    }

    private void createSuccess(String name, String des, String member, String mail_id) {
        MyLogger.getLogger().d("createTaskActivity1跳转到任务详情界面");
        // Shown first so it also hides the progress overlay.
        changeHandlerMessage(getResources().getString(R.string.add_task_success));
        // 本地存数据
        DaoFactory.getTaskDaoInstance(this).insertTaskTable(mTask, name, member, taskDeadLine, mCreateType, des,
                mail_id);
        // 跳转到详情界面
        Intent intent = new Intent();
        // Opens the new task's details by its server task id.
        intent.setClass(CreateTaskActivity.this, TaskContentActivity.class);
        intent.putExtra("taskid", mTask.getTaskID());
        startActivity(intent);
        // Code after finish still runs, so the message marking below is not skipped.
        finish();
        if (mCreateType == MESSAGE_TYPE) {
            MyLogger.getLogger().d("createTaskActivity1中消息转任务成功后将消息打标");
            ContentValues values = new ContentValues();
            // Tags the source message row (by mMsgId) with "task" in its _backup1 column.
            values.put("_backup1", "task");
            CreateTaskActivity.this.getContentResolver().update(RcsContract.Message.CONTENT_URI, values, "_id =? ",
                    new String[] { String.valueOf(mMsgId) });
        }
    }

    private void hideSoftInput(EditText mEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS keeps a keyboard that was opened explicitly by the user.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mEditText.clearFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on resultCode, not requestCode, so the two child screens are told apart by
        // their result codes.
        switch (resultCode) {
            case TaskEditDesActivity.TASK_DES_RESULT_CODE:
                mTaskDesString = data.getStringExtra("task_des");
                // The submitted description is updated along with the displayed text.
                mTaskDescription = mTaskDesString;
                mTaskDes.setText(EmojiManager.addSmileySpans(mTaskDesString));
                break;

            case SelectContactTreeActivity.RESULT_CODE_TO_TASKFLOW:
                MyLogger.getLogger().d("createTaskActivity1选人成功后返回");
                ArrayList<ContactInfo> addList = data.getParcelableArrayListExtra("key_result_to_taskflow");
                if (addList != null && addList.size() > 0) {
                    MyLogger.getLogger().d("createTaskActivity1选人后更新成员列表");
                    // Picked contacts are appended to the existing members, and the adapter is
                    // refreshed.
                    selectedList.addAll(addList);
                    mAdapter.setmContactList(selectedList);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    public void onSelect() {
        MyLogger.getLogger().d("createTaskActivity1跳转到选人界面");
        Intent intent = new Intent(CreateTaskActivity.this, SelectContactTreeActivity.class);
        intent.putExtra("key_request_from", SelectContactTreeActivity.REQ_FROM_TASKFLOW);

        // Passes the current members' phone numbers so the picker knows who is already selected.
        ArrayList<String> list = new ArrayList<String>();
        for (ContactInfo contact : selectedList) {
            list.add(contact.tele);
        }
        intent.putStringArrayListExtra("key_selected_uid_list", list);
        startActivityForResult(intent, SelectContactTreeActivity.REQ_FROM_TASKFLOW);
    }

}
