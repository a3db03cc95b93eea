/*
 * Loads a fixed web page into a WebView, logging its address under the InstructionActivity tag
 * first. Tapping the title closes the screen.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

public class InstructionActivity extends Activity {


    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        webView = (WebView) findViewById(R.id.webView1);
        // The address is fixed in code and no intent extras are read, so every launch shows the
        // same page.
        String url = "http://api.company.example/eas/views/app/teleConf.html";
        MyLogger.getLogger("InstructionActivity").d("InstructionActivity:" + url);
        webView.loadUrl(url);
        findViewById(R.id.verification_title_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
