package com.cmcc.eas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.cmcc.eas.data.CommonAMessage;
import com.cmcc.eas.data.OfficeApprovalDAO;
import com.evrerel.ercs.R;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.util.FilePool;
import com.evrerel.ercs.util.IMTalkVoiceManager;
import com.evrerel.ercs.util.MyLogger;

import java.util.LinkedList;
import java.util.List;

/**
 * The messages of one office (approval) account, extra "pa_uuid". Office accounts only send, so
 * the input footer of the chat layout stays hidden.
 */
public class PublicAccountsOfficeChatActivity extends Activity {

	private static final MyLogger sLogger = MyLogger.getLogger("PublicAccountsOfficeChatActivity");

	enum AudioFileState {
		Init, Downloading, Downloaded, Toplay, Playing
	}

	/** 下载成功时 */
	private final int SUCCESS = 0;

	/** 下载/播放失败时 */
	private final int FAILED = 2;

	private OfficeApprovalDAO dao;
	private String mUuid;
	private ListView mListView;
	private OfficeChatAdapter mAdapter;
	private final List<CommonAMessage> mAMsgList = new LinkedList<CommonAMessage>();
	private FilePool mFilePool;
	private final AMessageObserver mAMessageObserver = new AMessageObserver();

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
			if (msg.what == FAILED) {
				Toast.makeText(PublicAccountsOfficeChatActivity.this, R.string.str_fail_to_download_file,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_accounts_chat);
		dao = DaoFactory.getOfficeApprovalDAO(this);
		mUuid = getIntent().getStringExtra("pa_uuid");

		PublicAccountsDetailEntity detail = dao.getPContactDetail(mUuid);
		TextView back = (TextView) findViewById(R.id.tv_chat_back);
		if (detail != null) {
			back.setText(detail.getName());
		} else {
			back.setText(R.string.public_accounts_custom_name);
		}
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.show_contact_btn).setVisibility(View.GONE);
		findViewById(R.id.chatting_footer1).setVisibility(View.GONE);
		findViewById(R.id.chatting_footer2).setVisibility(View.GONE);
		findViewById(R.id.chatting_footer3).setVisibility(View.GONE);

		mFilePool = new FilePool(this);
		mFilePool.setListener(new FilePool.FileLoadListener() {
			@Override
			public void onFileLoadProgress(long currentSize, long maxSize) {
			}

			@Override
			public void onFileLoaded(String fileUrl, String filePath) {
				mAdapter.setAudioFileState(AudioFileState.Toplay);
				mAdapter.setAudioPath(filePath);
				mHandler.sendEmptyMessage(SUCCESS);
			}

			@Override
			public void onFileLoadFailed(String fileUrl) {
				mAdapter.setAudioFileState(AudioFileState.Downloaded);
				mHandler.sendEmptyMessage(FAILED);
			}
		});

		mListView = (ListView) findViewById(R.id.public_accounts_chat_lv);
		mAdapter = new OfficeChatAdapter(this, detail, mAMsgList, mFilePool, new IMTalkVoiceManager(this));
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getContentResolver().registerContentObserver(RcsContract.ApprovalMessage.CONTENT_URI, true,
				mAMessageObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UEProbAgent.onResume(this);
		// changes made while the observer was off are picked up here
		mAMessageObserver.onChange(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UEProbAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getContentResolver().unregisterContentObserver(mAMessageObserver);
	}

	/**
	 * Reloads the messages (oldest first), marks them read and clears the office notification.
	 */
	private class AMessageObserver extends ContentObserver {

		public AMessageObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			List<CommonAMessage> list = dao.getAMessageList(mUuid, null, false);
			mAMsgList.clear();
			if (list != null) {
				mAMsgList.addAll(list);
			}
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mAMsgList.size() - 1);
			if (dao.getUnreadCount(mUuid) > 0) {
				dao.updateUnreadStatus(mUuid);
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
			}
			sLogger.d("office messages of " + mUuid + ": " + mAMsgList.size());
		}
	}
}
