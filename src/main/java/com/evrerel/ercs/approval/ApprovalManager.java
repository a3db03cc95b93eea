/*
 * Stores approval records through the app's content provider and keeps one approval conversation
 * row (type 11) in step with them. An incoming payload goes through doApprovalMsg, which reads XML
 * elements and a JSON body into an ApprovalMessage. insertApprovalMessage then stores it unless
 * its leave id already exists, and insertOrUpdateConversationMsg refreshes the conversation
 * summary and raises a notification. The shared instance holds the resolver and context from the
 * first getInstance call, plus the current recipient and a read flag that link the insert step to
 * the notification step. The list methods read records back and flag them as received and read.
 */
package com.evrerel.ercs.approval;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApprovalManager {

    private static ApprovalManager instance = null;
    /**
     * Static and set only once, by the first getInstance call. Every query and update in this
     * class goes through it.
     */
    private static ContentResolver contentResolver;
    private static Context mContext;
    /**
     * Set from outside by setCurrentRecipient. Its only use is deciding asRead when a new approval
     * is inserted.
     */
    private String mCurrentRecipient;
    /**
     * Written by insertApprovalMessage and read later by showNotification. Calling the two in a
     * different order changes whether a notification appears.
     */
    private boolean asRead = false;

    /**
     * The first call fixes mContext and the resolver. Later calls return the same instance and
     * ignore the context they pass.
     */
    public static ApprovalManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApprovalManager();
            mContext = context;
            contentResolver = mContext.getContentResolver();
        }
        return instance;

    }

    /**
     * Writes the conversation summary: content, creation time, hide and type flags, and the
     * current unread count from getUnreadCount. It updates the existing type 11 row when one is
     * found and inserts a new row otherwise. Exceptions are logged and swallowed, so the
     * notification is still shown and true is still returned.
     */
    public boolean insertOrUpdateConversationMsg(ApprovalMessage msg) {
        try {
            ContentValues nmvalues = new ContentValues();
            nmvalues.put("_msg_content", msg.getContent());
            // The creation time must match the pattern yyyy-MM-dd HH:mm:ss to be turned into a
            // long date.
            nmvalues.put("_date", Utility.stringToLong(msg.getCreatTime(), "yyyy-MM-dd HH:mm:ss"));
            nmvalues.put("_hide", RcsContract.Conversation.NOT_HIDE);
            nmvalues.put("_type", RcsContract.Conversation.TYPE_APPROVAL);
            // Taken from getUnreadCount, so it reflects the approval rows stored before this call.
            nmvalues.put("_unread_count", getUnreadCount());
            nmvalues.put("_recipient_id", "approval");
            nmvalues.put("_msg_status", RcsContract.Message.STATUS_RECVED);
            // the approval conversation is the one of type 11
            Cursor cursor = contentResolver.query(RcsContract.Conversation.CONTENT_URI, null, "_type='11'", null, null);
            if (cursor != null && cursor.moveToNext()) {
                contentResolver.update(RcsContract.Conversation.CONTENT_URI, nmvalues, "_type='11'", null);
            } else {
                // _top is put only on insert, so an existing conversation row keeps whatever _top
                // value it already has.
                nmvalues.put("_top", RcsContract.Conversation.NOT_TOP);
                contentResolver.insert(RcsContract.Conversation.CONTENT_URI, nmvalues);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        // showNotification checks asRead, so the result depends on the most recent
        // insertApprovalMessage call.
        showNotification(msg.getContent());
        return true;
    }

    /**
     * Returns false without writing when a stored row already has this leave id. It also returns
     * false when the insert returns null. Duplicates are found by scanning every approval row, so
     * a second payload with the same leaveid is dropped.
     */
    public boolean insertApprovalMessage(ApprovalMessage msg) {
        boolean result = false;
        Cursor idCursor = contentResolver.query(RcsContract.Approval.CONTENT_URI, null, null, null, null);
        idCursor.getCount();
        while (idCursor.moveToNext()) {
            String msgId = idCursor.getString(idCursor.getColumnIndex("_leave_id"));
            if (msg.getLeaveId().equals(msgId)) {
                idCursor.close();
                return result;
            }
        }
        idCursor.close();
        // asRead becomes true only when the recipient set through setCurrentRecipient is "3". The
        // value stays in the field so showNotification can use it.
        if (mCurrentRecipient != null) {
            asRead = mCurrentRecipient.equals("3");
        } else {
            asRead = false;
        }
        ContentValues pmvalues = new ContentValues();
        pmvalues.put("_leave_id", msg.getLeaveId());
        pmvalues.put("_leave_type", msg.getLeaveType());
        pmvalues.put("_apply_id", msg.getApplyId());
        pmvalues.put("_apply_name", msg.getApplyName());
        pmvalues.put("_approve_id", msg.getApproveId());
        pmvalues.put("_approve_name", msg.getApproveName());
        pmvalues.put("_approve_status", msg.getApproveStatus());
        pmvalues.put("_approve_type", msg.getApproveType());
        pmvalues.put("_start_time", msg.getStartTime());
        pmvalues.put("_end_time", msg.getEndTime());
        pmvalues.put("_duration", msg.getDuration());
        pmvalues.put("_leave_reason", msg.getLeaveReason());
        pmvalues.put("_approve_advice", msg.getApproveAdvice());
        pmvalues.put("_apply_time", msg.getApplyTime());
        pmvalues.put("_creat_time", msg.getCreatTime());
        pmvalues.put("_content", msg.getContent());
        // The read flag chosen above decides the row's initial _read value.
        pmvalues.put("_read", asRead ? RcsContract.Approval.READ : RcsContract.Approval.UNREAD);
        if (contentResolver.insert(RcsContract.Approval.CONTENT_URI, pmvalues) != null) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the text of the msg_content and create_time elements from the XML payload, then parses
     * msg_content as JSON and copies its fields, using "" for any missing key. If any exception
     * occurs, the message built so far is returned. Callers may therefore get an object with only
     * some fields set.
     */
    public ApprovalMessage doApprovalMsg(String message) {
        String msgContent = null;
        ApprovalMessage approvalMsg = new ApprovalMessage();
        XmlPullParser parser;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();

            parser.setInput(new ByteArrayInputStream(message.toString().getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events. Only START_TAG events are examined, so this
                // does no harm.
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("msg_content".equals(nodeName)) {
                            // nextText moves the parser to the end tag. The following next() call
                            // then continues after that tag.
                            msgContent = parser.nextText();
                        } else if ("create_time".equals(nodeName)) {
                            String creatTime = parser.nextText();
                            approvalMsg.setCreatTime(creatTime);
                        }
                        break;
                }
                eventType = parser.next();
            }

            // When msg_content is absent or empty, only the creation time is set and the content
            // stays unset.
            if (!TextUtils.isEmpty(msgContent)) {
                JSONObject msgObj = new JSONObject(msgContent);
                String status = CommonUtil.getJsonStringValue("approvestatus", "", msgObj);
                String applyName = CommonUtil.getJsonStringValue("applyname", "", msgObj);
                String approveName = CommonUtil.getJsonStringValue("approvename", "", msgObj);
                String approveType = CommonUtil.getJsonStringValue("approvetype", "", msgObj);
                approvalMsg.setLeaveId(CommonUtil.getJsonStringValue("leaveid", "", msgObj));
                approvalMsg.setLeaveType(CommonUtil.getJsonStringValue("leavetype", "", msgObj));
                approvalMsg.setApplyId(CommonUtil.getJsonStringValue("applyid", "", msgObj));
                approvalMsg.setApplyName(CommonUtil.getJsonStringValue("applyname", "", msgObj));
                approvalMsg.setApproveId(CommonUtil.getJsonStringValue("approveid", "", msgObj));
                approvalMsg.setApproveName(CommonUtil.getJsonStringValue("approvename", "", msgObj));
                approvalMsg.setApproveStatus(CommonUtil.getJsonStringValue("approvestatus", "", msgObj));
                approvalMsg.setApproveType(CommonUtil.getJsonStringValue("approvetype", "", msgObj));
                approvalMsg.setStartTime(CommonUtil.getJsonStringValue("starttime", "", msgObj));
                approvalMsg.setEndTime(CommonUtil.getJsonStringValue("endtime", "", msgObj));
                approvalMsg.setDuration(CommonUtil.getJsonStringValue("duration", "", msgObj));
                approvalMsg.setLeaveReason(CommonUtil.getJsonStringValue("leavereason", "", msgObj));
                approvalMsg.setApplyTime(CommonUtil.getJsonStringValue("applytime", "", msgObj));
                approvalMsg.setApproveAdvice(CommonUtil.getJsonStringValue("approveadvice", "", msgObj));
                // The title comes from the same JSON values as the fields above, and it becomes
                // the message content.
                String titleString = assembleTitle(status, applyName, approveName, approveType);
                approvalMsg.setContent(titleString);
            }

        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return approvalMsg;
    }

    /**
     * Builds the display text from the status code. "0" gives applicant + 的 + type + 申请, "1" gives
     * approver + 同意了您的 + type + 申请, and "2" gives approver + 拒绝了您的 + type + 申请. Any other status
     * gives an empty string. For example, status "2" with approveName "A" and type "B" yields
     * "A拒绝了您的B申请".
     */
    private String assembleTitle(String status, String applyName, String approveName, String approveType) {
        String result = "";
        if (status.equals("0")) {
            result += (applyName + "的" + approveType + "申请");
        } else if (status.equals("1")) {
            result += (approveName + "同意了您的" + approveType + "申请");
        } else if (status.equals("2")) {
            result += (approveName + "拒绝了您的" + approveType + "申请");
        }
        return result;
    }

    /**
     * Counts approval rows whose _read column is '1'. The moveToNext check makes an empty result
     * return 0.
     */
    public int getUnreadCount() {
        int unreadCount = 0;
        String where = "_read='1'";
        Cursor qCursor = contentResolver.query(RcsContract.Approval.CONTENT_URI, null,
                where, null, null);
        if (qCursor != null && qCursor.moveToNext()) {
            unreadCount = qCursor.getCount();
        }
        if (qCursor != null) {
            qCursor.close();
        }
        return unreadCount;
    }


    /**
     * Sets _unread_count to 0 on the type 11 conversation row. It returns true whenever update
     * reports a non-negative count, including 0 when no such row exists yet.
     */
    public boolean clearUnreadStatus() {
        boolean bl = false;
        ContentValues cValues = new ContentValues();
        cValues.put("_unread_count", 0);
        String cWhere = "_type='11'";
        int result = contentResolver.update(RcsContract.Conversation.CONTENT_URI, cValues, cWhere, null);
        if (result >= 0) {
            bl = true;
        }
        return bl;
    }

    /**
     * Affects only later insertApprovalMessage calls, through asRead.
     */
    public void setCurrentRecipient(String currentRecipient) {
        this.mCurrentRecipient = currentRecipient;
    }

    /**
     * Notifies when the app-wide NOTIFY_RECEIVE flag is set or when the last inserted approval was
     * not marked read.
     */
    public void showNotification(String title) {
        if (RCSApp.NOTIFY_RECEIVE || !asRead) {
            MessageService.getService().showTeamNotification("3", title, 0);
        }
    }

    public void cancelNotification() {
        // Uses the context captured by the first getInstance call.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    /**
     * Returns the rows whose _receive is '1'. For each row, it immediately updates every row with
     * the same leave id to RECEIVED and READ while still reading the cursor. Exceptions are
     * logged, and the list built so far is returned.
     */
    public List<ApprovalMessage> getAMessageList() {
        List<ApprovalMessage> mList = new ArrayList<ApprovalMessage>();
        try {
            String selector = "_receive='1'";
            Cursor qCursor = contentResolver.query(RcsContract.Approval.CONTENT_URI, null,
                    selector, null, null);
            while (qCursor != null && qCursor.moveToNext()) {
                ApprovalMessage AMessage = new ApprovalMessage();
                AMessage.setApplyId(qCursor.getString(qCursor.getColumnIndex("_apply_id")));
                AMessage.setApplyName(qCursor.getString(qCursor.getColumnIndex("_apply_name")));
                AMessage.setApproveId(qCursor.getString(qCursor.getColumnIndex("_approve_id")));
                AMessage.setApproveName(qCursor.getString(qCursor.getColumnIndex("_approve_name")));
                AMessage.setApproveStatus(qCursor.getString(qCursor.getColumnIndex("_approve_status")));
                AMessage.setApproveType(qCursor.getString(qCursor.getColumnIndex("_approve_type")));
                AMessage.setDuration(qCursor.getString(qCursor.getColumnIndex("_duration")));
                AMessage.setEndTime(qCursor.getString(qCursor.getColumnIndex("_end_time")));
                AMessage.setLeaveId(qCursor.getString(qCursor.getColumnIndex("_leave_id")));
                AMessage.setLeaveReason(qCursor.getString(qCursor.getColumnIndex("_leave_reason")));
                AMessage.setLeaveType(qCursor.getString(qCursor.getColumnIndex("_leave_type")));
                AMessage.setStartTime(qCursor.getString(qCursor.getColumnIndex("_start_time")));
                AMessage.setApplyTime(qCursor.getString(qCursor.getColumnIndex("_apply_time")));
                AMessage.setApproveAdvice(qCursor.getString(qCursor.getColumnIndex("_approve_advice")));
                AMessage.setContent(qCursor.getString(qCursor.getColumnIndex("_content")));
                AMessage.setTitle(qCursor.getString(qCursor.getColumnIndex("_title")));
                AMessage.setCreatTime(qCursor.getString(qCursor.getColumnIndex("_creat_time")));
                mList.add(AMessage);
                // The leave id is read again here to key the update for this row.
                String id = qCursor.getString(qCursor.getColumnIndex("_leave_id"));
                String where = "_leave_id=?";
                ContentValues values = new ContentValues();
                values.put("_receive", RcsContract.Approval.RECEIVED);
                values.put("_read", RcsContract.Approval.READ);
                // String.valueOf turns a null leave id into the text "null", so a row without a
                // leave id matches nothing.
                contentResolver.update(RcsContract.Approval.CONTENT_URI, values, where, new String[]{String.valueOf(id)});
            }
            if (qCursor != null) {
                qCursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return mList;
    }

    /**
     * Returns every approval row without filtering. It then runs a second query for rows with
     * _read=1 and sets RECEIVED and READ on each of them by leave id. The returned list holds the
     * values from before that update.
     */
    public List<ApprovalMessage> getAllMessage() {
        List<ApprovalMessage> mList = new ArrayList<ApprovalMessage>();
        try {
            Cursor qCursor = contentResolver.query(RcsContract.Approval.CONTENT_URI, null,
                    null, null, null);

            while (qCursor != null && qCursor.moveToNext()) {
                ApprovalMessage AMessage = new ApprovalMessage();
                AMessage.setApplyId(qCursor.getString(qCursor.getColumnIndex("_apply_id")));
                AMessage.setApplyName(qCursor.getString(qCursor.getColumnIndex("_apply_name")));
                AMessage.setApproveId(qCursor.getString(qCursor.getColumnIndex("_approve_id")));
                AMessage.setApproveName(qCursor.getString(qCursor.getColumnIndex("_approve_name")));
                AMessage.setApproveStatus(qCursor.getString(qCursor.getColumnIndex("_approve_status")));
                AMessage.setApproveType(qCursor.getString(qCursor.getColumnIndex("_approve_type")));
                AMessage.setDuration(qCursor.getString(qCursor.getColumnIndex("_duration")));
                AMessage.setEndTime(qCursor.getString(qCursor.getColumnIndex("_end_time")));
                AMessage.setLeaveId(qCursor.getString(qCursor.getColumnIndex("_leave_id")));
                AMessage.setLeaveReason(qCursor.getString(qCursor.getColumnIndex("_leave_reason")));
                AMessage.setLeaveType(qCursor.getString(qCursor.getColumnIndex("_leave_type")));
                AMessage.setStartTime(qCursor.getString(qCursor.getColumnIndex("_start_time")));
                AMessage.setApplyTime(qCursor.getString(qCursor.getColumnIndex("_apply_time")));
                AMessage.setApproveAdvice(qCursor.getString(qCursor.getColumnIndex("_approve_advice")));
                AMessage.setContent(qCursor.getString(qCursor.getColumnIndex("_content")));
                AMessage.setCreatTime(qCursor.getString(qCursor.getColumnIndex("_creat_time")));
                AMessage.setTitle(qCursor.getString(qCursor.getColumnIndex("_title")));
                mList.add(AMessage);
            }
            // Only rows already at _read=1 are touched here.
            String selector = "_read=1";
            Cursor wCursor = contentResolver.query(RcsContract.Approval.CONTENT_URI, null, selector, null, null);
            while (wCursor != null && wCursor.moveToNext()) {
                String id = wCursor.getString(wCursor.getColumnIndex("_leave_id"));
                String where = "_leave_id=?";
                ContentValues values = new ContentValues();
                values.put("_receive", RcsContract.Approval.RECEIVED);
                values.put("_read", RcsContract.Approval.READ);
                contentResolver.update(RcsContract.Approval.CONTENT_URI, values, where, new String[]{String.valueOf(id)});
            }

            if (qCursor != null) {
                qCursor.close();
            }
            if (wCursor != null) {
                wCursor.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return mList;
    }

    /**
     * Sets _approve_status on every row with the given leave id. The id is bound as a selection
     * argument, not spliced into the SQL.
     */
    public void updateApproveStatus(String leaveId, String status) {
        String where = "_leave_id=?";
        ContentValues values = new ContentValues();
        values.put("_approve_status", status);
        contentResolver.update(RcsContract.Approval.CONTENT_URI, values, where, new String[]{String.valueOf(leaveId)});
    }

    /**
     * Same keyed update as updateApproveStatus, but for _approve_advice.
     */
    public void updateApproveAdvice(String leaveId, String advice) {
        String where = "_leave_id=?";
        ContentValues values = new ContentValues();
        values.put("_approve_advice", advice);
        contentResolver.update(RcsContract.Approval.CONTENT_URI, values, where, new String[]{String.valueOf(leaveId)});
    }

    /**
     * Same keyed update, but it writes the _title column that the list methods read into
     * ApprovalMessage.setTitle.
     */
    public void updateApproveTitle(String leaveId, String title) {
        String where = "_leave_id=?";
        ContentValues values = new ContentValues();
        values.put("_title", title);
        contentResolver.update(RcsContract.Approval.CONTENT_URI, values, where, new String[]{String.valueOf(leaveId)});
    }

}
