/*
 * Lists the chat groups the current user has not quit and opens a group's conversation on tap.
 * onResume runs an asynchronous ContentResolver query through GroupQueryHandler, and the returned
 * cursor is swapped into GroupAdapter; the adapter's onContentChanged re-runs the same query. Each
 * row's portrait comes from loadBitmap, which uses PanoDiskCache and the member counts in
 * MessageService.mPortraitCountMap to choose between a cached bitmap and a new composite. A new
 * composite is built on a background thread, and mGroupHandler hands it back to every waiting view
 * whose tag still equals the group key. Tapping a row makes sure a conversation exists, caches it,
 * starts MessageActivity with this screen's forward extras and finishes.
 */
package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.ConversationCache;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.PanoDiskCache;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.PortraitView;
import com.evrerel.ercs.view.photoview.RoundImageView;

import java.util.ArrayList;

import com.evrerel.ercs.util.StringUtils;

public class ContactsGroupActivity extends Activity {
    private static final MyLogger logger = MyLogger.getLogger("ContactsGroupActivity");
    public static final int REQ_SELECT_GROUP = 1000;
    public static final String IS_HIDE_ADD_BUTTON = "is_hide_add_button";
    
    /**
     * Column order must match the COLUMN_GROUP_* indexes 0 to 3 that GroupInfo reads.
     */
    private static final String[] sGroupProjection = new String[] {
        "_id",
        "_subject",
        "_contribution_id",
        "_members"
    };
    
    private static final int COLUMN_GROUP_ID = 0;

    private static final int COLUMN_GROUP_SUBJECT = 1;

    private static final int COLUMN_GROUP_CONTRIBUTION = 2;

    private static final int COLUMN_GROUP_MEMBERS = 3;

    /**
     * Identifies the group list query, both for cancelling it and for matching its result in
     * onQueryComplete.
     */
    private static final int TOKEN_QUERY_GROUP_LIST = 100;

    private GroupQueryHandler mQueryHandler;
    private ListView mListView;
    private ImageView addBtn;

    private GroupAdapter mAdapter;
    
    private Handler mHandler = new Handler();


