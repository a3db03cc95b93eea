/*
 * ring always stops any earlier ring first, then acts on the ringer mode. Silent does nothing,
 * vibrate only vibrates, and normal also loops the default ringtone on the ring stream. stop
 * releases the player and cancels vibration, checking each for null, so it can be called when
 * nothing rings.
 */
package com.evrerel.ercs.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

/**
 * Rings an incoming call: the default ringtone in a loop and/or a vibration loop, as the ringer
 * mode allows, until stop().
 */
public class RingManager {
    private static final MyLogger logger = MyLogger.getLogger("RingManager");
    /**
     * Waits 500 ms, then vibrates 1000 ms. Repeat index 0 in vibrate loops this until cancel.
     */
    private static final long[] PATTERN = {500, 1000};
    private MediaPlayer mPlayer;
    private Vibrator mVibrator;

    public void ring(Context context) {
        stop();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null) {
            mVibrator.vibrate(PATTERN, 0);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Without a default ringtone, normal mode also falls back to vibration only.
        if (mode != AudioManager.RINGER_MODE_NORMAL || uri == null) {
            return;
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(context, uri);
            mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            logger.e("ring failed", e);
            // Set to null after release so that stop does not call stop on a released player.
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    public void stop() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                logger.e("", e);
            }
            mPlayer.release();
            mPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }
}
