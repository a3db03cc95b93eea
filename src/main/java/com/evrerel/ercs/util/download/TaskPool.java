/*
 * Keeps one download task per URL in a static Hashtable, so repeated requests for the same file
 * share one unfinished task and add their callbacks to it. A finished or cancelled task is
 * replaced by a new one on the next request. Entries are never removed here, so a lookup can
 * return a completed task. Cancellation uses cancel(true) and reports the outcome as one of four
 * codes.
 */
package com.evrerel.ercs.util.download;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class TaskPool {
    /**
     * Codes returned by cancelDownloadTask: no task for the URL, task already cancelled, cancel
     * returned false (as AsyncTask does once a task has completed), and cancelled.
     */
    public static final int DOWNLOAD_CANCEL_TASKNOTEXIST = 1;
    public static final int DOWNLOAD_CANCEL_TASKCANNOTCANCEL = 2;
    public static final int DOWNLOAD_CANCEL_TASKCANCELFAIL = 3;
    public static final int DOWNLOAD_CANCEL_TASKCANCELSUC = 4;

    /** 下载池 */
    public static Map<String, DownloadTask> downloadTaskPool = new Hashtable<String, DownloadTask>();

    /**
     * 获取下载任务
     * 
     * @param context
     *            当前上下文
     * @param downloadUrl
     *            下载路径，必填
     * @param path
     *            保存路径，选填
     * @param filename
     *            文件名，选填
     * @param fileType
     *            文件类型
     * @param oldFileUrl
     *            更新前版本文件
     * @param isDiffBsPatch
     *            是否是增量包下载
     * @param downloadCallback
     *            下载回调
     */
	public static DownloadTask 
	getDownloadTask(Context context, String downloadUrl, String path,
                    String filename, String fileType, String oldFileUrl, boolean isDiffBsPatch,
			IDownloadCallback downloadCallback) {
		// Tasks are not started here, so the caller must execute a new task; executing a reused
		// one that is already running makes AsyncTask throw IllegalStateException.
		DownloadTask downloadTask;
		// 判断当前任务是否已经存在
		if (downloadTaskPool.containsKey(downloadUrl)) {
			DownloadTask task = downloadTaskPool.get(downloadUrl);
			// 判断任务是否已结束或已取消
			if (task.getStatus() == AsyncTask.Status.FINISHED || task.isCancelled()) {
				// 添加新的任务
				downloadTask = new DownloadTask(context, downloadUrl, path,
                        filename, fileType, oldFileUrl, isDiffBsPatch, downloadCallback);
				// 将任务放入任务池
				downloadTaskPool.put(downloadUrl, downloadTask);
			} else {
				// A pending or running task is reused, so the path, filename, fileType and patch
				// arguments of this call are ignored and only the callback is added.
				downloadTask = downloadTaskPool.get(downloadUrl);
				// 添加回调方法
                downloadTask.addDownloadCallback(downloadCallback);
			}
		} else {
			// 添加新的任务 
			downloadTask = new DownloadTask(context, downloadUrl, path, filename,
                    fileType, oldFileUrl, isDiffBsPatch, downloadCallback);
			// 将任务放入任务池
			downloadTaskPool.put(downloadUrl, downloadTask);
		}
		return downloadTask;
	}

	/**
	 * 获取下载任务
	 * 
	 * @param context
	 *            上下文
	 * @param downloadUrl
	 *            下载路径，必填
	 * @param path
	 *            保存路径，选填
	 * @param filename
	 *            文件名，选填，如果没有，从下载url中取，没有后缀，加上后缀
	 * @param fileType
	 *            文件类型
	 * @param downloadCallback
	 *            下载回调
	 */
	public static DownloadTask getDownloadTask(Context context,
			String downloadUrl, String path, String filename, String fileType,
			IDownloadCallback downloadCallback) {
		// Plain download with no old file and no patching.
		return getDownloadTask(context, downloadUrl, path, filename, fileType,
				"",false, downloadCallback);
	}

	/**
	 * 通过url获取下载任务
	 * 
	 * @param downloadUrl
	 *            下载路径
	 * @return
	 */
	public static DownloadTask getDownloadTask(String downloadUrl) {
		// Returns whatever is pooled, including finished or cancelled tasks; null when the URL was
		// never requested.
		if (downloadTaskPool.containsKey(downloadUrl)) {
			return downloadTaskPool.get(downloadUrl);
		}
		return null;
	}

	/**
	 * 取消下载任务
	 * 
	 * @param downloadUrl
	 * @return
	 */
	public static int cancelDownloadTask(String downloadUrl) {
		int cancelDownloadResultType = -1;
		if (downloadTaskPool.containsKey(downloadUrl)) {
			DownloadTask task = downloadTaskPool.get(downloadUrl);
			if (!task.isCancelled()) {
				// cancel(true) also interrupts the worker thread; the task stays pooled until a
				// new request for its URL replaces it.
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
	 * 取消所有下载任务
	 */
	public static void cancelAllDownloadTask() {
		// Tasks that already finished are also passed to cancel, which has no effect on them.
		Iterator<String> its = downloadTaskPool.keySet().iterator();
		while (its.hasNext()) {
			DownloadTask task = downloadTaskPool.get(its.next());
			if (!task.isCancelled()) {
				task.cancel(true);
			}
		}
	}
}
