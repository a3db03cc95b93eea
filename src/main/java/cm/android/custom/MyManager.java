package cm.android.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import cm.android.mdmrcs.ServiceHolder;
import cm.android.preference.SecureSharedPreferences;

public final class MyManager {

    private MyManager() {
    }

    public static LocalBroadcastManager getLocalBroadcast(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    /**
     * The SDK's secure preferences held by ServiceHolder; null when the SDK is not initialised.
     */
    public static SecureSharedPreferences getPreference() {
        return (SecureSharedPreferences) ServiceHolder.getService(SharedPreferences.class);
    }
}
