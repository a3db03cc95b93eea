/*
 * Lists share targets from a string array in a grid and sends the app's share text through the
 * chosen one. The grid position picks the intent: 0 opens an SMS compose, 1 an email compose with
 * the app name as subject, and any other position a plain-text chooser. Tapping the rl_share_des
 * view closes the screen.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

/**
 * 分享应用：短信、邮件或系统分享
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		final String[] names = getResources().getStringArray(R.array.share_targets);
		GridView grid = (GridView) findViewById(R.id.gv_share);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.share_item, R.id.tv_share_name, names));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				share(position);
			}
		});
		findViewById(R.id.rl_share_des).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void share(int target) {
		String text = getString(R.string.share_app_text);
		Intent intent;
		// These positions must match the order of the share_targets array.
		switch (target) {
			case 0:
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				intent.putExtra("sms_body", text);
				break;
			case 1:
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, text);
				break;
			default:
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				// Wrapping the send in a chooser lets the user pick the app each time.
				intent = Intent.createChooser(intent, getString(R.string.share_app_title));
				break;
		}
		// When no app handles the intent, startActivity throws; the error is logged and a toast is
		// shown instead.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MyLogger.getLogger("ShareActivity").e("", e);
			Toast.makeText(this, R.string.share_app_no_target, Toast.LENGTH_SHORT).show();
		}
	}
}
