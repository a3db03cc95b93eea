/*
 * Collects the three form fields of an approval decision as name-value pairs and hands the
 * server's reply, whatever it is, to the callback given at construction.
 */
package com.evrerel.ercs.approval.asynctask;

import com.evrerel.ercs.approval.callback.ApprovalCallback;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

/**
 * Posts an approver's decision (status "1" agree, "2" refuse) and advice for one leave request.
 */
public class UpdateApprovalTask extends HttpPostTask {
	ApprovalCallback cb;

	public UpdateApprovalTask(ApprovalCallback callback) {
		this.cb = callback;
	}

	public void setData(String leaveId, String status, String advice) {
		addNameValuePair("leaveid", leaveId);
		addNameValuePair("status", status);
		addNameValuePair("advice", advice);
	}

	@Override
	protected void onPostExecute(String result) {
		// A failure inside the callback is logged together with the raw reply instead of
		// propagating.
		try {
			cb.onUpdate(result);
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			MyLogger.getLogger("all").d("response content:" + result);
		}
	}
}
