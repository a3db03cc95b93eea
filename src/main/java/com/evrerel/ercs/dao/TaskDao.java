package com.evrerel.ercs.dao;

import android.net.Uri;

import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskPushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Local database access for tasks, task messages and push messages. Task IDs are passed as long,
 * Long or String depending on the method.
 */
public interface TaskDao {

    /**
     * 插入与任务相关的push消息
     * 
     * @param taskPMsg
     */
    void insertTaskPushMessageTable(TaskPushMessage taskPMsg);

    void insertTaskMessageTable(TaskPushMessage taskPMsg);

    /**
     * 插入msg消息
     * 
     * @param msg
     */
    ArrayList<TaskMessage> insertTaskMessage(List<TaskMessage> msg, long taskID);

    /**
     * 插入推送的消息
     * 
     * @param pmsg
     */
    void insertTaskTable(TaskPushMessage pmsg);

    /**
     * Returns the Uri of the new row. canNotBeEdit is a Long here, whereas the update overloads
     * take booleans.
     */
    Uri insertTaskTable(Task task, String sponsorID, String members, Long canNotBeEdit, int canReplySomeone,
                        String pictureUrl, String localPicutre);

    Uri insertMessage2db(String sendPhone, long receivePhone, int mimetype, String content, String filePath, int messagetype);

    /**
     * Takes the message date explicitly; the overload above has no date parameter.
     */
    Uri insertMessage2db(String sendPhone, long receivePhone, int mimetype, String content, String filePath,
             long date, int messagetype);

    Uri insertAudio2db(String sendPhone, long receivePhone, int status, String content, String filePath,
             int messagetype);

    void updateTaskTable(TaskPushMessage tmsg);

    /**
     * 获取任务
     * 
     * @param taskID
     * @return
     */
    Task queryTaskInfo(long taskID);

    ArrayList<TaskMessage> queryTaskMessage(long taskID, long numToQuery);

    /**
     * 更新task属性
     * 
     * @param taskId
     */
    void updateTaskTable(long taskId);

    String queryTaskMembers(Long taskID);
    
    /**
     * Takes the task ID as a String, unlike isContainTask.
     */
    boolean isContainTaskPushmessage(String taskID);
    
    boolean isContainTask(long taskID);

    // 数据库中是否显示未读小红点修改工具
    int getUnreadMessageCount(long taskId);

    int getTaskNum();

    int getUnfinishedTaskNum();

    int getHasUnreadMsgTaskNum();

    int getFinishedTaskNum();

    void deleteTask(long taskId);

    void deleteTaskStatus(long taskStatus);

    long queryTaskFirstMessageID(long taskID);

    long queryTaskFinalMessageID(long taskID);

    /**
     * The updateTaskTable overloads differ only in which values are passed, and several share
     * leading parameter types, so match arguments carefully.
     */
    void updateTaskTable(String status, int lastReadpushMsgId, int lastPushMsgId, long lastUpdateInfoDate,
                         long updateDate, String taskId);

    void updatePushMessageReadState(long taskId);

    void updateTaskTable(Task task, String sponsorID, ArrayList<ContactInfo> members, boolean canNotBeEdit, boolean canReplySomeone,boolean checkChanged, String taskId, long originTaskId);

    /**
     * Adds checkSelfDelete and originLastMessageID to the previous overload.
     */
    void updateTaskTable(Task task, String sponsorID, ArrayList<ContactInfo> members, boolean canNotBeEdit, boolean canReplySomeone,boolean checkChanged, boolean checkSelfDelete, String taskId, long originTaskId, long originLastMessageID) ;

    void updateTaskTable(Task task, long originLastMessageID);

    void updateTaskTable(Task task, String taskId, long originLastMessageID);

    void updateTaskTable(String status, int lastReadpushMsgId, long lastUpdateInfoDate);

    /**
     * Same as the preceding overload plus an explicit taskId.
     */
    void updateTaskTable(String status, int lastReadpushMsgId, String taskId, long lastUpdateInfoDate);

    void updateAudioRead(long id);

    void updateMessageStatus(String type, long id);

    void updateMessageTableStatus(String cnttype, long date, boolean isSent, long cntid);

    void updatePicMessage(String msgType, long date, boolean isSent, String filePath, String msgID, long msgRecid);

    void updateAudioMessage(String msgType, long date, boolean isSent, String msgPath, long msgRecid);
}
