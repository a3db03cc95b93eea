/*
 * Callback that receives the response text passed on by GetConfTimeTask.
 */
package com.evrerel.ercs.more.asynctask;

public interface GetConfTimeCallBack {
    public void onGetTime(String time);
}
