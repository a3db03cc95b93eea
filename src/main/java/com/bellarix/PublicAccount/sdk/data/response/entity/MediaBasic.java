/*
 * Holds one media item's descriptive strings: title, size, duration, type, owning pa_uuid,
 * creation time, and thumbnail and original links. It implements Parcelable so it can travel in a
 * Parcel on its own or nested inside MsgContentEntity. writeToParcel and the Parcel constructor
 * process the nine fields in the same fixed order, which is not the declaration order. Sizes,
 * durations and times are stored as strings, and nothing here parses or checks them.
 */
package com.bellarix.PublicAccount.sdk.data.response.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaBasic  implements Parcelable {
	private String media_uuid;
	private String title;
	/**
	 * This is kept as a string, so its unit and format are whatever the caller of setFilesize
	 * supplies.
	 */
	private String filesize;
	private String duration;
	private String filetype;
	private String pa_uuid;
	private String createtime;
	private String thumb_link;
	private String original_link;

	public String getThumb_link() {
		return thumb_link;
	}

	public String getMedia_uuid() {
		return media_uuid;
	}

	public void setMedia_uuid(String media_uuid) {
		this.media_uuid = media_uuid;
	}

	public void setThumb_link(String thumb_link) {
		this.thumb_link = thumb_link;
	}

	public String getOriginal_link() {
		return original_link;
	}

	public void setOriginal_link(String original_link) {
		this.original_link = original_link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getPa_uuid() {
		return pa_uuid;
	}

	public void setPa_uuid(String pa_uuid) {
		this.pa_uuid = pa_uuid;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public MediaBasic() {
	}

	/**
	 * Returns 0 because nothing written to the parcel is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each write pairs with the read at the same position in the Parcel constructor. A
		// mismatch shifts every later field: for example, swapping duration and filesize here
		// would load each value into the other field.
		dest.writeString(this.original_link);
		dest.writeString(this.createtime);
		dest.writeString(this.duration);
		dest.writeString(this.filesize);
		dest.writeString(this.filetype);
		dest.writeString(this.media_uuid);
		dest.writeString(this.pa_uuid);
		dest.writeString(this.thumb_link);
		dest.writeString(this.title);
	}

	public static final Parcelable.Creator<MediaBasic> CREATOR = new Parcelable.Creator<MediaBasic>() {
		public MediaBasic createFromParcel(Parcel source) {
			return new MediaBasic(source);
		}

		public MediaBasic[] newArray(int size) {
			return new MediaBasic[size];
		}
	};

	protected MediaBasic(Parcel in) {
		this.original_link = in.readString();
		this.createtime = in.readString();
		this.duration = in.readString();
		this.filesize = in.readString();
		this.filetype = in.readString();
		this.media_uuid = in.readString();
		this.pa_uuid = in.readString();
		this.thumb_link = in.readString();
		this.title = in.readString();
	}
}
