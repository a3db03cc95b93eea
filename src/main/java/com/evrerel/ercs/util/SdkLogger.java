/*
 * Sends each message to logcat, prefixed with the current thread name, only when
 * RCSConfig.IS_DEBUG is set, and always to a MyLogger instance, without that prefix.
 */
package com.evrerel.ercs.util;

import android.util.Log;

import com.evrerel.ercs.RCSConfig;

/**
 * 提供日志输出（调试、开发），sdk的所有日志实现
 *
 */
public class SdkLogger {

    public static void Log(String format){
    	if(RCSConfig.IS_DEBUG) {
    		Log.d("RSCApp","{Thread:" + Thread.currentThread().getName() + "}" + format);
    	}
        MyLogger.getLogger("all").d(format);
    }
    
    public static void Log(String tag, String format){
    	if(RCSConfig.IS_DEBUG) {
    		Log.d(tag,"{Thread:" + Thread.currentThread().getName() + "}" + format);
    	}
        MyLogger.getLogger(tag).d(format);
    }
}
