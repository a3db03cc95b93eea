/*
 * Builds its layout in code: a tip, a download button that opens the URL from the intent in a
 * viewer, and a continue button. The result is preset to cancelled, so only the continue button
 * yields RESULT_OK. Pressing back also broadcasts a login state to whatever listens for
 * broadcast_sent.
 */
package com.evrerel.ercs.cmccUpdate.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

/**
 * Tells a user of a company that has its own edition of the app where to get it (extra
 * "cmcc_update": the download URL). "Continue" returns RESULT_OK; leaving returns
 * RESULT_CANCELED and tells the login screen ("broadcast_sent", login_state 7).
 */
public class CmccUpdateActivity extends Activity {

    public static final String EXTRA_URL = "cmcc_update";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 24 dp turned into pixels: at density 2.0 that is 48 px on each side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView tip = new TextView(this);
        tip.setText(getString(R.string.core_cmcc_update_tip));
        layout.addView(tip);
        Button download = new Button(this);
        download.setText(getString(R.string.upgrade));
        // Disabled when the extra is missing or empty, so a tap cannot try to open an empty
        // address.
        download.setEnabled(!TextUtils.isEmpty(url));
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW throws when no app can open the address; the error is logged and the
                // screen stays open.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (RuntimeException e) {
                    MyLogger.getLogger("all").e("", e);
                }
            }
        });
        layout.addView(download);
        Button next = new Button(this);
        next.setText(getString(R.string.core_cmcc_continue));
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(next);
        setContentView(layout);
        // Set after the layout is built, this is the result that any exit other than continue
        // reports.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent("broadcast_sent");
        intent.putExtra("login_state", 7);
        sendBroadcast(intent);
        super.onBackPressed();
    }
}
