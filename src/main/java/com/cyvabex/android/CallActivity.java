/*
 * Runs the screen for one voice or video call. It starts an outgoing call or presents an incoming
 * one based on the launch intent. It then reacts to MtcCallDelegate callbacks (incoming, alerted,
 * connecting, talking, termed) by updating the layout, ring tones, audio routing and camera
 * capture. Call progress is shared through the TalkManager singleton, and isCalling and isTalking
 * read it as numeric ranges. A static handler routes delayed messages to whichever instance is
 * registered as the delegate callback. On termination the code writes a record to the message
 * provider and finishes, either at once or after a short delay. While the activity is in the
 * background, an ongoing notification carries a TalkStatus snapshot so that restartActivity can
 * rebuild the camera, mute and speaker state.
 */
package com.cyvabex.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.NotificationContants;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.RingManager;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.photoview.RoundImageView;
import com.cyvabex.android.bean.TalkStatus;
import com.cyvabex.android.util.MtcCallDelegate;
import com.cyvabex.android.util.MtcDelegate;
import com.cyvabex.android.util.MtcTimer;
import com.cyvabex.android.util.MtcUtil;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcCallExt;
import com.cyvabex.cloud.lemon.MtcMdm;
import com.cyvabex.cloud.lemon.MtcNumber;
import com.cyvabex.cloud.lemon.MtcRing;
import com.cyvabex.cloud.zmf.ZmfAudio;
import com.cyvabex.cloud.zmf.ZmfVideo;

import com.evrerel.ercs.util.StringUtils;

/**
 * Acts as the callback for both the call delegate and the general delegate; registListener
 * registers it, and finish and onDestroy unregister it.
 */
