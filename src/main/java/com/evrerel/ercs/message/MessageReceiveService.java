/*
 * Runs the whole login sequence as an Android service and reports its progress through broadcasts.
 * A start takes credentials from the start intent or from shared preferences, checks for an app
 * update over HTTP, calls the HTTP login, picks a company and group, fetches the user profile, and
 * then connects and authenticates XMPP before loginOK starts the other modules. Each outcome goes
 * out as a BROADCAST_SERVICE_SENT_ACTION intent carrying a LOGIN_STATE code, and other screens
 * send commands back as BROADCAST_SERVICE_RESPONSE_ACTION intents carrying LOGIN_RESPONSE. The
 * steps share the static isLoggingIn flag, the ProfileDO singleton and the preference keys
 * account, password, company_id and group_id. afterLogouted tears the session down and stops the
 * service.
 */
package com.evrerel.ercs.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSConfig;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.desktop.AuthRequestHandler;
import com.evrerel.ercs.desktop.CompanyInfo;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.Mdm;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.more.upgrade.UpdateCheckTask;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.register.RegistLoginManager;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.SdkUtils;
import com.evrerel.ercs.util.http.HotPotHttpClient;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.CmccUpdateManager;
import com.evrerel.smackx.XMPPLoginConfig;
import com.cyvabex.android.CallActivity;
import com.cyvabex.android.util.MtcCallDelegate;
import com.cyvabex.android.util.MtcDelegate;
import com.cyvabex.cloud.lemon.MtcApi;
import com.cyvabex.cloud.zmf.ZmfAudio;
import com.cyvabex.cloud.zmf.ZmfVideo;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;
import com.evrerel.ercs.publicaccounts.PublicAccountsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.evrerel.ercs.smack.SaslException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import com.evrerel.ercs.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息接收service(登录部分也在这个文件里)
 */
public class MessageReceiveService extends Service implements AuthRequestHandler, PublicAccountCallback {

    /**
     * 服务调用其他Activity给Activity传递的名
     */
    public static final String BROADCAST_SERVICE_SENT_ACTION = "broadcast_sent";

    /**
     * 服务由其他Activity传递过来的信息
     */
    public static final String BROADCAST_SERVICE_RESPONSE_ACTION = "broadcast_response";
    /**
     * Extra key holding one of the RESPONSE_TO_* commands. responseReceiver reads it with a
     * default of 0, so an intent without this extra counts as RESPONSE_TO_LOGIN.
     */
    public static final String LOGIN_RESPONSE = "login_response";
    /**
     * Extra key holding one of the LOGIN_* outcome codes (100 to 104) on
     * BROADCAST_SERVICE_SENT_ACTION intents. sendLoginStateBroadcast uses the same string as its
     * key, but on a different action.
     */
    public static final String LOGIN_STATE = "login_state";
    /**
     * Set by dealException after XMPP failures and by easLoginFailed after update, network, HTTP
     * login or profile failures. The value is whatever code the failing step passed in.
     */
    public static final String LOGIN_FAILED_ERROR_CODE = "login_failed_error_code";
    /**
     * Only dealException puts this key, and always as false; failures from easLoginFailed leave it
     * out.
     */
    public static final String LOGIN_FAILED_IS_CP = "login_failed_is_cp";
    /**
     * Extra key for the update URL string, attached to the company-list broadcasts from
     * onAuthVerifySuccess.
     */
    public static final String CMCC_UPDATE = "cmcc_update";
    //调用其他activity时 MainActivity获取动作
    public static final int RESPONSE_TO_LOGIN = 0;
    public static final int RESPONSE_TO_LOGOUT = 1;
    public static final int RESPONSE_TO_GETPROFILE = 2;
    public static final int RESPONSE_TO_CONTACTLOAD = 3;
    public static final int RESPONSE_TO_ONLINE = 4;
    public static final int RESPONSE_TO_CHANGE_QIYE = 5;
    public static final int RESPONSE_TO_CMCC_UPDATE = 6;
    public static final int RESPONSE_TO_CANCEL_UPDATE = 7;
    //服务传递给其他Activity的动作
    public static final int LOGIN_CHECK_UPDATE_OK = 100;
    public static final int LOGIN_OK = 101;
    public static final int LOGIN_FAILED = 102;
    public static final int LOGIN_POST_COMPANY_INFO_OK = 103;
    public static final int LOGOUT_OK = 104;
    /**
     * The STATE_* values travel through sendLoginStateBroadcast. loginOK sends STATE_LOGINED (2)
     * and later LOGIN_OK (101) on that same action, so its listeners see both numbers.
     */
    public static final int STATE_STANDBY = 0;
    public static final int STATE_LOGINING = 1;
    public static final int STATE_LOGINED = 2;

    /**
     * Shared logger for the XMPP connect and login steps.
     */
    public static final MyLogger sLogger = MyLogger.getLogger("Login");
    /**
     * These four receivers are created in registerReceivers for the Mtc login and logout
     * notifications and take no action when one arrives. Between onCreate and onDestroy the fields
     * only hold the registered instances so that unregisterReceivers can remove them.
     */
    private BroadcastReceiver mLoginOkReceiver;
    private BroadcastReceiver mLoginDidFailedReceiver;
    private BroadcastReceiver mDidLogoutReceiver;
    private BroadcastReceiver mLogoutedReceiver;
    /**
     * Guards the XMPP login. It is set before the worker thread starts, and doXMPPLogin returns
     * early while it is true. loginOK, dealException and afterLogouted clear it. It is volatile
     * because the worker thread and the main thread both read and write it.
     */
    public static volatile boolean isLoggingIn = false;
    /**
     * Becomes true only after InitBroadcast registers the Mtc callbacks without an exception.
     * onDestroy unregisters them only when it is true and then resets it.
     */
    public static boolean mtcBroadcastFlag = false;
    /**
     * Set by doLogin from the current attempt. userPassword is reused as the XMPP password in
     * doXMPPLogin.
     */
    private String userAccount;
    private String userPassword;
    /**
     * Sent as the isUserLogined parameter of the profile request. onStartCommand sets it to "true"
     * when the credentials come from the start intent and to "false" when they come from
     * preferences.
     */
    public String isUserLogined = "false";
    /**
     * Stored by the update-check success callback. The multi-company branch of onAuthVerifySuccess
     * reads getCmccUrl from it, so that branch relies on an update check having finished earlier
     * in the process.
     */
    public static UpdateCheckTask.UpdateInfo updateInfo;
    /**
     * Comes from the start intent. When true and there is at most one company, onAuthVerifySuccess
     * broadcasts the list instead of selecting the company itself.
     */
    public boolean isFromRegisterActivity = false;
    /**
     * Update URL from the last update check; empty until one succeeds. A non-empty value, together
     * with the CmccUpdateManager check, turns single-company login into a broadcast.
     */
    private String cmccUpdate = "";
    /**
     * Built from the optional "secretar" object of the profile response. RESPONSE_TO_ONLINE
     * inserts it into the collect table when it is not null.
     */
    private ContactInfo secretarContactInfo;
    /**
     * The single company picked by onAuthVerifySuccess. RESPONSE_TO_CMCC_UPDATE reuses it to
     * resume login after the update prompt.
     */
    private CompanyInfo cInfo;

