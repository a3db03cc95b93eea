/*
 * Runs the app's main tab screen as an ActivityGroup. It shows a splash view while a background
 * service logs in, then replaces the splash with a TabHost of five embedded activities, or sends
 * the user to LoginActivity. Login progress arrives through two broadcast receivers and two
 * Timers: a one-second poll of the XMPP connection and a 20-second give-up task. Both route their
 * UI work through hideSplashHandler on the main thread. On resume it also checks for updates at
 * most every 15 minutes and shows a forced or optional upgrade dialog. Notification intents select
 * a tab or open a detail screen, and a static two-level bitmap cache is shared with the rest of
 * the app.
 */
package com.evrerel.ercs.desktop;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSActivityManager;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.approval.activity.ApprovalActivity;
import com.evrerel.ercs.cmccUpdate.activity.CmccUpdateActivity;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsIndexActivity;
import com.evrerel.ercs.dao.DaoFactory;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.activity.MailBaseGroup;
import com.evrerel.ercs.mail.activity.MailReceiveDetailActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.MessageReceiveService;
import com.evrerel.ercs.message.ui.ConversationListActivity;
import com.evrerel.ercs.message.ui.MessageActivity;
import com.evrerel.ercs.more.MoreActivity;
import com.evrerel.ercs.more.upgrade.RCSAppUpdateUtil;
import com.evrerel.ercs.more.upgrade.UpdateCheckTask;
import com.evrerel.ercs.notification.activity.NotificationActivity;
import com.evrerel.ercs.plugincenterplat.activity.PluginCenterMainPageActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.provider.RcsProvider;
import com.evrerel.ercs.register.RegistLoginManager;
import com.evrerel.ercs.taskflow.TaskListActivity2;
import com.evrerel.ercs.teleconference.activity.TeleConferenceActivity;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.ercs.view.CmccUpdateManager;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.DownloadProgressDialog;
import com.evrerel.ercs.view.photoview.HackyViewPager;
import com.cyvabex.android.TalkManager;
import com.cyvabex.android.bean.MtcCallStatus;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import com.evrerel.ercs.smack.ReconnectionManager;

/**
 * Tabs are built lazily. Both hideSplash and onResume read mTabHost.getCurrentTab(), and a value
 * of -1 means no tab has been added yet, so initTabs has not run. Several code paths change the
 * selected tab, and each one updates mCurrentTabIndex and the header icons itself rather than
 * relying on a TabHost listener.
 */
public class MainTabActivity extends ActivityGroup {

