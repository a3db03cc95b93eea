/*
 * Shows a task's description, loaded through the task DAO by the "taskid" extra, lets the user
 * edit it, and returns the result to the caller. onCreate reads the extras, builds the push
 * receiver and toast handler, then initView fills the editor through setTaskDes. The receiver is
 * registered only between onStart and onStop; pushes arriving then go through handlePushInfo and
 * may reload the text. onConfirm checks the length and returns the trimmed text under "task_des"
 * with TASK_DES_RESULT_CODE, routing its error toast through mToastHandler.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.taskflow.util.MyNewTextWatcher;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;

/**
 * 显示任务描述细节
 */
public class TaskDesActivity extends Activity {

    /**
     * Character limit shared by the text watcher and the check in onConfirm.
     */
    private int MAX_DES_LENGTH = 1000;

    private Task mTaskCircle = null;
    private EditText mTaskDes;//任务描述
    public static final int TASK_DES_RESULT_CODE = 100;
    public static final int TASK_DES_REQUEST_CODE = 101;
    private static final int TOAST_MSG = 4;
    private RelativeLayout mEditOk;
    /**
     * Task id from the "taskid" extra; 0 means the extra was missing.
     */
    private long mTaskId;
    private Handler mToastHandler;
    private MyNewTextWatcher mDesWatcher;


    private final int STATUS_TEXT = 1;
    private final int STATUS_PIC = 2;
    private final int STATUS_AUDIO = 3;

    private BroadcastReceiver notifyBroadCastReceiver;
    /**
     * Description passed by the caller; used instead of the stored one unless it is empty or a
     * refresh forces the stored text.
     */
    private String taskDes = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_des);
        Intent intent = getIntent();
        mTaskId = intent.getLongExtra("taskid",0);
        taskDes = intent.getStringExtra("taskdes");
        // finish() does not return from onCreate, so the rest of setup below still runs for a zero
        // id.
        if(mTaskId == 0){
            finish();
            MyLogger.getLogger().e("任务id为0");
        }
        // Expects a Parcelable TaskPushMessage under "pushmessage"; an intent without extras is
        // only logged.
        notifyBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLogger.getLogger().d("BroadCast OnReceive");
                TaskPushMessage pushMessage = null;
                Bundle bundle = intent.getExtras();
                if(bundle != null){
                    pushMessage = bundle.getParcelable("pushmessage");
                }else{
                    MyLogger.getLogger().d("BroadCast OnReceive传来的bundle为空");
                }
                if (pushMessage != null) {
                    handlePushInfo(pushMessage);
                }
            }
        };

        initData();
        initView();
    }

    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }


    private void initView() {
        mEditOk = (RelativeLayout) findViewById(R.id.create_task_ok_btn_layout);
        mTaskDes = (EditText) findViewById(R.id.et_task_des);
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTaskDes(0);
    }

    /**
     * type 1 (STATUS_TEXT) is the push-refresh path. Each call reloads the task first. The hint
     * appears only when the stored description is blank. Otherwise the text shown is the stored
     * description, or the taskDes passed in the intent when it is given outside a refresh.
     */
    private void setTaskDes(int type) {
        // A null query result leaves the previously loaded task in place rather than clearing it.
        queryData(mTaskId);
        if ((TextUtils.isEmpty(taskDes) || type == STATUS_TEXT)) {
            if (mTaskCircle == null || TextUtils.isEmpty(mTaskCircle.getDescription().trim())) {
                mTaskDes.setText("");
                mTaskDes.setHint(R.string.task_default_des);
            }else {
                mTaskDes.setText(EmojiManager.addSmileySpans(mTaskCircle.getDescription()));
                mTaskDes.setHint("");
            }
        } else {
            mTaskDes.setText(EmojiManager.addSmileySpans(taskDes));
            mTaskDes.setHint("");
        }
        // The confirm button starts hidden on every load; the focus listener below reveals it once
        // the user enters the field.
        mEditOk.setVisibility(View.GONE);
        // A completed task is shown read-only, with no watcher or focus listener attached.
        if(mTaskCircle != null && mTaskCircle.getComplete() == TaskListFragment.TASK_COMPLETED){
            mTaskDes.setEnabled(false);
            
        }else{
            mTaskDes.setEnabled(true);
            // The old watcher is removed first so repeated refreshes do not stack several watchers
            // on the same field.
            mTaskDes.removeTextChangedListener(mDesWatcher);
            mDesWatcher = new MyNewTextWatcher(getResources().getString(R.string.task_default_des),
                    MAX_DES_LENGTH, TaskDesActivity.this, mTaskDes,getResources().
                    getString(R.string.task_des_too_big));
            mTaskDes.addTextChangedListener(mDesWatcher);
            mTaskDes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(mTaskCircle == null || mTaskCircle.getComplete() != TaskListFragment.TASK_COMPLETED){
                        mEditOk.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    private void initData() {
        // Created on the main thread in onCreate, so toasts it shows run there.
        mToastHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case TOAST_MSG:
                        toastTip(msg.obj.toString());
                        break;
                }
            }
        };
    }

    private void queryData(long taskid) {
        Task circle = DaoFactory.getTaskDaoInstance(this).queryTaskInfo(taskid);
        if (circle != null) {
            mTaskCircle = circle;
        }
    }


    private void toastTip(String str){
        Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
    }
    public void onConfirm(View v) {
        String des;

        // Trimmed text is what gets checked and returned; the stored description is only a
        // fallback.
        if (mTaskDes.getText() != null) {
            des = mTaskDes.getText().toString().trim();
        }else{
            des = mTaskCircle.getDescription().trim();
        }

        boolean verifyDes = true;

        // Over the limit, e.g. 1001 characters after trimming, the text turns red and nothing is
        // returned; an empty description passes and is returned as "".
        if ((!TextUtils.isEmpty(des))
                && (des.length() > MAX_DES_LENGTH)) {
            mTaskDes.setTextColor(Color.RED);
            verifyDes = false;
        }

        if (!verifyDes) {
            verifyTitleOrDes(getResources().getString(R.string.task_des_too_big), mTaskDes);
        } else {
            Intent intent = new Intent();
            intent.putExtra("task_des", des);
            setResult(TaskDesActivity.TASK_DES_RESULT_CODE, intent);
            finish();
        }

    }

    private void verifyTitleOrDes(String tip, EditText mEditText) {
        changeHandlerMessage(tip);
        mEditText.requestFocus();
        // Puts the cursor at the trimmed text length after refocusing the field.
        mEditText.setSelection(mEditText.getText().toString().trim().length());
    }

    private void changeHandlerMessage(String str) {
        Message msg = mToastHandler.obtainMessage();
        msg.what = TOAST_MSG;
        msg.obj = str;
        mToastHandler.sendMessage(msg);
    }

    /**
     * Registered here and unregistered in onStop, so pushes only refresh the text while the screen
     * is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("refresh_task");
        registerReceiver(notifyBroadCastReceiver,refreshIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(notifyBroadCastReceiver != null){
            MyLogger.getLogger().d("TaskContentActivity注销notifyBroadCastReceiver");
            unregisterReceiver(notifyBroadCastReceiver);
        }
    }
    public void handlePushInfo(TaskPushMessage pushMessage){
        //如果被点击过 图文声播放推送过来不刷新
        if(mEditOk.getVisibility() != View.VISIBLE && pushMessage.getContentType() != STATUS_TEXT
                && pushMessage.getContentType() != STATUS_AUDIO && pushMessage.getContentType() != STATUS_PIC){
            setTaskDes(STATUS_TEXT);
        }
    }
}
