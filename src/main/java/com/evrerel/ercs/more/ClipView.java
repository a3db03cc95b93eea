/*
 * Draws a dimmed overlay over the whole view that leaves a white-outlined square in the centre
 * uncovered, marking the area to crop. The square's side comes from the clip_length attribute,
 * from setClipLength, or from a 326 dip fallback in onDraw. Each onDraw recomputes the square's
 * edges and stores them in mLeft, mRight, mTop and mBottom. The four edge getters only return
 * those stored values, so they read zero until the first draw and trail any resize or
 * setClipLength until the next one.
 */
package com.evrerel.ercs.more;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;

public class ClipView extends View {

    private int mLeft;
    private int mRight;
    private int mTop;
    private int mBottom;

    private int clipLength;

    public int getmLeft() {
        return mLeft;
    }

    public int getmRight() {
        return mRight;
    }

    public int getmTop() {
        return mTop;
    }

    public int getmBottom() {
        return mBottom;
    }

    public int getClipLength() {
        return clipLength;
    }

    /**
     * The argument is taken in dip and passed through Utility.dip2px before it is stored. Nothing
     * here calls invalidate, so the overlay changes size only on the next draw.
     */
    public void setClipLength(int clipLength) {
        this.clipLength = Utility.dip2px(this.getContext(), clipLength);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ClipView, 0, 0);
        try {
            // When the attribute is absent, 326 is used. Only this constructor converts a value;
            // the other two leave clipLength at 0, and onDraw then applies its own 326 fallback.
            clipLength = Utility.dip2px(this.getContext(), a.getInteger(R.styleable.ClipView_clip_length, 326));
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        } finally {
            a.recycle();
        }
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClipView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width, height;
        width = getWidth();
        height = getHeight();
        Paint paint = new Paint();
        paint.setColor(0xAA000000);
        if (clipLength == 0) {
            clipLength = Utility.dip2px(getContext(), 326.0F);//剪切图片的边长，用来控制剪切的区域，单位是dip
        }
        // The square is centred by splitting the leftover space evenly. For example, with a
        // 1080x1920 view and clipLength 900, mTop = 510, mBottom = 1410, mLeft = 90 and mRight =
        // 990.
        mTop = (height - clipLength) / 2;
        mBottom = (height - clipLength) / 2 + clipLength;
        mLeft = (width - clipLength) / 2;
        mRight = (width - clipLength) / 2 + clipLength;
        // Four bands are drawn: full width above, left and right beside the square, and full width
        // below, so the square itself stays uncovered. The 0xAA alpha leaves the content under the
        // bands partly visible.
        canvas.drawRect(0, 0, width, mTop, paint);
        canvas.drawRect(0, mTop, mLeft, mBottom, paint);
        canvas.drawRect(mRight, mTop, width, mBottom, paint);
        canvas.drawRect(0, mBottom, width, height, paint);

        Paint paintLine = new Paint();
        paintLine.setColor(Color.WHITE);
        canvas.drawLine(mLeft, mTop, mLeft, mBottom, paintLine);
        canvas.drawLine(mLeft, mTop, mRight, mTop, paintLine);
        canvas.drawLine(mRight, mTop, mRight, mBottom, paintLine);
        canvas.drawLine(mLeft, mBottom, mRight, mBottom, paintLine);

    }

}
