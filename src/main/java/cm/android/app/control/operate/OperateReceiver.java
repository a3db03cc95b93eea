/*
 * Relays the erase-data action, which DeviceManagerImpl sends on the local broadcaster, as a new
 * broadcast with a separate action. The relay goes through the context's regular sendBroadcast.
 */
package cm.android.app.control.operate;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cm.android.app.control.DeviceAction;
import cm.android.app.control.Tag;
import cm.android.sdk.content.BaseBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperateReceiver extends BaseBroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(Tag.LOG);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("intent = " + intent);
        String action = intent.getAction();
        if (DeviceAction.ERASE_DATA.equalsAction(action)) {
            logger.info("OperatreReceiver action = " + action);
            context.sendBroadcast(new Intent("cm.mdm.android.intent.action.ERASE_DATA_RCS"));
        }
    }

    @Override
    public IntentFilter createIntentFilter() {
        IntentFilter intentFilter = super.createIntentFilter();
        // Adds the erase-data action to the base filter so that DeviceManagerImpl's local
        // broadcast reaches onReceive.
        intentFilter.addAction(DeviceAction.ERASE_DATA.getAction());
        return intentFilter;
    }
}
