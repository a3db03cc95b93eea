// Stand-in for the VoIP SDK's MtcCli (com.cyvabex.cloud.lemon, native, not served).
package com.cyvabex.cloud.lemon;

import java.util.UUID;

public class MtcCli {
    private static final String DEV_ID = UUID.randomUUID().toString();

    public static String Mtc_CliGetDevId() {
        return DEV_ID;
    }

    /** Re-registers on the given network: always answered by a refresh-ok notification. */
    public static int Mtc_CliLogin(int net, String ip) {
        MtcNotify.post("MtcCliRefreshOkNotification", "MtcCliChangedKey", false);
        return 0;
    }

    /** Stops the client: every call it held is gone. */
    public static int Mtc_CliStop() {
        MtcCall.clear();
        return 0;
    }
}
