/*
 * Drives sign-in once credentials are known. initData shows a loading dialog, makes this activity
 * RegistLoginManager's callback, arms a timeout and calls login with the account and password from
 * the launching intent. The manager then calls back: onLogin fills a tappable company list,
 * onUpdate offers an upgrade dialog, loginComplete opens the main tab screen and loginFailed
 * returns to the login screen. Picking a company saves it to shared preferences and ProfileDO,
 * broadcasts a profile request and re-arms the timeout, unless a CMCC update page must be shown
 * first. The islogin flag decides whether onDestroy stops MessageReceiveService.
 */
package com.evrerel.ercs.register.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.cmccUpdate.activity.CmccUpdateActivity;
import com.evrerel.ercs.desktop.CompanyInfo;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.more.upgrade.RCSAppUpdateUtil;
import com.evrerel.ercs.more.upgrade.UpdateCheckTask;
import com.evrerel.ercs.register.RegistLoginManager;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.view.CmccUpdateManager;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.DownloadProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class RegisterLoginActivity extends Activity implements RegistLoginManager.RegistCallback {

    /**
     * Created once in initData and reused both for the first login wait and after each company
     * pick; the callbacks hide it.
     */
    private Dialog mLoadingDialog = null;
    private Context mContext;
    /**
     * Holds the dialog most recently built in onUpdate. The download callback reads this field
     * when the upgrade button is pressed, so it always refers to the latest dialog.
     */
    private DownloadProgressDialog newUpdateDialog = null;

    private String mAccount;
    private String mPassword;
    private Intent intent;
    /**
     * CMCC update URL. Empty means no update page is needed, so a tapped company is selected
     * directly. It is set in onLogin from preferences and in onUpdate from the update info.
     */
    private String cmccUpdate = "";
    /**
     * Company tapped while CmccUpdateActivity is open; onActivityResult reads it to finish that
     * pick after the update page returns.
     */
    private CompanyInfo cmccCompanyInfo;
    private LinearLayout layoutSwitch;
    /**
     * True once a company has been chosen, so onDestroy leaves MessageReceiveService running; it
     * is reset at the end of onDestroy.
     */
    private boolean islogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swtich_company);
        initData();
        initView();
    }

    /**
     * Only CmccUpdateActivity is started for a result (request code 0), so only resultCode is
     * checked. RESULT_OK completes the pick of cmccCompanyInfo with the same steps as the direct
     * path in InitCompany. Any other result leaves the list showing and saves nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                Intent intent = new Intent("broadcast_response");
                intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_GETPROFILE);
                intent.putExtra("companyId", cmccCompanyInfo.companyId);
                intent.putExtra("groupCode", cmccCompanyInfo.groupCode);
                sendBroadcast(intent);
                RCSSharedPreferences.putString("company_id", cmccCompanyInfo.companyId);
                RCSSharedPreferences.putString("group_id", cmccCompanyInfo.groupCode);
                RCSSharedPreferences.putString("city_code", cmccCompanyInfo.cityCode);
                ProfileDO.getInstance().companyLogoUrl = cmccCompanyInfo.companyLogoUrl;
                ProfileDO.getInstance().groupCode = cmccCompanyInfo.groupCode;
                ProfileDO.getInstance().companyId = cmccCompanyInfo.companyId;
                ProfileDO.getInstance().companyName = cmccCompanyInfo.companyName;

                // The company_logos map is keyed by user id; the entry is replaced so the current
                // user's logo follows the newly chosen company.
                HashMap<String, String> companyLogoMap = RCSSharedPreferences.getStringHashMap("company_logos", null);
                if (companyLogoMap.containsKey(ProfileDO.getInstance().uid)) {
                    companyLogoMap.remove(ProfileDO.getInstance().uid);
                }
                companyLogoMap.put(ProfileDO.getInstance().uid, ProfileDO.getInstance().companyLogoUrl);
                RCSSharedPreferences.putStringHashMap("company_logos", companyLogoMap);
                // Marks the login as under way so that destroying this activity keeps the service;
                // the dialog and the re-armed timeout then cover the wait for loginComplete.
                islogin = true;
                showDialog(mLoadingDialog);
                RegistLoginManager.getInstance().resetTimer(cancelLoading);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onPause drops the receiver, so it is registered again here only when the manager reports
        // none.
        if (RegistLoginManager.getInstance().getCompanyReceiver() == null) {
            RegistLoginManager.getInstance().registBroadcast(this);
        }
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RegistLoginManager.getInstance().unregistBroadcast(this);
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    /**
     * Clearing the callback and cancelling the timer stop late manager events and the timeout from
     * reaching a destroyed activity. The service is stopped only when no company was chosen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RegistLoginManager.setCallback(null);
        RegistLoginManager.getInstance().destroyTimer(cancelLoading);
        RegistLoginManager.getInstance().unregistBroadcast(this);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (!islogin) {
            stopService();
        }
        islogin = false;
    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * Called when the login request returns the user's companies. It cancels the timeout, reloads
     * the CMCC URL saved earlier by onUpdate (empty if none) before any row can be tapped, and
     * builds the list.
     */
    @Override
    public void onLogin(Intent intent) {
        Bundle bundle = intent.getExtras();
        RegistLoginManager.getInstance().destroyTimer(cancelLoading);
        ArrayList<CompanyInfo> companyInfos = bundle.getParcelableArrayList("companyInfos");
        cmccUpdate = RCSSharedPreferences.getString("cmcc_update_url", "");
        InitCompany(companyInfos);
        hideDialog(mLoadingDialog);
    }

    /**
     * Called after the chosen company's data has loaded. If a company was picked, islogin is
     * already true, so the onDestroy that follows finish keeps the service running.
     */
    @Override
    public void loginComplete() {
        //登录数据加载完成
        //退出界面
        RegistLoginManager.getInstance().destroyTimer(cancelLoading);
        hideDialog(mLoadingDialog);
        Intent mIntent = new Intent(this, MainTabActivity.class);
        startActivity(mIntent);
        finish();
    }

    /**
     * Runs both on a server failure and when cancelLoading fires; cancelLoading passes the
     * launching intent, which is not read here. The saved company and group ids are cleared so no
     * half-finished choice persists, and the user goes back to LoginActivity.
     */
    @Override
    public void loginFailed(Intent intent) {
        hideDialog(mLoadingDialog);
        RCSSharedPreferences.putString("company_id", "");
        RCSSharedPreferences.putString("group_id", "");
        SdkLogger.Log("RegisterLoginActivity", "======================RegisterLoginActivity login fail");
        Toast.makeText(RegisterLoginActivity.this, "登录服务器失败，请重试", Toast.LENGTH_SHORT).show();
        if (RCSApp.isReceiveServiceRunning) {
            RCSApp.isReceiveServiceRunning = false;
            Intent it = new Intent();
            it.setClass(RegisterLoginActivity.this, MessageReceiveService.class);
            stopService(it);
        }
        Intent it = new Intent(this, LoginActivity.class);
        startActivity(it);
        finish();
    }

    @Override
    public void onLogout(Intent intent) {

    }

    /**
     * Shows an upgrade offer built from MessageReceiveService.updateInfo and stores its CMCC URL
     * for later company picks. The description is split into lines for the dialog.
     */
    @Override
    public void onUpdate(Intent intent) {
        hideDialog(mLoadingDialog);
        String[] data = {"无更新日志"};
        final UpdateCheckTask.UpdateInfo updateInfo = MessageReceiveService.updateInfo;
        RCSSharedPreferences.putString("cmcc_update_url", updateInfo.getCmccUrl());
        cmccUpdate = updateInfo.getCmccUrl();
        // ASCII ";" is tried first, then full-width "；". A non-empty description with neither is
        // shown as one line; an empty one leaves the default "no update log" line.
        if (updateInfo.getDescription().contains(";")) {
            data = updateInfo.getDescription().split(";");
        } else if (updateInfo.getDescription().contains("；")) {
            data = updateInfo.getDescription().split("；");
        } else if (!TextUtils.isEmpty(updateInfo.getDescription())) {
            data = new String[]{updateInfo.getDescription()};
        }
        // updateType 0 builds a dialog with no cancel button. Type 1 adds a cancel button that
        // lets the login continue, and records the server time as check_update_time. Any other
        // value shows nothing.
        switch (intent.getIntExtra("updateType", 0)) {
            case 0:
                // The size is multiplied by 1024 before formatting, so a reported size of 2048 is
                // formatted from 2,097,152.
                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(this, String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion), String.format(getResources().getString(R.string.upgrade_size), CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), data, null, getResources().getString(R.string.upgrade), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fileUrl = updateInfo.getFileUrl();
                        DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(fileUrl, RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                // The dialog is shown only if the factory returned one that is not already
                // visible.
                if (newUpdateDialog != null) {
                    if (!newUpdateDialog.isShowing()) {
                        newUpdateDialog.show();
                    }
                }
                break;
            case 1:
                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(this, String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion), String.format(getResources().getString(R.string.upgrade_size), CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), data, getResources().getString(R.string.cancel), getResources().getString(R.string.upgrade), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel sends RESPONSE_TO_LOGIN on the broadcast_response action, so the
                        // login goes on without upgrading.
                        Intent intent = new Intent("broadcast_response");
                        intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
                        sendBroadcast(intent);

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Upgrade runs the download on the shared thread pool, and its progress is
                        // reported to the dialog through the callback.
                        String fileUrl = updateInfo.getFileUrl();
                        DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(fileUrl, RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                if (newUpdateDialog != null) {
                    if (!newUpdateDialog.isShowing()) {
                        newUpdateDialog.show();
                        RCSSharedPreferences.putString("check_update_time", String.valueOf(updateInfo.getServerTime()));
                    }
                }
                break;
        }
    }

    /**
     * The callback and the timeout are set up before login is called, so a response or a stall is
     * handled by this activity. getStringExtra yields null for a missing account or password
     * extra.
     */
    private void initData() {
        mContext = this;
        RegistLoginManager.setCallback(this);
        mLoadingDialog = DialogFactory.getLoadingDialog(this, getResources().getString(R.string.hint_loading_data), true, null);
        showDialog(mLoadingDialog);
        intent = getIntent();
        RegistLoginManager.getInstance().resetTimer(cancelLoading);
        mPassword = intent.getStringExtra("password");
        mAccount = intent.getStringExtra("account");
        //登录注册广播接收，接收成功后即可调用登录接口请求
        RegistLoginManager.getInstance().registBroadcast(this);
        RegistLoginManager.getInstance().login(mContext, mAccount, mPassword);
    }

    private void initView() {
        // Tapping the title abandons the login: the service is stopped and the screen closes.
        findViewById(R.id.verification_title_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService();
                finish();
            }
        });
        // The company list stays hidden until onLogin supplies companies.
        layoutSwitch = (LinearLayout) findViewById(R.id.layout_switch_company);
        layoutSwitch.setVisibility(View.GONE);
        // Switching company opens RegisterEnterpriseActivity with the same credentials and the
        // from_switch_company flag, and stops the service. This activity is not finished here.
        findViewById(R.id.qiehuanqiye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RegisterEnterpriseActivity.class);
                intent.putExtra("password", mPassword);
                intent.putExtra("account", mAccount);
                intent.putExtra("from_switch_company", true);
                mContext.startActivity(intent);
                stopService();
            }
        });
    }

    /**
     * Timeout action handed to resetTimer and destroyTimer; when the manager runs it, the wait
     * counts as a failed login.
     */
    private Runnable cancelLoading = new Runnable() {
        @Override
        public void run() {
            loginFailed(intent);
        }
    };


    /**
     * Hides the dialog only if it exists and is visible, so calling it twice is harmless.
     */
    private void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the dialog only if it exists and is hidden, so repeated calls do not stack shows.
     */
    private void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Stops the service only when RCSApp's flag says it is running. The flag is cleared first, so
     * a second call does nothing.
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
     * Shows the list and inflates one row per company. Each row is tagged with its CompanyInfo, so
     * the shared click listener reads the company from the tapped view. An empty list shows the
     * section with no rows.
     */
    void InitCompany(final ArrayList<CompanyInfo> companyInfos) {
        layoutSwitch.setVisibility(View.VISIBLE);
        for (int i = 0; i < companyInfos.size(); i++) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_switch_company, null);
            layout.setTag(companyInfos.get(i));
            TextView textView = (TextView) layout.findViewById(R.id.msg_notify);
            textView.setText(companyInfos.get(i).companyName);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CompanyInfo cf = (CompanyInfo) v.getTag();
                    String cid = cf.companyId;
                    String gid = cf.groupCode;
                    // A company is selected directly when there is no CMCC URL or it is not a
                    // China Mobile company. Only a China Mobile company with a pending URL goes
                    // through the update page first. For example, with cmccUpdate empty every
                    // company takes the direct path.
                    if (TextUtils.isEmpty(cmccUpdate) || !CmccUpdateManager.isChinaMobile(cid, gid)) {
                        Intent intent = new Intent("broadcast_response");
                        intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_GETPROFILE);
                        intent.putExtra("companyId", cf.companyId);
                        intent.putExtra("groupCode", cf.groupCode);
                        sendBroadcast(intent);
                        RCSSharedPreferences.putString("company_id", cf.companyId);
                        RCSSharedPreferences.putString("group_id", cf.groupCode);
                        RCSSharedPreferences.putString("city_code", cf.cityCode);
                        // The city_code just written is read back only to be logged.
                        String provinceCode = RCSSharedPreferences.getString("city_code", "");
                        MyLogger.getLogger().e("proCode:" + provinceCode);
                        ProfileDO.getInstance().companyLogoUrl = cf.companyLogoUrl;
                        ProfileDO.getInstance().groupCode = cf.groupCode;
                        ProfileDO.getInstance().companyId = cf.companyId;
                        ProfileDO.getInstance().companyName = cf.companyName;

                        HashMap<String, String> companyLogoMap = RCSSharedPreferences.getStringHashMap("company_logos", null);
                        if (companyLogoMap.containsKey(ProfileDO.getInstance().uid)) {
                            companyLogoMap.remove(ProfileDO.getInstance().uid);
                        }
                        companyLogoMap.put(ProfileDO.getInstance().uid, ProfileDO.getInstance().companyLogoUrl);
                        RCSSharedPreferences.putStringHashMap("company_logos", companyLogoMap);
                        islogin = true;
                        showDialog(mLoadingDialog);
                        RegistLoginManager.getInstance().resetTimer(cancelLoading);
                    } else {
                        cmccCompanyInfo = cf;
                        MyLogger.getLogger().d("登录到大数据版本，需要更新");
                        Intent it = new Intent(RegisterLoginActivity.this, CmccUpdateActivity.class);
                        it.putExtra("cmcc_update", cmccUpdate);
                        startActivityForResult(it, 0);
                    }
                }
            });
            // Inserting at index 0 puts each new row on top, so companies A, B, C are shown as C,
            // B, A.
            layoutSwitch.addView(layout, 0);
        }
    }
}
