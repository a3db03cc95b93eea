/*
 * Process-wide cache of Task objects keyed by int ID, created lazily by getInstance; init and
 * release both just empty it.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.util.SparseArray;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.util.MyLogger;

public class TaskCache {
	private static final MyLogger logger = MyLogger.getLogger("XXX");

	/**
	 * Starts with room for 64 entries and grows as needed.
	 */
	private SparseArray<Task> mArray = new SparseArray<Task>(64);
	
	private Context mContext;

    private static TaskCache sCache = null;

	private TaskCache() {
		mContext = RCSApp.getInstance();
	}
	
	public void init() {
		mArray.clear();
	}
	
	public void release() {
		mArray.clear();
	}
	
	public static TaskCache getInstance() {
		
		if (sCache == null) {
			sCache = new TaskCache();
		}
		
		return sCache;
	}
	
	/**
	 * 将task放进缓存容器中
	 * @param cycleID taskID
	 * @param cycle task任务
     */
	public void putTask(int cycleID, Task cycle) {
		// Replaces any task already stored under the same ID.
		mArray.put(cycleID, cycle);
	}
	
	/**
	 * 从task缓存容器中删除某个task
	 * @param cycleID taskID
     */
	public void deleteTask(int cycleID) {
		mArray.delete(cycleID);
	}
	
	public Task getTask(int cycleID) {
		return mArray.get(cycleID);
	}
	
	
	/**
	 * 如果缓存中不存在该任务，将任务信息保存到缓存中
	 * @param task
	 */
	public void saveTaskIfNotExist(Task task) {
		// Keeps an existing entry: if ID 7 is cached, saving another task with ID 7 leaves the
		// first one in place.
		Task ctask = mArray.get(task.getId());
		if (ctask == null) {
			mArray.put(task.getId(), task);
		}
	}
}
