/*
 * Carries one pushed conference update; getParticipantByUid does a linear search by phone and
 * returns the first match, or null when the list is unset or has no match.
 */
package com.evrerel.ercs.teleconference.bean;

import java.util.List;

public class ConferencePushMessage {
    public String conferenceId = "";
    public List<ParticipantInfo> participantList = null;

    public ParticipantInfo getParticipantByUid(String uid) {
        if (participantList != null) {
            for (ParticipantInfo info : participantList) {
                if (info.getPhoneNum().equals(uid)) {
                    return info;
                }
            }
        }

        return null;
    }
}
