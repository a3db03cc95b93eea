/*
 * Lets the user pick one approver from the organization directory, then passes that contact's
 * name, phone and image to PluginCenterHei.setApprover and closes. Three adapters share one result
 * map: a search list filled by ContactsUtil queries on the typed key, a "my department" tree built
 * from collected contacts plus the user's departments, and an organization tree walked through a
 * breadcrumb bar. The breadcrumb keeps its TextViews and their ContactOrganization entries in two
 * parallel lists. Loading runs through a Handler: message DB_SRC starts a background read that
 * ends in message 1 and queues message 2, which binds the organization root. The launching
 * intent's request code sets single choice, mail mode and the title; a group-chat subject dialog
 * and a group-call HTTP task are also carried here.
 */
package com.evrerel.ercs.approval.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.approval.adapter.ApproverListAdapter;
import com.evrerel.ercs.approval.adapter.DepartmentAdapter;
import com.evrerel.ercs.approval.adapter.SearchAdapter;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsQueryListener;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsGroupActivity;
import com.evrerel.ercs.contact.activity.base.BaseActivity;
import com.evrerel.ercs.contact.activity.base.BaseView;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.selectcontact.ContactTreeAdapter;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.contact.bean.Node;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterHei;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.RCSCountDownTimer;
import com.evrerel.ercs.util.StringUtils;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is its own item-click and click listener. One onItemClick tells the search,
 * organization and department lists apart by adapter type rather than by view. The field `handler`
 * drives data loading, while `mHandler` only posts delayed UI runnables.
 */
