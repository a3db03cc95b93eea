/*
 * Records microphone audio to timestamped AMR-NB files and plays voice files back, reporting
 * progress through a Handler and a MediaPlayerCallback. startRecording first discards any earlier
 * recording, then starts a MediaRecorder and a background thread that ticks every 100 ms, posting
 * amplitude levels, a countdown near the limit and finally an automatic stop. The recorder, the
 * player and the playback flags are static, so all instances share one recording and one playback
 * at a time. getVoiceFileName appends the duration to the file name, which getAudioTime later
 * parses back.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.taskflow.TaskContentActivity;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskVoiceRecorder {
    private static final MyLogger logger = MyLogger.getLogger("XXX");
    private Handler handler;
    public static final String EXTENSION = ".amr";
    public static final String EXTENSION_MP3 = ".mp3";
    public static final String PREFIX = "voice";
    /**
     * Limit in seconds; the monitor thread counts 100 ms ticks, so the cutoff is MAX_AUDIO_TIME *
     * 10 ticks, 600 for the default 60.
     */
    public static int MAX_AUDIO_TIME = 60;
    /**
     * Shared by every instance; each monitor thread compares it with the recorder it started to
     * notice that another recording has replaced it.
     */
    private static MediaRecorder recorder;
    private static MediaPlayer mediaPlayer = null;
    /**
     * Millisecond-resolution timestamp used as the base name of each new recording file.
     */
    private static SimpleDateFormat mFormat = new SimpleDateFormat("yyyMMddHHmmssSSS");
    /**
     * Path and message id of the clip now playing, which playVoice checks to decide whether a
     * repeated request only stops playback or switches clips.
     */
    private static String playSource = null;
    private static String vmsg_uuid = null;
    public static boolean isPlaying = false;
    public static TaskVoiceRecorder currentPlayListener = null;

    private Context context;
    private MediaPlayerCallback mMediaPlayerCallback;
    private boolean isRecording = false;
    /**
     * Count of 100 ms ticks since recording began, reset to 0 by stopRecording and
     * discardRecording.
     */
    public int voice_duration;
    private String voiceFilePath = null;
    private String fileName = null;
    private File file;
    /**
     * The recorder this instance created, so finalize releases the shared recorder only while it
     * still belongs to this instance.
     */
    private MediaRecorder ownRecorder;
    private long startTime;


    public TaskVoiceRecorder(Context context, Handler handler) {
        super();
        this.handler = handler;
        this.context = context;
    }

    /**
     * start recording to the file
     */
    public String startRecording(String id, Context context) {
        // Returns the absolute path of the new file, or null when prepare throws an IOException;
        // the id and context arguments are not read.
        file = null;
        try {
            // need to stop prior recording if any
            discardRecording();

            recorder = new MediaRecorder();
            ownRecorder = recorder;
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            // 8000 Hz mono is the sampling setup of the AMR narrowband format chosen just above.
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);
            voiceFilePath = getVoiceFilePath();
            file = new File(voiceFilePath);
            recorder.setOutputFile(file.getAbsolutePath());

            recorder.prepare();
            // Set before start so the monitor thread below keeps looping. If prepare fails, the
            // flag stays false from discardRecording and no monitor thread is started.
            isRecording = true;
            recorder.start();
        } catch (IOException e) {
            logger.e("voice prepare() failed");
            recorder.release();
            recorder = null;
            return null;
        }
        //handling max audio recording
        final MediaRecorder current = recorder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        Thread.sleep(100);
                        if (recorder != current) {
                            break;
                        }
                        voice_duration++;
                        Message msg = handler.obtainMessage();

                        // Scaled by 8, a peak amplitude of 16339 gives arg2 = 8 * 16339 / 32678 =
                        // 4, a coarse level for the receiving handler.
                        double ratio = (double) recorder.getMaxAmplitude();

                        msg.arg2 = (int) (8 * ratio / 32678);

                        // With the default 60 seconds this opens when fewer than 100 ticks remain:
                        // at tick 510 the tip reports arg1 = 60 - 51 = 9 seconds left, and at tick
                        // 600 the recording is stopped and VOICE_LONG carries the elapsed seconds.
                        if ((MAX_AUDIO_TIME * 10) - voice_duration < 100) {
                            if ((MAX_AUDIO_TIME * 10) - voice_duration < 1) {
                                msg.arg1 = stopRecording();
                                msg.what = TaskContentActivity.VOICE_LONG;
                            } else {
                                msg.arg1 = MAX_AUDIO_TIME - (voice_duration / 10);
                                msg.what = TaskContentActivity.VOICE_TIP;
                            }
                        }
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
        // Taken after the thread starts; stopRecording subtracts it to report the length in
        // seconds.
        startTime = new Date().getTime();
        logger.d("voice start voice recording to file:" + file.getAbsolutePath());
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * stop the recoding and delete the recorded file
     */
    public synchronized void discardRecording() {
        // Clearing the flag first makes the monitor thread leave its loop on its next tick.
        isRecording = false;
        voice_duration = 0;
        if (recorder != null) {
            // A failure in stop() is logged; the recorder is still released, the field reset and
            // the file deleted.
            try {
                recorder.setOnErrorListener(null);
                recorder.setPreviewDisplay(null);
                recorder.stop();
            } catch (RuntimeException e) {
                MyLogger.getLogger("all").e("", e);
            }
            recorder.release();
            recorder = null;
            // Removes the file only when the field holds one and it is a regular file.
            if (file != null && file.exists() && !file.isDirectory()) {
                file.delete();
            }
        }
    }

    /**
     * Unlike discardRecording it keeps the file and returns its length in whole seconds, or 0 when
     * nothing is recording.
     */
    public synchronized int stopRecording() {
        if (recorder != null) {
            recorder.setOnErrorListener(null);
            recorder.setPreviewDisplay(null);
            isRecording = false;
            voice_duration = 0;
            try {
                recorder.stop();
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
            recorder.release();
            recorder = null;


            // The cast applies to the millisecond difference before dividing, so 12500 ms yields
            // 12.
            int seconds = (int) (new Date().getTime() - startTime) / 1000;
            logger.e("voice voice recording finished. seconds:" + seconds + " file length:" + new File(voiceFilePath).length());
            return seconds;
        }

        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (recorder != null && recorder == ownRecorder) {
            recorder.release();
            recorder = null;
        }
    }


    /**
     * get the voice file time length
     */
    public int getAudioTime(String voiceFile) {
        // For names with an underscore, the text between the first underscore and the extension is
        // parsed, so X_12.amr gives 12; a parse failure yields 0.
        File voiceFileF = new File(voiceFile);
        int time;
        if (voiceFileF.getName().contains("_")) {
            try {
                if (voiceFileF.getName().contains(".amr")) {
                    time = Integer.parseInt(voiceFileF.getName().split("_")[1].split(EXTENSION)[0]);
                } else {
                    time = Integer.parseInt(voiceFileF.getName().split("_")[1].split(EXTENSION_MP3)[0]);
                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
                time = 0;
            }
        } else {
            // Without a suffix the length is estimated by dividing the file size by 33000 with
            // integer division, so 99000 bytes gives 3.
            time = Math.round(voiceFileF.length() / 33000L);
        }
        return time;
    }


    public String getVoiceFileName(int time) {
        // Renames the current recording from X.amr to X_12.amr for time 12, the form getAudioTime
        // parses; it needs a prior startRecording, which sets file.
        fileName = file.getAbsolutePath().split(EXTENSION)[0] + "_" + time + EXTENSION;
        file.renameTo(new File(fileName));
        return fileName;
    }

    /**
     * check whether recording is on-going
     */
    public boolean isRecording() {
        return isRecording;
    }


    public String getVoiceFilePath() {
        // Builds the path in the application's download directory from the current time and also
        // stores it in fileName.
        fileName = RCSApp.MTC_DOWNLOAD_PATH + "/" + mFormat.format(new Date()) + EXTENSION;
        logger.e("path:" + RCSApp.MTC_DOWNLOAD_PATH);
        return fileName;
    }


    public void playVoice(String voicePath, String msg_uuid, MediaPlayerCallback mediaPlayerCallback) {
        if (!(new File(voicePath).exists())) {
            MyLogger.getLogger("all").d("not exits");
            return;
        }
        // A second request for the clip already playing, with the same path and id, only stops it;
        // any other request stops the current clip and starts the new one.
        if (isPlaying) {
            stopPlayVoice();
            if (playSource.equals(voicePath) && vmsg_uuid.equals(msg_uuid)) {
            } else {
                doPlay(voicePath, mediaPlayerCallback, msg_uuid);
            }
        } else {
            doPlay(voicePath, mediaPlayerCallback, msg_uuid);
        }
    }

    /**
     * Same toggle as the overload above, but it compares the path alone and leaves the stored
     * message id unchanged.
     */
    public void playVoice(String voicePath, MediaPlayerCallback mediaPlayerCallback) {
        if (!(new File(voicePath).exists())) {
            MyLogger.getLogger("all").d("not exits");
            return;
        }
        if (isPlaying) {
            stopPlayVoice();
            if (playSource.equals(voicePath)) {
            } else {
                doPlay(voicePath, mediaPlayerCallback);
            }
        } else {
            doPlay(voicePath, mediaPlayerCallback);
        }
    }

    /**
     * play voice sound
     */
    private void doPlay(String voicePath, MediaPlayerCallback mediaPlayerCallback, String msg_uuid) {
        mMediaPlayerCallback = mediaPlayerCallback;
        // Playback is routed to the loudspeaker in normal mode, on the ring stream.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mediaPlayer.setDataSource(voicePath);
            mediaPlayer.prepare();
            // On natural completion stopPlayVoice releases the player and reports onStop to the
            // callback.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            // Shared state is set before start so a later playVoice from any instance sees this
            // clip as the one playing.
            isPlaying = true;
            playSource = voicePath;
            vmsg_uuid = msg_uuid;
            currentPlayListener = this;
            mediaPlayer.start();
            mMediaPlayerCallback.onStart();
        } catch (Exception e) {
            MyLogger.getLogger("all").d(e.toString());
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            mMediaPlayerCallback.onStop();
        }
    }

    private void doPlay(String voicePath, MediaPlayerCallback mediaPlayerCallback) {
        mMediaPlayerCallback = mediaPlayerCallback;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mediaPlayer.setDataSource(voicePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            isPlaying = true;
            playSource = voicePath;
            currentPlayListener = this;
            mediaPlayer.start();
            mMediaPlayerCallback.onStart();
        } catch (Exception e) {
            MyLogger.getLogger("all").d(e.toString());
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            mMediaPlayerCallback.onStop();
        }
    }

    /**
     * stop the voice player
     */
    public void stopPlayVoice() {
        // The callback notified is the one stored by this instance's last doPlay; isPlaying is
        // cleared even when no player exists.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mMediaPlayerCallback.onStop();
        }
        isPlaying = false;
    }

    public interface MediaPlayerCallback {
        void onStart();

        void onStop();
    }
}
