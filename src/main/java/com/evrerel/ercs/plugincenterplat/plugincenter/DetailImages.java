/*
 * Builds a plugin screenshot strip by adding ImageViews to a caller-supplied LinearLayout and
 * loading each URL through PluginImageManager on one background thread shared by all instances.
 * Image height is the strip height minus 20dp above and below, and image width scales that height
 * by the screen's width-to-height ratio. One or two images are sized from the screen width. Three
 * or more get fixed-size views with 6dp gaps and layout padding, and tapping one opens
 * ImageViewActivity at that image. With no URLs nothing is added.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.activity.ImageViewActivity;
import com.evrerel.ercs.plugincenterplat.imageManager.PluginImageManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DetailImages {
    private LinearLayout layout;
    private Activity context;

    private int topHeight;
    private int images_number;
    private int height;
    private int leftMargain;
    private int betweenMargain;

    /**
     * Static and single-threaded, so image loads from every instance share one worker and run one
     * at a time.
     */
    static Executor executor = Executors.newSingleThreadExecutor();

    public DetailImages(Activity context,LinearLayout layout,int images_number,int height) {
        this.context = context;
        this.layout = layout;
        this.images_number = images_number;
        this.height = height;
        // The dp margins are converted to pixels once, using this activity's density.
        topHeight = dip2px(context,20);
        leftMargain = dip2px(context,16);
        betweenMargain = dip2px(context,6);
    }

    public void createImages(final String[] url) {

        // Example: height 400px at density 2 gives topHeight 40 and imageHeight 320; on a
        // 1080x1920 screen imageWidth is 320*1080/1920 = 180. Multiplying before dividing keeps
        // the integer result from collapsing to zero.
        int imageHeight = height - 2 * topHeight;
        int  imageWidth = imageHeight * DetailImages.getScreenWidth(context) / DetailImages.getScreenHeight(context);

        // The view is built but never added or loaded, so an empty array leaves the layout
        // unchanged.
        if (url.length == 0) {
            //无图片
            ImageView image0 = new ImageView(context);
            int width = DetailImages.getScreenWidth(context);
            ViewGroup.LayoutParams params0 = new ViewGroup.LayoutParams(
                    width,
                    height - 2 * topHeight);
            image0.setLayoutParams(params0);

        } else if (url.length == 1) {
            //1个图片
            ImageView image0 = new ImageView(context);
            int width = DetailImages.getScreenWidth(context);
            // One image spans the full screen width, while the bitmap is requested at the
            // imageWidth by imageHeight computed above.
            ViewGroup.LayoutParams params0 = new ViewGroup.LayoutParams(
                    width,
                    height - 2 * topHeight);
            image0.setLayoutParams(params0);

            PluginImageManager.from(context).createImage(executor,image0, url[0], imageWidth, imageHeight, -1);
            layout.addView(image0);

        } else if (url.length == 2) {
            //2个图片
            for (int j = 0; j < 2; j ++) {
                final ImageView image0 = new ImageView(context);
                int width = DetailImages.getScreenWidth(context);
                // Each of two images takes half the screen width; plain ViewGroup params carry no
                // margins, and these images get no tap listener.
                ViewGroup.LayoutParams params0 = new ViewGroup.LayoutParams(
                        width/2,
                        imageHeight);

                image0.setLayoutParams(params0);

                PluginImageManager.from(context).createImage(executor,image0, url[j], imageWidth, imageHeight, -1);

                layout.addView(image0);
            }

        } else {
            //多张图片
            for (int i = 0; i < url.length; i ++) {
                ImageView image1 = new ImageView(context);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        imageWidth,
                        imageHeight);

                // Every image, the first included, gets the 6dp left gap.
                params1.leftMargin = betweenMargain;

                image1.setLayoutParams(params1);

                PluginImageManager.from(context).createImage(executor,image1, url[i], imageWidth, imageHeight, -1);

                layout.addView(image1);

                // A final copy of the loop index, so the listener opens the gallery at the tapped
                // image.
                final int number = i;

                //点击图片放大画廊
                image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context,ImageViewActivity.class);
                        // NEW_TASK is set, even though the start comes from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The whole URL array goes to the gallery, with showNum as the starting
                        // index.
                        intent.putExtra("imageStr",url);
                        intent.putExtra("showNum",number);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.pt__push_left_in,
                                R.anim.pt__push_left_out);
                    }
                });
            }
            // Padding of 10dp on the left and 16dp on the right is set only in the case of three
            // or more images.
            layout.setPadding(dip2px(context,10),
                    0,
                    dip2px(context,16),0);
        }
    }

    /**
     * Adding 0.5 before the cast rounds positive values to the nearest pixel: 20dp at density
     * 2.625 is 52.5, plus 0.5 gives 53.
     */
    public static int dip2px(Context context,float dipValue){
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue*density+0.5f);
    }

    /**
     * The inverse of dip2px with the same rounding: 53px at density 2.625 is about 20.19, plus 0.5
     * gives 20.
     */
    public static int px2dip(Context context,float pxValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取屏幕的宽度px
     *
     * @param context 上下文
     * @return 屏幕宽px
     */
    public static int getScreenWidth(Context context) {
        // Fills a fresh DisplayMetrics from the default display on each call instead of caching
        // the value.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获取屏幕高度
     *
     * @param context 上下文
     * @return 当前屏幕高度px
     */
    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
}
