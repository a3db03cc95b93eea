/*
 * Handles the response of the visibility download on the main thread. A null body, a status of 0
 * or a JSON error reports failure. Status 1 saves the two global leader settings and hands the
 * full response to a new ContactVisibilityDataParseTask, cancelling any earlier one; other status
 * values do nothing. The context and the parse task are static, so each new instance replaces the
 * context, and only the latest parse task is kept across instances.
 */
package com.evrerel.ercs.contact.asyncTask;

import android.content.ContentValues;
import android.content.Context;

import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpGetTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据角色得到通讯录组织的可见性
 */
public class DownloadContactVisibilityTask extends HttpGetTask {

	
	static String mContactData;
	static boolean mManualUpdate = false;

	/**
	 * Static and overwritten by every constructor, so all instances use the most recently given
	 * context.
	 */
	private static Context mContext = null;

	/**
	 * Shared by all instances, so a new response can cancel a parse still running from an earlier
	 * one.
	 */
	private static ContactVisibilityDataParseTask mVisibilityDataParseTask = null;

	
	public DownloadContactVisibilityTask(boolean hand_update, Context mcontext) {
		super();
		mManualUpdate = hand_update;
		mContext = mcontext;
	}

	@Override
	protected void onPostExecute(String result) {

		try {
			if (result == null) {
				ContactsUtil.getInstance(mContext).notifyFailed();
			} else {
				JSONObject resultObject = new JSONObject(result);
				// A missing status key throws JSONException, which the catch below turns into a
				// failure notice.
				int status = resultObject.getInt("status");

				if (status == 0) {
					ContactsUtil.getInstance(mContext).notifyFailed();
				} else if (1 == status) {
					JSONObject leaderVisibility = resultObject.getJSONObject("leaderVisibility");
					int allLeaderVisibility = leaderVisibility.getInt("leaderVisibility");
					int allLeaderPhoneVisibility = leaderVisibility.getInt("leaderPhoneVisibility");
					// 更新全员可见性设置
					updateAllLeaderVisibility(allLeaderVisibility);
					updateAllLeaderPhoneVisibility(allLeaderPhoneVisibility);

					if (mVisibilityDataParseTask != null) {
						mVisibilityDataParseTask.cancel(true);
					}
					/** 更新可见性数据 */
					mVisibilityDataParseTask = new ContactVisibilityDataParseTask(mContext);
					// The whole response is passed on, because the parse task reads its
					// personVisibility array itself.
					mVisibilityDataParseTask.setData(result);
					mVisibilityDataParseTask.execute();
				}
			}
		} catch (JSONException e) {
			ContactsUtil.getInstance(mContext).notifyFailed();
			MyLogger.getLogger(DownloadContactVisibilityTask.class.getName()).e("",e);
		} catch (Exception e) {
			MyLogger.getLogger(DownloadContactVisibilityTask.class.getName()).e("",e);
		}

	}

	/**
	 * 存储全员可见信息
	 * 
	 * @param visibility
	 */
	private void updateAllLeaderVisibility(int visibility) {
		ContentValues insertValues = new ContentValues();
		insertValues.put("param_value", visibility);
		String where = "(param_key='all_leader_visibility')";
		mContext.getContentResolver().update(
				RcsContract.Contact2.SETTING_URI,
				insertValues,
				where,
				null);
	}
	
	/**
	 * 存储全员的手机号可见信息
	 * 
	 * @param visibility
	 */
	private void updateAllLeaderPhoneVisibility(int visibility) {
		ContentValues insertValues = new ContentValues();
		insertValues.put("param_value", visibility);
		String where = "(param_key='all_leader_phone_visibility')";
		mContext.getContentResolver().update(
				RcsContract.Contact2.SETTING_URI,
				insertValues,
				where,
				null);
	}
}
