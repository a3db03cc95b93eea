/*
 * Shows the mails of one account (currentUuid) and one folder index (currentType) in a
 * pull-to-refresh list, with popups for switching account and folder. Requests marked NATIVE read
 * the local mail database at once on the calling thread. Other requests run in MailListLoadThread,
 * which calls ReceiveHandler and posts its result to uiHandler. Both paths end in updateBasePage,
 * which merges results into the shared receiveList, keeps it sorted newest first and drives the
 * list's refresh and load-more indicators. Each switch of account or folder, and each resume, runs
 * initRefreshState and then initPageState.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.adapter.BlankAdapter;
import com.evrerel.ercs.mail.adapter.DefaultMailAdapter;
import com.evrerel.ercs.mail.adapter.MailSearchResultAdapter;
import com.evrerel.ercs.mail.adapter.selectItemAdapter;
import com.evrerel.ercs.mail.adapter.selectTypeAdapter;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.mail.handler.SendHandler;
import com.evrerel.ercs.mail.interf.OnMailUpdateInterface;
import com.evrerel.ercs.plugincenterplat.plugincenter.RefreshListView;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements both the send and the draft callbacks, so that a finished send or draft reloads the
 * sent or draft folder while that folder is on screen.
 */
public class MailBaseMoreActivity extends Activity implements SendHandler.OnSendListener, WriteMailActivity.OnDraftListener {
	
	/**
	 * Set from getParent() in onCreate, so intents, resources and the provider manager all use the
	 * hosting activity rather than this one.
	 */
	private Context mContext;
	private LinearLayout mainLayout,titleLayout;
	private EditText mail_list_index_search_input;
	private TextView mailTitle;
	private ImageView mail_shadow,mail_list_index_clear;
	
	//接收邮件
	private RefreshListView receiveListView;
	private DefaultMailAdapter receiveAdapter;
	private ReceiveHandler receiveHandler;
	private SendHandler sendHandler;
	/**
	 * This one list object is shared with every DefaultMailAdapter built later, so clear() empties
	 * whatever adapter is showing; background threads read its size, and the merge paths change it
	 * inside synchronized blocks.
	 */
	private List<MailEntity> receiveList;
	/**
	 * Together with currentType this is the key each load result is checked against before it may
	 * touch receiveList.
	 */
	private String currentUuid;
	private int currentType;
	/**
	 * Number of mails shown at the last resume; page init and load threads read max(30, lastSize)
	 * rows, so with 45 mails shown a reload asks for 45 rather than 30. It is reset to 0 on a
	 * folder or account switch.
	 */
	private int lastSize;

	//搜索框
	private LinearLayout searchLayout;
	private MailSearchResultAdapter mailsearchAdapter;
	private List<MailEntity> searchList;
	private ListView searchListView;
	
	/**
	 * Holds at most one thread per (uuid, folder, action) key; startThread reuses a slot once its
	 * thread has ended, and initRefreshState reads it to restore the spinners.
	 */
	private List<MailListLoadThread> refreshThreads;
	
	//pop选择
	private PopupWindow quitPopWindow;
	private ListView quitListView;
	private selectTypeAdapter selectAdapter;
	private PopupWindow switchPopWindow;
	private ListView switchListView;
	private selectItemAdapter typeAdapter;

	/**
	 * Codes carried in Message: what is the source (NATIVE or INTERNET) or the result (LOADSUCCESS
	 * or LOADNULL), arg2 is the action (REFRESH, GETMORE or PAGEINIT), and arg1 is the folder
	 * index.
	 */
	private final int CONNECTSHOW = 13;
	private final int NATIVE = 14;
	private final int INTERNET = 15;
	private final int LOADSUCCESS = 16;
	private final int LOADNULL = 17;

	/**
	 * Also stored as a thread's arg2, where they choose between onRefreshComplete and
	 * onDoMoreComplete on the list.
	 */
	public final static int REFRESH = 18;
	public final static int GETMORE = 19;
	/**
	 * Only used with NATIVE: it reloads the top of the folder from the database and replaces the
	 * list.
	 */
	private final int PAGEINIT = 20;

	/**
	 * When non-empty at onResume the activity switches to this account and resets it to "", so
	 * each assignment causes a single switch.
	 */
	public static String changeUUid = "";

	/**
	 * True from onCreate or onResume until onPause; MailUIUpdateHandler drops every message while
	 * it is false.
	 */
	public static boolean isActive = false;

	/**
	 * Holds a single "no data" row and is swapped in whenever the current folder turns out empty.
	 */
	private BlankAdapter blank=null;

	private MyLogger logger = MyLogger.getLogger(this.getClass().toString());

