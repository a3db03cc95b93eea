/*
 * Keeps the mail notification, ring, vibrate, do-not-disturb and auto-sync settings in static
 * fields, and saves them through RCSSharedPreferences as one string map under a single key.
 * Callers get the singleton from getInstance, which sets that key, and then call Init. Init loads
 * the stored map into the static fields, or, if nothing usable is stored, saves the current
 * defaults. buildHashMap and hashMapToMailSetting are inverse mappings over the same eight keys,
 * and every write stores the whole map.
 */
package com.evrerel.ercs.mail.config;

import com.evrerel.ercs.RCSSharedPreferences;

import java.util.HashMap;

/**
 * 邮件设置信息,与配置文件的信息进行映射
 */
public class MailSetting {
    /**
     * 是否提醒
     */
    public static boolean isNotify = true;
    /**
     * 是否响铃
     */
    public static boolean isRing = true;
    /**
     * 是否震动
     */
    public static boolean isVibrate = true;
    /**
     * 是否免打扰
     */
    public static boolean isNoDisturbing = true;
    /**
     * 免打扰开始时间
     */
    public static String strNoDisturbingStart = "22:00";
    /**
     * 免打扰结束时间
     */
    public static String strNoDisturbingEnd = "08:00";
    /**
     * 是否自动同步
     */
    public static boolean isRefresh = true;
    /**
     * 自动同步频率， 默认15分钟
     */
    public static int refreshRate = 15;

    /**
     * 邮件设置单例
     */
    private static MailSetting instance = null;

    /**
     * 邮件设置SharedPreferences Key
     */
    private String mailSharedKey;

    /**
     * 获取邮件设置单例
     *
     * @return 邮件设置信息单例
     */
    public static MailSetting getInstance() {
        // The instance holds only the preferences key, while the settings live in static fields.
        // Every instance method depends on mailSharedKey, so it is set here on the first call.
        if (instance == null) {
            instance = new MailSetting();
            instance.mailSharedKey = "mail_config_preSetting";
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void Init() {

        // A missing or empty map counts as "not loaded", and the defaults (or values already set
        // in the static fields) are persisted so the next Init finds them.
        if (!getMailConfigFromSharedPreferences())
            writeMailConfigToSharedPreferences();
    }

    /**
     * 写入消息提示配置
     *
     * @param is 消息提示状态
     */
    public void WriteNotifyConfig(boolean is) {
        isNotify = is;
        // Stored as its own "is_notify" entry, outside the map kept under mailSharedKey. The map
        // read by Init is updated as well.
        RCSSharedPreferences.putString("is_notify", String.valueOf(is));
        writeMailConfigToSharedPreferences();
    }

    /**
     * 持久化配置信息
     */
    public void writeMailConfigToSharedPreferences() {
        // Every save replaces the whole map with a snapshot of all eight static fields. Change a
        // field first, then call this.
        RCSSharedPreferences.putStringHashMap(mailSharedKey, buildHashMap());
    }

    /**
     * 从SharedPreferences中获取配置信息
     *
     * @return true 获取成功
     */
    public boolean getMailConfigFromSharedPreferences() {
        boolean ret = false;
        // A null default means "nothing stored". Both null and an empty map leave the static
        // fields untouched and return false.
        HashMap<String, String> hshMap = RCSSharedPreferences.getStringHashMap(mailSharedKey, null);
        if (hshMap != null && !hshMap.isEmpty()) {
            hashMapToMailSetting(hshMap);
            ret = true;
        }
        return ret;
    }

    /**
     * 映射Map到对象
     *
     * @param hshMap 数据Map
     */
    private void hashMapToMailSetting(HashMap<String, String> hshMap) {
        // Boolean.valueOf returns true only for "true", ignoring case. A missing or other value
        // becomes false, not the field's default.
        isNotify = Boolean.valueOf(hshMap.get("is_notify"));
        isRing = Boolean.valueOf(hshMap.get("is_notify_ring"));
        isVibrate = Boolean.valueOf(hshMap.get("is_notify_vibrate"));
        isNoDisturbing = Boolean.valueOf(hshMap.get("is_no_disturbing"));
        // A missing key sets these time strings to null.
        strNoDisturbingStart = hshMap.get("no_disturbing_start");
        strNoDisturbingEnd = hshMap.get("no_disturbing_end");
        isRefresh = Boolean.valueOf(hshMap.get("is_refresh"));
        // A missing or non-numeric refresh_rate makes Integer.valueOf throw NumberFormatException.
        // Fields assigned above keep their new values.
        refreshRate = Integer.valueOf(hshMap.get("refresh_rate"));
    }

    /**
     * 构建映射Map
     *
     * @return key-vlue
     */
    private HashMap<String, String> buildHashMap() {
        // Keys must match those read in hashMapToMailSetting. Booleans are stored as "true" or
        // "false", and the rate as decimal text, for example 15 becomes "15".
        HashMap<String, String> mailSettingHashMap = new HashMap<String, String>();
        mailSettingHashMap.put("is_notify", String.valueOf(isNotify));
        mailSettingHashMap.put("is_notify_ring", String.valueOf(isRing));
        mailSettingHashMap.put("is_notify_vibrate", String.valueOf(isVibrate));
        mailSettingHashMap.put("is_no_disturbing", String.valueOf(isNoDisturbing));
        mailSettingHashMap.put("no_disturbing_start", strNoDisturbingStart);
        mailSettingHashMap.put("no_disturbing_end", strNoDisturbingEnd);
        mailSettingHashMap.put("is_refresh", String.valueOf(isRefresh));
        mailSettingHashMap.put("refresh_rate", String.valueOf(refreshRate));
        return mailSettingHashMap;
    }

}
