/*
 * Hosts the app-center web pages in one WebView, routing each link, switching the title and
 * buttons per page, and exposing a MyJsInterface to page scripts as "approval". The WebView, title
 * view, buttons and handler are static so static entry points such as setApprover and setButton
 * can reach the live screen; each posts to the handler and checks for null, because onDestroy
 * clears these fields. Both the title tap and the back key step back through history, skipping the
 * leave-application page when leaving a detail page. The start URL carries phone, group and
 * province values read from shared preferences.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.approval.MyJsInterface;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;

public class PluginCenterHei extends Activity {
	private static WebView web;
	private static TextView tvTitle;
	private static Handler mHandler = new Handler();
	private static ImageView newButton;
	private static ImageView deleteButton;

	private MyJsInterface mJsInterface;
	private String title = "";
	private String url = "";
	/**
	 * These four addresses drive the title switching in onPageStarted and the back-skip rule; the
	 * home page's scheme and host also define what isAppPage treats as an in-app page.
	 */
	private static String home_page = "https://api.vendor.example/eas/AppCenter/indexnew.html";
	private static String approval_page = "https://api.vendor.example/eas/views/app/leaveList.html";
	private static String detail_page = "https://api.vendor.example/eas/views/app/leaveDetail.html";
	private static String leave_page = "https://api.vendor.example/eas/views/app/leaveApply.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mJsInterface = new MyJsInterface(this);

		Intent it = getIntent();
		title = it.getStringExtra("titlename");
		url = getUrl();
		setContentView(R.layout.plugincenter_heilongjiang_main);
		tvTitle = (TextView) findViewById(R.id.main_tv_chat);
		if (!TextUtils.isEmpty(title))
			tvTitle.setText(title);
		findViewById(R.id.main_tv_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (web.canGoBack()) {
					WebBackForwardList webBackForwardList = web.copyBackForwardList();
					int size = webBackForwardList.getSize();
					// Index currentIndex - 1 is the page goBack would show.
					WebHistoryItem item = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
					String  backUrl=item.getUrl();
					// Skip the leave application page when going back from its detail page
					if(web.getUrl().contains(detail_page)&&backUrl.equals(leave_page)){
						// A two-step jump passes over the leave page, so a history of list, leave,
						// detail returns straight to the list.
						web.goBackOrForward(-2);
					}else {
						web.goBack();
					}
				} else {
					// No history is left, so the tap closes the screen.
					finish();
				}
			}
		});

		newButton = (ImageView) findViewById(R.id.plugin_new_button);
		deleteButton = (ImageView) findViewById(R.id.plugin_delete_button);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteButton.setVisibility(View.VISIBLE);
				newButton.setVisibility(View.GONE);
				openWindow();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteButton.setVisibility(View.GONE);
				newButton.setVisibility(View.VISIBLE);
				closeWindow();
			}
		});
		web = (WebView) findViewById(R.id.webView1);
		web.setWebViewClient(new webViewClient());
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				MyLogger.getLogger().e("onGeolocationPermissionsShowPrompt");
				// Location is granted only to origins with the home page's scheme and host, and
				// the false argument means the choice is not remembered.
				callback.invoke(origin, isAppPage(origin), false);
			}
		});
		web.addJavascriptInterface(mJsInterface, "approval");
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		if (TextUtils.isEmpty(url)) {
			MyLogger.getLogger().i("url is null");
		} else {
			MyLogger.getLogger().d("url: " + url);
			web.loadUrl(url);
		}

	}

	/**
	 * With history, the back key follows the same skip rule as the title tap and returns true to
	 * consume the key; without history the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = true;
		MyLogger.getLogger("").d("onKeyDown");
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			if(web.getUrl().contains(detail_page)){
				WebBackForwardList webBackForwardList = web.copyBackForwardList();
				int size = webBackForwardList.getSize();
				WebHistoryItem item = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
				String  backUrl=item.getUrl();
				if(backUrl.equals(leave_page)){
					web.goBackOrForward(-2);
					return ok;
				}
			}
			web.goBack();
		} else {
			ok = super.onKeyDown(keyCode, event);
		}
		return ok;
	}

	class webViewClient extends WebViewClient {
		/**
		 * Always returns true, so the WebView never loads a link by itself. The checks run in
		 * order, so a same-host link containing "register" opens registration rather than loading
		 * here; links on other hosts go to whatever app handles ACTION_VIEW, and are only logged
		 * when none does.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNew) {

			MyLogger.getLogger("approve").d("shouldOverrideUrlLoading url: " + urlNew);
			if (urlNew.contains("register")) {
				MyLogger.getLogger("register").d("shouldOverrideUrlLoading begin register: " + urlNew);
				YouMeng.onEvent(PluginCenterHei.this, "onSign");
				Intent intent = new Intent(PluginCenterHei.this, RegisterActivity.class);
				startActivity(intent);
			} else if (urlNew.contains("appDetail")) {
				MyLogger.getLogger("appDetail").d("shouldOverrideUrlLoading begin appDetail: " + urlNew);
				Intent intent = new Intent(PluginCenterHei.this, PluginCenterHeiDetail.class);
				intent.putExtra("url", urlNew);
				startActivity(intent);
			} else if (isAppPage(urlNew)) {
				view.loadUrl(urlNew);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNew)));
				} catch (ActivityNotFoundException e) {
					MyLogger.getLogger("approve").e("no activity for url: " + urlNew);
				}
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MyLogger.getLogger("heilongjiang").d("onPageStarted url: " + url);
			if(url.contains(home_page)){
				setTitle("应用中心");
				findViewById(R.id.title).setVisibility(View.VISIBLE);
				newButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}else if (url.equals(approval_page)) {
				setTitle("审批");
				YouMeng.onEvent(PluginCenterHei.this, "onApproval");
				newButton.setVisibility(View.VISIBLE);
			}else if (url.contains(detail_page)) {
				setTitle("请假详情");
				newButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}else if(url.equals(leave_page)){
				setTitle("请假");
				newButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}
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
		// Cleans up only when the static WebView is still this instance's view, so a newer
		// instance that has replaced the statics keeps its views.
		if (web != null && web == findViewById(R.id.webView1)) {
			web.destroy();
			web = null;
			tvTitle = null;
			newButton = null;
			deleteButton = null;
		}
		super.onDestroy();
	}

	/**
	 * Compares only scheme and host, so the start URL with its query parameters counts as an app
	 * page while a link on any other host does not.
	 */
	private static boolean isAppPage(String pageUrl) {
		Uri page = Uri.parse(pageUrl);
		Uri home = Uri.parse(home_page);
		return home.getScheme().equals(page.getScheme()) && home.getHost().equals(page.getHost());
	}

	/**
	 * Callable from any thread; the post runs the update on the handler's thread and hands the
	 * page's sendApproval function three quoted, escaped arguments.
	 */
	public static void setApprover(final String name, final String tele, final String avatar) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (web != null)
					web.loadUrl("javascript:sendApproval('" + escapeJs(name) + "','" + escapeJs(tele) + "','"
							+ escapeJs(avatar) + "')");
			}

		});
	}

	/** Escapes a value for use inside a single-quoted JavaScript string literal. */
	private static String escapeJs(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Asks the page to close its theme panel; the delete-button listener toggles the buttons
	 * before calling this.
	 */
	private void closeWindow() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (web != null)
					web.loadUrl("javascript:closeThemeBody()");
			}

		});
	}

	/**
	 * Asks the page to open its theme panel; the new-button listener shows the delete button
	 * before calling this.
	 */
	private void openWindow() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (web != null)
					web.loadUrl("javascript:openThemeBody()");
			}

		});
	}

	/**
	 * Missing preferences become empty values, so an absent group id yields "groupcode=" with
	 * nothing after it.
	 */
	private String getUrl() {
		String gid = RCSSharedPreferences.getString("group_id", "");
		String tele = RCSSharedPreferences.getString("account", "");
		String phone = CommonUtil.getPhoneNum(tele);
		String provinceCode = RCSSharedPreferences.getString("city_code", "");
		return "https://api.vendor.example/eas/AppCenter/indexnew.html?phone=" + phone + "&groupcode=" + gid + "&provincecode="
				+ provinceCode;
	}

	/**
	 * Writes to the on-screen title view rather than the window title, and only takes a String.
	 */
	public void setTitle(String title) {
		TextView tvTitle = (TextView) findViewById(R.id.main_tv_chat);
		tvTitle.setText(title);
	}

	/**
	 * Returns the buttons to their initial state, new visible and delete hidden, and does nothing
	 * once onDestroy has cleared them.
	 */
	public static void setButton() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (deleteButton != null && newButton != null) {
					deleteButton.setVisibility(View.GONE);
					newButton.setVisibility(View.VISIBLE);
				}
			}

		});
	}
}
