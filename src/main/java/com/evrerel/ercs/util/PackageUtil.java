/*
 * Queries Android's PackageManager about installed apps, plugins, components and services, and
 * stages files from the app's assets or from other APKs onto disk. Lookups that catch
 * NameNotFoundException turn it into a fallback value (false, -1, an empty string or null) instead
 * of throwing. installAssetBin builds on getDirectoryPath and copyFileFromAssets to place a file
 * once in a private directory. copyPackage builds on getPackageSourceDir. patch runs an external
 * binary through ShellExecutor, and the interesting results go to the "all" MyLogger.
 */
package com.evrerel.ercs.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class PackageUtil {
    private static final String TAG = "PackageUtil";

    /**
     * Finds activities that declare ACTION_MAIN together with the category
     * android.intent.category.RCS_PLUGIN. The list is empty when nothing matches.
     */
    public static List<ResolveInfo> scanInstalledPlugins(Context context) {
        MyLogger.getLogger("all").d("scan installed plugins... ");
        List<ResolveInfo> appsInfos = null;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory("android.intent.category.RCS_PLUGIN");
        PackageManager pkgManager = context.getPackageManager();
        appsInfos = pkgManager.queryIntentActivities(mainIntent, 0);
        if (appsInfos != null) {
            MyLogger.getLogger("all").d("checking appsInfos.size():("+appsInfos.size()+") ");
        } else {
            MyLogger.getLogger("all").d(" appsInfos is null! ");
            appsInfos = null;
        }
        return appsInfos;
    }

    /**
     * Returns true only when some signing certificate of packageName has an MD5 hex digest equal
     * to testSignature, ignoring case. An unknown package, a package without signatures or an
     * empty testSignature gives false before any hashing.
     */
    public static boolean checkSignature(Context context, String packageName, String testSignature) {
        boolean result = false;
        PackageManager pkgManager = context.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            // GET_SIGNATURES fills pkgInfo.signatures. The GID and permission data is requested
            // too but not read here.
            pkgInfo = pkgManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES | PackageManager.GET_GIDS | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pkgInfo == null || pkgInfo.signatures == null || TextUtils.isEmpty(testSignature)) {
            return false;
        }
        String[] PackageSignatures = new String[pkgInfo.signatures.length];
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // digest() resets the MessageDigest after each call, so each certificate is hashed on
            // its own and PackageSignatures[i] holds the digest of certificate i alone.
            for (int i = 0; i < pkgInfo.signatures.length; i++) {
                md5.update(pkgInfo.signatures[i].toByteArray());
                PackageSignatures[i] = toHexString(md5.digest());
            }
        } catch (NoSuchAlgorithmException e) {
            MyLogger.getLogger("all").e("", e);
            // Without an MD5 provider the array is dropped and the method answers false.
            PackageSignatures = null;
        }

        if (PackageSignatures != null) {
            for (String PackageSignature : PackageSignatures) {
                MyLogger.getLogger("all").d("genuine:" + testSignature);
                if (PackageSignature.equalsIgnoreCase(testSignature)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Produces lowercase hex with two characters per byte. Masking with 0xFF turns byte -1 into
     * 255, written "ff", and single digits are padded, so byte 10 gives "0a". A null array gives
     * an empty string.
     */
    private static String toHexString(byte[] b) {
        String result = "";
        if (b == null) {
            return result;
        }

        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            String temp = Integer.toHexString(b[i] & 0xFF);
            if (temp.length() == 1) {
                temp = '0' + temp;
            }
            sb.append(temp);
        }
        result = sb.toString();
        return result;
    }

    /**
     * Returns true when PackageManager knows packageName. The GET_UNINSTALLED_PACKAGES flag also
     * lets it find packages that were uninstalled with their data kept, and a null or empty name
     * gives false without a lookup.
     */
    public static boolean isComponentsInstalled(Context context, String packageName) {
        boolean result = false;
        if (packageName != null && !"".equals(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return result;
    }


    /**
     * Resolves activities for actionName. When pkgName is non-null, the intent is pinned to
     * pkgName/className, so the answer concerns that one component, and the result is true when at
     * least one activity matches.
     */
    public static boolean isComponentsInstalled(Context context, String actionName, String pkgName, String className) {
        boolean result = false;
        Intent checkIntent = new Intent(actionName);
        if (pkgName != null) {
            checkIntent.setClassName(pkgName, className);
        }

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> componentsInfos = pm.queryIntentActivities(checkIntent, 0);
        if (componentsInfos != null && !componentsInfos.isEmpty()) {
            result = true;
        }
        MyLogger.getLogger("all").d("isComponentsInstalled....actionName is: " + actionName + "; result : " + result);
        return result;
    }

    /**
     * Returns versionCode, or -1 when the package is not found. In getPackageNameByAction such a
     * package therefore never beats the starting value -1.
     */
    public static int getPackageVersion(Context context, String packageName) {
        int result = -1;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            if (info != null) {
                result = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return result;
    }

    /**
     * Streams the asset into destFilePath through FileUtility.copyFile and returns that call's
     * result. A null context or empty names return false at once, and an IOException or a failure
     * while closing the stream also yields false.
     */
    public static boolean copyFileFromAssets(Context context, String assetResName, String destFilePath) {
        if (context == null || TextUtils.isEmpty(assetResName) || TextUtils.isEmpty(destFilePath)) {
            return false;
        }

        boolean result = false;
        InputStream is = null;
        try {
            is = context.getAssets().open(assetResName);
            File destFile = new File(destFilePath);
            if (is != null) {
                result = FileUtility.copyFile(is, destFile,null);
            }
        } catch (IOException e) {
            MyLogger.getLogger("all").e("", e);
            result = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
                result = false;
            }
        }
        MyLogger.getLogger("all").d("copyFileFromAssets().result:" + result);
        return result;
    }


    /**
     * getDir returns the app-private directory for dirName, creating it if needed. The method
     * returns an empty string for a null context or an empty name.
     */
    public static String getDirectoryPath(Context context, String dirName) {
        if (context == null || TextUtils.isEmpty(dirName)) {
            return "";
        }
        File file = context.getDir(dirName, Context.MODE_PRIVATE);
        return file.toString();
    }


    /**
     * Places an asset file in a private directory once and returns its path, or null on bad input
     * or a failed copy. The context must be a ContextWrapper because of the casts in the log line,
     * otherwise a ClassCastException is thrown. A file already at the path is returned as is, with
     * no content check, so a changed asset is not copied again.
     */
    public static String installAssetBin(Context context, String dirName, String fileName, String assetResName) {
        if (context == null || TextUtils.isEmpty(dirName) || TextUtils.isEmpty(assetResName)) {
            return null;
        }

        MyLogger.getLogger("all").d("installAssetBin().codePath:"+ ((ContextWrapper)context).getPackageCodePath()+",resourcePath:"+ ((ContextWrapper)context).getPackageResourcePath());


        String filePath;
        String dirPath = getDirectoryPath(context,dirName);
        // With an empty fileName the file keeps the asset's name. For example, asset tool lands at
        // dirPath/tool.
        if (TextUtils.isEmpty(fileName)) {
            fileName = assetResName;
        }
        filePath = dirPath + File.separator + fileName;
        File file = new File(filePath);
        MyLogger.getLogger("all").d("installAssetBin().file.exists:"+file.exists()+",filePath:"+filePath);

        if (!file.exists()) {
            boolean isCopyOK = copyFileFromAssets(context, assetResName, filePath);
            MyLogger.getLogger("all").d("installAssetBin().isCopyOK:"+isCopyOK);
            if (!isCopyOK) {
                // Removes any partial output so the next call's exists() check fails and the copy
                // is tried again.
                file.delete();
                filePath = null;
            } else {
                // This runs only after a fresh copy; a file that was already present keeps
                // whatever mode it had.
                FileUtility.chmod(filePath, 755);
            }
        }

        return filePath;
    }




    /**
     * Runs the binary at bspatchPath with the arguments old file, new file and patch file, and
     * returns ShellExecutor's exit value. The output text in result and whether the new file
     * exists are only logged and never change the return value.
     */
    public static int patch(String bspatchPath,String oldFilePath, String newFilePath, String patchFilePath){
        String[] param = {bspatchPath,oldFilePath, newFilePath, patchFilePath};
        MyLogger.getLogger("all").d("patch().exec param:"+Arrays.toString(param));
        StringBuffer result = new StringBuffer();
        int exitValue =  new ShellExecutor().execute(param, "", result, true);
        MyLogger.getLogger("all").d("patch().exitValue:"+exitValue+",result:"+result.toString());

        File newFile = new File(newFilePath);
        MyLogger.getLogger("all").d("patch().newFile exist:"+newFile.exists());


        return exitValue;
    }



    /**
     * For this app's own package, sourceDir comes straight from its ApplicationInfo. For other
     * packages, a lookup result with a null versionName counts as missing, and the method returns
     * an empty string when nothing is found.
     */
    public static String getPackageSourceDir(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return "";
        }

        String result = "";
        if (packageName.equals(context.getPackageName())) {
            result = context.getApplicationInfo().sourceDir;
        } else {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = pkgManager.getPackageInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (pkgInfo != null && pkgInfo.versionName != null) {
                result = pkgInfo.applicationInfo.sourceDir;
            }
        }
        return result;
    }


    /**
     * Copies another package's APK to destDir/pkgName.apk and returns that path; for example,
     * pkgName p with destDir /d gives /d/p.apk. It returns null on bad input, a missing source, a
     * source under /system/app/, or a failed copy.
     */
    public static String copyPackage(Context context, String pkgName, String destDir) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return null;
        }

        String result = null;
        String pkgSourceDir = getPackageSourceDir(context, pkgName);
        if (!TextUtils.isEmpty(pkgSourceDir) && !pkgSourceDir.startsWith("/system/app/")) {
            File pkgSourceFile = new File(pkgSourceDir);
            if (pkgSourceFile.exists()) {
                File destPackageFile = new File(destDir + File.separator + pkgName + ".apk");
                if (FileUtility.copyFile(pkgSourceFile, destPackageFile)) {
                    result = destPackageFile.toString();
                }
            }
        }
        return result;
    }


    /**
     * Picks one package among the services that handle action. An entry with nonzero priority
     * competes by priority and one with priority 0 competes by version code, both against the same
     * running maximum verOrPriority. For example, A with priority 0 and version 5 sets the maximum
     * to 5, then B with priority 3 does not beat it, so A is returned. With no candidate above -1
     * the result stays unKnown.
     */
    public static String getPackageNameByAction(Context context, String action) {
        String result = "unKnown";
        int verOrPriority = -1;
        Intent mainIntent = new Intent(action);

        List<ResolveInfo> appsInfos = null;
        PackageManager pkgManager = context.getPackageManager();
        appsInfos = pkgManager.queryIntentServices(mainIntent, 0);
        if (appsInfos != null) {
            for (int i = 0; i < appsInfos.size(); i++) {
                ResolveInfo info = appsInfos.get(i);
                int mPackageVersionCode = getPackageVersion(context, info.serviceInfo.applicationInfo.packageName);
                if (info.priority != 0) {
                    if (verOrPriority < info.priority) {
                        verOrPriority = info.priority;
                        result = info.serviceInfo.applicationInfo.packageName;
                    }
                } else {
                    if (verOrPriority < mPackageVersionCode) {
                        verOrPriority = mPackageVersionCode;
                        result = info.serviceInfo.applicationInfo.packageName;

                    }
                }
            }
        }
        return result;
    }
}
