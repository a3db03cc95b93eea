/*
 * Lets the user edit or write a task description and hands the confirmed text back to the calling
 * activity. onCreate reads the incoming text from the "taskdes" extra, then initView fills the
 * field and attaches a length watcher, and initData creates the Handler that shows toasts. On
 * confirm, trimmed text of at most 1000 characters is returned under "task_des" with result code
 * 100. Longer text turns red and a toast is shown through the Handler instead.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.taskflow.util.MyNewTextWatcher;
import com.evrerel.ercs.util.YouMeng;

/**
 * 编辑或新建描述
 */
public class TaskEditDesActivity extends Activity {

    /**
     * The result code is set only on a successful confirm; the back icon finishes without
     * setResult, so the caller gets the default cancelled result.
     */
    public static final int TASK_DES_REQUEST_CODE = 101;
    public static final int TASK_DES_RESULT_CODE = 100;

    /**
     * 编辑完成按钮
     */
    private RelativeLayout mEditOk;
    /**
     * 编辑内容
     */
    private EditText mTaskDes;


    /**
     * Null when the extra is missing; TextUtils.isEmpty below treats null and "" alike.
     */
    String taskDes = "";


    /**
     * Enforced twice: by the text watcher while typing and by onConfirm on the trimmed text.
     */
    private int MAX_DES_LENGTH = 1000;


    private static final int TOAST_MSG = 4;
    
    private Handler mToastHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_des);

        taskDes = getIntent().getStringExtra("taskdes");

        initView();
        initData();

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

    private void initData(){
        // Built without a Looper argument, so it binds to the thread running onCreate (the UI
        // thread), where toasts must be shown.
        mToastHandler = new Handler(){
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

    private void initView() {
        mEditOk = (RelativeLayout) findViewById(R.id.create_task_ok_btn_layout);
        mTaskDes = (EditText) findViewById(R.id.et_task_des);

        mEditOk.setVisibility(View.VISIBLE);

        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TaskEditDesActivity.this.finish();
            }
        });


        // An empty description shows the default text only as a hint, so it is never returned as
        // real content.
        if (TextUtils.isEmpty(taskDes)) {
            mTaskDes.setText("");
            mTaskDes.setHint(getResources().getString(R.string.task_default_des));

        } else {
            mTaskDes.setHint("");
            mTaskDes.setText(EmojiManager.addSmileySpans(this.taskDes));
        }
        // Puts the cursor at the end, e.g. position 12 for a 12-character description.
        mTaskDes.setSelection(mTaskDes.getText().toString().length());
        mTaskDes.setEnabled(true);
        mTaskDes.requestFocus();

        mTaskDes.addTextChangedListener(new MyNewTextWatcher(TaskEditDesActivity.this.getResources().getString(R.string.task_default_des), MAX_DES_LENGTH, this, mTaskDes, this.getResources().getString(R.string.task_des_too_big)));
    }


    private void showSoftInput(EditText mEditText) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling it while the keyboard is open hides
        // it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        mEditText.requestFocus();
    }

    /**
     * 确定任务描述
     * @param v
     */
    public void onConfirm(View v) {
        String des = "";
        if (mTaskDes.getText() != null) {
            des = mTaskDes.getText().toString().trim();
        }
        boolean verifyDes = true;
        // Length is measured after trimming, so 1001 characters ending in a space pass as 1000.
        // length() counts UTF-16 units, so one emoji may count as two.
        if (!TextUtils.isEmpty(des) && des.length() > MAX_DES_LENGTH) {
            // Nothing here resets the colour to its earlier value after the user shortens the
            // text.
            mTaskDes.setTextColor(Color.RED);
            verifyDes = false;
        }

        if (!verifyDes) {
            verifyTitleOrDes(this.getResources().getString(R.string.task_des_too_big), mTaskDes);
        } else {
            Intent intent = new Intent();
            intent.putExtra("task_des", des);
            setResult(TASK_DES_RESULT_CODE, intent);
            finish();


        }
    }

    /**
     * 验证
     */
    private void verifyTitleOrDes(String tip, EditText mEditText) {
        changeHandlerMessage(tip);
        mEditText.requestFocus();
        // Uses the trimmed length, so for "abc  " the cursor lands at 3, before the trailing
        // spaces.
        mEditText.setSelection(mEditText.getText().toString().trim().length());
    }

    private void changeHandlerMessage(String message) {
        Message msg = mToastHandler.obtainMessage();
        msg.what = TOAST_MSG;
        msg.obj = message;
        // The toast is posted rather than shown directly, so it appears after the current click
        // handling returns.
        mToastHandler.sendMessage(msg);
    }

    private void toastTip(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}
