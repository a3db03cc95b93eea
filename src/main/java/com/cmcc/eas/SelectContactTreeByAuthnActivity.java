/*
 * Lets the user pick contacts and hands the picks back to the calling screen. There are three ways
 * to pick: a tree of favourites and my departments, an organization tree with a breadcrumb bar,
 * and a delayed search. All three list adapters share one resultMap and one SelectCallBack, which
 * limits the picks, keeps a row of avatar chips in step and redraws every list. onCreate must run
 * its steps in a fixed order, and loading goes through a Handler with messages 0, 1 and 2, where 1
 * comes from a worker thread. The OK tap returns the picks as AuthnContactInfo, and a subject
 * dialog plus createGroup can start a multi-user chat.
 */
package com.cmcc.eas;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsQueryListener;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsGroupActivity;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.contact.activity.base.BaseActivity;
import com.evrerel.ercs.contact.activity.base.BaseView;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.contact.adapter.selectcontact.ContactTreeAdapter;
import com.evrerel.ercs.contact.adapter.selectcontact.SelectContactAdapter;
import com.evrerel.ercs.contact.adapter.selectcontact.SelectContactMyDepartmentAdapter;
import com.evrerel.ercs.contact.adapter.selectcontact.SelectContactSearchAdapter;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.contact.bean.Node;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.RCSCountDownTimer;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactTreeByAuthnActivity extends BaseActivity implements OnItemClickListener, OnClickListener {
    private static final MyLogger logger = MyLogger.getLogger("SelectContactTreeByAuthnActivity");
    /**
     * Cap used when the intent has no INTENT_MAX_SELECTED_MOST extra; max_select_num is checked in
     * the group-message branch of the OK tap.
     */
    private static final int DEFAULT_MAX_NUM = 10;
    /**
     * Set from the tokenId extra in getDataFromActivity; empty until that runs.
     */
    private String tokenId = "";
    private ListView treeListView;
    private ListView departmentListView;
    private LinearLayout groupEntryLayout, orgEntryLayout;
    private TextView yesBtn;
    private RelativeLayout yesBtnLayout;
    /**
     * Built on the first keystroke with 200 and a task that posts doSearch; every later text
     * change reuses it and calls countDown again.
     */
    private RCSCountDownTimer rcsCountDownTimer = null;
    private TextView titleBackView;
    /**
     * Raw search text stored by afterTextChanged; doSearch and queryFinished both read it, so a
     * result is bound with whatever key is current when it arrives.
     */
    private String mSearchKey;
    private RelativeLayout searchLayout;
    private EditText mcontact_list_select_search_input;// 搜索编辑框
    private ImageButton mcontact_list_select_clear;// 清除按钮

    /**
     * Cover view shown while the search box has focus and no text; touching it hides the keyboard
     * and the cover.
     */
    private View overLayout;

    private LinearLayout treeLayout;

    private ListView searchResultListView;

    /**
     * Parent node of the favourites/my-department tree, rebuilt on every message 1.
     */
    private Node rootNode;
    private SelectContactAdapter mAdapter;
    private SelectContactSearchAdapter mSearchAdapter;
    private SelectContactMyDepartmentAdapter departmentAdapter;

    /**
     * Contacts the caller passed under the contactInfo extra. They are not in resultMap and get no
     * chips, but the OK tap appends them, cast to ContactInfo, to the result.
     */
    private ArrayList<Parcelable> mDefaultSelectedList;

    /**
     * Breadcrumb organizations. Index i here matches the label at textViewList index i, and each
     * label's tag holds i, so every add or remove must touch both lists at the same index.
     */
    private List<ContactOrganization> orgList;
    private List<TextView> textViewList;

    private LinearLayout navigationLayout;

    private LinearLayout orgLayout;

    /**
     * Static, so it is replaced with a fresh empty list each time initData runs.
     */
    public static ArrayList<ContactInfo> mailContactList;

    private ContactsQueryListener mQueryListener;

    /**
     * 从通讯录 收藏的联系人
     */
    private ContactOrganization collectOrg = null;

    /**
     * Written on the worker thread just before message 1 is sent, then read in the message 1
     * branch on the main thread.
     */
    private List<ContactOrganization> departmentOrg = null;

    /**
     * Top-level entries of the my-department tree: favourites first when they have contacts, then
     * every organization in departmentOrg.
     */
    private List<ContactOrganization> departmentList;

    /**
     * One-shot flag. Message 1 sets it when favourites lead the list, addChildrenNodes uses the
     * five-argument Node constructor for the next contact list it meets, and then clears it.
     */
    private boolean hasCollectContact = false;

    /**
     * Current picks, shared by reference with all three adapters. Chip removal calls
     * onUndoSelected with the contact's tele, so the key the adapters pass to onSelected must be
     * that same value.
     */
    private HashMap<String, ContactInfo> resultMap;

    /**
     * Set when a sub-organization is opened from the my-department tree, so the organization entry
     * knows to rebuild the breadcrumb from the root.
     */
    private boolean isFromSubOrg = false;

    private LinearLayout picLayout;
    private FrameLayout picView;
    /**
     * Avatar chips keyed by contact.tele, kept in step with resultMap by addPicItem and
     * delPicItem.
     */
    private HashMap<String, RoundImageView> imageViewMap;

    /**
     * Stays true until the chip row first grows wider than 280 dp. scrollViewMinWidth keeps that
     * width, so delPicItem can return the scroll view to wrap_content once the row shrinks back to
     * it.
     */
    private boolean isFirstGetWidth = true;
    private int scrollViewMinWidth = 0;
    private boolean isSingle = false;

    /**
     * Passed to all three adapters when they are built, so it must be set by getDataFromActivity
     * before they are created.
     */
    private boolean isFromMail = false;

    public static final int MAX_GROUP_MEMBER = 100;
    public static final int MAX_MAIL_SEND_MEMBER = 300;

    /**
     * Intent extra key for the caller's limit on picks.
     */
    public static final String INTENT_MAX_SELECTED_MOST = "key_max_selected_most";
    /**
     * Required extra. If it is missing or -1, getDataFromActivity finishes the activity.
     */
    public static final String INTENT_REQUEST_FROM_KEY = "key_request_from";
    /**
     * Values a caller puts under INTENT_REQUEST_FROM_KEY. They decide whether the group entry is
     * visible, what the OK tap returns, and how createGroup opens the chat.
     */
    public static final int REQ_FROM_MESSAGE_MULTI = 99;
    public static final int REQ_FROM_MESSAGE_1V1 = 100;
    public static final int REQ_FROM_MESSAGE_GROUP = 101;
    public static final int REQ_FROM_MAIL_TO = 102;
    public static final int REQ_FROM_MAIL_CC = 103;
    public static final int REQ_FROM_MAIL_BCC = 104;
    public static final int REQ_FROM_MESSAGE_REPLY = 105;
    public static final int REQ_FROM_MESSAGE_GROUP_CALL = 106;

    public static final int RESULT_CODE_TO_MAIL = 107;

    private int mRequestFrom = -1;
    /**
     * Equals 1000, so the two progress dialog ids are 1001 and 1002. The same value is the request
     * code for ContactsGroupActivity, and onActivityResult checks for it.
     */
    private final int DIALOG_ID_GROUP_SUBJECT = 0x03E8;
    private final int DIALOG_ID_GROUP_PROGRESS = DIALOG_ID_GROUP_SUBJECT + 1;
    private final int DIALOG_ID_ADD_PROGRESS = DIALOG_ID_GROUP_SUBJECT + 2;

    private Dialog mWaitingDialog;

    private String mForwardMessage;

    private StringBuilder builder;
    /**
     * Created during construction on the main thread. The search task and the delayed finish post
     * to it so their work runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The one callback the adapters use to change the selection. It updates resultMap, the chip
     * row and all three lists together.
     */
    private SelectContactTreeActivity.SelectCallBack mSelectCallBack = new SelectContactTreeActivity.SelectCallBack() {

        @Override
        public SelectResultType onSelected(String uid, ContactInfo contact) {
            // Picking an existing uid again changes nothing and returns CONTAIN, so the limit
            // check and chip creation only run for new entries.
            if (resultMap.containsKey(uid)) {
                return SelectResultType.CONTAIN;
            }
            // The limit here is MAX_GROUP_MEMBER (100), not max_select_num. With 100 picks stored,
            // the 101st is refused with a toast whatever the caller passed.
            if (resultMap.size() >= MAX_GROUP_MEMBER) {
                Toast.makeText(mContext, String.format(getString(R.string.group_select_max_num), MAX_GROUP_MEMBER),
                        Toast.LENGTH_SHORT).show();
                return SelectResultType.MAX_NUM;
            }
            // The map is updated before the lists redraw, so their rows read the new state; the
            // chip is added last.
            resultMap.put(uid, contact);
            notifyAdapterChange();
            addPicItem(contact);
            return SelectResultType.SUCCESS;
        }

        @Override
        public SelectResultType onUndoSelected(String uid) {
            // An unknown uid returns NOT_CONTAIN and leaves the map, chips and lists untouched.
            if (resultMap.containsKey(uid)) {
                resultMap.remove(uid);
                delPicItem(uid);
                notifyAdapterChange();
                return SelectResultType.SUCCESS;
            }
            return SelectResultType.NOT_CONTAIN;
        }

        @Override
        public void refreshView() {
            // An empty map restores the plain OK label; otherwise the count appears in
            // parentheses, e.g. three picks show 3.
            if (resultMap.size() <= 0) {
                yesBtn.setText(R.string.ok);
            } else {
                yesBtn.setText("确定(" + resultMap.size() + ")");
            }
        }

        @Override
        public boolean isCheckBoxEnable(String phone) {
            // Every row can be checked; no number is filtered out.
            return true;
        }

        @Override
        public void hideSearchLayout() {
        }
    };

    /**
     * The order matters. initViews finds the views that getDataFromActivity (inside initData)
     * shows or hides, initData builds the adapters that loadData later binds, and listeners come
     * last. If getDataFromActivity calls finish, the remaining steps still run for this call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tree_activity);
        initViews();
        initData();
        bindData();
        loadData();
        bindListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This activity is the item-click listener for all three lists; onItemClick tells them apart
     * by adapter type.
     */
    @Override
    public void bindListener() {
        super.bindListener();
        treeListView.setOnItemClickListener(this);
        yesBtnLayout.setOnClickListener(this);
        groupEntryLayout.setOnClickListener(this);
        orgEntryLayout.setOnClickListener(this);
        searchResultListView.setOnItemClickListener(this);
        mcontact_list_select_clear.setOnClickListener(this);
        departmentListView.setOnItemClickListener(this);
    }

    /**
     * Finds the views, makes the OK button and search bar visible, then installs the search
     * watchers and the cover touch handler.
     */
    @Override
    public void initViews() {
        super.initViews();
        treeListView = (ListView) findViewById(R.id.tree_list);
        groupEntryLayout = (LinearLayout) findViewById(R.id.tv_select_group);
        orgEntryLayout = (LinearLayout) findViewById(R.id.tv_select_organization);
        yesBtn = (TextView) findViewById(R.id.contacts_ok_btn);
        yesBtnLayout = (RelativeLayout) findViewById(R.id.contacts_ok_btn_layout);
        yesBtnLayout.setVisibility(View.VISIBLE);
        titleBackView = (TextView) findViewById(R.id.titlebar_title_name);
        ((TextView) mBaseView.findViewById(R.id.titlebar_title_name)).setText(R.string.select_contacts_list);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search_bar);
        searchLayout.setVisibility(View.VISIBLE);
        // 搜索相关
        mcontact_list_select_search_input = (EditText) findViewById(R.id.contact_list_select_search_input);
        mcontact_list_select_clear = (ImageButton) findViewById(R.id.contact_list_select_clear);
        overLayout = findViewById(R.id.over_lay);
        treeLayout = (LinearLayout) findViewById(R.id.tree_lay);
        searchResultListView = (ListView) findViewById(R.id.search_tree_list);
        navigationLayout = (LinearLayout) findViewById(R.id.nagi_layout);
        orgLayout = (LinearLayout) findViewById(R.id.org_lay);
        picLayout = (LinearLayout) findViewById(R.id.pic_layout);
        picView = (FrameLayout) findViewById(R.id.pic_view);
        departmentListView = (ListView) findViewById(R.id.department_list);
        // These three calls come after all lookups because their listeners use the search input,
        // the cover and the result list.
        buildSearchListener();
        setSearchMode();
        touchEvent();
    }

    /**
     * Builds the shared containers before the adapters, because each adapter receives the same
     * resultMap and callback.
     */
    private void initData() {
        getDataFromActivity(); // 得到从上个界面过来的信息
        mailContactList = new ArrayList<ContactInfo>();
        resultMap = new HashMap<String, ContactInfo>();
        orgList = new ArrayList<ContactOrganization>();
        textViewList = new ArrayList<TextView>();
        departmentList = new ArrayList<ContactOrganization>();
        imageViewMap = new HashMap<String, RoundImageView>();

        mSearchAdapter = new SelectContactSearchAdapter(this, resultMap, mSelectCallBack, isFromMail);
        mAdapter = new SelectContactAdapter(this, resultMap, mSelectCallBack, isFromMail);
        departmentAdapter = new SelectContactMyDepartmentAdapter(this, resultMap, mSelectCallBack, isFromMail);
    }

    /**
     * Redraws all three lists, since any of them may show a row whose checked state just changed.
     */
    private void notifyAdapterChange() {
        mAdapter.notifyDataSetChanged();
        mSearchAdapter.notifyDataSetChanged();
        departmentAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a breadcrumb label for org unless a crumb with the same tag exists, which makes adding
     * the root again on reload a no-op. The new label's index is the current size: with crumbs
     * [Root, Sales], adding Team gets tag 2. Older labels switch to colour cor2, while the new one
     * keeps cor4 as the current level.
     */
    private void addNavigationItem(ContactOrganization org) {
        if (org == null) {
            return;
        }
        for (ContactOrganization temp : orgList) {
            if (temp.getTag().equals(org.getTag())) {
                return;
            }
        }
        final int j = textViewList.size();
        TextView tv = new TextView(mContext);
        tv.setTag(j);// 标识
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setText(org.getName());
        tv.setTextColor(getResources().getColor(R.color.cor4));
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        int oneDp2Px = Utility.dip2px(mContext, 1);
        // The first (root) label gets 16 dp of left padding and keeps its arrow. Each later label
        // starts without an arrow and gives one to the label before it.
        if (j == 0) {// 如果是第一个项 则左边要空一部分
            tv.setPadding((16 * oneDp2Px), 0, 0, 0);
            showTextViewRightIcon(tv);
        } else {
            // 如果不是第一个项 显示上一个项的右侧箭头
            tv.setPadding((5 * oneDp2Px), 0, 0, 0);
            hideTextViewRightIcon(tv);
            showTextViewRightIcon(textViewList.get(j - 1));
        }
        tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping label k trims both lists back to k+1 items. For example, tapping index 0
                // of three labels removes index 2, then index 1, working from the end so the
                // remaining indexes stay valid.
                int index = (Integer) v.getTag();
                // 从当前位置到最末尾的项都删除
                for (int n = textViewList.size() - 1; n > index; n--) {
                    navigationLayout.removeView(textViewList.get(n));
                    textViewList.remove(n);
                    orgList.remove(n);
                }
                textViewList.get(index).setTextColor(mContext.getResources().getColor(R.color.cor4));
                // The root label keeps its arrow. Any other label loses its arrow once it becomes
                // the last one.
                if (index > 0) {
                    hideTextViewRightIcon(textViewList.get(index));
                }
                // Rebinds the organization list to the tapped level.
                mAdapter.bindData(orgList.get(index));
                mAdapter.notifyDataSetChanged();
            }
        });
        // 将前面的项恢复为普通字体颜色
        for (int i = 0; i < textViewList.size(); i++) {
            // Previous labels get the normal colour; the label added below keeps cor4 as the
            // current level.
            textViewList.get(i).setTextColor(mContext.getResources().getColor(R.color.cor2));
        }
        textViewList.add(tv);
        orgList.add(org);
        navigationLayout.addView(tv);
        // Scrolls the breadcrumb so the new label is in view.
        setScrollerPosition(navigationLayout);
    }

    private void showTextViewRightIcon(TextView tv) {
        int oneDp2Px = Utility.dip2px(mContext, 1);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                mContext.getResources().getDrawable(R.drawable.address_icon_next), null);
        tv.setCompoundDrawablePadding(5 * oneDp2Px);
    }

    private void hideTextViewRightIcon(TextView tv) {
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Measures the row with UNSPECIFIED specs, so its full content width is known before layout.
     * After 100 ms it scrolls the parent HorizontalScrollView to the width of its first child,
     * which brings the end into view. The layout's parent must be a HorizontalScrollView or the
     * cast fails.
     */
    private void setScrollerPosition(LinearLayout layout) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(w, h);
        final HorizontalScrollView hsView = (HorizontalScrollView) layout.getParent();
        final int hswidth = hsView.getChildAt(0).getMeasuredWidth();
        // The delay lets the pending layout pass finish first. HorizontalScrollView.scrollTo
        // clamps a target past the end to the largest valid scroll.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hsView.scrollTo(hswidth, 0);
            }
        }, 100);
    }

    /**
     * 加图标
     */
    private void addPicItem(ContactInfo contact) {
        // Adds a 41 dp round avatar for the contact to the chip row, keyed and tagged by
        // contact.tele. Tapping the chip undoes the pick through the same callback the lists use.
        RoundImageView imageView = new RoundImageView(mContext);
        int oneDp2Px = Utility.dip2px(mContext, 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(41 * oneDp2Px, 41 * oneDp2Px);
        int j = imageViewMap.size();
        // First chip: pads the row and the search box and removes the search icon from the input.
        // delPicItem reverses this when the last chip is removed.
        if (j == 0) {
            lp.leftMargin = 8 * oneDp2Px;
            picView.setPadding(8 * oneDp2Px, 0, 0, 0);
            mcontact_list_select_search_input.setPadding(9 * oneDp2Px, 0, 0, 3 * oneDp2Px);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            lp.leftMargin = 8 * oneDp2Px;
        }
        imageView.setLayoutParams(lp);
        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String uid = (String) v.getTag();
                // refreshView runs only on success, to update the OK count; the lists were already
                // redrawn inside onUndoSelected.
                if (mSelectCallBack.onUndoSelected(uid) == SelectResultType.SUCCESS) {
                    mSelectCallBack.refreshView();
                }
            }
        });
        // Keyed by tele; delPicItem later looks the chip up with the uid from onUndoSelected.
        imageViewMap.put(contact.tele, imageView);
        picLayout.addView(imageView);
        contact.showAvatar(imageView, mContext);
        // The click handler reads this tag on later taps, so setting it after showAvatar is
        // enough.
        imageView.setTag(contact.tele);
        // 头像区域宽度超过280dp后固定scrollView的宽度
        if (isFirstGetWidth) {
            final int picLayoutWidth = picLayout.getWidth();
            if (picLayoutWidth > 280 * oneDp2Px) {
                scrollViewMinWidth = picLayoutWidth;
                HorizontalScrollView scroll = (HorizontalScrollView) picLayout.getParent();
                scroll.getLayoutParams().width = picLayoutWidth;
                isFirstGetWidth = false;
            }
        }
        setScrollerPosition(picLayout);
    }

    /**
     * Removes the chip for uid. When it was the last chip, the row padding, the input padding and
     * the search icon go back to their empty-state values.
     */
    private void delPicItem(String uid) {
        ImageView temp = imageViewMap.get(uid);
        picLayout.removeView(temp);
        imageViewMap.remove(uid);
        if (imageViewMap.size() == 0) {
            picView.setPadding(0, 0, 0, 0);
            int oneDp2Px = Utility.dip2px(mContext, 1);
            mcontact_list_select_search_input.setPadding(16 * oneDp2Px, 0, 0, 3 * oneDp2Px);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(
                    R.drawable.public_icon_content_search), null, null, null);
        }
        // 删除图标的时候scrollView进行wrap_content的适配
        final int picLayoutWidth = picLayout.getWidth();
        // If the row is no wider than the fixed width, the scroll view returns to wrap_content and
        // the 280 dp check runs again on the next add.
        if (picLayoutWidth <= scrollViewMinWidth) {
            isFirstGetWidth = true;
            HorizontalScrollView scroll = (HorizontalScrollView) picLayout.getParent();
            scroll.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Removes every chip view and map entry; resultMap and the search-box padding are left as they
     * are.
     */
    private void clearPicLayout() {
        picLayout.removeAllViews();
        imageViewMap.clear();
    }

    /**
     * A touch anywhere on the cover ends search mode: the keyboard hides, the input loses focus
     * and the cover goes away.
     */
    private void touchEvent() {
        overLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod(mcontact_list_select_search_input);
                mcontact_list_select_search_input.clearFocus();
                overLayout.setVisibility(View.GONE);
                // Returning true consumes the touch, so it does not reach the views under the
                // cover.
                return true;
            }
        });
    }

    private void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Ties the cover and result list to the search box and starts a delayed query on every text
     * change.
     */
    private void setSearchMode() {
        mcontact_list_select_search_input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String key = mcontact_list_select_search_input.getText().toString().trim();
                // The text is trimmed here, so a focused box holding only spaces still shows the
                // cover.
                if (hasFocus && TextUtils.isEmpty(key)) {
                    overLayout.setVisibility(View.VISIBLE);
                } else {
                    overLayout.setVisibility(View.GONE);
                }
            }
        });
        mcontact_list_select_search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The untrimmed text is stored, so a key of only spaces shows the result list and
                // is searched.
                mSearchKey = s.toString();
                if (!TextUtils.isEmpty(mSearchKey)) {
                    overLayout.setVisibility(View.GONE);
                    searchResultListView.setVisibility(View.VISIBLE);
                } else {
                    overLayout.setVisibility(View.VISIBLE);
                    searchResultListView.setVisibility(View.GONE);
                }
                // Old results are cleared right away, before the new query returns. The adapter is
                // attached here if no query result has attached it yet.
                if (mSearchAdapter != null) {
                    if (!mSearchAdapter.isShowListEmpty()) {
                        mSearchAdapter.clearShowList();
                        if (searchResultListView.getAdapter() == null) {
                            searchResultListView.setAdapter(mSearchAdapter);
                        }
                        mSearchAdapter.notifyDataSetChanged();
                    }
                }
                // The task posts to mHandler so doSearch runs on the main thread, and it skips the
                // search once the activity is finishing.
                if (rcsCountDownTimer == null) {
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
     * An empty key is not searched. Results arrive through mQueryListener.queryFinished.
     */
    private void doSearch() {
        if (!TextUtils.isEmpty(mSearchKey)) {
            contactsUtil.startQuery(mSearchKey, mQueryListener);
        }
    }

    /**
     * Copies the selected nodes of the search list's adapter into a new list, or returns an empty
     * list when no adapter is attached. The attached adapter must be a ContactTreeAdapter for the
     * cast to work.
     */
    public List<Node> getSelectedSearchResult() {
        List<Node> nodes = new ArrayList<Node>();
        if (((ContactTreeAdapter) searchResultListView.getAdapter()) != null) {
            for (int i = 0; i < ((ContactTreeAdapter) searchResultListView.getAdapter()).getSelectedNodes().size(); i++) {
                nodes.add(((ContactTreeAdapter) searchResultListView.getAdapter()).getSelectedNodes().get(i));
            }
        }
        return nodes;
    }

    /**
     * On the first result the adapter is bound before being attached; later results clear the
     * previous rows, then bind the new ones.
     */
    private void buildSearchListener() {
        mQueryListener = new ContactsQueryListener() {

            @Override
            public void queryFinished(List<ContactInfo> contactList) {
                if (searchResultListView.getAdapter() == null) {
                    mSearchAdapter.bindSearchData(contactList, mSearchKey);
                    searchResultListView.setAdapter(mSearchAdapter);
                } else {
                    mSearchAdapter.clearShowList();
                    mSearchAdapter.bindSearchData(contactList, mSearchKey);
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
     * Reads the caller's extras and sets the mode flags, the title and the group-entry visibility.
     * Because finish does not return from onCreate, the following setup steps still run after an
     * early finish here.
     */
    @SuppressWarnings("unchecked")
    private void getDataFromActivity() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // 提前判断调用此Activity的来源
        mRequestFrom = intent.getIntExtra(INTENT_REQUEST_FROM_KEY, -1);
        if (mRequestFrom == -1) {
            finish();
            return;
        }
        tokenId = intent.getStringExtra("tokenId");
        // The caller's pick limit, used by the group-message branch of the OK tap.
        max_select_num = intent.getIntExtra(INTENT_MAX_SELECTED_MOST, DEFAULT_MAX_NUM);
        switch (mRequestFrom) {
            case REQ_FROM_MESSAGE_1V1:
            case REQ_FROM_MESSAGE_GROUP:
            case REQ_FROM_MESSAGE_REPLY: {
                // Single mode applies to replies, and to one-to-one when a forward_message extra
                // is present.
                if(mRequestFrom == REQ_FROM_MESSAGE_REPLY || (mRequestFrom == REQ_FROM_MESSAGE_1V1 && getIntent().getStringExtra("forward_message")!= null )){
                    isSingle = true;
                }
                // The group entry is offered only when there is no contribution_id extra.
                if(getIntent().getStringExtra("contribution_id") == null){
                    groupEntryLayout.setVisibility(View.VISIBLE);
                    titleBackView.setText(R.string.select_contacts_list);
                }else{
                    groupEntryLayout.setVisibility(View.GONE);
                }
                
                break;
            }

            case REQ_FROM_MAIL_TO:
            case REQ_FROM_MAIL_CC:
            case REQ_FROM_MAIL_BCC:
                // TO, CC and BCC set the mail flag.
                isFromMail = true;
                groupEntryLayout.setVisibility(View.GONE);
                break;
            default:
                groupEntryLayout.setVisibility(View.GONE);
                break;
        }
        // A titleName extra replaces the title and hides the group entry, overriding whatever the
        // switch above set.
        mDefaultSelectedList = intent.getParcelableArrayListExtra("contactInfo");
        mForwardMessage = intent.getStringExtra("forward_message");
        String titleName = intent.getStringExtra("titleName");
        if (!TextUtils.isEmpty(titleName)) {
            titleBackView.setText(titleName);
            groupEntryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 根据入口设置是否单选
     */
    private void setTreeMode() {
        // Other request codes leave isSingle as it was.
        switch (mRequestFrom) {
            case REQ_FROM_MESSAGE_REPLY:
            case REQ_FROM_MESSAGE_1V1:
                isSingle = true;
                break;
            case REQ_FROM_MESSAGE_GROUP:
                isSingle = false;
                break;
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // All loading runs through handler, so each call restarts the whole sequence from message
        // 0. This covers the first load, retry and the contact load-finish callbacks.
        handler.sendEmptyMessage(0);
    }

    /**
     * Shows org in the organization list and appends it to the breadcrumb; a null org changes
     * neither. Callers clear the breadcrumb first when org should become the first crumb.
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
     * Clears the labels and both lists together, so their indexes stay aligned.
     */
    private void clearNavigationData() {
        navigationLayout.removeAllViews();
        textViewList.clear();
        orgList.clear();
    }

    /** 通讯录加载完成时重新加载数据 */
    @Override
    public void IContactObserver_LoadFinish() {
        // Reloading rebuilds the department tree. The root breadcrumb is not duplicated because
        // addNavigationItem skips known tags, and the list stays at the last breadcrumb's level.
        loadData();
    }

    /**
     * Reloads the same way as a later load-finish.
     */
    @Override
    public void IContactObserver_FirstLoadFinish() {
        loadData();
    }

    /**
     * 获取收藏的联系人
     */
    private void getCollectListData() {
        // Runs on the loader thread. Builds a made-up organization of favourites that holds only
        // contacts passing getContactVisibility. A cursor with no rows gives an empty list, which
        // message 1 treats as having no favourites.
        ContactOrganization org = null;
        Cursor contactCursor = getContentResolver().query(RcsContract.Contact2.CONTACT_URI_COLLECT, null, null, null, null);
        if (contactCursor != null) { // 获取到收藏人员
            org = new ContactOrganization();
            org.setName(getString(R.string.commoncontacts));
            List<ContactInfo> contactList = new ArrayList<ContactInfo>();
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop body
            // is skipped.
            contactCursor.moveToFirst();
            while (!contactCursor.isAfterLast()) {
                ContactInfo contact = contactsUtil.getContactInfoFromCursor(contactCursor);

                if (ContactsUtil.getInstance(SelectContactTreeByAuthnActivity.this).getContactVisibility(contact.position,
                        contact.organization_path)) {
                    contactList.add(contact);
                }
                contactCursor.moveToNext();
            }
            org.setContactList(contactList);
        }
        // Assigned even when null, which drops favourites from any earlier load.
        collectOrg = org;
        if (contactCursor != null) {
            contactCursor.close();
        }
    }

    /**
     * Builds tree nodes under parent, depth first: contacts become leaves, then each
     * sub-organization gets a node with its own contacts and sub-organizations. The last child is
     * marked last, and a contact only gets that mark when no organizations follow. For example,
     * with two contacts and one organization, only the organization node is last.
     */
    private void addChildrenNodes(Node parent, List<ContactInfo> contactList, List<ContactOrganization> list) {
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                ContactInfo contactInfo = contactList.get(i);
                Node node;
                if (hasCollectContact) {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo, true);
                } else {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo);
                }

                // The last contact counts as last only when list is null or empty.
                if ((i == contactList.size() - 1) && ((list == null) || (list.size() == 0))) {
                    node.setIsLast(true);
                }
                parent.add(node);
                node.setParent(parent);
            }
            // Cleared only after a non-null contact list, so the favourites flag reaches the
            // favourites contacts even though the root call passes null.
            hasCollectContact = false;
        }
        if (list != null) {
            for (int j = 0; j < list.size(); j++) {
                ContactOrganization organization = list.get(j);
                Node node = new Node(organization.getName(), false);
                node.setOrganization(organization);
                parent.add(node);
                node.setParent(parent);
                if (j == (list.size() - 1)) {
                    node.setIsLast(true);
                }
                // Recursion depth follows the depth of the organization data.
                addChildrenNodes(node, organization.getContactList(), organization.getOrganizationList());
            }
        }
    }

    // 0: 开始加载 1: 收藏联系人和我的部门加载完成 2: 加载组织架构根节点
    private Handler handler = new Handler() {
        // Runs on the main thread. Message 0 shows the loading view and, when a root organization
        // exists, starts the worker and sends 2 at once, so the organization tree is bound before
        // favourites and departments arrive as message 1. Message 1 also clears the loading view;
        // with no root, no further message is sent.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: // 开始加载数据
                    setViewType(BaseView.ViewFlag.LOADING, BaseView.ViewType.BASE);
                    logger.i("===开始加载加载！");
                    ContactOrganization root = ContactsUtil.getInstance(mContext).getRootOrganization();
                    if (root != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getCollectListData();
                                departmentOrg = contactsUtil.getMyDepartment();
                                handler.sendEmptyMessage(1);
                            }
                        }).start();
                        handler.sendEmptyMessage(2);
                    }
                    break;

                case 1:
                    // Rebuilt from empty on every message 1, so reloads never duplicate entries.
                    departmentList.clear();
                    // 有收藏的联系人时先显示常用联系人
                    if ((collectOrg != null) && (collectOrg.getContactList() != null) && (collectOrg.getContactList().size() > 0)) {
                        // The favourites entry comes first and sets hasCollectContact for its
                        // contact nodes.
                        departmentList.add(collectOrg);
                        hasCollectContact = true;
                    }
                    if (departmentOrg != null) {
                        departmentList.addAll(departmentOrg);
                    }
                    if (departmentList.size() <= 0) {
                        departmentListView.setVisibility(View.GONE);
                    } else {
                        departmentListView.setVisibility(View.VISIBLE);
                        rootNode = new Node("我的部门");
                        // Passing null contacts makes every top-level child an organization node.
                        addChildrenNodes(rootNode, null, departmentList);
                        if ((departmentOrg != null) && (departmentOrg.size() == 1)) {
                            departmentAdapter.setCollapseNode(rootNode, 2);
                        } else {
                            departmentAdapter.setCollapseNode(rootNode, 2);
                        }
                        // The adapter is attached once; later loads only rebind the node tree and
                        // notify.
                        if (departmentListView.getAdapter() == null) {
                            departmentListView.setAdapter(departmentAdapter);
                        }
                        departmentAdapter.notifyDataSetChanged();
                    }
                    // Clears the loading view that message 0 showed.
                    setViewType(BaseView.ViewFlag.NONE, BaseView.ViewType.BASE);// 去掉一开始的加载中
                    break;

                case 2:
                    ContactOrganization rootOrg = ContactsUtil.getInstance(mContext).getRootOrganization();
                    if (rootOrg != null) {
                        // A reload keeps the breadcrumb: its organizations are read again by tag, and the
                        // list shows the last crumb's level.
                        for (int i = 0; i < orgList.size(); i++) {
                            // If an organization is not found after the reload, its old object
                            // stays in the breadcrumb.
                            ContactOrganization fresh = ContactsUtil.getInstance(mContext).getOrganizationByID(orgList.get(i).getTag());
                            if (fresh != null) {
                                orgList.set(i, fresh);
                            }
                        }
                        // With crumbs [Root, Sales] the list shows Sales; with an empty breadcrumb
                        // it shows the root.
                        mAdapter.bindData(orgList.isEmpty() ? rootOrg : orgList.get(orgList.size() - 1));
                        if (treeListView.getAdapter() == null) {
                            treeListView.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                        // Adds the root crumb when the breadcrumb is empty, as on the first load.
                        addNavigationItem(rootOrg);
                    }
                    break;
            }
        }

    };

    /**
     * Copies fourteen fields of contactInfo into a new AuthnContactInfo; any other fields keep
     * AuthnContactInfo's defaults.
     */
    private AuthnContactInfo getAuthnContactInfoByContactInfo(ContactInfo contactInfo) {
        AuthnContactInfo authnContactInfo = new AuthnContactInfo();
        authnContactInfo.actionType = contactInfo.actionType;
        authnContactInfo.email = contactInfo.email;
        authnContactInfo.imag = contactInfo.imag;
        authnContactInfo.lookupKey = contactInfo.lookupKey;
        authnContactInfo.lookupType = contactInfo.lookupType;
        authnContactInfo.name = contactInfo.name;
        authnContactInfo.organization_path = contactInfo.organization_path;
        authnContactInfo.organizationName = contactInfo.organizationName;
        authnContactInfo.pinyin = contactInfo.pinyin;
        authnContactInfo.position = contactInfo.position;
        authnContactInfo.shortnum = contactInfo.shortnum;
        authnContactInfo.tele = contactInfo.tele;
        authnContactInfo.uid = contactInfo.uid;
        authnContactInfo.weight = contactInfo.weight;
        return authnContactInfo;
    }

    private class SelectContactGroupCallTask extends HttpPostTask {
        /**
         * Puts the user's profile at index 0 of attendees and each contact at i+1, with the number
         * in both phone and sms. size counts the attendees with a minimum of 3: one contact gives
         * 2, sent as 3, and five contacts give 6. On a JSONException it logs and adds no request
         * parameters, since those are added only after the array is built.
         */
        public void setData(List<ContactInfo> contactList) {
            try {
                JSONArray attendees = new JSONArray();
                ProfileDO profile = ProfileDO.getInstance();
                JSONObject mAttendee = new JSONObject();
                mAttendee.put("name", profile.name);
                mAttendee.put("phone", profile.uid);
                mAttendee.put("sms", profile.uid);
                mAttendee.put("email", profile.email);
                attendees.put(0, mAttendee);

                for (int i = 0; i < contactList.size(); i++) {
                    JSONObject attendee = new JSONObject();
                    ContactInfo contact = contactList.get(i);
                    attendee.put("name", contact.name);
                    attendee.put("phone", contact.tele);
                    attendee.put("sms", contact.tele);
                    attendee.put("email", contact.email);
                    attendees.put(i + 1, attendee);
                }
                int count = contactList.size() + 1;
                addNameValuePair("subject", "groupcall");
                addNameValuePair("length", "1200000");
                addNameValuePair("size", count < 3 ? "3" : count + "");
                addNameValuePair("attendees", attendees.toString());

            } catch (JSONException e) {
                MyLogger.getLogger("all").e("", e);
            }

        }

        /**
         * Re-enables OK and hides the waiting dialog before anything else. On HTTP 200 it stores
         * the session cookie; status 1 means success, and resultcode 11030 in data gets its own
         * toast. Every other outcome, including a parse error or a non-200 code, ends at the
         * failure toast.
         */
        @Override
        protected void onPostExecute(String result) {
            int responseCode = getResponseCode();
            yesBtn.setEnabled(true);
            hideWaitingDialog();
            if (responseCode == HttpStatus.SC_OK) {
                // A null cookie is stored as an empty string.
                RCSSharedPreferences.putString("eas_session_cookie", mSessionCookie == null ? "" : mSessionCookie);
                try {
                    JSONObject responseJson = new JSONObject(result);
                    int status = responseJson.getInt("status");
                    if (status == 1) {
                        Toast.makeText(SelectContactTreeByAuthnActivity.this.getApplication(), R.string.hint_create_groupcall_suc, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // getJSONObject throws when data is missing; the catch below logs it and the
                    // failure toast follows.
                    JSONObject data = responseJson.getJSONObject("data");
                    if (data != null) {
                        String resultcode = data.getString("resultcode");
                        if (resultcode != null && resultcode.equals("11030")) {
                            Toast.makeText(SelectContactTreeByAuthnActivity.this.getApplication(), R.string.hint_create_groupcall_no_resource,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } catch (Exception e) {
                    MyLogger.getLogger("all").e("", e);
                    MyLogger.getLogger("all").d("response content:" + result);
                }
            }
            Toast.makeText(SelectContactTreeByAuthnActivity.this.getApplication(), R.string.hint_create_groupcall_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /* (non-Javadoc)
    * @see com.evrerel.ercs.contact.activity.base.BaseActivity#retry()
    */
    @Override
    public void retry() {
        // Restarts the whole load sequence after the base retry.
        super.retry();
        loadData();
    }

    /**
     * Handles a tap in any of the three lists. A tap in the organization list also passes the
     * adapter's current organization to addNavigationItem, which adds nothing when that
     * organization is already a crumb.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactBaseAdapter adapter = (ContactBaseAdapter) parent.getAdapter();
        if (adapter.getType() == AdapterType.SEARCH_CONTACT) {
            adapter.onItemClick(parent, view, position);
        } else if (adapter.getType() == AdapterType.SELECT_CONTACT) {
            adapter.onItemClick(parent, view, position);
            addNavigationItem(((SelectContactAdapter) adapter).getCurrentOrg());
        } else if (adapter.getType() == AdapterType.MY_DEPARTMENT) {
            // In the my-department tree, a leaf toggles its pick through the adapter and a level-1
            // node expands or collapses in place. Deeper organizations open the organization view
            // with a new breadcrumb, re-read by tag from ContactsUtil.
            Node node = ((SelectContactMyDepartmentAdapter) parent.getAdapter()).getSelectedNode(position);
            if (node != null) {
                if (node.isLeaf()) {
                    adapter.onItemClick(parent, view, position);
                } else {
                    if (node.getLevel() == 1) {// 第一层节点展开或收起
                        ((SelectContactMyDepartmentAdapter) parent.getAdapter()).expandOrCollapse(position);
                    } else {
                        treeLayout.setVisibility(View.GONE);
                        orgLayout.setVisibility(View.VISIBLE);
                        titleBackView.setText(R.string.organization);

                        ContactOrganization subOrg = node.getOrganization();
                        clearNavigationData();
                        loadCompany(ContactsUtil.getInstance(SelectContactTreeByAuthnActivity.this).getOrganizationByID(subOrg.getTag()));
                        // Marks that the breadcrumb now starts at a sub-organization, so the
                        // organization entry rebuilds it from the root.
                        isFromSubOrg = true;
                    }
                }
            }
        }
    }

    /**
     * Handles the title, search clear, organization entry, OK and group-entry clicks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // From the organization view, a title tap returns to the department tree; otherwise it
            // closes the activity.
            case R.id.titlebar_title_name:
                if (orgLayout.getVisibility() == View.VISIBLE) {
                    if (mcontact_list_select_search_input.hasFocus()) {
                        mcontact_list_select_search_input.clearFocus();
                    }
                    showMyDepartmentLayout();
                    hideInputMethod(mcontact_list_select_search_input);
                    titleBackView.setText(R.string.select_contacts_list);
                } else {
                    finish();
                }
                break;
            case R.id.contact_list_select_clear:
                // Clearing the text runs afterTextChanged, which hides the results and shows the
                // cover.
                mcontact_list_select_search_input.setText("");
                break;
            case R.id.tv_select_organization:
                treeLayout.setVisibility(View.GONE);
                orgLayout.setVisibility(View.VISIBLE);
                titleBackView.setText(R.string.organization);
                // The breadcrumb is rebuilt only after a sub-organization was opened. The flag
                // is then cleared, so later taps keep the current position.
                if (isFromSubOrg) {
                    clearNavigationData();
                    ContactOrganization root1 = ContactsUtil.getInstance(mContext).getRootOrganization();
                    loadCompany(root1);
                    isFromSubOrg = false;
                }
                break;
            case R.id.contacts_ok_btn_layout:
                // Before message 2 has bound the organization tree, the OK tap does nothing.
                if (treeListView.getAdapter() == null) {
                    return;
                }
                // Picks from resultMap come first, then the caller's preselected contacts, all
                // converted to AuthnContactInfo.
                ArrayList<AuthnContactInfo> contactList = new ArrayList<AuthnContactInfo>();
                for (ContactInfo temp : resultMap.values()) {
                    contactList.add(getAuthnContactInfoByContactInfo(temp));
                }

                if (mDefaultSelectedList != null) {
                    int size = mDefaultSelectedList.size();
                    for (int i = 0; i < size; ++i) {
                        ContactInfo contactInfo = (ContactInfo) mDefaultSelectedList.get(i);
                        if (contactInfo != null) {
                            contactList.add(getAuthnContactInfoByContactInfo(contactInfo));
                        }
                    }
                }
                // The count includes preselected contacts, so a caller's list alone passes the
                // empty check.
                int contactCount = contactList.size();
                if (contactCount < 1) {
                    Toast.makeText(SelectContactTreeByAuthnActivity.this, getString(R.string.toast_no_contact_is_selected),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the group-message entry returns here. With 4 picks and a limit of 10, the
                // list goes back under com.cmcc.eas.list with RESULT_OK and the activity closes;
                // with 11 a toast appears and the screen stays open.
                switch (mRequestFrom) {
                    case REQ_FROM_MESSAGE_1V1:
                    case REQ_FROM_MESSAGE_REPLY: {
                        break;
                    }

                    case REQ_FROM_MESSAGE_GROUP: {
                        if (contactList.size() > 0) {
                            if (contactCount >= 1 && contactCount <= max_select_num) {
                                Intent intent_for_call = new Intent();
                                intent_for_call.putExtra("com.cmcc.eas.list", contactList);
                                SelectContactTreeByAuthnActivity.this.setResult(Activity.RESULT_OK, intent_for_call);
                                finish();
                            } else if (contactCount < 1) {
                                Toast.makeText(SelectContactTreeByAuthnActivity.this, getString(R.string.toast_no_contact_is_selected),
                                        Toast.LENGTH_SHORT).show();
                            } else if (contactCount > max_select_num) {
                                Toast.makeText(SelectContactTreeByAuthnActivity.this, "最多只能选择" + max_select_num + "个人！", Toast.LENGTH_SHORT)
                                        .show();
                            }

                        } else {
                            Toast.makeText(SelectContactTreeByAuthnActivity.this, getString(R.string.toast_no_contact_is_selected),
                                    Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }
                break;
            // Opens the group picker with any forwarded message, and replies also pass reply_rcs.
            // The request code is DIALOG_ID_GROUP_SUBJECT, which onActivityResult checks.
            case R.id.tv_select_group: {
                switch (mRequestFrom) {
                    case REQ_FROM_MESSAGE_REPLY: {
                        Intent intents = new Intent(SelectContactTreeByAuthnActivity.this, ContactsGroupActivity.class);
                        intents.putExtra("forward_message", getIntent().getStringExtra("forward_message"));
                        intents.putExtra("reply_rcs", true);
                        intents.putExtra("is_hide_add_button", true);
                        startActivityForResult(intents, DIALOG_ID_GROUP_SUBJECT);
                        break;
                    }

                    default: {
                        Intent intents = new Intent(SelectContactTreeByAuthnActivity.this, ContactsGroupActivity.class);
                        intents.putExtra("forward_message", getIntent().getStringExtra("forward_message"));
                        intents.putExtra("is_hide_add_button", true);
                        startActivityForResult(intents, DIALOG_ID_GROUP_SUBJECT);
                        break;
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Clearing focus runs the focus listener, which hides the search cover.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mcontact_list_select_search_input.hasFocus()) {
            mcontact_list_select_search_input.clearFocus();
        }

    }

    /**
     * Title-bar back: while in the organization view, the cover or a typed search, it clears the
     * search and returns to the department tree. Only from that plain view does it go to the base
     * onBack.
     */
    @Override
    public void onBack(View v) {
        if ((orgLayout.getVisibility() == View.VISIBLE || overLayout.getVisibility() == View.VISIBLE)
                || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {
            if (mcontact_list_select_search_input.hasFocus()) {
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
     * Hardware back. A focused or non-empty search box is cleared and the key consumed. In the
     * organization view, one crumb returns to the department tree and more crumbs drop the last
     * one. Otherwise the screen cancels and finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((!mcontact_list_select_search_input.hasFocus())
                    && TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {
                if (orgLayout.getVisibility() == View.VISIBLE) {
                    if (orgList.size() <= 1) {
                        showMyDepartmentLayout();
                        titleBackView.setText(R.string.select_contacts_list);
                    } else {
                        // 找到最后一个
                        int i = textViewList.size() - 1;
                        // Example: with crumbs [Root, Sales, Team], i is 2. Team is removed, Sales
                        // gets the current colour and loses its arrow because it is not the root,
                        // and the list shows Sales.
                        navigationLayout.removeView(textViewList.get(i));
                        textViewList.remove(i);
                        orgList.remove(i);
                        textViewList.get(i - 1).setTextColor(mContext.getResources().getColor(R.color.cor4));
                        if (i - 1 > 0) {
                            hideTextViewRightIcon(textViewList.get(i - 1));
                        }
                        mAdapter.bindData(orgList.get(i - 1));
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    this.finish();
                }
            } else {
                mcontact_list_select_search_input.setText("");
                overLayout.setVisibility(View.GONE);
                mcontact_list_select_search_input.clearFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the dialogs by id: the group-subject input and two loading dialogs. The subject
     * dialog reads address_array from args, so it must be shown with a Bundle holding that key.
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog result;
        if (id == DIALOG_ID_GROUP_SUBJECT) {
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
            final View dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_message_input_group_subject, null);
            dialog.setContentView(dialogview);
            final EditText etSubjectView = (EditText) dialogview.findViewById(R.id.et_subject);
            etSubjectView.setText("");
            Button okButton = (Button) dialogview.findViewById(R.id.dialog_ok_btn);
            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String subject = etSubjectView.getEditableText().toString();
                    // Subjects that are empty or only whitespace are refused and the dialog stays
                    // open.
                    if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(subject.trim())) {
                        Toast.makeText(SelectContactTreeByAuthnActivity.this, R.string.toast_can_use_empty_subject, Toast.LENGTH_SHORT).show();
                    } else {
                        // check name repeat here
                        Cursor cursor = RCSApp.getInstance().getContentResolver()
                                .query(RcsContract.Group.CONTENT_URI, new String[] { "_contribution_id" },
                                        "_subject = '" + RcsProvider.escapeSqliteContent(subject) + "'", null,
                                        null);
                        // A group with the same subject, escaped by RcsProvider into the
                        // selection, triggers a toast only if ensureConversationExists returns a
                        // positive id; either way the dialog stays open.
                        if (cursor != null && cursor.moveToNext()) {
                            String contribution_id = cursor.getString(0);
                            int convId = MessageService.getService().ensureConversationExists(1, contribution_id,
                                    null, 1);
                            if (convId > 0) {
                                Toast.makeText(SelectContactTreeByAuthnActivity.this, R.string.msg_msg_group_name_exist, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {
                            // No matching subject: close the dialog and keyboard, show progress,
                            // then create the group with the addresses from args.
                            dialog.dismiss();
                            // hide input method
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(dialogview.getWindowToken(), 0);
                            showDialog(DIALOG_ID_GROUP_PROGRESS);
                            createGroup(subject, args.getStringArray("address_array"));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                    }
                }
            });
            Button cancelButton = (Button) dialogview.findViewById(R.id.dialog_cancel_btn);
            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            result = dialog;
        } else if (id == DIALOG_ID_GROUP_PROGRESS) {
            result = DialogFactory.getLoadingDialog(SelectContactTreeByAuthnActivity.this,
                    getString(R.string.dialog_title_create_group_progress), false, null);
        } else if (id == DIALOG_ID_ADD_PROGRESS) {
            result = DialogFactory.getLoadingDialog(SelectContactTreeByAuthnActivity.this, "正在邀请联系人加入群聊…", false, null);
        } else {
            result = super.onCreateDialog(id, args);
        }
        return result;
    }

    /**
     * Kept in fields for the success callback of createGroup.
     */
    private String[] addresses;
    private String mysubject;

    /**
     * Starts a multi-user chat through MessageService. Both listener paths dismiss the progress
     * dialog that the subject dialog opened.
     */
    private void createGroup(final String subject, final String[] address) {
        addresses = address;
        mysubject = subject;
        MessageService.CreateGroupListener listener = new MessageService.CreateGroupListener() {
            @Override
            public void onGroupCreateFailed(int reason) {
                dismissDialog(DIALOG_ID_GROUP_PROGRESS);
                Toast.makeText(
                        SelectContactTreeByAuthnActivity.this,
                        String.format(getString(R.string.toast_exception_group_chat_init_fail),
                                Integer.valueOf(reason).toString()), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGroupCreateSuccess(int conversationId, String address) {
                dismissDialog(DIALOG_ID_GROUP_PROGRESS);
                // Collects member names other than the user's own, each with a leading separator;
                // addresses without a known contact are skipped.
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < addresses.length; i++) {
                    if (ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i]) != null) {
                        String name = ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i]).name;
                        if (!name.equals(ProfileDO.getInstance().name)) {
                            builder.append("、" + name);
                        }
                    }

                }
                ContentValues values1 = new ContentValues();
                values1.put("_content_type", RcsContract.Message.TYPE_NOTIFY);
                // The notify marker is added and then cut off at its last index, so the stored
                // content is the converted text without it. The row is saved as a read, sent
                // notify message in the new conversation.
                String content = ToDBC(
                        "群聊(" + mysubject + ")创建成功,成员包括:" + ProfileDO.getInstance().name + builder + "/*notify*/");
                values1.put("_content", content.substring(0, content.lastIndexOf("/*notify*/")));
                values1.put("_conversation_id", conversationId);
                values1.put("_read", RcsContract.Message.READ);
                values1.put("_send_recv", RcsContract.Message.MSG_SEND);
                values1.put("_address", address);
                values1.put("_status", RcsContract.Message.STATUS_SENT);
                values1.put("_time", MsgUtil.getCurrentTime());
                SelectContactTreeByAuthnActivity.this.mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values1);
                // Loads the new conversation, caches it, asks for its members if none are known,
                // and opens the chat. The title is the subject plus the member count from
                // mMembersMap.
                int convId = MessageService.getService().ensureConversationExists(1, address, null, 1);
                if (convId > 0) {
                    Cursor cursor = getContentResolver().query(
                            ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId), Conversation.sRcsConversationColumns, null, null,
                            null);
                    if (cursor != null) {
                        cursor.moveToNext();
                        Conversation conversation = new Conversation(cursor);
                        conversation.refresh(cursor);
                        ConversationCache.getInstance().saveConversationIfNotExist(conversation);
                        cursor.close();
                        if (!MessageService.mMembersMap.containsKey(conversation.getId())) {
                            MessageService.getService().checkMembers(conversation.getId());
                        }
                        switch (mRequestFrom) {
                            case REQ_FROM_MESSAGE_GROUP:
                                MessageActivity.startFromContactGroupIm(SelectContactTreeByAuthnActivity.this, conversation,
                                        getIntent().getStringExtra("forward_message"),
                                        mysubject + "(" + MessageService.mMembersMap.get(conversation.getId()).length + "人" + ")", false);
                                break;
                            case REQ_FROM_MESSAGE_REPLY:
                                MessageActivity.startFromContactGroupIm(SelectContactTreeByAuthnActivity.this, conversation,
                                        getIntent().getStringExtra("forward_message"),
                                        mysubject + "(" + MessageService.mMembersMap.get(conversation.getId()).length + "人" + ")", true);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Finishes after 300 ms, and sets RESULT_OK only when the caller passed a
                // contactInfo list.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getIntent().getParcelableArrayListExtra("contactInfo") != null) {
                            SelectContactTreeByAuthnActivity.this.setResult(Activity.RESULT_OK);
                        }
                        finish();
                    }
                }, 300);
            }
        };
        MessageService.getService().createMultiUserChat(listener, subject, address);

    }

    /**
     * 全角转半角
     */
    public static String ToDBC(String input) {
        // Turns character 12288 into 32 and each character from 65281 to 65374 into ASCII by
        // subtracting 65248; for example, 65313 becomes 65. All other characters are kept.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * This and the two methods below each set the tree, cover and organization views so that
     * exactly one of them is visible.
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
     * Replaced from the intent in getDataFromActivity; its only readers are in the OK tap.
     */
    private int max_select_num = DEFAULT_MAX_NUM;

    /**
     * A RESULT_OK from the group picker is passed straight on to this activity's caller, and the
     * activity closes; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DIALOG_ID_GROUP_SUBJECT && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Creates a new loading dialog on every call and shows it. hideWaitingDialog drops the
     * reference, so the next call starts fresh.
     */
    private void showWaitingDialog() {
        mWaitingDialog = DialogFactory.getLoadingDialog(SelectContactTreeByAuthnActivity.this, getString(R.string.hint_create_groupcall),
                false, null);
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    /**
     * Does nothing when no dialog is showing.
     */
    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

}
