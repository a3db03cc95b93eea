/*
 * Wraps one private SharedPreferences file in static helpers and holds the key names used with it.
 * Strings go through DESEncrypt on write and read, and fall back to plain text when encryption or
 * decryption throws; ints, booleans and string sets are stored as they are. A string map is
 * flattened into a string set of encoded-key@#@value entries and rebuilt by splitting on that
 * separator. Every write uses commit, so it runs synchronously and returns whether it was saved.
 */
package com.evrerel.ercs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evrerel.ercs.util.DESEncrypt;
import com.evrerel.ercs.util.MyLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * App 本地 存储的配置信息
 *
 */
public class RCSSharedPreferences {
    /**
     * Created when the class is first loaded, so RCSApp.getInstance() must already return the
     * application by then; RCS_PREFERENCES can be used here though declared below because a static
     * final String set from a literal is a compile-time constant.
     */
    private static final SharedPreferences sp = RCSApp.getInstance().getSharedPreferences(
            RCSSharedPreferences.RCS_PREFERENCES, Context.MODE_PRIVATE);
    /**
     * App配置文件名
     */
    private static final String RCS_PREFERENCES = "rcs_preferences";

    /*****************************
     * 登陆信息
     ***********************************/
    /**
     * 用户自动登陆状态标识
     */
    public static final String AUTO_LOGIN = "auto_login";
    /**
     * App 版本号
     */
    public static final String VERSION = "version";
    public static final String CITYCODE = "city_code";
    /**
     * 服务器地址
     */
    public static final String IP = "ip";
    /**
     * 保存登陆使用的用户名称(手机号码、邮箱或域账号)
     */
    public static final String ACCOUNT = "account";
    /**
     * 保存登陆使用的密码
     */
    public static final String PASSWORD = "password";
    /**
     * App运行的次数(使用情况统计)
     */
    public static final String RUN_COUNT = "RUN_COUNT";

    /**
     * 登出标识
     */
    public static final String LOGOUT = "logout";
    /**
     * 登陆协议服务器域名
     */
    public static final String REALM = "realm";
    /**
     * xmpp 社群服务器域名
     */
    public static final String XMPPSERVICENAME = "xmpp_ServiceName";
    /**
     * xmpp 会议服务器域名
     */
    public static final String XMPPCONFERENCESERVICENAME = "xmpp_ConferenceServiceName";
    /**
     * 后台的个人信息配置接口的地址
     */
    public static final String TPT = "tpt";
    /**
     * App版本更新地址
     */
    public static final String CMCC_UPDATE_URL = "cmcc_update_url";
    /**
     * 后台的日志、会议、公开号信息配置接口地址
     */
    public static final String MDM = "MDM";
    /*****************************
     * 当前登陆用户
     ***********************************/
    /**
     * 记住登陆信息
     */
    public static final String REMEMBER_ME = "remember_me";
    /*****************************
     * 当前会议
     ***********************************/
    /**
     * MTC 本地呼叫号
     */
    public static final String LCLPORT = "lclPort";
    /**
     * MTC 服务器呼叫号
     */
    public static final String SERVPORT = "servPort";
    /**
     * 会议管理员接口
     */
    public static final String CONFFCTY = "confFcty";
    /**
     * voip server 地址
     */
    public static final String VOIP_SERVER_ADDRESS = "key_server_address";
    public static final String EAS_SESSION_COOKIE = "eas_session_cookie";


    /*****************************
     * 收入箱
     ***********************************/

    /**
     * 会议到期提醒的时间点
     */
    public static final String CONF_SURPLUS_TIME = "conf_surplus_time";

    /**
     * 公开号已订阅的id
     */
    public static final String COMPANY_LOGOS = "company_logos";

    /**
     * 公开号对应的公司id
     */
    public static final String COMPANYID = "company_id";

    /**
     * 公开号对应的app id
     */
    public static final String GROUPID = "group_id";

    public static final String SDK_LOG_SWITCH = "sdk_log_switch";
    /*****************************
     * 邮件
     ***********************************/
    /**
     * 保存历史登陆使用的邮箱地址及密码
     */
    public static final String HISTORY_MAIL_ACCOUNT = "history_mail_account";
    public static final String MAIL_CONFIG_PRE = "mail_config_pre";

