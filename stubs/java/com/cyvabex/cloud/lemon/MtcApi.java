// Stand-in for the VoIP SDK's MtcApi (com.cyvabex.cloud.lemon, native, not served): login always
// succeeds and logout always completes, each announced by the SDK's notification.
package com.cyvabex.cloud.lemon;

import org.json.JSONObject;

public class MtcApi {

    public static int login(String user, JSONObject options) {
        MtcNotify.post("MtcLoginOkNotification");
        return 0;
    }

    public static int logout() {
        MtcNotify.post("MtcDidLogoutNotification");
        return 0;
    }
}
