/*
 * Reads a server reply's result code and its optional error message from JSON.
 */
package com.evrerel.ercs.taskflow.data;

import com.evrerel.ercs.taskflow.util.ConstanceValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result code and error message of a task-flow server reply.
 */
public class TaskResult {
	private int result;
	private String errorMsg = "";

	public TaskResult(JSONObject jobj) throws JSONException {
		// getInt throws JSONException when the result key is missing or not numeric, so a
		// malformed reply fails construction; a missing message becomes "".
		result = jobj.getInt(ConstanceValue.RESULT);
		errorMsg = jobj.optString(ConstanceValue.ERROR_MSG, "");
	}

	public int getResult() {
		return result;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public String toString() {
		return "TaskResult [result=" + result + ", errorMsg=" + errorMsg + "]";
	}
}
