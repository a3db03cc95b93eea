/*
 * Runs the same hourly contact refresh as the service, but as a plain object. init builds a
 * Handler and a Runnable that reposts itself; start posts the first run after the given delay, and
 * stop cancels whatever is pending. Each run reads the last update time from the settings
 * provider, asks ContactsUtil to update contacts from the server and then contact visibility, and
 * reposts itself after period.
 */
package com.evrerel.ercs.contact.updateTimer;

import android.database.Cursor;
import android.os.Handler;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

/**
 * 通讯录更新服务
 */

public class ContactUpdateTimer {

    private Handler mHandler;
    private Runnable mRunnable;
    private static MyLogger logger = MyLogger.getLogger(ContactUpdateTimer.class.getSimpleName());
    private long period = 60*60*1000;

    public ContactUpdateTimer(){
        init();
    }

    private void init(){
        // The no-argument Handler binds to the Looper of the constructing thread, so the timer
        // must be built on a thread that has one, and every run executes there.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                String selection = "(param_key=?)";
                String[] selectionArgs = {"updatetime"};
                String updateTime = "0";
                Cursor organCursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Contact2.SETTING_URI, null,
                        selection, selectionArgs, null);
                // A null cursor skips both updates and the repost, ending the chain until start is
                // called again.
                if (organCursor != null) {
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
                    ContactsUtil.getInstance(RCSApp.getInstance()).updateContactVisibilityFromServer();
                    logger.d("last update time is "+updateTime);
                    // period is read at each repost, so setPeriod or a later start changes the
                    // interval from the next cycle on.
                    mHandler.postDelayed(this, period);
                }
            }
        };
    }

    public boolean start(long period, long delay){
        if(mHandler == null || mRunnable == null)
            return false;
        // Removing first means a second start replaces the schedule rather than adding a parallel
        // chain.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, delay);
        // delay governs only the first run; this period is read only after a run finishes, to
        // space every run after it.
        this.period = period;
        return true;
    }

    public boolean stop(){
        if(mHandler == null || mRunnable == null)
            return false;
        mHandler.removeCallbacks(mRunnable);
        return true;
    }

    public void setPeriod(long period){
        this.period = period;
    }

}