    /**
     * 保存App 最后检查版本更新的时间
     */
    public static final String CHECK_UPDATE_TIME = "check_update_time";

    public static final String CALL_SHOW_POSITION_X = "call_show_position_x";
    public static final String CALL_SHOW_POSITION_Y = "call_show_position_y";


    /*****************************
     * 设置相关的项目
     ***********************************/
    /**
     * 设置页面，新消息通知-开启接收
     */
    public static final String SETTING_NEW_MSG_NOTIFY_RECEIVE = "new_msg_receive";
    /**
     * 设置页面，新消息通知-通知栏是否显示消息详情
     */
    public static final String SETTING_NEW_MSG_NOTIFY_SHOW_DETAIL = "new_msg_show_detail";
    /**
     * 设置页面，新任务通知-开启接收
     */
    public static final String SETTING_NEW_TASK_NOTIFY_RECEIVE = "new_task_receive";


    /*****************************
     * 提醒 消息红点显示
     ***********************************/
    /**
     * 已读的提醒数量
     */
    public static final String FEATHER_TIP_BAR = "feather_tip_bar";
    /**
     * 已读会话数量
     */
    public static final String BUBBLE_TIP_CONVERSATION = "bubble_tip_conversation";
    /**
     * 已读通讯录邀请数量
     */
    public static final String BUBBLE_TIP_CONTACTLIST = "bubble_tip_contactlist";
    /**
     * 已读APP中心邀请信息数量
     */
    public static final String BUBBLE_TIP_APPCENTER = "bubble_tip_appcenter";
    /**
     * 已读任务数量
     */
    public static final String BUBBLE_TIP_TASK = "bubble_tip_task";

    /*****************************
     * 工具方法及变量说明
     ***********************************/

    /**
     * 获取存储数据的sp对象，注意，禁止直接调用sp相关的save和put，应封装在此类中
     */
    public static SharedPreferences getInstance() {
        // Values written through this instance directly skip the encryption in putString;
        // getString still tries to decrypt them and returns the stored text if that throws.
        return sp;
    }

    /**
     * 获取int型数据，用法同sp。getInt(key,defValue)
     */
    public static int getInt(String key, int defValue) {
        // Reads the stored int as it is; a key holding a value of another type makes
        // SharedPreferences throw ClassCastException.
        return sp.getInt(key, defValue);
    }

    /**
     * 获取boolean型数据，用法同sp。getBoolean(key,defValue)
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    /**
     * 获取String型数据，会对取出的字符串进行解密，解密失败时返回原始存储的字符串
     *
     * @param key
     * @param defValue
     * @return
     */
    public static String getString(String key, String defValue) {
        //读取后的数据
        String str = defValue;
        //读取加密后的字符串
        String aes_str = sp.getString(key, defValue);

        // A missing key gives back defValue, which is returned without decryption; a stored text
        // equal to defValue is treated the same way.
        if (aes_str == null || aes_str.equals(defValue)) {
            return defValue;
        }

        try {
            // When decryption throws, the stored text itself is returned, which covers values that
            // putString saved as plain text because encryption failed.
            str = DESEncrypt.decrypt(aes_str);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            str = aes_str;
        }

        return str;
    }

    public static Set<String> getStringSet(String key, Set<String> defValues) {
        // Sets are neither encrypted nor decrypted, unlike single strings.
        return sp.getStringSet(key, defValues);
    }

    public static HashMap<String, String> getStringHashMap(String key, HashMap<String, String> defValue) {
        Set<String> set = getStringSet(key, null);
        // An absent key gives an empty map.
        if (set == null) {
            return new HashMap<String, String>(0);
        }
        HashMap<String, String> hashMap = new HashMap<String, String>(set.size());
        for (String s : set) {
            if (!TextUtils.isEmpty(s)) {
                // Each entry is split at the first @#@: for "k@#@v" the index is 1, the key part
                // is "k" and the value starts at index 4, giving "v". The key part is turned back
                // into bytes and then a String in the platform charset; if that decoding throws,
                // the encoded text is kept as the key. Empty entries are skipped.
                int index = s.indexOf("@#@");
                String keyStr = s.substring(0, index);
                try {
                    keyStr = new String(DESEncrypt.hexStr2ByteArr(keyStr));
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                }
                String value = s.substring(index + 3);
                hashMap.put(keyStr, value);
            }
        }
        return hashMap;
    }

