// Stand-in for the VoIP SDK's MtcCall (com.cyvabex.cloud.lemon, native, not served). No media
// flows; the far end is a loopback peer that rings and answers at once. Calls return success and
// post the SDK's call notifications: placed -> alerted, connecting, talking; answered ->
// connecting, talking; ended -> termed with the given reason.
package com.cyvabex.cloud.lemon;

import android.util.SparseArray;

public class MtcCall {
    private static final SparseArray<Session> sSessions = new SparseArray<Session>();
    private static int sNextId = 1;

    private static class Session {
        String peer;
        boolean video;
        boolean micMute;
    }

    static synchronized void clear() {
        sSessions.clear();
    }

    public static synchronized int Mtc_Call(String peer, long cookie, boolean audio, boolean video) {
        if (peer == null || peer.length() == 0) {
            return -1;
        }
        Session s = new Session();
        s.peer = peer;
        s.video = video;
        int id = sNextId++;
        sSessions.put(id, s);
        MtcNotify.post("MtcCallAlertedNotification", "MtcCallIdKey", id, "MtcCallAlertTypeKey", 0);
        MtcNotify.post("MtcCallConnectingNotification", "MtcCallIdKey", id);
        MtcNotify.post("MtcCallTalkingNotification", "MtcCallIdKey", id);
        return id;
    }

    public static synchronized int Mtc_CallAlert(int callId, long cookie, int alertType, boolean earlyMedia) {
        return sSessions.get(callId) == null ? 1 : 0;
    }

    public static synchronized int Mtc_CallAnswer(int callId, long cookie, boolean audio, boolean video) {
        Session s = sSessions.get(callId);
        if (s == null) {
            return 1;
        }
        s.video = video;
        MtcNotify.post("MtcCallConnectingNotification", "MtcCallIdKey", callId);
        MtcNotify.post("MtcCallTalkingNotification", "MtcCallIdKey", callId);
        return 0;
    }

    public static synchronized int Mtc_CallTerm(int callId, int reason, String desc) {
        if (sSessions.get(callId) == null) {
            return 1;
        }
        sSessions.remove(callId);
        MtcNotify.post("MtcCallTermedNotification", "MtcCallIdKey", callId, "MtcCallStatusCodeKey", reason);
        return 0;
    }

    public static int Mtc_CallCameraAttach(int callId, String capture) {
        return 0;
    }

    public static int Mtc_CallCameraDetach(int callId) {
        return 0;
    }

    /** Name of the call's incoming video stream. */
    public static synchronized String Mtc_CallGetName(int callId) {
        Session s = sSessions.get(callId);
        return s == null ? null : "call" + callId;
    }

    public static synchronized String Mtc_CallGetPeerName(int callId) {
        Session s = sSessions.get(callId);
        return s == null ? null : s.peer;
    }

    public static synchronized boolean Mtc_CallHasVideo(int callId) {
        Session s = sSessions.get(callId);
        return s != null && s.video;
    }

    public static synchronized boolean Mtc_CallPeerOfferVideo(int callId) {
        Session s = sSessions.get(callId);
        return s != null && s.video;
    }

    public static int Mtc_CallInfo(int callId, String info) {
        return 0;
    }

    public static synchronized int Mtc_CallSetMicMute(int callId, boolean mute) {
        Session s = sSessions.get(callId);
        if (s == null) {
            return 1;
        }
        s.micMute = mute;
        return 0;
    }

    public static synchronized int Mtc_CallUpdate(int callId, boolean audio, boolean video) {
        Session s = sSessions.get(callId);
        if (s == null) {
            return 1;
        }
        s.video = video;
        return 0;
    }
}