    /**
     * One listener is shared by all rows; the row is identified by the ViewHolder that bindView
     * stores as the view's tag.
     */
    private View.OnClickListener mGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof GroupAdapter.ViewHolder) {
                GroupAdapter.ViewHolder vh = (GroupAdapter.ViewHolder)tag;
                GroupInfo groupInfo = vh.groupInfo;
                if (groupInfo != null) {
                    int convId = MessageService.getService().
                                ensureConversationExists(1, groupInfo.groupContributionId, null, 1);
                    // Only a positive conversation id goes on to load and open the conversation.
                    if (convId > 0) {
                        Cursor cursor = getContentResolver().query(
                                ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId),
                                Conversation.sRcsConversationColumns, null, null, null);
                        if (cursor != null) {
                        	// Moves onto the single row of the id-specific URI before Conversation
                        	// reads its columns.
                        	cursor.moveToNext();
                            Conversation conversation = new Conversation(cursor);
                            conversation.refresh(cursor);
                            ConversationCache.getInstance().saveConversationIfNotExist(conversation);
                            cursor.close();
                            // Member checking runs only when mMembersMap holds no entry for this
                            // conversation id.
                            if(!MessageService.mMembersMap.containsKey(conversation.getId())){
                            	MessageService.getService().checkMembers( conversation.getId());
                            }
                            // Start the message activity
                            MessageActivity.startFromContactGroupIm(ContactsGroupActivity.this, conversation, getIntent().getStringExtra("forward_message"), groupInfo.groupName, getIntent().getBooleanExtra("reply_rcs", false));

                            
                            // Finishing here means back from the message screen skips this list.
                            ContactsGroupActivity.this.finish();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list_group);
        initViews();
        // Queries start in onResume, which runs after this, so the handler exists before first use
        // and the list reloads each time the screen returns.
        mQueryHandler = new GroupQueryHandler(getContentResolver());
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
        queryGroupList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending query first, so a late result cannot hand the adapter a new cursor;
        // changeCursor(null) then closes the current one.
        mQueryHandler.cancelOperation(TOKEN_QUERY_GROUP_LIST);
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    public void onBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void initViews() {
        addBtn = (ImageView) findViewById(R.id.contact_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	 
                Intent intent = new Intent(ContactsGroupActivity.this, SelectContactTreeActivity.class);
                // Tells SelectContactTreeActivity that the request comes from the message group
                // flow.
                intent.putExtra("key_request_from", SelectContactTreeActivity.REQ_FROM_MESSAGE_GROUP);
                startActivity(intent);
            }
        });
        
        mListView = (ListView) findViewById(R.id.activity_contact_list_index_expandableList);
        // Starts with no cursor. With autoRequery false, CursorAdapter registers a content
        // observer and reports changes through onContentChanged instead of requerying.
        mAdapter = new GroupAdapter(this, null, false);
        mListView.setAdapter(mAdapter);
        
        // Callers can hide the add button with this extra; it defaults to visible.
        if (getIntent().getBooleanExtra(IS_HIDE_ADD_BUTTON, false)) {
            addBtn.setVisibility(View.GONE);
        }
        
    }
    
    private class GroupAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public GroupAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.group_item, parent, false);
        }
        
        @Override
        protected void onContentChanged() {
            logger.d("--------------- [GroupList] onContentChanged() ---------------");
            queryGroupList();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Built anew on every bind from the cursor's current row.
            GroupInfo gInfo = new GroupInfo(cursor);
            if (view.getTag() == null) {
            	ViewHolder holder = new ViewHolder();
            	holder.ivPortrait = (RoundImageView) view.findViewById(R.id.group_portrait);
            	holder.tvName = (TextView)view.findViewById(R.id.group_name);
                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder)view.getTag();
            // No member list or fewer than two members gets radius 90, otherwise 10; for example
            // "a;b" splits into two members and gets 10.
            if(gInfo.groupMemberList == null || gInfo.groupMemberList.length<2){
            	holder.ivPortrait.setRect_adius(90);
            }else{
            	holder.ivPortrait.setRectAdius(10);
            }
            loadBitmap(holder.ivPortrait, gInfo.groupContributionId, gInfo.groupMemberList);
            holder.tvName.setText(gInfo.groupName);
            // Saved for the shared click listener, which reads it back from the tag.
            holder.groupInfo = gInfo;
            view.setOnClickListener(mGroupClickListener);
        }

        private class ViewHolder {
        	RoundImageView ivPortrait;
        	TextView tvName;
            GroupInfo groupInfo;
        }
    }

	private class GroupQueryHandler extends AsyncQueryHandler {
        public GroupQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Only the group list token is handled; changeCursor closes the previous cursor.
            if (token == TOKEN_QUERY_GROUP_LIST) {
                mAdapter.changeCursor(cursor);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }

    }

    
    private class GroupInfo {
        public int groupId = -1; // _id
        public String groupName; // _subject
        public String groupContributionId; // _contribution_id
        public String[] groupMemberList; // _members

        /**
         * A null or closed cursor leaves groupId at -1 and every other field null.
         */
        public GroupInfo(Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                groupId = cursor.getInt(COLUMN_GROUP_ID);
                groupName = cursor.getString(COLUMN_GROUP_SUBJECT);
                groupContributionId = cursor.getString(COLUMN_GROUP_CONTRIBUTION);
                String memList = cursor.getString(COLUMN_GROUP_MEMBERS);
                if (!TextUtils.isEmpty(memList)) {
                    // Splits on semicolons, so "a;b;c" gives three members; a null or empty value
                    // leaves the list null, and loadBitmap then shows the default group avatar.
                    groupMemberList = memList.split(";");
                }
            }
        }
    }

    /*****************************Start Group head*******************************************/
	private Handler mGroupHandler = new Handler() {
		// Every waiting view whose tag equals the message key gets the bitmap and leaves the list;
		// i-- keeps the index on the next element after a removal, so two rows waiting on the same
		// key both get it.
		public void handleMessage(Message msg) {
			for (int i = 0; i < mImageViews.size(); i++) {
				if(mImageViews.get(i).getTag().equals(msg.getData().getString("key"))){
					mImageViews.get(i).setImageBitmap((Bitmap) msg.obj);
					mImageViews.remove(i--);
				}
			}
		};
	};
	/**
	 * Views waiting for a composed portrait; items are added from bindView and removed in
	 * mGroupHandler, both on the main thread.
	 */
	private ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	/**
	 * Registers the view as waiting, then composes on a new thread. A null composite falls back to
	 * the default group drawable and is not cached; otherwise it is cached on disk under the key.
	 */
	private void getPortraitAndSaveSync(final RoundImageView imageView,final String key, final String[] storedmemberlist,final boolean isIncludeSelf) {
		mImageViews.add(imageView);
		new Thread(new Runnable() {
			public void run() {
				Bitmap bm = getGroupPortrait(key, storedmemberlist,isIncludeSelf);
				if (null == bm) {
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.public_avatar_s_group);
				} else {
					PanoDiskCache.getInstance().addBitmapToCache(bm, key);
				}
				Message message = mGroupHandler.obtainMessage();
				Bundle data = new Bundle();
				data.putString("key", key);
				message.obj = bm;
				message.setData(data);
				mGroupHandler.sendMessage(message);
			}
		}).start();
	}
	
	public void loadBitmap(RoundImageView imageView,String key, String[] storedmemberlist) {
		// The tag lets mGroupHandler match the result to this view; a recycled view gets a new
		// key, so an older group's result no longer reaches it.
		imageView.setTag(key);
		if(storedmemberlist!=null){
			// With no count recorded, the disk bitmap is used when present, otherwise a composite
			// is built.
			if (MessageService.mPortraitCountMap.get(key) == null) {
				if (PanoDiskCache.getInstance().getBitmapFromDisk(key) == null) {
					imageView.setTag(key);
					getPortraitAndSaveSync(imageView,key, storedmemberlist,true);
				} else {
					MessageService.mPortraitCountMap.put(key, storedmemberlist.length);
					imageView.setImageBitmap(PanoDiskCache.getInstance().getBitmapFromDisk(key));
				}
			} else {
				// A recorded count that differs from the current member count forces a rebuild;
				// for example, 3 recorded and 4 members now rebuilds.
				if (MessageService.mPortraitCountMap.get(key)!=storedmemberlist.length) {
					imageView.setTag(key);
					getPortraitAndSaveSync(imageView,key, storedmemberlist,true);
				} else {
					// Counts match, but the disk copy may be missing, so the composite is rebuilt
					// in that case.
					if (PanoDiskCache.getInstance().getBitmapFromDisk(key) == null) {
						imageView.setTag(key);
						getPortraitAndSaveSync(imageView,key, storedmemberlist,true);
					} else {
						MessageService.mPortraitCountMap.put(key, storedmemberlist.length);
						imageView.setImageBitmap(PanoDiskCache.getInstance().getBitmapFromDisk(key));
					}
				}
			}
		}else{
			// A group without a member list gets the default group avatar with radius 90.
			imageView.setRect_adius(90);
			imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.public_avatar_s_group));
		}
	}

	private Bitmap getGroupPortrait(String key, String[] storedmemberlist,boolean isIncludeSelf) {
		Bitmap bm = PortraitView.createGroupPortrait(storedmemberlist, this,
				isIncludeSelf);
		// Records the member count used, so a later loadBitmap can tell whether membership
		// changed.
		MessageService.mPortraitCountMap.put(key, storedmemberlist.length);
		return bm;
	}
	
	

    /*****************************End Group head*******************************************/
    
    private void queryGroupList() {
        // Cancels any query still in flight so only the newest request updates the adapter.
        mQueryHandler.cancelOperation(TOKEN_QUERY_GROUP_LIST);
        String groupMemExp = "_members like ?";
        // Keeps groups with _quit equal to "0" whose semicolon-joined _members text contains the
        // user's account with the app key removed.
        String selectGroup = "_quit=? AND " + groupMemExp;
        String[] selectionArgs = new String[] {
                "0",
                "%" + StringUtils.removeAppKey(ProfileDO.getInstance().imacct) + "%"};
        // Newest groups, by descending _id, come first.
        mQueryHandler.startQuery(TOKEN_QUERY_GROUP_LIST, null, RcsContract.Group.CONTENT_URI, sGroupProjection, selectGroup,
                selectionArgs, "_id DESC ");
    }
}
