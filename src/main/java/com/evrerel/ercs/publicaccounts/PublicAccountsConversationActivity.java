/*
 * Lists public-account conversations from the local store, each with logo, name, date, last
 * message and unread count. loadData replaces mDatalist from PublicAccountsDAO in onCreate and
 * again whenever either observer sees a change under the PConversation or PContact URI, and the
 * adapter is then notified. Tapping a row opens PublicAccountsChatActivity for that account,
 * cancels notification 1 and calls updateUnreadStatus for it. The observers are registered in
 * onCreate and removed in onDestroy, so the list keeps updating while the activity is in the
 * background.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PConversationContact;
import com.evrerel.ercs.publicaccounts.data.PublicAccountsDAO;
import com.evrerel.ercs.util.imageloader.ImageManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class PublicAccountsConversationActivity extends Activity implements View.OnClickListener {
    private ContentAdapter mAdapter;
    private List<PConversationContact> mDatalist;
    private ListView mListview;
    private Context mContext;
    private View mBackBtn;
    private PublicAccountsDAO dao;
    public String mUid = "me";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Both observers run the same reload, so a change to either the conversation table or the
     * contact table refreshes the rows.
     */
    private ContentObserver mPConversationObserver = new PConversationObserver();
    private ContentObserver mPContactObserver = new mPContactObserver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used to inflate rows and to get NotificationManager.
        mContext = getApplicationContext();
        setContentView(R.layout.activity_public_accounts_conversation);

        mAdapter = new ContentAdapter();
        mListview = (ListView) this.findViewById(R.id.public_accounts_lv);
        mListview.setAdapter(mAdapter);
        mBackBtn = this.findViewById(R.id.tv_conversation_back);
        mBackBtn.setOnClickListener(this);
        dao = DaoFactory.getPublicAccountsDAO(this);
        // loadData only fills mDatalist; notifyDataSetChanged is what makes the ListView redraw.
        loadData();
        mAdapter.notifyDataSetChanged();

        getContentResolver().registerContentObserver(RcsContract.PConversation.CONTENT_URI, true, mPConversationObserver);
        getContentResolver().registerContentObserver(RcsContract.PContact.CONTENT_URI, true, mPContactObserver);
    }

    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mPConversationObserver);
        getContentResolver().unregisterContentObserver(mPContactObserver);
        super.onDestroy();
    }

    private void loadData() {
        mDatalist = dao.getPConversationContactsList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_conversation_back:
                onBackPressed();
                break;
        }
    }

    private class ContentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Null-guarded, so the adapter reports zero rows until mDatalist has been assigned.
            return mDatalist != null ? mDatalist.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDatalist != null ? mDatalist.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.conversation_item, null);
            }

            PConversationContact mItem = (PConversationContact) getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.conv_portrait);
            ImageManager.from(mContext).displayImage(icon, mItem.get_logo(), -1);

            TextView count = (TextView) convertView.findViewById(R.id.conv_count);
            // The badge is shown only for a positive count; setting GONE otherwise matters because
            // a reused convertView may still show a badge from an earlier row.
            if (mItem.get_unread_count() > 0) {
                count.setVisibility(View.VISIBLE);
                count.setText(String.valueOf(mItem.get_unread_count()));
            } else {
                count.setVisibility(View.GONE);
            }

            TextView date = (TextView) convertView.findViewById(R.id.conv_date);
            // The date string from the DAO is shown as stored, without reformatting.
            date.setText(mItem.get_date());

            TextView name = (TextView) convertView.findViewById(R.id.conv_name);
            name.setText(mItem.get_name());

            TextView note = (TextView) convertView.findViewById(R.id.conv_note);
            note.setText(mItem.get_msg_content());

            // The tag carries the row's PConversationContact for the click listener.
            convertView.setTag(getItem(position));
            convertView.setOnClickListener(mItemClickListener);
            convertView.setOnLongClickListener(mItemLongClickListener);

            return convertView;
        }

    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PConversationContact mItem = (PConversationContact) v.getTag();

            Intent intent = new Intent(PublicAccountsConversationActivity.this, PublicAccountsChatActivity.class);
            intent.putExtra("pa_uuid", mItem.get_pa_uuid());
            startActivity(intent);

            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels notification id 1 whichever conversation is tapped.
            mNotificationManager.cancel(1);

            // updateUnreadStatus is called after the chat has been started, keyed by the same
            // pa_uuid.
            dao.updateUnreadStatus(mItem.get_pa_uuid());

        }
    };
    /**
     * Returns false, so the long press is not consumed and no other action follows.
     */
    private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            return false;
        }
    };

    private class PConversationObserver extends ContentObserver {

        public PConversationObserver() {
            // The handler is bound to the main thread that creates the activity, so onChange can
            // update the adapter.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadData();
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Reloads the same conversation list as PConversationObserver, triggered by changes under the
     * contact URI.
     */
    private class mPContactObserver extends ContentObserver {

        public mPContactObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadData();
            mAdapter.notifyDataSetChanged();
        }

    }

}
