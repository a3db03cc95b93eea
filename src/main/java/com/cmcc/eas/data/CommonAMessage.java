/*
 * Extends the public-account message entity with local state (conversation, status, read and
 * direction flags, media paths) and makes it Parcelable. writeToParcel writes the parent's data
 * first and then the local fields. The Parcel constructor reads them back in the same sequence,
 * and CREATOR exposes that constructor to the platform. A second constructor builds a message from
 * a plain MsgContentEntity by copying its content fields and filling in a missing message id.
 */
package com.cmcc.eas.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;

public class CommonAMessage extends MsgContentEntity implements Parcelable {
	
	private int _conversation_id; // 会话号
	private int _status; // 消息状态(0:发出 ，1：发送中，2：失败，3:成功)
	private int _read; // 0：已读，1：未读
	private int _send_recv; // 0：收到的消息，1：发出的消息
	private String audio_path; // 音频本地路径
	private String pic_uri; // 图片或视频缩略图URI
	private int _pic_type; // 0:非视频，1:视频

	public int get_conversation_id() {
		return _conversation_id;
	}

	public void set_conversation_id(int _conversation_id) {
		this._conversation_id = _conversation_id;
	}

	public int get_status() {
		return _status;
	}

	public void set_status(int _status) {
		this._status = _status;
	}

	public int get_read() {
		return _read;
	}

	public void set_read(int _read) {
		this._read = _read;
	}

	public int get_send_recv() {
		return _send_recv;
	}

	public void set_send_recv(int _send_recv) {
		this._send_recv = _send_recv;
	}

	public String getPic_uri() {
		return pic_uri;
	}

	public void setPic_uri(String pic_uri) {
		this.pic_uri = pic_uri;
	}

	public String getAudio_path() {
		return audio_path;
	}

	public void setAudio_path(String audio_path) {
		this.audio_path = audio_path;
	}

	public int get_pic_type() {
		return _pic_type;
	}

	public void set_pic_type(int _pic_type) {
		this._pic_type = _pic_type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent's fields must come before this class's fields, because the Parcel constructor
		// calls super(in) before reading the local fields.
		super.writeToParcel(dest, flags);
		// Order here is id, read, send_recv, status, the two strings, then _pic_type. The Parcel
		// constructor must read in the same order.
		dest.writeInt(this._conversation_id);
		dest.writeInt(this._read);
		dest.writeInt(this._send_recv);
		dest.writeInt(this._status);
		dest.writeString(this.audio_path);
		dest.writeString(this.pic_uri);
		dest.writeInt(this._pic_type);
	}

	public static final Parcelable.Creator<CommonAMessage> CREATOR = new Creator<CommonAMessage>() {

		@Override
		public CommonAMessage createFromParcel(Parcel source) {
			return new CommonAMessage(source);
		}

		@Override
		public CommonAMessage[] newArray(int size) {
			return new CommonAMessage[size];
		}
	};

	/**
	 * Reached through CREATOR.createFromParcel; the seven reads after super(in) must keep the
	 * write order described above.
	 */
	protected CommonAMessage(Parcel in) {
		super(in);
		this._conversation_id = in.readInt();
		this._read = in.readInt();
		this._send_recv = in.readInt();
		this._status = in.readInt();
		this.audio_path = in.readString();
		this.pic_uri = in.readString();
		this._pic_type = in.readInt();
	}
	
	public CommonAMessage(){}
	
	/**
	 * Copies only the inherited content fields. The local ints stay 0, and audio_path and pic_uri
	 * stay null until they are set.
	 */
	public CommonAMessage(MsgContentEntity pmsg){
		this.setArticleList(pmsg.getArticleList());
		this.setBasic(pmsg.getBasic());
		this.setCreate_time(pmsg.getCreate_time());
		this.setMedia_type(pmsg.getMedia_type());
		// TextUtils.isEmpty is true for both null and an empty string. Either case falls back to
		// the current time in milliseconds as a decimal string, so the message always gets a
		// non-empty id.
		if (!TextUtils.isEmpty(pmsg.getMsg_uuid())) {
			this.setMsg_uuid(pmsg.getMsg_uuid());
		} else {
			this.setMsg_uuid(String.valueOf(System.currentTimeMillis()));
		}
		this.setPa_uuid(pmsg.getPa_uuid());
		this.setSms_digest(pmsg.getSms_digest());
		this.setText(pmsg.getText());
	}

}