    /**
     * 软引用缓存容量，预览图小，可以设置大一点
     */
    private static final int SOFT_CACHE_CAPACITY = 40;
    /**
     * 硬引用缓存容量，有一部分就行
     */
    private static final int HARD_CACHE_SIZE = 1024 * 1024 * 8;
    /**
     * quitApp keeps the logout loading dialog on screen for this many milliseconds before moving
     * the task to the back.
     */
    public static final long DEFAULT_DELAY_IN_MILLIS = 1500L;
    public static final long SHORT_DELAY_IN_MILLIS = 500L;
    public static final int REQUEST_QUESTIONAIRE = 1000;
    public static final MyLogger sLogger = MyLogger.getLogger("MainTabActivity");
    /**
     * The enter button on the last welcome page reads this value. When it is 0, that button starts
     * LoginActivity and finishes this activity. Any other value hides the welcome pager and
     * selects tab 0.
     */
    public static int showWelcomeType = 0;//1-版本升级后显示 0-首次运行显示
    /**
     * This is the second cache level. The map is access-ordered (the third constructor argument is
     * true), so every get moves its entry to the tail. SoftReferences let the GC reclaim bitmaps
     * under memory pressure. Entries arrive only from sHardBitmapCache.entryRemoved. LinkedHashMap
     * is not synchronized, and in access order even get changes the links, so every use must lock
     * on this map.
     */
    public static final HashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
            new LinkedHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_CAPACITY, 0.75f, true) {
                public SoftReference<Bitmap> put(String key, SoftReference<Bitmap> value) {
                    return super.put(key, value);
                }

                // Runs after each insert. Once a 41st entry makes the size exceed 40, it returns
                // true and the least recently accessed entry is dropped, so the map settles back
                // at 40.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
                    if (sSoftBitmapCache.size() > SOFT_CACHE_CAPACITY) {
                        return true;
                    }
                    return false;
                }
            };
    /**
     * This is the first cache level, with strong references bounded by HARD_CACHE_SIZE bytes.
     * Whenever a bitmap leaves it, entryRemoved re-files that bitmap in sSoftBitmapCache under the
     * same key, so it can still be found until the GC clears it.
     */
    public static final LruCache<String, Bitmap> sHardBitmapCache =
            new LruCache<String, Bitmap>(HARD_CACHE_SIZE) {
                // LruCache adds this size on put and subtracts it on removal. It must therefore
                // give the same answer for the same bitmap, or the running total drifts away from
                // the real memory use.
                public int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }

                // LruCache calls this for an LRU eviction, for a remove, and also when put
                // replaces an existing key; in that last case evicted is false and oldValue is the
                // replaced bitmap. In every case the old bitmap is demoted to the soft map.
                // putBitmap holds the sHardBitmapCache lock while this runs, so the lock order is
                // hard then soft. getBitmap releases the hard lock before taking the soft one,
                // which keeps the two from nesting the other way.
                @Override
                protected void entryRemoved(boolean evicted, String key,
                                            Bitmap oldValue, Bitmap newValue) {
                    synchronized (sSoftBitmapCache) {
                        sSoftBitmapCache.put(key, new SoftReference<Bitmap>(
                                oldValue));
                    }
                }

            };

    /**
     * A null bitmap is rejected with false and nothing is stored. Otherwise the bitmap is stored
     * under the hard-cache lock, and it may push older entries down into the soft map.
     */
    public static boolean putBitmap(String key, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(key, bitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in the hard cache first, where a hit also refreshes the entry's LRU position. On a
     * miss it checks the soft map. A soft hit is returned as it is and is not promoted back into
     * the hard cache. A null result means the key is in neither level or the GC has already
     * cleared its bitmap.
     */
    public static Bitmap getBitmap(String key) {
        Bitmap bitmap;
        synchronized (sHardBitmapCache) {

            bitmap = sHardBitmapCache.get(key);//lru
            if (bitmap != null) {
                return bitmap;
            }
        }
        synchronized (sSoftBitmapCache) {
            SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(key);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
                if (bitmap != null) {
                    return bitmap;
                } else {
                    // A cleared reference still counts toward the 40-entry limit, so it is removed
                    // here as soon as a lookup finds it empty.
                    sSoftBitmapCache.remove(key);
                }
            }
        }

        return null;
    }

    /**
     * These type values double as child indices in mTabHeaderContainer. showNotifyIcon and
     * closeNotifyIcon call getChildAt(type), so 0 is the message tab, 2 is the task tab and 3 is
     * the mail tab, matching the addTab order in initTabs.
     */
    public static final int NOTIFY_TYPE_MSG = 0;
    public static final int NOTIFY_TYPE_TASK = 2;
    public static final int NOTIFY_TYPE_MAIL = 3;
    /**
     * These are the extra keys of the "com.evrerel.ercs.notify.action" broadcast. A missing count
     * reads as -1, and broadcastReceiver ignores it.
     */
    public static final String NOTIFY_TYPE = "type";
    public static final String NOTIFY_AMOUNT_COUNT = "count";

    private FrameLayout mMainLayout = null;
    private TabHost mTabHost = null;
    private View mSplashView = null;
    private HackyViewPager mViewPager = null;
    private Dialog mUpdateTipDialog = null;
    private Dialog mLoadingDialog = null;
    private DownloadProgressDialog mProgressDialog = null;
    private DownloadProgressDialog newUpdateDialog = null;
    /**
     * The index of the header child currently drawn as selected. TabClickListener,
     * setUpTabByIntent, handleIntentFromContact and handleIntentFromNotification each repaint the
     * old and new header and then assign this field, so any new tab switch must do the same.
     */
    private int mCurrentTabIndex = 0;
    /**
     * Set to true when an update dialog is shown or a download starts. While it is true, neither
     * login timer task hides the splash or jumps to the login screen, so the update dialog is not
     * pulled away. No shown code sets it back to false.
     */
    private boolean isUpdate = false;
    private CmccUpdateManager cmccUpdateManager = null;

    /**
     * Gates the welcome-after-upgrade check in the finish_login branch. When it is false,
     * finish_login simply hides the splash.
     */
    private boolean isShow = true;

    /**
     * The handler is created while the activity is constructed on the main thread, so messages
     * posted from the Timer threads and from the welcome thread run their UI work there. what 1
     * hides the splash, what 2 shows the login-timeout toast, and what 3 drops the splash and
     * starts the welcome carousel.
     */
    private Handler hideSplashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideSplash();
                    break;
                case 2:
                    Toast.makeText(MainTabActivity.this, "登录超时，请重试", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    mMainLayout.removeView(mSplashView);
                    findViewById(R.id.rl_welcome_page).setVisibility(View.VISIBLE);
                    //版本更新之后，第一屏界面由会话界面处理气泡问题
                    ConversationListActivity conversation = (ConversationListActivity) RCSActivityManager.getInstance().getActivity(ConversationListActivity.class);
                    MyLogger.getLogger(this.getClass().getName()).i("conversation == "+(conversation == null));
                    if(conversation != null){
                        conversation.hideBubble();
                    }
                    // The carousel adapter has five pages, and only the last one carries the enter
                    // button.
                    mViewPager.setAdapter(new PagerAdapter() {

                        @Override
                        public int getCount() {
                            // The page count of 5 matches the five indicator dots handled in
                            // onPageSelected and the position == 4 check that shows the enter
                            // button.
                            return 5;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, final int position) {
                            View view = mInflater.inflate(R.layout.welcome_item, null);
                            View rlWelcome = view.findViewById(R.id.rl_welcome);
                            // The background is picked by adding position to the welcome_1
                            // resource id. Position 2 becomes welcome_1 + 2, so this depends on
                            // the welcome drawables having consecutive ids in the generated R
                            // class.
                            rlWelcome.setBackgroundResource(R.drawable.welcome_1 + position);

                            if (position == 4) {
                                view.findViewById(R.id.iv_welcome_enter).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.iv_welcome_enter).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // showWelcomeType was set just before what 3 was posted: 0
                                        // on first run, 1 after a version change. After an upgrade
                                        // the user lands on tab 0 and the conversation list
                                        // re-checks its bubble, if that activity was found.
                                        if (showWelcomeType == 0) {
                                            Intent intent = new Intent(MainTabActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            mTabHost.setCurrentTab(-1);
                                            finish();
                                        } else {
                                            findViewById(R.id.rl_welcome_page).setVisibility(View.GONE);
                                            mTabHost.setCurrentTab(0);
                                            if(conversation != null){
                                                conversation.checkBubbleIsShow();
                                            }
                                        }
                                    }
                                });
                            }

                            container.addView(view);
                            return view;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }

                        @Override
                        public int getItemPosition(Object object) {
                            // Returning POSITION_NONE makes the ViewPager destroy and rebuild
                            // every page whenever the adapter is notified of a change.
                            return POSITION_NONE;
                        }

                        @Override
                        public boolean isViewFromObject(View arg0, Object arg1) {
                            // instantiateItem returns the inflated page view itself as the key
                            // object, so identity comparison is enough here.
                            return arg0 == arg1;
                        }

                    });

                    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int arg0) {

                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Every case sets all five dots, so whichever page was selected before
                            // loses its blue dot without anyone tracking it.
                            switch (position) {
                                case 0:
                                    findViewById(R.id.iv_welcome_indicator_1).setBackgroundResource(R.drawable.welcome_carousel_blue);
                                    findViewById(R.id.iv_welcome_indicator_2).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_3).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_4).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_5).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    break;
                                case 1:
                                    findViewById(R.id.iv_welcome_indicator_1).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_2).setBackgroundResource(R.drawable.welcome_carousel_blue);
                                    findViewById(R.id.iv_welcome_indicator_3).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_4).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_5).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    break;
                                case 2:
                                    findViewById(R.id.iv_welcome_indicator_1).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_2).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_3).setBackgroundResource(R.drawable.welcome_carousel_blue);
                                    findViewById(R.id.iv_welcome_indicator_4).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_5).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    break;
                                case 3:
                                    findViewById(R.id.iv_welcome_indicator_1).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_2).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_3).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_4).setBackgroundResource(R.drawable.welcome_carousel_blue);
                                    findViewById(R.id.iv_welcome_indicator_5).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    break;
                                case 4:
                                    findViewById(R.id.iv_welcome_indicator_1).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_2).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_3).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_4).setBackgroundResource(R.drawable.welcome_carousel_gray);
                                    findViewById(R.id.iv_welcome_indicator_5).setBackgroundResource(R.drawable.welcome_carousel_blue);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Both arrays are indexed by tab position 0 to 4, in the order addTab is called in initTabs:
     * messages, contacts, tasks, mail, more.
     */
    private int mTabUnselected[] = {R.drawable.public_icon_tabbar_msg_nm, R.drawable.public_icon_tabbar_ads_nm, R.drawable.public_icon_tabbar_task_nm,
            R.drawable.public_icon_tabbar_mail_nm, R.drawable.public_icon_tabbar_more_nm};

    private int mTabSelected[] = {R.drawable.public_icon_tabbar_msg_pre, R.drawable.public_icon_tabbar_ads_pre,
            R.drawable.public_icon_tabbar_task_pre, R.drawable.public_icon_tabbar_mail_pre,
            R.drawable.public_icon_tabbar_more_pre};

    private static final String EXTRA_NOTIFY_CALL = "com.juphoon.cyvabex.CallActivity.notify_call";

    /**
     * These ids only form the tab tags, such as "tab1001". The position of a tab in the TabHost
     * comes from the order of the addTab calls, not from these values.
     */
    private static final int TAB_MSG = 1001;
    private static final int TAB_CONTACT = 1002;
    private static final int TAB_EMAIL = 1003;
    private static final int TAB_MORE = 1004;
    private static final int TAB_APPLYCENTER = 1005;
    private static final int TAB_TASK = 1006;
    private Context mContext;
    private LayoutInflater mInflater;
    private Dialog mLogoutDialog;
    private ViewGroup mTabHeaderContainer;

    /**
     * Only DIALOG_ID_QUIT is built in onCreateDialog; any other id falls through to the
     * superclass.
     */
    private static final int DIALOG_ID_UPGRADE = 100;
    private static final int DIALOG_ID_PROGRESS = 102;
    private static final int DIALOG_ID_QUIT = 103;
    private static final int MENU_ITEM_QUIT = Menu.FIRST;
    /**
     * True from onCreate until the end of the first onResume, so the launching intent is applied
     * to the tabs exactly once. Later intents arrive through onNewIntent.
     */
    private Boolean isFirstLoad = false;
    /**
     * Because onCreate sets this to the current time, the onResume right after launch does not
     * check for updates. The first check from this activity happens on a resume at least 15
     * minutes later.
     */
    private long lastTime = 0L;// 记录后台跳过来的时间启动检测更新逻辑;

    private Boolean isTimerRunning = false;
    /**
     * A non-null mCheckSplashVisible doubles as the "already started" flag for startLoginTimer.
     * hideSplash only cancels the task and leaves the field set, so the timer is not started again
     * until onDestroy clears it.
     */
    private TimerTask mCheckSplashVisible = null;
    private TimerTask gotoLoginTask = null;
    private Timer mLoginCheckTimer = null;
    private Timer mGotoLoginTimer = null;

    /**
     * This receiver is registered in onCreate and unregistered in onDestroy, so it keeps handling
     * badge, finish_login, connectivity and conflict broadcasts while this activity is in the
     * background.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            SdkLogger.Log("MainTabActivity", "get intent action " + intent.getAction());

            // A count of 0 hides the badge on the tab given by type, and a positive count shows
            // it. For example, type 0 with count 12 draws "12" on the message tab.
            if ("com.evrerel.ercs.notify.action".equals(action)) {
                int type = intent.getIntExtra(NOTIFY_TYPE, 0);
                int count = intent.getIntExtra(NOTIFY_AMOUNT_COUNT, -1);
                if (count < 0) {
                    return;
                }

                if (count == 0) {
                    closeNotifyIcon(type);
                } else {
                    showNotifyIcon(type, count);
                }

            }
            if (intent.getAction().equals("beging_check_update")) {

            }

            if (intent.getAction().equals("check_update_ok_begin_login")) {

            }

            if (intent.getAction().equals("login_ok_begin_loading_contact")) {

            }

            if (intent.getAction().equals("beging_write_contact_db")) {

            }

            // Compares the stored lastVersionName with the installed versionName. If the stored
            // value is empty or equal, only the splash is hidden. If it differs, for example
            // stored "2.3" against installed "2.4", the new version is stored, showWelcomeType
            // becomes 1 and what 3 starts the welcome carousel.
            if (intent.getAction().equals("finish_login")) {

                String version = "";
                String lastVersionName = "";
                try {
                    String pkName = RCSApp.getInstance().getPackageName();
                    version = RCSApp.getInstance().getPackageManager().getPackageInfo(pkName, 0).versionName;
                    lastVersionName = RCSSharedPreferences.getString("lastVersionName", "");

                    if (isShow) {
                        if (lastVersionName.equals("")) {
                            hideSplash();
                        } else if (lastVersionName.equals(version)) {
                            hideSplash();
                        } else {
                            RCSSharedPreferences.putString("lastVersionName", version);
                            Message message = new Message();
                            message.what = 3;
                            showWelcomeType = 1;
                            hideSplashHandler.sendMessage(message);
                        }
                    } else {
                        hideSplash();
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }


            }
            // After the first run, losing the network while the splash is still showing sends the
            // user to the login screen. Whenever the network is available, a reconnect reset is
            // posted one second later.
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                if (!RCSApp.isAPPFirstRun) {
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        if (mSplashView.getVisibility() == View.VISIBLE) {
                            gotoLoginActivity();
                        }
                    }
                }

                if (NetworkUtil.isNetworkAvailable(context)) {
                    new Handler().postDelayed( // 1秒后尝试自动恢复连接
                            new Runnable() {

                                @Override
                                public void run() {
                                    tryConnectXmpp();

                                }

                            }, 1000);

                }
            }

            // The conflict screen is started through the application context rather than through
            // this activity.
            if (intent.getAction().equals("user_conflict")) {
                showConflictActivity();
            }

        }
    };

    /**
     * This receiver is registered in onStart and unregistered in onStop, so login-state broadcasts
     * are handled only while the screen is visible. A missing login_state extra is read as
     * LOGIN_CHECK_UPDATE_OK.
     */
    private BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("login_state", MessageReceiveService.LOGIN_CHECK_UPDATE_OK)) {
                case MessageReceiveService.LOGIN_CHECK_UPDATE_OK:
                    // The changelog splits on an ASCII or a full-width semicolon, so "Fix A;Fix B"
                    // becomes two lines. Text with no semicolon becomes one line, and empty text
                    // keeps the default. This reads the static MessageReceiveService.updateInfo
                    // and assumes it was set before this broadcast was sent.
                    String[] description = new String[1];
                    description[0] = "无更新日志";
                    UpdateCheckTask.UpdateInfo updateInfo = MessageReceiveService.updateInfo;
                    if (updateInfo.getDescription().contains(";")) {
                        description = updateInfo.getDescription().split(";");
                    } else if (updateInfo.getDescription().contains("；")) {
                        description = updateInfo.getDescription().split("；");
                    } else if (!TextUtils.isEmpty(updateInfo.getDescription())) {
                        description[0] = updateInfo.getDescription();
                    }
                    // A missing updateType extra reads as 0, which takes the forced path. That
                    // dialog is given no cancel text, so the upgrade button is the only action.
                    switch (intent.getIntExtra("updateType", 0)) {
                        case 0: //强制更新
                            newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(MainTabActivity.this,
                                    String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion),
                                    String.format(getResources().getString(R.string.upgrade_size),
                                            CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), description, null,
                                    getResources().getString(R.string.upgrade), null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // newUpdateDialog is read when the button is clicked,
                                            // not when the dialog is built, so the download
                                            // callback reports to whatever dialog the field holds
                                            // at that moment.
                                            final String url = updateInfo.getFileUrl();
                                            DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(url,
                                                    RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                            isUpdate = true;
                                            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                            if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                newUpdateDialog.show();
                                isUpdate = true;
                            }
                            break;
                        case 1: //可选更新
                            Log.e("how", "maintab activity update");
                            long serverTime = updateInfo.getServerTime();
                            long localTime = System.currentTimeMillis();

                            // This is the same 72-hour throttle used in checkForUpdate. For
                            // example, a server time of 1,000,000,000,000 against a stored
                            // 999,800,000,000 differs by 200,000,000 ms, which is below
                            // 259,200,000, so no dialog is shown. If parsing fails, localTime
                            // keeps the device's current time.
                            try {
                                localTime = Long.parseLong(RCSSharedPreferences.getString("check_update_time", "915120000000"));
                            } catch (Exception e1) {
                                MyLogger.getLogger("all").e("", e1);
                            }
                            //距上次提醒超过三天才再次提醒
                            if (Math.abs(serverTime - localTime) > 259200000L) {
                                //记录本次提醒时间
                                RCSSharedPreferences.putString("check_update_time", String.valueOf(serverTime));
                                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(MainTabActivity.this,
                                        String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion),
                                        String.format(getResources().getString(R.string.upgrade_size),
                                                CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), description, getResources()
                                                .getString(R.string.cancel), getResources().getString(R.string.upgrade), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Cancelling tells the service to go on with login
                                                // by sending RESPONSE_TO_LOGIN on the
                                                // broadcast_response action.
                                                Intent i = new Intent("broadcast_response");
                                                i.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
                                                sendBroadcast(i);
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                final String url = updateInfo.getFileUrl();
                                                DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(url,
                                                        RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                                isUpdate = true;
                                                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        });
                                if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                    newUpdateDialog.show();
                                    isUpdate = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Clearing company_id and group_id makes isUserInfoExist and startReceiveService
                // see the user as logged out from now on. isCp chooses a fixed toast text over
                // CommonUtil's message for the error code.
                case MessageReceiveService.LOGIN_FAILED: //登录失败
                    RCSSharedPreferences.putString("company_id", "");
                    RCSSharedPreferences.putString("group_id", "");
                    boolean isCp = intent.getExtras().getBoolean("login_failed_is_cp");
                    int code = intent.getExtras().getInt("login_failed_error_code");
                    Toast.makeText(MainTabActivity.this,
                            isCp ? "Cp failed! " : CommonUtil.getErrorMessage(code) + " (" + code + ") ", Toast.LENGTH_SHORT)
                            .show();
                    MyLogger.getLogger("MainTabActivity").i("recive login failed");
                    gotoLoginActivity();
                    break;
                case MessageReceiveService.LOGIN_OK:
                    Mdm.Init();
                    break;
            }
        }
    };

    /**
     * Builds a broadcast in the same shape loginStateReceiver reads for LOGIN_FAILED, with is_cp
     * set to false and a fixed error code, after first clearing the stored company and group ids.
     */
    private void sendLoginTimeoutBroadcast() {
        RCSSharedPreferences.putString("company_id", "");
        RCSSharedPreferences.putString("group_id", "");
        Intent loginStateIntent = new Intent("broadcast_sent");
        Bundle bundle = new Bundle();
        bundle.putBoolean("login_failed_is_cp", false);
        bundle.putInt("login_failed_error_code", 57605);
        loginStateIntent.putExtras(bundle);
        loginStateIntent.putExtra("login_state", MessageReceiveService.LOGIN_FAILED);
        sendBroadcast(loginStateIntent);
    }

    /**
     * loginStateReceiver is registered here and released in onStop, so the two calls pair up
     * across each visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sent");
        RegistLoginManager.registerLocalReceiver(this, loginStateReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loginStateReceiver != null)
            this.unregisterReceiver(loginStateReceiver);
    }

    /**
     * Sets up the splash, registers broadcastReceiver and increments the app's main-activity
     * count. Tabs, login checks and intent routing are deferred to onResume and hideSplash.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirstLoad = true;
        mInflater = LayoutInflater.from(this);
        MyLogger.getLogger("MainTab").i("onCreate MainTab Activity");

        // Remove the application title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //默认不弹窗登出提示
        RCSApp.ALLOW_SHOW_DEACTED_LOGOUT_DIALOG = false;

        // This increment is paired with the decrement at the end of onDestroy.
        RCSApp.getInstance().mainActivityCount++;


        mContext = this;

        // requestWindowFeature has to come before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        setContentView(R.layout.activity_maintab);

        mMainLayout = (FrameLayout) findViewById(R.id.mainlayout);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHeaderContainer = (ViewGroup) findViewById(R.id.ll_tab_header_2);
        mViewPager = (HackyViewPager) findViewById(R.id.vp_welcome);

        // The splash sits on top of the FrameLayout while the TabHost is hidden. hideSplash
        // reverses both of these steps.
        mSplashView = getLayoutInflater().inflate(R.layout.view_splash, null);
        mTabHost.setVisibility(View.GONE);
        mMainLayout.addView(mSplashView);


        // Several of these actions are matched by string in broadcastReceiver.onReceive. An action
        // added here without a branch there is received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evrerel.ercs.notify.action");
        filter.addAction("beging_check_update");
        filter.addAction("check_update_ok_begin_login");
        filter.addAction("login_ok_begin_loading_contact");
        filter.addAction("beging_write_contact_db");
        filter.addAction("finish_login");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("Login_state");
        filter.addAction("user_conflict");
        RegistLoginManager.registerLocalReceiver(this, broadcastReceiver, filter);

        //强制加载menu
        try {
            // The flag is looked up by reflection because it is not available on every SDK. If it
            // is missing or cannot be accessed, only a log line is written and the window keeps
            // its default menu behavior.
            Field mf = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            getWindow().addFlags(mf.getInt(null));
        } catch (NoSuchFieldException e) {
            sLogger.e("NoSuchFieldException");
        } catch (IllegalAccessException e) {
            sLogger.e("Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()");
        }

        lastTime = System.currentTimeMillis();
    }

    /**
     * Marks an update as running, which holds back both login timer tasks, and then shows
     * mUpdateTipDialog if it exists and is not already showing.
     */
    private void showUpdateTipDialog() {
        isUpdate = true;
        if (mUpdateTipDialog != null && !mUpdateTipDialog.isShowing())
            mUpdateTipDialog.show();
    }

    /**
     * Reuses one progress dialog across calls and builds a new DownloadTask each time, because an
     * AsyncTask can be executed only once. type selects the cancel response: 0 sends
     * RESPONSE_TO_LOGIN, and any other value sends RESPONSE_TO_LOGOUT.
     */
    private void doDownload(final UpdateCheckTask.UpdateInfo updateInfo, final int type) {
        final String url = updateInfo.getFileUrl();
        if (mProgressDialog == null) {
            mProgressDialog = RCSAppUpdateUtil.createProgressDialog(this, updateInfo);
        }

        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        isUpdate = true;

        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        final DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(url,
                RCSAppUpdateUtil.createIDownloadCallback(mProgressDialog));

        mProgressDialog.setCancelable(false);
        mProgressDialog.getOkBtn().setVisibility(View.GONE);
        mProgressDialog.getOkBtn().setText(R.string.pause);

        mProgressDialog.getOkBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask.Status status = downloadTask.getStatus();
                // A cancelled AsyncTask reports FINISHED once cancellation completes, so pressing
                // the button again after a pause goes through the FINISHED branch and restarts
                // with a fresh task. Clicks while the task is still PENDING are ignored.
                if (status != AsyncTask.Status.PENDING) {
                    if (status == AsyncTask.Status.RUNNING) { // running
                        downloadTask.cancel(true);
                        mProgressDialog.getOkBtn().setText(R.string.resume_download);
                    } else if (status == AsyncTask.Status.FINISHED) {
                        doDownload(updateInfo, type);
                        mProgressDialog.getOkBtn().setText(R.string.pause);
                    }
                }
            }
        });
        mProgressDialog.getCancelBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.dismiss();
                if (type == 0) {
                    Intent i = new Intent("broadcast_response");
                    i.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
                    sendBroadcast(i);
                } else {
                    Intent i = new Intent("broadcast_response");
                    i.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGOUT);
                    sendBroadcast(i);
                }
            }
        });
        // Each call runs its task on a newly created single-thread executor rather than on the
        // shared AsyncTask pool.
        downloadTask.executeOnExecutor(Executors.newFixedThreadPool(1));
    }

    /**
     * This is called from the main thread and also from gotoLoginTask's Timer thread.
     */
    private void gotoLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        mTabHost.setCurrentTab(-1);
        finish();
    }

    /**
     * Switches to full screen, then waits 3 seconds on a separate thread so the main thread is
     * never blocked. It then sets showWelcomeType to 0 and posts what 3 to show the carousel.
     */
    private void showWelcomeAndGoToLoginActivity() {
        ((MainTabActivity) mContext).getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(3 * 1000);
                    Message message = new Message();
                    message.what = 3;
                    showWelcomeType = 0;
                    hideSplashHandler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Stores the installed version as lastVersionName so that the next finish_login treats it as
     * current. It builds the tabs if needed, swaps the splash for the TabHost, closes the loading
     * dialog and cancels both timer tasks. The Timers themselves keep their threads until
     * onDestroy cancels them.
     */
    private void hideSplash() {


        String version = "";
        String lastVersionName = "";
        try {
            String pkName = RCSApp.getInstance().getPackageName();
            version = RCSApp.getInstance().getPackageManager().getPackageInfo(pkName, 0).versionName;
            lastVersionName = RCSApp.getInstance().getPackageManager().getPackageInfo(pkName, 0).versionName;
            RCSSharedPreferences.putString("lastVersionName", lastVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (mTabHost.getCurrentTab() == -1){
            initTabs();
        }

        // The visibility check makes repeat calls harmless: after the first call the splash is
        // GONE, so it is not removed twice.
        if (mSplashView.getVisibility() == View.VISIBLE) {
            mSplashView.setVisibility(View.GONE);
            mMainLayout.removeView(mSplashView);
            mTabHost.setVisibility(View.VISIBLE);
        }
        hideDialog(mLoadingDialog);
        if (mCheckSplashVisible != null) {
            mCheckSplashVisible.cancel();
        }
        if (gotoLoginTask != null) {
            gotoLoginTask.cancel();
        }
    }

    /**
     * Setup the tabs and their tab click listeners
     */
    private void initTabs() {
        // setup with the LocalActivityManager is required before any addTab whose content is an
        // Intent, because the TabHost starts those activities inside this ActivityGroup.
        mTabHost.setup(this.getLocalActivityManager());

        // The call order fixes the tab indices 0 to 4, which mTabSelected, mTabUnselected, the
        // NOTIFY_TYPE values and the hard-coded 2 (tasks) and 3 (mail) all depend on.
        addTab(TAB_MSG, ConversationListActivity.class);
        addTab(TAB_CONTACT, ContactsIndexActivity.class);
        addTab(TAB_TASK, TaskListActivity2.class);
        addTab(TAB_EMAIL, MailBaseGroup.class);
        addTab(TAB_MORE, MoreActivity.class);

        mTabClickListener = new TabClickListener();
        // Each header child is tagged with its index, and TabClickListener reads that tag back as
        // the target tab.
        final int count = mTabHeaderContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            final View tab = mTabHeaderContainer.getChildAt(i);
            tab.setOnClickListener(mTabClickListener);
            tab.setTag(i);
        }

        // Every header child is a RelativeLayout with the icon ImageView at child 0, the label
        // TextView at child 1 and the badge RelativeLayout at child 2. The selection and badge
        // code throughout this class reaches into that fixed layout.
        ImageView defaultImage = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(0)).getChildAt(0);
        defaultImage.setImageResource(mTabSelected[0]);
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String arg0) {
            }

        });
    }

    private TabClickListener mTabClickListener;
    private ImageView newTabView;
    private TextView newTextView;

    /**
     * Repaints the previously selected header with its unselected icon and color cor2, paints the
     * tapped header with its selected icon and color cor4, then switches the TabHost. For example,
     * tapping the header tagged 3 while on tab 0 greys out the message icon and shows the mail
     * tab.
     */
    private class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int select = -1;
            if (v.getTag() != null) {
                select = (Integer) v.getTag();
            }
            // An untagged view, or a tap on the tab that is already selected, changes nothing.
            // setUpTabByIntent depends on this when it passes header 0 for a VOIP intent.
            if (select == -1 || select == mCurrentTabIndex)
                return;
            //如果更新TAB样式异常可以查看该函数
            ImageView oldTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(0);
            oldTabView.setImageResource(mTabUnselected[mCurrentTabIndex]);
            TextView oldTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
            oldTextView.setTextColor(getResources().getColor(R.color.cor2));
            mCurrentTabIndex = select;
            newTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(select)).getChildAt(0);
            newTabView.setImageResource(mTabSelected[mCurrentTabIndex]);
            newTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
            newTextView.setTextColor(getResources().getColor(R.color.cor4));


            mTabHost.setCurrentTab(mCurrentTabIndex);
        }
    }

    /**
     * add tab.
     *
     * @param labelId
     * @param cls
     */
    private void addTab(int labelId, Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // The tag, for example "tab1003", is also used as the indicator text. The visible header
        // is the separate mTabHeaderContainer, so this text only identifies the tab.
        String tabLabel = "tab" + labelId;

        TabHost.TabSpec spec = mTabHost.newTabSpec(tabLabel);
        spec.setIndicator(tabLabel);
        spec.setContent(intent);
        mTabHost.addTab(spec);
    }

    /**
     * Returns true only when account, password, group_id and company_id are all non-empty and the
     * contact table for "<phone>-<groupId>" needs no update. If an update is needed, the database
     * is updated and false is returned. Both branches run updateDatabase and updateDatabase2, so
     * every call has side effects.
     */
    private boolean isUserInfoExist() {
        String account = RCSSharedPreferences.getString("account", "");
        String password = RCSSharedPreferences.getString("password", "");
        String groupId = RCSSharedPreferences.getString("group_id", "");
        String companyId = RCSSharedPreferences.getString("company_id", "");

        SdkLogger.Log("get userInfo account " + account + " psd is Empty " + password.isEmpty() + " group is " + groupId
                + " compangy is " + companyId);

        if (!(TextUtils.isEmpty(account) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(companyId))) {
            // The database key is built from the phone number derived from the account plus the
            // group id. For example, a derived phone "13800000000" and group "g1" give
            // "13800000000-g1".
            if (RcsProvider.isNeedUpdateContactTable(CommonUtil.getPhoneNum(account)+"-"+groupId)) {
                RcsProvider.updateDatabase(CommonUtil.getPhoneNum(account)+"-"+groupId);
                RcsProvider.updateDatabase2(CommonUtil.getPhoneNum(account)+"-"+groupId);
                return false;
            } else {
                RcsProvider.updateDatabase(CommonUtil.getPhoneNum(account)+"-"+groupId);
                RcsProvider.updateDatabase2(CommonUtil.getPhoneNum(account)+"-"+groupId);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if the contact URI yields at least one row. The cursor is closed on both
     * outcomes, and a null cursor counts as no data.
     */
    private boolean isContactHasData() {
        Cursor cursor = getContentResolver().query(RcsContract.Contact2.CONTACT_URI, null, null, null, null);
        if (cursor == null) {
            return false;
        }
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Starts the one-second login poll and the 20-second fallback. A second call is a no-op while
     * mCheckSplashVisible is still set.
     */
    private void startLoginTimer() {
        if (mCheckSplashVisible != null) {
            SdkLogger.Log("timer already running");
            return;
        }
        SdkLogger.Log("start login timer");
        mCheckSplashVisible = new TimerTask() {

            @Override
            public void run() {
                // While there is no XMPP connection object, every tick asks for the receive
                // service to start. startReceiveService skips the start if the service is already
                // flagged as running or any stored credential is empty.
                if (XmppConnectionManager.getInstance().getConnection() != null) {
                    SdkLogger.Log("check login status xmpp " + XmppConnectionManager.getInstance().getConnection().isAuthenticated());
                } else {
                    SdkLogger.Log("check login status xmpp is null start reciver service");
                    startReceiveService();
                }
                // Success needs an authenticated connection and no update in progress. The task
                // then posts what 1 if the splash is still showing and cancels itself together
                // with the 20-second fallback.
                if (!isUpdate && (XmppConnectionManager.getInstance().getConnection() != null && XmppConnectionManager.getInstance()
                        .getConnection().isAuthenticated())) {
                    MyLogger.getLogger("MainTab").i("check login ok hide spash");
                    if (mSplashView.getVisibility() == View.VISIBLE) {
                        Message message = new Message();
                        message.what = 1;
                        hideSplashHandler.sendMessage(message);
                    }
                    cancel();
                    if (gotoLoginTask != null) {
                        gotoLoginTask.cancel();
                    }
                }
            }
        };
        mLoginCheckTimer = new Timer();
        // The first run is immediate, and later runs follow every 1000 ms on the Timer's own
        // background thread.
        mLoginCheckTimer.schedule(mCheckSplashVisible, 0, 1 * 1000);

        // Fires once, 20 seconds after start. If the splash is still showing and no update is
        // running, it posts the timeout toast and goes to the login screen.
        gotoLoginTask = new TimerTask() {
            @Override
            public void run() {
                if (!isUpdate && mSplashView.getVisibility() == View.VISIBLE) {
                    MyLogger.getLogger("MainTab").i("login more than 20 seconds retry");
                    Message message = new Message();
                    message.what = 2;
                    hideSplashHandler.sendMessage(message);
                    gotoLoginActivity();
                }
            }
        };
        // Scheduling a TimerTask that is already scheduled or cancelled throws
        // IllegalStateException. Here that exception is logged, and the 20-second fallback is
        // simply not armed.
        try {
            //timer.schedule方法在task已经安排被执行，这个再次被执行的话就会抛出这个异常
            mGotoLoginTimer = new Timer();
            mGotoLoginTimer.schedule(gotoLoginTask, 20000L);
        } catch (IllegalStateException e) {
            MyLogger.getLogger().e("IllegalStateException", e);
        }
    }

    /**
     * The first resume of the app takes the isAPPFirstRun branch and clears that flag. Later
     * resumes take the else branch. Both branches hide the splash when XMPP is already
     * authenticated, and otherwise start the login timer or go to the login screen. After that
     * come the logout tip, the one-time tab setup and the throttled update check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.getLogger("MainTab").i("MainTab onResume");
        if (RCSApp.isAPPFirstRun) {
            // app open the first time
            RCSApp.isAPPFirstRun = false;
            // The carousel is shown only when no usable user info exists and the "isFirst"
            // preference is still true. This branch sets that preference to false.
            if (!isUserInfoExist() && RCSSharedPreferences.getBoolean("isFirst", true)) {
                RCSSharedPreferences.putBoolean("isFirst", false);
                showWelcomeAndGoToLoginActivity();
                return;
            } else if (XmppConnectionManager.getInstance().getConnection() != null
                    && XmppConnectionManager.getInstance().getConnection().isAuthenticated()) {
                hideSplash();
            } else {
                if (isUserInfoExist() && NetworkUtil.isNetworkAvailable(MainTabActivity.this)) {
                    // Requiring the welcome page to be GONE keeps the login timer and its
                    // 20-second jump to the login screen from running while the carousel is in
                    // front.
                    if (mSplashView.getVisibility() == View.VISIBLE && findViewById(R.id.rl_welcome_page).getVisibility() == View.GONE) {
                        MyLogger.getLogger().d("maintabactivity onresume,start reciver service");
                        startReceiveService();
                        startLoginTimer();
                    }
                } else if (findViewById(R.id.rl_welcome_page).getVisibility() == View.GONE) {
                    gotoLoginActivity();
                    return;
                }
            }
        } else {
            // A missing login or missing network sends the user to the login screen only while the
            // splash still blocks the screen. If the tabs are already showing, the user stays on
            // them.
            if (!isUserInfoExist() || !NetworkUtil.isNetworkAvailable(MainTabActivity.this)) {
                if (mSplashView.getVisibility() == View.VISIBLE && findViewById(R.id.rl_welcome_page).getVisibility() == View.GONE) {
                    MyLogger.getLogger("MainTab").i("onResume network error");
                    gotoLoginActivity();
                    return;
                }
            }
            if (XmppConnectionManager.getInstance().getConnection() != null
                    && XmppConnectionManager.getInstance().getConnection().isAuthenticated()) {
                hideSplash();
            } else {
                if (mSplashView.getVisibility() == View.VISIBLE && findViewById(R.id.rl_welcome_page).getVisibility() == View.GONE) {
                    startLoginTimer();
                }
            }
        }

        // The flag is cleared before the tip is shown, so each time it is set the tip appears
        // once.
        if (RCSApp.ALLOW_SHOW_DEACTED_LOGOUT_DIALOG == true) {
            RCSApp.ALLOW_SHOW_DEACTED_LOGOUT_DIALOG = false;
            showLogoutTip();
        }

        // Tabs may not exist yet if the splash is still up, so they are built here before the
        // launching intent is routed.
        if (isFirstLoad) {
            if (mTabHost.getCurrentTab() == -1){
                initTabs();
            }

            setUpTabByIntent(getIntent());
        }
        isFirstLoad = false;

        // Runs on every resume. The 15-minute throttle inside checkForUpdate decides whether a
        // request is actually sent.
        checkForUpdate();

    }

    /**
     * This runs only once the splash is gone. If contact data is empty, it shows a toast, goes to
     * the login screen and calls the service's static logout steps.
     */
    private void checkContactData() {
        if (mSplashView.getVisibility() != View.VISIBLE) {
            if (ContactsUtil.getInstance(RCSApp.getInstance()).isContactDataEmpty()) {
                SdkLogger.Log("Contact data is Empty return to login View");
                Toast.makeText(MainTabActivity.this, "系统内存不足，无法加载通讯录,请重试", Toast.LENGTH_SHORT).show();
                gotoLoginActivity();
                MessageReceiveService.afterLogouted();
                MessageReceiveService.goToLoginActivity();
            }
        }
    }

    /**
     * 检查更新
     *
     * @param checkUpdateListener
     */
    public void doCheckUpdate(final UpdateCheckTask.CheckUpdateListener checkUpdateListener) {
        // Sends the update request on AsyncTask.THREAD_POOL_EXECUTOR, and the listener receives
        // the parsed UpdateInfo or an error code.
        final UpdateCheckTask updateCheckTask = new UpdateCheckTask(checkUpdateListener);
        String imei = RCSSharedPreferences.getString("account", "");
        imei = (TextUtils.isEmpty(imei) ? "" : imei);
        String versionName = "";
        String pkName = this.getPackageName();
        try {
            versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SdkLogger.Log(e.toString());
        }
        Integer isgray = 0;

        // A versionName containing "DEV", such as "3.2.0-DEV", sends isgray=1. If the package
        // lookup failed, versionName stays "" and isgray stays 0.
        if (versionName.contains("DEV") == true) {
            isgray = 1;
        }

        // The query carries the numeric version code as build, the stored account under the imei
        // key, and the isgray flag.
        String args = URLHandler.getRequest("appcheck", "build", String.valueOf(RCSApp.getInstance().getVersionCode()),
                "imei", imei, "isgray", isgray.toString());
        SdkLogger.Log("update args is " + args);
        updateCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * The throttle is 15 * 60 * 1000 = 900,000 ms. lastTime is moved forward before the request is
     * sent, so a failed check also waits the full 15 minutes. For example, a resume 600,000 ms
     * after lastTime sends nothing.
     */
    public void checkForUpdate() {
        Log.e("how", "this is for update resume");
        long now = System.currentTimeMillis();
        if (now - lastTime > 15 * 60 * 1000l) {
            sLogger.d("begin check update");
            lastTime = now;
            doCheckUpdate(new UpdateCheckTask.CheckUpdateListener() {

                @Override
                public void onFailed(int errorCode, String msg) {
                    MyLogger.getLogger().e("监测更新失败");
                }

                @Override
                public void onSuc(final UpdateCheckTask.UpdateInfo updateInfo) {

                    // The Cmcc URL is stored even when it is empty. When it is non-empty and
                    // CmccUpdateManager accepts the stored company and group ids,
                    // CmccUpdateActivity takes over and the normal update dialog is skipped.
                    RCSSharedPreferences.putString("cmcc_update_url", updateInfo.getCmccUrl());
                    String cmccUpdate = updateInfo.getCmccUrl();
                    String cid = RCSSharedPreferences.getString("company_id", "");
                    String gid = RCSSharedPreferences.getString("group_id", "");
                    if (!TextUtils.isEmpty(cmccUpdate) && CmccUpdateManager.isChinaMobile(cid, gid)) {
                        MyLogger.getLogger().d("登录到大数据版本，需要更新");
                        Intent it = new Intent(MainTabActivity.this, CmccUpdateActivity.class);
                        it.putExtra("cmcc_update", cmccUpdate);
                        // Request code 0 is used here, and the result is discarded by the empty
                        // onActivityResult.
                        MainTabActivity.this.startActivityForResult(it, 0);
                        return;
                    }
                    // A build greater than -1 means an update exists. RCSApp.newVersion is set to
                    // version + "-" + build, so "2.5" and 310 become "2.5-310" in the dialog
                    // title.
                    if (updateInfo.getBuild() > -1) {
                        sLogger.d("check update succeed, build: " + updateInfo.getBuild());
                        RCSApp.newVersion = updateInfo.getVersion() + "-" + updateInfo.getBuild();
                        String[] description = new String[1];
                        description[0] = "无更新日志";
                        if (updateInfo.getDescription().contains(";")) {
                            description = updateInfo.getDescription().split(";");
                        } else if (updateInfo.getDescription().contains("；")) {
                            description = updateInfo.getDescription().split("；");
                        } else if (!TextUtils.isEmpty(updateInfo.getDescription())) {
                            description[0] = updateInfo.getDescription();
                        }
                        //isForce 真表示强制更新否则不是
                        if (updateInfo.isForce()) {//强制更新
                            sLogger.d("is force");
                            newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(MainTabActivity.this,
                                    String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion),
                                    String.format(getResources().getString(R.string.upgrade_size),
                                            CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), description, null,
                                    getResources().getString(R.string.upgrade), null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            final String url = updateInfo.getFileUrl();
                                            DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(url,
                                                    RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                            isUpdate = true;
                                            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                            if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                newUpdateDialog.show();
                                isUpdate = true;
                            }
                        } else {//普通更新
                            // An optional update shows its dialog only when the server time is
                            // more than 259,200,000 ms (72 hours) from the stored
                            // check_update_time. Showing the dialog stores the new time. This
                            // logic mirrors case 1 in loginStateReceiver, and the two copies share
                            // the same preference key.
                            sLogger.d("is not force");
                            long serverTime = updateInfo.getServerTime();
                            long localTime = System.currentTimeMillis();

                            try {
                                localTime = Long.parseLong(RCSSharedPreferences.getString("check_update_time", "915120000000"));
                            } catch (Exception e1) {
                                MyLogger.getLogger("all").e("", e1);
                            }

                            if (Math.abs(serverTime - localTime) > 259200000L) {
                                RCSSharedPreferences.putString("check_update_time", String.valueOf(serverTime));
                                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(MainTabActivity.this,
                                        String.format(getResources().getString(R.string.upgrade_version_tip), RCSApp.newVersion),
                                        String.format(getResources().getString(R.string.upgrade_size),
                                                CommonUtil.formatFileSize(updateInfo.getSize() * 1024)), description, getResources()
                                                .getString(R.string.cancel), getResources().getString(R.string.upgrade),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent i = new Intent("broadcast_response");
                                                i.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGIN);
                                                sendBroadcast(i);
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                final String url = updateInfo.getFileUrl();
                                                DownloadTask downloadTask = RCSAppUpdateUtil.createDownloadTask(url,
                                                        RCSAppUpdateUtil.createIDownloadCallback(newUpdateDialog));
                                                isUpdate = true;
                                                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        });
                                if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                    newUpdateDialog.show();
                                    isUpdate = true;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Only resets the reconnection attempt counter in ReconnectionManager.
     */
    private void tryConnectXmpp() {
        ReconnectionManager.resetAttempts();
    }

    /**
     * Refreshes the mail counter and the task badge first, then routes by the notification_type
     * extra. A missing extra reads as NotificationContants.DEFAULT_CODE and changes no tab.
     */
    private void setUpTabByIntent(Intent intent) {

        MyLogger.getLogger("all").d("MainTabset up tab by intent action " + intent.getAction());
        MailGlobal.notifyMainTabCounter(null);
        initTaskTabCount();
        int notificationType = intent.getIntExtra("notification_type", NotificationContants.DEFAULT_CODE);
        switch (notificationType) {
            case NotificationContants.CONFERENCE:
                Intent intent2 = new Intent(this, TeleConferenceActivity.class);
                startActivity(intent2);
                break;
            case NotificationContants.TASKFLOW:
                // The classify_type extra is written into the static TaskListActivity2.TYPE before
                // the task tab is shown, so the tab can read it.
                TaskListActivity2.TYPE = intent.getIntExtra("classify_type", 0);

                // The same repainting steps as TabClickListener, fixed on tab 2. Nothing happens
                // if the task tab is already selected.
                if (mTabHeaderContainer != null && mCurrentTabIndex != 2) {
                    ImageView oldTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(0);
                    oldTabView.setImageResource(mTabUnselected[mCurrentTabIndex]);
                    TextView oldTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
                    oldTextView.setTextColor(getResources().getColor(R.color.cor2));
                    mCurrentTabIndex = 2;

                    newTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(0);
                    newTabView.setImageResource(mTabSelected[mCurrentTabIndex]);
                    newTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
                    newTextView.setTextColor(getResources().getColor(R.color.cor4));

                    mTabHost.setCurrentTab(mCurrentTabIndex);
                }
                break;
            case NotificationContants.VIEWCHATLIST:
                // Only the TabHost content and mCurrentTabIndex are changed here; the header
                // images are not touched.
                if (mCurrentTabIndex != 0) {
                    mTabHost.setCurrentTab(0);
                    mCurrentTabIndex = 0;
                }
                break;
            case NotificationContants.STARTCHAT:
                String mAddress = intent.getStringExtra("contact_address");
                String name = intent.getStringExtra("title");
                if (mAddress != null && name != null) {
                    // Addresses "1", "2" and "3" are reserved. "1" opens the first conversation
                    // row whose _type is 9, "2" opens NotificationActivity and "3" opens
                    // ApprovalActivity. Any other address starts a one-to-one chat. Both the
                    // address and the title extras must be non-null.
                    if (mAddress.equals("1")) {
                        Cursor c = RCSApp.getInstance().getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                                Conversation.sRcsConversationColumns,
                                "_type= 9", null, null);
                        if (c != null) {
                            if (c.moveToNext()) {
                                Conversation conversation = new Conversation(c);
                                c.close();
                                MessageActivity.startFromConversationList(MainTabActivity.this, conversation, "一起小秘书");
                            } else
                                c.close();
                        }
                    } else if (mAddress.equals("2")) {
                        startActivity(new Intent(this, NotificationActivity.class));
                    } else if (mAddress.equals("3")) {
                        startActivity(new Intent(this, ApprovalActivity.class));
                    } else
                        MessageActivity.startFromContact1V1(this, mAddress, name, null, false);
                }
                break;
            case NotificationContants.STARTGROUPCHAT:
                // A conversation id of -1 means the extra was missing. Otherwise the row with that
                // _id is loaded and opened as a group chat with the given title.
                int conversation = intent.getIntExtra("conversation", -1);
                String title = intent.getStringExtra("title");
                if (conversation != -1 && title != null) {
                    Cursor cursor = getContentResolver().query(RcsContract.Conversation.CONTENT_URI, Conversation.sRcsConversationColumns,
                            "_id = " + conversation, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            Conversation conversation1 = new Conversation(cursor);
                            MessageActivity.startFromContactGroupIm(this, conversation1,"", title,false);
                        }
                        cursor.close();
                    }
                }
                break;
            case NotificationContants.MAILSINGLE:
                // The mail tab is selected first. The detail screen then opens only when both uuid
                // and mailId are non-empty and MailConfigDO.getAllInstance() returns an instance.
                handleIntentFromNotification(intent);
                String uuid = intent.getStringExtra("uuid");
                String id = intent.getStringExtra("mailId");
                if (uuid != null && !uuid.equals("") && id != null && !id.equals("")) {
                    if (MailConfigDO.getAllInstance() != null) {
                        Intent intent3 = new Intent(this, MailReceiveDetailActivity.class);
                        intent3.putExtra("uuid", uuid);
                        intent3.putExtra("id", id);

                        startActivity(intent3);
                    }
                }
                break;
            case NotificationContants.MAILMULTI:
                handleIntentFromNotification(intent);
                break;
            default:
                break;
            case NotificationContants.VOIP:
                // Passing header 0 to the click listener repaints the headers unless tab 0 is
                // already current. setCurrentTab(0) then makes sure the content matches before the
                // parcelled TalkManager, if present, opens the call screen.
                if (mTabClickListener != null) {
                    mTabClickListener.onClick(mTabHeaderContainer.getChildAt(0));
                }
                mTabHost.setCurrentTab(0);
                TalkManager tm = (TalkManager) intent.getParcelableExtra("talk_manager");
                if (tm != null) {
                    tm.setStartType(MtcCallStatus.STATE_NONE);
                    tm.startCallActivity();
                }

                break;
        }
    }

    /**
     * Before routing the intent, it makes sure an XMPP connection object exists. If there is none
     * and no XMPP_HOST is stored, it returns without routing the intent at all.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyLogger.getLogger("all").d("MainTabnew intent action " + intent.getAction());
        if (XmppConnectionManager.getInstance().getConnection() == null) {
            String XmppPara = RCSSharedPreferences.getString("XMPP_HOST", "");
            if (XmppPara.equals("")) {
                return;
            }
            // XMPP_HOST is stored as "host:port", so "chat-host:5222" gives the address
            // "chat-host" and the port 5222.
            String[] parts = XmppPara.split("\\:");
            String xmppPort = parts[1].substring(0, parts[1].length());
            String xmppAddress = parts[0];
            XmppConnectionManager.getInstance().init(xmppAddress, Integer.parseInt(xmppPort));
        }

        setUpTabByIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Starts MessageReceiveService with the stored account and password. It does nothing if the
     * service is already flagged as running or any of the four stored credentials is empty.
     */
    @SuppressWarnings("deprecation")
    private void startReceiveService() {
        MyLogger.getLogger("MainTabActivity").d("start Reciver service");
        String account = RCSSharedPreferences.getString("account", "");
        String password = RCSSharedPreferences.getString("password", "");
        String groupId = RCSSharedPreferences.getString("group_id", "");
        String companyId = RCSSharedPreferences.getString("company_id", "");

        if (!RCSApp.isReceiveServiceRunning && !TextUtils.isEmpty(account)
                && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(companyId)) {
            Intent intent = new Intent();
            intent.setClass(this, MessageReceiveService.class);
            intent.putExtra("account", account);
            intent.putExtra("password", password);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // broadcastReceiver was registered in onCreate, so it is released here rather than in
        // onStop.
        unregisterReceiver(broadcastReceiver);
        SdkLogger.Log("MainTabActivity", "----- Main Destory -----");
        // Cancelling the Timers ends their background threads. Nulling the tasks resets the
        // started flag that startLoginTimer checks.
        if (mLoginCheckTimer != null) {
            mLoginCheckTimer.cancel();
        }
        if (mGotoLoginTimer != null) {
            mGotoLoginTimer.cancel();
        }
        mCheckSplashVisible = null;
        gotoLoginTask = null;
        // Dialogs still showing are dismissed before the window goes away, which avoids a
        // leaked-window error.
        hideLogoutDialog();
        hideDialog(mUpdateTipDialog);
        hideDialog(mProgressDialog);
        hideDialog(mLoadingDialog);

        // Balances the increment in onCreate.
        RCSApp.getInstance().mainActivityCount--;
    }

    /**
     * The field is cleared only when the dialog was showing, so an existing dialog that is not
     * showing is kept for reuse by showLogoutDialog.
     */
    private void hideLogoutDialog() {
        if (mLogoutDialog != null && mLogoutDialog.isShowing()) {
            mLogoutDialog.dismiss();
            mLogoutDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the ACTION_DOWN of the back key is handled here; every other key event, including the
     * back key's ACTION_UP, goes to the superclass. A back press is first offered to the embedded
     * tab activity, and if no one consumes it the whole task moves to the back instead of
     * finishing. The event is reported as consumed even if an exception is logged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean value = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                // On tab 0, whatever activity is current gets the key. On other tabs, only the
                // listed activity classes are asked.
                if (mCurrentTabIndex == 0) {
                    if (getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, event)) {
                        return value;
                    }
                } else if (getCurrentActivity().getClass() == PluginCenterMainPageActivity.class) {
                    if (getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, event)) {
                        return value;
                    }
                }

                if (getCurrentActivity().getClass() == ContactsIndexActivity.class) {
                    if (getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, event)) {
                        return value;
                    }
                }

                if (getCurrentActivity().getClass() == MailBaseGroup.class) {
                    if (getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, event)) {
                        return value;
                    }
                }

                if (getCurrentActivity().getClass() == TaskListActivity2.class) {
                    if (getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, event)) {
                        return value;
                    }
                }


                // Reached when no embedded activity consumed the back press. The app stays alive
                // in the background.
                moveTaskToBack(true);
            } catch (Exception e) {
                sLogger.d("dispatchKeyEvent .... maintabactivity find a exception！！");
                MyLogger.getLogger(getLocalClassName()).e("", e);
            }
        } else {
            value = super.dispatchKeyEvent(event);
        }
        return value;
    }

    /**
     * type selects the header child, and its child 2 is the badge. Mail and task tabs show the
     * badge with empty text. Other tabs show the number: under 10 on a round background, 10 to 99
     * on a long background, and 100 or more as "99+". For example, 7 shows "7", 42 shows "42" and
     * 150 shows "99+".
     */
    private void showNotifyIcon(int type, int count) {
        RelativeLayout parent = (RelativeLayout) mTabHeaderContainer.getChildAt(type);
        RelativeLayout tipView = (RelativeLayout) parent.getChildAt(2);
        tipView.setVisibility(View.VISIBLE);
        TextView countView = (TextView) tipView.getChildAt(0);

        if (type == NOTIFY_TYPE_MAIL) {
            //在邮箱tab上不显示数字
            if (count <= 0) {
                tipView.setVisibility(View.INVISIBLE);
            } else {
                countView.setText("");
            }
        } else if (type == NOTIFY_TYPE_TASK) {
            //在工作tab上不显示数字
            if (count <= 0) {
                tipView.setVisibility(View.INVISIBLE);
            } else {
                countView.setText("");
            }
        } else {
            if (count < 10) {
                countView.setBackgroundResource(R.drawable.message_unread_count_bg);
                countView.setText(Integer.toString(count));
            } else if (count >= 100) {
                countView.setBackgroundResource(R.drawable.public_red_long);
                countView.setText("99+");
            } else {
                countView.setBackgroundResource(R.drawable.public_red_long);
                countView.setText(Integer.toString(count));
            }
        }
    }

    /**
     * Sets the badge to GONE, while the mail and task branches of showNotifyIcon use INVISIBLE for
     * a count of 0 or less.
     */
    private void closeNotifyIcon(int type) {
        RelativeLayout parent = (RelativeLayout) mTabHeaderContainer.getChildAt(type);
        RelativeLayout tipView = (RelativeLayout) parent.getChildAt(2);
        tipView.setVisibility(View.GONE);
    }

    /**
     * Only the quit confirmation is built here. Its OK button runs quitApp, and any other id falls
     * through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_ID_QUIT:
                dialog = DialogFactory.getConfirmDialog(MainTabActivity.this, -1, R.string.hint_quit_confirm, R.string.cancel,
                        R.string.ok, null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                quitApp();
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Shows the logout loading dialog and clears every notification of this app. After 1.5 seconds
     * it dismisses the dialog and moves the task to the back; it does not finish the activity.
     */
    private void quitApp() {
        showLogoutDialog();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideDialog(mLogoutDialog);

                MainTabActivity.this.moveTaskToBack(true);
            }
        }, DEFAULT_DELAY_IN_MILLIS);
    }

    /**
     * Clears the company and group ids, tells the service to log out, and shows the conflict
     * dialog. Its button finishes this activity.
     */
    private void showLogoutTip() {
        RCSSharedPreferences.putString("company_id", "");
        RCSSharedPreferences.putString("group_id", "");
        Intent i = new Intent("broadcast_response");
        i.putExtra("login_response", MessageReceiveService.RESPONSE_TO_LOGOUT);
        sendBroadcast(i);
        Dialog dialog = DialogFactory.getConflictDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Creates the loading dialog once and reuses it until hideLogoutDialog clears the field.
     */
    private void showLogoutDialog() {
        if (mLogoutDialog == null) {
            mLogoutDialog = DialogFactory.getLoadingDialog(this, getString(R.string.hint_quit), false, null);
        }
        if (!mLogoutDialog.isShowing()) {
            mLogoutDialog.show();
        }
    }

    private void showConflictActivity() {
        Intent intent = new Intent(RCSApp.getInstance(), ConfictActivity.class);
        startActivity(intent);
    }

    /**
     * Accepts null and dialogs that are not showing, so callers do not need their own checks.
     */
    private void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returning true with no items added allows the menu to open. That menu is empty unless
     * something else adds items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_ITEM_QUIT:
                showDialog(DIALOG_ID_QUIT);
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Acts only when the tabIndex extra is 2, and repaints the headers to select the task tab.
     */
    private void handleIntentFromContact(Intent intent) {
        if (intent.getIntExtra("tabIndex", -1) == 2) {
            ImageView oldTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(0);
            oldTabView.setImageResource(mTabUnselected[mCurrentTabIndex]);
            TextView oldTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
            oldTextView.setTextColor(getResources().getColor(R.color.cor2));
            mCurrentTabIndex = 2;

            newTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(0);
            newTabView.setImageResource(mTabSelected[mCurrentTabIndex]);
            newTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
            newTextView.setTextColor(getResources().getColor(R.color.cor4));
            mTabHost.setCurrentTab(mCurrentTabIndex);
        }
    }

    /**
     * Sets MailGlobal.GO_TO_RECEIVE_PAGE, switches to the mail tab at index 3 with the same header
     * repainting as TabClickListener, and clears MailGlobal.listNoRead.
     */
    private void handleIntentFromNotification(Intent intent) {
        if (mTabHeaderContainer != null) {
            MailGlobal.GO_TO_RECEIVE_PAGE = true;

            ImageView oldTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(0);
            oldTabView.setImageResource(mTabUnselected[mCurrentTabIndex]);
            TextView oldTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
            oldTextView.setTextColor(getResources().getColor(R.color.cor2));
            mCurrentTabIndex = 3;

            newTabView = (ImageView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(0);
            newTabView.setImageResource(mTabSelected[mCurrentTabIndex]);
            newTextView = (TextView) ((RelativeLayout) mTabHeaderContainer.getChildAt(mCurrentTabIndex)).getChildAt(1);
            newTextView.setTextColor(getResources().getColor(R.color.cor4));
            mTabHost.setCurrentTab(mCurrentTabIndex);

            MailGlobal.listNoRead = null;

        }
    }

    /**
     * Each call builds a new loading dialog into mLoadingDialog, which hideSplash and onDestroy
     * later dismiss.
     */
    public void showContactDBTips() {
        mLoadingDialog = DialogFactory.getLoadingDialog(MainTabActivity.this, "正在准备数据", false, null);
        mLoadingDialog.show();

    }

    /**
     * Reads the number of tasks with unread messages from the task DAO and sends it as a
     * NOTIFY_TYPE_TASK count on the action that broadcastReceiver handles for badges.
     */
    private void initTaskTabCount() {

        Intent i = new Intent("com.evrerel.ercs.notify.action");
        i.putExtra(NOTIFY_TYPE, NOTIFY_TYPE_TASK);
        i.putExtra(NOTIFY_AMOUNT_COUNT, DaoFactory.getTaskDaoInstance(this).getHasUnreadMsgTaskNum());
        sendBroadcast(i);

    }
}
