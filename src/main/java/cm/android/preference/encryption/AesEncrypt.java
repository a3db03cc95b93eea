package cm.android.preference.encryption;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key derived from password and salt (PBKDF2); each cipher text starts with its
 * random IV.
 */
public class AesEncrypt implements IEncrypt {

    private static final int IV_LENGTH = 16;
    private SecretKeySpec key;

    @Override
    public void initKey(byte[] password, byte[] salt, String extra) {
        try {
            char[] chars = (new String(password, "UTF-8") + (extra == null ? "" : extra)).toCharArray();
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(chars, salt, 1000, 128)).getEncoded();
            key = new SecretKeySpec(raw, "AES");
        } catch (Exception e) {
            throw new IllegalStateException("initKey failed", e);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws EncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (Exception e) {
            throw new EncryptionException("encrypt failed", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            throw new EncryptionException("decrypt failed", e);
        }
    }
}
