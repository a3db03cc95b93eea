/*
 * Holds one task notification taken from a pushed XML message. The String constructor walks the
 * XML to the text of the first msg_content element and parses that text as a second XML document.
 * It then reads the JSON in that document's text element and passes the object encoded under its
 * message key to parseTaskPushMessage, which fills the task fields; the action key is stored
 * separately. The positional constructor sets conversation fields directly, and the Parcel form
 * carries a fixed subset of fields in one shared order. Every parse failure is logged and leaves
 * the remaining fields at their defaults.
 */
package com.evrerel.ercs.taskflow.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.evrerel.ercs.util.MyLogger;

import java.io.ByteArrayInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TaskPushMessage implements Parcelable {
    private String content;
    private long createTime;
    private long taskModifyTime = 0;
    /**
     * conversationID and read default to 1 and keep that value whenever neither a constructor nor
     * a setter supplies one.
     */
    private int conversationID = 1;
    private int read = 1;
    private int contentType;
    /**
     * Raw JSON text found in the inner text element; stays empty if none is found.
     */
    private String msgText = "";
    /**
     * Inner XML document taken from the outer msg_content element.
     */
    private String msgContent;
    private long msgID;
    private long taskID;
    private String taskName;
    private String uid;
    private String dispatcheduid;
    private String taskCreatorId = null;
    /**
     * Both taskDeadline and deadLine are filled from the same dead_line key in
     * parseTaskPushMessage.
     */
    private long taskDeadline;
    private String taskMembers = "";
    private int taskType;
    private String taskDescription = "";
    private String action;
    private long deadLine;
    private int completeState = 0;
    /**
     * Decoded mail ids, each preceded by a comma; see parseTaskPushMessage.
     */
    private String mailId = "";
    private String packetId = "";

    /**
     * Builds a notification from already known values without any parsing. Task name, creator,
     * deadlines, members and description stay at their defaults.
     */
    public TaskPushMessage(long taskID, String uid, int conversation_id,
                       long msgID, int read, long createTime, String content,
                       int feature, String dispatcheduid) {
        this.taskID = taskID;
        this.uid = uid;
        this.conversationID = conversation_id;
        this.msgID = msgID;
        this.read = read;
        this.createTime = createTime;
        this.content = content;
        this.contentType = feature;
        this.dispatcheduid = dispatcheduid;
    }

    /**
     * Reads the 13 fields writeToParcel writes, in the same order. All other fields keep their
     * initializers, so an unparcelled copy has conversationID 1, read 1, packetId and msgText
     * empty, and dispatcheduid, action and msgContent null.
     */
    private TaskPushMessage(Parcel in) {
        content = in.readString();
        createTime = in.readLong();
        taskCreatorId = in.readString();
        taskDeadline = in.readLong();
        contentType = in.readInt();
        msgID = in.readLong();
        taskID = in.readLong();
        taskName = in.readString();
        uid = in.readString();
        taskMembers = in.readString();
        taskType = in.readInt();
        taskDescription = in.readString();
        mailId = in.readString();

    }

    /**
     * Parses a pushed XML body in two passes. The outer loop stops at the first text inside
     * msg_content. The inner loop returns after the first text inside a text element, so later
     * elements with either name are ignored.
     */
    public TaskPushMessage(String msgBody) {
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory
                    .newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new ByteArrayInputStream(msgBody.toString()
                    .getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            String nodeName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if ("msg_content".equals(nodeName)) {
                            msgContent = parser.getText();
                            // -1 is not an XmlPullParser event type; it marks that msg_content was
                            // found, so the check below leaves the loop before parser.next() is
                            // called.
                            eventType = -1;
                        }
                        break;
                    default:
                        break;
                }
                if (eventType == -1)
                    break;
                eventType = parser.next();
            }
            // If no msg_content text was found, nothing more is parsed and every task field stays
            // at its default.
            if (!TextUtils.isEmpty(msgContent)) {
                // The same parser is reset onto the inner text. eventType still holds -1 here,
                // which matches no case, so the first pass of the loop only calls parser.next() to
                // begin the new input. nodeName keeps its last value until the first start tag is
                // seen.
                parser.setInput(new ByteArrayInputStream(msgContent.toString()
                        .getBytes()), "UTF-8");
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            nodeName = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            // The text element holds a JSON object whose message value is itself a
                            // JSON string, so it is parsed twice: once as the wrapper, then again
                            // as the task object.
                            if ("text".equals(nodeName)) {
                                msgText = parser.getText();
                                if (!TextUtils.isEmpty(msgText)) {
                                    JSONObject textObj = new JSONObject(msgText);
                                    if (textObj.has("message")) {
                                        String messageStr = textObj
                                                .getString("message");
                                        JSONObject msgObj = new JSONObject(
                                                messageStr);
                                        MyLogger.getLogger("all").d("startParse:" + msgObj.toString());
                                        parseTaskPushMessage(msgObj);
                                    }
                                    if (textObj.has("action"))
                                        action = textObj.getString("action");
                                }
                                // Returns after the first text of a text element, even when that
                                // text was empty.
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            // Any XML, JSON or other failure lands here and is logged; fields set before it keep
            // their values.
            MyLogger.getLogger("all").e("", e);
        }
    }
    
    /**
     * Copies each optional key into its field; a missing key leaves that field unchanged.
     */
    private void parseTaskPushMessage(JSONObject jobj){
    	try {
			if (jobj.has("content")) {
				content = jobj.getString("content");
			}
			if (jobj.has("create_time")) {
				createTime = jobj.getLong("create_time");
			}
			if (jobj.has("update_time")) {
				taskModifyTime = jobj.getLong("update_time");
			}
			if (jobj.has("creator_uid")) {
				taskCreatorId = jobj.getString("creator_uid");
			}
			if (jobj.has("dead_line")) {
				taskDeadline = jobj.getLong("dead_line");
			}
			if (jobj.has("feature")) {
				contentType = jobj.getInt("feature");
			}
			if (jobj.has("status_id")) {
				msgID = jobj.getLong("status_id");
			}
			if (jobj.has("task_id")) {
				taskID = jobj.getLong("task_id");
			}
			if (jobj.has("task_name")) {
				// The task name is trimmed of surrounding whitespace.
				taskName = jobj.getString("task_name").trim();
			}
			if (jobj.has("uid")) {
				uid = jobj.getString("uid");
			}
			if (jobj.has("dispatched_uid")) {
				dispatcheduid = jobj.getString("dispatched_uid");
			}
			if (jobj.has("task_member")) {
				taskMembers = jobj.getString("task_member");
			}
			if (jobj.has("description")) {
				taskDescription = jobj.getString("description");
			}
			// mail_id first resets mailId to empty. A value containing '<' or '@' is not decoded
			// and leaves mailId empty. Any other value is split on commas, and each non-empty part
			// is Base64-decoded and appended after a comma: parts p1,p2 that decode to x and y
			// give ",x,y". Parts that are empty or decode to nothing are skipped.
			if(jobj.has("mail_id")){
			mailId = "";
			String mMailId = jobj.getString("mail_id");
			if (!TextUtils.isEmpty(mMailId)) {
				if(!mMailId.contains("<") && !mMailId.contains("@")) {
					String[] mailIdStrings = mMailId.split(",");
					for (int i = 0; i < mailIdStrings.length ; i++) {
						if (!TextUtils.isEmpty(mailIdStrings[i])) {
							// The decoded bytes become a String in the platform default charset.
							// Invalid Base64 throws, keeping the parts appended so far and
							// skipping task_type, packetid and dead_line.
							String temp = new String (Base64.decode(mailIdStrings[i], Base64.DEFAULT));
							if (!TextUtils.isEmpty(temp)) {
								mailId = mailId + "," + temp;
							}
						}
					}
				}
			}
			}
			if (jobj.has("task_type")) {
				taskType = jobj.getInt("task_type");
			}
			if(jobj.has("packetid")){
				packetId = jobj.getString("packetid");
			}

			// dead_line is read a second time, into deadLine, so the two deadline fields hold the
			// same value.
			if(jobj.has("dead_line")){
				deadLine = jobj.getLong("dead_line");
			}
		} catch (JSONException e) {
			// A key of the wrong type ends parsing here; fields read before it keep their values.
			MyLogger.getLogger("all").e("", e);
		}catch (Exception e) {
			// Other runtime failures, such as an invalid Base64 part, are logged under a separate
			// logger.
			MyLogger.getLogger("mailId").e("decode error", e);
		}
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }
    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription) {
        this.taskDescription = taskDescription;
    }

    public long getTaskDeadline() {
        return taskDeadline;
    }

    public void setTaskDeadline(long taskDeadline) {
        this.taskDeadline = taskDeadline;
    }

    public int getCompleteState() {
        return completeState;
    }

    public void setCompleteState(int completeState) {
        this.completeState = completeState;
    }

    public String getTaskCreatorId() {
        return taskCreatorId;
    }

    public void setTaskCreatorId(String taskCreatorId) {
        this.taskCreatorId = taskCreatorId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDispatcheduid() {
        return dispatcheduid;
    }

    public void setDispatcheduid(String dispatcheduid) {
        this.dispatcheduid = dispatcheduid;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public long getMsgID() {
        return msgID;
    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    public long getTaskID() {
        return taskID;
    }

    public void setTaskID(long taskID) {
        this.taskID = taskID;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getConversationID() {
        return conversationID;
    }

    public void setConversationID(int conversation_id) {
        this.conversationID = conversation_id;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int feature) {
        this.contentType = feature;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getTaskMembers() {
        return taskMembers;
    }

    public void setTaskMembers(String taskMembers) {
        this.taskMembers = taskMembers;
    }

    public long getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(long dead_line) {
        this.deadLine = dead_line;
    }

    public long getTaskModifyTime() {
        return taskModifyTime;
    }

    public void setTaskModifyTime(long taskModifyTime) {
        this.taskModifyTime = taskModifyTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 13 fields in the order the Parcel constructor reads them; both sides must change
     * together or later values shift.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeLong(createTime);
        dest.writeString(taskCreatorId);
        dest.writeLong(taskDeadline);
        dest.writeInt(contentType);
        dest.writeLong(msgID);
        dest.writeLong(taskID);
        dest.writeString(taskName);
        dest.writeString(uid);
        dest.writeString(taskMembers);
        dest.writeInt(taskType);
        dest.writeString(taskDescription);
        dest.writeString(mailId);

    }

    public static final Parcelable.Creator<TaskPushMessage> CREATOR = new Parcelable.Creator<TaskPushMessage>() {
        @Override
        public TaskPushMessage createFromParcel(Parcel in) {
            return new TaskPushMessage(in);
        }

        @Override
        public TaskPushMessage[] newArray(int size) {
            return new TaskPushMessage[size];
        }
    };

    @Override
    public String toString() {
        // Members, description, mail ids, action and packet id are not included in the text.
        return "TaskPushMessage uid=" + uid + ", msgID=" + msgID + ", taskID="
                + taskID + ", taskName=" + taskName + ", createTime="
                + createTime + ", content=" + content + ", contentType="
                + contentType + ", taskCreatorId=" + taskCreatorId
                + ", taskDeadline=" + taskDeadline;
    }

}
