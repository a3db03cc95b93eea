/*
 * Shows the terms text from a string resource as HTML in a WebView, with no base URL, and closes
 * when the title view is tapped.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evrerel.ercs.R;

/**
 * 注册时查看的服务条款
 */
public class AgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.loadDataWithBaseURL(null, getString(R.string.agreement_content), "text/html", "UTF-8", null);
		findViewById(R.id.verification_title_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
