/*
 * Android service that, once started, runs a contact refresh right away and then once an hour.
 * Each run reads the stored last update time from the settings provider, passes it to ContactsUtil
 * for a server update, and reposts itself. onStartCommand schedules the run and onDestroy cancels
 * it; both work on the Handler and Runnable made in onCreate.
 */
package com.evrerel.ercs.contact.updateTimer;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

/**
 * 通讯录更新Service
 */

public class ContactUpdateService extends Service {

    private Handler mHandler;
    private Runnable mRunnable;
    private static MyLogger logger = MyLogger.getLogger(ContactUpdateService.class.getSimpleName());

    /**
     * Zero, so each start command posts the first run for immediate execution.
     */
    private static long delay = 0;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static long period = 60 * 60 * 1000;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Made in onCreate, which runs on the main thread, so every refresh run executes on the
        // main looper.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                String selection = "(param_key=?)";
                String[] selectionArgs = {"updatetime"};
                String updateTime = "0";
                Cursor organCursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Contact2.SETTING_URI, null,
                        selection, selectionArgs, null);
                // If the query returns null, nothing is updated and the run is not reposted, so
                // the hourly chain stops until the next onStartCommand.
                if (organCursor != null) {
                    // An empty result, or a null or empty param_value, leaves updateTime at "0".
                    if (!organCursor.isAfterLast()) {
                        organCursor.moveToFirst();
                        String temp = organCursor.getString(organCursor.getColumnIndex("param_value"));
                        if (temp != null && !temp.equals("")) {
                            updateTime = temp;
                        }
                    }
                    if (organCursor != null) {
                        organCursor.close();
                    }
                    ContactsUtil.getInstance(RCSApp.getInstance()).updateContactsFromServer(updateTime);
                    logger.d("last update time is "+updateTime);
                    mHandler.postDelayed(this, period);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels any pending run first, so repeated start commands leave only one scheduled
        // chain.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, delay);
        return super.onStartCommand(intent, flags, startId);
    }


}
