/*
 * Composes the drawables given to the constructor into one bitmap of a fixed size. The layout
 * depends on how many there are: one fills the whole image, two to eight are placed in centred
 * rows, and nine or more fill a three-by-three grid. Each layout resizes every drawable through
 * setBounds, paints a light grey background, and then places each drawable with drawPortrait at a
 * translated offset. The static createGroupPortrait separately builds a group avatar from member
 * account strings by looking up contacts and combining their avatars through BitmapUtil.
 */
package com.evrerel.ercs.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.BitmapUtil;
import com.evrerel.ercs.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import com.evrerel.ercs.util.StringUtils;

public class PortraitView {

	private Bitmap mMutliPortraitBackground;
	/**
	 * Opaque light grey, painted over the whole bitmap before the tiles in every layout except the
	 * single-drawable one.
	 */
	private Paint mBackgroundPaint = new Paint();

	private int mWidth;
	private int mHeight;
	/**
	 * The draw methods call setBounds on these drawables, so building a portrait changes their
	 * bounds.
	 */
	private ArrayList<Drawable> mPortraits;
	/**
	 * Every padding constant is 2. Each one offsets a tile from the edge of its grid cell, and
	 * some layouts also use them as top offsets.
	 */
	private static final int HORIZONTAL_OUT_PADDING_2 = 2;
	private static final int VERTICAL_OUT_PADDING_2 = 2;

	private static final int HORIZONTAL_OUT_PADDING_3 = 2;
	private static final int VERTICAL_OUT_PADDING_3 = 2;

	private static final int HORIZONTAL_OUT_PADDING_4 = 2;
	private static final int VERTICAL_OUT_PADDING_4 = 2;

	private static final int HORIZONTAL_OUT_PADDING_5 = 2;
	private static final int VERTICAL_OUT_PADDING_5 = 2;

	private static final int HORIZONTAL_OUT_PADDING_6 = 2;
	private static final int VERTICAL_OUT_PADDING_6 = 2;

	private static final int HORIZONTAL_OUT_PADDING_7 = 2;
	private static final int VERTICAL_OUT_PADDING_7 = 2;

	private static final int HORIZONTAL_OUT_PADDING_8 = 2;
	private static final int VERTICAL_OUT_PADDING_8 = 2;

	private static final int HORIZONTAL_OUT_PADDING_9 = 2;
	private static final int VERTICAL_OUT_PADDING_9 = 2;

	public PortraitView(ArrayList<Drawable> portraits, int Width, int Height) {
		mWidth = Width;
		mHeight = Height;
		mBackgroundPaint.setARGB(0xff, 0xde, 0xde, 0xde);
		mPortraits = portraits;
	}

	/**
	 * The bitmap is ARGB_8888, so a null or empty list returns a fully transparent image of the
	 * requested size. Counts of nine or more all go to draw9AndMore, which draws only the first
	 * nine.
	 */
	public Bitmap getGroupPortrait() {
		Bitmap returnedBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		if (mPortraits != null && mPortraits.size() > 0) {
			final int size = mPortraits.size();
			switch (size) {		
			case 1:
				draw1(canvas);
				break;
			case 2:
				draw2(canvas);
				break;
			case 3:
				draw3(canvas);
				break;
			case 4:
				draw4(canvas);
				break;
			case 5:
				draw5(canvas);
				break;
			case 6:
				draw6(canvas);
				break;
			case 7:
				draw7(canvas);
				break;
			case 8:
				draw8(canvas);
				break;
			default:
				draw9AndMore(canvas);
				break;
			}
		}
		return returnedBitmap;
	}

	private int getWidth() {
		return mWidth;
	}
	
	private int getHeight() {
		return mHeight;
	}
	
	
	/**
	 * The single drawable fills the whole bitmap with no background. If it is null, the bitmap
	 * stays blank.
	 */
	private void draw1(Canvas canvas) {
		Drawable d = mPortraits.get(0);
		if (d != null) {
			d.setBounds(0, 0, getWidth(), getHeight());
			drawPortrait(canvas, mPortraits.get(0), null, 0, 0);
		}
	}

	private void draw2(Canvas canvas) {
		int vWidth = getWidth();
		int vHeight = getHeight();
		
		// Each tile is half the side minus 4. For example, at 100 by 100 the tiles are 46 by 46.
		int iWidth = vWidth / 2 - 4;
		int iHeight = vHeight / 2 - 4;
		for (Drawable d : mPortraits) {
			if (d != null) {
				d.setBounds(0, 0, iWidth, iHeight);
			}
		}
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);
		
		// At 100 by 100, top is (100 - 50) / 2 = 25 and the first left is (100 - 92 - 4) / 2 = 2,
		// so the second tile starts at 52. The pair is centred as one row.
		int top = (vHeight - (iHeight + 4)) / 2;
		
