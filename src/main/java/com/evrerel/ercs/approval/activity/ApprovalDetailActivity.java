/*
 * Opens one leave request in a WebView. onCreate reads the approval state, leave id and advice
 * from the launching intent, builds the page URL with getUrl, exposes a JavaScript bridge named
 * approval and loads the page. The built URL stays in a field and later decides navigation: links
 * with the same scheme, host and port load in the WebView, and other links go to the system as an
 * ACTION_VIEW intent. Back presses walk the WebView history before the screen closes.
 */
package com.evrerel.ercs.approval.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.MyJsInterface;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;

public class ApprovalDetailActivity extends Activity {
	private static WebView web;
	private MyJsInterface mJsInterface;
	private String url = "";
	private boolean isApply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approval_detail);
		web = (WebView) findViewById(R.id.webView1);
		mJsInterface = new MyJsInterface(this);
		findViewById(R.id.tv_approval_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		int type = intent.getIntExtra("approveType", 0);
		// Must be read before getUrl, which uses isApply to choose the applicant form of the URL.
		isApply = intent.getBooleanExtra("apply", false);
		String leaveId = intent.getStringExtra("leaveId");
		String approveAdvice = intent.getStringExtra("approveAdvice");
		url = getUrl(type, leaveId, approveAdvice);
		web.setWebViewClient(new webViewClient());
		web.addJavascriptInterface(mJsInterface, "approval");
		WebSettings webSettings = web.getSettings();
		// Page scripts can reach the bridge added above only because JavaScript is enabled here;
		// DOM storage lets the page use local storage.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		MyLogger.getLogger().i("approval detail url:" + url);
		web.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MyLogger.getLogger("").d("onKeyDown");
		boolean handled = false;
		// Back returns to the previous page while history remains; only when none is left does the
		// default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			web.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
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

	/**
	 * 根据参数拼出请假详情的 url
	 * 
	 * @param type
	 *            是审批状态 0 未审批状态 1 通过 2 驳回
	 * @param leaveId
	 *            请假 id
	 * @param approveAdvice
	 *            审批意见
	 * @return
	 */
	private String getUrl(int type, String leaveId, String approveAdvice) {
		// Also stores the result in the url field, which isApprovalPage compares links against.
		url = "https://api.approval.example/eas/views/app/leaveDetail.html";
		// Percent-encoded as one query value, so '%', '&', '+' and spaces reach the page as typed.
		approveAdvice = Uri.encode(approveAdvice);
		// Type 0 adds type=apply for the applicant and only leaveid otherwise; types 1 and 2 add
		// the advice and status, and any other type returns the bare page. For example, type 1,
		// leave id 42 and advice ok give ?leaveid=42&advice=ok&status=1.
		switch (type) {
		case 0:// 未审批
			if (isApply) {
				url = url + "?leaveid=" + leaveId + "&type=apply";// 申请人身份
			} else
				url = url + "?leaveid=" + leaveId;// 审批人身份
			break;
		case 1:// 通过
			url = url + "?leaveid=" + leaveId + "&advice=" + approveAdvice + "&status=1";
			break;
		case 2:// 驳回
			url = url + "?leaveid=" + leaveId + "&advice=" + approveAdvice + "&status=2";
			break;
		}
		return url;
	}

	private boolean isApprovalPage(String target) {
		Uri base = Uri.parse(url);
		Uri uri = Uri.parse(target);
		// Only scheme, host and port are compared, not path or query; a port left out of both URLs
		// parses as -1 on each side and so matches.
		return base.getScheme() != null && base.getHost() != null
				&& base.getScheme().equalsIgnoreCase(uri.getScheme())
				&& base.getHost().equalsIgnoreCase(uri.getHost())
				&& base.getPort() == uri.getPort();
	}

	// 审批页面内的链接在当前 WebView 中打开，其他链接交给系统处理
	class webViewClient extends WebViewClient {
		// 重写了shoudOverrideUrlLoading
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNew) {
			if (urlNew != null && isApprovalPage(urlNew)) {
				view.loadUrl(urlNew);
			} else if (urlNew != null) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNew)));
				} catch (ActivityNotFoundException e) {
					MyLogger.getLogger().e(e);
				}
			}
			// Returning true in every case stops the WebView from loading the link itself, because
			// this method has already loaded it or handed it off; a null URL is dropped.
			return true;
		}
	}
}
