/*
 * Holds one message of a task conversation, built from positional constructor arguments, from a
 * server JSON object, or from a Parcel. When the content type equals ConstanceValue.DISPATCH_TYPE,
 * the constructors pass the raw content, expected to be a JSON object, through changeTaskContent.
 * That method replaces the content with a sentence naming who assigned the task to whom, seen from
 * the uid held by ProfileDO. The Parcel form writes and reads a fixed subset of the fields in one
 * shared order. removeBOM and JSONTokener are standalone helpers that strip a leading byte order
 * mark from a string.
 */
package com.evrerel.ercs.taskflow.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.taskflow.util.ConstanceValue;
import com.evrerel.ercs.util.MyLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskMessage implements Parcelable {

	public static final int STATUS_TEXT = 1;
	public static final int STATUS_PIC = 2;
	public static final int STATUS_AUDIO = 3;
	public static final int STATUS_COMPLETE = 7;

	private long messageId;
	private String content;
	private int contentType;
	private String thumbnailPic;
	private String originalPic;
	private String audioUrl;
	private int audioDuration;
	private long createTime;
	private TaskResult result;
	private TaskUser user;
	private String fileName;
	private int _id;
	private int picWidth;
	private int picHeight;
	private int read = 0;
    private int status = 0;
	private String packetId;

	/**
	 * Full constructor. The branch at the end decides the final content: dispatch-type messages
	 * get the converted sentence and every other type keeps the raw text.
	 */
	public TaskMessage(int _id, long message_id, int content_type, String content, long time,
			String orignal_pic, String thumb_pic, String audio_url, int audio_duration, TaskUser user, int read, int pic_height, int pic_width, int status, String packetId){
		this._id = _id;		
		this.messageId = message_id;
		this.content = content;
		this.contentType = content_type;
		this.thumbnailPic = thumb_pic;
		this.originalPic = orignal_pic;
		this.audioUrl = audio_url;
		this.audioDuration = audio_duration;
		this.createTime = time;
		this.user = user;
		this.read = read;
		this.picHeight = pic_height;
		this.picWidth = pic_width;
		this.status = status;
		this.packetId = packetId;
		if(content_type == ConstanceValue.DISPATCH_TYPE){
			this.content = changeTaskContent(content);
		} else {
			this.content = content;
		}
	}
	
	/**
	 * Shorter form that leaves messageId, picture fields, audio URL and file name at their
	 * defaults and read at 0. As in the full constructor, dispatch-type content goes through
	 * changeTaskContent.
	 */
	public TaskMessage(int content_type, String content, long createTime, TaskUser user, int audioDuration, int _id, int status, String packetId){
		this.contentType = content_type;
		if(content_type == ConstanceValue.DISPATCH_TYPE){
			this.content = changeTaskContent(content);
		} else {
			this.content = content;
		}
		this.createTime = createTime;
		this.user = user;
		this.audioDuration = audioDuration;
		this._id = _id;
		this.status = status;
		this.packetId = packetId;
	}
	
	/**
	 * Same as the previous constructor but without an audio duration, which stays 0.
	 */
	public TaskMessage(int content_type, String content, long createTime, TaskUser user, int _id, int status, String packetId){
		this.contentType = content_type;
		if(content_type == ConstanceValue.DISPATCH_TYPE){
			this.content = changeTaskContent(content);
		} else {
			this.content = content;
		}
		this.createTime = createTime;
		this.user = user;
		this._id = _id;
		this.status = status;
		this.packetId = packetId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 12 fields in a fixed order that the Parcel constructor reads back one for one.
	 * Status, picture sizes, file name and result are not written, so an unparcelled copy has them
	 * at 0 or null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeLong(messageId);
		dest.writeString(content);
		dest.writeInt(contentType);
		dest.writeString(thumbnailPic);
		dest.writeString(originalPic);
		dest.writeString(audioUrl);
		dest.writeInt(audioDuration);
		dest.writeLong(createTime);
		dest.writeInt(read);
		dest.writeParcelable(user, 0);
		dest.writeString(packetId);
	}

	public static final Creator<TaskMessage> CREATOR = new Creator<TaskMessage>() {

		@Override
		public TaskMessage createFromParcel(Parcel source) {
			return new TaskMessage(source);
		}

		@Override
		public TaskMessage[] newArray(int size) {
			return new TaskMessage[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them, so a change to one side must be
	 * mirrored on the other or every later value shifts. Content is taken as written, which is
	 * already converted, so changeTaskContent is not run again.
	 */
	private TaskMessage(Parcel in) {
		_id = in.readInt();
			messageId = in.readLong();
			content = in.readString();
			contentType = in.readInt();
			thumbnailPic = in.readString();
			originalPic = in.readString();
			audioUrl = in.readString();
			audioDuration = in.readInt();
			createTime = in.readLong();
			read = in.readInt();
			user = in.readParcelable(TaskUser.class.getClassLoader());
			packetId = in.readString();
	}
	
	/**
	 * Fills fields from a server JSON object. Each key is optional, and a missing key leaves its
	 * field at the default. A JSONException from a key of the wrong type is logged and ends
	 * parsing, so fields read before it keep their values and later ones stay at defaults.
	 */
	public TaskMessage(JSONObject jobj) {
		try {
			if (jobj.has("status_id")) {
				messageId = jobj.getLong("status_id");
			}
			// Content is read before contentType is assigned, so the dispatch check has to look at
			// the feature key directly.
			if (jobj.has("content")) {
				// A missing feature is treated as not 4, so the content is kept as it
				// arrives.
				if (jobj.optInt("feature") == ConstanceValue.DISPATCH_TYPE) {
					content = changeTaskContent(jobj.getString("content"));
				} else {
					content = jobj.getString("content");
				}
			}
			if (jobj.has("feature")) {
				contentType = jobj.getInt("feature");
			}
			if (jobj.has("thumbnail_pic")) {
				// Only the first element of the picture array is kept; the same holds for
				// original_pic below.
				thumbnailPic = (String) jobj
						.getJSONArray("thumbnail_pic").get(0);
			}
			if (jobj.has("original_pic")) {
				originalPic = (String) jobj.getJSONArray(
						"original_pic").get(0);
			}
			if (jobj.has("audio_url")) {
				audioUrl = jobj.getString("audio_url");
			}
			if (jobj.has("audio_duration")) {
				audioDuration = jobj.getInt("audio_duration");
			}
			if (jobj.has("create_time")) {
				createTime = jobj.getLong("create_time");
			}
			if(jobj.has("packetid")){
				packetId = jobj.getString("packetid");
			}
			if(jobj.has("feature")){
				contentType = jobj.getInt("feature");
			}
			if(jobj.has("file_name")){
				fileName = jobj.getString("file_name");
			}
			if (jobj.has("user")) {
				TaskUser taskUser = new TaskUser(jobj
						.getJSONObject("user"));
				setUser(taskUser);
			}
			if(jobj.has("read")){
				read = jobj.getInt("read");
			}
			
			// Expects the first array element as width/height: for example "640.0/480.0" gives
			// picWidth 640 and picHeight 480, with decimals cut off by the int cast. An empty
			// value leaves both at 0.
			if(jobj.has("original_pic_width_height")){
				String original_pic_width_height = (String)jobj.getJSONArray("original_pic_width_height").get(0);
				if (!TextUtils.isEmpty(original_pic_width_height)) {
					String[] split = original_pic_width_height.split("/");
					picWidth = (int)Double.parseDouble(split[0]);
					picHeight = (int)Double.parseDouble(split[1]);
				}
			}					
		} catch (JSONException e) {
			MyLogger.getLogger("all").e("", e);
		}

	}
	
	/**
	 * Returns the input without a leading U+FEFF byte order mark; null comes back as null.
	 */
	public static String JSONTokener(String in) {
	    if (in != null && in.startsWith("\ufeff")) {
	        in = in.substring(1);
	    }
	    return in;
	}
	
	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int content_type) {
		this.contentType = content_type;
	}

	public String getThumbnailPic() {
		return thumbnailPic;
	}

	public void setThumbnailPic(String thumbnailPic) {
		this.thumbnailPic = thumbnailPic;
	}

	public String getOriginalPic() {
		return originalPic;
	}

	public void setOriginalPic(String originalPic) {
		this.originalPic = originalPic;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public int getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(int audioDuration) {
		this.audioDuration = audioDuration;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public TaskResult getResult() {
		return result;
	}

	public void setResult(TaskResult result) {
		this.result = result;
	}

	public TaskUser getUser() {
		return user;
	}

	public void setUser(TaskUser user) {
		this.user = user;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getPicWidth() {
		return picWidth;
	}

	public void setPicWidth(int picWidth) {
		this.picWidth = picWidth;
	}

	public int getPicHeight() {
		return picHeight;
	}

	public void setPicHeight(int picHeight) {
		this.picHeight = picHeight;
	}	
	
	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	
	
	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}		
	
	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}	
	
	/**
	 * Same stripping as JSONTokener, but TextUtils.isEmpty returns null and empty input unchanged
	 * before the check.
	 */
	public static final String removeBOM(String data) {
		if (TextUtils.isEmpty(data)) {
		return data;
		}

		if (data.startsWith("\ufeff")) {
		return data.substring(1);
		} else {
		return data;
		}
	}
	
	/**
	 * Turns a dispatch payload such as
	 * {"uid":"a","name":"A","dispatched_uid":"b","dispatched_name":"B"} into a Chinese sentence
	 * that depends on the local uid. If the profile uid is "a" the result is "您将任务指派给B" (you
	 * assigned the task to B). If it is "b" the result is "A将任务指派给您" (A assigned the task to you).
	 * Otherwise the result is "A将任务指派给B". Missing keys become empty strings in the sentence.
	 */
	private String changeTaskContent(String content){
		String result = content;
		String uid = "";
		String dispatched_uid= "";
		String name = "";
		String dispatched_name = "";
		try {
			JSONObject mJsonObject = new JSONObject(content);
			if (mJsonObject.has("uid")) {
				uid = mJsonObject.getString("uid");
			}
			if (mJsonObject.has("name")) {
				name = mJsonObject.getString("name");
			}
			if (mJsonObject.has("dispatched_uid")) {
				dispatched_uid = mJsonObject.getString("dispatched_uid");
			}
			if (mJsonObject.has("dispatched_name")) {
				dispatched_name = mJsonObject.getString("dispatched_name");
			}			
			// The assigner check runs first, so a profile uid equal to both uid and dispatched_uid
			// gets the first sentence.
			if(ProfileDO.getInstance().uid.equals(uid)){
				result = "您将任务指派给"+dispatched_name;
			} else if(ProfileDO.getInstance().uid.equals(dispatched_uid)){
				result = name+"将任务指派给您";
			} else {
				result = name+"将任务指派给"+dispatched_name;
			}
		} catch (JSONException e) {
			// Content that is not valid JSON is logged, and the original string is returned
			// unchanged.
			MyLogger.getLogger("all").e("", e);
		}		
		return result;
	}

	
}
