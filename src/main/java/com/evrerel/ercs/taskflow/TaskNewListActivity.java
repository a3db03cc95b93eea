/*
 * Shows the user's tasks in a fragment picked by category (current, completed, overdue,
 * cancel-attention) and keeps a local task table in step with a server. On each resume it requests
 * the user's task timeline over HTTP. GetTaskListByUID parses the JSON reply and, through
 * batchAddDbOperation and applyBatchOperation, queues an update or insert per task in the shared
 * ops list, then a delete of rows not stamped with this run's version, and applies them all as one
 * content-provider batch. Category changes are posted to mHandler, from the slide-down panel or
 * from ClassifyDialog, and end in switchFragment, which replaces the fragment, records type and
 * sets the title. Because type also picks the highlighted panel row, resetBackGroundColor must run
 * before a switch changes it.
 */
package com.evrerel.ercs.taskflow;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.http.TaskFlowHttpGetTask;
import com.evrerel.ercs.taskflow.view.ClassifyDialog;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskNewListActivity extends Activity implements View.OnClickListener {
    /**
     * Path segment placed between the configured task-flow host and the command name when
     * startGetTaskListTask builds the request URL.
     */
    private static final String SERVER_URL = "service/";

    /**
     * These values are both the list type and the Handler message code. CANCEL_ATTENTION is 4, not
     * 3, so it cannot follow the pattern of the others.
     */
    public static final int CURRENT = 0;
    public static final int COMPLETED = CURRENT + 1;
    public static final int OVER_DUE = COMPLETED + 1;
    public static final int CANCEL_ATTENTION = 4;

    /**
     * Shared by the whole class, including the inner GetTaskListByUID task, for debug output about
     * requests and batch sizes.
     */
    public static MyLogger logger = MyLogger.getLogger("TaskNewListActivity");

    private TextView titleTextView;
    /**
     * The fragment now shown. showClassifyLayout and showClassifyDialog read its task counts, and
     * switchFragment replaces it, so it must be set before the panel is first opened.
     */
    private TaskListFragment mContent;
    private OnFragmentListener listener;
    /**
     * Category now shown. It is written only by switchFragment and read by the highlight and reset
     * methods, so it always names the row that was last highlighted.
     */
    private int type = CURRENT;

    private ArrayList<Task> allData = new ArrayList<Task>();
    private int operatorCode = 0;

    /**
     * Pending content-provider operations. batchAddDbOperation fills it during one reply and
     * applyBatchOperation drains and clears it, so operations from two replies are never mixed
     * while the requests stay serialized by isRefreshing.
     */
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    /**
     * Set by onPostExecute to true when the reply body is empty or the status is not 200, and to
     * false otherwise.
     */
    private boolean isNetworkWeak = false;
    /**
     * Guards against overlapping requests: set in startGetTaskListTask and onPreExecute, cleared
     * only in onPostExecute.
     */
    private boolean isRefreshing = false;

    /**
     * Target of every insert, update and delete built by the batch methods.
     */
    Uri uri = RcsContract.Task.CONTENT_URI;

    private FrameLayout classifyLayout;
    private LinearLayout llClassifyLayout;
    /**
     * Tracks whether the classify panel is open, so dealClassifyLayout can toggle it without
     * querying view visibility.
     */
    private boolean classifyPanelFlag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskflow_tasklist3);
        // init must run before the first switchFragment, because resetTitle writes to
        // titleTextView, which init looks up.
        init();
        mContent = TaskListFragment.newInstance(CURRENT);
        switchFragment(mContent, CURRENT);
    }

    public void init() {
        titleTextView = (TextView) findViewById(R.id.task_tv_title);
        classifyLayout = (FrameLayout) findViewById(R.id.fm_task_classify);
        // A touch anywhere on the panel's overlay closes the panel. Returning true consumes the
        // event, so the touch does not reach the views beneath the overlay.
        classifyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("dd", "onTouch");
                hideClassifyLayout();
                return true;
            }
        });
        llClassifyLayout= (LinearLayout) findViewById(R.id.ll_task_classify);
        findViewById(R.id.rl_current_task).setOnClickListener(this);
        findViewById(R.id.rl_completed_task).setOnClickListener(this);
        findViewById(R.id.rl_overdue_task).setOnClickListener(this);
    }



    /**
     * Toggles the panel on the flag: closed goes to open and open goes to closed. switchPanel
     * calls it.
     */
    public void dealClassifyLayout(){
        if(!classifyPanelFlag){
            showClassifyLayout();
        }else {
            hideClassifyLayout();
        }
    }

    private void showClassifyLayout() {
        classifyPanelFlag = true;
        classifyLayout.setVisibility(View.VISIBLE);
        // Slides the inner list from 450 px above its resting place down to it over 300 ms each
        // time the panel opens.
        ObjectAnimator.ofFloat(llClassifyLayout, "translationY", -450, 0).setDuration(300).start();

        setSelectedBackGroundColor();

        // The array from the fragment is indexed by the category constants, so it needs at least
        // three entries (indexes 0 to 2) or this throws.
        int[] nums = mContent.getTaskNum();
        ((TextView)findViewById(R.id.tv_current_num)).setText(nums[CURRENT]+"");
        ((TextView)findViewById(R.id.tv_completed_num)).setText(nums[COMPLETED]+"");
        ((TextView)findViewById(R.id.tv_overdue_num)).setText(nums[OVER_DUE]+"");
    }

    /**
     * Highlights the row for the shown category. Only one row is coloured at a time, because
     * onClick whitens the old row before type changes.
     */
    private void setSelectedBackGroundColor(){
        switch (type){
            case CURRENT:
                findViewById(R.id.rl_current_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
                break;
            case COMPLETED:
                findViewById(R.id.rl_completed_task).setBackgroundColor(Color.parseColor("#f8f8f8"));;
                break;
            case OVER_DUE:
                findViewById(R.id.rl_overdue_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
                break;
            case CANCEL_ATTENTION:
                findViewById(R.id.rl_cancel_attation_task).setBackgroundColor(Color.parseColor("#f8f8f8"));
                break;
        }
    }

    /**
     * Must run while type still holds the old category. onClick calls it before posting the
     * switch, so the previously highlighted row goes back to white.
     */
    private void resetBackGroundColor(){
        switch (type){
            case CURRENT:
                findViewById(R.id.rl_current_task).setBackgroundColor(Color.WHITE);
                break;
            case COMPLETED:
                findViewById(R.id.rl_completed_task).setBackgroundColor(Color.WHITE);;
                break;
            case OVER_DUE:
                findViewById(R.id.rl_overdue_task).setBackgroundColor(Color.WHITE);
                break;
            case CANCEL_ATTENTION:
                findViewById(R.id.rl_cancel_attation_task).setBackgroundColor(Color.WHITE);
                break;
        }
    }

    /**
     * Hides the panel at once with no reverse animation, so the next open always restarts the
     * slide from -450.
     */
    private void hideClassifyLayout() {
        classifyPanelFlag=false;
        classifyLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate. A repeat while a request is
        // pending is dropped by the isRefreshing check.
        pullDataFromServer();
    }

    private void pullDataFromServer() {
        // Prefers the profile uid. Otherwise it falls back to the stored account with "+86"
        // removed, so a value stored as "+86" followed by digits sends only the digits. If both
        // are empty, for example an account of just "+86", no request is made.
        if (!TextUtils.isEmpty(ProfileDO.getInstance().uid)) {
            startGetTaskListTask(ProfileDO.getInstance().uid, 0, 0, 0, 0);
        } else if (!TextUtils.isEmpty(RCSSharedPreferences.getString("account", "").replace("+86", ""))) {
            logger.d("uid is null ,use preference instead: preference:" + RCSSharedPreferences.getString("account", ""));
            startGetTaskListTask(RCSSharedPreferences.getString("account", "").replace("+86", ""), 0, 0, 0, 0);
        }
    }

    /**
     * The fragment must be a TaskListFragment or the cast throws. type is stored before the title
     * and highlight code reads it, and the fragment becomes the listener.
     */
    public void switchFragment(Fragment fragment, int type) {
        this.type = type;
        mContent = (TaskListFragment) fragment;
        setFragmentListener(mContent);
        getFragmentManager().beginTransaction().replace(R.id.listContainer, fragment).commit();
        resetTitle(type);
    }

    /**
     * For CANCEL_ATTENTION the title keeps its previous text.
     */
    private void resetTitle(int type) {
        switch (type) {
            case CURRENT:
                titleTextView.setText("当前任务");
                break;
            case COMPLETED:
                titleTextView.setText("已完成");
                break;
            case OVER_DUE:
                titleTextView.setText("已逾期");
                break;
        }
    }

    /**
     * Message codes are the category constants, so the activity's clicks and the ClassifyDialog,
     * which gets this handler, can request a category switch the same way. The handler is created
     * with the activity, so switches run on the thread that built it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CURRENT:
                    Fragment fragment = TaskListFragment.newInstance(CURRENT);
                    switchFragment(fragment, CURRENT);
                    break;
                case COMPLETED:
                    fragment = TaskListFragment.newInstance(COMPLETED);
                    switchFragment(fragment, COMPLETED);
                    break;
                case OVER_DUE:
                    fragment = TaskListFragment.newInstance(OVER_DUE);
                    switchFragment(fragment, OVER_DUE);
                    break;
                case CANCEL_ATTENTION:
                    fragment = TaskListFragment.newInstance(CANCEL_ATTENTION);
                    switchFragment(fragment, CANCEL_ATTENTION);
                    break;
            }
        }
    };

    private void showClassifyDialog() {
        mContent.getTaskNum();

        // Passes the counts, the handler and the current type, so the dialog can show numbers,
        // mark the active category and post a switch back through mHandler.
        Dialog dialog = new ClassifyDialog(this, R.style.TaskDispatchDialog, mContent.getTaskNum(),mHandler,type);
        Window window = dialog.getWindow(); // 得到窗口

        window.setWindowAnimations(R.style.TaskDispatchDialogAnimation);
        window.setGravity(Gravity.LEFT | Gravity.TOP);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay(); //为获取屏幕宽、高

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); //获取对话框当前的参数值

        lp.width = display.getWidth(); // 设置宽度

        Log.e("dd", display.getWidth() + ",display:" + display.toString());
        // Places the dialog 150 px below the top of the visible frame. setLayout then sets the
        // width to MATCH_PARENT and the height to WRAP_CONTENT.
        lp.y = getSystemStatusBarHeight() + 150;

        window.setAttributes(lp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private int getSystemStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top edge is taken as the status bar height, since the decor view's
        // visible area starts just under that bar when it is shown.
        int statusBarHeight = frame.top;
        return statusBarHeight;
    }

    public void switchPanel(View v) {
        dealClassifyLayout();
    }

    /**
     * Builds a GET URL and runs it asynchronously. A page of 0 is sent as 1, and the other zero
     * values go out as 0. For example, uid "u1" with all zeros gives
     * "user_timeline.json?uid=u1&page=1&count=0&since_id=0&max_id=0&org_id=" plus the profile's
     * group code.
     */
    public void startGetTaskListTask(String uid, int page, int count, long sinceID, long maxID) {
        if (!isRefreshing) {
            logger.d("start get task list form server");
            isRefreshing = true;
            String server_url = XMPPLoginConfig.getInstance().getTaskFlowHost() + SERVER_URL;
            GetTaskListByUID timelineTask = new GetTaskListByUID();
            String cmd = "task/user_timeline.json";
            String url = server_url + cmd + "?" + "uid"
                    + "=" + uid + "&" + "page" + "="
                    + (page == 0 ? 1 : page)
                    + "&" + "count" + "=" + (count == 0 ? 0 : count)
                    + "&" + "since_id" + "=" + (sinceID == 0 ? 0 : sinceID)
                    + "&" + "max_id" + "=" + (maxID == 0 ? 0 : maxID)
                    + "&" + "org_id" + "=" + ProfileDO.getInstance().groupCode;
            timelineTask.execute(url);
            operatorCode = 1;
        }
    }


    /**
     * Handles the reply on completion. Only a 200 status with a non-empty body and a "result" of 0
     * changes the stored tasks.
     */
    private class GetTaskListByUID extends TaskFlowHttpGetTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRefreshing = true;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logger.d("result:" + result + ",responseCode:" + getResponseCode());
            // Cleared before parsing, so a parse failure below still lets the next resume send a
            // new request.
            isRefreshing = false;
            JSONObject obj = null;
            int responseCode = getResponseCode();
            // An empty body or a non-200 code only sets isNetworkWeak; stored tasks are left as
            // they are.
            if (TextUtils.isEmpty(result)) {
                isNetworkWeak = true;
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                isNetworkWeak = true;
            } else {
                isNetworkWeak = false;
                try {
                    obj = new JSONObject(result);
                    if (obj.getInt("result") == 0) {
                        JSONArray arry = obj.getJSONArray("tasks");
                        // An empty "tasks" array skips the batch completely, so no stale-row
                        // delete runs and the table is left as it was.
                        if (arry.length() > 0) {
                            // One stamp is shared by every task in this reply. The delete that
                            // applyBatchOperation appends keeps only rows carrying it.
                            String versionCode = String.valueOf(System.currentTimeMillis());
                            for (int i = 0; i < arry.length(); i++) {
                                // Each task is parsed in its own try, so one bad entry is logged
                                // and skipped while the rest are still queued. A skipped task gets
                                // no operation, so its stored row keeps an old stamp and the
                                // appended delete removes it.
                                try {
                                    JSONObject data = (JSONObject) arry.get(i);
                                    Task task = new Task(data);
                                    batchAddDbOperation(task, versionCode);
                                } catch (Exception e) {
                                    MyLogger.getLogger("all").e("", e);
                                }
                            }
                            applyBatchOperation(versionCode);
                        }
                    } else if (obj.has("error_msg")) {
                        obj.getString("error_msg");
                    }
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                }
            }

        }
    }

    /**
     * Makes one DAO existence query per task. An existing _task_id gets an update matched on that
     * id; otherwise a row is inserted. Both write the same columns, with the mail id in _extra and
     * versionCode in _extra1.
     */
    public void batchAddDbOperation(Task task, String versionCode) {
        if (DaoFactory.getTaskDaoInstance(this).isContainTask(task.getTaskID())) {
            ops.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withSelection("_task_id" + " = ? ",
                            new String[]{Long.toString(task.getTaskID())})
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
                    .withValue("_extra1", versionCode)
                    .build());
        } else {
            ops.add(ContentProviderOperation
                    .newInsert(uri)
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
                    .withValue("_extra1", versionCode)
                    .build());
        }
    }

    /**
     * Appends, last in order, a delete of every row whose _extra1 differs from versionCode or
     * whose _extra is null. Operations run in list order, so this applies after all updates and
     * inserts. For stamp "123", a row stamped "99" by an earlier reply is removed.
     */
    public void applyBatchOperation(String versionCode) {
        logger.d("applyBatchOperation:" + ops.size());
        // 删除不属于本次版本的记录
        ops.add(ContentProviderOperation.newDelete(uri).withSelection(
                "_extra1" + " <> ? OR " + "_extra" + " IS NULL",
                new String[]{versionCode}).build());
        // 应用更新
        try {
            if (ops.size() > 0) {
                getContentResolver().applyBatch(RcsContract.AUTHORITY,
                        ops);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        // Runs after the try/catch, so the list is emptied whether or not applyBatch threw, and a
        // failed batch is not retried with the next reply.
        ops.clear();
    }

    public interface OnFragmentListener {
        public void onRefreshAction();
    }

    /**
     * Reports whether a task-list request is pending. It stays true from startGetTaskListTask
     * until onPostExecute.
     */
    public boolean isRefreshing() {
        return isRefreshing;
    }

    private void setFragmentListener(OnFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Whitens the old row, posts the switch to mHandler so the fragment is replaced on a later
     * loop pass, and closes the panel at once.
     */
    @Override
    public void onClick(View v) {
        resetBackGroundColor();
        switch (v.getId()){
            case R.id.rl_current_task:
                mHandler.sendEmptyMessage(CURRENT);
                break;
            case R.id.rl_completed_task:
                mHandler.sendEmptyMessage(COMPLETED);
                break;
            case R.id.rl_overdue_task:
                mHandler.sendEmptyMessage(OVER_DUE);
                break;
            case R.id.rl_cancel_attation_task:
                mHandler.sendEmptyMessage(CANCEL_ATTENTION);
                break;
        }
        hideClassifyLayout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // BACK is consumed only while the panel is showing. Any other key, or BACK with the panel
        // hidden, is passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK&& classifyLayout.getVisibility()==View.VISIBLE) {
            // 按下的如果是BACK
            hideClassifyLayout();
            result = true;

        }
        return result || super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        Log.e("dd","onPause");
        super.onPause();
        Log.e("dd","onPause over");
    }

    @Override
    protected void onStop() {
        Log.e("dd","onstop");
        super.onStop();
    }
}
