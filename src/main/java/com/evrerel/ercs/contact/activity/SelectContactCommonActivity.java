/*
 * Lets the user pick contacts from a list loaded by uid from the launching intent, search within
 * that list, and then either create a teleconference with the picks or return them as an activity
 * result. onCreate runs init, which finds the views, reads the intent extras, builds the shared
 * resultMap and both adapters, and posts message 0 to handler. Message 0 loads the contacts on a
 * background thread and message 1 binds them on the UI thread. Every pick or removal goes through
 * mSelectCallBack, which keeps resultMap, the avatar strip (imageViewMap plus uidList) and the OK
 * button in step. Search input is debounced through one RCSCountDownTimer before doSearch filters
 * the loaded contactList.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsQueryListener;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.base.BaseActivity;
import com.evrerel.ercs.contact.activity.base.BaseView;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.contact.adapter.selectcontact.SelectContactCommonAdapter;
import com.evrerel.ercs.contact.adapter.selectcontact.SelectContactSearchAdapter;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.teleconference.ConferenceRequestStatus;
import com.evrerel.ercs.teleconference.ITeleConferenceCallBack;
import com.evrerel.ercs.teleconference.TeleConferenceManager;
import com.evrerel.ercs.teleconference.activity.TeleConferenceActivity;
import com.evrerel.ercs.teleconference.asynctask.CreatConfTask;
import com.evrerel.ercs.teleconference.bean.CreatConfInfo;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.RCSCountDownTimer;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactCommonActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Intent extra that chooses what the OK button does; getDataFromActivity falls back to
     * REQUEST_FOR_CREATE when it is absent.
     */
    public static final String REQUEST_TYPE = "request_type";
    public static final int REQUEST_FOR_CREATE = 100;
    public static final int REQUEST_FOR_ADD = 101;
    public static final int RESULT_CODE = 1;
    /**
     * Result extra that carries the picked contacts back to the caller in the REQUEST_FOR_ADD
     * case.
     */
    public static final String SELECTED_CONTACT_LIST = "key_selected_phone_list";
    /**
     * Intent extra listing the uids whose contacts fill the list; it may be missing, in which case
     * the list stays empty.
     */
    public static final String CONTACT_UID_LIST = "key_contact_uid_list";

    private static final MyLogger logger = MyLogger.getLogger("SelectContactCommonActivity");

    /**
     * Stays -1 only if no intent is read; onClick's switch ignores any value other than the two
     * request constants.
     */
    private int requestType = -1;
    private Context mContext;
    private RelativeLayout yesBtnLayout;
    private TextView yesBtn;
    private SelectContactSearchAdapter mSearchAdapter;
    /**
     * Insertion order of the avatars, holding the same keys as imageViewMap; its last element is
     * the newest avatar, used by the delete key and hideLastIconShadow.
     */
    private ArrayList<String> uidList;
    private LinearLayout picLayout;
    private FrameLayout picView;
    /**
     * Picked contacts keyed by uid; the same map instance is handed to both adapters, so their
     * views follow it after notifyAdapterChange.
     */
    private HashMap<String, ContactInfo> resultMap;
    private ListView mListView;
    private EditText mcontact_list_select_search_input;
    private ImageButton mcontact_list_select_clear;
    private ArrayList<ContactInfo> contactList;
    private LinearLayout treeLayout;
    private TextView titleBackView;
    private HashMap<String, RoundImageView> imageViewMap;
    private TextView baseTitleView;
    private ListView searchResultListView;
    private ContactsQueryListener mQueryListener;
    private SelectContactCommonAdapter commonAdapter;
    private String mSearchKey;

    private View overLayout;

    private ProfileDO profile = ProfileDO.getInstance();
    /**
     * True until the avatar strip first grows wider than 280dp; delPicItem sets it back once the
     * strip shrinks again.
     */
    private boolean isFirstGetWidth = true;

    private RelativeLayout searchLayout;

    /**
     * Set once the search field has held text, so the DEL that erases the last character does not
     * also start removing avatars; reset when a DEL leaves the field empty.
     */
    private boolean isLastEditChar = false;
    /**
     * Strip width captured when the scroll view was pinned; delPicItem compares against it to
     * decide when to go back to wrap_content.
     */
    private int scrollViewMinWidth = 0;
    /**
     * Created lazily on the first text change and then reused for all later changes.
     */
    private RCSCountDownTimer rcsCountDownTimer = null;
    private ArrayList<String> contactUidList;
    private String titleName = "";
    /**
     * Used for delayed UI work, separate from handler, which only runs the load messages.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_contact_search_activity);
        mContext = this;
        init();
    }

    /**
     * 设置数据，绑定控件及事件
     */
    private void init() {
        // initData must run before loadData's message is handled, because that handler binds
        // contacts into commonAdapter created there.
        initViews();
        initData();
        bindData();
        loadData();
        bindListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing focus fires the focus listener, which hides the overlay and resets the last
        // avatar's highlight.
        if (mcontact_list_select_search_input.hasFocus()) {
            mcontact_list_select_search_input.clearFocus();
        }
        UEProbAgent.onPause(this);
    }

    /**
     * 绑定事件
     */
    @Override
    public void bindListener() {
        super.bindListener();
        yesBtnLayout.setOnClickListener(this);
        searchResultListView.setOnItemClickListener(this);
        mcontact_list_select_clear.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    /**
     * 绑定数据
     */
    @Override
    public void bindData() {
        super.bindData();
    }

    @Override
    public void initViews() {
        super.initViews();
        yesBtnLayout = (RelativeLayout) findViewById(R.id.contacts_ok_btn_layout);
        yesBtn = (TextView) findViewById(R.id.contacts_ok_btn);
        yesBtnLayout.setVisibility(View.VISIBLE);
        yesBtnLayout.setEnabled(false);
        yesBtn.setAlpha(0.6f);
        yesBtn.setTextColor(getResources().getColor(R.color.cor1));
        titleBackView = (TextView) findViewById(R.id.titlebar_title_name);
        baseTitleView = (TextView) mBaseView.findViewById(R.id.titlebar_title_name);
        //边框
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search_bar);
        searchLayout.setVisibility(View.VISIBLE);
        mcontact_list_select_search_input = (EditText) findViewById(R.id.contact_list_select_search_input);
        mcontact_list_select_clear = (ImageButton) findViewById(R.id.contact_list_select_clear);
        overLayout = findViewById(R.id.over_lay);
        treeLayout = (LinearLayout) findViewById(R.id.tree_lay);
        searchResultListView = (ListView) findViewById(R.id.search_tree_list);
        picLayout = (LinearLayout) findViewById(R.id.pic_layout);
        picView = (FrameLayout) findViewById(R.id.pic_view);
        mListView = (ListView) findViewById(R.id.department_list);
        setSearchMode();
        touchEvent();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        getDataFromActivity();
        resultMap = new HashMap<>();
        imageViewMap = new HashMap<>();
        uidList = new ArrayList<>();
        contactList = new ArrayList<>();
        mSelectedPhoneList = new ArrayList<>();
        mSearchAdapter = new SelectContactSearchAdapter(this, resultMap, mSelectCallBack, false);
        commonAdapter = new SelectContactCommonAdapter(this, resultMap, mSelectCallBack, false);
    }

    /**
     * contactUidList and titleName may come back null; the handler and setTitleText both cope with
     * that.
     */
    private void getDataFromActivity() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            requestType = intent.getIntExtra(REQUEST_TYPE, REQUEST_FOR_CREATE);
            contactUidList = intent.getStringArrayListExtra(CONTACT_UID_LIST);
            titleName = intent.getStringExtra("titleName");
        }
    }

    /**
     * 开启子线程加载数据
     */
    private void loadData() {
        handler.sendEmptyMessage(0);
    }

    /**
     * Runs on the UI thread; message 0 starts a load and message 1 finishes it, so retry and the
     * contact observers only need to send message 0.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    setViewType(BaseView.ViewFlag.LOADING, BaseView.ViewType.BASE);
                    setTitleText(titleName);
                    // With a null or empty uid list no thread starts, and message 1 is sent
                    // directly.
                    if (null != contactUidList && contactUidList.size() > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A new list is filled on a background thread and handed to the
                                // UI thread with message 1 once the loop has ended.
                                ArrayList<ContactInfo> loaded = new ArrayList<>();
                                for (String phone : contactUidList) {
                                    ContactInfo temp = ContactsUtil.getInstance(SelectContactCommonActivity.this)
                                            .getContactByImacct(phone);
                                    if (temp != null) {
                                        loaded.add(temp);
                                    }
                                }
                                handler.obtainMessage(1, loaded).sendToTarget();
                            }
                        }).start();
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 1:
                    // obj is null when no uids were given, so contactList keeps its previous value
                    // (empty after initData).
                    if (msg.obj != null) {
                        contactList = (ArrayList<ContactInfo>) msg.obj;
                    }
                    // With no contacts mListView gets no adapter, and only the search layout is
                    // usable.
                    if (contactList.size() > 0) {
                        commonAdapter.bindData(contactList);
                        mListView.setAdapter(commonAdapter);
                    }
                    // Clears the loading view in both the empty and the filled case.
                    setViewType(BaseView.ViewFlag.NONE, BaseView.ViewType.BASE);
                    break;
                    default:
                        break;
            }
        };
    };

    /**
     * Restarts the whole load from message 0 after the base view's retry.
     */
    @Override
    public void retry() {
        super.retry();
        loadData();
    }

    /**
     * 通知更新子界面信息
     */
    private void notifyAdapterChange() {
        // Both adapters read resultMap, so both are refreshed whenever a selection changes.
        mSearchAdapter.notifyDataSetChanged();
        commonAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by both adapters and the avatar strip; onSelected and onUndoSelected change state,
     * and callers invoke refreshView after a SUCCESS result to update the OK button.
     */
    private SelectContactTreeActivity.SelectCallBack mSelectCallBack = new SelectContactTreeActivity.SelectCallBack() {

        @Override
        public SelectResultType onSelected(String uid, ContactInfo contact) {
            // A repeated pick returns CONTAIN and changes nothing.
            if (resultMap.containsKey(uid)) {
                return SelectResultType.CONTAIN;
            }
            // MAX_GROUP_MEMBER is 8, so picks are rejected once 7 are held: with 7 entries, 7 >= 7
            // is true and the eighth pick yields MAX_NUM.
            if (resultMap.size() >= MAX_GROUP_MEMBER - 1) {
                Toast.makeText(mContext, String.format(getString(R.string.group_select_max_num), MAX_GROUP_MEMBER),
                        Toast.LENGTH_SHORT).show();
                return SelectResultType.MAX_NUM;
            }
            // The map is updated before the avatar is added and the adapters are notified, so the
            // redrawn rows already see the new entry.
            resultMap.put(uid, contact);
            addPicItem(contact);
            notifyAdapterChange();
            return SelectResultType.SUCCESS;
        }

        @Override
        public SelectResultType onUndoSelected(String uid) {// 在列表中删除选中的人员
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
            if (resultMap.size() <= 0) {
                yesBtn.setText(R.string.ok);
                yesBtnLayout.setEnabled(false);
                yesBtn.setAlpha(0.6f);
                yesBtn.setTextColor(getResources().getColor(R.color.cor1));
            } else {
                // For 3 picks the button reads 确定(3/7), the denominator being MAX_GROUP_MEMBER -
                // 1.
                yesBtn.setText("确定(" + resultMap.size() + "/" + (MAX_GROUP_MEMBER - 1) + ")");
                yesBtn.setAlpha(1f);
                yesBtnLayout.setEnabled(true);
                yesBtn.setTextColor(getResources().getColor(R.color.cor1));
            }
        }

        @Override
        public boolean isCheckBoxEnable(String phone) {
            // The current user's own uid and any phone in mSelectedPhoneList cannot be checked;
            // initData starts that list empty.
            return !TextUtils.equals(phone, profile.uid) && !mSelectedPhoneList.contains(phone);
        }

        @Override
        public void hideSearchLayout() {
            // After 500 ms the search is cleared; setText("") makes afterTextChanged show the
            // overlay, so hiding it afterwards keeps it hidden.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mcontact_list_select_search_input.setText("");
                    mcontact_list_select_search_input.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // 隐藏软键盘
                    imm.hideSoftInputFromWindow(mcontact_list_select_search_input.getWindowToken(), 0);
                    overLayout.setVisibility(View.GONE);
                }
            },500);
        }
    };

    private void setSearchMode() {
        mcontact_list_select_search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String key = mcontact_list_select_search_input.getText().toString().trim();
                // Focus on an empty field shows the overlay; losing focus, or gaining it while
                // text is present, hides it and clears the avatar highlight.
                if (hasFocus && TextUtils.isEmpty(key)) {// key 为空说明第一次输入 ，需要显示搜索背景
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
                // Any non-blank text marks that the next DEL belongs to text editing, not to
                // avatar removal.
                if (mcontact_list_select_search_input.getText().toString().trim().length() >= 1) {
                    isLastEditChar = true;
                }
                // Typing cancels a pending delete highlight on the last avatar.
                hideLastIconShadow();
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
                // Old results are cleared at once so stale rows are not shown while the debounced
                // search is still waiting.
                if (mSearchAdapter != null && !mSearchAdapter.isShowListEmpty()) {
                    mSearchAdapter.clearShowList();
                    if (searchResultListView.getAdapter() == null) {
                        searchResultListView.setAdapter(mSearchAdapter);
                    }
                    mSearchAdapter.notifyDataSetChanged();
                }
                // Each change calls countDown on the single timer; its task posts doSearch to the
                // UI thread and skips it once the activity is finishing.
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
     * 搜索
     */
    private void doSearch() {
        // Uses the latest mSearchKey and searches only the contacts loaded in contactList; an
        // empty key leaves the list as afterTextChanged set it.
        if (!TextUtils.isEmpty(mSearchKey)) {
            List<ContactInfo> resultList = ContactsUtil.getInstance(this).searchContact(contactList, mSearchKey);
            // The first search binds the adapter; later searches clear and refill the one already
            // attached.
            if (searchResultListView.getAdapter() == null) {
                mSearchAdapter.bindSearchData(resultList, mSearchKey);
                searchResultListView.setAdapter(mSearchAdapter);
            } else {
                mSearchAdapter.clearShowList();
                mSearchAdapter.bindSearchData(resultList, mSearchKey);
            }
            // With no matches the result list is hidden, leaving the search_tree_list_null view
            // that afterTextChanged made visible.
            if (null == resultList || resultList.size() == 0) {
                searchResultListView.setVisibility(View.GONE);
            }
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both adapter types handle the click themselves; they were built with resultMap and
        // mSelectCallBack.
        ContactBaseAdapter adapter = (ContactBaseAdapter) parent.getAdapter();
        if (adapter.getType() == AdapterType.COMMON) {
            adapter.onItemClick(parent, view, position);
        } else if (adapter.getType() == AdapterType.SEARCH_CONTACT) {
            adapter.onItemClick(parent, view, position);
        }
    }

    @Override
    public void onBack(View v) {
        // The screen is left only when the overlay is hidden and the search field is empty;
        // otherwise the search is reset and the list is shown again.
        if (overLayout.getVisibility() != View.VISIBLE
                && TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {
            super.onBack(v);
        } else {
            if (mcontact_list_select_search_input.hasFocus()) {
                mcontact_list_select_search_input.clearFocus();
            }
            mcontact_list_select_search_input.setText("");
            showMyDepartmentLayout();
            hideInputMethod(mcontact_list_select_search_input);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_list_select_clear:
                mcontact_list_select_search_input.setText("");
                break;
            case R.id.contacts_ok_btn_layout:
                // A fresh list of the picked contacts, shadowing the field; its order follows
                // resultMap's HashMap iteration.
                final ArrayList<ContactInfo> contactList = new ArrayList<>();
                contactList.addAll(resultMap.values());
                switch (requestType) {
                    case REQUEST_FOR_CREATE:
                        // 此处实现创建会议
                        showWaitingDialog();
                        CreatConfTask task = new CreatConfTask(new ITeleConferenceCallBack() {
                            @Override
                            public void onCreateMeeting(ConferenceRequestStatus status, final CreatConfInfo confInfo) {
                                hideWaitingDialog();
                                if (status == ConferenceRequestStatus.SUCCESS) {
                                    // On success the conference is registered with the picked
                                    // contacts before TeleConferenceActivity starts, and this
                                    // screen then finishes.
                                    TeleConferenceManager.getInstance().createConference(confInfo, profile.uid,
                                            contactList);
                                    Intent intent = new Intent();
                                    intent.setClass(SelectContactCommonActivity.this, TeleConferenceActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (status == ConferenceRequestStatus.FAILED) {
                                    // The server message is shown when present, otherwise a fixed
                                    // failure text; statuses other than SUCCESS and FAILED only
                                    // close the dialog.
                                    if (confInfo != null && !TextUtils.isEmpty(confInfo.getMsg())) {
                                        Toast.makeText(getApplication(), confInfo.getMsg(), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplication(), R.string.hint_create_groupcall_failed,
                                                Toast.LENGTH_LONG).show();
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
                        // The task is given the current user's uid and the callee value that
                        // TeleConferenceManager derives from the picked list.
                        task.setData(profile.uid, TeleConferenceManager.getInstance().getCallee(contactList));
                        task.execute(URLHandler.getRequest("createConf"));
                        break;
                    case REQUEST_FOR_ADD:// 通过会话添加成员 放回列表页
                        Intent intent = new Intent();
                        // The caller receives RESULT_CODE (1) with the picks as a parcelable list.
                        intent.putParcelableArrayListExtra(SELECTED_CONTACT_LIST, contactList);
                        setResult(RESULT_CODE, intent);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void touchEvent() {
        // A touch on the overlay hides the keyboard, drops focus and hides the overlay, and the
        // event is consumed so nothing under it reacts.
        overLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod(mcontact_list_select_search_input);
                mcontact_list_select_search_input.clearFocus();
                overLayout.setVisibility(View.GONE);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels an active search and consumes the key; only when no search is active
        // is the screen closed with RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mcontact_list_select_search_input.hasFocus()
                    || !TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString())) {
                mcontact_list_select_search_input.setText("");
                overLayout.setVisibility(View.GONE);
                mcontact_list_select_search_input.clearFocus();
                return true;
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // DEL on an empty field works in two presses: with avatars A and B, the first press
            // dims B to 0.8 and the second removes B, so A becomes the last one.
            if (TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim()) && !isLastEditChar) {
                int i = imageViewMap.size();
                if (i > 0) {
                    ImageView icon = imageViewMap.get(uidList.get(i - 1));
                    if (icon.getAlpha() == 0.8f) {
                        if (mSelectCallBack.onUndoSelected(uidList.get(i - 1)) == SelectResultType.SUCCESS) {
                            mSelectCallBack.refreshView();
                        }
                    } else {
                        icon.setAlpha(0.8f);
                    }
                    // Keeps the newest avatar in view after it is dimmed or removed.
                    setScrollerPosition(picLayout);
                }
            }
            // Once the field is empty, the next DEL is free to act on the avatars.
            if (TextUtils.isEmpty(mcontact_list_select_search_input.getText().toString().trim())) {
                isLastEditChar = false;
            }
        }
        // Returning false lets the normal key handling run as well, except where the search reset
        // above consumed Back.
        return false;
    }

    public void onClickEmptyView(View v) {
    }

    /**
     * Measuring with UNSPECIFIED gives the strip's full content width, and after 100 ms the parent
     * HorizontalScrollView scrolls to that x, which brings the newest avatar at the end into view.
     */
    private void setScrollerPosition(final LinearLayout layout) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(w, h);
        final HorizontalScrollView hsView = (HorizontalScrollView) layout.getParent();
        final int hswidth = hsView.getChildAt(0).getMeasuredWidth();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hsView.scrollTo(hswidth, 0);
            }
        }, 100);
    }

    /**
     * Adds a 41dp round avatar with an 8dp left margin; the first avatar also pads picView and
     * narrows the search field, removing its search icon.
     */
    private void addPicItem(ContactInfo contact) {
        RoundImageView imageView = new RoundImageView(mContext);
        int oneDp2Px = Utility.dip2px(mContext, 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(oneDp2Px * 41, oneDp2Px * 41);
        int j = imageViewMap.size();
        if (j == 0) {
            lp.leftMargin = oneDp2Px * 8;
            picView.setPadding(oneDp2Px * 8, 0, 0, 0);
            mcontact_list_select_search_input.setPadding(oneDp2Px * 9, 0, 0, oneDp2Px * 3);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            lp.leftMargin = oneDp2Px * 8;
        }
        imageView.setLayoutParams(lp);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag set below holds contact.tele, so a tap deselects that contact through
                // the same callback the lists use.
                String uid = (String) v.getTag();
                if (mSelectCallBack.onUndoSelected(uid) == SelectResultType.SUCCESS) {
                    mSelectCallBack.refreshView();
                }

            }
        });
        // Avatars are keyed by contact.tele while resultMap is keyed by the uid passed to
        // onSelected; delPicItem only finds the avatar when callers pass contact.tele as that uid.
        imageViewMap.put(contact.tele, imageView);
        uidList.add(contact.tele);
        picLayout.addView(imageView);
        contact.showAvatar(imageView, mContext);
        imageView.setTag(contact.tele);
        // The first time the strip is wider than 280dp, its width is stored and the scroll view is
        // fixed to it, so further avatars scroll instead of widening the row.
        if (isFirstGetWidth) {
            int i = picLayout.getWidth();
            if (i > oneDp2Px * 280) {
                scrollViewMinWidth = i;
                ((HorizontalScrollView) picLayout.getParent()).getLayoutParams().width = i;
                isFirstGetWidth = false;
            }
        }
        setScrollerPosition(picLayout);
    }

    /**
     * Undoes addPicItem; removing the last avatar restores the 16dp padding and the search icon on
     * the field.
     */
    private void delPicItem(String uid) {
        ImageView temp = imageViewMap.get(uid);
        picLayout.removeView(temp);
        imageViewMap.remove(uid);
        uidList.remove(uid);
        if (imageViewMap.size() == 0) {
            picView.setPadding(0, 0, 0, 0);
            int oneDp2Px = Utility.dip2px(mContext, 1);
            mcontact_list_select_search_input.setPadding(oneDp2Px * 16, 0, 0, oneDp2Px * 3);
            mcontact_list_select_search_input.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getDrawable(R.drawable.public_icon_content_search), null, null, null);
        }
        // Once the strip is no wider than the stored width, the scroll view goes back to
        // wrap_content and the width can be captured again.
        int i = picLayout.getWidth();
        if (i <= scrollViewMinWidth) {
            isFirstGetWidth = true;
            ((HorizontalScrollView) picLayout.getParent()).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Empties the avatar strip and both index structures together so they stay in step; resultMap
     * is left as it is.
     */
    private void clearPicLayout() {
        picLayout.removeAllViews();
        imageViewMap.clear();
        uidList.clear();
    }

    private void hideInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Restores full opacity on the newest avatar, undoing the 0.8 delete highlight.
     */
    private void hideLastIconShadow() {
        int i = imageViewMap.size();
        if (i > 0) {
            imageViewMap.get(uidList.get(i - 1)).setAlpha(1.0f);
        }
    }

    public void showMyDepartmentLayout() {
        treeLayout.setVisibility(View.VISIBLE);
        overLayout.setVisibility(View.GONE);
    }

    public void showOverLayout() {
        treeLayout.setVisibility(View.GONE);
        overLayout.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String title) {
        // A missing or empty title falls back to the conference title string on both title views.
        if (!TextUtils.isEmpty(title)) {
            baseTitleView.setText(title);
            titleBackView.setText(title);
        } else {
            baseTitleView.setText(R.string.conference_title);
            titleBackView.setText(R.string.conference_title);
        }
    }

    /**
     * A finished contact load reruns this screen's load so newly available contacts are looked up
     * again.
     */
    @Override
    public void IContactObserver_LoadFinish() {
        loadData();
    }

    @Override
    public void IContactObserver_FirstLoadFinish() {
        loadData();
    }

    /**
     * Group size including the current user's slot; the selection limit and the button counter
     * both use MAX_GROUP_MEMBER - 1.
     */
    public static final int MAX_GROUP_MEMBER = 8;

    private ArrayList<String> mSelectedPhoneList;

    private Dialog mWaitingDialog;

    /**
     * A new dialog is built on each call, and hideWaitingDialog dismisses it and drops the
     * reference.
     */
    private void showWaitingDialog() {
        mWaitingDialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_create_groupcall), false, null);
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

}
