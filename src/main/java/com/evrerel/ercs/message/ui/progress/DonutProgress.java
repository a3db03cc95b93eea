/*
 * Draws a circular progress ring: a solid arc for the done part running clockwise from twelve
 * o'clock, a faint arc for the rest, the whole percentage centred, and an optional smaller line
 * below it. setProgress and setMax keep progress within 0..max and max above zero, and each setter
 * invalidates so onDraw repaints.
 */
package com.evrerel.ercs.message.ui.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress (0..max), the percentage in the middle and an
 * optional extra line under it.
 */
public class DonutProgress extends View {

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint extraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress = 0;
    private int max = 100;
    private String extraText;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both arcs share a 6 dp stroke; onDraw insets the ring by half of it so the stroke stays
        // inside the view.
        float stroke = Utils.dp2px(getResources(), 6);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(stroke);
        finishedPaint.setColor(Color.WHITE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(stroke);
        unfinishedPaint.setColor(0x55FFFFFF);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.sp2px(getResources(), 18));
        extraPaint.setColor(Color.WHITE);
        extraPaint.setTextAlign(Paint.Align.CENTER);
        extraPaint.setTextSize(Utils.sp2px(getResources(), 12));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped into 0..max; with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // Values of zero or less are ignored, which keeps max above zero for the divisions in
        // onDraw. A smaller max pulls progress down to it.
        if (max > 0) {
            this.max = max;
            if (progress > max) {
                progress = max;
            }
            invalidate();
        }
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = finishedPaint.getStrokeWidth() / 2;
        ring.set(half, half, getWidth() - half, getHeight() - half);
        // Sweep is the done share of 360 degrees. For example, 25 of 100 gives 90, so the rest arc
        // starts at 0 degrees (three o'clock) and spans 270.
        float sweep = 360f * progress / max;
        canvas.drawArc(ring, -90 + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(ring, -90, sweep, false, finishedPaint);
        // Centres the text vertically. Ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline down from the middle.
        float cy = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Integer division truncates: 2 of 3 shows 66%.
        canvas.drawText(progress * 100 / max + "%", getWidth() / 2f, cy, textPaint);
        if (extraText != null && extraText.length() > 0) {
            // The extra line's baseline sits 1.6 times the small font's size below the percentage
            // baseline.
            canvas.drawText(extraText, getWidth() / 2f, cy + extraPaint.getTextSize() * 1.6f, extraPaint);
        }
    }
}
