/*
 * Composes a letter to one recipient as either typed text or a recorded voice clip, on two tabs,
 * and sends it with a single button. The launch intent supplies the recipient and a conversation
 * id; initData looks up the conversation and opens an XMPP chat with the recipient. The tab
 * fragments report their content through setMessageContent and setVoiceContent, which store it
 * with a has-content flag and then enable or grey out the send button. On send, the current tab
 * index picks the voice or text path, and the activity then finishes.
 */
package com.evrerel.ercs.featherLetter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.featherLetter.adapter.FragmentTabAdapter;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.smackx.XMPPLoginConfig;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import com.evrerel.ercs.util.StringUtils;

public class FeatherLetterActivity extends FragmentActivity {
	/**
	 * Tab indices that match the order fragments are added in initFragment: text at 0, voice at 1.
	 */
	private static int VOICE = 1;
	private static int MESSAGE = 0;
	
	private RadioGroup rgs;
	/**
	 * The adapter maps each radio position to the fragment at the same index in this list, so the
	 * order of adds matters.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * 语音录制得到的文件信息
	 */
	FileUtil.FileInfo voiceFileInfo;
	TextView btnSend;

	private Conversation mConversation;
	private int conversationId;
	private String mCurrentRecipient;

	/**
	 * Starts on the text tab; the tab listener updates it and the send handler reads it to choose
	 * what to send.
	 */
	private int currentIndex = 0;
	private String message = "";
	private Chat chat = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feather_letter);
		// initView runs last and assigns btnSend, which every status check writes to.
		initData();
		initFragment();
		initView();
	}

	private void initData() {
		Intent intent = getIntent();
		mCurrentRecipient = intent.getStringExtra("recipient");
		// A missing extra yields -1; if no conversation is found, the send handler creates one.
		conversationId = intent.getIntExtra("conversation", -1);
		mConversation = MsgUtil.getConversationById(conversationId);

		if (mConversation == null) {
		}
		// The chat's address is the app-key form of the recipient joined with "@" to the
		// configured service name; it is used only for RCS text sends.
		chat = ChatManager.getInstanceFor(XmppConnectionManager.getInstance().getConnection()).createChat(
				StringUtils.getStringWithAppKey(mCurrentRecipient) + "@" + XMPPLoginConfig.getInstance().getXmppServiceName(),
				null);
		
	}
	
	@Override
	protected  void onPause() {
		super.onPause();
		// Lifecycle calls are forwarded to both analytics agents so they can track the session.
		UEProbAgent.onPause(this);	
		YouMeng.onPause(this);
	}

	@Override
	protected  void onResume() {
		super.onResume();
		UEProbAgent.onResume(this);
		YouMeng.onResume(this);
	}

	private void initFragment() {
		fragments.add(new MessageFragment());
		fragments.add(new VoiceFragment());

		rgs = (RadioGroup) this.findViewById(R.id.tabs_rg);

		// The adapter shows fragments in tab_content as the radio group changes, then calls the
		// extra listener with the new index.
		final FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs);

		tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
				currentIndex = index;
				System.out.println("Extra----" + " " + index + " " + "checked!!! ");
				
				// On each tab switch the button is re-checked against that tab's own flag, so a
				// recorded clip does not enable sending on the text tab.
				if(index == MESSAGE) {
					checkMessageStatus();
					final EditText	etMessage =  ((EditText)tabAdapter.getCurrentFragment().getView().findViewById(R.id.et_message));
					etMessage.requestFocus();
					// Posting with zero delay defers showing the keyboard until after the current
					// UI pass, once the focused field is attached.
					etMessage.postDelayed(new Runnable(){
						@Override
						public void run() {
								ShowKeyboard(etMessage);
						}
					} , 0);
				
					
				}
				
				else if(index == VOICE){
					checkVoiceStatus();
				}

			}

		});}

	private void initView() {
		
		btnSend = (TextView) findViewById(R.id.btn_send);	
		
		btnSend.setOnClickListener(mSendListener);
		// hasVoice is false at start, so the button begins disabled.
		checkVoiceStatus();
	}

	private View.OnClickListener mSendListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Both voice branches set sendCount to 1 and pass voiceFileInfo to preSendFile as a
			// letter-voice type; the null branch first creates a conversation.
			if(currentIndex == VOICE){
				YouMeng.onEvent(FeatherLetterActivity.this, "UrgentInfo_voice");
				 if (mConversation == null) {
					MessageService.getService().ensureConversationExists(0,
							mCurrentRecipient, null, 0);
					MessageActivity.sendCount = 1;
					MessageService.getService().preSendFile(mCurrentRecipient, voiceFileInfo, RcsContract.Message.TYPE_LETTER_VOICE);
				 } else {	
					MessageActivity.sendCount = 1;
			MessageService.getService().preSendFile(mCurrentRecipient, voiceFileInfo, RcsContract.Message.TYPE_LETTER_VOICE);
				 }
			}				
			else if(currentIndex == MESSAGE){
				YouMeng.onEvent(FeatherLetterActivity.this, "UrgentInfo_text");
				// Without a stored conversation the letter goes to the one-to-one chat with the recipient
				if (mConversation == null) {
					MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
				}
				// A null conversation gives type 0; group conversations use the recipient as the
				// group's contribution id.
				int type = mConversation == null ? 0 : mConversation.getType();
				switch (type) {
				case RcsContract.Conversation.TYPE_RCS:
					MessageService.getService().sendLetterMessage(chat, message,null, true);
					break;
				case RcsContract.Conversation.TYPE_GROUP:
					MessageService.QuitGroupInfo qInfo = new MessageService.QuitGroupInfo();
					qInfo.mContributionId = mCurrentRecipient;
					MessageService.getService().sendMultiUserLetterMessage(qInfo,message,null, true);
					break;
					default:
						break;
				}
			}			  
			// Closes after any send, whichever branch was taken.
			finish();		
		}	
	};

	
	/**
	 *  Set voiceInfo 
	 * @param info  
	 * @param hasInput
	 */
	public void setVoiceContent(FileUtil.FileInfo info, boolean hasInput) {
		// The voice fragment calls this after recording; hasInput controls whether sending is
		// allowed.
		voiceFileInfo = info;
		hasVoice = hasInput;
		checkVoiceStatus();
	}
	
	/**
	 * Set input message info
	 * @param message
	 * @param hasInput
	 */
	public void setMessageContent(String message,boolean hasInput) {
		this.message = message;
		hasMessage = hasInput;
		checkMessageStatus();
	}
	
	/**
	 * Set only by the two content setters; each tab's check reads its own flag, while onBack looks
	 * at both.
	 */
	private boolean hasVoice = false;
	private boolean hasMessage =false;
	/**
	 * 检查语音是否可以发送
	 */
	public void checkVoiceStatus() {
		if (hasVoice) {
			btnSend.setClickable(true);
			btnSend.setEnabled(true);
			btnSend.setTextColor(getResources().getColor(R.color.cor1));
		} else {

			btnSend.setClickable(false);
			btnSend.setEnabled(false);
			btnSend.setTextColor(getResources().getColor(R.color.send_btn_gray));
		}
	}
	
	
	/**
	 * Check input message status
	 */
	public void checkMessageStatus() {
		if (hasMessage) {
			btnSend.setClickable(true);
			btnSend.setEnabled(true);
			btnSend.setTextColor(getResources().getColor(R.color.cor1));
		} else {
			btnSend.setClickable(false);
			btnSend.setEnabled(false);
			btnSend.setTextColor(getResources().getColor(R.color.send_btn_gray));
		}
	}

	public void onBack(View v) {
		// If either tab holds content, asks before discarding it; otherwise closes at once.
		if (hasVoice || hasMessage) {
			clearDialog();
		} else {
			finish();
		}
	}

	public int getCurrentTab() {
		return currentIndex;
	}
	
    public  void ShowKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)
                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open, even though it was not opened by a touch.
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }
    

	public void clearDialog() {
		View.OnClickListener okEvent = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeatherLetterActivity.this.finish();
			}

		};

		// Cancel gets a null listener and only closes the dialog; confirm finishes the activity
		// and drops the draft.
		DialogFactory.getConfirmDialog(this, R.string.dialog_title_default,
				R.string.dialog_clear_letter_prompt_content, R.string.btn_subject_cancel, R.string.btn_subject_confirm,
				null, okEvent).show();
	}	
}
