/*
 * Holds a dialog whose text, progress bar and buttons are supplied through setters rather than
 * created here. updateProgress shows a percentage, and completeUpdate relabels the OK button and
 * opens the system package installer for the downloaded file. A dialog that is not cancelable
 * closes itself once the installer has been started.
 */
package com.evrerel.ercs.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.R;

import java.io.File;

public class DownloadProgressDialog extends Dialog {
	private TextView text;
	private ProgressBar progress;
	private Button okBtn;
	private boolean cancelable;
	private Button cancelBtn;

	public DownloadProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public DownloadProgressDialog(Context context) {
		super(context);
	}

	/**
	 * A null text view is skipped, but the progress bar must already be set through
	 * setProgress(ProgressBar). Percent is treated as a value out of 100, so 37 shows as "37%".
	 */
	public void updateProgress(int percent) {
		if (text != null) {
			text.setText(percent + "%");
		}
		progress.setProgress(percent);
		progress.setMax(100);
	}


	/**
	 * okBtn must already be set. The intent pairs the file's Uri with the APK MIME type so the
	 * system installer handles it.
	 */
	public void completeUpdate(File file) {
		okBtn.setText(getContext().getResources().getString(R.string.plugin_install));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// This flag allows the activity to be started from the dialog's context even when that
		// context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		// A cancelable dialog stays open after the installer starts, and the user closes it.
		if (!cancelable) {
			this.dismiss();
		}
	}

	public TextView getText() {
		return text;
	}

	public void setText(TextView text) {
		this.text = text;
	}

	public ProgressBar getProgress() {
		return progress;
	}

	public void setProgress(ProgressBar progress) {
		this.progress = progress;
	}

	public Button getOkBtn() {
		return okBtn;
	}

	public void setOkBtn(Button okBtn) {
		this.okBtn = okBtn;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	/**
	 * Keeps a copy of the flag so isCancelable and completeUpdate can read it.
	 */
	@Override
	public void setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		this.cancelable = cancelable;
	}

	public Button getCancelBtn() {
		return cancelBtn;
	}

	public void setCancelBtn(Button cancelBtn) {
		this.cancelBtn = cancelBtn;
	}

}
