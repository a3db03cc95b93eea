/*
 * Runs a screen where the user names a new enterprise, enters the creator's name, adds members
 * from the phone contacts and sends all of it as one registration request. mContactInfos holds the
 * creator at index 0 and the members after it. RegisterAdapter shows a header row at list position
 * 0 and maps each later position p to mContactInfos[p-1], so position 1 is the creator. Text
 * watchers in the rows copy typed names into enterName, creatorName and the contact entries.
 * sendRequestTask checks these, marks bad member names red, builds the JSON body and runs
 * RegisterTask, whose callback reads the status and on success stores the account and moves on to
 * login.
 */
package com.evrerel.ercs.register.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.LoginActivity;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.register.asynctask.RegisterTask;
import com.evrerel.ercs.register.callback.RegisterCallback;
import com.evrerel.ercs.util.DESEncrypt;
import com.evrerel.ercs.util.ExtendedEditText;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.DialogFactory;

import java.util.ArrayList;
import java.util.regex.Pattern;

import com.evrerel.ercs.smack.ReconnectionManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* @ClassName: RegisterEnterpriseActivity 
* @Description: (企业号创建类)
*/
public class RegisterEnterpriseActivity extends Activity {
	/**
	 * Checked against PACKAGE_NAME in hasPermission before the contact picker is opened.
	 */
	private final static String PERMISSION = Manifest.permission.READ_CONTACTS;    
	private final static String PACKAGE_NAME = "com.evrerel.ercs";  
	/**
	 * First-character rules for isMatcher: a name is accepted only if its first character matches
	 * RULE1 (an ASCII letter) or RULE2.
	 */
	private static final String RULE1 = "[a-zA-Z]";
	private static final String RULE2 = "[\\u4e00-\\u9fa5]";

	/**
	 * Written by the enterprise-name watcher in the header row; sendRequestTask needs at least two
	 * characters before it sends.
	 */
	private String enterName="";// 企业号名称
	/**
	 * Trimmed copy of the creator field, also written into mContactInfos[0]; it must not be empty
	 * for a send.
	 */
	private String creatorName="";// 管理员
	private String password="";
	private String phonenum="";

	private Button mCompleteBtn;// 完成按钮
	private LinearLayout mFooterViewLayout;
	private ListView mListView;
	private Dialog mLoadingDialog;
	/**
	 * Works with isFirst to gate sendRequestTask: a request goes out on the first attempt, or once
	 * onRegister or a failed name check has set this back to false.
	 */
	private boolean isSending = true;

	//判断是否是第一次请求
	private boolean isFirst = true;
	//定义正则表达式
	private Pattern pattern1 = Pattern.compile(RULE1);
	private Pattern pattern2 = Pattern.compile(RULE2); 
	//判断是否正在滑动列表
	private boolean isScrolling = false; 
	//判断是否从切换企业进入
	private boolean isFromSwitch = false;
	private RegisterAdapter mAdapter;
	/**
	 * Index 0 is the creator; later entries are members appended from the contact picker.
	 */
	private ArrayList<MyContactInfo> mContactInfos;
	private ContactInfo mCreator;
	private RelativeLayout mSending;
	//记录最后点击的成员姓名输入框所在位置
	private  int index = -1;
	private int Flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLogger.getLogger().d("RegisterEnterpriseActivity中调用oncreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_enterprise);
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();  
		UEProbAgent.onResume(this);
		YouMeng.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UEProbAgent.onPause(this);
		YouMeng.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode rather than requestCode. Picked contacts are appended after the
		// existing entries, each marked correct, and then the list redraws and jumps to the top.
		switch (resultCode) {
		case SelectPhoneContactsActivity.RESULT_CODE_TO_REGISTER:
			ArrayList<ContactInfo> temp = data.getParcelableArrayListExtra("key_to_register_enterprise");
			if(temp!=null){
				for (int i = 0; i < temp.size(); i++) {
					mContactInfos.add(new MyContactInfo(temp.get(i), true));
				}
				MyLogger.getLogger().d("RegisterEnterpriseActivity中调用onActivityResult加了"+temp.size()+"人");
			}
			// The overridden notifyDataSetChanged also hides the footer once there is at least one
			// member besides the creator.
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(0);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void initView() {
		MyLogger.getLogger().d("RegisterEnterpriseActivity中调用initView");
		mListView = (ListView)findViewById(R.id.lv_phone_contact);
		mCompleteBtn = (Button) findViewById(R.id.complete_btn);
		// Stays disabled until both header fields hold text; the header watchers turn it on and
		// off.
		mCompleteBtn.setEnabled(false);
		mCompleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendRequestTask();
			}
		});
		// The footer is shown only while the list holds just the creator;
		// RegisterAdapter.notifyDataSetChanged switches it.
		View footerView = LayoutInflater.from(this).inflate(R.layout.register_enterprise_item4,null);
		mFooterViewLayout = (LinearLayout) footerView.findViewById(R.id.footerview);
		mFooterViewLayout.setVisibility(View.VISIBLE);
		mListView.addFooterView(footerView);
		mAdapter = new RegisterAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setSelection(0);


