package com.evrerel.ercs.util.imageloader;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Asynchronous image loading over Universal Image Loader (network URLs and local paths).
 */
public class ImageManager {

    private static ImageManager instance;
    private final Context context;

    private ImageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageManager from(Context context) {
        if (instance == null) {
            instance = new ImageManager(context);
        }
        return instance;
    }

    private ImageLoader loader() {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context));
        }
        return loader;
    }

    /**
     * Loads url (http(s), file://, content:// or a plain file path) into the view; defaultRes (> 0)
     * shows while loading and on failure.
     */
    public void displayImage(ImageView view, String url, int defaultRes) {
        displayImage(view, url, defaultRes, 0, 0);
    }

    /** the same, decoding the picture to about width x height px (0 = the view's size) */
    public void displayImage(ImageView view, String url, int defaultRes, int width, int height) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true);
        if (defaultRes > 0) {
            builder.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes);
        }
        String uri = url;
        if (!TextUtils.isEmpty(uri) && uri.startsWith("/")) {
            uri = "file://" + uri;
        }
        if (width > 0 && height > 0) {
            loader().displayImage(uri, new ImageViewAware(view), builder.build(), new ImageSize(width, height), null, null);
        } else {
            loader().displayImage(uri, view, builder.build());
        }
    }

    /** empties the memory and disk caches */
    public void cleanCache() {
        loader().clearMemoryCache();
        loader().clearDiskCache();
    }
}