public class SelectApproverActivity extends BaseActivity implements OnItemClickListener,
        OnClickListener {

    private static final MyLogger logger = MyLogger.getLogger("SelectContactTreeActivity");

    /**
     * Holds the search bar; initViews makes it visible because the inherited layout state is not
     * relied on.
     */
    private RelativeLayout searchLayout;
    private LinearLayout treeLayout;
    private EditText mcontact_list_select_search_input;//搜索栏输入框
    private ListView searchResultListView;//搜索联系人列表
    private LinearLayout orgTextView;//组织结构文本框
    /**
     * Starts hidden, disabled and dimmed to 0.6 alpha; showWaitingDialog and hideWaitingDialog
     * toggle its enabled state and alpha afterwards.
     */
    private RelativeLayout yesBtnLayout;//确定按钮布局
    private TextView yesBtn;//确定按钮
    private TextView orgNameTv;//组织结构名称文本
    private LinearLayout orgLayout;//组织结构视图
    private LinearLayout navigationLayout;//顶部导航条
    /**
     * Filled on the background load thread by contactsUtil.getMyDepartment and read in handler
     * message 1, which that thread sends only after this assignment.
     */
    private List<ContactOrganization> departmentOrg;
    /**
     * Row of selected-contact avatars; its entries mirror imageViewMap and uidList.
     */
    private LinearLayout picLayout;//图片布局
    private FrameLayout picView;//图片父布局
    private DepartmentAdapter departmentAdapter;//我的部门
    private ListView departmentListView;
    /**
     * Created lazily on the first text change and reused for every later change, so all edits
     * share one timer.
     */
    private RCSCountDownTimer rcsCountDownTimer = null;
    /**
     * Common-contacts pseudo organization built by getCollectListData; it stays null when the
     * provider query returns no cursor.
     */
    private ContactOrganization collectOrg = null;
    /**
     * Set by message 1 when the collected list has contacts, and read then cleared by
     * addChildrenNodes, so only the first contact list walked gets the five-argument Node form.
     */
    private boolean hasCollectContact = false;
    /**
     * True after a department row opened a sub-organization, so the organization button must
     * rebuild the breadcrumb from the real root instead of showing the current one.
     */
    private boolean isFromSubOrg = false;//判断当前显示路径是子结构还是根结构
    /**
     * Reset to true in delPicItem once the avatar row is no wider than scrollViewMinWidth.
     */
    private boolean isFirstGetWidth = true;
    private int scrollViewMinWidth = 0;//原始宽度包裹内容
    /**
     * Set from the request code: reply requests, and one-to-one requests that carry a
     * "forward_message" extra.
     */
    private boolean isSingle = false;//是否单选
    /**
     * Only REQ_FROM_MAIL_TO and REQ_FROM_MAIL_CC set this; it must be known before initData builds
     * the adapters, which take it as a constructor argument.
     */
    private boolean isFromMail = false;//判断是否来自邮件
    /**
     * Transparent layer shown while the search field is focused and empty; it takes every touch to
     * dismiss the keyboard.
     */
    private View overLayout;//透明遮罩层
    private boolean isLastEditChar = false;
    /**
     * Uids in the order their avatars were added, so the last entry names the newest avatar in
     * imageViewMap.
     */
    private ArrayList<String> uidList;
    private TextView titleBackView;

    /**
     * Read from INTENT_REQUEST_FROM_KEY; -1 means the extra was absent, and the screen then
     * finishes.
     */
    private int mRequestFrom = -1;
    /**
     * Uids the caller marked as already selected; initData replaces a missing extra with an empty
     * list.
     */
    private ArrayList<String> mSelectedPhoneList;

    /**
     * Values the caller puts under INTENT_REQUEST_FROM_KEY to say which screen opened this one.
     */
    public static final int REQ_FROM_MESSAGE_MULTI = 99;        // 多发，不创建群聊
    public static final int REQ_FROM_MESSAGE_1V1 = 100;        // 单聊
    public static final int REQ_FROM_MESSAGE_GROUP = 101;    // 群聊
    public static final int REQ_FROM_MAIL_TO = 102;            // 邮件发给
    public static final int REQ_FROM_MAIL_CC = 103;            // 邮件抄送
    public static final int REQ_FROM_MAIL_BCC = 104;            // 邮件密送
    public static final int REQ_FROM_MESSAGE_REPLY = 105;    // 群发，回复群聊，会创建群聊
    public static final int REQ_FROM_MESSAGE_GROUP_CALL = 106;// 群聊视频
    public static final int REQ_FROM_TASKFLOW = 107;            // 任务流
    public static final int REQ_FROM_CONFERENCE = 108;        // 会议

    public static final int RESULT_CODE_TO_MAIL = 109;
    public static final int RESULT_CODE_TO_TASKFLOW = 110;
    public static final int RESULT_CODE_TO_CONFERENCE = 111;

    public static final String INTENT_REQUEST_FROM_KEY = "key_request_from";
    public static final String RESULT_TO_TASKFLOW = "key_result_to_taskflow";
    public static final String RESULT_TO_CONFERENCE = "key_result_to_conference";

    public static final int MAX_TASKFLOW_NUM = 20;
    public static final int MAX_GROUP_MEMBER = 200;
    public static final int MAX_CONFERENCE_NUM = 8;
    public static final int MAX_MAIL_SEND_MEMBER = 300;//邮件最大收发人数

    /**
     * Intent key for the caller's list of already selected uids, read into mSelectedPhoneList.
     */
    public static final String SELECTED_UID_LIST = "key_selected_uid_list";

    private String mSearchKey;
    private SearchAdapter mSearchAdapter;
    private ApproverListAdapter mAdapter;
    private ContactsQueryListener mQueryListener;
    private Node rootNode;
    private Dialog mWaitingDialog;
    /**
     * Avatar views keyed by uid; delPicItem and hideLastIconShadow look them up by the uid taken
     * from uidList.
     */
    private HashMap<String, RoundImageView> imageViewMap;
    /**
     * The same map is handed to all three adapters, so a selection made in one list is seen by the
     * others after notifyAdapterChange.
     */
    private HashMap<String, ContactInfo> resultMap;    //查询到的结果
    /**
     * Handler `what` value for a load request; messages 1 and 2 are the literal follow-ups sent
     * from that case.
     */
    private static final int DB_SRC = 0;
    private static final int INTERNET_SRC = 1;
    /**
     * Organization for each breadcrumb entry, index-aligned with textViewList: entry i is the
     * crumb whose tag is i.
     */
    private List<ContactOrganization> orgList;    //组织树结构数据
    private List<TextView> textViewList;//单个导航文本列表
    private List<ContactOrganization> departmentList;
    /**
     * Static and replaced with a new empty list on each initData, so the last created screen owns
     * it.
     */
    public static ArrayList<ContactInfo> mailContactList;
    /**
     * Also used as the request code for ContactsGroupActivity, which onActivityResult checks.
     */
    private final int DIALOG_ID_GROUP_SUBJECT = 1000;//输入群名称
    private final int DIALOG_ID_GROUP_PROGRESS = 1001;//创建群聊进度弹层
    private final int DIALOG_ID_ADD_PROGRESS = 1002;//邀请加入群聊弹层
    private Handler mHandler = new Handler();
    /**
     * Kept in fields so the asynchronous create-group callback can read the member addresses and
     * subject after createGroup returns.
     */
    private String[] addresses;
    private String mysubject;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_approver);
        // init needs the layout inflated first because initViews looks every view up by id.
        init();
    }

    /**
     * Order matters: initViews must find titleBackView before initData reads the intent and sets
     * the title, initData must build the adapters before the load messages bind them, and loadData
     * only queues a message, so the list work runs after onCreate returns.
     */
    private void init() {
        refreshData();
        initViews();
        initData();
        bindData();
        loadData(0);
        bindListener();
    }

    /**
     * Asks ContactsUtil to fetch from the server; when that finishes the IContactObserver
     * callbacks below call loadData(1) for a reload without the loading view.
     */
    private void refreshData() {
        logger.d("通讯录选择界面重新加载数据!");
        ContactsUtil.getInstance(this).loadDataFromServer();
    }

    @Override
    public void bindListener() {
        super.bindListener();
        // The three lists share this activity as listener; onItemClick tells them apart by adapter
        // type.
        treeListView.setOnItemClickListener(this);
        yesBtnLayout.setOnClickListener(this);
        orgTextView.setOnClickListener(this);
        searchResultListView.setOnItemClickListener(this);
        departmentListView.setOnItemClickListener(this);
    }
    private ListView treeListView;//树状结构
    @Override
    public void initViews() {
        super.initViews();

        treeListView = (ListView) findViewById(R.id.tree_list);
        orgTextView = (LinearLayout) findViewById(R.id.tv_select_organization);
        orgNameTv = (TextView) findViewById(R.id.org_name);
        yesBtnLayout = (RelativeLayout) findViewById(R.id.contacts_ok_btn_layout);
        yesBtn = (TextView) findViewById(R.id.contacts_ok_btn);
        yesBtnLayout.setVisibility(View.GONE);
        yesBtnLayout.setEnabled(false);
        yesBtn.setAlpha((float) 0.6);
        yesBtn.setTextColor(getResources().getColor(R.color.cor1));
        titleBackView = (TextView) findViewById(R.id.titlebar_title_name);
        ((TextView) mBaseView.findViewById(R.id.titlebar_title_name)).setText(R.string.select_contacts_list);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search_bar);
        searchLayout.setVisibility(View.VISIBLE);
        mcontact_list_select_search_input = (EditText) findViewById(R.id.contact_list_select_search_input);
        overLayout = findViewById(R.id.over_lay);
        treeLayout = (LinearLayout) findViewById(R.id.tree_lay);
        searchResultListView = (ListView) findViewById(R.id.search_tree_list);
        navigationLayout = (LinearLayout) findViewById(R.id.nagi_layout);
        orgLayout = (LinearLayout) findViewById(R.id.org_lay);
        picLayout = (LinearLayout) findViewById(R.id.pic_layout);
        picView = (FrameLayout) findViewById(R.id.pic_view);
        departmentListView = (ListView) findViewById(R.id.department_list);
        buildSearchListener();
        setSearchMode();
        touchEvent();
    }

    /**
     * Reads the intent first so isFromMail and mSelectedPhoneList are final before the adapters
     * below are built with them.
     */
    private void initData() {
        getDataFromActivity();//从intent获取页面来源等数据
        mailContactList = new ArrayList<ContactInfo>();
        resultMap = new HashMap<String, ContactInfo>();
        orgList = new ArrayList<ContactOrganization>();
        textViewList = new ArrayList<TextView>();
        departmentList = new ArrayList<ContactOrganization>();
        imageViewMap = new HashMap<String, RoundImageView>();
        uidList = new ArrayList<String>();
        // getDataFromActivity stores the intent extra directly, which can be null, so this keeps
        // the list non-null for later use.
        if (mSelectedPhoneList == null) {
            mSelectedPhoneList = new ArrayList<String>();
        }
        // All three adapters share resultMap and mSelectCallBack, so a pick in any list ends in
        // the same onSelected.
        mSearchAdapter = new SearchAdapter(this, resultMap, mSelectCallBack, isFromMail);
        mAdapter = new ApproverListAdapter(this, resultMap, mSelectCallBack, isFromMail);//初始化组织结构适配器
        departmentAdapter = new DepartmentAdapter(this, resultMap, mSelectCallBack, isFromMail);//初始化我的部门适配器
    }

    /**
     * Refreshes all three lists together because they show one shared selection map.
     */
    private void notifyAdapterChange() {
        mAdapter.notifyDataSetChanged();
        mSearchAdapter.notifyDataSetChanged();
        departmentAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a breadcrumb for org unless an entry with the same tag already exists. That is why
     * reloads and repeated clicks inside one level do not stack duplicate crumbs.
     */
    private void addNavigationItem(final ContactOrganization org) {

        if (org != null) {
            for (ContactOrganization temp : orgList) {
                if (temp.getTag().equals(org.getTag())) {
                    return;
                }
            }
            // The new crumb's tag is its index, so the click handler can cut both parallel lists
            // back to it.
            int j = textViewList.size();
            TextView tv = new TextView(mContext);
            tv.setTag(j);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setText(org.getName());
            tv.setTextColor(getResources().getColor(R.color.cor2));
            tv.setIncludeFontPadding(false);
            tv.setSingleLine(true);
            int oneDp2Px = Utility.dip2px(mContext, 1);
            // The first crumb gets a 16dp left pad and keeps its arrow. Each later crumb starts
            // without an arrow and gives one to the crumb before it, so only the last crumb after
            // the root has none.
            if (j == 0) {
                tv.setPadding(16 * oneDp2Px, 0, 0, 0);
                showTextViewRightIcon(tv);
            } else {
                tv.setPadding(5 * oneDp2Px, 0, 0, 0);
                hideTextViewRightIcon(tv);
                showTextViewRightIcon(textViewList.get(j - 1));
            }
            // Tapping crumb k pops every later crumb from the view and both lists, then shows org
            // k. With crumbs [root, A, B], tapping root removes B then A, in descending order so
            // indices stay valid, and binds root.
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    int n = textViewList.size() - 1;
                    // Tapping the last crumb changes nothing because it is already the shown
                    // level.
                    if (index != n) {
                        for (int i = n; i > index; i--) {
                            navigationLayout.removeView(textViewList.get(i));
                            textViewList.remove(i);
                            orgList.remove(i);
                        }
                        // The crumb that becomes last gets the active color again; the root keeps
                        // its arrow as in addNavigationItem.
                        textViewList.get(index).setTextColor(mContext.getResources().getColor(R.color.cor2));
                        if (index > 0) {
                            hideTextViewRightIcon(textViewList.get(index));
                        }
                        mAdapter.bindData(orgList.get(index));
                        mAdapter.notifyDataSetChanged();
                        treeListView.setSelection(0);
                    }
                }
            });
            // Older crumbs turn to the inactive color; the new one keeps the active color set
            // above.
            for (int i = 0; i < textViewList.size(); i++) {
                textViewList.get(i).setTextColor(mContext.getResources().getColor(R.color.cor4));
            }
            textViewList.add(tv);
            orgList.add(org);//新增组织机构
            navigationLayout.addView(tv);
            // Scrolls the breadcrumb to the end so the new crumb is visible.
            setScrollerPosition(navigationLayout);
        }
    }

    private void showTextViewRightIcon(TextView tv) {
        int oneDp2Px = Utility.dip2px(mContext, 1);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.address_icon_next), null);
        tv.setCompoundDrawablePadding(5 * oneDp2Px);
    }

    private void hideTextViewRightIcon(TextView tv) {
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Measures the layout with UNSPECIFIED specs to get its full content width, then scrolls the
     * parent HorizontalScrollView that far. The 100 ms delay lets the new child be laid out first.
     * The layout's parent must be a HorizontalScrollView, or the cast fails.
     */
    private void setScrollerPosition(LinearLayout layout) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(w, h);
        final HorizontalScrollView hsView = (HorizontalScrollView) layout.getParent();
        final int hswidth = hsView.getChildAt(0).getMeasuredWidth();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hsView.scrollTo(hswidth, 0);
            }
        }, 100L);
    }

    /**
     * Removes one avatar by uid from the view, the map and the order list. When none remain, the
     * search field gets its left pad and icon back. If the row has shrunk to its starting width,
     * the scroller goes back to wrap-content.
     */
    private void delPicItem(String uid) {
        ImageView temp = imageViewMap.get(uid);
        picLayout.removeView(temp);
        imageViewMap.remove(uid);
        uidList.remove(uid);
        if (imageViewMap.size() == 0) {
            picView.setPadding(0, 0, 0, 0);
            int oneDp2Px = Utility.dip2px(mContext, 1);
            mcontact_list_select_search_input.setPadding(16 * oneDp2Px, 0, 0, 3 * oneDp2Px);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.public_icon_content_search), null, null, null);
        }
        // getWidth still reports the last laid-out width, measured before this removal is drawn.
        int i = picLayout.getWidth();
        if (i <= scrollViewMinWidth) {
            isFirstGetWidth = true;
            ((HorizontalScrollView) picLayout.getParent()).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Clears avatars from the view and both bookkeeping structures together so they stay in sync.
     */
    private void clearPicLayout() {
        picLayout.removeAllViews();
        imageViewMap.clear();
        uidList.clear();
    }

    /**
     * Returning true consumes the touch so nothing under the overlay reacts while it dismisses the
     * keyboard and hides itself.
     */
    private void touchEvent() {
        overLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod(mcontact_list_select_search_input);
                mcontact_list_select_search_input.clearFocus();
                overLayout.setVisibility(View.GONE);
                return true;
            }
        });
    }

    private void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Restores full opacity on the newest avatar, found via the last uid in uidList. This needs
     * uidList and imageViewMap to hold the same uids.
     */
    private void hideLastIconShadow() {
        int i = imageViewMap.size();
        if (i > 0) {
            imageViewMap.get(uidList.get(i - 1)).setAlpha(1.0f);
        }
    }

    /**
     * Focus shows the overlay only when the field is empty; losing focus, or gaining it with text,
     * hides the overlay and undims the last avatar.
     */
    private void setSearchMode() {
        mcontact_list_select_search_input.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String key = mcontact_list_select_search_input.getText().toString().trim();
                if (hasFocus && TextUtils.isEmpty(key)) {
                    overLayout.setVisibility(View.VISIBLE);
                } else {
                    overLayout.setVisibility(View.GONE);
                    hideLastIconShadow();
                }
            }
        });
        mcontact_list_select_search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Runs on every edit. It toggles the result list against the overlay, drops stale
            // results at once, and starts a search through the shared countdown timer instead of
            // querying on each keystroke directly.
            @Override
            public void afterTextChanged(Editable s) {
                if (mcontact_list_select_search_input.getText().toString().trim().length() >= 1) {
                    isLastEditChar = true;
                }
                hideLastIconShadow();
                mSearchKey = s.toString();//获取查找关键字
                // With a key, both the empty-result view and the result list are made visible;
                // queryFinished hides the list if nothing matches, leaving only the empty view.
                if (!TextUtils.isEmpty(mSearchKey)) {
                    overLayout.setVisibility(View.GONE);
                    findViewById(R.id.search_tree_list_null).setVisibility(View.VISIBLE);
                    searchResultListView.setVisibility(View.VISIBLE);
                } else {
                    overLayout.setVisibility(View.VISIBLE);
                    searchResultListView.setVisibility(View.GONE);
                    findViewById(R.id.search_tree_list_null).setVisibility(View.GONE);
                }

                // Clears old matches before the new query returns so results for the previous key
                // are not shown under the new one.
                if (null != mSearchAdapter && !mSearchAdapter.isShowListEmpty()) {
                    mSearchAdapter.clearShowList();
                    if (searchResultListView.getAdapter() == null) {
                        searchResultListView.setAdapter(mSearchAdapter);
                    }
                    mSearchAdapter.notifyDataSetChanged();
                }

                // The timer task posts doSearch to the main thread and skips it once the activity
                // is finishing; doSearch reads mSearchKey then, so it searches the latest key.
                if (null == rcsCountDownTimer) {
                    rcsCountDownTimer = new RCSCountDownTimer(200, new RCSCountDownTimer.TodoTask() {
                        @Override
                        public boolean doTask() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        doSearch();
                                    }
                                }
                            });
                            return false;
                        }
                    });
                }
                rcsCountDownTimer.countDown();
            }
        });
    }

    /**
     * An empty key starts no query; results come back through mQueryListener.
     */
    private void doSearch() {
        if (!TextUtils.isEmpty(mSearchKey)) {
            contactsUtil.startQuery(mSearchKey, mQueryListener);
        }
    }

    /**
     * Copies the selected nodes of the search list's adapter into a new list, and gives an empty
     * list when no adapter is attached yet.
     */
    public List<Node> getSelectedSearchResult() {
        List<Node> list = new ArrayList<Node>();
        if ((ContactTreeAdapter) searchResultListView.getAdapter() != null) {
            for (int i = 0; i < ((ContactTreeAdapter) searchResultListView.getAdapter()).getSelectedNodes().size(); i++) {
                list.add(((ContactTreeAdapter) searchResultListView.getAdapter()).getSelectedNodes().get(i));
            }
        }
        return list;
    }

    /**
     * On the first result the adapter is bound and attached; later results clear and rebind it.
     * Empty or null results hide the list.
     */
    private void buildSearchListener() {
        mQueryListener = new ContactsQueryListener() {

            @Override
            public void queryFinished(List<ContactInfo> result) {
                if (searchResultListView.getAdapter() == null) {
                    mSearchAdapter.bindSearchData(result, mSearchKey);
                    searchResultListView.setAdapter(mSearchAdapter);
                } else {
                    mSearchAdapter.clearShowList();
                    mSearchAdapter.bindSearchData(result, mSearchKey);
                }
                if (result == null || result.size() == 0) {
                    searchResultListView.setVisibility(View.GONE);
                }

                mSearchAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void bindData() {
        super.bindData();
    }

    /**
     * Finishes when there is no intent or no request code, but finish() does not end this method,
     * and init goes on with its remaining steps.
     */
    private void getDataFromActivity() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            // Only message requests can make the screen single-choice, and only the mail "to" and
            // "cc" requests set mail mode; other codes change neither flag.
            mRequestFrom = intent.getIntExtra(INTENT_REQUEST_FROM_KEY, -1);
            if (mRequestFrom == -1) {
                finish();
            } else {
                if ((mRequestFrom == REQ_FROM_MESSAGE_1V1) || (mRequestFrom == REQ_FROM_MESSAGE_GROUP) || (mRequestFrom == REQ_FROM_MESSAGE_REPLY)) {
                    if ((mRequestFrom == REQ_FROM_MESSAGE_REPLY) || ((mRequestFrom == REQ_FROM_MESSAGE_1V1) && (getIntent().getStringExtra("forward_message") != null))) {
                        isSingle = true;
                    }
                } else if ((mRequestFrom == REQ_FROM_MAIL_TO) || (mRequestFrom == REQ_FROM_MAIL_CC)) {
                    isFromMail = true;
                }
                //获取已选中的uid列表
                mSelectedPhoneList = intent.getStringArrayListExtra(SELECTED_UID_LIST);
                //根据页面来源动态设置标题
                String titleName = intent.getStringExtra("titleName");
                if (!TextUtils.isEmpty(titleName)) {
                    titleBackView.setText(titleName);
                } else {
                    titleBackView.setText(R.string.select_contacts_list);
                }
            }
        }
    }

    /**
     * Sets single choice for one-to-one and reply requests, regardless of a forwarded message.
     */
    private void setTreeMode() {
        //根据页面来源设置是否单选
        if (mRequestFrom == REQ_FROM_MESSAGE_1V1 || mRequestFrom == REQ_FROM_MESSAGE_REPLY) {
            isSingle = true;
        }
    }

    /**
     * type 0 shows the loading view before reading; type 1, used by the observer callbacks,
     * refreshes silently.
     */
    private void loadData(int type) {
        Message msg = handler.obtainMessage();
        msg.arg1 = type;
        msg.what = DB_SRC;
        handler.sendMessage(msg);
    }

    /**
     * Implemented by mSelectCallBack and passed to every adapter, which call it when a contact is
     * chosen or the search should close.
     */
    public interface SelectCallBack {
        void onSelected(String uid, ContactInfo contact);

        void hideSearchLayout();
    }

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DB_SRC:
                    // A silent reload (arg1 1) leaves the current view as it is.
                    if (msg.arg1 == 0) {
                        setViewType(BaseView.ViewFlag.LOADING, BaseView.ViewType.BASE);
                    }
                    logger.i("===开始加载加载！");
                    // With no root organization loaded yet, no follow-up message is sent; for type
                    // 0 the loading view stays until an observer callback triggers loadData again.
                    ContactOrganization root = ContactsUtil.getInstance(mContext).getRootOrganization();
                    if (root != null) {
                        // The collected-contacts query and department lookup run off the main
                        // thread and write collectOrg and departmentOrg before sending message 1,
                        // so case 1 reads finished values.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getCollectListData();
                                departmentOrg = contactsUtil.getMyDepartment();
                                handler.sendEmptyMessage(1);
                            }
                        }).start();
                        // Queued at once from the main thread, so the organization tree is bound
                        // without waiting for the background thread.
                        handler.sendEmptyMessage(2);
                    }
                    break;
                case 1:// 显示常用联系人和我的部门
                    // Rebuilt from scratch each time: the common-contacts group goes first, and
                    // only when it has contacts, followed by the user's departments.
                    departmentList.clear();
                    if (collectOrg != null && collectOrg.getContactList() != null && collectOrg.getContactList().size() > 0) {
                        departmentList.add(collectOrg);
                        hasCollectContact = true;
                    }
                    if (departmentOrg != null) {
                        departmentList.addAll(departmentOrg);
                    }
                    // Hides the department list when there is nothing to show; otherwise builds a
                    // fresh tree under a new root node each time.
                    if (departmentList.size() <= 0) {
                        departmentListView.setVisibility(View.GONE);
                    } else {
                        departmentListView.setVisibility(View.VISIBLE);
                        rootNode = new Node("我的部门");
                        // Passing null contacts puts only the organization list under the root;
                        // each organization then adds its own contacts and sub-organizations
                        // recursively.
                        addChildrenNodes(rootNode, null, departmentList);
                        if (departmentOrg != null && departmentOrg.size() == 1) {
                            departmentAdapter.setCollapseNode(rootNode, 2);
                        } else {
                            departmentAdapter.setCollapseNode(rootNode, 2);
                        }
                        if (departmentListView.getAdapter() == null) {
                            departmentListView.setAdapter(departmentAdapter);
                        }
                        departmentAdapter.notifyDataSetChanged();
                    }
                    // Clears the loading view; this case is the one that ends a type 0 load.
                    setViewType(BaseView.ViewFlag.NONE, BaseView.ViewType.BASE);
                    break;
                case 2:
                    // Reads the root again at handling time rather than reusing the value from the
                    // DB_SRC case, since a reload may have replaced it.
                    ContactOrganization rootOrg = ContactsUtil.getInstance(mContext).getRootOrganization();
                    if (rootOrg != null) {
                        orgNameTv.setText(rootOrg.getName());
                        // A reload keeps the breadcrumb: its organizations are read again by tag, and the
                        // list shows the last crumb's level.
                        for (int i = 0; i < orgList.size(); i++) {
                            ContactOrganization fresh = ContactsUtil.getInstance(mContext).getOrganizationByID(orgList.get(i).getTag());
                            if (fresh != null) {
                                orgList.set(i, fresh);
                            }
                        }
                        mAdapter.bindData(orgList.isEmpty() ? rootOrg : orgList.get(orgList.size() - 1));
                        if (treeListView.getAdapter() == null) {
                            treeListView.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                        // On the first load this adds the root crumb; on reloads the tag check in
                        // addNavigationItem skips it because the root is already first in orgList.
                        addNavigationItem(rootOrg);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Shows org's children in the organization list and appends it to the breadcrumb; null is
     * ignored.
     */
    private void loadCompany(ContactOrganization org) {
        if (org != null) {
            mAdapter.bindData(org);
            if (treeListView.getAdapter() == null) {
                treeListView.setAdapter(mAdapter);
            }
            mAdapter.notifyDataSetChanged();
            addNavigationItem(org);
        }
    }

    /**
     * Empties the breadcrumb view and both parallel lists together so their indices stay aligned.
     */
    private void clearNavigationData() {
        navigationLayout.removeAllViews();
        textViewList.clear();
        orgList.clear();
    }

    /**
     * Runs on the load thread. It builds the common-contacts group from the collect URI, keeps
     * contacts that getContactVisibility allows and whose name is not the yiqisecretar string, and
     * leaves collectOrg null when the query returns no cursor.
     */
    private void getCollectListData() {
        Cursor contactCursor = getContentResolver().query(RcsContract.Contact2.CONTACT_URI_COLLECT, null, null, null, null);
        ContactOrganization org = null;
        if (contactCursor != null) {
            org = new ContactOrganization();
            org.setName(getString(R.string.commoncontacts));
            List<ContactInfo> contactList = new ArrayList<ContactInfo>();

            for (contactCursor.moveToFirst(); !contactCursor.isAfterLast(); contactCursor
                    .moveToNext()) {
                ContactInfo contact = contactsUtil.getCollectInfoFromCursor(contactCursor);
                if (ContactsUtil.getInstance(this).getContactVisibility(contact.position, contact
                        .organization_path) && !contact.name.equals(getResources().getString(R.string.yiqisecretar))) {
                    contactList.add(contact);
                }
            }
            org.setContactList(contactList);
        }

        collectOrg = org;
        if (contactCursor != null) {
            contactCursor.close();
        }

    }

    /**
     * Adds contact leaves first, then organization nodes, and recurses into each organization. A
     * contact is marked last only when no organizations follow it, because organizations are added
     * after contacts under the same parent.
     */
    private void addChildrenNodes(Node parent, List<ContactInfo> contactList, List<ContactOrganization> list) {
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                ContactInfo contactInfo = contactList.get(i);
                Node node = null;
                // Only while hasCollectContact is true do contacts get the five-argument Node; the
                // flag is cleared after the first contact list, which in message 1 is the
                // common-contacts group when present.
                if (hasCollectContact) {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo, true);
                } else {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo);
                }
                if (i == contactList.size() - 1 && (list == null || list.size() == 0)) {
                    node.setIsLast(true);
                }
                parent.add(node);
                node.setParent(parent);

            }
            hasCollectContact = false;
        }
        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                ContactOrganization organization = list.get(j);
                Node node = new Node(organization.getName(), false);
                node.setOrganization(organization);
                parent.add(node);
                node.setParent(parent);
                // The last organization under a parent is always marked last, since nothing is
                // added after it at this level.
                if (j == list.size() - 1) {
                    node.setIsLast(true);
                }
                addChildrenNodes(node, organization.getContactList(), organization.getOrganizationList());
            }
        }
    }

    /**
     * Dispatches by the adapter's type: search and organization clicks go to the adapter, and
     * organization clicks also extend the breadcrumb. Department clicks select leaves, toggle
     * top-level groups, or jump into the organization view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactBaseAdapter adapter = (ContactBaseAdapter) parent.getAdapter();
        if (adapter.getType() == AdapterType.SEARCH_CONTACT) {
            adapter.onItemClick(parent, view, position);
        } else if (adapter.getType() == AdapterType.SELECT_CONTACT) {
            adapter.onItemClick(parent, view, position);
            // A contact click also ends here, but getCurrentOrg then usually matches an existing
            // crumb's tag, so nothing is added.
            addNavigationItem(((ApproverListAdapter) adapter).getCurrentOrg());
        } else if (adapter.getType() == AdapterType.MY_DEPARTMENT) {
            Node node = ((DepartmentAdapter) parent.getAdapter()).getSelectedNode(position);
            if (node != null) {
                if (node.isLeaf()) {
                    adapter.onItemClick(parent, view, position);
                } else {
                    // Level-1 nodes are the groups directly under the root and only expand or
                    // collapse; deeper organizations open in the organization view.
                    if (node.getLevel() == 1) {
                        ((DepartmentAdapter) parent.getAdapter()).expandOrCollapse(position);
                    } else {
                        // The breadcrumb restarts at this sub-organization, fetched again by tag,
                        // and isFromSubOrg makes the organization button later reload from the
                        // real root.
                        treeLayout.setVisibility(View.GONE);
                        orgLayout.setVisibility(View.VISIBLE);
                        titleBackView.setText(R.string.organization);
                        ContactOrganization subOrg = node.getOrganization();
                        clearNavigationData();
                        loadCompany(ContactsUtil.getInstance(this).getOrganizationByID(subOrg.getTag()));
                        isFromSubOrg = true;
                    }
                }
            }
        }
    }

    /**
     * If the organization view, the overlay or any search text is showing, this returns to the
     * department view instead of leaving.
     */
    @Override
    public void onBack(View v) {
        if (orgLayout.getVisibility() == View.VISIBLE
                || overLayout.getVisibility() == View.VISIBLE//遮罩层是否显示
                || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {//编辑框是否为空 不为空为true 为空为false
            // Clearing focus then text fires both listeners, and setText("") shows the overlay for
            // the empty key; showMyDepartmentLayout right after hides it again, so that call must
            // stay last of the three.
            if (mcontact_list_select_search_input.hasFocus() ) {
                mcontact_list_select_search_input.clearFocus();
            }
            mcontact_list_select_search_input.setText("");
            showMyDepartmentLayout();
            hideInputMethod(mcontact_list_select_search_input);
            titleBackView.setText(R.string.select_contacts_list);
        } else {
            super.onBack(v);
        }
    }

    /**
     * The organization button keeps the current breadcrumb unless a sub-organization was opened
     * from the department list, in which case it starts over from the root.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_organization:
                treeLayout.setVisibility(View.GONE);
                overLayout.setVisibility(View.GONE);
                orgLayout.setVisibility(View.VISIBLE);
                titleBackView.setText(R.string.organization);
                if (isFromSubOrg) {
                    clearNavigationData();
                    ContactOrganization root = ContactsUtil.getInstance(mContext).getRootOrganization();
                    loadCompany(root);
                    isFromSubOrg = false;
                }
                break;
            // Both branches open ContactsGroupActivity with request code DIALOG_ID_GROUP_SUBJECT;
            // only reply requests also send "reply_rcs".
            case R.id.tv_select_group:
                switch (mRequestFrom) {
                    case REQ_FROM_MESSAGE_REPLY:
                        Intent intents = new Intent(SelectApproverActivity.this, ContactsGroupActivity.class);
                        intents.putExtra("forward_message", getIntent().getStringExtra("forward_message"));
                        intents.putExtra("reply_rcs", true);
                        intents.putExtra("is_hide_add_button", true);
                        startActivityForResult(intents, DIALOG_ID_GROUP_SUBJECT);
                        break;
                    case REQ_FROM_MESSAGE_GROUP:
                    default:
                        Intent intent = new Intent(SelectApproverActivity.this, ContactsGroupActivity.class);
                        intent.putExtra("forward_message", getIntent().getStringExtra("forward_message"));
                        intent.putExtra("is_hide_add_button", true);
                        startActivityForResult(intent, DIALOG_ID_GROUP_SUBJECT);
                        break;
                }
                break;
            case R.id.contacts_ok_btn:
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing focus runs the focus listener, which hides the overlay, before the screen is
        // paused.
        if (mcontact_list_select_search_input.hasFocus()) {
            mcontact_list_select_search_input.clearFocus();
        }
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    public void onClickEmptyView(View v) {

    }

    /**
     * Back clears search first, then pops one breadcrumb level, then cancels the screen. Only the
     * search branch returns true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mcontact_list_select_search_input.hasFocus() || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {//搜索框有焦点或有内容时先清空搜索
                mcontact_list_select_search_input.setText("");
                overLayout.setVisibility(View.GONE);
                mcontact_list_select_search_input.clearFocus();
                return true;
            } else if (orgLayout.getVisibility() == View.VISIBLE) {//组织结构视图显示时逐级返回
                // With one crumb or none left, back leaves the organization view instead of
                // popping the root.
                if (orgList.size() <= 1) {
                    showMyDepartmentLayout();
                    titleBackView.setText(R.string.select_contacts_list);
                } else {
                    // Pops the last crumb from the view and both lists and shows the new last one:
                    // [root, A, B] becomes [root, A] with A listed.
                    int i = textViewList.size() - 1;
                    navigationLayout.removeView(textViewList.get(i));
                    textViewList.remove(i);
                    orgList.remove(i);
                    i--;
                    textViewList.get(i).setTextColor(mContext.getResources().getColor(R.color.cor2));
                    if (i > 0) {
                        hideTextViewRightIcon(textViewList.get(i));
                    }
                    mAdapter.bindData(orgList.get(i));
                    mAdapter.notifyDataSetChanged();
                    treeListView.setSelection(0);
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        return false;
    }

    /**
     * Builds the subject dialog and two progress dialogs by id. The subject dialog reads
     * "address_array" from args, so it must be shown through showDialog with a Bundle holding that
     * key. Activity keeps managed dialogs by id, so the listener keeps the args of the first
     * creation.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Dialog result;
        if (id == DIALOG_ID_GROUP_SUBJECT) {
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
            final View dialogview = LayoutInflater.from(this).inflate(
                    R.layout.dialog_message_input_group_subject, null);
            dialog.setContentView(dialogview);

            final EditText etSubjectView = (EditText) dialogview.findViewById(R.id.et_subject);
            etSubjectView.setText("");

            Button okButton = (Button) dialogview.findViewById(R.id.dialog_ok_btn);

            // Replaces the plain length check with StringUtils.getCharacterNum counts. When
            // existing plus inserted counts exceed 60 the whole insertion is dropped: 55 already
            // present plus 6 new gives 61, so nothing is inserted and a toast appears.
            InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(60) {
                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    int destLen = StringUtils.getCharacterNum(dest.toString());
                    int sourceLen = StringUtils.getCharacterNum(source.toString());
                    if (destLen + sourceLen > 60) {
                        Toast.makeText(SelectApproverActivity.this, "群名称最多输入30个字！",
                                Toast.LENGTH_SHORT).show();
                        source = "";
                    }
                    return source;
                }
            }};
            etSubjectView.setFilters(filters);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String subject = etSubjectView.getEditableText().toString();
                    // A blank or whitespace-only subject is refused; otherwise the dialog closes
                    // and the progress dialog stays up until createGroup's listener dismisses it.
                    if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(subject.trim())) {
                        dialog.dismiss();

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogview.getWindowToken(), 0);

                        showDialog(DIALOG_ID_GROUP_PROGRESS);

                        createGroup(subject, args.getStringArray("address_array"));
                    } else {
                        Toast.makeText(SelectApproverActivity.this,
                                R.string.toast_can_use_empty_subject, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            Button cancelButton = (Button) dialogview.findViewById(R.id.dialog_cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Cancelable, so back closes the dialog without creating a group.
            dialog.setCancelable(true);
            result = dialog;
        } else if (id == DIALOG_ID_GROUP_PROGRESS) {
            result = DialogFactory.getLoadingDialog(this,
                    getString(R.string.dialog_title_create_group_progress), false, null);
        } else if (id == DIALOG_ID_ADD_PROGRESS) {
            result = DialogFactory
                    .getLoadingDialog(this, "正在邀请联系人加入群聊…", false, null);
        } else {
            result = super.onCreateDialog(id, args);
        }
        return result;
    }

    /**
     * Starts group creation through MessageService; the listener dismisses
     * DIALOG_ID_GROUP_PROGRESS on both outcomes, so that dialog must already be showing.
     */
    private void createGroup(final String subject, final String[] address) {
        addresses = address;
        mysubject = subject;
        MessageService.CreateGroupListener listener = new MessageService.CreateGroupListener() {

            // Shows the failure reason code formatted into the toast text.
            @Override
            public void onGroupCreateFailed(final int reason) {
                dismissDialog(DIALOG_ID_GROUP_PROGRESS);
                Toast.makeText(SelectApproverActivity.this,
                        String.format(getString(R.string.toast_exception_group_chat_init_fail),
                                String.valueOf(reason)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGroupCreateSuccess(final int coversationId, final String groupId) {
                dismissDialog(DIALOG_ID_GROUP_PROGRESS);
                // Lists known members other than the user, each prefixed by a separator. With
                // subject S, user Me and members A and B, the stored text becomes
                // 群聊(S)创建成功,成员包括:Me、A、B.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < addresses.length; i++) {
                    if (null != ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i])) {
                        String name = ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i]).name;
                        if (!name.equals(ProfileDO.getInstance().name)) {
                            sb.append("、" + name);
                        }
                    }
                }
                ContentValues values = new ContentValues();
                values.put("_content_type", RcsContract.Message.TYPE_NOTIFY);
                String content = ToDBC("群聊(" + mysubject + ")创建成功,成员包括:"
                        + ProfileDO.getInstance().name + sb + "/*notify*/");
                values.put("_content", content.substring(0, content.lastIndexOf("/*notify*/")));
                values.put("_conversation_id", coversationId);
                values.put("_read", RcsContract.Message.READ);
                values.put("_send_recv", RcsContract.Message.MSG_SEND);
                values.put("_address", groupId);
                values.put("_status", RcsContract.Message.STATUS_SENT);
                values.put("_time", MsgUtil.getCurrentTime());
                mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                // The notify message is inserted first, then the conversation row is fetched by
                // the id returned here, cached, and given member info before the chat screen
                // opens.
                int conversationID = MessageService.getService().ensureConversationExists(1, groupId, null, 1);
                if (conversationID > 0) {
                    Cursor cursor = getContentResolver()
                            .query(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationID),
                                    Conversation.sRcsConversationColumns, null, null, null);
                    if (cursor != null) {
                        // The query is by row id, so the cursor is moved to its first row before
                        // the Conversation is built from it.
                        cursor.moveToNext();
                        Conversation conversation = new Conversation(cursor);
                        conversation.refresh(cursor);
                        ConversationCache.getInstance().saveConversationIfNotExist(conversation);
                        cursor.close();
                        // Member lookup is requested only when MessageService has no entry for
                        // this conversation yet.
                        if (!MessageService.mMembersMap.containsKey(conversation.getId())) {
                            MessageService.getService().checkMembers(
                                    conversation.getId());
                        }
                        // Only group and reply requests open the chat; the last argument is true
                        // just for replies.
                        switch (mRequestFrom) {
                            case REQ_FROM_MESSAGE_GROUP:
                                MessageActivity.startFromContactGroupIm(SelectApproverActivity.this, conversation,
                                        getIntent().getStringExtra("forward_message"), mysubject, false);
                                break;
                            case REQ_FROM_MESSAGE_REPLY:
                                MessageActivity.startFromContactGroupIm(SelectApproverActivity.this, conversation,
                                        getIntent().getStringExtra("forward_message"), mysubject, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // After 300 ms the screen finishes, and reports RESULT_OK only when the launching
                // intent carried a "contactInfo" list.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = getIntent();
                        ArrayList<ContactInfo> contacts = data
                                .getParcelableArrayListExtra("contactInfo");
                        if (contacts != null) {
                            setResult(RESULT_OK);
                        }

                        finish();
                    }
                }, 300);

            }

        };
        MessageService.getService().createMultiUserChat(listener, subject, address);
    }


    /**
     * The three show methods each make exactly one of tree, overlay and organization view visible.
     */
    public void showMyDepartmentLayout() {
        treeLayout.setVisibility(View.VISIBLE);
        overLayout.setVisibility(View.GONE);
        orgLayout.setVisibility(View.GONE);
    }

    public void showOrganizationLayout() {
        treeLayout.setVisibility(View.GONE);
        overLayout.setVisibility(View.GONE);
        orgLayout.setVisibility(View.VISIBLE);
    }

    public void showOverLayout() {
        treeLayout.setVisibility(View.GONE);
        overLayout.setVisibility(View.VISIBLE);
        orgLayout.setVisibility(View.GONE);
    }

    /**
     * Maps char 12288 to 32 and lowers every char strictly between 65280 and 65375 by 65248, for
     * example 65297 becomes 49; all other chars are left unchanged.
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * Reloads with the loading view, as on first start.
     */
    @Override
    public void retry() {
        super.retry();
        loadData(0);
    }

    /**
     * A successful ContactsGroupActivity result is passed on to this screen's caller, and the
     * screen closes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == DIALOG_ID_GROUP_SUBJECT
                && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    private class SelectContactGroupCallTask extends HttpPostTask {

        /**
         * Builds the attendee array with the user at index 0 and each contact at its index plus
         * one, then adds the request parameters. A JSONException is only logged, so some
         * parameters may not be added.
         */
        public void setData(final List<ContactInfo> contactList) {
            try {
                JSONArray attendees = new JSONArray();
                final ProfileDO profile = ProfileDO.getInstance();
                JSONObject selfAttendee = new JSONObject();
                selfAttendee.put("name", profile.name);
                selfAttendee.put("phone", profile.uid);
                selfAttendee.put("sms", profile.uid);
                selfAttendee.put("email", profile.email);
                attendees.put(0, selfAttendee);

                for (int i = 0; i < contactList.size(); i++) {
                    JSONObject attendee = new JSONObject();
                    ContactInfo contact = contactList.get(i);
                    attendee.put("name", contact.name);
                    attendee.put("phone", contact.tele);
                    attendee.put("sms", contact.tele);
                    attendee.put("email", contact.email);
                    attendees.put(i + 1, attendee);
                }
                int m = contactList.size() + 1;
                addNameValuePair("subject", "groupcall");//群组对讲主题
                addNameValuePair("length", "1200000");
                // The size counts the user too, with a minimum of 3: one contact gives m = 2, sent
                // as 3; five contacts give 6.
                addNameValuePair("size", m < 3 ? 3 + "" : m + "");//群组对讲成员数，至少为3
                addNameValuePair("attendees", attendees.toString());//人员属性
            } catch (JSONException e) {
                MyLogger.getLogger(SelectApproverActivity.class.getName()).e("", e);
            }
        }

        /**
         * Turns the button back on and hides the waiting dialog first. Then it saves the session
         * cookie on HTTP 200 and shows a success or no-resource toast; every other path, parse
         * errors included, ends in the general failure toast.
         */
        @Override
        protected void onPostExecute(String result) {

            int responseCode = getResponseCode();
            yesBtnLayout.setEnabled(true);
            hideWaitingDialog();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                RCSSharedPreferences.putString("eas_session_cookie",
                        mSessionCookie == null ? "" : mSessionCookie);
                try {
                    JSONObject responseJson = new JSONObject(result);
                    int status = responseJson.getInt("status");
                    // Status 1 means success; otherwise a resultcode of "11030" in "data" selects
                    // the no-resource message. A missing "data" object makes getJSONObject throw,
                    // which leads to the failure toast.
                    if (status == 1) {
                        Toast.makeText(getApplication(), R.string.hint_create_groupcall_suc, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        JSONObject data = responseJson.getJSONObject("data");
                        if (data != null) {
                            String resultcode = data.getString("resultcode");
                            if (resultcode != null && resultcode.equals("11030")) {
                                Toast.makeText(getApplication(), R.string.hint_create_groupcall_no_resource, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLogger.getLogger(SelectApproverActivity.class.getName()).e("GroupCallHttpPostTask error response content:" + result, e);
                }
            }
            Toast.makeText(getApplication(), R.string.hint_create_groupcall_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new loading dialog is made on each call; while it shows, the confirm button is disabled
     * and dimmed.
     */
    private void showWaitingDialog() {

        mWaitingDialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_create_groupcall),
                false, null);

        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
            yesBtnLayout.setEnabled(false);
            yesBtn.setAlpha((float) 0.6);
            yesBtn.setTextColor(getResources().getColor(R.color.cor1));
        }

    }

    /**
     * Only a dialog that is still showing is dismissed and dropped, and only then are the button's
     * opacity and enabled state restored.
     */
    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
            yesBtn.setAlpha((float) 1.0);
            yesBtnLayout.setEnabled(true);
            yesBtn.setTextColor(getResources().getColor(R.color.cor1));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);

    }

    /**
     * Contact data changed, so the lists reload without covering them with the loading view.
     */
    @Override
    public void IContactObserver_LoadFinish() {
        MyLogger.getLogger(getLocalClassName()).d("数据更新了！");
        loadData(1);
    }

    @Override
    public void IContactObserver_FirstLoadFinish() {
        MyLogger.getLogger(getLocalClassName()).d("数据更新了！");
        loadData(1);
    }

    private SelectCallBack mSelectCallBack = new SelectCallBack() {

        // Picking any contact ends the screen at once: name, tele and imag go to
        // PluginCenterHei.setApprover, and the uid argument is not used.
        @Override
        public void onSelected(String uid, ContactInfo contact) {
            PluginCenterHei.setApprover(contact.name, contact.tele, contact.imag);
            finish();
        }

        @Override
        public void hideSearchLayout() {
            // After 500 ms it hides the overlay and clears the field. setText("") runs
            // afterTextChanged, which shows the overlay for the empty key. The clearFocus that
            // follows hides it again through the focus listener when the field had focus, and then
            // the keyboard is closed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overLayout.setVisibility(View.GONE);
                    mcontact_list_select_search_input.setText("");
                    mcontact_list_select_search_input.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mcontact_list_select_search_input.getWindowToken(), 0);
                }
            }, 500);
        }
    };
}
