/*
 * Shows the progress of downloading one mail attachment and, through displayImage, can swap the
 * progress view for a zoomable image. onCreate reads the account uuid, mail id, file name and
 * attachment index from the Intent. It loads the account config and mail entity and passes them,
 * with the progress bar and progress text, to MailAttachmentDownloadTask. Both the back label and
 * the cancel button simply finish the activity.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.task.MailAttachmentDownloadTask;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.evrerel.ercs.view.photoview.PhotoView;

public class MailAttachmentDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_attachment_download);
        Intent intent = getIntent();
        String uuid = intent.getStringExtra("uuid");
        MailConfigDO mailConfig = MailConfigDO.getInstance(uuid);
        String fileName = intent.getStringExtra("file_name");
        String mailId = intent.getStringExtra("mail_id");
        // A missing extra gives -1, which is passed to the task unchanged.
        final int fileIndex = intent.getIntExtra("file_index", -1);

        final MailEntity mail = MailProviderManager.getInstance(this).getMailById(uuid, mailId);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.mail_attachment_loading);
        TextView textProgress = (TextView) findViewById(R.id.mail_attachment_loading_text);
        TextView textBack = (TextView) findViewById(R.id.mail_attachment_loading_back);
        Button cancelButton = (Button) findViewById(R.id.mail_cancel_down);

        textBack.setText(fileName);
        textBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailAttachmentDownloadActivity.this.finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailAttachmentDownloadActivity.this.finish();
            }
        });

        // The task receives this activity and the progress views, so it can update them while it
        // runs.
        MailAttachmentDownloadTask mailAttachmentDownloadTask = new MailAttachmentDownloadTask(this,mailConfig,mail,fileIndex,progressBar,textProgress);
        mailAttachmentDownloadTask.execute();
        Intent it = new Intent();
        // The result is set as soon as the download starts, so the caller gets code 610 with an
        // empty Intent however the activity closes.
        setResult(610,it);
    }

    public void displayImage(String fileName){

        final PhotoView target = (PhotoView)findViewById(R.id.mail_attach_img_browser);
        target.setVisibility(View.VISIBLE);
        // Hides the whole loading layout so that only the image is visible.
        findViewById(R.id.mail_attachment_loading_layout).setVisibility(View.GONE);
        ImageManager.from(this).displayImage(target, fileName, 0);
    }
}
