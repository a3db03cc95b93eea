package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.featherLetter.activity.FeatherLetterActivity;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.MyEditText;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.XListView;
import com.cyvabex.android.TalkManager;
import com.cyvabex.android.bean.MtcCallStatus;
import com.cyvabex.android.util.MtcDelegate;
import java.util.concurrent.ConcurrentHashMap;

public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener, XListView.IXListViewListener {

    private static final MyLogger logger = MyLogger.getLogger("XXX");

    private XListView mListView;

    private String[] mAddresses = null;

    private TextView mTitleView;
    private MessageQueryHandler mQueryHandler;
    private MessageAdapter mAdapter;
    private Conversation mConversation;
    private MyEditText mEditText;
    private String mCurrentRecipient;

    private int conversationId;

    private int startIndex;
    private int totleCount;
    private int endPosition;

    /**
     * Number of messages fetched per page.
     */
    private int numberSize = 20;

    private boolean isLoading = false;
    public String title = "";
    private boolean mHasDraft = false;

    private boolean showSelectCheck = false;

    /**
     * Selected messages, keyed by message id. Because the map is static, it outlives this
     * activity.
     */
    public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap = new ConcurrentHashMap<>();
    private Dialog mListDialog;

    private View rl_bottom, rl_more_bottom;

    private String address;

    public void showContactsDetail(View view){
        Log.e("how", "showContactsDetail");
        hideSoftInput();
        if (mConversation != null) {
            int type = mConversation.getType();
            // Type 0 is one-to-one, and its detail opens only if the recipient is a known contact.
            // Types 1 and 2 both open the group detail with 103.
            if (type == 0) {
                String phoneNum = mCurrentRecipient;
                ContactInfo c = ContactsUtil.getInstance(this).getContactByImacct(phoneNum);
                if (c == null) {
                    Toast.makeText(getApplicationContext(), "该联系人不存在", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, mCurrentRecipient, title);
                }
            } else if (type == 1) {
                GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, title, 103);
            } else if (type == 2) {
                GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, title, 103);
            }
        } else if (mAddresses == null) {
            GroupChatDetailActivity.showDetail(MessageActivity.this, mConversation, mCurrentRecipient, title);
        }
    }


    private void onMessageActivityFinish() {
        // Whitespace-only text counts as empty. A non-empty draft goes under the conversation id
        // when there is one. Otherwise it goes under the single recipient (type 0) when there are
        // no addresses, and otherwise under the recipient list (type 2).
        String strContent = mEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(strContent)){
            if (mConversation != null) {
                MessageService.getService().saveDraftMessage(mConversation.getId(), mCurrentRecipient, strContent);
            } else if (mAddresses == null) {
                MessageService.getService().saveDraftMessage(mCurrentRecipient, null, strContent, 0);
            } else {
                MessageService.getService().saveDraftMessage(mCurrentRecipient, mAddresses, strContent, 2);
            }
        } else if (mConversation != null && mHasDraft) {
            MessageService.getService().deleteDraftAfterOnActivityFinish(mConversation.getId());//delete empty draft in db.
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            logger.d("Back key is pressed");
            View faceContainer = findViewById(R.id.ll_face_container);
            View buttonContainer = findViewById(R.id.ll_btn_container);
            // Back closes one layer at a time: the multi-select bar, then the emoticon panel, then
            // the extra-button panel. The draft is saved and the activity finished only when none
            // of them is open.
            if (findViewById(R.id.rl_more_bottom).getVisibility() == View.VISIBLE) {
                rl_more_bottom.setVisibility(View.GONE);
                rl_bottom.setVisibility(View.VISIBLE);
                mTitleView.setText(title);
                showSelectCheck = false;
                // mRcsMap is static and shared by every instance of this activity. The selection
                // must be emptied when leaving multi-select or it carries over to the next screen.
                mRcsMap.clear();
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
                findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
                findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
                return true;
            } else if (buttonContainer.getVisibility() == View.VISIBLE) {
                buttonContainer.setVisibility(View.GONE);
                return true;
            } else {
                // The draft is stored before finish() so the text in the edit box is kept.
                onMessageActivityFinish();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {

        // Normal transcript mode scrolls to the bottom only when the last item is already in view,
        // so prepending older messages does not pull the view down.
        mListView.setTranscriptMode(XListView.TRANSCRIPT_MODE_NORMAL);
        // Once the list holds more rows than totleCount while scrolled to the top, there is
        // nothing older to load, so pull-to-refresh is turned off.
        if (mListView.getCount() > totleCount && mListView.getFirstVisiblePosition() == 0) {
            mListView.setPullRefreshEnable(false);
            mListView.stopRefresh();
        } else {
            // isLoading stops a second page request while one is queued. It is set here and not
            // cleared in this method.
            if (!isLoading) {
                isLoading = true;
                // Pages move backwards through the messages by numberSize. With startIndex 45 the
                // next pulls start at 25, then 5. At 5, or at exactly 20, the last page starts at
                // 0 and endPosition keeps the old start value.
                if (startIndex > numberSize) {
                    startIndex = startIndex - numberSize;
                } else {
                    endPosition = startIndex;
                    startIndex = 0;
                }
                // The query runs 300 ms later on mQueryHandler and reads startIndex at that
                // moment. Changing startIndex before it fires changes the page loaded.
                mQueryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryMessageList(mConversation.getId(), startIndex);
                        mListView.stopRefresh();
                    }
                }, 300);
            }
        }
    }

    @Override
    public void onLoadMore() {

    }


    public void onDialAudio(View view)
    {
        YouMeng.onEvent(this, "onDialAudio");
        // Calls need MtcDelegate in state 4. Any other state shows a toast, starts a relogin and
        // abandons the call.
        if (MtcDelegate.getState() != 4) {
            MyLogger.getLogger().e("Mtc is off-line.State:" + MtcDelegate.getState());
            Toast.makeText(getApplicationContext(), "登陆服务器失败，请稍后再试!", Toast.LENGTH_SHORT).show();
            MtcDelegate.startRelogin();
            return;
        }

        final TalkManager tm = TalkManager.getInstance();
        // A one-to-one conversation is created on demand so the callee can be taken from its first
        // contact.
        if (mConversation == null) {
            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
            if (converId > 0) {
                Cursor cursor = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id = " + converId, null, null);
                if (cursor != null) {
                    cursor.moveToNext();
                    mConversation = new Conversation(cursor);
                    ConversationCache.getInstance().saveConversationIfNotExist(mConversation);
                    cursor.close();
                }

            }
        }
        String str = mConversation.getContactList().get(0).getAddress();
        ContactInfo contactInfo = ContactsUtil.getInstance(this).getContactByImacct(str);

        if (contactInfo != null) {
            tm.setContactInfo(contactInfo);
        }
        // With no network the call does not start. On a non-Wi-Fi connection it waits for
        // confirmation in the dialog, and on Wi-Fi it starts at once.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        } else if (!NetworkUtil.isWifi(this)) {
            // 提示当前不是WiFi
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);

            dialog.setContentView(R.layout.dialog_wifi_state_alarm);
            Button btn_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
            Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    tm.setStartType(MtcCallStatus.STATE_AUDIO_OUT);
                    tm.startCallActivity();
                    dialog.dismiss();
                }
            });

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is 332 x 236 dp, converted to pixels for the current screen density.
            lp.width = Utility.dip2px(this, 332);
            lp.height = Utility.dip2px(this, 236);
            dialogWindow.setAttributes(lp);

            dialog.show();
        } else {
            tm.setStartType(MtcCallStatus.STATE_AUDIO_OUT);
            tm.startCallActivity();
        }
    }

    public void onDialVideo(View view)
    {
        YouMeng.onEvent(this, "onDialVideo");
        // Same state-4 rule as the audio call, but without logging the state.
        if (MtcDelegate.getState() != 4) {
            Toast.makeText(getApplicationContext(), "登陆服务器失败，请稍后再试!", Toast.LENGTH_SHORT).show();
            MtcDelegate.startRelogin();
            return;
        }
        final TalkManager tm = TalkManager.getInstance();
        if (mConversation == null) {
            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
            if (converId > 0) {
                Cursor cursor = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id = " + converId, null, null);
                if (cursor != null) {
                    cursor.moveToNext();
                    mConversation = new Conversation(cursor);
                    ConversationCache.getInstance().saveConversationIfNotExist(mConversation);
                    cursor.close();
                }
            }
        }
        String str = mConversation.getContactList().get(0).getAddress();
        ContactInfo contactInfo = ContactsUtil.getInstance(this).getContactByImacct(str);
        // Unlike the audio path, contactInfo is passed on even when no contact matches the
        // address.
        tm.setContactInfo(contactInfo);
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
        } else if (!NetworkUtil.isWifi(this)) {
            // 提示当前不是WiFi
            final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);

            dialog.setContentView(R.layout.dialog_wifi_state_alarm);
            Button btn_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
            Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    tm.setStartType(MtcCallStatus.STATE_VIDEO_OUT);
                    tm.startCallActivity();
                    dialog.dismiss();
                }
            });

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = Utility.dip2px(this, 332);
            lp.height = Utility.dip2px(this, 236);
            dialogWindow.setAttributes(lp);

            dialog.show();
        } else {
            tm.setStartType(MtcCallStatus.STATE_VIDEO_OUT);
            tm.startCallActivity();
        }
    }

    private static void showTeamGroup(Context mContext, String address, String trsf) {

        // Only conversations of _type 9 are looked up, and the first match is reused.
        Cursor cursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                Conversation.sRcsConversationColumns,
                "_type= 9",
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                Conversation conversation = new Conversation(cursor);
                cursor.close();
                startFromConversationList(mContext, conversation, "一起小秘书");
            } else {
                ContentResolver resolver = RCSApp.getInstance().getContentResolver();
                ContentValues values = new ContentValues();
                // When none exists, a placeholder row is inserted with no recipient (-1), empty
                // content and status -1.
                values.put("_recipient_id", -1);
                values.put("_type", 9);
                values.put("_date", MsgUtil.getCurrentTime());
                values.put("_msg_content_type", 0);
                values.put("_msg_content", "");
                values.put("_msg_status", -1);
                values.put("_msg_send_recv", -1);

                Uri uri = resolver.insert(RcsContract.Conversation.CONTENT_URI, values);

                // The new id is the second path segment of the returned URI. For example, a path
                // of conversations/57 gives 57.
                String idString = uri.getPathSegments().get(1);
                int conversationId = Integer.valueOf(idString);

                Intent intent = new Intent(mContext, MessageActivity.class);
                intent.putExtra("conversation", conversationId);
                intent.putExtra("title", "一起小秘书");
                // CLEAR_TOP reuses a MessageActivity already in the task and closes the activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
            cursor.close();
        }
    }

    public static class RcsMessage implements Parcelable {
        private int id;
        private int sendOrRecv;
        private String content;
        private int contentType;
        private int status;
        private long time;
        private String address;
        private String trsf;
        private String scale;
        private String thumb_url;
        private String backup1;

        private String backup2;
        private String backup3;
        private String backup4;
        private String backup5;

        public String getBackup1() {
            return backup1;
        }

        public void setBackup1(String backup1) {
            this.backup1 = backup1;
        }

        public String getBackup2() {
            return backup2;
        }

        public void setBackup2(String backup2) {
            this.backup2 = backup2;
        }

        public String getBackup3() {
            return backup3;
        }

        public void setBackup3(String backup3) {
            this.backup3 = backup3;
        }

        public String getBackup4() {
            return backup4;
        }

        public void setBackup4(String backup4) {
            this.backup4 = backup4;
        }

        public String getBackup5() {
            return backup5;
        }

        public void setBackup5(String backup5) {
            this.backup5 = backup5;
        }

        public String getScale() {
            return scale;
        }

        public void setScale(String scale) {
            this.scale = scale;
        }

        public String getThumb_url() {
            return thumb_url;
        }

        public void setThumb_url(String thumb_url) {
            this.thumb_url = thumb_url;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getSendOrRecv() {
            return sendOrRecv;
        }

        public void setSendOrRecv(int sendOrRecv) {
            this.sendOrRecv = sendOrRecv;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getTrsf() {
            return trsf;
        }

        public void setTrsf(String trsf) {
            this.trsf = trsf;
        }

        public RcsMessage() {

        }
        /**
         * Columns are read by position, 0 to 14. The query projection must list id, send/recv,
         * content, content type, status, time, address, trsf, scale, thumb url and backup1 to
         * backup5 in this order.
         */
        public RcsMessage(Cursor cursor) {
            this.id = cursor.getInt(0);
            this.sendOrRecv = cursor.getInt(1);
            this.content = cursor.getString(2);
            this.contentType = cursor.getInt(3);
            this.status = cursor.getInt(4);
            this.time = cursor.getLong(5);
            this.address = cursor.getString(6);
            this.trsf = cursor.getString(7);
            this.scale = cursor.getString(8);
            this.thumb_url = cursor.getString(9);
            this.backup1 = cursor.getString(10);
            this.backup2 = cursor.getString(11);
            this.backup3 = cursor.getString(12);
            this.backup4 = cursor.getString(13);
            this.backup5 = cursor.getString(14);
        }
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel order differs from both the field order and the cursor column order, because
            // contentType and status come before content. CREATOR must read in exactly this
            // sequence, so a new field needs its write and its read at the same position.
            dest.writeInt(id);
            dest.writeInt(sendOrRecv);
            dest.writeInt(contentType);
            dest.writeInt(status);
            dest.writeString(content);
            dest.writeLong(time);
            dest.writeString(address);
            dest.writeString(trsf);
            dest.writeString(scale);
            dest.writeString(thumb_url);
            dest.writeString(backup1);
            dest.writeString(backup2);
            dest.writeString(backup3);
            dest.writeString(backup4);
            dest.writeString(backup5);
        }

        public static final Creator<RcsMessage> CREATOR = new Creator<RcsMessage>() {
            @Override
            public RcsMessage createFromParcel(Parcel source) {
                RcsMessage p = new RcsMessage();
                // Reads mirror writeToParcel one for one. Swapping two reads of the same type
                // would silently mix up values rather than fail.
                p.setId(source.readInt());
                p.setSendOrRecv(source.readInt());
                p.setContentType(source.readInt());
                p.setStatus(source.readInt());
                p.setContent(source.readString());
                p.setTime(source.readLong());
                p.setAddress(source.readString());
                p.setTrsf(source.readString());
                p.setScale(source.readString());
                p.setThumb_url(source.readString());
                p.setBackup1(source.readString());
                p.setBackup2(source.readString());
                p.setBackup3(source.readString());
                p.setBackup4(source.readString());
                p.setBackup5(source.readString());
                return p;
            }

            @Override
            public RcsMessage[] newArray(int size) {
                return new RcsMessage[size];
            }
        };
    }

    public void onLetter(View view){
        Intent intent = new Intent(MessageActivity.this, FeatherLetterActivity.class);
        int memberCount = FeatherLetterManager.getInstance(this).getGroupMembersCount(mCurrentRecipient);

        // A conversation id is ensured even when mConversation is already set, because the id is
        // passed to the letter screen.
        int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
        if (mConversation == null && converId>0) {
            Cursor cursor = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id = " + converId, null, null);
            if (cursor != null) {
                cursor.moveToNext();
                mConversation = new Conversation(cursor);
                ConversationCache.getInstance().saveConversationIfNotExist(mConversation);
                cursor.close();
            }
        }
        // A group conversation (type 1) with a single member gets a tip instead of opening the
        // letter screen.
        if(mConversation.getType() == 1 && memberCount == 1){
            Dialog d = DialogFactory.getTipDialog(this, "提示", "群成员仅剩1人，鸡毛信暂不可用！", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            d.show();
        }else {
            intent.putExtra("recipient", mCurrentRecipient);
            intent.putExtra("conversation", converId);
            startActivityForResult(intent, 106);
        }
    }

    // 第一个参数为backup2,第二个参数为backup4
    public int letterSendStatu(String statu, String userStatu)
    {
        // A null statu gives 0. Examples: ("0", null) gives 3, ("5", null) gives 6, ("-2", "-2")
        // gives 2, and ("0", "-2") gives 0. Any userStatu other than null, "-1" or "-2" also gives
        // 0.
        int status = 0;
        if (statu != null) {
            if (userStatu == null) {
                if (statu.equals("0")) {
                    status = 3;
                } else if (statu.equals("-1")) {
                    status = 4;
                } else if (statu.equals("-2")) {
                    status = 5;
                } else {
                    status = 6;
                }
            } else if (userStatu.equals("-1")) {
                if (statu.equals("0")) {
                    status = 3;
                } else {
                    status = 1;
                }
            } else if (userStatu.equals("-2")) {
                if (statu.equals("-1")) {
                    status = 4;
                } else if (statu.equals("-2")){
                    status = 2;
                }
            }
        }
        return status;
    }

    private void creatForwardDialog(final RcsMessage msg, String[] items) {
        mListDialog = DialogFactory.getListDialog(
                MessageActivity.this, title, items,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                        // Positions follow the items array: 0 forwards, 1 copies and 2 deletes.
                        // The array passed in must keep this order.
                        switch (arg2) {
                            case 0:
                                // Forwarding a single message replaces any multi-select entries
                                // with just this one.
                                mRcsMap.clear();
                                mRcsMap.put(msg.id, msg);
                                onForwardMultiMessage();
                                break;

                            case 1:
                                MsgUtil.copyMessage(getApplicationContext(),
                                        msg.id);

                                Toast.makeText(
                                        MessageActivity.this,
                                        getResources()
                                                .getString(R.string.copyed),
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case 2:
                                View.OnClickListener okEvent = new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mListView.setTranscriptMode(XListView.TRANSCRIPT_MODE_NORMAL);
                                        MessageService.getService().deleteMessage(
                                                mConversation.getId(), msg.id);
                                        // The message's entry in the file map is dropped too,
                                        // keyed by the same message id.
                                        MessageService.mFileMap.remove(msg.id);
                                    }

                                };
                                Dialog odlg = DialogFactory
                                        .getConfirmDialog(
                                                MessageActivity.this,
                                                R.string.dialog_title_default,
                                                R.string.dialog_delete_message_prompt_content,
                                                R.string.btn_subject_cancel,
                                                R.string.chatting_delete, null,
                                                okEvent);
                                odlg.show();
                                break;
                        }
                        // The list dialog closes after any choice, and the delete confirmation
                        // opens on its own.
                        mListDialog.dismiss();
                    }
                });
    }

}
