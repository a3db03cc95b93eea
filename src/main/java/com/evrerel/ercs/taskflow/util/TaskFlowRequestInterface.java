/*
 * Callback contracts through which TaskFlowRequestEngine's request classes hand each reply back to
 * the caller, one nested interface per request.
 */
package com.evrerel.ercs.taskflow.util;

import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskResult;
import com.evrerel.ercs.taskflow.data.TaskUser;

import java.util.List;

public interface TaskFlowRequestInterface  {
    public interface CreateTaskCallback {

        /**
         * taskCircle is null when the reply is empty or its result code is nonzero; taskResult is
         * null only for an empty reply.
         */
        public void createTaskCallback(Task taskCircle, TaskResult taskResult, String result);
    }

    public interface UpdateTaskCallback {

        /**
         * code is the HTTP response code and result is the raw reply, which may be empty.
         */
        public void updateTaskCallback(int code, String result);
    }

    public interface DispatchTaskCallback {

        public void dispatchTaskCallback(TaskResult taskResult, String result, TaskMessage taskMessage);
    }

    public interface GetTimelineCallback {

        public void getTimelineCallback(Task task, List<TaskMessage> statusList, TaskResult taskResult, String result);
    }

    public interface GetTaskListByUIDCallback {

        public void getTaskListByUID(List<Task> taskList, TaskResult taskResult, String result);
    }
    public interface BindTaskAndMailCallBack{
        public void bindTaskAndMailCallBack(String result);
    }
    public interface CreateTextDynamicCallback {
        /**
         * resultCode is -1 when the body is empty or the HTTP status is not 200.
         */
        public void createTextDynamicCallback(int resultCode, String result, String packetID);
    }

    public interface CreateMediaDynamicCallback {
        public void createMediaDynamicCallback(TaskResult taskResult, String result, String packetID, long status_id);

        /**
         * Receives the first value of each upload progress update.
         */
        public void uploadProgress(int progress);
    }

    public interface GetContactsCallback {
        public void getContacts(List<TaskUser> contactsList, TaskResult taskResult, String result);
    }

    public interface SearchContactsCallback {
        public void searchContacts(List<TaskUser> contactsList, TaskResult taskResult, String result);
    }


}
