// Stand-in for the VoIP SDK's MtcSts (com.cyvabex.cloud.lemon, native, not served).
package com.cyvabex.cloud.lemon;

public class MtcSts {

    public static int Mtc_StsSetDataLink(boolean cellular) {
        return 0;
    }
}
