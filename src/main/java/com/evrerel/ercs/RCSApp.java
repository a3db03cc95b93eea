/*
 * Sets up the process when it starts. It publishes itself as the shared instance, lays out and
 * creates the storage folders, then starts logging, crash handling, activity tracking, the image
 * loader and other services in a fixed order. Static fields then carry notification switches,
 * recorder animation frames, screen width and folder paths for the rest of the app, and they hold
 * nothing useful before onCreate has run. Version code and name come from the package manager,
 * with fallbacks when the package cannot be read.
 */
package com.evrerel.ercs;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.cyvabex.android.util.MtcCallDelegate;
import com.cyvabex.android.util.MtcDelegate;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.smackx.XMPPLoginConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * The application: process-wide flags, folders and start-up work.
 */
public class RCSApp extends Application {

    private static RCSApp instance;

    public static boolean isReceiveServiceRunning = false;
    public static boolean isAPPFirstRun = true;
    public static boolean ALLOW_SHOW_DEACTED_LOGOUT_DIALOG = false;
    public static String newVersion;

    /**
     * Notification switches, loaded from preferences in onCreate with true as the default when a
     * value was never stored.
     */
    public static boolean NOTIFY_RECEIVE = true;
    public static boolean NOTIFY_SHOW_DETAIL = true;
    public static boolean NOTIFY_TASK_RECEIVE = true;

    public static Drawable[] micImages;
    public static int SCREEN_WIDTH;

    /**
     * Absolute folder paths filled by initPaths; they are null until onCreate has run.
     */
    public static String MTC_DATA_PATH;
    public static String MTC_LOG_PATH;
    public static String MTC_CRASH_LOG_PATH;
    public static String MTC_CACHE_PATH;
    public static String MTC_DATA_EMAIL_PATH;
    public static String MTC_DOWNLOAD_APP_UPDATE_PATH;
    public static String MTC_DOWNLOAD_PATH;
    public static String MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH;
    public static String MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH;

    /**
     * Read by isMainActivityInit; this class never changes it itself.
     */
    public int mainActivityCount = 0;
    private ProfileDO profileDO;

    public static RCSApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before anything else so code called during the rest of onCreate can already reach
        // the application through getInstance.
        instance = this;
        super.onCreate();
        // Paths are computed and folders created before the logger, the crash handler and the
        // later set-up steps are called.
        initPaths();
        MyLogger.initLogger();
        RCSCrashHandler.collectCrashInfo(this);
        // From here on each newly created activity is tracked by the shared manager.
        registerActivityLifecycleCallbacks(RCSActivityManager.getInstance());
        // The stored host wins; the resource default is used only when the preference has no
        // value.
        XMPPLoginConfig.getInstance().setEasHost(RCSSharedPreferences.getInstance()
                .getString(XMPPLoginConfig.EAS_HOST, getString(R.string.default_eas_host)));
        initImageLoader();
        NOTIFY_RECEIVE = RCSSharedPreferences.getBoolean(RCSSharedPreferences.SETTING_NEW_MSG_NOTIFY_RECEIVE, true);
        NOTIFY_SHOW_DETAIL = RCSSharedPreferences.getBoolean(RCSSharedPreferences.SETTING_NEW_MSG_NOTIFY_SHOW_DETAIL, true);
        NOTIFY_TASK_RECEIVE = RCSSharedPreferences.getBoolean(RCSSharedPreferences.SETTING_NEW_TASK_NOTIFY_RECEIVE, true);
        micImages = new Drawable[]{
                getResources().getDrawable(R.drawable.record_animate_01),
                getResources().getDrawable(R.drawable.record_animate_02),
                getResources().getDrawable(R.drawable.record_animate_03),
                getResources().getDrawable(R.drawable.record_animate_04),
                getResources().getDrawable(R.drawable.record_animate_05),
                getResources().getDrawable(R.drawable.record_animate_06),
                getResources().getDrawable(R.drawable.record_animate_07)};
        SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        YouMeng.init(this);
        MtcDelegate.setsApplicationContext(this);
        MtcCallDelegate.initPhoneState(this);
        RecipientCache.getInstance().init();
        // Runs last, with an empty version name if the package info could not be read.
        RCSCrashHandler.uploadCrashLog(getVersionName());
    }

    private void initPaths() {
        // The external app folder can be null when shared storage is not available, in which case
        // the internal files folder is used.
        File root = getExternalFilesDir(null);
        if (root == null) {
            root = getFilesDir();
        }
        MTC_DATA_PATH = root.getAbsolutePath();
        MTC_LOG_PATH = MTC_DATA_PATH + "/log";
        MTC_CRASH_LOG_PATH = MTC_DATA_PATH + "/crash";
        MTC_CACHE_PATH = MTC_DATA_PATH + "/cache";
        MTC_DATA_EMAIL_PATH = MTC_DATA_PATH + "/email";
        MTC_DOWNLOAD_APP_UPDATE_PATH = MTC_DATA_PATH + "/update";
        MTC_DOWNLOAD_PATH = MTC_DATA_PATH + "/download";
        MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH = MTC_DOWNLOAD_PATH + "/Thumbnail_Small";
        MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH = MTC_DOWNLOAD_PATH + "/Thumbnail_Middle";
        // MTC_DATA_PATH and MTC_DOWNLOAD_PATH are not listed, but mkdirs also creates missing
        // parents, so the thumbnail folders bring the download folder with them; folders that
        // already exist are left as they are.
        String[] dirs = {MTC_LOG_PATH, MTC_CRASH_LOG_PATH, MTC_CACHE_PATH, MTC_DATA_EMAIL_PATH,
                MTC_DOWNLOAD_APP_UPDATE_PATH, MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH, MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH};
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        // Three loader threads, one cached size per image in memory, disk cache files named by the
        // MD5 of the URL, and memory plus disk caching for any display call that passes no options
        // of its own.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns null, after logging, when the package manager does not know this package name, so
     * both version getters check for null and fall back to 0 or an empty string.
     */
    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.getLogger("all").e("", e);
            return null;
        }
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public boolean isMainActivityInit() {
        return mainActivityCount > 0;
    }

    public void setProfileDO(ProfileDO profileDO) {
        this.profileDO = profileDO;
    }
}
