package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.XListView;

public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener, XListView.IXListViewListener{

    private PowerManager.WakeLock wakeLock;
    private VoiceRecorder voiceRecorder;
    private TextView recordingHint;
    private View recordingContainer;
    private Conversation mConversation;
    private String mCurrentRecipient;
	private int conversationId;
    private boolean isMessageSend;
    public static int sendCount;
    public boolean isPlaying;
    public String title = "";
    private Handler handler = new Handler();
    // Press-and-hold to record a voice message; sliding up above the button cancels it.
    class PressToSpeakListen implements View.OnTouchListener {
        long time;
        Runnable runnable;
        @Override

        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    try {
                        time = System.currentTimeMillis();
                        runnable = new Runnable() {

                            @Override

                            public void run() {

                                try {
                                    voiceRecorder.startRecording(null, getApplicationContext());

                                } catch (Exception e) {

                                    // If the recorder fails to start, the partial recording is
                                    // discarded.
                                    voiceRecorder.discardRecording();

                                }

                            }

                        };
                        v.setPressed(true);
                        // These buttons stay disabled while recording and are re-enabled on UP.
                        findViewById(R.id.btn_set_mode_keyboard).setClickable(false);
                        findViewById(R.id.msg_btn_send_file).setClickable(false);
                        ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                        // Every path out of a started press releases this lock, each time guarded
                        // by isHeld so that no extra release is attempted.
                        wakeLock.acquire();
                        // Any voice that is playing is stopped before recording begins.
                        if(VoiceRecorder.isPlaying){
                            VoiceRecorder.currentPlayListener.stopPlayVoice();
                        }
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_1));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        // Recording starts only after the 200 ms delay, so a brief tap never opens
                        // the recorder; the UP branch relies on this same 200 ms threshold.
                        handler.postDelayed(runnable, 200);
                    } catch (Exception e) {
                        MyLogger.getLogger(getLocalClassName()).e("", e);
                        v.setPressed(false);
                        if (wakeLock.isHeld()) wakeLock.release();
                        if (voiceRecorder != null) voiceRecorder.discardRecording();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        Toast.makeText(MessageActivity.this, "录音失败！", Toast.LENGTH_SHORT).show();
                        // Returning false on DOWN means this view gets no MOVE or UP for the
                        // gesture, so the cleanup above must undo everything done so far.
                        return false;

                    }

                    return true;

                case MotionEvent.ACTION_MOVE: {
                    v.setPressed(true);
                    // Once the difference exceeds 10, the hint text changes as well as the button
                    // text; otherwise only the button text follows the finger.
                    if (voiceRecorder.getVoiceTime() - voiceRecorder.voice_duration > 10) {
                        // Touch coordinates are relative to the button, so a negative Y means the
                        // finger has slid above its top edge, which is the cancel gesture.
                        if (event.getY() < 0) {
                            recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_2));
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_cancel);
                        } else {
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                            recordingHint.setText(getString(R.string.msg_msg_voice_do_cancel_send_1));
                        }
                    } else {
                        if (event.getY() < 0) {
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_cancel);
                        } else {
                            ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_release_send);
                        }
                    }
                    return true;

                }

                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    ((TextView)findViewById(R.id.message_tv_voice)).setText(R.string.msg_msg_voice_press_speak);
                    // The container is visible only if DOWN succeeded, so UP after a failed DOWN
                    // changes nothing but the button state and text.
                    if (recordingContainer.getVisibility() == View.VISIBLE) {
                        findViewById(R.id.btn_set_mode_keyboard).setClickable(true);
                        findViewById(R.id.msg_btn_send_file).setClickable(true);
                        recordingContainer.setVisibility(View.INVISIBLE);
                        if (System.currentTimeMillis() - time > 200) {
                            if (wakeLock.isHeld()) wakeLock.release();
                            if (event.getY() < 0) {
                                // discard the recorded audio.
                                voiceRecorder.discardRecording();
                            } else {
                                // stop recording and send voice file
                                try {
                                    int length = voiceRecorder.stopRecoding();
                                    // A length of zero or less counts as too short, and nothing is
                                    // sent.
                                    if (length > 0) {
                                        isMessageSend = true;
                                        FileUtil.FileInfo fi = FileUtil.getFileInfo(getBaseContext(), voiceRecorder.getVoiceFileName(length));
                                        // With no conversation yet, one is created and reloaded
                                        // first; the file is sent even when the returned id is not
                                        // positive.
                                        if (mConversation == null) {
                                            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);

                                            if (converId > 0) {
                                                queryConversation(mCurrentRecipient);
                                            }
                                            sendCount = 1;
                                            MessageService.getService().preSendFile(mCurrentRecipient, fi, 2);
                                        } else {
                                            sendCount = 1;
                                            MessageService.getService().preSendFile(mCurrentRecipient, fi, 2);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {
                                    MyLogger.getLogger(getLocalClassName()).e("", e);
                                    Toast.makeText(MessageActivity.this, "发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();

                                }

                            }

                        } else {
                            if (wakeLock.isHeld()) wakeLock.release();
                            // A release within 200 ms means the delayed start has not run yet, so
                            // removing the callback leaves nothing to stop or discard.
                            if (runnable != null) handler.removeCallbacks(runnable);
                        }
                    }

                    return true;

                default:
                    return false;
            }
        }
    }
    /**
     * Updates the title when a rename broadcast names this activity's conversation.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("rename_subject")) {
	            int changedId = intent.getIntExtra("conversationId", -1);
	            // -1 is the default when the extra is missing, so such broadcasts are ignored.
	            if (changedId != -1 && changedId == conversationId) {
		            title = intent.getStringExtra("GroupName");
		            updateTitleView();
	            }
            }
        }
    }
}
