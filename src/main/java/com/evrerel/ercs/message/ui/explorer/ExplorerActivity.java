/*
 * Runs a five-tab file picker, with pages for apps, documents, images, music and video shown in a
 * ViewPager whose tab row and sliding indicator line follow the current page. Selection state and
 * scan results live in public static fields, so any code holding the class can change them and
 * then post a message to mHandler to refresh the size label, the send button count and the image
 * button. Send returns the selected paths as "file_source" with RESULT_OK, while doBack returns
 * RESULT_CANCELED. onDestroy clears every static collection, so the next instance starts empty.
 */
package com.evrerel.ercs.message.ui.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Des:通用文件浏览器、包括APP、文档、图片，音频，视频
 */
public class ExplorerActivity extends FragmentActivity implements
        View.OnClickListener {
    public static final int TYPE_DOCUMENT = 0;
    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_VIDEO = 2;
    /**
     * Total size in bytes of the current selection. mHandler formats it through getFileLength, and
     * clearData resets it to 0.
     */
    public static long selected_size;
    /**
     * Image paths that, when non-empty, make the image button visible on page 2. The same list is
     * handed to ImageBrowserActivity as "path_list".
     */
    public static ArrayList<String> imageMap = new ArrayList<String>();
    /**
     * Paths returned to the caller on send. Its size is shown on the send button, and when it is
     * empty, sending is refused.
     */
    public static ArrayList<String> selectedMap = new ArrayList<String>();
    /**
     * Index of the last selected page, written at the end of onPageSelected. onPageScrolled reads
     * it to choose its indicator formula, and mHandler reads it to decide whether the image button
     * shows.
     */
    private static int mCurrentPageIndex;
    /**
     * Shared result caches. clearData empties each one and sets it to null rather than just
     * clearing it.
     */
    public static HashMap<String, List<String>> mGroupMap;
    public static Collection<File> collection_doc;
    public static Collection<File> collection_music;
    public static Collection<File> collection_video;
    public static List<PackageInfo> appList;
    /**
     * These views are static so the static handler can reach them. They are null until initView
     * runs and are nulled again in onDestroy, which is why handleMessage checks mTextView first.
     */
    private static TextView mTextView;
    private static Button btn_Send;
    private static Button btn_image;
    /**
     * Every message triggers a full refresh no matter what it contains. For example, selected_size
     * 2621440 with three paths gives "已选：2.50MB" and "发送(3)".
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This guard covers both the time before initView and the time after onDestroy. It
            // also protects btn_Send and btn_image, which are assigned and nulled together with
            // mTextView.
            if (mTextView == null) {
                return;
            }
            mTextView.setText("已选：" + getFileLength(selected_size));
            if (selectedMap.size() != 0) {
                btn_Send.setText("发送(" + selectedMap.size() + ")");
            } else {
                btn_Send.setText("发送");
            }
            // Page 2 is the image tab, so the preview button only appears there, and only when
            // there is something to preview.
            if (mCurrentPageIndex == 2 && imageMap.size() != 0) {
                btn_image.setVisibility(View.VISIBLE);
            } else {
                btn_image.setVisibility(View.GONE);
            }
        }
    };
    // 顶部的类型
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    private List<Fragment> mDatas;

    private LinearLayout mAppView;
    private LinearLayout mDocView;
    private LinearLayout mImgView;
    private LinearLayout mMusicView;
    private LinearLayout mVideoView;

    private TextView mAppTextView;
    private TextView mDocTextView;
    private TextView mImgTextView;
    private TextView mMusicTextView;
    private TextView mVideoTextView;

    private ImageView mTabline;
    /**
     * This is one fifth of the screen width in pixels, used both as the indicator width and as the
     * step between tab positions.
     */
    private int mScreen1_5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_explorer);
        // initView and initData must both run before setListener, because setListener attaches
        // listeners to the views and the adapter reads mDatas.
        initTabLine();
        initView();
        initData();
        setListener();
    }

    private void initTabLine() {
        mTabline = (ImageView) findViewById(R.id.id_iv_tabline);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // On a 1080-pixel-wide screen, the indicator is 216 pixels wide.
        mScreen1_5 = outMetrics.widthPixels / 5;
        ViewGroup.LayoutParams lp = mTabline.getLayoutParams();
        lp.width = mScreen1_5;
        mTabline.setLayoutParams(lp);
    }

    private void initView() {
        mTextView = (TextView) findViewById(R.id.browser_tv_size);
        btn_Send = (Button) findViewById(R.id.browser_ok_btn);
        btn_image = (Button) findViewById(R.id.browser_img_btn);
        mViewPager = (ViewPager) findViewById(R.id.browser_id_viewpager);

        mAppTextView = (TextView) findViewById(R.id.id_tv_app);
        mDocTextView = (TextView) findViewById(R.id.id_tv_doc);
        mImgTextView = (TextView) findViewById(R.id.id_tv_img);
        mMusicTextView = (TextView) findViewById(R.id.id_tv_music);
        mVideoTextView = (TextView) findViewById(R.id.id_tv_video);

        mAppView = (LinearLayout) findViewById(R.id.id_ll_app);
        mDocView = (LinearLayout) findViewById(R.id.id_ll_doc);
        mImgView = (LinearLayout) findViewById(R.id.id_ll_img);
        mMusicView = (LinearLayout) findViewById(R.id.id_ll_music);
        mVideoView = (LinearLayout) findViewById(R.id.id_ll_video);
    }

    /**
     * The insertion order fixes the page indices 0 to 4 that onClick and onPageSelected depend on.
     */
    private void initData() {
        mDatas = new ArrayList<Fragment>();
        ApplicationMainTabFragment tab01 = new ApplicationMainTabFragment();
        DocumentMainTabFragment tab02 = new DocumentMainTabFragment();
        ImageMainTabFragment tab03 = new ImageMainTabFragment();
        MusicMainTabFragment tab04 = new MusicMainTabFragment();
        VideoMainTabFragment tab05 = new VideoMainTabFragment();
        mDatas.add(tab01);
        mDatas.add(tab02);
        mDatas.add(tab03);
        mDatas.add(tab04);
        mDatas.add(tab05);

    }

    private void setListener() {
        mAppView.setOnClickListener(this);
        mDocView.setOnClickListener(this);
        mImgView.setOnClickListener(this);
        mMusicView.setOnClickListener(this);
        mVideoView.setOnClickListener(this);
        btn_image.setOnClickListener(this);
        btn_Send.setOnClickListener(this);
        // The adapter always hands back the instances stored in mDatas, so the page count is
        // always the size of that list.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mDatas.size();
            }

            @Override
            public Fragment getItem(int arg0) {
                return mDatas.get(arg0);
            }
        };
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPx) {
                // position is the left page of the pair on screen and positionOffset runs from 0
                // to 1. Every branch reduces to (position + positionOffset) * mScreen1_5. For
                // example, with mCurrentPageIndex 1, position 0 and offset 0.25, the result is 216
                // + (0.25 - 1) * 216 = 54, the same as 0.25 * 216. If no branch matches, such as
                // current page 0 with position 2, the margin is left as it was for that frame.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabline
                        .getLayoutParams();
                if (mCurrentPageIndex == 0 && position == 0) {
                    lp.leftMargin = (int) (positionOffset * mScreen1_5 + mCurrentPageIndex
                            * mScreen1_5);
                } else if (mCurrentPageIndex == 1 && position == 0) {
                    lp.leftMargin = (int) (mCurrentPageIndex
                            * mScreen1_5 + (positionOffset - 1) * mScreen1_5);
                } else if (mCurrentPageIndex == 1 && position == 1) {
                    lp
                            .leftMargin = (int) (mCurrentPageIndex
                            * mScreen1_5 + mScreen1_5
                            * positionOffset);
                } else if (mCurrentPageIndex == 2 && position == 1) {
                    lp.leftMargin = (int) (mCurrentPageIndex
                            * mScreen1_5 + (positionOffset - 1) * mScreen1_5);
                } else if (mCurrentPageIndex == 2 && position == 2) {
                    lp
                            .leftMargin = (int) (mCurrentPageIndex
                            * mScreen1_5 + mScreen1_5
                            * positionOffset);
                } else if (mCurrentPageIndex == 3 && position == 2) {
                    lp.leftMargin = (int) (mCurrentPageIndex
                            * mScreen1_5 + (positionOffset - 1) * mScreen1_5);
                } else if (mCurrentPageIndex == 3 && position == 3) {
                    lp
                            .leftMargin = (int) (mCurrentPageIndex
                            * mScreen1_5 + mScreen1_5
                            * positionOffset);
                } else if (mCurrentPageIndex == 4 && position == 3) {
                    lp.leftMargin = (int) (mCurrentPageIndex
                            * mScreen1_5 + (positionOffset - 1) * mScreen1_5);
                }
                // Setting the params again is what makes the new margin take effect in layout.
                mTabline.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                // Every tab label is first set back to cor3, so only the newly selected tab ends
                // up blue.
                resetTextView();
                switch (position) {
                    case 0:
                        mAppTextView.setTextColor(getResources().getColor(
                                R.color.btn_blue_nm));
                        btn_image.setVisibility(View.GONE);
                        break;
                    case 1:
                        mDocTextView.setTextColor(getResources().getColor(
                                R.color.btn_blue_nm));
                        btn_image.setVisibility(View.GONE);
                        break;
                    case 2:
                        if (imageMap.size() != 0) {
                            btn_image.setVisibility(View.VISIBLE);
                        } else {
                            btn_image.setVisibility(View.GONE);
                        }
                        mImgTextView.setTextColor(getResources().getColor(
                                R.color.btn_blue_nm));
                        break;
                    case 3:
                        mMusicTextView.setTextColor(getResources().getColor(
                                R.color.btn_blue_nm));
                        btn_image.setVisibility(View.GONE);
                        break;
                    case 4:
                        mVideoTextView.setTextColor(getResources().getColor(
                                R.color.btn_blue_nm));
                        btn_image.setVisibility(View.GONE);
                        break;
                }
                // The index is stored only after the switch, so onPageScrolled measures later
                // drags from the page that was just selected.
                mCurrentPageIndex = position;
            }
        });
    }

    protected void resetTextView() {
        mAppTextView.setTextColor(getResources().getColor(
                R.color.cor3));
        mDocTextView.setTextColor(getResources().getColor(
                R.color.cor3));
        mImgTextView.setTextColor(getResources().getColor(
                R.color.cor3));
        mMusicTextView.setTextColor(getResources().getColor(
                R.color.cor3));
        mVideoTextView.setTextColor(getResources().getColor(
                R.color.cor3));

    }

    @Override
    public void onClick(View v) {
        // A tab click only moves the pager. Highlighting and the image button are then updated
        // through onPageSelected.
        switch (v.getId()) {
            case R.id.id_ll_app:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.id_ll_doc:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.id_ll_img:
                mViewPager.setCurrentItem(2);
                break;
            case R.id.id_ll_music:
                mViewPager.setCurrentItem(3);
                break;
            case R.id.id_ll_video:
                mViewPager.setCurrentItem(4);
                break;
            case R.id.browser_img_btn:
                Intent intent = new Intent();
                intent.setClass(this, ImageBrowserActivity.class);
                // The shared imageMap is passed as is, and the browser opens at its first entry.
                intent.putStringArrayListExtra("path_list", imageMap);
                intent.putExtra("position", 0);
                intent.putExtra(ImageBrowserActivity._IMAGE_FROM_TYPE, ImageBrowserActivity._TYPE_FROM_FILE_SELECT);
                startActivity(intent);
                break;
            case R.id.browser_ok_btn:
                // With nothing selected, a toast is shown and the activity stays open.
                if (selectedMap.size() == 0) {
                    Toast.makeText(ExplorerActivity.this, "请选择一个文件", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intentBak = new Intent();
                    intentBak.putStringArrayListExtra("file_source", selectedMap);
                    // The result must be set before finish, so the caller receives the path list
                    // under "file_source".
                    setResult(Activity.RESULT_OK, intentBak);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static state would otherwise carry over into the next instance of this activity.
        clearData();
        // The static views are released only if they still belong to this instance, so views
        // already installed by a newer instance are not wiped.
        if (mTextView != null && mTextView.getContext() == this) {
            mTextView = null;
            btn_Send = null;
            btn_image = null;
        }
    }

    /**
     * imageMap and selectedMap are cleared but kept, so they are never null afterwards. The other
     * shared fields are cleared and then set to null, so readers must check them for null.
     */
    public void clearData() {
        selected_size = 0;
        mCurrentPageIndex = 0;
        if (imageMap != null) {
            imageMap.clear();
        }

        if (selectedMap != null) {
            selectedMap.clear();
        }

        if (mGroupMap != null) {
            mGroupMap.clear();
            mGroupMap = null;
        }

        if (appList != null) {
            appList.clear();
            appList = null;
        }

        if (collection_doc != null) {
            collection_doc.clear();
            collection_doc = null;
        }

        if (collection_music != null) {
            collection_music.clear();
            collection_music = null;
        }

        if (collection_video != null) {
            collection_video.clear();
            collection_video = null;
        }

    }

    /**
     * Leaves without a result list, and the static state is still cleared afterwards by onDestroy.
     */
    public void doBack(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * 獲取所有的非系統app
     *
     * @param context
     * @return
     */
    public static List<PackageInfo> getAllApps(Context context) {

        // The list keeps every installed package whose FLAG_SYSTEM bit is clear. Since that flag
        // is a single bit, the masked value is either 0, which is kept, or the flag itself, which
        // is dropped.
        List<PackageInfo> apps = new ArrayList<PackageInfo>();
        PackageManager pManager = context.getPackageManager();

        // 获取手机内所有应用
        List<PackageInfo> paklist = pManager.getInstalledPackages(0);

        // The PackageInfo objects come from the same package manager query, in the order it
        // returns them.
        for (int i = 0; i < paklist.size(); i++) {
            PackageInfo pak = paklist.get(i);
            // 判断是否为非系统预装的应用程序
            if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                apps.add(pak);
            }
        }
        return apps;
    }

    /**
     * 根据路径获取对应的ApplicationInfo
     *
     * @param context
     * @param path
     * @return
     */
    public static ApplicationInfo getApplicationInfo(Context context, String path) {
        // This returns null when no non-system app has a sourceDir equal to path, and also when
        // path is null. The match is an exact string comparison, so the same file written as a
        // different path string will not be found.
        ApplicationInfo pkgInfos = null;
        PackageManager pManager = context.getPackageManager();

        // 获取手机内所有应用
        List<PackageInfo> paklist = pManager.getInstalledPackages(0);

        for (int i = 0; i < paklist.size(); i++) {
            PackageInfo pak = paklist.get(i);

            // Just as in getAllApps, system apps are skipped, so passing the path of a system app
            // also gives null.
            if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                String sourceDir = pak.applicationInfo.sourceDir;
                if (sourceDir.equals(path)) {
                    pkgInfos = pak.applicationInfo;
                    break;
                }
            }
        }

        return pkgInfos;
    }

    /**
     * *** 获取SD卡路径
     * ***********************************************************
     */
    public static String getSDPath() {
        // Returns null unless external storage reports MEDIA_MOUNTED, so callers have to handle
        // null.
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }

        return sdDir == null ? null : sdDir.toString();

    }

    /**
     * 文件大小
     *
     * @param fileLength
     * @return
     */
    public static String getFileLength(long fileLength) {
        // The digits are formatted with the default locale's symbols, so the decimal separator may
        // be a comma.
        DecimalFormat df = new DecimalFormat("0.00");
        String length = "";
        // The threshold is 1 MiB and the test is strictly greater. So 1048576 bytes gives
        // "1024.00KB", 1536 gives "1.50KB", and 0 gives "0.00KB".
        if (fileLength > 1048576) {
            // Dividing by float keeps the fraction, so 2621440 bytes becomes 2.5, formatted as
            // "2.50MB".
            length = df.format(fileLength / 1024f / 1024f) + "MB";
        } else {
            length = df.format(fileLength / 1024f) + "KB";
        }
        return length;
    }
}
