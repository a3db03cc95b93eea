/*
 * Static helpers that connect an app upgrade download to its progress dialog. createProgressDialog
 * builds the dialog from an UpdateInfo. createIDownloadCallback turns download events into
 * progress updates, completion, or an error toast on that dialog. createDownloadTask gets a
 * TaskPool task that saves an apk file into the app's update download folder and reports to that
 * callback.
 */
package com.evrerel.ercs.more.upgrade;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.download.IDownloadCallback;
import com.evrerel.ercs.util.download.TaskPool;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.DownloadProgressDialog;

import java.io.File;

public class RCSAppUpdateUtil {

    public static DownloadProgressDialog createProgressDialog(Activity activity, UpdateCheckTask.UpdateInfo update) {
        Resources resource = activity.getResources();
        // The force flag picks the title string and is passed negated as the second argument. The
        // version line fills the format string with version and build joined by a dash, so 2.3.1
        // and 45 give 2.3.1-45.
        DownloadProgressDialog progressDialog = DialogFactory.getProgressbarDialog(activity, !update.isForce(),
                update.isForce() ? resource.getString(R.string.upgrade_force) : resource
                        .getString(R.string.upgrade_tip), String.format(
                resource.getString(R.string.upgrade_version_tip), update.getVersion() + "-" + update.getBuild()));
        return progressDialog;
    }

    public static DownloadTask createDownloadTask(String fileUrl, IDownloadCallback callback) {
        // The file name is RCSApp.newVersion as it stands when this runs; the other overload takes
        // the name as an argument.
        DownloadTask task = TaskPool.getDownloadTask(RCSApp.getInstance(), fileUrl,
                RCSApp.MTC_DOWNLOAD_APP_UPDATE_PATH, RCSApp.newVersion, "apk", callback);
        return task;
    }

    public static DownloadTask createDownloadTask(String fileUrl, String fileName, IDownloadCallback callback) {
        DownloadTask task = TaskPool.getDownloadTask(RCSApp.getInstance(), fileUrl,
                RCSApp.MTC_DOWNLOAD_APP_UPDATE_PATH, fileName, "apk", callback);
        return task;
    }

    public static IDownloadCallback createIDownloadCallback(final DownloadProgressDialog progressDialog) {
        IDownloadCallback callback = new IDownloadCallback() {

            @Override
            public void onPrepareDownload(String fileUri, int id) {

            }

            @Override
            public void onFinishDownload(String fileUri, int id) {
                // With a null dialog each callback does nothing. Progress is set to 100 before
                // completeUpdate receives the downloaded file.
                if (progressDialog != null) {
                    progressDialog.updateProgress(100);
                    progressDialog.completeUpdate(new File(fileUri));
                }
            }

            @Override
            public void onError(String fileUri) {
                // Only a dialog that is showing is dismissed; the toast still uses the dialog's
                // context after dismissal.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (progressDialog != null) {
                    Toast.makeText(progressDialog.getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDownloadProgress(String fileUri, int process, int total) {
                if (progressDialog != null) {
                    // Double division avoids int truncation, so 300 of 1200 gives 25. With total 0
                    // the result is NaN or Infinity, which the int cast turns into 0 or
                    // Integer.MAX_VALUE.
                    int percent = (int) (((double) process) / ((double) total) * 100);
                    progressDialog.updateProgress(percent);
                }
            }

            @Override
            public void onDownloadCancelled(String fileUri, int id) {

            }
        };
        return callback;
    }
}
