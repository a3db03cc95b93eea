/*
 * Lays out a title bar from its first two children, side by side. onMeasure computes a rectangle
 * for each of the two and stores it in a table keyed by the child view. onLayout then places each
 * child from that table, so layout relies on a measure pass having filled it. When both children
 * cannot fit, the left one is narrowed so the right one keeps its natural width.
 */
package com.evrerel.ercs.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;

import java.util.Hashtable;

/**
 * 邮件标题栏
 *
 */
public class MailTitleLinearLayout extends LinearLayout {

    private static final String TAG = "MyViewGroup";
    private static final int VIEW_MARGIN = 2; // view与view之间的距离
    private int widthMeasureSpec;
    private int heightMeasureSpec;
    private int row; // viewgroup的行数


    /**
     * Maps a child View to its Position. It is written in onMeasure and read in onLayout.
     */
    Hashtable map = new Hashtable();
    int mLeft, mTop, mRight, mBottom;

    /**
     * 子view的位置信息
     */
    private class Position {
        int left;
        int top;
        int right;
        int bottom;
    }

    public MailTitleLinearLayout(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public MailTitleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailTitleLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mWidth = MeasureSpec.getSize(widthMeasureSpec); //container的测量的宽度
        // The container needs at least two children, because both are used without checks.
        final View l = getChildAt(0); //第一个是子view：左
        final View r = getChildAt(1); //第二个子view：右
        // A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural width.
        l.measure(0, 0); //测量左子view
        r.measure(0, 0); //测量右子view
        int lWidth = l.getMeasuredWidth();

        // Example: container 300, left 250 and right 80 give 330 > 300, so the left child is
        // remeasured to exactly 220 and the right child spans 220 to 300.
        if (l.getMeasuredWidth() + r.getMeasuredWidth() > mWidth) {//左、右边子view的宽度总和大于控件的测量宽度
            l.measure(MeasureSpec.makeMeasureSpec(mWidth - r.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);
            lWidth = mWidth - r.getMeasuredWidth();
        }

        Position pl = new Position();
        pl.left = 0;
        pl.right = lWidth;
        // The left child starts 15dp down and the right child 5dp down. Both extend to the full
        // container height.
        pl.top = Utility.dip2px(RCSApp.getInstance().getApplicationContext(), 15);
        pl.bottom = MeasureSpec.getSize(heightMeasureSpec);
        map.put(l, pl);

        Position pr = new Position();
        pr.left = lWidth;
        pr.right = lWidth + r.getMeasuredWidth();
        pr.top = Utility.dip2px(RCSApp.getInstance().getApplicationContext(), 5);
        pr.bottom = MeasureSpec.getSize(heightMeasureSpec);
        map.put(r, pr);
        // The height is taken straight from the spec, whatever the children need.
        this.setMeasuredDimension(mWidth, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        //对子view进行布局
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            Position pos = (Position) map.get(view);
            // A child with no entry in the table, such as any beyond the second, is logged and not
            // laid out.
            if (pos != null)
                view.layout(pos.left, pos.top, pos.right, pos.bottom);
            else
                MyLogger.getLogger("all").d("error");
        }
    }
}
