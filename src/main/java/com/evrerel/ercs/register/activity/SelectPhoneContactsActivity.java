/*
 * Shows the device's phone and SIM contacts as a sorted, letter-indexed list, lets the user tick
 * entries, and hands the ticked ContactInfo objects back. onCreate reads the launching Intent and
 * builds the views and adapter. It then loads phone contacts followed by SIM contacts into one
 * list, skipping invalid numbers and numbers already seen, and sorts that list in PinYinUtility
 * order. The adapter reports ticks through SelectCallBack, which keeps resultMap, the OK button's
 * count and its enabled state in step. On OK, the selection either goes back to the caller as a
 * result or, in add-members mode, is forwarded to AddMemberActivity.
 */
package com.evrerel.ercs.register.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.register.adapter.PhoneContactAdapter;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PinYinUtility;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 选择手机联系人界面
 */
public class SelectPhoneContactsActivity extends Activity {

    /**
     * Request value a caller can put under INTENT_REQUEST_FROM_KEY; any value other than -1 lets
     * the screen open.
     */
    public static final int REQ_FROM_REGISTER_ENTERPRISE = 100;
    public static final String INTENT_REQUEST_FROM_KEY = "key_request_from";
    /**
     * Extra holding the phone numbers that are shown but cannot be ticked; it is read only when
     * the screen is not in add-members mode.
     */
    public static final String SELECTED_TELE_LIST = "key_selected_uid_list";
    /**
     * Result code set together with the selected list under RESULT_TO_REGISTER_ENTERPRISE when the
     * screen returns to its caller.
     */
    public static final int RESULT_CODE_TO_REGISTER = 110;
    public static final String RESULT_TO_REGISTER_ENTERPRISE = "key_to_register_enterprise";
    /**
     * -1 means the Intent carried no request source, which makes getDataFromActivity finish the
     * screen.
     */
    private int mRequestFrom = -1;
    private TextView okBtn;
    private TextView backBtn;
    private ListView mListView;
    private PhoneContactAdapter mAdapter;
    private ArrayList<ContactInfo> mContactList;
    /**
     * Numbers whose check boxes are disabled through isCheckBoxEnable; initData replaces a null
     * with an empty list so contains() is never called on null.
     */
    private ArrayList<String> mSelectedContactList;
    /**
     * Ticked contacts keyed by the uid the adapter passes to onSelected; its size drives the OK
     * button and its values become the returned list.
     */
    private HashMap<String, ContactInfo> resultMap;
    private SideBar mSideBar;
    private TextView mDialogText;
    private TextView mHintText;
    /**
     * True when launched with the "addMembers" extra; it changes the back button text, the source
     * of disabled numbers, and where OK sends the selection.
     */
    private boolean AddMembers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_phonecontact);

        // initData must run first because the adapter built in initView receives resultMap and
        // mContactList, and initView logs mContactList's size; bindData runs last because it
        // toggles views and notifies the adapter created in initView.
        initData();
        initView();
        bindData();
    }

    @Override
    protected void onResume() {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用onResume");
        super.onResume();

        // Reported on every resume; onPause below makes the matching call.
        UEProbAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用onPause");
        super.onPause();

        UEProbAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用initView");
        mSideBar = (SideBar) findViewById(R.id.listview_sidebar);
        mDialogText = (TextView) findViewById(R.id.listview_dialog_text);
        mHintText = (TextView) findViewById(R.id.contact_is_empty);
        mSideBar.setVisibility(View.VISIBLE);
        mSideBar.setTextView(mDialogText);
        mSideBar.setOnTouchingLetterChangedListener(onTouchLetterListener);
        okBtn = (TextView) findViewById(R.id.tv_ok);
        // Starts dimmed and disabled, the same state refreshView sets when nothing is ticked.
        okBtn.setAlpha(0.6f);
        okBtn.setEnabled(false);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
                // Copies the map values into an ArrayList because putParcelableArrayListExtra
                // needs one; the order follows HashMap iteration, not the on-screen sort.
                contactList.addAll(resultMap.values());
                int count = contactList.size();
                // With nothing ticked the click does nothing; refreshView normally keeps the
                // button disabled in that case anyway.
                if (count > 0) {
                    intent.putParcelableArrayListExtra(RESULT_TO_REGISTER_ENTERPRISE, contactList);
                    // Add-members mode starts AddMemberActivity with the list and the same flag
                    // instead of returning a result; both branches close this screen.
                    if (AddMembers) {
                        intent.setClass(SelectPhoneContactsActivity.this, AddMemberActivity.class);
                        intent.putExtra("addMembers", true);
                        startActivity(intent);
                        finish();
                    } else {
                        setResult(RESULT_CODE_TO_REGISTER, intent);
                        finish();
                    }
                }
            }
        });

        backBtn = (TextView) findViewById(R.id.tv_back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        mListView = (ListView) findViewById(R.id.lv_contacts);
        // The adapter gets the same resultMap and mContactList objects, which are still empty here
        // and are filled later by bindData.
        mAdapter = new PhoneContactAdapter(this, resultMap, mContactList, mSelectCallBack);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.onItemClick(parent, view, position);
            }
        });
        mListView.setSelection(0);

        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用initView中mContactList的size" + mContactList.size());
    }

    private void initData() {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用initData");
        resultMap = new HashMap<String, ContactInfo>();
        mContactList = new ArrayList<ContactInfo>();
        getDataFromActivity();
        if (mSelectedContactList == null) {
            mSelectedContactList = new ArrayList<String>();
        }
    }

    private void bindData() {

        // Phone contacts load before SIM contacts, so when both hold the same number the phone
        // entry is kept, because nums already contains it.
        getPhoneContacts();
        getSIMContacts();
        // Visibility is chosen from the loaded count: with no contacts, only the empty hint shows.
        if (mContactList.isEmpty()) {
            mHintText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mSideBar.setVisibility(View.GONE);
        } else {
            mHintText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mSideBar.setVisibility(View.VISIBLE);
        }

        if (AddMembers) {
            backBtn.setText(getResources().getString(R.string.add_members));
        }

        // Sorts in place by name with PinYinUtility.compare after both sources are loaded, so the
        // adapter's letter positions follow this order.
        Collections.sort(mContactList, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo contactInfo, ContactInfo contactInfo2) {
                return PinYinUtility.compare(contactInfo.name, contactInfo2.name);
            }
        });

        mAdapter.notifyDataSetChanged();
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用bindData");
    }


    private void getDataFromActivity() {
        Intent intent = getIntent();
        // finish() does not end onCreate, so initView and bindData still run after either early
        // finish here.
        if (intent == null) {
            finish();
        } else {
            mRequestFrom = intent.getIntExtra(INTENT_REQUEST_FROM_KEY, -1);

            AddMembers = intent.getBooleanExtra("addMembers", false);

            if (mRequestFrom == -1) {
                finish();
            } else {
                if (!AddMembers) {
                    mSelectedContactList = intent.getStringArrayListExtra(SELECTED_TELE_LIST);
                } else {
                    // In add-members mode the disabled numbers come from ContactsUtil rather than
                    // from the Intent.
                    mSelectedContactList = ContactsUtil.getInstance(this).getContactNumber();
                }
            }
        }
    }

    /**
     * Column order here must match the index constants below.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

    /**
     * Name shown when a contact has no display name.
     */
    private static final String UNKNOWN = "未知";

    /**
     * Numbers already added, shared by both loaders so that each number appears once across phone
     * and SIM contacts.
     */
    private HashSet<String> nums = new HashSet<String>();

    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private static final int PHONES_PHOTO_ID_INDEX = 2;
    private static final int PHONES_CONTACT_ID_INDEX = 3;


    /**
     * Drops a leading "+86" and then every space, tab, carriage return and newline; for example,
     * "+86 10 1234 5678" becomes "1012345678".
     */
    private String formatPhonenum(String num) {
        if (num.startsWith("+86")) {
            num = num.substring(3);
        }
        // "\s*" also matches empty runs, so replaceAll removes every whitespace character; the
        // tab, return and newline alternatives are already covered by \s.
        String whitespaceRegex = "\\s*|\t|\r|\n";
        Pattern p = Pattern.compile(whitespaceRegex);
        Matcher m = p.matcher(num);
        num = m.replaceAll("");
        return num;
    }

    /* 得到手机通讯录联系人信息 */
    private void getPhoneContacts() {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用getPhoneContacts");
        try {
            ContentResolver resolver = getContentResolver();

            // 获取手机联系人
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION,
                    null, null, null);

            if (phoneCursor != null) {
                try {
                // Each row yields at most one contact; rows with null, empty, invalid or repeated
                // numbers are skipped before the name is read.
                while (phoneCursor.moveToNext()) {

                    //得到手机号码
                    String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                    //当手机号码为空的或者为空字段 跳过当前循环
                    if (phoneNumber == null) {
                        continue;
                    }
                    // Formatting happens before validation and de-duplication, so "+86" and spaced
                    // forms of a number count as the same number.
                    phoneNumber = formatPhonenum(phoneNumber);
                    MyLogger.getLogger().d(phoneNumber);
                    if (TextUtils.isEmpty(phoneNumber) || !Utility.checkPhoneNumber(phoneNumber)) {
                        continue;
                    }

                    if (!nums.add(phoneNumber)) {
                        continue;
                    }

                    //得到联系人名称
                    String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

                    // 获取联系人信息
                    ContactInfo mContactInfo = new ContactInfo();
                    if (TextUtils.isEmpty(contactName)) {
                        mContactInfo.name = UNKNOWN;
                    } else {
                        mContactInfo.name = contactName;
                    }
                    mContactInfo.tele = phoneNumber;

                    mContactList.add(mContactInfo);
                }
                } finally {
                    // The finally block closes the cursor even when the loop throws.
                    phoneCursor.close();
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException stops loading; contacts added before it stay in the list.
            MyLogger.getLogger().e(e);
        }
    }

    /*得到手机SIM卡中联系人信息*/
    private void getSIMContacts() {
        MyLogger.getLogger().d("SelectPhoneContactsActivity中调用getSIMContacts");
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // SIM contacts are read only when the SIM state is READY; otherwise the list holds phone
        // contacts alone.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)//判断当前手机是否插入SIM卡
        {
            Uri uri = Uri.parse("content://icc/adn");
            try {
                Cursor phoneCursor = SelectPhoneContactsActivity.this.getContentResolver().query(uri, null, null,
                        null, null);

                if (phoneCursor != null) {
                    while (phoneCursor.moveToNext()) {

                        //得到手机号码
                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex("number"));
                        //当手机号码为空的或者为空字段 跳过当前循环
                        if (TextUtils.isEmpty(phoneNumber) || !Utility.checkPhoneNumber(phoneNumber)) {
                            continue;
                        }
                        if (!nums.add(phoneNumber)) {
                            continue;
                        }
                        //得到联系人名称
                        String contactName = phoneCursor.getString(phoneCursor.getColumnIndex("name"));

                        // 获取联系人信息
                        ContactInfo mContactInfo = new ContactInfo();
                        if (TextUtils.isEmpty(contactName)) {
                            mContactInfo.name = UNKNOWN;
                        } else {
                            mContactInfo.name = contactName;
                        }
                        mContactInfo.tele = phoneNumber;

                        mContactList.add(mContactInfo);
                    }


                    phoneCursor.close();
                }
            } catch (NullPointerException e) {
                MyLogger.getLogger().e(e);
            }
        }
    }

    SideBar.OnTouchingLetterChangedListener onTouchLetterListener = new SideBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            // Jumps to the first position the adapter reports for the touched letter; -1 means no
            // entry, so the list stays where it is.
            int position = mAdapter.getPositionInContact(s.charAt(0));
            if (position != -1) {
                mListView.setSelection(position);
            }
        }

        @Override
        public void onTouchFinish() {
            // Hides the letter popup when the touch ends.
            if (mSideBar.getTextView() != null && mSideBar.getTextView().getVisibility() == View.VISIBLE) {
                mSideBar.getTextView().setVisibility(View.INVISIBLE);
            }
        }
    };

    private SelectCallBack mSelectCallBack = new SelectCallBack() {

        @Override
        public SelectResultType onSelected(String uid, ContactInfo contactInfo) {
            SelectResultType resultType;

            // A uid already in the map returns CONTAIN and leaves both the map and the view
            // unchanged.
            if (resultMap.containsKey(uid)) {
                resultType = SelectResultType.CONTAIN;
            } else {
                resultMap.put(uid, contactInfo);
                mAdapter.notifyDataSetChanged();
                resultType = SelectResultType.SUCCESS;
            }

            return resultType;
        }

        @Override
        public SelectResultType onUndoSelected(String uid) {
            SelectResultType resultType;
            // Removing an absent uid returns NOT_CONTAIN without a redraw.
            if (resultMap.containsKey(uid)) {
                resultMap.remove(uid);
                mAdapter.notifyDataSetChanged();
                resultType = SelectResultType.SUCCESS;
            } else {
                resultType = SelectResultType.NOT_CONTAIN;
            }
            return resultType;
        }

        @Override
        public void refreshView() {
            // With three entries ticked the button reads "确定(3)" at full opacity and is enabled;
            // at zero it returns to the dimmed, disabled start state.
            if (resultMap.size() <= 0) {
                okBtn.setText(R.string.ok);
                okBtn.setAlpha(0.6f);
                okBtn.setTextColor(getResources().getColor(R.color.cor1));
                okBtn.setEnabled(false);
            } else {
                okBtn.setText("确定" + "(" + resultMap.size() + ")");
                okBtn.setAlpha(1f);
                okBtn.setTextColor(getResources().getColor(R.color.cor1));
                okBtn.setEnabled(true);
            }
        }

        @Override
        public boolean isCheckBoxEnable(String tele) {
            // Numbers in mSelectedContactList cannot be ticked; this needs an exact string match,
            // so a differently formatted copy of a number stays enabled.
            return !mSelectedContactList.contains(tele);
        }
    };

    /**
     * Contract between this screen and PhoneContactAdapter: the adapter reports ticks and unticks
     * with a key, asks for the button refresh, and asks whether a number may be ticked.
     */
    public interface SelectCallBack {
        // 选中条目回调
        SelectResultType onSelected(String fakeid, ContactInfo contactInfo);

        // 取消选中条目回调
        SelectResultType onUndoSelected(String fakeid);

        // 刷新View回调
        void refreshView();

        // 条目是否可选回调
        boolean isCheckBoxEnable(String tele);
    }
}
