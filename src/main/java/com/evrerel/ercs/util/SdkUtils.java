package com.evrerel.ercs.util;

import com.cyvabex.cloud.lemon.MtcCli;

/**
 * Lifecycle of the VoIP engine.
 */
public class SdkUtils {

    /** Stops the VoIP client after a logout or a failed login; MtcApi.login starts it again. */
    public static void stopSDK() {
        int ret = MtcCli.Mtc_CliStop();
        SdkLogger.Log("SdkUtils", "Mtc_CliStop " + ret);
    }
}
