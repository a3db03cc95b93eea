/*
 * Receives the raw response string from the registration request.
 */
package com.evrerel.ercs.register.callback;

public interface RegisterCallback {

    public void onRegister(String result);
}
