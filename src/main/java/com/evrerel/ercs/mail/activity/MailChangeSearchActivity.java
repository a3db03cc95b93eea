/*
 * Searches one account folder as the user types and lists the matching mails. Each non-empty text
 * change runs doSearch against MailProviderManager and builds a fresh MailSearchResultAdapter.
 * Empty text shows a shadow overlay instead, and touching the shadow closes the screen. Tapping a
 * result opens the detail view, or the mail editor for the drafts folder. onResume reruns the
 * current search and asks for the soft keyboard.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.adapter.MailSearchResultAdapter;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.util.YouMeng;

import java.util.ArrayList;
import java.util.List;

public class MailChangeSearchActivity extends Activity {

	private Context mContext;
	private String currentUuid;
	/**
	 * -1 when the intent has no "type" extra.
	 */
	private int currentType;

	private ListView searchListView;
	private MailSearchResultAdapter mailsearchAdapter;

	private List<MailEntity> searchList;
	
	private FrameLayout mSearchListLayout;

	private ImageView mail_shadow;
	private ImageView mail_list_index_clear;
	private EditText mail_list_index_search_input;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_search_change);
		mContext = this;
		Intent intent = getIntent();
		currentUuid = intent.getStringExtra("uuid");
		currentType = intent.getIntExtra("type", -1);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter exists only after a search has run, so returning to this screen reloads
		// results for the current text.
		if (mailsearchAdapter != null) {
			String mSearchKey = mail_list_index_search_input.getText()
					.toString();
			executeSearch(mSearchKey);
		}
		
		InputMethodManager inputManager = 
			    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard on the search box, which initViews already focused.
		inputManager.showSoftInput(mail_list_index_search_input, 0); 
		
		UEProbAgent.onResume(this);
		YouMeng.onResume(this);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing focus also hides the clear button through the focus listener.
		if (mail_list_index_search_input.hasFocus()) {
			mail_list_index_search_input.clearFocus();
		}
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initViews() {
		mSearchListLayout = (FrameLayout) findViewById(R.id.mail_search_list_layout);
		searchListView = (ListView) findViewById(R.id.mail_search_list);
		mail_shadow = (ImageView) findViewById(R.id.mail_shadow);
		mail_list_index_clear = (ImageView) findViewById(R.id.mail_list_index_clear);
		mail_list_index_search_input = (EditText) findViewById(R.id.mail_list_index_search_input);
		ImageView backSearch = (ImageView) findViewById(R.id.mail_back_search);
		searchListView.setEmptyView(findViewById(R.id.mail_no_result_textView));
		
		showShadow();
		
		backSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mail_list_index_search_input
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						String mSearchKey = mail_list_index_search_input
								.getText().toString();
						if (hasFocus) {
							mail_list_index_clear.setVisibility(View.VISIBLE);
						} else {
							mail_list_index_clear.setVisibility(View.GONE);
						}

						// The shadow returns only when the box is focused and empty; losing focus
						// keeps the current results.
						if (hasFocus && TextUtils.isEmpty(mSearchKey)) {
							showShadow();
						}
					}
				});

		mail_list_index_search_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String mSearchKey = s.toString();
				// Every edit with non-empty text queries the store again, and erasing all text
				// switches back to the shadow.
				if (!TextUtils.isEmpty(mSearchKey)) {
					executeSearch(mSearchKey);
					showSearchList();
				} else {
					showShadow();
				}
			}
		});

		searchListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// searchList is filled by executeSearch, which runs before any result row can
				// exist.
				if (searchList.size() > 0 && position <= searchList.size()) {
					// drafts open in the editor, other mails in the detail view
					if(currentType != MailConfigDO.getInstance(currentUuid).getDraftIndex()) {
						MailEntity mail = searchList.get(position);
						Intent intent = new Intent(mContext,
								MailReceiveDetailActivity.class);
						intent.putExtra("id", mail.getMailRemoteId());
						intent.putExtra("uuid", mail.getUuid());
						startActivity(intent);
					}
					else {
					    MailEntity mail = searchList.get(position);
						Intent intent = new Intent(mContext,
								WriteMailActivity.class);
						intent.putExtra("id", mail.getMailRemoteId());
						intent.putExtra("uuid", mail.getUuid());
						intent.putExtra("type", 5);
						startActivity(intent);
					}
				}
			}
		});

		mail_shadow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MailChangeSearchActivity.this.finish();
				// Returning true consumes the touch, so any touch on the shadow, including the
				// first down, closes the activity.
				return true;
			}
		});

		mail_list_index_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text also fires afterTextChanged, which shows the shadow as well.
				mail_list_index_search_input.setText("");
				showShadow();
			}
		});
		
		// Focusing here fires the focus listener, which shows the clear button and, for empty
		// text, the shadow.
		mail_list_index_search_input.requestFocus();
	}
	
	private void executeSearch(String mSearchKey) {
		if (!TextUtils.isEmpty(mSearchKey)) {
			ArrayList<MailEntity> resultList = doSearch(mSearchKey);
			this.searchList = resultList;
			// When nothing matched, the no-result view is attached again as the list's empty view.
			if (resultList == null || resultList.size() <= 0) {
				searchListView.setEmptyView(findViewById(R.id.mail_no_result_textView));
			}
			mailsearchAdapter = new MailSearchResultAdapter(mContext, resultList,
					mSearchKey, currentType, MailSearchActivity.FILTER_ALL, currentUuid);
			searchListView.setAdapter(mailsearchAdapter);
			mail_shadow.setVisibility(View.GONE);
			searchListView.setVisibility(View.VISIBLE);
		} else {
			mail_shadow.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.GONE);
		}
	}

	private ArrayList<MailEntity> doSearch(String key) {
		// A null or empty key returns null without querying the store.
		if (key == null || key.isEmpty()) {
			return null;
		}
		
		ArrayList<MailEntity> mailSearchList = MailProviderManager.getInstance(this)
				.searchMailByKey(currentUuid, currentType, MailSearchActivity.FILTER_ALL, key);
		return mailSearchList;
	}

	/**
	 * The search list and its container are shown and the shadow hidden; showShadow does the
	 * reverse.
	 */
	private void showSearchList() {
		mail_shadow.setVisibility(View.GONE);
		mSearchListLayout.setVisibility(View.VISIBLE);
		searchListView.setVisibility(View.VISIBLE);
	}

	private void showShadow() {
		mail_shadow.setVisibility(View.VISIBLE);
		searchListView.setVisibility(View.GONE);
		mSearchListLayout.setVisibility(View.GONE);
	}
}
