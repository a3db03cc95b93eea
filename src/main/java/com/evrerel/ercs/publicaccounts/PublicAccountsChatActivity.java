/*
 * Shows the conversation screen for one public account. It loads that account's stored messages
 * and cached menu using the uuid from the "pa_uuid" extra. The messages go into one list that
 * ChatAdapter renders, and the list is reloaded whenever the message content provider reports a
 * change. Outgoing text is added to that list, stored through the DAO and sent as an XMPP packet;
 * picked or captured pictures are rotated and re-saved on a worker thread before being added the
 * same way. Between onStart and onStop the screen listens for provider changes and
 * DispatchController callbacks. Menu replies from the server are written to the DAO and then
 * redrawn from it.
 */
package com.evrerel.ercs.publicaccounts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.CommonPMessage;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PublicAccountsDAO;
import com.evrerel.ercs.util.FilePool;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

@SuppressLint("SimpleDateFormat")
public class PublicAccountsChatActivity extends Activity implements
		PublicAccountCallback {

	private static final MyLogger sLogger = MyLogger
			.getLogger("PublicContactsChatActivity");

	private Context mContext;
	/** 要显示数据的ListView */
	private ListView mListView;

	private ChatAdapter mAdapter;

	/** 单条数据源 */
	private List<CommonPMessage> mPMsgList = new LinkedList<CommonPMessage>();

	private boolean EmojiPanelFlag = false;// 用于判断表情面板是否在显示中

	private String mUuid;

	private XMPPConnection connection;

	/**
	 * 调用camera拍照标记
	 */
	private static final int ACTIVITY_CODE_CAMERA = 201;
	/**
	 * 调用相册选择图片标记
	 */
	private static final int ACTIVITY_CODE_PICTURE = 200;
	/**
	 * 调用照相机返回图片文件
	 */
	private static final String WEIBO_ROW_PICTURE_PATH = "circle_camera_file.jpg";
	/**
	 * Public media type constants that nothing in this class reads.
	 */
	public final static int MEDIA_TYPE_IMAGE = 1;
	public final static int MEDIA_TYPE_VIDEO = 2;

	private VoiceRecorder voiceRecorder;

	private PublicAccountsDAO dao;

	public static final int PUBLIC_ACCOUNT_FOLLOW_SUCCESS = 300;
	public static final int PUBLIC_ACCOUNT_CANCEL_SUCCESS = 301;

	private View mBackBtn;

	private ImageView mDetailsBtn;

	private EditText mEditText;

	private PublicAccountsDetailEntity mDetailItem;

	private FilePool mFilePool;

	/**
	 * Selectors for hideView, which decides which footer pieces to close and whether the soft
	 * keyboard goes too.
	 */
	public static final int WHAT_HIDE_BOTTOM = 0;// 隐藏底部栏
	public static final int WHAT_HIDE_BOTTOM_AND_INPUT = 1;// 隐藏底部栏并且隐藏输入法
	public static final int WHAT_HIDE_TYPE_AND_INPUT = 2;// 隐藏发送类型面板并且隐藏输入法
	public static final int WHAT_HIDE_EMOJI_AND_INPUT = 3;// 隐藏表情面板并且隐藏输入法

	private ResizeLayout rootView;
	private String sip_uri;

	/** 拍照保存的图片文件 */
	private Uri photoFileUri = Uri.fromFile(new File(
			Environment.getExternalStorageDirectory(), WEIBO_ROW_PICTURE_PATH));

	/** 下载成功时 */
	private final int SUCCESS = 0;

	/** 下载/播放失败时 */
	private final int FAILED = 2;

	/**
	 * 界面改变handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// The handler is built in a field initializer, so it is bound to the main thread. Messages
		// and runnables from the file pool callbacks and the picture worker thread therefore touch
		// the list and adapter there. Every message refreshes the adapter; only FAILED also shows
		// a toast, and SUCCESS just refreshes.
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (mAdapter != null) {

				mAdapter.notifyDataSetChanged();

			}
			switch (msg.what) {
			case FAILED:
				Toast.makeText(mContext, R.string.str_fail_to_download_file,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reads the "pa_uuid" extra, so the launching intent must carry extras. The message list is
	 * filled from the DAO before bindData, so the adapter gets the same list object that later
	 * reloads update in place.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_accounts_chat);

		rootView = (ResizeLayout) findViewById(R.id.root);
		rootView.setOnResizeListener(resizeListener);

		mApi = PublicAccountAPIFactory.getInstance().getAPI();
		dao = DaoFactory.getPublicAccountsDAO(this);
		mContext = this;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mUuid = bundle.getString("pa_uuid");
		mPcontactInto = bundle.getBoolean("pcontact_into", false);
		// Cancels the notification with id 1 only when this account still has unread messages at
		// open time.
		if (dao.getUnreadCount(mUuid) > 0) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(1);
		}
		mDetailItem = dao.getPContactDetail(mUuid);
		if (mDetailItem != null) {
			sip_uri = mDetailItem.getSip_uri();
			((TextView) findViewById(R.id.tv_chat_back)).setText(mDetailItem
					.getName());
		}

		// The "pcontact_into" extra (default false) decides the flag passed here. PMessageObserver
		// later passes whether unread messages remain instead.
		dao.updateUnreadStatus(mUuid, !mPcontactInto);

		mListView = (ListView) findViewById(R.id.public_accounts_chat_lv);

		mFilePool = new FilePool(mContext);
		mFilePool.setListener(new FilePool.FileLoadListener() {

			@Override
			public void onFileLoadProgress(long currentSize, long maxSize) {

			}

			// A finished download marks the adapter's audio as Toplay with its local path; a
			// failure marks it Downloaded. Either way a message is posted so the handler refreshes
			// the list on the main thread.
			@Override
			public void onFileLoaded(String fileUrl, String filePath) {
				mAdapter.setAudioFileState(AudioFileState.Toplay);
				mAdapter.setAudioPath(filePath);
				Message msg = new Message();
				msg.what = SUCCESS;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFileLoadFailed(String fileUrl) {
				mAdapter.setAudioFileState(AudioFileState.Downloaded);
				Message msg = new Message();
				msg.what = FAILED;
				mHandler.sendMessage(msg);
			}
		});

		voiceRecorder = new VoiceRecorder(this, null);

		// A null result keeps the list created with this screen.
		List<CommonPMessage> mTempList = dao.getPMessageList(mUuid, null, false);
		if (mTempList != null) {
			mPMsgList = mTempList;
		}
		bindData();

		mBackBtn = findViewById(R.id.tv_chat_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mDetailsBtn = (ImageView) findViewById(R.id.show_contact_btn);
		mDetailsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PublicAccountsChatActivity.this,
						PublicAccountsDetailsActivity.class);
				intent.putExtra("pa_uuid", mUuid);
				startActivityForResult(intent, PUBLIC_ACCOUNT_FOLLOW_SUCCESS);

			}
		});

		mEditText = (EditText) findViewById(R.id.imact_edittext);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// A touch on the text field closes the type and emoji panels. Returning false lets the
		// EditText still handle the touch itself, for example cursor placement and the keyboard.
		mEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideView(WHAT_HIDE_BOTTOM);
				mEditText.requestFocus();
				return false;
			}

		});

		// Each menu view is null-checked before it receives the account uuid, so a layout without
		// that position does not crash here.
		mFirstMenu = (PublicAccountsMenuView) findViewById(R.id.im_menu_first_position);
		if (mFirstMenu != null) {
			mFirstMenu.setPa_uuid(mUuid);
		}
		mSecondMenu = (PublicAccountsMenuView) findViewById(R.id.im_menu_second_position);
		if (mSecondMenu != null) {
			mSecondMenu.setPa_uuid(mUuid);
		}
		mThirdMenu = (PublicAccountsMenuView) findViewById(R.id.im_menu_third_position);
		if (mThirdMenu != null) {
			mThirdMenu.setPa_uuid(mUuid);
		}

		// Draws the menu from the local DB right away; the fresh server copy requested in onStart
		// only replaces it if the DAO reports a change.
		loadDataFromLocalDB();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		// Re-reads the uuid from the same extra onCreate used, so the menu request and the
		// observer work on the current intent's account.
		mUuid = getIntent().getStringExtra("pa_uuid");
		// Passing true also reports changes to URIs below the messages URI.
		getContentResolver().registerContentObserver(
				RcsContract.PMessage.CONTENT_URI, true, mPMessageObserver);
		
		DispatchController.getInstance().register(TAG_GET_PUBLIC_DETAIL, this);
		DispatchController.getInstance().register(TAG_GET_PUBLIC_MENU_INFO, this);

		// 获取公众号菜单数据
		Date date = new Date();
		// The timestamp sent with the menu request is the current time in "yyyy-MM-dd HH:mm:ss"
		// form. The reply arrives later through loadDataCompleted.
		sdf.format(date);
		String menutimestamp = sdf.format(date);
		mApi.getPublicMenuInfo(mUuid, menutimestamp);
		sLogger.d("start obtained the menu data from server ");
	}

	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		// Marks this account as the open chat in the shared map; onPause removes the entry again.
		PublicAccountsUtils.chatMap.put(mUuid, true);
		// A NoSuchMethodError from the analytics agent is logged instead of crashing the resume.
		try {
			UEProbAgent.onResume(this);
		} catch (NoSuchMethodError e) {
			MyLogger.getLogger("all").e("", e);
		}
		// Calls the observer directly so the list and unread state are reloaded now, without
		// waiting for a provider change.
		mPMessageObserver.onChange(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getContentResolver().unregisterContentObserver(mPMessageObserver);
		DispatchController.getInstance().unregister(TAG_GET_PUBLIC_DETAIL, this);
		DispatchController.getInstance().unregister(TAG_GET_PUBLIC_MENU_INFO, this);

		// onPause has already removed this account's entry. So a non-empty map here means some
		// other account is still marked, and this screen closes itself.
		if (PublicAccountsUtils.chatMap.size() > 0) {
			finish();
		}
	}

	protected void onPause() {
		super.onPause();
		// Stops any voice clip still playing through the shared static recorder state before the
		// screen leaves the foreground.
		if (VoiceRecorder.isPlaying  && VoiceRecorder.currentPlayListener!= null) {
			VoiceRecorder.currentPlayListener.stopPlayVoice(); // 停止播放语音
		}	
		PublicAccountsUtils.chatMap.remove(mUuid);

		UEProbAgent.onPause(this);
	}

	/**
	 * The adapter is only created when the account detail was found. Otherwise mAdapter stays
	 * null, which is why other methods check it before notifying. Selecting size - 1 scrolls to
	 * the newest message.
	 */
	private void bindData() {
		if (mDetailItem != null) {
			mAdapter = new ChatAdapter(this, mDetailItem, mPMsgList, mFilePool,
					voiceRecorder);
			mListView.setAdapter(mAdapter);
			if (mPMsgList != null && !mPMsgList.isEmpty()) {
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mPMsgList.size() - 1);
			}
		}
	}

	/**
	 * 隐藏方法
	 * 
	 * @param what
	 */
	private void hideView(int what) {

		// The list is first restored to full height, undoing any height it was given while a panel
		// was open; every case then clears the emoji flag.
		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mListView.setLayoutParams(params);

		EmojiPanelFlag = false;
		switch (what) {
		case WHAT_HIDE_BOTTOM:
			findViewById(R.id.chatting_type_panel).setVisibility(View.GONE);
			findViewById(R.id.chatting_emoji_panel).setVisibility(View.GONE);
			findViewById(R.id.imact_emojiview).setBackgroundResource(
					R.drawable.public_toolbar_smile_nor);
			break;
		case WHAT_HIDE_BOTTOM_AND_INPUT:
			findViewById(R.id.chatting_type_panel).setVisibility(View.GONE);
			findViewById(R.id.chatting_emoji_panel).setVisibility(View.GONE);
			findViewById(R.id.imact_emojiview).setBackgroundResource(
					R.drawable.public_toolbar_smile_nor);
			hideSoftInput();
			break;
		case WHAT_HIDE_TYPE_AND_INPUT:
			hideSoftInput();
			findViewById(R.id.chatting_type_panel).setVisibility(View.GONE);
			break;
		case WHAT_HIDE_EMOJI_AND_INPUT:
			hideSoftInput();
			findViewById(R.id.chatting_emoji_panel).setVisibility(View.GONE);
			findViewById(R.id.imact_emojiview).setBackgroundResource(
					R.drawable.public_toolbar_smile_nor);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the window token of the decor view, so no focused view is needed.
	 */
	private void hideSoftInput() {

		// Restores the list's full height first so the space freed by the keyboard goes back to
		// the messages.
		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mListView.setLayoutParams(params);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

	}

	/**
	 * 显示发送表情面板
	 * 
	 * @param v
	 */
	View chattingFooterEmojiPanel;

	/**
	 * Toggles the emoji panel. Closing it restores the list height and the normal smile icon, and
	 * forces the keyboard up if the input method reports no active view. Opening it shows the
	 * pressed icon, builds the emoji grid bound to mEditText, keeps the list scrolled to the
	 * bottom and hides the keyboard if it is active.
	 */
	public void showEmojiPanel(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		chattingFooterEmojiPanel = findViewById(R.id.chatting_emoji_panel);
		if (chattingFooterEmojiPanel.getVisibility() == View.VISIBLE) {
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mListView.setLayoutParams(params);

			chattingFooterEmojiPanel.setVisibility(View.GONE);
			EmojiPanelFlag = false;
			findViewById(R.id.imact_emojiview).setBackgroundResource(
					R.drawable.public_toolbar_smile_nor);
			if (!imm.isActive()) {
				imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			}
		} else {
			
			findViewById(R.id.imact_emojiview).setBackgroundResource(
					R.drawable.public_toolbar_smile_pre);
			chattingFooterEmojiPanel.setVisibility(View.VISIBLE);
			EmojiPanelFlag = true;
			EmojiManager.initEmojiGrid(this,
					findViewById(R.id.chatting_emoji_panel), mEditText, 0);

			reCountListHeight();
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						0);
			}
		}
	}

	/**
	 * 重新计算listview的高度
	 */
	private void reCountListHeight() {
		// Only switches the list to always-scroll transcript mode, so the newest rows stay in view
		// when the space above the footer shrinks. It does nothing before the adapter exists.
		if (mAdapter != null) {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
	}

	/**
	 * keyboardHeight is the last height loss seen by resizeListener.
	 */
	private int keyboardHeight = 0;
	private int EmojiPanelHeight = 0;

	/**
	 * Sizes the emoji panel to the last recorded keyboard height. It needs showEmojiPanel to have
	 * run first, because only that method sets chattingFooterEmojiPanel.
	 */
	private void setbiaoqingViewHeight() {
		ViewGroup.LayoutParams biaoqingParams = chattingFooterEmojiPanel
				.getLayoutParams();
		biaoqingParams.height = keyboardHeight;
		chattingFooterEmojiPanel.setLayoutParams(biaoqingParams);
	}

	/**
	 * 显示发送类型面板
	 * 
	 * @param v
	 */
	public void showChattingTypePanel(View v) {
		View chattingFooterTypePanel = findViewById(R.id.chatting_type_panel);
		int visibility = chattingFooterTypePanel.getVisibility();
		// Any state other than VISIBLE, including INVISIBLE, shows the panel. Before that, the
		// emoji panel and keyboard are closed so only one footer panel is open.
		switch (visibility) {
		case View.VISIBLE:
			chattingFooterTypePanel.setVisibility(View.GONE);
			break;
		case View.GONE:
		default:
			hideView(WHAT_HIDE_EMOJI_AND_INPUT);
			chattingFooterTypePanel.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 底部发送类型与语音输入切换
	 * 
	 * @param v
	 */
	public void onFooterChanged(View v) {
		// Swaps footer1 and footer2 as a pair: the audio button shows footer2, and the keyboard
		// button brings footer1 back and raises the keyboard.
		switch (v.getId()) {
		case R.id.imaudio_Imageview:
			findViewById(R.id.chatting_footer2).setVisibility(View.VISIBLE);
			findViewById(R.id.chatting_footer1).setVisibility(View.GONE);
			break;

		case R.id.imkeyboard_Imageview:
			showSoftInput();
			findViewById(R.id.chatting_footer1).setVisibility(View.VISIBLE);
			findViewById(R.id.chatting_footer2).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示软键盘
	 */
	private void showSoftInput() {
		EmojiPanelFlag = false;
		InputMethodManager keyword = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state rather than forcing it open, so the
		// result depends on whether it was already showing.
		keyword.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		mEditText.requestFocus();
	}

	/**
	 * 菜单上下切换
	 * 
	 * @param v
	 */
	public void onMenuChanged(View v) {
		// Buttons 1 and 2 hide footer1 and footer2 respectively and show the menu row footer3;
		// button 3 goes back from footer3 to footer1.
		switch (v.getId()) {
		case R.id.im_menu_Imageview1:
			findViewById(R.id.chatting_footer1).setVisibility(View.GONE);
			findViewById(R.id.chatting_footer3).setVisibility(View.VISIBLE);
			break;

		case R.id.im_menu_Imageview2:
			findViewById(R.id.chatting_footer2).setVisibility(View.GONE);
			findViewById(R.id.chatting_footer3).setVisibility(View.VISIBLE);
			break;
		case R.id.im_menu_Imageview3:
			findViewById(R.id.chatting_footer1).setVisibility(View.VISIBLE);
			findViewById(R.id.chatting_footer3).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 发送文字消息
	 * 
	 * @param v
	 */
	public void onSend(View v) {
		String msg = mEditText.getText().toString();
		// Empty or whitespace-free empty text sends nothing; TextUtils.isEmpty only rejects null
		// or length 0, so a message of spaces is still sent.
		if (!TextUtils.isEmpty(msg)) {
			CommonPMessage item = new CommonPMessage();
			// The id and creation time come from two separate currentTimeMillis calls, so they can
			// differ by a millisecond.
			item.setMsg_uuid(String.valueOf(System.currentTimeMillis()));
			item.set_read(RcsContract.PMessage.READ);
			item.set_send_recv(RcsContract.PMessage.MSG_SEND);
			item.setMedia_type("10");
			item.setText(msg);
			item.setCreate_time(String.valueOf(System.currentTimeMillis()));
			// The message is shown and the field cleared before it is stored or sent, so the row
			// appears even if the connection is down.
			mPMsgList.add(item);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			mListView.setSelection(mPMsgList.size() - 1);
			mEditText.setText("");
			dao.insertLocalPMessage(mUuid, item);
			// The sender is the user's account at the XMPP service name, and the recipient is the
			// account's sip_uri, which is null if no detail was found in onCreate.
			String from = ProfileDO.getInstance().imacct
					+ "@"
					+ XMPPLoginConfig.getInstance()
							.getXmppServiceName();
			String to = sip_uri;
			org.jivesoftware.smack.packet.Message message = PublicMsgUtil.buildPublicMessage(from, to, 10,
					msg, mUuid);
			connection = XmppConnectionManager.getInstance().getConnection();
			// Without a live connection the packet is silently skipped, but the message stays
			// stored locally and displayed.
			if (connection != null && connection.isConnected()) {
				try {
					connection.sendPacket(message);

				} catch (Exception e) {
					sLogger.e("sendPacket failed", e);
					Toast.makeText(this, "Message could not be sent", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Builds a flat JSON object by hand. Only the text is escaped: backslash, slash, quote and the
	 * \b \f \n \r \t controls become escape pairs, and every other character is copied as is. For
	 * example a/b "x" becomes a\/b \"x\". pa_uuid, type and uri are inserted unescaped, and msg
	 * must not be null.
	 */
	public String toJson(String msg, String pa_uuid, String type, String uri) {
		StringBuffer sb = new StringBuffer();
		char c;
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < msg.length(); i++) {
			c = msg.toCharArray()[i];
			switch (c) {
			case '\\':
				temp.append("\\\\");
				break;
			case '/':
				temp.append("\\/");
				break;
			case '\b':
				temp.append("\\b");
				break;
			case '\f':
				temp.append("\\f");
				break;
			case '\n':
				temp.append("\\n");
				break;
			case '\r':
				temp.append("\\r");
				break;
			case '\t':
				temp.append("\\t");
				break;
			case '"':
				temp.append("\\\"");
				break;
			default:
				temp.append(c);
			}
		}
		sb.append("{\"pa_uuid\":\"");
		sb.append(pa_uuid);
		sb.append("\",\"type\":\"");
		sb.append(type);
		sb.append("\",\"text\":\"");
		sb.append(temp);
		sb.append("\",\"uri\":\"");
		sb.append(uri);
		sb.append("\"");
		sb.append("}");
		return sb.toString();
	}

	public void onSendPictrue(View v) {
		selectPicture();
	}

	public void onSendPhoto(View v) {
		selectCamera();
	}

	public void onCall(View v) {

	}

	/**
	 * If the details screen returns PUBLIC_ACCOUNT_CANCEL_SUCCESS, this chat is closed. Otherwise
	 * only RESULT_OK continues: the gallery result carries the picked URI, and the camera result
	 * uses the fixed photoFileUri.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PUBLIC_ACCOUNT_FOLLOW_SUCCESS
				&& resultCode == PUBLIC_ACCOUNT_CANCEL_SUCCESS) {
			finish();

		} else {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = null;
				if (requestCode == ACTIVITY_CODE_PICTURE) {
					uri = data.getData();
				} else if (requestCode == ACTIVITY_CODE_CAMERA) {
					uri = photoFileUri;
				}

				displayPicPreview(requestCode, uri);
			}
		}
	}

	private void displayPicPreview(final int requestCode, final Uri uri) {
		sLogger.d("displayPicPreview uri: " + uri);
		// A gallery pick with no URI is dropped. The camera case has no such check because its URI
		// is fixed.
		if (requestCode == ACTIVITY_CODE_PICTURE && uri == null) {
			return;
		}

		Uri picContentUri = null;
		if (requestCode == ACTIVITY_CODE_PICTURE) {
			picContentUri = uri;
		} else if (requestCode == ACTIVITY_CODE_CAMERA) {
			// For a camera capture, the whole external images table is queried newest _ID first
			// and the first row is taken. selectCamera inserts the capture path there.
			picContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Uri picFileUri = null;
		int rotateXDegrees = 0;
		Cursor picCursor = null;
		String imageName = null;

		try {
			final String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
			final String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
			picCursor = this.getContentResolver().query(picContentUri,
					largeFileProjection, null, null, largeFileSort);
			// The query can return null, which ends the method with nothing added.
			if (picCursor == null) {
				return;
			}
			picCursor.moveToFirst();
			final String largeImagePath = picCursor.getString(picCursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			sLogger.d("largeImagePath: " + largeImagePath);
			// 从路径中获取图片名称
			imageName = largeImagePath.substring(largeImagePath
					.lastIndexOf("/") + 1);
			sLogger.d("imageName: " + imageName);

			picFileUri = Uri.fromFile(new File(largeImagePath));

			rotateXDegrees = readPictureDegree(largeImagePath);
			sLogger.d("rotateXDegrees: " + rotateXDegrees);

		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
		} finally {
			if (picCursor != null) {
				picCursor.close();
			}
		}
		final Uri fPicUri = picFileUri;
		final int fDegree = rotateXDegrees;
		final String pictype = imageName;
		// Decoding, rotating and saving the bitmap happen off the main thread. List and ListView
		// changes are posted back through mHandler, while the DAO insert runs on this worker
		// thread.
		Thread picThread = new Thread() {

			@Override
			public void run() {
				Bitmap pic = ImageUtil.zipPicture(PublicAccountsChatActivity.this, fPicUri);
				final Bitmap rotatedBitmap = ImageUtil.rotatePicture(pic,
						fDegree);
				Runnable cannotDeal = new Runnable() {

					@Override
					public void run() {
						Toast.makeText(PublicAccountsChatActivity.this,
								R.string.toast_can_not_deal_with_picture, Toast.LENGTH_SHORT)
								.show();
					}
				};
				if (rotatedBitmap == null) {
					MyLogger.getLogger("all").d("Fail to get rotated bitmap");
					mHandler.post(cannotDeal);
				} else {
					// The rotated copy is saved under a millisecond-timestamp name and recycled
					// right after, because only the saved file's URI is kept. A null URI means the
					// save failed and the user gets the same toast.
					Uri uri = saveToFile(rotatedBitmap,
							String.valueOf(System.currentTimeMillis()));
					rotatedBitmap.recycle();
					if (uri == null) {
						mHandler.post(cannotDeal);
						return;
					}
					final CommonPMessage item = new CommonPMessage();
					item.setMsg_uuid(String.valueOf(System.currentTimeMillis()));
					item.set_read(RcsContract.PMessage.READ);
					item.set_send_recv(RcsContract.PMessage.MSG_SEND);
					// Pictures are tagged with media type 20, where the text path in onSend uses
					// 10.
					item.setMedia_type("20");
					item.setCreate_time(String
							.valueOf(System.currentTimeMillis()));
					item.setPic_uri(uri.toString());
					// A gif is detected by file name suffix only; pic type 1 marks gif and 0
					// everything else. A gif keeps its own file, which GifActivity plays (the
					// copy above is a still JPEG).
					if(pictype.endsWith("gif")){
						item.setPic_uri(fPicUri.toString());
						item.set_pic_type(1);
						sLogger.e("pic type is gif!!!");
					}else{
						item.set_pic_type(0);
					}

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mPMsgList.add(item);
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
							mListView.setSelection(mPMsgList.size() - 1);
						}
					});

					dao.insertLocalPMessage(mUuid, item);
				}
			}

		};
		picThread.start();
	}

	/**
	 * Maps the EXIF orientation to 90, 180 or 270 degrees. Every other value, a missing tag (read
	 * as ORIENTATION_NORMAL) and an IOException all give 0.
	 */
	private int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			MyLogger.getLogger("all").e("", e);
		}
		return degree;
	}

	/**
	 * openFileOutput writes into getFilesDir(), so the File built afterwards points at the bytes
	 * just written. The name has no extension even though the content is JPEG at quality 100, and
	 * any open or write failure returns null.
	 */
	private Uri saveToFile(Bitmap bitmap, String imageName) {
		Uri uri = null;
		try {
			FileOutputStream fos = this.openFileOutput(imageName,
					Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			File f = new File(this.getFilesDir(), imageName);
			uri = Uri.fromFile(f);
		} catch (FileNotFoundException e) {
			MyLogger.getLogger("all").e("", e);
		} catch (IOException e) {
			MyLogger.getLogger("all").e("", e);
		}
		return uri;
	}

	private IPublicAccountAPI mApi = null;
	/**
	 * Menu entries as last read from the DAO; refreshMenuItem uses at most the first three.
	 */
	private LinkedList<MenuInfoEntity.menu> mMenuList = null;
	private PublicAccountsMenuView mFirstMenu = null;
	private PublicAccountsMenuView mSecondMenu = null;
	private PublicAccountsMenuView mThirdMenu = null;

	/**
	 * Used at creation and again after a server reply changes the stored menu, so the buttons are
	 * always drawn from the database copy.
	 */
	void loadDataFromLocalDB() {
		mMenuList = dao.getPMenuEntityList(mUuid).getMenuList();
		refreshMenuItem();
	}

	public void refreshMenuItem() {

		// A null list counts as zero entries.
		int count = mMenuList != null ? mMenuList.size() : 0;
		// (按钮布局的底层父容器RelativeLayout)默认恢复成可见状态
		findViewById(R.id.im_menu_rl1).setVisibility(View.VISIBLE);
		findViewById(R.id.im_menu_rl2).setVisibility(View.VISIBLE);
		findViewById(R.id.im_menu_rl3).setVisibility(View.VISIBLE);
		// Each present position gets its menu entry and the account's sip_uri. For example a count
		// of 2 fills positions one and two and hides the third container. A count above 3 matches
		// no case, so all three containers stay visible and no button gets new data.
		switch (count) {
		case 0:
			// 如果是没有菜单的情况, 隐藏所有按钮的底层父容器RelativeLayout
			findViewById(R.id.im_menu_rl1).setVisibility(View.GONE);
			findViewById(R.id.im_menu_rl2).setVisibility(View.GONE);
			findViewById(R.id.im_menu_rl3).setVisibility(View.GONE);
			break;
		case 1:
			// 如果底部菜单有一个, 那么按钮的父布局RelativeLayout隐藏(按钮本身的id布局就是在父布局中心了)
			findViewById(R.id.im_menu_first_position).setVisibility(View.VISIBLE);
			findViewById(R.id.im_menu_second_position_rl).setVisibility(View.GONE);
			findViewById(R.id.im_menu_third_position_rl).setVisibility(View.GONE);

			PublicAccountsMenuView btn = (PublicAccountsMenuView) findViewById(R.id.im_menu_first_position);
			MenuInfoEntity.menu me = mMenuList.get(0);
			btn.setData(me,sip_uri);
			break;
		case 2:
			// 如果底部菜单有两个, 那么按钮的父布局RelativeLayout隐藏
			findViewById(R.id.im_menu_first_position).setVisibility(View.VISIBLE);
			findViewById(R.id.im_menu_second_position_rl).setVisibility(View.VISIBLE);
			findViewById(R.id.im_menu_third_position_rl).setVisibility(View.GONE);

			PublicAccountsMenuView btn1 = (PublicAccountsMenuView) findViewById(R.id.im_menu_first_position);
			MenuInfoEntity.menu me1 = mMenuList.get(0);
			btn1.setData(me1,sip_uri);
			
			PublicAccountsMenuView btn2 = (PublicAccountsMenuView) findViewById(R.id.im_menu_second_position);
			MenuInfoEntity.menu me2 = mMenuList.get(1);
			btn2.setData(me2,sip_uri);
			break;
		case 3:
			// 如果底部菜单有三个,就无需特殊处理
			findViewById(R.id.im_menu_first_position).setVisibility(View.VISIBLE);
			findViewById(R.id.im_menu_second_position_rl).setVisibility(View.VISIBLE);
			findViewById(R.id.im_menu_third_position_rl).setVisibility(View.VISIBLE);

			PublicAccountsMenuView btn11 = (PublicAccountsMenuView) findViewById(R.id.im_menu_first_position);
			MenuInfoEntity.menu me11 = mMenuList.get(0);
			btn11.setData(me11,sip_uri);
		
			PublicAccountsMenuView btn22 = (PublicAccountsMenuView) findViewById(R.id.im_menu_second_position);
			MenuInfoEntity.menu me22 = mMenuList.get(1);
			btn22.setData(me22,sip_uri);
			
			PublicAccountsMenuView btn33 = (PublicAccountsMenuView) findViewById(R.id.im_menu_third_position);
			MenuInfoEntity.menu me33 = mMenuList.get(2);
			btn33.setData(me33,sip_uri);
			break;
		}
	}

	/**
	 * 作用：调用系统API, 打开其他应用程序选择图片
	 */
	private void selectPicture() {
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
		innerIntent.setType("image/*"); // 查看类型
		// The chooser wraps the GET_CONTENT intent with no title, and its result comes back under
		// ACTIVITY_CODE_PICTURE.
		Intent wrapperIntent = Intent.createChooser(innerIntent, null);
		startActivityForResult(wrapperIntent, ACTIVITY_CODE_PICTURE);
	}

	private void selectCamera() {
		// The camera is told to write into photoFileUri. Right after launch, a MediaStore row with
		// a JPEG mime type and that path is inserted and a media scan of the file is requested.
		// This happens before any capture exists, and it is the row displayPicPreview later finds
		// first by newest _ID.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
		startActivityForResult(intent, ACTIVITY_CODE_CAMERA);
		ContentValues values = new ContentValues(2);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, photoFileUri.getPath());
		this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent2.setData(photoFileUri);
		this.sendBroadcast(intent2);
	}

	/**
	 * Only a successful response is handled. The menu entry is cast to MenuInfoEntity and stored,
	 * and the screen redraws from the database only when updateOrInsertPMenuEntity returns true.
	 */
	@Override
	public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
		if (resCode == CODE_SUCCESS) {
			sLogger.d("The server response is success");
			Object obj = map.get(TAG_GET_PUBLIC_MENU_INFO);
			if (obj != null) {
				if (dao.updateOrInsertPMenuEntity(mUuid, (MenuInfoEntity) obj)) {

					sLogger.d("the menu data from server has change, update UI ");
					loadDataFromLocalDB();

				}
			}
		}
	}

	/**
	 * Its Handler is created when the field is initialised on the main thread, so onChange runs
	 * there and may touch the views.
	 */
	private class PMessageObserver extends ContentObserver {

		public PMessageObserver() {
			super(new Handler());
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			List<CommonPMessage> mTempList = dao.getPMessageList(mUuid, null,
					false);
			// The list is emptied and refilled in place instead of being replaced, because the
			// adapter holds this same list object from bindData.
			if (mPMsgList != null) {
				mPMsgList.clear();
				mPMsgList.addAll(mTempList);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				mListView.setSelection(mPMsgList.size() - 1);
			}
			int unreadCount = dao.getUnreadCount(mUuid);
			if (unreadCount > 0) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(1);
			}
			// The flag passed here is simply whether unread messages remained when the count was
			// read just above.
			dao.updateUnreadStatus(mUuid, unreadCount > 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the initial down event is checked. The event is always passed on to super
		// afterwards, so the touched view still receives it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				hideSoftInput();
				// This local lookup shadows the field of the same name, so the field is not set by
				// this path.
				View chattingFooterEmojiPanel = findViewById(R.id.chatting_emoji_panel);
				int visibility = chattingFooterEmojiPanel.getVisibility();
				switch (visibility) {
				case View.VISIBLE:
					findViewById(R.id.imact_emojiview).setBackgroundResource(
							R.drawable.public_toolbar_smile_nor);
					chattingFooterEmojiPanel.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when focus is on an EditText and the touch is not strictly inside its
	 * bounds in window coordinates. Any other focused view gives false.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read from the "pcontact_into" extra in onCreate; it only affects the unread flag written
	 * there.
	 */
	private boolean mPcontactInto = false;
	/**
	 * A single instance is registered in onStart, unregistered in onStop, and also called directly
	 * from onResume.
	 */
	private ContentObserver mPMessageObserver = new PMessageObserver();

	/**
	 * Playback states shared with ChatAdapter. This class sets only Toplay after a download and
	 * Downloaded when a download fails.
	 */
	enum AudioFileState {
		Init, Downloading, Downloaded, Toplay, Playing
	}

	/**
	 * Formats the timestamp sent with the menu request in onStart.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {
		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			// The first layout, reported with zero old sizes, is ignored. Only a shrink is
			// recorded: for example a height going from 1920 to 1100 stores a keyboardHeight of
			// 820 and keeps the list scrolled to the bottom.
			if (oldw != 0 && oldh != 0) {
				if (h < oldh) {
					keyboardHeight = (oldh - h);
					reCountListHeight();
				}
			}
		}
	};
}
