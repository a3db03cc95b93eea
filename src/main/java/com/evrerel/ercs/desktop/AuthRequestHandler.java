/*
 * Callbacks for an authentication request: its start with the URL, success, failure, or user
 * cancel.
 */
package com.evrerel.ercs.desktop;

import org.json.JSONObject;

public interface AuthRequestHandler {

	public void onAuthVerifySuccess(JSONObject jsonRes, String password, String account);
	public void onAuthVerifyFailed(int responseCode, String errMsg);
	public void onUserCanceled();
	public void onAuthRequestStart(String requestUrl);

}
