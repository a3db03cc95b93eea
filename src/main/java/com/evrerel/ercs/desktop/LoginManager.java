/*
 * Keeps the app's login state in a static field and broadcasts each change as a Login_state intent
 * with a loginState extra. init builds one instance, which sets STATE_STANDBY and listens for
 * connectivity changes. Each change checks the XMPP connection, then posts a login pass. Losing
 * the network calls loginFailed, which falls back to standby, stops the SDK and arms an alarm
 * whose RELOGIN_ACTION broadcast runs login again. destroy unregisters both receivers.
 */
package com.evrerel.ercs.desktop;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.SdkUtils;
import com.evrerel.ercs.util.http.NetworkUtil;

import org.jivesoftware.smack.XMPPConnection;

public class LoginManager {
    /**
     * The states are ordered: login tests loginState < STATE_LOGINING, so only NONE and STANDBY
     * may move on to LOGINING.
     */
    public static final int STATE_NONE = 0;// 初始未登录状态
    public static final int STATE_STANDBY = 1;// 未网络/sdk未init等待初始化状态
    public static final int STATE_LOGINING = 2;// 网络ok/sdk已init,登录中
    public static final int STATE_LOGINED = 3;// 登录成功
    public static final int STATE_LOGOUTING = 4;// 登出中
    public static final String LOGIN_STATE = "loginState";
    /**
     * Static and shared by all callers; it keeps its value after destroy, and a later init resets
     * it to STANDBY.
     */
    public static int loginState = STATE_NONE;
    public static LoginManager instance = null;
    /**
     * Set by the constructor and kept after destroy; every broadcast, receiver registration and
     * alarm goes through it, and sendBroadcast does nothing while it is null.
     */
    private static Application app = null;
    public final static String AUTO_LOGIN_ACCOUNT = "auto_login";
    /**
     * Set when the network drops while logged in; only then does a login pass move to LOGINING,
     * instead of cancelling the relogin alarm.
     */
    public boolean needRelogin = false;
    /**
     * Added to elapsedRealtime, so the relogin alarm is due this many milliseconds after it is
     * set.
     */
    private static final long RELOGIN_TRIGGER = 15;
    private static final String RELOGIN_ACTION = "com.juphoon.cyvabex.relogin_action";

    /**
     * Only the first call builds the manager; later calls do nothing until destroy clears
     * instance.
     */
    public static void init(Application application) {
        if (instance == null) {
            instance = new LoginManager(application);
        }
    }

    private LoginManager(Application application) {
        app = application;
        loginState = STATE_STANDBY;
        instance = this;
        IntentFilter netFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        netFilter.setPriority(Integer.MAX_VALUE);
        app.registerReceiver(mConnectivityChangeReceiver, netFilter);
        IntentFilter rcseFilter = new IntentFilter();
        rcseFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        rcseFilter.addAction("android.intent.action.BATTERY_LOW");
        rcseFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        rcseFilter.addAction("android.intent.action.PHONE_STATE");
        rcseFilter.setPriority(Integer.MAX_VALUE);
        rcseFilter.addCategory("android.intent.category.DEFAULT");

        SdkLogger.Log("rcs-e service created");
        SdkLogger.Log("RcsService", "service startCommand");
    }
    
    public static void sendBroadcast(Intent intent) {
        if(app != null && intent != null)
            app.sendBroadcast(intent);
    }
    
