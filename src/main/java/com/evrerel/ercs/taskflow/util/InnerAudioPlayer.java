package com.evrerel.ercs.taskflow.util;

import android.media.MediaPlayer;
import android.net.Uri;

import com.evrerel.ercs.RCSApp;

import java.io.File;

/**
 * Process-wide state: one MediaPlayer and one listener. Each new playURI releases the previous
 * player.
 */
public class InnerAudioPlayer {

	private static MediaPlayer mPlayer;
	private static PlayStatusListener mListener;

	public static void playURI(Uri uri, PlayStatusListener listener) {
		if (uri == null) {
			return;
		}

		reset();
		mListener = listener;
		if (mListener != null) {
			mListener.onLoadStart();
		}

		// Only "http" and "file" play. Any other scheme, https included, gets onLoadStart and no
		// further callback.
		if (uri.getScheme().equals("http")) {
			playURL(uri.toString(), listener);
		} else if (uri.getScheme().equals("file")) {
			playFile(uri.getPath(), listener);
		}
	}

	private static void playURL(String url, PlayStatusListener listener) {
		// Remote audio is fetched through UrlFileCache into audioFile under MTC_DOWNLOAD_PATH and
		// played from there.
		String localFilePath = RCSApp.MTC_DOWNLOAD_PATH + File.separator +"audioFile";
		UrlFileCache.getFile(url, localFilePath, new UrlFileCache.LoadListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int percent) {
				if (mListener != null) {
					mListener.onLoad(percent);
				}
			}

			@Override
			public void onSuccess(File file) {
				// Uses the static mListener, not the listener argument, so a later playURI
				// redirects this download's events.
				playFile(file.getAbsolutePath(), mListener);
			}

			@Override
			public void onFailure() {
				if (mListener != null) {
					mListener.onLoadFail();
					// Clearing the listener keeps a later stop() from also reporting onPlayEnd.
					mListener = null;
				}
			}
		});
	}

	private static void reset() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	public static void stop() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		// onPlayEnd fires at most once per listener, because a second stop() finds it cleared.
		if (mListener != null) {
			mListener.onPlayEnd();
			mListener = null;
		}
	}

	private static void playFile(String path, PlayStatusListener listener) {
		reset();
		mPlayer = new MediaPlayer();

		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
				}
			});

			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});

			// prepare() blocks until the source is ready, so start() can follow directly.
			mPlayer.prepare();
			mPlayer.start();
			if (mListener != null) {
				mListener.onPlayStart();
			}
		} catch (Exception e) {
			// Any set-up or start failure is reported as onPlayEnd through stop(), not as
			// onLoadFail.
			stop();
		}
	}
}
