/*
 * Holds one participant's state as pushed by the conference server: phone, status code, speak,
 * mute and caller flags, and begin and end values. Besides getters and setters, parsePushMessage
 * fills the fields from a JSON object.
 */
package com.evrerel.ercs.teleconference.bean;

import com.evrerel.ercs.util.MyLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantInfo {
    /**
     * Read from the "callee" key; it is the phone key that Conference and TeleConferenceManager
     * use for lookups.
     */
    private String phoneNum;
    /**
     * Kept as a string code; other classes compare it against "0", "1", "2" and "5".
     */
    private String status;
    private boolean speak;
    private boolean iscaller;
    private boolean mute;
    private String begin;
    private String end;

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isSpeak() {
        return speak;
    }

    public void setSpeak(boolean speak) {
        this.speak = speak;
    }

    public boolean isIscaller() {
        return iscaller;
    }

    public void setIscaller(boolean iscaller) {
        this.iscaller = iscaller;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return "ParticipantInfo [phoneNum=" + phoneNum + ", status=" + status + ", speak="
                + speak + ", iscaller=" + iscaller + ", mute=" + mute + ", begin=" + begin
                + ", end=" + end + "]";
    }
    
    /**
     * Only keys that are present overwrite fields, so a reused instance keeps older values for
     * absent keys. Boolean keys are read as strings and go through Boolean.parseBoolean: a JSON
     * true or "TRUE" gives true, and anything else, such as "1", gives false. A JSONException
     * stops parsing at that key, keeps the fields already set, and is only logged.
     */
    public void parsePushMessage(JSONObject msgObj){
        try {
            if(msgObj.has("callee")){
                this.phoneNum=msgObj.getString("callee");
            }
            if(msgObj.has("status")){
                this.status=msgObj.getString("status");
            }
            if(msgObj.has("speak")){
                this.speak=Boolean.parseBoolean(msgObj.getString("speak"));
            }
            if(msgObj.has("iscaller")){
                this.iscaller=Boolean.parseBoolean(msgObj.getString("iscaller"));
            }
            if(msgObj.has("begin")){
                this.begin=msgObj.getString("begin");
            }
            if(msgObj.has("mute")){
                this.mute=Boolean.parseBoolean(msgObj.getString("mute"));
            }
            if(msgObj.has("end")){
                this.end=msgObj.getString("end");
            }
        } catch (JSONException e) {
            MyLogger.getLogger("all").e("",e);
        }
        
        
    }

}
