/*
 * A ListView with a pull-down header that triggers a refresh and a pull-up footer that triggers
 * loading more, both driven by the touch stream. onScroll records whether the list shows its first
 * item, its last item or neither. onTouchEvent uses that flag to record a start Y, move the header
 * or footer through its padding while the finger moves, and on release either run the action or
 * hide the view again. Both actions call the one MailListViewListener, with isRefresh telling them
 * apart. Each StatusView keeps its own RefreshStatus and swaps text, spinner and arrow animation
 * on each change. onInterceptTouchEvent returns false for the gesture once horizontal travel
 * outweighs vertical travel.
 */
package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.R;

public class MailListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * 下拉刷新的交互实现
     */
    public interface MailListViewListener {
        /**
         * Return true when the work finished during the call, so the view resets at once; false
         * keeps the spinner until doneRefresh or doneMore is called.
         */
        boolean onRefreshOrMore(MailListView mailListView, boolean isRefresh);
    }

    /**
     * 指定刷新状态
     */
    enum RefreshStatus {
        none, normal, willrefresh, refreshing
    }

    /**
     * 上下拉数据
     */
    private static final int ITEM_FLAG_FIRST = 1;
    /**
     * itemFlag values are set by onScroll: FIRST when position 0, the header, is the first visible
     * row, LAST when the last row, the footer, is visible.
     */
    private static final int ITEM_FLAG_LAST = -1;
    private static final int ITEM_FLAG_NONE = 0;

    private MailListViewListener onLoadListener;

    private GestureDetector mGestureDetector;

    /**
     * Last touch point and summed absolute travel per axis since ACTION_DOWN; only
     * onInterceptTouchEvent uses them.
     */
    private float mLX;
    private float mDX;
    private float mLY;
    private float mDY;
    /**
     * 当前数据位置
     */
    private int itemFlag = ITEM_FLAG_LAST;

    /**
     * 记录当前按下的标识
     */
    private boolean isRecorded = false;

    /**
     * 按下时的y坐标
     */
    private int downY = -1;

    /**
     * 头部视图
     */
    private StatusView refreshView;
    /**
     * 尾部视图
     */
    private StatusView moreView;

    /**
     * The drag must reach 1.5 times the view height to arm the action, e.g. a 120 px header arms
     * at 180 px.
     */
    private final float minTimesToRefresh = 1.5f;
    /**
     * Divides the drag before it becomes header padding, so the header moves at two thirds of
     * finger speed.
     */
    private float RATIO = minTimesToRefresh;

    /**
     * When true, reaching the last row while scrolling starts doMore without any pull.
     */
    private boolean doMoreWhenBottom = false;

    /**
     * Set by atTail(true); the footer is then shown again instead of hidden when a gesture ends.
     */
    private boolean isTail = false;

    /**
     * Last ACT
     */
    int mLastAct = -1;

    /**
     * intercept this time ?
     */
    boolean mIntercept = false;

    public MailListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initThis(context);
    }

    public MailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThis(context);
    }

    public MailListView(Context context) {
        super(context);
        initThis(context);
    }

    private void initThis(Context context) {
        // Only the header gets the arrow image and the head flag; the footer shows just the
        // spinner and text.
        refreshView = new StatusView(context, R.drawable.mail_list_pulltorefresh, true);
        moreView = new StatusView(context);

        String pull = getResources().getString(R.string.mail_list_pull_to_refresh);
        String release = getResources().getString(R.string.mail_list_release_to_refresh);
        String updating = getResources().getString(R.string.mail_list_refreshing);
        String loading = getResources().getString(R.string.mail_list_updating);

        // The footer uses one string for all three states.
        refreshView.setStatusStrings(pull, release, updating);
        moreView.setStatusStrings(loading, loading, loading);

        // Added as non-selectable rows, then hidden by doneRefresh and doneMore with negative
        // padding equal to the height measured in the constructor.
        addHeaderView(refreshView, null, false);
        addFooterView(moreView, null, false);

        setOnScrollListener(this);
        doneRefresh();
        doneMore();
    }

    /**
     * 已经到了list的尾部
     */
    public void atTail(boolean b) {
        // Only true has an effect; passing false does not undo an earlier tail state.
        if (b == true) {
            isTail = true;
            moreView.setPadding(0, 0, 0, 0);
            moreView.textView.setText(getResources().getString(R.string.mail_list_tail));
            moreView.progressBar.setVisibility(View.GONE);
        }
    }

    public boolean isDoMoreWhenBottom() {
        return doMoreWhenBottom;
    }

    public void setDoMoreWhenBottom(boolean doMoreWhenBottom) {
        this.doMoreWhenBottom = doMoreWhenBottom;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Positions include the header and footer, e.g. 20 items give a total of 22, and first 15
        // with 7 visible reaches 22, so the flag becomes LAST.
        if (firstVisibleItem == 0) {
            itemFlag = ITEM_FLAG_FIRST;
        } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
            itemFlag = ITEM_FLAG_LAST;
            if (doMoreWhenBottom) {
                if (onLoadListener != null) {
                    // onScroll keeps firing while at the bottom; this check stops a second load
                    // from starting while one is running.
                    if (moreView.getRefreshStatus() != RefreshStatus.refreshing) {
                        doMore();
                    }
                }
            }
        } else {
            itemFlag = ITEM_FLAG_NONE;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A start Y is recorded once per gesture and only when the matching view is idle;
                // && binds tighter than ||, so refresh also needs a listener while load-more does
                // not.
                if (!isRecorded
                        && (itemFlag == ITEM_FLAG_FIRST
                        && onLoadListener != null && refreshView.getRefreshStatus() == RefreshStatus.normal || itemFlag == ITEM_FLAG_LAST && moreView.getRefreshStatus() == RefreshStatus.normal)) {
                    downY = (int) event.getY(0);
                    isRecorded = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                isRecorded = false;
                // An armed header runs doRefresh, an idle header is hidden again, and a refreshing
                // header keeps its padding.
                if (onLoadListener != null
                        && refreshView.getRefreshStatus() == RefreshStatus.willrefresh) {
                    doRefresh();
                } else if (refreshView.getRefreshStatus() == RefreshStatus.normal) {
                    refreshView.setPadding(0, refreshView.height * -1, 0, 0);
                }

                if (onLoadListener != null
                        && moreView.getRefreshStatus() == RefreshStatus.willrefresh) {
                    doMore();
                } else if (moreView.getRefreshStatus() != RefreshStatus.refreshing) {
                    moreView.setRefreshStatus(RefreshStatus.normal);
                    moreView.setPadding(0, 0, 0, isTail ? 0 : moreView.height * -1);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture runs no action; views that are not busy are reset.
                isRecorded = false;
                // doneRefresh is safe here because the header is not busy.
                if (refreshView.getRefreshStatus() != RefreshStatus.refreshing) {
                    doneRefresh();
                }
                if (moreView.getRefreshStatus() != RefreshStatus.refreshing) {
                    moreView.setRefreshStatus(RefreshStatus.normal);
                    moreView.setPadding(0, 0, 0, isTail ? 0 : moreView.height * -1);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Recording can start mid-gesture, e.g. when the list reaches its top during a
                // drag that began lower down.
                if (!isRecorded
                        && (itemFlag == ITEM_FLAG_FIRST && onLoadListener != null
                        && refreshView.getRefreshStatus() == RefreshStatus.normal || itemFlag == ITEM_FLAG_LAST && moreView.getRefreshStatus() == RefreshStatus.normal)) {
                    downY = (int) event.getY(0);
                    isRecorded = true;
                } else if (isRecorded) {
                    int nowY = (int) event.getY(0);
                    int offset = nowY - downY;
                    // A positive offset means the finger moved down. Top padding is -height +
                    // offset/RATIO, e.g. height 120 and offset 150 give -20, not yet armed since
                    // 150 is below 180.
                    if (offset > 0 && itemFlag == ITEM_FLAG_FIRST) {
                        setSelection(0);
                        if (offset >= refreshView.height * minTimesToRefresh) {
                            refreshView.setRefreshStatus(RefreshStatus.willrefresh);
                        } else {
                            refreshView.setRefreshStatus(RefreshStatus.normal);
                        }
                        refreshView.setPadding(0, refreshView.height * -1 + (int) ((nowY - downY) / RATIO), 0, 0);
                    } else if (itemFlag == ITEM_FLAG_LAST) {
                        // Dragging up gives a negative offset; the bottom padding is -(height +
                        // offset), so the footer follows the finger one to one. E.g. height 120
                        // and offset -200 give 80 px and arm it.
                        setSelection(getCount());
                        if (offset <= -1 * (moreView.height * minTimesToRefresh)) {
                            moreView.setRefreshStatus(RefreshStatus.willrefresh);
                        } else {
                            moreView.setRefreshStatus(RefreshStatus.normal);
                        }
                        moreView.setPadding(0, 0, 0, (moreView.height + offset) * -1);
                    }
                }
                break;
        }
        // The event always reaches ListView as well, so ordinary scrolling still happens.
        return super.onTouchEvent(event);
    }

    /**
     * 执行刷新
     */
    public void doRefresh() {
        // The header is shown fully with its spinner before the listener runs; a listener must be
        // set, as this calls it without a null check.
        refreshView.setRefreshStatus(RefreshStatus.refreshing);
        refreshView.setPadding(0, 0, 0, 0);
        if (onLoadListener.onRefreshOrMore(this, true)) {
            doneRefresh();
        }
    }

    /**
     * 执行more
     */
    public void doMore() {
        // Same order as doRefresh, with isRefresh false; also requires a listener.
        moreView.setRefreshStatus(RefreshStatus.refreshing);
        moreView.setPadding(0, 0, 0, 0);
        if (onLoadListener.onRefreshOrMore(this, false)) {
            doneMore();
        }
    }

    /**
     * refresh完成时的重置
     */
    public void doneRefresh() {
        refreshView.setRefreshStatus(RefreshStatus.normal);
        refreshView.setPadding(0, refreshView.height * -1, 0, 0);
    }

    /**
     * more完成时的重置
     */
    public void doneMore() {
        moreView.setRefreshStatus(RefreshStatus.normal);
        // Unlike the touch handlers, this hides the footer even after atTail(true).
        moreView.setPadding(0, 0, 0, moreView.height * -1);
    }

    public RefreshStatus getRefreshStatus() {
        return refreshView.getRefreshStatus();
    }

    public RefreshStatus getMoreStatus() {
        return moreView.getRefreshStatus();
    }

    public MailListViewListener getOnLoadListener() {
        return onLoadListener;
    }

    public void setOnLoadListener(MailListViewListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * One header or footer row: an optional arrow image and a centered spinner with a label.
     * height and width hold the size measured once at construction, which MailListView uses both
     * to hide the row and to set the arming distance.
     */
    class StatusView extends LinearLayout {
        private RotateAnimation animation;
        private RotateAnimation reverseAnimation;

        private ProgressBar progressBar = null;
        private TextView textView = null;
        private ImageView arrowImg;

        /**
         * Starts as none so the setRefreshStatus(normal) at the end of init counts as a change and
         * fills in the text.
         */
        private RefreshStatus refreshStatus = RefreshStatus.none;

        private String normalString = "下拉刷新";
        private String willrefreshString = "松开刷新";
        private String refreshingString = "正在刷新";
        /**
         * 图片资源
         */
        private int imgId = -1;
        private boolean isHead;
        public int height, width;

        public StatusView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public StatusView(Context context) {
            super(context);
            init(context);
        }

        public StatusView(Context context, int imgId, boolean isHead) {
            super(context);
            this.imgId = imgId;
            this.isHead = isHead;
            init(context);
        }

        private void init(Context context) {
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER);

            if (imgId != -1) {
                arrowImg = new ImageView(context);
                arrowImg.setImageResource(imgId);
                addView(arrowImg);

                // The arrow turns to -180 over 250 ms when armed and back over 200 ms when
                // disarmed; setFillAfter keeps the final angle.
                animation = new RotateAnimation(0, -180,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(250);
                animation.setFillAfter(true);

                reverseAnimation = new RotateAnimation(-180, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                reverseAnimation.setInterpolator(new LinearInterpolator());
                reverseAnimation.setDuration(200);
                reverseAnimation.setFillAfter(true);
            }

            progressBar = new ProgressBar(context);
            // Layout params are in pixels, 30 by 30.
            progressBar.setLayoutParams(new LayoutParams(30, 30));

            textView = new TextView(context);
            textView.setPadding(5, 0, 0, 0);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            // The inner row's 50 px top and bottom padding is part of the measured height, and so
            // of the hide and arm distances.
            layout.setPadding(0, 50, 0, 50);
            layout.addView(progressBar);
            layout.addView(textView);

            addView(layout);

            personalized();

            // UNSPECIFIED specs measure the natural size before the row is attached, so height is
            // known before any padding is set.
            int w = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            measure(w, h);
            height = this.getMeasuredHeight();
            width = this.getMeasuredWidth();

            setRefreshStatus(RefreshStatus.normal);
        }

        public RefreshStatus getRefreshStatus() {
            return refreshStatus;
        }

        /**
         * 对显示的文字在此处修改
         */
        private void personalized() {
            textView.setTextColor(getResources().getColor(R.color.cor2));
            textView.setTextSize(15);
        }

        /**
         * 刷新状态
         */
        public void setRefreshStatus(RefreshStatus refreshStatus) {
            // Views update only on a real change, so the repeated calls from ACTION_MOVE do not
            // restart the arrow animation on every event.
            if (this.refreshStatus != refreshStatus) {
                this.refreshStatus = refreshStatus;
                if (refreshStatus == RefreshStatus.refreshing) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                refreshStatusString();
                invalidate();
            }
        }

        private void refreshStatusString() {
            // none has no case and leaves the views unchanged; the arrow is animated only for the
            // head, and hidden while refreshing for any row that has one.
            switch (refreshStatus) {
                case normal:
                    textView.setText(normalString);
                    progressBar.setProgress(0);
                    if (imgId != -1 && isHead) {
                        arrowImg.setVisibility(View.VISIBLE);
                        arrowImg.clearAnimation();
                        arrowImg.startAnimation(reverseAnimation);
                    }
                    break;
                case willrefresh:
                    textView.setText(willrefreshString);
                    if (imgId != -1 && isHead) {
                        arrowImg.setVisibility(View.VISIBLE);
                        arrowImg.clearAnimation();
                        arrowImg.startAnimation(animation);
                    }
                    break;
                case refreshing:
                    textView.setText(refreshingString);
                    if (imgId != -1) {
                        arrowImg.clearAnimation();
                        arrowImg.setVisibility(View.GONE);
                        arrowImg.refreshDrawableState();
                    }
                    break;
            }
        }

        /**
         * 设置刷新字符串
         */
        public void setStatusStrings(String normal, String will, String ing) {
            normalString = normal;
            willrefreshString = will;
            refreshingString = ing;
            // New strings take effect at once for the current state.
            refreshStatusString();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with zero travel from its own down point.
                mDX = 0;
                mDY = 0;
                mLX = event.getX();
                mLY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float X = event.getX();
                float Y = event.getY();
                // Absolute steps are summed, so back-and-forth motion counts fully, e.g. X moves
                // of +10 then -10 give mDX 20.
                mDX += Math.abs(X - mLX);
                mDY += Math.abs(Y - mLY);
                mLX = X;
                mLY = Y;
                // Once a horizontal move has returned false, following moves return false at once
                // without calling ListView.
                if ((mIntercept) && (mLastAct == MotionEvent.ACTION_MOVE)) return false;
                if (mDX > mDY) {
                    mIntercept = true;
                    mLastAct = MotionEvent.ACTION_MOVE;
                    return false;
                }
                break;
            default:
                break;
        }

        // Every event that gets here, such as a down, an up or a vertical-dominant move, clears
        // the flag, so the next move checks the direction again.
        mLastAct = event.getAction();
        mIntercept = false;

        return super.onInterceptTouchEvent(event);
    }


}
