package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrerel.smackx.XMPPLoginConfig;

/**
 * Asks the app centre for the plug-in list once per start; DetailCheckTask stores the answer and
 * broadcasts "update.plugin.list".
 */
public class PluginCheckService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new DetailCheckTask("check", getApplicationContext())
                .execute(XMPPLoginConfig.getInstance().getAppCenterAddress());
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
