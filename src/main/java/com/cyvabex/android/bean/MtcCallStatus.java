/*
 * Start types that TalkManager.startCallActivity switches on to choose Intent extras and layout.
 */
package com.cyvabex.android.bean;

public enum MtcCallStatus {
	STATE_NONE, STATE_AUDIO_OUT, STATE_VIDEO_OUT, STATE_CALL_IN
}
