/*
 * Describes one message: its identifiers, creation time, media type, text and sms digest, plus an
 * optional MediaBasic and a list of MediaArticle items. writeToParcel writes the six strings, then
 * the nested MediaBasic, then the article list. The Parcel constructor reads them back in exactly
 * that order, leaving MediaBasic and MediaArticle to handle their own fields.
 */
package com.bellarix.PublicAccount.sdk.data.response.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class MsgContentEntity implements Parcelable {
	private String create_time;
	
	private String media_type;
	
	private String msg_uuid;
	
	private String text;
	
	private String pa_uuid;
	
	private String sms_digest;
	
	private LinkedList<MediaArticle> articleList;
	
	private MediaBasic basic;
	
	public String getMedia_type() {
		return media_type;
	}

	public void setMedia_type(String media_type) {
		this.media_type = media_type;
	}

	public String getSms_digest() {
		return sms_digest;
	}

	public LinkedList<MediaArticle> getArticleList() {
		return articleList;
	}

	public void setArticleList(LinkedList<MediaArticle> articleList) {
		this.articleList = articleList;
	}

	public void setSms_digest(String sms_digest) {
		this.sms_digest = sms_digest;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getMsg_uuid() {
		return msg_uuid;
	}

	public void setMsg_uuid(String msg_uuid) {
		this.msg_uuid = msg_uuid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPa_uuid() {
		return pa_uuid;
	}

	public void setPa_uuid(String pa_uuid) {
		this.pa_uuid = pa_uuid;
	}

	public MediaBasic getBasic() {
		return basic;
	}

	public void setBasic(MediaBasic basic) {
		this.basic = basic;
	}

	public MsgContentEntity() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.create_time);
		dest.writeString(this.media_type);
		dest.writeString(this.msg_uuid);
		dest.writeString(this.pa_uuid);
		dest.writeString(this.sms_digest);
		dest.writeString(this.text);
		// writeParcelable records the class name before the object, so readParcelable can find
		// MediaBasic's CREATOR. A null basic is written as null and read back as null. The flags
		// argument is passed on to MediaBasic.writeToParcel, which does not use it.
		dest.writeParcelable(this.basic, 1);
		dest.writeTypedList(this.articleList);
	}

	public static final Creator<MsgContentEntity> CREATOR = new Creator<MsgContentEntity>() {
		public MsgContentEntity createFromParcel(Parcel source) {
			return new MsgContentEntity(source);
		}

		public MsgContentEntity[] newArray(int size) {
			return new MsgContentEntity[size];
		}
	};

	protected MsgContentEntity(Parcel in) {
		this.create_time = in.readString();
		this.media_type = in.readString();
		this.msg_uuid = in.readString();
		this.pa_uuid = in.readString();
		this.sms_digest = in.readString();
		this.text = in.readString();
		this.basic = (MediaBasic) in.readParcelable(MediaBasic.class
				.getClassLoader());
		// The list is created before readTypedList because that call fills an existing list rather
		// than returning one. As a result, this constructor never leaves articleList null.
		this.articleList = new LinkedList<MediaArticle>();
		in.readTypedList(this.articleList, MediaArticle.CREATOR);
	}
}
