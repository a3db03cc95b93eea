/*
 * Reads and writes three content-provider tables defined by RcsContract: task rows, task message
 * rows and raw push-message rows. Incoming pushes arrive through insertTaskTable,
 * insertTaskMessageTable, insertTaskPushMessageTable and the push-based updateTaskTable. Locally
 * sent messages are first inserted under a packet id with no server message id. The update*Message
 * methods later fill in that id by matching on the packet id. Each task row also keeps a summary
 * of its latest news in _news_type, _news_content and _latest_news_author, which every
 * updateTaskTable overload rewrites. The STATUS_* codes serve as both message content types and
 * task news types, and edit types combine as bit flags.
 */
package com.evrerel.ercs.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.taskflow.data.TaskUser;
import com.evrerel.ercs.taskflow.util.UidAndNameCache;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; every read and write goes through the ContentResolver of the one Context
 * captured on first use, so callers share no other state with it.
 */
public class TaskDaoImpl implements TaskDao {
    /**
     * Set once in the constructor and never replaced, so whatever Context reached getInstance
     * first serves every later caller.
     */
    private Context mContext;

    private static TaskDaoImpl instance;
    private static final int FIRSTQUERY = 0;
    private static final int OTHERQUERY = 1;
    /**
     * Content-type codes shared by message rows (_content_type) and task summaries (_news_type);
     * 8, 16, 32 and 64 are edit codes that can be added together, for example 32 + 16 = 48 for a
     * name and member edit.
     */
    private static final int STATUS_FIRST = 0;

    private static final int STATUS_TEXT = 1;
    private static final int STATUS_PIC = 2;
    private static final int STATUS_AUDIO = 3;
    private static final int STATUS_COMPLETE = 7;
    private static final int STATUS_EDIT_DEADLINE = 8;
    private static final int STATUS_EDIT_NAME = 32;

