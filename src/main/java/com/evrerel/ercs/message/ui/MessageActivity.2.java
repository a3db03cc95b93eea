package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.view.XListView;
import org.jivesoftware.smack.XMPPConnection;

public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener, XListView.IXListViewListener{
	private static final MyLogger logger = MyLogger.getLogger("XXX");						//日志标记
	public static boolean isFromReply=false;													//是否通过回复界面进入
	private String address;
	private int conversationId;
	private Conversation mConversation;
	private String mCurrentRecipient;															//当前聊天人
	private String mImagePath;
	private XListView mListView;																//聊天记录滑动列表控件
	private String[] mAddresses =null;														//1对多聊天对象数组
	private TextView mTitleView;
	private int mDefPosition = -1;
	private int numberSize=20;
	public String title="";
	private PackageManager pManager;						
	private MessageQueryHandler mQueryHandler;											//从数据库查询消息异步操作
	private BitmapFactory.Options opts = new BitmapFactory.Options();
	private int startIndex;
	private int totleCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the image path saved under "outputFileUri" when the activity is recreated.
		if (savedInstanceState != null) {
			mImagePath = savedInstanceState.getString("outputFileUri");
		}
		final View v = LayoutInflater.from(this).inflate(R.layout.activity_message, null);
		if ( null == v ) {
			finish();
		} else {
			setContentView(v);
		}
		initView();
		title = getIntent().getStringExtra("title");
		pManager = this.getPackageManager();
		mQueryHandler = new MessageQueryHandler(getContentResolver());
		opts.inSampleSize = 6;
		boolean isValidConversation = true;
		final Intent intent = getIntent();
		if (intent == null) {
			logger.e("Invalid request Intent to MessageActivity, Intent is null");
			isValidConversation = false;
		} else {
			// -1 means no preset list position.
			mDefPosition = intent.getIntExtra("position", -1);
			logger.d("ListView.setSelection>>>" +  mDefPosition);
			conversationId = intent.getIntExtra("conversation", -1);		
			Conversation c = MsgUtil.getConversationById(conversationId);
			if (c != null) {
				mConversation = c;
				int conversationType = mConversation.getType();
				totleCount = getNewCount();
				// Start loading at the last numberSize messages, e.g. totleCount 57 gives
				// startIndex 37, while 12 or 20 gives 0, so the index never goes negative.
				startIndex = totleCount;
				if(startIndex>numberSize){
					startIndex = startIndex-numberSize;
				}else{
					startIndex = 0; 
				}
				ImageView profile_1v1View = (ImageView)findViewById(R.id.message_profile_1v1);
				ImageView profile_groupView = (ImageView)findViewById(R.id.message_profile_group);
				// Type 1 keeps the group profile button, and every other type keeps the one-to-one
				// button.
				if(conversationType==1) {//讨论组会议
					profile_1v1View.setVisibility(View.GONE);
				} else {
					profile_groupView.setVisibility(View.GONE);
				}
				if ((conversationType == 0) || (conversationType == 1)) {
					// Types 0 and 1 take the first contact as the recipient, so the contact list
					// must not be empty.
					mCurrentRecipient = mConversation.getContactList().get(0).getAddress();
					// A group that MsgUtil reports as quit shows no group profile button.
					if (MsgUtil.isGroupQuit(mCurrentRecipient)) {	
						profile_groupView.setVisibility(View.GONE);
					}
					// The query is posted to the handler rather than run inline, and startIndex is
					// already fixed before posting.
					mQueryHandler.post(new Runnable() {
					    public void run() {
					    	queryMessageList(mConversation.getId(),startIndex);
					    }
					});
				} else {
					if (conversationType == 2) {								//多人对讲
						mAddresses = new String[mConversation.getContactList().size()];
						for(int i=0;i<mConversation.getContactList().size();i++) {
							mAddresses[i] = mConversation.getContactList().get(i).getAddress();
						}
						mQueryHandler.post(new Runnable() {
						    public void run() {
						    	queryMessageList(mConversation.getId(),startIndex);
						    }
						});
					} else {
						mQueryHandler.post(new Runnable() {
						    public void run() {
						    	queryMessageList(mConversation.getId(),startIndex);
						    }
						});
					}
				}
				// Type 1 swaps the single call button for the group call layout.
				if(conversationType == 1) {
					findViewById(R.id.message_call).setVisibility(View.GONE);
					findViewById(R.id.group_call_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.audio_layout).setVisibility(View.GONE);
					findViewById(R.id.video_layout).setVisibility(View.GONE);
				}
				if (conversationType == 9){ //特殊会话
					// Type 9 uses a fixed recipient and hides emoticon, voice, call, profile and
					// letter controls.
					mCurrentRecipient = "msggw1";
					findViewById(R.id.iv_emoticons_normal).setVisibility(View.GONE);
					findViewById(R.id.iv_emoticons_checked).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
					findViewById(R.id.message_call).setVisibility(View.GONE);
					findViewById(R.id.message_profile_1v1).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
					findViewById(R.id.letter_layout).setVisibility(View.GONE);
				}

			} else {

				// No stored conversation: an address array wins over a single address, and having
				// neither ends the activity.
				String[] addresses = intent.getStringArrayExtra("contact_addresses");
				if (addresses == null) {
					address = intent.getStringExtra("contact_address");
					if (address != null) {
						mCurrentRecipient = address;
						mConversation = null;
						ImageView profile_groupView = (ImageView)findViewById(R.id.message_profile_group);
						profile_groupView.setVisibility(View.GONE);
						mQueryHandler.post(new Runnable() {
							public void run() {
								queryConversation(mCurrentRecipient);
							}
						});
					} else {
						logger.e("Invalid request Intent to MessageActivity, empty conversation"
								+ " and empty address");
						isValidConversation = false;
					}
				} else {
					mAddresses = intent.getStringArrayExtra("contact_addresses");
					// Only the first array element is checked for null.
					if(mAddresses[0] != null) {
						mConversation = null;
						mCurrentRecipient = mAddresses.toString();
						ImageView profile_groupView = (ImageView)findViewById(R.id.message_profile_group);
						profile_groupView.setVisibility(View.GONE);
					} else {
						logger.e("Invalid request Intent to MessageActivity, empty conversation"
								+ " and empty address");
						isValidConversation = false;						
					}
				}
			}
		}
		// On an invalid request the activity finishes before registering the contact listener or
		// touching mListView.
		if (!isValidConversation) {
			finish();
		} else {
			if(mConversation != null) {
				// Type 2 allows only text sending, with no file, voice, call or profile controls.
				if(mConversation.getType() == 2) {
					findViewById(R.id.msg_btn_send_file).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.GONE);
					findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
					findViewById(R.id.message_call).setVisibility(View.GONE);//不显示通话按钮
					findViewById(R.id.message_profile_1v1).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
				}
			} else {//新建会话屏蔽
				// A new conversation opened with a "type" extra shows only the send button, and
				// send, emoticons and text input are disabled.
				if(getIntent().getStringExtra("type") != null) {
					findViewById(R.id.msg_btn_send_file).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_voice).setVisibility(View.GONE);
					findViewById(R.id.btn_set_mode_keyboard).setVisibility(View.GONE);
					findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
					findViewById(R.id.message_call).setVisibility(View.GONE);
					findViewById(R.id.message_profile_1v1).setVisibility(View.GONE);
					findViewById(R.id.message_profile_group).setVisibility(View.GONE);
					findViewById(R.id.btn_send).setEnabled(false);
					findViewById(R.id.iv_emoticons_checked).setEnabled(false);
					findViewById(R.id.et_sendmessage).setEnabled(false);
				}
			}
			RecipientCache.getInstance().addContactChangeListener(this);
			// isFromReply is static, so every valid create overwrites it for all instances.
			if (getIntent().getBooleanExtra("reply_rcs", false)) {
				isFromReply=true;
				onForwardMultiMessage();						//回复他人快讯消息
			}
			else{
				isFromReply=false;
			}
			// mCurrentRecipient stays null for type 2 and other types, hence the null check.
			if (mCurrentRecipient != null && mCurrentRecipient.equals(ProfileDO.getInstance().imacct)) {//当前是个人快讯
				findViewById(R.id.audio_layout).setVisibility(View.GONE);
				findViewById(R.id.video_layout).setVisibility(View.GONE);
				findViewById(R.id.letter_layout).setVisibility(View.GONE);
			}
			// The list scrolls to the last row whenever its data changes.
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);//此方法可使ListView的焦点始终集中在最后一行
		}
	}

	/**
	 * Reads _total_count for mConversation, so it is called only after mConversation is set. It
	 * returns 0 when the cursor is null or empty, and the cursor is always closed.
	 */
	private int getNewCount(){
		int newTotalMessageCount=0;
		Cursor conCursor = getContentResolver().query(ContentUris
						.withAppendedId(
								RcsContract.Conversation.CONTENT_URI,
								mConversation.getId()),
				new String[] { "_total_count" },
				null, null,
				null);
		if (conCursor != null) {
			if(conCursor.getCount()>0){
				conCursor.moveToNext();
				newTotalMessageCount = conCursor.getInt(conCursor
						.getColumnIndexOrThrow("_total_count"));
			}
			conCursor.close();
		}
		return newTotalMessageCount;
	}

    private void onSendFileSuccess(MessageAdapter.ViewHolder holder, int duration, int mimetype) {
        // Mimetypes 1, 2 and 6 hide the outgoing progress, type 2 also shows the duration, and any
        // other value changes nothing.
        switch (mimetype) {
            case 1: {
                holder.tvOutgoing.setVisibility(View.GONE);
                holder.pbOutgoing.setVisibility(View.GONE);
                break;
            }
            case 2: {
                holder.pbOutgoing.setVisibility(View.GONE);
                holder.tvVoiceTime.setVisibility(View.VISIBLE);
                holder.tvVoiceTime.setText(duration + "\"");
                break;
            }
            case 6: {
                holder.pbOutgoing.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    private void onSendFileInProgress(MessageAdapter.ViewHolder holder, int progress, int mimetype) {
        switch (mimetype) {
            case 1:
                // Progress is written only when the row's tag still matches the holder's message
                // id, so a row showing another message is left unchanged.
                if ((int) (holder.tvOutgoing.getTag()) == holder.rcsMessage.id) {
                    holder.tvOutgoing.setText(progress + "%");
                }
                break;
            case 6:
                // Same id check as above, applied to the progress bar.
                if ((int) (holder.pbOutgoing.getTag()) == holder.rcsMessage.id) {
                    holder.pbOutgoing.setProgress(progress);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * With no network the title shows "[未连接]". With network but no connected and authenticated
	 * connection, a null one included, it shows "[正在连接…]".
	 */
	private void updateTitleView() {
		MyLogger.getLogger().e("MessageActivity updateTitleView");
		XMPPConnection mConnection = XmppConnectionManager.getInstance().getConnection();
		boolean isLogin = false;
		if (mConnection != null) {
			if (mConnection.isConnected() && mConnection.isAuthenticated()) {
				isLogin = true;
			} else {
				isLogin = false;
			}
		}
		boolean isNetWorkConnected = NetworkUtil.isNetworkAvailable(this);
		if (!isNetWorkConnected) {
			mTitleView.setText(title + "[未连接]");
		} else {
			if (isLogin) {
				mTitleView.setText(title);
			} else {
				mTitleView.setText(title + "[正在连接…]");
			}
		}
	}
}
