/*
 * Binds album directory maps to the image chooser row through SimpleAdapter's from/to keys, and
 * loads image values with Universal Image Loader instead of SimpleAdapter's own image handling.
 */
package com.evrerel.ercs.mail.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.evrerel.ercs.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 相册目录列表：封面图片（firstpath为本地文件）、目录名和图片数
 */
public class DirectoryFilterAdapter extends SimpleAdapter {

	public DirectoryFilterAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
		super(context, data, R.layout.image_chooser_item, from, to);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		ImageLoader.getInstance().displayImage("file://" + value, v);
	}
}
