/*
 * Sends a phone number as the "phone" form field through HttpPostTask and passes the raw response
 * string to GetCodeCallback.onGetCode.
 */
package com.evrerel.ercs.register.asynctask;

import com.evrerel.ercs.register.callback.GetCodeCallback;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

public class GetVerificationCodeTask extends HttpPostTask {

    /**
     * Leaves cb null, so the callback call in onPostExecute throws, and that exception is caught
     * and logged.
     */
    public GetVerificationCodeTask() {
        super();
    }

    GetCodeCallback cb;

    public GetVerificationCodeTask(GetCodeCallback cb) {
        super();
        this.cb = cb;
    }

    public void setData(String phonenum) {
        addNameValuePair("phone", phonenum);
    }

    @Override
    protected void onPostExecute(String result) {
        // Any exception from the callback is logged to the "all" logger instead of being
        // propagated.
        try {
            cb.onGetCode(result);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

}
