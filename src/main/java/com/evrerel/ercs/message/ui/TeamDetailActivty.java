/*
 * Shows the detail of one team message. onCreate inflates the layout, then initView binds the
 * views and makes the back control finish the screen. initData then reads the title, image URL,
 * content, time in milliseconds, and width and height strings from the launching Intent's extras
 * and fills the views. When an image URL is present, showImage sizes the ImageView to fit the
 * screen width and asks the Universal Image Loader singleton to load the picture.
 */
package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TeamDetailActivty extends Activity{
    private Context mContext;
    private ImageView picture;
    private TextView content;
    private String picUrl;
    private TextView title;
    private TextView creatTime;
    private LinearLayout detailLayout;
    private View mBackBtn;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_team_detail);
        // initView must run first, because initData writes into the views it looks up.
        initView();
        initData();

    }

    private void initView(){
        detailLayout = (LinearLayout)findViewById(R.id.msg_detail_layout);
        title = (TextView)findViewById(R.id.msg_notification_title);
        creatTime = (TextView)findViewById(R.id.msg_creat_time);
        content = (TextView)findViewById(R.id.msg_main_content);
        picture = (ImageView)findViewById(R.id.msg_Tv_picture);
        mBackBtn = findViewById(R.id.msg_tv_notification_detail_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData(){
        Intent intent = getIntent();
        if(intent == null){
            this.finish();
        }
        Bundle bundle = intent.getExtras();
        String Title = bundle.getString("title");
        String img = bundle.getString("img");
        String contentText = bundle.getString("content");
        // getLong returns 0 when the key is absent, so a missing time shows the start of the epoch
        // rather than failing.
        Long time = bundle.getLong("time");
        // Width and height arrive as strings, and Integer.parseInt throws NumberFormatException if
        // either is missing or not a plain integer.
        int width = Integer.parseInt(bundle.getString("width"));
        int height =  Integer.parseInt(bundle.getString("height"));

        title.setText(Title);

        Date date=new Date(time);
        // This local formatter, which adds hours, minutes and seconds, shadows the date-only field
        // of the same name.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        creatTime.setText(sdf.format(date));

        // An empty or null URL hides the image view with GONE, so it takes no space in the layout.
        if(!TextUtils.isEmpty(img)){
            picture.setVisibility(View.VISIBLE);
            showImage(width, height, picture, img);
        }else {
            picture.setVisibility(View.GONE);
        }

        content.setText(contentText);

    }


    public void showImage(int width,int height,ImageView imageView,String original_link){
        // If either dimension is zero, no resizing happens and the view keeps its current layout
        // params, but the image is still loaded.
        if(width != 0 && height != 0){
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int windowWidth = dm.widthPixels;//获取屏幕宽度
            // The available width is the screen width minus twice the value Utility.dip2px returns
            // for 16, the same value used for the left and right margins below. It is clamped at
            // zero so a narrow screen never yields a negative width.
            windowWidth = windowWidth - Utility.dip2px(this,16)*2;
            if(windowWidth <0){
                windowWidth = 0;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(Utility.dip2px(this, 16),Utility.dip2px(this, 17),Utility.dip2px(this, 16),0);
            layoutParams.gravity = Gravity.CENTER;

            int img_width = layoutParams.width;
            // Images wider than the available width keep that width and get a derived height;
            // smaller ones are shown at their given width and height.
            if(width > img_width){
                layoutParams.height = (int)((Float.intBitsToFloat(height)/Float.intBitsToFloat(width))*img_width);
            }else{
                layoutParams.width = width;
                layoutParams.height = height;
            }

            imageView.setLayoutParams(layoutParams);
        }

        // Universal Image Loader's displayImage loads asynchronously and sets the bitmap on the
        // view when ready.
        ImageLoader.getInstance().displayImage(original_link, imageView);
    }

}
