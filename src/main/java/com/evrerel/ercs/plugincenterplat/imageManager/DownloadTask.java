/*
 * Downloads one file over HTTP on an AsyncTask worker thread and returns it decoded as a Bitmap.
 * The file is written first to a ".temp" file and resumed with a Range header from that file's
 * length, then renamed to the target file once its length matches the expected total. Registered
 * callbacks are told of the saved progress, the start, each chunk, cancellation, and the final
 * success or error. A static map shared by every task holds each URL's last percentage. The static
 * path helpers resolve where the target and temp files live.
 */
package com.evrerel.ercs.plugincenterplat.imageManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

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

class DownloadTask extends AsyncTask<String, Integer, Bitmap> {
    // 默认的下载目录
    public final static String EXTERNAL_CACHE_DIR = "/.SAFRCS/update/";

    /**
     * Size in bytes of the read buffer used for each network read.
     */
    private int DEFAULT_PREFETCH_CACHE = 1024;

    private Context mContext;
    private String download_url;
    /**
     * Number of connection attempts per run; doInBackground counts down a copy, so the field keeps
     * its value.
     */
    private int retryNum = 5;

    private String filename;
    private String path;
    private String basepath;
    /**
     * Extension that getFilename appends when the name does not already end with it.
     */
    private String fileType = "apk";
    private String oldFile = "";
    private boolean isDiffBsPatch = false;

    private File tempFile;

    // 下载状态
    private int downloadState = DownloaderState.INIT;

    // 使用静态变量保存下载进度
    private static Map<String, Integer> progressMap = Collections.synchronizedMap(new HashMap<String, Integer>());

    // 下载回调
    private List<IDownloadCallback> downloadCallbackList = new ArrayList<IDownloadCallback>();

    /**
     * Replaced by offset plus content length before it is used as a divisor at the progress
     * calculation.
     */
    long fileTotalLength = 1;

    /**
     * This constructor sets no URL, so it must come from execute(url) or setDownload_url before
     * the task runs.
     */
    public DownloadTask(Context context, IDownloadCallback downloadCallback) {
        this.setmContext(context);
        this.addDownloadCallback(downloadCallback);
        this.basepath = getDataDir(context);
    }

    public DownloadTask(Context context, String downloadUrl, String path, String filename, String fileType, IDownloadCallback downloadCallback) {
        this.setmContext(context);
        this.setDownload_url(downloadUrl);
        this.setPath(path);
        this.setFilename(filename);
        this.setFileType(fileType);
        this.addDownloadCallback(downloadCallback);
        this.basepath = getDataDir(mContext);
    }

    /**
     * Besides the common fields, this constructor also records oldFile and the isDiffBsPatch flag,
     * which are then reachable through their getters.
     */
    public DownloadTask(Context context, String downloadUrl, String path, String filename, String fileType, String oldFile, boolean isDiffBsPatch, IDownloadCallback downloadCallback) {
        this.setmContext(context);
        this.setDownload_url(downloadUrl);
        this.setPath(path);
        this.setFilename(filename);
        this.setDiffBsPatch(isDiffBsPatch);
        this.setOldFile(oldFile);
        this.addDownloadCallback(downloadCallback);
        this.setFileType(fileType);
        this.basepath = getDataDir(mContext);
    }

