/*
 * Stand-in for the Umeng social SDK's log helper (com.umeng.socialize.utils.Log), which no
 * registry serves. Called members only; writes to android.util.Log like the original helper.
 */
package com.umeng.socialize.utils;

public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
