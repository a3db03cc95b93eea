/*
 * Forwards call-engine events and system phone-call state to one weakly held Callback, and tracks
 * whether any call is in progress. init registers LocalBroadcastManager receivers for the engine's
 * call notifications. Each receiver parses the JSON in the "extra_info" string extra, takes the
 * call id and any other keys, and calls the matching Callback method. Incoming and terminated
 * calls also update the shared sIsInPhoneCall flag, or launch the call screen when no callback is
 * set. initPhoneState adds a telephony listener that drives the same flag for system calls, and
 * destroy removes it. A small key-to-object table lets contacts be handed over by integer key.
 */
package com.cyvabex.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evrerel.ercs.util.MyLogger;
import com.cyvabex.android.CallActivity;
import com.cyvabex.android.TalkManager;
import com.cyvabex.android.bean.MtcCallStatus;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcMdm;
import com.cyvabex.cloud.lemon.MtcProfDb;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MtcCallDelegate {

    public static final int VIDEO_AUTO_ACCEPT_NEVER = 0;
    public static final int VIDEO_AUTO_ACCEPT_ONLY_UNDER_WIFI = 1;
    public static final int VIDEO_AUTO_ACCEPT_ALWAYS = 2;
    public static final String VIDEO_AUTO_ACCEPT = "VideoAutoAccept";
    /**
     * Intent extra keys; SESS_ID, STAT_CODE and TERMED are what the termed receiver puts on the
     * intent that opens the call screen when no callback is set.
     */
    public static final String SESS_ID = "sess_id";
    public static final String STAT_CODE = "stat_code";
    public static final String CONTACT = "contact";
    public static final String CONTACT_ID = "contact_id";
    public static final String IMACC = "imacc";
    public static final String NUMBER = "number";
    public static final String VIDEO = "video";
    public static final String TERMED = "termed";
    public static final String TERMED_REASON = "term_reason";
    public static final String DECLINE_RESPONSE_TXT_1 = "DeclineText1";
    public static final String DECLINE_RESPONSE_TXT_2 = "DeclineText2";
    public static final String DECLINE_RESPONSE_TXT_3 = "DeclineText3";
    public static final String CALL_ID = "extra_call_id";
    public static final String CALL_QUALITY = "call_quality";
    /**
     * A weak reference, so a registered screen can still be collected; getCallback then returns
     * null, and every receiver checks for null before calling.
     */
    private static WeakReference<Callback> sCallback;
    /** 是否正在通电话，包括系统电话 */
    public static boolean sIsInPhoneCall = false;
    /** 是否有系统电话处于通话中 */
    private static boolean sIsInSystemCall = false;

    /**
     * Activity started for a terminated call when no callback is set; null falls back to
     * CallActivity.
     */
    private static Class<?> sCallActivityClass;
    /**
     * Callback extends this interface and State, so implementers can use these labels and state
     * numbers unqualified.
     */
    public interface Info {
        String CALL_INFO_VIDEO_ON = "Video On";
        String CALL_INFO_VIDEO_OFF = "Video Off";
        String CALL_INFO_VIDEO_PAUSE = "Video Pause";
        String CALL_INFO_VIDEO_RESUME = "Video Resume";
        String CALL_INFO_CALL_PAUSE = "Call Pause";
        String CALL_INFO_CALL_RESUME = "Call Resume";
        String CALL_INFO_CALL_INTERRUPT = "Call Interrupt";
    }

    /**
     * 通话生命周期的各个阶段
     */
    public interface State {
        /**
         * Distinct values 0 through 14 with no gaps; any new state needs a number not already used
         * here.
         */
        int CALL_STATE_NONE = 0;
        int CALL_STATE_INCOMING = 1;
        int CALL_STATE_ANSWERING = 2;
        int CALL_STATE_CALLING = 3;
        int CALL_STATE_OUTGOING = 4;
        int CALL_STATE_ALERT_PROGRESS = 5;
        int CALL_STATE_ALERTED_RINGING = 6;
        int CALL_STATE_CONNECTING = 7;
        int CALL_STATE_TALKING = 8;
        int CALL_STATE_TIMING = 9;
        int CALL_STATE_PAUSED = 10;
        int CALL_STATE_DISCONNECTED = 11;
        int CALL_STATE_TERM_RINGING = 12;
        int CALL_STATE_ENDING = 13;
        int CALL_STATE_DECLINING = 14;
    }

    /**
     * Created on the first putContact; keys start at 1 and grow by one on each put, so every key
     * handed out is distinct until the process restarts.
     */
    private static SparseArray<Object> mContactArray;
    private static int mContactKey;

    /**
     * Kept in static fields so unregisterAll can pass these same instances to unregisterReceiver.
     */
    static BroadcastReceiver incomingReceiver;
    static BroadcastReceiver alertReceiver;
    static BroadcastReceiver connectingReceiver;
    static BroadcastReceiver talkingReceiver;
    static BroadcastReceiver termedReceiver;
    static BroadcastReceiver addVideoOkReceiver;
    static BroadcastReceiver stopVideoReceiver;
    static BroadcastReceiver netStatusReceiver;

    public interface Callback extends State, Info {

        /**
         * 接到电话
         */
        public void mtcCallDelegateIncoming(int callId, int type);
        public void mtcCallDelegateAlerted(int callId, int type);
        public void mtcCallDelegateConnecting(int callId);
        public void mtcCallDelegateTalking(int callId);
        public void mtcCallDelegateTermed(int callId, int statusCode);
        public void mtcCallDelegatePhoneCallBegan();
        public void mtcCallDelegatePhoneCallEnded();
        public void mtcCallDelegateCall(String number, boolean b);
        public void mtcCallDelegateStartVideo(int sessId);
        public void mtcCallDelegateStopVideo(int sessId);
        public void mtcCallDelegateNetStaChanged(boolean isDisconnect);
    }

    /**
     * Both are set together by initPhoneState and cleared together by destroy, which needs the
     * same listener instance to stop it.
     */
    private static TelephonyManager sTelephonyManager;
    private static CallListener sCallListener;
    /**
     * Context given to init, used by the receivers to check background state and to start the call
     * activity.
     */
    private static Context sContext;

    /**
     * Creates one receiver per call notification and registers each with the app's
     * LocalBroadcastManager; pair with unregisterAll to remove them.
     */
    public static void init(Context context){
        sContext = context;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        incomingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLogger.getLogger("callActivity").d("收到来电！");

                // Records the foreground or background state as of this incoming call, not as of
                // any later moment.
                if(MtcUtil.isBackground(sContext)){//app在后台了
                    sIsBackground = true;
                } else {
                    sIsBackground = false;
                }

                // Shared parsing step: nextValue must yield a JSONObject holding "MtcCallIdKey". A
                // null extra, non-object JSON or a missing key throws, so the event is logged and
                // dropped with no callback.
                int callId = 0;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg)
                            .nextValue();
                    callId = obj.getInt("MtcCallIdKey");
                } catch(Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    return;
                }
                // Busy rule: if the flag is already set by an app call or a system call, the new
                // call is ended at once with reason code 1001 and empty text, and no screen opens.
                if(isInPhoneCall()){//打普通电话中或打p2p电话中，拒绝新来的电话
                    MyLogger.getLogger("mtcCall").d("-----------in phone call----------------");
                    MtcCall.Mtc_CallTerm(callId, 1001, "");
                } else {
                    // TalkManager is given the incoming start type, whether the peer offers video,
                    // and the call id before the activity starts, so that state is in place when
                    // the screen opens.
                    TalkManager talkManager = TalkManager.getInstance();
                    talkManager.setStartType(MtcCallStatus.STATE_CALL_IN);
                    talkManager.setVideo(MtcCall.Mtc_CallPeerOfferVideo(callId));
                    talkManager.setCallId(callId);
                    talkManager.startCallActivity();
                    // Set here rather than on answer, so a second incoming call that arrives while
                    // this one is still ringing hits the busy rule above.
                    sIsInPhoneCall = true;
                }
            }
        };
        localBroadcastManager.registerReceiver(incomingReceiver, new IntentFilter("MtcCallIncomingNotification"));

        alertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLogger.getLogger("callActivity").d("开始振铃");
                // The alert type is passed to the callback as received, without checking its
                // value.
                int callId = 0;
                int alertType = 0;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg)
                            .nextValue();
                    callId = obj.getInt("MtcCallIdKey");
                    alertType = obj.getInt("MtcCallAlertTypeKey");
                } catch(Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    return;
                }
                Callback callback = getCallback();
                if (callback != null) {
                    callback.mtcCallDelegateAlerted(callId, alertType);
                }
            }
        };
        localBroadcastManager.registerReceiver(alertReceiver, new IntentFilter("MtcCallAlertedNotification"));


        connectingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLogger.getLogger("callActivity").d("正在连接");
                int callId = 0;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg)
                            .nextValue();
                    callId = obj.getInt("MtcCallIdKey");
                } catch(Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    return;
                }
                Callback callback = getCallback();
                if (callback != null) {
                    callback.mtcCallDelegateConnecting(callId);
                }
            }
        };
        localBroadcastManager.registerReceiver(connectingReceiver, new IntentFilter("MtcCallConnectingNotification"));


        talkingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLogger.getLogger("callActivity").d("正在通话");
                int callId = 0;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg)
                            .nextValue();
                    callId = obj.getInt("MtcCallIdKey");
                } catch(Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    return;
                }
                Callback callback = getCallback();
                if (callback != null) {
                    callback.mtcCallDelegateTalking(callId);
                }
            }
        };
        localBroadcastManager.registerReceiver(talkingReceiver, new IntentFilter("MtcCallTalkingNotification"));


        termedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLogger.getLogger("callActivity").d("挂断！");
                int callId = 0;
                int statusCode = 0;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg)
                            .nextValue();
                    callId = obj.getInt("MtcCallIdKey");
                    statusCode = obj.getInt("MtcCallStatusCodeKey");
                } catch(Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    return;
                }
                // With a callback, it handles the end and the busy flag is cleared. Without one,
                // the call screen is opened with TERMED set, the call id under SESS_ID and the
                // fixed status 1207 in place of the received code; this path leaves sIsInPhoneCall
                // unchanged.
                Callback callback = getCallback();
                if (callback != null) {//有在线窗口，通知窗口处理
                    callback.mtcCallDelegateTermed(callId, statusCode);
                    sIsInPhoneCall = false;
                } else {//没有在线窗口，则启动窗口
                    Intent intent1 = new Intent(sContext, sCallActivityClass != null ? sCallActivityClass : CallActivity.class);
                    // NEW_TASK is required when starting an activity from a non-activity context;
                    // CLEAR_TOP with SINGLE_TOP reuses an instance already on top and delivers the
                    // intent to its onNewIntent.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra(TERMED, true);
                    intent1.putExtra(SESS_ID, callId);
                    intent1.putExtra(STAT_CODE, 1207);
                    sContext.startActivity(intent1);
                }
            }
        };
        localBroadcastManager.registerReceiver(termedReceiver, new IntentFilter("MtcCallTermedNotification"));


        addVideoOkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int callId = 0;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg)
                            .nextValue();
                    callId = obj.getInt("MtcCallIdKey");
                } catch(Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    return;
                }
                Callback callback = getCallback();
                if (callback != null) {
                    callback.mtcCallDelegateStartVideo(callId);
                }
            }
        };
        localBroadcastManager.registerReceiver(addVideoOkReceiver, new IntentFilter("MtcCallAddVideoOkNotification"));

        // Registered later for two actions, add-video failure and remove-video success, and both
        // end in mtcCallDelegateStopVideo.
        stopVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int sessId = 0;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg)
                            .nextValue();
                    sessId = obj.getInt("MtcCallIdKey");
                } catch(Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    return;
                }
                Callback callback = getCallback();
                if (callback != null) {
                    callback.mtcCallDelegateStopVideo(sessId);
                }
            }
        };

        // Takes an integer status and an isSend flag; only reports where isSend is false reach the
        // callback.
        netStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int netStatus = 0;
                boolean isSend = false;
                try {
                    String extraMsg = intent.getStringExtra("extra_info");
                    JSONObject obj = (JSONObject) new JSONTokener(extraMsg).nextValue();
                    netStatus = obj.getInt("MtcCallNetworkStatusKey");
                    isSend = obj.getBoolean("MtcCallIsSendKey");
                } catch(Exception e) {
                    e.printStackTrace();
                    return;
                }
                Callback callback = getCallback();
                if(!isSend){
                    // -3 is the one value treated as disconnected; for example, status -3 with
                    // isSend false gives mtcCallDelegateNetStaChanged(true), while any other
                    // status gives false.
                    if(netStatus == -3) {//断网
                        MyLogger.getLogger("mtcCallDalegate").d("EN_MTC_NET_STATUS_DISCONNECTED");
                        if(callback != null){
                            callback.mtcCallDelegateNetStaChanged(true);
                        }
                    } else {//其他状态都认为网络良好
                        if(callback != null){
                            callback.mtcCallDelegateNetStaChanged(false);
                        }
                    }
                }
            }
        };

        localBroadcastManager.registerReceiver(netStatusReceiver, new IntentFilter("MtcCallNetworkStatusChangedNotification"));

        // One filter carries both actions so stopVideoReceiver gets either of them.
        IntentFilter intentFilter = new IntentFilter("MtcCallAddVideoFaieldNotification");
        intentFilter.addAction("MtcCallRmvVideoOkNotification");
        localBroadcastManager.registerReceiver(stopVideoReceiver, intentFilter);
    }

    /**
     * Unregisters every receiver created by init and clears the fields. The context is used only
     * to look up the LocalBroadcastManager instance.
     */
    public static void unregisterAll(Context context){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(incomingReceiver);
        localBroadcastManager.unregisterReceiver(alertReceiver);
        localBroadcastManager.unregisterReceiver(connectingReceiver);
        localBroadcastManager.unregisterReceiver(talkingReceiver);
        localBroadcastManager.unregisterReceiver(termedReceiver);
        localBroadcastManager.unregisterReceiver(addVideoOkReceiver);
        localBroadcastManager.unregisterReceiver(stopVideoReceiver);
        localBroadcastManager.unregisterReceiver(netStatusReceiver);

        incomingReceiver = null;
        alertReceiver = null;
        connectingReceiver = null;
        talkingReceiver = null;
        termedReceiver = null;
        addVideoOkReceiver = null;
        stopVideoReceiver = null;
        netStatusReceiver = null;
    }

    /**
     * Stops call-state updates with LISTEN_NONE and drops the listener; does nothing if
     * initPhoneState was never called, and leaves both call flags as they are.
     */
    public static void destroy() {
        if (sTelephonyManager != null) {
            sTelephonyManager.listen(sCallListener, PhoneStateListener.LISTEN_NONE);
            sCallListener = null;
            sTelephonyManager = null;
        }
    }

    /**
     * Passing null clears the callback, after which a terminated call launches the call activity
     * instead.
     */
    public static void setCallback(Callback callback) {
        sCallback = callback == null ? null : new WeakReference<Callback>(callback);
    }

    /**
     * Returns null when no callback was set or its object has been collected.
     */
    public static Callback getCallback() {
        return sCallback == null ? null : sCallback.get();
    }

    public static void setCallActivityClass(Class<?> callActivityClass){
        sCallActivityClass = callActivityClass;
    }

    /**
     * Changes only the shared busy flag; sIsInSystemCall stays as it is, so the listener still
     * reports the end of a system call on IDLE.
     */
    public static void setInPhoneCall(boolean inPhoneCall) {
        MtcCallDelegate.sIsInPhoneCall = inPhoneCall;
    }

    /**
     * Stores an object and returns its key; for example, the first call on an empty table returns
     * 1 and the next returns 2. append is cheap here because each new key is larger than every
     * earlier one.
     */
    public static int putContact(Object contact) {
        if (mContactArray == null) {
            mContactArray = new SparseArray<Object>();
            mContactKey = 1;
        } else {
            mContactKey ++;
        }
        mContactArray.append(mContactKey, contact);
        return mContactKey;
    }

    /**
     * One-shot lookup: the entry is removed, so a second retrieve with the same key returns null.
     * Calling it before any putContact throws NullPointerException because the table does not
     * exist yet.
     */
    public static Object retrieveContact(int contactKey) {
        Object contact = mContactArray.get(contactKey);
        mContactArray.delete(contactKey);
        return contact;
    }

    public static boolean isInPhoneCall() {
        return sIsInPhoneCall;
    }

    /**
     * Prefers the CALL_QUALITY profile parameter parsed as an int (for example "3" gives 3); a
     * null or empty value falls back to the engine's bitrate mode, and non-numeric text throws
     * NumberFormatException.
     */
    public static final int getBitrateMode() {
        String mode = MtcProfDb.Mtc_ProfDbGetExtParm(CALL_QUALITY);
        return TextUtils.isEmpty(mode) ? MtcMdm.Mtc_MdmAnGetBitrateMode() : Integer.parseInt(mode);
    }

    /**
     * OFFHOOK marks both a system call and the shared busy flag; RINGING and any other state
     * return without notifying the callback.
     */
    private static class CallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK://通话中
                    sIsInPhoneCall = true;
                    sIsInSystemCall = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE://通话结束
                    // The flag is shared with app calls. IDLE is acted on only after an off-hook
                    // report, so no "ended" event fires without a matching "began" and a declined
                    // or absent system call leaves the app-call flag alone.
                    if (!sIsInSystemCall) {
                        return;
                    }
                    sIsInSystemCall = false;
                    sIsInPhoneCall = false;
                    break;
                default:
                    return;
            }
            Callback callback = getCallback();
            if (callback != null) {
                // The flag just set picks the event: after OFFHOOK it is true, so began is sent;
                // after an IDLE that followed OFFHOOK it is false, so ended is sent.
                if (sIsInPhoneCall) {
                    callback.mtcCallDelegatePhoneCallBegan();
                } else {
                    callback.mtcCallDelegatePhoneCallEnded();
                }
            }
        }
    }

    /**
     * 初始化系统电话监听
     * @param context
     */
    public static void initPhoneState(Context context){
        // The listener instance is kept in a field because destroy must pass the same object to
        // listen with LISTEN_NONE.
        sCallListener = new CallListener();
        sTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sTelephonyManager.listen(sCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Written only when an incoming call arrives: true if MtcUtil.isBackground reported the app in
     * the background at that moment.
     */
    public static boolean sIsBackground = false;//表示当前是否在后台
}
