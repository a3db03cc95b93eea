/*
 * Lets the user place a picture under a crop frame with one-finger drags and two-finger pinches.
 * Both gestures build up one Matrix that the ImageView draws with. The touch handler keeps the
 * last point or finger distance between events. confirm then intersects the ClipView frame with
 * the image view and renders that region into a new bitmap.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.ImageUtil;
import com.evrerel.ercs.util.MyLogger;

/**
 * 头像裁剪：拖动、双指缩放图片，确认后裁下 ClipView 框内区域。
 * 入参 "file" 为原图路径；返回 RESULT_OK，"bitmap" 为裁剪后图片路径。
 */
public class ProfileCaptureActivity extends Activity implements View.OnTouchListener {

	private static final int MAX_SIDE = 1280;
	private ImageView mSrcPic;
	private ClipView mClipView;
	private final Matrix mMatrix = new Matrix();
	private float mLastX, mLastY, mLastDist;
	private boolean mZooming;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_capture);
		mSrcPic = (ImageView) findViewById(R.id.config_src_pic);
		mClipView = (ClipView) findViewById(R.id.clipview);
		String file = getIntent().getStringExtra("file");
		// The source is decoded with MAX_SIDE as both limits. A missing path or a failed decode
		// shows a toast and closes the screen.
		Bitmap src = file == null ? null : ImageUtil.decodeScaleImage(file, MAX_SIDE, MAX_SIDE);
		if (src == null) {
			Toast.makeText(this, R.string.capture_load_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The MATRIX scale type makes the view draw with the matrix that onTouch sets.
		mSrcPic.setScaleType(ImageView.ScaleType.MATRIX);
		mSrcPic.setImageBitmap(src);
		mSrcPic.setOnTouchListener(this);
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		};
		findViewById(R.id.config_capture_back).setOnClickListener(cancel);
		findViewById(R.id.config_btn_cancel).setOnClickListener(cancel);
		findViewById(R.id.config_btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				// Each new gesture starts as a drag.
				mZooming = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mLastDist = distance(event);
				// A pinch begins only when the fingers are more than 10 px apart, which keeps a
				// near-zero distance out of the divisor.
				mZooming = mLastDist > 10f;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mZooming && event.getPointerCount() > 1) {
					float dist = distance(event);
					if (dist > 10f) {
						// Scales by the ratio of the new distance to the previous one, around the
						// fingers' midpoint; 200 px growing to 220 px gives 1.1.
						float scale = dist / mLastDist;
						mMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
								(event.getY(0) + event.getY(1)) / 2);
						mLastDist = dist;
					}
				} else if (!mZooming) {
					// Moves by the change since the last event, then stores the point so that
					// movement is not applied twice.
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					mLastX = event.getX();
					mLastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mZooming = false;
				// When one finger lifts, dragging continues from the remaining finger so the image
				// does not jump. A pinch does not resume until another finger comes down.
				int rest = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(rest);
				mLastY = event.getY(rest);
				break;
			default:
				break;
		}
		// The matrix is applied after every event, and true is returned so the view keeps
		// receiving the gesture.
		mSrcPic.setImageMatrix(mMatrix);
		return true;
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 按屏幕显示结果裁剪框内区域，保存后返回路径
	 */
	private void confirm() {
		int left = Math.max(0, mClipView.getmLeft());
		int top = Math.max(0, mClipView.getmTop());
		// The crop is the frame intersected with the view; a frame from 100 to 500 over a 480-wide
		// view gives left 100 and width 380.
		int width = Math.min(mClipView.getmRight(), mSrcPic.getWidth()) - left;
		int height = Math.min(mClipView.getmBottom(), mSrcPic.getHeight()) - top;
		// A frame wholly outside the view has no positive size and cancels.
		if (width <= 0 || height <= 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Bitmap clip = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clip);
		// Shifting the canvas by the frame's origin puts the frame's top-left at 0,0 in the new
		// bitmap, so drawing the view captures exactly what is on screen, matrix included.
		canvas.translate(-left, -top);
		mSrcPic.draw(canvas);
		// Always the same file, so each crop overwrites the previous one.
		String path = RCSApp.MTC_DATA_PATH + "/avstar_clip.jpg";
		if (!ImageUtil.saveMyBitmap(path, clip)) {
			MyLogger.getLogger("ProfileCaptureActivity").e("save clip failed: " + path);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent data = new Intent();
		data.putExtra("bitmap", path);
		setResult(RESULT_OK, data);
		finish();
	}
}
