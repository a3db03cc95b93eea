/*
 * Handles the contact download response on the main thread and starts the background parse. An
 * empty body, an update flag of false or any exception reports failure. Otherwise, an upload flag
 * of true first empties the organization, contact, collected-contact and lookup tables, and then
 * the contacts array and the latest update time go to a new ContactDataParseTask. Progress moves
 * to 1, 5 and 8 here, and the parse task continues from 12.
 */
package com.evrerel.ercs.contact.asyncTask;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.bean.LoadContactProgress;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpGetTask;

import org.apache.http.util.TextUtils;

/**
 * 通讯录下载任务类
 */
public class DownloadContactsTask extends HttpGetTask {

	private Context mContext = null;

	/**
	 * Static, so a new download cancels a parse task still running from an earlier instance; that
	 * task stops at its next per-contact cancellation check.
	 */
	private static ContactDataParseTask mContactDataServerParseTask = null;

	private LoadContactProgress progress;

	public DownloadContactsTask(boolean hand_update, Context mcontext) {
		super();
		mContext = mcontext;
	}

	public DownloadContactsTask(boolean hand_update, Context mcontext,
			LoadContactProgress progress) {
		super();
		mContext = mcontext;
		this.progress = progress;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (TextUtils.isEmpty(result)) {
				ContactsUtil.getInstance(mContext).notifyFailed();
			} else {
				MyLogger.getLogger().e("通讯录下载:" + result);
				updateProgress(1);
				JSONObject resultObject = JSON.parseObject(result);
				updateProgress(5);
				// A missing "update" key yields null, and unboxing it throws. The catch below logs
				// it and notifies the failure.
				Boolean updated=resultObject.getBoolean("update");
				if (!updated) {
					ContactsUtil.getInstance(mContext).notifyFailed();
				} else {
					boolean isUpload = false;
					// upload is optional and defaults to false; in that case existing rows are
					// kept and the parsed changes are applied on top of them.
					if (resultObject.containsKey("upload")) {
						isUpload = resultObject.getBoolean("upload");
					}
					if (isUpload) {
						mContext.getContentResolver().delete(
								RcsContract.Contact2.ORGANIZATION_URI, null, null);
						mContext.getContentResolver().delete(
								RcsContract.Contact2.CONTACT_URI, null, null);
						mContext.getContentResolver().delete(
								RcsContract.Contact2.CONTACT_URI_COLLECT, null, null);
						mContext.getContentResolver().delete(
								RcsContract.Contact2.LOOKUP_URI, null, null);
					}
					// A missing contacts key gives null here, and ContactDataParseTask then writes
					// nothing but still reports success and saves the time; latestUpdateTime is
					// read with the current time in milliseconds supplied as its default argument.
					JSONArray jsonArrayContacts = resultObject
							.getJSONArray("contacts");
					// 更新通讯录
					String updateTime = CommonUtil.getJsonStringValue(
							"latestUpdateTime",
							String.valueOf(System.currentTimeMillis()),
							resultObject);
					if (mContactDataServerParseTask != null) {
						mContactDataServerParseTask.cancel(true);
					}
					mContactDataServerParseTask = new ContactDataParseTask(
							mContext, jsonArrayContacts, updateTime,progress);
					updateProgress(8);
					// Sent before the parse task starts, so receivers hear of the write before the
					// task changes any rows.
					Intent it = new Intent("beging_write_contact_db");
					RCSApp.getInstance().sendBroadcast(it);
					mContactDataServerParseTask.execute();
				}
			}
		} catch (JSONException e) {
			MyLogger.getLogger(DownloadContactsTask.class.getName()).e("", e);
			ContactsUtil.getInstance(mContext).notifyFailed();
		} catch (Exception e) {
			MyLogger.getLogger(DownloadContactsTask.class.getName()).e("", e);
			ContactsUtil.getInstance(mContext).notifyFailed();
		}
	}

	private void updateProgress(int p) {
		if (progress != null) {
			progress.setCurrentPercent(p);
		}
	}

}
