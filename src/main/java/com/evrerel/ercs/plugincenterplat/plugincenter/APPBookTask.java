/*
 * Posts one JSON request to the URL passed as the first execute parameter, with company id, user
 * id, package and detail mode set as headers, and hands the reply to a callback. Detail "0" asks
 * whether the package is ordered and reports through BookCallback, while "1" builds a PluginInfo
 * and reports through PluginDetailCallback. Two static flags shared by all instances mark a
 * request in progress per mode, and a request that starts while its flag is set returns null and
 * gets no callback. The body is built from the inherited mNameValueArray filled by getPlugininfo,
 * with the plugins entry always sent as an empty array.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;

import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.MyLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPBookTask extends QueryTask {

    private final String PARAM_COID = "coid";
    private final String PARAM_UID = "userId";
    private final String PARAM_PKG = "pkg";
    private final String PARAM_DETAIL = "detail";

    private String result = null;
    private String type;
    private String pkg;
    /**
     * Static, so shared by every task; set when a request of its mode starts and cleared in the
     * finally block.
     */
    private static boolean bookProgress = false;
    private static boolean detailProgress = false;
    /**
     * "0" or "1" picks the mode; any other value sets no flag, and onPostExecute treats it like
     * "1" and uses detailCallback.
     */
    private String detail;
    private APPBook.BookCallback bookCallback;
    private APPBook.PluginDetailCallback detailCallback;

    /**
     * Order-check constructor; detailCallback stays null, so it is meant for detail "0".
     */
    public APPBookTask(Context mContext,String type,String pkg,String detail,APPBook.BookCallback bookCallback) {
        super("", mContext);
        this.type = type;
        this.pkg = pkg;
        this.detail = detail;
        this.bookCallback = bookCallback;
    }

    /**
     * Detail constructor; bookCallback stays null, so it is meant for any detail other than "0".
     */
    public APPBookTask(Context mContext,String type,String pkg,String detail,APPBook.PluginDetailCallback pluginDetailCallback) {
        super("", mContext);
        this.type = type;
        this.pkg = pkg;
        this.detail = detail;
        this.detailCallback = pluginDetailCallback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // Returning null here makes onPostExecute do nothing, so the caller of a skipped request
        // hears nothing back.
        if("0".equals(detail)) {//订购验证
            if (bookProgress) {
                return null;
            } else {
                bookProgress = true;
            }
        }else if("1".equals(detail)) {//详情

            if (detailProgress) {
                return null;
            } else {
                detailProgress = true;
            }
        }

        // params[0] must hold the full URL; it is read outside the try, so a call with no
        // parameter throws here.
        HttpPost httppost = new HttpPost(params[0]);

        // Falls back to an empty string when no group id is stored.
        String COID = RCSSharedPreferences.getString("group_id", "");
        String UID = ProfileDO.getInstance().uid;
        httppost.setHeader(PARAM_COID, COID);
        httppost.setHeader(PARAM_UID, UID);
        httppost.setHeader(PARAM_PKG, pkg);
        httppost.setHeader(PARAM_DETAIL, detail);
        HttpClient httpclient = new DefaultHttpClient();

        // Connect and read each time out after 5 seconds; a timeout lands in the catch, and the
        // exception text becomes the result.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), 5000);
        try {
            getPlugininfo();
            JSONObject requestJson = new JSONObject();
            // Every pair is copied as a string except plugins, which is always replaced by an
            // empty JSON array.
            for (BasicNameValuePair basicNameValuePair : mNameValueArray) {
                if (basicNameValuePair.getName().equals("plugins")) {
                    requestJson.put("plugins", new JSONArray());
                } else
                    requestJson.put(basicNameValuePair.getName(), basicNameValuePair.getValue());
            }
            StringEntity ent = new StringEntity(requestJson.toString(), "UTF-8");
            httppost.setEntity(ent);
            HttpResponse response = httpclient.execute(httppost);
            // On a non-200 reply, the status line text, such as "HTTP/1.1 500 Internal Server
            // Error", is returned; it is not JSON, so onPostExecute reports it through onError.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                result = response.getStatusLine().toString();
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            result = e.toString();
        }finally {
            httpclient.getConnectionManager().shutdown();
            if("0".equals(detail)) {
                bookProgress = false;
            }else if("1".equals(detail)) {
                detailProgress = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String results) {

        // Null only comes from a skipped duplicate request.
        if (results != null) {
            if("0".equals(detail)) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(results);
                    // getBoolean throws when flag is missing or not boolean, which sends the raw
                    // reply to onError.
                    boolean flag = jsonObject.getBoolean("flag");
                    if(flag){
                        bookCallback.hasBook();
                    }else{
                        bookCallback.notBook();
                    }
                } catch (JSONException e) {
                    MyLogger.getLogger("all").e("",e);
                    bookCallback.onError(results);
                }
                bookProgress = false;

            }else {//获取详情信息

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(results);
                    // True when flag is absent or JSON null; that counts as success and the whole
                    // object is parsed as the plugin. Any present flag means the plugin is not
                    // ordered, and a fixed message goes to onError.
                    boolean flag = jsonObject.isNull("flag");
                    if(flag) {

                        PluginInfo pluginInfo = PluginInfo.createFromJson(jsonObject);

                        detailCallback.onsuc(pluginInfo);

                    }else {
                        detailCallback.onError("未订购");
                    }

                } catch (JSONException e) {
                    MyLogger.getLogger("all").e("",e);
                    detailCallback.onError(results);
                }
                detailProgress = false;

            }
        }
    }

    /**
     * Holds the same string doInBackground returned; it stays null for a skipped request.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
