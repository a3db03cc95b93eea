package com.evrerel.ercs.taskflow;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.data.Task;
import com.evrerel.ercs.taskflow.util.ConstanceValue;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Shows one category of tasks, chosen by the "kind" argument. Every time the task provider
 * changes, it reloads all tasks and recounts each category.
 */
public class TaskListFragment extends Fragment implements TaskNewListActivity.OnFragmentListener {
    public static final int TASK_TOBECONTINUED = 0;
    public static final int TASK_COMPLETED = 1;
    private TaskContentObserver mObserver;

    private int listType = TASK_TOBECONTINUED;
    private TasklistAdapter mAdapter;
    private ArrayList<Task> currentDatas;
    private ArrayList<Task> allDatas;
    private ListView listView;
    private ContentResolver contentResolver;

    /**
     * Counts by category: 0 pending, 1 completed, 2 overdue. Index 3 is never written here.
     */
    private int[] taskNums = new int[4];

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("dd", "onCreate");

        // Descendant URIs are watched too. onChange is delivered on mHandler and calls mAdapter,
        // which is only assigned in onCreateView.
        mObserver = new TaskContentObserver(mHandler);
        getActivity().getContentResolver().registerContentObserver(
                RcsContract.Task.CONTENT_URI, true, mObserver);

        currentDatas = new ArrayList<Task>();
        allDatas = new ArrayList<Task>();
        // The fragment must be built through newInstance so that the "kind" argument exists.
        listType = getArguments().getInt("kind");
        contentResolver = getActivity().getContentResolver();

        // This must come after contentResolver is set, because queryAllData reads it.
        queryAllData(listType);

