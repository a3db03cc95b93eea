/*
 * Shows a mail setup guide and closes when its title is tapped; an intent "type" extra of 1 swaps
 * in the IMAP title and image, and any other value or no extra keeps the layout's defaults.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;

public class MailGuideActivity extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_start);
		TextView title = (TextView) findViewById(R.id.mail_guide);
		ImageView view = (ImageView) findViewById(R.id.mail_guide_view);

		Intent intent = getIntent();
		if (intent != null) {
			int type = intent.getIntExtra("type", -1);
			// Type 0, sent for POP3 accounts, and the default -1 both fall through and keep the
			// layout's content.
			if (type == 1) {
				title.setText("IMAP开启步骤");
				view.setImageResource(R.drawable.mail_imap_guide);
			}
		}
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

}
