package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager (vendor SDK, not served by any registry). It never
 * connects to a push cloud; once started and switched on it hands the app its client id as the SDK
 * does: a broadcast "com.igexin.sdk.action.&lt;PUSH_APPID meta-data&gt;" with int "action" 10002 and
 * "clientid", after initialize returns. The client id is made once and kept in the SDK's own
 * database, pushsdk.db. Payloads (action 10001, byte[] "payload") come from the push cloud, which
 * can't be had.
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
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverClientId(app);
            }
        });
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

    private synchronized void deliverClientId(Context app) {
        if (!pushOn) {
            return;
        }
        Bundle meta;
        try {
            meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (meta == null || meta.getString("PUSH_APPID") == null) {
            return;
        }
        Intent intent = new Intent("com.igexin.sdk.action." + meta.getString("PUSH_APPID"));
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId(app));
        app.sendBroadcast(intent);
    }

    private static String clientId(Context app) {
        SQLiteDatabase db = app.openOrCreateDatabase("pushsdk.db", Context.MODE_PRIVATE, null);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS config (id INTEGER PRIMARY KEY, cid TEXT)");
            Cursor c = db.rawQuery("SELECT cid FROM config WHERE id = 1", null);
            String cid = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            if (cid == null) {
                cid = UUID.randomUUID().toString().replace("-", "");
                db.execSQL("INSERT INTO config (id, cid) VALUES (1, ?)", new Object[] {cid});
            }
            return cid;
        } finally {
            db.close();
        }
    }
}
