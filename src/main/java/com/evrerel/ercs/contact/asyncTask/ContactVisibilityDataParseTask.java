/*
 * Parses a visibility response, supplied through setData before execute, into leader and staff
 * visibility for each organization, and replaces the visibility table with the result. Each entry
 * of personVisibility lists organizations with their leadView and staffView. An organization keeps
 * its given values only if it appears in every entry's list; otherwise both become "1".
 * saveVisibilityListToMap builds a map keyed by orgId and then calls updateVisibilityDataBase,
 * which empties the table before inserting one row per organization. Success is reported in
 * onPostExecute whatever the parse outcome.
 */
package com.evrerel.ercs.contact.asyncTask;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.bean.Visibility;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactVisibilityDataParseTask extends AsyncTask {

	protected Context mContext;
	private String result;
	public void setData(String result){
		this.result = result;
	}
	public ContactVisibilityDataParseTask(Context ctx) {
		super();
		mContext = ctx;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Nothing is parsed or written when no data was set or the data is empty.
		if(result!=null && result.length()>0){
			JSONArray resultArray = null;
			try {
				// A missing personVisibility key throws, and the exception is caught and logged,
				// leaving the table untouched.
				resultArray =(new JSONObject(result)).getJSONArray("personVisibility");
				if(resultArray!=null &&resultArray.length()>0){
					HashMap<String,Visibility> map = new HashMap<String,Visibility> ();
					saveVisibilityListToMap(map,resultArray);
				}
			} catch (JSONException e) {
				MyLogger.getLogger(ContactVisibilityDataParseTask.class.getName()).e("",e);
			} catch (Exception e) {
				MyLogger.getLogger(ContactVisibilityDataParseTask.class.getName()).e("",e);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		ContactsUtil.getInstance(mContext).notifySuccess();
	}

	/**
	 * 从json中得到可见性信息，存入map后写入数据库
	 * 
	 * @param map
	 * @param array
	 */
	private void saveVisibilityListToMap(HashMap<String,Visibility> map,JSONArray array) {
		JSONObject object;
		JSONArray tempJSONArray;
		String orgId;
		String leaderView;
		String staffView;
		
		// Holds one list of orgIds per entry, which the second pass uses to test whether an orgId
		// appears in every entry.
		ArrayList<ArrayList<String>> tempArrayList = new ArrayList<ArrayList<String>>();
		
		try {
			/** 第一次遍历，得到所有可见的orgId */
			for (int i = 0; i < array.length(); i++) {
				object = array.getJSONObject(i);
				tempJSONArray = object.getJSONArray("visibilityList");
				ArrayList<String> temp = new ArrayList<String>();
				for (int j = 0; j < tempJSONArray.length(); j++) {
					object = tempJSONArray.getJSONObject(j);
					orgId = object.getString("orgId");
					temp.add(orgId);
				}
				tempArrayList.add(temp);
			}
			/** 第二次遍历，得到本角色所有组织的可见性 */
			for (int i = 0; i < array.length(); i++) {
				object = array.getJSONObject(i);
				tempJSONArray = object.getJSONArray("visibilityList");
				for (int j = 0; j < tempJSONArray.length(); j++) {
					object = tempJSONArray.getJSONObject(j);
					orgId = object.getString("orgId");
					leaderView = object.getString("leadView");
					staffView = object.getString("staffView");
					/** 该orgId不在全部列表中时，leaderView和staffView重置为"1" */
					for (int m = 0; m < tempArrayList.size(); m++) {
						if (!tempArrayList.get(m).contains(orgId)) {
							leaderView = "1";
							staffView = "1";
							break;
						}
					}
					// When several entries list the same orgId, the last entry read overwrites the
					// earlier values.
					if(map.containsKey(orgId)){
						map.get(orgId).setLeaderVisibility(leaderView);
						map.get(orgId).setStaffVisibility(staffView);
					}else{
						map.put(orgId, new Visibility(leaderView, staffView));
					}
				}
			}
		} catch (JSONException e) {
			MyLogger.getLogger(ContactVisibilityDataParseTask.class.getName()).e("",e);
		}
		// Runs even after a parse error, so whatever was gathered so far replaces the table.
		updateVisibilityDataBase(map);
	}
	
	/**
	 * 更新可见性数据
	 * 
	 * @param map
	 */
	private void updateVisibilityDataBase(HashMap<String,Visibility> map) {
		/** 先清空数据库 */
		mContext.getContentResolver().delete(RcsContract.Contact2.VISIBILITY_URI, null, null);
		/** 取出组织列表，遍历插入数据库 */
		Map.Entry<String,Visibility> entry;
		// The table was emptied just before, so an empty map leaves it empty; rows are then
		// inserted one at a time, not as a batch.
		Iterator<Map.Entry<String,Visibility>> iterator = map.entrySet().iterator();
		while(iterator.hasNext()){
			entry = iterator.next();
			String orgId = entry.getKey();
			Visibility bean = entry.getValue();
			ContentValues insertValues = new ContentValues();
			insertValues.put("organization_id", orgId);
			insertValues.put("leader_visibility",bean.getLeaderVisibility());
			insertValues.put("staff_visibility",bean.getStaffVisibility());
			mContext.getContentResolver().insert(RcsContract.Contact2.VISIBILITY_URI,insertValues);
		}
	}
}
