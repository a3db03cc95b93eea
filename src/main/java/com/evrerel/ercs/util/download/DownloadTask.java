/*
 * Downloads one file over HTTP on an AsyncTask worker thread. It resumes from a ".temp" file by
 * sending a Range header. When the temp file reaches the expected length, it is either renamed to
 * the target file or, for an incremental package, applied as a binary patch to the old APK to
 * build the target. The UI-thread lifecycle methods pass each stage to the registered callbacks
 * and store it in downloadState. A static progressMap keyed by URL, shared by all instances, keeps
 * the last percentage so a later task for the same URL can report where it resumes; it is cleared
 * on success.
 */
package com.evrerel.ercs.util.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.evrerel.ercs.util.ApkFileBsPatch;
import com.evrerel.ercs.util.Constants;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * The optional first parameter replaces the URL. Progress values are bytes written and total
 * bytes. The result is the saved file path, a percentage string when cancelled mid-download, or
 * null on failure.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    private MyLogger logger = MyLogger.getLogger("DownTaskTask");//日志记录器
    /** 默认缓存 */
    private int DEFAULT_PREFETCH_CACHE = 8 * 1024;
    /** 下载路径 */
    public static final String EXTERNAL_CACHE_DIR = "/.SAFRCS/update/";
    /** 最多重新下载20次 */
    private int retryNum = 20;

    /** 文件下载URL */
    private String download_url;
    /** 文件保存路径 */
    private String path;
    /** 文件名称 */
    private String filename;
    /** 文件类型 */
    private String fileType = "apk";
    /** 老文件路径 */
    private String oldFile = "";
    /** 是否是增量包下载 */
    private boolean isDiffBsPatch = false;
    /** 文件总大小 */
    long fileTotalLength = 1;

    /**
     * Static, so it holds the target of whichever instance last entered doInBackground, not
     * necessarily this one.
     */
    private static File downloadFile;
    /** 上下文 */
    private Context mContext;
    /** 下载回调方法 */
    private List<IDownloadCallback> downloadCallbackList = new ArrayList<IDownloadCallback>();
    /** 存放文件下载进度列表 */
    private static Map<String, Integer> progressMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    /** 下载任务状态 */
    private int downloadState;

    /** 本地文件保存路径 */
    private String basepath;
    /** 临时文件 */
    private File tempFile;

    /**
     * Sets only the context and callback; the URL must then come from setDownload_url or from the
     * first execute parameter, and fileType stays "apk".
     */
    public DownloadTask(Context context, IDownloadCallback downloadCallback) {
        this.setmContext(context);
        this.addDownloadCallback(downloadCallback);
        basepath = getDataDir(context);
    }

    /**
     * Plain download: oldFile stays empty and isDiffBsPatch false, so the finished temp file is
     * renamed to the target.
     */
    public DownloadTask(Context context, String download_url, String path, String filename, String fileType,
            IDownloadCallback downloadCallback) {
        this.setmContext(context);
        this.setDownload_url(download_url);
        this.setPath(path);
        this.setFilename(filename);
        this.setFileType(fileType);
        this.addDownloadCallback(downloadCallback);
        basepath = getDataDir(mContext);
    }

    /**
     * Incremental form: when isDiffBsPatch is true, the downloaded file is a patch applied to
     * oldFile to produce the target, and oldFile is deleted afterwards.
     */
    public DownloadTask(Context context, String download_url, String path, String filename, String fileType,
            String oldFile, boolean isDiffBsPatch, IDownloadCallback downloadCallback) {
        this.setmContext(context);
        this.setDownload_url(download_url);
        this.setPath(path);
        this.setFilename(filename);
        this.setFileType(fileType);
        this.setDiffBsPatch(isDiffBsPatch);
        this.setOldFile(oldFile);
        this.addDownloadCallback(downloadCallback);
        basepath = getDataDir(mContext);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; the stored percentage for this URL (0 if
        // none) tells callbacks where a resumed download starts.
        downloadState = DownloaderState.PENDING;
        super.onPreExecute();
        if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
            int result = 0;
            // 判断当前任务是否曾经已经下载过，判断是否需要恢复下载
            if (progressMap.containsKey(download_url)) {
                result = progressMap.get(download_url);
            }

            for (int i = 0; i < downloadCallbackList.size(); i++) {
                downloadCallbackList.get(i).onPrepareDownload(null, result);
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // A non-null first parameter wins over the constructor URL; with neither, null is returned
        // and onPostExecute reports an error.
        if (params != null && params.length != 0 && params[0] != null) {
            download_url = params[0];
        } else {
            if (TextUtils.isEmpty(download_url)) {
                return null;
            }
        }
        String tempFilePath = null;
        File targetFile = getTargetFile(mContext, path, filename, download_url, fileType);
        downloadFile = targetFile;
        // An existing target counts as already downloaded, and its path is returned without any
        // request.
        if (targetFile.exists()) {
            return targetFile.getAbsolutePath();
        }
        // 临时文件
        tempFile = getTempFile(mContext, path, filename, download_url, fileType);
        // Bytes already in the temp file become the resume point, e.g. a 1000-byte temp file sends
        // "Range: bytes=1000-".
        long mOffset = getOffset(tempFile);
        int retryCount = retryNum;
        HttpURLConnection connection = null;
        RandomAccessFile tempFileRandomStream = null;
        OutputStream tempFileStream = null;
        boolean outputOpened = false;
        InputStream ins = null;
        // Every pass uses up one of the 20 attempts, including a 416 restart, an empty-length
        // reply and a caught exception.
        while (retryCount-- > 0) {
            try {
                MyLogger.getLogger().d("retryCount: " + retryCount);
                try {
                    URL url = new URL(download_url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(30 * 1000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    // 设置开始下载位置,断点续传
                    connection.setRequestProperty("Range", "bytes=" + mOffset + "-");
                    int resCode = connection.getResponseCode();
                    // 断点被拒绝(416)或被忽略(200)时，删除临时文件，从0重新下载
                    if (mOffset > 0 && (resCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE || resCode == HttpURLConnection.HTTP_OK)) {
                        tempFile.delete();
                        mOffset = 0;
                        if (resCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                            continue;
                        }
                    }
                    // Any other 4xx, including a 416 when nothing was being resumed, ends the task
                    // with null; 5xx and other codes fall through.
                    if (resCode >= 400 && resCode < 500) {
                        // 其他 4xx 错误，不重试
                        return null;
                    }
                    // getContentLength gives -1 when the length is unknown; that case and a zero
                    // length are retried at once, without the 3-second pause.
                    long serverFileLength = connection.getContentLength();
                    if (serverFileLength <= 0) {
                        // 服务器返回为0，重新下载 啥也不做，循环。。。
                    } else {
                        // The Content-Length of a ranged reply covers only the remaining bytes, so
                        // total = offset + length, e.g. 1000 + 4000 = 5000.
                        fileTotalLength = mOffset + serverFileLength;
                        // In "rwd" mode each write goes to the device synchronously, so the temp
                        // file length can serve as the next resume offset.
                        tempFileRandomStream = new RandomAccessFile(tempFile, "rwd");
                        tempFileRandomStream.seek(mOffset);
                        byte[] buf = new byte[getCacheSizeByNetType()];
                        long readnum = mOffset;
                        ins = connection.getInputStream();
                        // len starts at 0, so the first pass writes nothing and only reports the
                        // starting position. Each later pass writes the chunk read in the previous
                        // one, and a read of -1 ends the loop.
                        for (int len = 0; len != -1;) {
                            if (isCancelled()) {
                                break;
                            }
                            tempFileRandomStream.write(buf, 0, len);
                            readnum += len;
                            // Both byte counts are narrowed to int for the progress callbacks.
                            publishProgress((int) readnum, (int) fileTotalLength);
                            len = ins.read(buf);
                        }
                        // Completion is judged by the temp file length, not by end of stream, so a
                        // short body or a cancel leaves the partial file in place for a later
                        // resume.
                        if (tempFile.length() == fileTotalLength) {
                            progressMap.put(download_url, 100);
                            // 重命名 执行bsPatch
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            if (isDiffBsPatch) { // 增量包安装需要
                                // A non-zero return from the patch call counts as failure, and the
                                // downloaded patch file is kept in that case.
                                if (ApkFileBsPatch.applyPatchToOldApk(oldFile, targetFile.getAbsolutePath(),
                                        tempFile.getAbsolutePath()) != 0) {
                                    logger.d("ApkFileBsPatch.applyPatchToOldApk fail");
                                    return null;
                                } else {
                                    logger.d("ApkFileBsPatch.applyPatchToOldApk success");
                                }
                                // 删除旧版本的apk
                                File oldApkFile = new File(oldFile);
                                if (oldApkFile.exists()) {
                                    oldApkFile.delete();
                                }
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                tempFilePath = targetFile.getAbsolutePath();
                            } else {
                                // If renameTo returns false, tempFilePath stays null and
                                // onPostExecute reports an error.
                                if (tempFile.renameTo(targetFile)) {
                                    tempFilePath = targetFile.getAbsolutePath();
                                }
                            }
                            return tempFilePath;
                        } else {
                            // Floor of the percentage, e.g. 2500 of 5000 bytes gives 50; it is
                            // stored per URL so a later task can show it in onPrepareDownload.
                            int progress = (int) Math.floor((double) readnum / fileTotalLength * 100);
                            progressMap.put(download_url, progress);
                            // The percentage is returned as text so onCancelled can parse it.
                            if (isCancelled()) {
                                return String.valueOf(progress);
                            }
                        }

                    }
                } catch (Exception e) {
                    // A failure in the request or the copy is logged, then retried after a
                    // 3-second pause. cancel(true) interrupts that sleep, and the
                    // InterruptedException reaches the outer catch and ends the task.
                    MyLogger.getLogger("all").e("", e);
                    // 不管怎么样出了异常，重来
                    Thread.sleep(3000); // 3sec
                } finally {
                    if (outputOpened) {
                        tempFileStream.close();
                    }
                    // Streams are closed after each pass, so the next attempt reopens both the
                    // connection and the file.
                    if (tempFileRandomStream != null) {
                        tempFileRandomStream.close();
                    }
                    if (ins != null) {
                        ins.close();
                    }
                    connection.disconnect();
                }
            } catch (Exception e) {
                // 关闭资源或等待失败时结束任务
                MyLogger.getLogger("all").e("", e);
                return null;
            }
        }

        // Reached once all attempts are used up without a complete file; null leads to onError.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread for each publishProgress call, passing the same byte counts to
        // every callback.
        downloadState = DownloaderState.DOWNLOADING;
        if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
            for (int i = 0; i < downloadCallbackList.size(); i++) {
                int progress = values[0];
                int max = values[1];
                downloadCallbackList.get(i).onDownloadProgress(null, progress, max);
            }
        }

    }

    @Override
    protected void onCancelled(String result) {
        // Called instead of onPostExecute after a cancel. If result is not a number, including
        // null, Integer.valueOf throws NumberFormatException and the stored percentage is used
        // instead.
        downloadState = DownloaderState.DOWNLOAD_CANCELLED;
        int progress = 0;
        try {
            progress = Integer.valueOf(result);
        } catch (NumberFormatException e) {
            if (progressMap.containsKey(download_url)) {
                progress = progressMap.get(download_url);
            }
        }
        if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
            for (int i = 0; i < downloadCallbackList.size(); i++) {
                downloadCallbackList.get(i).onDownloadCancelled(null, progress);
            }
        }
        // Saved back so the next task for this URL reports this value in onPrepareDownload.
        progressMap.put(download_url, progress);
    }

    @Override
    protected void onPostExecute(String result) {
        // Any non-empty result counts as success and reaches onFinishDownload as the file path;
        // the progress entry is dropped since nothing remains to resume.
        if (result != null && !result.equals("")) {
            if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
                for (int i = 0; i < downloadCallbackList.size(); i++) {
                    downloadCallbackList.get(i).onFinishDownload(result, Constants.RESULT_OK);
                }
            }

            if (progressMap.containsKey(download_url)) {
                progressMap.remove(download_url);
            }

            downloadState = DownloaderState.DOWNLOAD_FINISHED;
        } else {
            if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
                for (int i = 0; i < downloadCallbackList.size(); i++) {
                    // onError receives a file name rather than a URL. When no URL was ever set,
                    // the raw filename field is used, because getFilename needs the URL.
                    downloadCallbackList.get(i).onError(TextUtils.isEmpty(download_url) ? filename : getFilename(download_url, filename, fileType));
                }
            }
            downloadState = DownloaderState.DOWNLOAD_ERROR;
        }
    }

    /**
     * 将下载任务从任务池中移除
     */
    private void removeTaskPool() {
        // Pool entries are keyed by URL, so this removes whatever task is pooled under this task's
        // URL.
        if (TaskPool.downloadTaskPool.containsKey(this.getDownload_url())) {
            TaskPool.downloadTaskPool.remove(this.getDownload_url());
        }
    }

    /**
     * 获取数据根目录，外部存储可用时用外部存储，否则用应用内部目录
     * 
     * @param context
     *            上下文
     * @return
     */
    public static String getDataDir(Context context) {
        String basepath = "";
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            basepath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // device can not save file data
            basepath = context.getFilesDir().getAbsolutePath();
        }
        return basepath;
    }

    /**
     * 路径不存在时，将其视为数据根目录下的相对路径
     */
    public static String getPath(Context mContext, String path) {
        // A null or empty path falls back to the default update directory. A path that does not
        // exist is taken as relative to getDataDir, so the default becomes the data root followed
        // by "/.SAFRCS/update/".
        if (path == null || "".equals(path)) {
            path = EXTERNAL_CACHE_DIR;
        }
        File file = new File(path);
        if (file.exists() == false) {
            path = getDataDir(mContext) + File.separator + path;
        }
        return path;
    }

    /**
     * 未指定文件名时从URL中取，缺少后缀时补上
     */
    public static String getFilename(String url, String filename, String fileType) {
        if (filename == null || "".equals(filename)) {
            if (url.startsWith("http://")) {
                url = url.replace("http://", "");
            }
            filename = url.substring(url.lastIndexOf("/") + 1);
        }
        // 此处暂无处理中文或转义字符
        if (!filename.endsWith("." + fileType)) {
            filename += "." + fileType;
        }
        return filename;
    }

    /**
     * Uses the same path and name rules as getTempFile, so the two files always sit side by side;
     * unlike getTempFile, it does not create the directory.
     */
    public static File getTargetFile(Context context, String path, String filename, String url, String fileType) {
        String path1 = getPath(context, path);
        String fileName1 = getFilename(url, filename, fileType);
        File file = new File(path1, fileName1);
        return file;
    }

    /**
     * The temp name is the target name plus ".temp". The directory is created here, so it exists
     * before doInBackground opens the file for writing.
     */
    public static File getTempFile(Context context, String path, String filename, String url, String fileType) { // 当前只做1线程来下载
        String path1 = getPath(context, path);
        String filename1 = getFilename(url, filename, fileType) + ".temp";
        File rootDir = new File(path1);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        File file = new File(path1, filename1);
        return file;
    }

    /**
     * Returns 0 when no temp file exists; an empty temp file is deleted and also gives 0.
     */
    public long getOffset(File tempFile) {
        long mOffset = 0;
        // 如果临时文件存在，以其长度作为offset
        if (tempFile.exists()) {
            mOffset = tempFile.length();
            // 如果offset文件长度为0，则删除这个文件
            if (mOffset == 0) {
                tempFile.delete();
            }
        }
        return mOffset;
    }

    /**
     * 获取读写缓存大小
     * 
     * @return
     */
    private int getCacheSizeByNetType() { 
        // Both branches return 8 KiB.
        int cacheSize = DEFAULT_PREFETCH_CACHE ;
        return mContext == null ? DEFAULT_PREFETCH_CACHE : cacheSize;

    }

    /**
     * 清空回调方法列表
     */
    public void clearDownloadListener() {
        downloadCallbackList.clear();
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
        basepath = getDataDir(mContext);
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Null and duplicate callbacks are ignored, so a listener handed in twice through TaskPool is
     * notified only once.
     */
    public void addDownloadCallback(IDownloadCallback callback) {
        if (callback != null && !downloadCallbackList.contains(callback)) {
            downloadCallbackList.add(callback);
        }
    }

    public void removeDownloadCallback(IDownloadCallback callback) {
        if (downloadCallbackList.contains(callback)) {
            downloadCallbackList.remove(callback);
        }
    }

    public List<IDownloadCallback> getDownloadCallbackList() {
        return downloadCallbackList;
    }

    /**
     * Replaces the list itself, dropping callbacks already added; the null checks before each
     * notification loop tolerate a null list.
     */
    public void setDownloadCallbackList(List<IDownloadCallback> downloadCallbackList) {
        this.downloadCallbackList = downloadCallbackList;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * The lifecycle methods store PENDING at start, DOWNLOADING on each progress update, then
     * FINISHED, CANCELLED or ERROR at the end.
     */
    public interface DownloaderState {
        public static final int PENDING = 301;
        public static final int QUERYING = 302;
        public static final int DOWNLOADING = 303;
        public static final int DOWNLOAD_FINISHED = 304;
        public static final int DOWNLOAD_CANCELLED = 305;
        public static final int DOWNLOAD_ERROR = 306;
    }

    public String getOldFile() {
        return oldFile;
    }

    public void setOldFile(String oldFile) {
        this.oldFile = oldFile;
    }

    public boolean isDiffBsPatch() {
        return isDiffBsPatch;
    }

    public void setDiffBsPatch(boolean isDiffBsPatch) {
        this.isDiffBsPatch = isDiffBsPatch;
    }

    /**
     * Null until some instance has entered doInBackground.
     */
    public static File getDownloadFile() {
        return downloadFile;
    }

}
