/*
 * Collects an email address and password for a new mail account, checks them, and starts a
 * MailLoginTask behind a cancelable loading dialog. The launching intent's "type" extra decides
 * whether the screen runs embedded in a parent activity (embedded layout, parent as context) or
 * standalone (its own layout, with a title that closes it). Typing in the address field builds
 * suggestions from saved login history and from MailConfigDO's default domain list. The watcher's
 * canChange flag is shared with the focus listeners, and while it is off both the suggestions and
 * the clear button stay untouched. The address, and on success the password, are written into the
 * shared MailGlobal.mailConfig before the task runs.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.task.MailLoginTask;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.EditTextWithDel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MailConfigActivity extends Activity {
    private EditTextWithDel txtPasswd;
    private AutoCompleteTextView txtUser;
    private ImageView btnUserClean;
    private Context mContext;
    private TextView startText;
    private Dialog loginingDialog;
    private MailLoginTask task;
    /**
     * Holds the intent's "type" extra, or -1 when it is absent; only MailBaseGroup.fromBase
     * selects embedded mode.
     */
    private int type;
    /**
     * True in embedded mode; its negation is the fourth argument to MailLoginTask.
     */
    private boolean bIsFromBase = false;
    private LinearLayout errorLayout;
    /**
     * While the watcher allows changes, losing focus hides the clear button, and gaining focus
     * shows it only when the field already has text.
     */
    private View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (watcher.isCanChange()) {
                if (!hasFocus) {
                    btnUserClean.setVisibility(View.GONE);
                } else {
                    if (!((AutoCompleteTextView) v).getText().toString().equals("")) {
                        btnUserClean.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * One instance serves as text listener and as the canChange switch read by focusChange and
     * flipped by the password focus listener.
     */
    private MyTextWatcher watcher = new MyTextWatcher();


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", -1);
        if (type == MailBaseGroup.fromBase) {
            // In embedded mode the parent activity becomes the context for toasts, dialogs,
            // adapters and the guide intent, and the loading dialog casts it to Activity.
            mContext = getParent();
            bIsFromBase = true;
            setContentView(R.layout.activity_mail_config);
        } else {
            mContext = this;
            bIsFromBase = false;
            setContentView(R.layout.activity_mail_config_out);
            // Only the standalone layout has this title, and tapping it acts as a back action.
            findViewById(R.id.mail_config_show_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        btnUserClean = (ImageView) findViewById(R.id.mail_config_user_delete_button);
        txtUser = (AutoCompleteTextView) findViewById(R.id.mail_config_user);
        txtPasswd = (EditTextWithDel) findViewById(R.id.mail_config_passwd);
        errorLayout = (LinearLayout) findViewById(R.id.mail_config_error);
        startText = (TextView) findViewById(R.id.mail_pop_start);
        txtUser.setOnFocusChangeListener(focusChange);
        txtUser.addTextChangedListener(watcher);

        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide receives type 0 for a POP3 config and 1 otherwise; MailGuideActivity
                // switches to its IMAP content only for 1.
                Intent it = new Intent(mContext, MailGuideActivity.class);
                if (MailGlobal.mailConfig.isPop3()) {
                    it.putExtra("type", 0);
                } else {
                    it.putExtra("type", 1);
                }
                startActivity(it);
            }
        });

        if (ProfileDO.getInstance().email != null) {
            txtUser.setText(ProfileDO.getInstance().email);
        }
        btnUserClean.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtUser.setText("");
            }
        });

        Button ok = (Button) findViewById(R.id.mail_config_ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {
                // The trimmed address is stored in the shared config before validation, so it
                // stays there even when initConfig rejects the input.
                String mailAddress = txtUser.getText().toString().trim();
                MailGlobal.mailConfig.setMailAddress(mailAddress);
                // The dialog, the label changes and the task happen only after every check in
                // initConfig has passed.
                if (initConfig(true)) {
                    loginingDialog.show();
                    errorLayout.setVisibility(View.GONE);
                    if (MailGlobal.mailConfig.isPop3()) {
                    } else {
                        startText.setText("开启IMAP方法");
                    }
                    // Underlines the guide label so it reads as a link.
                    startText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    // A new task is created on each successful click and is kept in the field so
                    // the dialog's cancel listener can reach it.
                    task = new MailLoginTask(mContext, MailGlobal.mailConfig, loginingDialog, bIsFromBase ? false : true, false, errorLayout);
                    task.execute();
                }
            }
        });


        // Embedded with a known profile email: prefill it, move focus to the password field after
        // 100 ms through the handler, keep the clear button invisible and switch the watcher off.
        // Standalone: clear both fields, which undoes the prefill done above.
        if (type == MailBaseGroup.fromBase) {

            String mailAddress = ProfileDO.getInstance().email;
            if (mailAddress != null && !mailAddress.equals("")) {
                txtUser.setText(mailAddress);
                handler.sendEmptyMessageDelayed(0, 100);
                btnUserClean.setVisibility(View.INVISIBLE);
                watcher.setCanChange(false);
            }

        } else {
            txtUser.setText(null);
            txtPasswd.setText(null);
        }

        // The password field gaining focus switches the watcher back on, so after the delayed
        // focus request suggestions work again for later edits.
        txtPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    watcher.setCanChange(true);
                }
            }
        });


        // Cancelling the loading dialog cancels the running login task, passing true.
        DialogInterface.OnCancelListener myCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
                MyLogger.getLogger("all").d("this is go");
            }


        };
        // The dialog is built last; the OK handler uses it only when clicked, which happens after
        // onCreate has finished.
        loginingDialog = DialogFactory.getMailLoadingDialog((Activity) mContext, getString(R.string.hint_mail_logining), true, myCancel);
        loginingDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each message, after normal dispatch, moves focus into the password field; the only message
     * sent is the empty one posted with a 100 ms delay in onCreate.
     */
    Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            txtPasswd.requestFocus();
            txtPasswd.requestFocusFromTouch();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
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
        String user = txtUser.getText().toString().trim();
        String passwd = txtPasswd.getText().toString();

        if ("".equals(user.trim())) {
            Toast.makeText(mContext, R.string.mail_user_not_null, Toast.LENGTH_SHORT).show();
        } else if (bCheckPass && "".equals(passwd)) {
            Toast.makeText(mContext, R.string.mail_passwd_not_null, Toast.LENGTH_SHORT).show();
        } else if (!Utility.checkEmail(user)) {
            Toast.makeText(mContext, R.string.mail_user_not_right, Toast.LENGTH_SHORT).show();
        } else if (MailConfigDO.isMailExists(user)) {
            Toast.makeText(mContext, R.string.mail_user_exit, Toast.LENGTH_SHORT).show();
        } else {
            // The password reaches the shared config only when every check passes.
            MailGlobal.mailConfig.setPassword(passwd);
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * 自动补全
     *
     * @param userMail
     * @return
     */
    private ArrayList<String> autoAddress(String userMail) {
        // History matches come first, then default-domain completions; the same address can appear
        // in both parts, since duplicates are not removed.
        ArrayList<String> lists = new ArrayList<String>();
        Set<String> emptySet = new HashSet<>();
        //从SharedPreference中获取已登陆的邮箱
        Set<String> mailSet = RCSSharedPreferences.getStringSet("history_mail_account", emptySet);
        Iterator it = mailSet.iterator();
        while (it.hasNext()) {
            String mail = (String) it.next();
            if (mail.contains(userMail)) {
                lists.add(mail);
            }
        }

        String[] mail_configs = MailConfigDO.defaultConfigMails;
        // For "bob@q", userPrefix is "bob" and userPost "@q". Each default entry containing "@q" is
        // appended to "bob". Without "@", every default entry is appended to the whole input.
        if (userMail.contains("@")) {
            // Only the first "@" splits the input; any later "@" stays in userPost.
            int pos = userMail.indexOf("@");
            String userPrefix = userMail.substring(0, pos);
            String userPost = userMail.substring(pos);
            for (int i = 0; i < mail_configs.length; i++) {
                if (mail_configs[i].contains(userPost)) {
                    lists.add(userPrefix + mail_configs[i]);
                }

            }
        } else {
            for (int i = 0; i < mail_configs.length; i++) {
                lists.add(userMail + mail_configs[i]);
            }
        }


        return lists;
    }

    private class MyTextWatcher implements TextWatcher {
        /**
         * Starts true, so suggestions and the clear button work until onCreate switches the
         * watcher off.
         */
        private boolean canChange = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // The current text is read from the field rather than from s; with the watcher off,
            // nothing is rebuilt.
            if (watcher.isCanChange()) {

                final String user = txtUser.getText().toString();
                if (user == null || "".equals(user.trim())) {
                    // nothing to suggest for an empty address
                } else {

                    txtUser.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_mail_hint_background));
                    // autoAddress is evaluated once for the adapter and again for the count below,
                    // so it reads the history preference twice for each edit.
                    ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
                            mContext, R.layout.mail_address_config_list_item,
                            autoAddress(user));

                    int addressSize = autoAddress(user).size();
                    // The dropdown height is capped at four rows of the field's height: 6
                    // suggestions give 4 × height, 3 give 3 × height, and 0 gives zero height.
                    if (addressSize > 4) {
                        txtUser.setDropDownHeight(txtUser.getHeight() * 4);
                    } else {
                        txtUser.setDropDownHeight(txtUser.getHeight() * addressSize);
                    }
                    txtUser.setAdapter(mAdapter);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field always hides the clear button, while a non-empty one shows it only
            // when the address field has focus.
            if (watcher.isCanChange()) {
                if (s.toString().equals("")) {
                    btnUserClean.setVisibility(View.GONE);
                } else {
                    if (txtUser.isFocused()) {
                        btnUserClean.setVisibility(View.VISIBLE);
                    }
                }
            }


        }

        public boolean isCanChange() {
            return canChange;
        }

        public void setCanChange(boolean canChange) {
            this.canChange = canChange;
        }

    }
}
