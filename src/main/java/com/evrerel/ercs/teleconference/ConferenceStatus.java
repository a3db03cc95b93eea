package com.evrerel.ercs.teleconference;

/**
 * isInConference is true for every value except NULL and RELEASE.
 */
public enum ConferenceStatus {
    // no conference
    NULL,
	// conference request waiting for call to be established
    WAITING,
	// conference call enable
    CALLING,
	// call offhook status
    OFF_HOOK,
	// phone call hangup, conference will be finish
    RELEASE;
}
