/*
 * Removes a member from a conference by posting confId, phone, caller and callee through
 * HttpPostTask. It reports the outcome to onKickMembers. setData must be called before execute.
 */
package com.evrerel.ercs.teleconference.asynctask;

import com.evrerel.ercs.teleconference.ConferenceRequestStatus;
import com.evrerel.ercs.teleconference.ITeleConferenceCallBack;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

import org.json.JSONObject;

public class KickTask extends HttpPostTask {
    ITeleConferenceCallBack cb;

    public KickTask() {

    }

    public KickTask(ITeleConferenceCallBack callback) {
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
            JSONObject responseJson = new JSONObject(str);
            // getInt throws when "status" is missing or not numeric, which sends that case to the
            // catch block and a FAILED report; the string "1" is coerced to 1 and succeeds.
            int resCode = responseJson.getInt("status");
            
            if(cb!=null){
                
                if(resCode==1){
                    cb.onKickMembers(ConferenceRequestStatus.SUCCESS);     
                }else {
                    cb.onKickMembers(ConferenceRequestStatus.FAILED);
                }
            }           
        } catch (Exception e) {
            MyLogger.getLogger("all").d("response content:" + str);
            if (cb != null) {
                cb.onKickMembers(ConferenceRequestStatus.FAILED);
            }
        }
    }
}