		int left = (vWidth - iWidth * 2 - 4) / 2;
		drawPortrait(canvas, mPortraits.get(0), null, left, top);		
		left = vWidth / 2 + HORIZONTAL_OUT_PADDING_2;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);
	}

	private void draw3(Canvas canvas) {
		int vWidth = getWidth();
		int vHeight = getHeight();
		
		// Null entries are skipped both here and in drawPortrait, so a missing portrait leaves its
		// slot grey.
		int iWidth = vWidth / 2 - 4;
		int iHeight = vHeight / 2 - 4;
		for (Drawable d : mPortraits) {
			if (d != null) {
				d.setBounds(0, 0, iWidth, iHeight);
			}
		}
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);
		
		int left;
		int top;
		// One tile is centred at the top and two sit side by side below it. At 100 by 100, the top
		// tile starts at x 27, y 2, and the lower pair starts at y 52 with x 2 and 52.
		left = vWidth / 2 - iWidth / 2;
		top = HORIZONTAL_OUT_PADDING_3;
		drawPortrait(canvas, mPortraits.get(0), null, left, top);
		
		left = HORIZONTAL_OUT_PADDING_3;
		top = vHeight / 2 + VERTICAL_OUT_PADDING_3;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);
		
		left = vWidth / 2 + HORIZONTAL_OUT_PADDING_3;
		top = vHeight / 2 + VERTICAL_OUT_PADDING_3;
		drawPortrait(canvas, mPortraits.get(2), null, left, top);
	}

	private void draw4(Canvas canvas) {
		int vWidth = getWidth();
		int vHeight = getHeight();
		int iWidth = vWidth / 2 - 4;
		int iHeight = vHeight / 2 - 4;
		// Unlike draw2 and draw3, this loop calls setBounds without a null check, so every entry
		// must be non-null. The same holds for draw5 through draw9AndMore.
		for (Drawable d : mPortraits) {
			d.setBounds(0, 0, iWidth, iHeight);
		}
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);

		int left;
		int top;

		// A two-by-two grid. At 100 by 100, the tiles start at offsets 2 and 52 on each axis.
		left = HORIZONTAL_OUT_PADDING_4;
		top = VERTICAL_OUT_PADDING_4;
		drawPortrait(canvas, mPortraits.get(0), null, left, top);

		left = vWidth / 2 + HORIZONTAL_OUT_PADDING_4;
		top = VERTICAL_OUT_PADDING_4;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);

		left = HORIZONTAL_OUT_PADDING_4;
		top = vHeight / 2 + VERTICAL_OUT_PADDING_4;
		drawPortrait(canvas, mPortraits.get(2), null, left, top);

		left = vWidth / 2 + HORIZONTAL_OUT_PADDING_4;
		top = vHeight / 2 + VERTICAL_OUT_PADDING_4;
		drawPortrait(canvas, mPortraits.get(3), null, left, top);
	}

	private void draw5(Canvas canvas) {
		int vWidth = getWidth();
		int vHeight = getHeight();
		// From five drawables upward, tiles are a third of the side minus 4. For example, at 150
		// by 150 each tile is 46 by 46.
		int iWidth = vWidth / 3 - 4; 	
		int iHeight = vHeight / 3 - 4;
		for (Drawable d : mPortraits) {
			d.setBounds(0, 0, iWidth, iHeight);
		}
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);
		
		int top;
		int left;
		
		// Two tiles on top and three below, with the rows centred vertically around the middle. At
		// 150, the top row starts at y (150 - 92 - 4) / 2 = 27 with x 29 and 79, and the bottom
		// row starts at y 77 with x 2, 52 and 102.
		left = vWidth / 2 - iWidth;
		top = (vHeight - iHeight * 2 - 4) / 2;
		drawPortrait(canvas, mPortraits.get(0), null, left, top);
	
		left = vWidth / 2 + 4;
		top = (vHeight - iHeight * 2 - 4) / 2;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);
		
		top = vHeight / 2 + VERTICAL_OUT_PADDING_5;
		left = HORIZONTAL_OUT_PADDING_5;
		drawPortrait(canvas, mPortraits.get(2), null, left, top);
		
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_5;
		drawPortrait(canvas, mPortraits.get(3), null, left, top);	
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_5;
		drawPortrait(canvas, mPortraits.get(4), null, left, top);
	}

	private void draw6(Canvas canvas) {
		int vWidth = getWidth();
		int vHeight = getHeight();
		int iWidth = vWidth / 3 - 4;
		int iHeight = vHeight / 3 - 4;
		for (Drawable d : mPortraits) {
			d.setBounds(0, 0, iWidth, iHeight);
		}
		
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);

		// Two rows of three, centred vertically. At 150, the rows start at y 27 and 27 + 50 = 77,
		// with x 2, 52 and 102.
		int top = (vHeight - iHeight * 2 - 4) / 2;
		int left = HORIZONTAL_OUT_PADDING_6;

		drawPortrait(canvas, mPortraits.get(0), null, left, top);
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_6;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_6;
		drawPortrait(canvas, mPortraits.get(2), null, left, top);

		top += vHeight / 3;
		left = HORIZONTAL_OUT_PADDING_6;
		drawPortrait(canvas, mPortraits.get(3), null, left, top);
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_6;
		drawPortrait(canvas, mPortraits.get(4), null, left, top);
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_6;
		drawPortrait(canvas, mPortraits.get(5), null, left, top);

	}

	private void draw7(Canvas canvas) {
		int vWidth = getWidth();
		int vHeight = getHeight();
		int iWidth = vWidth / 3 - 4;
		int iHeight = vHeight / 3 - 4;
		for (Drawable d : mPortraits) {
			d.setBounds(0, 0, iWidth, iHeight);
		}
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);
		
		int top;
		int left;
	
		// One tile centred on top, at x (150 - 46) / 2 = 52 for a 150 bitmap, followed by two full
		// rows of three at y 52 and 102.
		left = (vWidth - iWidth) / 2;
		top = HORIZONTAL_OUT_PADDING_7;
		drawPortrait(canvas, mPortraits.get(0), null, left, top);
		
		top = vHeight / 3 + VERTICAL_OUT_PADDING_7;
		left = HORIZONTAL_OUT_PADDING_7;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);
		
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_7;		
		drawPortrait(canvas, mPortraits.get(2), null, left, top);
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_7;
		drawPortrait(canvas, mPortraits.get(3), null, left, top);
		
		top = vHeight * 2 / 3 + VERTICAL_OUT_PADDING_7;
		left = HORIZONTAL_OUT_PADDING_7;
		drawPortrait(canvas, mPortraits.get(4), null, left, top);
		
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_7;		
		drawPortrait(canvas, mPortraits.get(5), null, left, top);
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_7;
		drawPortrait(canvas, mPortraits.get(6), null, left, top);
		
	}

	private void draw8(Canvas canvas) {		
		int vWidth = getWidth();
		int vHeight = getHeight();
		int iWidth = vWidth / 3 - 4;
		int iHeight = vHeight / 3 - 4;
		for (Drawable d : mPortraits) {
			d.setBounds(0, 0, iWidth, iHeight);
		}
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);

		int top;
		int left;
		// Two tiles centred on top, at x 27 and 77 for a 150 bitmap, with a 4-pixel gap between
		// them, followed by two full rows of three.
		left = vWidth / 2 - iWidth - 2;
		top = HORIZONTAL_OUT_PADDING_8;
		drawPortrait(canvas, mPortraits.get(0), null, left, top);
		
		left = vWidth / 2 + 2;
		top = HORIZONTAL_OUT_PADDING_8;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);
		
		top = vHeight / 3 + VERTICAL_OUT_PADDING_8;
		left = HORIZONTAL_OUT_PADDING_8;
		drawPortrait(canvas, mPortraits.get(2), null, left, top);
		
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_8;
		drawPortrait(canvas, mPortraits.get(3), null, left, top);
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_8;
		drawPortrait(canvas, mPortraits.get(4), null, left, top);
		
		top = vHeight * 2 / 3 + VERTICAL_OUT_PADDING_8;
		left = HORIZONTAL_OUT_PADDING_8;
		drawPortrait(canvas, mPortraits.get(5), null, left, top);
		
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_8;		
		drawPortrait(canvas, mPortraits.get(6), null, left, top);
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_8;
		drawPortrait(canvas, mPortraits.get(7), null, left, top);
		
	}

	private void draw9AndMore(Canvas canvas) {
		int vWidth = getWidth();
		int vHeight = getHeight();

		int iWidth = vWidth / 3 - 4;
		int iHeight = vHeight / 3 - 4;
		// Bounds are set on every entry, but only indexes 0 to 8 are drawn. At 150, both axes use
		// offsets 2, 52 and 102.
		for (Drawable d : mPortraits) {
			d.setBounds(0, 0, iWidth, iHeight);
		}
		canvas.drawRect(0, 0, vWidth, vHeight, mBackgroundPaint);

		int top;
		int left;
		left = HORIZONTAL_OUT_PADDING_9;
		top = VERTICAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(0), null, left, top);

		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(1), null, left, top);
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(2), null, left, top);
		
		top = vHeight / 3 + VERTICAL_OUT_PADDING_9;
		left = HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(3), null, left, top);
		
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(4), null, left, top);
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(5), null, left, top);
		
		top = vHeight * 2 / 3 + VERTICAL_OUT_PADDING_9;
		left = HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(6), null, left, top);
		
		left = vWidth / 3 + HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(7), null, left, top);
		
		left = vWidth * 2 / 3 + HORIZONTAL_OUT_PADDING_9;
		drawPortrait(canvas, mPortraits.get(8), null, left, top);
	}

	private void drawPortrait(Canvas canvas, Drawable d, Matrix matrix,
			int horizontalTranslate, int verticalTranslate) {
		if (d != null) {
			// Saving and restoring the canvas around each draw keeps each translation local, so
			// offsets do not accumulate from one tile to the next. The drawable draws inside its
			// bounds, which start at 0,0, shifted by the given offset.
			canvas.save();
			Matrix tempMatrix = new Matrix();
			tempMatrix.postTranslate(horizontalTranslate, verticalTranslate);
			canvas.concat(tempMatrix);
			d.draw(canvas);
			canvas.restore();
		}
	}

	public static Bitmap createGroupPortrait(final String[] memberlist,
			final Context context, boolean isMyPortrait) {
		// One and two members are handled first. A member list of zero falls through to the
		// default case and ends up returning null.
		if (memberlist.length < 3) {
			switch (memberlist.length) {
			case 2:
				// Each member found in contacts adds a square thumbnail whose side is the first
				// layout entry's width. Members that are not found are skipped, so the list may
				// hold fewer than two bitmaps.
				final ArrayList<Bitmap> portraitList_2 = new ArrayList<Bitmap>();
				final List<BitmapUtil.MyBitmapEntity> mEntityList_2 = BitmapUtil
						.getBitmapEntitys(2);
				for (String address : memberlist) {
					ContactInfo cb = ContactsUtil.getInstance(context)
							.getContactByImacct(address);
					if (cb != null) {
						Bitmap portrait = cb.getAvatarBitmap(context);
						portraitList_2.add(ThumbnailUtils.extractThumbnail(
								portrait,
								(int) mEntityList_2.get(0).width,
								(int) mEntityList_2.get(0).width));
					}
				}

				return BitmapUtil.getCombineBitmaps(mEntityList_2,
						portraitList_2);
			case 1:
				Bitmap mUsualPortrait;
				// For a single member, the contact's avatar is returned at its own size, or the
				// default avatar resource is decoded if no contact matches.
				ContactInfo cb = ContactsUtil.getInstance(context)
						.getContactByImacct(memberlist[0]);
				if (cb != null) {
					mUsualPortrait = cb.getAvatarBitmap(context);
				} else {
					mUsualPortrait = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.public_avatar_s);
				}
				return mUsualPortrait;
			default:
				break;
			}

		} else {
			
			// Three or more members produce at most three thumbnails, each cropped to the width of
			// the first entry from getBitmapEntitys(4).
			final ArrayList<Bitmap> portraitList_4 = new ArrayList<Bitmap>();
			final List<BitmapUtil.MyBitmapEntity> mEntityList_4 = BitmapUtil
					.getBitmapEntitys(4);
			
			// When requested, the user's own profile avatar goes first, falling back to the
			// default avatar resource if it is null.
			if(isMyPortrait){
				Bitmap myportrait=ContactInfo.getAvatarBitmap(
						ProfileDO.getInstance().avatarUrl,
						ProfileDO.getInstance().name);
				if(myportrait==null){
					myportrait=BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.public_avatar_s);
				}
				portraitList_4.add(ThumbnailUtils.extractThumbnail(
						myportrait,
						(int) mEntityList_4.get(0).width,
						(int) mEntityList_4.get(0).width));
			}
			// A member whose address equals the user's own formatted account is skipped, so the
			// user is not added twice. Other members are added only while fewer than three
			// thumbnails exist: with the user's avatar that allows two others, and without it,
			// three.
			for (String address : memberlist) {
				if (!address.equals(CommonUtil.formatPhoneNum(StringUtils
						.removeAppKey(ProfileDO.getInstance().imacct)))) {
					ContactInfo cb = ContactsUtil.getInstance(context)
							.getContactByImacct(address);
					if (cb != null) {
						Bitmap portrait = cb.getAvatarBitmap(context);
						if (portraitList_4.size() < 3) {
							portraitList_4
									.add(ThumbnailUtils.extractThumbnail(
											portrait,
											(int) mEntityList_4.get(0).width,
											(int) mEntityList_4.get(0).width));
						}
					}
				}
			}
			return BitmapUtil.getCombineBitmaps(mEntityList_4,
					portraitList_4);

		}
		// Only an empty member list reaches this line.
		return null;
	}

}
