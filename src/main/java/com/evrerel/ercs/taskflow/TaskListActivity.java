package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evrerel.ercs.taskflow.util.TaskCache;
import com.evrerel.ercs.view.XListView;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.smackx.XMPPLoginConfig;

import java.net.HttpURLConnection;
import java.sql.Date;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskListActivity extends Activity implements XListView.IXListViewListener {

    public static MyLogger logger = MyLogger.getLogger("TaskListActivity");

    private RelativeLayout tipsLayout;
    private ImageView pbImage;
    private XListView listview;
    private TextView emptyView;
    public static final int TASK_TOBECONTINUED = 0;
    public static final int TASK_COMPLETED = 1;
    private TaskListAdatper mAdapter;
    private Dialog mListDialog;
    private static final int DIALOG_ID_DELETE_TASK_PROGRESS = 999;

    private static final int TOKEN_QUERY_TASK_LIST = 111;
    TaskQueryHandler mQueryHandler;
    ContentResolver contentResolver;
    private static final String SERVER_URL = "service/";

    public static final String INTENT_KEY_TASKLIST_FROM_NOTIFICATION = "tasklist_notification";

    private static final int RETRY_DELAY = 500;

    boolean isRefreshing = false;

    private boolean mStopRetryOfQuery = false;

    private Handler mMainHandler = new Handler();

    private TextView showOrHideTaskTv;

    Uri uri = RcsContract.Task.CONTENT_URI;
    private boolean isShowAll = false;
    private boolean mFinishedTask = false;
    private int unFinishedTaskNum = 0;
    private int operatorCode = 0;
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    private boolean isNetworkWeak = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("onCreate: account" + RCSSharedPreferences.getString("account", "").replace("+86", ""));
        setContentView(R.layout.taskflow_tasklist);
        init();
        // Stored tasks are shown at once. With none, the spinner stays until the server fetch
        // finishes.
        if(DaoFactory.getTaskDaoInstance(this).getTaskNum()>0) {
            queryTaskList(isShowAll);
        }else {
            showLoading();
        }
        // The profile uid comes first, then the stored account with "+86" removed. Without either,
        // the screen closes.
        if(!TextUtils.isEmpty(ProfileDO.getInstance().uid)){
            startGetTaskListTask(ProfileDO.getInstance().uid, 0, 0, 0, 0);
        }else if(!TextUtils.isEmpty(RCSSharedPreferences.getString("account", "").replace("+86",""))){
            logger.d("uid is null ,use preference instead: preference:"+ RCSSharedPreferences.getString("account", ""));
            startGetTaskListTask(RCSSharedPreferences.getString("account", "").replace("+86",""), 0, 0, 0, 0);
        }else {
            logger.e("ProfileDo instance uid is null");
            finish();
        }
    }

    private void init() {
        contentResolver = getContentResolver();
        mQueryHandler = new TaskQueryHandler(contentResolver);
        pbImage = (ImageView) findViewById(R.id.task_loading_img_progress);
        emptyView = (TextView) findViewById(R.id.task_tv_tasklist_tips);
        listview = (XListView) findViewById(R.id.task_lv_tasklist);
        listview.setPullLoadEnable(false);
        listview.setPullRefreshEnable(true);
        mAdapter = new TaskListAdatper(this, null, false);
        listview.setAdapter(mAdapter);
        listview.setXListViewListener(this);

        showOrHideTaskTv = (TextView) findViewById(R.id.task_tv_showlist);
        showOrHideTaskTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.d("switch witch list to show:" + isShowAll);
                operatorCode = 2;
                if (isShowAll) {
                    isShowAll = false;
                    queryTaskList(isShowAll);
                    showOrHideTaskTv.setText(R.string.task_show_finished);
                } else {
                    isShowAll = true;
                    queryTaskList(isShowAll);
                    showOrHideTaskTv.setText(R.string.task_hide_finished);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        logger.d("TaskListActivity onResume");
        super.onResume();
        // Retries the timeline fetch only after a failed or empty response.
        if(isNetworkWeak){
            startGetTaskListTask(ProfileDO.getInstance().uid, 0, 0, 0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches and closes the adapter's cursor with the activity.
        if(mAdapter!=null){
            mAdapter.changeCursor(null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logger.d("TaskListActivity onRestart");
        // Closes the screen when the profile uid is no longer set, and otherwise resyncs on
        // return.
        if(TextUtils.isEmpty(ProfileDO.getInstance().uid)){
            finish();
        }else {
            startGetTaskListTask(ProfileDO.getInstance().uid, 0, 0, 0, 0);
        }
    }

    @Override
    public void onRefresh() {
        logger.d("listView onRefresh");
        startGetTaskListTask(ProfileDO.getInstance().uid, 0, 0, 0, 0);
    }

    @Override
    public void onLoadMore() {
        logger.d("listView onLoadMore");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10086 is the request code used by createNewTask.
        if (resultCode == RESULT_OK && requestCode == 10086) {
            // tipsLayout is never inflated in this screen
            if (tipsLayout != null && tipsLayout.getVisibility() == View.VISIBLE) {
                tipsLayout.setVisibility(View.GONE);
            }
        }
    }

    private class TaskListAdatper extends CursorAdapter {
        private LayoutInflater mInflater;

        public TaskListAdatper(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.taskflow_task_item, null, false);
            TaskViewHolder viewHolder = new TaskViewHolder();
            viewHolder.unreadTv = (TextView) view.findViewById(R.id.task_tv_unread);
            viewHolder.taskNameTv = (TextView) view.findViewById(R.id.task_tv_taskname);
            viewHolder.deadlineTv = (TextView) view.findViewById(R.id.task_tv_deadline);
            viewHolder.taskTipsTv = (TextView) view.findViewById(R.id.task_tv_tips);
            viewHolder.completeTv = (TextView) view.findViewById(R.id.task_tv_complete);
            viewHolder.taskCompleteIv = (ImageView)view.findViewById(R.id.task_iv_complete);
            viewHolder.taskOverdue = (ImageView) view.findViewById(R.id.task_iv_overdue);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 0 is the cache key, and a cached Task is refreshed in place, so every row
            // bound for that id shares one object.
            int id = cursor.getInt(0);
            Task  t = TaskCache.getInstance().getTask(id);
            if (t == null) {
                t = new Task(cursor);
                TaskCache.getInstance().putTask(id, t);
            } else {
                t.refresh(cursor);
            }
            TaskViewHolder viewHolder = (TaskViewHolder) view.getTag();
            viewHolder.task = t;
            if (t.getTaskName() != null && !TextUtils.isEmpty(t.getTaskName().trim())) {
                viewHolder.taskNameTv.setText(t.getTaskName());
                viewHolder.taskNameTv.setTextColor(getResources().getColor(R.color.cor3));
            } else {
                viewHolder.taskNameTv.setText(getResources().getString(R.string.task_without_name));
                viewHolder.taskNameTv.setTextColor(getResources().getColor(R.color.cor5));
            }

            if (!TextUtils.isEmpty(t.getLatestNewsAuthor())) {
                switch (t.getNewsType()) {
                    case ConstanceValue.TEXT_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + t.getNewsContent());
                        break;
                    case ConstanceValue.IMAGE_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_pic));
                        break;
                    case ConstanceValue.AUDIO_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_audio));
                        break;
                    case ConstanceValue.DISPATCH_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_add_you));
                        break;
                    case ConstanceValue.TASK_CREATE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" +getResources().getString(R.string.task_create_task));
                        break;
                    case ConstanceValue.TASK_ADD_MEMBER:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：更新了任务成员");
                        break;
                    case ConstanceValue.TASK_MODIFY_DEADLINE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" +getResources().getString(R.string.task_modify_task_dead_line));
                        break;
                    case ConstanceValue.TASK_MARK_COMPLETE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：将任务标记为已归档");
                        break;
                    case ConstanceValue.TASK_MODIFY_TASKNAME:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" +getResources().getString(R.string.task_modify_task_name));
                        break;
                    case 48:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：修改了任务信息");
                        break;
                    default:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：更新了任务基本信息");
                        break;
                }
            } else {
               String authorUid = t.getCreatorUid();
                // A creator uid with digits only is looked up as a phone number to show who
                // created the task. A non-digit uid deletes the task's local row while it is being
                // bound.
                if(authorUid.length() >0 && TextUtils.isDigitsOnly(authorUid)){
                    ContactInfo mContactInfo = ContactsUtil.getInstance(TaskListActivity.this).getContactByPhone(authorUid);
                    if (mContactInfo != null) {
                        String authorname = mContactInfo.name;
                        if (!TextUtils.isEmpty(authorname)) {
                            viewHolder.taskTipsTv.setText(authorname + "：" + getResources().getString(R.string.task_create_task));
                        }
                    }
                }else {
                    DaoFactory.getTaskDaoInstance(TaskListActivity.this).deleteTask(t.getTaskID());
                }
            }

            int unread = t.getUnReadCount();
            if (unread > 0) {
                viewHolder.unreadTv.setVisibility(View.VISIBLE);
                // The badge is capped at two digits, so 150 unread shows 99.
                if (unread > 99) {
                    viewHolder.unreadTv.setText("99");
                } else {
                    viewHolder.unreadTv.setText(unread + "");
                }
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
                viewHolder.completeTv.setText(getResources().getText(R.string.task_organized));
                if (unread == 0) {
                    viewHolder.taskCompleteIv.setVisibility(View.VISIBLE);
                }
            } else if (isComplete == TASK_TOBECONTINUED) {
                viewHolder.deadlineTv.setTextColor(getResources().getColor(R.color.cor6));
                view.setBackgroundResource(R.drawable.public_bg_item_slt);
                viewHolder.taskCompleteIv.setVisibility(View.GONE);
                long deadline = t.getDeadLine();
                if (deadline == 0) {
                    viewHolder.completeTv.setVisibility(View.GONE);
                    viewHolder.deadlineTv.setVisibility(View.VISIBLE);
                    viewHolder.deadlineTv.setText(R.string.task_not_set_deadline);
                } else {
                    long leftTime = deadline - System.currentTimeMillis();
                    // Whole days, rounded down. 2.5 days left is 216,000,000 / 86,400,000 = 2, so
                    // the label shows 2 days.
                    int day = (int) (Math.abs(leftTime) / (1000 * 60 * 60 * 24));
                    if (leftTime > 0) {
                        viewHolder.deadlineTv.setVisibility(View.VISIBLE);
                        viewHolder.completeTv.setVisibility(View.GONE);
                        Date enddate = new Date(deadline);
                        Date nowDate = new Date(System.currentTimeMillis());
                        if (leftTime < (1000 * 60 * 60 * 24)) {
                            // getDay returns the day of the week. With less than 24 h left,
                            // matching weekdays can only mean the deadline is later today.
                            if (enddate.getDay() == nowDate.getDay()) {
                                viewHolder.deadlineTv.setText("今天");
                                // Whole hours left, rounded down. 45 min gives 0 and shows the
                                // one-hour label, and 5 h 59 min shows 5.
                                int hours = (int) (leftTime / (1000 * 60 * 60));
                                if( hours == 0 ){
                                    viewHolder.deadlineTv.setText("1小时");
                                }else if( hours <= 23 ){
                                    viewHolder.deadlineTv.setText( hours+"小时后");
                                }
                            } else {
                                viewHolder.deadlineTv.setText("1天后");
                            }
                        } else {
                            viewHolder.deadlineTv.setText(day + "天后");
                        }
                    } else {
                        viewHolder.deadlineTv.setVisibility(View.GONE);
                        viewHolder.completeTv.setVisibility(View.VISIBLE);
                        if (unread == 0) {
                            viewHolder.taskOverdue.setVisibility(View.VISIBLE);
                        }
                        viewHolder.completeTv.setText("已逾期");
                    }
                }
            }

            viewHolder.task = t;

            view.setOnClickListener(mClickListener);

            view.setOnLongClickListener(new MyTaskListViewOnLongClickListener(viewHolder));
        }

        /**
         * The adapter registers a content observer, and any provider change re-runs the async
         * query with the current filter. This keeps the list live without the adapter's
         * synchronous requery.
         */
        @Override
        protected void onContentChanged() {
            super.onContentChanged();
            queryTaskList(isShowAll);
        }

        private class TaskViewHolder {
            Task task;
            TextView unreadTv;
            TextView taskNameTv;
            ImageView star;
            TextView deadlineTv;
            TextView taskTipsTv;
            TextView completeTv;
            ImageView taskCompleteIv;
            ImageView taskOverdue;
        }

        private class MyTaskListViewOnLongClickListener implements View.OnLongClickListener {

            private TaskViewHolder convTag;

            String[] data = {getResources().getString(R.string.menu_delete_task)};

            public MyTaskListViewOnLongClickListener(TaskViewHolder holder) {
                this.convTag = holder;
            }

            @Override
            public boolean onLongClick(View v) {
                logger.d("listView Item onLongClick");

                // Only the task's creator gets the delete action. The uid comparison ignores case.
                if (convTag.task.getCreatorUid().equalsIgnoreCase(ProfileDO.getInstance().uid)) {
                    mListDialog = DialogFactory.getListDialog(TaskListActivity.this, convTag.taskNameTv.getText().toString(), data, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            switch (arg2) {
                                case 0:    // delete task
                                    View.OnClickListener okEvent = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The progress dialog stays up until DeleteTask
                                            // finishes.
                                            showDialog(DIALOG_ID_DELETE_TASK_PROGRESS);
                                            sendDeletedTaskInfo(convTag.task.getTaskID(), ProfileDO.getInstance().uid);
                                        }
                                    };
                                    DialogFactory.getConfirmDialog(TaskListActivity.this, R.string.dialog_title_default, R.string.dialog_delete_task_prompt_content, R.string.btn_subject_cancel, R.string.task_confirm_delete, null, okEvent).show();
                                    break;
                            }
                            mListDialog.dismiss();
                        }
                    });
                } else {
                    // Other users get the same menu with no item listener, so choosing an entry
                    // does nothing.
                    mListDialog = DialogFactory.getDarkListDialog(TaskListActivity.this, convTag.taskNameTv.getText().toString(), data, null);
                }
                return false;
            }
        }

        private class MyTaskListViewOnClickListener implements View.OnClickListener {

            private TaskViewHolder convTag;

            public MyTaskListViewOnClickListener(TaskViewHolder holder) {
                this.convTag = holder;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("taskid", convTag.task.getTaskID());
                intent.setClass(TaskListActivity.this, TaskContentActivity.class);
                startActivity(intent);
            }
        }
    }

    private class TaskQueryHandler extends AsyncQueryHandler {

        public TaskQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            if (token == TOKEN_QUERY_TASK_LIST) {
                logger.d("asyncQueryHandler queryCompleted");
                // changeCursor closes the previous cursor, so the old one must not be read after
                // this.
                mAdapter.changeCursor(cursor);
                // A null cursor is retried every RETRY_DELAY ms until one arrives, unless
                // mStopRetryOfQuery is set.
                if (cursor == null && !mStopRetryOfQuery) {
                    logger.d("queryCompleted: and cursor == null ? " + (cursor == null ? true : false));
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryTaskList(isShowAll);
                        }
                    }, RETRY_DELAY);
                } else {
                    boolean flag = cursor.moveToFirst();
                    if (flag) {
                        if(!isShowAll) {
                            // The cursor count becomes the unfinished count only in the default
                            // view. In the full view it would also include finished rows.
                            unFinishedTaskNum = cursor.getCount();
                        }
                        showListView(unFinishedTaskNum);
                    } else {
                        if(!isShowAll) {
                            // An empty default view still shows the list when finished tasks
                            // exist, so the show-finished toggle stays reachable. The tip appears
                            // only when there are no tasks at all.
                            if(DaoFactory.getTaskDaoInstance(TaskListActivity.this).getFinishedTaskNum()>0){
                                showListView(0);
                            }else {
                                showTips(getString(R.string.no_task_tips));
                            }
                        }else {
                            showTips(getString(R.string.no_task_tips));
                        }
                    }
                    // Broadcasts the count of tasks with unread messages under type 2. The main
                    // tab counter refreshes after every successful local load.
                    notifyMainTabCounter();
                }
            }
        }
    }

    public void startGetTaskListTask(String uid, int page, int count, long sinceID, long maxID) {
        // Only one timeline fetch runs at a time. Calls made while one is in flight are dropped,
        // not queued. The flag is cleared in onPostExecute.
        if (!isRefreshing) {
            logger.d("start get task list form server");
            isRefreshing = true;
            String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
            GetTaskListByUID timelineTask = new GetTaskListByUID();
            String cmd = "task/user_timeline.json";
            // page 0 is sent as 1, and other zero arguments go out as 0. For uid 123 with all
            // zeros:
            // ...user_timeline.json?uid=123&page=1&count=0&since_id=0&max_id=0&org_id=<groupCode>.
            String url = server_url + cmd + "?" + "uid" + "=" + uid + "&" +
                    "page" + "=" + (page == 0 ? 1 : page) + "&" +
                    "count" + "=" + (count == 0 ? 0 : count) + "&" +
                    "since_id" + "=" + (sinceID == 0 ? 0 : sinceID) + "&" +
                    "max_id" + "=" + (maxID == 0 ? 0 : maxID) + "&" +
                    "org_id" + "=" + ProfileDO.getInstance().groupCode;
            timelineTask.execute(url);
            // Records a sync as the last operation, so a reload it causes does not trigger the
            // toggle's scroll jump.
            operatorCode = 1;
        }
    }

    private class GetTaskListByUID extends TaskFlowHttpGetTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRefreshing = true;
        }

        @Override
        protected void onPostExecute(String result) {
            logger.d("result:" + result + ",responseCode:" + getResponseCode());
            super.onPostExecute(result);
            isRefreshing = false;
            // The loading spinner is hidden before the result is checked, so it also goes away on
            // failure.
            showListView();
            int responseCode = getResponseCode();
            // An empty body or a non-200 status sets isNetworkWeak so onResume retries. The list
            // falls back to what is stored locally.
            if (TextUtils.isEmpty(result)) {
                isNetworkWeak = true;
                listview.stopRefresh();
                Toast.makeText(TaskListActivity.this,"网络连接超时！",Toast.LENGTH_SHORT).show();
                queryTaskList(isShowAll);
                return;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                isNetworkWeak = true;
                listview.stopRefresh();
                queryTaskList(isShowAll);
                return;
            }

            isNetworkWeak = false;

            try {
                JSONObject object = new JSONObject(result);
                if (object.getInt("result") == 0) {
                    JSONArray jsonArray = object.getJSONArray("tasks");
                    // An empty task array applies no batch and so no delete. Local rows are then
                    // left as they were.
                    if (jsonArray.length() > 0) {
                        // One stamp per sync. Every row written in this pass gets it in _extra1,
                        // and the delete appended by applyBatchOperation keys on it.
                        String versionCode = String.valueOf(System.currentTimeMillis());
                        // A task whose JSON throws is skipped without an operation. It gets no
                        // stamp, so the final delete removes its local row if one exists.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject object2 = (JSONObject) jsonArray.get(i);
                                Task task = new Task(object2);

                                batchAddDbOperation(task, versionCode);
                            } catch (Exception e) {
                                MyLogger.getLogger("all").e("", e);
                            }
                        }
                        // The whole response is written as one applyBatch, and the delete comes
                        // after the inserts and updates it sweeps against.
                        applyBatchOperation(versionCode);
                    }
                } else {
                    // The toast shows error_msg when present and an empty text otherwise.
                    String errorMsg = "";
                    if (object.has("error_msg")) {
                        errorMsg = object.getString("error_msg");
                    }
                    Toast.makeText(TaskListActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
            // Reached on success and after a JSON error. Pull-to-refresh always ends, and the list
            // reloads from the provider.
            listview.stopRefresh();
            queryTaskList(isShowAll);
        }
    }

    public void onSearch(View view) {

    }

    public void createNewTask(View v) {
        Intent intent = new Intent();
        intent.setClass(this, CreateTaskActivity.class);
        startActivityForResult(intent, 10086);
    }

    /**
     * Queues an update when the task id already has a row and an insert otherwise. Nothing reaches
     * the provider until applyBatchOperation.
     */
    public void batchAddDbOperation(Task task, String versionCode) {
        if (DaoFactory.getTaskDaoInstance(this).isContainTask(task.getTaskID())) {
            ops.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withSelection("_task_id = ? ", new String[]{Long.toString(task.getTaskID())})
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
                    .withValue("_extra1",versionCode)
                    .build());
        } else {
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
                        .withValue("_extra1",versionCode)
                        .build());
        }
    }

    public void applyBatchOperation(String versionCode) {
        logger.d("applyBatchOperation:" + ops.size());
        // This delete runs last in the same batch and removes every row not stamped with this
        // sync's versionCode in _extra1, or whose _extra is null. Tasks absent from the server
        // response are therefore dropped locally. With the size check below, it makes ops never
        // empty here.
        ops.add(ContentProviderOperation
                .newDelete(uri)
                .withSelection("_extra1 <> ? OR _extra IS NULL", new String[]{versionCode})
                .build());
        try {
            if (ops.size() > 0) {
                getContentResolver().applyBatch(RcsContract.AUTHORITY, ops);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        // ops is cleared even when applyBatch throws, so a failed sync's operations are never
        // replayed into the next one. Only the UI thread touches this list.
        ops.clear();
    }

    public void updateTaskTable(Task task) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("_name", task.getTaskName());
            cv.put("_modify_time", task.getModifyTime());
            cv.put("_deadline", task.getDeadLine());
            cv.put("_complete", task.getComplete());
            cv.put("_complete_time", task.getCompleteTime());
            cv.put("_members", task.getMembers());
            cv.put("_chairman", task.getCreatorUid());
            cv.put("_type",task.getType());
            // _extra is written only for a non-empty mail id, so an existing value is not blanked.
            if (!TextUtils.isEmpty(task.getMailId())) {
                cv.put("_extra", task.getMailId());
            }
            // Only rows still marked not complete are updated. Finished tasks keep their stored
            // values.
            getContentResolver().update(uri, cv, "_task_id = ? AND _complete = ?",
                    new String[]{Long.toString(task.getTaskID()), "0"});
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    public void insert2TaskTable(Task task) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("_task_id", task.getTaskID());
            cv.put("_name", task.getTaskName());
            // A new row uses the creation time as its _modify_time.
            cv.put("_modify_time", task.getCreateTime());
            cv.put("_deadline", task.getDeadLine());
            cv.put("_complete", task.getComplete());
            cv.put("_complete_time", task.getCompleteTime());
            cv.put("_members", task.getMembers());
            cv.put("_chairman", task.getCreatorUid());
            cv.put("_type", task.getType());
            if (!TextUtils.isEmpty(task.getMailId())) {
                cv.put("_extra", task.getMailId());
            }
            getContentResolver().insert(uri, cv);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    private void queryTaskList(boolean queryAll) {
        logger.d("show list" + queryAll);
        if (queryAll) {
            // Cancels a pending query under the same token before starting a new one. Rapid
            // toggles then only deliver the latest request when the earlier one has not started
            // yet.
            mQueryHandler.cancelOperation(TOKEN_QUERY_TASK_LIST);
            mQueryHandler.startQuery(TOKEN_QUERY_TASK_LIST, null, RcsContract.Task.CONTENT_URI, Task.sRcsTaskColumns, null, null,
                    "_complete ASC ,_modify_time DESC ");
        } else {
            mQueryHandler.cancelOperation(TOKEN_QUERY_TASK_LIST);
            // The default view shows unfinished tasks plus finished ones that still have unread
            // messages, so a finished task with news stays visible.
            mQueryHandler.startQuery(TOKEN_QUERY_TASK_LIST, null, RcsContract.Task.CONTENT_URI, Task.sRcsTaskColumns,
                    "_complete = ? OR _unread_count > ?", new String[]{ "0" ,"0"}, "_modify_time DESC ");
        }
    }

    public void doBack(View view) {
        super.onBackPressed();
    }

    public void showLoading() {
        logger.d("show loading");
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (listview != null) {
            listview.setVisibility(View.GONE);
        }

        Animation ani = AnimationUtils.loadAnimation(this, R.anim.loading_ani);
        if (pbImage != null) {
            // Clears any running animation first, so repeated calls restart the spinner.
            pbImage.clearAnimation();
            pbImage.setVisibility(View.VISIBLE);
            pbImage.startAnimation(ani);
            logger.d("startAnimation");
        }
    }

    private void showTips(String content) {
        logger.v("show tips");
        if (pbImage != null) {
            pbImage.clearAnimation();
            pbImage.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            if (!TextUtils.isEmpty(content)) {
                emptyView.setText(content);
            }
        }
        if (listview != null) {
            listview.setVisibility(View.VISIBLE);
            // With the empty view attached, the list shows the tip text whenever the adapter has
            // no rows.
            listview.setEmptyView(emptyView);
        }
    }

    private void showListView(int count) {
        logger.v("showListView");
        showHideJudge();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (listview != null) {
            listview.setVisibility(View.VISIBLE);
            // Only right after the show/hide toggle switches to the full list. That query sorts
            // _complete ASC, so unfinished rows come first. With 5 unfinished tasks, position 5 is
            // the first finished one.
            if((operatorCode ==2 )&& isShowAll){
               listview.setSelection(count);
           }
            if (mFinishedTask) {
            }
        }
        if (pbImage != null) {
            pbImage.clearAnimation();
            pbImage.setVisibility(View.GONE);
        }
        // The selection jump is one-shot. Later reloads from sync or content changes keep the
        // scroll position.
        operatorCode = 0;
    }

    private void showListView() {
        showHideJudge();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (listview != null) {
            listview.setVisibility(View.VISIBLE);
            if (mFinishedTask) {
            }
        }
        if (pbImage != null) {
            pbImage.clearAnimation();
            pbImage.setVisibility(View.GONE);
        }
    }

    private void notifyMainTabCounter() {
        logger.d("notify MainTab Counter");
        Intent intent = new Intent("com.evrerel.ercs.notify.action");
        intent.putExtra("type", 2);
        intent.putExtra("count", DaoFactory.getTaskDaoInstance(this).getHasUnreadMsgTaskNum());
        sendBroadcast(intent);
    }

    private void sendDeletedTaskInfo(long taskId, String uid) {
        logger.d("delete task");
        DeleteTask task = new DeleteTask(taskId);
        String url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL +"task/delete.json";
        task.addNameValuePair("uid", uid);
        task.addNameValuePair("task_id", Long.toString(taskId));
        task.addNameValuePair("org_id", ProfileDO.getInstance().groupCode);
        task.execute(url);
    }

    private class DeleteTask extends TaskFlowHttpPostTask {

        long taskId;

        public DeleteTask(long taskId) {
            this.taskId = taskId;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before any check, so the progress dialog closes on failure as well as
            // success.
            dismissDialog(DIALOG_ID_DELETE_TASK_PROGRESS);

            int responseCode = getResponseCode();
            logger.d("deleteTask responseCode:" + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(result)) {
                Toast.makeText(TaskListActivity.this,"删除任务失败！",Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject obj = new JSONObject(result);
                if (obj.getInt("result") == 0) {
                    // The local row is removed only after the server returns result 0. Other cases
                    // leave it and show a failure toast.
                    DaoFactory.getTaskDaoInstance(TaskListActivity.this).deleteTask(taskId);
                    // Re-evaluates whether the show/hide bar is still needed after the delete.
                    showHideJudge();
                } else {
                    Toast.makeText(TaskListActivity.this,"删除任务失败！",Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id gets the delete-progress dialog. It is only shown under
        // DIALOG_ID_DELETE_TASK_PROGRESS.
        Dialog mLoadingDialog = DialogFactory.getLoadingDialog(this, getString(R.string.dialog_delete_task_progress), false, null);
        return mLoadingDialog;
    }

    private boolean showHideJudge() {
        // The show/hide bar is visible only while finished tasks exist. This call also refreshes
        // unFinishedTaskNum from the DAO.
        int num = DaoFactory.getTaskDaoInstance(this).getFinishedTaskNum();
        if (num > 0) {
            mFinishedTask = true;
            findViewById(R.id.task_ll_showtask).setVisibility(View.VISIBLE);
        } else {
            mFinishedTask = false;
            findViewById(R.id.task_ll_showtask).setVisibility(View.GONE);
        }
        unFinishedTaskNum = DaoFactory.getTaskDaoInstance(this).getUnfinishedTaskNum();
        return mFinishedTask;
    }


    private int getSystemStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is the height taken by the status bar above the window.
        return frame.top;
    }

    // listener
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // One shared listener serves every row and finds its task through the view tag set in
            // newView.
            if (tag != null && tag instanceof TaskListAdatper.TaskViewHolder) {
                Intent intent = new Intent();
                intent.putExtra("taskid", ((TaskListAdatper.TaskViewHolder) tag).task.getTaskID());
                intent.setClass(TaskListActivity.this, TaskContentActivity.class);
                startActivity(intent);
            }
        }
    };
}
