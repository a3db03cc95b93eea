/*
 * Binds each device operation to the local broadcast action that announces it and to the
 * push-protocol entry whose numeric type identifies it in server messages. DeviceManagerImpl looks
 * actions up by that type, and receivers match intents against the string.
 */
package cm.android.app.control;

import cm.android.app.global.Protocol;

/**
 * 设备操作
 *
 * @see Protocol.PushProtocol
 */
public enum DeviceAction {

    ERASE_DATA("cm.mdm.android.intent.action.ERASE_DATA", Protocol.PushProtocol.ERASE_DATA);

    private String action;
    private Protocol.ServerProtocal pushProtocol;

    DeviceAction(String action, Protocol.ServerProtocal pushProtocol) {
        this.action = action;
        this.pushProtocol = pushProtocol;
    }

    public String getAction() {
        return action;
    }

    public int getType() {
        return pushProtocol.getType();
    }

    /**
     * The comparison is case-sensitive, and a null argument gives false.
     */
    public boolean equalsAction(String action) {
        return this.action.equals(action);
    }

    @Override
    public String toString() {
        return "DeviceAction{" +
                "action='" + action + '\'' +
                ", type=" + pushProtocol.getType() +
                '}';
    }
}
