package cm.android.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A Handler on its own worker thread: messages are handled one by one off the main thread.
 */
public class LooperHandler {

    private HandlerThread thread;
    private Handler handler;

    public synchronized void initialize(Handler.Callback callback) {
        release();
        thread = new HandlerThread("LooperHandler");
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
    }

    /**
     * @return false when not initialized or already released
     */
    public synchronized boolean sendMessage(int what, Object obj) {
        if (handler == null) {
            return false;
        }
        return handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public synchronized void release() {
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            thread.quit();
        }
        thread = null;
        handler = null;
    }
}
