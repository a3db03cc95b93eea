/*
 * Draws a translucent black overlay over the whole view, leaving a clear square of side clipLength
 * centred in it and outlined in white. The constructor that takes attributes reads the square's
 * side from the layout, and setClipLength can replace it. onDraw falls back to a default side when
 * none is set. Each draw stores the square's edges in mLeft, mTop, mRight and mBottom, which the
 * getters then report.
 */
package com.evrerel.ercs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.Utility;

public class ClipView extends View {
	private int mLeft;
	private int mRight;
	private int mTop;
	private int mBottom;
	private int clipLength;

	public ClipView(Context context) {
		super(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ClipView, 0, 0);

		try {
			// The attribute is read as an integer with a default of 326, passed through
			// Utility.dip2px, and stored. The one- and three-argument constructors skip this step,
			// so clipLength stays 0 for them until onDraw.
			clipLength = Utility.dip2px(getContext(), a.getInteger(R.styleable.ClipView_clip_length, 326));
		} catch (Exception e) {
			// the clip length stays unset if the attribute can't be read
		} finally {
			a.recycle();
		}
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The four edge getters return 0 until onDraw has run at least once, because only onDraw
	 * assigns the edges.
	 */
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
	 * Nothing here triggers a redraw, so the new side appears on the next onDraw.
	 */
	public void setClipLength(int clipLength) {
		this.clipLength = Utility.dip2px(getContext(),clipLength);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		Paint paint = new Paint();
		paint.setColor(0xaa000000);
		// Zero means no side was set, so the same 326 default used by the attribute constructor is
		// applied and kept.
		if (clipLength == 0) clipLength=Utility.dip2px(getContext(), 326.0F);
		
		// For example, with height 1000 and clipLength 600, mTop is 200 and mBottom is 800.
		mTop = (height - clipLength) / 2;
		mBottom = (height - clipLength) / 2 + clipLength;
		mLeft = (width - clipLength) / 2;
		mRight = (width - clipLength) / 2 + clipLength;
		
		// The four rectangles are a full-width band above, left and right strips between mTop and
		// mBottom, and a full-width band below. They do not overlap, so the overlay keeps one even
		// translucency.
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
