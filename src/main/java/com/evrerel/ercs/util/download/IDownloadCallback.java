/*
 * Receives download stage events on the UI thread; depending on the event, url carries null, the
 * saved file path or a file name.
 */
package com.evrerel.ercs.util.download;

public interface IDownloadCallback {
    // 下载前
    public void onPrepareDownload(String url, int currentProgress);

    // 下载进度
    public void onDownloadProgress(String url, int currentProgress, int totalProgress);

    // 下载完成
    public void onFinishDownload(String url, int stateCode);

    // 下载取消
    public void onDownloadCancelled(String url, int currentProgress);

    public void onError(String url);
}
