/*
 * Adds a member to an existing conference by posting confId, phone, caller and callee through
 * HttpPostTask. It reports SUCCESS or FAILED to onAddMeetingMembers once the JSON reply is read.
 * setData must be called before execute.
 */
package com.evrerel.ercs.teleconference.asynctask;

import com.evrerel.ercs.teleconference.ConferenceRequestStatus;
import com.evrerel.ercs.teleconference.ITeleConferenceCallBack;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

import org.json.JSONObject;

public class JoinConfTask extends HttpPostTask {
    ITeleConferenceCallBack cb;

    public JoinConfTask() {

    }

    public JoinConfTask(ITeleConferenceCallBack callback) {
        this.cb = callback;
    }

    public void setData(String confId,String phone,String caller,String callee) {
        addNameValuePair("confId", confId);
        addNameValuePair("phone", phone);
        addNameValuePair("caller", caller);
        addNameValuePair("callee", callee);
    }

    @Override
    protected void onPostExecute(String str) {
        try {
            JSONObject response = new JSONObject(str);
            // Only a status of 1 counts as success; anything else, including the fallback 0 passed
            // for a missing key, reports FAILED.
            int status = CommonUtil.getJsonIntValue("status", 0, response);
            if (cb != null) {               
                if (status == 1) {
                    cb.onAddMeetingMembers(ConferenceRequestStatus.SUCCESS);
                } else {
                   cb.onAddMeetingMembers(ConferenceRequestStatus.FAILED);
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").d("response content:" + str);
            if (cb != null) {
                cb.onAddMeetingMembers(ConferenceRequestStatus.FAILED);
            }
        }

    }

  
}
