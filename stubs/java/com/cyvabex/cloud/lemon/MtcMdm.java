// Stand-in for the VoIP SDK's MtcMdm (com.cyvabex.cloud.lemon, native, not served): media
// settings of a plain device.
package com.cyvabex.cloud.lemon;

import android.media.AudioManager;

public class MtcMdm {
    private static int sBitrateMode = 0;

    public static int Mtc_MdmAnSetBitrateMode(int mode) {
        sBitrateMode = mode;
        return 0;
    }

    public static int Mtc_MdmAnGetBitrateMode() {
        return sBitrateMode;
    }

    public static String Mtc_MdmGetAndroidAudioInputDevice() {
        return "default";
    }

    public static String Mtc_MdmGetAndroidAudioOutputDevice() {
        return "default";
    }

    public static int Mtc_MdmGetAndroidAudioMode() {
        return AudioManager.MODE_IN_COMMUNICATION;
    }

    public static void Mtc_MdmGetCaptureParms(MtcNumber width, MtcNumber height, MtcNumber frameRate) {
        width.value = 640;
        height.value = 480;
        frameRate.value = 15;
    }

    public static boolean Mtc_MdmGetOsAec() {
        return false;
    }

    public static boolean Mtc_MdmGetOsAgc() {
        return false;
    }
}
