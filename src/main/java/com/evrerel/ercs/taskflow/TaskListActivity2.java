/*
 * Shows the user's tasks from the local task content provider, split into current, archived
 * (completed) and overdue tabs, and keeps that store in step with the task server. A GET of the
 * user's timeline is parsed into Task objects, which are queued as insert or update operations and
 * applied in one batch. A content observer on the task URI then schedules a delayed requery
 * through mHandler, and each requery rebuilds the shown list and the per-tab counts and broadcasts
 * the unread-task count. Deleting a task sends a POST first and removes the local row only after
 * the server reports success. initData must run before initView and queryAllData, because both
 * read the lists and the count array it creates.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.http.TaskFlowHttpGetTask;
import com.evrerel.ercs.taskflow.http.TaskFlowHttpPostTask;
import com.evrerel.ercs.taskflow.util.ConstanceValue;
import com.evrerel.ercs.view.XListView;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.ViewUtil;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.window.BubbleWindow;
import com.evrerel.smackx.XMPPLoginConfig;

import java.net.HttpURLConnection;
import java.sql.Date;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新的任务列表页面，任务分为当前 、逾期、归档
 */
public class TaskListActivity2 extends Activity implements XListView.IXListViewListener{
	public static MyLogger logger = MyLogger.getLogger("TaskListActivity2");
	private static final int DIALOG_ID_DELETE_TASK_PROGRESS = 999;
	private TextView titleTextView;
	private LinearLayout titleLayout;
	private PopupWindow switchPopupWindow;
	private XListView listView;
	private ListView listView2;
	private ImageView taskOrder;
	private TextView emptyView;
	private ImageView pbImage;
	private TasklistAdapter mAdapter;
	/**
	 * Every row read by the last full query, whatever its tab; currentDatas holds only the rows of
	 * the shown tab and is what the adapter and the click handlers index into.
	 */
	private ArrayList<Task> allDatas;//所有任务（只用来做统计数据）
	private ArrayList<Task> currentDatas;//当前任务
	
	public static final int CURRENT = 0;
	public static final int COMPLETED = 1;
	public static final int OVER_DUE = 2;
	public static final int CANCEL_ATTENTION = 4;
	/** 全局变量，通过修改这个值，切换 */
	public static int TYPE = CURRENT;
	private View popView;
	
	private boolean isNetworkWeak=false;
	
	/**
	 * The tab shown now; queryAllData, the observer's requery and the popup highlight all read it.
	 */
	private int listType = CURRENT;//任务的类型（当前，归档，逾期）: 0 当前任务，1 归档任务，2 逾期任务 
	
	private RelativeLayout tipsLayout;//tips提示布局
	private TextView showOrHideTaskTv;//显示或者出示已归档任务
	Uri uri = RcsContract.Task.CONTENT_URI;
	/**
	 * Set while a timeline request is in flight so that overlapping refreshes are dropped rather
	 * than queued; onPostExecute clears it.
	 */
	boolean isRefreshing = false;
	ContentResolver contentResolver;
	private Handler mMainHandler = new Handler();
	private boolean mFinishedTask = false;
	private int unFinishedTaskNum = 0;
	/**
	 * Per-tab totals from the last full query, indexed by CURRENT, COMPLETED and OVER_DUE; they
	 * are zeroed by clearData before each count.
	 */
	private int[] taskNums;
	private int operatorCode = 0;
	/**
	 * Insert and update operations waiting to be applied together by applyBatchOperation, which
	 * empties the list afterwards.
	 */
	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	Looper looper;
	private ArrayList<Task> unFinishedTask;
    private ArrayList<Task> finishedTask;
    private ArrayList<Task> aLLTasks;


    
	/** 任务完成 */
	public static final int TASK_COMPLETED = 1;
	/** 任务未完成 */
	public static final int TASK_TOBECONTINUED = 0;
	
	private Dialog mListDialog;
	Fragment mContent;
	
