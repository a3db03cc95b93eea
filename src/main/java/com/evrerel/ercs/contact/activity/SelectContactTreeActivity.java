/*
 * Runs a contact picker where the user selects people and hands them back to the screen that
 * launched it. People can be picked from a "my department" tree (favourites plus the user's own
 * departments), from the company organization tree with a breadcrumb bar, or from a debounced
 * search. The launcher's request code, read from the intent, sets several things: the selection
 * limits, whether an email is required, and what the confirm button does. That action can be
 * opening a one-to-one or multi-send chat, creating a group or adding to one, starting a group
 * call, or returning the list by result code or through the static mail list. All three list
 * adapters share resultMap and mSelectCallBack, so a pick made in one list shows in the others and
 * adds an avatar to the strip beside the search box. Loading runs through a Handler: one message
 * starts a background read of favourites and departments, and two follow-up messages rebuild the
 * department tree and the organization tree.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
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

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsQueryListener;
import com.evrerel.ercs.contact.ContactsUtil;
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
import com.evrerel.ercs.teleconference.ConferenceRequestStatus;
import com.evrerel.ercs.teleconference.ITeleConferenceCallBack;
import com.evrerel.ercs.teleconference.TeleConferenceManager;
import com.evrerel.ercs.teleconference.activity.TeleConferenceActivity;
import com.evrerel.ercs.teleconference.asynctask.CreatConfTask;
import com.evrerel.ercs.teleconference.bean.CreatConfInfo;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.RCSCountDownTimer;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.evrerel.ercs.util.StringUtils;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for the tree, search and department lists and as the click
 * listener for the buttons, sending each event on by adapter type or view id. The contact-observer
 * callbacks at the end reload the data after the contact store is updated.
 */
public class SelectContactTreeActivity extends BaseActivity implements OnItemClickListener, OnClickListener {
    private static final MyLogger logger = MyLogger.getLogger("SelectContactTreeActivity");

    /**
     * Passed as arg1 of the load message. Only DB_SRC shows the loading view; DB_SRC is also the
     * message what of the load case, so its value 0 must stay distinct from the what values 1 and
     * 2 used by the handler.
     */
    private static final int DB_SRC = 0;
    private static final int INTERNET_SRC = 1;

    /**
     * Uids already in the conversation. They count toward every selection limit in onSelected, and
     * isCheckBoxEnable disables their checkboxes. For a group chat that extends an existing
     * contact list, the first entry is read back on confirm and added as a member.
     */
    public static final String SELECTED_UID_LIST = "key_selected_uid_list";
    public static final String RESULT_TO_TASKFLOW = "key_result_to_taskflow";
    public static final String RESULT_TO_CONFERENCE = "key_result_to_conference";
    public static final String INTENT_REQUEST_FROM_KEY = "key_request_from";

    /**
     * Caps checked in onSelected and on confirm. Conference and group-call checks compare against
     * MAX_CONFERENCE_NUM - 1 = 7, so with 3 preselected uids and 4 picks the sum 7 refuses an 8th.
     */
    public static final int MAX_MAIL_SEND_MEMBER = 300;
    public static final int MAX_GROUP_MEMBER = 200;
    public static final int MAX_CONFERENCE_NUM = 8;
    public static final int MAX_TASKFLOW_NUM = 20;

    /**
     * Values read from the INTENT_REQUEST_FROM_KEY extra into mRequestFrom, not from the request
     * code the caller used; a missing extra gives -1 and the activity finishes.
     */
    public static final int REQ_FROM_MESSAGE_MULTI = 99;//多人直接发消息RequestCode
    public static final int REQ_FROM_MESSAGE_1V1 = 100;//发单聊消息requestCode
    public static final int REQ_FROM_MESSAGE_GROUP = 101;//发群聊消息requestCode
    public static final int REQ_FROM_MAIL_TO = 102;//邮件发送收件人requestCode
    public static final int REQ_FROM_MAIL_CC = 103;//邮件发送抄送人requestCode
    public static final int REQ_FROM_MAIL_BCC = 104;//邮件发送密送人requestCode
    public static final int REQ_FROM_MESSAGE_REPLY = 105;//回复分享消息requestCode
    public static final int REQ_FROM_MESSAGE_GROUP_CALL = 106;//群呼发起requestCode
    public static final int REQ_FROM_TASKFLOW = 107;//工作流requestCode
    public static final int REQ_FROM_CONFERENCE = 108;//电话会议requestCode

    /**
     * Returned with setResult from the confirm handler; only the task-flow and conference codes
     * carry the list in the intent itself.
     */
    public static final int RESULT_CODE_TO_MAIL = 109;//到邮件界面
    public static final int RESULT_CODE_TO_TASKFLOW = 110;//到工作流界面
    public static final int RESULT_CODE_TO_CONFERENCE = 111;//到电话会议界面

    /**
     * Filled on confirm in the mail modes before RESULT_CODE_TO_MAIL is returned with an intent
     * that has no extras, so the mail screen reads its recipients from here. initData replaces it
     * with a new list, so each opening of the picker starts empty.
     */
    public static ArrayList<ContactInfo> mailContactList;

    private ProfileDO profile = ProfileDO.getInstance();
    private SelectContactAdapter mAdapter;
    private SelectContactSearchAdapter mSearchAdapter;
    /**
     * Selected contacts keyed by the uid the adapters pass to onSelected; the same map instance is
     * handed to all three adapters, so a checkbox state is shared between the lists.
     */
    private HashMap<String, ContactInfo> resultMap;
    private ListView treeListView, searchResultListView;
    private ListView departmentListView;
    private LinearLayout treeLayout, orgLayout;
    private LinearLayout groupTextView, orgTextView;
    private RelativeLayout yesBtnLayout;
    private TextView yesBtn;
    private TextView orgNameTv;
    /**
     * Root of the "my department" tree, rebuilt by handler case 1 from departmentList each time
     * the data loads.
     */
    private Node rootNode;
    private ContactsQueryListener mQueryListener;
    private TextView titleBackView;
    private View overLayout;
    private RelativeLayout searchLayout;
    private String mSearchKey;
    private EditText mcontact_list_select_search_input;
    private ImageButton mcontact_list_select_clear;
    /**
     * Built once on the first edit with a 200 value; every later edit calls countDown on this same
     * timer, and its task posts the search to the main thread.
     */
    private RCSCountDownTimer rcsCountDownTimer = null;
    /**
     * Taken from the SELECTED_UID_LIST extra; when that extra is absent initData makes it empty
     * and, for a new group chat, puts the user's own uid in it.
     */
    private ArrayList<String> mSelectedPhoneList;
    private LinearLayout navigationLayout;//层级列表
    private LinearLayout picLayout;//图片列表
    private List<ContactOrganization> orgList;
    /**
     * textViewList, orgList and the children of navigationLayout move together: index i in each is
     * the same breadcrumb level, and every add or remove updates all three.
     */
    private List<TextView> textViewList;
    private List<ContactOrganization> departmentList;//我的部门列表
    /**
     * One avatar per selected contact, keyed by the contact's tele; uidList holds the same keys in
     * the order added, so the last avatar can be found for backspace deletion.
     */
    private HashMap<String, RoundImageView> imageViewMap;
    private FrameLayout picView;
    private SelectContactMyDepartmentAdapter departmentAdapter;
    private ArrayList<String> uidList;

    private Dialog mWaitingDialog;
    /**
     * collectOrg and departmentOrg are written on the background load thread and read only after
     * it posts message 1, in handler case 1.
     */
    private ContactOrganization collectOrg = null;
    private List<ContactOrganization> departmentOrg = null;
    /**
     * Set when favourites go first in departmentList; addChildrenNodes builds the first contact
     * list it meets (the favourites) with the five-argument Node and then clears the flag, so
     * later departments get plain nodes.
     */
    private boolean hasCollectContact = false;
    /**
     * True after the organization view was opened at a sub-department from "my department";
     * pressing the organization tab then resets the breadcrumb to the company root.
     */
    private boolean isFromSubOrg = false;
    /**
     * Width cap for the avatar strip: once picLayout is wider than 280 dp, its scroll parent is
     * pinned to that width and the flag cleared; when deletions shrink it back to that width or
     * less, the parent returns to wrap_content and the flag is set again.
     */
    private boolean isFirstGetWidth = true;
    private int scrollViewMinWidth = 0;

