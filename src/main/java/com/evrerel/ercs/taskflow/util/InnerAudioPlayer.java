/*
 * Drives one static MediaPlayer and one listener for the whole process. playURI reports
 * onLoadStart, then plays file URIs directly and fetches http or https URIs through UrlFileCache
 * into a local directory before playing them. stop() and normal completion release the player and
 * report onPlayEnd. Each playURI and stop() bumps mRequestId, and a download callback acts only if
 * the ID it captured is still current, so late results of a superseded request are dropped.
 */
package com.evrerel.ercs.taskflow.util;

import android.media.MediaPlayer;
import android.net.Uri;

import com.evrerel.ercs.RCSApp;

import java.io.File;

public class InnerAudioPlayer {

	private static MediaPlayer mPlayer;
	private static PlayStatusListener mListener;
	/**
	 * Example: playURI(A) sets 1 and A's download captures 1; playURI(B) then sets 2, so A's later
	 * onSuccess sees 1 != 2 and plays nothing.
	 */
	private static int mRequestId;

	public static void playURI(Uri uri, PlayStatusListener listener) {
		if (uri == null) {
			return;
		}

		reset();
		mRequestId++;
		mListener = listener;
		if (mListener != null) {
			mListener.onLoadStart();
		}

		// Only "http", "https" and "file" play. Any other scheme is reported as onLoadFail.
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			playURL(uri.toString(), listener);
		} else if ("file".equals(uri.getScheme())) {
			playFile(uri.getPath(), listener);
		} else if (mListener != null) {
			PlayStatusListener failed = mListener;
			mListener = null;
			failed.onLoadFail();
		}
	}

	private static void playURL(String url, PlayStatusListener listener) {
		String localFilePath = RCSApp.MTC_DOWNLOAD_PATH + File.separator +"audioFile";
		final int requestId = mRequestId;
		UrlFileCache.getFile(url, localFilePath, new UrlFileCache.LoadListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int percent) {
				if (requestId == mRequestId && mListener != null) {
					mListener.onLoad(percent);
				}
			}

			@Override
			public void onSuccess(File file) {
				// Ignored once a later playURI or stop() has superseded this download.
				if (requestId == mRequestId) {
					playFile(file.getAbsolutePath(), mListener);
				}
			}

			@Override
			public void onFailure() {
				if (requestId == mRequestId && mListener != null) {
					PlayStatusListener failed = mListener;
					mListener = null;
					failed.onLoadFail();
				}
			}
		});
	}

	/**
	 * Unlike stop(), this releases the player silently: the previous listener gets no onPlayEnd
	 * and mRequestId is unchanged.
	 */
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
		mRequestId++;
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		// onPlayEnd fires at most once per listener, because a second stop() finds it cleared. It
		// is cleared before the callback, so a playURI started from it keeps its own listener.
		if (mListener != null) {
			PlayStatusListener ended = mListener;
			mListener = null;
			ended.onPlayEnd();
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

			// prepare() blocks until the source is ready, and onPlayStart is reported only once
			// start() has returned.
			mPlayer.prepare();
			mPlayer.start();
			if (mListener != null) {
				mListener.onPlayStart();
			}
		} catch (Exception e) {
			// A failure in setDataSource, prepare or start is reported as onPlayEnd through
			// stop(), not as onLoadFail.
			stop();
		}
	}
}
