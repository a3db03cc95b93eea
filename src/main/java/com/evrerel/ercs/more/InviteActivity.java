/*
 * Takes a phone number, validates it, strips a leading "+86", and posts it as "phone" to the
 * "invite" request through an HttpPostTask. A loading dialog covers the request. On success the
 * server's message is toasted and the screen closes; on failure the screen stays open with the
 * server message or a fallback string. onDestroy dismisses the dialog.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import org.json.JSONObject;

public class InviteActivity extends Activity {

    private MyLogger logger = MyLogger.getLogger("InviteActivity");
    private EditText eText;
    private Dialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_experience);
        eText = (EditText) findViewById(R.id.et_invited_phone);
        findViewById(R.id.title_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_invite_experience).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = eText.getText().toString();

                // checkPhoneNum shows its own toast when it rejects the input, so this branch only
                // handles the accepted case.
                if (checkPhoneNum(number)) {
                    // The prefix is stripped only after validation. For example, "+8613800000000"
                    // is sent as "13800000000".
                    if (number.startsWith("+86")) {
                        number = number.substring("+86".length());
                    }
                    showWaitingDialog();
                    InviteTask task = new InviteTask();
                    task.setTaskName("INVITE");
                    task.addNameValuePair("phone", number);
                    task.execute(URLHandler.getRequest("invite"));
                }
            }
        });
    }

    /**
     * Returns true only when the text is non-empty and passes CommonUtil.validatePhoneNum. Each
     * failure shows a different hint, with "13800000000" inserted into the string as a sample
     * number.
     */
    private boolean checkPhoneNum(String phoneNum) {
        boolean success = false;
        if (TextUtils.isEmpty(phoneNum)) {
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_username), "13800000000"), Toast.LENGTH_SHORT).show();
        } else if (!CommonUtil.validatePhoneNum(phoneNum)) {
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_phone_num_error), "13800000000"), Toast.LENGTH_SHORT).show();
        } else {
            success = true;
        }
        return success;
    }

    private class InviteTask extends HttpPostTask {
        /**
         * Both branches toast the server's own msg. On success the activity also finishes; on
         * failure it stays open so the number can be corrected and sent again.
         */
        @Override
        protected void onPostExecute(String json) {

            String msg = null;
            try {
                JSONObject result = new JSONObject(json);
                msg = result.getString("msg");
                if ("1".equals(result.getString("status"))) {
                    hideWaitingDialog();
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    hideWaitingDialog();
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Reached when the reply does not parse or lacks a field. If "msg" was read before
                // the failure it is shown; otherwise the invite_fail string is shown.
                MyLogger.getLogger("all").e("", e);
                hideWaitingDialog();
                if (TextUtils.isEmpty(msg)) {
                    Toast.makeText(getApplicationContext(), R.string.invite_fail, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }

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
     * The field is cleared only when the dialog was showing, so the next showWaitingDialog builds
     * a fresh one.
     */
    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    /**
     * Dismissing here keeps the loading dialog from staying attached after the activity is
     * destroyed while a request is still running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideWaitingDialog();
    }
}
