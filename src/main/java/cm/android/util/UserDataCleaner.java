package cm.android.util;

import android.content.Context;

import java.io.File;

/**
 * Deletes the app's own data: caches, preferences, files and its folders on external storage.
 */
public final class UserDataCleaner {

    private UserDataCleaner() {
    }

    public static void cleanCache(Context context) {
        deleteChildren(context.getCacheDir());
    }

    /**
     * Empties every preference file through the framework first, so the copies it keeps in memory
     * are emptied too, then deletes the files.
     */
    public static void cleanSharedPreference(Context context) {
        File dir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".xml")) {
                    context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        deleteChildren(dir);
    }

    public static void cleanFiles(Context context) {
        deleteChildren(context.getFilesDir());
    }

    public static void cleanExternalCache(Context context) {
        deleteChildren(context.getExternalCacheDir());
    }

    public static void cleanExternalFiles(Context context) {
        deleteChildren(context.getExternalFilesDir(null));
    }

    /**
     * The app's folder on external storage (Android/data/&lt;package&gt;) with all it holds.
     */
    public static void cleanExternalDir(Context context) {
        File files = context.getExternalFilesDir(null);
        if (files != null) {
            cleanCustomFile(files.getParentFile());
        }
    }

    /**
     * Deletes a file, or a folder with everything under it.
     */
    public static void cleanCustomFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        deleteChildren(file);
        file.delete();
    }

    private static void deleteChildren(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                cleanCustomFile(child);
            }
        }
    }
}
