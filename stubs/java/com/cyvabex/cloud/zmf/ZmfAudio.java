// Stand-in for the VoIP SDK's audio device layer com.cyvabex.cloud.zmf.ZmfAudio (native, not
// served): no audio device is opened.
package com.cyvabex.cloud.zmf;

import android.content.Context;

public class ZmfAudio {

    public static int initialize(Context context) {
        return 0;
    }

    public static void terminate() {
    }

    public static int inputStart(String device, int sampleRate, int channels, int aec, int agc) {
        return 0;
    }

    public static int outputStart(String device, int sampleRate, int channels) {
        return 0;
    }

    public static void inputStopAll() {
    }

    public static void outputStopAll() {
    }
}
