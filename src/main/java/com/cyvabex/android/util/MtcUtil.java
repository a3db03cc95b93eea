package com.cyvabex.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.List;

/**
 * Small helpers of the call screens: whether the app is out of the foreground, and a tap debounce.
 */
public class MtcUtil {
    private static final long DOUBLE_CLICK_MS = 800;
    private static long sLastClick = 0;

    /**
     * True when this app's process is not the foreground one (or is not running at all).
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.processName.equals(context.getPackageName())) {
                    return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * True for a tap that follows the previous one within DOUBLE_CLICK_MS.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - sLastClick < DOUBLE_CLICK_MS;
        sLastClick = now;
        return fast;
    }
}
