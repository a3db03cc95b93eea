/*
 * Sends a POST and hands the raw reply string to a GetConfTimeCallBack. Any exception in that call
 * is caught and the reply is logged instead; this includes the null callback left by the
 * no-argument constructor.
 */
package com.evrerel.ercs.more.asynctask;

import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

public class GetConfTimeTask extends HttpPostTask {
    GetConfTimeCallBack cb;

    public GetConfTimeTask() {
    }

    public GetConfTimeTask(GetConfTimeCallBack getConfTimeCallBack) {
        cb = getConfTimeCallBack;
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            cb.onGetTime(s);
        } catch (Exception e) {
            MyLogger.getLogger("all").d("response content:" + s);
        }
    }
}
