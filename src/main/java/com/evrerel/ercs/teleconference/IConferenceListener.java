/*
 * Callbacks registered with TeleConferenceManager to receive participant updates, join, kick and
 * recall results, release and elapsed time.
 */
package com.evrerel.ercs.teleconference;

public interface IConferenceListener {

	void onNotify();
	
	void onRelease();
	
	void onAdd(ConferenceRequestStatus result);
	
	void onKick(ConferenceRequestStatus result);

	void onReCall(ConferenceRequestStatus result);

	void onViewChange();

	void onTimeUpdate(String time);
}
