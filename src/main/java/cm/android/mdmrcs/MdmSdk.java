/*
 * Sets up and tears down a device-management SDK. The constructor registers an HTTP client and a
 * preference store in ServiceHolder. init validates the user info, stores it, builds the HTTP
 * headers, then starts the device-manager and push services, and deInit reverses these steps.
 * eraseData runs deInit, then wipes the app's caches, preferences, files and databases (keeping
 * push SDK databases) plus a given external directory, and broadcasts when it is done. deInit
 * depends on the MdmHttp the constructor registered.
 */
package cm.android.mdmrcs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cm.android.app.control.DeviceManagerService;
import cm.android.app.manager.HttpManager;
import cm.android.app.push.PushService;
import cm.android.custom.MyManager;
import cm.android.custom.http.MdmHttp;
import cm.android.preference.PreferenceFactory;
import cm.android.preference.SecureSharedPreferences;
import cm.android.util.UserDataCleaner;
import cm.android.util.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdmSdk {

    private static final Logger logger = LoggerFactory.getLogger("MdmSdk");

    private Context appContext;

    public MdmSdk(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context = " + context);
        // The application context is kept rather than the caller's, so the SDK does not hold on to
        // an Activity.
        this.appContext = context.getApplicationContext();
        ServiceHolder.resetService();
        ServiceHolder.addService(new MdmHttp(appContext));
        SharedPreferences preference = PreferenceFactory.getPreferences(appContext, "MdmSdk");
        ServiceHolder.addService(preference);
    }

    /**
     * @param context
     * @param url
     *            URL to initial url. the formatter is
     *            "http://x.x.x.x:xxx/mdm-web/httpanalysis"
     * @throws IllegalArgumentException
     */
    public MdmSdk(Context context, String url) {
        this(context);
        if (Utils.isEmpty(url))
            throw new IllegalArgumentException("url = " + url);
        // The URL is stored in a static field, so it applies to the whole process and to every
        // later instance.
        Tag.URL = url;
    }

    /**
     * <p>
     * need call it first of all
     * <p/>
     * save the info, init http header, start device manager service and push service.
     */
    public void init(RcsInfo info) throws IllegalArgumentException {
        logger.info("init()");
        logger.info("info = {}", info);
        if (info == null)
            throw new IllegalArgumentException("info = " + info);
        // Nothing is saved or started unless info is non-null and passes isValid.
        if (!info.isValid())
            throw new IllegalArgumentException("info = " + info);

        // The order is fixed: save the info, build the HTTP headers, then start the device manager
        // and the push service.
        saveRCSInfo(info);
        HttpManager.initHeader(appContext);
        Intent autoIntent = new Intent(appContext, DeviceManagerService.class);
        appContext.startService(autoIntent);
        appContext.startService(new Intent(appContext, PushService.class));
    }

    private void saveRCSInfo(RcsInfo info) {
        SecureSharedPreferences preference = MyManager.getPreference();
        SecureSharedPreferences.SecureEditor editor = preference.edit();
        editor.putString("phone", info.getPhone());
        editor.putString("username", info.getUser());
        editor.putString("companyid", info.getCompanyId());
        editor.save();
    }

    /**
     * Clears every entry in the MyManager preferences, not only the three keys that saveRCSInfo
     * writes.
     */
    private void clearRCSInfo() {
        SecureSharedPreferences.SecureEditor editor = MyManager.getPreference().edit();
        editor.clear();
        editor.commit();
    }

    /**
     * deInit runs first, so the services are stopped and the stored info is cleared before any
     * files are deleted; the broadcast tells listeners that the wipe has finished.
     */
    public void eraseData(File extCacheDir) {
        deInit();
        cleanDir(appContext);
        UserDataCleaner.cleanCustomFile(extCacheDir);
        Intent intent = new Intent("cm.mdm.android.intent.action.ERASE_DATA_FINISHED");
        appContext.sendBroadcast(intent);
    }

    /**
     * <p>
     * need call it last of all <br>
     * stop services.
     */
    public void deInit() {
        logger.info("deinit()");
        clearRCSInfo();
        appContext.stopService(new Intent(appContext, PushService.class));
        appContext.stopService(new Intent(appContext, DeviceManagerService.class));
        // Fetches the HTTP client registered in the constructor so its work can be cancelled
        // before the registry is reset.
        MdmHttp mdmSdkHttp = ServiceHolder.getService(MdmHttp.class);
        mdmSdkHttp.cancel();
        ServiceHolder.resetService();
    }

    private void cleanDir(Context context) {
        // 清空缓存
        UserDataCleaner.cleanCache(context);
        // 清除SharedPreference
        UserDataCleaner.cleanSharedPreference(context);
        // 清除files
        UserDataCleaner.cleanFiles(context);
        // 清除外部缓存
        UserDataCleaner.cleanExternalCache(context);
        // 清除外部文件
        UserDataCleaner.cleanExternalFiles(context);
        // 清除外部子目录
        UserDataCleaner.cleanExternalDir(context);
        // Databases are deleted one file at a time so that any file whose name contains pushsdk.db
        // survives; listFiles returns null when the directory is missing or unreadable, and then
        // this step is skipped.
        File DB = new File("/data/data/" + context.getPackageName() + "/databases");
        File list[] = DB.listFiles();
        if (list != null) {
            // 保留推送SDK的数据库
            for (File f : list) {
                logger.info("file = " + f.getName());
                if (!f.getName().contains("pushsdk.db")) {
                    UserDataCleaner.cleanCustomFile(f);
                }
            }
        }
    }

}
