// Stand-in for the VoIP SDK's MtcProfDb (com.cyvabex.cloud.lemon, native, not served): the
// profile holds no extra parameters.
package com.cyvabex.cloud.lemon;

public class MtcProfDb {

    public static String Mtc_ProfDbGetExtParm(String name) {
        return "";
    }
}
