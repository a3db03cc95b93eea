/*
 * Shows the plugin center main page: a paged list of catalogue plugins whose package is not
 * installed, and a grid of the ones that are, both filled from the framework plugin database.
 * onCreate registers for the "update.plugin.list" broadcast and for package add and remove events,
 * then starts the check service. When that service broadcasts back, the receiver rebuilds both
 * lists and chooses which views to show. onStart builds the list adapter, the refresh list with
 * its pull-to-refresh and load-more callbacks, and the grid adapter. Both adapters wrap the same
 * list objects that the scan methods clear and refill in place, so a scan followed by
 * notifyDataSetChanged redraws the screen.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.adapter.PluginGridViewAdapter;
import com.evrerel.ercs.plugincenterplat.adapter.PluginListViewAdapter;
import com.evrerel.ercs.plugincenterplat.download.PluginDownloadSDK;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginCheckService;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginUpgradeDialog;
import com.evrerel.ercs.plugincenterplat.plugincenter.RefreshListView;
import com.evrerel.ercs.plugincenterplat.plugincenter.SafRCSFrameworkDB;
import com.evrerel.ercs.util.FileUtility;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginCenterMainPageActivity extends Activity
{
	/**
	 * Request codes checked in onActivityResult, where a result code of 200 is logged as a normal
	 * finish and anything else as an exception finish.
	 */
	public static final int START_WEBVIEW_PLUGIN_RESULT_CODE = 2000001;
	public static final int START_APK_PLUGIN_RESULT_CODE = 2000002;
	public static final String SAF_RCS_COMPONENT_KEY = "android.intent.category.RCS_PLUGIN";
	// call show action
	public static final String callshowAction = "com.evrerel.ercs.action.mycallshow";
	// bq shop action
	public static final String bqAction = "com.evrerel.ercs.action.bqshop";
	// call fee action
	public static final String callfeeAction = "com.evrerel.ercs.action.mycallfee";
	// circle action
	public static final String circleAction = "com.evrerel.ercs.action.Show_circle";
	public static final String CONTACT_IDSDK = "contact_id_sdk";
	public static final String CONTACT_UID = "contact_uid";

	/**
	 * onCreate always sets the list style, so the list layout and the list branch of onStart are
	 * the paths taken.
	 */
	public static final int PLUGINCENTERMAINPAGE_DISPLAY_STYLE_GRID = 300001;
	public static final int PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST = 300002;

	/**
	 * Static map from plugin code to list item view; onDestroy clears it.
	 */
	public static Map<Long, PluginListViewAdapter.itemView> code_view = new Hashtable<Long, PluginListViewAdapter.itemView>();

	private static int sDisplayStyle;

	private GridView gridView;

	private PluginListViewAdapter mPluginCenterPluginAdapter;
	private PluginGridViewAdapter mPluginGridViewAdapter;
	private LinearLayout listViewParent;
	private TextView textViewNoData;
	private ImageView imageViewLoading;
	private TextView textViewHasDownload;
	private TextView textViewNoDownload;
	private RefreshListView listView;
	private PluginDownloadSDK mDownloadSDK;

	private SafRCSFrameworkDB mSafRCSFrameworkDB;
	private ImageView pluginSearch;
	private Resources mRes;

	/**
	 * Static reference to the current activity, set in onCreate; the close button casts it back to
	 * Activity to finish this page.
	 */
	public static Context mContext;

	/**
	 * The list adapter displays this exact list object, so every scan clears and refills it in
	 * place rather than replacing it.
	 */
	private ArrayList<PluginInfo> pluginListNoExist = new ArrayList<PluginInfo>();
	/**
	 * Installed plugins, shown by the grid adapter; static, so it is shared at class level rather
	 * than held per instance.
	 */
	public static ArrayList<PluginInfo> pluginListExist = new ArrayList<PluginInfo>();

	/**
	 * Plugin codes of the entries in pluginListNoExist, kept in step with it so that duplicates
	 * are detected by code rather than by object equality.
	 */
	private List<Long> pluginCodelistNoExist = new ArrayList<Long>();

	/**
	 * Set true at the end of onCreate and cleared by the next onStart.
	 */
	boolean mIsFirstBoot = false;
	ArrayList<HashMap<String, Object>> mPluginList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Set false for flag 0, then set back to true in the same receiver call, because flag 0 also
	 * takes the rebuild branch.
	 */
	private boolean refreshSuc = true;

	/**
	 * Set in onCreate when the database holds no plugins; the next update broadcast then only
	 * restarts the check service, so the lists are built from the broadcast that follows.
	 */
	private static boolean is_reGetList = false;

	private String TAG = "PluginCenterMainPage";

	/**
	 * Number of plugins in the database; the load-more and refresh paths compare both list sizes
	 * against it to decide whether everything is loaded.
	 */
	private int totalResult;
	private int maxResult = 15;//每次请求返回的信息数
	/**
	 * Count of list pages loaded so far; loadData treats 0 as 1, and load-more uses it to compute
	 * the next start position.
	 */
	private int curResult = 0;

	/**
	 * Volatile because the refresh task's background thread polls it while the receiver sets it on
	 * the main thread.
	 */
	private volatile boolean hasGetServerData = false;
	private ProgressBar bqshopProgressBar;

	/**
	 * Handles the result broadcast from the check service; the "flag" extra reports the outcome,
	 * and a missing extra reads as 0.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("update.plugin.list".equals(action) && is_reGetList){
				is_reGetList = false;
				checkPluginInfo();
			}else if("update.plugin.list".equals(action)){
				// Re-read on every update, because the service may have changed the database
				// contents.
				totalResult = getAllPluginsNumber();//获取数据库中的插件总数

				// A failure only adds a toast; the branch below still rebuilds both lists from
				// whatever the database already holds.
				if(0 == intent.getIntExtra("flag", 0)){ //服务器返回不成功
					refreshSuc = false;
					hasGetServerData = true;
					Toast.makeText(context, R.string.plugin_update_list_failed, Toast.LENGTH_SHORT).show();
				}
				// Any flag value other than 0 or 1 leaves the lists and views untouched.
				if(1 == intent.getIntExtra("flag", 0) ||
						0 == intent.getIntExtra("flag", 0)){//服务器返回后刷新列表
					refreshSuc = true;

					// Clearing the code list as well means scanSafRcsPlugins starts from an empty
					// duplicate set, so page one is rebuilt from cursor position 0.
					pluginListExist.clear();
					pluginListNoExist.clear();
					pluginCodelistNoExist.clear();

					// Loads the first page of up to 15 uninstalled plugins and refills the grid
					// list; curResult 1 makes the next load-more start at position 15.
					scanSafRcsPlugins(0, maxResult);
					scanHasInstallPlugins();
					curResult = 1;
					hasGetServerData = true;
					// Polls every 100 ms until mPluginCenterPluginAdapter exists, because that
					// adapter is created in onStart and is notified below.
					while (null == mPluginCenterPluginAdapter){
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							MyLogger.getLogger("all").e("", e);
						}
					}
					boolean listEmpty = false;
					boolean downloadEmpty = false;
					if(pluginListNoExist.size() == 0){//列表中没数据，显示为空，需要刷新
						listEmpty = true;
						showNoData();
					}else{
						showListview();
						mPluginCenterPluginAdapter.notifyDataSetChanged();//更新列表，显示可下载的数据
					}
					// The grid, its label and both divider lines are shown or hidden together,
					// according to whether any plugin is installed.
					if(pluginListExist.size() != 0){
						gridView.setVisibility(View.VISIBLE);
						textViewHasDownload.setVisibility(View.VISIBLE);
						findViewById(R.id.plugin_gridview_line_bottom).setVisibility(View.VISIBLE);
						findViewById(R.id.plugin_gridview_line_top).setVisibility(View.VISIBLE);
						mPluginGridViewAdapter.notifyDataSetChanged();
					}else{
						downloadEmpty = true;
						gridView.setVisibility(View.GONE);
						textViewHasDownload.setVisibility(View.GONE);
						findViewById(R.id.plugin_gridview_line_bottom).setVisibility(View.GONE);
						findViewById(R.id.plugin_gridview_line_top).setVisibility(View.GONE);
					}
					// The "no download" label is hidden only when both lists are empty.
					if(listEmpty && downloadEmpty){
						textViewNoDownload.setVisibility(View.GONE);
					}else
						textViewNoDownload.setVisibility(View.VISIBLE);
					return;
				}
			}
		}
	};

	/**
	 * Reacts to package installs and removals. It strips the "package:" prefix from the data
	 * string and reloads only when the grid's content disagrees with the event: a newly added
	 * package that the grid lacks, or a removed package that the grid still shows.
	 */
	private BroadcastReceiver install_uninstall_BroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
			{
				String packageName = intent.getDataString().replace("package:","");
				boolean exist = mPluginGridViewAdapter.isExistFromPackageName(packageName);
				if(!exist)
					loadData();
			}else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
			{
				String packageName = intent.getDataString().replace("package:","");
				boolean exist = mPluginGridViewAdapter.isExistFromPackageName(packageName);
				if(exist)
					loadData();
			}
		}
	};

	private boolean isHasCreate = false;

	int i = 0;

	/**
	 * Two worker threads run the refresh and load-more tasks; onDestroy shuts the pool down.
	 */
	private Executor executorImage = Executors.newFixedThreadPool(2);

	/**
	 * Becomes true once every database plugin sits in one of the two lists; RefreshListView
	 * receives it to stop offering more pages.
	 */
	boolean isLoadAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("update.plugin.list");
		registerReceiver(broadcastReceiver, intentFilter);

		IntentFilter iuFilter = new IntentFilter();
		iuFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		iuFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		iuFilter.addDataScheme("package");
		registerReceiver(install_uninstall_BroadcastReceiver, iuFilter);

		sDisplayStyle = PluginCenterMainPageActivity.PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST;

		/* configure main page view type*/
		if (sDisplayStyle == PluginCenterMainPageActivity.PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST)
			setContentView(R.layout.plugincentermainpagelistview);
		else
			setContentView(R.layout.plugincentermainpage);

		mContext = this;
		findViewById(R.id.main_tv_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)mContext).finish();
			}
		});
		mRes = this.getResources();
		mDownloadSDK = PluginDownloadSDK.getInstance(mContext);
		mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);

		// With an empty database, the download directory is deleted and the first update broadcast
		// is used only to trigger a second check.
		totalResult = getAllPluginsNumber();//获取数据库中的插件总数
		is_reGetList = false;
		if(totalResult == 0){
			is_reGetList = true;
			FileUtility.deleteDir(new File(PluginDownloadSDK.getWholeFilePathWithoutFileName(mContext)));
		}
		listViewParent = (LinearLayout) findViewById(R.id.linear_listview);
		imageViewLoading = (ImageView) findViewById(R.id.plugin_loading);
		textViewNoData = (TextView) listViewParent.findViewById(R.id.no_data_refresh);
		pluginSearch = (ImageView) findViewById(R.id.plugin_search_button);
		// The list is always empty in a fresh instance at this point, so the loading animation
		// starts; listView does not exist yet, so showLoading changes only the image and the text.
		if(pluginListNoExist.size() == 0){
			showLoading();
		}
		// Results come back asynchronously through broadcastReceiver.
		checkPluginInfo();

		// Lets onResume call loadData; because onCreate always runs first, every onResume reloads.
		isHasCreate = true;

		mIsFirstBoot = true;
	}

	public void onSearch(View v){
		Intent intent = new Intent(this, PluginSearchActivity.class);
		startActivity(intent);
	}

	public int getCurrentMainPageConfig(){
		return this.sDisplayStyle;
	}

	void checkPluginInfo(){
		Intent intent = new Intent(this, PluginCheckService.class);
		startService(intent);
	}

	/**
	 * Chooses how to open a plugin. If it is not installed, the detail page opens in download
	 * mode. If it is installed with no update, the plugin's entry activity starts. If it has an
	 * update, the code checks whether it is still downloading: if so, the detail page opens;
	 * otherwise the upgrade dialog is shown.
	 */
	public void startApkPlugin(PluginInfo pluginInfo)
	{
		String startClassName = pluginInfo.getPluginActionName();

		if (PackageUtil.isComponentsInstalled(mContext, pluginInfo.getPluginPackage()))
		{
			MyLogger.getLogger("all").d("Plugin..." + startClassName + "is installed...");
			if (mSafRCSFrameworkDB == null)
			{
				MyLogger.getLogger("all").v("onCreate to create DB...");
				mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
			}

			if (! mSafRCSFrameworkDB.isHasUpdate(startClassName, pluginInfo.getPluginPackage()))
			{
				// The entry action is the plugin package name followed by ".RCSEntryAction",
				// resolved implicitly in the default category.
				Intent intent = new Intent(pluginInfo.getPluginPackage() + ".RCSEntryAction",null); //start xxxActivity
				intent.addCategory("android.intent.category.DEFAULT");
				startActivity(intent);
			} else {

				//有更新：若处于下载状态则进入下载详情页，否则弹出更新对话框
				if(mSafRCSFrameworkDB.isDownloading(startClassName) == SafRCSFrameworkDB.ISDOWNLOADING_TRUE){
					Intent intent = new Intent(mContext, DetailPageActivity.class);
					intent.putExtra("data", pluginInfo);
					intent.putExtra("download_or_upgrade", "download");
					startActivity(intent);
				}else{
					Dialog upgradeDialog = PluginUpgradeDialog.getPluginUpgradeDialog(this,pluginInfo);
					upgradeDialog.show();
				}
			}
		} else {
			Intent intent = new Intent(this, DetailPageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("data", pluginInfo);
			intent.putExtra("download_or_upgrade", "download");
			startActivity(intent);
		}
	}

	/**
	 * Logs only; no list state changes here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == START_WEBVIEW_PLUGIN_RESULT_CODE)
		{
			if (200 == resultCode)
				MyLogger.getLogger("all").v("WebView plugin Normally finished!");
			else
				MyLogger.getLogger("all").v("WebView plugin Exception finished!");
		}

		if (requestCode == START_APK_PLUGIN_RESULT_CODE)
		{
			if (200 == resultCode)
				MyLogger.getLogger("all").v("apk plugin Normally finished!");
			else
				MyLogger.getLogger("all").v("apk plugin Exception finished!");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		MyLogger.getLogger("all").d("onStart()....");

		if (mIsFirstBoot)
			mIsFirstBoot = false;

		MyLogger.getLogger("all").v("mSafRcsPluginListFromDB size: " + pluginListExist.size()
				+ " " + pluginListNoExist.size());

		if (sDisplayStyle == PluginCenterMainPageActivity.PLUGINCENTERMAINPAGE_DISPLAY_STYLE_LIST)
		{
			// On a return visit both adapters already exist, so they are only notified. The grid
			// adapter is created later in the same first onStart, so it is never null when this
			// branch runs.
			if (null != mPluginCenterPluginAdapter){
				mPluginGridViewAdapter.notifyDataSetChanged();
				mPluginCenterPluginAdapter.notifyDataSetChanged();
				return;
			}

			textViewHasDownload = (TextView) this.findViewById(R.id.plugin_has_download);
			textViewNoDownload = (TextView) this.findViewById(R.id.plugin_no_download);
			//容错逻辑（检测已安装但是连接中存在的元素，移除，解决了开始加载更多 无响应的问题），升级控件必须检测是否已经安装
			pluginListNoExist.clear();
			pluginCodelistNoExist.clear();
			// Wraps pluginListNoExist itself, which is why the scans must never reassign that
			// field.
			mPluginCenterPluginAdapter =  new PluginListViewAdapter(mContext,
					mDownloadSDK, R.layout.plugincenter_listitemview, pluginListNoExist);
			// Tapping the empty-list text marks the server data as not yet received, shows loading
			// and restarts the check service, whose broadcast then rebuilds the lists.
			textViewNoData.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hasGetServerData = false;
					showLoading();
					checkPluginInfo();
				}
			});

			LayoutInflater inflater = this.getLayoutInflater();
			View header = inflater.inflate(R.layout.plugincenter_listview_header, null);
			View footer = inflater.inflate(R.layout.plugincenter_listview_footer, null);

			listView = new RefreshListView(mContext, header, footer, mPluginCenterPluginAdapter, isLoadAll);
			listView.openAutoload();

			listView.setonRefreshListener(new RefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh(RefreshListView refreshListView) {
					// Pull-to-refresh runs on the pool: it waits until the receiver has rebuilt
					// the lists, then decides whether everything is loaded. The list is notified
					// and the header reset on the main thread in onPostExecute.
					AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								MyLogger.getLogger("all").e("", e);
							}
							// The flag is cleared before the service is started. The loop below
							// waits until the broadcast receiver sets it again, which happens for
							// flag 0 and flag 1.
							hasGetServerData = false;
							checkPluginInfo();
							while (!hasGetServerData){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									MyLogger.getLogger("all").e("", e);
								}
							}
							// For example, with totalResult 20, 15 uninstalled entries on page one
							// and 5 installed gives 20, so isLoadAll becomes true; with 25 in the
							// database it stays false.
							if (pluginListNoExist.size() + pluginListExist.size() == totalResult){
								isLoadAll = true;
							}else{
								isLoadAll = false;
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mPluginCenterPluginAdapter.notifyDataSetChanged();
							listView.onRefreshComplete(isLoadAll);
						}
					};
					asyncTask.executeOnExecutor(executorImage, null, null, null);
				}

				@Override
				public void onDoMore(RefreshListView reFreshListView) {
					// Load-more sleeps 500 ms off the main thread; the actual page read happens in
					// onPostExecute on the main thread, since it mutates the list the adapter is
					// showing.
					AsyncTask<Void, Void, Void>	asyncTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								MyLogger.getLogger("all").e("", e);
							}

							if(isLoadAll)return null;
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (!isLoadAll){
								// With curResult 1 this reads from cursor position 15 and then
								// makes curResult 2, so the following call starts at 30.
								scanSafRcsPlugins(curResult++ * maxResult,  maxResult);
								mPluginCenterPluginAdapter.notifyDataSetChanged();
								// For example, with totalResult 40 and 5 installed, loading stops
								// once the list holds 35 entries.
								if(pluginListNoExist.size() == totalResult - pluginListExist.size())
									isLoadAll = true;
							}
							listView.onDoMoreComplete(isLoadAll);
						}
					};
					asyncTask.executeOnExecutor(executorImage, null, null, null);
				}
			});

			// The list is added hidden; showListview reveals it once data is present.
			listViewParent.addView(listView);
			listView.setVisibility(View.GONE);
		} else {
			// In the grid style, a separate adapter over the same uninstalled list is set on
			// R.id.gridview.
			GridView gridview = (GridView) findViewById(R.id.gridview);
			PluginListViewAdapter mPluginCenterPluginAdapter = new PluginListViewAdapter(mContext,
					mDownloadSDK, R.layout.plugincenter_grideview, pluginListNoExist);
			gridview.setAdapter(mPluginCenterPluginAdapter);
		}
		MyLogger.getLogger("all").v("mSafRcsPluginListFromDB size: " + pluginListNoExist.size());

		// Grid of installed plugins; the column count comes from PluginGridViewAdapter.columnNum.
		gridView = (GridView) findViewById(R.id.plugin_gridview);
		gridView.setNumColumns(PluginGridViewAdapter.columnNum);
		mPluginGridViewAdapter = new PluginGridViewAdapter(mContext, pluginListExist, false);
		gridView.setAdapter(mPluginGridViewAdapter);

		// A touch-up anywhere on the page hides every visible delete icon tracked in delViewList
		// and empties the map; returning true consumes the event.
		findViewById(R.id.plugin_mainpage).setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					for(ImageView delImage : PluginGridViewAdapter.delViewList.values()){
						if(delImage.getVisibility() == View.VISIBLE){
							delImage.setVisibility(View.INVISIBLE);
						}
					}
					PluginGridViewAdapter.delViewList.clear();
				}
				return true;
			}
		});

		// Same hiding on the list, but returning false lets the list keep handling scrolls and
		// clicks.
		listView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					for(ImageView delImage : PluginGridViewAdapter.delViewList.values()){
						if(delImage.getVisibility() == View.VISIBLE){
							delImage.setVisibility(View.INVISIBLE);
						}
					}
					PluginGridViewAdapter.delViewList.clear();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The first back press only hides visible delete icons and is consumed; with none showing,
		// the activity finishes and false is returned.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
			if(PluginGridViewAdapter.delViewList.size() != 0 ){
				for(ImageView delImage : PluginGridViewAdapter.delViewList.values()){
					if(delImage.getVisibility() == View.VISIBLE){
						delImage.setVisibility(View.INVISIBLE);
					}
				}
				PluginGridViewAdapter.delViewList.clear();
				return true;
			}else{
				finish();
			}
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyLogger.getLogger("all").d("onResume()....");
		if(isHasCreate){
			loadData();
			isHasCreate = true;
		}
		UEProbAgent.onResume(this);
	}

	private void loadData(){
		// Reloads from the database alone, without the service: curResult 0 becomes 1, so
		// scanPlugins(0, 15) is called and the list keeps at most 15 uninstalled entries.
		curResult = curResult == 0 ? 1 : curResult;//容错逻辑，解决进入应用显示全部的问题
		scanPlugins( (curResult -1 ) * maxResult,  maxResult);//获取数据库中的信息数
		// The loading image stays until the service has reported; after that the empty text or the
		// list is shown, depending on the list size.
		if(mPluginCenterPluginAdapter != null){
			if(pluginListNoExist.size() == 0){
				if(!hasGetServerData){//未收到服务器返回,显示加载图
					showLoading();
				}else{//服务器返回该集合为空，显示无数据
					showNoData();
				}
			}else{
				if(!hasGetServerData){//未收到服务器返回,显示加载图
					showLoading();
				}else{//服务器返回该集合不为空，显示列表
					showListview();
				}
			}
			mPluginCenterPluginAdapter.notifyDataSetChanged();
		}
		// Only the bottom divider is toggled here, whereas the receiver toggles the top one as
		// well.
		if(mPluginGridViewAdapter != null){
			if(pluginListExist.size() != 0){
				textViewHasDownload.setVisibility(View.VISIBLE);
				findViewById(R.id.plugin_gridview_line_bottom).setVisibility(View.VISIBLE);
				gridView.setVisibility(View.VISIBLE);
			}else{
				textViewHasDownload.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				findViewById(R.id.plugin_gridview_line_bottom).setVisibility(View.GONE);
			}
			mPluginGridViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		UEProbAgent.onPause(this);
	}


	/**
	 * Clears both lists in place, so the adapters that wrap them see the change on their next
	 * notify.
	 */
	void adapterDataClear()
	{
		pluginListNoExist.clear();
		pluginListExist.clear();
	}

	/**
	 * Opens the database helper on demand, because this can be called before onCreate assigns it.
	 */
	int getAllPluginsNumber(){
		if (null == mSafRCSFrameworkDB)
		{
			MyLogger.getLogger("all").d("Create DB @ fwk...");
			mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
		}
		return mSafRCSFrameworkDB.getAllPluginsNumber();
	}


	/**
	 * walks the installed packages and checks for non-system ones; nothing is collected
	 */
	void scanInstallPlugins()
	{

		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++)
		{
			PackageInfo packageInfo = packages.get(i);
			//判断非系统应用
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			{
			}
		}
	}


	/**
	 * scan all plugins from db
	 */
	void scanPlugins(int start, int maxResult)
	{
		if (null == mSafRCSFrameworkDB)
		{
			MyLogger.getLogger("all").d("Create DB @ fwk...");
			mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
		}

		pluginListExist.clear();
		pluginListNoExist.clear();
		pluginCodelistNoExist.clear();

		Cursor cursor = mSafRCSFrameworkDB.selectAll();
		int readNum = 0;
		if (null != cursor && cursor.moveToFirst())
		{
			do
			{
				PluginInfo pluginInfo = SafRCSFrameworkDB.getPluginFromCursor(mContext, mSafRCSFrameworkDB, cursor);

				// check plugins if it is installed
				if (! PackageUtil.isComponentsInstalled(mContext, pluginInfo.getPluginPackage()))
				{
					readNum++;
					// The cap is start + maxResult. From loadData with curResult 1, start is
					// 0 and 15 entries are kept; with curResult 2, start is 15 and up to 30 are
					// kept.
					if(readNum <= start + maxResult){
						pluginListNoExist.add(pluginInfo);
						pluginCodelistNoExist.add(Long.valueOf(pluginInfo.getPlugincode()));
					}
				}else{
					//容错逻辑，应用安装后，已下载列表如果已经包含了此应用但是在列表中仍然存在，则将其移除列表
					//防止出现检测更新后，列表更新未能及时更新而出现重复元素，或者列表更新更新数据库跟新列表存在不同步
					if(pluginCodelistNoExist.contains(pluginInfo.getPlugincode())){
						// Removal from the plugin list relies on PluginInfo equality; the parallel
						// code list is kept in step by removing the boxed code.
						pluginListNoExist.remove(pluginInfo);
						pluginCodelistNoExist.remove(Long.valueOf(pluginInfo.getPlugincode()));
					}
					// The grid list was cleared above, so this check only skips rows that repeat
					// within this pass.
					if(!pluginListExist.contains(pluginInfo))
						pluginListExist.add(pluginInfo);
				}
			}
			while (cursor.moveToNext());
		}

		if (null != cursor && ! cursor.isClosed())
			cursor.close();
	}

	/**
	 * Appends one page without clearing anything. It starts at cursor row start, which counts
	 * installed rows too, and it stops after maxResult newly added uninstalled plugins. If start
	 * is past the last row, moveToPosition fails and nothing is added.
	 */
	void scanSafRcsPlugins(int start, int maxResult)
	{
		if (mSafRCSFrameworkDB == null)
		{
			MyLogger.getLogger("all").d("Create DB @ fwk...");
			mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
		}
		Cursor cursor = mSafRCSFrameworkDB.selectAll();
		int readNum = 0;
		if (cursor != null && cursor.moveToPosition(start))
		{
			do
			{
				// The cursor is closed before the break; the closed check after the loop then
				// skips a second close.
				if(readNum == maxResult){
					if (null != cursor && ! cursor.isClosed())
						cursor.close();
					break;
				}
				PluginInfo pluginInfo = null;
				pluginInfo = SafRCSFrameworkDB.getPluginFromCursor(mContext, mSafRCSFrameworkDB, cursor);

				// check plugins if it is installed
				if ( !PackageUtil.isComponentsInstalled(mContext, pluginInfo.getPluginPackage())){
					// Uses the code list so that a plugin already added by an earlier page or scan
					// is neither added again nor counted toward maxResult.
					if(!pluginCodelistNoExist.contains(pluginInfo.getPlugincode())){//检测是否未存在于List集合中，防止重复
						pluginListNoExist.add(pluginInfo);
						pluginCodelistNoExist.add(Long.valueOf(pluginInfo.getPlugincode()));
						readNum++;
					}
				}
			}
			while (cursor.moveToNext());
		}

		if (null != cursor && ! cursor.isClosed())
			cursor.close();
	}

	/**
	 * Pads a list with nulls up to a multiple of 4: a size of 6 gives 4 - 6 % 4 = 2 nulls, making
	 * 8. Null, empty or already aligned lists are left unchanged.
	 */
	private void addNullPlugin(List<PluginInfo> dataSource){
		if(dataSource == null || dataSource.size() == 0 || dataSource.size() % 4 == 0)return;
		int size = 4 - dataSource.size() % 4;
		for(int i = 0; i < size; i++){
			dataSource.add(null);
		}
	}

	/**
	 * Clears both lists, then puts every database plugin, installed or not, into
	 * pluginListNoExist; pluginCodelistNoExist is not touched.
	 */
	void scanSafRcsPlugins()
	{
		if (mSafRCSFrameworkDB == null)
		{
			MyLogger.getLogger("all").d("Create DB @ fwk...");
			mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
		}

		adapterDataClear();

		Cursor cursor = mSafRCSFrameworkDB.selectAll();

		if (null != cursor && cursor.moveToFirst())
		{
			do
			{
				PluginInfo pluginInfo = SafRCSFrameworkDB.getPluginFromCursor(mContext, mSafRCSFrameworkDB, cursor);
				pluginListNoExist.add(pluginInfo);
			}
			while (cursor.moveToNext());
		}

		if (null != cursor && ! cursor.isClosed())
			cursor.close();
	}

	/**
	 * Rebuilds only the installed list with a full cursor pass, leaving the uninstalled list and
	 * its codes as they are.
	 */
	void scanHasInstallPlugins()
	{
		if (null == mSafRCSFrameworkDB)
		{
			MyLogger.getLogger("all").d("Create DB @ fwk...");
			mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
		}

		pluginListExist.clear();

		Cursor cursor = mSafRCSFrameworkDB.selectAll();

		if (null != cursor && cursor.moveToFirst())
		{
			do
			{
				PluginInfo pluginInfo = SafRCSFrameworkDB.getPluginFromCursor(mContext, mSafRCSFrameworkDB, cursor);
				// check plugins if it is installed
				if (PackageUtil.isComponentsInstalled(mContext, pluginInfo.getPluginPackage()))
				{
					pluginListExist.add(pluginInfo);
				}
			}
			while (cursor.moveToNext());
		}

		if (null != cursor && ! cursor.isClosed())
			cursor.close();
	}

	@Override
	protected void onDestroy()
	{
		// Static maps are cleared here because they would otherwise keep item views alive after
		// this activity is gone; both receivers are unregistered and the task pool is shut down
		// after the super call.
		mDownloadSDK.cleanUp();
		code_view.clear();
		PluginGridViewAdapter.delViewList.clear();
		super.onDestroy();
		MyLogger.getLogger("all").d("onDestroy ...");
		unregisterReceiver(broadcastReceiver);
		unregisterReceiver(install_uninstall_BroadcastReceiver);
		((ExecutorService) executorImage).shutdown();
		
	}

	/**
	 * Add APK file extension to file name
	 * @param variantName file name, may be empty
	 * @return the trimmed name ending with ".apk"
	 */
	public String getApkFileName(String variantName) {
		// For example, " app " becomes "app.apk", while "app.apk" is returned as is.
		return getFileNameWithExt(variantName, "apk");
	}

	/**
	 * Appends the extension to the trimmed name unless it already ends with it
	 * @param variantName file name, may be empty
	 * @param ext without dot
	 * @return the resulting file name
	 */
	private String getFileNameWithExt(String variantName, String ext) {
		String fileName = variantName;
		// Null or empty input is returned unchanged, and a name of only spaces trims to "" and
		// gets no extension.
		if (!TextUtils.isEmpty(fileName)) {
			fileName = fileName.trim();
			if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(ext)) {
				String dotExt = "." + ext;
				if (!fileName.endsWith(dotExt)) {
					fileName += dotExt;
				}
			}
		}

		return fileName;
	}

	/**
	 * The animation is reloaded and restarted on each call. The null checks are needed because
	 * listView does not exist until the first onStart.
	 */
	private void showLoading(){
		Animation imageAni = AnimationUtils.loadAnimation(this, R.anim.loading_ani);
		if(imageViewLoading != null){
			imageViewLoading.clearAnimation();
			imageViewLoading.startAnimation(imageAni);
			imageViewLoading.setVisibility(View.VISIBLE);
		}
		if(textViewNoData != null)textViewNoData.setVisibility(View.GONE);
		if(listView != null)listView.setVisibility(View.GONE);
	}

	/**
	 * Stops the loading animation and shows the tappable empty text, which restarts the service
	 * when tapped.
	 */
	private void showNoData(){
		if(imageViewLoading != null){
			imageViewLoading.clearAnimation();
			imageViewLoading.setVisibility(View.GONE);
		}
		if(textViewNoData != null)textViewNoData.setVisibility(View.VISIBLE);
		if(listView != null)listView.setVisibility(View.GONE);
	}

	/**
	 * Reveals the list that onStart added hidden, and hides both the loading image and the empty
	 * text.
	 */
	private void showListview(){
		if(imageViewLoading != null){
			imageViewLoading.clearAnimation();
			imageViewLoading.setVisibility(View.GONE);
		}
		if(textViewNoData != null)textViewNoData.setVisibility(View.GONE);
		if(listView != null){
			listView.setVisibility(View.VISIBLE);
		}
	}

}
