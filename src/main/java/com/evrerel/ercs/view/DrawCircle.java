/*
 * Draws a circular progress ring: a gradient arc starting at the top and sweeping mStartAngle
 * degrees clockwise, followed by a faint grey arc over the rest of the circle. Because the angle
 * is static, every DrawCircle shares it. setStartAngle does not redraw anything, so a new angle
 * shows on the next onDraw of each view.
 */
package com.evrerel.ercs.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class DrawCircle extends View {

	private final Context context;

	private Paint paint;

	/**
	 * Degrees of the coloured arc, shared across all instances. The default of 360 draws a full
	 * coloured ring with no grey part.
	 */
	private static int mStartAngle = 360;

	private Paint paintGray;

	public DrawCircle(Context context) {
		this(context, null);
	}

	public DrawCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	public static int getStartAngle() {
		return mStartAngle;
	}

	public static void setStartAngle(int startAngle) {
		DrawCircle.mStartAngle = startAngle;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Both centre coordinates use half the width, so the ring is centred in a square view.
		int center = getWidth() / 2;

		int innerCircle = dip2px(context, 47); // 圆环的半径

		int ringWidth = dip2px(context, 3); // 圆环的宽度

		// The oval's radius is innerCircle + 1 + ringWidth / 2. For example, at density 2,
		// innerCircle is 94 and ringWidth is 6, so the radius is 98 and the 6-pixel stroke spans
		// radii 95 to 101.
		RectF rect = new RectF(center - innerCircle - 1 - ringWidth / 2, center
				- innerCircle - 1 - ringWidth / 2, innerCircle + 1 + ringWidth / 2
				+ center, innerCircle + 1 + ringWidth / 2 + center);

		int color1 = Color.rgb(103, 217, 255);
		int color2 = Color.rgb(71, 144, 245);
		Shader shader = new SweepGradient(center, center, color1, color2);// 渐变
		Matrix mMatrix = new Matrix();
		mMatrix.setRotate(270, 0, 0);
		shader.setLocalMatrix(mMatrix);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(50);
		paint.setStrokeWidth(ringWidth);

		// Canvas angles run clockwise from three o'clock, so a start of 270 is twelve o'clock.
		canvas.drawArc(rect, 270, mStartAngle, false, paint);

		paintGray = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintGray.setStyle(Paint.Style.STROKE);
		paintGray.setStrokeWidth(50);
		paintGray.setStrokeWidth(ringWidth);
		paintGray.setARGB(30, 169, 169, 169); // ARGB 分别代表透明,红,绿,蓝
		// The grey arc begins where the coloured arc ends and covers what remains. With
		// mStartAngle 90, the colour sweeps from 270 to 360 and the grey starts at 360 and sweeps
		// 270 degrees. At 360 the grey sweep is zero.
		canvas.drawArc(rect, mStartAngle + 270, 360 - mStartAngle, false, paintGray);

		super.onDraw(canvas);
	}

	/**
	 * Scales dp by the display density and rounds by adding 0.5 before truncating. For example, 47
	 * at density 1.5 gives 70.5 + 0.5 = 71.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
