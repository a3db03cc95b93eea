/*
 * Shows the public accounts the user subscribes to, read from the local store through
 * PublicAccountsDAO, and asks the server to refresh that store. getPContactsFromServer requests
 * the first page of up to 100 subscriptions in onCreate and on every resume. loadDataCompleted
 * writes a successful reply into the DAO without touching the displayed list. mList is loaded in
 * onCreate and reloaded only by PContactObserver when data under the PContact URI changes. Tapping
 * a row opens the chat for that account, and the add button opens PublicAccountsSquareActivity.
 */
package com.evrerel.ercs.publicaccounts;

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

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.publicaccounts.data.DaoFactory;
import com.evrerel.ercs.publicaccounts.data.PublicAccountsDAO;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PublicAccountsContactListActivity extends Activity implements View.OnClickListener, PublicAccountCallback {
    private static final MyLogger sLogger = MyLogger.getLogger("PublicAccountsContactListActivity");
    /**
     * Rows shown by ListAdapter; the list is replaced as a whole by onCreate and PContactObserver
     * and is never edited in place.
     */
    private List<PublicAccountsDetailEntity> mList = new LinkedList<PublicAccountsDetailEntity>();
    private ContentObserver mPContactObserver = new PContactObserver();
    private ListView mListview;
    private ListAdapter mAdapter;

    private IPublicAccountAPI mApi;
    private Context mContext;
    private ImageView mAddContact;
    private PublicAccountsDAO dao;
    private TextView paBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_accounts_contact_list);
        mContext = this;
        // The true argument also covers descendant URIs, so any change notified under the contact
        // table reloads mList; the observer is unregistered in onDestroy.
        getContentResolver().registerContentObserver(RcsContract.PContact.CONTENT_URI, true, mPContactObserver);
        mApi = PublicAccountAPIFactory.getInstance().getAPI();
        getPContactsFromServer();
        mAddContact = (ImageView) findViewById(R.id.add_contact_btn);
        mAddContact.setOnClickListener(this);

        mListview = (ListView) findViewById(R.id.public_accounts_lv);
        paBack = (TextView) findViewById(R.id.palist_back);
        paBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The first list comes from the local store, so cached subscriptions appear before any
        // server reply.
        dao = DaoFactory.getPublicAccountsDAO(this);
        mList = dao.getPContactList();
        mAdapter = new ListAdapter();
        mListview.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for subscription-list results from resume until stop; the refresh request
        // follows so its reply can arrive here.
        DispatchController.getInstance().register(TAG_GET_SUBSCRIBE_PUBLIC_LIST, this);
        // UEProbAgent tracking is paired with the onPause call below.
        UEProbAgent.onResume(this);
        getPContactsFromServer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
    }

    protected void onStop() {
        super.onStop();
        DispatchController.getInstance().unregister(TAG_GET_SUBSCRIBE_PUBLIC_LIST, this);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mPContactObserver);
        super.onDestroy();
    }

    private void getPContactsFromServer() {
        // Order 0 and page 1 with page size 100 request only the first 100 subscriptions; the
        // group id is read from shared preferences under "group_id".
        int order = 0;
        int pagesize = 100;
        int pagenum = 1;
        mApi.getUserSubscribePublicList(order, pagesize, pagenum, RCSSharedPreferences.getString("group_id", ""));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.add_contact_btn:
                Intent intent = new Intent(PublicAccountsContactListActivity.this, PublicAccountsSquareActivity.class);
                startActivity(intent);
                break;
        }

    }

    @Override
    public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {

        // On success, the entry under TAG_GET_SUBSCRIBE_PUBLIC_LIST is cast unchecked to a list of
        // PublicAccountsEntity and stored through the DAO; mList is not changed here and only
        // refreshes when the observer fires.
        if (resCode == CODE_SUCCESS) {
            Object object = map.get(TAG_GET_SUBSCRIBE_PUBLIC_LIST);
            List<com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity> mDataList = (List<com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity>) object;
            dao.updatePContactList(mDataList);
        } else {
            // Failures are only logged, and the list already on screen stays as it was.
            sLogger.d("fail to getPContactsFromServer");
        }

    }

    /**
     * Adapter over mList that uses each row's position as its item id.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return mList.size();
        }

        @Override
        public Object getItem(int position) {

            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // convertView is reused when given; new rows are inflated from the square item
                // layout.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.public_accounts_square_item, null);
            }
            PublicAccountsDetailEntity mItem = (PublicAccountsDetailEntity) getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.conv_portrait);
            ImageManager.from(mContext).displayImage(icon, mItem.getLogo(), -1);

            TextView name = (TextView) convertView.findViewById(R.id.conv_name);
            name.setText(mItem.getName());

            // The tag carries the entity, so mItemClickListener reads the tapped account directly
            // from the view.
            convertView.setTag(getItem(position));
            convertView.setOnClickListener(mItemClickListener);

            return convertView;
        }

    }

    /**
     * Shared by all rows; it opens the chat with pa_uuid and sets the "pcontact_into" extra to
     * true.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PublicAccountsDetailEntity mItem = (PublicAccountsDetailEntity) v.getTag();
            Intent intent = new Intent(PublicAccountsContactListActivity.this, PublicAccountsChatActivity.class);
            intent.putExtra("pa_uuid", mItem.getPa_uuid());
            intent.putExtra("pcontact_into", true);
            startActivity(intent);
        }
    };

    /**
     * new Handler() is created during field initialisation on the main thread, so onChange runs
     * there, where the adapter may be updated.
     */
    private class PContactObserver extends ContentObserver {

        public PContactObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Rereads the whole list from the DAO instead of applying only the change.
            mList = dao.getPContactList();
            mAdapter.notifyDataSetChanged();
        }

    }

}
