/*
 * Shows one stored mail message: subject, sender, time, recipient and CC chips, the HTML body in a
 * WebView and an attachment list, plus star, delete, reply, forward and convert-to-task actions.
 * onCreate loads the mail from MailProviderManager, marks it read, binds listeners and fills the
 * views; if the body or attachments are not stored yet, background threads ask ReceiveHandler for
 * them. Results return through onReceiveListener, which posts messages 291 (body), 292 (rebuild
 * attachments) and 293 (failure) to handler, so view updates go through that Handler. A floating
 * badge with the attachment count lives in a separate window and is shown or hidden through
 * mHandler when the scroll view reports crossing its border. InitControlView must run before
 * InitClickControl and InitMailData, because those use loadLayout, ContentView and progressBar,
 * and InitMailData uses imgStar and rMail.
 */
package com.evrerel.ercs.mail.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.adapter.AttachListViewAdapter;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.AttachEntity;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.mail.handler.ReceiveHandler.OnReceiveListener;
import com.evrerel.ercs.mail.view.BorderScrollView;
import com.evrerel.ercs.mail.view.ListViewForScrollView;
import com.evrerel.ercs.mail.view.WebViewForScrollView;
import com.evrerel.ercs.mail.view.WrapLinearLayout;
import com.evrerel.ercs.taskflow.CreateTaskActivity;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.DialogFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;

/**
 * Reads the intent extras "id" (local mail id), "uuid" (account) and "type"; when type is 1, the
 * convert-to-task button and the floating badge are not set up.
 */
public class MailReceiveDetailActivity extends Activity {

