/*
 * Holds one notice's five text fields and passes it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order (title, time,
 * content, picture URL, id), because a Parcel is read back by position. Adding a field means
 * changing both in step.
 */
package com.evrerel.ercs.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One notice of the notification list: title, time ("yyyy-MM-dd HH:mm:ss"), text, picture URL
 * and server id.
 */
public class NotificationMessage implements Parcelable {

    private String title;
    private String time;
    private String content;
    private String picURL;
    private String msgId;

    /**
     * Empty constructor for building a notice field by field through the setters.
     */
    public NotificationMessage() {
    }

    protected NotificationMessage(Parcel in) {
        title = in.readString();
        time = in.readString();
        content = in.readString();
        picURL = in.readString();
        msgId = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPicURL() {
        return picURL;
    }

    public void setPicURL(String picURL) {
        this.picURL = picURL;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(time);
        dest.writeString(content);
        dest.writeString(picURL);
        dest.writeString(msgId);
    }

    /**
     * Rebuilds notices through the Parcel constructor; newArray supplies typed arrays when notices
     * are parcelled as a list.
     */
    public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel in) {
            return new NotificationMessage(in);
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };
}
