/*
 * Places children left to right in rows, starting a new row when the next child would pass the
 * inner width, with VIEW_MARGIN between items and between rows. onMeasure and onLayout run the
 * same wrapping walk and must stay in step: measure sums the row heights, and layout places
 * children at their measured sizes. GONE children take no space.
 */
package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 自动换行的布局：子view从左到右排列，一行放不下时换到下一行
 */
public class WrapLinearLayout extends LinearLayout {

    /**
     * Used directly as pixels, not dp.
     */
    private static final int VIEW_MARGIN = 4; // view与view之间的距离

    public WrapLinearLayout(Context context) {
        super(context);
    }

    public WrapLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each child may be as wide as the inner width, and its height is left unbounded.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // x already includes the margin after the last child. With maxWidth 100 and widths 60
            // then 50, x is 64 and 64 + 50 > 100, so the second child wraps. The x > 0 test gives
            // a child wider than the row a row of its own, with no empty row first.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + VIEW_MARGIN;
                x = 0;
                rowHeight = 0;
            }
            x += w + VIEW_MARGIN;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // A row's height is added only when the next row starts, so the last row and the padding
        // are added here.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // The width is always the full spec size, even for wrap_content, and the height is fitted
        // to the parent's height spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight + VIEW_MARGIN;
                x = 0;
                rowHeight = 0;
            }
            // Children are offset by the left padding; the right padding is already removed from
            // maxWidth.
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w + VIEW_MARGIN;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
