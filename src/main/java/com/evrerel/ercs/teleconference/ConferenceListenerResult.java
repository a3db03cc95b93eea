/*
 * Event kinds that TeleConferenceManager.notifyAllListener turns into the matching
 * IConferenceListener callback.
 */
package com.evrerel.ercs.teleconference;

public enum ConferenceListenerResult {
    NOTIFY, RELEASE, ADD, KICK,RECALL, VIEW_CHANGE,TIME_UPDATE
}