    /**
     * 保存int型数据，用法同sp。putInt(key,value)
     */
    public static boolean putInt(String key, int value) {
        // commit writes at once and returns false if the write failed; ints are not encrypted.
        return sp.edit().putInt(key, value).commit();
    }

    /**
     * 保存boolean型数据，用法同sp。putBoolean(key,value)
     */
    public static boolean putBoolean(String key, boolean value) {
        return sp.edit().putBoolean(key, value).commit();
    }

    /**
     * 保存String类型的数据，该接口会对输入的参数进行加密处理
     *
     * @param key
     * @param value
     */
    public static boolean putString(String key, String value) {
        //加密后的字符串
        String aes_str = value;
        try {
            // If encryption throws, the plain value is stored, and getString later hands it back
            // when decryption of it fails.
            aes_str = DESEncrypt.encrypt(value);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return sp.edit().putString(key, aes_str).commit();
    }


    public static boolean deleteString(String key) {
        // Removes the key whatever type its value has, not only strings.
        return sp.edit().remove(key).commit();
    }

    public static boolean putStringSet(String key, Set<String> value) {
        // The set is stored without encryption, and commit reports whether it was saved.
        return sp.edit().putStringSet(key, value).commit();
    }

    public static boolean putStringHashMap(String key, HashMap<String, String> value) {
        try {
            Set<String> set = new HashSet<String>(value.size());
            Iterator<Map.Entry<String, String>> iterator = value.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                // Only keys are encoded, with getBytes in the platform charset that
                // getStringHashMap uses to decode them; values stay plain, and a null value
                // becomes the text null through concatenation. Any exception, such as a null key
                // failing getBytes, makes the method return false without writing anything.
                String keyStr = DESEncrypt.byteArr2HexStr(next.getKey().getBytes());
                String value1 = next.getValue();
                set.add(keyStr + "@#@" + value1);
            }
            return putStringSet(key, set);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return false;
    }

    /**
     * Field names for profile data, kept apart from the preference keys above; no method of this
     * class reads them.
     */
    public static final class ProfileDOKeys {
        public static final String EMAIL = "email";
        public static final String MOBILE_PHONE = "mobile_phone";
        public static final String SHORT_NUM = "short_num";
        public static final String DEPARTMENT = "department";
        public static final String DUTY = "duty";
        public static final String NAME = "name";
        public static final String AVATAR_URL = "avatar_url";
    }

    /**
     * Field names for one mail account's settings, grouped under their own class; no method of
     * this class reads them.
     */
    public static final class MailConfigDOKeys {
        public static final String USER = "user";
        public static final String PWD = "pwd";
        public static final String RECEIVE_HOST = "receive_host";
        public static final String RECEIVE_PORT = "receive_port";
        public static final String RECEIVE_USE_SSL = "receive_use_ssl";
        public static final String SMTP_HOST = "smtp_host";
        public static final String SMTP_PORT = "smtp_port";
        public static final String SMTP_USE_SSL = "smtp_use_ssl";
        public static final String MAIL_NAME = "mail_name";
        public static final String MAIL_ADDRESS = "mail_address";
        public static final String BY_NAME = "by_name";
        public static final String SIGNATURE = "signature";
        public static final String SOCKET_FACTORY_PORT = "socket_factory_port";
        public static final String RECEIVE_TYPE = "receive_type";
        public final static String SYN_DELETE = "syn_delete";
        public final static String RECEIVE_AND_DELETE = "receive_and_delete";
    }

    /**
     * Field names for mail refresh and notification settings, including the start and end of the
     * no-disturbing period; no method of this class reads them.
     */
    public static final class MailSettingKeys {
        public static final String REFRESH_RATE = "refresh_rate";
        public static final String IS_NOTIFY = "is_notify";
        public static final String IS_NOTIFY_RING = "is_notify_ring";
        public static final String IS_NOTIFY_VIBRATE = "is_notify_vibrate";
        public static final String IS_NO_DISTURBING = "is_no_disturbing";
        public static final String NO_DISTURBING_START = "no_disturbing_start";
        public static final String NO_DISTURBING_END = "no_disturbing_end";
        public static final String IS_REFRESH = "is_refresh";
    }
}