	private LinearLayout layoutCC;
	private TextView txtHead, txtSendInfo, txtSender, txtTime,imgStar;
	private ImageView imgCreateTask;
	private RelativeLayout btnAttachView, layout;
	private ProgressBar progressBar,attachProgressBar;
	private ImageView btnAttachExpand;
	private Context context = null;
	private WebViewForScrollView webView;
	private ListViewForScrollView listView = null;
	private MyLogger logger = MyLogger.getLogger(this.getClass().toString());
	/**
	 * Set in onCreate, then replaced by the provider reload in message 292 and in
	 * onActivityResult; the listeners built in InitClickControl capture the onCreate instance
	 * through their parameter instead.
	 */
	private MailEntity mailTmp;
	private List<MailEntity> list = null;
	/**
	 * Filled from the stored mail, from onReceiveAttachment or from a reload; showFloatView reads
	 * it for the badge count.
	 */
	private List<AttachEntity> detailAtts = null;
	private int type;
	private String uuid;
	private String uid;
	/**
	 * Passed to every ReceiveHandler fetch. InitMailData sets it to 0, or to 3 for a non-POP3 mail
	 * that is not fully received; the load-full-mail click reuses whatever value it has.
	 */
	private int flag;
	private View ContentView;
	private PopupWindow replyPopWindow;
	/**
	 * Starts false while the list is visible, so the first click on the attachment header hides
	 * the list and the second one shows it again.
	 */
	private boolean isAttachExpand = false;
	private LinearLayout loadLayout;
	private MailConfigDO mailConfig = null;
	private BorderScrollView scroll;
	private LinearLayout mFloatLayout;
	private WindowManager.LayoutParams mWindowParams;
	private WindowManager mWindowManager;
	private TextView tx;
	/**
	 * What 1 shows and 0 hides the floating badge; the null check covers type 1, where the badge
	 * is never created, and the time after onDestroy has removed it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1 && mFloatLayout != null) {
				mFloatLayout.setVisibility(View.VISIBLE);
			} else if (msg.what == 0 && mFloatLayout != null) {
				mFloatLayout.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Main-thread receiver for the three message codes sent by onReceiveListener, InitMailData and
	 * onActivityResult.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==291)
			{
				MyLogger.getLogger().d("init body");
				String bodyText=(String)msg.obj;
				// A null body only stops the spinner. The WebView stays hidden because
				// onPageFinished, which would reveal it, never runs.
				if (bodyText==null)
				{
					progressBar.setVisibility(View.GONE);
					progressBar.clearAnimation();
				}
				else
				{
					// Content is wrapped by MailGlobal.getWebString; onPageFinished then hides the
					// spinner and shows the WebView.
					bodyText = MailGlobal.getWebString(bodyText);
					webView.loadDataWithBaseURL("http://", bodyText, "text/html", "utf-8", null);					
				}
			}
			else if (msg.what==292)
			{
				MyLogger.getLogger().d("init attachment");

				progressBar.setVisibility(View.GONE);
				progressBar.clearAnimation();
				webView.setVisibility(View.VISIBLE);
 				// Rereads the stored mail by account and remote id, so the list reflects what is
 				// in the database rather than only the callback's list.
 				mailTmp = MailProviderManager.getInstance(getApplicationContext()).
						getMailById(mailConfig.getUuid(),mailTmp.getMailRemoteId());
				detailAtts = mailTmp.getAttachment();
				// With no attachments, the load-full-mail bar is hidden when the mail is already
				// fully received, or when it belongs to the sent folder; otherwise it stays so the
				// user can ask for the full download.
				if (detailAtts == null || detailAtts.size() == 0) {
					int state = mailTmp.getMailState();
					MailState ms = new MailState(state);
					if (!ms.isReceivedFlag())
					{
						if (mailTmp.getMailType() == mailConfig.getSentIndex())
						{
							loadLayout.setVisibility(View.GONE);
						}
					}
					else
					{
						loadLayout.setVisibility(View.GONE);
					}
					MyLogger.getLogger().d("attachment is null");
				} else {
					layout.setVisibility(View.VISIBLE);
					loadLayout.setVisibility(View.GONE);
					attachProgressBar.clearAnimation();
					btnAttachView.setVisibility(View.VISIBLE);
					// Mail in the sent folder shows its list open, with the expanded arrow.
					if (mailTmp.getMailType() == mailConfig.getSentIndex()) {
						listView.setVisibility(View.VISIBLE);
						btnAttachExpand.setBackgroundResource(R.drawable.public_lager_all_arrow3);
					}
					TextView txtNum = (TextView) findViewById(R.id.mail_receive_detail_attach_num);
					txtNum.setText("附件：共" + detailAtts.size() + "个");
					
					// Builds one row map per attachment under the keys name, size and down; for
					// example, three attachments give three maps in the same order as detailAtts,
					// which the adapter also receives.
					List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < detailAtts.size(); i++) {
						Map<String, Object> listItem = new HashMap<String, Object>();
						String fileName = detailAtts.get(i).getName();
						logger.e("The attachment file name is:"+fileName);
						listItem.put("name", fileName);
						listItem.put("size", Utility.getFileSize(detailAtts.get(i).getSize()));
						listItem.put("down", R.drawable.mail_btn_download_pre);
						listItems.add(listItem);
					}
					AttachListViewAdapter photoAdapter = new AttachListViewAdapter(mailConfig, listItems, context, detailAtts, uid);
					listView.setAdapter(photoAdapter);
				}
			}
			else if (msg.what == 293)
			{
				MyLogger.getLogger().d("show toast");
				progressBar.setVisibility(View.GONE);
				progressBar.clearAnimation();
				String value = (String)msg.obj;
				MyLogger.getLogger().d("load failed: " + value);
				Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
				TextView txt = (TextView)findViewById(R.id.txt_mail_receive_loading_attach);
				txt.setText("邮件加载失败");
				findViewById(R.id.mail_receive_loading_attach).setVisibility(View.GONE);
			}
		}

	};
	/**
	 * Order matters: context is set before InitControlView loads the spinner animation, and rMail
	 * is set before InitMailData starts fetches with it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_receive_detail);
		this.context = this;
		InitControlView();
		Bundle bun = getIntent().getExtras();
		uid = bun.getString("id");
		uuid = bun.getString("uuid");
		type = bun.getInt("type");
		mailConfig=MailConfigDO.getInstance(uuid);
		// With no account config, the method returns after the views are bound; rMail stays null
		// and no listeners or data are set.
		if (mailConfig==null)
			return;
		rMail = ReceiveHandler.getInstance(uuid, null);
		rMail.setOnReceiveListener(onReceiveListener);
		mailTmp = MailProviderManager.getInstance(context).getMailById(uuid, uid);
		// A missing mail only logs and shows a toast; no click handlers are attached and the
		// header fields stay empty.
		if (mailTmp == null)
		{
			logger.e("Get mail failed, uid = " + uid + " uuid = " + uuid);
			Toast.makeText(context, "邮件获取失败，未知错误！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			int state = mailTmp.getMailState();
			MailState ms = new MailState(state);
			// The first open clears the new flag. On non-POP3 accounts the SEEN flag is also set
			// on the server in a background thread, while the local state is saved at once either
			// way.
			if (ms.isNewFlag()) {
				if (!MailConfigDO.getInstance(uuid).isPop3())
				{
					new Thread(new Runnable() {
						public void run() {
							rMail.setFlag(MailConfigDO.getInstance(uuid), uid, Flags.Flag.SEEN, true, mailTmp.getMailType());
						}
					}).start();					
				}
				ms.setNewFlag(false);
				mailTmp.setMailState(ms.getMailState());
				MailProviderManager.getInstance(this).updateMail(uuid, mailTmp);
			}
			InitClickControl(mailTmp);
			InitMailData(mailTmp);
			// Only type values other than 1 get the floating badge window.
			if (type != 1)
				InitFloatView();
		}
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
	protected void onDestroy() {
		super.onDestroy();
		logger.e("onDestroy");
		// Removes the overlay window, and nulling the layout makes later mHandler messages do
		// nothing.
		if (mWindowManager != null && mFloatLayout != null) {
			mWindowManager.removeView(mFloatLayout);
			mFloatLayout = null;
		}
	}
	private void InitControlView(){
		logger.e("begin InitControlView");
		listView = (ListViewForScrollView) findViewById(R.id.mail_receive_detail_list);
		layout = (RelativeLayout) findViewById(R.id.mail_receive_detail_attach_layout);
		txtHead = (TextView) findViewById(R.id.mail_receive_detail_head);
		txtSendInfo = (TextView) findViewById(R.id.mail_receive_detail_sendinfo);
		txtSender = (TextView) findViewById(R.id.mail_receive_detail_from);
		txtTime = (TextView) findViewById(R.id.mail_receive_detail_time);
		progressBar = (ProgressBar)findViewById(R.id.mail_receive_loading_pb);
		Animation ani;
		ani = AnimationUtils.loadAnimation(context, R.anim.loading_ani);
		progressBar.startAnimation(ani);
		webView=(WebViewForScrollView)findViewById(R.id.mail_receive_detail_webView);
		loadLayout = (LinearLayout)findViewById(R.id.mail_receive_loading_attach_lay);
		webView.setVisibility(View.GONE);
		// Returning true stops links clicked in the mail body from loading inside the WebView.
		webView.setWebViewClient(new WebViewClient(){  
	        @Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            return true;  
	        }  
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				progressBar.clearAnimation();
				webView.setVisibility(View.VISIBLE);
				logger.e("============webview load succeed");
				scroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						showFloatView();
					}
				}, 200);
			}  
		}); 
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		layoutCC = (LinearLayout)findViewById(R.id.mail_receive_detail_cc_layout);
		listView.setVisibility(View.VISIBLE);
		// The reply menu popup is focusable and closes on an outside touch; its three entries are
		// wired in InitClickControl.
		ContentView = this.getLayoutInflater().inflate(R.layout.mail_reply_menu_popup, null,true); 
		replyPopWindow = new PopupWindow(ContentView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true); 
		replyPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
		replyPopWindow.setOutsideTouchable(true); 
	}

	/**
	 * Adds the badge as a separate application window at the bottom left, offset 50 by 180 pixels.
	 * FLAG_NOT_FOCUSABLE keeps key focus on the activity. The badge starts GONE, and a failure to
	 * add the window is only logged.
	 */
	private void InitFloatView() {
		logger.e("============begin InitFloatView");
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mFloatLayout = (LinearLayout) LayoutInflater.from(getApplication()).
				inflate(R.layout.mail_attach_icon_item, null);
		mFloatLayout.setAlpha(0.8f);
		mFloatLayout.invalidate();
		mFloatLayout.setVisibility(View.GONE);
		tx = (TextView) mFloatLayout.findViewById(R.id.mail_attach_float);
		tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolling to the bottom brings the attachment list, which sits under the body,
				// into view.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						scroll.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		mWindowParams.format = PixelFormat.RGBA_8888;
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		mWindowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mWindowParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		mWindowParams.x = 50;
		mWindowParams.y = 180;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		try {
			mWindowManager.addView(mFloatLayout, mWindowParams);
		} catch (Exception e) {
			MyLogger.getLogger("all").e("",e);
		}
	}

