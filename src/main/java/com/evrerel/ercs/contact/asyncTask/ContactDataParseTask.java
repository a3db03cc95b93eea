/*
 * Turns a downloaded array of organization objects, each optionally carrying a personList of
 * employees, into organization rows and contact records, and writes them through the app's content
 * provider in the background. getOrganizationsFromJSON splits the array into a ContactOrganization
 * array and one flat contact list. updateOrganizationsDataBase then applies each organization's
 * action: deletes and updates run at once, while inserts collect in insertOrganOpts until
 * executeContactOperations applies them as one batch. Contacts then go to ContactProcess in small
 * batches while the shared progress moves from 12 to 100. mFailed, set by either step, decides in
 * onPostExecute whether the new update time is saved.
 */
package com.evrerel.ercs.contact.asyncTask;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.asyncTask.base.ContactProcess;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.contact.bean.LoadContactProgress;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import com.evrerel.ercs.util.StringUtils;

/**
 * 通讯录保存任务类
 */
public class ContactDataParseTask extends AsyncTask {

	private Context mContext;
	/**
	 * Pending organization inserts; insertOrganization appends here, and executeContactOperations
	 * applies the whole list in one batch and then empties it.
	 */
	private ArrayList<ContentProviderOperation> insertOrganOpts = new ArrayList<ContentProviderOperation>();
	/** 联系人信息集合 **/
	private Vector<ContactInfo> contacts = null;

	private JSONArray mJsonArrayContacts;
	/**
	 * Written to the 'updatetime' setting row only after a run in which mFailed stayed false.
	 */
	private String updateTime = "0";
	/**
	 * Set when the background work throws or the organization batch fails; onPostExecute then
	 * skips saving updateTime.
	 */
	private boolean mFailed = false;
	private LoadContactProgress progress;

	/**
	 * @param ctx
	 * @param jsonArrayContacts
	 * @param latestUpdateTime
	 *            最近更新时间
	 */
	public ContactDataParseTask(Context ctx, JSONArray jsonArrayContacts,
			String latestUpdateTime,LoadContactProgress progress) {
		super();
		mContext = ctx;
		mJsonArrayContacts = jsonArrayContacts;
		updateTime = latestUpdateTime;
		this.progress = progress;
	}

