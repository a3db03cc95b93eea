/*
 * Both asserts pass failures to fail, which logs the AssertionError and rethrows it only when
 * RCSConfig.IS_DEBUG is set. Otherwise the caller carries on.
 */
package com.evrerel.ercs.util;

import com.evrerel.ercs.RCSConfig;

/**
 * Debug asserts: a failed one is logged, and thrown in debug builds.
 */
public class RcsDebug {

    private static final MyLogger sLogger = MyLogger.getLogger("RcsDebug");

    public static void classicAssert(boolean condition, String message) {
        if (!condition) {
            fail(new AssertionError(message));
        }
    }

    public static void classicAssert(boolean condition, Throwable cause) {
        if (!condition) {
            // The message is the cause's toString, or "null", and initCause keeps the original
            // stack trace.
            AssertionError error = new AssertionError(String.valueOf(cause));
            error.initCause(cause);
            fail(error);
        }
    }

    private static void fail(AssertionError error) {
        sLogger.e("assert failed", error);
        if (RCSConfig.IS_DEBUG) {
            throw error;
        }
    }
}
