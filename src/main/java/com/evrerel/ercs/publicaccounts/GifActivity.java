package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ant.liao.GifView;
import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gif动画展示的界面
 *
 */
public class GifActivity extends Activity {

    /** 显示Gif动画的控件 */
    private GifView mGif;

    /** Gif动画的资源ID */
    private int mResId;

    /** Gif动画的URL地址 */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_accounts_gif_layout);
        mGif = (GifView) findViewById(R.id.gifview01);
        Bundle extras = getIntent().getExtras();
        mResId = extras.getInt("res_id", 0);
        mUrl = extras.getString("url");
        // A resource ID of 0 means none was passed. When both an ID and a URL are given, the URL
        // is applied second, so its image is the one left showing.
        if (mResId != 0)
            initUI(mResId);
        if (!TextUtils.isEmpty(mUrl))
            initUI(mUrl);
    }

    /**
     * 通过URL设置Gif动画
     *
     * @param url
     */
    private void initUI(String url) {
        InputStream inputStream = null;
        try {
            // The URL is a local file's path or file URI (the chat passes the picture's pic_uri). It
            // is not fetched over the network.
            inputStream = new FileInputStream(Uri.parse(mUrl).getPath());//存放gif文件的地址
            mGif.setGifImage(inputStream);
        } catch (Exception e) {
            // Failures are only logged, and the view is left without an image.
            MyLogger.getLogger("all").e("", e);
        } finally {
            // The stream is null if opening the file failed, so there is nothing to close.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    MyLogger.getLogger("all").e("", e);
                }
        }
    }

    /**
     * 通过资源ID 设置并显示 Gif动画
     *
     * @param resId
     */
    private void initUI(int resId) {
        mGif.setGifImage(resId);
    }

}
