/*
 * Message model that combines the SDK message entity with the local database fields: conversation
 * id, send status, read flag, direction, audio path, picture URI and picture type. The copy
 * constructor takes the SDK fields from an incoming entity, and any message without a uuid gets
 * one from the clock. For Parcelable, the parent class's fields are written first and then this
 * class's fields in a fixed order; the Parcel constructor must read them back in exactly that
 * order.
 */
package com.evrerel.ercs.publicaccounts.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bellarix.PublicAccount.sdk.data.response.entity.MsgContentEntity;

/**
 * 将SDK的消息和数据库的消息统一在该类
 */
public class CommonPMessage extends MsgContentEntity implements Parcelable {
    private int _conversation_id;
    private int _status;              //消息发送状态
    private int _read;
    private int _send_recv;            //消息来源
    private String audio_path;
    private String pic_uri;			   //图片资源URI
    private int _pic_type;		//图片类型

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

    public CommonPMessage() {

    }

    /**
     * Copies the SDK fields only; the local fields start at 0 or null. A missing or empty msg_uuid
     * becomes the current epoch milliseconds as a decimal string, so two messages converted within
     * the same millisecond get the same uuid.
     */
    public CommonPMessage(MsgContentEntity pmsg) {
        setArticleList(pmsg.getArticleList());
        setBasic(pmsg.getBasic());
        setCreate_time(pmsg.getCreate_time());
        setMedia_type(pmsg.getMedia_type());
        if (!TextUtils.isEmpty(pmsg.getMsg_uuid())) {
            setMsg_uuid(pmsg.getMsg_uuid());
        } else {
            setMsg_uuid(String.valueOf(System.currentTimeMillis()));
        }
        setPa_uuid(pmsg.getPa_uuid());
        setSms_digest(pmsg.getSms_digest());
        setText(pmsg.getText());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first because a Parcel is read back sequentially, and the Parcel
        // constructor calls super(in) before reading its own fields.
        super.writeToParcel(dest, flags);
        // The write order is conversation id, read, send_recv, status, which differs from the
        // field declaration order; the Parcel constructor mirrors it, and both must change
        // together.
        dest.writeInt(this._conversation_id);
        dest.writeInt(this._read);
        dest.writeInt(this._send_recv);
        dest.writeInt(this._status);
        dest.writeString(this.audio_path);
        dest.writeString(this.pic_uri);
        dest.writeInt(this._pic_type);
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds the object from a Parcel.
     */
    public static final Creator<CommonPMessage> CREATOR = new Creator<CommonPMessage>() {
        public CommonPMessage createFromParcel(Parcel source) {
            return new CommonPMessage(source);
        }

        public CommonPMessage[] newArray(int size) {
            return new CommonPMessage[size];
        }
    };

    protected CommonPMessage(Parcel in) {
        super(in);
        this._conversation_id = in.readInt();
        this._read = in.readInt();
        this._send_recv = in.readInt();
        this._status = in.readInt();
        this.audio_path = in.readString();
        this.pic_uri = in.readString();
        this._pic_type = in.readInt();
    }
}
