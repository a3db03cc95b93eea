/*
 * Holds one reminder row as strings, with a getter and setter per column. It moves between
 * components as a Parcelable, the form ReminderManager uses to attach the chosen reminder to the
 * alarm intent. Fields are written and read in one fixed order.
 */
package com.evrerel.ercs.Reminder.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the reminder table. alarm_date is "yyyy-MM-dd" (once), a weekday list such as "1,2,3"
 * (0 = Sunday) or "|d" (monthly); alarm_time is "HH:mm"; ahead_time is in minutes.
 */
public class Reminder implements Parcelable {
    private String pa_uuid;
    private String text;
    private String type;
    private String alarm_uuid;
    /**
     * No format check here; the code that reads these parses them where they are used.
     */
    private String alarm_date;
    private String alarm_time;
    /**
     * Minutes as text; ReminderManager treats null or empty as no lead time.
     */
    private String ahead_time;
    private String read;
    private String hasnotice;

    public String getPa_uuid() {
        return pa_uuid;
    }

    public void setPa_uuid(String pa_uuid) {
        this.pa_uuid = pa_uuid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAlarm_uuid() {
        return alarm_uuid;
    }

    public void setAlarm_uuid(String alarm_uuid) {
        this.alarm_uuid = alarm_uuid;
    }

    public String getAlarm_date() {
        return alarm_date;
    }

    public void setAlarm_date(String alarm_date) {
        this.alarm_date = alarm_date;
    }

    public String getAlarm_time() {
        return alarm_time;
    }

    public void setAlarm_time(String alarm_time) {
        this.alarm_time = alarm_time;
    }

    public String getAhead_time() {
        return ahead_time;
    }

    public void setAhead_time(String ahead_time) {
        this.ahead_time = ahead_time;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getHasnotice() {
        return hasnotice;
    }

    public void setHasnotice(String hasnotice) {
        this.hasnotice = hasnotice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR field for field; a new field has to
        // go at the same position in both, or every later field is read into the wrong slot.
        dest.writeString(pa_uuid);
        dest.writeString(text);
        dest.writeString(type);
        dest.writeString(alarm_uuid);
        dest.writeString(alarm_date);
        dest.writeString(alarm_time);
        dest.writeString(ahead_time);
        dest.writeString(read);
        dest.writeString(hasnotice);
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            // Fields are assigned directly in write order; a null string survives the round trip
            // as null.
            Reminder r = new Reminder();
            r.pa_uuid = in.readString();
            r.text = in.readString();
            r.type = in.readString();
            r.alarm_uuid = in.readString();
            r.alarm_date = in.readString();
            r.alarm_time = in.readString();
            r.ahead_time = in.readString();
            r.read = in.readString();
            r.hasnotice = in.readString();
            return r;
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };
}
