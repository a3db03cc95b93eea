/*
 * Shows an image that the user can pinch-zoom, toggle-zoom with a double tap, pan while zoomed,
 * and single-tap to trigger a listener. onTouchEvent updates the shared zoom state (mScaleV,
 * mPtCenter and their committed mLast copies), and onDraw applies it as a canvas scale about
 * mPtCenter. Two-finger events drive the pinch. One-finger events go to the GestureDetector first
 * and then to panning. A zero mDistanceOrg means no pinch is in progress.
 */
package com.evrerel.ercs.publicaccounts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 自定义图片控件
 *
 */
public class MultiImageView extends ImageView {
	public interface OnSingleTap {
		public void onSingleTap();
	}

	public interface MultiZoomNotifier {
		public void onMultiZoomBegin(float curScale);

		public void onMultiZoom(float curScale);

		public void onMultiZoomEnd(float curScale);
	}

	/**
	 * Pinch results are clamped to this range. A double tap jumps straight to the maximum.
	 */
	private static final float ZOOM_IN_MIN = 1.0f;
	private static final float ZOOM_OUT_MAX = 5.0f;

	private MultiZoomNotifier mZoomNotifier;
	private OnSingleTap mOnSingleTap;

	public void setZoomNotifier(MultiZoomNotifier notifier) {
		this.mZoomNotifier = notifier;
	}

	/**
	 * Resets both the live and the committed state so the next pinch starts from 1.0. It does not
	 * redraw by itself; onDoubleTap calls invalidate afterwards.
	 */
	public void resetScaleStatus() {
		mScaleV = 1.0f;
		mPtCenter.x = 0;
		mPtCenter.y = 0;

		mLastScaleV = mScaleV;
		mLastPtCenter.x = mPtCenter.x;
		mLastPtCenter.y = mPtCenter.y;
	}

	public void setTapListener(OnSingleTap notifier) {
		mOnSingleTap = notifier;
	}

