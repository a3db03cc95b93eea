/*
 * Drives the login screen of an Android client: it collects a phone-number account and password,
 * validates them, and starts MessageReceiveService, which carries out the login. Progress comes
 * back as local broadcasts. One receiver turns stage actions into loading states 1 to 5 and a logo
 * animation. A second receiver reacts to login results such as failure, an available update, a
 * company list or conflicts. Replies go to the service as "broadcast_response" broadcasts whose
 * "login_response" extra selects the next step. A shared Handler sequences the timed work through
 * integer message codes: the wave pulses, contact-progress polling and the delayed jump to
 * MainTabActivity.
 */
package com.evrerel.ercs.desktop;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.cmccUpdate.activity.CmccUpdateActivity;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.more.upgrade.RCSAppUpdateUtil;
import com.evrerel.ercs.more.upgrade.UpdateCheckTask;
import com.evrerel.ercs.register.RegistLoginManager;
import com.evrerel.ercs.register.activity.RegisterActivity;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.ViewUtil;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.util.imageloader.ImageManager;
import com.evrerel.ercs.view.CmccUpdateManager;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.DownloadProgressDialog;
import com.evrerel.ercs.view.EditTextWithDel;
import com.evrerel.smackx.XMPPLoginConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity owns the whole login flow. MessageReceiveService holds the login session, and the
 * activity only mirrors its progress, showing the loading tips, update dialogs, company chooser
 * and the final animation. Persistent choices (account, password, company_id, group_id, city_code,
 * auto_login, company_logos) are written to RCSSharedPreferences. ProfileDO is updated once a
 * company is chosen.
 */
public class LoginActivity extends Activity{


	private InputMethodManager inputMethodManager;
	public static final MyLogger sLogger = MyLogger.getLogger("LoginActivity");

    /**
     * Shown in place of the input form from loading state 3 onward. It carries both the percentage
     * bar and the tip text.
     */
    private LoadingProgress loadingView;
    /**
     * Created lazily by resetTimer and cleared by destroyTimer. While it is non-null, a
     * cancelLoading run is pending for 60 seconds later.
     */
    private Handler loadingTimeOut;
    /**
     * Holds only the most recently created loading dialog. showContactDBTips replaces the
     * reference each time, so hideDialog can only dismiss the latest one.
     */
    private Dialog mLoadingDialog;
    private EditTextWithDel mETAccount, mETPassword;
    private Dialog mUpdateTipDialog = null;
    private DownloadProgressDialog  mProgressDialog = null, newUpdateDialog = null;
    private Dialog choseCompanyDialog = null;
    private ImageView mIVCompanyLogo;
    private RelativeLayout activityRootView;
    private HashMap<String, String> mCompanyLogoHashMap;
    private Button mLoginBtn;
    private View input_temp;
    private boolean isonclick = false;
    /**
     * Set once an update download starts. onResume reads it to tell the service to continue the
     * login after the user comes back from the update dialog.
     */
    private boolean waitForDownNewVersion = false;
    private boolean isSwitchingCompany = false;
    private boolean cmccUpdate = false;
    private AnimationSet aniSet;
    private AnimationSet aniSet2;
    private AnimationSet aniSet3;
    private TextView btn;
    private ImageView wave1;
    private ImageView wave2;
    private ImageView wave3;
    /**
     * Becomes true on "finish_login". MyAnimatorListener checks it before starting the next logo
     * pulse, which ends the looping state 3 animation.
     */
    private boolean stop;
    /**
     * Remembers which company started CmccUpdateActivity, so onActivityResult can finish selecting
     * that same company when the activity returns RESULT_OK.
     */
    private CompanyInfo cmccCompanyInfo;
    private float width;
    /**
     * Gap in milliseconds between the starts of the three wave pulses. wave2 starts at 600 ms and
     * wave3 at 1200 ms.
     */
    private static final int ANIMATIONEACHOFFSET = 600;


    /**
     * The 24 logo views animated in sequence. The index order sets the pulse order. The loops in
     * startRotateAnimation and MyAnimatorListener, and the i == 23 checks, assume exactly 24
     * entries.
     */
    private int logo[] = {R.id.iv_logo_white1, R.id.iv_logo_white2, R.id.iv_logo_white3, R.id.iv_logo_white4,
            R.id.iv_logo_white5, R.id.iv_logo_white6, R.id.iv_logo_white7, R.id.iv_logo_white8,
            R.id.iv_logo_white9, R.id.iv_logo_white10, R.id.iv_logo_white11, R.id.iv_logo_white12,
            R.id.iv_logo_white13, R.id.iv_logo_white14, R.id.iv_logo_white15, R.id.iv_logo_white16,
            R.id.iv_logo_white17, R.id.iv_logo_white18, R.id.iv_logo_white19, R.id.iv_logo_white20,
            R.id.iv_logo_white21, R.id.iv_logo_white22, R.id.iv_logo_white23, R.id.iv_logo_white24};

