/*
 * Runs an in-place search over a ListView: while a search is active it swaps the list's original
 * adapter for one showing contact, multi-party chat, group and message matches, and puts the
 * original back on stop or empty input. Each text edit stores the query and calls countDown on an
 * RCSCountDownTimer; its task posts doSearch to mHandler. doSearch starts an AsyncTask that fills
 * DataManager on a background thread, and onPostExecute hands the combined list to
 * refreshListView. DataManager holds the shared results: mContactList for the sectioned
 * non-message rows and mData for message matches keyed by conversation id. Clicking a summary row
 * sends its conversation id through mHandler to show only that conversation's messages. Other rows
 * open MessageActivity.
 */
package com.evrerel.ercs.message.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.PanoDiskCache;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.RCSCountDownTimer;
import com.evrerel.ercs.view.PortraitView;
import com.evrerel.ercs.view.TextViewSnippet;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchManager {
	MyLogger mLogger = MyLogger.getLogger(this.getClass().getName());
	private Context mContext;
	private ListView mListView;
	private View mSearchPanelView;
	private EditText mSearchEditText;
	private TextView mTextView;
	/**
	 * Adapter the list had when this manager was built; resetUI, doSearch on empty text and stop
	 * all put it back.
	 */
	private ListAdapter mOldAdapter;
	private TextWatcher mTextWatcher;
	private DataManager mDataManager;
	private String mSearchString;
	/**
	 * False from start until stop, and also before the first start because a boolean field
	 * defaults to false; queued searches and finished tasks check it and drop their work once it
	 * is true.
	 */
	private boolean isStop;
	/**
	 * Created by the first refreshListView and reused afterwards, with only its list reference
	 * swapped.
	 */
	private MySearchAdapter mAdapter;
	/**
	 * Most recent search task; doSearch cancels it if it is still running before replacing it.
	 */
	private AsyncTask<Integer, Integer, String> mSearchAsyncTask = null;
	/**
	 * Created lazily on the first edit and reused; every later edit calls countDown on the same
	 * instance.
	 */
	private RCSCountDownTimer rcsCountDownTimer = null;
	private LayoutInflater inflater;

	/**
	 * Child views of one conversation_search_item row, kept as the row's tag so a recycled row
	 * skips findViewById.
	 */
	private class ViewHolder {
		TextViewSnippet title;
		TextViewSnippet snippet;
		TextView tip;
		RoundImageView ivPortrait;
	}

	/**
	 * Reads the list's current adapter as the one to restore, so this must be constructed before
	 * any search adapter is set on the list. The no-argument Handler binds to the constructing
	 * thread's looper, and every search and list update is posted through it.
	 */
	public SearchManager(Context c, ListView lv, EditText et, TextView tv) {
		mContext = c;
		mListView = lv;
		mSearchEditText = et;
		mTextView = tv;
		mOldAdapter = mListView.getAdapter();
		inflater = LayoutInflater.from(c);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what carries a conversation id, sent by MyConverViewListener when a summary row
				// is clicked.
				int conversationId = msg.what;
				// getDataList returns the stored message rows for that id; for example, a click on
				// the summary for conversation 7 with three matches replaces the list with those
				// three rows.
				refreshListView(mDataManager.getDataList(conversationId));
			}
		};
	}

	boolean isFromBackKey;
	private Handler mHandler;

	/**
	 * Optional; showSearchPanel does nothing while this is null.
	 */
	public void setSearchPanel(View v) {
		mSearchPanelView = v;
	}

	public boolean isSearchMode() {
		return !isStop;
	}

	/**
	 * Clearing the text also fires the watcher if it is attached, and the resulting doSearch sees
	 * an empty query and restores the original adapter as well.
	 */
	public void resetUI() {
		mSearchEditText.setText("");
		mListView.setAdapter(mOldAdapter);
		showSearchPanel(true);
		mSearchEditText.requestFocus();
	}
	
	/**
	 * A new DataManager per session discards earlier results. The watcher is built once and added
	 * on every call, and stop removes it once, so calls must alternate with stop to keep exactly
	 * one registration.
	 */
	public void start() {
		isStop = false;
		isFromBackKey = false;
		mDataManager = new DataManager();
		showSearchPanel(true);
		if (mTextWatcher == null) {
			mTextWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only the latest text is kept; doSearch and the background load read this
					// field when they run, not when the edit happened, so they use the newest
					// query.
					mSearchString = s.toString();
					if (rcsCountDownTimer == null) {
						rcsCountDownTimer = new RCSCountDownTimer(200,
								new RCSCountDownTimer.TodoTask() {

									@Override
									public boolean doTask() {
										// Posting to mHandler moves doSearch and its view changes
										// onto the handler's thread, whatever thread the timer
										// task runs on.
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												// A search that fires after stop is dropped here.
												if (!isStop) {
													doSearch();
												}
											}
										});
										return false;
									}
								});
					}
					rcsCountDownTimer.countDown();
				}
			};
		}

		mSearchEditText.addTextChangedListener(mTextWatcher);
	}

	/**
	 * Shown while no results are on screen; hidden once a search result list replaces it.
	 */
	private void showSearchPanel(boolean visible) {
		if (mSearchPanelView != null) {
			mSearchPanelView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An empty query restores the original adapter and panel instead of searching. Otherwise a
	 * running task is cancelled first; a cancelled AsyncTask does not get onPostExecute, so only
	 * the newest task puts results on screen.
	 */
	public void doSearch() {
		if (TextUtils.isEmpty(mSearchString)) {
			mListView.setAdapter(mOldAdapter);
			showSearchPanel(true);
		} else {
			if (mSearchAsyncTask != null) {
				if (mSearchAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mSearchAsyncTask.cancel(true);
				}
			}
			mSearchAsyncTask = null;
			mSearchAsyncTask = new AsyncTask<Integer, Integer, String>() {

				@Override
				protected String doInBackground(Integer... params) {
					// Runs on the background thread and reads mSearchString as it is at that
					// moment.
					mDataManager.loadData(mSearchString);
					return "OK";
				}

				@Override
				protected void onPostExecute(String result) {
					// Results that arrive after stop are discarded so they cannot replace the
					// restored adapter.
					if (isStop) {
						return;
					}
					// -1 selects the combined overview: contacts, multi-party chats, groups, then
					// one entry per conversation with matching messages.
					ArrayList<SearchDataItem> list = mDataManager.getDataList(-1);
					refreshListView(list);
					showSearchPanel(false);
				}
			};
			mSearchAsyncTask
					.execute(new Integer[] { 0 });

		}
	}

	/**
	 * type 2 always renders a fresh group portrait. Other types with a member list reuse the
	 * disk-cached bitmap under str unless mPortraitCountMap records a different member count. For
	 * example, a stored count of 3 with 4 members now re-renders, re-caches and records 4. With no
	 * member list it shows the default group drawable with radius 90.
	 */
	public void loadBitmap(RoundImageView presenter, String str,
			String[] storedmemberlist, boolean isIncludeSelf, int type) {
		if (type == 2) {
			presenter.setImageBitmap(getGroupPortrait(str, storedmemberlist, isIncludeSelf));
		} else {
			if (storedmemberlist != null) {
				// No count recorded yet: a disk miss renders and caches a new portrait, and a disk
				// hit records the current count and reuses the cached bitmap.
				if (MessageService.mPortraitCountMap.get(str) == null) {
					if (PanoDiskCache.getInstance().getBitmapFromDisk(str) == null) {
						Bitmap bitmap = getGroupPortrait(str, storedmemberlist, true);
						PanoDiskCache.getInstance().addBitmapToCache(bitmap, str);
						presenter.setImageBitmap(bitmap);
					} else {
						MessageService.mPortraitCountMap.put(str, storedmemberlist.length);
						presenter.setImageBitmap(PanoDiskCache.getInstance().getBitmapFromDisk(str));
					}
				} else {
					// The stored Integer is unboxed, so this compares member counts by value.
					if (MessageService.mPortraitCountMap.get(str) != storedmemberlist.length) {
						Bitmap bitmap = getGroupPortrait(str, storedmemberlist, true);
						PanoDiskCache.getInstance().addBitmapToCache(bitmap, str);
						presenter.setImageBitmap(bitmap);
					} else {
						if (PanoDiskCache.getInstance().getBitmapFromDisk(str) == null) {
							Bitmap bitmap = getGroupPortrait(str, storedmemberlist, true);
							PanoDiskCache.getInstance().addBitmapToCache(bitmap, str);
							presenter.setImageBitmap(bitmap);
						} else {
							MessageService.mPortraitCountMap.put(str, storedmemberlist.length);
							presenter.setImageBitmap(PanoDiskCache.getInstance().getBitmapFromDisk(str));
						}
					}
				}
			}else {
				presenter.setRect_adius(90);
				presenter.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.public_avatar_s_group));
			}
		}

	}

	/**
	 * group must not be null, since its length is recorded under groupID even when rendering
	 * returns null, in which case the single-person default drawable is used.
	 */
	private Bitmap getGroupPortrait(String groupID, String[] group,
			boolean isIncludeSelf) {
		Bitmap bitmap = PortraitView.createGroupPortrait(group, mContext,
				isIncludeSelf);
		MessageService.mPortraitCountMap.put(groupID, group.length);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.public_avatar_s);
		}
		return bitmap;

	}

	/**
	 * An empty list shows the no-results message above the list. setAdapter runs on every call
	 * because doSearch or stop may have put the original adapter back since the last result.
	 */
	private void refreshListView(ArrayList<SearchDataItem> list) {
		if (list.size() == 0) {
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText("很抱歉，没有搜索结果");
		} else {
			mTextView.setVisibility(View.GONE);
		}

		if (mAdapter == null) {
			mAdapter = new MySearchAdapter(list);
			mListView.setAdapter(mAdapter);
		} else {
			mListView.setAdapter(mAdapter);
			mAdapter.setList(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Renders title, contact, group, multi-party and message rows from one list of SearchDataItem;
	 * the list reference is replaced through setList between searches.
	 */
	class MySearchAdapter extends BaseAdapter {

		ArrayList<SearchDataItem> list;

		public MySearchAdapter(ArrayList<SearchDataItem> list) {
			this.list = list;
		}

		public ArrayList<SearchDataItem> getList() {
			return list;
		}

		public void setList(ArrayList<SearchDataItem> list) {
			this.list = list;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// This holder is discarded when the row is recycled and the one stored in the row's
			// tag is used instead.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.conversation_search_item, null, false);
				holder.ivPortrait = (RoundImageView) convertView
						.findViewById(R.id.conv_portrait);
				holder.title = (TextViewSnippet) convertView
						.findViewById(R.id.conv_name);
				holder.snippet = (TextViewSnippet) convertView
						.findViewById(R.id.conv_note);
				holder.tip = (TextView) convertView
						.findViewById(R.id.conv_note_tip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Styling is reset on every bind because a recycled row keeps whatever the previous
			// item set.
			holder.ivPortrait.setRect_adius(90);
			holder.snippet.setColor(mContext.getResources().getColor(
					R.color.cor4));
			holder.title.setColor(mContext.getResources().getColor(R.color.cor4));
			convertView.findViewById(R.id.conv_count).setVisibility(View.GONE);

			SearchDataItem sdi = (SearchDataItem) getItem(position);
			// Section headings hide the portrait's container and show only the heading text; the
			// title is INVISIBLE, which keeps its layout space.
			if (sdi.type == SearchDataItem.TYPE_TITLE) {
				((View) holder.ivPortrait.getParent())
						.setVisibility(View.GONE);
				holder.title.setVisibility(View.INVISIBLE);
				holder.snippet.setVisibility(View.GONE);
				holder.tip.setVisibility(View.VISIBLE);
				holder.tip.setText(sdi.text);
			} else {
				((View) holder.ivPortrait.getParent())
						.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				// Summary rows show their count text in the tip view instead of a snippet that is
				// passed the query.
				if (sdi.isList) {
					holder.snippet.setVisibility(View.GONE);
					holder.tip.setVisibility(View.VISIBLE);
					holder.tip.setText(sdi.text);
				} else {
					holder.snippet.setVisibility(View.VISIBLE);
					holder.tip.setVisibility(View.GONE);
					holder.snippet.setText(sdi.text, mSearchString);
				}

				// Contact rows never set conversationID, so it is 0 and getConversation returns
				// null without querying.
				int conversationId = sdi.conversationID;
				Conversation conversation = getConversation(conversationId);

				// Contact rows carry no conversation id, and a deleted conversation has no row, so
				// getConversation() returns null for them. The short-circuit keeps
				// conversation.getType() from being called on those rows.
				if (sdi.type == SearchDataItem.TYPE_CONTACT || conversation == null
						|| conversation.getType() == RcsContract.Conversation.TYPE_RCS) {

					// For contact rows the address is the +86-prefixed number built in
					// loadDataFromContacts.
					ContactInfo cb = ContactsUtil.getInstance(mContext)
							.getContactByImacct(sdi.address);
					if (cb != null) {
						cb.showAvatar(holder.ivPortrait, mContext);
					} else {
						holder.ivPortrait
								.setImageResource(R.drawable.public_avatar_s);
					}
					// Contact rows show the contact's own name together with the query as the
					// title; message rows show the sender's contact name, or nothing when no
					// contact is found.
					switch (sdi.type) {
					case SearchDataItem.TYPE_CONTACT:
						holder.snippet.setText("", "");
						holder.title.setText(sdi.text, mSearchString);
						break;
					default:
						holder.title.setText(cb == null ? "" : cb.name);
						break;
					}
				} else if (conversation.getType() == RcsContract.Conversation.TYPE_GROUP) {
					if (MessageService.mMembersMap.get(conversation.getId()) != null) {
						if (MessageService.mMembersMap.get(conversation.getId()).length < 2) {
							holder.ivPortrait.setRect_adius(90);
						} else {
							holder.ivPortrait.setRect_adius(10);
						}
					} else {
						holder.ivPortrait.setRect_adius(90);
					}
					setGroupAvatar(conversation, conversation.getContactList()
							.get(0).getAddress(), holder.ivPortrait, true);
					// Group names are cached in ConversationListActivity.mGroupMap; a miss reads
					// _subject from the groups table once and stores it.
					if (ConversationListActivity.mGroupMap
							.containsKey(conversation.getContactList().get(0)
									.getAddress())) {
						holder.title
								.setText(
										ConversationListActivity.mGroupMap
												.get(conversation
														.getContactList()
														.get(0)
														.getAddress()),mSearchString);

					} else {
						Cursor cur = mContext
								.getContentResolver()
								.query(RcsContract.Group.CONTENT_URI,
										new String[] { "_subject" },
										"_contribution_id = ?",
										new String[] { conversation
												.getContactList().get(0)
												.getAddress() }, null);
						if (cur != null && cur.moveToNext()) {
							ConversationListActivity.mGroupMap.put(
									conversation.getContactList().get(0)
											.getAddress(), cur.getString(0));

							holder.title.setText(ConversationListActivity.mGroupMap
									.get(conversation.getContactList().get(0)
											.getAddress()),mSearchString);

						}
						if (cur != null) {
							cur.close();
						}
					}
				} else if (conversation.getType() == RcsContract.Conversation.TYPE_MULTI_RCS) {
					holder.ivPortrait
							.setImageResource(R.drawable.public_avatar_s_group);
					holder.title.setText(conversation.getDisplayName(), mSearchString);
				} else if (conversation.getType() == RcsContract.Conversation.TYPE_GROUPTEAM) {
					holder.ivPortrait
							.setImageResource(R.drawable.msg_icon_team);
					holder.title.setText("一起小秘书");
				}

				// A new listener per bind captures this row's item and holder, so a recycled view
				// always opens its current item.
				convertView.setOnClickListener(new MyConverViewListener(
						conversationId, sdi, holder));
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Acts only on group conversations. When no member list is cached it asks MessageService to
	 * load one; if the map still has no entry afterwards, loadBitmap gets null and shows the
	 * default group drawable.
	 */
	private void setGroupAvatar(Conversation c, String contributionid,
			RoundImageView ivPortrait, boolean isIncludeSelf) {
		if (c.getType() == RcsContract.Conversation.TYPE_GROUP) {
			if (!MessageService.mMembersMap.containsKey(c.getId())) {

				MessageService.getService().checkMembers(c.getId());
			}
			loadBitmap(ivPortrait, contributionid,
					MessageService.mMembersMap.get(c.getId()), isIncludeSelf,
					1);
		}
	}
	
	/**
	 * Summary rows drill down into that conversation's matches through mHandler. Contact rows open
	 * a one-to-one chat with the formatted number and name. Other rows open their conversation at
	 * the position from calculatePosition, titled with the row's current title text.
	 */
	private class MyConverViewListener implements View.OnClickListener {

		int conversationId;
		ViewHolder holder;
		SearchDataItem sdi;

		public MyConverViewListener(int conversationId, SearchDataItem sdi, ViewHolder holder) {
			this.conversationId = conversationId;
			this.holder = holder;
			this.sdi = sdi;
		}

		@Override
		public void onClick(View v) {
			Conversation conversation = getConversation(conversationId);
			if(sdi.isList) {
				mHandler.sendEmptyMessage(conversationId);
			}else {
				if (sdi.type == SearchDataItem.TYPE_CONTACT) {
					MessageActivity.startFromContact1V1(mContext,
							ContactsUtil.formatPhoneNumber(sdi.address), sdi.text, "", false);
				} else {
					if (conversation != null) {
						int position = calculatePosition(sdi);
						MessageActivity.startFromConversationList(mContext,
								conversation,position,holder.title.getText().toString());
					}
				}
			}
		}
	}
	
	/**
	 * 计算新位置
	 */
	private int calculatePosition(SearchDataItem sdi) {
		// Subtracts from rowID the number of messages in other conversations with a smaller _id;
		// for example, rowID 50 with 20 such rows gives 30. Returns -1 when the count query yields
		// no row.
		int position = -1;
		int rawQuery = 0;
		String sql = "select count(_conversation_id) as counts from message where _conversation_id <> " + sdi.conversationID + " and _id < " + sdi.rowID; 

		android.database.Cursor cursor = RcsProvider.rawQuery(sql);
		if(cursor != null && cursor.moveToFirst()) {
			rawQuery = cursor.getInt(0);
			position = sdi.rowID - rawQuery;
			cursor.close();
		}else {
			if (cursor != null) {
				cursor.close();
			}
			return -1;
		}
		
		return position;
	}
	
	/**
	 * Ids below 1 return null without touching the provider. Otherwise the row is re-read so a
	 * deleted conversation gives null; a cached Conversation is refreshed from it, or a new one is
	 * built and cached. A null cursor also gives null.
	 */
	private Conversation getConversation(int id) {
		Conversation conversation = null;
		if (id < 1) {
			return null;
		}
		
		Conversation c = ConversationCache.getInstance().getConversation(id);
		android.database.Cursor cursor = mContext.getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns, "_id=?", new String[]{id + ""}, null);
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			if (c == null) {
				c = new Conversation(cursor);
				ConversationCache.getInstance().putConversation(id, c);
			} else {
				c.refresh(cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
			conversation = c;
		}
		
		return conversation;
	}

	/**
	 * Type defaults to a message row. rowID and time are set only for message rows, and isList
	 * marks a summary that stands for several messages in one conversation.
	 */
	class SearchDataItem {
		final static int TYPE_MESSAGE = 103;
		final static int TYPE_GROUP = 102;
		final static int TYPE_CONTACT = 101;
		final static int TYPE_TITLE = 104;
		final static int TYPE_MULTI_RCS = 105;
		
		int type = TYPE_MESSAGE;
		int rowID;
		int conversationID;
		String text;
		String address;
		long time;
		boolean isList;
	}

	/**
	 * Holds one search's results: mContactList collects the contact, multi-party and group
	 * sections, each headed by a title row, and mData maps conversation id to its matching message
	 * rows. loadData fills both and getDataList reads them.
	 */
	class DataManager {

		ArrayList<SearchDataItem> mContactList;
		/**
		 * Joins conversations to groups through the recipient address and returns every group's
		 * id, members and subject; matching is then done in Java.
		 */
		String SQLTEST = "select c._id as id,g._members as members , g._subject as subject from conversation c, groups g, recipient r where c._recipient_id = r._id and r._address = g._contribution_id ";
		String SQL = "select c._id as id from conversation c, groups g, recipient r where c._recipient_id = r._id and r._address = g._contribution_id ";
		String SQL1 = SQL + "and (g._members like '%?%' or g._subject like '%?%')";
		String SQL2 = SQL + "and g._subject like '%?%'";

		HashMap<Integer, ArrayList<SearchDataItem>> mData = new HashMap<Integer, ArrayList<SearchDataItem>>();

		/**
		 * Call order sets section order: contacts first, then multi-party chats, then groups,
		 * while messages are gathered into mData and appended later by getDataList.
		 */
		void loadData(String searchString) {
			mData.clear();
			mLogger.d(">>> begin load data");
			// A new list each time, as the adapter may still be drawing the previous one.
			mContactList = new ArrayList<SearchDataItem>();
			loadDataFromContacts(searchString);
			loadDataFromMultircs(searchString);
			loadDataFromGroupsTest(searchString);
			loadDataFromWords(searchString);
			mLogger.d(">>> end load data");
		}
		//以群聊成员进行过滤
		private void loadDataFromGroupsTest(String searchString) {
			// A group matches when its subject or any member's contact name contains the query.
			// Members are split on ';' and their names joined with ',', so members a;b named Li
			// and Wang with query "Wa" give one row whose text is the label plus "Li,Wang".
			HashMap<Integer, SearchDataItem> map1 = new HashMap<Integer, SearchDataItem>();
			android.database.Cursor c = null;
			try {
				c = RcsProvider.rawQuery(SQLTEST);
				if (c != null && c.moveToFirst()) {
					do {
						int conversationId = c.getInt(0);
						String members = c.getString(1);
						String subject = c.getString(2);
						String nameList = "";
						boolean is_Contain = false;
						if(members != null  && !members.trim().equals("")){
							String[] member  = members.split(";");
							if(member != null && member.length>0){
								for(int i=0;i<member.length;i++){
									ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(member[i]);
									String name = "";
									if(contactInfo!=null){
										name = contactInfo.name;
									}
									if(!name.equals("")){
										if(i==0){
											nameList = nameList + name;
										}else{
											nameList = nameList +","+name;
										}
									}
									SearchDataItem item = map1.get(conversationId);
									if (name.contains(searchString)) {
										is_Contain =true;
									} 
								}
								
							}
						} 
						
						//获取群名字段
						if(subject != null && subject.contains(searchString)){
							is_Contain =true;
						}
						if(is_Contain) {
							SearchDataItem item = map1.get(conversationId);
							if (item == null) {
								item = new SearchDataItem();
								item.type = SearchDataItem.TYPE_GROUP;
								item.conversationID = conversationId;
								item.text = mContext.getResources().getString(R.string.msg_msg_search_group_member) + nameList;
								map1.put(conversationId, item);
							}
						}
						
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				// An exception ends the scan, but groups already matched are still added below.
				MyLogger.getLogger("Exception").e("", e);
			}finally {
				if (c != null) {
					c.close();
				}
			}
			// Rows come from a HashMap, so groups appear in no fixed order under their heading.
			if (!map1.isEmpty()) {
				mContactList.add(newTitleItem(SearchDataItem.TYPE_GROUP));
				mContactList.addAll(map1.values());

			}
		}
		//以群聊成员进行过滤
		private void loadDataFromGroups(String searchString) {
			HashMap<Integer, SearchDataItem> map = new HashMap<Integer, SearchDataItem>();
			android.database.Cursor c = null;
			if (mContactList != null) {
				for (SearchDataItem searchDataItem : mContactList) {
					String name = searchDataItem.text;
					String phone = searchDataItem.address;
					if (!TextUtils.isEmpty(phone)) {
						String sql = SQL1.replace("?", phone.replace("'", "''"));
						mLogger.d(">>> loadDataFromGroups:" + sql);
						c = RcsProvider.rawQuery(sql);
						if (c != null && c.moveToFirst()) {
							do {
								int conversationId = c.getInt(0);
								SearchDataItem item = map.get(conversationId);
								if (item != null) {
									if (item.text.contains(name) == false) {
										item.text += "," + name;
									}
								} else {
									item = new SearchDataItem();
									item.type = SearchDataItem.TYPE_GROUP;
									item.conversationID = conversationId;
									item.text = mContext.getResources().getString(R.string.msg_msg_search_group_member) + name;
									map.put(conversationId, item);
								}
							} while (c.moveToNext());
						}
						if (c != null) {
							c.close();
						}	
					}
				}
			}
			if (!TextUtils.isEmpty(searchString.trim())) {
				String sql = SQL2.replace("?", searchString.replace("'", "''"));
				c = RcsProvider.rawQuery(sql);
				if (c != null && c.moveToFirst()) {
					do {
						int conversationId = c.getInt(0);
						SearchDataItem item = map.get(conversationId);
						if (item == null) {
							item = new SearchDataItem();
							item.type = SearchDataItem.TYPE_GROUP;
							item.conversationID = conversationId;
							map.put(conversationId, item);
						}

					} while (c.moveToNext());
				}
				if (c != null) {
					c.close();
				}
			}
			if (!map.isEmpty()) {
				mContactList.add(newTitleItem(SearchDataItem.TYPE_GROUP));
				mContactList.addAll(map.values());
			}
		}

		/**
		 * Builds a heading row for a section; a type with no case leaves the text null.
		 */
		private SearchDataItem newTitleItem(int type) {
			SearchDataItem item = new SearchDataItem();
			item.type = SearchDataItem.TYPE_TITLE;
			switch (type) {
			case SearchDataItem.TYPE_CONTACT:
				item.text = mContext.getResources().getString(R.string.search_contacts);
				break;
			case SearchDataItem.TYPE_GROUP:
				item.text = mContext.getResources().getString(R.string.search_groups);
				break;
			case SearchDataItem.TYPE_MESSAGE:
				item.text = mContext.getResources().getString(R.string.search_message);
				
				break;
			case SearchDataItem.TYPE_MULTI_RCS:
				item.text = mContext.getResources().getString(R.string.search_multi);
				break;
				
			default:
				break;
			}
			
			return item;

		}

		//已联系人进行过滤
		private void loadDataFromContacts(String searchString) {
			// Only conversations with _type 0 that are already in ConversationCache are
			// considered, pinned first, then newest. A match is on the contact's name; the row's
			// address gets +86 prepended when missing. The loop stops at the end of the cursor or
			// once 100 contacts are collected.
			android.database.Cursor cursor = null;
			try {
				if (mContactList == null) {
					mContactList = new ArrayList<SearchDataItem>();
				} else {
					mContactList.clear();
				}
				if (searchString != null && searchString.length() > 0) {

					ContentResolver cr = mContext.getContentResolver();

					cursor = cr.query(RcsContract.Conversation.CONTENT_URI,
							Conversation.sRcsConversationColumns, new String(
									"_type=?"),
							new String[] { String.valueOf(0) },
							"_top DESC , _date DESC ");

					if (cursor != null && cursor.moveToFirst()) {
						do {
							int id = cursor.getInt(0);

							Conversation c = ConversationCache.getInstance().getConversation(id);
							if (c != null) {
								c.refresh(cursor);
								ContactInfo cb = ContactsUtil.getInstance(
										mContext).getContactByImacct(
										c.getContactList().get(0)
												.getAddress());
								if (cb != null) {
									String tempName = cb.name;
									if (tempName.contains(searchString)) {
										String name = tempName;
										String imag = cb.imag;
										String number = cb.imacct;
										String uid = cb.uid;
										String pinyin = cb.pinyin;
										String lookupKey = cb.lookupKey;
										int lookupType = cb.lookupType;
										SearchDataItem sdi = new SearchDataItem();
										sdi.type = SearchDataItem.TYPE_CONTACT;
										if(!number.startsWith("+86")) {
											number = "+86" + number;
										}
										
										sdi.address = number;
										sdi.text = name;
										mContactList.add(sdi);
									}

								}
							}

						} while (cursor.moveToNext() && mContactList.size() < 100);
					}
				}
				// Inserted at index 0 so the heading sits above the contacts it introduces.
				if (mContactList.size() > 0) {
					mContactList
							.add(0, newTitleItem(SearchDataItem.TYPE_CONTACT));
				}
			} catch (Exception e) {
				mLogger.e(">>>" + e.getMessage());
				MyLogger.getLogger("Exception").e("", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		//以多人会话成员进行过滤
		private void loadDataFromMultircs(String searchString) {
			// Scans _type 2 conversations and caches or refreshes each. Column 1 holds
			// comma-separated recipient ids; each id is resolved to an address through the
			// recipient table and then to a contact name, and the names are joined with ';'. A
			// conversation matches when that joined string contains the query, and its row text is
			// column 3.
			HashMap<Integer, SearchDataItem> map1 = new HashMap<Integer, SearchDataItem>();
			android.database.Cursor cursor = null;
			try {
				if (mContactList == null) {
					mContactList = new ArrayList<SearchDataItem>();
				}
				if (searchString != null && searchString.length() > 0) {
					ContentResolver cr = mContext.getContentResolver();
					cursor = cr.query(RcsContract.Conversation.CONTENT_URI,
							Conversation.sRcsConversationColumns, new String(
									"_type=?"),
							new String[] { String.valueOf(2) },
							"_top DESC , _date DESC ");
					if (cursor != null && cursor.moveToFirst()) {
						do {
							int id = cursor.getInt(0);
							Conversation c = ConversationCache.getInstance().getConversation(id);
							if (c == null) {
								c = new Conversation(cursor);
								ConversationCache.getInstance().putConversation(id, c);
							} else {
								c.refresh(cursor);
							}
							int conversationId = cursor.getInt(0);
							String recipients = cursor.getString(1);
							String nameList = "";
							if (recipients != null && !recipients.trim().equals("")) {
								String[] ids = recipients.split(",");
								if (ids != null && ids.length > 0) {
									android.database.Cursor rawQuery = null;
									for (int i = 0; i < ids.length; i++) {
										// The previous lookup's cursor is closed before the next
										// query; the last one is closed after the loop.
										if (rawQuery != null) {
											rawQuery.close();
										}
										rawQuery = RcsProvider.rawQuery("select _address from recipient where _id=" + ids[i]);
										if (rawQuery != null && rawQuery.moveToNext()) {
											ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(rawQuery.getString(0));
											String name = "";
											if (contactInfo != null) {
												name = contactInfo.name;
											}
											if (!name.equals("")) {
												if (i == 0) {
													nameList = nameList + name;
												} else {
													nameList = nameList + ";" + name;
												}
											}
										}
									}
									SearchDataItem item = map1.get(conversationId);
									if (item == null) {
										if (nameList.contains(searchString)) {
											item
													= new SearchDataItem();
											item.type = SearchDataItem.TYPE_MULTI_RCS;
											item.conversationID = conversationId;
											item.text = cursor.getString(3);
											map1.put(conversationId, item);
										}
									}
									rawQuery.close();
								}
							}
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				MyLogger.getLogger("Exception").e("", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (!map1.isEmpty()) {
				mContactList.add(newTitleItem(SearchDataItem.TYPE_MULTI_RCS));
				mContactList.addAll(map1.values());
			}
		}
		//以发的内容进行过滤
		public void loadDataFromWords(String searchString) {
			// The provider receives the query as the pattern parameter; each returned row is
			// checked again below and kept only if its content contains the query literally.
			Uri uri = RcsContract.Words.CONTENT_URI.buildUpon()
					.appendQueryParameter("pattern",
							searchString).build();
			ContentResolver cr = mContext.getContentResolver();
			android.database.Cursor cursor = cr.query(uri, null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					SearchDataItem sdi = new SearchDataItem();
					sdi.rowID = cursor.getInt(cursor
							.getColumnIndex("_id"));
					sdi.conversationID = cursor.getInt(cursor
							.getColumnIndex("_conversation_id"));
					sdi.address = cursor.getString(cursor
							.getColumnIndex("_address"));
					sdi.text = cursor.getString(cursor
							.getColumnIndex("_content"));
					sdi.time = cursor.getLong(cursor
							.getColumnIndex("_time"));
					if (sdi.text.indexOf(searchString) != -1) {
						// Matches are grouped per conversation so getDataList can collapse several
						// into one summary row.
						ArrayList<SearchDataItem> list = mData
								.get(sdi.conversationID);
						if (list == null) {
							list = new ArrayList<SearchDataItem>();
							mData.put(sdi.conversationID, list);

						}
						if (list.contains(sdi) == false) {
							list.add(sdi);
						}
					}

				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}

		}

		/**
		 * An id with an entry in mData returns that conversation's message rows. Otherwise the
		 * message section is appended to mContactList itself, so the returned list and
		 * mContactList are the same object. A conversation with one match contributes that row.
		 * One with, say, three matches contributes a summary with isList set, its first match's
		 * id, address and time, and text "3" plus the match suffix.
		 */
		ArrayList<SearchDataItem> getDataList(int conversationId) {
			ArrayList<SearchDataItem> list = mData.get(conversationId);
			if (list == null) {
				if (mContactList != null) {
					list = mContactList;
					mLogger.d(">>> has contacts. size:" + list.size());
				} else {
					list = new ArrayList<SearchDataItem>();
				}
				if (mData.size() > 0) {
					list.add(newTitleItem(SearchDataItem.TYPE_MESSAGE));
				}

				for (Map.Entry<Integer, ArrayList<SearchDataItem>> entry : mData
						.entrySet()) {
					SearchDataItem sdi;
					int count = entry.getValue().size();
					if (count > 1) {
						sdi = new SearchDataItem();
						sdi.isList = true;
						SearchDataItem item = entry.getValue().get(0);
						sdi.conversationID = item.conversationID;
						sdi.address = item.address;
						sdi.time = item.time;
						sdi.text = count
								+ mContext
										.getString(R.string.search_match_text);
					} else {
						sdi = entry.getValue().get(0);
					}
					list.add(sdi);
				}
			}
			return list;
		}
	}

	/**
	 * isStop is set first so a queued search or a finishing task does nothing. The watcher is
	 * removed before the text is cleared so the clear does not schedule another search. Then the
	 * original adapter is restored.
	 */
	public void stop() {

		isStop = true;
		if (mTextWatcher != null) {
			mSearchEditText.removeTextChangedListener(mTextWatcher);
		}

		mSearchEditText.setText("");

		showSearchPanel(false);

		mListView.setAdapter(mOldAdapter);

		mSearchEditText.clearFocus();
	}
}
