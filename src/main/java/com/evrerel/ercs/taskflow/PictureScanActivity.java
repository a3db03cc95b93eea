/*
 * A full-screen, swipeable viewer for the pictures attached to a list of task messages. onCreate
 * reads the list and the starting index from the intent's picScan bundle. It fills the header for
 * that index: a position counter, the author's name and the formatted time. It then attaches a
 * pager adapter that inflates one page per message and loads that page's image through
 * ImageLoader. A page-change listener refreshes the same three header views as the user swipes,
 * and onResume and onPause report to UEProbAgent.
 */
package com.evrerel.ercs.taskflow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.taskflow.util.TimerChanger;
import com.evrerel.ercs.view.photoview.HackyViewPager;
import com.evrerel.ercs.view.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * 大图浏览界面
 */
public class PictureScanActivity extends Activity {

    private TextView mBack;
    private TextView mAuthorName;
    private TextView mTime;
    private int mCurrentItem = 0;
    private HackyViewPager mViewPager;

    private SamplePagerAdapter samplePagerAdapter;
    private LayoutInflater mInflater;
    private ArrayList<TaskMessage> mPicMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskflow_scan_image_activity);

        // The intent must carry a picScan bundle holding pic_messages and pic_initial_item. getInt
        // falls back to 0 when the index key is absent.
        Bundle mBundle = getIntent().getBundleExtra("picScan");
        mPicMessages = mBundle.getParcelableArrayList("pic_messages");
        mCurrentItem = mBundle.getInt("pic_initial_item");
        
        mInflater = LayoutInflater.from(this);
        mBack = (TextView) findViewById(R.id.browser_tv_back);
        mAuthorName = (TextView) findViewById(R.id.name);
        mTime = (TextView) findViewById(R.id.time);
        
        // The counter is shown 1-based, so index 0 in a list of 5 reads "1/5". The list must be
        // non-empty and the index in range, or the get calls below throw.
        mBack.setText((mCurrentItem + 1) + "/" + mPicMessages.size());
        
        mAuthorName.setText(mPicMessages.get(mCurrentItem).getUser().getUserName());
        String timeString = TimerChanger.changerTimeStyle(mPicMessages.get(mCurrentItem).getCreateTime());
        mTime.setText(timeString);
        
        mViewPager = (HackyViewPager) findViewById(R.id.vp_browser);
        samplePagerAdapter = new SamplePagerAdapter();
        // The counter text also serves as the back control; tapping it just closes the activity.
        mBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mViewPager.setAdapter(samplePagerAdapter);
        // This runs after setAdapter so the pager opens on the chosen picture rather than the
        // first one.
        mViewPager.setCurrentItem(mCurrentItem);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // This mirrors the header setup in onCreate for the newly selected page, so any
                // change to the header must be made in both places.
                mBack.setText((position+1)+ "/" + mPicMessages.size());
                mAuthorName.setText(mPicMessages.get(position).getUser().getUserName());
                String timeString = TimerChanger.changerTimeStyle(mPicMessages.get(position).getCreateTime());
                mTime.setText(timeString);
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
        });
    }
    
    /**
     * 添加统计时长
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        UEProbAgent.onResume(this);
    }

    /**
     * 添加统计时长
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        UEProbAgent.onPause(this);
    }

    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so pages are rebuilt instead of reused.
            return POSITION_NONE;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page is a fresh inflation. The photo stays hidden behind the progress bar
            // until its image finishes loading.
            View view = mInflater.inflate(R.layout.taskflow_piciture_scan_item, null);
            final TaskMessage picMessage = mPicMessages.get(position);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_browser);
            photoView.setVisibility(View.GONE);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_thumb_loading);
            progressBar.setVisibility(View.VISIBLE);
            String urlString;
            
            if (TextUtils.isEmpty(picMessage.getContent())) {
                urlString = picMessage.getOriginalPic();
            }else {
                urlString = "file://"+picMessage.getContent();
            }
            
            ImageLoader.getInstance().displayImage(urlString, photoView, new ImageLoadingListener() {
                
                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                   
                }
                
                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                    
                }
                
                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    // Only a completed load swaps the spinner for the photo; after a failure or
                    // cancel the spinner stays on screen.
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                   
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages instead of an exception.
            return mPicMessages == null ? 0 : mPicMessages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own root view, so identity comparison matches a page to its
            // view.
            return view == object;
        }

    }
    
    /**
     * 获取照片信息列表
     * @return
     */
    public ArrayList<TaskMessage> getmPicMessages() {
        // This returns the same list the adapter and the page listener read.
        return mPicMessages;
    }
    
    /**
     * 设置图片信息列表
     * @param mPicMessages
     */
    public void setmPicMessages(ArrayList<TaskMessage> mPicMessages) {
        // This replaces the list that the adapter and the header updates read. Nothing here tells
        // the pager, so the new list appears only after the caller triggers a refresh.
        this.mPicMessages = mPicMessages;
    }
}
