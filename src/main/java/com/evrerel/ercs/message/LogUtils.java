/*
 * Keeps a message log file, msg_info_log.txt under MTC_DOWNLOAD_PATH, through a lazily created
 * singleton, and can send that file to a server. appendLogToFile adds one line per call.
 * upLoadLogFile starts a thread that runs FileUploadAsyncTask, which posts the file as multipart
 * form data, with progress reporting, to the file address from XMPPLoginConfig. When that returns
 * 200 with an original_link, UploadLogTask posts the link with platform, OS level, device model
 * and app version to the logurl request from URLHandler.
 */
package com.evrerel.ercs.message;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.smackx.XMPPLoginConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上传
 */
public class LogUtils {

    /**
     * Created on the first getInstance call without synchronization; the file field is shared by
     * appendLogToFile and the upload.
     */
    private static LogUtils mLogUtils;
    private File file;

    private LogUtils() {
        try {
            // The file is created if missing; if creation fails the error is only printed and the
            // field still holds the path, so later appends try to create it through FileWriter.
            file = new File( RCSApp.MTC_DOWNLOAD_PATH + "/msg_info_log.txt" );
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static LogUtils getInstance() {
        if (mLogUtils == null) {
            mLogUtils = new LogUtils();
        }
        return mLogUtils;
    }

    /**
     * 打印数据到文件中
     * @param content
     */
    private void appendLogToFile(String content){
        FileWriter mFileWriter = null;
        BufferedWriter mWriter = null;
        try{
            // Opened in append mode, so content accumulates across calls and app runs; each call
            // writes content plus a line separator and flushes before closing.
            mFileWriter = new FileWriter( file, true);
            mWriter = new BufferedWriter(mFileWriter);
            mWriter.write(content);
            mWriter.newLine();
            mWriter.flush();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(mFileWriter != null && mWriter != null){
                try{
                    mFileWriter.close();
                    mWriter.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将日志文件上传到服务器
     */
    private void upLoadLogFile(){
        try{
            // The thread only launches the AsyncTask; the upload itself runs in doInBackground and
            // its result is handled in onPostExecute.
            Thread upLoad = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        FileUploadAsyncTask fileUploadTask = new FileUploadAsyncTask();
                        fileUploadTask.execute(file);
                    }catch(Exception  e){
                        MyLogger.getLogger("all").e("",e);
                    }
                }
            });
            upLoad.start();

        }catch(Exception e){
            MyLogger.getLogger("all").e("",e);
        }
    }
    /**
     * @return 当前应用的版本名称
     */
    public String getVersionName() {
        // Returns the installed versionName, or an empty string when the package lookup fails or
        // the name is empty.
        PackageManager pm = RCSApp.getInstance().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(RCSApp.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.getLogger("all").e("",e);
        }
        String version = pi != null ? pi.versionName : null;
        if (TextUtils.isEmpty(version)) {
            version = "";
        }
        return version;
    }

    /**
     * Handles the second request's reply: logs any body, and parses status only for HTTP 200; a
     * body that isn't JSON or lacks status is caught and logged.
     */
    private class UploadLogTask extends HttpPostTask {
        @Override
        protected void onPostExecute(String resp) {

            int responseCode = getResponseCode();
            if (resp != null) {
                MyLogger.getLogger("").d(resp);
            }
            if (responseCode == HttpStatus.SC_OK) {
                try {
                    JSONObject jsonObj = new JSONObject(resp);
                    String status = jsonObj.getString("status");
                    if("1".equalsIgnoreCase(status)){

                    }
                } catch (Exception e) {
                   MyLogger.getLogger("all").e("",e);
                }
            }

        }
    }

    private class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {
        /**
         * Read once when the task is constructed, so a changed address affects only tasks created
         * afterwards.
         */
        String url = XMPPLoginConfig.getInstance().getOpenfireFileAddress();

        private long totalSize;
        private String resultJson;

        @Override
        protected Boolean doInBackground(File... params) {

            MyLogger.getLogger("").d("url: " + url);
            MultipartEntityBuilder entitys = MultipartEntityBuilder.create();
            entitys.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entitys.setCharset(Charset.forName("UTF-8"));
            // Only the first File is uploaded; it is sent both as a fileName text part and as a
            // file part named after the file.
            File file = params[0];

            entitys.addTextBody("fileName", file.getName());
            entitys.addPart(file.getName(), new FileBody(file));

            HttpEntity httpEntity = entitys.build();

            totalSize = httpEntity.getContentLength();
            ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(
                    httpEntity, new ProgressListener() {
                @Override
                public void transferred(long transferredBytes) {

                    // Progress values are percent, bytes sent and total bytes; for example, 250000
                    // of 1000000 bytes gives 25. The byte counts are cast to int, so they are
                    // exact only below 2 GiB.
                    publishProgress((int) (100 * transferredBytes / totalSize), (int) transferredBytes, (int) totalSize);
                }
            });
            MyLogger.getLogger("all").d("begin upload");
            return uploadFile(url, progressHttpEntity);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // result is true only for HTTP 200, and resultJson was filled by uploadFile. A missing
            // original_link throws JSONException, which is logged and skips the second request.
            if (result) {
                try {
                    JSONObject jsObject = new JSONObject(resultJson);
                    MyLogger.getLogger("").d(resultJson);
                    String original_link = jsObject.getString("original_link");
                    UploadLogTask uploadLogTask = new UploadLogTask();
                    uploadLogTask.addNameValuePair("platform", "Android");
                    uploadLogTask.addNameValuePair("osversion", String.valueOf(Build.VERSION.SDK_INT));
                    uploadLogTask.addNameValuePair("device", Build.MODEL);
                    uploadLogTask.addNameValuePair("appversion", getVersionName());
                    uploadLogTask.addNameValuePair("address", "");
                    uploadLogTask.addNameValuePair("logurl", original_link);
                    // Runs on the thread pool executor so it doesn't queue behind other AsyncTasks
                    // on the default serial executor.
                    uploadLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URLHandler.getRequest("logurl"));
                } catch (JSONException e) {
                   MyLogger.getLogger("all").e("",e);
                }
            }
        }


        /**
         * Posts the entity with HTTP/1.1 and a 5000 ms connect timeout, returning true only for
         * status 200; resultJson is set only when that response has a body. Any exception is
         * logged and gives false, and the connection manager is shut down on every path so this
         * client's connections are released.
         */
        public Boolean uploadFile(String url, ProgressOutHttpEntity pohe) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = null;
            httpClient.getParams().setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter("http.connection.timeout", 5000);

            HttpPost httpPost = new HttpPost(url);


            boolean result = false;
            httpPost.setEntity(pohe);

            try {
                httpResponse = httpClient.execute(httpPost);

               MyLogger.getLogger("all").d("repose ---->" + httpResponse.getStatusLine().getStatusCode());

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity httpEntity = httpResponse.getEntity();

                    if (httpEntity != null) {
                        resultJson = EntityUtils.toString(httpEntity, "utf-8");
                    }
                    result = true;
                }
            } catch (ClientProtocolException e) {
                MyLogger.getLogger("Exception").e("", e);
            } catch (ConnectTimeoutException e) {
                MyLogger.getLogger("Exception").e("", e);
            } catch (Exception e) {
                MyLogger.getLogger("Exception").e("", e);
            } finally {
                if (httpClient != null && httpClient.getConnectionManager() != null)
                    httpClient.getConnectionManager().shutdown();
            }
            return result;
        }

    }

}
