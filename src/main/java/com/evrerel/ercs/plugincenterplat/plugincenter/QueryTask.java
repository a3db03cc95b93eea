/*
 * Posts the device details and its locally recorded plugins to a plugin server in the background
 * and returns the raw response body. onPreExecute runs first on the UI thread and serializes every
 * row of the local plugin table into a JSON array kept in mpluginsParam. doInBackground then calls
 * getPlugininfo to queue device fields and that array as name-value pairs. It merges the pairs
 * into one JSON body and posts it with up to three attempts of shrinking timeouts. Extra pairs can
 * be queued through the protected addNameValuePair before doInBackground reads the list.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台查询任务。
 */
public class QueryTask extends AsyncTask<String, Integer[], String> {

    private static final String TAG = "QueryTask";
    /**
     * Number of POST attempts. It is also the divisor that scales the timeout for each attempt.
     */
    private static final int HTTP_RETRY_COUNT = 3;
    private Context mContext = null;
    /**
     * Base timeout in milliseconds, set to 30000 in doInBackground and scaled down on each retry.
     */
    private int connecttimeout;
    //辅助工具类
    DeviceInfo mDeviceInfo;
    //参数键值对列表
    protected List<BasicNameValuePair> mNameValueArray = new ArrayList<BasicNameValuePair>();
    //参数键值对,上传已安装列表
    protected String mpluginsParam;
    //执行任务名称
    protected String mTaskName;
    //POST 参数名称：
    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_CELLID = "cellid";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_OSTYPE = "ostype";
    private static final String PARAM_PKG = "pkg";
    private static final String PARAM_OSVERSION = "osversion";
    private static final String PARAM_SERVERVERSION = "serverversion";
    private static final String PARAM_MODEL = "model";
    /**
     * This key is handled specially when the body is built: its string value is replaced by the
     * parsed JSON array.
     */
    protected static final String PARAM_PLUGINS = "plugins";
    private static final String PARAM_COID = "coid";
    private static final String PARAM_UID = "userId";
    private static final String PARAM_PLUGIN_CODE = "PluginCode";
    private static final String PARAM_PLUGIN_CODE_VALUE = "50000";


    /**
     * @param name Task名称，主要用于debug/log
     * @param c    应用上下文，非NULL为有效。
     */
    protected QueryTask(String name, Context c) {
        // A null context leaves mContext and mDeviceInfo null, yet onPreExecute and getPlugininfo
        // use both. A usable task therefore needs a non-null context.
        mTaskName = name;

        if (c != null) {
            mContext = c;
            mDeviceInfo = new DeviceInfo(mContext);
        }
    }

    protected void addNameValuePair(String k, String v) {
        MyLogger.getLogger("all").d("key:" + k + " : value:" + v);
        // Pairs are appended, not replaced. A repeated key is kept twice, and the later one wins
        // when doInBackground writes the pairs into the JSON object.
        mNameValueArray.add(new BasicNameValuePair(k, v));
    }


    /**
     * 获取基本的Plugin信息
     */
    void getPlugininfo() {

        // Empty device values are replaced with fixed placeholders, and osVersion with "0", so
        // these keys are sent non-empty.
        String imei = mDeviceInfo.getIMEI();
        if (imei == null || imei.length() == 0) {
            imei = "Android-Saf-IMEI";
        }
        String osVersion = DeviceInfo.getVersion();
        if (osVersion == null || osVersion.length() == 0) {
            osVersion = "0";
        } else {
            osVersion = DeviceInfo.getVersion();
        }

        String cellid = mDeviceInfo.getCellID();
        if (cellid == null || cellid.length() == 0) {
            cellid = "Android-Saf-CELLID";
        }

        // The server version is sent both here in the body and as a header in doInBackground.
        addNameValuePair(PARAM_SERVERVERSION, ""
                + SafRCSFrameworkDB.getInstance(mContext).checkServerVersion());

        addNameValuePair(PARAM_OSTYPE, "android");

        addNameValuePair(PARAM_OSVERSION, osVersion);

        addNameValuePair(PARAM_CELLID, cellid);
        addNameValuePair(PARAM_IMEI, imei);
        // This string was set by onPreExecute. doInBackground swaps it for a real JSON array.
        addNameValuePair(PARAM_PLUGINS, mpluginsParam);
        addNameValuePair(PARAM_MODEL, DeviceInfo.getModel());
    }


    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground, so the database query and package checks
        // here happen on the main thread.
        SafRCSFrameworkDB db = SafRCSFrameworkDB.getInstance(mContext);
        Cursor cursor = db.selectAll();

