/*
 * Wraps DESEncrypt so that raw byte payloads can go through its string-based API, turning bytes
 * into strings and back with the platform default charset.
 */
package cm.android.custom.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当对HTTP/socket 数据在外网进行加密时,请修改encryptAndroid()和 decryptAndroid()
 */
public final class EncryptUtil {

    private static Logger logger = LoggerFactory.getLogger("MdmSdk");

    /**
     * 加密数据,当数据以HTTP协议,在外网传输时(不加密不安全),应提供此方法
     *
     * @param bytes 待加密的数据
     * @return 加密后的数据
     */
    public static byte[] encryptAndroid(String protocolType, byte[] bytes) {
        // The bytes are decoded to a string, passed to DESEncrypt.encrypt, and the cipher text is
        // re-encoded to bytes.
        return DESEncrypt.encrypt(new String(bytes)).getBytes();
    }

    /**
     * 解密数据,当数据以HTTP协议,在外网传输时(不加密不安全),应提供此方法
     *
     * @param bytes 待解密的数据
     * @return 解密后的数据, 失败时为null
     */
    public static byte[] decryptAndroid(byte[] bytes) {
        byte[] result = null;
        try {
            // Any exception from decryption is caught, so callers must be ready for a null return.
            result = DESEncrypt.decrypt(new String(bytes)).getBytes();
        } catch (Exception e) {
            logger.error("data = " + bytes);
        }
        return result;
    }
}
