/*
 * Shows a data-plan page whose address is built from the configured server host and the current
 * user's uid, and copies each page title into the header text. The WebView never moves off that
 * first page: any other link opens in a new WebDataPay screen, which gets the link as its url
 * extra. Tapping the title area closes the screen.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.smackx.XMPPLoginConfig;

public class WebDataManager extends Activity {
    private TextView titleText;
    private WebView web;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_data_manager);
        titleText = (TextView) findViewById(R.id.main_tv_chat);
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        web = (WebView) findViewById(R.id.webdata_manager_webView1);
        web.setWebViewClient(new webViewClient());
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Caching is off, so every load of the page goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Plain http, with the uid appended as the phone query value without encoding.
        url = "http://" + XMPPLoginConfig.getInstance().getEasHost() + "/PayPlatformE/Eqi/html/changeBuy.html?phone=" + ProfileDO.getInstance().uid;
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

    class webViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
            MyLogger.getLogger("heilongjiang").d("shouldOverrideUrlLoading url: " + newUrl);
            // Returning true for every URL keeps this view on its first page. A link equal to the
            // initial url is ignored, and any other starts WebDataPay, so each such tap opens a
            // new screen.
            if (!newUrl.equals(url)) {
                Intent intent = new Intent(WebDataManager.this, WebDataPay.class);
                intent.putExtra("url", newUrl);
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MyLogger.getLogger("heilongjiang").d("onPageStarted url: " + url);
        }
    }
}
