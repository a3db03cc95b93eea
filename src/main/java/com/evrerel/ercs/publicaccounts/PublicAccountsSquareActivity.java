/*
 * Shows the public accounts for the group id stored in preferences and opens the details of a
 * tapped account. onCreate starts the request at once through startLoadPContact, and the reply
 * reaches loadDataCompleted through DispatchController, with which the activity registers in
 * onStart. A successful, non-empty reply fills mList for the inner adapter, and an empty one shows
 * the blank text. A failed one shows an error text that loads again when tapped. Each row carries
 * its entity as a tag, which the shared click listener reads for the pa_uuid.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PublicAccountsSquareActivity extends Activity implements
		PublicAccountCallback {

	public Context mContext;
	public IPublicAccountAPI mApi;
	public PublicAccountAPIFactory mFactory;
	private ListView mListView;
	/**
	 * Accounts shown by the adapter; null until the first successful, non-empty reply.
	 */
	private LinkedList<PublicAccountsEntity> mList;
	private TextView mTextView;
	private TextView mBackSpace;
	private ListItemAdapter mAdapter;

	private View mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_public_accounts_square);

		mContext = this.getApplicationContext();
		mFactory = PublicAccountAPIFactory.getInstance();
		mApi = mFactory.getAPI();

		mBackSpace = ((TextView) this.findViewById(R.id.tv_search_back));
		mBackSpace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mLoadingView = this.findViewById(R.id.include_layout_loading);

		mListView = (ListView) this.findViewById(R.id.accounts_list);
		mTextView = (TextView) this.findViewById(R.id.blank_text1);
		mAdapter = new ListItemAdapter();
		startLoadPContact();

		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UEProbAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UEProbAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		DispatchController.getInstance().register(TAG_GET_PUBLIC_LIST, this);
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
		// The key stays 0 for an empty map, as when startLoadPContact catches an exception, and
		// with several entries the last one iterated wins. Example: a reply map that holds only
		// the list under TAG_GET_PUBLIC_LIST yields the key TAG_GET_PUBLIC_LIST.
		int key = 0;
		Iterator<Map.Entry<Integer, Object>> ite = map.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<Integer, Object> entry = ite.next();
			Object obj = entry.getKey();
			key = Integer.parseInt(String.valueOf(obj));
		}

		mLoadingView.setVisibility(View.GONE);

		if (resCode == CODE_SUCCESS) {
			mListView.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			// Only TAG_GET_PUBLIC_LIST is handled; any other key leaves the list visible with its
			// previous data.
			switch (Integer.valueOf(key)) {
			case TAG_GET_PUBLIC_LIST:
				Object obj = map.get(TAG_GET_PUBLIC_LIST);
				// A null or empty list hides the list and shows the blank text, and mList keeps
				// its previous contents.
				if (obj != null && ((LinkedList<PublicAccountsEntity>) obj).size() > 0) {
					mList = (LinkedList<PublicAccountsEntity>) map.get(TAG_GET_PUBLIC_LIST);
					mAdapter.notifyDataSetChanged();
				} else {
					mListView.setVisibility(View.GONE);
					mTextView.setVisibility(View.VISIBLE);
				}
				break;
			}
		} else {
			mListView.setVisibility(View.GONE);
			mTextView
					.setText(getString(R.string.public_accounts_square_getdata_err));
			mTextView
					.setTextColor(getResources().getColor(
							R.color.public_c_text_detail_list3));
			mTextView.setVisibility(View.VISIBLE);
			// Tapping the error text starts a new load and attaches the adapter again.
			mTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadPContact();
					mListView.setAdapter(mAdapter);
				}
			});
		}

	}

	private void startLoadPContact() {
		mLoadingView.setVisibility(View.VISIBLE);
		// Asks for the first page of twenty. The group id is read from preferences on each call,
		// with an empty default when none is stored.
		int pagesize = 20;
		int pagenum = 1;
		int order = 1;
		// If the request throws, it is logged and reported as a failed load, which hides the
		// loading view and shows the error text with a retry.
		try {
			mApi.getPublicList2(
					RCSSharedPreferences.getString("group_id", ""),
					pagesize, pagenum, order);
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			loadDataCompleted(0, new HashMap<Integer, Object>());
		}
	}

	private class ListItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is passed in.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.public_accounts_square_item, null);
			}

			// getItem returns null while mList is null, but getCount is then 0, so the list asks
			// for no rows.
			PublicAccountsEntity mItem = (PublicAccountsEntity) getItem(position);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.conv_portrait);
			ImageManager.from(PublicAccountsSquareActivity.this).displayImage(
					icon, mItem.getLogo(), -1);
			TextView name = (TextView) convertView.findViewById(R.id.conv_name);
			name.setText(mItem.getName());

			// mItemClickListener reads the entity stored here as the tag; a single listener
			// instance serves all rows.
			convertView.setTag(getItem(position));
			convertView.setOnClickListener(mItemClickListener);

			return convertView;
		}

	}

	/**
	 * Opens the details activity for the tapped row's account and passes its pa_uuid.
	 */
	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PublicAccountsSquareActivity.this,
					PublicAccountsDetailsActivity.class);
			intent.putExtra("pa_uuid",
					((PublicAccountsEntity) v.getTag()).getPa_uuid());
			PublicAccountsSquareActivity.this.startActivity(intent);
		}
	};
}
