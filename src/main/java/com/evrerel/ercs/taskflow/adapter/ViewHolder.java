/*
 * Keeps the photo, check-mark and name views of one contact cell. MyImageAdapter creates it when
 * inflating a cell, stores it as the cell's tag and reads the views back when the cell is reused.
 */
package com.evrerel.ercs.taskflow.adapter;

import android.widget.ImageView;
import android.widget.TextView;

//缓存列表项视图，避免重复调用findViewById()
class ViewHolder {
    ImageView bitmapImage;
    ImageView checkImage;
    TextView name;

    public ViewHolder(ImageView bitmapImage, ImageView checkImage, TextView tvName) {
        this.bitmapImage = bitmapImage;
        this.checkImage = checkImage;
        this.name=tvName;
    }

    public ImageView getBitmapImage() {
        return bitmapImage;
    }

    public void setBitmapImage(ImageView bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    public ImageView getCheckImage() {
        return checkImage;
    }

    public void setCheckImage(ImageView checkImage) {
        this.checkImage = checkImage;
    }


}
