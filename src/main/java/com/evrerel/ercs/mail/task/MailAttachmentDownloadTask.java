/*
 * Downloads one attachment of a mail on a background thread, then either shows it as an image or
 * closes the screen. The constructor captures the account config, the mail, the attachment index
 * and the progress widgets. doInBackground passes the task itself to the receive handler's
 * saveAttachment, which reports progress through ownPublishProgress, and onProgressUpdate writes
 * that progress to the bar and the label. onPostExecute reads the file name the background step
 * stored. The context must be an Activity, and it must be a MailAttachmentDownloadActivity
 * whenever the name has an image extension.
 */
package com.evrerel.ercs.mail.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.FileOpenSelect;
import com.evrerel.ercs.mail.activity.MailAttachmentDownloadActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.handler.ReceiveHandler;

public class MailAttachmentDownloadTask extends AsyncTask {
    private String fileName;
    private Context context;
    private MailConfigDO mailConfig;
    private MailEntity mail;
    private int fileIndex;
    private ProgressBar progressBar;
    private TextView textView;

    public MailAttachmentDownloadTask(Context context, MailConfigDO mailConfig, MailEntity mail, int fileIndex, ProgressBar progressBar, TextView textView) {
        this.context = context;
        this.mailConfig = mailConfig;
        this.mail = mail;
        this.fileIndex = fileIndex;
        this.progressBar = progressBar;
        this.textView = textView;
    }

    /**
     * Public so the handler holding this task can reach the protected publishProgress; the value
     * is scaled by 100/73 in integer math, e.g. 73 gives 100 and 36 gives 49.
     */
    public void ownPublishProgress(int progress) {
        publishProgress(progress * 100 / 73);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Written on the worker thread and read in onPostExecute, which AsyncTask runs after this
        // returns; null marks a failed save.
        fileName = ReceiveHandler.getInstance(mailConfig.getUuid(), null).saveAttachment(this, mailConfig, mail, fileIndex, mail.getMailType());
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (fileName == null) {
            Toast.makeText(context, "附件获取失败", Toast.LENGTH_SHORT).show();
        } else {
            // Only the text from the last dot on is compared, lowercased, e.g. "Photo.JPG" gives
            // ".jpg"; a name without a dot is handled like a non-image.
            int index = fileName.lastIndexOf(".");
            if (index == -1) {
                ((Activity) context).finish();
            } else {
                String end = fileName.substring(index, fileName.length()).toLowerCase();
                if (true == FileOpenSelect.checkEndsWithInStringArray(end, context.getResources().getStringArray(R.array.fileEndingImage))) {
                    ((MailAttachmentDownloadActivity) context).displayImage(fileName);
                } else {
                    ((Activity) context).finish();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // The boxed Integer from ownPublishProgress is shown as a percentage, e.g. 49 displays
        // "49%".
        int value = (Integer) values[0];
        progressBar.setProgress(value);
        textView.setText(value + "%");
    }

}
