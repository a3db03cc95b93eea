package com.evrerel.ercs;

/**
 * Build flags.
 */
public class RCSConfig {
    /** debug build: logcat copies of the logs, kept crash logs */
    public static boolean IS_DEBUG = BuildConfig.DEBUG;
    /** target edition, "main" or "Heilongjiang" (set from the server at login) */
    public static String targetTversion = "main";
}
