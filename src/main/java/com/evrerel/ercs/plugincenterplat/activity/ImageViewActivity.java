/*
 * Shows the intent's URL array as a black full-screen ViewPager with one ImageView per URL. Each
 * image is loaded through PluginImageManager when the pager builds that page, and tapping any page
 * finishes the activity.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrerel.ercs.plugincenterplat.imageManager.PluginImageManager;

/**
 * Full-screen pager over a plug-in's screenshots (extras "imageStr": the URLs, "showNum": the
 * one shown first); a tap closes it.
 */
public class ImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] urls = getIntent().getStringArrayExtra("imageStr");
        // Without at least one URL there is nothing to page through, so the screen closes before
        // any view is built.
        if (urls == null || urls.length == 0) {
            finish();
            return;
        }
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity is
                // enough to match them.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ImageViewActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                PluginImageManager.from(ImageViewActivity.this).createImage(image, urls[position], -1);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // A dropped page is rebuilt, and its image requested again, when the user swipes
                // back to it.
                container.removeView((View) object);
            }
        });
        // This is set after setAdapter so the page count is known; ViewPager clamps the index, so
        // showNum 5 with 3 URLs opens the last image.
        pager.setCurrentItem(getIntent().getIntExtra("showNum", 0));
        setContentView(pager);
    }
}
