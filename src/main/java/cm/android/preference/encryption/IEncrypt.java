package cm.android.preference.encryption;

public interface IEncrypt {

	void initKey(byte[] password, byte[] salt, String extra);

	byte[] encrypt(byte[] key) throws EncryptionException;

	byte[] decrypt(byte[] key) throws EncryptionException;
}
