/*
 * Shows one app-detail page, passed in the "url" extra by the app-center screen, in a WebView with
 * JavaScript enabled, and closes when the title bar is tapped. Downloads started by the page go
 * through an ACTION_VIEW intent to another app instead of being handled in the WebView. Resume and
 * pause are reported to UEProbAgent.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

public class PluginCenterHeiDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugincenter_hei_detail);
        MyLogger.getLogger("all").d("PluginCenterHeiDetail onCreate");
        findViewById(R.id.plugin_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        // The WebView is a local, so nothing here refers to it after onCreate.
        WebView web = (WebView) findViewById(R.id.plugin_detail_webView1);
        web.getSettings().setJavaScriptEnabled(true);
        web.setDownloadListener(new MyWebViewDownLoadListener());
        web.loadUrl(url);
    }


    /** Hands downloads over to an external viewer. */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Only the URL is used; the user agent, content disposition, MIME type and length are
            // ignored.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
    }
}
