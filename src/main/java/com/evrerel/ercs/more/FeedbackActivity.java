/*
 * Collects free-text feedback of up to 500 characters and posts it to the "feedback" request
 * through an HttpPostTask. A loading dialog covers the request and is dismissed on every path
 * through onPostExecute. A success status toasts and closes the screen; any other reply, or a
 * reply that fails to parse, toasts the server message or a fallback string. Pressing back with
 * text entered asks for confirmation before closing. Both dialogs are created lazily, and
 * onDestroy dismisses them.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import org.json.JSONObject;

public class FeedbackActivity extends Activity {
    private static final int MAX_LENGTH = 500;

    private MyLogger logger = MyLogger.getLogger("FeedbackActivity");
    private EditText inputEditText;

    private Dialog mWaitingDialog;
    private Dialog confirmDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.title_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        inputEditText = (EditText) findViewById(R.id.feedback_input);
        // The LengthFilter caps typed or pasted text at MAX_LENGTH characters.
        inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        findViewById(R.id.feedback_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = inputEditText.getText().toString();
                if (input == null) {
                    input = "";
                }
                input = input.trim();
                // After trimming, "".endsWith(input) is true only when input is empty.
                // Whitespace-only text therefore shows the hint and sends nothing.
                if ("".endsWith(input)) {
                    Toast.makeText(FeedbackActivity.this.getApplicationContext(),
                            String.format(getString(R.string.hint_check_input_error),
                                    getString(R.string.feedback_input)),
                            Toast.LENGTH_SHORT).
                            show();
                } else {
                    // The dialog is shown before the task starts; FeedBackTask.onPostExecute hides
                    // it again on every branch.
                    showWaitingDialog();
                    FeedBackTask task = new FeedBackTask();
                    task.setTaskName("FEEDBACK");
                    task.addNameValuePair("feedback", input);
                    task.execute(URLHandler.getRequest("feedback"));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking the repeat count makes a held back key act only once. The text is not trimmed
        // here, so spaces alone still prompt the confirmation. Returning true consumes the event,
        // so the default back handling does not also finish the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            String input = inputEditText.getText().toString();
            if (input == null || input.equals("")) {
                finish();
            } else {
                showConfirmDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class FeedBackTask extends HttpPostTask {
        @Override
        protected void onPostExecute(String json) {
            String msg = null;
            try {
                JSONObject result = new JSONObject(json);
                msg = result.getString("msg");
                if ("1".equals(result.getString("status"))) {
                    hideWaitingDialog();
                    Toast.makeText(getApplicationContext(), R.string.hint_feedback_suc, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    hideWaitingDialog();
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
                hideWaitingDialog();
                if (TextUtils.isEmpty(msg)) {
                    Toast.makeText(getApplicationContext(), R.string.str_submit_suggest_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showConfirmDialog() {
        // The dialog is built once and reused. The last listener passed in finishes the activity,
        // and the isShowing check prevents a second show call.
        if (confirmDialog == null) {
            confirmDialog = DialogFactory.getConfirmDialog(this, R.string.dialog_title_default,
                    R.string.confirm_back, R.string.cancel, R.string.btn_subject_confirm, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FeedbackActivity.this.finish();
                        }
                    });
        }
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    private void showWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_commit), false, null);
        }
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    /**
     * The field is cleared only when the dialog was showing. A dialog closed some other way stays
     * cached and is reused by showConfirmDialog.
     */
    private void hideConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Clearing the field makes the next showWaitingDialog build a new dialog.
     */
    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    /**
     * Dismissing here keeps dialogs from staying attached after the activity is gone, for example
     * when a request is still running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideConfirmDialog();
        hideWaitingDialog();
    }
}
