package com.evrerel.ercs.message;

/**
 * <p>
 * 用于监听上传和下载进度情况
 * </ p>
 */
public interface ProgressListener {
    /**
     * Takes a long so byte counts above 2 GB don't overflow.
     */
    public void transferred(long transferredBytes);
}
