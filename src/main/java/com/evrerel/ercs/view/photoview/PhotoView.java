/*
 * Shows a picture fitted and centred in the view, and lets gestures zoom it between 1x and 3x, pan
 * it while zoomed, and double-tap between the fitted size and 2x. Three matrices hold the state:
 * base maps the drawable into the view, zoom holds the user's scale and offset in view
 * coordinates, and draw is their product handed to setImageMatrix. Every gesture edits zoom and
 * then calls apply, which corrects zoom so the picture stays centred or keeps covering the view
 * before it is drawn. A new drawable resets zoom, while a size change refits base and keeps zoom.
 */
package com.evrerel.ercs.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture to the view and lets the user pinch-zoom (1x..3x), pan, and
 * double-tap between fit and 2x.
 */
public class PhotoView extends ImageView {

    /**
     * Upper bound for zoom's own scale, relative to the fitted size; the lower bound of 1 is
     * written inline in onScale.
     */
    private static final float MAX_SCALE = 3f;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    /**
     * Reused output buffer, so apply allocates no matrix; it is always rebuilt from base and zoom
     * and never read back as state.
     */
    private final Matrix draw = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The MATRIX scale type makes ImageView draw with the image matrix instead of its own
        // fitting, which all of the zoom logic depends on.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the would-be scale and then turns it back into a relative factor: at
                // scale 2.8 with a pinch factor of 1.2, target is min(3, 3.36) = 3 and factor is 3
                // / 2.8 ≈ 1.07, so zoom stays within 1..3.
                float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                float factor = target / getScale();
                // Scaling about the focus point keeps the spot between the fingers still on
                // screen.
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At the fitted size there is nothing to pan, but the event is still consumed.
                if (getScale() > 1f) {
                    // Scroll distances are the previous position minus the current one, so they
                    // are negated to move the picture with the finger.
                    zoom.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1f) {
                    zoom.reset();
                } else {
                    zoom.postScale(2f, 2f, e.getX(), e.getY());
                }
                apply();
                return true;
            }
        });
    }

    /**
     * With only uniform scales and translations ever applied to zoom, its X scale is the zoom
     * level relative to fit, where 1 means unzoomed.
     */
    private float getScale() {
        float[] values = new float[9];
        zoom.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's own constructor may call this, for example for a src attribute, before the
        // field initialisers have run; fit then returns early because the width is still 0.
        if (zoom != null) {
            zoom.reset();
        }
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        // Nothing can be fitted before layout, or for drawables with no intrinsic size, such as
        // plain colours, which report -1.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        // CENTER scales uniformly to fit inside the view and then centres: a 2000x1000 image in a
        // 1000x1000 view gets scale 0.5 and a 250 px top offset.
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /** keeps the zoomed picture over the view, then shows base x zoom */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            draw.set(base);
            draw.postConcat(zoom);
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // r is now the picture's on-screen rectangle at the current zoom.
            draw.mapRect(r);
            float dx = 0, dy = 0;
            // An axis narrower than the view is centred; a wider one is moved only when an edge
            // has come inside the view, so no gap shows. For example, with a view 1000 wide and a
            // picture 1500 wide at left 100, dx = -100 puts it flush left.
            if (r.width() <= getWidth()) {
                dx = (getWidth() - r.width()) / 2 - r.left;
            } else if (r.left > 0) {
                dx = -r.left;
            } else if (r.right < getWidth()) {
                dx = getWidth() - r.right;
            }
            if (r.height() <= getHeight()) {
                dy = (getHeight() - r.height()) / 2 - r.top;
            } else if (r.top > 0) {
                dy = -r.top;
            } else if (r.bottom < getHeight()) {
                dy = getHeight() - r.bottom;
            }
            // The correction goes into zoom so it carries over to the next gesture, and draw is
            // then rebuilt from the corrected zoom.
            zoom.postTranslate(dx, dy);
            draw.set(base);
            draw.postConcat(zoom);
        }
        setImageMatrix(draw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; their return values are ignored, and the view claims the
        // whole touch stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // This is re-evaluated on every event, so once a pinch ends back at 1x, the next event
        // lets the parent intercept again.
        if (getParent() != null) {
            // let the pager swipe only when the picture is not zoomed
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        return true;
    }
}