    /**
     * Registers through LocalBroadcastManager, so only senders in this process that use the same
     * manager reach these receivers. onCreate calls it, and onDestroy reverses it through
     * unregisterReceivers.
     */
    private void registerReceivers() {
        mLoginOkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        mLoginDidFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        mDidLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        mLogoutedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MessageReceiveService.this);
        broadcastManager.registerReceiver(mLoginOkReceiver, new IntentFilter("MtcLoginOkNotification"));
        broadcastManager.registerReceiver(mLoginDidFailedReceiver, new IntentFilter("MtcLoginDidFailNotification"));
        broadcastManager.registerReceiver(mDidLogoutReceiver, new IntentFilter("MtcDidLogoutNotification"));
        broadcastManager.registerReceiver(mLogoutedReceiver, new IntentFilter("MtcLogoutedNotification"));
    }

    /**
     * Setting the fields to null drops the anonymous receivers, each of which keeps a reference to
     * this service as its outer instance.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MessageReceiveService.this);
        broadcastManager.unregisterReceiver(mLogoutedReceiver);
        broadcastManager.unregisterReceiver(mDidLogoutReceiver);
        broadcastManager.unregisterReceiver(mLoginDidFailedReceiver);
        broadcastManager.unregisterReceiver(mLoginOkReceiver);
        mLogoutedReceiver = null;
        mDidLogoutReceiver = null;
        mLoginDidFailedReceiver = null;
        mLoginOkReceiver = null;
    }

    /**
     * Registers the command receiver before any onStartCommand runs, so commands that arrive
     * during the first login attempt are handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_SERVICE_RESPONSE_ACTION);
        RegistLoginManager.registerLocalReceiver(this, responseReceiver, intentFilter);
        registerReceivers();
    }

    /**
     * 接受由各个Activity传递过来的消息
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the command code. A RESPONSE_TO_LOGIN command, including one with no
            // command extra, calls doEasLogin directly and skips the update check that doLogin
            // performs.
            int command = intent.getIntExtra(LOGIN_RESPONSE, 0);
            switch (command) {
                case RESPONSE_TO_LOGIN:
                    doEasLogin();
                    break;
                // Logout runs afterLogouted, which posts the teardown and stops this service.
                // goToLoginActivity then clears the saved password and opens the login screen in a
                // fresh task.
                case RESPONSE_TO_LOGOUT:
                    afterLogouted();
                    goToLoginActivity();
                    break;
                // Company selection made by a screen arrives here. doGetProfile saves both ids
                // under company_id and group_id before it starts the profile request.
                case RESPONSE_TO_GETPROFILE:
                    String companyId = intent.getStringExtra("companyId");
                    String groupCode = intent.getStringExtra("groupCode");
                    doGetProfile(companyId, groupCode);
                    break;
                case RESPONSE_TO_CONTACTLOAD:
                    break;
                // The "online" command switches the message database only when both stored values
                // are non-empty. It then adds the secretary contact when one was parsed, sets up
                // conference data and sends "finish_login" app-wide.
                case RESPONSE_TO_ONLINE:
                    Log.e("bobo", "send online packet");
                    String account = RCSSharedPreferences.getString("account", "");
                    String cID = RCSSharedPreferences.getString("group_id", "");
                    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(cID)) {
                        // The database key joins the phone part of the account and the group id
                        // with a dash. For example, a phone part P and group id 7 give "P-7".
                        RcsProvider.updateMessageDatabase(CommonUtil.getPhoneNum(account) + "-" + cID);
                    }
                    if (secretarContactInfo != null) {
                        //添加小蜜为联系人
                        ContactsUtil.getInstance(RCSApp.getInstance()).insertCollectTable(secretarContactInfo);
                    }
                    MessageService.getService().initConferenceData();
                    Intent it = new Intent("finish_login");
                    RCSApp.getInstance().sendBroadcast(it);
                    break;
                // Changing the organisation runs the same teardown as logout, but the saved
                // password is kept and LoginActivity starts with the change action instead of the
                // logout action.
                case RESPONSE_TO_CHANGE_QIYE:
                    afterLogouted();
                    Intent userChagneQIYE = new Intent(RCSApp.getInstance(), LoginActivity.class);
                    userChagneQIYE.setAction("action_user_change_qiye");
                    userChagneQIYE.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    RCSApp.getInstance().startActivity(userChagneQIYE);
                    break;
                // Runs only when cInfo was set by the single-company branch of
                // onAuthVerifySuccess; otherwise nothing happens. It sends a
                // RESPONSE_TO_GETPROFILE command through the broadcast channel instead of calling
                // doGetProfile, and fills ProfileDO the same way as the direct single-company
                // path.
                case RESPONSE_TO_CMCC_UPDATE:
                    if (null != cInfo) {
                        Intent intent1 = new Intent(BROADCAST_SERVICE_RESPONSE_ACTION);
                        intent1.putExtra(LOGIN_RESPONSE, RESPONSE_TO_GETPROFILE);
                        intent1.putExtra("companyId", cInfo.companyId);
                        intent1.putExtra("groupCode", cInfo.groupCode);
                        sendBroadcast(intent1);
                        ProfileDO.getInstance().isOneCompany = true;
                        ProfileDO.getInstance().companyName = cInfo.companyName;
                        ProfileDO.getInstance().groupCode = cInfo.groupCode;
                        ProfileDO.getInstance().companyId = cInfo.companyId;
                        ProfileDO.getInstance().companyLogoUrl = cInfo.companyLogoUrl;
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        MyLogger.getLogger().d("message receive service ondestroy!!");
        super.onDestroy();
        // Clearing the running flag lets the next onStartCommand start a new login instead of
        // returning early.
        RCSApp.isReceiveServiceRunning = false;
        // Removes the public-account callback that loginOK registered under the same tag.
        DispatchController.getInstance().unregister(TAG_GET_SUBSCRIBE_PUBLIC_LIST, this);
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
        }
        unregisterReceivers();

        // The Mtc delegate is unregistered only when InitBroadcast succeeded earlier, so a failed
        // or skipped VoIP setup is not undone.
        if (mtcBroadcastFlag) {
            MtcCallDelegate.unregisterAll(RCSApp.getInstance());
            mtcBroadcastFlag = false;
        }
        //退出xmpp
        XmppConnectionManager.getInstance().destroyConnection();
        // Tells listeners that logout finished once the XMPP connection has been destroyed.
        Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
        intent.putExtra(LOGIN_STATE, LOGOUT_OK);
        sendBroadcast(intent);
    }

    /**
     * 服务每次启动时调用
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The login starts only on the first start while the app-wide running flag is false.
        // Repeated startService calls and sticky restarts while the service is running only log.
        // afterLogouted and onDestroy reset the flag.
        SdkLogger.Log("start Message recevive service");
        if (!RCSApp.isReceiveServiceRunning) {
            RCSApp.isReceiveServiceRunning = true;
            // A null intent, which a sticky restart delivers, or start_type 1 takes credentials
            // from preferences with type 0. Any other intent supplies account and password with
            // type 1. The type then sets the update behaviour: 0 shows a notification and may
            // continue, 1 only broadcasts.
            if (intent != null && (intent.getIntExtra("start_type", 0) != 1)) {
                isUserLogined = "true";
                isFromRegisterActivity = intent.getBooleanExtra("isFromRegisterActivity", false);
                MyLogger.getLogger("MessageReciverService").i("service start do login with intent para " + intent.getStringExtra("account"));
                doLogin(intent.getStringExtra("account"), intent.getStringExtra("password"), 1);
            } else {
                //从本地配置文件当中取
                isFromRegisterActivity = false;
                String account = RCSSharedPreferences.getString("account", "");
                String password = RCSSharedPreferences.getString("password", "");
                MyLogger.getLogger("MessageReciverService").i("service start do login with account from sharedPrefreences" + account);
                isUserLogined = "false";
                doLogin(account, password, 0);
            }
        } else {
            MyLogger.getLogger("MessageReciverService").i("service alreeady ruuning return");
        }

        // START_STICKY makes the system recreate the service after it is killed, with a null
        // intent, so the login resumes from the saved credentials.
        return Service.START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all communication goes through broadcasts.
        return null;
    }


    /**
     * Called by loginOK right after InitBroadcast, so the Mtc callbacks are in place before the
     * VoIP login begins.
     */
    private void doVoIpCallLogin() {
        MtcDelegate.login();
    }

    //初始化广播和Mtc
    private void InitBroadcast() {
        // Any exception is logged and swallowed so the rest of loginOK still runs. In that case
        // mtcBroadcastFlag stays false and onDestroy skips the unregister.
        try {
            MtcCallDelegate.init(this);
            MtcDelegate.initCallbacks(this);
            MtcCallDelegate.setCallActivityClass(CallActivity.class);
            mtcBroadcastFlag = true;
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            Log.e("MTC", "Init VoIpCall:" + e.getMessage());
        }
    }

    /**
     * XMPP
     * 登录启动
     */
    private void doXMPPLogin() {
        //已经登录
        final XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        // There are three paths. An existing connected connection reports LOGIN_OK and runs
        // loginOK at once on the calling thread; only isConnected is checked here, not
        // authentication. A login already in progress returns. Otherwise a worker thread connects
        // and authenticates.
        if (null != connection && connection.isConnected()) {
            Log.e("bobo", "doXmppLogin ,but xmpp already login ok");
            Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
            intent.putExtra(LOGIN_STATE, LOGIN_OK);
            sendBroadcast(intent);
            //登录后
            loginOK();
        } else if (isLoggingIn) {//正在登录，直接返回
            return;
        } else {
            // imacct was just filled in by GetProfileTask, which is the only caller shown here, so
            // the profile must be loaded before this step.
            final String xmppAccount = ProfileDO.getInstance().imacct;
            XMPPConnection connectionTmp;
            // Creates the connection from the configured address and port when the manager has
            // none yet; an existing but disconnected connection is reused.
            if (null == connection) {//没有初始化，初始化
                XMPPLoginConfig xmppLoginConfig = XMPPLoginConfig.getInstance();
                sLogger.e("doXMPPLogin，connection == null ，init it");
                XmppConnectionManager.getInstance().init(xmppLoginConfig.getXmppAddress(), xmppLoginConfig.getXmppPort());

                connectionTmp = XmppConnectionManager.getInstance().getConnection();
            } else {
                connectionTmp = connection;
            }
            // Set before the thread starts, so a second call that arrives before the thread runs
            // already sees the guard.
            isLoggingIn = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        isLoggingIn = true;
                        sLogger.e("=xmpp start to connect");
                        // If init left no connection, this throws NotConnectedException so the
                        // failure goes through the normal catch and is reported with that branch's
                        // code.
                        if (null == connectionTmp) {
                            sLogger.e("connect is null");
                            throw new SmackException.NotConnectedException();
                        }
                        // Connecting and logging in are each skipped when already done, so a
                        // connection left connected but unauthenticated by an earlier attempt is
                        // finished instead of reopened.
                        if (!connectionTmp.isConnected()) connectionTmp.connect();
                        sLogger.e(xmppAccount + "==xmpp start to login======,connId:" +
                                connectionTmp.getConnectionID());
                        sLogger.d("serviceName: " + connectionTmp.getServiceName());
                        XMPPLoginConfig xmppLoginConfig = XMPPLoginConfig.getInstance();
                        // The conference service name is derived from the server's service name.
                        // For example, "example.org" gives "conference.example.org". Both names
                        // are saved to preferences.
                        xmppLoginConfig.setXmppServiceName(connectionTmp.getServiceName());
                        xmppLoginConfig.setXmppConferenceServiceName("conference." + connectionTmp.getServiceName());
                        RCSSharedPreferences.putString("xmpp_ServiceName", xmppLoginConfig.getXmppServiceName());
                        RCSSharedPreferences.putString("xmpp_ConferenceServiceName", xmppLoginConfig.getXmppConferenceServiceName());
                        if (!connectionTmp.isAuthenticated()) {
                            // The user name passes through StringUtils.getStringWithAppKey, and
                            // the password is the one given to doLogin.
                            connectionTmp.login(StringUtils.getStringWithAppKey(xmppAccount), userPassword);
                        }
                        sLogger.d("xmpp login ok");
                        // LOGIN_OK is broadcast from the worker thread before loginOK runs on the
                        // main thread.
                        Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                        intent.putExtra(LOGIN_STATE, LOGIN_OK);
                        sendBroadcast(intent);
                        MessageService.getService().initMessageListener();
                        //登录后
                        new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                            public void run() { loginOK(); }
                        });
                        sLogger.d("====xmpp login ok---done");
                    } catch (SaslException e) {
                        sLogger.e("xmpp connect failue ，SaslException, wrong username or password", e);
                        //登录失败处理
                        dealException(e, 0xe111);
                    } catch (IOException e) {
                        sLogger.e("xmpp connect failue ，IOException", e);
                        //登录失败处理
                        dealException(e, 0xe107);
                    } catch (XMPPException e) {
                        sLogger.e("xmpp connect failue ，XMPPException", e);
                        //登录失败处理
                        dealException(e, 0xe107);
                    } catch (SmackException.NotConnectedException e) {
                        sLogger.e("xmpp connect failue ，NotConnectedException", e);
                        //登录失败处理
                        dealException(e, 0xe10b);
                    } catch (SmackException e) {
                        sLogger.e("xmpp connect failue ，SmackException:" + e.toString(), e);
                        //登录失败处理
                        dealException(e, 0xe105);
                    }
                }
            }.start();
        }
    }

    //登录失败处理
    private void dealException(Exception e, int code) {
        // Runs on the worker thread. It clears isLoggingIn so a retry can start, and it wipes the
        // saved company and group, so a multi-company account goes back through company selection
        // on the next login.
        if (null != e) MyLogger.getLogger("all").e("", e);
        isLoggingIn = false;
        Log.e("bobo", "xmpp login error");
        //清空本地保存的公司与分组信息
        RCSSharedPreferences.putString("company_id", "");
        RCSSharedPreferences.putString("group_id", "");
        Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
        Bundle bundle = new Bundle();
        bundle.putBoolean(LOGIN_FAILED_IS_CP, false);
        bundle.putInt(LOGIN_FAILED_ERROR_CODE, code);
        intent.putExtras(bundle);
        intent.putExtra(LOGIN_STATE, LOGIN_FAILED);
        sendBroadcast(intent);
    }

    /**
     * Builds the appcheck request from the build number, the stored account and a gray-release
     * flag. It runs on the shared thread pool so it does not wait behind other AsyncTasks on the
     * serial executor.
     */
    public void doCheckUpdate(final UpdateCheckTask.CheckUpdateListener checkUpdateListener) {
        SdkLogger.Log("check update begin");
        UpdateCheckTask updateCheckTask = new UpdateCheckTask(checkUpdateListener);
        TelephonyManager TelephonyMgr = (TelephonyManager) RCSApp.getInstance().getSystemService(TELEPHONY_SERVICE);
        // The parameter named imei carries the stored account, or an empty string when none is
        // saved.
        String imei = RCSSharedPreferences.getString("account", "");
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        String pkgName = this.getPackageName();
        String versionName;
        try {
            versionName = this.getPackageManager().getPackageInfo(
                    pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SdkLogger.Log(e.toString());
            versionName = "";
        }
        // A versionName containing "DEV" sends isgray=1. For example, "2.1-DEV" gives 1 and "2.1"
        // gives 0, and an unknown package leaves versionName empty, which gives 0.
        Integer isDev = 0;
        if (versionName.contains("DEV")) {
            isDev = 1;
        }
        String args = URLHandler.getRequest("appcheck", "build", String.valueOf(RCSApp.getInstance().getVersionCode()) , "imei", imei, "isgray", isDev.toString());
        SdkLogger.Log("update args is " + args);
        // The listener passed in receives the result; doLogin passes one that leads either to
        // easLoginFailed or to checkForUpdate.
        updateCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * 登录流程
     */
    public void doLogin(String account, String password, final int type) {

        // If either the account or the password is empty, the method returns without a broadcast,
        // so listeners get no login result. goToLoginActivity relies on this by clearing the
        // password.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {

        } else {
            SdkLogger.Log("======================Login dologin start");
            // Screens are told that the update check is starting before the network is tested.
            Intent it = new Intent("beging_check_update");
            RCSApp.getInstance().sendBroadcast(it);
            //保存用户名密码
            RCSSharedPreferences.putString("account", account);
            RCSSharedPreferences.putString("password", password);
            userAccount = account;
            userPassword = password;
            // Without a network the attempt fails at once with code 7, and no update check is
            // made.
            if (NetworkUtil.isNetworkAvailable(RCSApp.getInstance())) {
                //检查更新
                doCheckUpdate(new UpdateCheckTask.CheckUpdateListener() {
                    @Override
                    public void onFailed(int responseCode, String msg) {
                        SdkLogger.Log("check update finished failed result");
                        easLoginFailed(responseCode);
                    }

                    @Override
                    public void onSuc(UpdateCheckTask.UpdateInfo updateInfo) {
                        MessageReceiveService.updateInfo = updateInfo;
                        SdkLogger.Log("check update finished ok result");
                        checkForUpdate(updateInfo, type);
                    }
                });
            } else {
                SdkLogger.Log("Login dologin failed with network error");
                easLoginFailed(7);
            }
        }
    }

    /**
     * A build of -1 means no update, and login goes on through doEasLogin. A forced update only
     * notifies or broadcasts and does not continue login. An optional update with type 0 may
     * notify and then logs in; with type 1 it only broadcasts, leaving the next step to its
     * receivers.
     */
    private void checkForUpdate(UpdateCheckTask.UpdateInfo updateInfo, int type) {
        MyLogger.getLogger("MessageReciverService").i("get update info " + updateInfo.toString());
        // The update URL is saved even when no update is needed, so onAuthVerifySuccess sees the
        // current value.
        RCSSharedPreferences.putString("cmcc_update_url", updateInfo.getCmccUrl());
        cmccUpdate = updateInfo.getCmccUrl();
        if (updateInfo.getBuild() != -1) {
            // For example, version "3.2" and build 45 give "3.2-45".
            RCSApp.newVersion = updateInfo.getVersion() + "-" + updateInfo.getBuild();
            if (updateInfo.isForce()) {
                //强制更新逻辑
                SdkLogger.Log("client need update and is force");
                switch (type) {
                    // The second setDefaults call replaces the first, so this notification gets
                    // lights and sound. The vibrate pattern waits 0 ms, vibrates 150 ms, pauses
                    // 100 ms and vibrates 150 ms.
                    case 0:
                        //弹出通知
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(RCSApp.getInstance())
                                        .setSmallIcon(R.drawable.app_icon)
                                        .setContentTitle("一起更新通知")
                                        .setContentText("一起需要更新")
                                        .setTicker(RCSApp.getInstance().getString(R.string.a_new_msg_notify))
                                        .setAutoCancel(true)
                                        .setDefaults(Notification.DEFAULT_LIGHTS)
                                        .setVibrate(new long[]{0, 150, 100, 150})
                                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
                        // Creates an explicit intent for an Activity in your app
                        NotificationManager mNotifyMgr =
                                (NotificationManager) RCSApp.getInstance().getSystemService(NOTIFICATION_SERVICE);
                        // Tapping the notification opens MainTabActivity as a launcher entry. The
                        // old notification with id 0 is cancelled before the new one is posted,
                        // and FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 0.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(RCSApp.getInstance());
                        Intent resultIntent = new Intent(RCSApp.getInstance(), MainTabActivity.class);
                        resultIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                        stackBuilder.addNextIntent(resultIntent);
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(resultPendingIntent);
                        mNotifyMgr.cancel(0);
                        mNotifyMgr.notify(0, mBuilder.build());
                        Intent intent1 = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                        intent1.putExtra("updateType", 0);
                        intent1.putExtra(LOGIN_STATE, LOGIN_CHECK_UPDATE_OK);
                        sendBroadcast(intent1);
                        break;
                    // Type 1 (credentials from the start intent) only broadcasts that a forced
                    // update exists, and login stops here.
                    case 1:
                        Intent intent2 = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                        intent2.putExtra("updateType", 0);
                        intent2.putExtra(LOGIN_STATE, LOGIN_CHECK_UPDATE_OK);
                        sendBroadcast(intent2);
                        break;
                }

            } else {
                //非强制更新逻辑
                SdkLogger.Log("client need update and is not force");
                switch (type) {
                    case 0:
                        //获取服务器时间
                        long serverTime = updateInfo.getServerTime();
                        //获取本地最后一次弹出时间
                        long lastShowDialogTime = System.currentTimeMillis();
                        try {
                            // With no saved time, the fixed default inside the preference read is
                            // parsed. If parsing fails, the current device time stays as the
                            // comparison base.
                            lastShowDialogTime = Long.parseLong(RCSSharedPreferences.getString("check_update_time", "915120000000"));
                        } catch (Exception e) {
                            MyLogger.getLogger("all").e("", e);
                        }
                        if (Math.abs(serverTime - lastShowDialogTime) > 3 * 24 * 3600 * 1000) {
                            //超过三天弹出通知
                            RCSSharedPreferences.putString("check_update_time", String.valueOf(serverTime));
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(RCSApp.getInstance())
                                            .setSmallIcon(R.drawable.app_icon)
                                            .setContentTitle("一起更新通知")
                                            .setContentText("一起需要更新")
                                            .setTicker(RCSApp.getInstance().getString(R.string.a_new_msg_notify))
                                            .setAutoCancel(true)
                                            .setDefaults(Notification.DEFAULT_LIGHTS)
                                            .setVibrate(new long[]{0, 150, 100, 150})
                                            .setDefaults(Notification.DEFAULT_SOUND);

                            // Creates an explicit intent for an Activity in your app
                            NotificationManager mNotifyMgr =
                                    (NotificationManager) RCSApp.getInstance().getSystemService(NOTIFICATION_SERVICE);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(RCSApp.getInstance());
                            Intent resultIntent = new Intent(RCSApp.getInstance(), MainTabActivity.class);
                            stackBuilder.addNextIntent(resultIntent);
                            resultIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                            PendingIntent resultPendingIntent =
                                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(resultPendingIntent);
                            mNotifyMgr.cancel(0);
                            mNotifyMgr.notify(0, mBuilder.build());
                            Intent intent1 = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                            intent1.putExtra("updateType", 1);
                            intent1.putExtra(LOGIN_STATE, LOGIN_CHECK_UPDATE_OK);
                            sendBroadcast(intent1);
                        }
                        //运行登录
                        doEasLogin();
                        break;
                    // An optional update with type 1 only broadcasts, and the receiving screen
                    // decides whether login continues.
                    case 1:
                        Intent intent2 = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                        intent2.putExtra("updateType", 1);
                        intent2.putExtra(LOGIN_STATE, LOGIN_CHECK_UPDATE_OK);
                        sendBroadcast(intent2);
                        break;
                }
            }
        } else {
            //不需要更新
            Intent intent = new Intent("check_update_ok_begin_login");
            RCSApp.getInstance().sendBroadcast(intent);
            doEasLogin();
        }
    }

    /**
     * Runs on the default AsyncTask executor, and the reply is handled in
     * EASLoginTask.onPostExecute on the main thread.
     */
    public void doEasLogin() {
        SdkLogger.Log("start login eas");
        EASLoginTask easLoginTask = new EASLoginTask();
        easLoginTask.execute(URLHandler.getRequest("login"));
    }

    /**
     * An HTTP 200 reply saves the session cookie and parses status, time and msg. Status "1"
     * passes the uinfo object to onAuthVerifySuccess, and any other status fails with code 57603.
     * A missing key or a bad body fails with code 6. Any other HTTP code is passed on as the
     * failure code, with the body as the message.
     */
    private class EASLoginTask extends HttpPostTask {
        @Override
        protected void onPostExecute(String result) {
            int responseCode = getResponseCode();
            SdkLogger.Log("eas Login Code:" + responseCode + " Response:" + result);
            if (responseCode == 200) {
                // An empty string is saved when the task got no cookie, so later reads always find
                // a non-null value.
                RCSSharedPreferences.putString("eas_session_cookie", mSessionCookie == null ? "" : mSessionCookie);

                try {
                    JSONObject responseJson = new JSONObject(result);
                    String status = responseJson.getString("status");
                    String time = responseJson.getString("time");
                    String msg = responseJson.getString("msg");
                    if ("1".equalsIgnoreCase(status)) {
                        onAuthVerifySuccess(responseJson.getJSONObject("uinfo"), time, msg);
                    } else {
                        onAuthVerifyFailed(57603, msg);
                    }
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    onAuthVerifyFailed(6, "数据解析出错");
                }
            } else {
                onAuthVerifyFailed(responseCode, result);
            }
        }
    }

    public void loginOK() {
        //发送状态
        sendLoginStateBroadcast(STATE_LOGINED);
        // Clearing the guard here allows a later doXMPPLogin call to connect again.
        isLoggingIn = false;
        SdkLogger.Log("LoginCliCallback mtcCliCbServLoginOk");

        // Download folders are per user. For uid u1 they are MTC_DATA_PATH + "/download/u1" with
        // Thumbnail_Small and Thumbnail_Middle under it. mkdirs also creates the missing parent
        // folders.
        RCSApp.MTC_DOWNLOAD_PATH = RCSApp.MTC_DATA_PATH + "/download/" + ProfileDO.getInstance().uid;
        RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH = RCSApp.MTC_DOWNLOAD_PATH + "/Thumbnail_Small";
        File thumbnailFile = new File(RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH);
        if (!thumbnailFile.exists()) {
            thumbnailFile.mkdirs();
        }
        RCSApp.MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH = RCSApp.MTC_DOWNLOAD_PATH + "/Thumbnail_Middle";
        File thumbnailFile1 = new File(RCSApp.MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH);
        if (!thumbnailFile1.exists()) {
            thumbnailFile1.mkdirs();
        }

        // 根据登录的情况，设置当前使用的数据库
        RcsProvider.setupUser(ProfileDO.getInstance().uid + "-" + RCSSharedPreferences.getString("group_id", ""));

        //初始化邮件模块
        MailGlobal.InitMail();
        // 初始化任务tab栏显示数目
        initTaskTabCount();

        //初始化语音电话模块
        InitBroadcast();
        // The VoIP login comes after InitBroadcast, even when that setup threw and was skipped.
        doVoIpCallLogin();

        //初始化公众号模块
        PublicAccountAPIFactory.getInstance().initSDK(RCSApp.getInstance(), ProfileDO.getInstance().imacct,
                XMPPLoginConfig.getInstance().getPaAddress());
        // Registration sends the subscribed-account result to loadDataCompleted; onDestroy
        // unregisters the same tag.
        DispatchController.getInstance().register(TAG_GET_SUBSCRIBE_PUBLIC_LIST, this);
        PublicAccountsUtils.getInstance(RCSApp.getInstance()).getPContactsFromServer();

        //初始化模块
        RecipientCache.getInstance().startLoad();
        ConversationCache.getInstance().init();
        MessageService.getService().init();
        //登录ok
        Intent it = new Intent("login_ok_begin_loading_contact");
        RCSApp.getInstance().sendBroadcast(it);

        // This LOGIN_OK goes out on the "Login_state" action. It is separate from the
        // BROADCAST_SERVICE_SENT_ACTION LOGIN_OK that doXMPPLogin sends.
        sendLoginStateBroadcast(LOGIN_OK);
        //加载通讯录
        ContactsUtil.getInstance(RCSApp.getInstance()).loadDataForFirstTime();
        SdkLogger.Log("======================Login login ok");
    }

    /**
     * new Handler() binds to the calling thread's looper, so callers must be on a looper thread,
     * such as the main thread where the AsyncTask callbacks here run. The posted broadcast carries
     * LOGIN_FAILED and the code, without the LOGIN_FAILED_IS_CP key.
     */
    void easLoginFailed(final int responseCode) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                Bundle bundle = new Bundle();
                bundle.putInt(LOGIN_FAILED_ERROR_CODE, responseCode);
                intent.putExtras(bundle);
                intent.putExtra(LOGIN_STATE, LOGIN_FAILED);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * The work before the post runs at once: it clears isLoggingIn, releases the conversation
     * cache, cancels every notification and closes the HTTP connection. The posted block runs
     * later on the caller's looper. It stops Mtc, media and the SDK, closes the user database,
     * clears the profile and contacts, stops this service and destroys the XMPP connection.
     */
    public static void afterLogouted() {
        //释放MTC
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SdkLogger.Log("ZZZ", "ProfileSetting Mtc_CliStop");
                MtcApi.logout();
                ZmfVideo.terminate();
                ZmfAudio.terminate();
                MtcDelegate.unregisterAll(RCSApp.getInstance());
                SdkUtils.stopSDK();
                MailGlobal.cleanSomeFlag();
                Mdm.Release();

                //关闭当前user库
                RcsProvider.close();

                //清除Application里面保存的用户数据
                ProfileDO.clean();
                MessageService.getService().releaseListener();
                ContactsUtil.getInstance(RCSApp.getInstance()).clean();
                Intent intent = new Intent();
                intent.setClass(RCSApp.getInstance(), MessageReceiveService.class);
                // Stopping the service triggers onDestroy, which unregisters the receivers and
                // broadcasts LOGOUT_OK.
                RCSApp.getInstance().stopService(intent);
                RCSApp.isReceiveServiceRunning = false;
                ContactsUtil.getInstance(RCSApp.getInstance());
                ///停止xmpp
                XmppConnectionManager.getInstance().destroyConnection();

            }
        });
        // Runs before the posted teardown, so a login attempt made in between is not blocked by a
        // stale guard.
        isLoggingIn = false;
        ConversationCache.getInstance().release();
        NotificationManager mNotifyMgr =
                (NotificationManager) RCSApp.getInstance().getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
        HotPotHttpClient.closeHttpConnection();
    }

    public static void goToLoginActivity() {
        // Only the password is cleared; the account stays so the login screen can show it. A later
        // preferences-based start then finds an empty password and does nothing.
        RCSSharedPreferences.putString("password", "");
        Intent userLogin = new Intent(RCSApp.getInstance(), LoginActivity.class);
        userLogin.setAction("action_user_login_out");
        userLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        RCSApp.getInstance().startActivity(userLogin);
    }

    ///////////////////接口回调实现//////////////
    @Override
    public void onAuthVerifySuccess(JSONObject data, String time, String msg) {
        // The arrays cid, gid, clogo, cname, province, city and the optional provincecode are read
        // in parallel, so index i in each one describes one company. The count comes from cid. If
        // cid has 3 entries but gid has 2, the read at i = 2 throws and is logged, and only
        // companies 0 and 1 are kept.
        SdkLogger.Log("onAuthVerifySuccess - result:" + data.toString());
        ProfileDO profileDO = ProfileDO.getInstance();
        profileDO.loginTime = time;
        // uid falls back to the stored account when the reply has none.
        profileDO.uid = CommonUtil.getJsonStringValue("uid", RCSSharedPreferences.getString("account", ""), data);
        profileDO.name = CommonUtil.getJsonStringValue("uname", "", data);
        RCSSharedPreferences.putString("name", profileDO.name);
        ArrayList<CompanyInfo> companyInfos = new ArrayList<>();
        try {
            JSONArray companyIds = data.getJSONArray("cid");
            JSONArray groupIds = data.getJSONArray("gid");
            JSONArray companyLogoUrls = data.getJSONArray("clogo");
            JSONArray cnames = data.getJSONArray("cname");
            JSONArray provinces = data.getJSONArray("province");
            JSONArray citys = data.getJSONArray("city");
            JSONArray provincecodes = null;
            if (data.has("provincecode")) {
                provincecodes = data.getJSONArray("provincecode");
            }
            int length = companyIds.length();
            RCSSharedPreferences.getStringHashMap("company_logos", null);
            for (int i = 0; i < length; i++) {
                CompanyInfo companyInfo = new CompanyInfo();
                companyInfo.companyId = companyIds.getString(i);
                companyInfo.groupCode = groupIds.getString(i);
                companyInfo.companyLogoUrl = companyLogoUrls.getString(i);
                companyInfo.companyName = cnames.getString(i);
                companyInfo.province = provinces.getString(i);
                companyInfo.city = citys.getString(i);
                if (null != provincecodes) {
                    companyInfo.cityCode = provincecodes.getString(i);
                }
                companyInfos.add(companyInfo);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        //组织列表逻辑处理
        if (companyInfos != null && companyInfos.size() > 1) {
            ProfileDO.getInstance().isOneCompany = false;
            //查找到有多个组织，查看shared里有没有保存的id和group_id
            String cid = RCSSharedPreferences.getString("company_id", "");
            String gid = RCSSharedPreferences.getString("group_id", "");
            if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(gid)) {
                //进入组织选择界面
                Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("companyInfos", companyInfos);
                intent.putExtras(bundle);
                intent.putExtra(LOGIN_STATE, LOGIN_POST_COMPANY_INFO_OK);
                intent.putExtra("isFromRegisterActivity", isFromRegisterActivity);
                // Reads the static updateInfo, which the update check stores before login reaches
                // this method.
                intent.putExtra(CMCC_UPDATE, updateInfo.getCmccUrl());
                sendBroadcast(intent);
            } else {
                //进入主界面
                doGetProfile(cid, gid);
                ProfileDO.getInstance().groupCode = gid;
                ProfileDO.getInstance().companyId = cid;
                for (int i = 0; i < companyInfos.size(); i++) {
                    if (companyInfos.get(i).groupCode.equals(gid) && companyInfos.get(i).companyId.equals(cid)) {
                        ProfileDO.getInstance().companyName = companyInfos.get(i).companyName;
                        break;
                    }
                }
            }
        } else {
            // With zero or one company and a start that did not come from registration, an empty
            // list fails with code 6; otherwise the single company is selected.
            if (!isFromRegisterActivity) {
                //只有一个组织，直接进入
                if (companyInfos.isEmpty()) {
                    onAuthVerifyFailed(6, "数据解析出错");
                    return;
                }
                cInfo = companyInfos.get(0);
                String cid = cInfo.companyId;
                String gid = cInfo.groupCode;
                String cityCode = "";
                cityCode = cInfo.cityCode;
                RCSSharedPreferences.putString("city_code", cityCode);
                // A pending update URL plus the CmccUpdateManager check sends the list with
                // isFromMessageReceiver set instead of continuing. cInfo stays set so
                // RESPONSE_TO_CMCC_UPDATE can resume from here.
                if (!TextUtils.isEmpty(cmccUpdate) && CmccUpdateManager.isChinaMobile(cid, gid)) {
                    Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("companyInfos", companyInfos);
                    intent.putExtras(bundle);
                    intent.putExtra(LOGIN_STATE, LOGIN_POST_COMPANY_INFO_OK);
                    intent.putExtra("isFromMessageReceiver", true);
                    intent.putExtra(CMCC_UPDATE, cmccUpdate);
                    sendBroadcast(intent);
                } else {
                    doGetProfile(cInfo.companyId, cInfo.groupCode);
                    ProfileDO.getInstance().isOneCompany = true;
                    ProfileDO.getInstance().companyName = cInfo.companyName;
                    ProfileDO.getInstance().groupCode = cInfo.groupCode;
                    ProfileDO.getInstance().companyId = cInfo.companyId;
                    ProfileDO.getInstance().companyLogoUrl = cInfo.companyLogoUrl;
                }
            } else {
                //为registerActivity弹出对话框
                Intent intent = new Intent(BROADCAST_SERVICE_SENT_ACTION);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("companyInfos", companyInfos);
                intent.putExtras(bundle);
                intent.putExtra(LOGIN_STATE, LOGIN_POST_COMPANY_INFO_OK);
                intent.putExtra(CMCC_UPDATE, cmccUpdate);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onAuthRequestStart(String uid) {
        // Only logs; starting login needs nothing else here.
        Log.e("onAuthRequestStart", "uid:" + uid);
    }

    @Override
    public void onAuthVerifyFailed(int responseCode, String msg) {
        // Every verification failure, whether HTTP, status or parsing, ends up in the same
        // LOGIN_FAILED broadcast with its code.
        SdkLogger.Log("onAuthVerifyFailed" + CommonUtil.getErrorMessage(responseCode));
        easLoginFailed(responseCode);
    }

    @Override
    public void onUserCanceled() {

    }

    /**
     * The ids are saved before the request. A profile failure and a later XMPP failure both clear
     * them again, so a failed login never leaves a half-selected company behind.
     */
    public void doGetProfile(String companyId, String groupId) {
        MyLogger.getLogger("MessageReciverService").i("start get profile");
        //保存公司与分组信息
        RCSSharedPreferences.putString("company_id", companyId);
        RCSSharedPreferences.putString("group_id", groupId);
        PackageInfo pi = null;
        // versionName is empty when the package is not found and the literal "null" when the
        // package has no version name.
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                if (pi.versionName == null) {
                    versionName = "null";;
                } else {
                    versionName = pi.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.getLogger("all").e("", e);
        }
        GetProfileTask getProfileTask = new GetProfileTask();
        getProfileTask.setTaskName("GET MY PROFILE");
        // Runs on the shared thread pool. The reply continues in GetProfileTask.onPostExecute on
        // the main thread.
        getProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URLHandler.getRequest("userinfo", "cid", companyId,
                "gid", groupId, "version", versionName, "isUserLogined", isUserLogined));
    }

    /**
     * On HTTP 200 with status "1", it reads the optional secretary, fills ProfileDO from the data
     * object and starts doXMPPLogin. Any other status clears the saved company and group and fails
     * with code 100003. A parse error fails with code 6, and a non-200 reply also fails with code
     * 100003.
     */
    private class GetProfileTask extends HttpPostTask {
        @Override
        protected void onPostExecute(String result) {
            int responseCode = getResponseCode();
            MyLogger.getLogger("MessageReciverService").i("profile get" + result + "response code" + responseCode);
            if (responseCode == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // The value is discarded, but getString still throws when "msg" is missing,
                    // which sends the reply to the code 6 failure.
                    jsonObject.getString("msg");
                    if ("1".equalsIgnoreCase(status)) {
                        //parse secretar
                        if (jsonObject.has("secretar")) {
                            // The value is read as text and parsed again, so either a nested
                            // object or a string holding JSON text works here. Any sub-field that
                            // is missing becomes an empty string.
                            String secretar = jsonObject.getString("secretar");
                            if (!TextUtils.isEmpty(secretar)) {
                                JSONObject secretarObject = new JSONObject(secretar);
                                String phone = "";
                                if (secretarObject.has("phone")) {
                                    phone = secretarObject.getString("phone");
                                }
                                String email = "";
                                if (secretarObject.has("email")) {
                                    email = secretarObject.getString("email");
                                }
                                String avatarimgurl = "";
                                if (secretarObject.has("avatarimgurl")) {
                                    avatarimgurl = secretarObject.getString("avatarimgurl");
                                }
                                String imacct = "";
                                if (secretarObject.has("imacct")) {
                                    imacct = secretarObject.getString("imacct");
                                }
                                String name = "";
                                if (secretarObject.has("name")) {
                                    name = secretarObject.getString("name");
                                }

                                // secretarContactInfo is replaced only when a non-empty secretar
                                // value is present; otherwise the earlier value is kept.
                                secretarContactInfo = new ContactInfo();
                                secretarContactInfo.name = name;
                                secretarContactInfo.imacct = imacct;
                                secretarContactInfo.imag = avatarimgurl;
                                secretarContactInfo.tele = phone;
                                secretarContactInfo.email = email;
                            }
                        }

                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        ProfileDO profileDO = ProfileDO.getInstance();
                        profileDO.uid = CommonUtil.getJsonStringValue("uid", RCSSharedPreferences.getString("account", ""), dataObject);
                        profileDO.name = CommonUtil.getJsonStringValue("name", "", dataObject);
                        // get duty
                        try {
                            // Each array sits in its own try, so a missing title, orgid or
                            // department array leaves only that ProfileDO field unchanged, and the
                            // rest of the profile still loads.
                            JSONArray dutys = dataObject.getJSONArray("title");
                            int length = dutys.length();
                            profileDO.duty = new String[length];
                            for (int i = 0; i < length; i++) {
                                profileDO.duty[i] = dutys.getString(i);
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger("all").e("", e);
                        }
                        // get departmentIds
                        try {
                            JSONArray departmentIds = dataObject.getJSONArray("orgid");
                            int length = departmentIds.length();
                            profileDO.departmentIds = new String[length];
                            for (int i = 0; i < length; i++) {
                                profileDO.departmentIds[i] = departmentIds.getString(i);
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger("all").e("", e);
                        }
                        // get departmentNames
                        try {
                            JSONArray departmentNames = dataObject.getJSONArray("department");
                            int length = departmentNames.length();
                            profileDO.departmentName = new String[length];
                            for (int i = 0; i < length; i++) {
                                profileDO.departmentName[i] = departmentNames.getString(i);
                            }
                        } catch (Exception e) {
                            MyLogger.getLogger("all").e("", e);
                        }
                        // When isdefaultpicture is 1, avatarUrl is set to null; any other value,
                        // or none, takes the avatar URL or an empty string.
                        if (CommonUtil.getJsonIntValue("isdefaultpicture", 0, dataObject) == 1) {
                            profileDO.avatarUrl = null;
                        } else {
                            profileDO.avatarUrl = CommonUtil.getJsonStringValue("avatar", "", dataObject);
                        }
                        profileDO.email = CommonUtil.getJsonStringValue("email", "", dataObject);
                        profileDO.shortNum = CommonUtil.getJsonStringValue("shortnum", "", dataObject);
                        // The mobile phone falls back to the uid parsed just above when the reply
                        // has no phone field.
                        profileDO.mobilePhone = CommonUtil.getJsonStringValue("phone", profileDO.uid, dataObject);
                        profileDO.qrCardImgUrl = CommonUtil.getJsonStringValue("qrcard", "", dataObject);
                        profileDO.imacct = CommonUtil.getJsonStringValue("imacct", "", dataObject);
                        // The value is reset to "main" on every profile load, so a customization
                        // of 1 from one login does not carry over to the next.
                        RCSConfig.targetTversion = "main";
                        int custom = CommonUtil.getJsonIntValue("customization", -1, dataObject);
                        if (custom == 1) {
                            RCSConfig.targetTversion = "Heilongjiang";
                        }
                        //登录xmpp
                        Log.e("bobo", "get Profile success");
                        // XMPP login starts only after a complete profile, because doXMPPLogin
                        // needs the imacct set above.
                        doXMPPLogin();
                    } else {
                        //清空本地组织
                        RCSSharedPreferences.putString("company_id", "");
                        RCSSharedPreferences.putString("group_id", "");
                        easLoginFailed(100003);
                    }
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    easLoginFailed(6);
                }
            } else {
                // Any non-200 reply fails with the same code 100003 as a rejected status.
                MyLogger.getLogger("messageReciverService").i("get profile failed error 100003");
                easLoginFailed(100003);
            }
        }
    }

    /**
     * Callback for the request registered in loginOK. Any result other than CODE_SUCCESS is
     * ignored, and the entry stored under the tag is cast unchecked to a list of entities.
     */
    @Override
    public void loadDataCompleted(int resCode, HashMap<Integer, Object> resultMap) {
        // the followed public accounts, the office ones among them, asked for at login
        if (resCode == CODE_SUCCESS) {
            PublicAccountsUtils.getInstance(RCSApp.getInstance()).updatePContactList(
                    (List<PublicAccountsEntity>) resultMap.get(TAG_GET_SUBSCRIBE_PUBLIC_LIST));
        }
    }

    /**
     * Sends an app-wide broadcast with the action "Login_state" and the key "login_state". The
     * values mix STATE_* codes and LOGIN_OK.
     */
    public void sendLoginStateBroadcast(int state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("Login_state");
        broadcastIntent.putExtra("login_state", state);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the number of tasks with unread messages under type 2. loginOK calls this after
     * RcsProvider.setupUser has chosen the user's database.
     */
    private void initTaskTabCount() {
        Intent it = new Intent("com.evrerel.ercs.notify.action");
        it.putExtra("type", 2);
        it.putExtra("count", DaoFactory.getTaskDaoInstance(this).getHasUnreadMsgTaskNum());
        sendBroadcast(it);
    }
}