	private BubbleWindow mBubbleWindow;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskflow_tasklist_withppw);
		// The lists must exist before initView wires the adapter and before the first query fills
		// them.
		initData();
		initView();
		queryAllData(listType);
		// mHandler is a field initializer, so it already exists here and the observer's callbacks
		// run on the main thread.
		mObserver = new TaskContentObserver(mHandler);
		getContentResolver().registerContentObserver(RcsContract.Task.CONTENT_URI, true, mObserver);
		// The spinner is shown only when the local store has no current tasks; otherwise the
		// cached list stays visible while the server refresh runs.
		if(taskNums[CURRENT] <= 0)
			showLoading();
		if(!TextUtils.isEmpty(ProfileDO.getInstance().uid)){
			startGetTaskListTask(ProfileDO.getInstance().uid, 0,0,0,0);
		}else if(!TextUtils.isEmpty(RCSSharedPreferences.getString("account","").replace("+86",""))){
			logger.d("uid is null ,use preference instead: preference:"+RCSSharedPreferences.getString("account",""));
			startGetTaskListTask(RCSSharedPreferences.getString("account","").replace("+86",""), 0,0,0,0);
		}else{
			logger.e("ProfileDo instance uid is null");
			finish();
		}
	}
	
	private void initView(){
		contentResolver = getContentResolver() ;
		titleLayout =(LinearLayout) findViewById(R.id.ll_task_base_show);
		titleTextView=(TextView) findViewById(R.id.main_tv_chat);
		pbImage = (ImageView) findViewById(R.id.task_loading_img_progress);
		emptyView = (TextView) findViewById(R.id.task_tv_tasklist_tips);
		listView = (XListView) findViewById(R.id.task_lv_tasklist);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		mAdapter =  new TasklistAdapter();
	 	listView.setAdapter(mAdapter);
	 	listView.setXListViewListener(this);
	 	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemId returns the adapter position, so id indexes currentDatas directly
				// here.
				Task t=currentDatas.get((int)id);
				Intent intent = new Intent();
				intent.putExtra("taskid", t.getTaskID());
				intent.setClass(TaskListActivity2.this, TaskContentActivity.class);
				startActivity(intent);
			}
		});
		
		//长按删除
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				String[] data = {getResources().getString(R.string.menu_delete_task)};
				// Subtracts one from the list position to get the index into currentDatas, while
				// the click handler above uses the adapter id instead.
				final Task tempTask = currentDatas.get(position-1);
				String title;
				if(TextUtils.isEmpty(tempTask.getTaskName())){
					title = "未标题任务";
				}else{
					title = tempTask.getTaskName();
				}
				// Only the creator of the task gets a dialog whose delete entry is wired up; other
				// users get a dark list dialog with no item listener.
				if(tempTask.getCreatorUid().equalsIgnoreCase(ProfileDO.getInstance().uid)){
					mListDialog = DialogFactory.getListDialog(TaskListActivity2.this, 
							title, data, new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							switch (position) {
							case 0:
								View.OnClickListener okEvent = new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										// The progress dialog opened here is dismissed in
										// DeleteTask.onPostExecute whether the delete succeeds or
										// fails.
										showDialog(DIALOG_ID_DELETE_TASK_PROGRESS);
										sendDeletedTaskInfo(tempTask.getTaskID(),ProfileDO.getInstance().uid);
									}
									
								};
								Dialog dialog = DialogFactory.getConfirmDialog(TaskListActivity2.this, R.string.dialog_title_default, 
										R.string.dialog_delete_task_prompt_content, R.string.btn_subject_cancel, 
										R.string.task_confirm_delete, null, okEvent);
								dialog.show();
								break;
							default:
								break;
							}
							mListDialog.dismiss();
						
						}
					});
				}else{
					mListDialog = DialogFactory.getDarkListDialog(TaskListActivity2.this, title,
							data, null);
				}
				return true;
			}
		});
		
		popView = getLayoutInflater().inflate(R.layout.task_main_switch_pop, null, true);
		switchPopupWindow = new PopupWindow(popView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With the popup focusable, touchable outside and given a background drawable, a tap
		// outside it closes it.
		switchPopupWindow.setOutsideTouchable(true);
		switchPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
		
		titleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A visible tip bubble is closed first so that it does not overlap the tab popup.
				if (BubbleWindow.checkShowing(mBubbleWindow)) {
					mBubbleWindow.cancel();
				}
			
				if (switchPopupWindow != null && !switchPopupWindow.isShowing()) {
					switchPopupWindow.showAsDropDown(v);
					// Highlights the row of the tab shown now; the matching reset in each row
					// handler must run before listType changes, or the old row would stay
					// highlighted.
					setSelectedBackGroundColor(popView);
				}
			}

		});
		
		popView.findViewById(R.id.rl_current_task).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetBackGroundColor(popView);
				// Switching only happens while the popup is open, and the popup is always closed
				// first.
				if (switchPopupWindow.isShowing()) {
					switchPopupWindow.dismiss();
					listType = CURRENT;
					// queryAllData rebuilds currentDatas for the new tab, and notifyDataSetChanged
					// redraws the list from it.
					queryAllData(CURRENT);
					mAdapter.notifyDataSetChanged();
					titleTextView.setText("当前任务");
					emptyView.setText(R.string.no_task_tips);
				}
			}

		});
		
		popView.findViewById(R.id.rl_completed_task).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetBackGroundColor(popView);
				if (switchPopupWindow.isShowing()) {
					switchPopupWindow.dismiss();
					listType = COMPLETED;
					queryAllData(COMPLETED);
					mAdapter.notifyDataSetChanged();
					titleTextView.setText("归档任务");
					emptyView.setText(R.string.no_task);
				}
			}

		});
		
		popView.findViewById(R.id.rl_overdue_task).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetBackGroundColor(popView);
				if (switchPopupWindow.isShowing()) {
					switchPopupWindow.dismiss();
					listType = OVER_DUE;
					queryAllData(OVER_DUE);
					mAdapter.notifyDataSetChanged();
					titleTextView.setText("逾期任务");
					listView.setVisibility(View.VISIBLE);
					emptyView.setText(R.string.no_task);
				}
			}

		});
}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		// Unlike onCreate, no fallback to the stored account is tried here; without a profile uid
		// the screen closes.
		if(TextUtils.isEmpty(ProfileDO.getInstance().uid)){
			finish();
		}else{
			startGetTaskListTask(ProfileDO.getInstance().uid, 0,0,0,0);		
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		UEProbAgent.onResume(this);
		YouMeng.onResume(this);
		// A request for the CURRENT tab, or for the tab already shown, is ignored; any other tab
		// is loaded and TYPE is reset so it is applied only once.
		if(TYPE!=CURRENT&&TYPE!=listType){
			listType = TYPE;
			queryAllData(TYPE);
			mAdapter.notifyDataSetChanged();
			switch (TYPE) {
			case CURRENT:
				titleTextView.setText("当前任务");
				break;
			case COMPLETED:
				titleTextView.setText("归档任务");
				break;
			case OVER_DUE:
				titleTextView.setText("逾期任务");
				break;
			default:
				break;
			}
	
			TYPE = CURRENT;
		}
		
		// The tip bubble appears once per user, 200 ms after resume, until the "bubble_tip_task"
		// preference is set; the bubble is built only if none exists yet.
		if (!RCSSharedPreferences.getBoolean("bubble_tip_task", false) && BubbleWindow.checkLogin()) {
			titleTextView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mBubbleWindow == null) {
						mBubbleWindow = new BubbleWindow(TaskListActivity2.this, titleTextView, 3, R.string.task_tip, "bubble_tip_task");
					} 
				}
			}, 200);
		}
		// Shows again a bubble that onPause hid, rather than building a new one.
		if (BubbleWindow.checkShowing(mBubbleWindow)) {
			View view = mBubbleWindow.getContentView();
			if (view != null && view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UEProbAgent.onPause(this);
		YouMeng.onPause(this);
		if (BubbleWindow.checkShowing(mBubbleWindow)) {
			View view = mBubbleWindow.getContentView();
			if (view != null && view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBubbleWindow != null && mBubbleWindow.isShowing()) {
			mBubbleWindow.dismiss();
		}
		mBubbleWindow = null;
		// Stops the requery callbacks once the activity is gone.
		getContentResolver().unregisterContentObserver(mObserver);
	}
	
	/**初始化操作*/		
	public void initData(){
	     allDatas = new ArrayList<Task>();
	     currentDatas = new ArrayList<Task>();
	     // Sized 4 so that every tab constant up to index 3 is in range.
	     taskNums = new int[4];
	}
	

	private void setSelectedBackGroundColor(View view) {
		switch (listType) {
		case CURRENT:
			view.findViewById(R.id.rl_current_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
			break;
		case COMPLETED:
			view.findViewById(R.id.rl_completed_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
			break;
		case OVER_DUE:
			view.findViewById(R.id.rl_overdue_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
			break;
		default:
			break;
		}
	}
	private void resetBackGroundColor(View view) {
		switch (listType) {
		case CURRENT:
			view.findViewById(R.id.rl_current_task).setBackgroundColor(Color.parseColor("#ffffff"));
			break;
		case COMPLETED:
			view.findViewById(R.id.rl_completed_task).setBackgroundColor(Color.parseColor("#ffffff"));
			break;
		case OVER_DUE:
			view.findViewById(R.id.rl_overdue_task).setBackgroundColor(Color.parseColor("#ffffff"));
			break;
		default:
			break;
		}
	}

	private static final String SERVER_URL = "service/";
		
	/**
	 * 获取服务器端任务列表
	 */
	public void startGetTaskListTask(String uid, int page, int count, long sinceID,
			long maxID) {

		if (!isRefreshing) {
			isRefreshing = true;
		
			// SERVER_URL is added to the configured task host, and each command path comes after
			// that.
			String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost()+SERVER_URL;

			GetTaskListByUID timelineTask = new GetTaskListByUID();
			String cmd = "task/user_timeline.json";
			// With the default arguments used in this file the query is
			// uid=U&page=1&count=0&since_id=0&max_id=0&org_id=G, because page 0 is sent as 1 and
			// the other zeros are sent unchanged.
			String url = server_url + cmd + "?" + "uid" + "=" + uid + "&"
					+ "page" + "=" + (page == 0 ? 1 : page) + "&" + "count"
					+ "=" + (count == 0 ? 0 : count) + "&" + "since_id" + "="
					+ (sinceID == 0 ? 0 : sinceID) + "&" + "max_id" + "="
					+ (maxID == 0 ? 0 : maxID)+"&"+ "org_id" + "="+ ProfileDO.getInstance().groupCode;
			timelineTask.execute(url);
			operatorCode = 1;
		}
	}     
	
	private static final int TOKEN_QUERY_TASK_LIST = 111;
	private static final int TOKEN_DATASET_CHANGE = 777;
	private TaskContentObserver mObserver;
	
	public void createNewTask(View v) {
		Intent intent = new Intent();
		intent.setClass(this, CreateTaskActivity.class);
		startActivityForResult(intent, 10086);
	}
	
	
	public void batchAddDbOperation(Task task){
		// Existing local rows are updated and new ones are inserted. isContainTask runs a query
		// for every task, so a sync of n tasks scans the table n times.
		if(isContainTask(task.getTaskID())){
			ops.add(ContentProviderOperation.newUpdate(uri)
					.withSelection("_task_id = ? AND _complete = ?", new String[]{Long.toString(task.getTaskID()),"0"})
					.withValue("_name", task.getTaskName())
					.withValue("_modify_time", task.getModifyTime())
					.withValue("_deadline", task.getDeadLine())
					.withValue("_complete", task.getComplete())
					.withValue("_complete_time", task.getCompleteTime())
					.withValue("_members", task.getMembers())
					.withValue("_chairman", task.getCreatorUid())
					.withValue("_type", task.getType())
					.withValue("_description", task.getDescription())
					.withValue("_extra", task.getMailId())
					.build());
		}else{
			ops.add(ContentProviderOperation.newInsert(uri)
					.withValue("_task_id", task.getTaskID())
					.withValue("_name", task.getTaskName())
					.withValue("_modify_time", task.getModifyTime())
					.withValue("_deadline", task.getDeadLine())
					.withValue("_complete", task.getComplete())
					.withValue("_complete_time", task.getCompleteTime())
					.withValue("_members", task.getMembers())
					.withValue("_chairman", task.getCreatorUid())
					.withValue("_type", task.getType())
					.withValue("_description", task.getDescription())
					.withValue("_extra", task.getMailId())
					.build());
		}
	}
	
	/**
	 * 批量提交db操作
	 */
	public void applyBatchOperation(){
		// Each operation raises a change on the observed URI, which triggers one delayed requery
		// because of the observer's debounce.
		try {
			if (ops.size() > 0) {
				getContentResolver().applyBatch(RcsContract.AUTHORITY, ops);
			}
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		}
		// The list is cleared even when applyBatch throws, so a failed batch is dropped and not
		// applied on the next sync.
		ops.clear();
	}
	
	private class GetTaskListByUID extends TaskFlowHttpGetTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRefreshing = true;
		}			
			
		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			logger.d("result:" + result + ",responseCode:"+ getResponseCode());

			Log.e("dd", "result:"+result);
			isRefreshing = false;
			// The spinner is hidden and the list shown before the result is checked, so a failed
			// request still ends the loading state.
			showListView();
			
			int responseCode = getResponseCode();
			// An empty body is treated as a timeout and shown as a toast, while a non-200 code
			// only sets isNetworkWeak. Both stop the pull-to-refresh animation.
			if (TextUtils.isEmpty(result)) {
				isNetworkWeak = true;
				listView.stopRefresh();
				Toast.makeText(TaskListActivity2.this, "网络连接超时！", Toast.LENGTH_SHORT).show();
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				isNetworkWeak = true;
				listView.stopRefresh();
			} else {
				isNetworkWeak = false;
				try {
					JSONObject object = new JSONObject(result);
					// A result of 0 means success; any other value shows the server's error_msg,
					// or an empty toast when that key is missing.
					if (object.getInt("result") == 0) {

						JSONArray jsonArray = object.getJSONArray("tasks");
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								// A malformed task entry is logged and skipped so that the other
								// tasks in the same response are still stored.
								try {
									JSONObject object2 = (JSONObject) jsonArray
											.get(i);
									Task task = new Task(object2);
									batchAddDbOperation(task);
								} catch (Exception e) {
									MyLogger.getLogger("all").e("", e);
								}
							}
							// Runs only when the response has at least one task; an empty task
							// array changes nothing locally.
							applyBatchOperation();
						}
					} else{
						String errorMsg = "";
						if(object.has("error_msg")){
							errorMsg = object.getString("error_msg");
						}
						Toast.makeText(TaskListActivity2.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
				listView.stopRefresh();
			}
		}
	
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the delete-progress loading dialog; DIALOG_ID_DELETE_TASK_PROGRESS
		// is the only id this file shows.
		Dialog mLoadingDialog = DialogFactory.getLoadingDialog(this, this
				.getString(R.string.dialog_delete_task_progress), false, null);
		return mLoadingDialog;
	}
	
	/**
	 * 任务列表项相关
	 */
	private class ViewHolder {
		ImageView taskCompleteIv;
		ImageView star;
		TextView taskNameTv;
		TextView deadlineTv;
		TextView completeTv;
		ImageView taskOverdue;
		TextView taskTipsTv;
		TextView unreadTv;
		Task task;
		
	}
	
	private class TasklistAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			// The adapter only reads currentDatas, so notifyDataSetChanged must follow each
			// rebuild of that list.
			return currentDatas.size();
		}

		@Override
		public Task getItem(int position) {
			return currentDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, which lets the item click handler use id as an index into
			// currentDatas.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// A new row view is inflated only when there is none to recycle; a recycled view keeps
			// its holder in the tag, so the lookups are skipped.
			if (convertView == null) {
				convertView = LayoutInflater.from(TaskListActivity2.this).inflate(R.layout.taskflow_task_item_new, null);
				viewHolder = new ViewHolder();
				viewHolder.unreadTv = (TextView) convertView.findViewById(R.id.task_tv_unread);
				viewHolder.taskNameTv = (TextView) convertView.findViewById(R.id.task_tv_taskname);
				viewHolder.deadlineTv = (TextView) convertView.findViewById(R.id.task_tv_deadline);
				viewHolder.taskTipsTv = (TextView) convertView.findViewById(R.id.task_tv_tips);
				viewHolder.completeTv = (TextView) convertView.findViewById(R.id.task_tv_complete);
				viewHolder.taskCompleteIv = (ImageView) convertView.findViewById(R.id.task_iv_complete);
				viewHolder.taskOverdue = (ImageView) convertView.findViewById(R.id.task_iv_overdue);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Task t = getItem(position);
			// A name that is null or only whitespace shows the placeholder string in a lighter
			// color.
			if(t.getTaskName()!=null && !TextUtils.isEmpty(t.getTaskName().trim()))
			{
				ViewUtil.setMessage(viewHolder.taskNameTv, t.getTaskName());
				viewHolder.taskNameTv.setTextColor(getResources().getColor(R.color.cor3));
			}
			else
			{
				viewHolder.taskNameTv.setText(getResources().getString(R.string.task_without_name));
				viewHolder.taskNameTv.setTextColor(getResources().getColor(R.color.cor5));
			}
			
			// When the task has a latest-news author, the tip line reads "author：summary", where
			// the summary is picked by news type and text news shows its content. Otherwise the
			// creator is looked up as a contact.
			if(!TextUtils.isEmpty(t.getLatestNewsAuthor())){
				switch (t.getNewsType()) {
				case ConstanceValue.TEXT_TYPE://文字
					ViewUtil.setMessage(viewHolder.taskTipsTv,t.getLatestNewsAuthor()+":"+t.getNewsContent());
					break;
				case ConstanceValue.IMAGE_TYPE://图片
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："
							+ getResources().getString(
									R.string.task_pic));
					break;
				case ConstanceValue.AUDIO_TYPE://语音
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："
							+ getResources().getString(
									R.string.task_audio));
					break;
				case ConstanceValue.DISPATCH_TYPE:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："
							+ getResources().getString(
									R.string.task_add_you));
					break;
				case ConstanceValue.TASK_CREATE:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："
							+ getResources().getString(R.string.task_create_task));
					break;
				case ConstanceValue.TASK_MARK_COMPLETE:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："+"将任务标记为已归档");
					break;
				case ConstanceValue.TASK_MODIFY_DEADLINE:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："
							+ getResources().getString(R.string.task_modify_task_dead_line));
					break;
				case ConstanceValue.TASK_ADD_MEMBER:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："+"更新了任务成员");
					break;
				case ConstanceValue.TASK_MODIFY_TASKNAME:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："
							+ getResources().getString(R.string.task_modify_task_name));
					break;
				case ConstanceValue.TASK_MODIFY_DESCRIPTION:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："+"修改了任务描述");
					break;
				default:
					viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor()
							+ "："+"更新了任务基本信息");
					break;

				}
			
			}else {
				String authorUid = t.getCreatorUid();
				// A creator uid made only of digits is looked up as a phone contact, and the tip
				// is set only when that contact has a name. An empty or non-numeric creator uid
				// deletes the task's local row through the DAO.
				if(authorUid.length() > 0 && TextUtils.isDigitsOnly(authorUid)){
					ContactInfo mContactInfo = ContactsUtil.getInstance(TaskListActivity2.this).getContactByPhone(authorUid);
					if(mContactInfo!=null){
						String authorname = mContactInfo.name;
						if(!TextUtils.isEmpty(authorname)){
							viewHolder.taskTipsTv.setText(authorname+"："+getResources().getString(R.string.task_create_task));
						}
					}
				}else{
					
					DaoFactory.getTaskDaoInstance(TaskListActivity2.this).deleteTask(t.getTaskID());
				}
			}
			
			
			int unread =t.getUnReadCount();
			if (unread > 0) {
				viewHolder.unreadTv.setVisibility(View.VISIBLE);
				// The badge is capped at two digits, so 150 unread messages show as "99".
				if (unread > 99) {
					viewHolder.unreadTv.setText("99");
				} else {
					viewHolder.unreadTv.setText(unread + "");
				}
				// The status icons are hidden here; the completion and overdue branches below turn
				// one on only when unread is 0, so the badge takes precedence.
				viewHolder.taskCompleteIv.setVisibility(View.GONE);
				viewHolder.taskOverdue.setVisibility(View.GONE);
				
			} else {
				viewHolder.unreadTv.setVisibility(View.GONE);
				viewHolder.taskCompleteIv.setVisibility(View.GONE);
				viewHolder.taskOverdue.setVisibility(View.GONE);
				
			}
		
			int isComplete = t.getComplete();
			if (isComplete == TASK_COMPLETED) {
				viewHolder.taskNameTv.setTextColor(getResources().getColor(R.color.cor2));
				viewHolder.deadlineTv.setTextColor(getResources().getColor(R.color.cor6));
				viewHolder.completeTv.setVisibility(View.VISIBLE);
				viewHolder.deadlineTv.setVisibility(View.GONE);
				viewHolder.completeTv.setText(getResources().getText(
						R.string.task_organized));
					if (unread == 0) {
						viewHolder.taskCompleteIv
							.setVisibility(View.VISIBLE);
					}
			} else if (isComplete == TASK_TOBECONTINUED) {
				viewHolder.deadlineTv.setTextColor(getResources().getColor(R.color.cor6));
				convertView.setBackgroundResource(R.drawable.public_bg_item_slt);
				viewHolder.taskCompleteIv.setVisibility(View.GONE);
				// 判断期限
				long deadline = t.getDeadLine();

				if (deadline == 0) {
					viewHolder.completeTv.setVisibility(View.GONE);
					viewHolder.deadlineTv.setVisibility(View.VISIBLE);
					viewHolder.deadlineTv
							.setText(R.string.task_not_set_deadline);
				} else {
					// Days are counted by whole 24-hour periods, rounded down. For example, 3 days
					// and 5 hours left gives day = 3 and shows "3天后".
					long leftTime = deadline - System
							.currentTimeMillis();
					int day = (int) (Math.abs(leftTime) / (3600 * 24 * 1000));
					if (leftTime > 0) {
						viewHolder.deadlineTv.setVisibility(View.VISIBLE);
						viewHolder.completeTv.setVisibility(View.GONE);
						Date enddate = new Date(deadline);
						Date nowDate = new Date(System.currentTimeMillis());
						if(leftTime<24*3600*1000){
							// getDay gives the day of the week. Both instants are less than 24
							// hours apart here, so an equal weekday means the same calendar day,
							// and the text is replaced by the hours left, e.g. 5.5 hours gives
							// "5小时后", and under an hour gives "1小时". If the deadline falls on the
							// next calendar day, the text is "1天后".
							if (enddate.getDay() == nowDate.getDay()) {
								viewHolder.deadlineTv.setText("今天");
								int hours = (int) (leftTime / (3600 * 1000));
								if (hours == 0) {
									viewHolder.deadlineTv.setText("1小时");
								} else if (hours <= 23) {
									viewHolder.deadlineTv.setText(hours + "小时后");
								}
							} else {
								viewHolder.deadlineTv.setText("1天后");
							}
						}else{
							viewHolder.deadlineTv
							.setText(day + "天后");
						}
						
					} else {
						viewHolder.deadlineTv.setVisibility(View.GONE);
						viewHolder.completeTv.setVisibility(View.VISIBLE);
						
							if (unread == 0) {
								viewHolder.taskOverdue
								.setVisibility(View.VISIBLE);
							}
						viewHolder.completeTv.setText("已逾期");
					}
				}
			}
			viewHolder.task = t;
			return convertView;
		}

	}
	
	/**
	 * 显示列表
	 */
	private void showListView(){
		if(pbImage !=null){
			pbImage.clearAnimation();
			pbImage.setVisibility(View.GONE);
		}
		if(listView!=null&&listView.getVisibility() != View.VISIBLE){
			listView.setVisibility(View.VISIBLE);
		}
		// The empty tip follows the size of currentDatas, so it shows when the chosen tab has no
		// rows.
		if(emptyView !=null)
			emptyView.setVisibility(currentDatas.size() > 0 ? View.GONE : View.VISIBLE);
	}
	/**
	 * The opposite of showListView: it hides the list and the empty tip and runs the loading
	 * animation on the progress image.
	 */
	private void showLoading(){
		logger.d("show loading");
		if(emptyView !=null)
			emptyView.setVisibility(View.GONE);
		if(listView!=null)
			listView.setVisibility(View.GONE);
		Animation ani = AnimationUtils.loadAnimation(this, R.anim.loading_ani);
		if(pbImage !=null){
			pbImage.clearAnimation();
			pbImage.setVisibility(View.VISIBLE);
			pbImage.startAnimation(ani);
			logger.d("startAnimation");
		}
	}
	
	/**
	 * Scans the task ids of every local row, newest first, and returns true on the first match. A
	 * failed query counts as not found, which makes the caller queue an insert.
	 */
	public boolean isContainTask(long taskId){
		boolean flag = false;
		Cursor cursor = null;
		try {
			String[] columns = { "_task_id",
					"_modify_time" };
			cursor = getContentResolver().query(uri, columns, null, null,
					"_modify_time desc");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					if (taskId == id) {
						flag = true;
						break;
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// 查询失败时按不存在处理
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so this activity skips Activity's default key-down
		// handling and reports every key as unhandled.
		return false;
	}
	

	private class TaskContentObserver extends ContentObserver {
		public TaskContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Debounces changes: each change cancels the pending requery and schedules a new one
			// 500 ms later, so a batch of provider writes leads to one reload.
			mHandler.removeMessages(TOKEN_DATASET_CHANGE);
			Message message = mHandler.obtainMessage();
			message.what = TOKEN_DATASET_CHANGE;
			mHandler.sendMessageDelayed(message, 500);
		}
	}

	
	@Override
	public void onRefresh() {
		logger.d("listView onRefresh");
		// Pull-to-refresh reuses the timeline fetch; while a fetch is running, isRefreshing makes
		// this call do nothing.
		startGetTaskListTask(ProfileDO.getInstance().uid, 0,0,0,0);	
	}

	@Override
	public void onLoadMore() {
		logger.d("listView onLoadMore");
	}

	private static final int RETRY_DELAY = 500;
	private boolean mStopRetryOfQuery = false;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case TOKEN_DATASET_CHANGE:
					// Requeries the tab shown now, then redraws, so both the list and the counts
					// reflect the provider's latest state.
					queryAllData(listType);
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	};
	
	private void queryAllData(int currentTasktype){
		// Counts and lists are reset first because the loop below only adds to them.
		clearData();
		Uri uri = RcsContract.Task.CONTENT_URI;
        Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, Task.sRcsTaskColumns, null, null, "_modify_time DESC ");
			while (cursor != null && cursor.moveToNext()) {
				Task temp = new Task(cursor);
				allDatas.add(temp);
				// Each row is counted in exactly one tab: archived if complete is 1; otherwise
				// current if it has no deadline (0) or a future one; otherwise overdue. For
				// example, an unarchived task whose deadline was one second ago counts as overdue.
				if(temp.getComplete() == TASK_COMPLETED){
					taskNums[COMPLETED]++;
					if(currentTasktype == COMPLETED){
						currentDatas.add(temp);
					}
				}else if (temp.getDeadLine() == 0
						|| (temp.getDeadLine() > 0 && temp.getDeadLine()
								- System.currentTimeMillis() > 0)) {
					
					 if(currentTasktype == CURRENT){
						 currentDatas.add(temp);
					 }
					 taskNums[CURRENT]++;
				} else {
					taskNums[OVER_DUE]++;
					if(currentTasktype == OVER_DUE){
						currentDatas.add(temp);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Runs in finally so the empty tip and the tab counter are updated even when the query
			// throws.
			if (currentDatas.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
			notifyMainTabCounter();
		}
	}
	private void clearData(){
		for(int i=0; i<taskNums.length;i++){
			taskNums[i] = 0;
		}
		currentDatas.clear();
		allDatas.clear();
	}
	/**
	 * Fills currentDatas from a filtered query, newest first, without touching allDatas or
	 * taskNums; a failed query leaves the list empty.
	 */
	private void queryTaskData(String selection ,String[] selectionArgs){
		currentDatas.clear();
		Uri uri = RcsContract.Task.CONTENT_URI;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, Task.sRcsTaskColumns, selection, selectionArgs, "_modify_time DESC ");
			while (cursor != null && cursor.moveToNext()) {
				Task temp = new Task(cursor);
				currentDatas.add(temp);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/*
	 * 删除任务
	 */
	private void sendDeletedTaskInfo(long taskId,String uid){
		logger.d("delete task");
		// DeleteTask keeps the task id so that the local row can be removed once the server
		// confirms.
		DeleteTask task = new DeleteTask(taskId);
		String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost()+SERVER_URL;
		String cmd = "task/delete.json";
		String url = server_url + cmd ;
		task.addNameValuePair("uid", uid);
		task.addNameValuePair("task_id", Long.toString(taskId));
		task.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);
		task.execute(url);
	}
	
	private class DeleteTask extends TaskFlowHttpPostTask{
		long taskId;
		public DeleteTask(long taskId) {
			this.taskId = taskId;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			TaskListActivity2.this.dismissDialog(DIALOG_ID_DELETE_TASK_PROGRESS);
			int responseCode = getResponseCode();
			logger.d("deleteTask responseCode:"+responseCode);
			// A non-200 code or an empty body counts as failure and keeps the local row; the row
			// is removed only when the JSON result is 0.
			if (responseCode != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(result)) {
				Toast.makeText(TaskListActivity2.this, "删除任务失败！", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject object = new JSONObject(result);
					if (object.getInt("result") == 0) {
						DaoFactory.getTaskDaoInstance(TaskListActivity2.this).deleteTask(taskId);
					} else {
						Toast.makeText(TaskListActivity2.this, "删除任务失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					MyLogger.getLogger("all").e("",e);
				}
			}
		}
	}
	
	private void notifyMainTabCounter() {
		
		logger.d("notify MainTab Counter");
		
		Intent intent = new Intent("com.evrerel.ercs.notify.action");
		intent.putExtra("type", 2);
		// The broadcast carries the number of tasks that have unread messages, as reported by the
		// task DAO, tagged with type 2.
		intent.putExtra("count", DaoFactory.getTaskDaoInstance(this).getHasUnreadMsgTaskNum());
		sendBroadcast(intent);
		
	}
	
}
