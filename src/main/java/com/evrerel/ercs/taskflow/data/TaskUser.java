/*
 * Holds a status author's id, name and logo URL, built from JSON or passed between components as a
 * Parcelable.
 */
package com.evrerel.ercs.taskflow.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrerel.ercs.taskflow.util.ConstanceValue;

import org.json.JSONObject;

/**
 * Author of a task status: uid, name and logo url.
 */
public class TaskUser implements Parcelable {
	private String userID;
	private String userName;
	private String userLogo;

	public TaskUser(String userID, String userName, String userLogo) {
		this.userID = userID;
		this.userName = userName;
		this.userLogo = userLogo;
	}

	public TaskUser(JSONObject jobj) {
		// optString yields "" for missing keys, so a user parsed from JSON never has null fields.
		this(jobj.optString(ConstanceValue.UID), jobj.optString(ConstanceValue.USER_NAME),
				jobj.optString(ConstanceValue.USER_LOGO));
	}

	public String getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is id, name, logo; createFromParcel must read the fields back in this
		// same order.
		dest.writeString(userID);
		dest.writeString(userName);
		dest.writeString(userLogo);
	}

	public static final Creator<TaskUser> CREATOR = new Creator<TaskUser>() {
		@Override
		public TaskUser createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the three reads return id, name and logo
			// in the order they were written.
			return new TaskUser(source.readString(), source.readString(), source.readString());
		}

		@Override
		public TaskUser[] newArray(int size) {
			return new TaskUser[size];
		}
	};
}
