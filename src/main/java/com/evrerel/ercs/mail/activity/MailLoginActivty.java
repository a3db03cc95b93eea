/*
 * Asks for the password of an existing mail account named by the "uuid" extra and starts a
 * MailLoginTask with it behind a loading dialog. onCreate loads the account's MailConfigDO and
 * finishes at once if there is none; otherwise it shows the account address, finds the views and
 * wires the login button. A click writes a non-empty password into that same config object and
 * runs the task, and the dialog is dismissed on destroy if it is still showing.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.task.MailLoginTask;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.EditTextWithDel;

public class MailLoginActivty extends Activity {


    private EditTextWithDel passwordEditText;

    private TextView mailSettingLabel;
    private Button mailLoginButton;

    private Dialog loginingDialog;
    private MailConfigDO mailConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_login);
        TextView back = (TextView) findViewById(R.id.mail_pass_config_show_title);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        Bundle bundle = getIntent().getExtras();
        String uuid = bundle.getString("uuid");
        // This config instance is the one the password is written into and the one handed to the
        // login task.
        mailConfig = MailConfigDO.getInstance(uuid);
        if (mailConfig == null) {
            finish();
            // Returning here skips the view setup and dialog creation for an unknown account.
            return;
        }
        TextView textMailName = (TextView) findViewById(R.id.mail_pass_config_show_email);
        textMailName.setText(mailConfig.getMailAddress());
        initSettingView();
        registerSettingListener();


        // The dialog is created after the listener is registered, but the listener reads it only
        // when the button is clicked, once onCreate has finished.
        loginingDialog = DialogFactory.getLoadingDialog(this,
                getString(R.string.hint_mail_logining), false,
                null);
        loginingDialog.setCanceledOnTouchOutside(false);
    }

    public void initSettingView() {
        mailSettingLabel = (TextView) findViewById(R.id.dialog_mail_account_title_textView);
        passwordEditText = (EditTextWithDel) findViewById(R.id.dialog_mail_account_password_editText);
        mailLoginButton = (Button) findViewById(R.id.dialog_mail_account_ok_button);
    }

    public void registerSettingListener() {
        mailLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (initConfig(true)) {
                    loginingDialog.show();
                    // A fresh task is built for each click, with this activity as its context.
                    MailLoginTask task = new MailLoginTask(MailLoginActivty.this, mailConfig, loginingDialog, true, false);
                    task.execute();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps its window from leaking when the
        // activity is destroyed.
        if (loginingDialog != null && loginingDialog.isShowing()) {
            loginingDialog.dismiss();
        }
    }

    /**
     * 初始化配置
     *
     * @param bCheckPass
     * @return
     */
    private boolean initConfig(boolean bCheckPass) {
        boolean bReturn = false;

        // Only an empty password is rejected; whitespace is kept and not trimmed.
        String passwd = passwordEditText.getText().toString();

         if (bCheckPass && "".equals(passwd)) {
            Toast.makeText(this, R.string.mail_passwd_not_null,
                    Toast.LENGTH_SHORT).show();
        } else {
            // The password is stored on the loaded config before the task runs.
            mailConfig.setPassword(passwd);
            bReturn = true;
        }
        return bReturn;
    }


}
