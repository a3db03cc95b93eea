/*
 * Asks the server to create a conference by posting caller and callee form fields through
 * HttpPostTask, then turns the JSON reply into a CreatConfInfo. The outcome goes to the
 * ITeleConferenceCallBack's onCreateMeeting on the main thread. setData must run before the task
 * executes so the fields are part of the request.
 */
package com.evrerel.ercs.teleconference.asynctask;

import com.evrerel.ercs.teleconference.ConferenceRequestStatus;
import com.evrerel.ercs.teleconference.ITeleConferenceCallBack;
import com.evrerel.ercs.teleconference.bean.CreatConfInfo;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

import org.json.JSONObject;

public class CreatConfTask extends HttpPostTask{
    ITeleConferenceCallBack cb;
    /**
     * With this constructor cb stays null, so the reply is parsed but nobody is told the result.
     */
    public CreatConfTask(){
        
    }
    public CreatConfTask(ITeleConferenceCallBack callback){
        this.cb=callback;
    }
    public void setData(String caller,String callee){
        addNameValuePair("caller",caller);
        addNameValuePair("callee",callee);
    }

    @Override
    protected void onPostExecute(String str) {
        try {
            JSONObject responseJson = new JSONObject(str);
            CreatConfInfo info = new CreatConfInfo();
            // The fallbacks passed in are 0 for status and null for the strings; a reply with
            // status 2, for example, reports FAILED but still hands over the parsed info.
            int status = CommonUtil.getJsonIntValue("status", 0, responseJson);
            String phone = CommonUtil.getJsonStringValue("phone", null, responseJson);
            String msg = CommonUtil.getJsonStringValue("msg", null, responseJson);
            String conferenceId = CommonUtil.getJsonStringValue("conferenceId", null, responseJson);
            
            info.setConferenceId(conferenceId);
            info.setMsg(msg);
            info.setPhone(phone);
            info.setStatus(status);
            if(cb!=null){
                if(status==1){
                    cb.onCreateMeeting(ConferenceRequestStatus.SUCCESS, info);                
                }else {
                    cb.onCreateMeeting(ConferenceRequestStatus.FAILED, info);
                }    
            }
            
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            MyLogger.getLogger("all").d("response content:" + str);
            if (cb != null) {
                cb.onCreateMeeting(ConferenceRequestStatus.FAILED, null);
            }
        }
    }


   
}
