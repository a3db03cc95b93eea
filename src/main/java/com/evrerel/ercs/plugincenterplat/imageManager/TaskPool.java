/*
 * Keeps one DownloadTask per url in a shared static table, so repeated requests for the same url
 * share a single download, and it can cancel either one url or all of them. getDownloadTask either
 * reuses a task that is still running or pending and adds the caller's callback, or puts a new
 * task in its place. Starting a new task is left to the caller. The cancel methods report their
 * outcome as one of the four DOWNLOAD_CANCEL_* codes.
 */
package com.evrerel.ercs.plugincenterplat.imageManager;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Description: download task pool
 * 目前可实现功能：1、取消线程池中所有下载任务 2、取消线程池中关键字key对应的任务
 * </p>
 */
class TaskPool {
    /**
     * Maps each url to its latest task. Entries are replaced but never removed, so finished and
     * cancelled tasks stay in the table until the same url is requested again.
     */
    public static Map<String, DownloadTask> downloadTaskPool = new Hashtable<String, DownloadTask>();
    public static final int DOWNLOAD_CANCEL_TASKNOTEXIST = 1;
    public static final int DOWNLOAD_CANCEL_TASKCANNOTCANCEL = 2;
    public static final int DOWNLOAD_CANCEL_TASKCANCELFAIL = 3;
    public static final int DOWNLOAD_CANCEL_TASKCANCELSUC = 4;
    static int tag = 1;


    public static DownloadTask getDownloadTask(Context context,
                                                  String download_url, String path, String filename,
                                                  String fileType, String oldFile, boolean isDiffBsPatch,
                                                  IDownloadCallback downloadCallback) {
        DownloadTask downloadTask = null;
        // A new task is created when no task exists for the url or the stored one is FINISHED or cancelled.
        // Otherwise the running or pending task is reused and the callback is appended, so every
        // caller for the url is notified.
        if (!downloadTaskPool.containsKey(download_url)) {
            downloadTask = new DownloadTask(context, download_url, path,
                    filename, fileType, oldFile, isDiffBsPatch, downloadCallback);
            downloadTaskPool.put(download_url, downloadTask);
            tag = 0;
        } else {
            DownloadTask task = downloadTaskPool.get(download_url);
            // An AsyncTask that is FINISHED or cancelled cannot be executed again, so a new task
            // takes its place under the same url.
            if (task.getStatus() == AsyncTask.Status.FINISHED || task.isCancelled()) {
                downloadTask = new DownloadTask(context, download_url, path,
                        filename, fileType, oldFile, isDiffBsPatch, downloadCallback);
                downloadTaskPool.put(download_url, downloadTask);
                tag = 0;
            } else {
                downloadTask = downloadTaskPool.get(download_url);
                // Callbacks pile up on the shared task, one for each request made for the url
                // while that task is live.
                downloadTask.addDownloadCallback(downloadCallback);
            }
        }
        return downloadTask;
    }

    public static DownloadTask getDownloadTask(Context context,
                                                  String download_url, String path, String filename,
                                                  String fileType, IDownloadCallback downloadCallback) {
        // Uses an empty oldFile and isDiffBsPatch set to false.
        return getDownloadTask(context, download_url, path, filename, fileType,
                "", false, downloadCallback);
    }


    public static DownloadTask getDownloadTask(String download_url) {
        // Returns null for an unknown url. An entry that is found may be a finished or cancelled
        // task.
        return downloadTaskPool.containsKey(download_url) ? downloadTaskPool
                .get(download_url) : null;
    }

    /**
     * @param download_url key
     * @description:取消线程池key下载对应的URL
     */
    public static int cancelDownloadTask(String download_url) {
        int cancelDownloadResultType;
        if (downloadTaskPool.containsKey(download_url)) {
            DownloadTask task = downloadTaskPool.get(download_url);
            // An already-cancelled task yields 2. Otherwise cancel(true), which may interrupt the
            // running thread, yields 4 on success or 3 when AsyncTask refuses, for example because
            // the task has already completed. An unknown url yields 1.
            if (!task.isCancelled()) {
                if (task.cancel(true)) {
                    cancelDownloadResultType = DOWNLOAD_CANCEL_TASKCANCELSUC;
                } else {
                    cancelDownloadResultType = DOWNLOAD_CANCEL_TASKCANCELFAIL;
                }

            } else {
                cancelDownloadResultType = DOWNLOAD_CANCEL_TASKCANNOTCANCEL;
            }
        } else {
            cancelDownloadResultType = DOWNLOAD_CANCEL_TASKNOTEXIST;
        }
        return cancelDownloadResultType;
    }

    /**
     * @description:取消线程池中所有下载任务
     */
    public static void cancelAllDownloadTask() {
        // Walks the key set directly, skipping tasks that are already cancelled. The entries stay
        // in the table after they are cancelled.
        Iterator<String> its = downloadTaskPool.keySet().iterator();
        String key;
        DownloadTask task;
        while (its.hasNext()) {
            key = its.next();
            task = downloadTaskPool.get(key);
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

}