    /**
     * Turns the service's stage broadcasts into loading states. The two early stages restart the
     * 60 s timeout, and contact loading cancels it. "finish_login" stops the pulse loop before it
     * hides the progress bar and starts the exit animation. "user_conflict" is checked on its own,
     * outside the else-if chain.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SdkLogger.Log("LoginActivity", "get login status " + intent.getAction());
            if (intent.getAction().equals("beging_check_update")) {
                resetTimer();
                setLoadingState(1);
            } else if (intent.getAction().equals("check_update_ok_begin_login")) {
                resetTimer();
                setLoadingState(2);
            } else if (intent.getAction().equals("login_ok_begin_loading_contact")) {
                destroyTimer();
                setLoadingState(3);
            } else if (intent.getAction().equals("beging_write_contact_db")) {
                setLoadingState(4);
            } else if (intent.getAction().equals("finish_login")) {
                stop = true;
                setLoadingState(5);
                findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
                startRotateAnimation();
            }
            if(intent.getAction().equals("user_conflict")){
                showConflictDialog();
            }
        }
    };
    long time = 0;
    boolean isfirst = true;
    /**
     * Timeout fallback posted by resetTimer. If stage 3 never arrives, it drops the loading dialog
     * and view and brings back the input form, so the user can try again.
     */
    private Runnable cancelLoading = new Runnable() {

        @Override
        public void run() {
            hideDialog(mLoadingDialog);
            loadingView.setVisibility(View.GONE);
            findViewById(R.id.login_input_layout).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Builds the form and fills it from preferences. It then picks the mode from the launching
     * intent's action: logout, company switch or normal start. Last, it prepares the wave
     * animations and registers both local receivers, which onDestroy releases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SdkLogger.Log("onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TextView versionTV = (TextView) findViewById(R.id.version);
        versionTV.setText(String.format(getResources().getString(R.string.app_version), RCSApp.getInstance().getVersionName()));

        //分辨率适配
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;


        mIVCompanyLogo = (ImageView) findViewById(R.id.user_header);
        mCompanyLogoHashMap = RCSSharedPreferences.getStringHashMap(
                "company_logos", null);
        activityRootView = (RelativeLayout) findViewById(R.id.login_container);
        mETAccount = (EditTextWithDel) findViewById(R.id.et_username);
        mETPassword = (EditTextWithDel) findViewById(R.id.et_password);
        mLoginBtn = (Button) findViewById(R.id.bt_login);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mIVCompanyLogo.getLayoutParams();
        // The logo's original margins are kept here. They are not read anywhere else in this
        // class.
        initMarginBottom = lp.bottomMargin;
        initMarginTop = lp.topMargin;

        // Uses the difference between the root view's height and the container's height as a
        // keyboard signal. For example, a 1920-pixel root with a 1100-pixel container gives 820,
        // which is over 100, so the bottom image is hidden while the keyboard is up.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                if (heightDiff > 100) { // 软键盘显示出来的时候
                    findViewById(R.id.login_bottom_img).setVisibility(View.INVISIBLE);
                } else if (heightDiff <= 100) {
                    findViewById(R.id.login_bottom_img).setVisibility(View.VISIBLE);
                }
            }
        });
        inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // On each tap this resets the container's top margin and hides the keyboard, then
        // validates the form. If the form is valid, any running MessageReceiveService is stopped
        // before a new one is started. Starting fresh means the new account and password extras
        // reach a newly started service.
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-shot java.util.Timer waits 100 ms before hiding the soft keyboard. The
                // task then cancels its own timer so the timer thread ends.
                final Timer timer = new Timer();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activityRootView.getLayoutParams();
                lp.topMargin = 0;
                activityRootView.setLayoutParams(lp);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        inputMethodManager.hideSoftInputFromWindow(mLoginBtn.getWindowToken(), 0);
                        timer.cancel();
                    }
                }, 100);

                String account = CommonUtil.getPhoneNum(mETAccount.getText().toString());
                String password = mETPassword.getText().toString();
                // Only the account text that checkForm validates is sent on. It goes through
                // CommonUtil.getPhoneNum first, and start_type 0 is passed along with the
                // credentials.
                if (checkForm()) {
                    if (RCSApp.isReceiveServiceRunning) {
                        //when press login button the service stop firstly
                        Intent intent1 = new Intent();
                        intent1.setClass(LoginActivity.this, MessageReceiveService.class);
                        stopService(intent1);
                        RCSApp.isReceiveServiceRunning = false;
                    }
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MessageReceiveService.class);
                    intent.putExtra("account", account);
                    intent.putExtra("password", password);
                    intent.putExtra("start_type", 0);
                    startService(intent);
                }
            }
        });
        findViewById(R.id.btn_find_psd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FindPsdActivity.class);
                intent.putExtra("account", mETAccount.getText().toString());
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_new_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);

                // Registration needs the network. Without a connection, only a toast is shown and
                // RegisterActivity is not started.
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.hint_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(intent);
                }
            }
        });


        //set current account
        String account = CommonUtil.getPhoneNum(RCSSharedPreferences.getString("account", ""));
        // Pre-fills the last saved account. If there is none, focus goes to the account field
        // instead.
        if (TextUtils.isEmpty(account)) {
            mETAccount.requestFocus();
        } else {
            mETAccount.setText(account);
        }

        // On logout, the saved password, company and group are cleared and auto_login is turned
        // off. The account stays, so only the password has to be entered again.
        Intent intent = getIntent();
        if (intent != null && "action_user_login_out".equals(intent.getAction())) {
            RCSSharedPreferences.putBoolean("auto_login", false);
            RCSSharedPreferences.putString("password", "");
            RCSSharedPreferences.putString("group_id", "");
            RCSSharedPreferences.putString("company_id", "");
            if (mETPassword != null) {
                mETPassword.setFocusable(true);
                mETPassword.setFocusableInTouchMode(true);
                mETPassword.requestFocus();
            }

        } else if (intent != null && "action_user_change_qiye".equals(intent.getAction())) {
            // On a company switch, the company and group are cleared but the password is kept. If
            // a password is saved, the form is hidden and performClick logs in again at once, so
            // the user gets the company chooser without typing.
            RCSSharedPreferences.putBoolean("auto_login", false);
            RCSSharedPreferences.putString("group_id", "");
            RCSSharedPreferences.putString("company_id", "");
            String pass = RCSSharedPreferences.getString("password", "");

            if (TextUtils.isEmpty(pass)) {
                mETPassword.requestFocus();
            } else {
                isSwitchingCompany = true;
                mETPassword.setText(pass);
                findViewById(R.id.login_input_layout).setVisibility(View.INVISIBLE);
                mLoginBtn.performClick();
            }

        } else {
            // Normal start. This turns auto_login on, moves the cursor to the end of the account
            // and fills in the saved password.
            RCSSharedPreferences.putBoolean("auto_login", true);
            ViewUtil.setCursorToEnd(mETAccount);
            mETPassword.setText(RCSSharedPreferences.getString("password", ""));

        }

        //set menu visible
        try {
            // The menu-key flag is read by reflection. On a platform without the field, only a log
            // line is written and the screen still opens.
            getWindow().addFlags(WindowManager.LayoutParams.class
                    .getField("FLAG_NEEDS_MENU_KEY").getInt(null));
        } catch (NoSuchFieldException e) {
            SdkLogger.Log("LoginActivity", "NoSuchFieldException");
        } catch (IllegalAccessException e) {
            SdkLogger.Log("LoginActivity", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()");
        }


        // Each wave view gets its own AnimationSet, so the three pulses can run with their own
        // start times.
        aniSet = getNewAnimationSet();
        aniSet2 = getNewAnimationSet();
        aniSet3 = getNewAnimationSet();

        btn = (TextView) findViewById(R.id.btn_begin);
        wave1 = (ImageView) findViewById(R.id.wave1);
        wave2 = (ImageView) findViewById(R.id.wave2);
        wave3 = (ImageView) findViewById(R.id.wave3);
        // Touching down on the begin button cancels the pending delayed jump (message 1365) and
        // goes to the main screen at once. Lifting or cancelling the touch only clears the wave
        // animations. The listener returns true, so it consumes every touch event.
        btn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeMessages(1365);
                        gotoMainTab();
                        break;
                    case MotionEvent.ACTION_UP:
                        cancelWaveAnimation();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cancelWaveAnimation();
                    default:
                        break;
                }

                return true;
            }
        });
        loadingView = (LoadingProgress) findViewById(R.id.loading_view);
        sLogger.d("LoginActivity onStart");
        // loginStateReceiver listens for "broadcast_sent" result broadcasts. initReceiver then
        // registers the stage receiver, and both are unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_sent");
        RegistLoginManager.registerLocalReceiver(this, loginStateReceiver, intentFilter);
        initReceiver();
    }

    /**
     * Confirming the conflict dialog clears the chosen company and group and tells the service to
     * log out. It then finishes this activity.
     */
    private void showConflictDialog() {
        Dialog dialog = DialogFactory.getConflictDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RCSSharedPreferences.putString("company_id", "");
                RCSSharedPreferences.putString("group_id", "");
                Intent intent = new Intent("broadcast_response");
                intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGOUT);
                sendBroadcast(intent);
                finish();
            }
        });
        dialog.show();
    }


    /**
     * Same keyboard check as the listener in onCreate, but with a 200-pixel threshold, and the
     * bottom image becomes GONE instead of INVISIBLE, so it gives up its layout space.
     */
    private void addInputMethodWatch() {
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 200) { // 软键盘显示出来的时候
                    findViewById(R.id.login_bottom_img).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.login_bottom_img).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 注册服务器返回登录信息的广播接收器
     */
    private void initReceiver() {
        // These action strings must match the ones compared in the receiver field. An action that
        // is added here but not handled there does nothing.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("beging_check_update");
        intentFilter.addAction("check_update_ok_begin_login");
        intentFilter.addAction("login_ok_begin_loading_contact");
        intentFilter.addAction("beging_write_contact_db");
        intentFilter.addAction("finish_login");
        intentFilter.addAction("user_conflict");
        RegistLoginManager.registerLocalReceiver(this, receiver, intentFilter);
    }

    /**
     * Pushes an outside progress value and tip text straight onto the loading view.
     */
    public void setProgess(Integer value, String description) {
        loadingView.setProgress(value);
        loadingView.setTips(description);

    }

    /**
     * Looks up the logo URL saved for this uid in company_logos. If there is no entry, the URL
     * stays empty and the default icon is set after displayImage, replacing whatever that call
     * showed.
     */
    private void updateCompanyLogo(String uid) {
        String logoUrl = "";
        if (mCompanyLogoHashMap != null && mCompanyLogoHashMap.containsKey(uid)) {
            logoUrl = mCompanyLogoHashMap.get(uid);
        }
        ImageManager.from(this).displayImage(mIVCompanyLogo,
                logoUrl, -1);
        if (TextUtils.isEmpty(logoUrl)) {
            mIVCompanyLogo.setImageResource(R.drawable.e_default_icon);
        }
    }

    /**
     * Checks in order: the account is not empty, the account passes CommonUtil.validatePhoneNum,
     * and the password is not empty. Only the first failure is shown as a toast, and the method
     * returns false right after it.
     */
    private boolean checkForm() {
        String account = mETAccount.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(getApplicationContext(),
                    String.format(getString(R.string.hint_check_input_error),
                            getString(R.string.username)), Toast.LENGTH_SHORT)
                    .show();
            return false;
        } else if (!CommonUtil.validatePhoneNum(account)) {
            // The literal number is only a format example inserted into the error string.
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.hint_check_phone_num_error), "13812345678"), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        if (TextUtils.isEmpty(mETPassword.getText())) {
            Toast.makeText(getApplicationContext(),
                    String.format(getString(R.string.hint_check_input_error),
                            getString(R.string.password)), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sLogger.d("LoginActivity onStop");
    }

    /**
     * Returns the screen to the input form. The null check covers calls that arrive before
     * onCreate has bound loadingView.
     */
    public void showLoginPanel() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            findViewById(R.id.login_input_layout).setVisibility(View.VISIBLE);
            hideDialog(mLoadingDialog);
        }
    }

    /**
     * Each call builds a new non-cancelable loading dialog and stores it in mLoadingDialog. A
     * dialog built earlier is not dismissed here.
     */
    public void showContactDBTips(String tips) {
        mLoadingDialog = DialogFactory.getLoadingDialog(this, tips, false, null);
        mLoadingDialog.show();
    }

    /**
     * Shows the update tip dialog only if one has been built and is not already showing.
     */
    private void showUpdateTipDialog() {
        if (mUpdateTipDialog != null && !mUpdateTipDialog.isShowing()) {
            mUpdateTipDialog.show();
        }
    }

    /**
     * Downloads an update inside mProgressDialog, which is created once and reused later. The type
     * decides what cancelling means: 0 lets the login continue, and any other value logs out and
     * closes the screen.
     */
    private void doDownload(final UpdateCheckTask.UpdateInfo updateInfo, final int type) {
        waitForDownNewVersion = true;
        String fileUrl = updateInfo.getFileUrl();

        if (mProgressDialog == null) {
            mProgressDialog = RCSAppUpdateUtil.createProgressDialog(this, updateInfo);
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        final DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(fileUrl, RCSAppUpdateUtil.createIDownloadCallback(mProgressDialog));
        mProgressDialog.setCancelable(false);
        mProgressDialog.getOkBtn().setVisibility(View.GONE);
        mProgressDialog.getOkBtn().setText(R.string.pause);
        // The OK button toggles the download: running means cancel and show "resume", and finished
        // means call doDownload again with a new DownloadTask. A new task is needed because an
        // AsyncTask runs only once. A pending status does nothing.
        mProgressDialog.getOkBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask.Status status = downloadTask.getStatus();
                if (status == AsyncTask.Status.PENDING) {
                } else if (status == AsyncTask.Status.RUNNING) {
                    downloadTask.cancel(true);
                    mProgressDialog.getOkBtn().setText(R.string.resume_download);
                } else if (status == AsyncTask.Status.FINISHED) {
                    doDownload(updateInfo, type);
                    mProgressDialog.getOkBtn().setText(R.string.pause);
                }
            }
        });

        // Cancel stops a pending or running task and closes the dialog. It then sends
        // RESPONSE_TO_LOGIN when type is 0. For any other type it sends RESPONSE_TO_LOGOUT, clears
        // the saved password and finishes.
        mProgressDialog.getCancelBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask.Status status = downloadTask.getStatus();
                if (status == AsyncTask.Status.PENDING || status == AsyncTask.Status.RUNNING) {
                    downloadTask.cancel(true);
                }

                mProgressDialog.dismiss();
                if (type == 0) {
                    Intent intent = new Intent("broadcast_response");
                    intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("broadcast_response");
                    intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGOUT);
                    sendBroadcast(intent);
                    RCSSharedPreferences.putString("password", "");
                    finish();
                }


            }
        });

        // The task runs on its own single-thread pool, so it does not wait behind other
        // AsyncTasks.
        downloadTask.executeOnExecutor(Executors.newFixedThreadPool(1));
    }

    /**
     * Opens the main screen and finishes this one. It is reached from the begin-button touch and
     * from handler message 1365.
     */
    private void gotoMainTab() {
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Ignores null dialogs and ones not showing, so the cleanup in onDestroy can call it on every
     * dialog field.
     */
    private void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Back sends the whole task to the background instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Restarts the wave pulses if the begin panel is visible. If a download was started and the
     * update dialog exists but is no longer showing, it tells the service to continue the login.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (findViewById(R.id.rl_begin).getVisibility() == View.VISIBLE) {
            showWaveAnimation();
        }
        if (waitForDownNewVersion && newUpdateDialog != null && !newUpdateDialog.isShowing()) {
            Intent intent = new Intent("broadcast_response");
            intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * All five dialogs are dismissed. All handler messages are removed, so no polling (1092) or
     * delayed jump (1365) runs after destroy. Both receivers are unregistered.
     */
    @Override
    protected void onDestroy() {
        SdkLogger.Log("LoginActivity", "----- LoginActivity Destory -----");
        super.onDestroy();
        hideDialog(mLoadingDialog);
        hideDialog(mUpdateTipDialog);
        hideDialog(mProgressDialog);
        hideDialog(choseCompanyDialog);
        hideDialog(newUpdateDialog);
        handler.removeCallbacksAndMessages(null);
        if (loginStateReceiver != null) {
            unregisterReceiver(loginStateReceiver);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /*getLoading动画*/
    public void setLoadingState(int state) {
        // State 1 shows the first stage tip. State 2 first dismisses the current loading dialog
        // and then shows the second stage tip.
        if (state == 1) {
            String des1 = getResources().getString(R.string.loading_stage_1);
            showContactDBTips(des1);
        } else if (state == 2) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }

            String des2 = getResources().getString(R.string.loading_stage_2);
            showContactDBTips(des2);
        } else if (state == 3) {
            hideDialog(mLoadingDialog);
            loadingView.setVisibility(View.VISIBLE);
            findViewById(R.id.login_input_layout).setVisibility(View.INVISIBLE);
            String strDes = getResources().getString(R.string.loading_stage_3);
            loadingView.setTips(strDes);
            // State 3 swaps the dialog for the loading view and starts the logo pulse chain at
            // index 0. It also starts contact-progress polling: message 1092 first runs 500 ms
            // later and then re-posts itself.
            startAnimation(0);
            Message msg1 = handler.obtainMessage();
            msg1.what = 1092;
            handler.sendMessageDelayed(msg1, 500);
        } else if (state == 4) {
            String strDes = getResources().getString(R.string.loading_stage_4);
            loadingView.setTips(strDes);
        } else if (state == 5) {
            hideDialog(mLoadingDialog);
            String strDes = getResources().getString(R.string.loading_stage_5);
            loadingView.setTips(strDes);
            loadingView.setProgress(99);
            // State 5 shows 99 percent and posts message 1365, which opens the main screen 10
            // seconds later. startRotateAnimation later replaces that message with a 3-second one.
            handler.sendEmptyMessageDelayed(1365, 10000);
        }
    }

    /*动画*/
    private AnimationSet getNewAnimationSet() {
        // One wave pulse: a scale from 1 to 1.3 around the view's center, together with a fade
        // from 1 to 0.1. The set's 1800 ms duration applies to both children, and each child
        // repeats without end.
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(1800);

        sa.setRepeatCount(Animation.INFINITE);

        AlphaAnimation aniAlp = new AlphaAnimation(1f, 0.1f);
        aniAlp.setRepeatCount(Animation.INFINITE);
        as.setDuration(1800);
        as.addAnimation(sa);
        as.addAnimation(aniAlp);
        return as;
    }

    /**
     * Starts the three waves 600 ms apart: wave1 now, then wave2 and wave3 through handler
     * messages 546 and 819.
     */
    private void showWaveAnimation() {
        wave1.startAnimation(aniSet);
        handler.sendEmptyMessageDelayed(546, ANIMATIONEACHOFFSET);
        handler.sendEmptyMessageDelayed(819, ANIMATIONEACHOFFSET * 2);
    }

    /**
     * clearAnimation on each wave view ends the infinite repeats. Messages 546 and 819 may still
     * be queued and can start wave2 or wave3 later.
     */
    private void cancelWaveAnimation() {
        wave1.clearAnimation();
        wave2.clearAnimation();
        wave3.clearAnimation();
    }


    /**
     * Runs on the main thread. 546 and 819 start the delayed waves, 1092 polls contact loading and
     * 1365 opens the main screen.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 546) {
                wave2.startAnimation(aniSet2);
            } else if (msg.what == 819) {
                wave3.startAnimation(aniSet3);
            } else if (msg.what == 1092) {
                // Copies ContactsUtil's current percent into the bar and re-posts itself every 500
                // ms. It stops only when the percent reads exactly 100, or when LOGIN_FAILED or
                // onDestroy removes the message.
                loadingView.setProgress(ContactsUtil.getInstance(getApplicationContext()).getLoadContactProgress().getCurrentPercent());
                if (ContactsUtil.getInstance(getApplicationContext()).getLoadContactProgress().getCurrentPercent() != 100)
                    handler.sendEmptyMessageDelayed(1092, 500);
            } else if (msg.what == 1365) {
                gotoMainTab();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Exit animation. All 24 logos are first set fully opaque. Then each one spins 360 degrees
     * while fading and shrinking to nothing, over 1000 ms, and all 24 sets start together.
     */
    private void startRotateAnimation() {


        //先把icon都显示出来

        for (int j = 0; j < 24; j++) {
            findViewById(logo[j]).setAlpha(1f);
        }

        for (int i = 0; i < 24; i++) {
            AnimatorSet set = new AnimatorSet();
            int location[] = new int[2];
            findViewById(logo[i]).getLocationInWindow(location);
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(findViewById(logo[i]), "rotation", 0f, 360f);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(findViewById(logo[i]), "alpha", 1f, 0f);
            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(findViewById(logo[i]), "scaleX", 1f, 0f);
            ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(findViewById(logo[i]), "scaleY", 1f, 0f);
            set.play(objectAnimator1).with(objectAnimator2).with(objectAnimator3).with(objectAnimator4);
            set.setDuration(1000);
            // Only the last logo's set gets a listener. Its start sets the bar to 100. Its end
            // grows begin_logo from zero over 1000 ms, so the steps run one after another.
            if (i == 23) {
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        loadingView.setProgress(100);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(findViewById(R.id.begin_logo), "alpha", 0f, 1f);
                        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(findViewById(R.id.begin_logo), "scaleX", 0f, 1f);
                        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(findViewById(R.id.begin_logo), "scaleY", 0f, 1f);

                        AnimatorSet set = new AnimatorSet();

                        set.play(objectAnimator2).with(objectAnimator3).with(objectAnimator4);
                        set.setDuration(1000);
                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // When the begin logo finishes, any earlier 1365 is removed (such
                                // as the 10 s one from state 5). The begin panel and waves are
                                // shown, and a new 1365 opens the main screen after 3 seconds
                                // unless the user touches first.
                                handler.removeMessages(1365);
                                findViewById(R.id.rl_begin).setVisibility(View.VISIBLE);
                                showWaveAnimation();
                                handler.sendEmptyMessageDelayed(1365, 3000);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        set.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });


            }
            set.start();

        }

    }

    /**
     * Pulses logo i three steps at a time: fade in from 0.1 for 200 ms, grow to 1.4 for 200 ms,
     * then shrink back to 1 for 200 ms. That is 600 ms per logo. MyAnimatorListener then starts
     * the next index.
     */
    private void startAnimation(int i) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(findViewById(logo[i]), "alpha", 0.1f, 1f);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(findViewById(logo[i]), "scaleX", 1f, 1.4f);
        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(findViewById(logo[i]), "scaleY", 1f, 1.4f);
        ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(findViewById(logo[i]), "scaleX", 1.4f, 1f);
        ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(findViewById(logo[i]), "scaleY", 1.4f, 1f);
        objectAnimator1.setDuration(200);
        objectAnimator2.setDuration(200);
        objectAnimator3.setDuration(200);
        objectAnimator4.setDuration(200);
        objectAnimator5.setDuration(200);
        set.play(objectAnimator1);
        //Play两次代表顺序执行
        set.play(objectAnimator2).with(objectAnimator3).after(objectAnimator1);
        set.play(objectAnimator4).with(objectAnimator5).after(objectAnimator2);
        set.addListener(new MyAnimatorListener(i));
        set.start();
    }


    /**
     * Cancels the pending 60 s timeout and drops the Handler. The next resetTimer creates a new
     * one.
     */
    private void destroyTimer() {
        if (loadingTimeOut != null) {
            loadingTimeOut.removeCallbacks(cancelLoading);
            loadingTimeOut = null;
        }
    }

    /**
     * Restarts the 60 s countdown. For example, stage 1 at t=0 and stage 2 at t=20 s move the
     * timeout to t=80 s, and stage 3 cancels it.
     */
    private void resetTimer() {
        if (loadingTimeOut != null) {
            loadingTimeOut.removeCallbacks(cancelLoading);
            loadingTimeOut.postDelayed(cancelLoading, 60 * 1000);
        } else {
            loadingTimeOut = new Handler();
            loadingTimeOut.postDelayed(cancelLoading, 60 * 1000);
        }
    }

    /**
     * Handles result codes from the service. A broadcast with no "login_state" extra counts as
     * LOGIN_FAILED.
     */
    private BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int loginState = intent.getIntExtra("login_state", MessageReceiveService.LOGIN_FAILED);
            switch (loginState) {
                case MessageReceiveService.LOGIN_POST_COMPANY_INFO_OK: {
                    hideDialog(mLoadingDialog);
                    boolean isFromRegister = intent.getExtras().getBoolean("isFromRegisterActivity", false);
                    boolean isFromMessageReceiver = intent.getExtras().getBoolean("isFromMessageReceiver", false);
                    String cmcc_update = intent.getExtras().getString("cmcc_update", "");
                    SdkLogger.Log("LoginActivity", "======================LoginActivity LOGIN_POST_COMPANY_INFO_OK");
                    // Company lists that come from registration are ignored. When the broadcast
                    // comes from the message receiver, the first company in the list is taken and
                    // must pass CmccUpdateActivity. Otherwise, the user chooses from the company
                    // dialog.
                    if (!isFromRegister) {
                        if (isFromMessageReceiver) {
                            ArrayList<CompanyInfo> companyInfos = intent.getExtras().getParcelableArrayList("companyInfos");
                            cmccCompanyInfo = companyInfos.get(0);
                            MyLogger.getLogger().d("登录到大数据版本，需要更新");
                            Intent it = new Intent(LoginActivity.this, CmccUpdateActivity.class);
                            it.putExtra("cmcc_update", cmcc_update);
                            startActivityForResult(it, 0);
                        } else {
                            showCompanyDialog(intent.getExtras());
                        }
                    }
                    break;
                }
                // Stops contact polling, returns to the form and clears company and group. It
                // shows a toast, then stops the running service so the next login starts it again.
                case MessageReceiveService.LOGIN_FAILED: {
                    handler.removeMessages(1092);
                    hideDialog(mLoadingDialog);
                    showLoginPanel();
                    RCSSharedPreferences.putString("company_id", "");
                    RCSSharedPreferences.putString("group_id", "");
                    SdkLogger.Log("LoginActivity", "======================LoginActivity login fail");
                    boolean isCp = intent.getExtras().getBoolean("login_failed_is_cp");
                    int dwStatCode = intent.getExtras().getInt("login_failed_error_code");
                    // A CP failure shows a fixed text. Any other failure shows CommonUtil's
                    // message for the code followed by the number, for example "<message> (401) ".
                    Toast.makeText(LoginActivity.this, isCp ? "Cp failed! " : CommonUtil.getErrorMessage(dwStatCode) + " (" + dwStatCode + ") ",
                            Toast.LENGTH_SHORT).show();

                    if (RCSApp.isReceiveServiceRunning) {
                        //登录失败，关闭service
                        RCSApp.isReceiveServiceRunning = false;
                        Intent intent1 = new Intent();
                        intent1.setClass(LoginActivity.this, MessageReceiveService.class);
                        stopService(intent1);
                    }
                    break;
                }
                // Reads the update info from the static MessageReceiveService.updateInfo. The
                // updateType extra picks a forced update (0) or an optional one (1). Any other
                // value shows nothing.
                case MessageReceiveService.LOGIN_CHECK_UPDATE_OK: {
                    hideDialog(mLoadingDialog);
                    String[] data = {"无更新日志"};
                    final UpdateCheckTask.UpdateInfo updateInfo = MessageReceiveService.updateInfo;
                    // The description becomes one line per entry, split on an ASCII or a
                    // full-width semicolon. For example, "a;b" gives two lines. A non-empty text
                    // with no separator gives one line, and an empty one keeps the single
                    // placeholder.
                    if (updateInfo.getDescription().contains(";")) {
                        data = updateInfo.getDescription().split(";");
                    } else if (updateInfo.getDescription().contains("；")) {
                        data = updateInfo.getDescription().split("；");
                    } else if (!TextUtils.isEmpty(updateInfo.getDescription())) {
                        data = new String[]{updateInfo.getDescription()};
                    }
                    switch (intent.getIntExtra("updateType", 0)) {
                        // 强制更新
                        case 0:
                            // Forced update: the negative text and listener are null, so upgrading
                            // is the only choice. getSize() is multiplied by 1024 before
                            // formatting, so 2048 is passed as 2097152.
                            newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(LoginActivity.this, String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion), String.format(getResources().getString(R.string.upgrade_size), CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), data,
                                    null, getResources().getString(R.string.upgrade), null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String fileUrl = updateInfo.getFileUrl();
                                            DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(fileUrl,
                                                    RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                            waitForDownNewVersion = true;
                                            ExecutorService executor = Executors.newFixedThreadPool(1);
                                            downloadTask.executeOnExecutor(executor);
                                            // shutdown lets the task already submitted finish.
                                            // After that, the pool's thread ends.
                                            executor.shutdown();
                                        }
                                    });
                            if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                Log.e("how", "new Update");
                                newUpdateDialog.show();
                            }
                            break;
                        // 可选更新
                        case 1:
                            // Optional update: cancel sends RESPONSE_TO_LOGIN so the login goes on
                            // without upgrading, and upgrade starts the download like the forced
                            // case.
                            newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(LoginActivity.this, String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion), String.format(getResources().getString(R.string.upgrade_size), CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), data,
                                    getResources().getString(R.string.cancel), getResources().getString(R.string.upgrade), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent("broadcast_response");
                                            intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
                                            sendBroadcast(intent);
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String fileUrl = updateInfo.getFileUrl();
                                            DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(fileUrl,
                                                    RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                            waitForDownNewVersion = true;
                                            ExecutorService executor = Executors.newFixedThreadPool(1);
                                            downloadTask.executeOnExecutor(executor);
                                            executor.shutdown();
                                        }
                                    });
                            if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                // The optional dialog is not shown over an open company chooser.
                                // check_update_time is saved only when the dialog is actually
                                // shown.
                                if ((choseCompanyDialog == null || !choseCompanyDialog.isShowing())) {
                                    newUpdateDialog.show();
                                    RCSSharedPreferences.putString("check_update_time", String.valueOf(updateInfo.getServerTime()));
                                }

                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Calls Mdm.Init and builds an address from ProfileDO's imacct and the XMPP
                // service name. This case changes nothing on screen.
                case MessageReceiveService.LOGIN_OK: {
                    Mdm.Init();
                    String imaddr = ProfileDO.getInstance().imacct + "@" + XMPPLoginConfig.getInstance().getXmppServiceName();


                    break;
                }
                // Resets the screen like a failure, but without a toast and without removing
                // message 1092. MyLogger records the cancel, then the form returns, company and
                // group are cleared and the service is stopped.
                case 7:{
                    MyLogger.getLogger().d("取消登录到大数据版本");
                    hideDialog(mLoadingDialog);
                    showLoginPanel();
                    RCSSharedPreferences.putString("company_id", "");
                    RCSSharedPreferences.putString("group_id", "");
                    if (RCSApp.isReceiveServiceRunning) {
                        RCSApp.isReceiveServiceRunning = false;
                        Intent intent1 = new Intent();
                        intent1.setClass(LoginActivity.this, MessageReceiveService.class);
                        stopService(intent1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Chains logo pulses. Each startAnimation call gets its own listener holding its index. When
     * it ends, it starts index+1, or after index 23 it dims all 24 logos to 0.1 and starts again
     * at 0. One full cycle takes 24 × 600 = 14400 ms.
     */
    class MyAnimatorListener implements Animator.AnimatorListener {

        private int i;

        public MyAnimatorListener(int i) {
            this.i = i;
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        /**
         * Does nothing once stop is true, so the loop ends after the pulse already running.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            if (!stop) {
                if (i < 23) {
                    startAnimation(++i);
                } else {
                    // The logos are dimmed again before the next cycle, because each pulse leaves
                    // its logo at full alpha.
                    for (int j = 0; j < 24; j++) {
                        findViewById(logo[j]).setAlpha(0.1f);
                    }
                    startAnimation(0);

                }

            }

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

    }

    /**
     * 菜单的创建
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds no items but returns true, so the menu is still shown and onOptionsItemSelected can
        // receive item id 0.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * 菜单点击之后的事件响应
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds a small form with one field, filled with the current EAS host from
        // XMPPLoginConfig. Only item id 0 opens it as a dialog.
        sLogger.d("show eas edit dialog");
        final XMPPLoginConfig loginConfig = XMPPLoginConfig.getInstance();
        TextView easLabel = new TextView(this);
        easLabel.setText("eas host:");
        final EditText EasText = new EditText(this);
        EasText.setText(loginConfig.getEasHost());

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        scrollView.addView(layout);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(easLabel);
        layout.addView(EasText);
        switch (item.getItemId()) {
            // 服务器地址配置
            case 0:
                AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
                inputDialog.setTitle("服务器设置").setIcon(android.R.drawable.ic_dialog_info).setView(scrollView)
                        .setMessage("请配置相关参数").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new host is set on the config singleton first and then saved to the
                        // shared preferences, so it takes effect now and after a restart.
                        loginConfig.setEasHost(EasText.getText().toString());
                        sLogger.d("eas address change to " + loginConfig.getEasHost());
                        XMPPLoginConfig.getInstance().saveConfig(RCSSharedPreferences.getInstance());
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Feeds the company chooser from maps with "logo" and "name" keys. The "info" entry that
     * showCompanyDialog builds is not read here.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private List<Map<String, String>> data;

        private MyAdapter(Context context, List<Map<String, String>> data) {
            // 根据context上下文加载布局
            this.mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        @Override
        public int getCount() {
            // How many items are in the data set represented by this Adapter.
            return data.size();
        }

        /**
         * Returns the position instead of the map, so callers get an Integer from getItem.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Get the row id associated with the specified position in the list
            return position;
        }

        /**
         * Reuses convertView with its ViewHolder tag, so findViewById runs only for newly inflated
         * rows. A null name is shown as empty text, so a recycled row never keeps the previous
         * company's name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Make sure we have a valid convertView
            if (convertView == null) {
                // 获得list_item布局
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.company_list_item,
                        null);

                holder.logo = (ImageView) convertView
                        .findViewById(R.id.companyLogo);
                holder.name = (TextView) convertView
                        .findViewById(R.id.companyName);

                holder.name.setSelected(true);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // app_icon is passed as the placeholder image for rows whose logo has not loaded.
            String urlString = data.get(position).get("logo");
            ImageManager.from(LoginActivity.this).displayImage(holder.logo, urlString, R.drawable.app_icon);

            // 设置文字
            if (data.get(position).get("name") != null)
                holder.name.setText(data.get(position).get("name"));
            else
                holder.name.setText("");

            return convertView;
        }

    }

    /**
     * Caches a row's logo and name views in the row view's tag.
     */
    static class ViewHolder {
        // 获得layout中控件
        public ImageView logo;
        public TextView name;

    }

    /**
     * Builds one row per company and shows the chooser. The list and the update flag are final, so
     * the click listener can use them.
     */
    private void showCompanyDialog(Bundle bundle) {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        @SuppressWarnings("unchecked")
        final ArrayList<CompanyInfo> companyInfos = bundle.getParcelableArrayList("companyInfos");
        final String cmcc_update = bundle.getString("cmcc_update", "");
        for (int i = 0; i < companyInfos.size(); i++) {
            CompanyInfo companyInfo = companyInfos.get(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("logo", companyInfo.companyLogoUrl);
            map.put("name", companyInfo.companyName);
            // Province and city are joined with "-" only when both are non-empty. For example, "A"
            // and "B" give "A-B", "A" and null give "A", and null and "B" give "B".
            String info = companyInfo.province == null ? "" : companyInfo.province;
            if (!TextUtils.isEmpty(companyInfo.province) && !TextUtils.isEmpty(companyInfo.city)) {
                info += "-";
            }
            info += companyInfo.city == null ? "" : companyInfo.city;
            map.put("info", info);

            data.add(map);
        }

        MyAdapter mAdapter = new MyAdapter(this, data);
        choseCompanyDialog = DialogFactory.getCompanyDialog(this,
                getResources().getString(R.string.select_company), mAdapter,

                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                        String cid = companyInfos.get(position).companyId;
                        String gid = companyInfos.get(position).groupCode;
                        String cityCode = companyInfos.get(position).cityCode;
                        // If the login came with an update flag and
                        // CmccUpdateManager.isChinaMobile(cid, gid) is true, the chosen company is
                        // kept and CmccUpdateActivity starts. onActivityResult finishes the
                        // selection afterwards.
                        if(!TextUtils.isEmpty(cmcc_update) && CmccUpdateManager.isChinaMobile(cid, gid)){
                            cmccCompanyInfo = companyInfos.get(position);
                            MyLogger.getLogger().d("登录到大数据版本，需要更新");
                            Intent it = new Intent(LoginActivity.this, CmccUpdateActivity.class);
                            it.putExtra("cmcc_update", cmcc_update);
                            startActivityForResult(it, 0);
                        }else {
                            // Asks the service to load the profile for this company and group. It
                            // then saves company, city and group to preferences and copies the
                            // company fields into ProfileDO.
                            Intent intent = new Intent("broadcast_response");
                            intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_GETPROFILE);
                            intent.putExtra("companyId", companyInfos.get(position).companyId);
                            intent.putExtra("groupCode", companyInfos.get(position).groupCode);
                            sendBroadcast(intent);
                            RCSSharedPreferences.putString("company_id", companyInfos.get(position).companyId);
                            RCSSharedPreferences.putString("city_code", cityCode);
                            RCSSharedPreferences.putString("group_id", companyInfos.get(position).groupCode);
                            ProfileDO.getInstance().companyLogoUrl = companyInfos.get(position).companyLogoUrl;
                            ProfileDO.getInstance().groupCode = companyInfos.get(position).groupCode;
                            ProfileDO.getInstance().companyId = companyInfos.get(position).companyId;
                            ProfileDO.getInstance().companyName = companyInfos.get(position).companyName;
                            // company_logos maps a user uid to that user's last chosen logo URL.
                            // This entry is replaced, and the map is created if none is stored.
                            // updateCompanyLogo reads it on a later start.
                            HashMap<String, String> companyLogoMap = RCSSharedPreferences
                                    .getStringHashMap("company_logos", null);
                            if (companyLogoMap == null) {
                                companyLogoMap = new HashMap<String, String>();
                            }
                            if (companyLogoMap.containsKey(ProfileDO.getInstance().uid)) {
                                companyLogoMap.remove(ProfileDO.getInstance().uid);
                            }
                            companyLogoMap.put(ProfileDO.getInstance().uid, ProfileDO.getInstance().companyLogoUrl);
                            RCSSharedPreferences.putStringHashMap("company_logos", companyLogoMap);
                            choseCompanyDialog.dismiss();
                            loadingView.setVisibility(View.VISIBLE);
                            findViewById(R.id.login_input_layout).setVisibility(View.INVISIBLE);
                        }

                    }
                }, new DialogInterface.OnCancelListener() {

                    // Cancelling the chooser returns to the form and stops the service, so the
                    // next login starts it fresh.
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        findViewById(R.id.login_input_layout).setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.INVISIBLE);

                        if (RCSApp.isReceiveServiceRunning) {
                            RCSApp.isReceiveServiceRunning = false;
                            Intent intent1 = new Intent();
                            intent1.setClass(LoginActivity.this, MessageReceiveService.class);
                            stopService(intent1);
                        }

                    }
                });

        choseCompanyDialog.show();
    }

    /**
     * Only the result code is checked. RESULT_OK completes the choice held in cmccCompanyInfo the
     * same way the chooser does, except that company_logos is not updated. Any other result is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode){
            case RESULT_OK:
                Intent intent = new Intent("broadcast_response");
                intent.putExtra("login_response", MessageReceiveService.RESPONSE_TO_GETPROFILE);
                intent.putExtra("companyId", cmccCompanyInfo.companyId);
                intent.putExtra("groupCode", cmccCompanyInfo.groupCode);
                sendBroadcast(intent);
                RCSSharedPreferences.putString("company_id", cmccCompanyInfo.companyId);
                RCSSharedPreferences.putString("city_code", cmccCompanyInfo.cityCode);
                RCSSharedPreferences.putString("group_id", cmccCompanyInfo.groupCode);
                ProfileDO.getInstance().companyLogoUrl = cmccCompanyInfo.companyLogoUrl;
                ProfileDO.getInstance().groupCode = cmccCompanyInfo.groupCode;
                ProfileDO.getInstance().companyId = cmccCompanyInfo.companyId;
                ProfileDO.getInstance().companyName = cmccCompanyInfo.companyName;
                loadingView.setVisibility(View.VISIBLE);
                findViewById(R.id.login_input_layout).setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    int rootBottom = Integer.MIN_VALUE;
    boolean common = true;
    /**
     * A Handler with an empty handleMessage. It is used only to post the delayed scroll in
     * changeScrollView.
     */
    Handler h = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

        }
    };
    int initMarginBottom;
    int initMarginTop;

    /**
     * Scrolls the root container to the given vertical offset 300 ms later, after the layout has
     * had time to change.
     */
    private void changeScrollView(final int height) {
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                activityRootView.scrollTo(0, height);
            }
        }, 300);

    }
}
