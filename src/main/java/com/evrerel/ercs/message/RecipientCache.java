/*
 * Singleton that waits for the contact module to finish its first load and then announces it by
 * broadcast, and that forwards refresh requests to registered listeners. Requests are queued as
 * messages to a background HandlerThread, so they run one at a time in arrival order.
 * Notifications are posted back to a handler bound to the thread that created the instance. init
 * must run before startLoad or either refresh method, because it creates the worker handler they
 * post to. It also registers the instance as contact observer, so the load-finished callback can
 * release the waiting loader.
 */
package com.evrerel.ercs.message;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.core.messagemgr.MessageID;
import com.evrerel.ercs.core.messagemgr.MessageManager;
import com.evrerel.ercs.core.observers.IContactObserver;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class RecipientCache implements IContactObserver {

    private static final MyLogger logger = MyLogger.getLogger("XXX");
    private static RecipientCache sRecipientCache;
    private static String[] sRcsRecipientColumns = new String[]
            {"_id", "_address", "_address_type", "_notify"};
    /**
     * These message codes are handled by the worker handler, except MSG_NOTIFY_LISTENER, which
     * goes to mMainHandler.
     */
    private static final int MSG_LOAD_CONTACT = 100;
    private static final int MSG_REFRESH_CONTACT = 101;
    private static final int MSG_REFRESH_GROUP_CONTACT = 103;
    private static final int MSG_NOTIFY_LISTENER = 102;
    private static final int DELAY_REFRESH_CONTACT = 1000;
    private static final int RCS_ID = 0;
    private static final int RCS_ADDRESS = 1;
    private static final int RCS_ADDRESS_TYPE = 2;
    private static final int RCS_NOTIFY = 3;
	//用于阻塞初次联系人lock
    private final CountDownLatch mContactLatch = new CountDownLatch(1);
    private Context mContext;
    private final byte[] mLock = new byte[]{};
    private Handler mWorkHandler;
    private ArrayList<ContactChangeListener> mListenerList = new ArrayList<ContactChangeListener>(4);
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the singleton, and listeners are called there.
     */
    private Handler mMainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_LISTENER:
                    // Calls each registered listener once per notify message, in registration
                    // order.
                    for (ContactChangeListener l : mListenerList) {
                        l.onContactChanged();
                    }
                    break;
            }
        }
    };

    private RecipientCache() {
    }

    /**
     * Created lazily on the first call; the calling thread then decides where mMainHandler
     * delivers.
     */
    public static RecipientCache getInstance() {
        if (sRecipientCache == null)
            sRecipientCache = new RecipientCache();
        return sRecipientCache;
    }

    public void init() {
        mContext = RCSApp.getInstance();
        // Background-priority thread; its looper serialises the load and refresh messages.
        HandlerThread recipientLoadThread = new HandlerThread("RecipientLoader", Process.THREAD_PRIORITY_BACKGROUND);
        recipientLoadThread.start();
        mWorkHandler = new RecipientWorkHandler(recipientLoadThread.getLooper());
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_CONTACT, this);
    }

    public void release() {
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_CONTACT, this);
    }

    public void startLoad() {
        mWorkHandler.sendEmptyMessage(MSG_LOAD_CONTACT);
    }

    /**
     * A duplicate registration is ignored, judged by the listener's equals.
     */
    public void addContactChangeListener(ContactChangeListener listener) {
        if (!mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    public boolean removeContactChangeListener(ContactChangeListener listener) {
        return mListenerList.remove(listener);
    }

    public void refreshAllRecipient() {
        mWorkHandler.sendEmptyMessage(MSG_REFRESH_CONTACT);
    }

    public void refreshGroupRecipient() {
        mWorkHandler.sendEmptyMessage(MSG_REFRESH_GROUP_CONTACT);
    }

    /**
     * Runs on the worker thread and blocks it until IContactObserver_LoadFinish releases the
     * latch; while it waits, refresh messages queued after it wait too. The latch opens only once,
     * so a later load returns at once and broadcasts again.
     */
    private void doLoad() {
        logger.i("~~~~~~~~~~~~~~~~~ wait contact load complete ~~~~~~~~~~~~~~~~~");
        try {
            mContactLatch.await();
        } catch (InterruptedException e) {
            MyLogger.getLogger("all").e("", e);
        }
        logger.i("~~~~~~~~~~~~~~~~~ contact is load completed ~~~~~~~~~~~~~~~~~");
        // The broadcast, carrying login_response 4, goes out through the application context once
        // the wait ends, including when the wait was interrupted.
        Intent it = new Intent("broadcast_response");
        it.putExtra("login_response", 4);
        RCSApp.getInstance().sendBroadcast(it);
    }

    private void doRefresh() {

    }

    private void doRefreshGroup() {

    }

    @Override
    public void IContactObserver_LoadFinish() {
        logger.i("-------------- callback: Contact load finished ---------------------------");
        // The latch exists from construction, so a finish before doLoad is not lost.
        mContactLatch.countDown();
    }

    @Override
    public void IContactObserver_FirstLoadFinish() {
    }

    public interface ContactChangeListener {
        void onContactChanged();
    }

    private class RecipientWorkHandler extends Handler {

        public RecipientWorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_CONTACT:
                    doLoad();
                    break;
                case MSG_REFRESH_CONTACT:
                    doRefresh();
                    // After the refresh step the worker posts a notify message, so listeners run
                    // on the main handler's thread, not on the worker.
                    mMainHandler.sendEmptyMessage(MSG_NOTIFY_LISTENER);
                    break;
                case MSG_REFRESH_GROUP_CONTACT:
                    doRefreshGroup();
                    mMainHandler.sendEmptyMessage(MSG_NOTIFY_LISTENER);
                    break;
            }
        }
    }
}
