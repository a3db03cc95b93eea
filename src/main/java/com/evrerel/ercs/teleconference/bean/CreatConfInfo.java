/*
 * Plain holder for one conference-create reply. Callers fill it through setters and read the id,
 * message and phone back through getters, while status has only a setter and shows up only in
 * toString.
 */
package com.evrerel.ercs.teleconference.bean;

/**
 * Reply of the conference-create request: status (1 = created), host phone, message, conference id.
 */
public class CreatConfInfo {
    private String conferenceId;
    private String msg;
    private String phone;
    private int status;

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints every field, status included, so a whole reply can be logged in one line.
        return "CreatConfInfo [conferenceId=" + conferenceId + ", msg=" + msg + ", phone=" + phone + ", status=" + status + "]";
    }
}
