/*
 * Installs a process-wide handler for uncaught exceptions that appends a timestamped crash record
 * to one log file and then ends the process, and later uploads that file and removes it once the
 * server reports success. collectCrashInfo must run first: it sets the static application and
 * crashLogFilePath that the other methods read, and keeps the handler that was the default before.
 * On a crash, uncaughtException calls handleException, which logs the throwable and calls
 * saveCrashInfo2File; that method builds the record and hands it to appendToFile. uploadCrashLog
 * reads the whole file into a POST task, whose UploadLogTask callback renames or deletes the file
 * when the reply status is 1.
 */
package com.evrerel.ercs;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 *
 * <br>Description: 拦截未捕获的异常，收集手机信息保存到sdcard和第三方平台
 */
public class RCSCrashHandler implements UncaughtExceptionHandler {
    /**
     * 系统默认的UncaughtException处理类
     */
    private static UncaughtExceptionHandler mDefaultHandler;
    /**
     * 上下文对象的引用
     */
    private static Application application;
    /**
     * 用于格式化日志中记录的时间
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * 崩溃信息日志文件路径
     */
    private static String crashLogFilePath = "";


    /**
     * 初始化,注册Context对象,
     *
     * @param app
     */
    public static void collectCrashInfo(Application app) {
        // Both values are static and are read by every other method, so this must be called before
        // any crash or upload; a later call replaces them for all later use.
        application = app;
        crashLogFilePath = RCSApp.MTC_CRASH_LOG_PATH + File.separator + "crash.log";

        //获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(new RCSCrashHandler());
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, so every real crash takes the
        // else branch; in the null case the earlier handler is used if one was captured, and
        // otherwise nothing more happens here.
        if (!handleException(ex)) {
            //如果我们没有处理则让系统默认的异常处理器来处理
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        } else {
            //如果自己处理了异常，则不会弹出错误对话框，则需要手动退出app
            //清除所有通知
            NotificationManager notificationManager = (NotificationManager) application
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The process ends here without the system crash dialog, so the app's own
            // notifications are cleared first rather than left in the status bar.
            notificationManager.cancelAll();
            // The analytics call comes before killProcess, because killing the own pid ends the
            // process at once and nothing after it is sure to run.
            YouMeng.onKillProcess(application);
            android.os.Process.killProcess(android.os.Process.myPid());
            // Reached only if killProcess has not already ended the process.
            System.exit(1);
        }

    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @param throwable *
     * @return true:如果处理了该异常信息;否则返回false
     */
    public boolean handleException(final Throwable throwable) {
        // A null throwable is reported as not handled, so uncaughtException falls back to the
        // earlier handler.
        if (throwable == null) {
            return false;
        }
        //记录终端错误日志
        MyLogger.getLogger("crash").e("crash", throwable);
        // The result of saving is not checked: true is returned even when the record could not be
        // written, so the process is still killed.
        saveCrashInfo2File(throwable);
        return true;
    }

    /**
     * 获取手机、硬件相关信息
     *
     * @return
     */
    public String getPhoneInfo() {
        StringBuffer phoneInfos = new StringBuffer();

        // Each TelephonyManager value is concatenated as it is after a newline, so a getter that
        // returns null shows as the text null; getters such as getDeviceId need the phone-state
        // permission and can throw SecurityException, which saveCrashInfo2File catches.
        TelephonyManager tm = (TelephonyManager) application.getSystemService(application.TELEPHONY_SERVICE);

        String DeviceId = "\nDeviceId(IMEI) = " + tm.getDeviceId();
        String DeviceSoftwareVersion = "\nDeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion();
        String Line1Number = "\nLine1Number = " + tm.getLine1Number();
        String NetworkCountryIso = "\nNetworkCountryIso = " + tm.getNetworkCountryIso();
        String NetworkOperator = "\nNetworkOperator = " + tm.getNetworkOperator();
        String NetworkOperatorName = "\nNetworkOperatorName = " + tm.getNetworkOperatorName();
        String NetworkType = "\nNetworkType = " + tm.getNetworkType();
        String PhoneType = "\nPhoneType = " + tm.getPhoneType();
        String SimCountryIso = "\nSimCountryIso = " + tm.getSimCountryIso();
        String SimOperator = "\nSimOperator = " + tm.getSimOperator();
        String SimOperatorName = "\nSimOperatorName = " + tm.getSimOperatorName();
        String SimSerialNumber = "\nSimSerialNumber = " + tm.getSimSerialNumber();
        String SimState = "\nSimState = " + tm.getSimState();
        String SubscriberId = "\nSubscriberId(IMSI) = " + tm.getSubscriberId();
        String VoiceMailNumber = "\nVoiceMailNumber = " + tm.getVoiceMailNumber();

        phoneInfos.append("------------------------------Phone information-----------------------------");
        phoneInfos.append(DeviceId);
        phoneInfos.append(DeviceSoftwareVersion);
        phoneInfos.append(Line1Number);
        phoneInfos.append(NetworkCountryIso);
        phoneInfos.append(NetworkOperator);
        phoneInfos.append(NetworkOperatorName);
        phoneInfos.append(NetworkType);
        phoneInfos.append(PhoneType);
        phoneInfos.append(SimCountryIso);
        phoneInfos.append(SimOperator);
        phoneInfos.append(SimOperatorName);
        phoneInfos.append(SimSerialNumber);
        phoneInfos.append(SimState);
        phoneInfos.append(SubscriberId);
        phoneInfos.append(VoiceMailNumber);
        // Two blank CRLF lines separate this block from the package block that follows it in the
        // record.
        phoneInfos.append("\r\n\r\n");

        return phoneInfos.toString();
    }

    /**
     * 获取程序版本信息、手机型号等信息
     *
     * @return
     */
    public String getPackageInfo() {

        StringBuffer infos = new StringBuffer();
        infos.append("------------------------------Package information-----------------------------");
        // A HashMap holds the entries, so the key=value lines come out in no fixed order.
        Map<String, String> infoMap = new HashMap<String, String>();
        try {
            PackageManager pm = application.getPackageManager();
            //获取程序版本信息
            PackageInfo pi = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is written as the text null instead of being left out.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infoMap.put("versionName", versionName);
                infoMap.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.getLogger("all").e("", e);
        }

        //获取全部系统信息
        Field[] buildField = Build.class.getDeclaredFields();
        // Every declared field of Build, such as MODEL, is read by reflection; the argument to get
        // is ignored for static fields, and a field that cannot be read is logged and left out
        // while the loop goes on.
        for (Field field : buildField) {
            try {
                field.setAccessible(true);
                infoMap.put(field.getName(), field.get("").toString());
            } catch (IllegalArgumentException e) {
                MyLogger.getLogger("all").e("", e);
            } catch (IllegalAccessException e) {
                MyLogger.getLogger("all").e("", e);
            }
        }

        // Each entry becomes one key=value line ending in CRLF.
        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            infos.append(key + "=" + value + "\r\n");
        }

        return infos.toString();
    }

