// Stand-in for the VoIP SDK's MtcCallExt (com.cyvabex.cloud.lemon, native, not served).
package com.cyvabex.cloud.lemon;

public class MtcCallExt {

    /** The loopback link is always good enough to send video. */
    public static boolean Mtc_CallVideoGetSendAdvice(int callId) {
        return true;
    }

    public static int Mtc_CallVideoSetSend(int callId, int mode) {
        return 0;
    }
}
