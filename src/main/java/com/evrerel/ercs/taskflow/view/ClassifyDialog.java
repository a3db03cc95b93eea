/*
 * Dialog that lets the user pick a task category, showing a count beside four of the rows and
 * tinting the row for the category currently shown. The constructor taking a Handler and a type
 * supplies the highlight and receives the choice. A click clears the tint, posts the matching
 * TaskNewListActivity constant as an empty message and closes the dialog.
 */
package com.evrerel.ercs.taskflow.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.taskflow.TaskNewListActivity;

public class ClassifyDialog extends Dialog implements View.OnClickListener {
    private String[] datas = {"当前任务", "已完成", "已删除", "取消关注", "逾期任务"};
    /**
     * Counts in display order: current, completed, overdue, cancel-attention; onCreate reads
     * indexes 0 to 3, so at least four values are required.
     */
    private int[] nums;
    /**
     * Category shown when the dialog opens; constructors without it leave 0, and onCreate tints
     * whichever case that value matches.
     */
    private int type;
    /**
     * Null in the constructors without it, in which case a click only clears the tint and closes
     * the dialog.
     */
    private Handler handler;

    public ClassifyDialog(Context context, int theme, int[] values) {
        super(context, theme);
        nums = values;

    }

    public ClassifyDialog(Context context, int theme, int[] values, Handler handler, int type) {
        super(context, theme);
        nums = values;
        this.handler = handler;
        this.type = type;
    }

    protected ClassifyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    public ClassifyDialog(Context context, int[] values) {
        super(context);
        nums = values;
    }

    ListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskflow_clsasify_dialog);
        findViewById(R.id.rl_current_task).setOnClickListener(this);
        findViewById(R.id.rl_completed_task).setOnClickListener(this);
        // The deleted row gets a listener but has no case in onClick, so tapping it only clears
        // the tint and closes the dialog.
        findViewById(R.id.rl_deleted_task).setOnClickListener(this);
        findViewById(R.id.rl_overdue_task).setOnClickListener(this);
        findViewById(R.id.rl_cancel_attation_task).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_current_num)).setText(nums[0] + "");
        ((TextView) findViewById(R.id.tv_completed_num)).setText(nums[1] + "");
        ((TextView) findViewById(R.id.tv_overdue_num)).setText(nums[2] + "");
        ((TextView) findViewById(R.id.tv_cancel_attation_num)).setText(nums[3] + "");
        setSelectedBackGroundColor();
    }

    /**
     * Both tint methods switch on the same type, so resetBackGroundColor undoes exactly the row
     * this one tinted; a type matching no case tints nothing.
     */
    private void setSelectedBackGroundColor() {
        switch (type) {
            case TaskNewListActivity.CURRENT:
                findViewById(R.id.rl_current_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
                break;
            case TaskNewListActivity.COMPLETED:
                findViewById(R.id.rl_completed_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
                break;
            case TaskNewListActivity.OVER_DUE: //2，只显示逾期任务
                findViewById(R.id.rl_overdue_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
                break;
            case TaskNewListActivity.CANCEL_ATTENTION: //4，只显示取消关注的任务
                findViewById(R.id.rl_cancel_attation_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
                break;
        }
    }

    private void resetBackGroundColor() {
        switch (type) {
            case TaskNewListActivity.CURRENT:
                findViewById(R.id.rl_current_task).setBackgroundColor(Color.WHITE);
                break;
            case TaskNewListActivity.COMPLETED:
                findViewById(R.id.rl_completed_task).setBackgroundColor(Color.WHITE);
                break;
            case TaskNewListActivity.OVER_DUE: //2，只显示逾期任务
                findViewById(R.id.rl_overdue_task).setBackgroundColor(Color.WHITE);
                break;
            case TaskNewListActivity.CANCEL_ATTENTION: //4，只显示取消关注的任务
                findViewById(R.id.rl_cancel_attation_task).setBackgroundColor(Color.WHITE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The tint is cleared before dispatch, and dismissal follows whichever row was tapped and
        // whether or not a handler exists.
        resetBackGroundColor();
        Log.e("dd", "onClick:" + v.getId());
        if (handler != null) switch (v.getId()) {
            case R.id.rl_current_task:
                handler.sendEmptyMessage(TaskNewListActivity.CURRENT);
                break;
            case R.id.rl_completed_task:
                handler.sendEmptyMessage(TaskNewListActivity.COMPLETED);
                break;
            case R.id.rl_overdue_task:
                handler.sendEmptyMessage(TaskNewListActivity.OVER_DUE);
                break;
            case R.id.rl_cancel_attation_task:
                handler.sendEmptyMessage(TaskNewListActivity.CANCEL_ATTENTION);
                break;

        }
        dismiss();
    }
}
