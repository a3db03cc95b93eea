/*
 * Logs a mail account in on a background thread and, on success, stores it and opens the mail
 * screens. doInBackground tries the given config once when the address is already registered or
 * advanced mode is on. Otherwise it tries the guessed server configs in order, keeps the first
 * that connects and gives it a fresh UUID. onPostExecute persists whichever config connected (kept
 * in tmpMailConfig), adds the address to the login history and starts the mail service. Each
 * failure code maps to a toast, an inline error layout or the manual settings screen. The static
 * MailGlobal.mailConfig is written here too: it gets the first guess after a failed guess run and
 * a blank config after a success.
 */
package com.evrerel.ercs.mail.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.activity.MailAdvancedConfigActivity;
import com.evrerel.ercs.mail.activity.MailBaseGroup;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.util.MyLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MailLoginTask extends AsyncTask<Object, Object, Integer> {

    private MyLogger logger = MyLogger.getLogger(this.getClass().toString());

    private Context mContext;
    private MailConfigDO mailConfig;
    /**
     * The config that actually connected: the caller's own or the winning guess; it is set only on
     * CONNECT_SUCCESS.
     */
    private MailConfigDO tmpMailConfig;
    private Dialog loginingDialog;
    /**
     * When true, the hosting activity is finished after a success or after opening manual
     * settings, so the context must then be an Activity.
     */
    private boolean bIsFinish;
    /**
     * When true, the caller's settings are tried as given without guessing, and a failure does not
     * open the advanced config screen again.
     */
    private boolean bIsAdvanced;
    private int loginResult;
    /**
     * Only the second constructor sets this; for authentication failures on addresses ending in
     * "qq.com" it is shown instead of a toast.
     */
    private LinearLayout errorLayout;


    public MailLoginTask(Context context, MailConfigDO mailConfig, Dialog dialog, boolean bIsFinish, boolean bIsAdvanced) {
        this.mContext = context;
        this.mailConfig = mailConfig;
        this.bIsFinish = bIsFinish;
        this.bIsAdvanced = bIsAdvanced;
        this.loginingDialog = dialog;
    }

    public MailLoginTask(Context context, MailConfigDO mailConfig, Dialog dialog, boolean bIsFinish, boolean bIsAdvanced, LinearLayout errorLayout) {
        this.mContext = context;
        this.mailConfig = mailConfig;
        this.bIsFinish = bIsFinish;
        this.bIsAdvanced = bIsAdvanced;
        this.loginingDialog = dialog;
        this.errorLayout = errorLayout;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // result codes: 0 success, 1/2/3 login failures
        if (MailConfigDO.isMailExists(mailConfig.getMailAddress()) || bIsAdvanced) {
            // One attempt with the caller's config; its UUID is kept, so an existing account is
            // updated under the same identity.
            loginResult = MailGlobal.mailLogin(mailConfig);
            if (loginResult == ReceiveHandler.CONNECT_SUCCESS) {
                tmpMailConfig = mailConfig;
            }
        } else {
            MailConfigDO[] mailConfigs = mailConfig.getAllGuessConfigs();
            // Preset so that an empty guess list returns OTHER_FAILED, which leads to the manual
            // settings screen.
            loginResult = ReceiveHandler.OTHER_FAILED;
            // show all guess info
            for (int j = 0; j < mailConfigs.length; j ++) {
                // Every candidate is logged before any is tried, so the full list appears even
                // when the first one succeeds.
                logger.d("host:" + mailConfigs[j].getReceiveHost() + " port:" + mailConfigs[j].getReceivePort() + " ssl:" + mailConfigs[j].isReceiveUseSSL() + " user:" + mailConfigs[j].getUser());
            }
            for (int i = 0; i < mailConfigs.length; i ++) {
                logger.d("begin login host:" + mailConfigs[i].getReceiveHost() + " port:" + mailConfigs[i].getReceivePort() + " user:" + mailConfigs[i].getUser());
                // Tried in array order and stopped at the first success; each failure overwrites
                // loginResult, so the returned code is the last one tried. With three guesses
                // where the second connects, the third is never tried.
                loginResult = MailGlobal.mailLogin(mailConfigs[i]);
                if (loginResult == ReceiveHandler.CONNECT_SUCCESS) {
                    tmpMailConfig = mailConfigs[i];
                    // Only newly guessed accounts get a random UUID here; known accounts keep
                    // theirs.
                    String uuid = UUID.randomUUID().toString();
                    tmpMailConfig.setUuid(uuid);
                    break;
                }
            }

            if (loginResult != ReceiveHandler.CONNECT_SUCCESS && mailConfigs != null && mailConfigs.length > 0) {
                // On total failure the first guess is stored in the shared MailGlobal.mailConfig;
                // a null or empty array leaves it untouched.
                MailGlobal.mailConfig = mailConfigs[0];
            }
        }
        return loginResult;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The dialog is optional; it is dismissed only when present and still showing.
        if (loginingDialog != null && true == loginingDialog.isShowing()) {
            loginingDialog.dismiss();
        }
        switch (result) {
            case ReceiveHandler.CONNECT_SUCCESS:
                // Known addresses are updated from the caller's config, while new ones add the
                // connected config to both the provider and the in-memory list.
                if (MailConfigDO.isMailExists(mailConfig.getMailAddress())) {
                    MailProviderManager.getInstance(mContext).updateMailAccount(mailConfig);
                    logger.d("update: " + mailConfig.getUuid() + " " + mailConfig.getMailAddress());
                } else {
                    MailProviderManager.getInstance(mContext).addMailAccount(tmpMailConfig);
                    MailConfigDO.addConfig(tmpMailConfig);

                    // The empty set is only the default when nothing is stored; adding to a Set
                    // makes repeated logins of one address harmless.
                    Set<String> set = new HashSet<String>();
                    set = RCSSharedPreferences.getStringSet("history_mail_account", set);
                    set.add(tmpMailConfig.getMailAddress());
                    RCSSharedPreferences.putStringSet("history_mail_account", set);

                    logger.d("add: " + tmpMailConfig.getUuid() + " " + tmpMailConfig.getMailAddress());
                }
                MailBaseGroup.getInstance().gotoMailBaseActivity();

                if (bIsFinish) {
                    ((Activity) mContext).finish();
                }
                // The shared config is cleared only after the account has been saved, and the
                // service is started last.
                MailGlobal.mailConfig = new MailConfigDO();

                MailGlobal.startService();
                break;
            case ReceiveHandler.AUTHENTICATION_FAILED:
                // Only QQ addresses with an error layout get the inline hint; every other case
                // falls back to a retry toast.
                if (mailConfig.getMailAddress().endsWith("qq.com") && errorLayout != null) {
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(mContext, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
                break;
            case ReceiveHandler.NO_NETWORK:
                Toast.makeText(mContext, R.string.mail_network_error_login, Toast.LENGTH_SHORT).show();
                break;
            case ReceiveHandler.OTHER_FAILED:
                // guessed settings failed: let the user configure the server manually
                if (!bIsAdvanced) {
                    // In advanced mode the user stays on the current screen and only sees the
                    // toast below.
                    Intent intent = new Intent(mContext, MailAdvancedConfigActivity.class);
                    mContext.startActivity(intent);
                    if (bIsFinish) {
                        ((Activity) mContext).finish();
                    }
                }
                // This toast appears in both modes, after any switch to the settings screen.
                Toast.makeText(mContext, R.string.dialog_unknown_error_string, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Any other result code gets the generic error toast.
                Toast.makeText(mContext, R.string.dialog_unknown_error_string, Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
