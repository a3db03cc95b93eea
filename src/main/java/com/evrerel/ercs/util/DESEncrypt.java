/*
 * Turns text into DES cipher bytes and back, carrying the bytes as lowercase hex. Encrypt and
 * decrypt each build a fresh Cipher from the KEY constant, and failures come out as unchecked
 * exceptions instead of checked ones.
 */
package com.evrerel.ercs.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES string encryption with the app's own key; cipher text travels as hex.
 */
public class DESEncrypt {

    private static final String KEY = "ercs#k3y";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static Cipher cipher(int mode) throws Exception {
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(UTF8)));
        // ECB with PKCS5 padding pads to 8-byte blocks and uses no IV, so equal text always gives
        // equal hex: 5 bytes become 8, written as 16 hex digits.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }

    public static String encrypt(String plain) {
        try {
            return byteArr2HexStr(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /** throws IllegalArgumentException for text that is not our cipher text */
    public static String decrypt(String hex) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(hexStr2ByteArr(hex)), UTF8);
        } catch (Exception e) {
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }

    public static String byteArr2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static byte[] hexStr2ByteArr(String hex) {
        // An odd length drops the last digit. A non-hex pair throws NumberFormatException, which
        // decrypt reports as IllegalArgumentException.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // "ff" parses to 255, and the cast to byte keeps -1.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
