/*
 * Handles task push messages: it stores them in the local task database and shows a single system
 * notification for them. onTaskReceiveMessage parses the raw body into a TaskPushMessage, then
 * either deletes the task or upserts it and records the message. showTaskFlowNotification builds
 * the notification text from the message's content type and applies the ring, vibrate and
 * quiet-hours settings read from MailSetting statics. It also chooses which task list a tap on the
 * notification opens. One instance is kept per process and holds the Context it was first created
 * with.
 */
package com.evrerel.ercs.taskflow.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.NotificationContants;
import com.evrerel.ercs.mail.MailNotification;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.TaskListActivity2;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;
import com.evrerel.ercs.util.MyLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TaskNotification {

    private static final MyLogger sLogger = MyLogger.getLogger("TaskNotification");
    /**
     * Created lazily without synchronization; the Context passed on the first call is kept, and
     * Context arguments on later calls are ignored.
     */
    private static TaskNotification mInstance = null;
    private Context mContext;

    private TaskNotification(Context pContext) {
        mContext = pContext;
    }

    public static TaskNotification getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TaskNotification(context);
        }
        return mInstance;
    }

    public void onTaskReceiveMessage(String msgBody) {
        sLogger.d("receive Message:" + msgBody);
        TaskPushMessage pushMessage = new TaskPushMessage(msgBody);
        // A delete removes the task and stores nothing else for this message.
        if (pushMessage.getContentType() == ConstanceValue.TASK_DELETE) {
            DaoFactory.getTaskDaoInstance(mContext).deleteTask(pushMessage.getTaskID());
        } else {

            if (pushMessage.getContentType() != ConstanceValue.TASK_CREATE && pushMessage.getContentType() == ConstanceValue.DISPATCH_TYPE) {

            }
            // Every other type upserts the task row by id, then appends the message to both the
            // message table and the push message table.
            if (!DaoFactory.getTaskDaoInstance(mContext).isContainTask(pushMessage.getTaskID())) {
                DaoFactory.getTaskDaoInstance(mContext).insertTaskTable(pushMessage);
            } else {
                DaoFactory.getTaskDaoInstance(mContext).updateTaskTable(pushMessage);
            }
            DaoFactory.getTaskDaoInstance(mContext).insertTaskMessageTable(pushMessage);
            DaoFactory.getTaskDaoInstance(mContext).insertTaskPushMessageTable(pushMessage);
        }
    }

    /**
     * Reads the conversation row with _id 1 and takes the values at positions 4 and 5 of
     * Conversation.sRcsConversationColumns as the total and unread counts. It then writes both
     * back, each increased by one, along with the current time. If the row is absent or the query
     * throws, both counts start at 0 and 1 is written.
     */
    private void updateTotal(String msgBody) {
        int totalcount = 0;
        int unreadcount = 0;
        Cursor cur = null;
        try {
            cur = mContext.getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id = 1", null, null);
            if (cur != null && cur.moveToNext()) {
                totalcount = cur.getInt(4);
                unreadcount = cur.getInt(5);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        ContentValues values = new ContentValues();
        totalcount++;
        values.put("_total_count", totalcount);
        unreadcount++;
        values.put("_unread_count", unreadcount);
        values.put("_date", System.currentTimeMillis());
        mContext.getContentResolver().update(RcsContract.Conversation.CONTENT_URI, values, "_id = '1'", null);
    }

    public void showTaskFlowNotification(TaskPushMessage pushMessage) throws OutOfMemoryError {
        sLogger.d("show taskflow Notification");
        int classifyType = TaskListActivity2.CURRENT;
        int type = pushMessage.getContentType();
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.public_icon_tabbar_task_pre);
        builder.setContentTitle("任务");
        // setDefaults replaces the whole flag set rather than adding to it. Lights remain the only
        // default only when quiet hours suppress alerts; otherwise the later call leaves sound or
        // no defaults.
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Vibration pattern in milliseconds: no delay, vibrate 150, pause 100, vibrate 150.
        long[] vv = {0, 150, 100, 150};
        // With quiet hours on, vibration and sound are added only when checkDisturbing reports
        // that the current time is outside the window. With quiet hours off, both follow their own
        // settings directly.
        if (MailSetting.isNoDisturbing) {
            boolean isShouldCancelNotification = checkDisturbing();
            if (!isShouldCancelNotification) {
                if (MailSetting.isVibrate) {
                    builder.setVibrate(vv);
                }
                builder.setDefaults(getDefaultFlag());
            }
        } else {
            if (MailSetting.isVibrate) {
                builder.setVibrate(vv);
            }
            builder.setDefaults(getDefaultFlag());
        }
        switch (type) {
            case ConstanceValue.TEXT_TYPE:
            case ConstanceValue.IMAGE_TYPE:
            case ConstanceValue.AUDIO_TYPE:
                // The count is clamped to at least 1, so the text never reports zero new messages,
                // for example when the stored count is 0.
                int sum = DaoFactory.getTaskDaoInstance(mContext).getUnreadMessageCount(pushMessage.getTaskID());
                if (sum <= 0) {
                    sum = 1;
                }
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("未标题任务：有" + sum + "条新的任务消息");
                } else {
                    builder.setContentText(pushMessage.getTaskName() + "：有" + sum + "条新的任务消息");
                }
                break;
            case ConstanceValue.DISPATCH_TYPE:
            case ConstanceValue.TASK_CREATE:
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("您收到一条新的任务");
                } else {
                    builder.setContentText("您收到一条新的任务：" + pushMessage.getTaskName());
                }
                break;
            case ConstanceValue.TASK_DELETE:
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("未标题任务：已删除");
                } else {
                    builder.setContentText(pushMessage.getTaskName() + "：已删除");
                }
                break;
            case ConstanceValue.TASK_MARK_COMPLETE:
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("未标题任务：" + mContext.getResources().getString(R.string.task_organized));
                } else {
                    builder.setContentText(pushMessage.getTaskName() + "：" + mContext.getResources().getString(R.string.task_organized));
                }
                // Completion sends the tap to the completed list. Because classifyType is no
                // longer CURRENT, the overdue check below cannot override it.
                classifyType = TaskListActivity2.COMPLETED;
                break;
            case ConstanceValue.TASK_MODIFY_DEADLINE:
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("未标题任务：" + mContext.getResources().getString(R.string.task_modify_task_dead_line));
                } else {
                    builder.setContentText(pushMessage.getTaskName() + "：" + mContext.getResources().getString(R.string.task_modify_task_dead_line));
                }
                break;
            case ConstanceValue.TASK_ADD_MEMBER:
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("未标题任务：" + mContext.getResources().getString(R.string.task_modify_member));
                } else {
                    builder.setContentText(pushMessage.getTaskName() + "：" + mContext.getResources().getString(R.string.task_modify_member));
                }
                break;
            case ConstanceValue.TASK_MODIFY_TASKNAME:
                // The content is a JSON object with optional new_task_name and old_task_name keys,
                // and a missing key leaves its name empty. A missing old name shows the untitled
                // label, and any parse or format error falls back to a generic rename text. The
                // format string takes the old name first, then the new one.
                try {
                    JSONObject object = new JSONObject(pushMessage.getContent());
                    String newTaskName = "";
                    String oldTaskName = "";
                    if (object.has("new_task_name")) {
                        newTaskName = object.getString("new_task_name");
                    }
                    if (object.has("old_task_name")) {
                        oldTaskName= object.getString("old_task_name");
                    }
                    String oldname_changeto_newname_format = mContext.getResources().getString(R.string.task_oldname_changeto_newname);
                    if (TextUtils.isEmpty(oldTaskName)) {
                        builder.setContentText(String.format(oldname_changeto_newname_format, "未标题任务", newTaskName));
                    } else {
                        builder.setContentText(String.format(oldname_changeto_newname_format, oldTaskName, newTaskName));
                    }
                } catch (Exception e) {
                    builder.setContentText("修改任务标题");
                }
                break;
            case ConstanceValue.TASK_MODIFY_DESCRIPTION:
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("未标题任务：修改了任务描述");
                } else {
                    builder.setContentText(pushMessage.getTaskName() + "：修改了任务描述");
                }
                break;
            default:
                if (TextUtils.isEmpty(pushMessage.getTaskName())) {
                    builder.setContentText("未标题任务：修改了任务信息");
                } else {
                    builder.setContentText(pushMessage.getTaskName() + "：修改了任务信息");
                }
        }

        //任务超期
        if (classifyType == TaskListActivity2.CURRENT && (pushMessage.getDeadLine() > 0 && pushMessage.getDeadLine() - System.currentTimeMillis() < 0)) {
            classifyType = TaskListActivity2.OVER_DUE;
        }
        builder.setAutoCancel(true);
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_samll);
        builder.setLargeIcon(bitmap);
        Intent intent = new Intent(mContext, MainTabActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // The intent launches MainTabActivity as a launcher entry and carries the notification
        // type and the chosen list classification as extras.
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra(NotificationContants.NOTIFICATION_TYPE, NotificationContants.TASKFLOW);
        intent.putExtra("classify_type", classifyType);
        sLogger.d("TaskNotification send intent to start TaskListActivity");
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT makes a later notification replace the extras of the pending intent
        // already registered under this request code, so a tap carries the most recent
        // classification.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NotificationContants.REQUEST_CODE_TASKFLOW, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // All task notifications use id 0, so each new one replaces the previous one instead of
        // stacking.
        nm.cancel(0);
        nm.notify(0, builder.build());
    }

    /**
     * Returns true when the current HH:mm falls strictly inside the quiet window set in
     * MailSetting. A window whose end is before its start wraps past midnight: with 22:00 to
     * 07:00, 23:30 and 06:00 are inside and 12:00 is not. Boundaries are exclusive, so exactly
     * 22:00 returns false. If a time fails to parse, the default of true is kept and the
     * notification stays silent.
     */
    private boolean checkDisturbing() {
        boolean needInhibition = true;
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat simp = new SimpleDateFormat("HH:mm");
        String strDate = simp.format(currentDate);
        String strDateStart = MailSetting.strNoDisturbingStart;
        String strDateEnd = MailSetting.strNoDisturbingEnd;
        try {
            Date dateStart = simp.parse(strDateStart);
            Date dateEnd = simp.parse(strDateEnd);
            Date dateCurrent = simp.parse(strDate);
            needInhibition = (dateEnd.getTime() < dateStart.getTime() && (dateCurrent.getTime() >
                    dateStart.getTime() || dateCurrent.getTime() < dateEnd.getTime()))
                    || (dateCurrent.getTime() > dateStart.getTime() && dateCurrent.getTime() < dateEnd.getTime());
        } catch (ParseException e) {
            MyLogger.getLogger("all").e("", e);
            MyLogger.getLogger(MailNotification.class.getName()).e("", e);
        }
        return needInhibition;
    }

    /**
     * Adds sound only when ringing is enabled; otherwise returns 0, which sets no defaults at all.
     */
    private int getDefaultFlag() {
        int defaultFlag = 0;
        if (MailSetting.isRing) {
            defaultFlag = defaultFlag | Notification.DEFAULT_SOUND;
        }
        return defaultFlag;
    }
}
