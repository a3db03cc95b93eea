/*
 * Receives the raw response string from the verification request.
 */
package com.evrerel.ercs.register.callback;

public interface VerifyCallback {

    public void onVerify(String result);
}
