package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.activity.SelectContactCommonActivity;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MyEditText;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.more.asynctask.GetConfTimeCallBack;
import com.evrerel.ercs.more.asynctask.GetConfTimeTask;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.teleconference.TeleConferenceManager;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.XListView;
import com.evrerel.smackx.XMPPLoginConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one conversation. It handles text, emoji and voice input, selecting messages to
 * delete or forward, and starting a group call.
 */
@SuppressWarnings("deprecation")
public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener,
        XListView.IXListViewListener {
    private VoiceRecorder voiceRecorder;
    public static int small_img_width_4 = 0;
    public static int small_img_width_3 = 0;
    private MessageAdapter mAdapter;
    // ui
    private XListView mListView;
    private MyEditText mEditText;
    private TextView mTitleView;
    private View rl_bottom;
    private View rl_more_bottom;
    private DisplayMetrics mDisplayMetrics;
    private PowerManager.WakeLock wakeLock;// 录音时屏幕常亮
    private View recordingContainer;
    private TextView recordingHint;
    private ImageView ivDelete;
    private ImageView ivReply;
    /**
     * Static, so every instance and the adapter share one selection map, keyed by an integer.
     */
    public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap = new ConcurrentHashMap<Integer, RcsMessage>();
    private boolean isScoll = false;

    // retrieve some fields from intent
    private String mCurrentRecipient;
    private ArrayList<ContentProviderOperation> deleteMessageOpts = new ArrayList<ContentProviderOperation>();
    private ImageView groupCall;
    private Conversation mConversation;

    // receiver
    private MyBroadcastReceiver mBroadcastReceiver;

    private Dialog mWaitingDialog;
    private Dialog mLoadingDialog;
    private Dialog mCreatingDialog;
    private boolean showSelectCheck = false;
    private boolean isFirst;
    private boolean isFirstLoad;
    private Chat chat = null;

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "rename_subject" is registered for this receiver. A missing "conversationId"
            // extra reads as -1 and never matches, so only a rename of the open conversation
            // changes the title.
            if (intent.getAction().equals("rename_subject")) {
                int changedId = intent.getIntExtra("conversationId", -1);
                if (changedId != -1 && changedId == conversationId) {
                    title = intent.getStringExtra("GroupName");
                    updateTitleView();
                }
            }
        }
    }

    private void initView() {
        mTitleView = (TextView) findViewById(R.id.message_img_back);
        rl_bottom = findViewById(R.id.rl_bottom);
        Log.e("how", "vis:" + rl_bottom.getVisibility());
        rl_more_bottom = findViewById(R.id.rl_more_bottom);
        mListView = (XListView) findViewById(R.id.list_message);
        mEditText = (MyEditText) findViewById(R.id.et_sendmessage);

        ivDelete = (ImageView) findViewById(R.id.msg_detail_delete);
        ivReply = (ImageView) findViewById(R.id.msg_detail_reply);

        voiceRecorder = new VoiceRecorder(this, micImageHandler);
        // Keeps the screen on, dimmed, while a voice note is recorded. It is released in onPause.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
        recordingContainer = findViewById(R.id.im_talk_voice_layout);
        recordingHint = (TextView) findViewById(R.id.im_send_cancel_text);
        mListView.setXListViewListener(this);
        // Starts disabled so loading history does not jump to the bottom. A click on the edit box
        // switches to always-scroll, and onPause resets it to normal.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        //listener

        findViewById(R.id.message_emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#f2f2f2"));
                findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#ffffff"));
                EmojiManager.initEmojiGrid(getApplicationContext(), findViewById(R.id.ll_face_container), mEditText, 0);
            }
        });
        findViewById(R.id.message_emoji_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                findViewById(R.id.message_emoji_new).setBackgroundColor(Color.parseColor("#f2f2f2"));
                findViewById(R.id.message_emoji).setBackgroundColor(Color.parseColor("#ffffff"));
                EmojiManager.initEmojiGrid(getApplicationContext(), findViewById(R.id.ll_face_container), mEditText, 1);
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mRcsMap holds the messages selected for delete or forward. When it is empty, a
                // toast appears and no confirm dialog opens.
                if (mRcsMap.isEmpty()) {
                    Toast.makeText(MessageActivity.this, R.string.msg_msg_no_select, Toast.LENGTH_SHORT).show();
                    return;
                } else {

                    View.OnClickListener okEvent = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The batch delete runs off the UI thread. Handler message 1 reports
                            // that it has finished.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    onDeleteMultiMessage();
                                    myDeleteHandler.sendEmptyMessage(1);
                                }
                            }).start();

                            // This thread prepares its own Looper so the dialog can be created on
                            // it. Looper.loop() does not return while that looper runs, so the
                            // thread stays alive after show().
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    mLoadingDialog = DialogFactory.getLoadingDialog(MessageActivity.this, "正在删除消息…", false, null);
                                    mLoadingDialog.show();
                                    Looper.loop();
                                }
                            }).start();
                        }
                    };

                    DialogFactory.getConfirmDialog(
                            MessageActivity.this,
                            R.string.dialog_title_default, R.string.dialog_delete_multi_message_prompt_content,
                            R.string.btn_subject_cancel, R.string.chatting_delete,
                            null, okEvent).show();
                }

            }
        });

        ivReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRcsMap.isEmpty()) {
                    Toast.makeText(MessageActivity.this, R.string.msg_msg_no_select, Toast.LENGTH_SHORT).show();
                } else {
                    onForwardMultiMessage();
                }

            }
        });


        // isScoll is set by a click on the edit box and used up by the next scroll-state change.
        // That change, caused by the transcript scroll, then leaves the keyboard open; any other
        // scroll hides it.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true) {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isScoll) {
                    isScoll = false;
                } else {
                    hideSoftInput();
                }
            }
        });
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Only the first focus gain does this work. isFirst is never reset here, so
                    // later focus changes leave the panels and background as they are.
                    if (!isFirst) {
                        isFirst = true;
                        showSoftInput();
                        if (findViewById(R.id.ll_face_container).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
                            findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
                            findViewById(R.id.ll_face_container).setVisibility(View.GONE);
                        }
                        if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
                        }

                        // setBackgroundResource can replace the view's padding with the drawable's
                        // own, so the padding is read first and applied again after the background
                        // swap.
                        int bottom = findViewById(R.id.edittext_layout).getPaddingBottom();
                        int top = findViewById(R.id.edittext_layout).getPaddingTop();
                        int right = findViewById(R.id.edittext_layout).getPaddingRight();
                        int left = findViewById(R.id.edittext_layout).getPaddingLeft();
                        findViewById(R.id.edittext_layout).setBackgroundResource(R.drawable.public_input_pre);
                        findViewById(R.id.edittext_layout).setPadding(left, top, right, bottom);
                    }
                }
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {

            // 编辑框内容改变的时候回调此方法
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty or blank text shows the voice button. Conversation types 2 and 9 keep
                // their buttons unchanged. With no conversation, the swap happens only when the
                // intent has no "type" extra.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    if (mConversation != null && mConversation.getType() != 2 && mConversation.getType() != 9) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_send).setVisibility(View.GONE);
                    } else if (mConversation == null && getIntent().getStringExtra("type") == null) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_send).setVisibility(View.GONE);
                    }
                } else {
                    // Non-empty text shows the send button for every type except 2.
                    if (mConversation != null && mConversation.getType() != 2) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
                        findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                    } else if (mConversation == null && getIntent().getStringExtra("type") == null) {
                        findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
                        findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                    }
                }
                Editable editable = mEditText.getText();

                // Input is capped at 3000 characters. The text is cut, emoji spans are rebuilt,
                // and the cursor is put back, clamped to the new length. For example, a cursor at
                // 3005 in a 3010-character text lands at 3000. setText calls this method again,
                // but the length is then exactly 3000, so it does not repeat.
                if (editable.length() > 3000) {
                    Toast.makeText(MessageActivity.this, "消息最多输入3000字！", Toast.LENGTH_SHORT).show();
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String newStr = editable.toString().substring(0, 3000);
                    mEditText.setText(EmojiManager.addSmileySpans(newStr));
                    editable = mEditText.getText();

                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }

            // 编辑框内容改变之前回调此方法
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // 编辑框内容改变之后回调此方法
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isScoll = true;
                mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                if (findViewById(R.id.ll_face_container).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
                    findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_face_container).setVisibility(View.GONE);
                }
                if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
                }
            }
        });

        isFirstLoad = true;
        findViewById(R.id.btn_press_to_speak).setOnTouchListener(
                new PressToSpeakListen());
        mAdapter = new MessageAdapter(this, null, false);
        mListView.setAdapter(mAdapter);
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Thumbnail widths are a quarter and a third of the screen width, e.g. 1080 px gives 270
        // and 360. They are static so other classes can read them.
        small_img_width_4 = (mDisplayMetrics.widthPixels / 4);
        small_img_width_3 = (mDisplayMetrics.widthPixels / 3);
        groupCall = (ImageView) findViewById(R.id.group_call);
        groupCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                YouMeng.onEvent(MessageActivity.this, "onGroupCall");
                GetConfTimeTask task = new GetConfTimeTask(new GetConfTimeCallBack() {
                    @Override
                    public void onGetTime(String result) {
                        try {
                            JSONObject responseJson = new JSONObject(result);
                            int status = CommonUtil
                                    .getJsonIntValue("status", 0,
                                            responseJson);
                            // A missing status reads as 0, which skips everything below.
                            if (status != 0) {

                                // A missing total reads as 1000 and a missing consume as 0. A call
                                // is allowed only while total - consume is above zero, e.g. 1000 -
                                // 0 = 1000.
                                int total = CommonUtil.getJsonIntValue("total", 1000,
                                        responseJson);

                                int consume = CommonUtil.getJsonIntValue("consume", 0,
                                        responseJson);

                                if (mCreatingDialog != null && mCreatingDialog.isShowing()) {
                                    mCreatingDialog.dismiss();
                                    mCreatingDialog = null;
                                }

                                if (total - consume > 0) {
                                    if (TeleConferenceManager.getInstance().isInConference()) {
                                        Toast.makeText(MessageActivity.this, R.string.already_in_conference, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The numbers come from the member map for this
                                        // conversation. A missing or empty entry means no contact
                                        // picker is opened.
                                        String[] phoneNums = MessageService.mMembersMap.get(mConversation.getId());
                                        if (phoneNums != null && phoneNums.length > 0) {
                                            Bundle b = new Bundle();
                                            ArrayList<String> list = new ArrayList<String>();
                                            for (String phone : phoneNums) {
                                                list.add(phone);
                                            }
                                            b.putStringArrayList(
                                                    "key_contact_uid_list", list);
                                            b.putInt("request_type",
                                                    100);
                                            Intent intent = new Intent(MessageActivity.this, SelectContactCommonActivity.class);
                                            intent.putExtras(b);
                                            startActivity(intent);
                                        }
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.conference_charges_owed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            MyLogger.getLogger("Exception").e("", e);
                        }
                    }
                });
                // The loading dialog is shown after the task starts. The callback dismisses it if
                // it is still showing.
                task.execute(new String[]{URLHandler.getReqeust("confTime")});
                mCreatingDialog = DialogFactory.getLoadingDialog(MessageActivity.this,
                        getResources().getString(R.string.hint_create_enterprise),
                        true, null
                );
                mCreatingDialog.show();
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Applies all queued deletes as one batch against the RcsContract authority. The list is
     * cleared even when the batch throws, so failed operations are not retried.
     */
    public void executeDeleteOpertions() {
        // remember to clear the deletemessageopts
        ContentResolver contentResolver = getContentResolver();
        try {
            contentResolver.applyBatch(RcsContract.AUTHORITY,
                    deleteMessageOpts);
        } catch (Exception e) {
            MyLogger.getLogger(this
                    .getLocalClassName()).e("", e);
        }
        deleteMessageOpts.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册广播监听
        SdkLogger.Log("MessageAcitvity onStart");
        // Receivers registered here are unregistered in onStop, keeping the two calls paired for
        // each start/stop cycle.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Login_state");
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.registerReceiver(login_stateBroadcastReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("rename_subject");
        // A new receiver is created on every start, matching the one unregistered in the previous
        // stop.
        mBroadcastReceiver = new MyBroadcastReceiver();
        this.registerReceiver(mBroadcastReceiver, intentFilter1);
        // Tells MessageService which recipient is on screen. It is set back to null in onStop.
        MessageService.getService().setCurrentRecipient(mCurrentRecipient);

        String serviceName = XMPPLoginConfig.getInstance().getXmppServiceName();
        Log.e("how", "serviceName:" + serviceName);
        // If the XMPP config has no service name, the stored one is used, or "xmpp.example" when
        // none is stored.
        if (TextUtils.isEmpty(serviceName)) {
            serviceName = RCSSharedPreferences.getString("xmpp_ServiceName", "xmpp.example");
        }
        if (mConversation != null && mConversation.getType() == 9) {
            chat = ChatManager.getInstanceFor(XmppConnectionManager.getInstance().getConnection()).createChat(mCurrentRecipient + "@" + "pubacct" + "." + serviceName, null);
        } else {
            chat = ChatManager.getInstanceFor(XmppConnectionManager.getInstance().getConnection()).createChat(StringUtils.getStringWithAppKey(mCurrentRecipient) + "@" + serviceName, null);
        }
        Log.e("how", "WithAppKey" + StringUtils.getStringWithAppKey(mCurrentRecipient));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.getLogger().e("MessageActivity onResume");
        if (mConversation != null) {
            updateTitleView();
        } else {
            updateTitleView();
        }
        // In selection mode the title shows the cancel text in place of the one set by
        // updateTitleView.
        if (showSelectCheck) {
            mTitleView.setText("取消");
        }
        UEProbAgent.onResume(this);
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLogger.getLogger().e("MessageActivity onPause");
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        hideSoftInput();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        UEProbAgent.onPause(this);
        // Each stop step sits in one try so a failure while stopping playback or recording is
        // logged and does not break the pause.
        try {
            // A default wake lock is reference-counted, and releasing one that is not held throws,
            // so it is checked first.
            if (wakeLock.isHeld()) {
                wakeLock.release();// 释放并关闭屏幕常亮
            }
            if (VoiceRecorder.isPlaying && VoiceRecorder.currentPlayListener != null) {
                VoiceRecorder.currentPlayListener.stopPlayVoice();
            }
            if (voiceRecorder.isRecording()) {
                // Drops the unfinished recording and hides its overlay, so leaving the screen
                // never sends a partial voice note.
                voiceRecorder.discardRecording();// 释放录音资源
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            MyLogger.getLogger("all").d(
                    "messageActivity onpause" + e.toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLogger.getLogger().e("MessageActivity onStop");
        if (login_stateBroadcastReceiver != null)
            this.unregisterReceiver(login_stateBroadcastReceiver);
        if (mBroadcastReceiver != null)
            this.unregisterReceiver(mBroadcastReceiver);
        MessageService.getService().setCurrentRecipient(null);
        // The chat is created again in the next onStart.
        chat = null;
    }

    /**
     * Dismisses the waiting dialog only if it exists and is showing, then drops the reference so a
     * later call does nothing.
     */
    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLogger.getLogger().e("MessageActivity onDestroy");
        // Leaving the conversation marks all of its messages as read.
        if (mConversation != null)
            MessageService.getService().markConversationReaded(
                    mConversation.getId());
        hideWaitingDialog();
        clearImgList();
        if (mAdapter != null) {
            // A null cursor leaves the adapter holding no conversation data after destroy.
            mAdapter.changeCursor(null);
        }
        // Stops contact-change callbacks from reaching this activity once it is destroyed.
        RecipientCache.getInstance().removeContactChangeListener(this);
        onMessageActivityFinish();
    }

    @Override
    public void onContactChanged() {
        updateTitleView();
        mAdapter.notifyDataSetChanged();
        MyLogger.getLogger().e("MessageActivity onContactChanged");
    }
}
