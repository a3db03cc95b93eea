/*
 * Binds one native method over three file paths; its library loads when the class initializes.
 */
package com.evrerel.ercs.util;

public class ApkFileBsPatch
{

    public static final native int applyPatchToOldApk(String oldApkPath,
            String newApkPath, String patchPath);
    
    static {  
        System.loadLibrary("bspatch-jni");//加载so库，当别人调用这个类的方法时就会加载so
    }  
}
