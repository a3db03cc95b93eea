/*
 * String constants for the conference code. The digit codes are compared with equals against
 * ParticipantInfo.getStatus() in TeleConferenceManager.
 */
package com.evrerel.ercs.teleconference;

public class ConfConstant {

    public static final String MUTE = "mute";
    public static final String SPEAK = "speak";
    public static final String CALLEE = "callee";
    public static final String STATUS = "status";
    public static final String BEGIN = "begin";
    public static final String END = "end";
    public static final String ISCALLER = "iscaller";

    /**
     * These participant states are compared as strings and never parsed. WAITING and INVITING map
     * to ConferenceStatus.WAITING, CALLING maps to CALLING, and any other code ends the
     * conference.
     */
    public static final String WAITING = "0";
    public static final String INVITING = "1";
    public static final String CALLING = "2";
    public static final String EXITED = "3";
    public static final String INVITE_FAILED = "4";
    public static final String DELETED = "5";
    public static final String HOST_END = "6";
    public static final String UNKNOW = "9";
}
