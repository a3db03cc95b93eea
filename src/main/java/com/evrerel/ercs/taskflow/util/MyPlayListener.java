/*
 * Playback listener that animates one ImageView. Starting playback sets an animation background,
 * ending it swaps in a static drawable, and a load failure shows a short toast through the
 * application context.
 */
package com.evrerel.ercs.taskflow.util;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;

public class MyPlayListener extends PlayStatusListener {
    private ImageView view;
    private String audio_Url;

    public MyPlayListener(ImageView mImageView, String mAudioUrl) {
        this.view = mImageView;
        this.audio_Url = mAudioUrl;
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoad(int percent) {

    }

    @Override
    public void onLoadFail() {
        Toast.makeText(RCSApp.getInstance().getApplicationContext(), R.string.audio_loaded_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPlayStart() {
        startAnimation(view);
    }

    @Override
    public void onPlayEnd() {
        stopAnimation(view);
    }

    private void startAnimation(ImageView audio_play) {
        audio_play.setBackgroundResource(R.anim.task_playing_audio);
        // The cast requires R.anim.task_playing_audio to inflate to an AnimationDrawable; any
        // other drawable type throws ClassCastException.
        AnimationDrawable ad = (AnimationDrawable) audio_play.getBackground();
        ad.start();
    }

    private void stopAnimation(ImageView audio_play) {
        // Replacing the background drops the running AnimationDrawable, so the animation is no
        // longer shown.
        audio_play.setBackgroundResource(R.drawable.chatfrom_voice_playing);
    }
}
