/*
 * Shows a contact's avatar as a screen-wide square, starting from a placeholder image that
 * ContactInfo.getAvatarBitmap is handed along with the photoUrl and name extras. Dragging
 * horizontally moves the image by changing its left margin. Releasing after a drag slides it back
 * to its start over 200 ms, while releasing at the exact x where the touch began closes the
 * screen. firstX, lastX and animation carry state between successive touch events.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.view.photoview.RoundImageView;

public class InfoHead extends Activity {

    float firstX, lastX;
    TranslateAnimation animation;
    private RoundImageView imageView;
    private int screenWidth, screenHeight;
    private Activity mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_head);
        final Intent intent = getIntent();
        mContext = this;
        String avatar = intent.getStringExtra("photoUrl");
        String name = intent.getStringExtra("name");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        imageView = new RoundImageView(this);
        // The image is added with width and height both equal to the screen width, giving a
        // square. The value is also passed to setRectAdius as it stands.
        imageView.setRectAdius(screenWidth);
        LinearLayout ll = (LinearLayout) findViewById(R.id.llayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        ll.setLayoutParams(lp);
        ll.addView(imageView, screenWidth, screenWidth);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.public_avatar_s);

        ContactInfo.getAvatarBitmap(imageView, avatar, name);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Cancelling a running return animation lets a new drag start from the current margin.
            lastX = firstX = event.getX();
            if (animation != null)
                animation.cancel();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // dx is the finger's movement since the last event, with the sign flipped. For
            // example, lastX 300 and a new x of 250 give dx 50, so leftMargin drops by 50 and the
            // image follows the finger 50 px to the left.
            int dx = (int) (lastX - event.getX());
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
                    .getLayoutParams();
            params.leftMargin -= dx;
            imageView.setLayoutParams(params);
            lastX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Exact float equality means any horizontal movement, however small, counts as a drag
            // rather than a tap.
            if (event.getX() == firstX) {
                mContext.finish();
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
                        .getLayoutParams();
                int start = params.leftMargin;
                // Translating by -start undoes the drag visually. For example, a leftMargin of
                // -120 animates by +120, bringing the image back to its resting place.
                animation = new TranslateAnimation(0, -start, 0, 0);
                animation.setDuration(200);
                animation.setFillAfter(true);
                animation.setFillBefore(true);
                animation.setFillEnabled(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // The animation is cleared before the margin is reset. Because fillAfter
                        // keeps the translation applied, resetting the margin while it is still
                        // held would shift the image a second time by the same amount.
                        imageView.clearAnimation();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        params.leftMargin = 0;
                        imageView.setLayoutParams(params);
                    }
                });
                imageView.startAnimation(animation);
            }
        }
        // Returning true for every event keeps MOVE and UP events coming after a DOWN.
        return true;
    }

}