    /**
     * 网络变化时登录
     */
    private BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                final Intent intent) {
            if(instance != null) {
                XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
                boolean isConnected = (connection != null && connection.isConnected())? true : false;
                // Three cases: network up with XMPP connected marks LOGINED; network down flags
                // needRelogin if the state was LOGINED, then calls loginFailed(10001); network up
                // without a connection leaves the state alone. A login pass follows in every case.
                if (NetworkUtil.isNetworkAvailable(app) && isConnected) {
                    loginState = STATE_LOGINED;
                    sendLoginStateBroadcast(loginState);
                } else if (!NetworkUtil.isNetworkAvailable(app)) {
                    if(loginState == STATE_LOGINED) {
                        instance.needRelogin = true;
                    }
                    
                    instance.loginFailed(10001);
                }
            }
            login();
        }
    };
    
    /**
     * Posts to the current thread's looper, so the pass runs after the receiver returns. With
     * network, needRelogin set and state NONE or STANDBY, it moves to LOGINING, broadcasts and
     * reports a relogin event; with needRelogin clear it cancels any pending relogin alarm.
     * Without network it sets STANDBY, broadcasts and cancels the alarm.
     */
    private void login() {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                SdkLogger.Log("LoginManager","RcsService mLoginRunnable run");
                if (NetworkUtil.isNetworkAvailable(app)) {
                    if (needRelogin) {
                        if(loginState < STATE_LOGINING){
                            loginState = STATE_LOGINING;
                            sendLoginStateBroadcast(loginState);
                            SdkLogger.Log("RcsService","Rcs-e: Connecting");
                            SdkLogger.Log("xxx","Rcs-e: Connecting");
                            UEProbAgent.onEvent(app, "USER RELOGIN", "user:"+RCSSharedPreferences.getString("account", ""), -1);
                        }
                    } else {
                        cleanTimer();
                    }
                } else {
                    loginState = STATE_STANDBY;
                    sendLoginStateBroadcast(loginState);
                    SdkLogger.Log("LoginManager", "Rcs-e: Network unavailable");
                    cleanTimer();
                }
            }
        });
    }
    
    /**
     * stopSDK is posted, not run, so the change to STANDBY, its broadcast and the relogin alarm
     * all happen first, and the SDK stops only after the caller returns.
     */
    public void loginFailed(int iStatCode) {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                    SdkLogger.Log("RcsService","RcsService loginFailed Mtc_CliStop");
                    SdkLogger.Log("ZZZ","RcsService loginFailed Mtc_CliStop");   
                    SdkUtils.stopSDK();
            }
        });
        loginState = STATE_STANDBY;
        sendLoginStateBroadcast(loginState);

        startRelogin();
    }

    private BroadcastReceiver mReloginReceiver;

    /**
     * The relogin receiver is built and registered once, then reused. Each call re-arms the alarm,
     * and since reloginOperation yields an equal PendingIntent, the new alarm replaces any pending
     * one.
     */
    private void startRelogin() {
        if(mReloginReceiver == null) {
            mReloginReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    SdkLogger.Log("RcsService","RcsService mReloginReceiver onReceive");
                    login();
                }
            };

            app.registerReceiver(mReloginReceiver, new IntentFilter(
                    RELOGIN_ACTION));
        }

        AlarmManager am = (AlarmManager) app
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + RELOGIN_TRIGGER, reloginOperation(app));
    }

    /**
     * Cancels through an equal PendingIntent: the same action and request code 0 let AlarmManager
     * match the alarm startRelogin set.
     */
    private void cleanTimer() {
        AlarmManager am = (AlarmManager) app
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(reloginOperation(app));
    }

    private static PendingIntent reloginOperation(Context ctx) {
        Intent reloginIntent = new Intent(RELOGIN_ACTION);
        PendingIntent operation = PendingIntent.getBroadcast(ctx, 0,
                reloginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return operation;
    }
    
    /**
     * Unregisters the connectivity and relogin receivers and clears instance; loginState and app
     * keep their values.
     */
    public static void destroy() {
        if (instance != null) {
            SdkLogger.Log("service onDestroy " + loginState);
            if (instance.mConnectivityChangeReceiver != null) {
                app.unregisterReceiver(instance.mConnectivityChangeReceiver);
            }
            if (instance.mReloginReceiver != null) {
                app.unregisterReceiver(instance.mReloginReceiver);
            }

            instance = null;
        }
    }
    
    public static void sendLoginStateBroadcast(int state) {
        Intent intent = new Intent();
        intent.setAction("Login_state");
        intent.putExtra(LOGIN_STATE, state);
        sendBroadcast(intent);
    }
}