	private class SimpleGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Toggles zoom. Any scale off 1.0 (beyond a small float tolerance) is reset; otherwise the
		 * image zooms to the maximum about the tap point, and that state is committed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// 双击当前是否正处于非1.0f状态？
			if (Math.abs(mScaleV - 1.0f) > 0.0001f) {
				MultiImageView.this.resetScaleStatus();
			} else {
				MultiImageView.this.mScaleV = ZOOM_OUT_MAX;
				MultiImageView.this.mPtCenter.x = e.getX();
				MultiImageView.this.mPtCenter.y = e.getY();
				MultiImageView.this.mLastScaleV = MultiImageView.this.mScaleV;
				MultiImageView.this.mLastPtCenter.x = MultiImageView.this.mPtCenter.x;
				MultiImageView.this.mLastPtCenter.y = MultiImageView.this.mPtCenter.y;
			}
			if (null != mZoomNotifier) {
				mZoomNotifier.onMultiZoomEnd(mScaleV);
			}
			MultiImageView.this.invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (null == mOnSingleTap) {
				return false;
			}
			mOnSingleTap.onSingleTap();
			return true;
		}
	}

	public MultiImageView(Context context) {
		super(context);
	}

	public MultiImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	GestureDetector mGestureDetector = new GestureDetector(getContext(),
			new SimpleGestureListener());

	/**
	 * The mLast fields hold the state committed at the end of a pinch or pan; each new pinch
	 * starts from them.
	 */
	float mLastScaleV = 1.0f;
	PointF mLastPtCenter = new PointF();
	/**
	 * Finger distance when the current pinch began; 0.0 marks no active pinch.
	 */
	double mDistanceOrg = 0.0;

	float mScaleV = 1.0f;
	PointF mPtCenter = new PointF();
	PointF pt1 = new PointF();
	PointF pt2 = new PointF();
	PointF ptLastMove = new PointF();
	PointF ptTemp = new PointF();

	int ori = 2;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bEventDeal = false;
		// 单点触摸，2点触摸
		if (event.getPointerCount() > 1) // 进入到多指触摸
		{
			pt1.x = event.getX(0);
			pt1.y = event.getY(0);

			pt2.x = event.getX(1);
			pt2.y = event.getY(1);

			// The first two-finger event only records the baseline distance and restores the
			// committed state. Later MOVE events scale relative to that baseline: a 100 px start
			// and 200 px now give 2.0, and a committed 3.0 times 2.0 is clamped to 5.0.
			if (Math.abs(mDistanceOrg - 0.0) < 0.0001) {
				mDistanceOrg = Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x)
						+ (pt1.y - pt2.y) * (pt1.y - pt2.y));

				// 将上次的缩放中心及缩放比作为本次缩放开始；
				mScaleV = mLastScaleV;
				mPtCenter.x = mLastPtCenter.x;
				mPtCenter.y = mLastPtCenter.y;

				if (null != mZoomNotifier) {
					mZoomNotifier.onMultiZoomBegin(mScaleV);
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// 缩放事件
				double newDis = Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x)
						+ (pt1.y - pt2.y) * (pt1.y - pt2.y));
				float newScaleV = (float) Math.abs(newDis / mDistanceOrg);
				// 计算缩放中心
				ptTemp.x = (pt1.x + pt2.x) / 2;
				ptTemp.y = (pt1.y + pt2.y) / 2;

				// Moves the center toward the fingers' midpoint by the offset divided by the
				// current scale. For example, center 0, midpoint 200 and scale 2 give a center of
				// 100.
				mPtCenter.x = (ptTemp.x - mPtCenter.x) / mScaleV + mPtCenter.x;
				mPtCenter.y = (ptTemp.y - mPtCenter.y) / mScaleV + mPtCenter.y;

				// 计算当前缩放比
				mScaleV = mLastScaleV * newScaleV;
				if (mScaleV < ZOOM_IN_MIN) {
					mScaleV = ZOOM_IN_MIN;
				} else if (mScaleV > ZOOM_OUT_MAX) {
					mScaleV = ZOOM_OUT_MAX;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Commits the pinch so the next one continues from here.
				mDistanceOrg = 0.0;
				mLastScaleV = mScaleV;
				mLastPtCenter.x = mPtCenter.x;
				mLastPtCenter.y = mPtCenter.y;

				if (null != mZoomNotifier) {
					mZoomNotifier.onMultiZoomEnd(mScaleV);
				}

				ptLastMove.x = event.getX();
				ptLastMove.y = event.getY();
			}
			bEventDeal = true;

		} else {
			// 前面处于多点触摸状态，我们先关闭多点触摸的相关变量
			if (Math.abs(mDistanceOrg - 0.0) > 0.0001) {
				mDistanceOrg = 0.0;
				mLastScaleV = mScaleV;
				mLastPtCenter.x = mPtCenter.x;
				mLastPtCenter.y = mPtCenter.y;
				if (null != mZoomNotifier) {
					mZoomNotifier.onMultiZoomEnd(mScaleV);
				}
			}
			bEventDeal = mGestureDetector.onTouchEvent(event);
			if (!bEventDeal) {
				// MOVE事件
				if (Math.abs(mScaleV - 1.0f) > 0.0001) // 用户对图片进行了缩放，可以移动
				{
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						ptTemp.x = mPtCenter.x
								- (event.getX() - ptLastMove.x) / mScaleV;
						ptTemp.y = mPtCenter.y
								- (event.getY() - ptLastMove.y) / mScaleV;
						// 限定移动范围在图片显示区域内
						
						int padingW = 0;
						int padingH = 0;
						Drawable dr = getDrawable();
						if (null != dr) {
							int nHeight = dr.getIntrinsicHeight();
							int nWidth = dr.getIntrinsicWidth();
							// Compares aspect ratios by cross-multiplying in long. In a 1000x1000
							// view, a 2000x1000 drawable gives 1,000,000 < 2,000,000, so
							// RealHeight is 500 and padingH is 250, which keeps the center's y
							// within [250, 750].
							if ((long) nHeight * this.getWidth() < (long) nWidth * this.getHeight()) {								
								float RealHeight = (float)nHeight*this.getWidth()/nWidth;
								padingH = (int)((this.getHeight() - RealHeight)/2);
								
							} else {
								float RealWidth = (float)nWidth*this.getHeight()/nHeight;

								padingW = (int)((this.getWidth() - RealWidth)/2);
							}
						}
						
						if (ptTemp.x > getWidth() - padingW) {
							ptTemp.x = getWidth() - padingW;
						} else if (ptTemp.x < padingW) {
							ptTemp.x = padingW;
						}

						if (ptTemp.y > getHeight() - padingH) {
							ptTemp.y = getHeight() - padingH;
						} else if (ptTemp.y < padingH) {
							ptTemp.y = padingH;
						}

						mPtCenter.x = ptTemp.x;
						mPtCenter.y = ptTemp.y;
						// Panning also commits the center, so a later pinch starts from the panned
						// position.
						mLastPtCenter.x = mPtCenter.x;
						mLastPtCenter.y = mPtCenter.y;

						bEventDeal = true;
					}
				}
			}
			// DOWN is always claimed so the view keeps receiving the rest of the gesture.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				bEventDeal = true;
			}

			// Records the baseline for the next pan delta.
			if (bEventDeal) {
				ptLastMove.x = event.getX();
				ptLastMove.y = event.getY();
			}
		}
		if (bEventDeal) {
			invalidate();
		}
		return bEventDeal;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Must run before super.onDraw so the image is drawn through the zoom transform.
		canvas.scale(mScaleV, mScaleV, mPtCenter.x, mPtCenter.y);
		super.onDraw(canvas);
	}
}