    private TaskDaoImpl(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances; the context
     * argument is ignored on every call after the first.
     */
    public static synchronized TaskDaoImpl getInstance(Context context) {
        if (null == instance) {
            instance = new TaskDaoImpl(context);
        }
        return instance;
    }

    @Override
    public void insertTaskTable(TaskPushMessage taskCircle) {
        Uri uri = RcsContract.Task.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_task_id", taskCircle.getTaskID());
        cv.put("_name", taskCircle.getTaskName().trim());
        if (taskCircle.getTaskModifyTime() > 0) {
            cv.put("_modify_time", taskCircle.getTaskModifyTime());
        } else {
            cv.put("_modify_time", taskCircle.getCreateTime());
        }
        cv.put("_news_content", taskCircle.getContent());
        cv.put("_news_type", taskCircle.getContentType());
        cv.put("_description", taskCircle.getTaskDescription());
        // Only tasks whose creator id is a non-empty digit string are stored
        if (taskCircle.getTaskCreatorId().length() < 1 || !TextUtils.isDigitsOnly(taskCircle.getTaskCreatorId())) {
            return;
        }
        cv.put("_chairman", taskCircle.getTaskCreatorId());
        cv.put("_members", taskCircle.getTaskMembers());
        cv.put("_type", taskCircle.getTaskType());
        cv.put("_extra", taskCircle.getMailId());
        // The summary author is the push sender when one is given, otherwise the task creator.
        String authorUid;
        if (!TextUtils.isEmpty(taskCircle.getUid())) {
            authorUid = taskCircle.getUid();
        } else {
            authorUid = taskCircle.getTaskCreatorId();
        }
        // Names are looked up in the in-memory cache first and only fall back to the contacts
        // lookup on a miss; a successful lookup is cached for the next push.
        String authorname = UidAndNameCache.getInstance().getName(authorUid);
        if (TextUtils.isEmpty(authorname)) {
            try {
                authorname = ContactsUtil.getInstance(mContext).getContactByPhone(authorUid).name;
                UidAndNameCache.getInstance().putData(authorUid, authorname);
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
        cv.put("_latest_news_author", authorname);
        mContext.getContentResolver().insert(uri, cv);
    }

    @Override
    public Uri insertTaskTable(Task taskCircle, String mTaskNameText, String members, Long deadline, int mTaskType, String mTaskDescription, String mail_ids) {
        ContentValues values = new ContentValues();
        values.put("_task_id", taskCircle.getTaskID());
        values.put("_members", members);
        values.put("_name", mTaskNameText.trim());
        values.put("_portrait", "");
        values.put("_chairman", ProfileDO.getInstance().uid);
        values.put("_total_count", 0);
        values.put("_unread_count", 0);
        values.put("_create_time", taskCircle.getCreateTime());
        values.put("_modify_time", taskCircle.getCreateTime());
        values.put("_deadline", deadline);
        values.put("_news_content", "");
        values.put("_news_type", 6);
        values.put("_latest_news_author", ProfileDO.getInstance().name);
        values.put("_type", mTaskType);
        values.put("_description", mTaskDescription);
        values.put("_extra", mail_ids);
        // Returns the URI of the new row as given by ContentResolver.insert, which is null when
        // the provider rejects the insert.
        Uri uri = mContext.getContentResolver().insert(RcsContract.Task.CONTENT_URI, values);
        return uri;
    }

    @Override
    public ArrayList<TaskMessage> insertTaskMessage(List<TaskMessage> statusList, long task_id) {
        ArrayList<TaskMessage> newList = new ArrayList<>();
        for (int i = 0; i < statusList.size(); i++) {
            ContentValues values = new ContentValues();
            String packetId = statusList.get(i).getPacketId();
            values.put("_task_id", task_id);
            values.put("_message_id", statusList.get(i).getMessageId());
            values.put("_author", statusList.get(i).getUser().getUserID());
            values.put("_packet_id", statusList.get(i).getPacketId());
            values.put("_content_type", statusList.get(i).getContentType());
            values.put("_pic_width", statusList.get(i).getPicWidth());
            values.put("_pic_height", statusList.get(i).getPicHeight());
            values.put("_read", statusList.get(i).getRead());
            // Rows from this path always start with status 0, not hidden, and _sync 0; only _read
            // is taken from the message.
            values.put("_status", 0);
            values.put("_hide", 0);
            values.put("_send_recv", 0);
            values.put("_address", "");
            values.put("_time", statusList.get(i).getCreateTime());
            values.put("_sync", 0);
            // Only the columns of the matching type are filled: text and first-type messages get
            // _content, audio gets URL and duration, pictures get both URLs, and completion
            // messages get an empty _content.
            if (statusList.get(i).getContentType() == STATUS_TEXT || statusList.get(i).getContentType() == STATUS_FIRST) {
                values.put("_content", statusList.get(i).getContent());
            } else if (statusList.get(i).getContentType() == STATUS_AUDIO) {
                values.put("_audio_url", statusList.get(i).getAudioUrl());
                values.put("_audio_duration", statusList.get(i).getAudioDuration());
            } else if (statusList.get(i).getContentType() == STATUS_PIC) {
                values.put("_thumbnail_pic", statusList.get(i).getThumbnailPic());
                values.put("_original_pic", statusList.get(i).getOriginalPic());
            }else if (statusList.get(i).getContentType()==STATUS_COMPLETE){
                values.put("_content", "");
            }
            // An empty packet id counts as absent, so such messages are always inserted; a failed
            // lookup counts as present, so the message goes to the update branch instead.
            boolean flag = isMessageExist(packetId);
            if (flag) {
                // Updated messages are left out of the returned list, so callers see only rows
                // that did not exist before.
                mContext.getContentResolver().update(RcsContract.TaskMessage.CONTENT_URI, values, "_packet_id = ?", new String[]{packetId});
            } else {
                Uri mUri = mContext.getContentResolver().insert(RcsContract.TaskMessage.CONTENT_URI, values);
                // A null URI means the provider did not insert; that message is then neither given
                // an _id nor returned.
                if (mUri != null) {
                    statusList.get(i).set_id((int) ContentUris.parseId(mUri));
                    newList.add(statusList.get(i));
                }
            }

        }
        return newList;
    }

    @Override
    public void insertTaskMessageTable(TaskPushMessage taskCircle) {
        if (taskCircle.getContentType() == STATUS_TEXT || taskCircle.getContentType() == STATUS_AUDIO ||
                taskCircle.getContentType() == STATUS_PIC || taskCircle.getContentType() == STATUS_COMPLETE) {
            JSONObject mJsonTemp;
            int contenttype = taskCircle.getContentType();
            ContentValues values = new ContentValues();
            String packetId = taskCircle.getPacketId();
            values.put("_task_id", taskCircle.getTaskID());
            values.put("_message_id", taskCircle.getMsgID());
            values.put("_author", taskCircle.getUid());
            values.put("_packet_id", taskCircle.getPacketId());
            values.put("_content_type", taskCircle.getContentType());
            // Audio arrives unread so it can be marked played later through updateAudioRead; every
            // other stored type is saved as already read.
            if(taskCircle.getContentType()==STATUS_AUDIO){
                values.put("_read", RcsContract.TaskMessage.UNREAD);
            }else{
                values.put("_read", RcsContract.TaskMessage.READ);
            }
            values.put("_status", 0);
            values.put("_hide", 0);
            values.put("_send_recv", 0);
            values.put("_address", "");
            values.put("_time", taskCircle.getCreateTime());
            values.put("_sync", 0);
            try {
                // Text keeps its raw content and is not parsed; for the other types an empty
                // content yields an empty JSON object, so the media columns are simply left unset.
                if (TextUtils.isEmpty(taskCircle.getContent()) || contenttype == STATUS_TEXT || contenttype == 4) {
                    mJsonTemp = new JSONObject();
                } else {
                    mJsonTemp = new JSONObject(taskCircle.getContent());
                }
                switch (contenttype) {
                    case STATUS_AUDIO:
                        // The duration is taken from audio_duration, or from the key
                        // audio_dutation when the first key is absent.
                        if (mJsonTemp.has("audio_url")) {
                            values.put("_audio_url", mJsonTemp.getString("audio_url"));
                        }
                        if (mJsonTemp.has("audio_duration")) {
                            values.put("_audio_duration", mJsonTemp.getString("audio_duration"));
                        } else if (mJsonTemp.has("audio_dutation")) {
                            values.put("_audio_duration", mJsonTemp.getString("audio_dutation"));
                        }
                        break;
                    case STATUS_PIC:
                        if (mJsonTemp.has("thumbnail_pic")) {
                            // Only the first entry of each picture array is stored.
                            values.put("_thumbnail_pic", (String) mJsonTemp.getJSONArray("thumbnail_pic").get(0));
                        }
                        if (mJsonTemp.has("original_pic")) {
                            values.put("_original_pic", (String) mJsonTemp.getJSONArray("original_pic").get(0));
                        }
                        if (mJsonTemp.has("pic_width_height")) {
                            // The first entry has the form width/height; for example "640.0/480.0"
                            // splits into 640.0 and 480.0, and each is truncated to an int, giving
                            // 640 and 480.
                            String original_pic_width_height = (String) mJsonTemp.getJSONArray("pic_width_height").get(0);
                            if (!TextUtils.isEmpty(original_pic_width_height)) {
                                String[] split = original_pic_width_height.split("/");
                                int mWidth = (int) Double.parseDouble(split[0]);
                                int mHeight = (int) Double.parseDouble(split[1]);
                                values.put("_pic_width", mWidth);
                                values.put("_pic_height", mHeight);
                            }
                        }
                        break;
                    case STATUS_EDIT_NAME:
                        if (mJsonTemp.has("new_task_name")) {
                            mJsonTemp.getString("new_task_name");
                        }
                        break;
                    case STATUS_TEXT:
                        values.put("_content", taskCircle.getContent());
                        break;
                    case STATUS_COMPLETE:
                        values.put("_content", "");
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                MyLogger.getLogger("all").e("", e);
            }

            // Unlike insertTaskMessage, a message already present under this packet id is left
            // untouched rather than updated.
            boolean flag = isMessageExist(packetId);
            if (!flag) {
                try {
                    mContext.getContentResolver().insert(RcsContract.TaskMessage.CONTENT_URI, values);
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                }
            }

        }
    }

    private boolean isMessageExist(long messageid) {
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, "_message_id = ?", new String[]{String.valueOf(messageid)}, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * Tests whether a task message row with this packet id exists. An empty id gives false, and a
     * query exception gives true, so callers then treat the message as already stored.
     */
    private boolean isMessageExist(String packetid) {
        if (TextUtils.isEmpty(packetid)) {
            return false;
        }
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, "_packet_id = ?", new String[]{packetid}, null);
            if (cursor == null) {
                return false;
            }
            // One matching row is enough; the cursor is closed in finally on every path, including
            // the early returns.
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    private int getMessageNum(long taskid) {
        return 0;
    }

    @Override
    public Uri insertMessage2db(String uid, long taskID, int contentType, String content, String packetid, long msgId, int status) {
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_task_id", taskID);
        cv.put("_content_type", contentType);
        cv.put("_read", 0);
        cv.put("_author", uid);
        cv.put("_packet_id", packetid);
        cv.put("_time", System.currentTimeMillis());
        cv.put("_status", status);
        cv.put("_content", content);
        cv.put("_message_id", msgId);
        Uri newUri = mContext.getContentResolver().insert(uri, cv);
        return newUri;
    }

    @Override
    public Uri insertMessage2db(String uid, long taskID, int contentType, String content, String packetid, int status) {
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_task_id", taskID);
        cv.put("_content_type", contentType);
        cv.put("_read", 0);
        cv.put("_author", uid);
        cv.put("_packet_id", packetid);
        cv.put("_time", System.currentTimeMillis());
        cv.put("_status", status);
        cv.put("_content", content);
        Uri newUri = mContext.getContentResolver().insert(uri, cv);
        return newUri;
    }

    @Override
    public Uri insertAudio2db(String uid, long taskID, int contentType, String content, String packetid, int audio_duration) {
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_task_id", taskID);
        cv.put("_content_type", contentType);
        cv.put("_content", content);
        cv.put("_read", 0);
        cv.put("_author", uid);
        cv.put("_packet_id", packetid);
        cv.put("_time", System.currentTimeMillis());
        cv.put("_status", 1);
        cv.put("_audio_duration", audio_duration);
        Uri newUri = mContext.getContentResolver().insert(uri, cv);
        return newUri;
    }


    @Override
    public void insertTaskPushMessageTable(TaskPushMessage taskCircle) {
        ContentValues values = new ContentValues();
        values.put("_task_id", taskCircle.getTaskID());
        values.put("_author", taskCircle.getUid());
        values.put("_conversation_id", taskCircle.getConversationID());
        values.put("_message_id", taskCircle.getMsgID());
        values.put("_read", taskCircle.getRead());
        values.put("_time", taskCircle.getCreateTime());
        values.put("_content", taskCircle.getContent());
        values.put("_content_type", taskCircle.getContentType());
        values.put("_packet_id", taskCircle.getPacketId());
        try {
            mContext.getContentResolver().insert(RcsContract.TaskPushMessage.CONTENT_URI, values);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    @Override
    public void deleteTask(long task_id) {
        String taskIdStr = String.valueOf(task_id);
        Uri uri = RcsContract.Task.CONTENT_URI;
        ContentResolver cr = mContext.getContentResolver();
        cr.delete(uri, "_task_id = ?", new String[]{taskIdStr});
    }

    @Override
    public void deleteTaskStatus(long task_id) {
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        ContentResolver cr = mContext.getContentResolver();
        ArrayList<TaskMessage> mList = queryTaskMessage(task_id, 0);
        // Keep only the latest 30 messages of the task
        if (mList != null && mList.size() > 30) {
            // With 45 messages the loop runs for i = 0 to 14, deleting the 15 oldest rows one at a
            // time by local _id and leaving 30.
            for (int i = 0; i < mList.size() - 30; i++) {
                String id = String.valueOf(mList.get(i).get_id());
                cr.delete(uri, "_id = ?", new String[]{id});
            }
        }
    }

    @Override
    public void updateTaskTable(TaskPushMessage taskCircle) {
        Uri uri = RcsContract.Task.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_news_content", taskCircle.getContent());
        cv.put("_news_type", taskCircle.getContentType());
        cv.put("_description", taskCircle.getTaskDescription());
        String authorUid;
        if (!TextUtils.isEmpty(taskCircle.getUid())) {
            authorUid = taskCircle.getUid();
        } else {
            authorUid = taskCircle.getTaskCreatorId();
        }
        String authorname = UidAndNameCache.getInstance().getName(authorUid);
        if (TextUtils.isEmpty(authorname)) {
            // Same cache-then-contacts name lookup as in insertTaskTable, but here outside any try
            // block.
            authorname = ContactsUtil.getInstance(mContext).getContactByPhone(authorUid).name;
            UidAndNameCache.getInstance().putData(authorUid, authorname);
        }
        cv.put("_latest_news_author", authorname);
        if (taskCircle.getTaskModifyTime() > 0) {
            cv.put("_modify_time", taskCircle.getTaskModifyTime());
        } else {
            cv.put("_modify_time", taskCircle.getCreateTime());
        }
        cv.put("_type", taskCircle.getTaskType());
        cv.put("_extra", taskCircle.getMailId());
        if (taskCircle.getContentType() == STATUS_EDIT_DEADLINE) {
            // For a deadline edit the new value comes from new_dead_line; a JSON object without
            // that key sets the deadline to 0, while unparsable content leaves the deadline column
            // unchanged.
            long newDeadLine = 0;
            try {
                JSONObject mJsonTemp = new JSONObject(taskCircle.getContent());
                if (mJsonTemp.has("new_dead_line")) {
                    newDeadLine = mJsonTemp.getLong("new_dead_line");
                }
                cv.put("_deadline", newDeadLine);
            } catch (JSONException e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
        // Bits 0x70 mark edits of task name, members or description
        if ((taskCircle.getContentType() & 0x070) > 0) {
            try {
                JSONObject mJsonTemp = new JSONObject(taskCircle.getContent());
                if (mJsonTemp.has("new_task_name")) {
                    String newTaskName = mJsonTemp.getString("new_task_name");
                    cv.put("_name", newTaskName);
                }
                if (mJsonTemp.has("add_member")) {
                    String newTaskMember = mJsonTemp.getString("add_member");
                    // The current members are read back through DaoFactory before the update, so
                    // the merge builds on the stored JSON array text.
                    String oldTaskMember = DaoFactory.getTaskDaoInstance(mContext).queryTaskMembers(taskCircle.getTaskID());
                    String totalMember;
                    if (TextUtils.isEmpty(oldTaskMember) || "[]".equals(oldTaskMember.trim())) {
                        totalMember = newTaskMember;
                    } else {
                        // Both sides are JSON array strings: old ["a","b"] becomes ["a","b", and
                        // the new array ["c"] minus its leading bracket is appended, giving
                        // ["a","b","c"]. Every ] in the old text is replaced.
                        totalMember = oldTaskMember.replace("]", ",") + newTaskMember.substring(1);
                    }
                    cv.put("_members", totalMember);
                }
            } catch (JSONException e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
        if (taskCircle.getContentType() == STATUS_COMPLETE) {
            // A completion push also sets the _complete flag that getFinishedTaskNum and
            // getUnfinishedTaskNum count.
            cv.put("_complete", 1);
        }
        try {
            // The update matches every row with this _task_id; a provider error is logged and the
            // push is otherwise lost.
            mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{Long.toString(taskCircle.getTaskID())});
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }

    }

    @Override
    public void updateTaskTable(long task_id) {
        String taskIdStr = String.valueOf(task_id);
        Uri uri = RcsContract.Task.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_news_type", STATUS_COMPLETE);
        cv.put("_complete", 1);
        cv.put("_latest_news_author", ProfileDO.getInstance().name);
        cv.put("_news_content", "将任务标记为已完成");
        mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{taskIdStr});
    }

    @Override
    public void updateTaskTable(String newsContent, int newsType, long task_id) {
        Uri uri = RcsContract.Task.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_modify_time", System.currentTimeMillis());
        cv.put("_news_content", newsContent);
        cv.put("_news_type", newsType);
        cv.put("_latest_news_author", ProfileDO.getInstance().name);
        mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{Long.toString(task_id)});
    }

    @Override
    public void updateTaskTable(String contentString, int contentType, String authorName, long taskId) {
        try {
            String taskIdStr = String.valueOf(taskId);
            Uri uri = RcsContract.Task.CONTENT_URI;
            ContentValues cv = new ContentValues();
            cv.put("_news_type", contentType);
            cv.put("_latest_news_author", authorName);
            if (contentType == STATUS_TEXT) {
                cv.put("_news_content", contentString);
            } else if (contentType == STATUS_AUDIO) {
                cv.put("_news_content", "[语音]");
            } else if (contentType == STATUS_PIC) {
                cv.put("_news_content", "[图片]");
            } else if (contentType == STATUS_COMPLETE) {
                cv.put("_news_content", "将任务标记为已完成");
            }
            mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{taskIdStr});
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    @Override
    public void updateTaskTable(Task mCircle, long time) {
        Uri uri = RcsContract.Task.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("_deadline", time);
        cv.put("_news_type", STATUS_EDIT_DEADLINE);
        cv.put("_latest_news_author", ProfileDO.getInstance().name);
        cv.put("_news_content", mContext.getResources().getString(R.string.task_modify_task_dead_line));
        mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{String.valueOf(mCircle.getTaskID())});
    }

    @Override
    public void updateTaskTable(String newsContent, int newsType, int complete, long makeTime, long task_id, String mLocalClassName) {
        try {
            Uri uri = RcsContract.Task.CONTENT_URI;
            ContentValues cv = new ContentValues();
            cv.put("_modify_time", makeTime);
            cv.put("_news_content", newsContent);
            cv.put("_news_type", newsType);
            cv.put("_latest_news_author", ProfileDO.getInstance().name);
            cv.put("_complete", complete);
            mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{Long.toString(task_id)});
        } catch (Exception e) {
            MyLogger.getLogger(mLocalClassName).e("UpdateTaskTable", e);
        }
    }

    @Override
    public void updateTaskTable(Task mCircle, String mTaskNameText, ArrayList<ContactInfo> mSelects, boolean isContentEdit, boolean isMemberEdit, boolean isDescriptionEdit, String mTaskDescription, long task_id) {
        String taskIdStr = String.valueOf(task_id);
        int newsType = 0;
        Uri uri = RcsContract.Task.CONTENT_URI;
        ContentValues cv = new ContentValues();
        if (isContentEdit) {
            cv.put("_name", mTaskNameText);
            newsType += STATUS_EDIT_NAME;
        } else {
            cv.put("_name", mCircle.getTaskName());
        }
        if (isDescriptionEdit) {
            cv.put("_description", mTaskDescription);
        } else {
            cv.put("_description", mCircle.getDescription());
        }
        if (isMemberEdit) {
            newsType += 16;
            JSONArray tempArray = new JSONArray();
            // An empty or null selection keeps the old members while the member-edit bit stays
            // set; otherwise members become a JSON array of each contact's tele value, for example
            // ["a","b"].
            if (mSelects != null && mSelects.size() > 0) {
                for (int i = 0; i < mSelects.size(); i++) {
                    tempArray.put(mSelects.get(i).tele);
                }
                cv.put("_members", tempArray.toString());
            } else {
                cv.put("_members", mCircle.getMembers());
            }
        } else {
            cv.put("_members", mCircle.getMembers());
        }
        cv.put("_news_type", newsType);
        cv.put("_latest_news_author", ProfileDO.getInstance().name);
        cv.put("_news_content", "更新了任务基本信息");
        mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{taskIdStr});
    }

    @Override
    public void updateTaskTable(Task mCircle, String mTaskDescription, long task_id) {
        String taskIdStr = String.valueOf(task_id);
        int newsType = 64;
        Uri uri = RcsContract.Task.CONTENT_URI;

        ContentValues cv = new ContentValues();

        cv.put("_description", mTaskDescription);
        cv.put("_news_type", newsType);
        cv.put("_latest_news_author", ProfileDO.getInstance().name);
        cv.put("_news_content", ProfileDO.getInstance().name + ":修改了任务描述");
        mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{taskIdStr});
    }


    @Override
    public void updateMessageStatus(String currentPacketId, long messageId) {
        ContentValues cv = new ContentValues();
        cv.put("_status", 0);
        cv.put("_message_id", messageId);
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        mContext.getContentResolver().update(uri, cv, "_packet_id=?", new String[]{currentPacketId});
    }

    @Override
    public void updateAudioRead(long messageId) {
        ContentValues cv = new ContentValues();
        cv.put("_read", RcsContract.TaskMessage.READ);
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        mContext.getContentResolver().update(uri, cv, "_message_id=?", new String[]{String.valueOf(messageId)});
    }

    @Override
    public void updateAudioMessage(String packetid, long messageId, boolean state, String url, long time) {
        if (!state) {
            ContentValues cv = new ContentValues();
            cv.put("_status", -1);
            cv.put("_message_id", messageId);
            Uri uri = RcsContract.TaskMessage.CONTENT_URI;
            mContext.getContentResolver().update(uri, cv, "_packet_id=?", new String[]{packetid});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("_status", 0);
            cv.put("_message_id", messageId);
            cv.put("_audio_url", url);
            // A time of 0 or less keeps the row's original local timestamp instead of taking the
            // server time.
            if (time > 0) {
                cv.put("_time", time);
            }
            Uri uri = RcsContract.TaskMessage.CONTENT_URI;
            mContext.getContentResolver().update(uri, cv, "_packet_id=?", new String[]{packetid});
        }
    }

    @Override
    public void updatePicMessage(String packetid, long messageId, boolean state, String urlOrigin, String urlThumbnail, long time) {
        if (!state) {
            ContentValues cv = new ContentValues();
            cv.put("_status", -1);
            cv.put("_message_id", messageId);
            Uri uri = RcsContract.TaskMessage.CONTENT_URI;
            mContext.getContentResolver().update(uri, cv, "_packet_id=?", new String[]{packetid});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("_status", 0);
            cv.put("_message_id", messageId);
            cv.put("_original_pic", urlOrigin);
            cv.put("_thumbnail_pic", urlThumbnail);
            if (time > 0) {
                cv.put("_time", time);
            }
            Uri uri = RcsContract.TaskMessage.CONTENT_URI;
            mContext.getContentResolver().update(uri, cv, "_packet_id=?", new String[]{packetid});
        }
    }

    @Override
    public void updateMessageTableStatus(String currentPacketId, long messageId, boolean state, long nowTime) {
        if (!state) {
            ContentValues cv = new ContentValues();
            cv.put("_status", -1);
            cv.put("_message_id", messageId);
            Uri uri = RcsContract.TaskMessage.CONTENT_URI;
            mContext.getContentResolver().update(uri, cv, "_packet_id = ?", new String[]{currentPacketId});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("_status", 0);
            cv.put("_message_id", messageId);
            if (nowTime > 0) {
                cv.put("_time", nowTime);
            }
            Uri uri = RcsContract.TaskMessage.CONTENT_URI;
            mContext.getContentResolver().update(uri, cv, "_packet_id = ?", new String[]{currentPacketId});
        }
    }

    @Override
    public void updatePushMessageReadState(long taskId) {
        ContentValues cv = new ContentValues();
        cv.put("_read", RcsContract.TaskPushMessage.READ);
        Uri uri = RcsContract.TaskPushMessage.CONTENT_URI;
        mContext.getContentResolver().update(uri, cv, "_task_id=?", new String[]{"" + taskId});
    }

    @Override
    public Task queryTaskInfo(long task_id) {
        String taskid = String.valueOf(task_id);
        Uri uri = RcsContract.Task.CONTENT_URI;
        String[] columns =
                new String[]{
                        "_task_id",
                        "_complete",
                        "_name",
                        "_deadline",
                        "_members",
                        "_create_time",
                        "_chairman",
                        "_type",
                        "_description",
                        "_extra",
                        "_news_type"
                };
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        Task mCircle = null;
        try {
            cursor = cr.query(uri, columns, "_task_id = ?", new String[]{taskid}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int complete = cursor.getInt(1);
                String task_name = cursor.getString(2);
                long deadline = cursor.getLong(3);
                String members = cursor.getString(4);
                long create_time = cursor.getLong(5);
                String chairman = cursor.getString(6);
                int mTaskType = cursor.getInt(7);
                String mTaskDescription = cursor.getString(8);
                String mailId = cursor.getString(9);
                int newsType = cursor.getInt(10);
                mCircle = new Task(task_id, chairman, task_name, "", create_time, members, deadline, complete, mTaskType, mTaskDescription, mailId, newsType);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mCircle;
    }

    @Override
    public String queryTaskMembers(Long task_id) {
        Uri uri = RcsContract.Task.CONTENT_URI;
        String members = null;
        String[] columns = new String[]{"_task_id", "_members"};
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(uri, columns, "_task_id = ?", new String[]{String.valueOf(task_id)}, null);
            if (c != null && c.moveToFirst()) {
                members = c.getString(1);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return members;
    }

    @Override
    public long queryTaskFinalMessageID(long task_id) {
        String taskid = String.valueOf(task_id);
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        String[] columns = new String[]{"_message_id"};
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        long final_message_id = 0;
        try {
            c = cr.query(uri, columns, "_task_id = ?", new String[]{taskid}, "_message_id DESC");
            while (c != null && c.moveToNext()) {
                final_message_id = c.getLong(0);
                break;
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return final_message_id;
    }

    @Override
    public long queryTaskFirstMessageID(long task_id) {
        String taskid = String.valueOf(task_id);
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        String[] columns = new String[]{"_message_id"};
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        long final_message_id = 0;
        try {
            c = cr.query(uri, columns, "_task_id = ?", new String[]{taskid}, "_message_id ASC");
            // Skip messages without a server id (0) and return the first real one
            while (c != null && c.moveToNext()) {
                long messageId = c.getLong(0);
                if (messageId != 0) {
                    final_message_id = messageId;
                    return final_message_id;
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return final_message_id;
    }

    @Override
    public ArrayList<TaskMessage> queryTaskMessage(long task_id, long afterLocalId) {
        String taskid = String.valueOf(task_id);
        String afterLocalIdStr = String.valueOf(afterLocalId);
        ArrayList<TaskMessage> mStatusList = new ArrayList<>();
        Uri uri = RcsContract.TaskMessage.CONTENT_URI;
        String[] columns = new String[]{
                "_message_id",
                "_author",
                "_packet_id",
                "_content_type",
                "_content",
                "_read",
                "_status",
                "_hide",
                "_send_recv",
                "_address",
                "_time",
                "_sync",
                "_original_pic",
                "_thumbnail_pic",
                "_audio_url",
                "_audio_duration",
                "_pic_height",
                "_pic_width",
                "_id"
        };
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        Cursor c2 = null;
        try {
            c = cr.query(uri, columns, "_task_id = ? AND _id > ?", new String[]{taskid, afterLocalIdStr}, "_id ASC");
            while (c != null && c.moveToNext()) {
                long message_id = c.getLong(0);
                String user_id = c.getString(1);
                String _PACKET_ID = c.getString(2);
                int content_type = c.getInt(3);
                String content = c.getString(4);
                int read = c.getInt(5);
                int status = c.getInt(6);
                c.getInt(7);
                c.getInt(8);
                c.getString(9);
                long time = c.getLong(10);
                c.getInt(11);
                String originalPic = c.getString(12);
                String thumb_pic = c.getString(13);
                String audio_url = c.getString(14);
                int audio_duration = c.getInt(15);
                int pic_height = c.getInt(16);
                int pic_width = c.getInt(17);
                int _id = c.getInt(18);
                // Only content types 0, 1, 2, 3 and 7 become TaskMessage objects; rows of any
                // other type are skipped.
                if (content_type == STATUS_FIRST || content_type == STATUS_TEXT || content_type == STATUS_PIC || content_type == STATUS_AUDIO || content_type == STATUS_COMPLETE) {
                    String user_name = "";
                    String user_logo_url = "";
                    Uri uriContact = RcsContract.Contact2.CONTACT_URI;
                    String[] columnsA = new String[]{
                            "name",
                            "imag_path"
                    };
                    // The author's name and avatar path come from the contact table by phone
                    // number; with several matches the last one wins, and with none both stay
                    // empty strings.
                    c2 = cr.query(uriContact, columnsA, "telephonenum = ?", new String[]{user_id}, null);
                    while (c2.moveToNext()) {
                        user_name = c2.getString(0);
                        user_logo_url = c2.getString(1);
                    }
                    TaskUser user = new TaskUser(user_id, user_name, user_logo_url);
                    TaskMessage msgStatus = new TaskMessage(_id, message_id, content_type, content, time, originalPic, thumb_pic, audio_url, audio_duration, user, read, pic_height, pic_width, status, _PACKET_ID);
                    mStatusList.add(msgStatus);
                    // The contact cursor is closed inside the loop so only one is open at a time;
                    // the finally block closes it only if an exception left it open.
                    if (c2 != null) {
                        c2.close();
                        c2 = null;
                    }
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (c2 != null) {
                c2.close();
            }
            if (c != null) {
                c.close();
            }
        }
        return mStatusList;
    }

    @Override
    public int getTaskNum() {
        int taskNum = 0;
        Uri uri = RcsContract.Task.CONTENT_URI;
        String count = String.format("COUNT(*) as %s", "count");
        String[] projection = new String[]{"_task_id", count};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                taskNum = cursor.getInt(1);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return taskNum;
    }

    @Override
    public int getUnfinishedTaskNum() {
        int taskNum = 0;
        Uri uri = RcsContract.Task.CONTENT_URI;
        String count = String.format("COUNT(*) as %s", "unreadcount");
        String[] projection = new String[]{"_task_id", count};
        String selection = "_complete = ?";
        String[] selectionArgs = new String[]{"0"};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                taskNum = cursor.getInt(1);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return taskNum;
    }

    @Override
    public int getFinishedTaskNum() {
        int taskNum = 0;
        Uri uri = RcsContract.Task.CONTENT_URI;
        String count = String.format("COUNT(*) as %s", "completecount");
        String[] projection = new String[]{"_task_id", count};
        String selection = "_complete = ?";
        String[] selectionArgs = new String[]{"1"};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                taskNum = cursor.getInt(1);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return taskNum;
    }

    @Override
    public int getHasUnreadMsgTaskNum() {
        int unreadTaskNum = 0;
        Uri uri = RcsContract.Task.CONTENT_URI;
        String count = String.format("COUNT(*) as %s", "unread");
        String[] projection = new String[]{"_task_id", count};
        String selection = "_unread_count > ? ";
        String[] selectionArgs = new String[]{"0"};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                unreadTaskNum = cursor.getInt(1);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        MyLogger.getLogger("all").d("num:" + unreadTaskNum);
        return unreadTaskNum;
    }

    @Override
    public int getUnreadMessageCount(long mCircleId) {
        int unreadCount = 0;
        Uri mUri = RcsContract.TaskPushMessage.CONTENT_URI;
        String[] columns = new String[]{
                "_task_id",
                "_read",
                "_time"
        };
        ContentResolver cr = mContext.getContentResolver();
        String count = String.format("COUNT(*) as %s", "unreadcount");
        String[] projection = new String[]{"_task_id", count};
        String[] selectionArgs = new String[]{"" + mCircleId, "1"};
        Cursor cursor = null;
        try {
            cursor = cr.query(mUri, projection, "_task_id = ? AND _read = ?", selectionArgs, "_time desc");
            if (cursor != null && cursor.moveToNext()) {
                unreadCount = cursor.getInt(1);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unreadCount;
    }

    @Override
    public boolean isContainTask(long task_id) {
        Uri uri = RcsContract.Task.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, "_task_id = ?", new String[]{String.valueOf(task_id)}, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public boolean isContainTaskPushmessage(String packetId) {
        if (TextUtils.isEmpty(packetId)) {
            return false;
        }
        Uri uri = RcsContract.TaskPushMessage.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, "_packet_id = ? ", new String[]{packetId}, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                return true;
            }

        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public void updateTaskTable(Task mCircle, String mTaskNameText, ArrayList<ContactInfo> mSelects, boolean isContentEdit, boolean isMemberEdit, boolean isDeadlineEdit, boolean isDescriptionEdit, String mTaskDescription, long deadline, long task_id) {
        String taskIdStr = String.valueOf(task_id);
        int newsType = 0;
        Uri uri = RcsContract.Task.CONTENT_URI;
        MyLogger.getLogger().e("editTaskName=" + isContentEdit + ",editTaskMember=" + isMemberEdit + ",editTaskDeadline=" + isDeadlineEdit);
        ContentValues cv = new ContentValues();
        // newsType is a bit set of the edited fields
        if (isContentEdit) {
            newsType += STATUS_EDIT_NAME;
            cv.put("_name", mTaskNameText);
        } else {
            cv.put("_name", mCircle.getTaskName());
        }
        if (isDeadlineEdit) {
            newsType += STATUS_EDIT_DEADLINE;
            cv.put("_deadline", deadline);
        } else {
            cv.put("_deadline", mCircle.getDeadLine());
        }
        if (isMemberEdit) {
            newsType += 16;

            JSONArray tempArray = new JSONArray();
            if (mSelects != null && mSelects.size() > 0) {
                for (int i = 0; i < mSelects.size(); i++) {
                    tempArray.put(mSelects.get(i).tele);
                }
                cv.put("_members", tempArray.toString());
            } else {
                cv.put("_members", mCircle.getMembers());
            }
        } else {
            cv.put("_members", mCircle.getMembers());
        }
        if (isDescriptionEdit) {
            newsType += 64;
            cv.put("_description", mTaskDescription);
        } else {
            cv.put("_description", mCircle.getDescription());
        }
        cv.put("_news_type", newsType);
        cv.put("_latest_news_author", ProfileDO.getInstance().name);
        String content;
        // A matching text is chosen only when exactly one field was edited; any combination of
        // edits, or none at all (newsType 0), falls back to the generic summary.
        if (newsType == STATUS_EDIT_NAME) {
            content = ProfileDO.getInstance().name + ":修改了任务标题";
        } else if (newsType == STATUS_EDIT_DEADLINE) {
            content = ProfileDO.getInstance().name + ":修改了任务截止时间";
        } else if (newsType == 16) {
            content = ProfileDO.getInstance().name + ":更新了任务成员";
        } else if (newsType == 64) {
            content = ProfileDO.getInstance().name + ":修改了任务描述";
        } else {
            content = ProfileDO.getInstance().name + ":更新了任务基本信息";
        }
        cv.put("_news_content", content);
        // All columns go out in one update, so the fields not edited are rewritten with the values
        // held by the Task passed in.
        mContext.getContentResolver().update(uri, cv, "_task_id = ?", new String[]{taskIdStr});
    }
}
