/*
 * Posts a notice id as the noticeIds field and hands the main text of the reply back through a
 * callback. setData must run before the request is sent, and onPostExecute parses the response and
 * calls showDetail, logging any failure together with the raw response.
 */
package com.evrerel.ercs.notification.asynctask;

import com.evrerel.ercs.notification.callback.GetDetailCallback;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDetailTask extends HttpPostTask {
	GetDetailCallback cb;

	public GetDetailTask() {
	}

	public GetDetailTask(GetDetailCallback callback) {
		this.cb = callback;
	}

	public void setData(String id) {
		addNameValuePair("noticeIds", id);
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			cb.showDetail(getMainText(result));
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			MyLogger.getLogger("all").d("response content:" + result);
		}
	}

	private String getMainText(String args) {
		String result = "";
		try {
			JSONObject json = new JSONObject(args);
			JSONArray data = json.getJSONArray("data");
			// Only the first element of data is read; a missing key or an empty array ends in
			// JSONException and an empty string.
			result = data.getJSONObject(0).getString("main_text");
		} catch (JSONException e) {
			MyLogger.getLogger("Exception").e("", e);
		}
		return result;
	}
}
