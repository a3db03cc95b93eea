/*
 * Posts a phone number, verification code and password as the "phone", "verifyCode" and "psd" form
 * fields through HttpPostTask. The raw response string goes to VerifyCallback.onVerify.
 */
package com.evrerel.ercs.register.asynctask;

import com.evrerel.ercs.register.callback.VerifyCallback;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

public class VerifyTask extends HttpPostTask {

    /**
     * Leaves cb null, so onPostExecute's callback call throws, and that exception is caught and
     * logged.
     */
    public VerifyTask() {
        super();
    }

    VerifyCallback cb;

    public VerifyTask(VerifyCallback cb) {
        super();
        this.cb = cb;
    }

    public void setData(String phonenum, String verifyCode, String password) {
        addNameValuePair("phone", phonenum);
        addNameValuePair("verifyCode", verifyCode);
        addNameValuePair("psd", password);
    }

    @Override
    protected void onPostExecute(String result) {
        // Exceptions thrown by the callback are logged rather than propagated.
        try {
            cb.onVerify(result);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

}
