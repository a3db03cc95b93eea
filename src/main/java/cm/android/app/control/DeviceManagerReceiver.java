/*
 * Listens for the push-arrived broadcast and passes it to DeviceManagerService. It starts that
 * service with the same action and copies the intent's data across, so the payload is processed by
 * the service rather than in the receiver.
 */
package cm.android.app.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cm.android.framework.ext.util.MyIntent;
import cm.android.sdk.content.BaseBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 相关广播监听
 */
public class DeviceManagerReceiver extends BaseBroadcastReceiver {


    private static final Logger logger = LoggerFactory.getLogger(DeviceManagerReceiver.class);

    //收到服务器推送的指定信息
    public static final String ACTION_PUSH_MSG_ARRIVED = "cm.mdm.android.intent.action.PUSH_MSG_ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("intent = " + intent);
        String action = intent.getAction();

        //推送
        if (ACTION_PUSH_MSG_ARRIVED.equals(action)) {
            // Reusing the action lets onStartService recognise push intents. Any other action
            // reaching this receiver is ignored.
            Intent service = new Intent(context, DeviceManagerService.class);
            service.setAction(ACTION_PUSH_MSG_ARRIVED);
            MyIntent.transferData(intent, service);
            context.startService(service);
        }
    }

    @Override
    public IntentFilter createIntentFilter() {
        // Adds the push action to whatever filter the base class builds.
        IntentFilter intentFilter = super.createIntentFilter();
        //推送服务器信息
        intentFilter.addAction(ACTION_PUSH_MSG_ARRIVED);
        return intentFilter;
    }

}
