/*
 * Lists conversations from the conversation content provider in a cursor-backed list, ordered by
 * pin value and then date. It requeries whenever that provider reports a change or the screen
 * resumes, and each requery broadcasts the unread total for the tab header. Taps route by row
 * type, either to a dedicated screen for the merged and system rows or to the chat screen. Long
 * presses offer pin/unpin and delete through MessageService. The search box and cancel button
 * drive a SearchManager, and a tip bubble is anchored on the new-group button.
 */
package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.Actions;
import com.evrerel.ercs.R;
import com.evrerel.ercs.Reminder.ReminderListActivity;
import com.evrerel.ercs.approval.activity.ApprovalActivity;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.desktop.MainTabActivity;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.EmojiManager;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.notification.activity.NotificationActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.PublicAccountsConversationActivity;
import com.cmcc.eas.PublicAccountsOfficeConversationActivity;
import com.cmcc.eas.ThirdMessageUtil;
import com.evrerel.ercs.view.window.BubbleWindow;

import java.util.HashMap;

/**
 * The messages tab: the conversations, pinned ones first, then the newest; each with its unread
 * count. A tap opens the chat (the merged public-account and office rows: their conversation lists), a long press pins/unpins or deletes; the search box searches the
 * messages (SearchManager).
 */
public class ConversationListActivity extends Activity {

	/** group id -> group name, filled as names are learned */
	public static HashMap<String, String> mGroupMap = new HashMap<String, String>();
	/** the highest pin value given; pinning takes the next one */
	public static int maxPriority = 0;

	/**
	 * Preference key that is checked before the tip is shown and is also handed to BubbleWindow,
	 * so the tip stays away once this flag is set.
	 */
	private static final String BUBBLE_KEY = "bubble_tip_conversation";

