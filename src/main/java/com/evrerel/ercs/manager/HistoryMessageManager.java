/*
 * Fetches a page of one-to-one or group chat history over HTTP from the host given by
 * getHmsAddress and turns the JSON reply into Message objects. The public getChatMessages and
 * getGroupChatMessages fill in the caller's own account, the starting GUID, a count and direction
 * "1", and pass them to getHistoryMessage. That method picks the endpoint, builds the JSON body
 * and starts a RequestHistoryMsg. The task's onPostExecute reports back through
 * HistoryMessageCallback with Success, Error or RequestedAll.
 */
package com.evrerel.ercs.manager;

import android.text.TextUtils;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.smackx.XMPPLoginConfig;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.evrerel.ercs.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import com.evrerel.ercs.util.StringUtils;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistoryMessageManager {
    private static MyLogger sLogger  = MyLogger.getLogger("HistoryMessageManager");
    private static HistoryMessageManager instance;
    /**
     * Error kinds passed as the first argument of HistoryMessageCallback.Error: ERROR_RESPONSE
     * comes with the HTTP status code, ERROR_DATA_RESOLVE with -1.
     */
    public static int ERROR_RESPONSE = 0 ;
    public static int ERROR_DATA_RESOLVE = 1 ;


    private HistoryMessageManager() {
    }

    public static HistoryMessageManager getInstance() {
        synchronized (HistoryMessageManager.class) {
            if (instance == null) {
                instance = new HistoryMessageManager();
            }
        }
        return instance;
    }

    /**
     * @param type  0单聊 1群聊
     */
    private void getHistoryMessage(String to, String from, String begin, String end, String limit, String direction,int type, HistoryMessageCallback historyCallback) {
        RequestHistoryMsg requestHistoryMsg = new RequestHistoryMsg(historyCallback);
        String url = null ;
        String localhost = XMPPLoginConfig.getInstance().getHmsAddress();
        JSONObject jsonObject = new JSONObject();
        try {
            // Type 0 sends the peer as "to" to selectchat and type 1 sends it as "group" to
            // selectgroup, both with the app key added; for any other type url stays null, the
            // request is never executed and the callback is never called.
            if(type == 0){
                url = "http://"+ localhost +"/hms/manage/selectchat";
                jsonObject.put("to", StringUtils.getStringWithAppKey(to));
            }else if(type == 1){
                url = "http://"+ localhost +"/hms/manage/selectgroup";
                jsonObject.put("group", StringUtils.getStringWithAppKey(to));
            }
            jsonObject.put("from", from);
            jsonObject.put("begin", begin);
            // Both public callers send end as an empty string, so the server gets only a start
            // point, a limit and a direction.
            jsonObject.put("end", end);
            jsonObject.put("limit", limit);
            jsonObject.put("direction", direction);
            requestHistoryMsg.addJsonEntity(jsonObject.toString());
            requestHistoryMsg.addHeadValuePair("Content-Type", "application/json");
            sLogger.e(url);
            sLogger.e( jsonObject.toString());
            if(!TextUtils.isEmpty(url)){
                requestHistoryMsg.execute(url);
            }
        } catch (JSONException e) {
            MyLogger.getLogger("all").e("",e );
        }

    }
    /**
     * Requests up to count one-to-one messages with the given peer, starting from beginGuid, for
     * the account held in ProfileDO.
     */
    public void getChatMessages(String to, String beginGuid, int count,HistoryMessageCallback historyCallback) {
        getHistoryMessage(to, ProfileDO.getInstance().imacct,beginGuid, "", ""+count, "1",0,historyCallback);
    }
    public void getGroupChatMessages(String to, String beginGuid, int count,HistoryMessageCallback historyCallback) {
        getHistoryMessage(to, ProfileDO.getInstance().imacct, beginGuid, "", ""+count, "1",1,historyCallback);
    }
    public interface HistoryMessageCallback {
        void Success(List<Message> list);
        void Error(int errortype ,int responseCode );
        void RequestedAll();
    }
    /**
     * Holds the callback for one request; each call to getHistoryMessage creates a new task, so
     * tasks never share a callback.
     */
    private class RequestHistoryMsg extends HttpPostTask {
        private HistoryMessageCallback callback  ;
        public RequestHistoryMsg(HistoryMessageCallback historyCallback) {
            this.callback  = historyCallback;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result is reported as ERROR_DATA_RESOLVE with code -1 rather than as a
            // response error.
            if(result != null ){
                super.onPostExecute(result);
                sLogger.e("getResponseCode:" + getResponseCode());
                sLogger.d("返回结果:" + result);
                if (getResponseCode() != HttpStatus.SC_OK) {
                    callback.Error(ERROR_RESPONSE, getResponseCode());
                } else {
                    
                    // A literal "[]" body means nothing more is stored, so only RequestedAll fires
                    // and Success is not called.
                    if (getResponseCode() == HttpStatus.SC_OK && result.equals("[]")) {
                        callback.RequestedAll();
                    } else {
                        try {
                            JSONArray json = new JSONArray(result);
                            // A page shorter than ten entries is treated as the last one:
                            // RequestedAll fires first and Success may still follow, so 7 entries
                            // give RequestedAll and then Success with up to 7 messages.
                            if(json.length() < 10 ){
                                callback.RequestedAll();
                            }
                            List<Message> msgList = new ArrayList<Message>();
                            // Walks the array from the end, so the list handed to Success is in
                            // reverse server order; each sender has its app key removed, and
                            // messages equal to one already kept are dropped.
                            for (int i = json.length()-1; i >= 0; i--) {
                                Message msg = resolveMessage(json.get(i).toString());
                                if (msg != null) {
                                    msg.setFrom(StringUtils.removeAppKey(msg.getFrom()));

                                    if (!msgList.contains(msg)) {
                                        msgList.add(msg);
                                    }
                                }
                            }
                            // If no entry yields a message and the page had ten or more entries,
                            // no callback fires for this response.
                            if (callback != null && msgList.size()>0) {
                                callback.Success(msgList);
                            } 
                        } catch (Exception e) {
                            callback.Error(ERROR_DATA_RESOLVE,-1);
                        }
                        
                    }
                }
            }else{
                callback.Error(ERROR_DATA_RESOLVE,-1);
            }
        }

        /**
         * Unlike the parser in FailMessageManager, this one lets parse errors propagate, so one
         * bad entry makes the whole page fail with ERROR_DATA_RESOLVE.
         */
        private Message resolveMessage(String xml) throws Exception {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while ((eventType != XmlPullParser.END_DOCUMENT)) {
                if(eventType == XmlPullParser.START_TAG){
                    if(parser.getName().equals("message")){
                        Message message = Message.of(PacketParserUtils.parseMessage(parser));
                        return message;
                    }
                }
                eventType = parser.next();
            }
            return  null ;
        }
    }

}
