/*
 * Client for a task-flow HTTP service. Each public method builds an endpoint URL from the
 * configured task-flow host plus "service/", adds parameters (form pairs for POST, a query string
 * for GET, most of them with the current profile's groupCode as org_id) and starts a new request
 * object. Each inner request class overrides onPostExecute to turn the reply into TaskResult,
 * Task, TaskMessage or TaskUser objects and report them to the caller's callback. In most of the
 * parsing classes, an empty reply gives a null TaskResult and a nonzero result code gives null
 * data. A JSONException is only logged, so the callback is not called in that case.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.data.TaskResult;
import com.evrerel.ercs.taskflow.data.TaskUser;
import com.evrerel.ercs.taskflow.http.TaskFlowHttpGetTask;
import com.evrerel.ercs.taskflow.http.TaskFlowHttpPostTask;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.BindTaskAndMailCallBack;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.CreateMediaDynamicCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.CreateTaskCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.CreateTextDynamicCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.DispatchTaskCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.GetContactsCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.GetTaskListByUIDCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.GetTimelineCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.SearchContactsCallback;
import com.evrerel.ercs.taskflow.util.TaskFlowRequestInterface.UpdateTaskCallback;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFlowRequestEngine {
	private final static String TAG = "TaskFlowRequestEngine";

	/**
	 * Placed between getTaskFlowHost() and each endpoint name by plain concatenation; no "/" is
	 * inserted, so the host string supplies any separator before it.
	 */
	private final static String SERVER_URL = "service/";

	private final static String TASK_CREATE_JSON = "task/create.json";
	/**
	 * The only endpoint constant that is public, so code outside this class can refer to it.
	 */
	public final static String TASK_USER_TIMELINE_JSON = "task/user_timeline.json";
	private final static String TASK_UPDATE_JSON = "task/update.json";
	private final static String STATUS_CREATE_JSON = "status/create.json";
	private final static String STATUS_TIMELINE_JSON = "status/timeline.json";
	private final static String STATUS_CREATE_PIC_MEDIA_JSON = "status/create_pic_media.json";
	private final static String TASK_DISPATCH_JSON = "task/dispatch.json";
	private final static String MEMBER_CONTACTS_JSON = "member/contacts.json";
	private final static String MEMBER_SEARCH_JSON = "member/search.json";
	private final static String TASK_BIND_MAIL = "task/bind_mail.json";

	/**
	 * Status content-type codes. GetTimelineTask keeps only statuses whose type is one of these
	 * five values, and createMediaDynamic accepts only STATUS_PIC and STATUS_AUDIO as features.
	 */
	private final static int STATUS_FIRST = 0;
	private final static int STATUS_TEXT = 1;
	private final static int STATUS_PIC = 2;
	private final static int STATUS_AUDIO = 3;
	private final static int STATUS_COMPLETE = 7;
	/**
	 * Endpoint used only by setStatusRead.
	 */
	private final static String TASK_READ = "status/read.json";


	/**
	 * Posts a new task. task_member is sent only when non-empty, but description always passes
	 * through String.valueOf, so a null description is sent as the text "null". The reply reaches
	 * callback through CreateTask.
	 */
	public void createTask(String uid, String taskName, String taskMember, long deadline, int type, String description, CreateTaskCallback callback) {
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url + TASK_CREATE_JSON;

		CreateTask createTask = new CreateTask(callback);
		createTask.addNameValuePair("uid", uid);
		createTask.addNameValuePair("task_name", taskName);
		if (!TextUtils.isEmpty(taskMember)) {
			createTask.addNameValuePair("task_member", taskMember);
		}

		createTask.addNameValuePair("dead_line", Long.toString(deadline)); //是否是秒？
		createTask.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);
		createTask.addNameValuePair("task_type", String.valueOf(type));
		createTask.addNameValuePair("description", String.valueOf(description));


		createTask.execute(url);
	}

	/**
	 * Sends org_id, uid and task_id as form pairs, while the changed fields travel together as one
	 * JSON string in update_param. task_name and description are always put (org.json drops a key
	 * whose value is null); the other fields are added only when set.
	 */
	public void updateTaskInfo(String uid, long taskId, String modifiedTaskName, String taskMember, long modifiedDeadline,
							   String taskDes, String mail_id, UpdateTaskCallback callback) {
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url + TASK_UPDATE_JSON;

		UpdateTask task = new UpdateTask(callback);
		task.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);
		task.addNameValuePair("uid", uid);
		task.addNameValuePair("task_id", Long.toString(taskId));

		JSONObject object = new JSONObject();
		try {
			object.put("task_name", modifiedTaskName);
			if (!TextUtils.isEmpty(taskMember)) {
				object.put("task_member", taskMember.toString());
			}

			object.put("description", taskDes);
			// A deadline of 0 or less leaves dead_line out of update_param. Here it is put as a
			// number, not as a string as in createTask.
			if (modifiedDeadline > 0) {
				object.put("dead_line", modifiedDeadline);
			}
			if (!TextUtils.isEmpty(mail_id)) {
				// Base64.DEFAULT output ends with a line break, and that line break is sent too.
				// bindTaskAndMail sends its mail_id without encoding.
				object.put("mail_id", Base64.encodeToString(mail_id.getBytes(), Base64.DEFAULT));
			}
		} catch (JSONException e) {
			// On a JSONException the fields put so far are still sent below.
			MyLogger.getLogger("all").e("", e);
		}


		task.addNameValuePair("update_param", object.toString());

		task.execute(url);
	}

	/**
	 * Posts the hand-over of taskID from uid to dispatchedUid; DispatchTask turns a successful
	 * reply into a TaskMessage.
	 */
	public void dispatchTask(long taskID, String uid, String dispatchedUid, DispatchTaskCallback callback) {
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url + TASK_DISPATCH_JSON;

		DispatchTask dispatchTask = new DispatchTask(callback);
		dispatchTask.addNameValuePair("task_id", Long.toString(taskID));
		dispatchTask.addNameValuePair("uid", uid);
		dispatchTask.addNameValuePair("dispatched_uid", dispatchedUid);
		dispatchTask.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);

		dispatchTask.execute(url);
	}

	/**
	 * Fetches one page of a task's status timeline with GET, with every value concatenated into
	 * the query string as given. A page of 0 becomes 1; for example, page 0 with count 10 yields
	 * "page=1&count=10". count is passed unchanged here, whereas getContacts, searchContacts and
	 * getTaskListByUID turn a count of 0 into 20.
	 */
	public void getTimeline(long taskID, int page, int count, long sinceID, long maxID, String uid, GetTimelineCallback callback) {
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;


		GetTimelineTask timelineTask = new GetTimelineTask(callback);

		String cmd = STATUS_TIMELINE_JSON;
		String url = server_url
				+ cmd
				+ "?"
				+ "uid" + "=" + uid
				+ "&" + "task_id"
				+ "=" + taskID
				+ "&" + "page"
				+ "=" + ((page == 0) ? 1 : page)
				+ "&" + "count"
				+ "=" + count
				+ "&" + "since_id"
				+ "=" + ((sinceID == 0) ? 0 : sinceID)
				+ "&" + "max_id"
				+ "=" + ((maxID == 0) ? 0 : maxID)
				+ "&" + "org_id"
				+ "=" + ProfileDO.getInstance().groupCode;
		MyLogger.getLogger(TAG).d("getTimeline" + url);
		timelineTask.execute(url);
	}

	/**
	 * Posts a text status. packetID is sent as packetid and also kept by CreateTextDynamicTask, so
	 * the callback can match the reply to this send even when the request fails.
	 */
	public void createTextDynamic(String packetID, String uid, long taskID, String content, CreateTextDynamicCallback callback) {
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url + STATUS_CREATE_JSON;

		CreateTextDynamicTask createDynamic = new CreateTextDynamicTask(callback, packetID);
		createDynamic.addNameValuePair("uid", uid);
		createDynamic.addNameValuePair("task_id", Long.toString(taskID));
		createDynamic.addNameValuePair("content", content);
		createDynamic.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);
		createDynamic.addNameValuePair("packetid", packetID);

		createDynamic.execute(url);

	}

	/**
	 * Uploads a picture or audio status. Nothing is sent, and no callback fires, when file is null
	 * or feature is anything other than STATUS_PIC (2) or STATUS_AUDIO (3). Both accepted features
	 * build the same CreateMediaDynamicTask, whose TaskCircleTask superclass receives every
	 * argument; no form pairs are added here.
	 */
	public void createMediaDynamic(Context context, String packetID, String uid, long taskID, int feature, String filename, int audioDuration, File file, CreateMediaDynamicCallback callback) {
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url + STATUS_CREATE_PIC_MEDIA_JSON;


		if (file != null) {
			switch (feature) {
			case STATUS_PIC:
				CreateMediaDynamicTask mediaDynamicTask = new CreateMediaDynamicTask(context, packetID, uid, taskID, feature, filename, audioDuration, file, callback);

				mediaDynamicTask.execute(url);
				break;
			case STATUS_AUDIO:
				CreateMediaDynamicTask task = new CreateMediaDynamicTask(context, packetID, uid, taskID, feature, filename, audioDuration, file, callback);

				task.execute(url);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Lists contacts for the current org_id, one page per call. A page of 0 becomes 1 and a count
	 * of 0 becomes 20, so getContacts(0, 0, cb) requests page=1&count=20. Unlike the other GET
	 * calls, it sends no uid.
	 */
	public void getContacts(int page, int count, GetContactsCallback callback) {
		GetContactsTask contactsTask = new GetContactsTask(callback);
		String cmd = MEMBER_CONTACTS_JSON;
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url
				+ cmd
				+ "?"
				+ "&" + "page"
				+ "=" + ((page == 0) ? 1 : page)
				+ "&" + "count"
				+ "=" + ((count == 0) ? 20 : count)
				+ "&" + "org_id"
				+ "=" + ProfileDO.getInstance().groupCode;
		contactsTask.execute(url);

	}

	/**
	 * Uses the same paging defaults as getContacts and adds the keyword, which is placed in the
	 * query string as given.
	 */
	public void searchContacts(String keyword, int page, int count, SearchContactsCallback callback) {
		SearchContactsTask contactsTask = new SearchContactsTask(callback);

		String cmd = MEMBER_SEARCH_JSON;
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url
				+ cmd
				+ "?"
				+ "keyword"
				+ "=" + keyword
				+ "&" + "page"
				+ "=" + ((page == 0) ? 1 : page)
				+ "&" + "count"
				+ "=" + ((count == 0) ? 20 : count)
				+ "&" + "org_id"
				+ "=" + ProfileDO.getInstance().groupCode;
		contactsTask.execute(url);

	}

	/**
	 * Pages through the task list of uid with the same defaults (page 0 becomes 1, count 0 becomes
	 * 20). since_id and max_id are sent as given, including 0.
	 */
	public void getTaskListByUID(String uid, int page, int count, long sinceID, long maxID, GetTaskListByUIDCallback callback) {
		GetTaskListByUID timelineTask = new GetTaskListByUID(callback);

		String cmd = TASK_USER_TIMELINE_JSON;
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url
				+ cmd
				+ "?"
				+ "uid" + "=" + uid
				+ "&" + "page"
				+ "=" + ((page == 0) ? 1 : page)
				+ "&" + "count"
				+ "=" + ((count == 0) ? 20 : count)
				+ "&" + "since_id"
				+ "=" + ((sinceID == 0) ? 0 : sinceID)
				+ "&" + "max_id"
				+ "=" + ((maxID == 0) ? 0 : maxID)
				+ "&" + "org_id"
				+ "=" + ProfileDO.getInstance().groupCode;
		MyLogger.getLogger(TAG).d("getTaskListByUID+" + url);
		timelineTask.execute(url);

	}

	/**
	 * Posts only task_id and mail_id. No org_id from ProfileDO is added, mail_id is sent without
	 * encoding, and BindMailTask passes the raw reply back.
	 */
	public void bindTaskAndMail(long task_id, String mail_id, BindTaskAndMailCallBack mCallBack) {
		BindMailTask mBindMailTask = new BindMailTask(mCallBack);
		String cmd = TASK_BIND_MAIL;
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url + cmd;
		mBindMailTask.addNameValuePair("task_id", String.valueOf(task_id));
		mBindMailTask.addNameValuePair("mail_id", mail_id);
		mBindMailTask.execute(url);
	}

	/**
	 * Marks a status as read with no callback. A plain TaskFlowHttpPostTask is used, so the reply
	 * is not examined here, and org_id comes from the caller rather than from ProfileDO.
	 */
	public void setStatusRead(String org_id,String uid,long status_id){
		TaskFlowHttpPostTask mTask = new TaskFlowHttpPostTask();
		String cmd = TASK_READ;
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
		String url = server_url + cmd;
		mTask.addNameValuePair("org_id",org_id);
		mTask.addNameValuePair("uid",uid);
		mTask.addNameValuePair("status_id", String.valueOf(status_id));
		mTask.execute(url);
	}


	/**
	 * Turns a timeline reply into the task plus its filtered list of statuses.
	 */
	private class GetTimelineTask extends TaskFlowHttpGetTask {
		private GetTimelineCallback callback;

		public GetTimelineTask(GetTimelineCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {

				try {
					JSONObject jobj = new JSONObject(result);
					TaskResult taskResult = new TaskResult(jobj);
					// A nonzero result code reports the error with a null task and a null list;
					// the raw text is still passed on.
					if (taskResult.getResult() != 0) {
						callback.getTimelineCallback(null, null, taskResult, result);
					} else {
						// getJSONObject and getJSONArray throw when "task" or its "status" array
						// is missing; that ends in the catch below with no callback.
						JSONObject taskObj = jobj.getJSONObject("task");
						Task task = new Task(taskObj);
						JSONArray statusArr = taskObj.getJSONArray("status");
						List<TaskMessage> statusList = new ArrayList<TaskMessage>();
						for (int i = 0; i < statusArr.length(); i++) {
							JSONObject statusObj = (JSONObject) statusArr.get(i);
							// picture and audio names are both exposed as "file_name"
							if (statusObj.has("pic_name")){
								Object pic_name = statusObj.remove("pic_name");
								statusObj.put("file_name",pic_name);
							}
							// This check runs after the pic_name one, so when both keys are
							// present the audio name is the value left in file_name.
							if (statusObj.has("audio_name")){
								Object audio_name = statusObj.remove("audio_name");
								statusObj.put("file_name",audio_name);
							}
							TaskMessage status = new TaskMessage(statusObj);
							// Statuses with any other content type are dropped; for example, a
							// status of type 5 never reaches statusList.
							if (status.getContentType() == STATUS_FIRST
									|| status.getContentType() == STATUS_AUDIO
									|| status.getContentType() == STATUS_COMPLETE
									|| status.getContentType() == STATUS_PIC
									|| status.getContentType() == STATUS_TEXT) {
								statusList.add(status);
							}


						}
						callback.getTimelineCallback(task, statusList, taskResult, result);
					}
				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				// Empty reply: every parsed argument is null, including TaskResult, which is how
				// callers can tell this case apart from a server error.
				callback.getTimelineCallback(null, null, null, result);
			}
		}
	}

	private class GetTaskListByUID extends TaskFlowHttpGetTask {
		private GetTaskListByUIDCallback callback;

		public GetTaskListByUID(GetTaskListByUIDCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {

				try {
					JSONObject jobj = new JSONObject(result);
					TaskResult taskResult = new TaskResult(jobj);
					if (taskResult.getResult() != 0) {
						callback.getTaskListByUID(null, taskResult, result);
					} else {
						List<Task> taskList = new ArrayList<Task>();
						// A missing "tasks" key is not an error: the callback then gets an empty
						// list, not null.
						if (jobj.has("tasks")) {
							JSONArray jsonArray = jobj.getJSONArray("tasks");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = (JSONObject) jsonArray.get(i);
								Task task = new Task(object);
								taskList.add(task);
							}
						}
						callback.getTaskListByUID(taskList, taskResult, result);
					}
				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				callback.getTaskListByUID(null, null, result);
			}
		}
	}

	/**
	 * Reads the "result" integer straight from the reply instead of going through TaskResult, and
	 * reports it together with a packet id.
	 */
	private class CreateTextDynamicTask extends TaskFlowHttpPostTask {
		private CreateTextDynamicCallback callback;
		private String packetID;

		public CreateTextDynamicTask(CreateTextDynamicCallback callback, String packetID) {
			super();
			this.callback = callback;
			this.packetID = packetID;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Requires HTTP 200 as well as a non-empty body. Otherwise the callback gets -1 and
			// the packetID given at creation.
			if (!TextUtils.isEmpty(result) && getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					JSONObject jobj = new JSONObject(result);
					int resultCode = jobj.getInt("result");
					if (resultCode != 0) {
						callback.createTextDynamicCallback(resultCode, result, packetID);
					} else {
						// On success the server's packetid, when present, replaces the stored one,
						// so the callback may receive an id that differs from the one sent.
						if (jobj.has("packetid")) {
							packetID = jobj.getString("packetid");
						}
						callback.createTextDynamicCallback(resultCode, result, packetID);
					}
				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				callback.createTextDynamicCallback(-1, result, packetID);
			}
		}
	}

	/**
	 * Public, unlike the other request classes, and extends TaskCircleTask. It reports the upload
	 * outcome and forwards upload progress.
	 */
	public class CreateMediaDynamicTask extends TaskCircleTask {
		private CreateMediaDynamicCallback callback;
		private String packetID;

		public CreateMediaDynamicTask(Context context, String packetID, String uid, long taskID, int feature, String filename, int audioDuration, File file, CreateMediaDynamicCallback callback) {
			super(context, uid, taskID, feature, filename, audioDuration, file, packetID, callback);
			this.packetID = packetID;
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			MyLogger.getLogger(TAG).d("createMediaDynamicTaskResult: " + result + "code=" + getResponseCode());
			// messageID is never changed, so status_id in every callback from this class is 0.
			long messageID = 0;
			if (!TextUtils.isEmpty(result)) {

				try {
					JSONObject jobj = new JSONObject(result);
					TaskResult taskResult = new TaskResult(jobj);
					if (taskResult.getResult() != 0) {
						callback.createMediaDynamicCallback(taskResult, result, packetID, messageID);
					} else {
						callback.createMediaDynamicCallback(taskResult, result, packetID, messageID);
					}
				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				MyLogger.getLogger("all").d("calback==null" + (callback == null));
				callback.createMediaDynamicCallback(null, result, packetID, messageID);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only the first value of each progress update is forwarded.
			callback.uploadProgress(values[0]);
		}
	}

	private class CreateTask extends TaskFlowHttpPostTask {
		private CreateTaskCallback callback;

		public CreateTask(CreateTaskCallback callback) {
			super();
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jobj = new JSONObject(result);
					TaskResult taskResult = new TaskResult(jobj);
					if (taskResult.getResult() != 0) {
						callback.createTaskCallback(null, taskResult, result);
					} else {
						// On success the Task is built from the whole reply object, not from a
						// nested "task" key as in GetTimelineTask.
						Task taskCircle = new Task(jobj);
						callback.createTaskCallback(taskCircle, taskResult, result);
					}
				} catch (JSONException e) {
					
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				callback.createTaskCallback(null, null, result);
			}

		}

	}

	private class UpdateTask extends TaskFlowHttpPostTask {
		private UpdateTaskCallback callback;

		public UpdateTask(UpdateTaskCallback callback) {
			super();
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Always runs, even for an empty body, and passes the HTTP status code with the raw
			// text; no JSON is parsed.
			callback.updateTaskCallback(getResponseCode(), result);

		}

	}

	private class DispatchTask extends TaskFlowHttpPostTask {
		private DispatchTaskCallback callback;

		public DispatchTask(DispatchTaskCallback callback) {
			super();
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jobj = new JSONObject(result);
					TaskResult taskResult = new TaskResult(jobj);
					if (taskResult.getResult() != 0) {
						callback.dispatchTaskCallback(taskResult, result, null);
					} else {
						
						if (jobj.has("status_id")) {
							Object status_id = jobj.remove("status_id");
							jobj.put("status_id",status_id);
						}
						// On success the whole reply object becomes the TaskMessage, and the
						// callback gets jobj re-serialized rather than the raw text.
						TaskMessage taskMessage = new TaskMessage(jobj);
						callback.dispatchTaskCallback(taskResult, jobj.toString(), taskMessage);
					}
				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				callback.dispatchTaskCallback(null, result, null);

			}
		}

	}


	private class GetContactsTask extends TaskFlowHttpGetTask {
		private GetContactsCallback callback;

		public GetContactsTask(GetContactsCallback callback) {
			super();
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jobj = new JSONObject(result);
					TaskResult taskResult = new TaskResult(jobj);
					if (taskResult.getResult() != 0) {
						callback.getContacts(null, taskResult, result);
					} else {
						// Unlike "tasks" in GetTaskListByUID, a missing "contacts" key throws, and
						// the request ends with no callback.
						JSONArray contactsArr = jobj.getJSONArray("contacts");
						List<TaskUser> taskUserList = new ArrayList<TaskUser>();
						for (int i = 0; i < contactsArr.length(); i++) {
							JSONObject userObj = (JSONObject) contactsArr.get(i);
							TaskUser user = new TaskUser(userObj);
							taskUserList.add(user);
						}
						callback.getContacts(taskUserList, taskResult, result);
					}
				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				callback.getContacts(null, null, result);
			}

		}

	}

	/**
	 * Parses replies exactly like GetContactsTask but reports through SearchContactsCallback.
	 */
	private class SearchContactsTask extends TaskFlowHttpGetTask {
		private SearchContactsCallback callback;

		public SearchContactsTask(SearchContactsCallback callback) {
			super();
			this.callback = callback;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jobj = new JSONObject(result);
					TaskResult taskResult = new TaskResult(jobj);
					if (taskResult.getResult() != 0) {
						callback.searchContacts(null, taskResult, result);
					} else {
						JSONArray contactsArr = jobj.getJSONArray("contacts");
						List<TaskUser> taskUserList = new ArrayList<TaskUser>();
						for (int i = 0; i < contactsArr.length(); i++) {
							JSONObject userObj = (JSONObject) contactsArr.get(i);
							TaskUser user = new TaskUser(userObj);
							taskUserList.add(user);
						}
						callback.searchContacts(taskUserList, taskResult, result);
					}
				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				callback.searchContacts(null, null, result);
			}

		}

	}

	private class BindMailTask extends TaskFlowHttpPostTask {
		private BindTaskAndMailCallBack mCallBack;

		public BindMailTask(BindTaskAndMailCallBack callBack) {
			super();
			mCallBack = callBack;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hands the raw reply to the callback unparsed, including an empty one.
			mCallBack.bindTaskAndMailCallBack(result);

		}

	}


}