    /**
     * 追加到文件
     */
    private static boolean appendToFile(String content) {
        // True means the content was appended and false means an IOException
        // occurred.
        boolean appended = true;
        // The file is created if needed and opened in append mode, so each crash adds its record
        // after the earlier ones until an upload removes the file; the writer is closed in finally
        // even when write fails, and a failed close is logged without changing the result.
        FileWriter fw = null;

        try {
            File file = new File(crashLogFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            fw = new FileWriter(crashLogFilePath, true);
            fw.write(content);
        } catch (IOException e) {
            MyLogger.getLogger("all").e("", e);
            appended = false;
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    MyLogger.getLogger("all").e("", e);
                }
            }
        }
        return appended;
    }

    /**
     * 保存错误信息到文件中
     *
     * @param ex
     * @return 写入文件成功返回true, 否则返回false
     */
    private boolean saveCrashInfo2File(Throwable ex) {

        // Local time in the yyyy-MM-dd HH:mm:ss pattern heads the record.
        String time = format.format(new Date());

        StringBuffer sb = new StringBuffer();

        //time format
        sb.append("---------------------------Time:" + time + "--------------------------\r\n");


        //phone info
        File tmpfile = new File(crashLogFilePath);
        try {
            // Device and package details are added only when this call creates the file, so a log
            // holding several crashes carries them once, in its first record; if createNewFile
            // throws, both are skipped and the stack trace is still written.
            if (!tmpfile.exists()) {
                tmpfile.createNewFile();
                // A SecurityException from the telephony getters drops only the phone block;
                // getPackageInfo still runs.
                try {
                    sb.append(getPhoneInfo());
                } catch (SecurityException e) {
                    MyLogger.getLogger("all").e("", e);
                }
                sb.append(getPackageInfo());
            }
        } catch (IOException e) {
            MyLogger.getLogger("all").e("", e);
        }

        //exception statck trace
        sb.append("----------------------------Exception statck trace:-----------------------------\r\n\r\n");
        try {
            // The stack trace, with its causes, is printed into an in-memory StringWriter so it
            // joins the same buffer as the header and details.
            Writer writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            MyLogger.getLogger("crash").e("crash", ex);
            ex.printStackTrace(pw);
            sb.append(writer.toString());
            sb.append("\r\n\r\n\r\n");
            pw.close();
            writer.close();
        } catch (IOException e) {
            MyLogger.getLogger("all").e("", e);
        }

        // The whole record goes out in one append, and its success is this method's result.
        return appendToFile(sb.toString());
    }

    /**
     * 上传崩溃日志
     *
     * @param version
     */
    public static void uploadCrashLog(String version) {
        // Nothing is sent when no log file exists, for example after an earlier upload removed it.
        File file = new File(crashLogFilePath);
        if (!(file.exists() && file.isFile())) {
            return;
        }

        HttpPostTask task = new UploadLogTask();
        task.addNameValuePair("platform", "Android");
        task.addNameValuePair("osversion", String.valueOf(Build.VERSION.SDK_INT));
        task.addNameValuePair("device", Build.MODEL);
        task.addNameValuePair("appversion", version);
        task.addNameValuePair("address", "");
        // The whole file is read at once on the calling thread and sent as a single form field;
        // address is always sent empty.
        task.addNameValuePair("loginfo", readFileToString(file));

        // executeOnExecutor runs the task on AsyncTask's shared thread pool instead of the serial
        // executor; URLHandler.getRequest gives the address for the errorlog request.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,URLHandler.getRequest("errorlog"));

    }


    /**
     * 读取文件内容
     *
     * @param file
     * @return
     */
    private static String readFileToString(File file) {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Lines are joined again with CRLF whatever the file used, so the result always ends
            // with CRLF when the file had text; on an exception the text read so far is returned,
            // and on OutOfMemoryError the content becomes just the word OutOfMemoryError so the
            // upload still carries a marker.
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\r\n");
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } catch (OutOfMemoryError e) {
            result = new StringBuilder("OutOfMemoryError");
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    MyLogger.getLogger("all").e("", e);
                }
            }
        }

        return result.toString();
    }


    /**
     * 上传日志的异步任务
     *
     */
    private static class UploadLogTask extends HttpPostTask {
        /**
         * Receives doInBackground's result; a response code other than 200 leaves the log in
         * place, so a later uploadCrashLog call sends it again.
         */
        @Override
        protected void onPostExecute(String value) {//参数：doInBackground方法返回的值

            if (getResponseCode() != HttpStatus.SC_OK) {
                return;
            }

            String status = "0";
            boolean tagUploadSuccess = false;

            try {
                //获取接口返回值
                status = new JSONObject(value).getString("status");
                if ("1".equalsIgnoreCase(status)) {
                    tagUploadSuccess = true;
                }

                if (tagUploadSuccess) {

                    // If the log file is already gone there is nothing to rename.
                    File file = new File(crashLogFilePath);
                    if (!(file.exists() && file.isFile())) {
                        return;
                    }

                    // In debug builds the uploaded log is kept under a timestamped crash_ name, so
                    // the next crash starts a new crash.log that again gets the device details.
                    if(RCSConfig.IS_DEBUG){
                        //如果是测试版本，保留日志，但是修改名称
                        file.renameTo(new File(crashLogFilePath.replace("crash.log","crash_"+CommonUtil.getCurrentTime("yyyy-MM-dd-HH:mm:ss")+".log")));
                    }else{
                        //更名并删除上传的文件
                        File newPathName = new File(crashLogFilePath + System.currentTimeMillis());
                        // The log is renamed to crash.log followed by the digits of
                        // System.currentTimeMillis() and then deleted, so the crash.log name is
                        // free for the next crash.
                        file.renameTo(newPathName);
                        newPathName.delete();
                    }

                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }


}
