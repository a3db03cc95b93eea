/*
 * Turns raw push payloads into local broadcasts for device operations. onReceive queues the bytes
 * on a LooperHandler, whose callback decrypts and parses them, reads the numeric type and finds
 * the matching DeviceAction. It then broadcasts that action locally with the parsed map attached.
 * initialize must run before onReceive, since it stores the context, fills the type map, starts
 * the handler and registers OperateReceiver; release undoes these steps.
 */
package cm.android.app.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cm.android.app.control.operate.OperateReceiver;
import cm.android.app.global.Protocol;
import cm.android.custom.MyManager;
import cm.android.custom.util.EncryptUtil;
import cm.android.framework.ext.util.MyIntent;
import cm.android.sdk.content.BaseBroadcastReceiver;
import cm.android.thread.LooperHandler;
import cm.android.util.MapUtil;
import cm.android.util.ObjectUtil;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManagerImpl {

    private static final Logger logger = LoggerFactory.getLogger(Tag.LOG);

    private Context context;

    /**
     * Maps a push-protocol type to its action. It is filled once from every DeviceAction constant,
     * so it currently holds 1 -> ERASE_DATA.
     */
    private final Map<Integer, DeviceAction> actionMap = ObjectUtil.newHashMap();
    private final Set<BaseBroadcastReceiver> receivers = ObjectUtil.newHashSet();


    private LooperHandler msgHandler = new LooperHandler();

    public void initialize(Context context) {
        this.context = context;
        initAction();
        initHandler();
        initReceiver();
    }

    public void release() {
        msgHandler.release();
        actionMap.clear();
        deInitReceiver();
        // The context is cleared last because deInitReceiver still needs it to reach the local
        // broadcaster.
        this.context = null;
    }

    private void initAction() {
        DeviceAction[] actions = DeviceAction.values();
        for (int i = 0; i < actions.length; i++) {
            // If two constants shared a type, only the later one would remain in the map.
            actionMap.put(actions[i].getType(), actions[i]);
        }
    }

    private void initReceiver() {
        receivers.add(new OperateReceiver());

        Iterator<BaseBroadcastReceiver> it = receivers.iterator();
        while (it.hasNext()) {
            BaseBroadcastReceiver receiver = it.next();
            MyManager.getLocalBroadcast(context).registerReceiver(receiver, receiver.createIntentFilter());
        }
    }

    private void deInitReceiver() {
        Iterator<BaseBroadcastReceiver> it = receivers.iterator();
        while (it.hasNext()) {
            BaseBroadcastReceiver receiver = it.next();
            MyManager.getLocalBroadcast(context).unregisterReceiver(receiver);
        }

        receivers.clear();
    }

    public void onReceive(final byte[] msgBytes) {
        logger.info("onReceive,msgBytes = " + new String(msgBytes));
        // The current time, cut to an int, is passed as the message code, but the callback reads
        // only the payload bytes.
        msgHandler.sendMessage((int) System.currentTimeMillis(), msgBytes);
    }

    /**
     * Expects an outer JSON object whose string field value holds the encrypted inner JSON. The
     * decrypted bytes are parsed again into the map that is returned.
     */
    private Map<String, Object> parse(byte[] msgBytes) {
        Map<String, Object> content = (Map<String, Object>) JSON.parseObject(msgBytes, Map.class);
        String value = (String) content.get("value");

        byte[] decryptValueBytes = EncryptUtil.decryptAndroid(value.getBytes());
        Map<String, Object> result = (Map<String, Object>) JSON.parseObject(decryptValueBytes, Map.class);
        return result;
    }

    private void initHandler() {
        msgHandler.initialize(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                byte[] msgBytes = (byte[]) msg.obj;
                Map<String, Object> message = parse(msgBytes);
                logger.info("msg = " + message);
                // The type field selects the action. A type with no entry in actionMap is logged
                // as null and dropped without any broadcast.
                int type = MapUtil.getInt(message, Protocol.TYPE);
                DeviceAction deviceAction = actionMap.get(type);
                logger.info("deviceAction = " + deviceAction);
                if (deviceAction != null) {
                    Intent intent = new Intent(deviceAction.getAction());
                    Bundle bundle = new Bundle();
                    MyIntent.setData(bundle, message);
                    intent.putExtras(bundle);
                    MyManager.getLocalBroadcast(context.getApplicationContext()).sendBroadcast(intent);
                }
                return true;
            }
        });
    }
}
