// Stand-in for the VoIP SDK's MtcRing (com.cyvabex.cloud.lemon, native, not served): the tone
// player is part of the device that can't be had, so rings are accepted silently.
package com.cyvabex.cloud.lemon;

public class MtcRing {

    public static int Mtc_RingSetCtmName(int ringId, String fileName) {
        return 0;
    }

    public static int Mtc_RingPlay(int ringId, int duration) {
        return 0;
    }

    public static int Mtc_RingPlayNoLoop(int ringId) {
        return 0;
    }

    public static int Mtc_RingStop(int ringId) {
        return 0;
    }
}
