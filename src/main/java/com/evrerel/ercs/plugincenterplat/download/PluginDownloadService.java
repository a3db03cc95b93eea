/*
 * Bound service that takes download requests over a Messenger and runs the matching DownloadTask
 * from the shared TaskPool. IncomingHandler stores the request fields and remembers the reply
 * Messenger, then startDownload posts a message carrying url and info to ServiceHandler.
 * ServiceHandler runs the pooled task for that URL, or creates one if the URL has none, on
 * executorFile. The static helpers cancel tasks in the same shared pool, and the service stops
 * itself on unbind.
 */
package com.evrerel.ercs.plugincenterplat.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.download.TaskPool;

import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginDownloadService extends Service {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * The request code PluginDownloadSDK sends with start requests, and the only code
     * IncomingHandler acts on.
     */
    public static final int ACTION_START_DOWNLOAD = 2002;
    private static final String KEY_ACTION = "action_message";
    private static MyLogger logger = MyLogger.getLogger("PluginDownloadService");
    private Executor executorImage = Executors.newFixedThreadPool(2);
    /**
     * Sized from the core count, so 4 cores give 2*4+1 = 9 threads for parallel file downloads.
     */
    private Executor executorFile = Executors.newFixedThreadPool(CPU_COUNT * 2 + 1);
    private int sdkVersion = Build.VERSION.SDK_INT;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private boolean mIsUnbind = false;
    private Context mContext = null;
    private Messenger mClient;
    private Handler mHandler = new ServiceHandler();

    private PluginInfo info;
    private boolean save2ext;
    private int type;
    private String url;
    private String fileName;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) executorImage).shutdown();
        ((ExecutorService) executorFile).shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsUnbind = true;
        stopService();
        return super.onUnbind(intent);
    }

    private void stopService() {
        if (mIsUnbind) {
            stopSelf();
        }
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            logger.v("@RegReceiver:get new intent...");
            // Always the replyTo of the latest request, and sendResult replies to it.
            mClient = msg.replyTo;
            Bundle bundle;
            switch (msg.what) {
                case ACTION_START_DOWNLOAD:
                    bundle = msg.getData();
                    // Values are kept in fields; ServiceHandler receives this request's url and
                    // info with its message.
                    save2ext = bundle.getBoolean("save2External");
                    type = bundle.getInt("type");
                    url = bundle.getString("url");
                    info = (PluginInfo) bundle.getParcelable("data");
                    // The fileName field is only used in startDownload's log line.
                    startDownload(fileName, info, save2ext, type, url);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Writes the result code into the message's own bundle before sending it to the last client.
     */
    private void sendResult(Message msg, int result) {
        try {
            msg.getData().putInt("result", result);
            mClient.send(msg);
        } catch (RemoteException e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    private void startDownload(String fileName, final PluginInfo info, boolean save2ext, int type, final String url) {
        logger.v("startDownload ... name:" + fileName + ",and change isDownloadStatus...");
        // The start is deferred: a message carrying url and info is queued to ServiceHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // url and info are packed as an Object[] in that order, and ServiceHandler unpacks
                // them by the same indexes.
                Message msg = mHandler.obtainMessage(0, new Object[]{url, info});
                msg.sendToTarget();
            }
        });
    }

    private final class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            logger.d("Handle message: " + msg.what);
            Object[] args = (Object[]) msg.obj;
            String url = (String) args[0];
            PluginInfo info = (PluginInfo) args[1];
            DownloadTask task = TaskPool.downloadTaskPool.get(url);
            if (task != null) {
                if (!task.isCancelled()) {
                    // Before Honeycomb, execute already ran tasks in parallel. From Honeycomb on
                    // it runs them one at a time, so executorFile is passed to keep them parallel.
                    if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                        task.execute(url);
                    } else {
                        task.executeOnExecutor(executorFile, url);
                    }
                }
            } else {
                // Made only when the URL has no pooled task yet. The file is named after the
                // plugin's action name and stored in the same update directory.
                task = TaskPool.getDownloadTask(mContext, url, PluginDownloadSDK.getWholeFilePathWithoutFileName(mContext), info.getPluginActionName() + ".apk", "apk", null);
                if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                    task.execute(url);
                } else {
                    task.executeOnExecutor(executorFile, url);
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 判断下载任务是否存在、可取消
     */
    public static boolean canCancelled(String keyMe) {
        // True only when the pool exists and holds keyMe.
        return TaskPool.downloadTaskPool != null && !TaskPool.downloadTaskPool.isEmpty() && TaskPool.downloadTaskPool.containsKey(keyMe);
    }

    /**
     * 取消并移除指定的下载任务
     *
     * @param key 任务键
     * @return 始终返回false
     */
    public static boolean cancelTask(String key) {
        // The key is removed even if cancel fails, for example on a finished task, so the next
        // start for that URL builds a new task.
        if (TaskPool.downloadTaskPool != null && !TaskPool.downloadTaskPool.isEmpty() && TaskPool.downloadTaskPool.containsKey(key)) {
            DownloadTask task = TaskPool.downloadTaskPool.get(key);
            if (task != null && task.cancel(true)) {
                logger.d("download task for " + key + " cancelled.");
            }
            TaskPool.downloadTaskPool.remove(key);
        }
        return false;
    }

    /**
     * 结束所有下载任务
     */
    private boolean cancelAllTask() {
        // Cancels every pooled task and empties the pool. Returns true only if there was anything
        // to cancel.
        if (TaskPool.downloadTaskPool != null && !TaskPool.downloadTaskPool.isEmpty()) {
            for (Iterator iterator = TaskPool.downloadTaskPool.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                DownloadTask task = TaskPool.downloadTaskPool.get(key);
                if (task != null && task.cancel(true)) {
                    logger.d("download task: " + task.getDownload_url() + " cancelled successfully!");
                }
            }
            TaskPool.downloadTaskPool.clear();
            return true;
        }
        return false;
    }
}
