/*
 * Shows the stored approval messages in a list and keeps that list current while the screen is
 * visible. onCreate loads the messages from ApprovalManager and hands the same List instance to
 * the adapter, so later refreshes clear and refill that list in place. Between onStart and onStop
 * a content observer on the approval provider reloads the messages and clears unread state. After
 * a reload it scrolls to the newest entry only if the scroll listener last saw the user at the
 * bottom.
 */
package com.evrerel.ercs.approval.activity;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.ApprovalManager;
import com.evrerel.ercs.approval.ApprovalMessage;
import com.evrerel.ercs.approval.adapter.ApprovalAdapter;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

import java.util.List;

public class ApprovalActivity extends Activity implements View.OnClickListener {
	
	
	private ApprovalManager manager;
	private List<ApprovalMessage> mList;
    private static ApprovalAdapter mAdapter;
    private ContentObserver mAMessageObserver = new AMessageObserver();
    private ListView lv;
    private View mBackBtn;
    /**
     * Starts true so the first refresh scrolls to the newest message; every scroll event then
     * updates it.
     */
    private boolean isBottom = true;
    private int scrolledX;
    private int scrolledY;
    
	@Override
	protected void onStart() {
		super.onStart();
        // Passing true also reports changes on URIs below the approval URI. manager is already set
        // here because onCreate runs initView before onStart.
        getContentResolver().registerContentObserver(RcsContract.Approval.CONTENT_URI,
				true, mAMessageObserver);
        // 进入页面时设置当前会话
        manager.setCurrentRecipient("3");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces a reload on every resume, picking up changes made while the observer was
		// unregistered after onStop.
		mAMessageObserver.onChange(true);
        mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// 离开当前页面，清空当前会话
        manager.setCurrentRecipient(null);
		getContentResolver().unregisterContentObserver(mAMessageObserver);
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		setContentView(R.layout.activity_approval_main);
		manager = ApprovalManager.getInstance(this);
		
		lv = (ListView) findViewById(R.id.approval_lv);

		mList = manager.getAllMessage();
		mAdapter = new ApprovalAdapter(this, mList);
		lv.setAdapter(mAdapter);

		if (mList != null && !mList.isEmpty()) {
			mAdapter.notifyDataSetChanged();
			// Selecting the last index shows the newest message; for example, 12 messages select
			// position 11.
			lv.setSelection(mList.size() - 1);
		}

		if (manager.getUnreadCount() > 0 || MsgUtil.getConversationNum() > 0) {
			manager.clearUnreadStatus();
		}
		mBackBtn = findViewById(R.id.tv_approval_back);
		mBackBtn.setOnClickListener(this);
		// 记录列表是否滑到底部，有新消息时据此决定是否滚动到底部
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// At the bottom means the last adapter row is the last visible one and its view
				// ends inside the list. For example, with 10 rows, a last visible position of 9
				// and a child bottom of 800 in an 800-pixel list give true, while a bottom of 820
				// gives false.
				if (lv.getLastVisiblePosition() == lv.getAdapter().getCount() - 1
						&& (lv.getChildCount() == 0
								|| lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight())) {
					MyLogger.getLogger().i("滑到底部");
					isBottom = true;
				} else {
					isBottom = false;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_approval_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 刷新adapter
	 */
	public static void refreshList() {
		// Static, so it can redraw the list without a reference to the activity; it does nothing
		// until initView has created an adapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private class AMessageObserver extends ContentObserver {
        public AMessageObserver() {
            // The Handler binds to the looper of the thread that builds the activity, the main
            // thread, so onChange runs there and may touch the views.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int unreadCount = manager.getUnreadCount();
            
            if (unreadCount > 0) {
            	manager.cancelNotification();
            	manager.clearUnreadStatus();
            }
            List<ApprovalMessage> mTempList = manager.getAllMessage();
            // Refilling the list the adapter already holds, instead of replacing it, is what lets
            // notifyDataSetChanged show the new rows.
            if (mList != null) {
                mList.clear();
                mList.addAll(mTempList);
                if (mAdapter != null) {
                	mAdapter.notifyDataSetChanged();
                }
                if (isBottom) {
                	lv.setSelection(mList.size() - 1);
                }
            }
        }
    }

}