	private Dialog backDialog;

	/**
	 * Background-priority looper behind mailUIUpdateHandler; it is quit in onDestroy.
	 */
	private HandlerThread updateloader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_base_change);

		mContext = getParent();
		isActive = true;
		//获取默认的邮件帐号
		currentUuid = MailConfigDO.getFirstUid();//将本地存储的uid赋给currentUuid,即配置邮件中的本地uid
		// Each account opens on its own inbox folder index.
		currentType = MailConfigDO.getInstance(currentUuid).getInboxIndex();
		logger.d("onCreate");

//		设置写邮件、添加帐号、选择帐号等界面元素的监听
		registListener();
//		InitViewPager接收邮件的主类
		InitViewPager(currentType);
		//MailListLoadThread的list集
		refreshThreads = new ArrayList<MailListLoadThread>();
		//启动用于邮件界面更新的HandlerThread
		updateloader = new HandlerThread("mail_update_loader", Process.THREAD_PRIORITY_BACKGROUND);
		// The thread is started before getLooper(), because a HandlerThread has no looper until it
		// is running.
		updateloader.start();
		mailUIUpdateHandler = new MailUIUpdateHandler(updateloader.getLooper());
		//空页面BlankAdapter类型的List
		List<String> blanklist = new ArrayList<String>();
		blanklist.add(mContext.getResources().getString(R.string.mail_list_nodata));
		blank = new BlankAdapter(blanklist);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.d("mail base more on resume");
		//初始化邮件更新回调
		if(onMailUpdateListener == null){
			initListener();
		}
		//对currentUid currentType 做修改。
		if(changeUUid!=null && !changeUUid.equals("")){
			currentUuid = changeUUid;
			changeUUid = "";
			MailConfigDO mailConfig = MailConfigDO.getInstance(currentUuid);
			String[] strAddresses = MailConfigDO.getAllAddress();
			if(strAddresses != null && mailConfig != null){
				for (int i = 0; i < strAddresses.length; i++) {
					if (strAddresses[i].equals(mailConfig.getMailAddress())) {
						changeDefaultMail(i);
						break;
					}
				}
			}
		}
		
		//激活主页面
		isActive = true;
		//设置邮件列表lastSize
		lastSize = receiveList.size();
		//需要时重置帐号列表并切回第一个帐号
		if(MailGlobal.bNeedQuit){
			MailConfigDO[] mailConfigs = MailConfigDO.getAllInstance();
			if(mailConfigs!=null&&mailConfigs.length!=0){
				MailGlobal.bNeedQuit = false;
				String[] adapterData = MailConfigDO.getAllAddress();
				int[] num = MailConfigDO.getAllUnread();
				if(adapterData!=null){
					selectAdapter = new selectTypeAdapter(adapterData,num,0);
					quitListView.setAdapter(selectAdapter);
				}
				currentUuid = MailConfigDO.getFirstUid();
				changeDefaultMail(0);
			}else{
				MailGlobal.bNeedQuit = false;
			}
		}

		// Spinner state is restored first from any running thread for this folder, then
		// initPageState may start a new load.
		initRefreshState();
		initPageState();
		//清空未读列表
		if(MailGlobal.listNoRead!=null){
			synchronized(MailGlobal.listNoRead){
				MailGlobal.listNoRead.clear();
			}
		}
		UEProbAgent.onResume(mContext);
		YouMeng.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		UEProbAgent.onPause(mContext);
		YouMeng.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SendHandler.release();
		// The static handler is nulled only if it still runs on this activity's looper, so one
		// created by a newer instance stays in place; the looper is then quit.
		if(mailUIUpdateHandler != null && mailUIUpdateHandler.getLooper() == updateloader.getLooper()){
			mailUIUpdateHandler = null;
		}
		updateloader.quit();
	}
	
	private OnMailUpdateInterface onMailUpdateListener = null;
	
	private void initListener(){
		onMailUpdateListener = new OnMailUpdateInterface() {

			//新的接收邮件回调
			public void showMail(final List<MailEntity> list, int type) {
				receiveListView.post(new Runnable() {
					@Override
					public void run() {
						//add refresh mail list operate to the listview
						if(list!=null && list.size()>0){
							if(list.get(0).getMailType() == currentType&&list.get(0).getUuid().equals(currentUuid)){
								// An empty list means the blank adapter may be showing, so the
								// real adapter is put back before mails are added.
								if(receiveList.size() == 0 && list!=null && list.size()>0){
									receiveListView.setAdapter(receiveAdapter);
								}
								synchronized (receiveList) {
									for(int i=0;i<list.size();i++){
//										 小心，这个contain判断是靠MailEntity.equals的
//										receiveList是现在或以前的邮件里查看与传过来的list中的邮件是否一致,不是传过来刷新的邮件列表。
										if(!receiveList.contains(list.get(i))){
											receiveList.add(list.get(i));
										}
									}
									// Re-sorting after appending keeps the newest mail at index 0,
									// which getRefreshDataFromNative relies on.
									Collections.sort(receiveList,mailSort);
								}
								receiveAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}

			// Connection errors go through uiHandler with CONNECTSHOW and the status in arg1,
			// where they become a login screen or a toast.
			public void doConnectError(int status,final MailConfigDO mailConfig){
				Message returnMsg = uiHandler.obtainMessage();
				returnMsg.obj = mailConfig;
				returnMsg.what = CONNECTSHOW;
				returnMsg.arg1 = status;
				uiHandler.sendMessage(returnMsg);
			}
		};
	}
//	根据当前帐号和文件夹的加载线程状态设置列表的刷新状态
	private void initRefreshState(){
		for(int i=0;i<refreshThreads.size();i++){
			MailListLoadThread thread = refreshThreads.get(i);
			String uuid = thread.uuid;
			int typeTmp = thread.type;
			if(uuid.equals(currentUuid) && typeTmp == currentType){
				if(thread.isAlive()){
					if(thread.arg2 == REFRESH){
						receiveListView.beginRefreshingState();
					}else{
						receiveListView.beginDoMoreState();
					}
				}else{
					if(thread.arg2 == REFRESH){
						receiveListView.onRefreshComplete(false);
					}else{
						receiveListView.onDoMoreComplete(false);
					}
				}
				return;
			}
		}

		receiveListView.onRefreshComplete(false);
	}
//  判断是否需要pull数据上来并再初始化
	private void initPageState(){
		Boolean isMailExist = MailProviderManager.getInstance(mContext).isMailExist(currentUuid, currentType);
		if(!isMailExist){
			receiveList.clear();
			receiveListView.setAdapter(blank);
			//判断POP3 && INBOX 邮箱类型
			MailConfigDO mailConfig = MailConfigDO.getInstance(currentUuid);
			if(mailConfig!=null){
				if(!mailConfig.isPop3()&&currentType!=0){
					receiveListView.beginRefreshingState();
					startThread(INTERNET, REFRESH,currentType);
				}else{
					int inboxIndex = mailConfig.getInboxIndex();
					if(currentType == inboxIndex){
						receiveListView.beginRefreshingState();
						startThread(INTERNET, REFRESH,currentType);
					}else{
						startThread(NATIVE, PAGEINIT,currentType);
					}
				}
			}
		}else{
			// Mail already stored locally: the page is filled from the database with no server
			// call.
			startThread(NATIVE, PAGEINIT,currentType);
		}
	}

	/**
	 * The type argument only sets up the first adapter; later switches build their own.
	 */
	private void InitViewPager(int type){

		LayoutInflater inflater = getLayoutInflater();

		View header = inflater.inflate(R.layout.plugincenter_listview_header, null);
		View footer = inflater.inflate(R.layout.plugincenter_listview_footer, null);

		receiveListView = new RefreshListView(mContext, header, footer, blank, false);
		receiveListView.setSelector(new ColorDrawable(0));
		receiveListView.setFooterDividersEnabled(false);
		
		// Created here, so every adapter built later wraps this same list.
		receiveList = new java.util.ArrayList<MailEntity>();
		receiveAdapter = new DefaultMailAdapter(receiveList,type,currentUuid);

		mainLayout = (LinearLayout) this.findViewById(R.id.mail_main_linearLayout);
		mainLayout.addView(receiveListView);
		
		titleLayout = (LinearLayout) this.findViewById(R.id.mail_base_show_lay);
		mailTitle = (TextView) this.findViewById(R.id.mail_base_show_title);
		mailTitle.setText(R.string.mail_base_indicator_receive);

		View ContentView = getLayoutInflater().inflate(R.layout.mail_main_switch_pop, null, true);
		switchPopWindow = new PopupWindow(ContentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
		switchPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
		switchPopWindow.setOutsideTouchable(true);
		
		titleLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if(!switchPopWindow.isShowing()){
					// Folder names are read again each time the popup opens; if they are null, the
					// previous typeAdapter is kept.
					String[] adapterData = MailConfigDO.getInstance(currentUuid).getmFolderNames();
					if(adapterData!=null){
						typeAdapter = new selectItemAdapter(adapterData, currentType);
					}
					switchListView.setAdapter(typeAdapter);

					switchPopWindow.showAsDropDown(v, Utility.dip2px(MailBaseMoreActivity.this, 8), Utility.dip2px(MailBaseMoreActivity.this, 10));
				}
			}
		});
		
		switchListView = (ListView) ContentView.findViewById(R.id.mail_switch_list);
		switchListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				receiveListView.onDoMoreComplete(false);
				// The row position in the folder popup is used directly as the folder index and as
				// the index into the title array.
				currentType    = position;
				typeAdapter.setNum(position);
				receiveList.clear();
				logger.d("position is : "  + position);
				String[] folderNames = MailConfigDO.getInstance(currentUuid).getmFolderNames();
				if(folderNames!=null) {
					mailTitle.setText(folderNames[currentType]);
				}
				// The new adapter is only attached once a successful load finds receiveList empty
				// in updateBasePage.
				receiveAdapter = new DefaultMailAdapter(receiveList,currentType,currentUuid);

				switchPopWindow.dismiss();
				// Zeroed so the page init reads the default 30 rows for the new folder.
				lastSize = 0;
				initRefreshState();
				initPageState();
			}
		});
		
		receiveListView.setonRefreshListener(onRefreshListener);
		receiveListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is the header row, so position n maps to receiveList index n-1;
				// tapping position 3 opens the mail at index 2.
				if(receiveList.size()>0&&position>0&&position <= receiveList.size()){
					//点击草稿了
					if(currentType==MailConfigDO.getInstance(currentUuid).getDraftIndex()){
						MailEntity mail = receiveAdapter.getList().get(position-1);
						Intent intent = new Intent(mContext,WriteMailActivity.class);
						intent.putExtra("id", mail.getMailRemoteId());
						intent.putExtra("uuid", mail.getUuid());
						intent.putExtra("type", 5);
						startActivity(intent);
					}
					else{
						//点击其他文件夹的邮件了
						MailEntity mail = receiveAdapter.getList().get(position-1);
						
						Intent intent = new Intent(mContext,MailReceiveDetailActivity.class);
						intent.putExtra("id", mail.getMailRemoteId());
						intent.putExtra("uuid", mail.getUuid());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			}
		});
		
		receiveListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The same header-offset bounds check; the raw list position is passed on, and
				// true consumes the long press.
				if(receiveList.size()>0&&position>0&&position <= receiveList.size()){
					goToMailBatchActivity(currentType,position);
				}
				return true;
			}
		});
		
		ImageView mailSearch = (ImageView)findViewById(R.id.mail_search_imageView);
		mailSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext,MailChangeSearchActivity.class);
				intent.putExtra("type", currentType);
				intent.putExtra("uuid",currentUuid);
				startActivity(intent);
			}
		});
		
	}
