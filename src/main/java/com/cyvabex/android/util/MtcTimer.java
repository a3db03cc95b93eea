/*
 * Counts whole seconds from startTimer in one shared instance, for callers that read
 * getCurrentTime; stopTimer cancels the timer and resets the count to 0.
 */
package com.cyvabex.android.util;

import java.util.Timer;
import java.util.TimerTask;

public class MtcTimer {
	private static MtcTimer instance = null;

	public static MtcTimer getInstance() {
		if (instance == null) {
			instance = new MtcTimer();
		}
		return instance;
	}

	private Timer timer = null;
	private boolean hasStartTimer = false;
	private int recTime = 0;

	public synchronized int getCurrentTime(){
		return recTime;
	}

	public synchronized void startTimer(){
		if(hasStartTimer == false){
			final Timer t = new Timer();
			timer = t;
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					synchronized (MtcTimer.this) {
						// The timer == t check ignores ticks from a timer that was stopped and
						// replaced by a later startTimer.
						if (hasStartTimer && timer == t) {
							recTime++;
						}
					}

				}
			}, 1000, 1000);
			hasStartTimer = true;
		}
	}

	public synchronized void stopTimer(){
		if(hasStartTimer){
			if(timer != null){
				timer.cancel();
				timer.purge();
			}
			recTime = 0;
			hasStartTimer = false;
		}
	}

	/**
	 * Formats seconds as mm:ss, or hh:mm:ss from one hour up: 3725 gives 01:02:05 and 125 gives
	 * 02:05. 360000 (100 hours) or more gives 00:00:00 because the hours would need three digits.
	 */
	private String getTimeCount(int time) {
		String timeCount = "";

		if(time >= 360000){
			timeCount =  "00:00:00";
		}else{
			int hours = time / 3600;
			String hour = "0" + hours;
			hour = hour.substring(hour.length() -2, hour.length());

			int minutes = (time - hours * 3600) / 60;
			String minute = "0" + minutes;
			minute = minute.substring(minute.length() -2, minute.length());

			int seconds = time - hours * 3600 - minutes * 60;
			String sec = "0" + seconds;
			sec = sec.substring(sec.length() -2, sec.length());

			if(hour.equals("00")){
				timeCount = minute + ":" + sec;
			}else{
				timeCount = hour + ":" + minute + ":" + sec;
			}
		}
		return timeCount;
	}
}
