/*
 * Reduces message text that may start with "sender:<id>:" and may carry extra data after "|||" to
 * just the visible message.
 */
package com.cmcc.eas;

public class ThirdMessageUtil {
    /**
     * True only for a non-null value that starts with the "sender:" prefix.
     */
    public static boolean isOfficeMsgByPa_uuid(String pa_uuid){
        if(pa_uuid != null && pa_uuid.startsWith("sender:")){
            return true;
        }
        return false;
    }
    public static String convertToOnlyMsg(String realMsg) {
        String str = "";
        if (realMsg != null && realMsg.trim().length() > 0) {
            if (realMsg != null && realMsg.startsWith("sender:")) {
                // Searches for the next colon from index 7, so "sender:abc:hi" becomes "hi"; with
                // no second colon, idx is -1 and only the seven-character prefix is removed.
                int idx = realMsg.indexOf(":", "sender:".length());
                realMsg = realMsg.substring((idx >= 0 ? idx : "sender:".length() - 1) + 1);
            }
            if (realMsg != null && realMsg.contains("|||")) {
                // "hi|||x" keeps "hi", but "|||x" has an empty first part and "|||" splits to an
                // empty array, so both return the text unchanged.
                String[] realMsgArray = realMsg.split("\\|\\|\\|");
                if (realMsgArray != null && realMsgArray.length > 0) {
                    String msg = realMsgArray[0];
                    if (msg != null && msg.length() > 0) {
                        str = msg;
                    } else {
                        str = realMsg;
                    }
                } else {
                    str = realMsg;
                }
            } else {
                str = realMsg;
            }
        } else {
            str = "";
        }
        return str;
    }

    /**
     * Handles text where sender-prefixed messages follow other text: "ok sender:a:hi|||x" splits
     * into "ok " and "a:hi|||x", and the result is "ok hi".
     */
    public static StringBuffer splitToOnlyMsg(StringBuffer msg) {
        StringBuffer buffer;
        if (msg != null && msg.toString().trim().length() > 0) {
            String content = msg.toString();
            String convertContent = "";
            if (content.startsWith("sender:")) {
                convertContent = convertToOnlyMsg(content);
            } else {
                if (content.contains("sender:")) {
                    String[] msgArray = content.split("sender:");
                    if(msgArray != null) {
                        String pre_str = "";
                        if (msgArray.length > 0) {
                            pre_str = msgArray[0];
                        }
                        if (pre_str == null) {
                            pre_str = "";
                        }
                        String _msg_str = "";
                        for (int i = 1; i < msgArray.length; i++) {
                            // split removes the "sender:" marker, so it is put back before each
                            // part is converted.
                            _msg_str += convertToOnlyMsg("sender:" + msgArray[i]);
                        }
                        convertContent = pre_str + _msg_str;
                    }
                }else {
                    if(content.contains("|||")){
                        content = convertToOnlyMsg(content);
                    }
                    convertContent = content;
                }
            }
            buffer = new StringBuffer(convertContent);
        } else {
            buffer = new StringBuffer("");
        }
        return buffer;
    }
}