        JSONArray jsonArray = new JSONArray();
        if(cursor!=null) {
            while (cursor.moveToNext()) {
                JSONObject pluginsParam = new JSONObject();

                String plugin_type = cursor.getString(cursor
                        .getColumnIndex("plugin_type"));

                int plugin_code = cursor.getInt(cursor
                        .getColumnIndex("plugin_code"));

                String plugin_action = cursor.getString(cursor
                        .getColumnIndex("plugin_action"));

                String plugin_pkg = cursor.getString(cursor
                        .getColumnIndex("plugin_package"));

                int plugin_version = cursor.getInt(cursor
                        .getColumnIndex("plugin_version"));
                // For an installed package, the version sent comes from
                // PackageUtil.getPackageVersion rather than the stored plugin_version column.
                boolean isInstalled = PackageUtil.isComponentsInstalled(mContext, plugin_pkg);
                if (isInstalled) {
                    plugin_version = PackageUtil.getPackageVersion(mContext, plugin_pkg);
                }

                try {

                    // The type field is always written as "apk", whatever plugin_type holds.
                    // Action and pkg are added only for apk rows whose values are non-null.
                    pluginsParam.put(PARAM_TYPE, "apk");
                    pluginsParam.put(PARAM_CODE, plugin_code);
                    if (plugin_type.equals("apk") && plugin_action != null) {

                        pluginsParam.put(PARAM_ACTION, plugin_action);
                    }
                    if (plugin_type.equals("apk") && plugin_pkg != null) {
                        pluginsParam.put(PARAM_PKG, plugin_pkg);
                    }
                    pluginsParam.put(PARAM_VERSION, plugin_version);
                } catch (JSONException e1) {
                    MyLogger.getLogger("all").e("",e1);
                }
                // The object is added even if a put failed, so the array keeps one entry per
                // cursor row.
                jsonArray.put(pluginsParam);
            }
            // Set only when the cursor is non-null. Otherwise mpluginsParam stays null.
            mpluginsParam = jsonArray.toString();
            cursor.close();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... serverURL) {

        // 初始化POST方式
        HttpPost requestPost = new HttpPost(serverURL[0]);

        // 添加Header头信息
        String serverVersion = SafRCSFrameworkDB.getInstance(mContext).checkServerVersion() + "";
        // Identification travels in headers: a fixed plugin code, the server version, the group id
        // from preferences (empty if unset) and the profile uid.
        requestPost.setHeader(PARAM_PLUGIN_CODE, PARAM_PLUGIN_CODE_VALUE);
        requestPost.setHeader(PARAM_SERVERVERSION, serverVersion);
        String coid = RCSSharedPreferences.getString("group_id", "") ;
        String userID = ProfileDO.getInstance().uid;
        requestPost.setHeader(PARAM_COID, coid);
        requestPost.setHeader(PARAM_UID, userID);


        try {
            // 添加参数：APP信息、Apk信息
            getPlugininfo();
            // Each pair becomes a string field except plugins, which is parsed back into a
            // JSONArray so the body nests it instead of quoting it. A failure while building the
            // body is only logged, and the POST below still goes out.
            JSONObject jsonObj = new JSONObject();
            Iterator<BasicNameValuePair> iterator = mNameValueArray.iterator();
            while (iterator.hasNext()) {
                BasicNameValuePair kav = iterator.next();
                if (kav.getName().equals(PARAM_PLUGINS))
                    jsonObj.put(PARAM_PLUGINS, new JSONArray(mpluginsParam));
                else
                    jsonObj.put(kav.getName(), kav.getValue());
            }
            StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
            MyLogger.getLogger("all").d("UTF-8");
            requestPost.setEntity(entity);
        } catch (java.nio.charset.UnsupportedCharsetException e1) {
            MyLogger.getLogger("all").e("SAF-A Exception:Constants.EXCEPTION_SAF_QUERYTASK_MAKEENTITY_ERROR");
            MyLogger.getLogger("all").e("",e1);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("",e);
        }
        /**
         * 这里设置了 HTTP_RETRY_COUNT( = 3) 次，逐渐递减超时时间，第一次超时 30 秒， 第二次 20秒， 第三次 10 秒
         */

        connecttimeout = 30000;
        // The timeout for each attempt is 30000 * retryCount / 3, giving 30000 ms, then 20000,
        // then 10000, for both connecting and reading. A new client is created for each attempt.
        for (int retryCount = HTTP_RETRY_COUNT; retryCount > 0; retryCount--) {

            // 获取一个Client
            HttpClient httpClient = new DefaultHttpClient();

            //设定连接过程的最大转等待时间
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                    connecttimeout * retryCount / HTTP_RETRY_COUNT);
            // 设定等待接收数据超时最大请求时间
            HttpConnectionParams.setSoTimeout(httpClient.getParams(),
                    connecttimeout * retryCount / HTTP_RETRY_COUNT);

            try {
                HttpResponse response = httpClient.execute(requestPost);
                if (response == null) {
                    return null;
                }

                // check header first
                StatusLine status = response.getStatusLine();
                // The status code is only logged. The body is returned for any status, including
                // error codes.
                int statusCode = status.getStatusCode();

                MyLogger.getLogger("all").v("Task:" + mTaskName + ".responseCode:" + statusCode
                        + ",reason:" + status.getReasonPhrase());

                // parse http result
                HttpEntity responseEntity = response.getEntity();
                String responseString = null;

                // If there is no entity or reading it fails, null is returned and no retry
                // happens.
                if (responseEntity != null) {
                    try {
                        responseString = EntityUtils.toString(responseEntity,
                                "UTF-8");
                    } catch (ParseException e) {
                        MyLogger.getLogger("all").e("SAF-A Exception:Constants.EXCEPTION_SAF_QUERYTASK_PARSERESULTENTITY_ERROR");
                        MyLogger.getLogger("all").e("",e);
                    } catch (IOException e) {
                        MyLogger.getLogger("all").e("SAF-A Exception:Constants.EXCEPTION_SAF_QUERYTASK_GETRESULTENTITY_ERROR");
                        MyLogger.getLogger("all").e("",e);
                    }
                }

                MyLogger.getLogger("all").d("应用数据中心返回数据:" + responseString);

                // Returning here ends the loop. The finally block still shuts down this attempt's
                // connection manager after the body has been read.
                return responseString;

            } catch (ClientProtocolException e) {
                MyLogger.getLogger("all").e("SAF-A Exception:Constants.EXCEPTION_SAF_QUERYTASK_CLIENTPROTOCOL_ERROR");
                MyLogger.getLogger("all").e("",e);
            } catch (Exception e) {
                // Only timeout, no-response and socket errors let the loop continue. Any other
                // exception here sets retryCount to 0, so the loop's decrement ends it. A
                // ClientProtocolException, caught above, does not stop the retries.
                MyLogger.getLogger("all").d("SAF-A Exception:Constants.EXCEPTION_SAF_QUERYTASK_CHECKHEADER_ERROR");
                MyLogger.getLogger("all").e("",e);
                // 其他超时异常，建议重试
                if (!(e instanceof SocketTimeoutException
                        || e instanceof ConnectTimeoutException
                        || e instanceof NoHttpResponseException || e instanceof SocketException)) {
                    // 结束重试
                    retryCount = 0;
                }

            } finally {
                try {
                    // Shutting down after every attempt releases that client's connections before
                    // the next client is created.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("",e);
                }

            }

        }

        // Reached when every attempt failed or retrying was stopped, so the caller gets null, the
        // same as for a null response.
        return null;
    }


}
