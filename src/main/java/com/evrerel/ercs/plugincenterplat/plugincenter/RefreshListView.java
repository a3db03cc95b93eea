package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A list with a pull-down header that asks for a refresh and a footer that asks for more rows
 * (on tap, or by itself at the list's end once openAutoload is called). The callers' header and
 * footer views are shown while a refresh or a load is running.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh(RefreshListView listView);

        void onDoMore(RefreshListView listView);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_DOING_MORE = 2;

    private final View mHeader;
    private final View mFooter;
    private final int mPullDistance;
    private OnRefreshListener mListener;
    private boolean mLoadAll;
    private boolean mAutoLoad;
    private int mState = STATE_IDLE;
    private float mDownY = -1;
    private int mSavedPosition;
    private int mSavedTop;

    public RefreshListView(Context context, View header, View footer, BaseAdapter adapter, boolean loadAll) {
        super(context);
        mHeader = header;
        mFooter = footer;
        mLoadAll = loadAll;
        mPullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        setAdapter(adapter);
        mHeader.setVisibility(View.GONE);
        mFooter.setVisibility(loadAll ? View.GONE : View.VISIBLE);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doMore();
            }
        });
        setOnScrollListener(this);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** asks for more rows by itself whenever the footer scrolls into view */
    public void openAutoload() {
        mAutoLoad = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
            break;
        case MotionEvent.ACTION_UP:
            if (mDownY >= 0 && ev.getY() - mDownY > mPullDistance && mState == STATE_IDLE && mListener != null) {
                beginRefreshingState();
                mListener.onRefresh(this);
            }
            mDownY = -1;
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    private void doMore() {
        if (mState == STATE_IDLE && !mLoadAll && mListener != null) {
            beginDoMoreState();
            mListener.onDoMore(this);
        }
    }

    /** shows the header as refreshing; the caller does the refresh itself */
    public void beginRefreshingState() {
        saveCurrentView();
        mState = STATE_REFRESHING;
        mHeader.setVisibility(View.VISIBLE);
        setSelection(0);
    }

    /** shows the footer as loading; the caller does the loading itself */
    public void beginDoMoreState() {
        saveCurrentView();
        mState = STATE_DOING_MORE;
        mFooter.setVisibility(View.VISIBLE);
    }

    /** @param loadAll true when there are no more rows to load */
    public void onRefreshComplete(boolean loadAll) {
        mState = STATE_IDLE;
        mHeader.setVisibility(View.GONE);
        setLoadAll(loadAll);
    }

    /** @param loadAll true when there are no more rows to load */
    public void onDoMoreComplete(boolean loadAll) {
        mState = STATE_IDLE;
        setLoadAll(loadAll);
    }

    private void setLoadAll(boolean loadAll) {
        mLoadAll = loadAll;
        mFooter.setVisibility(loadAll ? View.GONE : View.VISIBLE);
    }

    private void saveCurrentView() {
        mSavedPosition = getFirstVisiblePosition();
        View first = getChildAt(0);
        mSavedTop = first == null ? 0 : first.getTop();
    }

    /** scrolls back to where the list stood when the last refresh or load began */
    public void backCurrentView() {
        setSelectionFromTop(mSavedPosition, mSavedTop);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mAutoLoad && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            doMore();
        }
    }
}
