/*
 * Draws the picture through a rounded-rectangle clip the size of the whole view, with the radius
 * capped at half the shorter side so that oversized values give a fully rounded shape, which is a
 * circle on a square view. A radius of 0 or less draws as a plain ImageView.
 */
package com.evrerel.ercs.view.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to rounded corners; a radius of half the side or more
 * gives a circle.
 */
public class RoundImageView extends ImageView {

    /**
     * Radius in px; 0 or a negative value turns the clip off.
     */
    private int radius = 0;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** corner radius in px */
    public void setRectAdius(int radius) {
        this.radius = radius;
        invalidate();
    }

    /** same as setRectAdius */
    public void setRect_adius(float radius) {
        // The cast truncates toward zero, so 2.9 becomes 2.
        setRectAdius((int) radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            // Example of the cap: a radius of 500 on a 200x120 view gives r = 60, which rounds the
            // short sides fully.
            float r = Math.min(radius, Math.min(getWidth(), getHeight()) / 2f);
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(bounds, r, r, Path.Direction.CW);
            // save and restore keep the clip from affecting anything drawn on this canvas after
            // the view.
            canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
