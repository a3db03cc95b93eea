/*
 * Shared constants: operation names for download, upgrade and view requests, a service action
 * string, keys for result callbacks, numeric success and failure codes, and an intent category for
 * plugins. Senders and readers match on the values themselves, so changing a value changes what
 * every side must use, while renaming a constant does not.
 */
package com.evrerel.ercs.util;

public class Constants {

    /**
     * 下载
     */
    public static final String DOWNLOAD = "download";
    /**
     * 升级
     */
    public static final String UPGRADE = "upgrade";
    /**   下载或升级*/
    public static final String DOWNLOAD_OR_UPGRADE = "download_or_upgrade";
    /**   预览*/
    public static final String VIEW = "view";
    
	 /**
     * 服务Action
     */
    public static final  String SERVICE_ACTION_NAME = "com.evrerel.ercs.plugincenterplat.download.PluginDownloadService";
    /**
     * 结果回调中key
     */
    public static final String KEY_RESULT = "result";
    /**
     * 结果回调中id
     */
    public static final String KEY_ID = "id";
    
    public static final String KEY_DATA = "data";
    
    public static final String KEY_URL="url";
    
    public static final String KEY_SAVE2EXT="save2External";
    
    public static final String KEY_TYPE="type";
     /**
     * 成功常量
     */
    public static final int RESULT_OK = 200;
    /**
     * 失败常量
     */
    public static final int RESULT_FAIL = 400;
    
    /**
     * RCS插件的category
     */
    public static final String RCS_COMPONENT_KEY = "android.intent.category.RCS_PLUGIN";
    
    /**
     * 签名摘要
     */
    public static final String SIGNATURE_DIGEST = "";
    
}
