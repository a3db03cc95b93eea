/*
 * A background worker that broadcasts an erase-data-finished intent when it receives an intent
 * carrying the erase-data action. Any other action is only logged.
 */
package cm.android.app.control.operate;

import android.app.IntentService;
import android.content.Intent;

import cm.android.app.control.DeviceAction;
import cm.android.app.control.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除数据
 */
public class EraseDataIntentService extends IntentService {

    private static final Logger logger = LoggerFactory.getLogger(Tag.LOG);

    public EraseDataIntentService() {
        super("EraseDataIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        logger.info("intent = " + intent);

        // The action string comes from DeviceAction.ERASE_DATA, the same one DeviceManagerImpl
        // broadcasts for push type 1.
        if (DeviceAction.ERASE_DATA.equalsAction(action)) {
            sendBroadcast(new Intent("cm.mdm.android.intent.action.ERASE_DATA_FINISHED"));
        }
    }
}
