/*
 * Lets a signed-in user move to another enterprise. On start it shows a loading dialog and
 * requests the user's corporation list. A good reply fills one row per company, and a failed one
 * closes the screen with a toast. Tapping a row either opens CmccUpdateActivity first or tears
 * down the current session, and RegistLoginManager drives the rest through the callbacks: onLogout
 * saves the chosen company and logs in again, onLogin asks for the profile, loginComplete opens
 * MainTabActivity and loginFailed falls back to LoginActivity. The field cf links the row click to
 * onLogout, and cancelLoading is the login timeout.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.cmccUpdate.activity.CmccUpdateActivity;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.CompanyInfo;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.more.upgrade.RCSAppUpdateUtil;
import com.evrerel.ercs.more.upgrade.UpdateCheckTask;
import com.evrerel.ercs.register.RegistLoginManager;
import com.evrerel.ercs.register.activity.RegisterEnterpriseActivity;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.CmccUpdateManager;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.DownloadProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.evrerel.ercs.smack.ReconnectionManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate sets this activity as the static RegistLoginManager callback, so login events arrive
 * through the RegistCallback methods below.
 */
public class SwichCompanyActivity extends Activity implements RegistLoginManager.RegistCallback {

    /**
     * Company from the last tapped row. onLogout does nothing while this is null, so a logout that
     * did not follow a row click leaves the saved company untouched.
     */
    private CompanyInfo cf;
    /**
     * Copied from cf in onLogout and sent with the profile request in onLogin.
     */
    private String companyId;
    /**
     * Read from preferences in onCreate and again in loginCompany, and passed to
     * RegisterEnterpriseActivity by onSwitch.
     */
    private String mAccount;
    private String mPassword;
    private Context mContext;

    private Intent intent;


    /**
     * Shared loading dialog. loginComplete and the case 1 cancel button replace it with a new
     * instance that shows a different hint, so later hide calls act on the newest one.
     */
    private Dialog mLoadingDialog = null;

    /**
     * Rebuilt on every onUpdate call and handed to the download callback created on each upgrade
     * tap.
     */
    private DownloadProgressDialog newUpdateDialog = null;
    /**
     * A single worker, so downloads started by repeated taps on the upgrade button run one after
     * another, not in parallel.
     */
    private final ExecutorService mDownloadExecutor = Executors.newFixedThreadPool(1);
    private String groupCode;
    /**
     * Holds the update URL read from preferences on a row click; onLogin later overwrites it with
     * its extra. An empty value skips the update screen.
     */
    private String cmccUpdate = "";
    /**
     * Intent extra key that onSwitch sets to true when it opens RegisterEnterpriseActivity.
     */
    public static final String FROM_SWITCH_COMPANY = "from_switch_company";

