/*
 * Keeps one MediaPlayer with its callback and path as shared state. playAudio first stops any
 * current clip, firing its onStop, and returns if the path matches. Otherwise it builds, prepares
 * and starts a new player synchronously. Completion, error and setup failure all end in release,
 * which clears the state only for the current player.
 */
package com.evrerel.ercs.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one voice clip at a time. Playing the clip that is already playing stops it (a toggle);
 * any other clip stops the current one first.
 */
public class IMTalkVoiceManager {
    private static final MyLogger logger = MyLogger.getLogger("IMTalkVoiceManager");

    public interface MediaPlayerCallback {
        void onStart();

        void onStop();

        void onError();

        void onCompletion();
    }

    private final Context mContext;
    private MediaPlayer mPlayer;
    private MediaPlayerCallback mCallback;
    private String mPath;

    public IMTalkVoiceManager(Context context) {
        mContext = context;
    }

    public void playAudio(String path, final MediaPlayerCallback callback) {
        if (mPlayer != null) {
            // path must be non-null here, since equals is called on it.
            boolean same = path.equals(mPath);
            stopAudio();
            if (same) {
                return;
            }
        }
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        final MediaPlayer player = new MediaPlayer();
        // The state is set before prepare so the listeners and a later stop see this player.
        mPlayer = player;
        mCallback = callback;
        mPath = path;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing the captured player rather than mPlayer means a late event from an
                // older player leaves the newer clip's state in place.
                release(player);
                callback.onCompletion();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release(player);
                callback.onError();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            callback.onStart();
        } catch (Exception e) {
            logger.e("play failed: " + path, e);
            release(player);
            callback.onError();
        }
    }

    private void stopAudio() {
        MediaPlayer player = mPlayer;
        MediaPlayerCallback callback = mCallback;
        try {
            // stop throws IllegalStateException in some player states. It is caught so that
            // release and onStop still run.
            player.stop();
        } catch (IllegalStateException e) {
            logger.e("", e);
        }
        release(player);
        callback.onStop();
    }

    private void release(MediaPlayer player) {
        player.release();
        if (mPlayer == player) {
            mPlayer = null;
            mCallback = null;
            mPath = null;
        }
    }
}
