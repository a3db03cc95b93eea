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
     * Returns the Uri of the new row. deadline is a Long here, whereas the update overload
     * takes a long.
     */
    Uri insertTaskTable(Task task, String name, String members, Long deadline, int type,
                        String description, String mailIds);

    Uri insertMessage2db(String uid, long taskId, int contentType, String content, String packetId, int status);

    /**
     * Takes the server message id explicitly; the overload above has no message id parameter.
     */
    Uri insertMessage2db(String uid, long taskId, int contentType, String content, String packetId,
             long msgId, int status);

    Uri insertAudio2db(String uid, long taskId, int contentType, String content, String packetId,
             int audioDuration);

    void updateTaskTable(TaskPushMessage tmsg);

    /**
     * 获取任务
     * 
     * @param taskID
     * @return
     */
    Task queryTaskInfo(long taskID);

    ArrayList<TaskMessage> queryTaskMessage(long taskId, long afterLocalId);

    /**
     * 更新task属性
     * 
     * @param taskId
     */
    void updateTaskTable(long taskId);

    String queryTaskMembers(Long taskID);
    
    /**
     * Takes a packet ID, unlike isContainTask, which takes a task ID.
     */
    boolean isContainTaskPushmessage(String packetId);
    
    boolean isContainTask(long taskID);

    // 数据库中是否显示未读小红点修改工具
    int getUnreadMessageCount(long taskId);

    int getTaskNum();

    int getUnfinishedTaskNum();

    int getHasUnreadMsgTaskNum();

    int getFinishedTaskNum();

    void deleteTask(long taskId);

    void deleteTaskStatus(long taskId);

    long queryTaskFirstMessageID(long taskID);

    long queryTaskFinalMessageID(long taskID);

    /**
     * The updateTaskTable overloads differ only in which values are passed, and several share
     * leading parameter types, so match arguments carefully.
     */
    void updateTaskTable(String newsContent, int newsType, int complete, long modifyTime,
                         long taskId, String logTag);

    void updatePushMessageReadState(long taskId);

    void updateTaskTable(Task task, String name, ArrayList<ContactInfo> members, boolean isNameEdit, boolean isMemberEdit,boolean isDescriptionEdit, String description, long taskId);

    /**
     * Adds isDeadlineEdit and deadline to the previous overload.
     */
    void updateTaskTable(Task task, String name, ArrayList<ContactInfo> members, boolean isNameEdit, boolean isMemberEdit,boolean isDeadlineEdit, boolean isDescriptionEdit, String description, long deadline, long taskId) ;

    void updateTaskTable(Task task, long deadline);

    void updateTaskTable(Task task, String description, long taskId);

    void updateTaskTable(String newsContent, int newsType, long taskId);

    /**
     * Same as the preceding overload plus an explicit authorName.
     */
    void updateTaskTable(String newsContent, int newsType, String authorName, long taskId);

    void updateAudioRead(long messageId);

    void updateMessageStatus(String packetId, long messageId);

    void updateMessageTableStatus(String packetId, long messageId, boolean sent, long time);

    void updatePicMessage(String packetId, long messageId, boolean sent, String originalUrl, String thumbnailUrl, long time);

    void updateAudioMessage(String packetId, long messageId, boolean sent, String audioUrl, long time);
}
