/*
 * Static wrappers around Umeng MobclickAgent analytics calls; init turns off automatic activity
 * timing, so onResume and onPause record page start and end themselves under the activity's class
 * name and should be called in pairs.
 */
package com.evrerel.ercs.util;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class YouMeng {

	public static void init(Context context) {
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(context);
	}
	
	public static void onPause(Activity activity) {
		MobclickAgent.onPageEnd(activity.getClass().getName());
		MobclickAgent.onPause(activity);
	}
	
	
	public static void onResume(Activity activity) {
		MobclickAgent.onPageStart(activity.getClass().getName());
		MobclickAgent.onResume(activity);
	}
	
	public static void onKillProcess(Context context) {
		MobclickAgent.onKillProcess(context);
		}

	public static void onEvent(Context context, String event_id) {
		MobclickAgent.onEvent(context,event_id);
	}

}
