/*
 * Plays queued audio one item at a time through the static InnerAudioPlayer. Callers create tasks
 * with createPlayTask, queue them with addTask and call start. From then on the private mListener
 * moves the queue along: it forwards each event to the current task's listener and polls the next
 * task whenever one ends or fails to load. play_state follows those events, so start does nothing
 * while loading or playing.
 */
package com.evrerel.ercs.taskflow.util;

import android.net.Uri;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlayer {
	public static final int PLAY_STATE_STOP = -1;
	public static final int PLAY_STATE_PLAYING = 1;
	public static final int PLAY_STATE_LOADING = 2;

	private volatile PlayTask currentPlayingTask;
	private volatile PlayTask lastPlayedTask;
	private volatile int play_state = PLAY_STATE_STOP;

	private ConcurrentLinkedQueue<PlayTask> taskQueue = new ConcurrentLinkedQueue<PlayTask>();

	public class PlayTask {
		Uri uri;
		PlayStatusListener listener;

		PlayTask(Uri uri, PlayStatusListener listener) {
			this.uri = uri;
			this.listener = listener;
		}
	}

	public void addTask(PlayTask task) {
		taskQueue.add(task);
	}

	public boolean hasTask(PlayTask mTask) {
		// Compares URIs with the playing task only; tasks still waiting in the queue are not
		// checked.
		return (currentPlayingTask != null && currentPlayingTask.uri.equals(mTask.uri));
	}

	public void removeAllTask() {
		// The queue is emptied before stopping, so the onPlayEnd that stop() can trigger finds
		// nothing more to play.
		taskQueue.clear();
		InnerAudioPlayer.stop();
	}

	public void removeAllTaskInQueue() {
		taskQueue.clear();
	}

	public void start() {
		if (play_state == PLAY_STATE_STOP) {
			innerPlayNext();
		}
	}

	public void playNext() {
		// If nothing was playing, stop() fires no callback, currentPlayingTask stays the same and
		// the next task starts here.
		PlayTask stoppedTask = currentPlayingTask;
		InnerAudioPlayer.stop();
		// stop() may already have advanced the queue through onPlayEnd.
		if (currentPlayingTask == stoppedTask) {
			innerPlayNext();
		}
	}

	public PlayTask createPlayTask(Uri uri, PlayStatusListener listener) {
		PlayTask task = new PlayTask(uri, listener);
		return task;
	}

	private void innerPlayNext() {
		currentPlayingTask = taskQueue.poll();
		if (currentPlayingTask != null) {
			InnerAudioPlayer.playURI(currentPlayingTask.uri, mListener);
		}
	}

	/**
	 * Each event is forwarded without a null check, so every queued task needs a non-null
	 * listener.
	 */
	private PlayStatusListener mListener = new PlayStatusListener() {
		@Override
		public void onLoadStart() {
			play_state = PLAY_STATE_LOADING;
			currentPlayingTask.listener.onLoadStart();
		}

		@Override
		public void onLoadFail() {
			lastPlayedTask = currentPlayingTask;
			play_state = PLAY_STATE_STOP;
			currentPlayingTask.listener.onLoadFail();
			innerPlayNext();
		}

		@Override
		public void onLoad(int percent) {
			currentPlayingTask.listener.onLoad(percent);
		}

		@Override
		public void onPlayStart() {
			play_state = PLAY_STATE_PLAYING;
			currentPlayingTask.listener.onPlayStart();
		}

		@Override
		public void onPlayEnd() {
			lastPlayedTask = currentPlayingTask;
			play_state = PLAY_STATE_STOP;
			currentPlayingTask.listener.onPlayEnd();
			innerPlayNext();
		}
	};

}
