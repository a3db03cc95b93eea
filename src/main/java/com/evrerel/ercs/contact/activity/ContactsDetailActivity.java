/*
 * Shows one colleague's contact card and turns its rows and buttons into actions: calling, mail,
 * one-to-one chat, task creation, app audio or video calls, saving to the device address book, and
 * toggling the favourite star. onCreate reads the Intent extras, may swap the passed ContactInfo
 * for a fresher local lookup, then runs initViews and bindData in that order, because bindData
 * fills the views initViews looks up. Favourite and local-save work runs on plain background
 * threads that post result codes 1 to 5 to the handler field, which alone touches the star and the
 * isSaveLocalAvailable flag on the UI thread. The fields contactInfo, conversation and isCollect
 * are shared between the click handlers, those threads and the handler.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.activity.WriteMailActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.more.InfoHead;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.CreateTaskActivity;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.view.DialogFactory;
import com.cyvabex.android.TalkManager;
import com.cyvabex.android.bean.MtcCallStatus;
import com.cyvabex.android.util.MtcDelegate;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ContactsDetailActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "ContactsDetailActivity";
    /**
     * Compared against contactInfo.visibility: VISIBILITY is forced for the secretary contact in
     * onCreate, and INVISIBILITY hides the mobile and short-number rows in bindData.
     */
    public static int VISIBILITY = 1;
    public static int INVISIBILITY = 0;

    private RelativeLayout callVideo;
    private RelativeLayout freeCall;

    private RelativeLayout contactdetail_phone_msg_goto;
    private ContactInfo contactInfo;
    private ImageView profile_photo;
    private TextView contact_title_name;
    private TextView profile_name;
    private TextView profile_duty;
    private TextView profile_department;
    private RelativeLayout layout_contactdetail_phone;
    private RelativeLayout layout_contactdetail_shortphone;
    private RelativeLayout layout_contactdetail_fixedtele;
    private RelativeLayout layout_contactdetail_mail;
    private RelativeLayout startTask;
    private ImageView contactdetail_add_to_collect;
    private LinearLayout operation_layout;
    private LinearLayout self_operation_layout;
    private TextView contactdetail_shortphone_detail;
    private TextView contactdetail_email_detail;
    private TextView contactdetail_fixedtele_detail;
    private TextView contactdetail_phone_detail;
    private View phone_divideLine;
    private View shortphone_divideLine;
    private View fixedtele_divideLine;
    private Switch mReceiveSwitch;

    private PopupWindow popupWindow;
    private Conversation conversation;
    /**
     * True only when the screen was opened through startFromChat; it decides whether the pin and
     * clear-history buttons can appear at all.
     */
    private boolean isShowChatBtn;
    private boolean isSaveLocalAvailable = true;//本地保存是否可用

    /**
     * Whether this contact is in the favourites table. The collect query thread and
     * appendOrCancelContact write it from background threads; the handler reads it on case 1 to
     * pick the star icon.
     */
    private Boolean isCollect = false;
    private Boolean isShowPhone = true;

    /**
     * Entry point from a chat screen. A null contact only shows a toast and starts nothing. The
     * context is cast to Activity, so it must be one; the caller later receives RESULT_OK on
     * request code 96 when this screen opens a chat or gets an OK result from a child screen.
     */
    public static void startFromChat(Context context, ContactInfo contactInfo, Conversation mConversation) {
        if (contactInfo == null) {//取不到联系人信息，取消启动
            Toast.makeText(context, "该联系人不存在", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(context, ContactsDetailActivity.class);
            Bundle bundle = new Bundle();
            // The conversation id is added only when a conversation exists; onCreate then reads -1
            // as the default and gets whatever the cache returns for it.
            if (mConversation != null) {
                bundle.putInt("conversation", mConversation.getId());
            }
            bundle.putBoolean("isShowChatBtn", true);
            bundle.putParcelable("contactInfo", contactInfo);

            intent.putExtras(bundle);
            ((Activity) context).startActivityForResult(intent, 96);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list_detail);

        // 从Intent中取出启动参数
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The id from startFromChat, or -1 when it was left out; the cache lookup may return null,
        // and initViews then hides the pin and clear buttons.
        int conversationId = bundle.getInt("conversation", -1);
        //NOTE:convertion有可能null
        conversation = ConversationCache.getInstance().getConversation(conversationId);

        isShowChatBtn = bundle.getBoolean("isShowChatBtn", false);
        contactInfo = bundle.getParcelable("contactInfo");
        SdkLogger.Log(TAG, "==contactInfo==" + contactInfo);

        // A name ending in the secretary string keeps the passed object and is forced visible; any
        // other contact is looked up again by its phone number, and the local record replaces the
        // passed one only when the lookup finds it.
        if (contactInfo.name.endsWith(getResources().getString(R.string.yiqisecretar))) {
            contactInfo.visibility = VISIBILITY;//秘书联系人始终按可见处理
        } else {
            ContactInfo mContactInfo = ContactsUtil.getInstance(this).getContactByNumber(contactInfo.tele);
            if (mContactInfo != null) {
                contactInfo = mContactInfo;
            }
        }
        // Must run before bindData, which writes into the views found here.
        initViews();
        bindData();
    }


    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A popup still showing when the activity is destroyed would leak its window, so it is
        // closed here.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Looks up every view, wires clicks to onClick, decides the chat-only buttons, sets up the
     * notify switch and builds the top-right popup. Reads isShowChatBtn, conversation and
     * contactInfo, so onCreate must set them first.
     */
    private void initViews() {
        profile_photo = (ImageView) findViewById(R.id.profile_photo);
        contact_title_name = (TextView) findViewById(R.id.contact_title_name);
        profile_name = (TextView) findViewById(R.id.profile_name);
        profile_duty = (TextView) findViewById(R.id.profile_duty);
        profile_department = (TextView) findViewById(R.id.profile_department);
        contactdetail_email_detail = (TextView) findViewById(R.id.contactdetail_email_detail);
        contactdetail_phone_detail = (TextView) findViewById(R.id.contactdetail_phone_detail);
        contactdetail_shortphone_detail = (TextView) findViewById(R.id.contactdetail_shortphone_detail);
        contactdetail_fixedtele_detail = (TextView) findViewById(R.id.contactdetail_fixedtele_detail);
        contactdetail_phone_msg_goto = (RelativeLayout) findViewById(R.id.contactdetail_phone_msg_goto_layout);
        startTask = (RelativeLayout) findViewById(R.id.contactdetail_start_task);
        callVideo = (RelativeLayout) findViewById(R.id.contactdetail_call_video_goto);
        freeCall = (RelativeLayout) findViewById(R.id.contactdetail_free_call_goto);

        contactdetail_add_to_collect = (ImageView) findViewById(R.id.contactdetail_add_to_collect);
        layout_contactdetail_phone = (RelativeLayout) findViewById(R.id.layout_contactdetail_phone);// 电话
        layout_contactdetail_shortphone = (RelativeLayout) findViewById(R.id.layout_contactdetail_shortphone);// 短号
        layout_contactdetail_fixedtele = (RelativeLayout) findViewById(R.id.layout_contactdetail_fixedtele);//固定电话
        layout_contactdetail_mail = (RelativeLayout) findViewById(R.id.layout_contactdetail_mail);// 邮件
        operation_layout = (LinearLayout) findViewById(R.id.operation_layout);
        self_operation_layout = (LinearLayout) findViewById(R.id.self_operation_layout);
        phone_divideLine = findViewById(R.id.divider_line);
        shortphone_divideLine = findViewById(R.id.shortphone_divider_line);
        fixedtele_divideLine = findViewById(R.id.fixedtele_divider_line);

        layout_contactdetail_mail.setOnClickListener(this);
        layout_contactdetail_phone.setOnClickListener(this);
        layout_contactdetail_shortphone.setOnClickListener(this);
        layout_contactdetail_fixedtele.setOnClickListener(this);
        contactdetail_phone_msg_goto.setOnClickListener(this);
        contactdetail_add_to_collect.setOnClickListener(this);
        startTask.setOnClickListener(this);
        callVideo.setOnClickListener(this);
        freeCall.setOnClickListener(this);
        findViewById(R.id.contactdetail_self_phone_msg_goto_layout).setOnClickListener(this);
        findViewById(R.id.contactdetail_self_start_task).setOnClickListener(this);

        // Both buttons show only when the screen came from a chat, and the block below hides them
        // again when no conversation was found. Example: isShowChatBtn true but conversation null
        // gives GONE.
        findViewById(R.id.contactdetail_mark_top_group).setVisibility(isShowChatBtn ? View.VISIBLE : View.GONE);
        findViewById(R.id.contactdetail_clear_chat_records).setVisibility(isShowChatBtn ? View.VISIBLE : View.GONE);

        if (conversation != null) {
            //判断是否置顶
            Button markBtn = (Button) findViewById(R.id.contactdetail_mark_top_group);
            // The label offers the opposite of the current state: a pinned conversation shows the
            // unpin text.
            markBtn.setText(conversation.isTopConversation() ? R.string.menu_mark_not_top_group : R.string.menu_mark_top_group);
        } else {
            findViewById(R.id.contactdetail_mark_top_group).setVisibility(View.GONE);
            findViewById(R.id.contactdetail_clear_chat_records).setVisibility(View.GONE);
        }

        mReceiveSwitch = (Switch) findViewById(R.id.switch_new_msg_notify_receive);
        // The initial state comes from the stored per-recipient setting for this IM account; every
        // later toggle is written straight back through MessageService, with no confirmation.
        mReceiveSwitch.setChecked(MsgUtil.isRecipientNotifyReceive(contactInfo.imacct, 0));
        mReceiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MessageService.getService().updateRecipientNotifyReceive(contactInfo.imacct, isChecked);
            }
        });

        //右上角弹出窗口
        View contentView = getLayoutInflater().inflate(R.layout.contact_detail_popup_window, null, true);
        // The last argument makes the popup focusable; together with the background drawable and
        // outside-touchable flag, a tap outside it dismisses it.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        contentView.findViewById(R.id.btn_save_to_local).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before saving so it does not stay over the toast that the
                // save reports.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                doSaveToLocal();
            }
        });
    }


    /**
     * Saves the shown name and mobile number to the local address book. isSaveLocalAvailable blocks
     * repeat taps while a save is running. It is set back to true here when the name or phone is
     * empty, and otherwise by the handler once the background save reports back.
     */
    private void doSaveToLocal() {
        if (isSaveLocalAvailable) {
            isSaveLocalAvailable = false;
            String profileName = profile_name.getText().toString().trim();
            String phoneDetail = contactdetail_phone_detail.getText().toString().trim();
            String phoneShortNumber = contactInfo.shortnum != null ? contactInfo.shortnum.trim() : "";
            if (TextUtils.isEmpty(profileName) || TextUtils.isEmpty(phoneDetail)) {
                isSaveLocalAvailable = true;
                Toast.makeText(ContactsDetailActivity.this, R.string.contactorphone_is_null, Toast.LENGTH_SHORT).show();
            } else {
                addContact(profileName, phoneDetail, phoneShortNumber);
            }
        }
    }

    /**
     * Fills the card from contactInfo and decides which rows and dividers show. It ends by
     * starting a thread that checks the favourites table, whose answer reaches the star only
     * through the handler.
     */
    private void bindData() {
        // The logged-in user's uid is compared with the contact's phone number; a match means the
        // card is your own, and only the self actions (chat and task) are shown.
        if (ProfileDO.getInstance().uid.equals(contactInfo.tele)) {
            operation_layout.setVisibility(View.GONE);
            self_operation_layout.setVisibility(View.VISIBLE);
        } else {
            operation_layout.setVisibility(View.VISIBLE);
            self_operation_layout.setVisibility(View.GONE);
        }

        isShowPhone = ContactsUtil.getInstance(this).getAllLeaderPhoneVisibility();

        contact_title_name.setText(contactInfo.name);
        profile_name.setText(contactInfo.name);
        profile_duty.setText(contactInfo.position_name);
        profile_department.setText(contactInfo.organizationName);
        contactdetail_phone_detail.setText(contactInfo.tele);


        // Exact name match here, unlike the endsWith test in onCreate; only the exact secretary
        // name loses the task, video and free-call entries.
        if (!TextUtils.isEmpty(contactInfo.name) && contactInfo.name.equals(getResources().getString(R.string.yiqisecretar))) {
            //秘书不提供任务和通话入口
            startTask.setVisibility(View.GONE);
            callVideo.setVisibility(View.GONE);
            freeCall.setVisibility(View.GONE);
        }
        // Hidden contacts lose the mobile and short-number rows; the fixed line and mail rows are
        // decided separately below.
        if (contactInfo.visibility == INVISIBILITY) {
            layout_contactdetail_phone.setVisibility(View.GONE);
            layout_contactdetail_shortphone.setVisibility(View.GONE);
        } else {
            layout_contactdetail_phone.setVisibility(View.VISIBLE);
            layout_contactdetail_shortphone.setVisibility(View.VISIBLE);
        }


        // Tracks whether a short-number row is shown, so the divider logic below can pick which
        // row ends the list.
        boolean isShowShortphone = false;
        if (contactInfo.shortnum != null && !contactInfo.shortnum.equals("")) {
            contactdetail_shortphone_detail.setText(contactInfo.shortnum);
            isShowShortphone = true;
        } else {
            layout_contactdetail_shortphone.setVisibility(View.GONE);
        }


        // Same rule as the short number: a null or empty fixed line hides its row and leaves
        // isShowFixedTele false.
        boolean isShowFixedTele = false;
        if (contactInfo.fixed_tele != null && !contactInfo.fixed_tele.equals("")) {
            contactdetail_fixedtele_detail.setText(contactInfo.fixed_tele);
            isShowFixedTele = true;
        } else {
            layout_contactdetail_fixedtele.setVisibility(View.GONE);
        }


        //如果email为空，就不显示Email
        if (contactInfo.email != null && !contactInfo.email.equals("")) {
            // With an email the mail row is the last row, so all three phone dividers are hidden.
            contactdetail_email_detail.setText(contactInfo.email);
            phone_divideLine.setVisibility(View.GONE);
            shortphone_divideLine.setVisibility(View.GONE);
            fixedtele_divideLine.setVisibility(View.GONE);
        } else {
            layout_contactdetail_mail.setVisibility(View.GONE);
            // Without an email, one divider is shown under the last visible phone row. Example: no
            // fixed line but a short number shows the short-number divider; no fixed line and no
            // short number shows the mobile divider; any fixed line shows the fixed-line divider.
            if (!isShowFixedTele && !isShowShortphone) {
                phone_divideLine.setVisibility(View.VISIBLE);
            } else if (!isShowFixedTele && isShowShortphone) {
                shortphone_divideLine.setVisibility(View.VISIBLE);
            } else {
                fixedtele_divideLine.setVisibility(View.VISIBLE);
            }
        }

        contactInfo.showAvatar(profile_photo, ContactsDetailActivity.this);

        // The favourites lookup runs off the UI thread. Only a found row posts message 1, with no
        // text, so the handler changes the star without a toast; with no row the star keeps its
        // layout default.
        new Thread(new Runnable() {
            public void run() {
                Cursor cursor = getContentResolver()
                        .query(RcsContract.Contact2.CONTACT_URI_COLLECT,
                                null,
                                "telephonenum = ?",
                                new String[]{contactInfo.tele}, null);
                // getCount is checked non-zero first, so the inner count > 0 test always holds
                // here.
                if (cursor != null && cursor.getCount() != 0) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        isCollect = true;
                        Message msg = Message.obtain();
                        msg.what = 1;// 设置为已收藏
                        handler.sendMessage(msg);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Dispatches the card's clicks. The phone rows call directly; the chat and both task actions
     * finish this screen after starting the next one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.contactdetail_add_to_collect:// 添加或取消常用联系人
                // The star stays unclickable until the handler gets message 1 or 2, so a second
                // tap cannot start a conflicting add or remove while one is running.
                contactdetail_add_to_collect.setClickable(false);
                // isCollect is passed as it is now, so the worker removes when true and inserts
                // when false.
                appendOrCancelContact(contactInfo, isCollect);
                break;

            case R.id.layout_contactdetail_phone:// 打电话
                doCall(contactInfo.tele);
                break;

            case R.id.layout_contactdetail_shortphone:// 打电话
                doCall(contactInfo.shortnum);
                break;

            case R.id.layout_contactdetail_fixedtele:// 打电话
                // Dashes are stripped because doCall accepts digits only. Example: "010-1234"
                // becomes "0101234" and passes isNumeric.
                String fixed_tele = contactInfo.fixed_tele.replace("-", "");
                doCall(fixed_tele);
                break;

            case R.id.layout_contactdetail_mail: // 发邮件
                // With no mail account set up, the user gets a toast and the mail screen is never
                // opened.
                boolean isMailConfigExist = true;
                MailConfigDO[] mailConfigs = MailConfigDO.getAllInstance();
                if(mailConfigs == null || mailConfigs.length ==0) {
                    Toast.makeText(RCSApp.getInstance().getApplicationContext(), getString(R.string.mail_dialog_tip), Toast.LENGTH_SHORT).show();
                    isMailConfigExist = false;
                }
                if(isMailConfigExist) {
                    String email = contactdetail_email_detail.getText().toString().trim();
                    String emailName = profile_name.getText().toString().trim();
                    // An empty address or name silently does nothing.
                    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(emailName)) {
                    } else {
                        Intent intent = new Intent(this, WriteMailActivity.class);
                        intent.putExtra("type", 4);
                        intent.putExtra("MAIL_NAME", emailName);
                        intent.putExtra("MAIL_ADDRESS", email);
                        startActivity(intent);
                    }
                }
                break;
            // Both the self and the other-contact chat entries open a one-to-one chat by IM
            // account, then return RESULT_OK so a chat screen that started this one via
            // startFromChat can react.
            case R.id.contactdetail_self_phone_msg_goto_layout:
            case R.id.contactdetail_phone_msg_goto_layout:// 打开会话
                YouMeng.onEvent(this, "onSendMessage");
                MessageActivity.startFromContact1V1(ContactsDetailActivity.this,contactInfo.imacct, contactInfo.name, "",false);

                setResult(RESULT_OK);
                finish();

                break;

            // Opening a task for yourself passes no contact, unlike the case below, which passes
            // contactInfo under key_create_task_contactinfo.
            case R.id.contactdetail_self_start_task:
                YouMeng.onEvent(this, "onCreateTask");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), CreateTaskActivity.class);
                intent.putExtra("source", 0);
                startActivity(intent);
                finish();
                break;

            case R.id.contactdetail_start_task:// 打开创建任务的界面
                YouMeng.onEvent(this, "onCreateTask");
                Intent intent_create_task = new Intent();
                intent_create_task.setClass(getApplicationContext(), CreateTaskActivity.class);
                intent_create_task.putExtra("key_create_task_contactinfo", contactInfo);
                intent_create_task.putExtra("source", 0);
                startActivity(intent_create_task);
                finish();
                break;
            case R.id.contactdetail_call_video_goto:// 视频通话
                YouMeng.onEvent(this, "onContactDialVideo");
                onDialVideo(v);
                break;
            case R.id.contactdetail_free_call_goto:// 免费通话
                YouMeng.onEvent(this, "onFreeCall");
                onDialAudio(v);
                break;

            default:
                break;
        }
    }

    /**
     * Returns RESULT_CANCELED, so the caller can tell a plain back from the chat path, which
     * returns RESULT_OK.
     */
    public void onBack(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onMore(View v) {
        if (!popupWindow.isShowing()) {
            // Negative offsets move the popup left by 120 dp and up by 1 dp from the anchor's
            // bottom-left corner, so it sits under the more button.
            popupWindow.showAsDropDown(v, -Utility.dip2px(this, 120), -Utility.dip2px(this, 1));
        }
    }

    /**
     * Any child screen that returns OK makes this screen pass OK on and close too; every other
     * result leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Maps a call-dialog entry back to a number by finding which label its text contains, checked
     * in the order mobile, fixed, short. The free-call branch and an unmatched label both return
     * null, which doCall ignores.
     */
    private String getPhoneFromData(String data) {
        String phone = null;
        if (data.contains(getResources().getString(R.string.mobile_phone_simple))) {
            phone = contactInfo.tele;
        } else if (data.contains(getResources().getString(R.string.fixed_phone_simple))) {
            phone = contactInfo.fixed_tele;
        } else if (data.contains(getResources().getString(R.string.short_number))) {
            phone = contactInfo.shortnum;
        } else if (data.contains(getResources().getString(R.string.free_phone))) {
            //免费电话
        }
        return phone;
    }

    /**
     * Builds entries as label, four spaces, then number. The mobile entry is always added; the
     * fixed and short entries are added only when set. getPhoneFromData relies on those same
     * labels.
     */
    private void createCallDialog() {
        ArrayList<String> data = new ArrayList<String>();
        data.add(getResources().getString(R.string.mobile_phone_simple) + "    " + contactInfo.tele);
        if (!TextUtils.isEmpty(contactInfo.fixed_tele)) {
            data.add(getResources().getString(R.string.fixed_phone_simple) + "    " + contactInfo.fixed_tele);
        }
        if (!TextUtils.isEmpty(contactInfo.shortnum)) {
            data.add(getResources().getString(R.string.short_number) + "    " + contactInfo.shortnum);
        }
        DialogFactory.getListDialog(ContactsDetailActivity.this, contactInfo.name, data.toArray(new String[data.size()]), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry's text is read from the row view's tag; "" + makes a null tag the
                // string "null", which matches no label.
                doCall(getPhoneFromData("" + view.getTag()));
            }
        });
    }

    /**
     * Null or empty numbers are ignored without feedback; non-digit numbers get a toast.
     * ACTION_CALL dials straight away, and a missing call permission surfaces as the
     * SecurityException caught below.
     */
    private void doCall(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            // isNumeric also matches an empty string, but the isEmpty test above has already
            // excluded that.
            if (isNumeric(phone)) {
                try {
                    Intent newIntent = new Intent();
                    newIntent.setAction(Intent.ACTION_CALL);
                    newIntent.setData(Uri.parse("tel:" + phone));
                    startActivity(newIntent);
                } catch (SecurityException e) {
                    Toast.makeText(ContactsDetailActivity.this, R.string.permission_denial, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(ContactsDetailActivity.this, R.string.data_is_not_number, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the address-book check and insert on a new thread, and always reports back with message
     * 3 (saved), 4 (already there) or 5 (failed), each carrying its toast text.
     */
    public void addContact(final String name, final String number, final String shortNumber) {
        new Thread(new Runnable() {

            public void run() {
                Cursor cursor = null;
                Message msg = null;
                try {
                    // Existing raw contacts are matched by exact display name only, not by number,
                    // so a same-named entry with another number counts as existing.
                    cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " = ?", new String[]{name}, null);
                    if (cursor == null || cursor.getCount() == 0) {
                        Message msg1 = Message.obtain();
                        if (addLocalContact(name, number, shortNumber)) {
                            msg1.what = 3;
                            msg1.obj = getString(R.string.save_local_succeed);
                        } else {
                            msg1.what = 5;
                            msg1.obj = getString(R.string.save_local_failure);
                        }
                        handler.sendMessage(msg1);
                    } else {
                        // Only the last matching row is checked: if it is marked deleted the
                        // contact is inserted again; otherwise the save stops with message 4.
                        cursor.moveToLast();
                        int deleted = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.DELETED));
                        msg = Message.obtain();
                        if (deleted > 0) {
                            if (addLocalContact(name, number, shortNumber)) {
                                msg.what = 3;
                                msg.obj = getString(R.string.save_local_succeed);
                            } else {
                                msg.what = 5;
                                msg.obj = getString(R.string.save_local_failure);
                            }
                        } else {
                            msg.what = 4;
                            msg.obj = getString(R.string.local_data_exist);
                        }
                        // Every path posts one of 3, 4 or 5. The handler then sets
                        // isSaveLocalAvailable back to true; without that, further saves would be
                        // ignored.
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown inside addLocalContact, is reported as
                    // failure, so the flag in the handler is still reset.
                    msg = Message.obtain();
                    msg.what = 5;
                    msg.obj = getString(R.string.save_local_failure);
                    handler.sendMessage(msg);
                }
                // The cursor is closed after the try, so it is released on both the success and
                // the exception path.
                if (cursor != null)
                    cursor.close();
            }
        }).start();
    }

    /**
     * Saves the contact to the device address book. It first inserts an empty raw contact to get
     * an id from the system, then adds data rows under that id: name, then mobile (TYPE_MOBILE),
     * then short number (TYPE_WORK). Returns true once the name and mobile rows are in. The
     * short-number insert result is not checked, and that insert is skipped when shortNumber is
     * empty.
     */
    private boolean addLocalContact(String name, String number, String shortNumber) {
        boolean result = false;
        ContentValues values = new ContentValues();
        //首先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
        Uri rawContactUri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // The id of the new empty raw contact links every data row inserted below to the same
        // contact.
        long rawContactId = ContentUris.parseId(rawContactUri);
        //往data表入name数据
        values.clear();
        // values was cleared first so the data row carries only its own columns; each later insert
        // repeats the clear for the same reason.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
        Uri newUri = getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        if (newUri != null) {
            //往data表添加phone数据
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            newUri = getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            if (newUri != null) {
                if (!TextUtils.isEmpty(shortNumber)) {
                    //往data表添加phone数据：短号
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, shortNumber);
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    newUri = getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * 加入或者删除常用
     *
     * @param isCollected
     */
    public void appendOrCancelContact(final ContactInfo info, final Boolean isCollected) {// 添加或者移除到常用联系人
        // Adds or removes the favourites row on a new thread with a one-operation batch. On
        // success it flips isCollect before posting message 1 with the matching toast; on failure
        // it posts 2 with the failure text.
        new Thread(new Runnable() {
            public void run() {
                //不能取消或者增加秘书为常用
                if (info != null && !info.name.equals(getResources().getString(R.string.yiqisecretar))) {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    // Removal matches every favourites row with this telephone number, so
                    // duplicates are removed together.
                    if (isCollected) {// 需要移除
                        ops.add(ContentProviderOperation
                                .newDelete(RcsContract.Contact2.CONTACT_URI_COLLECT)
                                .withSelection("telephonenum=?", new String[]{info.tele})
                                .build());
                    } else {// 需要加入
                        ops.add(ContentProviderOperation
                                .newInsert(
                                        RcsContract.Contact2.CONTACT_URI_COLLECT)
                                .withValue("uid", info.uid)
                                .withValue("name", info.name)
                                .withValue("telephonenum",
                                        info.tele)
                                .withValue("fixedtelephone",
                                        info.fixed_tele)
                                .withValue("position",
                                        info.position)
                                .withValue("position_name",
                                        info.position_name)
                                .withValue("imag_path",
                                        info.imag)
                                .withValue("short_num",
                                        info.shortnum)
                                .withValue("sort_key",
                                        "")
                                .withValue("organization",
                                        info.organization_path)
                                .withValue("organiztion_name",
                                        info.organizationName)
                                .withValue("emailaddress",
                                        info.email)
                                .withValue("imacct",
                                        info.imacct)
                                .build());
                    }
                    try {
                        // isCollect is flipped only after the batch succeeds, so after a failure
                        // the star and the flag keep their old state.
                        getContentResolver().applyBatch(RcsContract.AUTHORITY, ops);
                        Message msg = Message.obtain();
                        msg.what = 1;// 更新收藏状态
                        if (isCollected) {
                            isCollect = false;
                            msg.obj = getString(R.string.cancel_commoncontacts_succeed);
                        } else {
                            isCollect = true;
                            msg.obj = getString(R.string.add_commoncontacts_succeed);
                        }
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = getString(R.string.commoncontacts_failure);
                        handler.sendMessage(msg);
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * Runs on the thread that created the activity, so all view changes from the worker threads go
     * through here. Codes 1 and 2 finish the favourite flow, and codes 3 to 5 finish the local
     * save.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Case 1 has no break and runs on into case 2, so after the icon is set the star
                // is re-enabled and any text in msg.obj is shown. The query thread sends 1 with no
                // obj, and a null obj shows no toast.
                case 1:// (特别关注/取消特别关注)完成
                    if (isCollect) {// 已关注
                        contactdetail_add_to_collect.setImageResource(R.drawable.address_icon_star);
                    } else {// 未关注
                        contactdetail_add_to_collect.setImageResource(R.drawable.address_icon_star_01);
                    }

                case 2:
                    contactdetail_add_to_collect.setClickable(true);
                    if (!TextUtils.isEmpty((String) msg.obj))
                        Toast.makeText(ContactsDetailActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                case 3:// 新增至本地通讯录完成
                case 4:
                case 5:
                    // Setting the flag back is what lets doSaveToLocal run again; each of the
                    // three outcomes does it.
                    isSaveLocalAvailable = true;
                    Toast.makeText(ContactsDetailActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * 置顶会话
     */
    public void onMarkTopGroup(View v) {
        // conversation is non-null here because initViews hides this button when no conversation
        // was found. The service is updated first, then the cached object, then the label is
        // redrawn from the new state.
        boolean isTop = conversation.isTopConversation();
        MessageService.getService().markConversationAsTop(conversation.getId(), !isTop);
        conversation.setTopConversation(!isTop);
        Button markBtn = (Button) findViewById(R.id.contactdetail_mark_top_group);
        markBtn.setText(conversation.isTopConversation() ? R.string.menu_mark_not_top_group : R.string.menu_mark_top_group);
    }

    /**
     * 清空聊天记录
     */
    public void onClearChatRecords(View v) {
        // Deletion runs only after the user confirms; the cancel button has no listener and just
        // closes the dialog.
        View.OnClickListener okEvent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageService.getService().deleteAllMessagesInConversation(conversation.getId());
                // The button is disabled after clearing, so a second clear cannot be asked for on
                // the same screen.
                findViewById(R.id.contactdetail_clear_chat_records).setEnabled(false);
                Toast.makeText(ContactsDetailActivity.this, R.string.clear_chat_records_done, Toast.LENGTH_SHORT).show();
            }
        };
        DialogFactory.getConfirmDialog(this, R.string.dialog_title_default, R.string.dialog_clear_message_prompt_content, R.string.btn_subject_cancel,
                R.string.btn_subject_confirm, null, okEvent).show();
    }


    /**
     * Digits only, with no sign, spaces or dashes. Example: "13800138000" matches, "+86 138" does
     * not, and "" matches.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 从联系人详情查看头像详情
     *
     * @param v
     */
    public void head_zoomOut(View v) {
        // Opens the avatar viewer with a larger image URL and the shown name.
        Intent intent = new Intent();
        String originLink = contactInfo.imag;
        if (originLink != null && !originLink.equals("")) {
            // Rewrites the avatar URL to its original-size form. Example: "a/middle/x_middle.jpg"
            // becomes "a/original/real/x.jpg". A null or empty link is passed on unchanged.
            originLink = originLink.replace("middle/", "original/real/").replace("_middle", "");
        }
        intent.putExtra("photoUrl", originLink);
        intent.putExtra("name", profile_name.getText());
        intent.setClass(ContactsDetailActivity.this, InfoHead.class);
        startActivity(intent);
    }

    /**
     * Starts an app audio call. The order of checks matters: a call server that is not logged in
     * gets a toast and a relogin, and stops here; no network shows a toast; a non-WiFi network
     * asks first; WiFi starts at once.
     */
    public void onDialAudio(View view) {
        if (MtcDelegate.getState() != MtcDelegate.STATE_LOGINED) {
            Toast.makeText(getApplicationContext(), "登陆服务器失败，请稍后再试!", Toast.LENGTH_SHORT).show();
            MtcDelegate.startRelogin();
            return;
        }
        // The contact is set on the shared TalkManager before any check, so the call screen opened
        // later, including from the dialog's OK button, dials this contact.
        final TalkManager tm = TalkManager.getInstance();
        tm.setContactInfo(contactInfo);

        if (!NetworkUtil.isNetworkAvailable(this)) {// 判断网络是否可用
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        } else {
            if (!NetworkUtil.isWifi(this)) {// 判断是否为WiFi网络
                // The confirm dialog's size is fixed at 332 by 236 dp through its window
                // attributes; only its OK button sets the audio start type and opens the call
                // screen.
                final Dialog wifiDialog = new Dialog(this, R.style.Theme_CustomDialog);
                // 给弹出的Dialog设置布局
                wifiDialog.setContentView(R.layout.dialog_wifi_state_alarm);

                Button btn_ok = (Button) wifiDialog.findViewById(R.id.dialog_btn_ok);
                Button btn_cancel = (Button) wifiDialog.findViewById(R.id.dialog_btn_cancel);

                btn_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        wifiDialog.dismiss();
                    }
                });
                btn_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tm.setStartType(MtcCallStatus.STATE_AUDIO_OUT);
                        tm.startCallActivity();
                        wifiDialog.dismiss();
                    }
                });

                Window dialogWindow = wifiDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值

                lp.width = Utility.dip2px(this, 332);
                lp.height = Utility.dip2px(this, 236);
                dialogWindow.setAttributes(lp);

                wifiDialog.show();

            } else {
                // The start type has to be set before startCallActivity, because the same
                // TalkManager instance serves both audio and video calls.
                tm.setStartType(MtcCallStatus.STATE_AUDIO_OUT);
                tm.startCallActivity();
            }
        }
    }

    /**
     * Same flow as onDialAudio, with the same login, network and WiFi checks in the same order;
     * the only difference is that it starts the call as video.
     */
    public void onDialVideo(View view) {
        if (MtcDelegate.getState() != MtcDelegate.STATE_LOGINED) {
            Toast.makeText(getApplicationContext(), "登陆服务器失败，请稍后再试!", Toast.LENGTH_SHORT).show();
            MtcDelegate.startRelogin();
            return;
        }
        final TalkManager tm = TalkManager.getInstance();
        tm.setContactInfo(contactInfo);

        if (!NetworkUtil.isNetworkAvailable(this)) {// 判断网络是否可用
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        } else {
            if (!NetworkUtil.isWifi(this)) {// 判断是否为WiFi网络
                final Dialog wifiDialog = new Dialog(this, R.style.Theme_CustomDialog);
                // 给弹出的Dialog设置布局
                wifiDialog.setContentView(R.layout.dialog_wifi_state_alarm);

                Button btn_ok = (Button) wifiDialog.findViewById(R.id.dialog_btn_ok);
                Button btn_cancel = (Button) wifiDialog.findViewById(R.id.dialog_btn_cancel);

                btn_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        wifiDialog.dismiss();
                    }
                });
                btn_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Video start type, set before the call screen opens and then the dialog
                        // is closed.
                        tm.setStartType(MtcCallStatus.STATE_VIDEO_OUT);
                        tm.startCallActivity();
                        wifiDialog.dismiss();
                    }
                });

                Window dialogWindow = wifiDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值

                lp.width = Utility.dip2px(this, 332);
                lp.height = Utility.dip2px(this, 236);
                dialogWindow.setAttributes(lp);

                wifiDialog.show();

            } else {
                tm.setStartType(MtcCallStatus.STATE_VIDEO_OUT);
                tm.startCallActivity();
            }
        }
    }
}
