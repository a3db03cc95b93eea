package com.evrerel.ercs.plugincenterplat.imageManager;

import android.graphics.Bitmap;

/**
 * onStartDownloadBefore and onDownloadFinishBefore run on the background thread. The other methods
 * are called from AsyncTask's UI-thread hooks.
 */
interface IDownloadCallback {

    /**
     * 准备下载
     *
     * @param downloadUrl
     * @param progress 已保存的下载进度
     */
    void onPrepareDownload(String downloadUrl, int progress);

    /**
     * 下载成功完成
     *
     * @param bmp
     * @param error_code
     */
    void onFinishDownload(Bitmap bmp, int error_code);

    /**
     * 取消下载
     *
     * @param downloadUrl
     * @param error_code
     */
    void onDownloadCancelled(String downloadUrl, int error_code);

    /**
     * 下载进度回调
     *
     * @param downloadUrl 正在下载的URL
     * @param downloaded  已下载数据
     * @param whole
     */
    void onDownloadProgress(String downloadUrl, int downloaded, int whole);

    /**
     * 下载完成前调用
     *
     * @param bitmap 已下载的图像
     * @return 作为下载结果的图像
     */
    Bitmap onDownloadFinishBefore(Bitmap bitmap);

    /**
     * 错误
     */
    void onError(String downloadUrl);

    /**
     * 开始下载前调用
     */
    void onStartDownloadBefore();
}