        if (currentDatas.size() == 0) {
            if (((TaskNewListActivity) getActivity()).isRefreshing()) {
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contentResolver.unregisterContentObserver(mObserver);
    }

    private class TaskContentObserver extends ContentObserver {

        public TaskContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Refills the same list objects the adapter already holds, then tells the adapter to
            // redraw.
            queryAllData(listType);
            mAdapter.notifyDataSetChanged();

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.e("dd", "onCreateView---");

        View v = inflater.inflate(R.layout.tasklist_fragment_layout, container, false);
        listView = (ListView) v.findViewById(R.id.lv_tlf);
        mAdapter = new TasklistAdapter();
        listView.setAdapter(mAdapter);

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("dd", "onTouch");
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Log.e("dd", "list item on click: posion:" + position + ",id:" + id);
                // Positions index currentDatas directly, matching getItemId.
                Task t = currentDatas.get(position);

                Intent intent = new Intent();
                intent.putExtra("taskid", t.getTaskID());
                intent.setClass(getActivity(), TaskContentActivity.class);

                startActivity(intent);

            }
        });

        return v;
    }

    public static TaskListFragment newInstance(Integer type) {

        TaskListFragment fragment = new TaskListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("kind", type);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * 从本地读取数据
     *
     * @param key 标示是否完成
     */
    private void initData(int key) {
        // Keys 0 and 1 map to the _complete column. Any other key leaves currentDatas untouched.
        switch (key) {
            case TASK_TOBECONTINUED:
                queryTaskData("_complete = ? ", new String[]{"0"});
                break;
            case TASK_COMPLETED:
                queryTaskData("_complete = ? ", new String[]{"1"});
                break;
            default:
                break;
        }

    }

    /**
     * 查询全部任务，按类型筛选当前列表并统计各类任务数量
     */

    private void queryAllData(int currentTasktype) {
        Log.d("dd", "query all data 1");
        // Counts and both lists are reset before every reload, so repeated change notifications
        // never add up.
        clearData();

        Cursor cursor = null;
        Uri uri = RcsContract.Task.CONTENT_URI;
        try {
            // Most recently modified tasks come first.
            String sortOrder = "_modify_time DESC ";
            cursor = contentResolver.query(uri, Task.sRcsTaskColumns, null,
                    null, sortOrder);
            Log.w("dd", "cursor count:" + cursor.getCount());
            while (cursor != null && cursor.moveToNext()) {
                Task temp = new Task(cursor);
                allDatas.add(temp);

                // Completed wins over any deadline. Otherwise a nonzero deadline that is not in
                // the future counts as overdue. For example, a deadline 1 ms before now is
                // overdue, while a deadline of 0 means no deadline and stays pending.
                if (temp.getComplete() == TASK_COMPLETED) {
                    taskNums[TASK_COMPLETED]++;
                    if (currentTasktype == TASK_COMPLETED) {
                        currentDatas.add(temp);
                    }
                } else if (temp.getDeadLine() != 0
                        && (temp.getDeadLine() <= 0
                        || (temp.getDeadLine() - System.currentTimeMillis()) <= 0)) {
                    taskNums[TaskNewListActivity.OVER_DUE]++;// 未完成，已逾期
                    if (currentTasktype == TaskNewListActivity.OVER_DUE) {
                        currentDatas.add(temp);
                    }
                } else {
                    if (currentTasktype == TASK_TOBECONTINUED) {
                        currentDatas.add(temp);
                    }
                    taskNums[TASK_TOBECONTINUED]++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    private void clearData() {

        for (int i = 0; i < taskNums.length; i++) {
            taskNums[i] = 0;
        }

        currentDatas.clear();
        allDatas.clear();
    }

    /**
     * Only currentDatas is rebuilt here; taskNums and allDatas are not changed. If an exception is
     * thrown, the rows read so far stay in the list.
     */
    private void queryTaskData(String selection, String[] selectionArgs) {
        currentDatas.clear();
        Cursor cursor = null;
        Uri uri = RcsContract.Task.CONTENT_URI;
        try {
            String sortOrder = "_modify_time DESC ";
            cursor = contentResolver.query(uri, Task.sRcsTaskColumns, selection,
                    selectionArgs, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                Task temp = new Task(cursor);
                currentDatas.add(temp);
            }
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the live array rather than a copy, so its values change after every reload.
     */
    public int[] getTaskNum() {
        return taskNums;
    }

    @Override
    public void onRefreshAction() {


    }

    private class TasklistAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return currentDatas.size();
        }

        @Override
        public Task getItem(int position) {
            return currentDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.taskflow_task_item_new, null);
                viewHolder = new ViewHolder();
                viewHolder.unreadTv = (TextView) convertView.findViewById(R.id.task_tv_unread);
                viewHolder.taskNameTv = (TextView) convertView.findViewById(R.id.task_tv_taskname);
                viewHolder.deadlineTv = (TextView) convertView.findViewById(R.id.task_tv_deadline);
                viewHolder.taskTipsTv = (TextView) convertView.findViewById(R.id.task_tv_tips);
                viewHolder.completeTv = (TextView) convertView.findViewById(R.id.task_tv_complete);
                viewHolder.taskCompleteIv = (ImageView) convertView.findViewById(R.id.task_iv_complete);
                viewHolder.taskOverdue = (ImageView) convertView.findViewById(R.id.task_iv_overdue);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Task t = getItem(position);
            /**显示任务name**/
            if (t.getTaskName() == null || TextUtils.isEmpty(t.getTaskName().trim())) {
                viewHolder.taskNameTv.setText(getResources().getString(R.string.task_without_name));
                viewHolder.taskNameTv.setTextColor(getResources().getColor(R.color.cor5));
            } else {
                viewHolder.taskNameTv.setText(t.getTaskName());
                viewHolder.taskNameTv.setTextColor(getResources().getColor(R.color.cor3));
            }


            /**显示最新动态信息**/
            if (!TextUtils.isEmpty(t.getLatestNewsAuthor())) {
                // Each news type code has fixed text, and unknown codes fall back to a generic
                // message.
                switch (t.getNewsType()) {
                    case ConstanceValue.TASK_MARK_COMPLETE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：将任务标记为已归档");
                        break;
                    case ConstanceValue.TEXT_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + t.getNewsContent());
                        break;
                    case ConstanceValue.AUDIO_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_audio));
                        break;
                    case ConstanceValue.IMAGE_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_pic));
                        break;
                    case ConstanceValue.DISPATCH_TYPE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_add_you));
                        break;
                    case ConstanceValue.TASK_MODIFY_TASKNAME:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_modify_task_name));
                        break;
                    case ConstanceValue.TASK_ADD_MEMBER:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：更新了任务成员");
                        break;
                    case ConstanceValue.TASK_MODIFY_DEADLINE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_modify_task_dead_line));
                        break;
                    case 48:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：修改了任务信息");
                        break;
                    case ConstanceValue.TASK_CREATE:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：" + getResources().getString(R.string.task_create_task));
                        break;
                    default:
                        viewHolder.taskTipsTv.setText(t.getLatestNewsAuthor() + "：更新了任务基本信息");
                        break;
                }
            } else {
                String authorUid = t.getCreatorUid();
                // Only a non-empty, digits-only creator uid is looked up as a phone number.
                if (authorUid.length() > 0 && TextUtils.isDigitsOnly(authorUid)) {
                    ContactInfo mContactInfo = ContactsUtil.getInstance(getActivity()).getContactByPhone(authorUid);
                    if (mContactInfo != null) {

                        String authorname = mContactInfo.name;
                        if (!TextUtils.isEmpty(authorname)) {

                            viewHolder.taskTipsTv.setText(authorname + "：" + getResources().getString(R.string.task_create_task));
                        }
                    }
                } else {
                    // A creator uid that is empty or not digits-only deletes the task while its
                    // row is being bound. The row is still drawn on this pass.
                    DaoFactory.getTaskDaoInstance(getActivity()).deleteTask(t.getTaskID());  //创建者号码无效，删掉这个任务
                }
            }

            /** 未读消息个数 **/
            int unread = t.getUnReadCount();
            if (unread > 0) {
                viewHolder.unreadTv.setVisibility(View.VISIBLE);
                // Counts above 99 display as "99".
                if (unread > 99) {
                    viewHolder.unreadTv.setText("99");
                } else {
                    viewHolder.unreadTv.setText(unread + "");
                }

                // The unread badge hides both status icons. Later code shows an icon only when
                // unread is 0, so a badge and an icon never appear together.
                viewHolder.taskCompleteIv.setVisibility(View.GONE);
                viewHolder.taskOverdue.setVisibility(View.GONE);
            } else {
                viewHolder.unreadTv.setVisibility(View.GONE);
                viewHolder.taskCompleteIv.setVisibility(View.GONE);
                viewHolder.taskOverdue.setVisibility(View.GONE);
            }

            /** 任务是否完成**/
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
                // The background is set only for unfinished rows.
                convertView.setBackgroundResource(R.drawable.public_bg_item_slt);
                viewHolder.taskCompleteIv.setVisibility(View.GONE);
                long deadline = t.getDeadLine();
                // A deadline of 0 means none was set.
                if (deadline == 0) {
                    viewHolder.completeTv.setVisibility(View.GONE);
                    viewHolder.deadlineTv.setVisibility(View.VISIBLE);
                    viewHolder.deadlineTv.setText(R.string.task_not_set_deadline);
                } else {
                    long leftTime = 0;
                    leftTime = deadline - System.currentTimeMillis();
                    // Whole days, truncated. For example, 2.5 days is 216,000,000 ms, which gives
                    // day 2 and the text "2天后". 86,400,000 fits in an int.
                    int day = (int) (Math.abs(leftTime) / (1000 * 3600 * 24));
                    if (leftTime > 0) {// 未过期
                        viewHolder.deadlineTv.setVisibility(View.VISIBLE);
                        viewHolder.completeTv.setVisibility(View.GONE);

                        Date enddate = new Date(deadline);
                        Date nowDate = new Date(System.currentTimeMillis());


                        if (leftTime < 1000 * 3600 * 24) {
                            // Date.getDay() is the weekday. With under 24 hours left, a matching
                            // weekday means the deadline is on the same calendar day.
                            if (enddate.getDay() == nowDate.getDay()) {
                                viewHolder.deadlineTv.setText("今天");
                                // Hours are truncated, so 5.5 hours shows "5小时后" and under one
                                // hour shows "1小时". With under 24 hours left, hours is at most 23.
                                int hours = (int) (leftTime / (1000 * 3600));
                                if (hours == 0) {
                                    viewHolder.deadlineTv.setText("1小时");
                                } else if (hours <= 23) {
                                    viewHolder.deadlineTv.setText(hours + "小时后");
                                }
                            } else {
                                // Under 24 hours left but the deadline falls on the next day.
                                viewHolder.deadlineTv.setText("1天后");
                            }
                        } else {
                            viewHolder.deadlineTv.setText(day + "天后");
                        }

                    } else { // 已过期
                        // A leftTime of 0 or less counts as overdue, which matches the overdue
                        // test in queryAllData.
                        viewHolder.deadlineTv.setVisibility(View.GONE);
                        viewHolder.completeTv.setVisibility(View.VISIBLE);
                        if (unread == 0) {
                            viewHolder.taskOverdue.setVisibility(View.VISIBLE);
                        }
                        viewHolder.completeTv.setText("已逾期");
                    }

                }
            }
            // The holder keeps the task last bound to this row.
            viewHolder.task = t;
            return convertView;
        }
    }

    private class ViewHolder {
        ImageView star;
        ImageView taskOverdue;
        ImageView taskCompleteIv;
        TextView  unreadTv;
        TextView  taskNameTv;
        TextView  deadlineTv;
        TextView  taskTipsTv;
        TextView  completeTv;

        Task task;
    }


}
