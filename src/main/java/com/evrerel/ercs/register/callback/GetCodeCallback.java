/*
 * Receives the raw response string from the verification-code request.
 */
package com.evrerel.ercs.register.callback;

public interface GetCodeCallback {
	public void onGetCode(String result);
}
