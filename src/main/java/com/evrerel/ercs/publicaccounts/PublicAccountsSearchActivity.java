/*
 * Lets the user search public accounts by keyword and open one from the results. A tap on the
 * search button checks the keyword, hides the keyboard, shows the loading view and asks the API
 * for the first page of ten results. The reply comes back through loadDataCompleted, for which the
 * activity registers with DispatchController in onStart and unregisters in onStop. Each reply
 * replaces mDataList, which the inner adapter reads directly, and a tapped row opens the details
 * activity with that account's pa_uuid.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.bellarix.PublicAccount.sdk.api.DispatchController;
import com.bellarix.PublicAccount.sdk.api.IPublicAccountAPI;
import com.bellarix.PublicAccount.sdk.api.PublicAccountAPIFactory;
import com.bellarix.PublicAccount.sdk.api.PublicAccountCallback;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.util.HashMap;
import java.util.LinkedList;

public class PublicAccountsSearchActivity extends Activity implements
		PublicAccountCallback, View.OnClickListener {

	private static final MyLogger sLogger = MyLogger
			.getLogger("PublicAccountSearchActivity");
	private Button mSearchBtn = null;
	private EditText mSearchKeyET = null;
	private ListView mListView = null;
	private View mLoadingView;
	private TextView mBackTV;
	private View mSearchBar = null;
	private TextView mBlankTV = null;
	private IPublicAccountAPI mApi = null;
	/**
	 * Last search result; it is null until the first successful reply, and each later reply
	 * replaces it as a whole.
	 */
	private LinkedList<PublicAccountsEntity> mDataList = null;
	private ContentAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_accounts_search);
		mApi = PublicAccountAPIFactory.getInstance().getAPI();

		mSearchBar = findViewById(R.id.touch_keypad_txt_bar);
		mBlankTV = (TextView) findViewById(R.id.blank_text);
		mBackTV = (TextView) findViewById(R.id.tv_search_back);
		mBackTV.setOnClickListener(this);

		mSearchBtn = (Button) findViewById(R.id.search_btn);
		mSearchBtn.setOnClickListener(this);

		mSearchKeyET = (EditText) findViewById(R.id.keypad_key_txt);

		mListView = (ListView) findViewById(R.id.accounts_list);
		mAdapter = new ContentAdapter();
		mListView.setAdapter(mAdapter);

		// The position indexes mDataList directly, which matches the adapter's row order.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(PublicAccountsSearchActivity.this,
						PublicAccountsDetailsActivity.class);
				intent.putExtra("pa_uuid", mDataList.get(position).getPa_uuid());

				startActivity(intent);

			}

		});

		mLoadingView = findViewById(R.id.include_layout_loading);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the unregister call in onStop, so the callback is registered only while the
		// activity is started.
		DispatchController.getInstance().register(TAG_GET_PUBLIC_LIST, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DispatchController.getInstance().unregister(TAG_GET_PUBLIC_LIST, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void loadDataCompleted(int resCode, HashMap<Integer, Object> map) {
		// The loading view is hidden on success and on failure alike; on failure, the list and the
		// blank text keep their previous state and only a log line is written.
		mLoadingView.setVisibility(View.GONE);
		if (resCode == CODE_SUCCESS) {
			Object obj = map.get(TAG_GET_PUBLIC_LIST);
			// An empty or null result still replaces mDataList, so the adapter count drops to 0
			// while the blank text is shown.
			mDataList = (LinkedList<PublicAccountsEntity>) obj;
			if (mDataList != null && mDataList.size() > 0) {
				mAdapter.notifyDataSetChanged();
				mBlankTV.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);

			} else {
				mListView.setVisibility(View.GONE);
				mBlankTV.setVisibility(View.VISIBLE);

			}

		} else {
			sLogger.d("fail to getPublicList");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_back:
			onBackPressed();
			break;

		case R.id.search_btn:
			String keywords = mSearchKeyET.getText().toString();
			// An empty keyword shows a hint and sends no request.
			if (TextUtils.isEmpty(keywords)) {
				Toast.makeText(
						getApplicationContext(),
						R.string.public_accounts_search_empty_hint,
						Toast.LENGTH_LONG).show();
			} else {
				// 隐藏虚拟键盘
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(v.getWindowToken(), 0);
				mLoadingView.setVisibility(View.VISIBLE);
				// Asks for the first page with ten results per page; the order value 1 is passed
				// to the API unchanged.
				int pagesize = 10;
				int pagenum = 1;
				int order = 1;
				mApi.getPublicList(keywords, pagesize, pagenum, order);
			}
			break;
		default:
			break;
		}
	}

	private class ContentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is 0 until a result arrives, so the list starts out empty.
			return mDataList != null ? mDataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mDataList != null && mDataList.size() > 0) ? mDataList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			View view = contentView;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (view == null) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.public_accounts_list_item, null);
			}

			ImageView icon = (ImageView) view
					.findViewById(R.id.public_accounts_icon_iv);
			TextView title = (TextView) view
					.findViewById(R.id.public_accounts_title_tv);

			PublicAccountsEntity entity = mDataList.get(position);
			// A null entity leaves the row's icon and title as they were.
			if (entity != null) {
				ImageManager.from(PublicAccountsSearchActivity.this)
						.displayImage(icon, entity.getLogo(),
								R.drawable.app_icon);

				String name = entity.getName();
				title.setText(name);
			}

			return view;
		}
	}
}
