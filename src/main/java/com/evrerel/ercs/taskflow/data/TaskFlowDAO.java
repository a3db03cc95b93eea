/*
 * Declares storing one task push message and listing every unread one.
 */
package com.evrerel.ercs.taskflow.data;

import java.util.List;

public interface TaskFlowDAO {

	void insertTMessage(TaskPushMessage pushMessage);
	List<TaskPushMessage> getAllUnreadPushMessage();
}
