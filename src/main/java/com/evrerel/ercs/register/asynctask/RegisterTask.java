/*
 * Posts a single "content" form field through HttpPostTask and passes the raw response string to
 * RegisterCallback.onRegister.
 */
package com.evrerel.ercs.register.asynctask;

import com.evrerel.ercs.register.callback.RegisterCallback;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

public class RegisterTask  extends HttpPostTask {

    /**
     * Leaves cb null, so the later callback call throws, and that exception is caught and logged.
     */
    public RegisterTask() {
        super();
    }

    RegisterCallback cb;

    public RegisterTask(RegisterCallback cb) {
        super();
        this.cb = cb;
    }
    
    public void setData(String content) {
        addNameValuePair("content", content);
    }

    @Override
    protected void onPostExecute(String result) {
        // Exceptions thrown by the callback are logged rather than propagated.
        try {
            cb.onRegister(result);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }
}