	private ListView mListView;
	private ConversationAdapter mAdapter;
	private SearchManager mSearchManager;
	private BubbleWindow mBubbleWindow;
	/**
	 * Registered in onCreate and unregistered in onDestroy. Its Handler is made while the activity
	 * is constructed, so onChange and refresh run on that thread's looper.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		mListView = (ListView) findViewById(R.id.converstaion_list);
		mListView.setEmptyView(findViewById(R.id.tv_conversation_empty));
		// The first cursor is loaded synchronously here; later ones replace it through
		// changeCursor in refresh.
		mAdapter = new ConversationAdapter(this, query());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns the adapter's cursor moved to that position, so the Conversation
				// is read from the tapped row.
				Cursor c = (Cursor) mAdapter.getItem(position);
				if (c != null) {
					Conversation conversation = new Conversation(c);
					if (conversation.getType() == RcsContract.Conversation.TYPE_MERGED_PUBLIC_ACCOUNT) {
						startActivity(new Intent(ConversationListActivity.this, PublicAccountsConversationActivity.class));
					} else if (conversation.getType() == RcsContract.Conversation.TYPE_MERGED_CUSTOM_PUBLIC_ACCOUNT) {
						startActivity(new Intent(ConversationListActivity.this, PublicAccountsOfficeConversationActivity.class));
					} else if (conversation.getType() == RcsContract.Conversation.TYPE_NOTIFICATION) { // the bulletins' row (NotificationMsgManager)
						startActivity(new Intent(ConversationListActivity.this, NotificationActivity.class));
					} else if (conversation.getType() == RcsContract.Conversation.TYPE_APPROVAL) { // ApprovalManager's row
						startActivity(new Intent(ConversationListActivity.this, ApprovalActivity.class));
					} else if (conversation.getType() == RcsContract.Conversation.TYPE_MERGED_NOTIFICATION) { // the reminders' row (Reminder/data/ContentProviderDAO)
						startActivity(new Intent(ConversationListActivity.this, ReminderListActivity.class));
					} else {
						// Every other type, including group and single chats, opens the chat
						// screen with the same title the row shows.
						MessageActivity.startFromConversationList(ConversationListActivity.this, conversation,
								titleOf(conversation));
					}
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) mAdapter.getItem(position);
				if (c != null) {
					showOptions(new Conversation(c));
				}
				// Returning true consumes the long press, so it does not also count as an item
				// click.
				return true;
			}
		});
		EditText etSearch = (EditText) findViewById(R.id.et_search);
		// The cancel button view is passed both as the cancel control and as the search panel.
		mSearchManager = new SearchManager(this, mListView, etSearch, (TextView) findViewById(R.id.bt_cancel_search));
		mSearchManager.setSearchPanel(findViewById(R.id.bt_cancel_search));
		// Starts outside search mode; search begins only when the box gains focus.
		mSearchManager.stop();
		etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !mSearchManager.isSearchMode()) {
					mSearchManager.start();
				}
			}
		});
		findViewById(R.id.bt_cancel_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchManager.stop();
				// Moves focus off the search box, so the next time the box gets focus its listener
				// starts search again.
				mListView.requestFocus();
			}
		});
		findViewById(R.id.btn_create_conversation_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConversationListActivity.this, SelectContactTreeActivity.class);
				intent.putExtra(SelectContactTreeActivity.INTENT_REQUEST_FROM_KEY,
						SelectContactTreeActivity.REQ_FROM_MESSAGE_MULTI);
				startActivity(intent);
			}
		});
		// notifyForDescendants is true, so a change to any URI under the conversation URI also
		// triggers refresh.
		getContentResolver().registerContentObserver(RcsContract.Conversation.CONTENT_URI, true, mObserver);
	}

	/**
	 * Pinned rows come first by descending _top, then newest first among equal _top values.
	 */
	private Cursor query() {
		Cursor c = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns,
				null, null, "_top DESC, _date DESC");
		// Because pinned rows sort first, the first row holds the highest _top and can raise
		// maxPriority. For example, rows with _top 3, 1, 0 lift it to at least 3, but maxPriority
		// never goes down.
		if (c != null && c.moveToFirst()) {
			maxPriority = Math.max(maxPriority, c.getInt(Conversation.RCS_TOP));
		}
		return c;
	}

	/** shows the conversations again and gives the Messages tab header their unread total */
	private void refresh() {
		// changeCursor closes the previous cursor. The query runs on the calling thread.
		mAdapter.changeCursor(query());
		Intent notify = new Intent(Actions.INTENT_ACTION_NOTIFY);
		notify.putExtra(MainTabActivity.NOTIFY_TYPE, MainTabActivity.NOTIFY_TYPE_MSG);
		// The unread total comes from MsgUtil, not from the list's cursor.
		notify.putExtra(MainTabActivity.NOTIFY_AMOUNT_COUNT, MsgUtil.getConversationUnreadNum());
		sendBroadcast(notify);
	}

	/**
	 * Merged and system row types get fixed resource titles, groups get a cached or looked-up
	 * subject, and any other row gets its display name.
	 */
	private String titleOf(Conversation conversation) {
		if (conversation.getType() == RcsContract.Conversation.TYPE_MERGED_PUBLIC_ACCOUNT) {
			return getString(R.string.public_accounts_name);
		} else if (conversation.getType() == RcsContract.Conversation.TYPE_MERGED_CUSTOM_PUBLIC_ACCOUNT) {
			return getString(R.string.public_accounts_custom_name);
		} else if (conversation.getType() == RcsContract.Conversation.TYPE_NOTIFICATION) {
			return getString(R.string.more_bulletins_title);
		} else if (conversation.getType() == RcsContract.Conversation.TYPE_APPROVAL) {
			return getString(R.string.approval_title);
		} else if (conversation.getType() == RcsContract.Conversation.TYPE_MERGED_NOTIFICATION) {
			return getString(R.string.reminder_title);
		} else if (conversation.getType() == RcsContract.Conversation.TYPE_GROUPTEAM) {
			return getString(R.string.yiqisecretar);
		}
		// For a group, the first contact's address is the room id. The name comes from mGroupMap,
		// else from MsgUtil, and is cached only when non-empty, so an unknown name is looked up
		// again next time.
		if (conversation.getType() == RcsContract.Conversation.TYPE_GROUP && conversation.getContactList() != null
				&& conversation.getContactList().size() > 0) {
			String roomId = conversation.getContactList().get(0).getAddress();
			String name = mGroupMap.get(roomId);
			if (TextUtils.isEmpty(name)) {
				name = MsgUtil.getGroupSubject(roomId);
				if (!TextUtils.isEmpty(name)) {
					mGroupMap.put(roomId, name);
				}
			}
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}
		// A conversation with no contacts gets an empty title rather than a display name.
		if (conversation.getContactList() == null || conversation.getContactList().isEmpty()) {
			return "";
		}
		return conversation.getDisplayName();
	}

	private void showOptions(final Conversation conversation) {
		// The first option's label and its action both follow the current pin state: a pinned row
		// offers unpin, and choosing it sends !top.
		final boolean top = conversation.isTopConversation();
		String[] items = {getString(top ? R.string.conversation_untop : R.string.conversation_top),
				getString(R.string.conversation_delete)};
		new AlertDialog.Builder(this).setTitle(titleOf(conversation)).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					MessageService.getService().markConversationAsTop(conversation.getId(), !top);
				} else {
					// Delete passes the row type along with the id.
					MessageService.getService().deleteConversation(conversation.getId(), conversation.getType());
				}
			}
		}).show();
	}

	/** hides the tip bubble (e.g. while the welcome pages show) */
	public void hideBubble() {
		if (BubbleWindow.checkShowing(mBubbleWindow)) {
			mBubbleWindow.dismiss();
		}
	}

	/** shows the tip bubble once, to a logged-in user who has not closed it yet */
	public void checkBubbleIsShow() {
		// Nothing is shown when the flag is already set, the user is not logged in, or a bubble is
		// already showing.
		if (RCSSharedPreferences.getBoolean(BUBBLE_KEY, false) || !BubbleWindow.checkLogin()
				|| BubbleWindow.checkShowing(mBubbleWindow)) {
			return;
		}
		final View anchor = findViewById(R.id.btn_create_conversation_group);
		// Waits 200 ms before building the bubble. The run re-checks that the activity is not
		// finishing and that the anchor has a window token.
		anchor.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && anchor.getWindowToken() != null) {
					mBubbleWindow = new BubbleWindow(ConversationListActivity.this, anchor, 5,
							R.string.conversation_tip, BUBBLE_KEY);
				}
			}
		}, 200);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requeries on every resume, so changes made while the screen was away show up and the tab
		// count is sent again.
		refresh();
		checkBubbleIsShow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideBubble();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves search mode; only a back outside search mode reaches the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSearchManager.isSearchMode()) {
			mSearchManager.stop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		// Swapping in null closes the current cursor.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	private class ConversationAdapter extends CursorAdapter {

		ConversationAdapter(Context context, Cursor c) {
			// autoRequery is false, so new data arrives only when refresh swaps in a fresh cursor.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.conversation_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Conversation conversation = new Conversation(cursor);
			((TextView) view.findViewById(R.id.conv_name)).setText(titleOf(conversation));
			String content = conversation.getMessageContent();
			// Office rows have their content converted before display; null content is shown as an
			// empty line.
			if (conversation.getType() == RcsContract.Conversation.TYPE_MERGED_CUSTOM_PUBLIC_ACCOUNT && content != null) {
				content = ThirdMessageUtil.convertToOnlyMsg(content); // as the office conversations show it
			}
			((TextView) view.findViewById(R.id.conv_note)).setText(
					EmojiManager.addSmileySpans(content == null ? "" : content));
			((TextView) view.findViewById(R.id.conv_date)).setText(
					conversation.getDate() > 0 ? MsgUtil.getFormattedTime(context, conversation.getDate()) : "");
			TextView count = (TextView) view.findViewById(R.id.conv_count);
			// The badge is hidden for counts of zero or below and capped as text: 150 unread shows
			// "99+", 42 shows "42".
			int unread = conversation.getUnreadCount();
			count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			count.setText(unread > 99 ? "99+" : String.valueOf(unread));
			// Pinned rows get a light grey background and others white. It is set on every bind
			// because views are recycled.
			view.setBackgroundColor(conversation.isTopConversation() ? 0xfff2f2f2 : 0xffffffff);
		}
	}
}
