/*
 * Outcome of a conference server request, passed from callbacks on to listeners.
 */
package com.evrerel.ercs.teleconference;

public enum ConferenceRequestStatus {

    SUCCESS, FAILED;
}
