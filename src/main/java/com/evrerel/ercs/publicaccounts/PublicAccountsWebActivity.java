/*
 * Shows a public-account article in a WebView, under a header filled from intent extras: the
 * account name as a back button, the title, the author, the date and an optional source link.
 * onCreate reads the extras, configures the WebView and starts loading the url extra. The shared
 * webviewClient keeps followed links inside the same WebView, toggles the progress bar around each
 * load and, on API 19+, runs script that resizes the page's images. The back key steps through the
 * WebView history before leaving, and onDestroy clears the cache and history.
 */
package com.evrerel.ercs.publicaccounts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.util.MyLogger;

import org.jsoup.helper.StringUtil;

@SuppressLint("SetJavaScriptEnabled")
public class PublicAccountsWebActivity extends Activity {
	
	static MyLogger logger = MyLogger.getLogger("PublicAccountsWebActivity");
    
    private WebView mWebView;
    private ProgressBar mProgressBar;
	private String mWapUrl;
	private TextView mTitleView;
	private TextView mTitle;
	private TextView mAuthor;
	private TextView mTime;
	private TextView mSource_link;
	
	private String pa_uuid;
	private String pa_name;
	private String title;
	private String author;
	private String time;
	private String source_link;
	
	static final float SCALE_MIN = 0.6f;
	static final float SCALE_MAX = 2.0f; 
	static final long CacheMaxSize = 2 * 1024 * 1024;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Must run before setContentView, because the framework rejects window features requested
	    // after content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_public_accounts_web);
		
		Intent intent = getIntent();
		// Any extra that is absent stays null; only time gets an explicit null check below.
		if (intent != null) {
			mWapUrl = intent.getStringExtra("url");
			pa_uuid = intent.getStringExtra("pa_uuid");
			title = intent.getStringExtra("title");
			author = intent.getStringExtra("author");
			time = intent.getStringExtra("time");
			source_link = intent.getStringExtra("source_link");
			pa_name = intent.getStringExtra("pa_name");
		}
		
		logger.d("mWapUrl: " + mWapUrl);

	    mWebView = (WebView) findViewById(R.id.web_content);
	    // A wide viewport with overview mode lays the page out at its declared width and shrinks
	    // it to fit the screen, and turning zoom off stops pinch zooming.
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setUseWideViewPort(true);
	    mWebView.getSettings().setLoadWithOverviewMode(true);
	    mWebView.getSettings().setSupportZoom(false);
	    mWebView.getSettings().setDisplayZoomControls(false);
	    // The client is attached before loadUrl so that the first load already reports its start
	    // and finish to it.
	    mWebView.setWebViewClient(webviewClient);
	    mWebView.loadUrl(mWapUrl);
	    
	    mTitleView = (TextView) findViewById(R.id.tv_web_back);
	    mTitleView.setText(pa_name);
	    mTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title leaves the activity directly and does not step back through
				// the web history, unlike the hardware back key in onKeyUp.
				onBackPressed();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	    mProgressBar = (ProgressBar) findViewById(R.id.title_progress);
	    // Starts visible because the first load was already started above; onPageFinished hides
	    // it.
	    mProgressBar.setVisibility(View.VISIBLE);
	    
	    mTitle = (TextView) findViewById(R.id.title_web);
	    mTitle.setText(title);
	    
	    mAuthor = (TextView) findViewById(R.id.author_web);
	    mAuthor.setText(author);
	    
	    mTime = (TextView) findViewById(R.id.time_web);
	    // When the extra is missing, the text view keeps whatever the layout gives it.
	    if (time != null) {
	        // only the date part (yyyy-MM-dd) is shown
	        mTime.setText((time.length() > 10) ? time.substring(0, 10) : time);
	    }
	    
		mSource_link = (TextView) findViewById(R.id.tv_source_link);
		// The link is shown only when source_link has non-whitespace text; otherwise the view
		// keeps its layout visibility and gets no click handler.
		if (!(StringUtil.isBlank(source_link))) {
			mSource_link.setVisibility(View.VISIBLE);
			mSource_link.setText(Html.fromHtml("<a href=\"" + source_link + "\">查看原文</a>"));
			// The click handler fires an ACTION_VIEW intent for the raw source_link, so the system
			// picks the app that handles that URI.
			mSource_link.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Intent intent = new Intent();
					 intent.setData(Uri.parse(source_link));
					 intent.setAction("android.intent.action.VIEW");
					 startActivity(intent);
				 }
			});
		}
	}

	@Override
    protected void onDestroy() {
        logger.v("onDestory...start");
        super.onDestroy();
        // The WebView is cleared and destroyed after super.onDestroy; clearCache(true) removes the
        // disk cache as well as the memory cache.
        if (mWebView != null) {
        	mWebView.clearCache(true);
        	mWebView.clearHistory();
        	mWebView.destroy();
        }
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		logger.v("keycode: " + keyCode);
	    boolean handle; 

	    // Only KEYCODE_BACK is intercepted; every other key goes straight to the Activity default.
	    switch (keyCode){
	    case KeyEvent.KEYCODE_BACK:
	    	if (this.mWebView.canGoBack()) {
	    		this.mWebView.goBack(); 
	    		logger.d("Go back!");
	    		handle = true;
	    		break;
	    	}
	    	// no web history left: fall through to the default handling
	    default:
	    	handle = super.onKeyUp(keyCode, event);
			break;
	    }
	    
	    return handle;
	}

	/**
	 * Created as a field initializer, so it already exists when onCreate attaches it, and it
	 * reaches the activity's views through the outer instance.
	 */
	private WebViewClient webviewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.v("shouldOverrideUrlLoading...start, url: " + url);

			// Returning true tells the WebView that the client handled the URL, so the client
			// loads it itself and mWapUrl follows the latest page.
			mWapUrl = url;
			mWebView.loadUrl(mWapUrl);
			return true;
	    }

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the bar after every load; on API 19+ the branch below sets GONE again after
			// injecting the script.
			setTitleProgressBarVisibility(false);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int imgwidth = dm.widthPixels;
                float density = dm.density;
                logger.e(String.valueOf(density));
                // Passes the screen width in pixels to the page's AutoResizeImage function for
                // each img element, so on a 1080-pixel-wide screen every image gets
                // AutoResizeImage(1080,0,img); the SDK level is written into the script as a
                // literal, which is at least 19 inside this branch.
                mWebView.loadUrl("javascript:(function(){" +
                        "var objs = document.getElementsByTagName(\"img\"); " +
                        "for(var i=0;i<objs.length;i++) {" +
                        "if(" + android.os.Build.VERSION.SDK_INT + ">=19){AutoResizeImage(" + imgwidth + ",0,objs[i]);}}})()");
                super.onPageFinished(view, url);
				mProgressBar.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Also fires for loads started from shouldOverrideUrlLoading, so the bar reappears for
			// each followed link.
			setTitleProgressBarVisibility(true);
		}

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        logger.v("onReceivedError, errorCode: " + errorCode);
	        
	        switch (errorCode) {
	        default: {
	        	super.onReceivedError(view, errorCode, description, failingUrl);
	        }
	        }
	    }

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			//这里选择resend，即webview会重新提交表单数据
			resend.sendToTarget();
		}
	};

    /**
     * GONE removes the bar from the layout rather than just hiding it.
     */
    void setTitleProgressBarVisibility(boolean visibility) {
        mProgressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);

    }
    
    Toast toast;
    
}
