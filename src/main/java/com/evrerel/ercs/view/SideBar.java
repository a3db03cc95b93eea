/*
 * Draws a vertical strip of the letters A to Z plus "#" and turns touches on it into letter
 * selections. onSizeChanged stores the view size and builds the strip rectangle that onDraw and
 * getIndexByPoint both read, so it must run before either of them. dispatchTouchEvent maps each
 * touch's y to a section index, reports that letter to the registered listener, shows it in an
 * optional TextView and repaints. Lifting or cancelling the touch clears the choice and hides that
 * TextView.
 */
package com.evrerel.ercs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.util.MyLogger;

/**
 * 字母索引
 *
 */
public class SideBar extends View {
	public static final String TAG = "SideBar";

	public String[] mSections = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };

	/**
	 * Index into mSections of the highlighted letter; -1 means nothing is chosen, which also
	 * switches onDraw to the unshaded gray style.
	 */
	private int mChoose = -1;// 标记选中
	private Paint paint = new Paint();
	/**
	 * Scaled density sizes the letters, so they follow the user's font scale; plain density sizes
	 * the bar width.
	 */
	float mScaledDensity = 1.0f;

	private TextView mTextDialog;// 对话框
	/** indexbar rectangle */
	private RectF mIndexbarRect;
	/** view width */
	private int mViewWidth;
	/** view height */
	private int mViewHeight;
	/** indicator width */
	private final float mIndexbarWidth;
	/** indicator left/right margin */
	private final float mIndexbarMargin;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
		void onTouchFinish();
	}

	/**
	 * Set by ACTION_DOWN and cleared by UP or CANCEL; MOVE and UP only act while it is true.
	 */
	private boolean mIsIndexing = false;
	private final float mDensity;

	
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public SideBar(Context context) {
		super(context);
		mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		mDensity = context.getResources().getDisplayMetrics().density;
		// 15 dp converted to pixels, e.g. 30 px at density 2.0.
		mIndexbarWidth = 15 * mDensity;
		// The margin is 0 dp, so the strip spans the full view width and getIndexByPoint divides
		// the full height.
		mIndexbarMargin = 0* mDensity;
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		mDensity = context.getResources().getDisplayMetrics().density;
		mIndexbarWidth = 15 * mDensity;
		mIndexbarMargin = 0* mDensity;
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = context.getResources().getDisplayMetrics().density;
		mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		mIndexbarWidth = 15 * mDensity;
		mIndexbarMargin = 0* mDensity;
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public TextView getTextView() {
		return mTextDialog;
	}
	
	/**
	 * Subtracting 'A' turns a capital letter into its index, so 'C' becomes 2. The result stays an
	 * unsigned char, so characters below 'A' wrap to large values and fail the bound check. This
	 * method does not repaint the view.
	 */
	public void setChoose(char section) {
		section -= 'A';
		if (section < mSections.length)
			mChoose = section;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		/** save the new size */
		mViewWidth = w;
		// The stored width centers each letter in onDraw, and the rectangle built next is shared
		// by onDraw and getIndexByPoint.
		mViewHeight = h;

		/** calculate indexbar rect */
		mIndexbarRect = new RectF(mIndexbarMargin, 0, mViewWidth
				- mIndexbarMargin, mViewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		/** draw indexbar rect */
		Paint indexbarPaint = new Paint();
		indexbarPaint.setColor(Color.BLACK);

		/** if choosed, draw transparent rect */
		if (mChoose >= 0) {
			// The strip is shaded only while a letter is chosen, in black at alpha 64 of 255
			// (about 25% opacity).
			indexbarPaint.setAlpha(64);
			canvas.drawRect(mIndexbarRect, indexbarPaint);
		}

		indexbarPaint.setAntiAlias(true);

		/** draw indexer text */
		Paint indexPaint = new Paint();
		indexPaint.setAlpha(255);
		indexPaint.setAntiAlias(true);
		indexPaint.setTextSize(10.0f * mScaledDensity);

		// Each of the 27 sections gets an equal slice, e.g. a 540 px tall view gives 20 px per
		// letter.
		final float sectionHeight = (mIndexbarRect.height()) / mSections.length;
		// Padding that centers one line of text in its slice: a 20 px slice holding 14 px from
		// ascent to descent leaves 3 px.
		final float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint
				.ascent())) / 2;
		for (int i = 0; i < mSections.length; i++) {
			// A chosen letter is blue and the other letters white on the shaded strip; with no
			// choice, every letter is gray.
			if (mChoose >= 0) {
				if (mChoose == i) {
					indexPaint.setColor(0xff004488);
				} else {
					indexPaint.setColor(Color.WHITE);
				}
			} else {
				indexPaint.setColor(Color.GRAY);
			}

			// x centers the glyph on the view width. The baseline is the slice top plus the
			// padding minus ascent, and since ascent is negative this moves it down by the text's
			// top height.
			canvas.drawText(mSections[i], mViewWidth / 2- indexPaint.measureText(mSections[i]) / 2,
					mIndexbarRect.top
					+ i
					* sectionHeight
					+ paddingTop
					- indexPaint.ascent(), indexPaint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every event, UP and CANCEL included, recomputes mChoose from its y before the switch; UP
		// and CANCEL then reset it to -1.
		final float y = event.getY();
		mChoose = getIndexByPoint(y);
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			MyLogger.getLogger(TAG).i("ActionDown");
			mIsIndexing = true;
			// A y far enough above the strip can yield a negative index, so only in-range indices
			// reach the listener and the dialog.
			if (mChoose >= 0 && mChoose < mSections.length)
				listener.onTouchingLetterChanged(mSections[mChoose]);
			if (mTextDialog != null && mChoose >= 0 && mChoose < mSections.length) {
				mTextDialog.setText(mSections[mChoose]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			invalidate();
			// Returning true on DOWN claims the gesture, so the later MOVE and UP events are
			// delivered here.
			return true;
		case MotionEvent.ACTION_MOVE:
			MyLogger.getLogger(TAG).i("ActionMove");
			if (mIsIndexing) {
				if (mChoose >= 0 && mChoose < mSections.length)
					listener.onTouchingLetterChanged(mSections[mChoose]);
				if (mTextDialog != null && mChoose >= 0 && mChoose < mSections.length) {
					mTextDialog.setText(mSections[mChoose]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
				return true;
			}
			// A MOVE with no active gesture falls through to return false.
			break;
		case MotionEvent.ACTION_UP:
			MyLogger.getLogger(TAG).i("ActionUp");
			if (mIsIndexing) {
				mIsIndexing = false;
				mChoose = -1;
				invalidate();
				if (mTextDialog != null)
					mTextDialog.setVisibility(View.INVISIBLE);
				listener.onTouchFinish();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			MyLogger.getLogger(TAG).i("ActionCancel");
			// CANCEL clears the choice and hides the dialog every time, but calls the listener
			// only if a gesture was active, and it always returns false.
			mChoose = -1; 
			invalidate();
			if (mTextDialog != null)
				mTextDialog.setVisibility(View.INVISIBLE);
			if (mIsIndexing) {
				mIsIndexing = false;
				listener.onTouchFinish();
			}
			break;
		}
		return false;
	}
	
	/**
	 * The offset from the strip top is divided by the slice height, so with 20 px slices y=95
	 * gives 4 ("E"). Any y at or below the strip bottom returns the last index, "#".
	 */
	private int getIndexByPoint(float y) {
		if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin) {
			return mSections.length - 1;
		} else {
			return (int) ((y - mIndexbarRect.top - mIndexbarMargin) / ((mIndexbarRect
					.height() - 2 * mIndexbarMargin) / mSections.length));
		}
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

}
