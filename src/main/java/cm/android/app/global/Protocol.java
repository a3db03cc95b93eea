/*
 * Holds the constants shared with the server: result codes, JSON field names used in requests and
 * messages, and enums that give each HTTP or push message a numeric type. Both enums implement
 * ServerProtocal, so callers such as DeviceAction can read a type as an int or as its decimal
 * string without knowing which enum it came from.
 */
package cm.android.app.global;

/**
 * 协议定义
 */
public final class Protocol {
    /**
     * 成功
     */
    public static final int SUCCESS = 0;
    public static final int NOT_LOGIN = -1;
    /**
     * 初始值
     */
    public static final int COUNT_DEFAULT = 0;
    /**
     * 采集完毕
     */
    public static final int COLLECT_DONE = COUNT_DEFAULT + 2;

    /**
     * url
     */
    public static final String URL = "url";
    /**
     * url
     */
    public static final String URL_ROOT = "rootUrl";
    /**
     * 服务器建立的公司代号
     */
    public static final String COMPANY_ID = "companyid";
    /**
     * 设备序列号
     */
    public static final String SERIAL_NUMBER = "serialNumber";
    /**
     * 接口名称
     */
    public static final String INTERFACE = "interface";
    /**
     * 用户登录的账号
     */
    public static final String USER_NAME = "username";
    /**
     * 设备信息
     */
    public static final String DEVICE_INFO = "deviceInfo";
    /**
     * 类型
     */
    public static final String TYPE = "type";
    /**
     * 用户key
     */
    public static final String USER_KEY = "userKey";
    /**
     * AOI token
     */

    public static final String TOKEN_ID = "tokenId";
    /**
     * 返回的错误码
     */
    public static final String CODE = "code";
    /**
     * 电话号码
     */
    public static final String TELEPHONE_NUMBER = "phone";

    /**
     * 产生的数据
     */
    public static final String BODY = "body";

    /**
     * A common view of a protocol entry: getType returns the number, and getTypeValue returns the
     * same number as a string, so 2 becomes "2".
     */
    public interface ServerProtocal {
        int getType();

        String getTypeValue();
    }

    /**
     * AOI里面的地址
     */
    public enum HttpProtocol implements ServerProtocal {
        /**
         * An HTTP entry with type 2, which differs from the push types.
         */
        AOI_TOKEN(2);

        private int type;

        HttpProtocol(int type) {
            this.type = type;
        }

        @Override
        public String getTypeValue() {
            return String.valueOf(type);
        }

        @Override
        public int getType() {
            return type;
        }
    }

    /**
     * 普通协议
     */

    public enum PushProtocol implements ServerProtocal {
        /**
         * A push message's type field must carry 1 for DeviceManagerImpl to broadcast the
         * erase-data action.
         */
        ERASE_DATA(1);

        private int type;

        PushProtocol(int type) {
            this.type = type;
        }


        @Override
        public String getTypeValue() {
            return String.valueOf(type);
        }

        @Override
        public int getType() {
            return type;
        }
    }
}
