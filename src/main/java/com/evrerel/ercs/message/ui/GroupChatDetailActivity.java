/*
 * Shows the settings page for a chat, either a group chat or a one-to-one chat known by an
 * address, and lets the user pin it, switch new-message notification and its detail on or off,
 * rename the group, clear history, quit the group, and add or remove members. onCreate reads a
 * conversation id or an address from the launching intent and takes one of three setup paths, each
 * filling the member grid through one of the two showGridView overloads. The member list in
 * contactList is shared by the activity, its grid adapter and the broadcast receiver. Group
 * operations are sent to MessageService with this activity as callback, and every callback posts
 * its work to mHandler so that view and database updates run on the main thread.
 */
package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.contact.activity.GroupChatContactListActivity;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.StringUtils;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;

public class GroupChatDetailActivity extends Activity implements RecipientCache.ContactChangeListener, MessageService.QuitGroupListener {

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog the first time each id
     * is shown.
     */
    private static final int DIALOG_ID_QUIT_PROGRESS = 1000;
    private static final int DIALOG_ID_RENAME_SUBJECT = 1001;
    private static final int DIALOG_GROUP_RENAME_PROGRESS = 1002;
    private static final int DIALOG_KICK_MEMBER = 1003;
    /**
     * Keys for the launching intent; showDetail writes the same strings as literals, so both must
     * change together.
     */
    private static final String INTENT_KEY_TITLE = "title";
    private static final String INTENT_KEY_ADDRESSES = "address";
    /**
     * Group title received from the caller, replaced after a successful rename and put in the
     * result intent on back.
     */
    private String title;
    /**
     * Phone number of the member picked for removal, set in showContact just before the kick
     * dialog opens and read when the user confirms.
     */
    private String tele;
    /**
     * Display name of the member being removed, used in the local notice that onKickGroup inserts.
     */
    private String name;
    /**
     * Group address the kick request is sent for, copied from the conversation's first contact in
     * showContact.
     */
    private String		contributionId;
    private TextView tvGroupChatName;
    /**
     * Null when the page was opened with only an address; the pin switch can then create and load
     * a conversation on demand.
     */
    private Conversation conversation;
    private Switch markBtn;
    private Switch mReceiveSwitch;
    private Switch mDetailSwitch;
    private boolean mQuitGroup = false;
    private ExpandableHeightGridView mContactGridView;
    private SimpleContactGridViewAdapter mContactGridViewAdapter;
    /**
     * Backing list of the grid adapter; both showGridView overloads clear and refill this same
     * instance, so notifyDataSetChanged is enough to redraw the grid.
     */
    private ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
    private MyBroadcastReceiver mBroadcastReceiver;
    private Intent mIntent;
    /**
     * Placeholder view kept visible until a member lookup returns at least one contact.
     */
    private View mgridShadow;



