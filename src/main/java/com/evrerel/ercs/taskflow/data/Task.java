/*
 * Models one task of the task flow and builds it from four sources: a provider cursor read by
 * column position, a JSON object read by key, a Parcel, or explicit constructor values. The RCST_*
 * constants are positions into sRcsTaskColumns, so the cursor constructor and refresh need a
 * cursor whose projection is sRcsTaskColumns in that order. writeToParcel and the Parcel
 * constructor must keep the same field order, and they carry only some of the fields. compareTo
 * orders tasks by descending modifyTime.
 */
package com.evrerel.ercs.taskflow.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.evrerel.ercs.util.MyLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Parcelable, Comparable {
	/**
	 * Each constant is the index of the matching name in sRcsTaskColumns; changing one without the
	 * other shifts every read in the cursor constructor and refresh.
	 */
	public final static int RCST_ID = 0;
	public final static int RCST_TASK_ID = 1;
	public final static int RCST_NAME = 2;
	public final static int RCST_MEMBERS = 3;
	public final static int RCST_CHAIRMAN = 4;
	public final static int RCST_COMPLETE = 5;
	public final static int RCST_PORTRAIT = 6;
	public final static int RCST_TOTAL_COUNT = 7;
	public final static int RCST_UNREAD_COUNT = 8;
	public final static int RCST_CREATE_TIME = 9;
	public final static int RCST_MODIFY_TIME = 10;
	public final static int RCST_NEWS_CONTENT = 11;
	public final static int RCST_NEWS_TYPE = 12;
	public final static int RCST_LATEST_NEWS_AUTHOR = 13;
	public final static int RCST_DEADLINE = 14;
	public final static int RCST_COMPLETE_TIME = 15;
	public final static int RCST_TYPE = 16;
	public final static int RCST_DESCRIPTION = 17;
	public final static int RCST_EXTRA = 18;
	public final static String[] sRcsTaskColumns = new String[] { "_id", "_task_id",
			"_name", "_members", "_chairman", "_complete",
			"_portrait", "_total_count", "_unread_count",
			"_create_time", "_modify_time", "_news_content",
			"_news_type", "_latest_news_author", "_deadline",
			"_complete_time", "_type", "_description",
			"_extra" };

	private int _id = 0; // 数据库中的id
	private long taskID = 0; // 任务ID
	/**
	 * Starts as null while the other strings start empty, so a task built from JSON without
	 * creator_uid keeps a null creator.
	 */
	private String creatorUid = null; // 创建人 phoneNumber
	private String dispatchedUid = ""; // dispatched_uid
	private String taskName = ""; // 任务名称
	private String taskLogo = ""; // 任务图标
	private long createTime = 0; // 创建时间
	private long modifyTime = 0; // 最新操作时间
	private String newsContent = ""; // 最新操作内容
	private String latestNewsAuthor = ""; // 最新操作人
	private int complete; // 任务状态
	private long deadLine = 0; // 任务截止时间
	private long completeTime = 0; // 任务完成时间
	private int newsType; // 消息类型
	private String members = ""; // 成员
	/**
	 * Set only through setResult; no constructor, cursor read or parcel fills it.
	 */
	private TaskResult result;
	private int unReadCount;
	private int totalCount;
	private int type = 0;
	private String description = "";
	private String mailId = "";

	/**
	 * Sorts newer tasks first: with modifyTime 200 and 100 the first compares as -1 and so comes
	 * before the second, and equal times give 0. Passing a non-Task throws ClassCastException from
	 * the cast.
	 */
	@Override
	public int compareTo(Object another) {
		Task temp = (Task) another;
		return this.modifyTime == temp.modifyTime ? 0 : (this.modifyTime > temp.modifyTime ? -1 : 1);
	}

	/**
	 * Leaves _id, modifyTime, completeTime and the counts at their defaults, and dispatchedUid
	 * empty.
	 */
	public Task(long taskID, String creatorUid, String taskName, String taskLogo, long createTime,
			String member, long deadline, int complete, int type, String description,
			String mailId, int newsType) {
		super();
		this.taskID = taskID;
		this.creatorUid = creatorUid;
		this.taskName = taskName;
		this.taskLogo = taskLogo;
		this.createTime = createTime;
		this.members = member;
		this.deadLine = deadline;
		this.complete = complete;
		this.type = type;
		this.description = description;
		this.mailId = mailId;
		this.newsType = newsType;
	}

	/**
	 * Reads every column by position, mapping _chairman to creatorUid, _portrait to taskLogo and
	 * _extra to mailId. The cursor must already sit on a row, and a null or closed cursor leaves
	 * all fields at their defaults.
	 */
	public Task(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			_id = cursor.getInt(Task.RCST_ID);
			taskID = cursor.getLong(Task.RCST_TASK_ID);
			taskName = cursor.getString(Task.RCST_NAME);
			creatorUid = cursor.getString(Task.RCST_CHAIRMAN);
			taskLogo = cursor.getString(Task.RCST_PORTRAIT);
			totalCount = cursor.getInt(Task.RCST_TOTAL_COUNT);
			unReadCount = cursor.getInt(Task.RCST_UNREAD_COUNT);
			createTime = cursor.getLong(Task.RCST_CREATE_TIME);
			modifyTime = cursor.getLong(Task.RCST_MODIFY_TIME);
			newsContent = cursor.getString(Task.RCST_NEWS_CONTENT);
			newsType = cursor.getInt(Task.RCST_NEWS_TYPE);
			latestNewsAuthor = cursor.getString(Task.RCST_LATEST_NEWS_AUTHOR);
			deadLine = cursor.getLong(Task.RCST_DEADLINE);
			completeTime = cursor.getLong(Task.RCST_COMPLETE_TIME);
			complete = cursor.getInt(Task.RCST_COMPLETE);
			members = cursor.getString(Task.RCST_MEMBERS);
			type = cursor.getInt(Task.RCST_TYPE);
			description = cursor.getString(Task.RCST_DESCRIPTION);

			mailId = cursor.getString(RCST_EXTRA);
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes; fields it does not read, such as _id,
	 * modifyTime and the counts, come back at their defaults.
	 */
	private Task(Parcel in) {

		taskID = in.readLong();
		creatorUid = in.readString();
		dispatchedUid = in.readString();
		taskName = in.readString();
		taskLogo = in.readString();
		createTime = in.readLong();

		members = in.readString();

		complete = in.readInt();
		deadLine = in.readLong();
		mailId = in.readString();
		description = in.readString();
		type = in.readInt();
	}

	/**
	 * Copies each key only when present, so absent keys keep the field defaults; update_time feeds
	 * modifyTime, complete_state feeds complete and task_member feeds members. A JSONException
	 * stops parsing at the failing key and is logged, and fields already set are kept.
	 */
	public Task(JSONObject jobj) {
		try {
			if (jobj.has("task_id")) {
				taskID = jobj.getLong("task_id");
			}
			if (jobj.has("creator_uid")) {
				creatorUid = jobj.getString("creator_uid");
			}
			if (jobj.has("dispatched_uid")) {
				dispatchedUid = jobj.getString("dispatched_uid");
			}
			if (jobj.has("task_name")) {
				// The task name is trimmed of surrounding whitespace; the other strings are kept
				// as given.
				taskName = jobj.getString("task_name").trim();
			}
			if (jobj.has("task_logo")) {
				taskLogo = jobj.getString("task_logo");
			}
			if (jobj.has("create_time")) {
				createTime = jobj.getLong("create_time");
			}
			if (jobj.has("update_time")) {
				modifyTime = jobj.getLong("update_time");
			}
			if (jobj.has("dead_line")) {
				deadLine = jobj.getLong("dead_line");
			}
			if (jobj.has("complete_state")) {
				complete = jobj.getInt("complete_state");
			}
			if (jobj.has("complete_time")) {
				completeTime = jobj.getLong("complete_time");
			}
			if (jobj.has("task_member")) {
				members = jobj.getString("task_member");
			}
			if (jobj.has("task_type")) {
				type = jobj.getInt("task_type");
			}
			if (jobj.has("description")) {
				description = jobj.getString("description");
			}

			if (jobj.has("mail_id")) {
				// mailId is reset as soon as the key exists, so an empty value, or one containing
				// "<" or "@", leaves it empty rather than keeping the raw text.
				mailId = "";
				String mMailId = jobj.getString("mail_id");
				if(!TextUtils.isEmpty(mMailId) && !mMailId.contains("<") && !mMailId.contains("@")){ //逗号分隔的Base64邮件ID逐个解码
					String[] mailIdStrings = mMailId.split(",");
					for(int i = 0 ; i < mailIdStrings.length ; i++){
						if(!TextUtils.isEmpty(mailIdStrings[i])){
							// Each non-empty piece is Base64-decoded into a string using the
							// platform default charset and appended after a comma, so two pieces
							// decoding to X and Y give ",X,Y" with a leading comma. A piece that
							// fails to decode throws into the second catch, and mailId then holds
							// only the pieces appended before it.
							String temp = new String(Base64.decode(mailIdStrings[i], Base64.DEFAULT));
							if(!TextUtils.isEmpty(temp)){
								mailId += "," + temp;
							}
						}
					}
				}
			}
		}catch(JSONException e){
			MyLogger.getLogger("all").e("", e);
		} catch (Exception e) {
			// Catches anything else raised while decoding and logs it under a separate logger tag.
			MyLogger.getLogger("mailId").e("decode error", e);
		}
	}

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}


	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Overwrites fields from the current cursor row at the same column positions as the cursor
	 * constructor, so a held Task can be updated in place. members is not read here and keeps its
	 * previous value, and a null or closed cursor is ignored.
	 */
	public void refresh(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			_id = cursor.getInt(Task.RCST_ID);
			taskID = cursor.getLong(Task.RCST_TASK_ID);
			taskName = cursor.getString(Task.RCST_NAME);
			creatorUid = cursor.getString(Task.RCST_CHAIRMAN);
			taskLogo = cursor.getString(Task.RCST_PORTRAIT);
			totalCount = cursor.getInt(Task.RCST_TOTAL_COUNT);
			unReadCount = cursor.getInt(Task.RCST_UNREAD_COUNT);
			createTime = cursor.getLong(Task.RCST_CREATE_TIME);
			modifyTime = cursor.getLong(Task.RCST_MODIFY_TIME);
			newsContent = cursor.getString(Task.RCST_NEWS_CONTENT);
			newsType = cursor.getInt(Task.RCST_NEWS_TYPE);
			latestNewsAuthor = cursor.getString(Task.RCST_LATEST_NEWS_AUTHOR);
			deadLine = cursor.getLong(Task.RCST_DEADLINE);
			completeTime = cursor.getLong(Task.RCST_COMPLETE_TIME);
			complete = cursor.getInt(Task.RCST_COMPLETE);

			type = cursor.getInt(Task.RCST_TYPE);
			description = cursor.getString(Task.RCST_DESCRIPTION);
			mailId = cursor.getString(RCST_EXTRA);
		}
	}

	public String getMembers() {
		return this.members;
	}

	public void setMembers(String member) {
		this.members = member;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	/**
	 * setId and set_id, like getId and get_id, both act on the same _id field.
	 */
	public void setId(int mId) {
		this._id = mId;
	}

	public int getId() {
		return _id;
	}

	public long getTaskID() {
		return taskID;
	}

	public void setTaskID(long taskID) {
		this.taskID = taskID;
	}

	public String getCreatorUid() {
		return creatorUid;
	}

	public void setCreatorUid(String creatorUid) {
		this.creatorUid = creatorUid;
	}

	public String getDispatchedUid() {
		return dispatchedUid;
	}

	public void setDispatchedUid(String dispatchedUid) {
		this.dispatchedUid = dispatchedUid;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskLogo() {
		return taskLogo;
	}

	public void setTaskLogo(String taskLogo) {
		this.taskLogo = taskLogo;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public TaskResult getResult() {
		return result;
	}

	public void setResult(TaskResult result) {
		this.result = result;
	}

	public String getNewsContent() {
		return newsContent;
	}

	public void setNewsContent(String newsContent) {
		this.newsContent = newsContent;
	}

	public int getNewsType() {
		return newsType;
	}

	public void setNewsType(int newsType) {
		this.newsType = newsType;
	}

	public String getLatestNewsAuthor() {
		return latestNewsAuthor;
	}

	public void setLatestNewsAuthor(String latestNewsAuthor) {
		this.latestNewsAuthor = latestNewsAuthor;
	}

	public long getDeadLine() {
		return deadLine;
	}

	public void setDeadLine(long deadLine) {
		this.deadLine = deadLine;
	}

	public long getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(long completeTime) {
		this.completeTime = completeTime;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes twelve fields in a fixed order that the private Parcel constructor reads back one for
	 * one; a new field has to go at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.taskID);
		dest.writeString(this.creatorUid);
		dest.writeString(this.dispatchedUid);
		dest.writeString(this.taskName);
		dest.writeString(this.taskLogo);
		dest.writeLong(this.createTime);
		dest.writeString(this.members);
		dest.writeInt(this.complete);
		dest.writeLong(this.deadLine);
		dest.writeString(this.mailId);
		dest.writeString(this.description);
		dest.writeInt(this.type);
	}

	/**
	 * Lets Android rebuild Task objects from a Parcel through the private constructor and create
	 * typed arrays for them.
	 */
	public static final Creator<Task> CREATOR = new Creator<Task>() {

		@Override
		public Task createFromParcel(Parcel arg0) {
			return new Task(arg0);
		}

		@Override
		public Task[] newArray(int arg0) {
			return new Task[arg0];
		}
	};

	/**
	 * Lists every field for logging; result goes through string concatenation, so a null result
	 * shows as null.
	 */
	@Override
	public String toString() {
		return "Task [_id=" + _id + ", taskID=" + taskID + ", creatorUid=" + creatorUid + ", dispatchedUid="
				+ dispatchedUid + ", taskName=" + taskName + ", taskLogo=" + taskLogo + ", createTime=" + createTime
				+ ", modifyTime=" + modifyTime + ", newsContent=" + newsContent + ", newsType=" + newsType
				+ ", latestNewsAuthor=" + latestNewsAuthor + ", complete=" + complete + ", deadLine=" + deadLine
				+ ", completeTime=" + completeTime + ", result=" + result + ", totalCount=" + totalCount
				+ ", unReadCount=" + unReadCount + ", members=" + members + ", type=" + type + ", description="
				+ description + "mailid=" + mailId + "]";
	}
}