public class CallActivity extends Activity implements MtcCallDelegate.Callback,
        MtcDelegate.Callback {
    public static final MyLogger mLogger = MyLogger.getLogger("CallActivity");
    /**
     * Static and created lazily in ring(), so the static ringStop() can silence the ringtone
     * without holding an instance.
     */
    private static RingManager mRing = null;
    /**
     * True for an outgoing call and false for an incoming one, as set in handleIntent.
     * saveVoIpCallRecords uses it to pick the send or receive direction, and for code 1000 to
     * choose between the cancelled text and the unanswered text. Because it is static, its value
     * carries over between instances; restartActivity does not reset it.
     */
    private static boolean iscaller = true;

    private RoundImageView mBtnMicrophone;
    private RoundImageView mBtnSpeaker;
    private RoundImageView mBtnCamera;
    private RoundImageView mBtnCameraSwitch;
    // 接听/挂断按钮
    private RoundImageView mBtnCallingAndAnsweringEnd;
    // 应答（接听视频）按钮
    private RoundImageView mBtnAnswerVideoStart;

    private RoundImageView mBtnAnswerAudioStart;
    // 头像
    private RoundImageView mPhoto;
    // callstatus
    private Chronometer mTextViewState;
    private TextView mTextViewPhoneNumber;
    /**
     * Evaluated while the object is being constructed; it holds true whenever
     * ZmfVideo.CaptureFront is non-null.
     */
    private boolean mIsFrontCamera = (getDefaultVideo() == CallConstants.VIDEO_CAMERA_FRONT ? true : false);
    /**
     * mIsFrontCamera, mIsCameraOff, mIsMuted and mIsSpeaker are copied into a TalkStatus in
     * postNotification and restored from one in restartActivity.
     */
    private boolean mIsCameraOff = false;
    private boolean mIsMuted = false;
    private boolean mIsSpeaker = false;
    private boolean mShowNotification = false;
    private ImageView mImgBg;

    private SurfaceView mLocalView;

    private SurfaceView mRemoteView;

    private ViewGroup mViewMain; // Main layout
    private AudioManager mAudioManager;

    /**
     * Holds the activity itself; it is used as the context for toasts and for the contact lookup.
     */
    private Context sContext;

    private RelativeLayout layoutMicrophoneAndSpeaker;
    private RelativeLayout layoutCameraAndSwitch;
    private RelativeLayout layoutAnswerEndAndStart;
    /**
     * Static handler shared by all instances. Each branch fetches the current delegate callback
     * instead of keeping a reference, so a message that arrives after finish() or onDestroy() has
     * cleared the callback finds null and is dropped.
     */
    private static Handler sHandler = new Handler() {
        public void handleMessage(Message msg) {
            CallActivity callActivity;
            switch (msg.what) {
            case CallConstants.MSG_SESS_CALL:
                // call
                callActivity = (CallActivity) MtcCallDelegate.getCallback();
                if (callActivity != null)
                    callActivity.call();
                break;
            // Posted by mtcCallDelegateTermed after a delay of 1000 or 3000 ms, so the final call
            // state stays on screen before the activity closes.
            case CallConstants.MSG_SESS_TERM:
                // finish
                callActivity = (CallActivity) MtcCallDelegate.getCallback();
                if (callActivity != null)
                    callActivity.finish();
                break;
            // Sent by onSpeaker one second after a toggle, to apply the speaker routing again once
            // the taps stop.
            case CallConstants.MSG_AUDIO_SWITCH:
                // speaker
                callActivity = (CallActivity) MtcCallDelegate.getCallback();
                if (null != callActivity) {
                    callActivity.speaker();
                }
                break;
            case CallConstants.MSG_STATISTICS_CLICKED_TIME_OUT:
                callActivity = (CallActivity) MtcCallDelegate.getCallback();
                break;
            case CallConstants.MSG_SHOW_FLOAT_WINDOW:
                callActivity = (CallActivity) MtcCallDelegate.getCallback();
                break;
            // Posted 10 s after a Wi-Fi change reported to mtcCallDelegateNetStaChanged(boolean).
            // If nothing cancels it first, the call ends with code 1207.
            case CallConstants.MSG_CALL_DISCONNECTED:
                callActivity = (CallActivity) MtcCallDelegate.getCallback();
                if (null != callActivity) {
                    callActivity.callDisconnected();
                }
                break;
            case CallConstants.MSG_DID_RESUME:
                callActivity = (CallActivity) MtcCallDelegate.getCallback();
                break;

            default:
                break;
            }
        }
    };
    /**
     * -1 means no session. handleIntent treats a sess_id of -1 as an outgoing call,
     * mtcCallDelegateCall dials only while it is -1, and termination sets it back to -1.
     */
    private int mCallId = -1;
    private String mNumber;// peer number
    /**
     * Wall-clock time at which talking began. postNotification passes it to setWhen so the
     * notification's chronometer matches the call timer.
     */
    private long mNotificationBase;
    /**
     * isVideo() and cameraOff() compare this field numerically, so these constants must keep their
     * order: the camera-off state still counts as video, and only the voice-only value does not.
     */
    private int mVideo; // 0 : front camera; 1 : back camera; 2 : camera off; 3 : no video
    /**
     * Guards setCallMode so that the audio mode, focus and engine start are applied once;
     * clearCallMode resets it. speaker() changes routing only while this is true.
     */
    private boolean mCallMode;
    private ContactInfo contactInfo;
    /**
     * The peer account with the app key removed. The text before its first '_' becomes mNumber;
     * for example, "12345_x" gives "12345".
     */
    private String imacc;
    private String tempImacc;
    private String phoneNumWithoutHead;
    /**
     * The video flag requested in the launch extras. The isVideo() method instead reads mVideo,
     * which changes during the call.
     */
    private boolean isVideo;
    /**
     * Conversation id used for the call record. It is computed once, on demand, in
     * saveVoIpCallRecords.
     */
    private String convId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sContext = this;
        Window myWindow = this.getWindow();
        WindowManager.LayoutParams params = myWindow.getAttributes();
        // The window flags are applied before super.onCreate and setContentView, so the call
        // screen turns the display on, shows over the lock screen and keeps the screen awake from
        // its first frame.
        params.flags |= (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myWindow.setAttributes(params); // 使LayoutParams 的修改生效
        myWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // The order matters. Views must exist before initData, because handleIntent may dial at
        // once and write to them. The delegate callback is registered only afterwards, in
        // registListener.
        initViews();

        initData();

        registListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A "termed" extra means the session ended while this activity was already showing. The
        // intent's session id and status code go straight into termination handling, which acts
        // only if the id matches mCallId.
        if (intent.getBooleanExtra("termed", false)) {
            mtcCallDelegateTermed(intent.getIntExtra("sess_id", -1),
                    intent.getIntExtra("stat_code", 0));
            return;
        }
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
        // While connecting or talking, voice-call audio focus is requested again after returning
        // to the foreground.
        if (isTalking() == true) {
            mAudioManager = (AudioManager) getApplicationContext().getSystemService(
                    Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (mCallId != -1 && isTalking() && isVideo()) {
            }
        }
        if (mShowNotification != false) {
            removeNotification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
        // Leaving the foreground during any call phase posts an ongoing notification that leads
        // back into the call.
        if (isCalling()) {
            postNotification();
        } else if (mShowNotification != false) {
            removeNotification();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the in-call flag, message notifications and audio. The delegate callback is
        // cleared only if it still points to this instance, so a newer call screen that registered
        // since is not unhooked.
        MtcCallDelegate.setInPhoneCall(false);
        MessageService.isStopMsgNotify = false;
        clearCallMode();
        MtcDelegate.unregisterCallback(this);
        if (MtcCallDelegate.getCallback() == this) {
            MtcCallDelegate.setCallback(null);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        MtcDelegate.unregisterCallback(this);
        MessageService.isStopMsgNotify = false;
        MtcCallDelegate.setInPhoneCall(false);
        if (MtcCallDelegate.getCallback() == this) {
            MtcCallDelegate.setCallback(null);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Sends the session termination with 1000 while connecting or talking and with 1002 before
     * that. Local handling then always uses 1000, which shows the final state for 1 s before
     * closing. mtcDelegateCallDelegatePhoneCallBegan also calls this with a null view.
     */
    public void onEnd(View view) {
        if (isTalking()) {
            MtcCall.Mtc_CallTerm(mCallId, 1000, "");
        } else {
            MtcCall.Mtc_CallTerm(mCallId, 1002, "");
        }

        mtcCallDelegateTermed(mCallId, 1000);
        // Runs after mtcCallDelegateTermed has already set the state to NONE, so the state left at
        // the end is ENDING.
        TalkManager.getInstance().setCallState(CALL_STATE_ENDING);
        ringStop();
        MtcTimer.getInstance().stopTimer();
        removeNotification();
    }

    /**
     * Answers with the offered media. For video, capture starts and the front camera is attached
     * before answering, and the layout switches to the in-call video controls. setCallMode must
     * come before speaker(), because speaker() does nothing outside call mode. Video defaults to
     * the speakerphone and voice to the earpiece.
     */
    public void onAnswer(View view) {
        TalkManager.getInstance().setCallState(CALL_STATE_ANSWERING);
        if (isVideo()) {
            videoCaptureStart();
            mImgBg.setVisibility(View.GONE);
            setLayoutState(CallConstants.STATE_VIDEO_OUT);
            mTextViewState.setText(R.string.answering);
            MtcCall.Mtc_CallCameraAttach(mCallId, ZmfVideo.CaptureFront);
        } else
            setLayoutState(CallConstants.STATE_AUDIO_OUT);
        ringStop();
        setCallMode();
        mBtnSpeaker.setSelected(isVideo() ? true : false);
        mIsSpeaker = isVideo();
        speaker();
        removeNotification();
        // A non-zero result from Mtc_CallAnswer is treated as a failure. Code 1209 shows the
        // not-online toast and finishes immediately.
        if (MtcCall.Mtc_CallAnswer(mCallId, 0L, true, isVideo()) != 0) {
            MtcCall.Mtc_CallTerm(mCallId, 1209, "");
            mtcCallDelegateTermed(mCallId, 1209);
        }
    }

    /**
     * Flips the button at once but throttles routing. The first tap applies speaker() and
     * schedules it again 1 s later; further taps within that second only push the scheduled run
     * back. For example, taps at 0 s and 0.4 s apply routing at 0 s and again at 1.4 s.
     */
    public void onSpeaker(View view) {
        mIsSpeaker = !mBtnSpeaker.isSelected();
        mBtnSpeaker.setSelected(mIsSpeaker);
        if (sHandler.hasMessages(CallConstants.MSG_AUDIO_SWITCH)) {
            sHandler.removeMessages(CallConstants.MSG_AUDIO_SWITCH);
            sHandler.sendEmptyMessageDelayed(CallConstants.MSG_AUDIO_SWITCH, 1000);
        } else {
            speaker();
            sHandler.sendEmptyMessageDelayed(CallConstants.MSG_AUDIO_SWITCH, 1000);
        }

    }

    /**
     * Intents marked as coming from the notification are skipped here, because initData sends them
     * to restartActivity instead. With no sess_id the call is outgoing and the peer comes from the
     * contactInfo extra. Otherwise the peer name is read from the session and looked up as a
     * contact, which is shared through TalkManager.
     */
    private void handleIntent(Intent intent) {
        if (!intent.getBooleanExtra("com.juphoon.cyvabex.CallActivity.notify_call", false)) {
            mCallId = intent.getIntExtra("sess_id", -1);
            if (mCallId == -1) {
                if (contactInfo != null) {
                    tempImacc = contactInfo.imacct;
                }
                imacc = StringUtils.removeAppKey(tempImacc);
                if (imacc != null) {
                    // The account is expected to contain '_'; the number is the text before the
                    // first one.
                    mNumber = imacc.substring(0, imacc.indexOf("_"));
                    phoneNumWithoutHead = CommonUtil.getPhoneNum(mNumber);
                    mtcCallDelegateCall(mNumber, isVideo);
                }
                iscaller = true;
            } else {
                imacc = MtcCall.Mtc_CallGetPeerName(mCallId);
                if (imacc != null && imacc.length() > 0) {
                    mNumber = imacc.substring(0, imacc.indexOf("_"));
                    phoneNumWithoutHead = CommonUtil.getPhoneNum(mNumber);
                    contactInfo = ContactsUtil.getInstance(sContext).getContactByPhone(
                            phoneNumWithoutHead);
                    TalkManager.getInstance().setContactInfo(contactInfo);
                }
                mtcCallDelegateIncoming(mCallId, 0);
                iscaller = false;
            }
        }
    }

    /**
     * Starts audio input and output on a worker thread. It locks on the activity so it cannot
     * overlap with the stop calls in clearCallMode. The AEC and AGC arguments are 1 or 0,
     * depending on whether the OS should do echo cancellation and gain control.
     */
    private void audioStart() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                synchronized (CallActivity.this) {
                    ZmfAudio.inputStart(MtcMdm.Mtc_MdmGetAndroidAudioInputDevice(), 0, 0,
                            MtcMdm.Mtc_MdmGetOsAec() ? 1 : 0, MtcMdm.Mtc_MdmGetOsAgc() ? 1 : 0);
                    ZmfAudio.outputStart(MtcMdm.Mtc_MdmGetAndroidAudioOutputDevice(), 0, 0);
                }
                return null;
            }

        }.execute();
    }

    @Override
    public void mtcCallDelegateCall(String peer, boolean bVideo) {
        if ((mCallId == -1) && (!TextUtils.isEmpty(peer))) {
            TalkManager.getInstance().setCallState(CALL_STATE_CALLING);
            mVideo = bVideo ? CallConstants.VIDEO_CAMERA_FRONT : CallConstants.VIDEO_VOICE_ONLY;
            mTextViewState.setText(R.string.calling);
            if (contactInfo != null) {
                contactInfo.showAvatar(mPhoto, CallActivity.this);
                mTextViewPhoneNumber.setText(contactInfo.name);
            }
            if (bVideo) {
                setLayoutState(CallConstants.STATE_VIDEO_OUT);
                createVideoViews();
            } else {
                setLayoutState(CallConstants.STATE_AUDIO_OUT);
            }
            setCallMode();
            mBtnSpeaker.setSelected(bVideo ? true : false);
            mIsSpeaker = bVideo;
            speaker();
            ringBack();
            call();
        }
    }

    @Override
    public void mtcCallDelegateIncoming(int dwCallId, int dwMultiCall) {
        mCallId = dwCallId;
        TalkManager.getInstance().setCallState(CALL_STATE_INCOMING);
        boolean bVideo = MtcCall.Mtc_CallPeerOfferVideo(dwCallId);
        mVideo = bVideo ? CallConstants.VIDEO_CAMERA_FRONT : CallConstants.VIDEO_VOICE_ONLY;
        mTextViewState.setText(R.string.incoming);
        if (contactInfo != null) {
            contactInfo.showAvatar(mPhoto, CallActivity.this);
            mTextViewPhoneNumber.setText(contactInfo.name);
        }
        if (bVideo) {
            setLayoutState(CallConstants.STATE_VIDEO_IN);
            createVideoViews();
        } else {
            setLayoutState(CallConstants.STATE_AUDIO_IN);
        }
        MtcCall.Mtc_CallAlert(dwCallId, 0L, 2001, false);
        ring();
    }

    @Override
    public void mtcCallDelegateStartVideo(int dwCallId) {
        // Attaches the remote stream of the session, looked up by session name, to the full-screen
        // remote surface.
        ZmfVideo.renderAdd(mRemoteView, MtcCall.Mtc_CallGetName(dwCallId), 0, -1);
    }

    @Override
    public void mtcCallDelegateStopVideo(int dwCallId) {
        // Detaches the camera and stops all capture, then stops and hides both renderers. The null
        // checks are there because a voice call never runs createVideoViews.
        MtcCall.Mtc_CallCameraDetach(dwCallId);
        ZmfVideo.captureStopAll();
        if (mLocalView != null) {
            ZmfVideo.renderRemoveAll(mLocalView);
            ZmfVideo.renderStop(mLocalView);
            mLocalView.setVisibility(View.GONE);
        }
        if (mRemoteView != null) {
            ZmfVideo.renderRemoveAll(mRemoteView);
            ZmfVideo.renderStop(mRemoteView);
            mRemoteView.setVisibility(View.GONE);
        }
    }

    @Override
    public void mtcCallDelegateAlerted(int dwCallId, int dwAlertType) {
        mTextViewState.setText(R.string.ringing);
    }

    @Override
    public void mtcCallDelegateConnecting(int dwCallId) {
        // The ringback stops here. Remote video is attached only if the session carries video.
        TalkManager.getInstance().setCallState(CALL_STATE_CONNECTING);
        mTextViewState.setText(R.string.connecting);
        ringBackStop();
        if (MtcCall.Mtc_CallHasVideo(dwCallId)) {
            mtcCallDelegateStartVideo(dwCallId);
        }
    }

    @Override
    public void mtcCallDelegateTalking(int dwCallId) {
        TalkManager.getInstance().setCallState(CALL_STATE_TALKING);
        // Resets the chronometer to zero so that it counts talk time. It also starts MtcTimer,
        // whose count restartActivity uses to rebuild the display after the activity is reopened
        // from the notification.
        mTextViewState.setBase(SystemClock.elapsedRealtime());
        mNotificationBase = System.currentTimeMillis();
        mTextViewState.start();
        MtcTimer.getInstance().startTimer();
    }

    /**
     * Ends the session with 1207, which shows a network-disconnected toast and closes without
     * delay.
     */
    private void callDisconnected() {
        MtcCall.Mtc_CallTerm(mCallId, 1207, "");
        TalkManager.getInstance().setCallState(CALL_STATE_DISCONNECTED);
        mtcCallDelegateTermed(mCallId, 1207);
    }

    /**
     * Only the downlink audio quality of the current call is considered; every other combination
     * is ignored.
     */
    public void mtcCallDelegateNetStaChanged(int callId, boolean bVideo, boolean bUpward,
            int netStaQuality) {
        if (mCallId == callId && bUpward == false && bVideo == false) {
            // -3: network disconnected
            if (netStaQuality == -3) {
                callDisconnected();
            }
        }
    }

    @Override
    public void mtcCallDelegateTermed(int dwCallId, int dwStatCode) {
        if (dwCallId == mCallId) {
            mtcCallDelegateStopVideo(mCallId);
            ringStop();
            ringBackStop();
            MtcTimer.getInstance().stopTimer();
            MtcCallDelegate.sIsInPhoneCall = false;
            removeNotification();
            sHandler.removeMessages(CallConstants.MSG_CALL_DISCONNECTED);
            int duration = 0;
            switch (dwStatCode) {
            case 1000:
                duration = 1000;
                getString(R.string.call_ending);
                break;
            case 1002:
                break;
            case 1209:
            case 1101:
                Toast.makeText(sContext, R.string.is_not_online, Toast.LENGTH_LONG).show();
                break;
            case 1207:
                Toast.makeText(sContext, "对方网络已断开", Toast.LENGTH_LONG).show();
                break;

            default:
                duration = 3000;
                getString(R.string.call_ended);
                ringAlert(true, 2000);
                break;
            }
            if (duration == 0) {
                finish();
            } else if (duration > 0) {
                mBtnMicrophone.setEnabled(false);
                mBtnSpeaker.setEnabled(false);
                mBtnCameraSwitch.setEnabled(false);
                mBtnCamera.setEnabled(false);
                mBtnCallingAndAnsweringEnd.setEnabled(false);
                sHandler.sendEmptyMessageDelayed(CallConstants.MSG_SESS_TERM, duration);
            }

            // Runs before the state is reset to NONE, because saveVoIpCallRecords uses isTalking()
            // to choose between the duration text and the failure text.
            saveVoIpCallRecords(mCallId, dwStatCode);
            TalkManager.getInstance().setCallState(CALL_STATE_NONE);
            mCallId = -1;
        }
    }

    /**
     * Mtc_Call returns the new session id, or -1 on failure. In that case mCallId still equals -1,
     * so the termination handler runs with 1102: it waits 3 s, plays the term tone and records the
     * not-registered text.
     */
    private void call() {
        mCallId = MtcCall.Mtc_Call(imacc, 0L, true, isVideo());
        TalkManager.getInstance().setCallId(mCallId);
        if (mCallId == -1) {
            mtcCallDelegateTermed(mCallId, 1102);
            return;
        }
        // Only a front-camera start opens the camera at dial time. mute() then applies the current
        // microphone button state to the new session.
        if (mVideo == CallConstants.VIDEO_CAMERA_FRONT) {
            videoCaptureStart();
            MtcCall.Mtc_CallCameraAttach(mCallId, ZmfVideo.CaptureFront);
        }

        mute();
    }

    private boolean isVideo() {
        return mVideo < CallConstants.VIDEO_VOICE_ONLY;
    }

    /**
     * Only front or rear selects a capture; any other state returns without doing anything. The
     * capture size and frame rate come from MtcMdm. Old renderers are removed from the local view
     * before the new source is added, so a camera switch does not stack previews.
     */
    private void videoCaptureStart() {
        final String definition;
        switch (mVideo) {
        case CallConstants.VIDEO_CAMERA_FRONT:
            definition = ZmfVideo.CaptureFront;
            break;
        case CallConstants.VIDEO_CAMERA_REAR:
            definition = ZmfVideo.CaptureBack;
            break;
        default:
            return;
        }
        MtcNumber width = new MtcNumber();
        MtcNumber height = new MtcNumber();
        MtcNumber framerate = new MtcNumber();
        MtcMdm.Mtc_MdmGetCaptureParms(width, height, framerate);
        ZmfVideo.captureStart(definition, width.getValue(), height.getValue(),
                framerate.getValue());
        createVideoViews();
        mLocalView.setVisibility(View.VISIBLE);
        ZmfVideo.renderRemoveAll(mLocalView);
        ZmfVideo.renderAdd(mLocalView, definition, 0, -1);
    }

    /**
     * Can be called repeatedly. Once the surfaces exist, it only puts the local preview back if a
     * camera switch detached it. The remote surface goes at index 0, full screen and behind
     * everything. The local preview goes at index 1, 160x240 px at a 10 px offset, as a media
     * overlay so it draws over the remote surface, and it stays hidden until capture starts.
     */
    private void createVideoViews() {
        Context c = getApplicationContext();
        if (null != c) {
            if (mRemoteView != null) {
                if (mLocalView.getParent() == null) {
                    mViewMain.addView(mLocalView, 1);
                }
                return;
            }
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mRemoteView = ZmfVideo.renderNew(c);
            mRemoteView.setLayoutParams(flp);
            mViewMain.addView(mRemoteView, 0);
            ZmfVideo.renderStart(mRemoteView);
            mLocalView = ZmfVideo.renderNew(c);
            mLocalView.setZOrderMediaOverlay(true);
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(160, 240);
            rlp.leftMargin = 10;
            rlp.topMargin = 10;
            mLocalView.setLayoutParams(rlp);
            if (mImgBg.getVisibility() == View.VISIBLE) {
                mImgBg.setVisibility(View.GONE);
            }
            mViewMain.addView(mLocalView, 1);
            ZmfVideo.renderStart(mLocalView);
            mLocalView.setVisibility(View.GONE);

        }
    }

    /**
     * Applies the audio mode that MtcMdm reports, but only if it differs from the current one. It
     * then takes voice-call focus and starts the audio engine. It needs mAudioManager, which
     * initData obtains.
     */
    private void setCallMode() {
        if (!mCallMode) {
            mCallMode = true;
            int mode = MtcMdm.Mtc_MdmGetAndroidAudioMode();
            if (mode != mAudioManager.getMode()) {
                mAudioManager.setMode(mode);
            }
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            audioStart();
        }
    }

    /**
     * Stops audio under the same lock that audioStart uses, gives up focus and returns to normal
     * mode. It leaves audio alone if mAudioManager was never obtained.
     */
    private void clearCallMode() {
        mCallMode = false;
        if (mAudioManager != null) {
            synchronized (this) {
                ZmfAudio.inputStopAll();
                ZmfAudio.outputStopAll();
            }
            mAudioManager.abandonAudioFocus(null);
            if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /**
     * Follows the button's selected state rather than mIsSpeaker, and calls setSpeakerphoneOn only
     * when the current value differs.
     */
    private void speaker() {
        if (mBtnSpeaker.isSelected()) {
            if (mCallMode && !mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(true);
            }
        } else {
            if (mCallMode && mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(false);
            }
        }
    }

    private void ring() {
        if (mRing == null) {
            mRing = new RingManager();
        }
        mRing.ring(getApplicationContext());
    }

    private static void ringStop() {
        if (mRing != null) {
            mRing.stop();
        }
    }

    /**
     * The new mute state is the inverse of the button; mute() pushes it to the session.
     */
    public void onMute(View v) {
        mIsMuted = !mBtnMicrophone.isSelected();
        mBtnMicrophone.setSelected(mIsMuted);
        mute();
    }

    /**
     * A fast double-click is ignored entirely, and the button keeps its state. Otherwise the
     * camera switches to the one opposite mIsFrontCamera, which setButtonState keeps up to date.
     */
    public void onVideoSwitch(View v) {
        boolean temp;

        if (!mBtnCameraSwitch.isSelected()) {
            temp = true;
        } else {
            temp = false;
        }
        if (!MtcUtil.isFastDoubleClick()) {
            mBtnCameraSwitch.setSelected(temp);
            if (temp) {
                mBtnCameraSwitch.setImageResource(R.drawable.btn_camera_switch_press);
            } else {
                mBtnCameraSwitch.setImageResource(R.drawable.btn_camera_switch_nm);
            }

            if (mIsFrontCamera) {
                cameraRear();
            } else {
                cameraFront();
            }
        }

    }

    /**
     * Turns the camera off or back on. Turning it on restores the last camera used, because the
     * camera-off state leaves mIsFrontCamera unchanged. The switch button is disabled and dimmed
     * to 0.8 alpha while the camera is off.
     */
    public void onCameraSwitch(View v) {
        boolean temp;
        if (!mBtnCamera.isSelected()) {
            temp = true;
        } else {
            temp = false;
        }

        if (!MtcUtil.isFastDoubleClick()) {
            mBtnCamera.setSelected(temp);
            if (temp) {
                mBtnCamera.setImageResource(R.drawable.btn_no_photo_press);
            } else {
                mBtnCamera.setImageResource(R.drawable.btn_no_photo_nm);
            }
            if (mIsCameraOff) {
                mBtnCameraSwitch.setEnabled(true);
                mBtnCameraSwitch.setAlpha(1.0f);
                if (mIsFrontCamera) {
                    cameraFront();
                } else {
                    cameraRear();
                }
            } else {
                cameraOff();
                mBtnCameraSwitch.setEnabled(false);
                mBtnCameraSwitch.setAlpha(0.8f);
            }
        }

    }

    /**
     * Called from a field initializer, so it runs before onCreate.
     */
    private int getDefaultVideo() {
        return ZmfVideo.CaptureFront != null ? CallConstants.VIDEO_CAMERA_FRONT : CallConstants.VIDEO_CAMERA_REAR;
    }

    /**
     * The transition depends on the previous state. From off, the preview is shown and sending
     * resumes during a call. From rear, the preview is detached and capture stopped so
     * videoCaptureStart can rebuild it. From voice-only, a live session is updated to video.
     * setButtonState must run before videoCaptureStart, which picks the capture from mVideo and
     * returns early for the off state.
     */
    private void cameraFront() {
        switch (mVideo) {
        case CallConstants.VIDEO_CAMERA_OFF: // from camera off, begin camera front
            mLocalView.setVisibility(View.VISIBLE);
            if (isTalking()) {
                sendVideoResumeForCameraOn();
            }
            break;
        case CallConstants.VIDEO_CAMERA_REAR: // from camera back, switch camera front
            if (mLocalView != null) {
                ViewGroup parent = (ViewGroup) mLocalView.getParent();
                parent.removeView(mLocalView);
            }
            ZmfVideo.captureStopAll();
            break;
        case CallConstants.VIDEO_VOICE_ONLY:
            if (isTalking()) {
                MtcCall.Mtc_CallUpdate(mCallId, true, true);
            }
            break;
        default:
            break;
        }
        setButtonState(CallConstants.VIDEO_CAMERA_FRONT);

        videoCaptureStart();
        MtcCall.Mtc_CallCameraAttach(mCallId, ZmfVideo.CaptureFront);
    }

    /**
     * Mirrors cameraFront for the back camera. Here the detach-and-stop step applies when coming
     * from the front camera.
     */
    private void cameraRear() {
        switch (mVideo) {
        case CallConstants.VIDEO_CAMERA_OFF: // from camera off, begin camera back

            mLocalView.setVisibility(View.VISIBLE);
            if (isTalking()) {
                sendVideoResumeForCameraOn();
            }
            break;
        case CallConstants.VIDEO_CAMERA_FRONT: // from camera front, switch camera back
            if (mLocalView != null) {
                ViewGroup parent = (ViewGroup) mLocalView.getParent();
                parent.removeView(mLocalView);
            }
            ZmfVideo.captureStopAll();
            break;
        case CallConstants.VIDEO_VOICE_ONLY:
            if (isTalking()) {
                MtcCall.Mtc_CallUpdate(mCallId, true, true);
            }
            break;
        default:
            break;
        }
        setButtonState(CallConstants.VIDEO_CAMERA_REAR);

        videoCaptureStart();
        MtcCall.Mtc_CallCameraAttach(mCallId, ZmfVideo.CaptureBack);

    }

    /**
     * Has an effect only while a camera is active. Detaching the camera and pausing video sending
     * happen only once the session is connecting or talking.
     */
    private void cameraOff() {

        if (mVideo < CallConstants.VIDEO_CAMERA_OFF) { // only for camera front or back
            mLocalView.setVisibility(View.GONE);
            ZmfVideo.renderRemoveAll(mLocalView);

            ZmfVideo.captureStopAll();

            if (isTalking()) {
                MtcCall.Mtc_CallCameraDetach(mCallId);
                sendVideoPausedForCameraOff();
            }
            setButtonState(CallConstants.VIDEO_CAMERA_OFF);
        }
    }

    /**
     * The camera-off state changes only mIsCameraOff and keeps mIsFrontCamera, so that
     * onCameraSwitch can bring back the same camera.
     */
    private void setButtonState(int state) {
        mVideo = state;
        switch (mVideo) {
        case CallConstants.VIDEO_CAMERA_FRONT: // camera front
            mIsFrontCamera = true;
            mIsCameraOff = false;
            break;
        case CallConstants.VIDEO_CAMERA_REAR: // camera back
            mIsFrontCamera = false;
            mIsCameraOff = false;
            break;
        case CallConstants.VIDEO_CAMERA_OFF:
            mIsCameraOff = true;
            break;
        case CallConstants.VIDEO_VOICE_ONLY: // no camera
            break;
        default:
            break;
        }
    }

    /**
     * True for any state above NONE up to PAUSED. isTalking narrows this to the range from
     * CONNECTING to PAUSED. Both depend on the numeric order of the TalkManager call-state
     * constants.
     */
    public boolean isCalling() {
        return TalkManager.getInstance().getCallState() > CALL_STATE_NONE
                && TalkManager.getInstance().getCallState() <= CALL_STATE_PAUSED ? true : false;
    }

    public boolean isTalking() {
        return TalkManager.getInstance().getCallState() >= CALL_STATE_CONNECTING
                && TalkManager.getInstance().getCallState() <= CALL_STATE_PAUSED ? true : false;
    }

    /**
     * Chooses between two send modes depending on the advice from the engine. Only the first
     * branch also sends the "Video On" info to the peer.
     */
    private void sendVideoResumeForCameraOn() {
        if (MtcCallExt.Mtc_CallVideoGetSendAdvice(mCallId)) {
            MtcCallExt.Mtc_CallVideoSetSend(mCallId, 1852992876);
            MtcCall.Mtc_CallInfo(mCallId, "Video On");
        } else {
            MtcCallExt.Mtc_CallVideoSetSend(mCallId, 1886482291);
        }
    }

    private void sendVideoPausedForCameraOff() {
        MtcCallExt.Mtc_CallVideoSetSend(mCallId, 1668245094);
        MtcCall.Mtc_CallInfo(mCallId, "Video Off");
    }

    /**
     * Reads the microphone button's selected state, so the button must be updated before this is
     * called.
     */
    private void mute() {
        MtcCall.Mtc_CallSetMicMute(mCallId, mBtnMicrophone.isSelected());
    }

    /**
     * Sets the custom file for ring 13 and plays it. ringBackStop passes the same 13.
     */
    private void ringBack() {
        MtcRing.Mtc_RingSetCtmName(13, "RingBack.wav");
        MtcRing.Mtc_RingPlay(-2147483635, 0);
    }

    /**
     * When looping, the tone plays for the given time in ms; otherwise it plays once. Its only
     * caller is the default branch of termination, with looping on and 2000 ms.
     */
    private void ringAlert(boolean bLoop, int duration) {
        MtcRing.Mtc_RingSetCtmName(12, "Term.wav");
        if (bLoop) {
            MtcRing.Mtc_RingPlay(-2147483636, duration);
        } else {
            MtcRing.Mtc_RingPlayNoLoop(-2147483636);
        }
    }

    /**
     * The OUT states also serve as the in-call layouts after answering, with the mute and speaker
     * controls and the end button. The IN states show the answer row, with either the video or the
     * audio answer button. The video states leave the background image alone; onAnswer and
     * createVideoViews hide it.
     */
    private void setLayoutState(int state) {
        switch (state) {
        case CallConstants.STATE_AUDIO_OUT:
            mImgBg.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.VISIBLE);
            layoutMicrophoneAndSpeaker.setVisibility(View.VISIBLE);
            layoutCameraAndSwitch.setVisibility(View.VISIBLE);
            layoutAnswerEndAndStart.setVisibility(View.GONE);
            mBtnCallingAndAnsweringEnd.setVisibility(View.VISIBLE);
            mBtnCamera.setVisibility(View.GONE);
            mBtnCameraSwitch.setVisibility(View.GONE);
            break;
        case CallConstants.STATE_AUDIO_IN:
            mImgBg.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.VISIBLE);
            layoutMicrophoneAndSpeaker.setVisibility(View.GONE);
            layoutCameraAndSwitch.setVisibility(View.GONE);
            layoutAnswerEndAndStart.setVisibility(View.VISIBLE);
            mBtnAnswerVideoStart.setVisibility(View.GONE);
            mBtnAnswerAudioStart.setVisibility(View.VISIBLE);
            break;
        case CallConstants.STATE_VIDEO_OUT:
            mPhoto.setVisibility(View.GONE);
            layoutMicrophoneAndSpeaker.setVisibility(View.VISIBLE);
            layoutCameraAndSwitch.setVisibility(View.VISIBLE);
            layoutAnswerEndAndStart.setVisibility(View.GONE);
            mBtnCallingAndAnsweringEnd.setVisibility(View.VISIBLE);
            mBtnCamera.setVisibility(View.VISIBLE);
            mBtnCameraSwitch.setVisibility(View.VISIBLE);
            break;
        case CallConstants.STATE_VIDEO_IN:
            mPhoto.setVisibility(View.VISIBLE);
            layoutMicrophoneAndSpeaker.setVisibility(View.GONE);
            layoutCameraAndSwitch.setVisibility(View.GONE);
            layoutAnswerEndAndStart.setVisibility(View.VISIBLE);
            mBtnAnswerVideoStart.setVisibility(View.VISIBLE);
            mBtnAnswerAudioStart.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    private void initViews() {
        mViewMain = (ViewGroup) findViewById(R.id.call_main);
        mImgBg = (ImageView) findViewById(R.id.call_bg);
        mImgBg.setBackgroundResource(R.drawable.bg_group_chat);
        mPhoto = (RoundImageView) findViewById(R.id.call_photo);
        layoutMicrophoneAndSpeaker = (RelativeLayout) findViewById(R.id.call_menu_audio);
        layoutCameraAndSwitch = (RelativeLayout) findViewById(R.id.call_menu_video);
        layoutAnswerEndAndStart = (RelativeLayout) findViewById(R.id.call_menu_answer);
        mTextViewState = (Chronometer) findViewById(R.id.call_state);
        mBtnCallingAndAnsweringEnd = (RoundImageView) findViewById(R.id.call_menu_end);
        mBtnAnswerAudioStart = (RoundImageView) findViewById(R.id.call_answer_audio_start);
        mBtnAnswerVideoStart = (RoundImageView) findViewById(R.id.call_answer_video_start);
        mTextViewPhoneNumber = (TextView) findViewById(R.id.phone_number);
        mBtnMicrophone = (RoundImageView) findViewById(R.id.call_microphone_state);
        mBtnSpeaker = (RoundImageView) findViewById(R.id.call_speaker_state);
        mBtnCamera = (RoundImageView) findViewById(R.id.call_camera_state);
        mBtnCameraSwitch = (RoundImageView) findViewById(R.id.call_camera_switch);
    }

    /**
     * The audio and video engines are initialized before any capture or rendering. Reopening from
     * the notification rebuilds state from the extras. Otherwise contactInfo is read only for
     * outgoing calls, which needs an extras bundle. Message notifications are stopped for the
     * length of the call.
     */
    private void initData() {
        ZmfAudio.initialize(this);
        ZmfVideo.initialize(this);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        if (intent.getBooleanExtra("com.juphoon.cyvabex.CallActivity.notify_call", false)) {
            restartActivity(intent);
        } else {

            if (!intent.getBooleanExtra("is_call_in", false)) {
                contactInfo = (ContactInfo) bundle.getParcelable("contactInfo");
            }
            isVideo = intent.getBooleanExtra("video", false);
            MessageService.isStopMsgNotify = true;
            handleIntent(intent);
            NotificationManager manager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(103);
        }
    }

    /**
     * Registers with both delegates and raises the in-call flag, which finish and onDestroy reset.
     */
    private void registListener() {
        MtcDelegate.registerCallback(this);
        MtcCallDelegate.setCallback(this);
        MtcCallDelegate.setInPhoneCall(true);
    }

    private void ringBackStop() {
        MtcRing.Mtc_RingStop(13);
    }

    /**
     * During a call, the record text is the call type followed by the chronometer text, or "00:00"
     * if the chronometer still shows the connecting text. Otherwise the text is chosen by status
     * code. For example, a caller cancelling a voice call before it connects gets code 1000 with
     * iscaller true, which gives the voice-cancelled text. If there is no cached convId and no
     * contact matches the number, nothing is inserted.
     */
    private void saveVoIpCallRecords(int callId, int dwStatCode) {
        ContentValues values = new ContentValues();
        String content = null;
        if (isTalking()) {
            if (mTextViewState.getText().toString().contains("正在连接")) {
                content = (isVideo() == true ? "视频通话" : "语音通话") + "00:00";
            } else {
                content = (isVideo() == true ? "视频通话" : "语音通话")
                        + mTextViewState.getText().toString();
            }
        } else {
            switch (dwStatCode) {
            case 1002:
                content = (isVideo() == true ? "视频通话无法接通" : "语音通话无法接通");
                break;
            case 1209:
                content = "对方不存在，无法接通";
                break;
            case 1207:
                content = (isVideo() == true ? "视频通话" : "语音通话")
                        + mTextViewState.getText().toString();
                break;
            case 1101:
                content = "对方不在线";
                break;
            case 1102:
                content = "对方非注册用户";
                break;
            case 1001:
                content = "对方正忙";
                break;
            case 1000:
                if (iscaller) {
                    content = (isVideo() == true ? "视频通话取消" : "语音通话取消");
                } else {
                    content = (isVideo() == true ? "视频通话未接通" : "语音通话未接通");
                }
                break;
            case 1100:
                content = (isVideo() == true ? "视频通话无人接听" : "语音通话无人接听");
                break;
            default:
                content = "对方无法接通";
                break;
            }
        }

        if (content != null) {
            values.put("_content", content);
        }
        values.put("_send_recv", iscaller ? RcsContract.Message.MSG_SEND : RcsContract.Message.MSG_RECV);
        values.put("_content_type", isVideo() ? RcsContract.Message.TYPE_VIDEO : RcsContract.Message.TYPE_AUDIO);
        values.put("_status", 5);

        if (convId == null) {
            ContactInfo info = ContactsUtil.getInstance(this).getContactByPhone(phoneNumWithoutHead);
            if (info == null) {
                return;
            }
            String remoteNumber = info.imacct;
            convId = String.valueOf(MsgUtil.getConversationId(0, remoteNumber, 0));
        }
        values.put("_conversation_id", convId);
        values.put("_read", RcsContract.Message.READ);
        values.put("_address", imacc);
        values.put("_time", MsgUtil.getCurrentTime());
        getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
    }

    /**
     * Required by MtcDelegate.Callback; the three general-delegate events are ignored.
     */
    @Override
    public void mtcDelegateStateChanged(int state, int statCode) {

    }

    @Override
    public void mtcDelegateNetChanged(int newValue, int oldValue) {

    }

    @Override
    public void mtcDelegateConnectionChanged() {

    }

    @Override
    public void mtcCallDelegatePhoneCallBegan() {
        if (TalkManager.getInstance().getCallState() < CALL_STATE_TIMING) {
            onEnd(null);
        } else {
            clearCallMode();
            MtcCall.Mtc_CallInfo(mCallId, "Call Interrupt");
        }
    }

    @Override
    public void mtcCallDelegatePhoneCallEnded() {
        // Because clearCallMode reset mCallMode, setCallMode takes audio again here, and "Call
        // Resume" is sent to the peer.
        setCallMode();
        MtcCall.Mtc_CallInfo(mCallId, "Call Resume");
    }

    /**
     * Saves the current camera, mute and speaker flags into TalkManager, then posts a
     * high-priority ongoing notification. Its text reads talking, incoming or calling, and it
     * shows a running chronometer only while talking. Tapping it opens MainTabActivity with
     * TalkManager in the extras. Cancelling first means any earlier copy is replaced.
     */
    private void postNotification() {
        Context c = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
        builder.setContentTitle(isVideo() == true ? "视频通话" : "语音通话");
        builder.setSmallIcon(R.drawable.call_calling);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setTicker(isTalking() ? getString(R.string.talking) : (TalkManager.getInstance()
                .getCallState() == CALL_STATE_INCOMING ? getString(R.string.incoming) : getString(R.string.calling)));
        builder.setContentText(isTalking() ? getString(R.string.talking)
                : (TalkManager.getInstance().getCallState() == CALL_STATE_INCOMING ? getString(R.string.incoming)
                        : getString(R.string.calling)));
        if (isTalking()) {
            builder.setWhen(mNotificationBase);
            builder.setUsesChronometer(true);
        }

        TalkStatus talkStatus = new TalkStatus(mIsFrontCamera, mIsCameraOff, mIsMuted, mIsSpeaker);
        TalkManager.getInstance().setTalkStatus(talkStatus);
        Intent intent = new Intent(this, MainTabActivity.class);
        NotificationManager manager = (NotificationManager) getApplication().getSystemService(
                Context.NOTIFICATION_SERVICE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("notification_type", NotificationContants.VOIP);
        intent.putExtra("talk_manager", TalkManager.getInstance());
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NotificationContants.REQUEST_CODE_VOIP,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        manager.cancel(NotificationContants.REQUEST_CODE_VOIP);
        manager.notify(NotificationContants.REQUEST_CODE_VOIP, builder.build());
    }

    private void removeNotification() {
        NotificationManager manager = (NotificationManager) getApplication().getSystemService(
                Context.NOTIFICATION_SERVICE);

        manager.cancel(NotificationContants.REQUEST_CODE_VOIP);
    }

    @Override
    public void mtcCallDelegateNetStaChanged(boolean bWifiStaChanged) {
        if (bWifiStaChanged) {
            sHandler.sendEmptyMessageDelayed(CallConstants.MSG_CALL_DISCONNECTED, 10 * 1000);
        } else {
            if (sHandler.hasMessages(CallConstants.MSG_CALL_DISCONNECTED)) {
                sHandler.removeMessages(CallConstants.MSG_CALL_DISCONNECTED);
            }
        }
    }

    /**
     * Rebuilds the screen from the notification extras. contactInfo and talk_status must be
     * present. MtcTimer reports elapsed seconds, and the chronometer base is moved back by that
     * amount; for example, 75 s displays 01:15. If no time has been counted yet, the status text
     * shows incoming or calling. The layout comes from layout_status and defaults to the outgoing
     * audio layout.
     */
    private void restartActivity(Intent intent) {
        Bundle bundle = intent.getExtras();
        MyLogger.getLogger("CallActivity").d("start from notification!");
        removeNotification();
        contactInfo = (ContactInfo) bundle.getParcelable("contactInfo");
        TalkStatus talkStatus = (TalkStatus) bundle.getParcelable("talk_status");
        isVideo = intent.getBooleanExtra("video", false);
        mVideo = isVideo ? CallConstants.VIDEO_CAMERA_FRONT : CallConstants.VIDEO_VOICE_ONLY;
        mCallId = intent.getIntExtra("sess_id", -1);
        int status = intent.getIntExtra("layout_status", CallConstants.STATE_AUDIO_OUT);
        int time = MtcTimer.getInstance().getCurrentTime();
        if (time != 0) {
            mTextViewState.setBase(SystemClock.elapsedRealtime() - time * 1000);
            mTextViewState.start();
        } else {
            if (TalkManager.getInstance().getCallState() == CALL_STATE_INCOMING) {
                mTextViewState.setText(getString(R.string.incoming));
            } else {
                mTextViewState.setText(getString(R.string.calling));
            }
        }
        tempImacc = contactInfo.imacct;
        imacc = StringUtils.removeAppKey(tempImacc);
        if (imacc != null) {
            mNumber = imacc.substring(0, imacc.indexOf("_"));
            phoneNumWithoutHead = CommonUtil.getPhoneNum(mNumber);
        }
        setLayoutState(status);
        if (contactInfo != null) {
            contactInfo.showAvatar(mPhoto, CallActivity.this);
            mTextViewPhoneNumber.setText(contactInfo.name);
        }

        // The call mode is re-entered before the mute and speaker buttons are restored from the
        // snapshot.
        setCallMode();
        mBtnMicrophone.setSelected(talkStatus.isMuted());
        mBtnSpeaker.setSelected(talkStatus.isSpeaker());
        mIsMuted = talkStatus.isMuted();
        mIsSpeaker = talkStatus.isSpeaker();

        // Capture starts on the front camera, because mVideo was just set to front, and then the
        // saved camera state is applied. A rear snapshot goes through cameraRear, which stops the
        // front capture and starts the back one. The remote stream is reattached to its surface at
        // the end.
        if (isVideo) {
            videoCaptureStart();
            if (talkStatus.isCameraOff()) {
                cameraOff();
                mBtnCamera.setImageResource(R.drawable.btn_no_photo_press);
                mBtnCameraSwitch.setEnabled(false);
                mBtnCameraSwitch.setAlpha(0.8f);
            } else {
                mBtnCamera.setImageResource(R.drawable.btn_no_photo_nm);
                mBtnCameraSwitch.setEnabled(true);
                mBtnCameraSwitch.setAlpha(1.0f);
                if (talkStatus.isFrontCamera()) {
                    mBtnCameraSwitch.setImageResource(R.drawable.btn_camera_switch_nm);
                    cameraFront();
                } else {
                    mBtnCameraSwitch.setImageResource(R.drawable.btn_camera_switch_press);
                    cameraRear();
                }
            }
            ZmfVideo.renderAdd(mRemoteView, MtcCall.Mtc_CallGetName(mCallId), 0, -1);
        }

    }

}