    /**
     * Wires the back and switch buttons, loads the saved credentials and registers for login
     * events, then requests the corporation list. The company container stays hidden until that
     * reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swtich_company);
        findViewById(R.id.verification_title_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.qiehuanqiye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitch();
            }
        });

        mContext = this;
        mPassword = RCSSharedPreferences.getString("password", "");
        mAccount = CommonUtil.getPhoneNum(RCSSharedPreferences.getString("account", ""));
        // The callback is set before the request and before any later login, so
        // RegistLoginManager's events reach this activity.
        RegistLoginManager.setCallback(this);
        layoutSwitch = (LinearLayout) findViewById(R.id.layout_switch_company);
        layoutSwitch.setVisibility(View.GONE);
        mLoadingDialog = DialogFactory.getLoadingDialog(this,
                getResources().getString(R.string.hint_switch_enterprise), false, null);
        RegistLoginManager.getInstance().registBroadcast(this);
        // Stays visible until EASLoginTask hides it on either its success or its failure path.
        showDialog(mLoadingDialog);
        EASLoginTask easLoginTask = new EASLoginTask();
        // Building the request or starting the task can throw, and such an error is only logged.
        try {
            easLoginTask.execute(URLHandler.getRequest("getCorporationList"));
        } catch (Exception e) {
            MyLogger.getLogger().e("easLoginTask execute failed:" + e);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unregisters the receiver registered in onCreate and dismisses the dialog so it does not
     * outlive the window. shutdown lets a running download finish but takes no new ones.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RegistLoginManager.getInstance().unregistBroadcast(this);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
        mDownloadExecutor.shutdown();
    }

    /**
     * Only the result code is checked, so any activity started for a result here that returns
     * RESULT_OK runs the same session teardown as the non-update branch of a row click. Other
     * codes leave the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                showDialog(mLoadingDialog);
                ReconnectionManager.stopReconnection();
                ContactsUtil.getInstance(SwichCompanyActivity.this).setHasUpdateFromServer(false);
                ImageLoader.getInstance().stop();
                MessageReceiveService.afterLogouted();
                break;
        }
    }


    /**
     * Opens RegisterEnterpriseActivity with the stored credentials only when the network is up.
     * Otherwise it shows a toast and starts nothing.
     */
    private void onSwitch() {
        Log.e("how", "switch");
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(mContext, RegisterEnterpriseActivity.class);
        intent.putExtra("password", mPassword);
        intent.putExtra("account", mAccount);
        intent.putExtra(FROM_SWITCH_COMPANY,true);
        mContext.startActivity(intent);

    }

    /**
     * Container for the company rows. onCreate hides it and InitCompany shows it.
     */
    LinearLayout layoutSwitch;

