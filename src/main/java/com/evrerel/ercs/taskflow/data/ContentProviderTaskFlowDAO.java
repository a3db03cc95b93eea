/*
 * Persists task push messages through the Android content resolver and reads the unread ones back
 * as TaskPushMessage objects. One process-wide instance is created lazily in getInstance and keeps
 * the resolver taken from the first context passed. insertTMessage writes the columns that
 * getAllUnreadPushMessage later reads by name, so both must use the same column names.
 */
package com.evrerel.ercs.taskflow.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evrerel.ercs.provider.RcsContract;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderTaskFlowDAO implements TaskFlowDAO {

	private static ContentProviderTaskFlowDAO mInstance;
	private ContentResolver contentResolver;
	private Context mContext;

	private ContentProviderTaskFlowDAO(Context context) {
		this.mContext = context;
		contentResolver = context.getContentResolver();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; once it is set, later
	 * calls return it and ignore their ctx argument.
	 */
	public synchronized static ContentProviderTaskFlowDAO getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ContentProviderTaskFlowDAO(ctx);
		}
		return mInstance;
	}

	@Override
	public void insertTMessage(TaskPushMessage pushMessage) {
		ContentValues values = new ContentValues();
		values.put("_task_id", pushMessage.getTaskID());
		values.put("_author", pushMessage.getUid());
		values.put("_conversation_id", pushMessage.getConversationID());
		values.put("_message_id", pushMessage.getMsgID());
		values.put("_read", pushMessage.getRead());
		values.put("_time", pushMessage.getCreateTime());
		values.put("_content", pushMessage.getContent());
		values.put("_content_type", pushMessage.getContentType());
		// The dispatched uid is stored in the _executor column, which getAllUnreadPushMessage maps
		// back into the last constructor argument.
		values.put("_executor", pushMessage.getDispatcheduid());
		contentResolver.insert(RcsContract.TaskPushMessage.CONTENT_URI, values);
	}
	@Override
	public List<TaskPushMessage> getAllUnreadPushMessage(){
		Uri uri = RcsContract.TaskPushMessage.CONTENT_URI;
		// Selects rows whose _read value is 0, highest _id first; a null cursor skips the loop and
		// yields an empty list.
		Cursor cur = contentResolver.query(uri, null, "_read" + " = ? ",
				new String[]{String.valueOf(0)}, "_id" +" DESC");
		List<TaskPushMessage> list = new ArrayList<TaskPushMessage>();
		// Column indexes are looked up by name on each row, so the provider's column order does
		// not matter here.
		while (cur!= null && cur.moveToNext()){
			long taskID = cur.getLong(cur
					.getColumnIndex("_task_id"));
			String uid = cur.getString(cur
					.getColumnIndex("_author"));
			int conversationID = cur.getInt(cur
					.getColumnIndex("_conversation_id"));
			long  msgID = cur.getLong(cur
					.getColumnIndex("_message_id"));
			int read = cur.getInt(cur
					.getColumnIndex("_read"));
			long createTime = cur.getLong(cur
					.getColumnIndex("_time"));
			String content = cur.getString(cur
					.getColumnIndex("_content"));
			int contentType = cur.getInt(cur
					.getColumnIndex("_content_type"));
			String dispatcheduid = cur.getString(cur
					.getColumnIndex("_executor"));
			TaskPushMessage pushMessage = new TaskPushMessage(taskID,uid,conversationID,msgID,read,createTime,content,contentType, dispatcheduid);
			list.add(pushMessage);
		}
		if (cur != null) {
			cur.close();
		}
		return list;
	}
}
