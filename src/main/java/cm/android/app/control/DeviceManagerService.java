/*
 * A long-lived service that owns a DeviceManagerImpl and a DeviceManagerReceiver for its whole
 * lifetime. onCreate sets both up and onDestroy tears them down. Each push-arrived start request
 * has its DATA byte array handed to the manager.
 */
package cm.android.app.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cm.android.mdmrcs.ServiceHolder;
import cm.android.sdk.PersistentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManagerService extends PersistentService {

    private static final Logger logger = LoggerFactory.getLogger(Tag.LOG);
    private DeviceManagerImpl deviceManager = new DeviceManagerImpl();
    private DeviceManagerReceiver receiver = new DeviceManagerReceiver();

    public DeviceManagerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deviceManager.initialize(getApplicationContext());
        receiver.registerLocal(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Teardown runs in reverse order of onCreate: receiver first, then manager, then the base
        // class.
        receiver.unregisterLocal(this);
        deviceManager.release();
        super.onDestroy();
    }

    @Override
    public void onStartService(Intent intent, int flags, int startId) {
        // When ServiceHolder reports empty, the service stops itself and ignores the intent.
        if (ServiceHolder.isEmpty()) {
            stopSelf();
        } else if (intent != null) {
            String action = intent.getAction();
            if (DeviceManagerReceiver.ACTION_PUSH_MSG_ARRIVED.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    logger.error("bundle = null,intent = " + intent);
                } else {
                    // The payload bytes are read under Tag.DATA and queued by the manager for
                    // parsing.
                    byte[] msgBytes = intent.getExtras().getByteArray(Tag.DATA);
                    deviceManager.onReceive(msgBytes);
                }
            }
        }
    }
}
