/*
 * Process-wide, lazily created map from user id to display name, filled with putData and read with
 * getName; init and release both empty it.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.MyLogger;

import java.util.HashMap;

public class UidAndNameCache {
    private static UidAndNameCache sCache;
    private Context mContext;
    private static final MyLogger logger = MyLogger.getLogger("XXX");
    private HashMap<String, String> mArray;

    private UidAndNameCache() {
        mArray = new HashMap<>();
        mContext = RCSApp.getInstance();
    }
    //清空缓存
    public void init(){
        mArray.clear();
    }
    public void release(){
        mArray.clear();
    }
    /**
     * Not synchronized; the first caller creates the shared instance.
     */
    public static UidAndNameCache getInstance() {
        if (sCache == null) {
            sCache = new UidAndNameCache();
        }
        return sCache;
    }
    /**
     * The first name stored for an id is kept; later puts for that id are ignored until deleteData
     * removes it.
     */
    public void putData(String uId, String name) {
        //不允许重复添加的
        if (!mArray.containsKey(uId))
            mArray.put(uId, name);
    }
    public void deleteData(String uId) {
        if (mArray.containsKey(uId)){
            mArray.remove(uId);
        }
    }
    public String getName(String uId) {
        return mArray.get(uId);
    }
}
