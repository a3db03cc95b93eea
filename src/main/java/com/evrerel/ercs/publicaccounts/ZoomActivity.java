/*
 * Full-screen image viewer that show() starts with a Uri stored under KEY. onCreate finishes at
 * once when the extra is missing. Http and https URIs are handed to ImageManager, file URIs are
 * set directly on the view, and any other scheme leaves the view empty. Tapping the image closes
 * the screen.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.imageloader.ImageManager;

public class ZoomActivity extends Activity {
    private static final String KEY = "_k_u";
    private ImageView  mImageView;
    private Uri        mPictureUri;
    private View       mProgressBar;

    public static void show(Context context,Uri uri){
        Intent intent = new Intent(context, ZoomActivity.class);
        intent.putExtra(KEY, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_layout);
        // The layout's image_content view has to be a MultiImageView, or this cast throws at
        // startup.
        mImageView = (MultiImageView) findViewById(R.id.image_content);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mProgressBar = findViewById(R.id.progress_download);
        mProgressBar.setVisibility(View.GONE);

        Intent i = getIntent();
        Parcelable p = i.getParcelableExtra(KEY);
        // Without a Uri there is nothing to show, so the screen closes before any scheme checks
        // run.
        if(i == null || p == null){
            finish();
            return;
        }
        mPictureUri = (Uri) p;
        String scheme = mPictureUri.getScheme();
        // equalsIgnoreCase is called on the constants, so a Uri without a scheme returns null here
        // and simply matches neither branch.
        if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)){
            ImageManager.from(this).displayImage(mImageView,mPictureUri.toString(),-1);
        }else if("file".equalsIgnoreCase(scheme)){
            mImageView.setImageURI(mPictureUri);
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
