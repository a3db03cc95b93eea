package com.evrerel.ercs.notification.activity;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.notification.NotificationMessage;
import com.evrerel.ercs.notification.NotificationMsgManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.YouMeng;

import java.util.List;

public class NotificationActivity extends Activity implements View.OnClickListener {
	private NotificationMsgManager manager;
	private ListView lv;
	private List<NotificationMessage> mList;
	/**
	 * Static, so it outlives this instance; the observer checks it for null.
	 */
	private static notificationAdapter mAdapter;
	private View mBackBtn;
	private ContentObserver mNMessageObserver = new NMessageObserver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_main);
		manager = NotificationMsgManager.getInstance(this);
		lv = (ListView) findViewById(R.id.notification_chat_lv);
		// getAllMessage also marks unread rows as read, so the observer's later fetch appends only
		// rows that arrive after this.
		mList = manager.getAllMessage();
		mAdapter = new notificationAdapter(this, mList);
		lv.setAdapter(mAdapter);
		if (mList != null && !mList.isEmpty()) {
			mAdapter.notifyDataSetChanged();
			lv.setSelection(mList.size() - 1);
		}
		// Resets the type-8 conversation's unread badge once the list is shown.
		if (manager.getUnreadCount() > 0
				|| MsgUtil.getConversationNum() > 0) {
			manager.clearUnreadStatus();
		}
		mBackBtn = findViewById(R.id.tv_notification_back);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getContentResolver().registerContentObserver(
				RcsContract.Notification.CONTENT_URI,
				true, mNMessageObserver);
		// Makes new rows be stored with _read=0 and keeps the system notification from showing
		// while this screen is visible.
		manager.setCurrentRecipient("2");
	}

	@Override
	protected void onStop() {
		super.onStop();
		manager.setCurrentRecipient(null);
		getContentResolver().unregisterContentObserver(mNMessageObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called directly to pick up rows inserted while stopped; onStart has already registered
		// the observer.
		mNMessageObserver.onChange(true);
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
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.tv_notification_back:
				onBackPressed();
				break;
		}

	}

	private class NMessageObserver extends ContentObserver {
		public NMessageObserver() {
			// Handler is created on the main thread, so onChange runs there and may touch the list
			// view.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int size = manager.getUnreadCount();
			if(size > 0){
				manager.cancelNotification();
				manager.clearUnreadStatus();
			}
			// Appends only newly received rows; getNMessageList clears their flag, so none is
			// appended twice.
			List<NotificationMessage> mTempList = manager.getNMessageList();
			if(mList != null){
				mList.addAll(mTempList);
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
				lv.setSelection(mList.size() - 1);
			}
		}
	}

}