//设置邮件界面的编辑邮件事件，添加邮件帐号事件，选择邮件帐号事件
	private void registListener() {
		ImageView writeImg = (ImageView)this.findViewById(R.id.writeMailImg);
		writeImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A SendHandler is taken for the current account on every tap and given this
				// activity, so onSend fires after the send; onSend releases it.
				sendHandler =SendHandler.getInstance(MailConfigDO.getInstance(currentUuid));
				sendHandler.setSendListener(MailBaseMoreActivity.this);
				Intent writeIntent = new Intent(mContext, WriteMailActivity.class);
				writeIntent.putExtra("uuid", currentUuid);
				writeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(writeIntent);
			}
		});

		//适用于监听邮件发送
		WriteMailActivity.setSendListener(this);
		View ContentView = getLayoutInflater().inflate(R.layout.mail_quit_menu_pop, null, true);
		quitPopWindow = new PopupWindow(ContentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
		quitPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
		quitListView = (ListView) ContentView.findViewById(R.id.mail_quit_list);
		String[] adapterData = MailConfigDO.getAllAddress();
		int[] num = MailConfigDO.getAllUnread();
		// Starts with row 0 selected; the click listener below refreshes the addresses and unread
		// counts before each showing.
		selectAdapter = new selectTypeAdapter(adapterData,num,0);
		quitListView.setAdapter(selectAdapter);
		
		quitListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is taken as an index into MailConfigDO.getAllInstance().
				changeDefaultMail(position);
				quitPopWindow.dismiss();
			}
		});

		//添加帐号的页面跳转
		TextView addText = (TextView) ContentView.findViewById(R.id.mail_add_text);
		addText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MailBaseMoreActivity.this, MailConfigActivity.class);
				startActivity(intent);
				quitPopWindow.dismiss();
			}
		});
		TextView view = (TextView) ContentView.findViewById(R.id.mail_quit_text);
		
		//选择邮件帐号的弹出列表点击事件
		OnClickListener mailClick = new OnClickListener() {
			public void onClick(View v) {
				
				if(selectAdapter == null){
					String[] adapterData = MailConfigDO.getAllAddress();
					int[] num = MailConfigDO.getAllUnread();
					selectAdapter = new selectTypeAdapter(adapterData,num,0);
				}else{
					String[] adapterData = MailConfigDO.getAllAddress();
					int[] num = MailConfigDO.getAllUnread();
					selectAdapter.setList(adapterData);
					selectAdapter.setUnread(num);
				}
				quitListView.setAdapter(selectAdapter);
				if(!quitPopWindow.isShowing()){
					// The offsets are given in dp and converted to pixels for this density.
					quitPopWindow.showAsDropDown(v, Utility.dip2px(MailBaseMoreActivity.this, 8), Utility.dip2px(MailBaseMoreActivity.this, -2.5f));
				}
			}
		};
		ImageView mailSelImageView = (ImageView)findViewById(R.id.mail_sel_imageView);
		mailSelImageView.setOnClickListener(mailClick);
	}
	
	//改变currentUid||currentUid type
	private void changeDefaultMail(int position){
		logger.d("changeDefaultMail");
		selectAdapter.setNum(position);
		if(selectAdapter!=null){
			selectAdapter.notifyDataSetChanged();
		}
		receiveList.clear();
		receiveListView.onDoMoreComplete(false);
		MailConfigDO[] mailConfigs = MailConfigDO.getAllInstance();

		currentUuid = mailConfigs[position].getUuid();
		String[] adapterData = mailConfigs[position].getmFolderNames();
		currentType = mailConfigs[position].getInboxIndex();
		mailTitle.setText(R.string.mail_base_receive);
		receiveAdapter = new DefaultMailAdapter(receiveList, currentType, currentUuid);
		lastSize = 0;
		
		if(adapterData==null){
			// The folder names are only logged below; a placeholder stands in when none are
			// loaded.
			adapterData = new String[]{"正在加载"};
		}
		for (String string : adapterData) {
			logger.e(string);
		}
		
		initRefreshState();
		initPageState();
	}

	/**
	 * Reads up to size rows of this folder from offset 0; page init and the merge in
	 * updateBasePage use it to rebuild the top of the list.
	 */
	private List<MailEntity> getTopDataFromNative(String uuid,int type,int size){
		List<MailEntity> list = MailProviderManager.getInstance(mContext).getMailbyType(uuid, type, 0, size);
		return list;
	}
	
	/**
	 * Passes the time of receiveList[0], the newest mail since the list is kept sorted, or 0 when
	 * the list is empty, with a limit of 10 rows.
	 */
	private List<MailEntity> getRefreshDataFromNative(String uuid,int type){
		MailEntity mailTmp = null;
		if (receiveList.size() > 0){
			mailTmp = receiveList.get(0);
		}

		long time = 0;
		if(mailTmp!=null){
			time =mailTmp.getTime();//获得发信时间
		}
		List<MailEntity> list = MailProviderManager.getInstance(mContext).getRefreshMailbyType(uuid, type, time, 10);
		return list;
	}
	
	//从本地数据库中按当前列表大小偏移查询下一页邮件
	private List<MailEntity> getDataFromNative(String uuid,int type){
		int _offset = receiveList.size();
		List<MailEntity> list = MailProviderManager.getInstance(mContext).getMailbyType(uuid, type, _offset, 30);
		return list;
	}

	@Override
	public void onSend(boolean isSend) {
		final int sendIndex = MailConfigDO.getInstance(currentUuid).getSentIndex();
		if(currentType==sendIndex){
			receiveListView.post(new Runnable() {
				@Override
				public void run() {
					startThread(NATIVE, PAGEINIT,sendIndex);
				}
			});
		}
		SendHandler.release();
	}
	
	//顶部刷新与底部拉取
	private RefreshListView.OnRefreshListener onRefreshListener= new RefreshListView.OnRefreshListener() {
		
		/*
		 * 顶部刷新监听
		 */
		public void onRefresh(RefreshListView listview) {
			//判断POP3 && INBOX 邮箱类型
			int what = NATIVE;
			MailConfigDO mailConfig = MailConfigDO.getInstance(currentUuid);
			if(mailConfig!=null){
				if(!mailConfig.isPop3()&&currentType!=0){
					what = INTERNET;
				}else{
					int inboxIndex = mailConfig.getInboxIndex();
					if(currentType == inboxIndex){
						what = INTERNET;
					}
				}
				logger.d("onRefresh");
				startThread(what, REFRESH,currentType);
			}
		}

		/*
		 * 拉取更多
		 */
		public void onDoMore(RefreshListView listview) {
			int what = NATIVE;
			MailConfigDO mailConfig = MailConfigDO.getInstance(currentUuid);
			if(mailConfig!=null){
				if(!mailConfig.isPop3()&&currentType!=0){
					what = INTERNET;
				}else{
					int inboxIndex = mailConfig.getInboxIndex();
					if(currentType == inboxIndex){
						what = INTERNET;
					}
				}

				getDataFromNative(currentUuid, currentType);
				//当前列表已有的邮件数
				int _offset = receiveList.size();
				//判断是从internet还是native拉发邮件 isHas=true 代表有数据
				Boolean isHas = MailProviderManager.getInstance(mContext).isMailInGetMore(currentUuid, currentType,_offset,30);
				if(isHas){
					what = NATIVE;
				}
				logger.d("onDoMore");
				startThread(what, GETMORE,currentType);
			}
		}
	};

	/**
	 * NATIVE work runs on the calling thread and is ignored unless it targets the current folder.
	 * Any other request starts a MailListLoadThread keyed by account, folder and action, and a
	 * request whose key matches a live thread is dropped.
	 */
	private void startThread(int what,int arg2,int type){
		if(what == NATIVE){
			if(type==currentType){
				List<MailEntity> list = null;
				int wt = LOADNULL;
				if(arg2 == PAGEINIT){
					// Reads max(30, lastSize) rows, so with lastSize 45 the first 45 mails are
					// shown again.
					int size = 30;//每页默认条数
					if(size < lastSize){
						size = lastSize;
					}
					list = getTopDataFromNative(currentUuid, type, size);
					if(list!=null && list.size()>0){
						wt = LOADSUCCESS;
					}
				}else if(arg2 == GETMORE){
					// 拉取更多
					list = getDataFromNative(currentUuid, type);
					if(list!=null&&list.size()>0){
						wt = LOADSUCCESS;
					}
				}else{
					// 顶部刷新
					list = getRefreshDataFromNative(currentUuid, type);
					int size = 0;
					if(list!=null){
						size = list.size();
					}
					if(size > 0){
						wt = LOADSUCCESS;
					}else{
						//没有刷出新邮件：本地列表已有数据时仍按成功处理
						wt = receiveList.size() > 0 ? LOADSUCCESS : LOADNULL;
					}
				}

				// The adapter learns the folder before the data lands, so rows render for the
				// right folder.
				receiveAdapter.setMailType(type);

				updateBasePage(wt, arg2, list);
				
				MailGlobal.notifyMainTabCounter(null);
			}
		}else{	
			for (int i = 0; i < refreshThreads.size(); i++) {
				MailListLoadThread thread = refreshThreads.get(i);
				String uuid = thread.uuid;
				int typeTmp = thread.type;
				int arg2Tmp = thread.arg2;
				// A finished Thread cannot be started twice, so a new thread replaces it in the
				// same slot; a live one means the request is already running.
				if(uuid.equals(currentUuid)&&typeTmp == type&&arg2Tmp == arg2){
					if(!thread.isAlive()){
						MailListLoadThread thread1 = new MailListLoadThread(currentUuid,what,arg2,type);
						refreshThreads.set(i, thread1);
						thread1.start();
					}
					return ;
				}
			}
			MailListLoadThread mailThread = new MailListLoadThread(currentUuid,what,arg2,type);
			refreshThreads.add(mailThread);
			mailThread.start();

		}
	}
	
	/**
	 * 更新默认界面
	 * @param what
	 */
	private void updateBasePage(int what,int arg2,List<MailEntity> updateList){
		// A non-empty result is used when currentType is 0, or when its first mail matches the
		// current folder and account; && binds tighter than ||, so folder 0 passes without the
		// account check.
		if(updateList != null && updateList.size() > 0){
			if(currentType==0||(updateList.get(0)).getMailType() == currentType&&(updateList.get(0)).getUuid().equals(currentUuid)){
				switch (what) {
				case LOADSUCCESS:
					// Replaces the blank adapter when the list was empty, before any rows are
					// added.
					if(receiveList.size() == 0 && updateList!=null){
						receiveListView.setAdapter(receiveAdapter);
					}
					// Page init replaces the list with the result.
					if(arg2 == PAGEINIT){
						synchronized (receiveList) {
							receiveList.clear();
							if(updateList!=null){
								receiveList.addAll(updateList);
								Collections.sort(receiveList,mailSort);
							}
						}
						receiveListView.onDoMoreComplete(false);
						receiveAdapter.notifyDataSetChanged();
					}else if(arg2 == GETMORE||arg2 == REFRESH){
						synchronized (receiveList) {
							if(updateList!=null){
								//防止拉的时候会出现遗漏邮件,对List<Email updatedList>进行新的去重判断
								int count = receiveList.size();
								for(int i=0;i<updateList.size();i++){
									//	 小心，这个contain判断是靠MailEntity.equals的
									//updatedList是现在或以前的邮件里查看与传过来的list中的邮件是否一致,不是传过来刷新的邮件列表。
									if(!receiveList.contains(updateList.get(i))){
										count++;
									}
								}
								List<MailEntity> list2 = getTopDataFromNative(currentUuid, currentType, count);
								if(list2!=null){
									receiveList.clear();
									receiveList.addAll(list2);
									Collections.sort(receiveList,mailSort);
								}
							}
						}
						if(arg2 == GETMORE){
							receiveListView.onDoMoreComplete(false);
						}else{
							receiveListView.onRefreshComplete(false);
						}
						receiveAdapter.notifyDataSetChanged();
					}
					// Runs after every successful merge; on LOADNULL it is skipped only the first
					// time.
					receiveListView.backCurrentView();
					break;
				// Empties the list and shows the blank row; the first LOADNULL skips
				// backCurrentView through isFirst.
				case LOADNULL:
					receiveList.clear();

					if(isFirst){
						isFirst=false;
					}else{
						receiveListView.backCurrentView();
					}
					receiveListView.setAdapter(blank);

					if(arg2 == GETMORE){
						receiveListView.onDoMoreComplete(false);
					}else if(arg2 == REFRESH){
						receiveListView.onRefreshComplete(false);
					}

					break;
				default:
					break;
				}
			}
		}else{
			if(arg2 == GETMORE){
				receiveListView.onDoMoreComplete(true);
			}else if(arg2 == REFRESH){
				receiveListView.onRefreshComplete(false);
			}
		}
	}
	/**
	 * Read and cleared only in the LOADNULL branch, so only that first empty result skips
	 * backCurrentView.
	 */
	boolean isFirst = true;
	/**
	 * 邮件列表按时间倒序排列
	 */
	Comparator<MailEntity> mailSort = new Comparator<MailEntity>(){
		// Sorts by time, newest first: for times 100 and 200 the comparison returns 1 with entity2
		// at 200, so the 200 mail comes first; equal times keep their order.
		public int compare(MailEntity entity1, MailEntity entity2) {
			return entity2.getTime() > entity1.getTime()?1:(entity2.getTime() < entity1.getTime()?-1:0);
		}
	};
	
	/**
	 * The position passed on is the list-view position (header included), along with the folder,
	 * the account and the current list size.
	 */
	private void goToMailBatchActivity(int mailtype,int position){
		Intent intent = new Intent(mContext, MailBatchTextActivity.class);
		Bundle mailBundle = new Bundle();
		mailBundle.putInt("type", mailtype);
		mailBundle.putInt("itemid", position);
		mailBundle.putString("uuid", currentUuid);
		mailBundle.putInt("listsize", receiveList.size());
		intent.putExtras(mailBundle);
		startActivity(intent);
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so every message, load results
	 * included, is handled there.
	 */
	private Handler uiHandler = new Handler(){


		private void goToLoginActivity(MailConfigDO mailConfig) {
			Intent newIntent = new Intent(MailBaseMoreActivity.this, MailLoginActivty.class);
			newIntent.putExtra("uuid", mailConfig.getUuid());
			startActivity(newIntent);
		}

		// CONNECTSHOW carries a connection status; any other message is a load result, dropped
		// unless arg1 equals the current folder, with the account checked later in updateBasePage.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == CONNECTSHOW){
				switch (msg.arg1) {
				//setUnLogin()的Handle
				case ReceiveHandler.AUTHENTICATION_FAILED:
					// A failed login opens the login screen for the account that failed.
					final MailConfigDO mailConfig = (MailConfigDO)msg.obj;
					goToLoginActivity(mailConfig);
					break;
				case ReceiveHandler.NO_NETWORK:
					//网络异常(原refresh)
					Toast.makeText(MailBaseMoreActivity.this,
							getString(R.string.mail_network_error_refresh), Toast.LENGTH_SHORT).show();
					break;
				case ReceiveHandler.OTHER_FAILED:
					//网络异常
					Toast.makeText(MailBaseMoreActivity.this, 
							getString(R.string.mail_conn_other_error), Toast.LENGTH_SHORT).show();
					break;
				}
			}else{
				if(msg.arg1 == currentType){
					List<MailEntity> list = (List<MailEntity>)msg.obj;

					receiveAdapter.setMailType(msg.arg1);

					updateBasePage(msg.what, msg.arg2, list);
					
					MailGlobal.notifyMainTabCounter(null);
				}
			}
		}
	};
	//对应下面全局的监听MailUIUpdateHandler()类。
	public static MailUIUpdateHandler mailUIUpdateHandler;

	/*
	 * 根据MailThread线程，如果有邮件更新，则进行UI更新。
	 */
	public class MailUIUpdateHandler extends Handler {
		public MailUIUpdateHandler(Looper looper){
			super(looper);
		}
//		HandlerThread处理，用于对生成的sql邮件的页面更新。
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Drops messages while the activity is paused; msg.obj must be a non-empty list, since
			// its first mail's account is compared with the current one.
			if(isActive){
				if(((List<MailEntity>)msg.obj).get(0).getUuid().equals(currentUuid)){
					try{
						Message returnMsg = uiHandler.obtainMessage();
						// Only INTERNET messages go on, turned into LOADSUCCESS with the same
						// folder and action.
						if(msg.what == INTERNET){
							returnMsg.obj = msg.obj;
							returnMsg.what = LOADSUCCESS;
							returnMsg.arg1 = msg.arg1;
							returnMsg.arg2 = msg.arg2;
							uiHandler.sendMessage(returnMsg);
						}
					}catch(Exception e){
						MyLogger.getLogger(MailBaseMoreActivity.class.getName()).e("",e);
					}
				}
			}
		}
	}

	/**
	 * Fields are read directly by startThread and initRefreshState to match requests; startThread
	 * only creates it for requests that are not NATIVE.
	 */
	public class MailListLoadThread extends Thread{
		private String uuid;
		private int what;
		private int arg2;
		private int type;

		public String getUuid() {
			return uuid;
		}

		public MailListLoadThread(String uuid,int what,int arg2,int type){
			this.uuid = uuid;
			this.what = what;
			this.arg2 = arg2;
			this.type = type;
		}

		public void run(){
			int size = 30;
			List<MailEntity> list = null;
			// The message is taken up front and filled by whichever branch runs.
			Message returnMsg = uiHandler.obtainMessage();
			if(what == INTERNET){
				receiveHandler = ReceiveHandler.getInstance(uuid, onMailUpdateListener);
				if(arg2 == REFRESH){
					//刷新邮件箱
					try {
						// The list posted afterwards is read back from the local database, max(30,
						// lastSize) rows, not taken from doRefresh.
						receiveHandler.doRefresh(MailConfigDO.getInstance(uuid),true,type);
						if(size < lastSize){
							size = lastSize;
						}
						Log.e("how","size:"+ size + "lastsize:"+lastSize+"max:30");

						//刷新完成后从本地数据库重新读取列表顶部邮件
						list = getTopDataFromNative(uuid, type, size);
						returnMsg.what = LOADSUCCESS;
					} catch (InterruptedException e) {
						MyLogger.getLogger(MailBaseMoreActivity.class.getName()).e("",e);
						logger.d("-----------------hello refresh interrup");
						return ;
					}
				}else{
					//拉取更多
					try{
						// Reads receiveList.size() from this background thread as the server
						// offset.
						list = receiveHandler.doMore(MailConfigDO.getInstance(uuid),receiveList.size(),true,type);
					}catch(InterruptedException e){
						MyLogger.getLogger(MailBaseMoreActivity.class.getName()).e("",e);
						logger.e("-----------------hello more interrup");
						return ;
					}
					// When the server returned mails, the top max(30, lastSize) rows are read from
					// the database in their place.
					if(list!=null && list.size()>0){
						if(size < lastSize){
							size = lastSize;
						}
						list = getTopDataFromNative(uuid, type,size);
					}
					// Success is reported whenever mails are already shown, even with nothing new;
					// an empty result then makes updateBasePage close load-more with true.
					if(receiveList.size() > 0 || (list!=null && list.size() > 0)){
						returnMsg.what = LOADSUCCESS;
					}else{
						returnMsg.what = LOADNULL;
					}
				}
			}
			//更新UI
			returnMsg.obj = list;
			// arg1 is the folder and arg2 the action, which uiHandler and updateBasePage check
			// against the current state.
			returnMsg.arg1 = type;
			returnMsg.arg2 = arg2;
			uiHandler.sendMessage(returnMsg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns false for every key without calling super, so this activity does no default key
		// handling, back included, and reports each key as unhandled.
		return false;
	}

	@Override
	public void onDraftSend(boolean isSend) {
		final int draftIndex = MailConfigDO.getInstance(currentUuid).getDraftIndex();
		if(currentType==draftIndex){
			receiveListView.post(new Runnable() {
				@Override
				public void run() {
					startThread(NATIVE, PAGEINIT,draftIndex);
				}
			});
		}
	}

}