    private boolean isSingle = false;
    /**
     * Set once the search box has held a non-blank character; a DEL on empty text while it is set
     * only clears it, so the keystroke that erases the last character does not also start removing
     * avatars.
     */
    private boolean isLastEditChar = false;

    private boolean isFromMail = false;//来自于邮箱页面的标志。

    private int mRequestFrom = -1;//请求来源。群聊-过来~单聊-过来~邮件-过来~

    //群聊部分需要存在的东西
    private String[] addresses;
    private StringBuilder builder;
    private String mysubject;//群聊名称
    private final int DIALOG_ID_GROUP_SUBJECT = 1000;
    private final int DIALOG_ID_GROUP_PROGRESS = 1001;
    private final int DIALOG_ID_ADD_PROGRESS = 1002;
    /**
     * Contacts passed in the "contactInfo" extra; on confirm they are appended to the picked
     * contacts.
     */
    private ArrayList<Parcelable> mMsgSelectedList;
    private String mForwardMessage;
    /**
     * Main-thread handler for the delayed finish calls, the debounced search and the delayed
     * search reset.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tree_activity);
        init();
    }

    private void init() {
        // The server reload is started before the views exist; when the store reports completion,
        // the observer callbacks call loadData(INTERNET_SRC) to redraw from the new data.
        refreshData();
        initViews();
        // Must follow initViews because getDataFromActivity writes to groupTextView and
        // titleBackView, and must come before loadData because the handler uses the adapters made
        // here.
        initData();
        bindData();
        loadData(DB_SRC);
        bindListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    private void refreshData() {
        logger.d("通讯录选择界面重新加载数据!");
        ContactsUtil.getInstance(this).loadDataFromServer();
    }

    @Override
    public void bindListener() {
        // All three lists share this activity as item-click listener; onItemClick tells them apart
        // by the adapter's type.
        super.bindListener();
        this.treeListView.setOnItemClickListener(this);
        yesBtnLayout.setOnClickListener(this);
        groupTextView.setOnClickListener(this);
        orgTextView.setOnClickListener(this);
        searchResultListView.setOnItemClickListener(this);
        mcontact_list_select_clear.setOnClickListener(this);
        departmentListView.setOnItemClickListener(this);

    }

    @Override
    public void initViews() {
        super.initViews();
        treeListView = (ListView) findViewById(R.id.tree_list);
        groupTextView = (LinearLayout) findViewById(R.id.tv_select_group);
        orgTextView = (LinearLayout) findViewById(R.id.tv_select_organization);
        orgNameTv = (TextView) findViewById(R.id.org_name);
        yesBtnLayout = (RelativeLayout) findViewById(R.id.contacts_ok_btn_layout);
        yesBtn = (TextView) findViewById(R.id.contacts_ok_btn);
        // The confirm button is visible from the start but disabled and dimmed to 0.6 until
        // refreshView sees a selection.
        yesBtnLayout.setVisibility(View.VISIBLE);
        yesBtnLayout.setEnabled(false);
        yesBtn.setAlpha((float) 0.6);
        yesBtn.setTextColor(getResources().getColor(R.color.cor1));
        titleBackView = (TextView) findViewById(R.id.titlebar_title_name);
        ((TextView) mBaseView.findViewById(R.id.titlebar_title_name)).setText(R.string.select_contacts_list);

        searchLayout = (RelativeLayout) this.findViewById(R.id.rl_search_bar);
        searchLayout.setVisibility(View.VISIBLE);
        mcontact_list_select_search_input = (EditText) this.findViewById(R.id.contact_list_select_search_input);
        mcontact_list_select_clear = (ImageButton) this.findViewById(R.id.contact_list_select_clear);
        overLayout = findViewById(R.id.over_lay);
        treeLayout = (LinearLayout) findViewById(R.id.tree_lay);
        searchResultListView = (ListView) findViewById(R.id.search_tree_list);
        navigationLayout = (LinearLayout) findViewById(R.id.nagi_layout);
        orgLayout = (LinearLayout) findViewById(R.id.org_lay);
        picLayout = (LinearLayout) findViewById(R.id.pic_layout);
        picView = (FrameLayout) findViewById(R.id.pic_view);
        departmentListView = (ListView) findViewById(R.id.department_list);
        // The query listener is built before setSearchMode installs the text watcher that leads to
        // queries using it.
        buildSearchListener();
        setSearchMode();
        touchEvent();
    }

    private void initData() {
        getDataFromActivity();
        mailContactList = new ArrayList<ContactInfo>();
        resultMap = new HashMap<String, ContactInfo>();
        orgList = new ArrayList<ContactOrganization>();
        textViewList = new ArrayList<TextView>();
        departmentList = new ArrayList<ContactOrganization>();
        imageViewMap = new HashMap<String, RoundImageView>();
        uidList = new ArrayList<String>();

        // Null only when the SELECTED_UID_LIST extra was missing. Adding the own uid for a new
        // group chat disables the user's own checkbox and counts the user toward the 199 limit.
        if (mSelectedPhoneList == null) {
            mSelectedPhoneList = new ArrayList<String>();
            if (mRequestFrom == REQ_FROM_MESSAGE_GROUP) {
                mSelectedPhoneList.add(profile.uid);
            }
        }

        // The three adapters receive the same resultMap and callback, which keeps selections
        // consistent whichever list they were made in.
        mSearchAdapter = new SelectContactSearchAdapter(this, resultMap, mSelectCallBack, isFromMail);
        mAdapter = new SelectContactAdapter(this, resultMap, mSelectCallBack, isFromMail);
        departmentAdapter = new SelectContactMyDepartmentAdapter(this, resultMap, mSelectCallBack, isFromMail);
    }

    /**
     * Refreshes every list so a checkbox toggled in one view also shows in the other two.
     */
    private void notifyAdapterChange() {
        mAdapter.notifyDataSetChanged();
        mSearchAdapter.notifyDataSetChanged();
        departmentAdapter.notifyDataSetChanged();
    }