		// Any state other than idle counts as scrolling. While isScrolling is true, the row
		// watchers and click handlers ignore their events, so nothing is written back into the
		// data during a scroll.
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
					isScrolling = false;
				}
				else{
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
		
		RelativeLayout titleBack =(RelativeLayout) findViewById(R.id.rl_titlebar_back);
		RelativeLayout title = (RelativeLayout) findViewById(R.id.rl_titlebar);
		findViewById(R.id.creat_company_title_name).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// isFromSwitch comes from the "from_switch_company" extra; when set, the title bar with a
		// back control replaces the plain one, and onRegister takes the switch path on success.
		if(isFromSwitch){
			titleBack.setVisibility(View.VISIBLE);
			title.setVisibility(View.GONE);
		}

		// Created once here and hidden; sendRequestTask shows it, and onRegister hides it.
		mLoadingDialog = DialogFactory.getLoadingDialog(this, getResources().getString(R.string.hint_create_enterprise), false, null);
		hideDialog(mLoadingDialog);
	}

	private void initData() {
		MyLogger.getLogger().d("RegisterEnterpriseActivity中调用initData");
		mContactInfos = new ArrayList<MyContactInfo>();
		Intent intent = getIntent();
		password = intent.getStringExtra("password");
		phonenum = intent.getStringExtra("account");
		isFromSwitch = intent.getBooleanExtra("from_switch_company", false);
		mCreator = new ContactInfo();
		// The creator entry uses the account phone from the intent and the placeholder name "我"
		// until the creator name field is typed in.
		mCreator.tele = phonenum;
		mCreator.name = "我";
		mContactInfos.add(new MyContactInfo(mCreator, true));
	}

	/**
	 * 隐藏正在显示的对话框
	 * @param mDialog
	 */
	private void hideDialog(Dialog mDialog) {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * 	设置点击到editext外的时候实现键盘消失的功能
	 * 	@param ev  代表点击手机屏幕的事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the start of a press is checked. If focus is on an EditText and the touch falls
		// outside it, the keyboard is hidden and focus is cleared before the event goes on to the
		// views.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				hideSoftInput(v.getWindowToken());
				v.clearFocus();
				// Adapter position 1 is the creator row, and its child index is 1 minus the first
				// visible position. A first visible position of 0 gives child 1, 1 gives child 0,
				// and 2 gives -1, which yields null. Rebinding the view in place shows the latest
				// creator name.
				View view = mListView.getChildAt(1 - mListView.getFirstVisiblePosition());
				if (view != null) {
					mListView.getAdapter().getView(1, view, mListView);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 判断是否需要隐藏软键盘（焦点在EditText上且点击位置在其之外）
	 * @param v  点击屏幕后获取的当前出于Touch状态的view，即与用户交互的view
	 * @param event  代表点击手机屏幕的事件（这里用来获取点击手机屏幕时的坐标）
	 * @return true：是 ； false：否
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {

		// Returns false when nothing has focus or the focused view is not an EditText.
		boolean shouldHide = false;
		if (v != null && (v instanceof EditText)) {

			int[] location = { 0, 0 };
			// The window location is compared with raw screen coordinates, and the bounds are
			// strict, so a touch exactly on an edge counts as outside.
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top
					+ v.getHeight(), right = left + v.getWidth();
			if (event.getRawX() > left && event.getRawX() < right
					&& event.getRawY() > top && event.getRawY() < bottom) {
				// 点击的是 EditText
			} else {
				shouldHide = true;
			}
		}
		return shouldHide;
	}

	/**
	 * 获取InputMethodManager，隐藏软键盘
	 */
	private void hideSoftInput(IBinder token) {
		// Nothing is done when the view has no window token.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	//点击完成按钮之后开始向服务器发送请求
	private void sendRequestTask() {
		// The button is turned off first and turned back on after each validation failure and in
		// onRegister. When the gate below skips the send because a request is still out, it stays
		// off.
		mCompleteBtn.setEnabled(false);
		mAdapter.notifyDataSetChanged();
		MyLogger.getLogger().d("RegisterEnterpriseActivity中调用sendRequestTask");
		// Cleared by any failed name check; at the end it decides whether the request is sent.
		boolean isMatcher = true;
		//判断企业号名称是否为空，长度如果小于2，则不允许提交
		if(!TextUtils.isEmpty(enterName)&&enterName.length()>=2){

			//判断创建者姓名是否为空，为空则不允许提交
			if(TextUtils.isEmpty(creatorName)){
				Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.creator_name_too_small),Toast.LENGTH_SHORT).show();
				mCompleteBtn.setEnabled(true);		
			}
			else{
				//判断第一个字符是否匹配
				if(!isMatcher(creatorName)){
					// A bad creator first character turns the creator row red. The JSON is still
					// built, but the check below refuses the send.
					mContactInfos.get(0).isCorrect = false;
					isMatcher = false;
				}
				// Example: on the first click isFirst is true, so the request is sent; a second
				// click before the answer finds isSending true and does nothing.
				if(isFirst||!isSending){
					//发送请求
					RegisterTask mtask = new RegisterTask(new RegisterCallback() {

						@Override
						public void onRegister(String result) {
							MyLogger.getLogger().d("RegisterEnterpriseActivity中注册返回结果result="+result);
							isSending = false;
							mCompleteBtn.setEnabled(true);
							// An empty response is reported as a network error.
							if(TextUtils.isEmpty(result)){
								hideDialog(mLoadingDialog);
								mSending.setVisibility(View.GONE);
								Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.hint_network_error),Toast.LENGTH_SHORT).show();
							}
							else{
								try {
									// The body must hold an integer "status" and a string "msg". A
									// missing key or bad JSON throws JSONException and ends in the
									// same network error toast.
									JSONObject jbg = new JSONObject(result);
									int status = jbg.getInt("status");
									String msg = jbg.getString("msg");
									// Status 0 shows the server's msg, and status 1 is success.
									// Any other value only turns the button back on and leaves the
									// progress views up.
									switch (status) {
									case 0:
										hideDialog(mLoadingDialog);
										mSending.setVisibility(View.GONE);
										Toast.makeText(RegisterEnterpriseActivity.this, msg, Toast.LENGTH_SHORT).show();
										break;
									case 1:
										Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.register_success),Toast.LENGTH_SHORT).show();
										// On success the phone number is saved as the account, and
										// password, company_id and group_id are reset to empty
										// strings.
										RCSSharedPreferences.putString("account", phonenum);
										RCSSharedPreferences.putString("password", "");
										RCSSharedPreferences.putString("company_id", "");
										RCSSharedPreferences.putString("group_id", "");
										hideDialog(mLoadingDialog);
										mSending.setVisibility(View.GONE);
										// After a company switch, reconnection stops, the contact
										// cache is marked as not updated from the server, and the
										// message service logs out and opens login. Otherwise this
										// screen starts LoginActivity and closes.
										if(isFromSwitch){
											ReconnectionManager.stopReconnection();
											ContactsUtil.getInstance(RegisterEnterpriseActivity.this).setHasUpdateFromServer(false);
											MessageReceiveService.afterLogouted();
											MessageReceiveService.goToLoginActivity();
										}
										else{
											//跳转到登录页面进行登录
											Intent intent = new Intent(RegisterEnterpriseActivity.this,LoginActivity.class);
											startActivity(intent);
											finish();
										}
										break;
									default:
										break;
									}

								} catch (JSONException e) {
									MyLogger.getLogger().e(e);
									hideDialog(mLoadingDialog);
									mSending.setVisibility(View.GONE);
									Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.hint_network_error),Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					// Set before the name checks; the failure branch below sets it back so a
					// corrected retry can go through.
					isSending = true;
					isFirst = false;
					JSONObject sumObject = new JSONObject();
					JSONObject userJsonObj = new JSONObject();
					JSONArray memArray = new JSONArray();
					try {
						userJsonObj.put("name",creatorName.trim());
						userJsonObj.put("phone",phonenum.trim());
						// The password goes out through DESEncrypt.encrypt, not as typed.
						userJsonObj.put("psd",DESEncrypt.encrypt(password));
						userJsonObj.put("corporationName", enterName.trim());
						sumObject.put("userinfo",userJsonObj);
						//把所有的成员转换为JSON数组
						if(mContactInfos!=null&&mContactInfos.size()>1){
							// Members start at index 1 because the creator travels in userinfo.
							// Example: three entries give a personList of two objects, each with a
							// phone and a name, and each member name is checked again here.
							for (int i = 1; i < mContactInfos.size(); i++) {
								JSONObject memJsonObj = new JSONObject();
								if(mContactInfos.get(i)!=null){
									memJsonObj.put("phone",mContactInfos.get(i).mContactInfo.tele);
									memJsonObj.put("name", mContactInfos.get(i).mContactInfo.name);
									// An empty name flags the entry. A non-empty name is flagged
									// or cleared by the first-character rule, so a corrected entry
									// stops being drawn red.
									if(TextUtils.isEmpty(mContactInfos.get(i).mContactInfo.name)){
										mContactInfos.get(i).isCorrect = false;
										isMatcher = false;
									}
									else{
										if(!isMatcher(mContactInfos.get(i).mContactInfo.name)){
											mContactInfos.get(i).isCorrect = false;
											isMatcher = false;
										}
										else{
											mContactInfos.get(i).isCorrect = true; 											
										}
									}
								}
								// A null entry still adds an empty object, so personList keeps one
								// element per member slot.
								memArray.put(memJsonObj);
							}
						}
						sumObject.put("personList",memArray);
					} catch (JSONException e) {
						// A JSON error here is only logged.
						MyLogger.getLogger().e(e);
					}

					// Any flagged name stops the send: the list redraws to show the red names, and
					// the button and the gate are reopened.
					if(!isMatcher){
						Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.membername_not_correct),Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
						mCompleteBtn.setEnabled(true);
						isSending = false;
					}
					else{
						// The message receive service is stopped before registering.
						stopService();
						mtask.setData(sumObject.toString());
						// Posts to the URL that URLHandler gives for "regist". The progress bar
						// and dialog stay up until onRegister hides them on a network error, parse
						// error, status 0 or status 1.
						mtask.execute(URLHandler.getRequest("regist"));
						mSending.setVisibility(View.VISIBLE);
						mLoadingDialog.show();
					}
				}
			}
		}
		else{
			// Reached when the enterprise name is empty or shorter than two characters, for
			// example "A".
			Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.enterprise_name_too_small),Toast.LENGTH_SHORT).show();
			mCompleteBtn.setEnabled(true);
		}
	}

	/**
	 * Used by the edit icon to move focus to a member name field and raise the keyboard.
	 */
	private void getEditFocus(EditText mEditText){
		// 获得焦点
		mEditText.requestFocus();
		//显示输入法   
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, 0); 
	}

	/**
	 * Null or empty text clears the field and shows the default hint; otherwise the trimmed text
	 * is shown with no hint.
	 */
	private void setEditText(String text,EditText mEditText,String defaultString){
		if(TextUtils.isEmpty(text)){
			mEditText.setText("");
			mEditText.setHint(defaultString);
		}else{
			mEditText.setText(text.trim());
			mEditText.setHint("");
		}
	}

	/**
	 * 权限检测
	 */
	private boolean hasPermission(){  
		// Asks the package manager whether PACKAGE_NAME holds READ_CONTACTS.
		return getPackageManager().checkPermission(PERMISSION, PACKAGE_NAME) ==     
				PackageManager.PERMISSION_GRANTED; 
	}	

	/**
	 * 判断第一个字符是否匹配
	 * @param s 被检测的字符串
	 * @return 匹配则为true,不匹配则为false
	 */
	private boolean isMatcher(CharSequence s){
		// Looks only at the first character, so the input must be at least one character long.
		// Example: "Li" gives "L", which matches RULE1, so the result is true; "3a" matches
		// neither rule, so it is false.
		CharSequence firstChar = s.subSequence(0, 1);
		boolean result1 = pattern1.matcher(firstChar).matches();
		boolean result2 = pattern2.matcher(firstChar).matches();

		if(result1||result2){
			return true;
		}
		else{
			return false;
		}
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter is reported as not handled and never reaches the default activity handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}  
	
	/**
	 * 停止消息接收服务
	 */
	private void stopService() {
		// The shared RCSApp flag is cleared before the stop, and nothing is done when it is
		// already false.
		if (RCSApp.isReceiveServiceRunning) {
			RCSApp.isReceiveServiceRunning = false;
			Intent it = new Intent();
			it.setClass(this, MessageReceiveService.class);
			stopService(it);
		}
	}

	/**
	 * Pairs a contact with isCorrect, which getView uses to draw the name red after a failed
	 * check.
	 */
	class MyContactInfo{
		ContactInfo mContactInfo;
		boolean isCorrect = true;
		public MyContactInfo(ContactInfo mContactInfo ,boolean isCorrect){
			this.mContactInfo = mContactInfo;
			this.isCorrect = isCorrect;
		}
	}


	/**
	 * Row 0 is the header with the enterprise and creator name fields, and each later row p shows
	 * mContactInfos[p-1]. Example: two entries give a count of 3 (header, creator, one member),
	 * followed by the footer.
	 */
	private class RegisterAdapter extends BaseAdapter{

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
			// One more than the entries, for the header row.
			return mContactInfos!=null ? mContactInfos.size()+1 : 1 ;
		}

		@Override
		public Object getItem(int position) {
			// The header has no item, so later positions shift down by one.
			return position == 0 ? null : mContactInfos.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			// Overriding here keeps the footer hint in step with each data change: it is shown
			// only when the creator is the only entry.
			if(mContactInfos != null && mContactInfos.size() > 1){
				mFooterViewLayout.setVisibility(View.GONE);
			}
			else{
				mFooterViewLayout.setVisibility(View.VISIBLE);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder mHolder ;
			ContactInfo mContactInfo = null;
			boolean isCorrect = true;
			// Each view type inflates its own layout once, and its holder keeps that layout's
			// views.
			if(convertView == null){
				switch (type) {
				case VIEW_TYPE:
					convertView = LayoutInflater.from(RegisterEnterpriseActivity.this).inflate(R.layout.register_enterprise_item1, null);
					break;
				case CONTACT_TYPE:
					convertView = LayoutInflater.from(RegisterEnterpriseActivity.this).inflate(R.layout.register_enterprise_item2, null);
					break;
				default:	
					break;
				}
				mHolder = new ViewHolder(convertView, type);
				convertView.setTag(mHolder);		
			}
			else{
				mHolder = (ViewHolder) convertView.getTag();
				switch (type) {
				case CONTACT_TYPE:
					// Each bind below adds a new TextWatcher tied to its position, so a reused
					// contact row has its earlier watchers cleared first.
					mHolder.mContactName.clearTextChangedListeners();
					break;

				default:
					break;
				}
			}

			// Position 0 has no contact entry.
			if(position > 0){
				mContactInfo = mContactInfos.get(position-1).mContactInfo;
				isCorrect = mContactInfos.get(position-1).isCorrect;

			}
			final ViewHolder mTemp = mHolder;
			switch (type) {
			case VIEW_TYPE:

				// The header fields are refilled from creatorName and enterName on each bind, so
				// the header shows the stored values.
				setEditText(creatorName,mHolder.mCreatorName,getResources().getString(R.string.enter_creator_name));
				setEditText(enterName, mHolder.mEnterpriseName,getResources().getString(R.string.enter_enterprise_name));

				break;
			case CONTACT_TYPE:
				if(mContactInfo!=null){
					if(!isCorrect){
						mHolder.mContactName.setTextColor(Color.RED);
					}
					else{
						mHolder.mContactName.setTextColor(getResources().getColor(R.color.cor3));
					}
					mHolder.mContactName.setText(mContactInfo.name);
					mHolder.mContactNum.setText(mContactInfo.tele);
					// Position 1 is the creator: its name field is disabled, shows "我" when the
					// name is empty, and has no delete or edit icon.
					if(position == 1){
						mHolder.mContactName.setEnabled(false);
						if(!TextUtils.isEmpty(mContactInfo.name)){
							mHolder.mContactName.setText(mContactInfo.name.trim());
						}
						else{
							mHolder.mContactName.setText("我");
						}
						
						mHolder.mDel.setVisibility(View.GONE);
						mHolder.mEdit.setVisibility(View.GONE);
					}
					else{
						mHolder.mContactName.setEnabled(true);
						mHolder.mDel.setVisibility(View.VISIBLE);
						mHolder.mEdit.setVisibility(View.VISIBLE);
					}

					// 点击del，当前项被删除
					mTemp.mDel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {					
							if(!isScrolling){
								// The creator at position 1 cannot be removed. Position p removes
								// entry p-1; for example, position 3 removes mContactInfos[2].
								// Clicks during a scroll are ignored.
								if (position > 1) {
									mContactInfos.remove(position-1);
									mAdapter.notifyDataSetChanged();
								}
							}
						}
					});

					mTemp.mContactName.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP){
								// The index field records this row's position. The focus restore
								// at the end of getView gives this row focus again after a redraw.
								index = position;
							}
							return false;
						}
					});

					mTemp.mEdit.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Touching the edit icon resets the red color, focuses the field with
							// the keyboard and puts the cursor after the trimmed name. It returns
							// false so the touch carries on.
							mTemp.mContactName.setTextColor(getResources().getColor(R.color.cor3));
							if(!mTemp.mContactName.hasFocus()){
								getEditFocus(mTemp.mContactName);
							}
							String username = mTemp.mContactName.getText().toString().trim();
							if (!TextUtils.isEmpty(username)) {
								Selection.setSelection(mTemp.mContactName.getText(), username.length());
							}						
							return false;
						}
					});

					mTemp.mContactName.setOnFocusChangeListener(new OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// On losing focus, the text is trimmed in place only when the delete
							// icon is not clickable. On gaining focus, the field is enabled, its
							// color is reset and the cursor goes to the end.
							if(!hasFocus){
								if(!mTemp.mDel.isClickable()){
									String str = mTemp.mContactName.getText().toString().trim();
									mTemp.mContactName.setText(str);
								}
							}
							else{
								mTemp.mContactName.setEnabled(true);
								mTemp.mContactName.setTextColor(getResources().getColor(R.color.cor3));								
								String username = mTemp.mContactName.getText().toString().trim();
								if (!TextUtils.isEmpty(username)) {
									Selection.setSelection(mTemp.mContactName.getText(), username.length());
								}
							}				
						}
					});

					mTemp.mContactName.addTextChangedListener(new TextWatcher() {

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

							if(!isScrolling){
								// Only a one-character text is checked. A bad first character is
								// deleted with a toast, which runs this watcher again with empty
								// text. The trimmed field text then becomes the entry's name.
								if (s.length() == 1) {
									//判断第一个字符是否匹配
									if(!isMatcher(s)){
										Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.firstname_not_correct),Toast.LENGTH_SHORT).show();
										s.delete(0, 1);
									}					
								}
								mContactInfos.get(position-1).mContactInfo.name = mTemp.mContactName.getText().toString().trim();
							}
						}
					});

					// 列表重绘后恢复最后点击的姓名输入框的焦点
					mTemp.mContactName.clearFocus();
					// Focus was cleared just before this, so a recycled row does not keep focus
					// from its earlier position; only the recorded row takes it back.
					if( index != -1 && index == position){
						mTemp.mContactName.requestFocus();
					}
				}
				break;
			default:
				break;
			}
			return convertView;
		}

		/**
		 * Holds the header or the contact row views, depending on type. The header watchers and
		 * the add-members click are attached once, when the holder is built, not on each bind.
		 */
		class ViewHolder
		{
			//for type 0
			private EditText mEnterpriseName, mCreatorName;
			private RelativeLayout mSelectView;
			// for type 1
			private TextView mContactNum;
			private ExtendedEditText mContactName;
			private ImageView mDel,mEdit;

			private ViewHolder(View view, int type){
				if(view != null){
					if(type == VIEW_TYPE){
						mEnterpriseName = (EditText) view.findViewById(R.id.et_enter_name);
						mCreatorName = (EditText) view.findViewById(R.id.et_enter_creator_name);
						mSelectView = (RelativeLayout) view.findViewById(R.id.rl_add_members);
						mEnterpriseName.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								// The hint shows only while the field is empty, and the complete
								// button is on only when both header fields hold text.
								if(!isScrolling){
									if("".equals(mEnterpriseName.getText().toString())){
										mEnterpriseName.setHint(getResources().getString(R.string.enter_enterprise_name));
									}else{
										mEnterpriseName.setHint("");
									}
									if(!TextUtils.isEmpty(mEnterpriseName.getText().toString())&&!TextUtils.isEmpty(mCreatorName.getText().toString())){
										mCompleteBtn.setEnabled(true);
									}
									else{
										mCompleteBtn.setEnabled(false);
									}
								}
							}
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {								
							}
							@Override
							public void afterTextChanged(Editable s) {
								if(!isScrolling){
									// Stored as typed; trimming happens only when the JSON body is
									// built.
									enterName = mEnterpriseName.getText().toString();								
								}
							}
						});


						mCreatorName.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								if(!isScrolling){
									if("".equals(mCreatorName.getText().toString())){
										mCreatorName.setHint(getResources().getString(R.string.enter_creator_name));
									}else{
										mCreatorName.setHint("");
									}
									if(!TextUtils.isEmpty(mEnterpriseName.getText().toString())&&!TextUtils.isEmpty(mCreatorName.getText().toString())){
										mCompleteBtn.setEnabled(true);
									}
									else{
										mCompleteBtn.setEnabled(false);
									}
								}	
							}
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {
							}
							@Override
							public void afterTextChanged(Editable s) {
								if(!isScrolling){
									// A single first character that fails isMatcher is deleted;
									// the watcher then runs again with empty text, which clears
									// creatorName. Any other text is trimmed into creatorName and
									// entry 0, and entry 0 loses its red flag.
									if(s.length()==1){
										//判断第一个字符是否匹配
										if(!isMatcher(s)){
											s.delete(0, 1);
											Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.firstname_not_correct),Toast.LENGTH_SHORT).show();
										}
										else{
											creatorName = mCreatorName.getText().toString().trim();
											mContactInfos.get(0).mContactInfo.name = mCreatorName.getText().toString().trim();
											mContactInfos.get(0).isCorrect = true;
										}
									}
									else{
										creatorName = mCreatorName.getText().toString().trim();
										mContactInfos.get(0).mContactInfo.name = mCreatorName.getText().toString().trim();
										mContactInfos.get(0).isCorrect = true;
									}
								}					
							}
						});

						mSelectView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Sends the phone numbers of all current entries, the creator
								// included, as key_selected_uid_list with request code 100; the
								// picked contacts come back through onActivityResult.
								if(!isScrolling){
									if(!hasPermission()){
										MyLogger.getLogger().d("没有读取通讯录的权限");
										Toast.makeText(RegisterEnterpriseActivity.this, getResources().getString(R.string.hint_no_read_contact_permission), Toast.LENGTH_SHORT).show();
									}
									else{
										Intent mIntent = new Intent(RegisterEnterpriseActivity.this, SelectPhoneContactsActivity.class);
										ArrayList<String> data = new ArrayList<String>();
										for (int i = 0; i < mContactInfos.size(); i++) {
											data.add(mContactInfos.get(i).mContactInfo.tele);
										}
										mIntent.putExtra("key_request_from",SelectPhoneContactsActivity.REQ_FROM_REGISTER_ENTERPRISE);
										mIntent.putExtra("key_selected_uid_list", data);
										startActivityForResult(mIntent, 100);
									}
								}
							}
						});
					}
					else{
						// Views of a contact row, used for positions 1 and up.
						mContactName = (ExtendedEditText) view.findViewById(R.id.et_username);
						mContactNum = (TextView) view.findViewById(R.id.tv_phone);
						mDel = (ImageView) view.findViewById(R.id.iv_delete);
						mEdit = (ImageView) view.findViewById(R.id.iv_edit);						
					}
				}
			}
		}
	}

}
