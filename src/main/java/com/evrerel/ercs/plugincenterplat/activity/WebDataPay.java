/*
 * Shows the page named by the url extra, which WebDataManager supplies, and lets the WebView
 * follow links by itself while copying each page title into the header. The screen closes when the
 * title bar is tapped or when a link reaches the payment return path, and the user lands back on
 * the previous screen.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

public class WebDataPay extends Activity{
    private WebView web;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_data_pay);
        titleText = (TextView) findViewById(R.id.webdata_pay_title);
        findViewById(R.id.webdata_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        web = (WebView) findViewById(R.id.webdata_pay_webView1);
        web.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Caching is off, as in WebDataManager, so each pay page load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("dd", "title:" + title);
                titleText.setText(title);
            }
        };
        web.setWebChromeClient(wvcc);
        web.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MyLogger.getLogger("heilongjiang").d("web pay shouldOverrideUrlLoading url: " + url);
            // A link containing the return path finishes this screen. Returning false lets the
            // WebView handle every link itself, so payment steps stay inside this view.
            if (url.contains("PayPlatform/servlet/ReturnAccess")) {
                finish();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the pay page history first and leaves the screen only when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
    }
}
