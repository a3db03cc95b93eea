package cm.android.app.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cm.android.app.global.Protocol;
import cm.android.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the device description sent to the MDM server.
 */
public class InfoManager {

    private static final InfoManager instance = new InfoManager();

    public static InfoManager getInstance() {
        return instance;
    }

    public Map<String, Object> syncCollect(Context context) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.put(Protocol.SERIAL_NUMBER, Build.SERIAL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        info.put("packageName", context.getPackageName());
        info.put("versionName", Utils.getVersionName(context));
        return info;
    }
}