    /**
     * 显示群组详细信息
     *
     * @param context
     * @param conversation
     * @param title
     * @param requestCode
     */
    public static void showDetail(Activity context, Conversation conversation,String title, int requestCode) {
        // Needs a non-null conversation and passes only its id, so onCreate takes a conversation
        // path and the intent carries no address.
        Intent intent = new Intent(context, GroupChatDetailActivity.class);
        intent.putExtra("conversation", conversation.getId());
        intent.putExtra("title",title);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 显示群组详细信息
     *
     * @param context
     * @param conversation
     * @param address
     * @param title
     */
    public static void showDetail(Activity context,Conversation conversation,String address, String title) {
        // Conversation is optional here; without it onCreate falls back to the address path. The
        // result comes back under request code 96.
        Intent intent = new Intent(context, GroupChatDetailActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("title", title);
        if(conversation != null)
            intent.putExtra("conversation", conversation.getId());
        context.startActivityForResult(intent, 96);
    }

    /**
     * The pin, notify and detail switches get listeners before their saved state is set, so a
     * restored checked state also runs its listener and writes the same value back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_detail);
        mIntent=getIntent();
        title = mIntent.getStringExtra(INTENT_KEY_TITLE);
        mContactGridView = (ExpandableHeightGridView) findViewById(R.id.im_person_grid);
        mContactGridView.setExpanded(true);
        mgridShadow=findViewById(R.id.im_person_grid_shadow);
        markBtn = (Switch) findViewById(R.id.switch_group_chat_detail_mark_top_group);
        markBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With a known conversation the pin flag is stored through MessageService and
                // mirrored on the cached object.
                if(conversation != null) {
                    //如果确定会话已经存在，则认为该会话是有效的
                    MessageService.getService().markConversationAsTop(conversation.getId(), isChecked);
                    conversation.setTopConversation(isChecked);
                }else {
                    //初始化一次会话，填充Conversation对象
                    int converId = MessageService.getService().
                            ensureConversationExists(0, mIntent.getStringExtra("address"), null,
                                                                0);
                    if(converId > 0) {
                        // Loads that single row by id so a full Conversation can be built from the
                        // provider columns.
                        Cursor c = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns,
                                                                                    "_id = " + converId, null, null);
                        if(c != null) {
                            c.moveToNext();
                            conversation = new Conversation(c);
                            // Caches the new conversation so later lookups by id, including the
                            // notify switches and later pin changes, see it.
                            ConversationCache.getInstance().saveConversationIfNotExist(conversation);
                            c.close();
                            MessageService.getService().markConversationAsTop(conversation.getId(), isChecked);
                            conversation.setTopConversation(isChecked);
                        }
                    }
                }
            }
        });
        mReceiveSwitch = (Switch)findViewById(R.id.switch_new_msg_notify_receive);
        mReceiveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The detail row only matters while notifications are received, so it is hidden
                // when they are turned off.
                if(!isChecked){
                    findViewById(R.id.rl_show_msg_detail).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.rl_show_msg_detail).setVisibility(View.VISIBLE);
                }
                // A conversation id in the intent means the setting is keyed by the conversation's
                // first contact address; otherwise the raw intent address is used. A one-to-one
                // chat opened by id also goes through the conversation branch.
                if (mIntent.getIntExtra("conversation",-1)!=-1) {
                    MessageService.getService().updateRecipientNotifyReceive(conversation.getContactList().get(0).getAddress(), isChecked);
                }else{
                    MessageService.getService().updateRecipientNotifyReceive(mIntent.getStringExtra("address"), isChecked);
                }
            }
        });
        mDetailSwitch = (Switch)findViewById(R.id.switch_show_msg_detail);
        mDetailSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mIntent.getIntExtra("conversation",-1)!=-1) {
                    MessageService.getService().updateRecipientNotifyDetailReceive(conversation.getContactList().get(0).getAddress(), isChecked);
                }else{
                    MessageService.getService().updateRecipientNotifyDetailReceive(mIntent.getStringExtra("address"), isChecked);
                }
            }
        });


        RelativeLayout subjectName = (RelativeLayout) findViewById(R.id.rl_group_chat_name);
        subjectName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // showDialog reuses the dialog after the first call, so the subject text filled in
                // onCreateDialog is the one read at first opening.
                showDialog(DIALOG_ID_RENAME_SUBJECT);

            }
        });
        // Shadow stays up until showGridView finds members.
        mgridShadow.setVisibility(View.VISIBLE);
        // Three setup paths: an existing group conversation, an existing non-group conversation,
        // or an address with no conversation id.
        if(mIntent.getIntExtra("conversation",-1) != -1) {
            int conversationId = mIntent.getIntExtra("conversation",-1);
            conversation = ConversationCache.getInstance().getConversation(conversationId);
            if (conversation != null) {
                if (conversation.getType() == RcsContract.Conversation.TYPE_GROUP) {//群聊
                    tvGroupChatName = (TextView) findViewById(R.id.tv_group_chat_name);
                    tvGroupChatName.setText(MessageService.getService().getGroupSubject(conversation.getContactList().get(0).getAddress()));
                    // A group the user has already left skips the member grid and contact listener
                    // and only hides the profile and quit controls.
                    boolean groupQuit= conversation.getContactList().get(0).isQuitedGroup();
                    if (groupQuit) {
                        updateViewWhenGroupIsQuit();
                    }else{
                        mContactGridView = (ExpandableHeightGridView)findViewById(R.id.im_person_grid);
                        mContactGridView.setExpanded(true);
                        markBtn.setChecked(conversation.isTopConversation());
                        RecipientCache.getInstance().addContactChangeListener(this);
                        showGridView(false);
                    }

                    /***********接收新消息提醒************/
                    mReceiveSwitch.setChecked(MsgUtil.isRecipientNotifyReceive(conversation.getContactList().get(0).getAddress(), 1));
                    // The last argument is 1 for a group here and 0 in both non-group paths below.
                    mDetailSwitch.setChecked(MsgUtil.isRecipientNotifyDetailReceive(conversation.getContactList().get(0).getAddress(), 1));
                } else {
                    // Non-group conversation: the grid shows the single contact for the intent
                    // address and the view switches to the one-to-one layout.
                    mContactGridView = (ExpandableHeightGridView)findViewById(R.id.im_person_grid);
                    mContactGridView.setExpanded(true);
                    markBtn.setChecked(conversation.isTopConversation());
                    RecipientCache.getInstance().addContactChangeListener(this);
                    /***********接收新消息提醒************/
                    mReceiveSwitch.setChecked(MsgUtil.isRecipientNotifyReceive(mIntent.getStringExtra("address"), 0));
                    mDetailSwitch.setChecked(MsgUtil.isRecipientNotifyDetailReceive(mIntent.getStringExtra("address"), 0));
                    showGridView(mIntent.getStringExtra("address"));
                    updateViewWhenMulti();

                }

            }
        }else {
            // No conversation id: pin starts off and only the address contact is shown; the pin
            // switch creates the conversation if toggled.
            mContactGridView = (ExpandableHeightGridView)findViewById(R.id.im_person_grid);
            mContactGridView.setExpanded(true);
            markBtn.setChecked(false);
            RecipientCache.getInstance().addContactChangeListener(this);
            /***********接收新消息提醒************/
            mReceiveSwitch.setChecked(MsgUtil.isRecipientNotifyReceive(mIntent.getStringExtra("address"), 0));
            mDetailSwitch.setChecked(MsgUtil.isRecipientNotifyDetailReceive(mIntent.getStringExtra("address"), 0));
            showGridView(mIntent.getStringExtra("address"));
            updateViewWhenMulti();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver for "kick_member" lives between onStart and onStop, where it is
        // unregistered, so refreshes arrive only while the page is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kick_member");
        mBroadcastReceiver = new MyBroadcastReceiver();
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending retry messages and posted callbacks so none run against a destroyed
        // activity, and removes the contact listener added in onCreate.
        mHandler.removeCallbacksAndMessages(null);
        RecipientCache.getInstance().removeContactChangeListener(this);
    }
    /**
     * Handles any message the same way: a delayed empty message from either showGridView overload
     * refreshes the group grid, but only when a conversation is known.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(conversation != null)
                showGridView(false);
        }
    };

    /**
     * Single-contact grid for one-to-one chats: looks the address up as an account and shows that
     * contact alone. If nothing is found a retry is scheduled in 3000 ms, which only refreshes
     * through the group path when a conversation exists.
     */
    private void showGridView(String phoneNum){
        contactList.clear();
        ContactInfo contact = ContactsUtil.getInstance(this).getContactByImacct(phoneNum);
        if (contact != null) {
            contactList.add(contact);
        }
        if (contactList.size() == 0){
            mHandler.sendEmptyMessageDelayed(0,3000);
        }else {
            mgridShadow.setVisibility(View.GONE);
            // The adapter is created once and bound to contactList; later calls just notify it.
            if (mContactGridViewAdapter == null) {
                mContactGridViewAdapter = new SimpleContactGridViewAdapter(this, R.layout.public_simple_contact_grid_item, contactList);
                mContactGridView.setAdapter(mContactGridViewAdapter);
            } else {
                mContactGridViewAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Group grid: refreshes the member cache for the conversation, then builds contacts from
     * MessageService.mMembersMap. The chair is marked and never gets a minus icon; others get
     * isShowMinus. With members a, b, c and chair b, a true argument shows minus on a and c only.
     */
    private void showGridView(boolean isShowMinus) {
        contactList.clear();
        // Dereferences conversation before the null check below, so callers check it first, as
        // mHandler, onContactChanged and the receiver do.
        MessageService.getService().checkMembers(conversation.getId());
        String[] phoneArray = MessageService.mMembersMap.get(conversation.getId());
        if (phoneArray != null) {
            String groupChairManNumber = null;
            if (conversation != null) {
                groupChairManNumber = MessageService.getService().getGroupChairManNumber(conversation.getContactList().get(0).getAddress());
            }
            for (String phoneNum : phoneArray) {
                // Members with no matching contact are skipped, so the count shown can be lower
                // than the member array length.
                ContactInfo contact = ContactsUtil.getInstance(this).getContactByImacct(phoneNum);
                if (contact != null) {
                    if (phoneNum.equals(groupChairManNumber)) {
                        contact.setShowMinus(false);
                        contact.setGroupChairMan(true);
                    } else {
                        contact.setShowMinus(isShowMinus);
                        contact.setGroupChairMan(false);
                    }
                    contactList.add(contact);
                }

            }
        }
        // No resolvable members yet: retry in 3000 ms through mHandler and leave the shadow up.
        if (contactList.size() == 0) {
            mHandler.sendEmptyMessageDelayed(0, 3000);
        } else {
            findViewById(R.id.rl_group_member).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_group_member_num)).setText(contactList.size() + "人");
            // The grid shows at most 7 members plus the add cell (see getCount), so above 7 the
            // header row becomes a link to the full list; with 10 members the grid shows 7 and the
            // header opens all 10.
            if (contactList.size() > 7) {
                findViewById(R.id.rl_group_member).setBackgroundResource(R.drawable.public_bg_white);
                findViewById(R.id.rl_group_member).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupChatDetailActivity.this, GroupChatContactListActivity.class);
                        intent.putExtra("key_groupchat_contact_list", contactList);
                        startActivity(intent);
                    }
                });
            } else {
                // Up to 7 members all fit in the grid, so the header is plain and its arrow is
                // hidden.
                findViewById(R.id.rl_group_member).setBackgroundColor(Color.WHITE);
                findViewById(R.id.tv_group_member_back).setVisibility(View.GONE);
            }
            mgridShadow.setVisibility(View.GONE);
            if (mContactGridViewAdapter == null) {
                mContactGridViewAdapter = new SimpleContactGridViewAdapter(this, R.layout.public_simple_contact_grid_item, contactList);
                mContactGridView.setAdapter(mContactGridViewAdapter);
            } else {
                mContactGridViewAdapter.notifyDataSetChanged();

            }
        }
    }


    /**
     * 显示联系人详情
     */
    public void showContactDetail(ContactInfo contactInfo) {
        // A null contact only produces a toast; otherwise the contact is passed as a parcelable to
        // the detail page.
        if (contactInfo == null) {
            Toast.makeText(getApplicationContext(), "该联系人不存在", Toast.LENGTH_LONG).show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable("contactInfo", contactInfo);
            Intent intent = new Intent(this, ContactsDetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Opens the contact picker for adding to this group, passing the group address as
     * contribution_id and every current member's number as preselected, then closes this page.
     * Reached from the group add cell, which only exists when conversation is non-null.
     */
    public void onAppendToChat(View v) {
        ArrayList<String> list = new ArrayList<String>();
        Intent intent;
            intent = new Intent(this, SelectContactTreeActivity.class);
            intent.putExtra("key_request_from", 101);
            intent.putExtra("contribution_id", conversation.getContactList().get(0).getAddress());
            for (int i = 0; i < contactList.size(); i++) {
                list.add(contactList.get(i).tele);
            }
            intent.putExtra("key_selected_uid_list", list);
            startActivity(intent);
        finish();

    }

    /**
     * Asks for confirmation first; with no conversation there is nothing to delete and a toast
     * says so.
     */
    public void onClearChatRecords(View v) {
        OnClickListener okEvent = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(conversation != null) {
                    MessageService.getService().deleteAllMessagesInConversation(conversation.getId());
                    Toast.makeText(GroupChatDetailActivity.this, R.string.clear_chat_records_done, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(GroupChatDetailActivity.this, R.string.no_more_chat_records, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Dialog dialog = DialogFactory.getConfirmDialog(this, R.string.dialog_title_default, R.string.dialog_clear_message_prompt_content, R.string.btn_subject_cancel,
                R.string.btn_subject_confirm, null, okEvent);
        dialog.show();
    }

    /**
     * Back button in the layout: returns RESULT_CANCELED and closes, like the hardware back key in
     * onKeyDown.
     */
    public void doBack(View v) {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        intent.putExtra("title", title);
        finish();
    }

    /**
     * Any child returning RESULT_OK, such as the group-creation picker started with code 97, is
     * passed on to this page's caller and the page closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onContactChanged() {
        if(conversation != null)
            showGridView(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_ID_QUIT_PROGRESS) {
            dialog = DialogFactory.getLoadingDialog(this, getString(R.string.dialog_title_quit_group_progress), false, null);
        } else if (id == DIALOG_ID_RENAME_SUBJECT) {
            final Dialog mLoadingDialog = new Dialog(this, R.style.Theme_CustomDialog);
            final View dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_message_input_group_subject, null);
            ((TextView) dialogview.findViewById(R.id.ani_img)).setText(R.string.dialog_group_rename_aniImg);
            mLoadingDialog.setContentView(dialogview);
            final EditText etSubjectView = (EditText) dialogview.findViewById(R.id.et_subject);
            etSubjectView.setText(MessageService.getService().getGroupSubject(conversation.getContactList().get(0).getAddress()));
            etSubjectView.setSelection(etSubjectView.getText().length());
            // Replaces the length filter's logic: it counts the whole existing text with
            // StringUtils.getCharacterNum, including any range being replaced, adds the count of
            // the inserted text, and if the sum is above 60 rejects the whole insertion instead of
            // trimming it.
            InputFilter[] filters = { new InputFilter.LengthFilter(60) {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    int destLen =StringUtils.getCharacterNum(dest.toString());
                    int sourceLen =StringUtils.getCharacterNum(source.toString());

                    if(destLen+sourceLen > 60){
                        Toast.makeText(GroupChatDetailActivity.this, "群名称最多输入30个字！", Toast.LENGTH_SHORT).show();
                        source = "";
                    }
                    return source;
                }
            } };
            etSubjectView.setFilters(filters);
            Button okButton = (Button) dialogview.findViewById(R.id.dialog_ok_btn);
            okButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String subject = etSubjectView.getEditableText().toString();
                    // Empty or whitespace-only names are refused and the dialog stays open.
                    if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(subject.trim())) {
                        Toast.makeText(GroupChatDetailActivity.this, R.string.toast_can_use_empty_subject,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mLoadingDialog.dismiss();
                        // 隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogview.getWindowToken(), 0);
                        if(conversation != null) {
                            String contributionId = conversation.getContactList().get(0).getAddress();
                            subject = etSubjectView.getText().toString();
                            // The rename is asynchronous; the outcome arrives in onRenameSubject,
                            // which updates the label and inserts a notice message.
                            MessageService.getService().renameSubject(contributionId, StringUtils.removeAppKey(ProfileDO.getInstance().imacct), subject, GroupChatDetailActivity.this);
                        }
                    }
                }
            });

            Button cancelButton = (Button) dialogview.findViewById(R.id.dialog_cancel_btn);
            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoadingDialog.dismiss();
                }
            });
            dialog = mLoadingDialog;
            dialog.setCancelable(true);
        } else if (id == DIALOG_GROUP_RENAME_PROGRESS) {
            dialog = DialogFactory.getLoadingDialog(this, getString(R.string.dialog_group_rename_progress), false, null);
        } else if(DIALOG_KICK_MEMBER == id){
            // The confirm handler reads contributionId and tele when clicked, so the cached dialog
            // still targets the member most recently picked in showContact.
            dialog = DialogFactory.getConfirmDialog(this, "确认提示", "确定将成员移出群", "取消", "确认", null, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MessageService.getService().kickGroup(contributionId, tele, GroupChatDetailActivity.this);
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Only acts for a known conversation; confirming shows the progress dialog that onGroupQuit
     * later dismisses.
     */
    public void onQuitGroup(View view) {
        if(conversation != null) {
            OnClickListener okEvent = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIALOG_ID_QUIT_PROGRESS);
                    // Offline, the request is not sent and the failure path of onGroupQuit runs at
                    // once, which still dismisses the progress dialog.
                    if (NetworkUtil.isNetworkAvailable(GroupChatDetailActivity.this)) {
                        MessageService.getService().quitGroup(conversation.getContactList().get(0).getAddress(), GroupChatDetailActivity.this);
                    } else {
                        onGroupQuit(false);
                    }
                }
            };
            Dialog dialog = DialogFactory.getConfirmDialog(this, R.string.dialog_title_default, R.string.dialog_quit_group_prompt_content, R.string.btn_subject_cancel,
                    R.string.btn_subject_confirm, null, okEvent);
            dialog.show();
        }
    }

    @Override
    public void onGroupQuit(final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Toast.makeText(GroupChatDetailActivity.this, R.string.toast_quit_group_success, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setClass(GroupChatDetailActivity.this, MainTabActivity.class);
                    startActivity(intent);
                    finish();
                    MessageActivity.isQuit = true;
                    RecipientCache.getInstance().refreshGroupRecipient();
                    mQuitGroup = true;
                    RCSApp.getInstance().getContentResolver().
                            delete(RcsContract.Group.CONTENT_URI,"_contribution_id = ?",new String[] {conversation.getContactList().get(0).getAddress()});
                    RCSApp.getInstance().getContentResolver().
                            delete(RcsContract.Recipient.CONTENT_URI,"_address = ?",new String[] {conversation.getContactList().get(0).getAddress()});
                    RCSApp.getInstance().getContentResolver().
                            delete(RcsContract.Conversation.CONTENT_URI,"_id = '"+conversation.getId()+"'",null);
                    MessageService.mMembersMap.remove(conversation.getId());
                    MessageService.getService().deleteAllMessagesInConversation(conversation.getId());
                    MessageService.getService().deleteConversation(conversation.getId(), conversation.getType());
                    ConversationCache.getInstance().deleteConversation(conversation.getId());
                } else {
                    Toast.makeText(GroupChatDetailActivity.this, R.string.toast_quit_group_failed, Toast.LENGTH_LONG).show();
                }
                dismissDialog(DIALOG_ID_QUIT_PROGRESS);
            }
        });

    }

    @Override
    public void onKickGroup(final MessageService.QuitGroupInfo qInfo, final boolean result)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    if (MessageService.mMembersMap.containsKey(conversation.getId())) {
                        String[] members = MessageService.mMembersMap.get(conversation.getId());
                        ArrayList<String> tempList = new ArrayList<String>();
                        for (String member : members) {
                            // Only the part before "@" is compared, so "13800000000@host" removes
                            // member "13800000000".
                            if (!member.equals(qInfo.mTele.split("@")[0])) {
                                tempList.add(member);
                            }
                        }
                        String[] newMembers = new String[tempList.size()];
                        tempList.toArray(newMembers);
                        MessageService.mMembersMap.put(conversation.getId(), newMembers);
                        StringBuilder sb = new StringBuilder();
                        for (String addr : newMembers) {
                            sb.append(addr);
                            sb.append(";");
                        }
                        ContentValues values = new ContentValues();
                        // Drops the trailing separator: members a and b give "a;b;" and store
                        // "a;b".
                        values.put("_members", sb.substring(0, sb.length() - 1));
                        getContentResolver().update(RcsContract.Group.CONTENT_URI, values, "_contribution_id = ?", new String[] {qInfo.mContributionId});
                        Toast.makeText(GroupChatDetailActivity.this, "移除成功", Toast.LENGTH_SHORT).show();

                        ContentValues values2 = new ContentValues();
                        // Inserts a read-zero notice naming the removed member, using the name
                        // stored when the member was picked.
                        values2.put("_content_type", 5);
                        values2.put("_packet_id", "");
                        values2.put("_content", "你将" + name + "移出了群聊");
                        values2.put("_conversation_id", conversation.getId());
                        values2.put("_read", 0);
                        values2.put("_send_recv", 1);
                        values2.put("_address", "");
                        values2.put("_status", 5);
                        values2.put("_time", System.currentTimeMillis());
                        getContentResolver().insert(RcsContract.Message.CONTENT_URI, values2);
                    }

                } else {
                    Toast.makeText(GroupChatDetailActivity.this, "移除不成功", Toast.LENGTH_SHORT).show();
                }
                // Passing true keeps the minus icons visible after the refresh.
                showGridView(true);
            }
        });

    }
    @Override
    public void onRenameSubject(final MessageService.QuitGroupInfo qInfo, final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    tvGroupChatName.setText(qInfo.mGroupName);
                    ConversationListActivity.mGroupMap.put(qInfo.mContributionId, qInfo.mGroupName);

                    ContentValues values = new ContentValues();
                    values.put("_content_type",5);
                    values.put("_content",ProfileDO.getInstance().name + "修改群名称为:"+ qInfo.mGroupName);
                    values.put("_conversation_id",conversation.getId());
                    values.put("_read",0);
                    values.put("_send_recv", 0);
                    values.put("_address", qInfo.mContributionId);
                    values.put("_status", 2);
                    values.put("_time", MsgUtil.getCurrentTime());

                    RCSApp.getInstance().getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                    title = qInfo.mGroupName;
                } else {
                    Toast.makeText(GroupChatDetailActivity.this, "修改群主题失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
    /**
     * A group already left keeps only its name and notify settings visible.
     */
    private void updateViewWhenGroupIsQuit() {
        findViewById(R.id.profile_layout).setVisibility(View.GONE);
        findViewById(R.id.group_chat_quit_group).setVisibility(View.GONE);
    }

    /**
     * One-to-one layout: show the notify row and hide the group name and quit rows, which only
     * make sense for groups.
     */
    private void updateViewWhenMulti() {
        findViewById(R.id.rl_recipient_msg_notify).setVisibility(View.VISIBLE);
        // 隐藏群名称那一栏
        findViewById(R.id.rl_group_chat_name).setVisibility(View.GONE);
        findViewById(R.id.group_chat_quit_group).setVisibility(View.GONE);
    }

    /**
     * The kick_member refresh uses the group path for a group and the address path otherwise.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so onReceive runs on the main thread and may touch the
            // grid directly.
            if ("kick_member".equals(intent.getAction()))
            {
                if (conversation != null && conversation.getType() == RcsContract.Conversation.TYPE_GROUP)
                    showGridView(false);
                else
                    showGridView(mIntent.getStringExtra("address"));
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            intent.putExtra("title", title);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }



    /**
     * Grid adapter over contactList with one extra trailing cell: "添加" for groups and "创建群聊"
     * otherwise.
     */
    class SimpleContactGridViewAdapter extends ArrayAdapter<ContactInfo> {
        /**
         * Per-cell view references overwritten in every getView call and used right after by
         * showContact or addButton on the same cell.
         */
        private ImageView image, imageMinus, ivAdmin;
        private TextView text;
        private boolean isGroup;

        public SimpleContactGridViewAdapter(Context context, int textViewResourceId, List<ContactInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getCount() {
            if(conversation != null) {
                isGroup = conversation.getType() == RcsContract.Conversation.TYPE_GROUP;
                if(isGroup)
                    return contactList.size() < 7 ? contactList.size() + 1 : 8;
            }
            return contactList.size() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every position rather than reusing convertView, so no
            // listener or icon carries over from another cell.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.public_simple_contact_grid_item, null);
            image = (ImageView) view.findViewById(R.id.img_photo);
            text = (TextView) view.findViewById(R.id.txt_name);
            imageMinus = (ImageView) view.findViewById(R.id.img_minus);
            ivAdmin = (ImageView) view.findViewById(R.id.iv_admin);
            // The last cell is the action button, not a contact.
            if (position == getCount()-1){
                if(isGroup)
                    addButton("添加", R.drawable.address_btn_plus, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAppendToChat(v);
                        }
                    });
                else
                    addButton("创建群聊", R.drawable.address_btn_plus, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> list = new ArrayList<String>();
                            Intent intent;
                            // Starts a new group from this one-to-one chat: the current contact is
                            // preselected, an empty contactInfo list is passed, and request code
                            // 97 lets onActivityResult close this page when the picker returns OK.
                            intent = new Intent(GroupChatDetailActivity.this, SelectContactTreeActivity.class);
                            intent.putExtra("key_request_from", 101);
                            for (int i = 0; i < contactList.size(); i++) {
                                list.add(contactList.get(i).tele);
                            }
                            intent.putExtra("key_selected_uid_list", list);
                            //用于创建群聊的contactInfo中为一个空列表
                            ArrayList<Parcelable> contactInfos = new ArrayList<Parcelable>();
                            intent.putParcelableArrayListExtra("contactInfo", contactInfos);

                            startActivityForResult(intent, 97);
                        }
                    });
            }else{
                showContact(position);
            }
            return view;
        }

        /**
         * Positions here are below getCount minus 1, which stays inside contactList for both count
         * rules.
         */
        private void showContact(final int position){
            final ContactInfo contact = getItem(position);
            text.setText(contact.name);
            contact.showAvatar(image, getContext());
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In removal mode a tap stores the group address, number and name in the
                    // activity fields and asks for confirmation; otherwise it opens the contact
                    // detail page.
                    if (contact.getShowMinus()) {
                        // Minus icons are set only by the group overload of showGridView, which
                        // needs a conversation, so conversation is non-null here.
                        contributionId = conversation.getContactList().get(0).getAddress();
                        tele = contact.tele;
                        name = contact.name;
                        if (contributionId != null) {
                            showDialog(DIALOG_KICK_MEMBER);
                        }
                    } else {
                        showContactDetail(contact);
                    }
                }
            });
            imageMinus.setVisibility(contact.getShowMinus() ? View.VISIBLE : View.GONE);
            if(conversation != null) {
                // Asks MessageService per cell whether this contact is the group chair to show the
                // admin badge.
                boolean isGroupMan = MessageService.getService().isGroupChairMan(conversation
                        .getContactList().get(0).getAddress(), contact.imacct);
                ivAdmin.setVisibility(isGroupMan ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Turns the current cell into an action button with the given label, icon and click
         * handler.
         */
        private void addButton(String butName,int drawable,OnClickListener clickListener){
            image.setClickable(true);
            image.setOnClickListener(clickListener);
            text.setText(butName);
            image.setBackgroundResource(drawable);
        }
    }

}
