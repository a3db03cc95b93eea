package com.evrerel.ercs.message;

import android.content.Context;
import android.os.Handler;

import com.evrerel.ercs.taskflow.util.TaskVoiceRecorder;

/**
 * The recorder/player the chat and task screens use: TaskVoiceRecorder plus the settable limit.
 */
public class VoiceRecorder extends TaskVoiceRecorder {

    public VoiceRecorder(Context context, Handler handler) {
        super(context, handler);
    }

    /** Recording limit in seconds. */
    public void setVoiceTime(int seconds) {
        MAX_AUDIO_TIME = seconds;
    }

    public int getVoiceTime() {
        return MAX_AUDIO_TIME;
    }
}
