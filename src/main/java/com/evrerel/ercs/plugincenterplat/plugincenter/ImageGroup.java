/*
 * A horizontal strip of image views that the user drags sideways and that snaps back to a left- or
 * right-aligned position on release. Sizes and gaps are derived once from the screen width on the
 * first measure, which also starts loading each url into the matching child. onLayout sizes
 * children through their layout params when the layout changes and otherwise places them in a row.
 * Touch moves shift every child by the finger delta, and toMove picks the snap alignment. The
 * static totalHeight is shared by all instances and only used when an instance has no height of
 * its own.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.imageloader.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class ImageGroup extends ViewGroup {
	Context mContext;
	String[] url;
	List<View> list = new ArrayList<View>();
	int len;
	int width;
	int firstX, lastX;
	int visibleWidth = 0;
	int visibleHeight = 0;
	public static int totalHeight = 0;// 控件总高度
	int instanceHeight = -1;// 本实例的控件高度，-1 时使用 totalHeight
	int topGap = 50;// 图片与控件的间距
	int bottomGap = 50;
	int marginGap = 70;// 头和尾之间的间距
	int betweenGap = 20;// 每个图片之间的间距
	int thirdVisibleWidth = 100;// 第三个图片的可视宽度
	ImageGroup ig = this;
	/**
	 * Each message carries a child index in what and a Bitmap in obj, and the bitmap is shown in
	 * that child's iv1 view. The no-argument Handler is bound to the looper of the thread that
	 * builds this view.
	 */
	Handler handler = new Handler() {

		Bitmap bitmap;
		ImageView view;

		@Override
		public void handleMessage(Message msg) {
			bitmap = (Bitmap) msg.obj;
			if (ig.getChildCount() >= msg.what && msg.what >= 0 && bitmap != null) {
				view = (ImageView) ig.getChildAt(msg.what)
						.findViewById(R.id.iv1);
				view.setImageBitmap(bitmap);
			}
		}
	};
	boolean initialized = false;

	public ImageGroup(Context ctx) {
		super(ctx);
		mContext = ctx;
	}

	public ImageGroup(Context ctx, List<View> list, int height) {
		super(ctx);
		mContext = ctx;
		this.list = list;
		// Sets the shared static height as well, so a group built with the one-argument
		// constructor falls back to whichever height was set last.
		totalHeight = instanceHeight = height;
		addView(list);
	}

	public ImageGroup(Context ctx, List<View> list, String[] url) {
		super(ctx);
		mContext = ctx;
		this.list = list;
		this.url = url;
		totalHeight = instanceHeight = dip2px(mContext, 280);
		addView(list);
	}

	/**
	 * 为某个位置的图片设置图片内容
	 * 
	 * @param i
	 *            图片位置
	 * @param bitmap
	 *            图片
	 */
	public void setImage(int i, Bitmap bitmap) {
		ImageView view = (ImageView) ig.getChildAt(i)
				.findViewById(R.id.iv1);
		view.setImageBitmap(bitmap);

	}

	/**
	 * Unlike addOneView, this does not refresh len; onLayout refreshes it on its next changed
	 * pass.
	 */
	public void addView(List<View> list) {
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				addView(list.get(i));
			}
		}
	}

	public void addOneView(View v) {
		if (v != null) {
			addView(v);
			len = this.getChildCount();
		}
	}

	public void removeOneView(View v) {
		if (v != null) {
			this.removeView(v);
			len = this.getChildCount();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		init();

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Runs once. For a 1080 px wide screen: topGap 21, marginGap 54, betweenGap 32,
	 * thirdVisibleWidth 75, visibleWidth (1080-54-64-75)/2 = 443. On a 1920 px tall screen,
	 * visibleHeight is 443*1920/1080 = 787, which keeps the screen's aspect ratio.
	 */
	private void init() {
		if (!initialized) {
			width = getScreenWidth(mContext);
			topGap = (int) (width * 0.02);
			bottomGap = (int) (width * 0.02);
			marginGap = (int) (width * 0.05);
			betweenGap = (int) (width * 0.03);
			thirdVisibleWidth = (int) (width * 0.07);
			width = getScreenWidth(mContext);
			visibleWidth = (width - marginGap * 1 - betweenGap * 2 - thirdVisibleWidth) / 2;
			visibleHeight = (visibleWidth * getScreenHeight(mContext))
					/ getScreenWidth(mContext);
			// Assumes child i exists for every url index and holds an iv1 view.
			for (int i = 0; url != null && i < url.length; i++) {
				ImageView view = (ImageView) getChildAt(i)
						.findViewById(R.id.iv1);
				ImageManager
						.from(mContext)
						.displayImage(view, url[i], -1, visibleWidth,
								visibleHeight);
			}
			
			initialized = true;
		}

	}

	/**
	 * 设置布局的总宽、高
	 * */
	private void setLayout(View view, int width, int height) {
		// Heights taller than the screen are capped at 90% of the screen height.
		if (height > getScreenHeight(mContext)) {
			height = (int) (getScreenHeight(mContext) * 0.9);
		}

		if (height / width > 51 || height / width >= 51) {
		}

		LayoutParams params = view.getLayoutParams();
		params.height = height;
		params.width = width;
		view.setLayoutParams(params);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			len = getChildCount();
			for (int i = 0; i < len; i++) {
				View view = getChildAt(i);
				setLayout(view, visibleWidth, visibleHeight);

			}

		} else // 当原布局无变化的时候
		{
			int groupHeight = instanceHeight >= 0 ? instanceHeight : totalHeight;
			// Centres the row vertically. With a group height of 840 and visibleHeight 787,
			// 787+21+21 < 840, so topGap becomes (840-787)/2 = 26.
			if (visibleHeight + topGap + bottomGap < groupHeight) {// 自适应图片高度，保障高度不足时控件会居中
				topGap = (groupHeight - visibleHeight) / 2;
				bottomGap = topGap;
			}
			// With one or two images the row is centred horizontally. At width 1080 and
			// visibleWidth 443, one image gives marginGap 318; two images give (1080-886-32)/2 =
			// 81.
			if (len == 1) {
				marginGap = (width - visibleWidth) / 2;
			} else if (len == 2) {
				marginGap = (width - visibleWidth * 2 - betweenGap) / 2;
			}

			for (int i = 0; i < len; i++) {
				View view = getChildAt(i);
				int left = (visibleWidth + betweenGap) * i + marginGap;
				int top = topGap;
				int right = visibleWidth + left;
				int bottom = visibleHeight + top;
				view.layout(left, top, right, bottom);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = firstX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			move(event);
			break;
		case MotionEvent.ACTION_UP:
			toMove(event);
			break;
		}
		// Consuming ACTION_DOWN keeps the later MOVE and UP events of the gesture coming to this
		// view.
		return true;
	}

	public void checkLayout(boolean isLeft) {
		if (isLeft) {
			for (int i = 0; i < len; i++) {
				View view = getChildAt(i);
				int left = (visibleWidth + betweenGap) * i + marginGap;
				int top = topGap;
				int right = visibleWidth + left;
				int bottom = visibleHeight + top;
				view.layout(left, top, right, bottom);
			}
		} else {
			// 从最后一个开始，靠右对齐排列
			for (int i = len - 1, j = 0; i >= 0; i--, j++) {
				View view = getChildAt(i);
				int right = width - marginGap - j * (betweenGap + visibleWidth);
				int left = right - visibleWidth;
				int top = topGap;
				int bottom = visibleHeight + top;
				view.layout(left, top, right, bottom);
			}

		}

	}

	public void toMove(MotionEvent event) {
		// With three or more images dragged left, the row right-aligns only if the last image has
		// been pulled past its right margin. If the first image sits right of its margin, or there
		// are fewer than three images, the row left-aligns.
		if (getChildAt(0).getLeft() <= marginGap && getChildCount() >= 3) {
			if (getChildAt(getChildCount() - 1).getRight() < width - marginGap) {
				checkLayout(false);
			}

		} else {
			checkLayout(true);
		}
	}

	/**
	 * Shifts every child by the x distance moved since the previous event, calling layout directly
	 * instead of requesting a new layout pass.
	 */
	public void move(MotionEvent event) {
		int skip = (int) event.getX();
		int px = skip - lastX;
		for (int i = 0; i < getChildCount(); i++) {
			View touchview = getChildAt(i);
			int left = touchview.getLeft() + px;
			int top = touchview.getTop();
			int right = touchview.getRight() + px;
			int bottom = touchview.getBottom();
			touchview.layout(left, top, right, bottom);
		}
		lastX = skip;
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, so 280 dp at density 3.0
		// gives 840.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int getScreenWidth(Context c) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context c) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	

}
