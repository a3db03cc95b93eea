/*
 * Settings screen that binds rows to their activities through open. A clear-cache row first asks
 * for confirmation, then clears the ImageManager cache, the Universal Image Loader disk cache and
 * the mail cache, and shows a toast.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.evrerel.ercs.view.DialogFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 设置：消息提醒、邮件设置、修改密码、邀请、意见反馈、清除缓存
 */
public class SettingActivity extends Activity {

	private Dialog mCleanCacheDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		open(R.id.msg_notify, MsgNotifyActivity.class);
		open(R.id.tv_mail_config, MailMoreConfigActivity.class);
		open(R.id.modify_psd, ModifyPsdActivity.class);
		open(R.id.setting_invite, InviteActivity.class);
		open(R.id.feedback, FeedbackActivity.class);
		findViewById(R.id.clean_cache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCleanCacheDialog();
			}
		});
		findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each call binds one view to start one activity class.
	 */
	private void open(int viewId, final Class<? extends Activity> target) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, target));
			}
		});
	}

	private void showCleanCacheDialog() {
		// The dialog is kept in a field so both the confirm handler and onDestroy can dismiss it.
		// The cancel action is passed as null.
		mCleanCacheDialog = DialogFactory.getConfirmDialog(this, -1, R.string.clean_cache_tip,
				R.string.cancel, R.string.ok, null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCleanCacheDialog.dismiss();
						cleanImageCache();
					}
				});
		mCleanCacheDialog.show();
	}

	private void cleanImageCache() {
		ImageManager.from(getApplicationContext()).cleanCache();
		ImageLoader.getInstance().clearDiskCache();
		MailGlobal.deleteMailCache();
		// Uses the application context, so the toast does not depend on this activity.
		Toast.makeText(getApplicationContext(), R.string.hint_clean_cache, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing is dismissed on destroy so it does not outlive the activity's
		// window.
		if (mCleanCacheDialog != null && mCleanCacheDialog.isShowing()) {
			mCleanCacheDialog.dismiss();
		}
	}
}