    /**
     * Inflates one row per company, stores its CompanyInfo in the row's tag and wires the click.
     * Each row is added at index 0, so the order is reversed: a list A, B, C shows C at the top
     * and A at the bottom. An empty list still makes the container visible, just with no rows.
     */
    void InitCompany(ArrayList<CompanyInfo> companyInfos) {
        layoutSwitch.setVisibility(View.VISIBLE);
        LinearLayout layout;
        for (int i = 0; i < companyInfos.size(); i++) {
            layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_switch_company, null);

            layout.setTag(companyInfos.get(i));
            TextView cnname = (TextView) layout.findViewById(R.id.msg_notify);
            cnname.setText(companyInfos.get(i).companyName);
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is read at click time, not captured from the loop, so each listener
                    // gets the company of the row actually tapped. The choice is kept in cf for
                    // onLogout.
                    cf = (CompanyInfo) v.getTag();
                    cmccUpdate = RCSSharedPreferences.getString("cmcc_update_url","");
                    String cid = cf.companyId;
                    String gid = cf.groupCode;
                    // The update screen is used only when an update URL is stored and
                    // CmccUpdateManager.isChinaMobile accepts the company's ids. Its RESULT_OK
                    // comes back through onActivityResult.
                    if (!TextUtils.isEmpty(cmccUpdate) && CmccUpdateManager.isChinaMobile(cid, gid)) {
                        MyLogger.getLogger().d("登录到大数据版本，需要更新");
                        Intent it = new Intent(SwichCompanyActivity.this,CmccUpdateActivity.class);
                        it.putExtra("cmcc_update",cmccUpdate);
                        startActivityForResult(it,0);
                    } else {
                        // Stops reconnection, marks contacts as not yet loaded from the server,
                        // stops image loading and runs the service's logout handling. The new
                        // login is started later from onLogout.
                        showDialog(mLoadingDialog);
                        ReconnectionManager.stopReconnection();
                        ContactsUtil.getInstance(SwichCompanyActivity.this).setHasUpdateFromServer(false);
                        ImageLoader.getInstance().stop();
                        MessageReceiveService.afterLogouted();
                    }

                }
            });
            layoutSwitch.addView(layout, 0);
        }
    }


    /**
     * Handles the reply to the corporation list request started in onCreate, turning it into
     * either company rows or a closed screen.
     */
    private class EASLoginTask extends HttpPostTask {
        @Override
        protected void onPostExecute(String result) {
            // Only HTTP 200 is parsed. Any other code goes straight to failure with the fixed list
            // error message.
            int responseCode = getResponseCode();
            SdkLogger.Log("switch company response:" + responseCode + " Response:" + result);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A missing cookie is stored as an empty string, so the value from the previous
                // session is overwritten either way.
                RCSSharedPreferences.putString("eas_session_cookie", mSessionCookie == null ? "" : mSessionCookie);

                try {
                    JSONObject responseJson = new JSONObject(result);
                    // A missing status, time or msg key throws here. The exception is logged and
                    // treated as a failure.
                    String status = responseJson.getString("status");
                    String time = responseJson.getString("time");
                    String msg = responseJson.getString("msg");
                    // The status is compared as text, so a string "1" or a number 1 read through
                    // getString both count as success. Any other status shows the server's msg.
                    if ("1".equalsIgnoreCase(status)) {
                        JSONArray companies = responseJson.getJSONArray("data");
                        onAuthVerifySuccess(companies, time, msg);
                    } else {
                        MyLogger.getLogger("all").e("切换企业时登录eas失败");
                        onAuthVerifyFailed(msg);
                    }
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    onAuthVerifyFailed("获取企业列表失败");
                }
            } else {
                onAuthVerifyFailed("获取企业列表失败");
            }
        }

        /**
         * User account verification successful
         */
        public void onAuthVerifySuccess(JSONArray result, String time, String msg) {
            // Each entry must have cid, gid and cname, while province and city default to empty
            // through optString. A parse error stops the loop but keeps the entries already added:
            // if the third of five entries lacks cname, rows for the first two are still shown.
            SdkLogger.Log("onAuthVerifySuccess - result:" + result.toString());
            ArrayList<CompanyInfo> companyInfos = new ArrayList<>();
            try {
                int length = result.length();
                JSONObject jsobj;
                CompanyInfo companyInfo;
                for (int i = 0; i < length; i++) {
                    jsobj = result.getJSONObject(i);
                    companyInfo = new CompanyInfo();
                    companyInfo.companyId = jsobj.getString("cid");
                    companyInfo.groupCode = jsobj.getString("gid");
                    companyInfo.companyName = jsobj.getString("cname");
                    companyInfo.province = jsobj.optString("province");
                    companyInfo.city = jsobj.optString("city");
                    companyInfos.add(companyInfo);

                }

            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
            InitCompany(companyInfos);
            hideDialog(mLoadingDialog);
        }

        /**
         * User account verification failed
         */
        private void onAuthVerifyFailed(String msg) {
            // The dialog is dismissed before finish so it is not left attached to the closing
            // window. The toast is built on the application context, which stays valid after
            // finish.
            hideDialog(mLoadingDialog);
            finish();
            Toast.makeText(RCSApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With these guards, hiding a hidden dialog or showing a visible one does nothing, and a null
     * dialog is ignored, so repeated calls have no effect.
     */
    private void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) dialog.show();
    }


    /**
     * The timer is reset with cancelLoading so a login that never completes ends in loginFailed.
     * Credentials are read again from preferences.
     */
    private void loginCompany() {
        // Kept for cancelLoading, which passes it to loginFailed.
        intent = getIntent();

        RegistLoginManager.getInstance().resetTimer(cancelLoading);
        mPassword = RCSSharedPreferences.getString("password", "");
        mAccount = CommonUtil.getPhoneNum(RCSSharedPreferences.getString("account", ""));
        // The login uses the credentials just re-read, not the ones loaded in onCreate.
        RegistLoginManager.getInstance().login(mContext, mAccount, mPassword);


    }

    /**
     * Clears the running flag before stopping MessageReceiveService, so a second call finds the
     * flag false and does nothing. The inner call resolves to Context.stopService(Intent), not to
     * this method.
     */
    private void stopService() {
        if (RCSApp.isReceiveServiceRunning) {
            RCSApp.isReceiveServiceRunning = false;
            Intent it = new Intent();
            it.setClass(this, MessageReceiveService.class);
            stopService(it);
        }
    }

    /**
     * Timeout handler given to resetTimer and cancelled by destroyTimer in loginComplete. When it
     * runs, it takes the failure path using the intent that loginCompany saved.
     */
    private Runnable cancelLoading = new Runnable() {
        @Override
        public void run() {

            loginFailed(intent);
        }
    };

    /**
     * Hides the loading dialog and broadcasts a profile request carrying the company and group ids
     * that onLogout copied from cf. Both ids are null if no company was chosen here first.
     */
    @Override
    public void onLogin(Intent it) {
        hideDialog(mLoadingDialog);
        // getExtras must be non-null here. A missing cmcc_update extra gives an empty string.
        cmccUpdate = it.getExtras().getString("cmcc_update","");
        Intent intent=new Intent("broadcast_response");
        intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_GETPROFILE);
        intent.putExtra("companyId", companyId);
        intent.putExtra("groupCode",groupCode);
        sendBroadcast(intent);

    }

    /**
     * Clears the saved company and group ids, stops the receive service, unregisters the receiver
     * and sends the user to LoginActivity, so a failed switch ends at a fresh login, not on this
     * screen.
     */
    @Override
    public void loginFailed(Intent it) {
        hideDialog(mLoadingDialog);
        RCSSharedPreferences.putString("company_id", "");
        RCSSharedPreferences.putString("group_id", "");
        SdkLogger.Log("RegisterLoginActivity", "======================RegisterLoginActivity login fail");
        Toast.makeText(this, "登录服务器失败，请重试", Toast.LENGTH_SHORT).show();
        if (RCSApp.isReceiveServiceRunning) {
            RCSApp.isReceiveServiceRunning = false;
            Intent itt = new Intent();
            itt.setClass(this, MessageReceiveService.class);
            stopService(itt);
        }
        Intent itt = new Intent(SwichCompanyActivity.this, LoginActivity.class);
        startActivity(itt);
        RegistLoginManager.getInstance().unregistBroadcast(this);
        stopService();
        finish();

    }

    /**
     * Cancels the timeout first so cancelLoading cannot fire after success. It then swaps the
     * loading dialog for one with the data hint and opens MainTabActivity with
     * FLAG_ACTIVITY_BROUGHT_TO_FRONT before finishing.
     */
    @Override
    public void loginComplete() {
        RegistLoginManager.getInstance().destroyTimer(cancelLoading);
        hideDialog(mLoadingDialog);
        mLoadingDialog = DialogFactory.getLoadingDialog(this,
                getResources().getString(R.string.hint_loading_data), false, null);
        showDialog(mLoadingDialog);
        Intent mIntent = new Intent(SwichCompanyActivity.this, MainTabActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(mIntent);
        finish();

    }

    /**
     * Builds an upgrade dialog from the static MessageReceiveService.updateInfo. The updateType
     * extra picks the form, and a missing extra counts as 0: type 0 offers only an upgrade button,
     * type 1 adds cancel, and any other value shows nothing, though the loading dialog is already
     * hidden.
     */
    @Override
    public void onUpdate(Intent it) {
        hideDialog(mLoadingDialog);
        // Placeholder line used when the description is empty.
        String[] data = {"无更新日志"};
        final UpdateCheckTask.UpdateInfo updateInfo = MessageReceiveService.updateInfo;
        // ASCII semicolons are tried before full-width ones, so only one kind is split: "a;b；c"
        // becomes "a" and "b；c", while "a；b" becomes "a" and "b".
        if (updateInfo.getDescription().contains(";")) {
            data = updateInfo.getDescription().split(";");
        } else if (updateInfo.getDescription().contains("；")) {
            data = updateInfo.getDescription().split("；");
        } else if (!TextUtils.isEmpty(updateInfo.getDescription())) {
            data = new String[]{updateInfo.getDescription()};
        }

        switch (it.getIntExtra("updateType", 0)) {
            case 0:
                // The size is multiplied by 1024 before formatting, so a reported 2048 passes
                // 2097152 to formatFileSize.
                newUpdateDialog = DialogFactory
                        .getNewUpdateConfirmDialog(
                                this,
                                String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion),
                                String.format(getResources().getString(R.string.upgrade_size), CommonUtil.formatFileSize(updateInfo
                                        .getSize() * 1024)),
                                data,
                                null,
                                getResources().getString(R.string.upgrade),
                                null,
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        String fileUrl = updateInfo.getFileUrl();
                                        DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(fileUrl,
                                                RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                        // Downloads run on the activity's single-thread
                                        // executor.
                                        downloadTask.executeOnExecutor(mDownloadExecutor);
                                    }
                                });

                if (newUpdateDialog != null && newUpdateDialog.isShowing() == false) {
                    newUpdateDialog.show();
                }
                break;
            case 1:
                newUpdateDialog = DialogFactory
                        .getNewUpdateConfirmDialog(
                                this,
                                String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion),
                                String.format(getResources().getString(R.string.upgrade_size), CommonUtil.formatFileSize(updateInfo
                                        .getSize() * 1024)),
                                data,
                                getResources().getString(R.string.cancel),
                                getResources().getString(R.string.upgrade),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Cancel skips the upgrade. It shows a fresh loading
                                        // dialog and sends a RESPONSE_TO_LOGIN broadcast before
                                        // closing the update dialog.
                                        mLoadingDialog = DialogFactory.getLoadingDialog(SwichCompanyActivity.this,
                                                getResources().getString(R.string.hint_loading_data), false, null);
                                        showDialog(mLoadingDialog);
                                        Intent intent=new Intent("broadcast_response");
                                        intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
                                        sendBroadcast(intent);
                                        hideDialog(newUpdateDialog);

                                    }
                                },
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        String fileUrl = updateInfo.getFileUrl();
                                        DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(fileUrl,
                                                RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                        downloadTask.executeOnExecutor(mDownloadExecutor);
                                    }
                                });

                if (newUpdateDialog != null && newUpdateDialog.isShowing() == false) {
                    newUpdateDialog.show();
                    // The check time is recorded only in this two-button form, and only when the
                    // dialog was actually shown.
                    RCSSharedPreferences.putString("check_update_time", updateInfo.getServerTime() + "");
                }
                break;
            default:
                break;
        }

    }


    /**
     * Acts only when a company was chosen. It saves that company's ids and city code to
     * preferences, copies its logo, ids and name into ProfileDO, records the logo under the user's
     * uid and then logs in again.
     */
    @Override
    public void onLogout(Intent it) {
        if (cf != null) {
            companyId = cf.companyId;
            groupCode = cf.groupCode;
            MyLogger.getLogger().e(companyId + "::" + cf.companyId);
            RCSSharedPreferences.putString("company_id", cf.companyId);
            RCSSharedPreferences.putString("group_id", cf.groupCode);
            RCSSharedPreferences.putString("city_code",cf.cityCode);

            ProfileDO.getInstance().companyLogoUrl = cf.companyLogoUrl;
            ProfileDO.getInstance().groupCode = cf.groupCode;
            ProfileDO.getInstance().companyId = cf.companyId;
            ProfileDO.getInstance().companyName = cf.companyName;
            // The company_logos map is keyed by uid, so after this step the current user's entry
            // holds the new company's logo URL, whatever it held before.
            HashMap<String,String> companyLogoMap = RCSSharedPreferences.getStringHashMap("company_logos",null);
            if (companyLogoMap.containsKey(ProfileDO.getInstance().uid)){
                companyLogoMap.remove(ProfileDO.getInstance().uid);
            }
            companyLogoMap.put(ProfileDO.getInstance().uid,ProfileDO.getInstance().companyLogoUrl);
            RCSSharedPreferences.putStringHashMap("company_logos",companyLogoMap);

            loginCompany();
            // resetTimer is called again with the same runnable after loginCompany has already
            // started the login.
            RegistLoginManager.getInstance().resetTimer(cancelLoading);
        }

    }
}
