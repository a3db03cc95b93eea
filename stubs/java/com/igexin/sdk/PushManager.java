package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK's PushManager (vendor SDK, not served by any registry): keeps
 * the state the app switches; it never connects to a push cloud, so no client id or payload
 * arrives from it.
 */
public class PushManager {

    private static final PushManager instance = new PushManager();

    private boolean initialized;
    private boolean pushOn;

    public static PushManager getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context) {
        initialized = true;
    }

    public synchronized boolean turnOnPush(Context context) {
        pushOn = initialized;
        return pushOn;
    }

    public synchronized void turnOffPush(Context context) {
        pushOn = false;
    }

    public synchronized void stopService(Context context) {
        pushOn = false;
        initialized = false;
    }
}
