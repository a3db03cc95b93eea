/*
 * Rebuilds the initial-letter lookup data for a given contact list through
 * ContactProcess.doUpdateLookUp in the background, then saves the supplied time into the
 * 'updatetime' setting row on the main thread; a failed save is only logged.
 */
package com.evrerel.ercs.contact.asyncTask;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.asyncTask.base.ContactProcess;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

import java.util.Vector;

/**
 * 更新首字母索引数据库的异步任务类
 */
public class ContactSaveLookupTask extends AsyncTask {

	private Vector<ContactInfo> allContactList = null;
	private Context mContext = null;
	private String updateTime = "0";

	public ContactSaveLookupTask(Context context,
			Vector<ContactInfo> contactList, String latest_update_time) {
		super();
		this.allContactList = contactList;
		this.mContext = context;
		this.updateTime = latest_update_time;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Works on the list exactly as passed to the constructor, off the main thread; the update
		// time is saved only after this returns.
		ContactProcess.doUpdateLookUp(allContactList);
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		/***** 保存最近更新时间 **************/
		ContentValues insertValues = new ContentValues();
		insertValues.put("param_value", updateTime);
		String where = "(param_key='updatetime')";
		try {
			mContext.getContentResolver().update(
					RcsContract.Contact2.SETTING_URI,
					insertValues,
					where,
					null);
		} catch (Exception e) {
			MyLogger.getLogger(ContactSaveLookupTask.class.getName()).e("",e);
		}
	}
}
