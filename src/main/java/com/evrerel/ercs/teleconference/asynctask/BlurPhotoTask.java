/*
 * Blurs a bitmap off the main thread using BitmapUtil.blur with radius 25. Call setBitmap before
 * execute so the context and source bitmap are in place.
 */
package com.evrerel.ercs.teleconference.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evrerel.ercs.util.BitmapUtil;

public class BlurPhotoTask extends AsyncTask<Void, Void, Bitmap>{
	private Bitmap mBitmap;
	private Context mContext;
	
	public void setBitmap(Context context,Bitmap sourceBitmap){
		this.mContext = context;
		this.mBitmap = sourceBitmap;
	}
	
	public void setCallback(){
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		// With no source bitmap the task yields null rather than failing.
		if(mBitmap!=null){
			Bitmap blurBitmap = BitmapUtil.blur(mContext, mBitmap, 25.0f);
			return blurBitmap;
		}
		return null;
	}

}