	@Override
	protected Object doInBackground(Object... params) {
		if (mJsonArrayContacts != null) {
			int size = mJsonArrayContacts.size();
			try {
				if (size > 0) {
					HashMap<String, String> orgMap = new HashMap<String, String>();
					// A JSON parse error makes this map null, so the get below throws and the
					// catch marks the task failed; index 0 holds the organizations and index 1 the
					// contacts.
					SparseArray<Object> map = getOrganizationsFromJSON(mJsonArrayContacts);
					ContactOrganization[] organs = (ContactOrganization[]) map
							.get(0);
					// The cast holds because getOrganizationsFromJSON builds its contact list as a
					// Vector.
					contacts = (Vector<ContactInfo>) map.get(1);
					/** 更新组织结构数据库 **/
					updateProgress(12);
					// Runs before any contact is processed; orgMap is then handed on to
					// ContactProcess.doOptAnalyse with each batch.
					updateOrganizationsDataBase(organs, orgMap);

					int size1 = contacts == null ? 0 : contacts.size();

					// 根据联系人总数确定存储条目数量
					int insert_size = size1 / 20 > ContactsUtil.INSERT_SIZE ? ContactsUtil.INSERT_SIZE : size1 / 20;
					// Batch size is a twentieth of the contact count, capped at
					// ContactsUtil.INSERT_SIZE and raised to at least 2: 100 contacts give 5, and
					// 30 contacts give 1, which becomes 2.
					if (insert_size < 2) {
						insert_size = 2;
					}

					if (size1 > 0) {
						ArrayList<ContactInfo> arraylist = new ArrayList<ContactInfo>();
						for (int i = 0; i < size1; i++) {
							// Cancellation is checked once per contact, so a cancel from a newer
							// download stops the loop at the next contact, and contacts gathered
							// since the last flush are not handed on.
							if (isCancelled()) {
								break;
							}
							arraylist.add(contacts.get(i));
							// 每批随机取 insert_size/2 到 insert_size 条，发起一次数据持久化操作。
							Random random = new Random();
							// A fresh size is drawn for each contact, from insert_size/2 up to
							// insert_size/2 plus insert_size/2 minus 1: insert_size 5 gives 2 or
							// 3, and insert_size 2 always gives 1, so every contact is flushed
							// alone.
							int temp_size = Math
									.abs(random.nextInt() % (insert_size / 2))
									+ insert_size / 2;
							// Flushes when the 1-based position is a multiple of the size just
							// drawn, or at the last contact so the tail is always handed on;
							// clearing afterwards starts the next batch empty.
							if ((i + 1) % temp_size == 0 || i == size1 - 1) {
								ContactProcess
										.doOptAnalyse(arraylist, orgMap);
								ContactProcess.executeContactOperations();
								arraylist.clear();
								// Maps contact progress onto 12 to 100: after 50 of 100 contacts
								// this reports 56, and after the last one it reports 100.
								updateProgress((int) ((i + 1.0) / size1 * 88.0 + 12.0));
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including a null parse result or a bad cast, ends processing and
				// blocks the update-time save.
				mFailed = true;
				MyLogger.getLogger(ContactDataParseTask.class.getName()).e("",e);
			}

		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		/***** 触发更新操作完成 **************/
		ContactsUtil.getInstance(mContext).notifySuccess();
		// Listeners are notified before this check, so they hear of completion whether or not the
		// run failed; only the timestamp save depends on mFailed.
		if (mFailed) {
			return;
		}
		ContentValues insertValues = new ContentValues();
		insertValues.put("param_value", updateTime);
		// Only the settings row keyed 'updatetime' is changed; a failed update is logged and
		// otherwise ignored.
		String where = "(param_key='updatetime')";
		try {
			mContext.getContentResolver().update(
					RcsContract.Contact2.SETTING_URI,
					insertValues,
					where,
					null);
		} catch (Exception e) {
			MyLogger.getLogger(ContactDataParseTask.class.getName()).e("",e);
		}
	}

	/**
	 * 更新组织结构数据
	 * 
	 * @param organs
	 * @param orgMap
	 */
	private void updateOrganizationsDataBase(ContactOrganization organs[],
			HashMap<String, String> orgMap) {

		if (mContext != null) {
			if (organs != null) {
				for (int i = 0; i < organs.length; i++) {
					// Action 1 and unknown values queue an insert, 2 deletes at once, and 3
					// updates at once or queues an insert when the row is missing; queued inserts
					// run only at the batch call after the loop, after every delete and update.
					switch (organs[i].getActionType()) {
					case 1:
						insertOrganization(organs[i]);
						break;
					case 2:
						deleteOrganization(organs[i]);
						break;
					case 3:
						updateOrganization(organs[i]);
						break;
					default:
						insertOrganization(organs[i]);
						break;
					}
				}
				// Applies and clears all inserts queued by the loop; a failure here sets mFailed.
				executeContactOperations();
			}

		}
	}

	/**
	 * 插入指定的组织结构
	 * 
	 * @param org
	 */
	private void insertOrganization(ContactOrganization org) {
		ContentValues values = new ContentValues();
		values.put("organiztion_tag", org.getTag());
		values.put("organiztion_name", org.getName());
		values.put("sort_num", org.getSortnum());
		// A null parent tag leaves the parent column unset rather than storing null.
		if (org.getParentTag() != null) {
			values.put("organiztion_parent_tag", org.getParentTag());
		}
		// Stored as 1 or 0 from whether the parser found employees under this organization.
		values.put("organiztion_have_child", org.haveChilds() ? 1 : 0);
		insertOrganOpts.add(ContentProviderOperation
				.newInsert(RcsContract.Contact2.ORGANIZATION_URI).withValues(values)
				.build());
	}

	/**
	 * Runs immediately rather than through the batch, and removes only the organization row
	 * matched by tag.
	 */
	private void deleteOrganization(ContactOrganization org) {
		mContext.getContentResolver().delete(RcsContract.Contact2.ORGANIZATION_URI,
				"organiztion_tag=?",
				new String[] { org.getTag() });
	}

	/**
	 * 更新指定的组织结构的名字。如果没有，插入到数据库
	 * 
	 * @param org
	 */
	private void updateOrganization(ContactOrganization org) {
		Cursor cursor = mContext.getContentResolver().query(
				RcsContract.Contact2.ORGANIZATION_URI,
				null,
				"organiztion_tag=?",
				new String[] { org.getTag() }, null);
		// An existing row is updated in place; with no match or a null cursor, the organization is
		// queued for insert instead.
		if (cursor != null && cursor.getCount() > 0) {
			ContentValues value = new ContentValues();
			value.put("organiztion_name", org.getName());
			if (org.getParentTag() != null) {
				value.put("organiztion_parent_tag", org.getParentTag());
			}
			value.put("sort_num", org.getSortnum());
			mContext.getContentResolver().update(RcsContract.Contact2.ORGANIZATION_URI,
					value, "organiztion_tag=?",
					new String[] { org.getTag() });

			// 更新该组织结构底下的所有联系人的组织结构名称
			ContentValues orgValue = new ContentValues();
			orgValue.put("organiztion_name", org.getName());
			// Renames the organization on every contact whose organization column equals this tag,
			// in both the contact and collected-contact tables, so the copied name stays in step.
			mContext.getContentResolver().update(RcsContract.Contact2.CONTACT_URI,
					orgValue, "organization=?",
					new String[] { org.getTag() });
			mContext.getContentResolver().update(
					RcsContract.Contact2.CONTACT_URI_COLLECT, orgValue,
					"organization=?",
					new String[] { org.getTag() });

		} else {
			insertOrganization(org);
		}
		// The cursor is closed on both paths once the existence check is done.
		if (cursor != null) {
			cursor.close();
		}
	}

	public void executeContactOperations() {
		ContentResolver cr = mContext.getContentResolver();
		try {
			// Applied as one batch under the provider authority; on failure the task is marked
			// failed and the queued operations are still cleared, so they are not retried.
			cr.applyBatch(RcsContract.AUTHORITY, insertOrganOpts);
		} catch (Exception e) {
			mFailed = true;
			MyLogger.getLogger(ContactDataParseTask.class.getName()).e("",e);
		}
		insertOrganOpts.clear();
	}

	/**
	 * 从json中解析组织架构
	 * 
	 * @param jsonarray
	 * @return
	 */
	public static SparseArray<Object> getOrganizationsFromJSON(
			JSONArray jsonarray) {
		// Index 0 will hold the ContactOrganization array in input order, and index 1 all
		// employees of all organizations as one Vector; on a JSON parse error null is returned
		// instead.
		SparseArray<Object> map = new SparseArray<Object>(2);
		ContactOrganization[] orgs = null;
		try {
			int length = jsonarray.size();
			orgs = new ContactOrganization[length];
			List<ContactInfo> contactList = new Vector<ContactInfo>();
			for (int i = 0; i < length; i++) {
				ContactOrganization org = new ContactOrganization();
				JSONObject Jorg = (JSONObject) jsonarray.get(i);
				// The tag is the numeric id rendered as a decimal string, the same form the parent
				// tag gets below.
				org.setTag(String.valueOf(Jorg.getLong("id")));
				org.setName(Jorg.getString("name"));
				org.setParentTag(Jorg.getString("parentId"));
				org.setSortnum(Jorg.getIntValue("priority"));
				// Organizations without an actionType default to 1, which
				// updateOrganizationsDataBase treats as insert.
				if (Jorg.containsKey("actionType")) {
					org.setActionType(Jorg.getIntValue("actionType"));
				} else {
					org.setActionType(1);
				}
				JSONArray employees = null;
				// A failure to read personList is logged and treated like a missing list.
				try {
					employees = Jorg.getJSONArray("personList");
				} catch (java.lang.Exception e) {
					MyLogger.getLogger(ContactDataParseTask.class.getName()).e("",e);
				}

				// A missing list means no children; an empty list leaves haveChilds unset here.
				if (employees == null) {
					org.setHaveChilds(false);
				} else {
					int employeeCount = employees.size();
					if (employeeCount > 0) {
						org.setHaveChilds(true);
						for (int j = 0; j < employeeCount; j++) {
							ContactInfo info = new ContactInfo();
							JSONObject em = (JSONObject) employees.get(j);
							info.name = CommonUtil.getJsonStringValue("name",
									"", em);
							info.email = CommonUtil.getJsonStringValue("email",
									"", em);
							info.tele = CommonUtil.getJsonStringValue("phone",
									"", em);
							info.fixed_tele = CommonUtil.getJsonStringValue(
									"tele", "", em);
							// Each contact carries its organization's name and tag;
							// updateOrganization later matches on that tag to rename contacts.
							info.organizationName = org.getName();
							info.organization_path = org.getTag();
							info.shortnum = CommonUtil.getJsonStringValue(
									"shotNum", "", em);
							info.uid = CommonUtil.getJsonStringValue("id", "",
									em);
							// The avatar URL is kept only when isdefaultpicture reads "0";
							// otherwise imag is left unset.
							if (TextUtils.equals(
									"0",
									CommonUtil.getJsonStringValue(
											"isdefaultpicture", "", em))) {
								info.imag = CommonUtil.getJsonStringValue(
										"avatarimgurl", "", em);
							}
							info.position = CommonUtil.getJsonStringValue(
									"position", "", em);
							info.position_name = CommonUtil.getJsonStringValue(
									"title", "", em);
							info.actionType = CommonUtil.getJsonIntValue(
									"actionType",
									1, em);
							info.pinyin = CommonUtil.getJsonStringValue(
									"pinyin", "", em);
							info.pinyin_head = CommonUtil.getJsonStringValue(
									"pinyinHead", "", em);
							info.sort_num = CommonUtil.getJsonIntValue(
									"priority", 0, em);
							// visibility is assigned only when the key is present; otherwise the
							// field keeps its initial value.
							if (em.containsKey("leaderPhoneVisibility")) {
								info.visibility = CommonUtil
										.getJsonIntValue("leaderPhoneVisibility", 1, em);
							}
							info.imacct = CommonUtil.getJsonStringValue("imacct",
									"", em);
							info.imacct = StringUtils.removeAppKey(info.imacct);
							contactList.add(info);
						}
					}
				}
				// Re-reads parentId as a number, so the parent tag matches the decimal form of
				// tags and becomes null when the key is absent.
				Long parentId = Jorg.getLong("parentId");
				org.setParentTag(parentId == null ? null : String.valueOf(parentId));
				org.setName(Jorg.getString("name"));
				orgs[i] = org;
			}
			map.put(0, orgs);
			map.put(1, contactList);

		} catch (JSONException e) {
			// A parse error discards everything parsed so far, and the caller receives null.
			MyLogger.getLogger(ContactDataParseTask.class.getName()).e("",e);
			map = null;
		}
		return map;
	}

	/**
	 * 更新进度
	 * 
	 * @param i
	 */
	private void updateProgress(int i) {
		// Without a progress object, progress updates are dropped.
		if (progress != null) {
			progress.setCurrentPercent(i);
		}
	}
}
