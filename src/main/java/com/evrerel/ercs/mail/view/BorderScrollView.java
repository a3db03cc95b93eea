/*
 * A ScrollView that, after each scroll change, compares the scroll position with its first child's
 * height and reports the result to two optional listeners. OnBorderListener gets onBottom or
 * onChange depending on whether the viewport's bottom has reached the content's bottom.
 * OnMailBorderListener gets onHide or onShow using the content height minus the height of the
 * content's fourth child. Each setter caches the first child when a listener is given, so the
 * content should be added before the listeners are set.
 */
package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class BorderScrollView extends ScrollView {

    public interface OnBorderListener {
        public void onBottom();

        public void onTop();

        public void onChange();
    }

    private OnBorderListener onBorderListener;

    private View contentView;

    public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        doOnBorderListener();
        doOnMailBorderListener();
    }

    /**
     * Lazily caches the first child; true only when it is more than 100 px taller than this view,
     * e.g. 1001 px content in a 900 px view gives true, 1000 gives false.
     */
    public Boolean isOverView() {
        if (contentView == null) {
            contentView = getChildAt(0);
        }
        return contentView != null && contentView.getMeasuredHeight() > (getHeight() + 100) ? true : false;
    }

    public void setOnBorderListener(final OnBorderListener onBorderListener) {
        this.onBorderListener = onBorderListener;
        if (onBorderListener != null) {
            if (contentView == null)
                contentView = getChildAt(0);
        }
    }

    /**
     * With content cached, the first two branches cover every case: the viewport's bottom at or
     * past the content's bottom calls onBottom, anything else calls onChange. E.g. content 2000,
     * view 800, scrollY 1200 gives onBottom.
     */
    private void doOnBorderListener() {
        if (contentView != null && contentView.getMeasuredHeight() <= getScrollY() + getHeight()) {
            if (onBorderListener != null) {
                onBorderListener.onBottom();
            }
        } else if (contentView != null && contentView.getMeasuredHeight() > getScrollY() + getHeight()) {
            if (onBorderListener != null) {
                onBorderListener.onChange();
            }
        } else if (getScrollY() == 0) {
            if (onBorderListener != null) {
                onBorderListener.onTop();
            }
        }
    }

    public static interface OnMailBorderListener {
        void onHide();

        void onShow();
    }

    private LinearLayout contentMailView;

    private OnMailBorderListener onMailBorderListener;

    public void setOnMailBorderListener(final OnMailBorderListener onMailBorderListener) {
        this.onMailBorderListener = onMailBorderListener;

        if (onMailBorderListener != null) {
            if (contentMailView == null)
                contentMailView = (LinearLayout) getChildAt(0);
        }
    }

    private void doOnMailBorderListener() {
        if (contentMailView != null && onMailBorderListener != null) {
            // Leaves out the fourth child's height, so with content 2000 and that child 300,
            // onHide fires once scrollY plus height reaches 1700. The content needs at least four
            // children.
            int cHeight = contentMailView.getMeasuredHeight() - contentMailView.getChildAt(3).getMeasuredHeight();
            if (cHeight <= getScrollY() + getHeight()) {
                onMailBorderListener.onHide();
            } else {
                onMailBorderListener.onShow();
            }
        }
    }

}
