/*
 * Builds the "more" screen: it shows the signed-in user's profile, the remaining conference-call
 * minutes and entries that open other screens. The minutes come from a GetConfTimeTask. The
 * callback caches the remaining value in shared preferences, fills three text views and sets a
 * start angle on DrawCircle. It then posts a message to myHandler, which redraws the circle view.
 * A one-time bubble tip is placed beside the web-data entry after layout and is hidden for good
 * once removeBubble writes its preference flag. doDownload and doCheckUpdate drive app upgrades
 * through progress and update dialogs that onDestroy dismisses.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.more.asynctask.GetConfTimeCallBack;
import com.evrerel.ercs.more.asynctask.GetConfTimeTask;
import com.evrerel.ercs.more.upgrade.RCSAppUpdateUtil;
import com.evrerel.ercs.more.upgrade.UpdateCheckTask;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterHei;
import com.evrerel.ercs.plugincenterplat.activity.WebDataManager;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.DownloadProgressDialog;
import com.evrerel.ercs.view.DrawCircle;
import com.evrerel.ercs.view.window.BubbleWindow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends Activity {
    private MyLogger logger = MyLogger.getLogger("MoreActivity");

    private ImageView profilePhoto = null;
    private TextView profileName = null;
    private TextView profileDuty = null;
    private TextView profilePhoneNumber = null;
    /**
     * Together with totalTimeTV and detailRemainTV, this view is rewritten on each getConfTime
     * callback; onCreate and every onResume start that callback.
     */
    private TextView residualTimeTV = null;
    private TextView totalTimeTV = null;
    private TextView detailRemainTV = null;

    private Dialog mUpdateTipDialog = null;
    private DownloadProgressDialog mProgressDialog = null;
    private DownloadProgressDialog newUpdateDialog = null;
    /** 检查更新菊花框 */
    private Dialog mCheckUpdateDialog = null;
    /** 清空缓存确认框 */
    private Dialog mcleanCacheDialog = null;
    /**
     * Kept in a field so that onDestroy can dismiss the single-company tip if it is still showing.
     */
    private Dialog mQiehuanQYDialog = null;

    private View mPluginCenter;
    private BubbleWindow mBubbleWindow;
    private View ivPlugin;
    private View tvPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);
        profilePhoto = (ImageView) findViewById(R.id.profile_photo);
        profileName = (TextView) findViewById(R.id.profile_name);
        profileDuty = (TextView) findViewById(R.id.profile_duty);
        profilePhoneNumber = (TextView) findViewById(R.id.profile_mobile_phone);
        residualTimeTV = (TextView) findViewById(R.id.residual_time);
        totalTimeTV = (TextView) findViewById(R.id.total_time);
        detailRemainTV = (TextView) findViewById(R.id.text_residual_time);
        mPluginCenter = findViewById(R.id.plugincenter);
        tvPlugin = findViewById(R.id.tv_webdata_manage);
        // Runs before the listeners below are attached. It hides the plugincenter view, so the
        // rl_app_recommend entry is the visible way into PluginCenterHei.
        updateWebDataManager();


        // The first fetch of the conference-time figures; onResume fetches them again each time
        // the screen returns.
        getConfTime();
        findViewById(R.id.profile_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MoreActivity.this, ProfileActivity.class));
            }
        });

        findViewById(R.id.showConfTime).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MoreActivity.this, InstructionActivity.class));
            }
        });

        findViewById(R.id.ll_bubble).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the bubble dismisses it and stores the flag, so later onResume calls
                // keep it hidden.
                removeBubble();
            }
        });
        findViewById(R.id.plugincenter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MoreActivity.this, PluginCenterHei.class));
                removeBubble();
                if (BubbleWindow.checkShowing(mBubbleWindow)) {
                    mBubbleWindow.cancel();
                }
            }
        });

        findViewById(R.id.qiehuanqiye).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                YouMeng.onEvent(MoreActivity.this, "onChangeCompany");
                // The network is checked before the company count. With no network, only a toast
                // appears and neither the dialog nor the switch screen opens.
                if (!NetworkUtil.isNetworkAvailable(MoreActivity.this)) {
                    Toast.makeText(MoreActivity.this, R.string.hint_network_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A user who belongs to exactly one company gets a tip naming that company instead
                // of the switch screen.
                if (ProfileDO.getInstance().isOneCompany) {
                    mQiehuanQYDialog = DialogFactory.getTipDialog(MoreActivity.this, "", "当前只归属" + ProfileDO.getInstance().companyName + "，无法选择其他企业", "确定", null );
                    mQiehuanQYDialog.show();
                } else {
                    Intent intent = new Intent(MoreActivity.this, SwichCompanyActivity.class);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.app_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MoreActivity.this, ShareActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.app_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MoreActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Positions the bubble tip once the web-data label has a real size. While the height is 0,
     * onPreDraw returns false, which cancels that draw pass, and the check repeats on the next
     * one.
     */
    private void initMeasure() {
        ViewTreeObserver vto = tvPlugin.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (tvPlugin.getHeight() > 0) {
                    MyLogger.getLogger(getClass().getName()).i("plugin height = " + tvPlugin.getBottom());
                    tvPlugin.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBubbleWindow == null) {
                                int[] location = new int[2];
                                tvPlugin.getLocationInWindow(location);
                                // offset is the label's right edge in window coordinates, and full
                                // is the screen width left beyond it.
                                int offset = location[0] + tvPlugin.getWidth();
                                int full = RCSApp.SCREEN_WIDTH - offset;
                                int mDetailMargin = getResources().getDimensionPixelSize(R.dimen.public_padding_17);
                                String manufacturer = Build.MANUFACTURER;
                                String device = Build.DEVICE;

                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.ll_bubble).getLayoutParams();
                                // The bubble's left margin is set to the label's right edge within
                                // its parent, so the tip starts just past the label; the other
                                // margins are kept.
                                params.setMargins(tvPlugin.getRight(), params.topMargin, params.rightMargin, params.bottomMargin);
                                findViewById(R.id.ll_bubble).setLayoutParams(params);
                            }
                        }
                    }, 200);
                    // The listener removes itself after the first pass with a nonzero height, so
                    // the margin is posted only once.
                    tvPlugin.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Starts or restarts downloading the update file into a reused progress dialog. The dialog's
     * buttons control the DownloadTask created here. Each call builds a new task and rebinds all
     * three listeners to it.
     */
    private void doDownload(final UpdateCheckTask.UpdateInfo updateInfo) {
        String url = updateInfo.getFileUrl();
        if (mProgressDialog == null) {
            // The dialog is created only on the first call; later calls, such as a resume, reuse
            // it and its progress callback.
            mProgressDialog = RCSAppUpdateUtil.createProgressDialog(this, updateInfo);
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        final DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(url, RCSAppUpdateUtil.createIDownloadCallback(mProgressDialog));

        // The pause/resume button is hidden, but its label and listener are still set so that the
        // toggle works if the dialog shows it.
        mProgressDialog.getOkBtn().setVisibility(View.GONE);
        mProgressDialog.getOkBtn().setText(R.string.pause);

        mProgressDialog.getOkBtn().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Status status = downloadTask.getStatus();
                // PENDING does nothing. RUNNING cancels the task and offers resume. FINISHED,
                // which an AsyncTask also reports after it was cancelled, calls doDownload again
                // to start a fresh task.
                if (status == Status.PENDING) {

                } else if (status == Status.RUNNING) {
                    downloadTask.cancel(true);
                    mProgressDialog.getOkBtn().setText(R.string.resume_download);
                } else if (status == Status.FINISHED) {
                    doDownload(updateInfo);
                    mProgressDialog.getOkBtn().setText(R.string.pause);
                }
            }
        });

        mProgressDialog.getCancelBtn().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the transfer and closes the dialog. The dismiss listener below
                // cancels again, which an AsyncTask tolerates.
                downloadTask.cancel(true);
                mProgressDialog.dismiss();
            }
        });

        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal cancels the task, so the download never outlives its dialog.
                downloadTask.cancel(true);
            }
        });

        try {
            // A new single-thread pool is created for each download, so this transfer does not
            // queue behind other AsyncTasks on the default serial executor.
            downloadTask.executeOnExecutor(Executors.newFixedThreadPool(1));
        } catch (Exception e) {
            MyLogger.getLogger(MoreActivity.class.getName()).e("", e);
        }
    }
    /**
     * 更新智能刷新和插件中心位置
     */
    private void updateWebDataManager() {
        findViewById(R.id.rl_app_recommend).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_webdata_manager).setVisibility(View.VISIBLE);
        findViewById(R.id.plugincenter).setVisibility(View.GONE);
        findViewById(R.id.rl_app_recommend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MoreActivity.this, PluginCenterHei.class));
                removeBubble();
                if (BubbleWindow.checkShowing(mBubbleWindow)) {
                    mBubbleWindow.cancel();
                }
            }
        });

        findViewById(R.id.rl_webdata_manager).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MoreActivity.this, WebDataManager.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Writes the "bubble_tip_appcenter" flag that onResume reads, so the tip is dismissed
     * permanently as well as hidden now.
     */
    protected void removeBubble() {
        RCSSharedPreferences.putBoolean("bubble_tip_appcenter", true);
        findViewById(R.id.ll_bubble).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProfileDO profileDO = ProfileDO.getInstance();
        // The profile is read again from the shared ProfileDO each time, so edits made in
        // ProfileActivity appear on return.
        ContactInfo.getAvatarBitmap(profilePhoto, profileDO.avatarUrl, profileDO.name);
        getConfTime();
        profileName.setText(profileDO.name);
        profilePhoneNumber.setText(profileDO.mobilePhone);

        UEProbAgent.onResume(this);

        boolean isBubbleTipShowed = RCSSharedPreferences
                .getBoolean("bubble_tip_appcenter",
                        false);
        // The tip is measured and placed only if it was never dismissed and
        // BubbleWindow.checkLogin() passes; otherwise it stays hidden.
        if (!isBubbleTipShowed) {
            if (BubbleWindow.checkLogin()) {
                initMeasure();
            }
        } else {
            findViewById(R.id.ll_bubble).setVisibility(View.GONE);
        }

        // Restores the bubble window content that onPause hid, so it does not show over other
        // screens while this one is paused.
        if (BubbleWindow.checkShowing(mBubbleWindow)) {
            View vContent = mBubbleWindow.getContentView();
            if (vContent != null && vContent.getVisibility() != View.VISIBLE) {
                vContent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        if (BubbleWindow.checkShowing(mBubbleWindow)) {
            View vContent = mBubbleWindow.getContentView();
            if (vContent != null && vContent.getVisibility() == View.VISIBLE) {
                vContent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs still showing when the activity is destroyed are dismissed, so Android does not
        // report a leaked window.
        hideDialog(mUpdateTipDialog);
        hideDialog(mcleanCacheDialog);
        hideDialog(mQiehuanQYDialog);
        hideCheckUpdateDialog();
    }

    /**
     * 检查是否需要更新
     *
     * @param listener
     */
    public void doCheckUpdate(UpdateCheckTask.CheckUpdateListener listener) {
        UpdateCheckTask updateCheckTask = new UpdateCheckTask(listener);
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The stored "account" preference is sent as the imei parameter. When it is missing or
        // empty, the empty string is sent.
        String imei = RCSSharedPreferences.getString("account", "");
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        String pkgName = getPackageName();
        String versionName = "";
        try {
            // If the package lookup fails, versionName stays "" and the check is sent as non-gray.
            versionName = getPackageManager().getPackageInfo(pkgName, 0).versionName;

        } catch (NameNotFoundException e1) {
            SdkLogger.Log(e1.toString());
        }
        Integer isGray  = 0;
        // A version name containing "DEV" marks the request as gray (isgray=1), for example
        // "2.3DEV"; any other name sends 0.
        if(versionName.contains("DEV"))
           isGray  = 1;

        // The request carries the numeric version code from RCSApp, not the version name read
        // above.
        String url = URLHandler.getRequest("appcheck", "build", String.valueOf(RCSApp.getInstance().getVersionCode()), "imei", imei,"isgray",isGray.toString());
        SdkLogger.Log("update args is "+url);
        updateCheckTask.executeOnExecutor(Executors.newFixedThreadPool(1),
                url);
    }

    /**
     * 显示检查更新的菊花框
     */
    private void showCheckUpdateDialog() {
        // The loading dialog is created lazily and reused until hideCheckUpdateDialog drops it.
        if (mCheckUpdateDialog == null) {
            mCheckUpdateDialog = DialogFactory.getLoadingDialog(this,
                    getString(R.string.check_update), false, null);
        }
        if (!mCheckUpdateDialog.isShowing()) {
            mCheckUpdateDialog.show();
        }
    }

    /**
     * 隐藏检查更新的菊花框
     */
    private void hideCheckUpdateDialog() {
        if (mCheckUpdateDialog != null && mCheckUpdateDialog.isShowing()) {
            mCheckUpdateDialog.dismiss();
            // The reference is cleared only after a dismissal, so the next showCheckUpdateDialog
            // creates a new dialog.
            mCheckUpdateDialog = null;
        }
    }



    /**
     * 打开更新Dialog
     */
    private void showUpdateTipDialog() {
        // Shows the update tip only if something has already created it; when the field is null,
        // nothing happens.
        if (mUpdateTipDialog != null && !mUpdateTipDialog.isShowing()) {
            mUpdateTipDialog.show();
        }
    }

    /**
     * 打开清除缓存Dialog
     */
    private void showCleanCacheDialog() {
        // Like showUpdateTipDialog, this only shows a clean-cache dialog that already exists and
        // is not already visible.
        if (mcleanCacheDialog != null && !mcleanCacheDialog.isShowing()) {
            mcleanCacheDialog.show();
        }
    }

    /**
     * Null-tolerant dismiss used by onDestroy; it only dismisses dialogs that are currently
     * showing.
     */
    private void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 清空缓存
     */
    private void cleanImageCache() {
        // Clears the image cache, the image loader's disk cache and the mail cache before the
        // toast confirms it.
        ImageManager.from(getApplicationContext()).cleanCache();
        ImageLoader.getInstance().clearDiskCache();
        MailGlobal.deleteMailCache();
        Toast.makeText(getApplicationContext(), R.string.hint_clean_cache, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created during activity construction, so it is bound to the main looper. Message 1 redraws
     * the circle view after getConfTime sets a new start angle.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    findViewById(R.id.cicle).invalidate();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Requests the conference-time figures and updates the views from the JSON reply. A status of
     * 0 leaves everything unchanged. A missing total defaults to 1000, and a missing consume
     * defaults to -1, which selects the cached path.
     */
    private void getConfTime() {
        GetConfTimeCallBack confCallBack = new GetConfTimeCallBack() {
            public void onGetTime(String responseStr) {
                JSONObject responseJson = null;
                try {
                    responseJson = new JSONObject(responseStr);
                    int status = CommonUtil.getJsonIntValue("status", 0, responseJson);
                    if (status != 0) {
                        int total = CommonUtil.getJsonIntValue("total", 1000, responseJson);
                        int consume = CommonUtil.getJsonIntValue("consume", -1, responseJson);
                        // When the server sends a consumption, total minus consume is stored under
                        // "conf_surplus_time"; otherwise consume is derived from the stored remaining time.
                        if (consume != -1) {
                            // Example: total 1000 and consume 250 store 750, display 750 remaining
                            // and give an angle of 0.75 × 360 = 270.
                            RCSSharedPreferences.putInt("conf_surplus_time", total - consume);
                        } else {
                            // Example: no consume and a stored 600 with total 1000 give consume =
                            // 400, so 600 is displayed. With nothing stored, the default equals
                            // total, so consume is 0 and the full total shows.
                            consume = total - RCSSharedPreferences.getInt("conf_surplus_time", total);
                        }
                        residualTimeTV.setText("" + (total - consume));
                        totalTimeTV.setText("" + total);
                        String temp = "当前企业电话会议时长剩余" + (total - consume) + "分钟";
                        detailRemainTV.setText(temp);
                        float degree = ((total - consume) / (float) total) * 360;
                        // A negative remainder yields a negative angle, which is clamped to 0. The
                        // text views still show the negative number; for example, total 100 and
                        // consume 150 display -50.
                        if (degree < 0) {
                            degree = 0;
                        }
                        DrawCircle.setStartAngle((int) degree);
                        Message message = new Message();
                        message.what = 1;
                        // The redraw goes through myHandler rather than calling invalidate
                        // directly here.
                        myHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    MyLogger.getLogger("Exception").e("", e);
                }
            }
        };
        GetConfTimeTask getTimeTask = new GetConfTimeTask(confCallBack);
        // The task starts immediately, so each call (onCreate and every onResume) issues its own
        // request.
        getTimeTask.execute(URLHandler.getRequest("confTime"));
    }

}
