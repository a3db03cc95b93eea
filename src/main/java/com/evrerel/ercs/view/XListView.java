/*
 * ListView with a header row that grows as the user drags down at the top of the list and a footer
 * row that can load more, both driven from onTouchEvent. The header grows by 1/1.8 of the finger's
 * travel. Releasing it above triggerHeight starts a refresh and calls onRefresh. The footer loads
 * on a tap, or on release after an upward drag at the last item. The refreshing and loadingMore
 * flags block repeat callbacks until stopRefresh or stopLoadMore clears them.
 */
package com.evrerel.ercs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with pull-down-to-refresh (header) and pull-up/tap-to-load-more (footer). The
 * listener's onRefresh/onLoadMore run once per gesture until stopRefresh/stopLoadMore.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Finger travel is divided by this, so a 90 px drag changes the header height by 50 px.
     */
    private static final float PULL_RATIO = 1.8f;
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    private IXListViewListener listener;
    private final LinearLayout header;
    private final TextView headerText;
    private final ProgressBar headerProgress;
    private final LinearLayout footer;
    private final TextView footerText;
    private final ProgressBar footerProgress;
    /**
     * 60 dp in pixels; at density 2.0 this is 120 px.
     */
    private final int triggerHeight;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private boolean footerAdded = false;
    /**
     * Set only by setFooterState; the release branch of onTouchEvent reads it to decide whether to
     * load more.
     */
    private boolean footerReady = false;
    /**
     * -1 means no gesture is being tracked; any action other than DOWN or MOVE resets it.
     */
    private float lastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        triggerHeight = (int) (60 * getResources().getDisplayMetrics().density);
        header = row(context);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerText = new TextView(context);
        header.addView(headerProgress);
        header.addView(headerText);
        // The header starts collapsed and GONE; the false flag makes it unselectable.
        setHeaderHeight(0);
        addHeaderView(header, null, false);
        // The footer is built here but added only in setPullLoadEnable(true), so by default the
        // list has no footer.
        footer = row(context);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerText = new TextView(context);
        footer.addView(footerProgress);
        footer.addView(footerText);
        // A tap goes through the same guards as a drag: it does nothing unless loading is enabled
        // and idle.
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setHeaderState(STATE_NORMAL);
        setFooterState(STATE_NORMAL);
    }

    private static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        return row;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // footerAdded keeps adds and removes paired, so the footer is never added twice.
        if (enable && !footerAdded) {
            addFooterView(footer, null, false);
            footerAdded = true;
        } else if (!enable && footerAdded) {
            removeFooterView(footer);
            footerAdded = false;
        }
        // Also clears footerReady, so a drag left over from before cannot trigger a load.
        setFooterState(STATE_NORMAL);
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderState(STATE_NORMAL);
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        setFooterState(STATE_NORMAL);
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
        // The layout height is clamped at 0, and visibility comes from the raw value, so a
        // negative height hides the header.
        lp.height = Math.max(height, 0);
        header.setLayoutParams(lp);
        header.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    private int headerHeight() {
        // A hidden header counts as 0, whatever its stale layout height.
        return header.getVisibility() == View.VISIBLE ? header.getLayoutParams().height : 0;
    }

    private void setHeaderState(int state) {
        headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        headerText.setText(state == STATE_LOADING ? "正在刷新…" : state == STATE_READY ? "松开刷新" : "下拉刷新");
    }

    private void setFooterState(int state) {
        footerReady = state == STATE_READY;
        footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        footerText.setText(state == STATE_LOADING ? "正在加载…" : state == STATE_READY ? "松开加载更多" : "查看更多");
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loadingMore) {
            loadingMore = true;
            setFooterState(STATE_LOADING);
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds lastY if the gesture began without a DOWN here, so the first MOVE gives a delta
        // near 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Once the header is open, upward moves also shrink it, because headerHeight() > 0
                // still passes.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight() > 0 || delta > 0)) {
                    // Example: height 40 and delta 36 give 40 + 36 / 1.8 = 60.
                    setHeaderHeight((int) (headerHeight() + delta / PULL_RATIO));
                    // Ready only when strictly above triggerHeight; at exactly triggerHeight the
                    // header stays normal.
                    setHeaderState(headerHeight() > triggerHeight ? STATE_READY : STATE_NORMAL);
                    // Returning true keeps the list from scrolling, and setSelection(0) keeps the
                    // top row in place.
                    setSelection(0);
                    return true;
                } else if (pullLoadEnable && footerAdded && !loadingMore
                        && getLastVisiblePosition() == getCount() - 1 && delta < 0) {
                    // Marks the footer ready; the load starts on release, in the default branch.
                    setFooterState(STATE_READY);
                }
                break;
            // Handles UP, CANCEL and every other action, all of which end the gesture.
            default:
                lastY = -1;
                if (pullRefreshEnable && !refreshing && headerHeight() > 0) {
                    if (headerHeight() > triggerHeight) {
                        refreshing = true;
                        setHeaderState(STATE_LOADING);
                        // The header stays open at triggerHeight with its progress bar until
                        // stopRefresh collapses it.
                        setHeaderHeight(triggerHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                } else if (footerReady) {
                    startLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
