/*
 * Starts and stops the GeTui push SDK for the app and wires up GeTuiReceiver. init reads the push
 * app id, secret and key from the app's manifest meta-data, initializes the SDK and turns it on,
 * then registers the receiver. deInit unregisters the receiver, turns push off and stops the SDK
 * service. init must run before deInit, because deInit uses the context that init stores.
 */
package cm.android.push.getui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 初始化个推服务
 */
public class PushManager {

    private final static Logger logger = LoggerFactory.getLogger(Tag.LOG);

    private String appkey = "";
    private String appsecret = "";
    private String appid = "";

    public static final String ACTION_PUSH_INIT = "cm.android.intent.action.PUSH_SERVICE_INIT";
    public static final String ACTION_PUSH_MSG_ARRIVED = "cm.mdm.android.intent.action.PUSH_MSG_ARRIVED";
    public static final String TAG_TOKEN = "token_getui";

    private Context context;

    private GeTuiReceiver geTuiReceiver;

    public PushManager() {
        geTuiReceiver = new GeTuiReceiver();
    }

    private void sendBroadcast(String action, Bundle data) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (data != null)
            intent.putExtras(data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void init(Context context) {
        // The application context is kept so that no Activity is held; deInit reuses it.
        this.context = context.getApplicationContext();
        String packageName = this.context.getApplicationContext().getPackageName();
        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appid = appInfo.metaData.getString("PUSH_APPID");
                appsecret = appInfo.metaData.getString("PUSH_APPSECRET");
                // PUSH_APPKEY is read with get and toString because a manifest meta-data value
                // that looks numeric is stored as a number, not a string.
                appkey = (appInfo.metaData.get("PUSH_APPKEY")) != null ? appInfo.metaData.get("PUSH_APPKEY").toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("name = " + this.context.getPackageName(), e);
        }
        logger.info("appid = " + appid);
        com.igexin.sdk.PushManager.getInstance().initialize(this.context);
        com.igexin.sdk.PushManager.getInstance().turnOnPush(this.context);
        geTuiReceiver.register(this.context);
    }

    public void deInit() {
        geTuiReceiver.unregister();
        com.igexin.sdk.PushManager.getInstance().turnOffPush(context);
        com.igexin.sdk.PushManager.getInstance().stopService(context);
    }
}
