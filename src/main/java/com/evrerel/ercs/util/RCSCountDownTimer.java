/*
 * Runs a callback once after a delay; each countDown call cancels any pending timer and starts
 * over, so only the last of several quick calls fires.
 */
package com.evrerel.ercs.util;

import android.os.CountDownTimer;

public class RCSCountDownTimer {

	public interface TodoTask {
		public boolean doTask();
	}

	private long downTime = 300;

	private CountDownTimer countDownTimer = null;

	private TodoTask todoTask = null;

	/**
	 * A time of zero or less keeps the 300 ms default.
	 */
	public RCSCountDownTimer(long time, TodoTask task) {
		if (time > 0) {
			downTime = time;
		}
		todoTask = task;
	}

	public void countDown() {
		if (null != countDownTimer) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		countDownTimer = new CountDownTimer(downTime, 10) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// The boolean returned by doTask is ignored.
				todoTask.doTask();
			}
		};
		countDownTimer.start();
	}
}
