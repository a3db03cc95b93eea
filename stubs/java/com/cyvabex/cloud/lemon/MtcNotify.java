// Stand-in part of the VoIP SDK (com.cyvabex.cloud.lemon, native, not served): posts the SDK's
// local-broadcast notifications with their JSON "extra_info".
package com.cyvabex.cloud.lemon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

class MtcNotify {
    /** keyValues: key1, value1, key2, value2 ... */
    static void post(String action, Object... keyValues) {
        Context context;
        try {
            // the real SDK holds the application context from its own start-up
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return;
        }
        if (context == null) {
            return;
        }
        JSONObject info = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                info.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra("extra_info", info.toString()));
    }
}
