/*
 * Receives GeTui push SDK broadcasts and forwards them inside the app as local broadcasts. Action
 * 10001 carries a message payload, which is re-sent as PUSH_MSG_ARRIVED with the bytes also placed
 * under DATA. Action 10002 carries the client id, which is re-sent as PUSH_INIT under the token
 * key. Any other action code is ignored.
 */
package cm.android.push.getui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cm.android.sdk.content.BaseBroadcastReceiver;
import cm.android.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeTuiReceiver extends BaseBroadcastReceiver {

    private static Logger logger = LoggerFactory.getLogger(Tag.LOG);

    /**
     * GetuiSdk个推插件的action
     */
    private static final String ACTION_GETUI = "com.igexin.sdk.action.750BOWtFvr8ehXdb6lzUi6";

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("intent = " + intent);
        Bundle bundle = intent.getExtras();
        // A missing action key reads as 0 and falls through to the default case.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    logger.info("bytes = " + new String(payload));
                    // The whole incoming bundle is forwarded, with the payload copied under DATA
                    // as well as kept under its original key.
                    bundle.putByteArray("DATA", payload);
                    sendBroadcast(PushManager.ACTION_PUSH_MSG_ARRIVED, bundle);
                }
                break;
            case 10002:
                // 获取ClientID(CID)
                // 第三方应用需要将CID上传到第三方服务器，并且将当前用户帐号和CID进行关联，以便日后通过用户帐号查找CID进行消息推送
                String clientid = bundle.getString("clientid");
                logger.info("clientid = " + clientid);
                // A null or empty client id is not forwarded.
                if (!Utils.isEmpty(clientid)) {
                    Bundle data = new Bundle();
                    data.putString(PushManager.TAG_TOKEN, clientid);
                    sendBroadcast(PushManager.ACTION_PUSH_INIT, data);
                }
                break;
            default:
                break;
        }
    }

    private void sendBroadcast(String action, Bundle data) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (data != null)
            intent.putExtras(data);
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this exact app-specific action reach onReceive.
        filter.addAction(ACTION_GETUI);
        return filter;
    }

}
