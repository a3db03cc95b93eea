/*
 * Shows a list of approval conversation contacts read through an OfficeApprovalDAO and re-reads it
 * whenever content under the approval conversation URI changes. onCreate attaches the adapter,
 * loads mDatalist and registers the observer, and onDestroy unregisters it. ContentAdapter reads
 * mDatalist directly, so each reload swaps the list and then notifies the adapter. Tapping a row
 * opens PublicAccountsOfficeChatActivity with that row's pa_uuid, or shows a toast when the id is
 * blank.
 */
package com.cmcc.eas;

import android.app.Activity;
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
import android.widget.Toast;

import com.cmcc.eas.data.OfficeApprovalDAO;
import com.evrerel.ercs.R;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PConversationContact;
import com.evrerel.ercs.util.imageloader.ImageManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class PublicAccountsOfficeConversationActivity extends Activity implements
        View.OnClickListener {
    private OfficeApprovalDAO dao;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private ListView mListview;
    private ContentAdapter mAdapter;
    private TextView mBackBtn;
    public String mUid = "me";
    private List<PConversationContact> mDatalist;
    private Context mContext;

    /**
     * Created once with the activity so that the very same instance registered in onCreate is the
     * one passed to unregisterContentObserver in onDestroy.
     */
    private ContentObserver mAConversationObserver = new AConversationObserver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter inflates rows and loads images with this application context rather than
        // with the activity.
        mContext = getApplicationContext();
        setContentView(R.layout.activity_public_accounts_conversation);

        mAdapter = new ContentAdapter();
        mListview = (ListView) findViewById(R.id.public_accounts_lv);
        mListview.setAdapter(mAdapter);
        mBackBtn = (TextView) findViewById(R.id.tv_conversation_back);
        mBackBtn.setText(getResources().getString(R.string.public_accounts_custom_name));
        mBackBtn.setOnClickListener(this);
        // Must be set before loadData, which calls the DAO without a null check.
        dao = DaoFactory.getOfficeApprovalDAO(this);
        loadData();
        // The adapter was attached before any data existed, so it is told to redraw once the first
        // list is in place.
        mAdapter.notifyDataSetChanged();
        // Passing true also delivers changes for URIs below CONTENT_URI, so a change to a single
        // conversation triggers a full reload.
        getContentResolver().registerContentObserver(RcsContract.ApprovalConversation.CONTENT_URI, true,
                mAConversationObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mAConversationObserver);
        super.onDestroy();
    }

    /**
     * Replaces the list reference instead of editing it, so every caller must call
     * notifyDataSetChanged afterwards for the ListView to show the new rows.
     */
    private void loadData() {
        mDatalist = dao.getACustomConversationContactsList();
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

    /**
     * Backed directly by mDatalist: a null list gives a count of 0 and null items, and the row
     * position doubles as its id.
     */
    private class ContentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            // Recycled rows are reused as they are, and every view inside is reset below so that
            // no old row data is left behind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.conversation_item, null);
            }

            PConversationContact mItem = (PConversationContact) getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.conv_portrait);
            // A null or empty logo URL shows the default drawable, and the same drawable is the
            // placeholder while a real logo loads.
            if (mItem != null && mItem.get_logo() != null && !"".equals(mItem.get_logo())) {
                ImageManager.from(mContext).displayImage(icon, mItem.get_logo(), R.drawable.ads_icon_cases);
            } else {
                icon.setImageResource(R.drawable.ads_icon_cases);
            }

            TextView count = (TextView) convertView.findViewById(R.id.conv_count);
            // The badge is hidden for zero or negative counts, so a recycled row never keeps
            // another row's number.
            if (mItem.get_unread_count() > 0) {
                count.setVisibility(View.VISIBLE);
                count.setText(String.valueOf(mItem.get_unread_count()));
            } else {
                count.setVisibility(View.GONE);
            }

            TextView date = (TextView) convertView.findViewById(R.id.conv_date);
            date.setText(mItem.get_date());

            TextView name = (TextView) convertView.findViewById(R.id.conv_name);
            // A null or empty name falls back to the same string resource that the back button
            // shows as its title.
            if (mItem.get_name() != null && mItem.get_name().length() > 0) {
                name.setText(mItem.get_name());
            } else {
                name.setText(R.string.public_accounts_custom_name);
            }

            TextView note = (TextView) convertView.findViewById(R.id.conv_note);
            // Strips any "sender:<id>:" prefix and anything after "|||", so only the message text
            // appears in the preview.
            note.setText(ThirdMessageUtil.convertToOnlyMsg(mItem.get_msg_content()));

            // The row's contact is stored as the tag because one shared listener serves all rows
            // and reads the tag to know which row was tapped.
            convertView.setTag(getItem(position));
            convertView.setOnClickListener(mItemClickListener);

            return convertView;
        }
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PConversationContact mItem = (PConversationContact) v.getTag();
            Intent intent = new Intent(PublicAccountsOfficeConversationActivity.this, PublicAccountsOfficeChatActivity.class);

            String _pa_uuid = mItem.get_pa_uuid();
            // A null id, or one made only of whitespace, shows a toast and starts nothing, so the
            // chat screen is only opened with a usable pa_uuid.
            if (_pa_uuid == null || _pa_uuid.trim().length() <= 0) {
                Toast.makeText(PublicAccountsOfficeConversationActivity.this, "获取参数值无效！", Toast.LENGTH_LONG).show();
            } else {
                intent.putExtra("pa_uuid", _pa_uuid);
                startActivity(intent);
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread that builds it, here the main thread during
     * activity creation, so onChange and the adapter refresh run on the UI thread.
     */
    private class AConversationObserver extends ContentObserver {

        public AConversationObserver() {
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