	private void showFloatView() {
		// The badge appears only when the window exists, there is at least one attachment and the
		// scroll view reports isOverView; for example, three attachments show " 3".
		if (tx != null && detailAtts != null && detailAtts.size() > 0 && scroll.isOverView()) {
			tx.setText(" " + detailAtts.size());
			mHandler.sendEmptyMessage(1);
		}
	}
	private void hideFloatView() {
		mHandler.sendEmptyMessage(0);
	}
	/**
	 * The mailTmp parameter shadows the field, so every listener here keeps the instance passed in
	 * from onCreate.
	 */
	private void InitClickControl(final MailEntity mailTmp){
		logger.e("begin InitClickControl");
		final RelativeLayout shrinkLayout = (RelativeLayout)findViewById(R.id.mail_receive_detail_s);
		final LinearLayout expandLayout = (LinearLayout)findViewById(R.id.mail_receive_detail_expand_lay);
		expandLayout.setVisibility(View.GONE);
		TextView btnExpand=(TextView) findViewById(R.id.mail_receive_detail_expand_btn);
		TextView btnShrink=(TextView)findViewById(R.id.mail_receive_detail_shrink_btn);
		TextView btnBack=(TextView)findViewById(R.id.mail_receive_detail_back);
		imgStar=(TextView)findViewById(R.id.mail_receive_detail_star);
		TextView imgDelete=(TextView)findViewById(R.id.mail_receive_detail_delete);
		TextView imgReply=(TextView)findViewById(R.id.mail_receive_detail_reply);
		imgCreateTask=(ImageView)findViewById(R.id.mail_to_task_img);
		final MailState ms1;
		int state = mailTmp.getMailState();
		ms1 = new MailState(state);
		// Convert-to-task is offered only when the mail has no task flag yet and the screen was
		// not opened with type 1.
		if (!ms1.isTaskFlag() && type != 1)
			imgCreateTask.setVisibility(View.VISIBLE);
		else
			imgCreateTask.setVisibility(View.GONE);
		btnAttachExpand = (ImageView)findViewById(R.id.mail_receive_detail_attach_expand);
		btnAttachView = (RelativeLayout)findViewById(R.id.mail_receive_detail_attach_view);
		scroll = (BorderScrollView) findViewById(R.id.mail_receive_detail_scroll);
		scroll.setOnMailBorderListener(new BorderScrollView.OnMailBorderListener() {
			@Override
			public void onShow() {
				showFloatView();
			}
			@Override
			public void onHide() {
				hideFloatView();
			}
		});
		disableAutoScrollToBottom();
		attachProgressBar= (ProgressBar)findViewById(R.id.mail_receive_loading_attach);
		// Fully received mail hides the load bar; otherwise the bar shows with its spinner hidden
		// until the user taps it.
		if (ms1.isReceivedFlag())
			loadLayout.setVisibility(View.GONE);
		else
		{
			loadLayout.setVisibility(View.VISIBLE);	
			findViewById(R.id.mail_receive_loading_attach).setVisibility(View.GONE);
		}
		loadLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.mail_receive_loading_attach).setVisibility(View.VISIBLE);
				TextView txt = (TextView)findViewById(R.id.txt_mail_receive_loading_attach);
				txt.setText("正在加载完整邮件");
				// The tap starts the full download on a worker thread; body, attachments and
				// failure come back through onReceiveListener.
				final String mailId = mailTmp.getMailRemoteId();
				new Thread(new Runnable() {
					@Override
					public void run() {
						rMail.getMyMailDetail(MailConfigDO.getInstance(uuid),mailId, flag, mailConfig.getInboxIndex());
					}
				}).start();
			}
		});
		final TextView Reply,ReplyAll,Forward;
		Reply=(TextView) ContentView.findViewById(R.id.mail_receive_detail_reply_textview);
		ReplyAll=(TextView) ContentView.findViewById(R.id.mail_receive_detail_reply_all);
		Forward=(TextView) ContentView.findViewById(R.id.mail_receive_detail_forward);
		imgDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Id 607 is built by onCreateDialog as the delete confirmation.
				showDialog(607);
			}
		});
		btnExpand.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shrinkLayout.setVisibility(View.GONE);
				expandLayout.setVisibility(View.VISIBLE);
				// If the spinner is still showing, its animation is started again after the header
				// swap.
				if (progressBar.getVisibility()==View.VISIBLE)
				{
					progressBar.clearAnimation();
					Animation ani;
					ani = AnimationUtils.loadAnimation(context, R.anim.loading_ani);
					progressBar.startAnimation(ani);
				}
			}
		});
		btnShrink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shrinkLayout.setVisibility(View.VISIBLE);
				expandLayout.setVisibility(View.GONE);	
				if (progressBar.getVisibility()==View.VISIBLE)
				{
					progressBar.clearAnimation();
					Animation ani;
					ani = AnimationUtils.loadAnimation(context, R.anim.loading_ani);
					progressBar.startAnimation(ani);
				}
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});	
		// Toggles the important flag. The label always shows the opposite action: a starred mail
		// shows the cancel-star text. The new state is written to the provider by account and
		// local id.
		imgStar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				logger.e("Star click start");				
				MailProviderManager manager = MailProviderManager.getInstance(context);
				int state = mailTmp.getMailState();
				MailState ms = new MailState(state);
				if (ms.isImportantFlag())
				{					
					ms.setImportantFlag(false);
					imgStar.setText(R.string.mail_mark_star_txt);
				}					
				else
				{
					ms.setImportantFlag(true);
					imgStar.setText(R.string.mail_cancel_star_txt);
				}					
				mailTmp.setMailState(ms.getMailState());
				imgStar.invalidate();
				manager.updateMailState(uuid, uid, ms);
			}
		});
		btnAttachView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				// Because the flag is tested before it flips, a true value shows the list and
				// scrolls to it after 200 ms, and a false value hides it.
				if (isAttachExpand)
				{
					listView.setVisibility(View.VISIBLE);
					scroll.postDelayed(new Runnable() {  
						public void run() {
							scroll.fullScroll(ScrollView.FOCUS_DOWN);
						}  
					}, 200); 
					btnAttachExpand.setBackgroundResource(R.drawable.public_lager_all_arrow3);
				}
				else
				{
					listView.setVisibility(View.GONE);					
					btnAttachExpand.setBackgroundResource(R.drawable.public_lager_all_arrow1);
				}
				isAttachExpand = !isAttachExpand?true:false;
			}
		});		
		imgReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!replyPopWindow.isShowing()) 
				{
					// Opens the reply menu under the reply button, shifted 54 by 3 pixels.
					replyPopWindow.showAsDropDown(v,54,3);
				}
			}
		});
		// Reply and ReplyAll share this listener; the compose screen gets type 1 or 2, the
		// account, the original remote id and the source folder.
		final OnClickListener replyOnclick = new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MailReceiveDetailActivity.this, WriteMailActivity.class);
				Bundle bundle = new Bundle();
				if(view == Reply){
					bundle.putInt("type", 1);
				}else if(view == ReplyAll){
					bundle.putInt("type", 2);
				}else if(view == Forward){
					bundle.putInt("type", 3);
				}
				bundle.putString("uuid", uuid);
				bundle.putString("oldid",mailTmp.getMailRemoteId());
				bundle.putInt("source",mailTmp.getMailType());
				intent.putExtras(bundle);
				startActivity(intent);
				replyPopWindow.dismiss();
			}
		};
		// Forward and create-task ask for confirmation only when the mail is not fully downloaded.
		// intent and dialogTitle live in the listener, so they persist between clicks; bundle is
		// rebuilt on each click so forward extras do not reach the task screen.
		final OnClickListener unfinishClick = new OnClickListener() {
			Intent intent = null;
			String dialogTitle = "";
			Bundle bundle = new Bundle();
			@Override
			public void onClick(View v) {
				bundle = new Bundle();
				if (v == Forward){
					dialogTitle="没有下载完整邮件，是否要转发？";
					intent = new Intent(MailReceiveDetailActivity.this, WriteMailActivity.class);
					bundle.putInt("type", 3);
					bundle.putString("uuid", uuid);
					bundle.putString("oldid",mailTmp.getMailRemoteId());
					bundle.putInt("source",mailTmp.getMailType());
					intent.putExtras(bundle);
					replyPopWindow.dismiss();
				} else if (v == imgCreateTask) {
					dialogTitle="没有下载完整邮件，是否要转为任务?";
					YouMeng.onEvent(MailReceiveDetailActivity.this,"onMailToTask");
					intent = new Intent(MailReceiveDetailActivity.this, CreateTaskActivity.class);
					intent.putExtra("id", uid);
					intent.putExtra("uuid", uuid);
					intent.putExtra("source", 1);
					intent.putExtra("title",mailTmp.getSubject());
					intent.putExtras(bundle);
				}
				// A new confirmation dialog is built on each click; confirming starts the intent
				// prepared in this click.
				Dialog dialog = DialogFactory.getConfirmDialog(MailReceiveDetailActivity.this, "", dialogTitle, "取消",
						"确定", null, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								startActivity(intent);
							}
						});
				dialog.setCanceledOnTouchOutside(false);
				// Rereads the stored state, because the captured mailTmp is not the instance that
				// the reload in message 292 replaces.
				MailEntity mail = MailProviderManager.getInstance(context).getMailById(uuid, uid);
				MailState state = new MailState(mail.getMailState());
				// Fully received or sent mail skips the dialog and opens the target screen at
				// once.
				if (state.isReceivedFlag() || mail.getMailType() == mailConfig.getSentIndex()){
					startActivity(intent);
				}else{
					dialog.show();
				}
			}
		};
		Reply.setOnClickListener(replyOnclick);
		ReplyAll.setOnClickListener(replyOnclick);
		Forward.setOnClickListener(unfinishClick);
		imgCreateTask.setOnClickListener(unfinishClick);
	}
	/**
	 * Adds one single-line name chip per entry. toAddress must be at least as long as toNames, and
	 * the names are replaced in place by MailGlobal.getMyName before display.
	 */
	private void AddTextView(WrapLinearLayout layout, String[] toNames,
			String[] toAddress) {
		logger.e("begin AddTextView");
		if (toNames!= null)
		{
			for (int i = 0; i < toNames.length; i++) {
				toNames[i] = MailGlobal.getMyName(mailConfig,toAddress[i], toNames[i]);
				TextView txtTmp = new TextView(this);
				txtTmp.setTextColor(getResources().getColor(R.color.cor3));
				txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.siz4));
				txtTmp.setGravity(Gravity.CENTER);
				txtTmp.setBackgroundResource(R.drawable.mail_namebg_nm);
				txtTmp.setText(toNames[i]);
				txtTmp.setSingleLine(true);
				layout.addView(txtTmp);
			}
		}
		
	}
	/**
	 * Bridges ReceiveHandler results to handler; the only view code here is the delayed badge
	 * check posted to the scroll view.
	 */
	OnReceiveListener onReceiveListener =  new OnReceiveListener() {
		public void onReceiveBodyText(String body)
		{
			logger.e("onReceiveBodyText callback");
			// A null body still sends 291, with no object, so the spinner stops.
			if (body==null)
			{
				handler.sendEmptyMessage(291);
			}
			else
			{
				Message message=new Message();
				message.what = 291;
				message.obj = body;
				// The body is kept on the in-memory mail only; nothing here saves it to the
				// provider.
				mailTmp.setHtmlBody(body);
				handler.sendMessage(message);
			}
		}
		
		public void onReceiveAttachment(List<AttachEntity> atts)
		{
			logger.d("onReceiveAttachMent callback");
			final Message message= new Message();
			message.what = 292;
			// This list is shown only until message 292 reloads the mail from the provider and
			// takes its attachment list.
			detailAtts = atts;
			mailTmp.setAttachment(detailAtts);
			handler.sendMessage(message);
			// Waits 200 ms, like onPageFinished, so the badge is checked after the layout grows.
			scroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (tx != null && detailAtts!=null && detailAtts.size() > 0 && scroll.isOverView())
					{
						tx.setText(" " + detailAtts.size());
						showFloatView();
					}
				}
			}, 200);
		}
		public void isGetMailDetailOK(boolean isOK, String message)
		{
			logger.d("isGetMailDetailOK callback");
			final Message msg= new Message();
			// Only failures send a message; success shows through the body and attachment
			// callbacks.
			if (!isOK)
			{
				msg.what = 293;
				msg.obj = message;
				handler.sendMessage(msg);
			}
		}
	};
	@SuppressLint("ResourceAsColor")
	private void InitMailData(MailEntity mailTmp) {
		logger.e("begin InitMailData");
		WrapLinearLayout receiverDetailLayout = (WrapLinearLayout) findViewById(R.id.mail_receive_detail_receiver_layout);
		WrapLinearLayout ccDetailLayout = (WrapLinearLayout) findViewById(R.id.mail_receive_detail_cc_layout2);
		String subject = mailTmp.getSubject();
		// A null or empty subject shows a placeholder in its place.
		if (subject==null||subject.equals(""))
		{
			subject = "(无主题)";
		}
		txtHead.setText(subject);
		String fromName = mailTmp.getFromName();
		String fromAddress = mailTmp.getFromAddr();
		fromName = MailGlobal.getMyName(mailConfig,fromAddress, fromName);
		txtSender.setText(fromName);
		Date date = new Date(mailTmp.getTime());
		// The pattern gives year, month, day, hour and minute, each followed by a Chinese unit
		// character.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH点mm分");
		txtTime.setText(sdf.format(date));		
		String[] toString = MailEntity.getSplitNames((mailTmp.getTo()));
		String[] toAddress = MailEntity.getSplitAddresses((mailTmp.getTo()));
		// For sender A and recipients B and C, the summary reads A, the "sent to" text, then B and
		// C joined with the Chinese enumeration comma.
		String sendInfo = fromName + "发送至";
		if (toString != null) {
			for (int i = 0; i < toString.length; i++) {
				toString[i] = MailGlobal.getMyName(mailConfig,toAddress[i],
						toString[i]);
				if (i != 0)
					sendInfo += "、";
				sendInfo += toString[i];
			}
		}
		txtSendInfo.setText(sendInfo);
		// Split again because the loop above overwrote toString with display names; AddTextView
		// applies getMyName to these raw names itself.
		String[] toNames = MailEntity.getSplitNames((mailTmp.getTo()));
		AddTextView(receiverDetailLayout, toNames, toAddress);
		String strCC = mailTmp.getCc();
		// A null or blank CC string hides the whole CC row.
		if (strCC == null || strCC.trim().equals("")) {
			layoutCC.setVisibility(View.GONE);
		} else {
			layoutCC.setVisibility(View.VISIBLE);
			String[] ccNames = MailEntity.getSplitNames((mailTmp.getCc()));
			String[] ccAddress = MailEntity.getSplitAddresses((mailTmp.getCc()));
			AddTextView(ccDetailLayout, ccNames, ccAddress);
		}
		String bodyText=mailTmp.getHtmlBody();
		int state = mailTmp.getMailState();
		final MailState ms = new MailState(state);
		if (ms.isImportantFlag())
			imgStar.setText(R.string.mail_cancel_star_txt);
		else
			imgStar.setText(R.string.mail_mark_star_txt);
		detailAtts = mailTmp.getAttachment();
		flag = 0;
		// POP3 fetches only the top part, and only for inbox mail that is not fully received and
		// has no stored body. Other account types fetch the detail for any mail that is not fully
		// received.
		if (mailConfig.isPop3()) {
			if (mailTmp.getMailType() == mailConfig.getInboxIndex()
					&& !ms.isReceivedFlag()) {
				if (TextUtils.isEmpty(mailTmp.getHtmlBody())) {
					final String mailId = mailTmp.getMailRemoteId();
					new Thread(new Runnable() {
						@Override
						public void run() {
							rMail.getMailTopDetail(MailConfigDO.getInstance(uuid),mailId, flag, mailConfig.getInboxIndex());
						}
					}).start();
				}
			}
		} else {
			if (!ms.isReceivedFlag()) {
				final String mailId = mailTmp.getMailRemoteId();
				// 0 OR 3 gives 3; the worker thread reads the field when it runs, not this local
				// moment.
				flag |= 0x3;
				new Thread(new Runnable() {
					@Override
					public void run() {
						rMail.getImapMailDetail(MailConfigDO.getInstance(uuid),mailId, flag, mailConfig.getInboxIndex());
					}
				}).start();
			}
		}
		// A stored body is shown at once, even before the full download; otherwise the spinner
		// stays until onReceiveBodyText.
		if (ms.isReceivedFlag() || (!TextUtils.isEmpty(mailTmp.getHtmlBody()))) {
			Message message = new Message();
			message.what = 291;
			message.obj = bodyText;
			handler.sendMessage(message);
		}
		// Attachments are built now only for sent or fully received mail; otherwise they wait for
		// onReceiveAttachment.
		if (mailTmp.getMailType() == mailConfig.getSentIndex()
				|| ms.isReceivedFlag()) {
			Message message = new Message();
			message.what = 292;
			handler.sendMessage(message);
		}
	}
	private ReceiveHandler rMail;
	/**
	 * Deletes through ReceiveHandler using the mail's folder, then closes the screen without
	 * waiting for any result.
	 */
	private void deleteHandle() {
		rMail.deleteMail(mailConfig, uuid, uid, mailTmp.getMailType());
		finish();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 607 is the only dialog built here; confirming it calls deleteHandle.
		if (id == 607) {
			return DialogFactory.getConfirmDialog(this, "删除确认", "是否删除邮件?",
					"取消", "确定", null, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							deleteHandle();
						}
					});
		} else {
			return super.onCreateDialog(id);
		}
	}
	/**
	 * Result code 610 reloads the mail and rebuilds the attachment list through message 292; if
	 * the mail no longer exists, nothing changes.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if (resultCode == 610){
			final Message message= new Message();
			message.what = 292;
			mailTmp= MailProviderManager.getInstance(context).getMailById(uuid, uid);
			if (mailTmp==null)
				return;
			detailAtts=mailTmp.getAttachment();
			handler.sendMessage(message);
		}
	}
	/**
	 * FOCUS_BEFORE_DESCENDANTS lets the scroll view take focus before its children, so a child
	 * such as the WebView or list gaining focus does not scroll it. The touch listener moves focus
	 * back to the scroll view and returns false, so normal scrolling still happens.
	 */
	private void disableAutoScrollToBottom() {
		scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scroll.setFocusable(true);
		scroll.setFocusableInTouchMode(true);
		scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});
	}
}