    /**
     * Appends a breadcrumb for org unless an organization with the same tag is already in orgList;
     * that check also stops handler case 2 from adding the root again on every reload. The first
     * crumb gets 16 dp left padding and a trailing arrow; each later crumb gets 5 dp, no arrow of
     * its own, and turns the arrow on for the crumb before it. Earlier crumbs are recoloured cor4
     * and the new last one keeps cor2.
     */
    private void addNavigationItem(ContactOrganization org) {
        if (org != null) {
            for (ContactOrganization temp : orgList) {
                if (temp.getTag().equals(org.getTag())) {
                    return;
                }
            }
            // The crumb's index, stored as its tag and read back in the click handler to know
            // which level was tapped.
            final int j = textViewList.size();
            TextView tv = new TextView(mContext);
            tv.setTag(j);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setText(org.getName());
            tv.setTextColor(getResources().getColor(R.color.cor2));
            tv.setIncludeFontPadding(false);
            tv.setSingleLine(true);
            int oneDp2Px = Utility.dip2px(mContext, 1);
            if (j == 0) {
                tv.setPadding(16 * oneDp2Px, 0, 0, 0);
                showTextViewRightIcon(tv);
            } else {
                tv.setPadding(5 * oneDp2Px, 0, 0, 0);
                hideTextViewRightIcon(tv);
                showTextViewRightIcon(textViewList.get(j - 1));
            }
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the last crumb does nothing. Otherwise later crumbs are popped from
                    // all three parallel lists: with [A, B, C] and B tapped, n starts at 2, C is
                    // removed, and the loop stops at n = 1.
                    int index = (int) v.getTag();
                    int n = textViewList.size() - 1;
                    if (index != n) {
                        while (n > index) {
                            navigationLayout.removeView(textViewList.get(n));
                            textViewList.remove(n);
                            orgList.remove(n);
                            n--;
                        }
                        textViewList.get(index).setTextColor(mContext.getResources().getColor(R.color.cor2));
                        // The root crumb keeps its arrow; a deeper crumb that becomes last loses
                        // its own.
                        if(index > 0){
                            hideTextViewRightIcon(textViewList.get(index));
                        }

                        mAdapter.bindData(orgList.get(index));
                        mAdapter.notifyDataSetChanged();
                        treeListView.setSelection(0);
                    }
                }
            });

            for (int i = 0; i < textViewList.size(); i++) {
                textViewList.get(i).setTextColor(mContext.getResources().getColor(R.color.cor4));
            }

            textViewList.add(tv);
            orgList.add(org);
            navigationLayout.addView(tv);
            setScrollerPosition(navigationLayout);
        }
    }

    /**
     * Draws the next-level arrow to the right of the text with a 5 dp gap.
     */
    private void showTextViewRightIcon(TextView tv){
        int oneDp2Px = Utility.dip2px(mContext, 1);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.address_icon_next), null);
        tv.setCompoundDrawablePadding(5 * oneDp2Px);
    }

    private void hideTextViewRightIcon(TextView tv){

        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Measures the layout with unconstrained specs so its measured width is its full content
     * width, then after 100 ms scrolls the parent HorizontalScrollView to that x, which the scroll
     * view clamps to the right end. The layout's parent must be a HorizontalScrollView for the
     * cast to succeed, and its only child is the layout itself.
     */
    private void setScrollerPosition(final LinearLayout layout) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(w, h);
        final HorizontalScrollView hsView = (HorizontalScrollView) layout.getParent();
        int hswidth = hsView.getChildAt(0).getMeasuredWidth();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hsView.scrollTo(hswidth, 0);
            }
        }, 100);
    }

    /**
     * Adds a 41 dp round avatar with an 8 dp left margin. The first avatar also pads picView by 8
     * dp and removes the search icon from the input, cutting its left padding to 9 dp; delPicItem
     * undoes both when the last avatar goes. Tapping an avatar undoes that selection and refreshes
     * the confirm button.
     */
    private void addPicItem(ContactInfo contact) {
        RoundImageView imageView = new RoundImageView(mContext);
        final int oneDp2Px = Utility.dip2px(mContext, 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(41 * oneDp2Px, 41 * oneDp2Px);
        int j = imageViewMap.size();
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
                String uid = (String)v.getTag();
                if (mSelectCallBack.onUndoSelected(uid) == SelectResultType.SUCCESS)
                    mSelectCallBack.refreshView();
            }
        });
        // The tele is the key in imageViewMap, the order entry in uidList and the view tag;
        // delPicItem and the backspace logic look avatars up by these same values.
        imageViewMap.put(contact.tele, imageView);
        uidList.add(contact.tele);
        picLayout.addView(imageView);
        contact.showAvatar(imageView,mContext);
        imageView.setTag(contact.tele);
        // getWidth reports the last layout pass, so it does not yet include the avatar just added.
        // For example, with 1 dp = 3 px the threshold is 840 px; once the strip has been laid out
        // wider than that, its scroll parent is pinned to that width.
        if (isFirstGetWidth) {
            int i = picLayout.getWidth();
            if (i > 280 * oneDp2Px) {
                scrollViewMinWidth = i;
                ViewGroup.LayoutParams vp = ((HorizontalScrollView) picLayout.getParent()).getLayoutParams();
                vp.width = i;
                isFirstGetWidth = false;
            }
        }
        setScrollerPosition(picLayout);
    }

    /**
     * The uid must be the key used in addPicItem. uidList.remove gets a String here, so it removes
     * that entry by value, not by index.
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

        int i = picLayout.getWidth();
        if (i <= scrollViewMinWidth) {
            isFirstGetWidth = true;
            HorizontalScrollView hsView = (HorizontalScrollView) picLayout.getParent();
            ViewGroup.LayoutParams vp = hsView.getLayoutParams();
            vp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private void clearPicLayout() {
        picLayout.removeAllViews();
        imageViewMap.clear();
        uidList.clear();
    }

    /**
     * The overlay covers the lists while the search box is focused and empty; a touch on it hides
     * the keyboard, clears focus and hides the overlay, and returning true keeps the touch from
     * reaching the lists below.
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
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * The first backspace on empty text dims the last avatar to 0.8 to mark it for deletion; this
     * restores it to full opacity when the user types or the search box loses focus. It relies on
     * uidList and imageViewMap holding the same entries.
     */
    private void hideLastIconShadow() {
        int i = imageViewMap.size();
        if (i > 0) {
            imageViewMap.get(uidList.get(i - 1)).setAlpha((float) 1.0);
        }
    }

    private void setSearchMode() {
        // Focus with empty text shows the overlay; losing focus or having text hides it and
        // cancels a pending avatar deletion.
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mcontact_list_select_search_input.getText().toString().trim().length() >= 1) {
                    isLastEditChar = true;
                }

                hideLastIconShadow();
                // A non-empty key shows the results list together with the empty-state view; an
                // empty key hides both and brings the overlay back.
                mSearchKey = s.toString();
                if (!TextUtils.isEmpty(mSearchKey)) {
                    overLayout.setVisibility(View.GONE);
                    findViewById(R.id.search_tree_list_null).setVisibility(View.VISIBLE);
                    searchResultListView.setVisibility(View.VISIBLE);
                } else {
                    overLayout.setVisibility(View.VISIBLE);
                    searchResultListView.setVisibility(View.GONE);
                    findViewById(R.id.search_tree_list_null).setVisibility(View.GONE);
                }
                // Results from the previous key are cleared at once so stale matches do not linger
                // while the delayed query runs.
                if (mSearchAdapter != null && !mSearchAdapter.isShowListEmpty()) {
                    mSearchAdapter.clearShowList();
                    if (searchResultListView.getAdapter() == null) {
                        searchResultListView.setAdapter(mSearchAdapter);
                    }
                    mSearchAdapter.notifyDataSetChanged();
                }

                if (rcsCountDownTimer == null) {
                    rcsCountDownTimer = new RCSCountDownTimer(200, new RCSCountDownTimer.TodoTask() {
                        @Override
                        public boolean doTask() {
                            // The timer task reaches the UI through mHandler, and the isFinishing
                            // check stops a query from starting after the activity has begun
                            // closing.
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
     * An empty key starts nothing; results arrive in mQueryListener.queryFinished.
     */
    private void doSearch() {
        if (!TextUtils.isEmpty(mSearchKey)) {
            contactsUtil.startQuery(mSearchKey, mQueryListener);
        }
    }

    /**
     * Copies the selected nodes of the search list's adapter; when the search list has no adapter
     * yet the list is empty.
     */
    public List<Node> getSelectedSearchResult() {
        List<Node> nodes = new ArrayList<Node>();
        ContactTreeAdapter adapter = (ContactTreeAdapter) searchResultListView.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getSelectedNodes().size(); i++) {
                nodes.add(adapter.getSelectedNodes().get(i));
            }
        }
        return nodes;
    }

    private void buildSearchListener() {
        // The first result attaches the adapter; later results first clear the remembered
        // selection styling and then bind. A null or empty result hides the list, leaving the
        // empty-state view shown by afterTextChanged.
        mQueryListener = new ContactsQueryListener() {
            @Override
            public void queryFinished(List<ContactInfo> contactList) {
                if (searchResultListView.getAdapter() == null) {
                    mSearchAdapter.bindSearchData(contactList, mSearchKey);
                    searchResultListView.setAdapter(mSearchAdapter);
                } else {
                    mSearchAdapter.clearShowList();//清除记录的选中样式
                    mSearchAdapter.bindSearchData(contactList, mSearchKey);
                }
                if (contactList == null || (contactList != null && contactList.size() == 0)) {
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
     * Reads the launch parameters. A missing intent or request code calls finish, but the caller
     * still runs the rest of the setup.
     */
    private void getDataFromActivity() {
        Intent intent = getIntent();
        if (intent == null) {
            this.finish();
        } else {
            mRequestFrom = intent.getIntExtra(INTENT_REQUEST_FROM_KEY, -1);
            if(mRequestFrom == -1) {
                this.finish();
            } else {
                // The group-list button is offered only for message requests without a
                // contribution_id, that is, not when members are being added to an existing group.
                if (mRequestFrom == REQ_FROM_MESSAGE_1V1
                        || mRequestFrom == REQ_FROM_MESSAGE_GROUP
                        || mRequestFrom == REQ_FROM_MESSAGE_REPLY) {
                    if (mRequestFrom == REQ_FROM_MESSAGE_REPLY || (mRequestFrom == REQ_FROM_MESSAGE_1V1 && getIntent().getStringExtra("forward_message") != null)) {
                        isSingle = true;
                    }
                    if (getIntent().getStringExtra("contribution_id") == null) {
                        groupTextView.setVisibility(View.VISIBLE);
                    } else {
                        groupTextView.setVisibility(View.GONE);
                    }

                } else if (mRequestFrom == REQ_FROM_MAIL_TO || mRequestFrom == REQ_FROM_MAIL_CC || mRequestFrom == REQ_FROM_MAIL_BCC) {
                    // Mail mode lets the user pick themselves, through isCheckBoxEnable, and makes
                    // onSelected refuse contacts with no email.
                    isFromMail = true;
                    groupTextView.setVisibility(View.GONE);

                } else {
                    groupTextView.setVisibility(View.GONE);
                }

                mMsgSelectedList = intent.getParcelableArrayListExtra("contactInfo");
                mForwardMessage = intent.getStringExtra("forward_message");
                // Replaces the field with the extra, which may be null; initData fills in an empty
                // list in that case.
                mSelectedPhoneList = intent.getStringArrayListExtra(SELECTED_UID_LIST);

                String titleName = intent.getStringExtra("titleName");
                if (!TextUtils.isEmpty(titleName)) {
                    titleBackView.setText(titleName);
                } else {
                    titleBackView.setText(R.string.select_contacts_list);
                }
            }
        }
    }

    private void setTreeMode() {
        if (mRequestFrom == REQ_FROM_MESSAGE_1V1 || mRequestFrom == REQ_FROM_MESSAGE_REPLY) {
            isSingle = true;
        } else if (mRequestFrom == REQ_FROM_MESSAGE_GROUP) {
            isSingle = false;
        }
    }

    /**
     * The message what is always DB_SRC, so both sources run the same load case; only arg1
     * differs. For example, IContactObserver_LoadFinish sends arg1 1, which reloads without the
     * loading view.
     */
    private void loadData(int type) {
        Message msg = handler.obtainMessage();
        msg.arg1 = type;
        msg.what = DB_SRC;
        handler.sendMessage(msg);
    }

    /**
     * A null organization is ignored. The tree adapter is attached the first time, and the
     * organization becomes the next crumb.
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
     * Empties the three parallel breadcrumb structures together so their indexes stay aligned.
     */
    private void clearNavigationData() {
        navigationLayout.removeAllViews();
        textViewList.clear();
        orgList.clear();
    }


    /**
     * Created on the main thread with the activity, so every case runs on the UI thread. Only case
     * 1 clears the loading view, so when no root organization is available yet, a DB_SRC load
     * leaves it showing.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DB_SRC:
                    if (msg.arg1 == DB_SRC)
                        setViewType(BaseView.ViewFlag.LOADING, BaseView.ViewType.BASE);

                    logger.i("===开始加载加载！");

                    ContactOrganization root = ContactsUtil.getInstance(mContext).getRootOrganization();
                    if (root != null) {
                        // Favourites and departments are read off the UI thread and reported with
                        // message 1; message 2 is posted right away, so the organization tree is
                        // redrawn before the department list.
                        new Thread(new Runnable() {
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
                    departmentList.clear();
                    // Favourites go first, and only when non-empty; the user's departments follow.
                    // An empty result hides the department list entirely.
                    if (collectOrg != null && collectOrg.getContactList() != null && collectOrg.getContactList().size() > 0) {
                        departmentList.add(collectOrg);
                        hasCollectContact = true;
                    }
                    if (departmentOrg != null){
                        departmentList.addAll(departmentOrg);
                    }
                    if (departmentList.size() <= 0) {
                        departmentListView.setVisibility(View.GONE);

                    } else {
                        departmentListView.setVisibility(View.VISIBLE);
                        rootNode = new Node("我的部门");
                        addChildrenNodes(rootNode, null, departmentList);
                        if (departmentOrg != null && departmentOrg.size() == 1) {
                            // Both branches collapse the tree at level 2, so the single-department
                            // case looks the same as the others.
                            departmentAdapter.setCollapseNode(rootNode, 2);
                        } else {
                            departmentAdapter.setCollapseNode(rootNode, 2);
                        }
                        if (departmentListView.getAdapter() == null) {
                            departmentListView.setAdapter(departmentAdapter);
                        }

                        departmentAdapter.notifyDataSetChanged();

                    }
                    setViewType(BaseView.ViewFlag.NONE, BaseView.ViewType.BASE);
                    break;
                case 2:
                    ContactOrganization rootOrg2 = ContactsUtil.getInstance(mContext).getRootOrganization();
                        if (rootOrg2 != null) {
                            orgNameTv.setText(rootOrg2.getName());
                            // A reload keeps the breadcrumb: its organizations are read again by tag, and the
                            // list shows the last crumb's level.
                            for (int i = 0; i < orgList.size(); i++) {
                                ContactOrganization fresh = ContactsUtil.getInstance(mContext).getOrganizationByID(orgList.get(i).getTag());
                                if (fresh != null) {
                                    orgList.set(i, fresh);
                                }
                            }
                            // Ends by adding the root crumb, which addNavigationItem skips
                            // whenever an organization with the root's tag is already in the
                            // breadcrumb.
                            mAdapter.bindData(orgList.isEmpty() ? rootOrg2 : orgList.get(orgList.size() - 1));
                            if (treeListView.getAdapter() == null)
                                treeListView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                            addNavigationItem(rootOrg2);
                        }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Runs on the background load thread. Favourites are wrapped in a made-up organization named
     * by the commoncontacts string, keeping only contacts ContactsUtil reports as visible and
     * dropping the one named by the yiqisecretar string. A null cursor leaves collectOrg null; an
     * empty cursor gives an empty list, which case 1 skips.
     */
    private void getCollectListData() {
        Cursor contactCursor = getContentResolver().query(RcsContract.Contact2.CONTACT_URI_COLLECT, null, null, null, null);

        ContactOrganization org = null;
        if (contactCursor != null) {
            org = new ContactOrganization();
            org.setName(getString(R.string.commoncontacts));
            List<ContactInfo> contactList = new ArrayList<ContactInfo>();
            contactCursor.moveToFirst();
            while (!contactCursor.isAfterLast()) {
                ContactInfo contact = contactsUtil.getCollectInfoFromCursor(contactCursor);
                if(ContactsUtil.getInstance(this).getContactVisibility(contact.position,contact.organization_path)
                        && !contact.name.equals(getResources().getString(R.string.yiqisecretar))){
                    contactList.add(contact);
                }
                contactCursor.moveToNext();
            }
            org.setContactList(contactList);
        }
        collectOrg = org;
        if (contactCursor != null) {
            contactCursor.close();
        }
    }


    /**
     * Builds the tree recursively, adding each organization's contacts before its
     * sub-organizations. The last contact is marked last only when no sub-organization follows,
     * and the last sub-organization is always marked last. For example, an organization with two
     * contacts and one sub-organization gets only the sub-organization marked.
     */
    private void addChildrenNodes(Node parent, List<ContactInfo> contactList, List<ContactOrganization> list) {
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                ContactInfo contactInfo = contactList.get(i);
                Node node = null;
                if (hasCollectContact) {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo, true);
                } else {
                    node = new Node(contactInfo.name, contactInfo.position_name, true, contactInfo);
                }
                if (i == contactList.size() - 1 && (list == null || list.size() == 0))
                    node.setIsLast(true);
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
                if (j == list.size() - 1)
                    node.setIsLast(true);

                addChildrenNodes(node, organization.getContactList(), organization.getOrganizationList());
            }
        }
    }

    /**
     * Shared by the three adapters: they report picks and un-picks here, ask which checkboxes to
     * enable, and ask for the search to be closed.
     */
    private SelectCallBack mSelectCallBack = new SelectCallBack() {

        @Override
        public SelectResultType onSelected(String uid, ContactInfo contact) {
            SelectResultType result = SelectResultType.SUCCESS;
            Log.e("how", "size:" + resultMap.size() + "mSelectedPhoneList.size():" + mSelectedPhoneList.size() + mRequestFrom);
            // A uid already in resultMap returns CONTAIN. The per-source caps count picks plus
            // preselected uids; for a new group chat the own uid is preselected, so 198 picks plus
            // 1 reaches 199 and the next pick is refused.
            if (resultMap.containsKey(uid)) {
                result = SelectResultType.CONTAIN;
            } else if (mRequestFrom == REQ_FROM_CONFERENCE && resultMap.size() + mSelectedPhoneList.size() >= MAX_CONFERENCE_NUM - 1) {
                Toast.makeText(mContext, String.format(getString(R.string.conference_max_num), MAX_CONFERENCE_NUM), Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_MESSAGE_GROUP_CALL && resultMap.size() + mSelectedPhoneList.size() >= MAX_CONFERENCE_NUM - 1) {
                Toast.makeText(mContext, String.format(getString(R.string.conference_max_num), MAX_CONFERENCE_NUM), Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_TASKFLOW && resultMap.size() + mSelectedPhoneList.size() >= MAX_TASKFLOW_NUM) {
                Toast.makeText(mContext, String.format(getString(R.string.task_flow_max_num), MAX_TASKFLOW_NUM), Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else if (mRequestFrom == REQ_FROM_MESSAGE_GROUP && resultMap.size() + mSelectedPhoneList.size() >= MAX_GROUP_MEMBER - 1) {
                Toast.makeText(mContext, String.format(getString(R.string.group_select_max_num), MAX_GROUP_MEMBER), Toast.LENGTH_SHORT).show();
                result = SelectResultType.MAX_NUM;
            } else {
                // A mail pick without an email address only shows a toast and is not added to
                // resultMap or to the avatar strip.
                if (isFromMail && TextUtils.isEmpty(contact.email)) {
                    Toast.makeText(mContext, String.format(getString(R.string.select_contact_no_email), contact.name), Toast.LENGTH_SHORT).show();
                } else {
                    resultMap.put(uid, contact);
                    addPicItem(contact);
                }
                notifyAdapterChange();
            }
            return result;
        }

        @Override
        public SelectResultType onUndoSelected(String uid) {
            SelectResultType result = SelectResultType.SUCCESS;
            if (resultMap.containsKey(uid)) {
                resultMap.remove(uid);
                delPicItem(uid);
                notifyAdapterChange();
            } else {
                result = SelectResultType.NOT_CONTAIN;
            }

            return result;
        }

        @Override
        public void refreshView() {
            if (resultMap.size() <= 0) {
                yesBtn.setText(R.string.ok);
                yesBtnLayout.setEnabled(false);
                yesBtn.setAlpha((float) 0.6);
                yesBtn.setTextColor(getResources().getColor(R.color.cor1));
            } else {
                if (mRequestFrom == REQ_FROM_MESSAGE_GROUP_CALL) {
                    yesBtn.setText("确定(" + resultMap.size() + "/7)");
                } else {
                    yesBtn.setText("确定(" + resultMap.size() + ")");
                }
                yesBtn.setAlpha((float) 1.0);
                yesBtnLayout.setEnabled(true);
                yesBtn.setTextColor(getResources().getColor(R.color.cor1));
            }
        }

        @Override
        public boolean isCheckBoxEnable(String phone) {
            // Preselected uids are always disabled, and the user's own uid is disabled unless the
            // picker serves mail.
            return (!TextUtils.equals(phone, profile.uid) || isFromMail) && !mSelectedPhoneList.contains(phone);
        }

        @Override
        public void hideSearchLayout() {
            // After 500 ms the overlay is hidden and the text cleared. Clearing runs
            // afterTextChanged, which shows the overlay for the empty key. The clearFocus that
            // follows fires the focus listener with hasFocus false, which hides the overlay again,
            // so the search ends closed.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    overLayout.setVisibility(View.GONE);
                    mcontact_list_select_search_input.setText("");
                    mcontact_list_select_search_input.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mcontact_list_select_search_input.getWindowToken(), 0);
                }
            }, 500);

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Search rows are handled by their adapter. In the organization tree the adapter handles
        // the tap and the organization it now shows becomes a crumb; addNavigationItem ignores
        // null and repeats. In "my department", a leaf toggles a contact and a level-1 node
        // expands or collapses. A deeper node opens the organization view at that department,
        // looked up again by tag, and sets isFromSubOrg.
        ContactBaseAdapter adapter = (ContactBaseAdapter) parent.getAdapter();
        if (adapter.getType() == AdapterType.SEARCH_CONTACT) {
            adapter.onItemClick(parent, view, position);
        } else if (adapter.getType() == AdapterType.SELECT_CONTACT) {
            adapter.onItemClick(parent, view, position);
            addNavigationItem(((SelectContactAdapter) adapter).getCurrentOrg());
        } else if(adapter.getType() == AdapterType.MY_DEPARTMENT){
            Node node = ((SelectContactMyDepartmentAdapter) parent.getAdapter()).getSelectedNode(position);
            if (node != null) {
                if (node.isLeaf()) {
                    adapter.onItemClick(parent, view, position);
                } else {
                    if (node.getLevel() == 1) {
                        ((SelectContactMyDepartmentAdapter) parent.getAdapter()).expandOrCollapse(position);
                    } else {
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

    @Override
    public void onBack(View v) {
        if (this.orgLayout.getVisibility() == View.VISIBLE || overLayout.getVisibility() == View.VISIBLE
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

    @Override
    public void onClick(View v) {
        ContactInfo contactInfo = null;
        switch (v.getId()) {
            // Clearing the text runs the text watcher, which hides the result list and shows the
            // overlay.
            case R.id.contact_list_select_clear:
                mcontact_list_select_search_input.setText("");
                break;
            case R.id.tv_select_organization:
                treeLayout.setVisibility(View.GONE);
                overLayout.setVisibility(View.GONE);
                orgLayout.setVisibility(View.VISIBLE);
                titleBackView.setText(R.string.organization);
                // The breadcrumb is rebuilt from the company root only when the view was last
                // opened at a sub-department; otherwise the previous position is kept.
                if (isFromSubOrg) {
                    clearNavigationData();
                    ContactOrganization root = ContactsUtil.getInstance(mContext).getRootOrganization();
                    loadCompany(root);
                    isFromSubOrg = false;
                }
                break;
            case R.id.contacts_ok_btn_layout:
                // Confirm works only once the organization tree has an adapter. The selection is
                // the values of resultMap plus the non-null contacts from the "contactInfo" extra.
                if ((SelectContactAdapter) treeListView.getAdapter() != null) {
                    Intent intent = new Intent();
                    ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
                    contactList.addAll(resultMap.values());
                    if (mMsgSelectedList != null) {
                        int size = mMsgSelectedList.size();
                        for (int i = 0; i < size; i++) {
                            contactInfo = (ContactInfo) mMsgSelectedList.get(i);
                            if (contactInfo != null) {
                                contactList.add(contactInfo);
                            }
                        }
                    }
                    int contactCount = contactList.size();
                    if (contactCount >= 1) {
                        switch (mRequestFrom) {
                            case REQ_FROM_MESSAGE_1V1:
                                // Uses the first contact of the list, whose order follows the
                                // HashMap's values; the activity finishes 300 ms after the chat is
                                // started.
                                MessageActivity.startFromContact1V1(this, contactList.get(0).imacct, contactList.get(0).name, mForwardMessage, false);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 300);
                                break;
                            case REQ_FROM_MESSAGE_MULTI:
                                if (contactCount == 1) {
                                    MessageActivity.startFromContact1V1(this, contactList.get(0).imacct, contactList.get(0).name, mForwardMessage, false);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 300);
                                } else {
                                    // More than one contact starts a multi-send chat. The names
                                    // are joined with ";", so A, B and C give "A;B;C", and 201 or
                                    // more recipients are refused.
                                    addresses = new String[contactList.size()];
                                    for (int i = 0; i < contactCount; i++) {
                                        addresses[i] = contactList.get(i).imacct;
                                    }
                                    if (addresses.length <= MAX_GROUP_MEMBER) {
                                        builder = new StringBuilder();
                                        for (int i = 0; i < contactCount; i++) {
                                            if (i != contactCount - 1) {
                                                builder.append(contactList.get(i).name + ";");
                                            } else {
                                                builder.append(contactList.get(i).name);
                                            }
                                        }

                                        MessageActivity.startFromContactMultiMsg(this, addresses,builder.toString(), mForwardMessage);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        }, 300);

                                    } else {
                                        Toast.makeText(mContext, "选择人数过多，目前群发消息最多支持" + MAX_GROUP_MEMBER + "人!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                break;

                            case REQ_FROM_MESSAGE_GROUP:
                                if (contactList.size() > 0) {
                                    // When the launcher passed existing contacts, duplicates by
                                    // tele are dropped and the contact for the first preselected
                                    // uid is added. Entries with a null imacct stay null in the
                                    // address array. Under 200 addresses, the subject dialog opens
                                    // for group creation.
                                    ArrayList<ContactInfo> list = getIntent().getParcelableArrayListExtra("contactInfo");
                                    if (list != null) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        for (int i = 0; i < contactList.size(); i++) {
                                            if (map.get(contactList.get(i).tele) != null) {
                                                contactList.remove(i);
                                                contactCount--;
                                                i--;
                                            } else {
                                                map.put(contactList.get(i).tele, "OK");
                                            }
                                        }
                                        contactList.add(ContactsUtil.getInstance(mContext).getContactByPhone(getIntent().getStringArrayListExtra(SELECTED_UID_LIST).get(0)));
                                        String[] address = new String[contactList.size()];
                                        for (int i = 0; i < contactList.size(); i++) {

                                            if (contactList.get(i).imacct != null) {
                                                address[i] = contactList.get(i).imacct;
                                            }
                                        }
                                        if (address.length == 0) {
                                            Toast.makeText(mContext, getString(R.string.group_member_empty), Toast.LENGTH_SHORT).show();
                                        } else if (address.length < MAX_GROUP_MEMBER) {
                                            Bundle b = new Bundle();
                                            b.putStringArray("address_array", address);
                                            this.showDialog(DIALOG_ID_GROUP_SUBJECT, b);//好友人数小于群聊最大成员数，显示小型对话框
                                        } else {
                                            Toast.makeText(mContext, String.format(getString(R.string.group_member_limit), MAX_GROUP_MEMBER), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // Without a contribution_id, the user's own contact,
                                        // matched by mobile phone, is removed. Nobody left opens a
                                        // chat with oneself, exactly one opens a one-to-one chat,
                                        // and more than one asks for a group subject.
                                        if (getIntent().getStringExtra("contribution_id") == null) {
                                            ContactInfo targetInfo = null;
                                            for (ContactInfo contact : contactList) {
                                                if (contact.tele.equals(ProfileDO.getInstance().mobilePhone)) {
                                                    targetInfo = contact;
                                                }
                                            }
                                            if (targetInfo != null) {
                                                contactList.remove(targetInfo);
                                                contactCount--;
                                            }
                                            if (contactList.size() == 0) {
                                                MessageActivity.startFromContact1V1(this, StringUtils.removeAppKey(ProfileDO.getInstance().imacct), ProfileDO.getInstance().name, mForwardMessage, false);
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                }, 300);
                                            } else if (contactList.size() > 1) {
                                                String[] address = new String[contactList.size()];
                                                for (int i = 0; i < contactCount; i++) {
                                                    if (contactList.get(i).imacct != null) {
                                                        address[i] = contactList.get(i).imacct;
                                                    }
                                                }
                                                if (address.length < MAX_GROUP_MEMBER) {
                                                    Bundle b = new Bundle();
                                                    b.putStringArray("address_array", address);
                                                    this.showDialog(DIALOG_ID_GROUP_SUBJECT, b);
                                                } else {
                                                    Toast.makeText(mContext, String.format(getString(R.string.group_member_limit), MAX_GROUP_MEMBER), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                MessageActivity.startFromContact1V1(this, contactList.get(0).imacct, contactList.get(0).name, mForwardMessage, false);
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                }, 300);
                                            }

                                        } else {
                                            // With a contribution_id the picks are added to an
                                            // existing group. Each imacct is checked with a
                                            // substring test against the group's ";"-separated
                                            // member string, and any match names the people
                                            // already in. The total is also checked: 6 picks into
                                            // a 195-member group gives 201 > 200 and is refused.
                                            String[] address = new String[contactList.size()];
                                            addresses = new String[contactList.size()];
                                            for (int i = 0; i < contactCount; i++) {
                                                if (contactList.get(i).imacct != null) {
                                                    address[i] = contactList.get(i).imacct;
                                                    addresses[i] = contactList.get(i).imacct;
                                                }
                                            }

                                            if (address.length <= MAX_GROUP_MEMBER) {

                                                //判断群成员是否已经加入 这里需一人一人来判断
                                                Boolean isContains = false;
                                                int num = 0;
                                                StringBuilder builder1 = new StringBuilder();
                                                Cursor cur = getContentResolver().query(RcsContract.Group.CONTENT_URI, new String[]{"_members"},
                                                        "_contribution_id = ?", new String[]{getIntent().getStringExtra("contribution_id")},
                                                        null);
                                                if (cur != null && cur.moveToNext()) {
                                                    String[] m = cur.getString(0).split(";");
                                                    num = m.length;
                                                    for (int i = 0; i < address.length; i++) {
                                                        if (addresses[i] != null) {
                                                            if (cur.getString(0).contains(address[i])) {
                                                                if (!isContains) {
                                                                    isContains = true;
                                                                    builder1.append(ContactsUtil.getInstance(mContext).getContactByImacct(address[i]).name);
                                                                } else {
                                                                    builder1.append("," + ContactsUtil.getInstance(mContext).getContactByImacct(address[i]).name);
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                                if (cur != null) {
                                                    cur.close();
                                                }
                                                if (isContains) {//包含已经加入的用户
                                                    Toast.makeText(mContext, builder1.toString() + "已加入该群聊，请不要重复邀请!", Toast.LENGTH_SHORT).show();
                                                } else if (address.length + num > MAX_GROUP_MEMBER) {
                                                    Toast.makeText(mContext, String.format(getString(R.string.group_member_limit),MAX_GROUP_MEMBER), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    //显示加入群聊对话框
                                                    showDialog(DIALOG_ID_ADD_PROGRESS);
                                                    MessageService.getService().addMultiUsersToGroup(getIntent().getStringExtra("contribution_id"),
                                                            addresses, new MessageService.AddUsersListener() {
                                                                @Override
                                                                public void onAddUsersSuccess(String address) {
                                                                    ArrayList<String> newMembers = new ArrayList<String>();
                                                                    StringBuilder builder = new StringBuilder();
                                                                    StringBuilder group_builder = new StringBuilder();
                                                                    Cursor cur = getContentResolver().query(RcsContract.Group.CONTENT_URI, new String[]{"_members"},
                                                                            "_contribution_id = ?", new String[]{String.valueOf(address)}, null);
                                                                    if (cur != null && cur.moveToNext()) {
                                                                        group_builder.append(cur.getString(0));
                                                                        String[] members = cur.getString(0).split(";");
                                                                        for (int i = 0; i < members.length; i++) {
                                                                            newMembers.add(members[i]);
                                                                        }
                                                                    }
                                                                    if (cur != null) {
                                                                        cur.close();
                                                                    }


                                                                    for (int i = 0; i < addresses.length; i++) {
                                                                        if (i != addresses.length - 1) {
                                                                            if (addresses[i] != null) {
                                                                                builder.append(ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i]).name + ",");
                                                                                group_builder.append(";" + addresses[i]);
                                                                                newMembers.add(addresses[i]);
                                                                            }
                                                                        } else {
                                                                            if (addresses[i] != null) {
                                                                                builder.append(ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i]).name);
                                                                                group_builder.append(";" + addresses[i]);
                                                                                newMembers.add(addresses[i]);
                                                                            }
                                                                        }

                                                                    }
                                                                    int conversationId = 0;
                                                                    cur = getContentResolver().query(RcsContract.Recipient.CONTENT_URI, new String[] {
                                                                                    "_id" },
                                                                            "_address = ?", new String[]{String.valueOf(address)},
                                                                            null);
                                                                    if (cur != null && cur.moveToNext()) {
                                                                        Cursor cv_cur = getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                                                                                new String[] { "_id"},
                                                                                "_recipient_id = " + cur.getInt(0), null, null);
                                                                      if(cv_cur != null && cv_cur.moveToNext()) {
                                                                          conversationId = cv_cur.getInt(0);
                                                                      }
                                                                        if(cv_cur != null) {
                                                                            cv_cur.close();
                                                                        }
                                                                    }
                                                                    if (cur != null) {
                                                                        cur.close();
                                                                    }
                                                                    String[] storedmemberlist = newMembers.toArray(new String[newMembers.size()]);
                                                                    ContentValues values = new ContentValues();
                                                                    values.put("_members", group_builder.substring(0, group_builder.length()));
                                                                    getContentResolver().update(RcsContract.Group.CONTENT_URI, values, "_contribution_id = ?", new String[]{String.valueOf(address)});
                                                                    MessageService.mMembersMap.put(conversationId, storedmemberlist);
                                                                    // The success toast lists the added names joined
                                                                    // with "," and uses the resource text before its
                                                                    // first "/".
                                                                    Toast.makeText(mContext, builder.toString() + getResources().getString(R.string.msg_msg_group_add_success).split("/")[0], Toast.LENGTH_SHORT).show();
                                                                    dismissDialog(DIALOG_ID_ADD_PROGRESS);
                                                                    finish();
                                                                }

                                                                @Override
                                                                public void onAddUsersFailed(int reason) {
                                                                    dismissDialog(DIALOG_ID_ADD_PROGRESS);
                                                                    Toast.makeText(mContext,R.string.msg_msg_group_add_fail,Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                }

                                            } else {
                                                Toast.makeText(mContext, "选择的人数过多，目前群聊单次邀请最多支持200人!", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                } else {//群聊中没有选择成员
                                    Toast.makeText(this, getString(R.string.toast_no_contact_is_selected), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case REQ_FROM_MESSAGE_REPLY:
                                // Several recipients for a shared message ask for a group subject;
                                // a single one opens a one-to-one reply, and RESULT_OK is returned
                                // 300 ms later.
                                if (contactList.size() > 1) {
                                    String[] address = new String[contactList.size()];
                                    for (int i = 0; i < contactCount; i++) {
                                        if (contactList.get(i).imacct != null) {
                                            address[i] = contactList.get(i).imacct;
                                        }
                                    }
                                    if (address.length < MAX_GROUP_MEMBER) {
                                        Bundle b = new Bundle();
                                        b.putStringArray("address_array", address);
                                        this.showDialog(DIALOG_ID_GROUP_SUBJECT, b);//好友人数小于群聊最大成员数，显示小型对话框
                                    } else {
                                        Toast.makeText(mContext, String.format(getString(R.string.group_member_limit), MAX_GROUP_MEMBER), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    MessageActivity.startFromContact1V1(this, contactList.get(0).imacct, contactList.get(0).name, mForwardMessage, true);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }, 300);
                                }
                                break;
                            case REQ_FROM_MESSAGE_GROUP_CALL:
                                // The waiting dialog also disables the confirm button until
                                // hideWaitingDialog runs in the callback. On success the
                                // conference is registered with the caller's uid and the picks,
                                // and the conference screen opens. On failure the server's message
                                // is shown when present, otherwise a default text.
                                showWaitingDialog();
                                CreatConfTask createConfTask = new CreatConfTask(new ITeleConferenceCallBack() {
                                    @Override
                                    public void onCreateMeeting(ConferenceRequestStatus status, CreatConfInfo confInfo) {
                                        hideWaitingDialog();

                                        if (status == ConferenceRequestStatus.SUCCESS) {
                                            TeleConferenceManager.getInstance().createConference(confInfo, profile.uid, contactList);
                                            Intent intent = new Intent();
                                            intent.setClass(SelectContactTreeActivity.this, TeleConferenceActivity.class);
                                            startActivity(intent);
                                            finish();

                                        } else if (status == ConferenceRequestStatus.FAILED) {
                                            if (confInfo == null || TextUtils.isEmpty(confInfo.getMsg())){
                                                Toast.makeText(getApplication(), R.string.hint_create_groupcall_failed, Toast.LENGTH_LONG).show();
                                            }else {
                                                Toast.makeText(getApplication(), confInfo.getMsg(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onAddMeetingMembers(ConferenceRequestStatus status) {

                                    }

                                    @Override
                                    public void onKickMembers(ConferenceRequestStatus status) {

                                    }
                                });

                                createConfTask.setData(profile.uid, TeleConferenceManager.getInstance().getCallee(contactList));
                                createConfTask.execute(URLHandler.getRequest("createConf"));

                                break;
                            case REQ_FROM_TASKFLOW:
                                // Task-flow and conference callers get the list in the result
                                // intent under their own key and result code.
                                intent.putParcelableArrayListExtra(RESULT_TO_TASKFLOW, contactList);
                                setResult(RESULT_CODE_TO_TASKFLOW, intent);
                                finish();
                                break;
                            case REQ_FROM_CONFERENCE:
                                intent.putParcelableArrayListExtra(RESULT_TO_CONFERENCE, contactList);
                                setResult(RESULT_CODE_TO_CONFERENCE, intent);
                                finish();
                                break;
                            case REQ_FROM_MAIL_TO:
                                //邮件分支
                            case REQ_FROM_MAIL_BCC:
                            case REQ_FROM_MAIL_CC:
                            default:
                                // Mail modes and any other request code share this branch: 301 or
                                // more recipients are refused, otherwise the static list is filled
                                // before returning.
                                if (contactList.size() > MAX_MAIL_SEND_MEMBER) {
                                    Toast.makeText(mContext, String.format(getString(R.string.mail_send_limit), MAX_MAIL_SEND_MEMBER), Toast.LENGTH_SHORT).show();
                                } else {
                                    mailContactList.clear();
                                    mailContactList.addAll(contactList);
                                    setResult(RESULT_CODE_TO_MAIL, intent);
                                    finish();
                                }
                                break;
                        }

                    } else {
                        Toast.makeText(this, getString(R.string.toast_no_contact_is_selected), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tv_select_group:
                switch (mRequestFrom) {
                    case REQ_FROM_MESSAGE_REPLY:
                        // Opens the group list with request 1000; onActivityResult passes a
                        // RESULT_OK from it back to this activity's caller and finishes.
                        Intent intents = new Intent(this, ContactsGroupActivity.class);
                        intents.putExtra("forward_message", getIntent().getStringExtra("forward_message"));
                        intents.putExtra("reply_rcs", true);
                        intents.putExtra("is_hide_add_button",true);
                        startActivityForResult(intents, 1000);
                        break;
                    default:
                        intents = new Intent(this, ContactsGroupActivity.class);
                        intents.putExtra("forward_message", getIntent().getStringExtra("forward_message"));
                        intents.putExtra("is_hide_add_button",true);
                        startActivityForResult(intents, 1000);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing focus here fires the focus listener, which hides the overlay and restores the
        // last avatar's opacity.
        if (mcontact_list_select_search_input.hasFocus()) {
            mcontact_list_select_search_input.clearFocus();
        }
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with an active search clears it and consumes the key; in the organization view
            // it pops the last crumb the same way a crumb tap does, or returns to "my department"
            // from the root. Otherwise the activity is cancelled and finished.
            if (mcontact_list_select_search_input.hasFocus() || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {

                mcontact_list_select_search_input.setText("");
                overLayout.setVisibility(View.GONE);
                mcontact_list_select_search_input.clearFocus();
                return true;

            } else if (orgLayout.getVisibility() == View.VISIBLE) {
                if (orgList.size() <=1) {
                    showMyDepartmentLayout();
                    titleBackView.setText(R.string.select_contacts_list);
                } else {
                    int i = textViewList.size() - 1;
                    navigationLayout.removeView(textViewList.get(i));
                    textViewList.remove(i);
                    orgList.remove(i);
                    i--;
                    textViewList.get(i).setTextColor(mContext.getResources().getColor(R.color.cor2));
                    if(i>0){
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
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Two-step removal while the search text is empty: with avatars [A, B], the first DEL
            // dims B to 0.8, the second removes B, and the third dims A. The exact 0.8f comparison
            // works because the alpha is only ever set to that value.
            if (TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim()) && !isLastEditChar) {
                int i = imageViewMap.size();
                if (i > 0) {
                    ImageView icon = imageViewMap.get(uidList.get(i - 1));
                    if (icon.getAlpha() == (float) 0.8) {
                        if (mSelectCallBack.onUndoSelected(uidList.get(i - 1)) == SelectResultType.SUCCESS)
                            mSelectCallBack.refreshView();
                    } else {
                        icon.setAlpha((float) 0.8);
                    }
                    setScrollerPosition(picLayout);
                }

            }
            if (TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim())) {
                isLastEditChar = false;
            }
        }
        return false;
    }

    public void onClickEmptyView(View v) {

    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog result =null;
        if (id == DIALOG_ID_GROUP_SUBJECT) {//创建讨论组 弹出输入组名称 对话框
            // Asks for the new group's name. Confirming a blank name only shows a toast; otherwise
            // the keyboard is hidden, the progress dialog shown and createGroup called with the
            // addresses from args.
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
            final View dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_message_input_group_subject, null);
            dialog.setContentView(dialogview);
            final EditText etSubjectView = (EditText) dialogview.findViewById(R.id.et_subject);

            etSubjectView.setText("");
            Button okButton = (Button) dialogview.findViewById(R.id.dialog_ok_btn);

            // Replaces LengthFilter's own check with one on StringUtils.getCharacterNum: an
            // insertion is dropped whenever the counts of the current text and the new input add
            // up to more than 60.
            etSubjectView.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(60) {
                        @Override
                        public CharSequence filter(CharSequence source,
                                                   int start, int end, Spanned dest, int dstart, int dend) {
                            int destLen = com.evrerel.ercs.util.StringUtils.getCharacterNum(dest.toString());
                            int sourceLen = com.evrerel.ercs.util.StringUtils.getCharacterNum(source.toString());
                            if (destLen + sourceLen > 60) {
                                Toast.makeText(SelectContactTreeActivity.this, "群名称最多输入30个字！", Toast.LENGTH_SHORT).show();
                                source = "";
                            }
                            return source;
                        }
                    }
            });


            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    String subject = etSubjectView.getEditableText().toString();
                    if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(subject.trim())) {
                        Toast.makeText(SelectContactTreeActivity.this, R.string.toast_can_use_empty_subject, Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.dismiss();

                        //隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogview.getWindowToken(), 0);
                        showDialog(DIALOG_ID_GROUP_PROGRESS);
                        createGroup(subject, args.getStringArray("address_array"));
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
            result = DialogFactory.getLoadingDialog(this, getString(R.string.dialog_title_create_group_progress),
                    false, null);
        }else if (id == DIALOG_ID_ADD_PROGRESS) {
            result = DialogFactory.getLoadingDialog(this, "正在邀请联系人加入群聊…",
                    false, null);
        }else {
            result = super.onCreateDialog(id, args);
        }
        return result;
    }


    /**
     * Stores the subject and addresses in fields that the success listener reads after the server
     * answers.
     */
    private void createGroup(String subject, final String[] address) {//创建群聊
        addresses = address;
        mysubject = subject;
        MessageService.CreateGroupListener listener = new MessageService.CreateGroupListener() {

            @Override
            public void onGroupCreateFailed(int reason) {
                dismissDialog(DIALOG_ID_GROUP_PROGRESS);
                Toast.makeText(SelectContactTreeActivity.this, String.format(getString(
                        R.string.toast_exception_group_chat_init_fail),
                        String.valueOf(reason)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGroupCreateSuccess(int conversationId, String address) {
                dismissDialog(DIALOG_ID_GROUP_PROGRESS);
                StringBuilder builder = new StringBuilder();
                // Collects the members' names other than the user's own, each with a leading "、";
                // imaccts with no known contact are skipped.
                for (int i = 0; i < addresses.length; i++) {
                		if(ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i])!=null){
                            String name = ContactsUtil.getInstance(mContext).getContactByImacct(addresses[i]).name;
                            if(!name.equals(ProfileDO.getInstance().name)){
                                builder.append("、"+name);
                            }
                		}

                }
                ContentValues values = new ContentValues();
                values.put("_content_type", 5);
                String content = ToDBC("群聊" + "(" + mysubject + ")创建成功,成员包括:"+ProfileDO.getInstance().name+builder+"/*notify*/");
                values.put("_content", content.substring(0, content.lastIndexOf("/*notify*/")));
                values.put("_conversation_id", conversationId);
                values.put("_read",0);
                values.put("_send_recv",0);
                values.put("_address", address);
                values.put("_status", 2);
                values.put("_time", MsgUtil.getCurrentTime());
                mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                // The group conversation is looked up or created, cached, and checked for members
                // when none are cached. The chat then opens for group and reply requests; other
                // request codes open nothing and only finish.
                int convId = MessageService.getService().ensureConversationExists(1,address,null,1);
                if( convId > 0){
                    Cursor cursor = getContentResolver().query(
                            ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI,convId),
                            Conversation.sRcsConversationColumns,null,null,null);
                    if ( cursor !=null){
                        cursor.moveToNext();
                        Conversation conversation = new Conversation(cursor);
                        conversation.refresh(cursor);
                        ConversationCache.getInstance().saveConversationIfNotExist(conversation);
                        cursor.close();
                        if(!MessageService.mMembersMap.containsKey(conversation.getId())){
                            MessageService.getService().checkMembers(conversation.getId());
                        }
                        switch (mRequestFrom)
                        {
                            case REQ_FROM_MESSAGE_GROUP:
                                    MessageActivity.startFromContactGroupIm(SelectContactTreeActivity.this, conversation,
                                        getIntent().getStringExtra("forward_message"),mysubject,false);
                                break;
                            case REQ_FROM_MESSAGE_REPLY:
                                MessageActivity.startFromContactGroupIm(SelectContactTreeActivity.this, conversation,
                                        getIntent().getStringExtra("forward_message"), mysubject, true);
                                break;
                        }
                    }
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // RESULT_OK is returned only when the launcher passed existing contacts.
                        if (getIntent().getParcelableArrayListExtra("contactInfo") != null) {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                }, 300);
            }
        };
        MessageService.getService().createMultiUserChat(listener, subject,address);
    }

    // 显示我的部门页，隐藏搜索页和组织结构页
    public void showMyDepartmentLayout() {
        treeLayout.setVisibility(View.VISIBLE);
        overLayout.setVisibility(View.GONE);
        orgLayout.setVisibility(View.GONE);
    }

    // 显示组织结构页，隐藏我的部门页和搜索页
    public void showOrganizationLayout() {
        treeLayout.setVisibility(View.GONE);
        overLayout.setVisibility(View.GONE);
        orgLayout.setVisibility(View.VISIBLE);
    }

    // 显示搜索页，隐藏我的部门页和组织结构页
    public void showOverLayout() {
        treeLayout.setVisibility(View.GONE);
        overLayout.setVisibility(View.VISIBLE);
        orgLayout.setVisibility(View.GONE);
    }


    /**
     * Converts full-width characters to their narrow forms. 12288 becomes a plain space (32), and
     * each char from 65281 to 65374 is shifted down by 65248, so 65288 becomes 40.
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

    @Override
    public void retry() {
        super.retry();
        // Runs the full load again, with the loading view.
        loadData(DB_SRC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode);
                finish();
            }
        }
    }

    /**
     * Builds a new loading dialog on each call and disables the confirm button while it shows, so
     * a second group call cannot be started.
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

    private class SelectContactGroupCallTask extends HttpPostTask {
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

                int m = contactList.size() + 1;
                this.addNameValuePair("subject", "groupcall");
                this.addNameValuePair("length", "1200000");
                this.addNameValuePair("size", "" + (m < 3 ? 3 : m));
                this.addNameValuePair("attendees", attendees.toString());

            } catch (JSONException e) {
                MyLogger.getLogger(SelectContactTreeActivity.class.getName()).e("", e);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            int responseCode = this.getResponseCode();
            yesBtnLayout.setEnabled(true);
            hideWaitingDialog();
            if (responseCode == HttpStatus.SC_OK) {
                RCSSharedPreferences.putString("eas_session_cookie", mSessionCookie == null ? "" : mSessionCookie);
                try {
                    JSONObject responseJson = new JSONObject(result);
                    int status = responseJson.getInt("status");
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
                    MyLogger.getLogger(SelectContactTreeActivity.class.getName()).e("GroupCallHttpPostTask error response content:" + result, e);
                }
            }
            Toast.makeText(getApplication(), R.string.hint_create_groupcall_failed, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Does nothing when no waiting dialog is showing; otherwise it dismisses the dialog, drops the
     * reference and re-enables the confirm button.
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
    public void IContactObserver_LoadFinish() {
        MyLogger.getLogger(this.getLocalClassName()).d("数据更新了！");
        loadData(INTERNET_SRC);
    }

    @Override
    public void IContactObserver_FirstLoadFinish() {
        MyLogger.getLogger(this.getLocalClassName()).d("数据更新了！");
        loadData(INTERNET_SRC);

    }

    /**
     * The contract between the picker and its adapters: onSelected and onUndoSelected return a
     * SelectResultType the adapters act on, and refreshView updates the confirm button.
     */
    public interface SelectCallBack {
        SelectResultType onSelected(String uid, ContactInfo contact);

        SelectResultType onUndoSelected(String uid);

        void refreshView();

        boolean isCheckBoxEnable(String uid);

        void hideSearchLayout();
    }

}