    /*
     * 下载开始前运行，通知回调当前已保存的进度
     */
    @Override
    protected void onPreExecute() {
        downloadState = DownloaderState.PENDING;
        super.onPreExecute();
        // Callbacks receive the percentage stored by an earlier run for this URL, for example 25
        // after an interrupted attempt, or 0 when none is stored.
        if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
            int progress = 0;
            if (progressMap.containsKey(download_url)) {
                progress = progressMap.get(download_url);
            }
            for (int i = 0; i < downloadCallbackList.size(); i++) {
                downloadCallbackList.get(i).onPrepareDownload(null, progress);
            }
        }
    }

    private void memory() {
    }

    /*
     * 运行在后台的方法
     */
    @Override
    protected Bitmap doInBackground(String... params) {

        // 文件URL以参数形式传入
        if (params == null || params.length == 0 || params[0] == null) {
            // 防止这种情况，就是给出一个null参数，并且是新任务
            if (TextUtils.isEmpty(download_url)) {
                return null;
            }
        } else {
            // A non-null first execute argument overrides the URL given to the constructor.
            download_url = params[0];
        }
        File targetFile = getTargetFile(mContext, path, filename, download_url, fileType);

        // 如果文件已经存在，就直接返回
        if (targetFile.exists()) {
            Bitmap bitmap = null;
            for (int i = 0; i < downloadCallbackList.size(); i++) {
                bitmap = downloadCallbackList.get(i).onDownloadFinishBefore(BitmapFactory.decodeFile(targetFile.getAbsolutePath()));
            }
            return bitmap;
        }

        for (int i = 0; i < downloadCallbackList.size(); i++) {
            downloadCallbackList.get(i).onStartDownloadBefore();
        }
        tempFile = getTempFile(mContext, path, filename, download_url, fileType);
        // A 400-byte temp file gives an offset of 400, so the request below asks for "bytes=400-".
        long offset = getOffset(tempFile);//获得文件已下载的长度
        long mStart = System.currentTimeMillis();
        int retryTemp = this.retryNum; // 防止在下载过程中失败，然后自动便降低重试次数。
        try {
            // With retryNum 5 the body runs at most five times; a continue or a caught exception
            // moves to the next attempt.
            while (retryTemp-- > 0) {
                InputStream input = null;
                boolean isPush = true;
                OutputStream mLocalOutputStream = null;
                RandomAccessFile threadfile = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(download_url);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20 * 1000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // Sent even when offset is 0, where "bytes=0-" asks for the whole file.
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                    int statusCode = conn.getResponseCode();
                    // If the range is rejected or ignored, the temp file is discarded and the
                    // download starts again from 0.
                    if (offset > 0 && (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE || statusCode == HttpURLConnection.HTTP_OK)) {
                        tempFile.delete();
                        offset = 0;
                        if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                            continue;
                        }
                    }
                    // Any other 4xx response ends the task at once with no retry; other statuses carry on.
                    if(statusCode>=400&&statusCode<500){
                        // Returning here still runs the finally block, which closes the file and
                        // stream and disconnects.
                        return null;
                    }
                    long fileGainLength = conn.getContentLength();//获得剩下没下载的长度
                    // With an unknown or zero content length nothing is written and the loop moves
                    // to the next attempt.
                    if (fileGainLength > 0) {
                        // Content length covers only the remaining bytes, so an offset of 400 and
                        // a length of 600 give a total of 1000.
                        fileTotalLength = fileGainLength + offset;
                        // In "rwd" mode every write reaches storage synchronously, so the temp
                        // file length stays a valid resume point if the process stops.
                        threadfile = new RandomAccessFile(tempFile, "rwd");
                        // Appends after the bytes already on disk; after a 200 reset, offset is 0
                        // and writing starts at the beginning.
                        threadfile.seek(offset);// 设置开始写数据的位置
                        final byte buffer[] = new byte[getCacheSizeByNetType()];
                        int readLength = 0;
                        long already = offset;
                        input = conn.getInputStream();
                        // The first pass writes zero bytes and publishes the starting offset
                        // before any read; the loop ends at end of stream or on cancel.
                        while (readLength != -1 && !isCancelled()) {
                            threadfile.write(buffer, 0, readLength);
                            already += readLength;
                            publishProgress((int) already, (int) (fileTotalLength));
                            readLength = input.read(buffer);
                        }
                        // Completeness is judged by the file length on disk, not by the bytes
                        // counted in this attempt.
                        if (tempFile.length() == fileTotalLength) {
                            progressMap.put(download_url, 100);
                            // Clears any file at the target name so the rename can move the temp
                            // file into place.
                            if (targetFile.exists())
                                targetFile.delete();
                            // A failed rename returns null, which onPostExecute turns into an
                            // error.
                            if (tempFile.renameTo(targetFile)) {
                                isPush = false;
                                if (System.currentTimeMillis() - mStart < 500) {
                                }
                                Bitmap bitmap = null;
                                for (int i = 0; i < downloadCallbackList.size(); i++) {
                                    bitmap = downloadCallbackList.get(i).onDownloadFinishBefore(BitmapFactory.decodeFile(targetFile.getAbsolutePath()));
                                }
                                return bitmap;
                            } else {
                                return null;
                            }
                        } else {
                            // For example 300 of 1200 bytes stores 25, which a later task's
                            // onPreExecute reports for this URL.
                            int newProg = (int) (((double) already / fileTotalLength) * 100);
                            progressMap.put(download_url, newProg);
                            if (isCancelled())
                                return null;
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // An error inside one attempt is only logged, and the loop tries again.
                    MyLogger.getLogger("all").e("",e);
                } finally {
                    if (isPush && mLocalOutputStream != null) {
                        mLocalOutputStream = null;
                    }
                    if (threadfile != null) {
                        // A close that throws here leaves the inner try and is caught by the outer
                        // catch, which ends all remaining attempts.
                        threadfile.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("",e);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is the byte count written so far and progress[1] the expected total, both
        // from publishProgress.
        downloadState = DownloaderState.DOWNLOADING;
        if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
            for (int i = 0; i < downloadCallbackList.size(); i++) {
                downloadCallbackList.get(i).onDownloadProgress(null, progress[0], progress[1]);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
            for (int i = 0; i < downloadCallbackList.size(); i++) {
                downloadCallbackList.get(i).onDownloadCancelled(null, 0);
            }
        }
        downloadState = DownloaderState.DOWNLOAD_CANCELLED;
    }

    @Override
    protected void onCancelled(Bitmap bmp) {
        super.onCancelled(bmp);
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {

        // A non-null bitmap counts as success and is reported with code 200; a null result reports
        // the target filename, or the raw filename when the URL is empty.
        if (bmp != null && !bmp.equals("")) {
            if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
                for (int i = 0; i < downloadCallbackList.size(); i++) {
                    downloadCallbackList.get(i).onFinishDownload(bmp, 200);
                }
            }
            downloadState = DownloaderState.DOWNLOAD_FINISHED;
        } else {
            if (downloadCallbackList != null && downloadCallbackList.size() > 0) {
                for (int i = 0; i < downloadCallbackList.size(); i++) {
                    downloadCallbackList.get(i).onError(TextUtils.isEmpty(download_url) ? filename : getFilename(download_url,filename,fileType));
                }
            }
            downloadState = DownloaderState.DOWNLOAD_ERROR;
        }
    }

    private void removeTaskPool() {
        // Removes the entry keyed by this task's URL from TaskPool.downloadTaskPool when one is
        // present.
        if (TaskPool.downloadTaskPool.containsKey(getDownload_url())) {
            TaskPool.downloadTaskPool.remove(getDownload_url());
        }
    }

    /**
     * Returns the external storage root when it is mounted, otherwise the app's internal files
     * directory.
     */
    public static String getDataDir(Context context) {
        // 拿到外部存储目录:sdcard
        String state = Environment.getExternalStorageState();
        String basepath = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            basepath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();// sdcard路径
        } else {
            basepath = context.getFilesDir().getAbsolutePath();// File文件路径
        }

        return basepath;
    }

    public static String getPath(Context mContext, String path) {
        // A null or empty path falls back to EXTERNAL_CACHE_DIR. A path that does not exist as
        // given is taken as relative to getDataDir; its leading slash doubles the separator, which
        // File accepts.
        if (path == null || "".equals(path)) {
            path = EXTERNAL_CACHE_DIR;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            path = getDataDir(mContext) + File.separator + path;
        }
        return path;
    }

    public static String getFilename(String downloadUrl, String fileName, String type) {
        if (fileName == null || "".equals(fileName)) {
            if (downloadUrl.startsWith("http://")) {
                downloadUrl = downloadUrl.replace("http://", "");
            }
            downloadUrl = downloadUrl.replace("/", "");
            fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        }

        // For type "png", "x" becomes "x.png" while "x.png" is kept as is.
        if (!fileName.endsWith("." + type)) {
            fileName += ("." + type);
        }
        return fileName;
    }

    /**
     * 获得最终下载要放置的 File
     *
     * @param path
     * @param fileName
     * @return File
     */
    public static File getTargetFile(Context context, String path,
                                     String fileName, String url, String type) {
        // Does not create the directory; the download relies on getTempFile having created it,
        // since the temp file is renamed into the same directory.
        String _path = getPath(context, path);
        String _filename = getFilename(url, fileName, type);
        File targetFile = new File(_path, _filename);
        return targetFile;
    }

    /**
     * 获得下载时使用的临时 File，目录不存在则创建
     *
     * @param path
     * @param fileName
     * @return File
     */
    public static File getTempFile(Context context, String path,
                                   String fileName, String url, String type) {
        String _path = getPath(context, path);
        String _filename = getFilename(url, fileName, type) + ".temp";
        File dir = new File(_path);
        // Creates the directory so that RandomAccessFile can create the temp file inside it.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File tempFile = new File(_path, _filename);
        return tempFile;
    }

    /**
     * 获得文件的当前下载的长度
     *
     * @param tempFile
     * @return
     */
    public long getOffset(File tempFile) {
        long mOffset = 0;
        if (tempFile.exists()) {
            // 加载已下载数据大小
            mOffset = tempFile.length();
            // An empty temp file is deleted and yields offset 0, so the download starts from the
            // beginning.
            if (mOffset == 0x00) { // 空文件则删除
                tempFile.delete();
            }
        }
        return mOffset;
    }

    /**
     * 获取下载缓冲区大小
     *
     * @return
     */
    private int getCacheSizeByNetType() {
        // Both branches return DEFAULT_PREFETCH_CACHE, so the buffer is 1024 bytes whether or not
        // a context is set.
        Context mActivity = mContext;
        if (mActivity == null) {
            return DEFAULT_PREFETCH_CACHE;
        }
        return DEFAULT_PREFETCH_CACHE;
    }

    /**
     * 清空监听器
     */
    public void clearDownloadListener() {
        downloadCallbackList.clear();
    }
    public Context getmContext() {
        return mContext;
    }

    /**
     * Also recomputes basepath, so every constructor refreshes it through this setter.
     */
    public void setmContext(Context mContext) {
        this.mContext = mContext;
        this.basepath = getDataDir(mContext);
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

    public void addDownloadCallback(IDownloadCallback downloadCallback) {
        // Null callbacks and ones already registered are ignored, so each callback is notified at
        // most once per event.
        if (downloadCallback != null && !downloadCallbackList.contains(downloadCallback)) {
            downloadCallbackList.add(downloadCallback);
        }
    }

    public void removeDownloadCallback(IDownloadCallback downloadCallback) {
        if (downloadCallbackList.contains(downloadCallback)) {
            downloadCallbackList.remove(downloadCallback);
        }
    }

    public List<IDownloadCallback> getDownloadCallbackList() {
        return downloadCallbackList;
    }

    /**
     * The list must not be null when doInBackground runs, because its loops call size() on it
     * directly.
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

    public String getOldFile() {
        return oldFile;
    }

    public void setOldFile(String oldFile) {
        this.oldFile = oldFile;
    }

    public boolean isDiffBsPatch() {
        return isDiffBsPatch;
    }

    public void setDiffBsPatch(boolean diffBsPatch) {
        isDiffBsPatch = diffBsPatch;
    }

    /**
     * State codes from 300 to 306; the task moves through PENDING and DOWNLOADING and ends in
     * FINISHED, CANCELLED or ERROR.
     */
    public static interface DownloaderState {
        public static final int INIT = 300;
        public static final int PENDING = 301;
        public static final int QUERYING = 302;
        public static final int DOWNLOADING = 303;
        public static final int DOWNLOAD_FINISHED = 304;
        public static final int DOWNLOAD_CANCELLED = 305;
        public static final int DOWNLOAD_ERROR = 306;
    }
}
