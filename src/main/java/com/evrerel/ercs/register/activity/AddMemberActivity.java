/*
 * Lets the user review, rename or remove the contacts passed in the intent, then submits them as
 * new members of the current group. The list's first row shows the company name read-only, and the
 * remaining rows show one contact each. Tapping complete checks that every name starts with a
 * Latin letter or a character in U+4E00..U+9FA5. If all pass, it posts a JSON body to the
 * "addPersons" request through RegisterTask. A reply with status 1 closes the screen, and status 0
 * shows the server's message. The isFirst and isSending flags stop a second request from starting
 * while one is pending. Touching outside the focused text field hides the keyboard.
 */
package com.evrerel.ercs.register.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.register.asynctask.RegisterTask;
import com.evrerel.ercs.register.callback.RegisterCallback;
import com.evrerel.ercs.util.ExtendedEditText;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends Activity implements OnClickListener {
	private ArrayList<MyContactInfo> mContactInfos;
	/**
	 * sendRequestTask only proceeds while isFirst is true or isSending is false. isSending is set
	 * when a send starts and cleared when the reply arrives or validation fails, so taps during a
	 * pending request are ignored.
	 */
	private boolean isSending = true;
	private boolean isFirst = true;
	private Dialog mLoadingDialog;
	private Button mCompleteBtn;
	private TextView mBackBtn;
	private RegisterAdapter mAdapter;
	private ListView mListView;
	private RelativeLayout mSending;
	/**
	 * Both patterns match exactly one character. isMatcher applies them to a name's first
	 * character.
	 */
	private Pattern pattern1 = Pattern.compile(RULE1);
	private Pattern pattern2 = Pattern.compile(RULE2);
	/**
	 * Set by the scroll listener below. Delete clicks and name write-backs are skipped while the
	 * list moves, because rows are being rebound.
	 */
	private boolean isScrolling = false;
	/**
	 * The list position of the last name field that received ACTION_UP, or -1. getView gives focus
	 * back to that row after each rebind.
	 */
	private int index = -1;
	private final static String PERMISSION = "android.permission.READ_CONTACTS";
	private final static String PACKAGE_NAME = "com.evrerel.ercs";
	private static final String RULE1 = "[a-zA-Z]";
	private static final String RULE2 = "[\\u4e00-\\u9fa5]";
	private TextView addMembersBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLogger.getLogger().d("RegisterEnterpriseActivity中调用oncreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_enterprise);
		initView();
		initData();
	}
	@Override
	protected void onResume(){
		super.onResume();
		UEProbAgent.onResume(this);
	}
	@Override
	protected void onPause(){
		super.onPause();
		UEProbAgent.onPause(this);
	}
	@Override
	public void finish(){
		super.finish();
	}

	private void initView() {
		MyLogger.getLogger().d("RegisterEnterpriseActivity中调用initView");
		mListView = (ListView) findViewById(R.id.lv_phone_contact);
		mCompleteBtn = (Button) findViewById(R.id.complete_btn);
		mCompleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRequestTask();
			}
		});
		mAdapter = new RegisterAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setSelection(0);
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					isScrolling = false;
				} else {
					isScrolling = true;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		mSending = (RelativeLayout) findViewById(R.id.rl_progress);
		mSending.setVisibility(View.GONE);
		addMembersBack = (TextView) findViewById(R.id.add_member_back);
		addMembersBack.setVisibility(View.VISIBLE);
		addMembersBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBackBtn = (TextView)findViewById(R.id.message_img_back);
		mBackBtn.setVisibility(View.GONE);
		mLoadingDialog = DialogFactory.getLoadingDialog(this, getResources()
				.getString(R.string.hint_add_enterprise),false,null);
		hideDialog(mLoadingDialog);
	}

	private void initData() {
		MyLogger.getLogger().d("RegisterEnterpriseActivity中调用initData");
		mContactInfos = new ArrayList<MyContactInfo>();
		// Each passed contact starts marked correct. If the extra is absent the list stays empty,
		// and the adapter's notifyDataSetChanged then disables the complete button.
		ArrayList<ContactInfo> temp = getIntent().getParcelableArrayListExtra("key_to_register_enterprise");
		if (temp != null) {
			for (int i = 0; i < temp.size(); i++) {
				mContactInfos.add(new MyContactInfo(temp.get(i),true));
			}
			MyLogger.getLogger().d(
					"RegisterEnterpriseActivity中调用onActivityResult加了"
							+ temp.size() + "人");
		}
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(0);

	}

	private void hideDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Checks every name and marks failing rows with isCorrect=false. Only when all names pass is
	 * the request sent. Example: names "Li", "3a" and "" mark the second and third rows red, show
	 * a toast, and send nothing.
	 */
	private void sendRequestTask() {
		boolean isMatcher = true;
		if (isFirst || !isSending) {
			RegisterTask mtask = new RegisterTask(new RegisterCallback() {
				@Override
				public void onRegister(String result) {
					MyLogger.getLogger().d(
							"RegisterEnterpriseActivity中注册返回结果result=" + result);
					// Cleared before the reply is parsed, so any outcome allows another tap to
					// retry.
					isSending = false;
					mCompleteBtn.setEnabled(true);
					// An empty result is treated as a network failure.
					if (TextUtils.isEmpty(result)) {
						hideDialog(mLoadingDialog);
						mSending.setVisibility(View.GONE);
						Toast.makeText(
								AddMemberActivity.this,
								getResources().getString(
										R.string.hint_network_error),
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							JSONObject json = new JSONObject(result);
							// A missing "status" or "msg" key throws into the catch, which hides
							// the progress and reports an error. Any status other than 1 or 0 does nothing.
							int status = json.getInt("status");
							String msg = json.getString("msg");
							switch (status) {
							case 1:
								// The success toast appears only when contacts were sent, but the
								// screen closes on status 1 either way.
								if (mContactInfos.size() > 0) {
									Toast.makeText(
											AddMemberActivity.this,
											getResources().getString(
													R.string.send_sms_success),
											Toast.LENGTH_SHORT).show();
								}
								hideDialog(mLoadingDialog);
								mSending.setVisibility(View.GONE);
								finish();
								break;
							case 0:
								hideDialog(mLoadingDialog);
								mSending.setVisibility(View.GONE);
								Toast.makeText(AddMemberActivity.this, msg,
										Toast.LENGTH_SHORT).show();
								break;
							}
						} catch (JSONException e) {
							MyLogger.getLogger().e(e);
							hideDialog(mLoadingDialog);
							mSending.setVisibility(View.GONE);
							Toast.makeText(
									AddMemberActivity.this,
									getResources().getString(
											R.string.hint_network_error),
									Toast.LENGTH_SHORT).show();
						}

					}

				}
			});
			isSending = true;
			isFirst = false;
			JSONObject sumObject = new JSONObject();
			JSONArray memArray = new JSONArray();
			try {
				// The group code comes from the shared preference "group_id", with "" when it is
				// unset.
				sumObject.put("groupcode", RCSSharedPreferences.getString(
						"group_id", ""));
				if (null != mContactInfos && mContactInfos.size() >= 1) {
					for (int i = 0; i < mContactInfos.size(); i++) {
						JSONObject memJsonObj = new JSONObject();
						// A null entry still adds an empty object to personList. Names are
						// serialized even when invalid, because validation only decides whether to
						// send.
						if (mContactInfos.get(i) != null) {
							memJsonObj.put("phone", mContactInfos.get(i).mContactInfo.tele);
							memJsonObj.put("name", mContactInfos.get(i).mContactInfo.name);
							if(TextUtils.isEmpty(mContactInfos.get(i).mContactInfo.name)){
								mContactInfos.get(i).isCorrect = false;
								isMatcher = false;
								
							}else if(!isMatcher(mContactInfos.get(i).mContactInfo.name)){
								mContactInfos.get(i).isCorrect = false;
								isMatcher = false;
								
							}else{
								mContactInfos.get(i).isCorrect = true;
							}

						}
						memArray.put(memJsonObj);
					}
				}
				sumObject.put("personList", memArray);
			} catch (JSONException e) {
				MyLogger.getLogger().e(e);
			}
			// On failure the adapter redraws the failing rows in red from their isCorrect flags,
			// and isSending is reset so the user can fix the names and tap again.
			if(!isMatcher){
				Toast.makeText(AddMemberActivity.this, getResources().getString(R.string.membername_not_correct), Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
				mCompleteBtn.setEnabled(true);
				isSending = false;
			}else{
				// The body has the form {"groupcode":..., "personList":[{"phone":..., "name":...},
				// ...]}.
				mtask.setData(sumObject.toString());
				mtask.execute(URLHandler
						.getRequest("addPersons"));
				// The progress view and dialog stay visible until the callback hides them.
				mSending.setVisibility(View.VISIBLE);
				mLoadingDialog.show();
			}
			
		}

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Pairs a contact with the validation flag that turns its name red. Name edits are written
	 * straight into the wrapped ContactInfo, so the next send uses them.
	 */
	class MyContactInfo {
		ContactInfo mContactInfo;
		boolean isCorrect = true;
		public MyContactInfo(ContactInfo mContactInfo,boolean isCorrect) {
			this.mContactInfo = mContactInfo;
			this.isCorrect = isCorrect;
		}
	}

	/**
	 * Position 0 is the header row, and position p > 0 maps to mContactInfos[p - 1]. Example: with
	 * 3 contacts getCount is 4, and position 2 shows the contact at index 1.
	 */
	private class RegisterAdapter extends BaseAdapter {
		private static final int VIEW_TYPE = 0;
		private static final int CONTACT_TYPE = 1;

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? VIEW_TYPE : CONTACT_TYPE;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return mContactInfos != null ? (1 + mContactInfos.size()) : 1;
		}

		@Override
		public Object getItem(int position) {
			return (position == 0) ? null : mContactInfos.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public void notifyDataSetChanged(){
			// The complete button is enabled only while there is at least one contact.
			if(mContactInfos!=null&&mContactInfos.size()>0){
				mCompleteBtn.setEnabled(true);
			}else{
				mCompleteBtn.setEnabled(false);
			}
			super.notifyDataSetChanged();
			
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			int type = getItemViewType(position);
			ContactInfo mContactInfo = null;
			boolean isCorrect = true;
			ViewHolder mHolder = null;
			// Because each position has a fixed view type, a recycled view always carries a holder
			// built for the same layout.
			if (convertView == null) {
				switch (type) {
				case VIEW_TYPE:
					convertView = LayoutInflater.from(AddMemberActivity.this)
							.inflate(R.layout.register_enterprise_item3, null);
					break;
				case CONTACT_TYPE:
					convertView = LayoutInflater.from(AddMemberActivity.this)
							.inflate(R.layout.register_enterprise_item2, null);
					break;
				}
				mHolder = new ViewHolder(convertView, type);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
				switch (type) {
				case VIEW_TYPE:
					break;
				case CONTACT_TYPE:
					// Runs on a recycled contact row before the listeners below are bound again
					// for the new position.
					mHolder.mContactName.clearTextChangedListeners();
					break;
				}
			}
			if (position > 0) {
				mContactInfo = mContactInfos.get(position - 1).mContactInfo;
				isCorrect = mContactInfos.get(position - 1).isCorrect;
			}
			final ViewHolder mTemp = mHolder;
			switch (type) {
			case VIEW_TYPE:
				break;
			case CONTACT_TYPE:
				if (mContactInfo != null) {
					if(!isCorrect){
						mHolder.mContactName.setTextColor(Color.RED);
					}else{
						mHolder.mContactName.setTextColor(getResources().getColor(
								R.color.cor3));
					}
					mHolder.mContactName.setText(mContactInfo.name);
					mHolder.mContactNum.setText(mContactInfo.tele);
					mHolder.mDel.setVisibility(View.VISIBLE);
					mHolder.mEdit.setVisibility(View.VISIBLE);
					// Each listener captures this row's position. A delete removes index position
					// - 1 and refreshes, so the following rows are rebound with shifted positions.
					mTemp.mDel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!isScrolling){
								mContactInfos.remove(position - 1);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
					// Touching the edit icon resets the red colour, focuses the name field with
					// the keyboard, and moves the cursor to the end of the trimmed text. Returning
					// false lets the touch continue to the view.
					mTemp.mEdit.setOnTouchListener(new OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							mTemp.mContactName.setTextColor(getResources().getColor(
									R.color.cor3));
							if(!mTemp.mContactName.hasFocus()){
								getEditFocus(mTemp.mContactName);
							}
							String username = mTemp.mContactName.getText().toString().trim();
							if (!TextUtils.isEmpty(username)) {
								Selection.setSelection(mTemp.mContactName.getText(),
										username.length());
							}
							return false;
						}
					});
					mTemp.mContactName.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus){
								mTemp.mContactName.setEnabled(true);

								mTemp.mContactName.setTextColor(getResources().getColor(
										R.color.cor3));
								String username = mTemp.mContactName.getText().toString().trim();
								if (!TextUtils.isEmpty(username)) {
									Selection.setSelection(mTemp.mContactName.getText(),
											username.length());
								}
							}else{
								if(!mTemp.mDel.isClickable()){
									String str = mTemp.mContactName.getText().toString().trim();
									mTemp.mContactName.setText(str);
								}
							}

						}
					});
					mTemp.mContactName.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction()==MotionEvent.ACTION_UP){
								index = position;
							}
							return false;
						}
					});
					mTemp.mContactName.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {

						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							// Only the first typed character is checked. Example: typing "3" into
							// an empty field gives length 1 with no match, so a toast shows and
							// the character is deleted. The deletion calls this watcher again with
							// length 0, which stores "" as the name.
							if (!isScrolling) {
								if (s.length() == 1 && !isMatcher(s)) {
									Toast.makeText(AddMemberActivity.this, getResources()
											.getString(R.string.firstname_not_correct), Toast.LENGTH_SHORT).show();
									s.delete(0, 1);
								}
								mContactInfos.get(position-1).mContactInfo.name = mTemp.mContactName.getText().toString().trim();
							}
						}
					});
					// Clearing first and then requesting focus only for the row at index keeps
					// focus on the field the user last touched across data changes.
					mTemp.mContactName.clearFocus();
					if(index != -1){
						if(index == position){
							mTemp.mContactName.requestFocus();
						}
					}
				}
				break;
			}
			return convertView;
		}

		class ViewHolder {
			private EditText mEnterpriseName;
			private ExtendedEditText mContactName;
			private TextView mContactNum;
			private ImageView mDel;
			private ImageView mEdit;

			/**
			 * The header holder fills in and disables the company name. A contact holder only
			 * looks up its views.
			 */
			private ViewHolder(View view, int type) {
				if (view != null) {
					if (type == VIEW_TYPE) {
						mEnterpriseName = (EditText) view
								.findViewById(R.id.et_enter_name);
						mEnterpriseName.setText(ProfileDO.getInstance().companyName);
						mEnterpriseName.setEnabled(false);
					} else {
						mContactName = (ExtendedEditText) view
								.findViewById(R.id.et_username);
						mContactNum = (TextView) view
								.findViewById(R.id.tv_phone);
						mDel = (ImageView) view.findViewById(R.id.iv_delete);
						mEdit = (ImageView) view.findViewById(R.id.iv_edit);
					}
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On ACTION_DOWN outside the focused EditText, the keyboard is hidden and focus cleared.
		// The event is then dispatched normally in both cases.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
				v.clearFocus();
				
				
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Compares the raw touch point against the view's rectangle from getLocationInWindow, with
	 * exclusive edges. Example: a field at (0, 200) sized 300x100 keeps the keyboard for a touch
	 * at (150, 250) and hides it for one at (150, 350). A null or non-EditText view returns false.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		boolean shouldHide = false;
		if (v != null && v instanceof EditText) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getRawX() > left && event.getRawX() < right
					&& event.getRawY() > top && event.getRawY() < bottom) {

				shouldHide = false;
			} else {
				shouldHide = true;
			}
		}
		return shouldHide;
	}

	private void hideSoftInput(IBinder token) {

		// Without a window token there is nothing to hide.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * Focus is requested before showSoftInput, because the keyboard is asked to show for the
	 * focused view.
	 */
	private void getEditFocus(EditText mEditText) {
		mEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, 0);
	}

	private boolean hasPermission() {
		if (getPackageManager().checkPermission(
				PERMISSION, PACKAGE_NAME) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests only the first character, so s must be non-empty; every caller checks for empty text
	 * or length 1 first. Example: "Li3" matches and "3Li" does not.
	 */
	private boolean isMatcher(CharSequence s){
		CharSequence str = s.subSequence(0, 1);
		boolean result1 = pattern1.matcher(str).matches();
		boolean result2 = pattern2.matcher(str).matches();
		if(result1 || result2){
			return true;
		}else {
			return false;
		}
	}
}
