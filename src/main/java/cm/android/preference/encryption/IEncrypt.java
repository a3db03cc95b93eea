/*
 * Contract for a byte cipher; initKey sets the key from a password and salt before encrypt or
 * decrypt is used.
 */
package cm.android.preference.encryption;

public interface IEncrypt {

	void initKey(byte[] password, byte[] salt, String extra);

	byte[] encrypt(byte[] data) throws EncryptionException;

	byte[] decrypt(byte[] data) throws EncryptionException;
}
