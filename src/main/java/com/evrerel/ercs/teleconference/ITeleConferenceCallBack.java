/*
 * Results of conference server requests. JoinConfTask and KickTask are built with one, and
 * TeleConferenceManager forwards the results to its listeners.
 */
package com.evrerel.ercs.teleconference;

import com.evrerel.ercs.teleconference.bean.CreatConfInfo;

public interface ITeleConferenceCallBack {

	void onCreateMeeting(ConferenceRequestStatus result, CreatConfInfo confInfo);
	
	void onAddMeetingMembers(ConferenceRequestStatus result);
	
	void onKickMembers(ConferenceRequestStatus result);

}
