package cm.android.sdk.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A receiver that knows its own filter and registers itself, either with the system
 * (register/unregister) or in-process (registerLocal/unregisterLocal).
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

    /**
     * The context it was registered with.
     */
    protected Context context;

    public IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    public void register(Context context) {
        this.context = context;
        context.registerReceiver(this, createIntentFilter());
    }

    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(this);
        }
    }

    public void registerLocal(Context context) {
        this.context = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(this, createIntentFilter());
    }

    public void unregisterLocal(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
