/*
 * Implements both the auth-request callbacks and the public-account load callback with empty
 * bodies, so every event delivered to an instance is ignored.
 */
package com.evrerel.ercs.desktop;

import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class Login implements AuthRequestHandler, PublicAccountCallback {

    @Override
    public void onAuthVerifySuccess(JSONObject jsonRes, String password, String account) {

    }

    @Override
    public void onAuthVerifyFailed(int iResultCode, String resultInfo) {

    }

    @Override
    public void onUserCanceled() {

    }

    @Override
    public void onAuthRequestStart(String requestUrl) {

    }

    @Override
    public void loadDataCompleted(int iStatus, HashMap<Integer, Object> mapReturn) {
        
    }
}
