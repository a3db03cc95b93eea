package com.evrerel.ercs.util;

import android.text.TextUtils;

import com.evrerel.smackx.XMPPLoginConfig;

/**
 * Text helpers, and the app-key form of XMPP account and room names.
 */
public class StringUtils {

    /**
     * Prefix that the server puts before account and room names of this app ("<key>_<name>");
     * empty when the server uses plain names.
     */
    public static String APP_KEY = "";

    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** length where a non-ASCII (e.g. Chinese) character counts 2 */
    public static int getCharacterNum(String text) {
        if (text == null) {
            return 0;
        }
        int num = 0;
        for (int i = 0; i < text.length(); i++) {
            num += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return num;
    }

    public static String getStringWithAppKey(String name) {
        if (TextUtils.isEmpty(APP_KEY) || name == null || name.startsWith(APP_KEY + "_")) {
            return name;
        }
        return APP_KEY + "_" + name;
    }

    public static String removeAppKey(String name) {
        if (TextUtils.isEmpty(APP_KEY) || name == null || !name.startsWith(APP_KEY + "_")) {
            return name;
        }
        return name.substring(APP_KEY.length() + 1);
    }

    /**
     * The plain id in an XMPP address: for a room ("room@conference.host/nick") the room name,
     * for a room member ("room@conference.host/nick") asked with isRoom false the nick, for a user
     * ("user@host/res") the user name.
     */
    public static String getIdFromAddress(String address, boolean isRoom) {
        if (address == null) {
            return null;
        }
        String id = address;
        int at = id.indexOf('@');
        if (at >= 0) {
            int slash = id.indexOf('/', at);
            String domain = slash > 0 ? id.substring(at + 1, slash) : id.substring(at + 1);
            if (!isRoom && slash > 0
                    && domain.equals(XMPPLoginConfig.getInstance().getXmppConferenceServiceName())) {
                id = id.substring(slash + 1);
            } else {
                id = id.substring(0, at);
            }
        } else if (id.indexOf('/') >= 0) {
            id = id.substring(0, id.indexOf('/'));
        }
        return removeAppKey(id);
    }
}
