/*
 * Shows the offline notice as a title-less screen whose OK button just closes it. When the screen
 * stops, it clears the saved company and group ids and broadcasts a logout response on the
 * broadcast_response action.
 */
package com.evrerel.ercs.desktop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.util.MyLogger;

public class ConfictActivity extends Activity {

    @Override
    protected void onCreate( final Bundle savedInstanceState) {
        MyLogger.getLogger("all").d("confict create");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window-feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_offline_notify);
        findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when the user leaves without pressing OK, so the ids are cleared and
        // the logout broadcast is sent either way.
        RCSSharedPreferences.putString("company_id", "");
        RCSSharedPreferences.putString("group_id", "");
        Intent i = new Intent("broadcast_response");
        i.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGOUT);
        sendBroadcast(i);
    }
}
