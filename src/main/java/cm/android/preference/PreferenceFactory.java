package cm.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import cm.android.preference.encryption.AesEncrypt;
import cm.android.preference.encryption.IEncrypt;

import java.nio.charset.Charset;

public final class PreferenceFactory {

    private PreferenceFactory() {
    }

    /**
     * Preferences of the given name whose values are stored encrypted with a key bound to this
     * device (ANDROID_ID) and app (package name).
     */
    public static SharedPreferences getPreferences(Context context, String name) {
        Charset utf8 = Charset.forName("UTF-8");
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        IEncrypt encrypt = new AesEncrypt();
        encrypt.initKey(String.valueOf(deviceId).getBytes(utf8), context.getPackageName().getBytes(utf8), name);
        return new SecureSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE), encrypt);
    }
}
