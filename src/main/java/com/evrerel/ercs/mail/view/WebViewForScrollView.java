/*
 * A WebView that measures as tall as its content and keeps its own scroll at the origin, so a
 * surrounding scroll container moves the page.
 */
package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 放在ScrollView中的WebView，不自己滚动，由外层ScrollView滚动
 */
public class WebViewForScrollView extends WebView {

    public WebViewForScrollView(Context context) {
        super(context);
    }

    public WebViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same large AT_MOST height used by ListViewForScrollView, so the page is measured to
        // its full content height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Any scroll the WebView makes itself is reset to 0,0, and super is not called.
        scrollTo(0, 0);
    }
}
