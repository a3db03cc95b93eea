/*
 * Callback that receives a picture's scale as an int array.
 */
package com.evrerel.ercs.notification.callback;

public interface GetPictureCallback {
    void getPictureScale(int[] scale);
}
