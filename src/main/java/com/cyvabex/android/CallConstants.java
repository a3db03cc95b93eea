/*
 * String keys and integer codes shared by the call code: the keys name Intent extras that
 * TalkManager.startCallActivity fills, and the state codes are stored as its layout state.
 */
package com.cyvabex.android;

public class CallConstants {
    /**
     * Intent extra key for the call id; startCallActivity sets it only for the STATE_NONE and
     * STATE_CALL_IN start types.
     */
    public static final String SESS_ID = "sess_id";

    public static final String LAYOUT_STATUS = "layout_status";
    public static final String TALK_STATUS = "talk_status";
    public static final String CONTACT_INFO = "contactInfo";

    public static final String IS_CALL_IN = "is_call_in";
    /**
     * Set to true only when TalkManager starts a call screen with start type STATE_NONE.
     */
    public static final String EXTRA_NOTIFY_CALL = "com.juphoon.cyvabex.CallActivity.notify_call";
    public static final String TALK_MANAGER = "talk_manager";
    public static final String LAST_TIME = "lastTime";
    // Message
    public static final int MSG_SESS_CALL = 0;
    public static final int MSG_SESS_TERM = 1;
    public static final int MSG_AUDIO_SWITCH = 4;
    public static final int MSG_STATISTICS_CLICKED_TIME_OUT = 5;
    public static final int MSG_SHOW_FLOAT_WINDOW = 6;
    public static final int MSG_CALL_DISCONNECTED = 7;
    public static final int MSG_DID_RESUME = 8;

    // Video Camera
    public static final int VIDEO_CAMERA_FRONT = 0;
    public static final int VIDEO_CAMERA_REAR = 1;
    public static final int VIDEO_CAMERA_OFF = 2;
    public static final int VIDEO_VOICE_ONLY = 3;

    //状态
    public static final int STATE_AUDIO_OUT = 1;
    /**
     * startCallActivity writes STATE_AUDIO_OUT, STATE_VIDEO_OUT, STATE_AUDIO_IN or STATE_VIDEO_IN
     * into TalkManager's layout state, whose initial value 2 equals STATE_AUDIO_IN here.
     */
    public static final int STATE_AUDIO_IN = 2;
    public static final int STATE_VIDEO_OUT = 3;
    public static final int STATE_VIDEO_IN = 4;
    public static final int STATE_NO_ANSWER = 5;
    public static final int STATE_NETWORK_UNAVAILABLE = 6;
    public static final int STATE_OFFLINE = 7;
    public static final int STATE_TEMPORARILY_UNAVAILABLE = 8;
    public static final int STATE_BUSY = 9;
    public static final int STATE_DISCONNECTED = 10;
}
