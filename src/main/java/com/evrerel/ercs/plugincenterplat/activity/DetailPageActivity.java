/*
 * Shows one plugin's detail screen and drives its download, install, upgrade and launch from a
 * single button. onCreate reads the PluginInfo and mode string from the launching intent. It fills
 * in the text, icon and preview images, and picks the button's first look from whether the APK
 * file is stored and whether the package is installed. The button's view tag holds the current
 * download state: the IDownloadCallback methods write it as a download moves on, and
 * MyDownListener reads it to decide whether a click starts, restarts or cancels a download or
 * installs the file. onStart reattaches the callback to any task already running for the plugin's
 * URL. In upgrade mode a queued handler message starts the download once onCreate has returned.
 */
package com.evrerel.ercs.plugincenterplat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.download.PluginDownloadSDK;
import com.evrerel.ercs.plugincenterplat.imageManager.PluginImageManager;
import com.evrerel.ercs.plugincenterplat.plugincenter.DetailImages;
import com.evrerel.ercs.plugincenterplat.plugincenter.ImageGroup;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.plugincenterplat.plugincenter.SafRCSFrameworkDB;
import com.evrerel.ercs.util.Constants;
import com.evrerel.ercs.util.FileUtility;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.download.IDownloadCallback;
import com.evrerel.ercs.util.download.TaskPool;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class DetailPageActivity extends Activity {

	private static final String TAG = "DetailPageActivity";
	private MyLogger logger = MyLogger.getLogger(TAG);

	private TextView detail_titleTextView;
	private ImageButton bt_down;
	private TextView bt_down_text;
	private TextView tv_size;
	private TextView tv_version;
	private TextView desc_short;
	private TextView desc_detail;
	private TextView logotext;
	private TextView tv_down;
	private TextView plugin_introduce;
	public ImageView iv_logo;
	private Context mContext;
	private PluginDownloadSDK mDownloadSDK;
	private PluginInfo mInfo;
	private String size;
	private String pluginName;
	private ImageView imageView_arrow_detail;
	private String downloadOrUpgrade;
	private String versionDescription;
	
	private List<View> pageViews;
	private LinearLayout[] layouts;
	private ViewPager basePager;
	private int image_number;
	public int i;
	public String[] m;
	private LinearLayout imagesLayout;
	public ImageView[] iv;
	ImageGroup images;
	BigDecimal b;
	BigDecimal b1;
	BigDecimal b2;
	Bitmap[] bp;
	private ImageView mImageView;
	int height;
	private Button bt_yes;
	private Button bt_open;
	private TextView user_number;
	private Intent intent;
	private File apkFile;
	SafRCSFrameworkDB mSafRCSFrameworkDB;
	private TextView mTextView;
	
	/**
	 * Values stored as the download button's tag; the callbacks write them and MyDownListener
	 * compares against them, so each must stay distinct.
	 */
	private final int DOWNLOAD_STATE_INIT = 0;
	private final int DOWNLOAD_STATE_PENDING = 1;
	private final int DOWNLOAD_STATE_DOWNLOADING = 2;
	private final int DOWNLOAD_STATE_FINISH = 3;
	private final int DOWNLOAD_STATE_CANCEL = 4;
	private final int DOWNLOAD_STATE_PAUSE = 5;
	private final int DOWNLOAD_STATE_ERROR = 6;
	private final int ShortShowDesc = 60;
	IDownloadCallback mainPageDownloadCallback;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plugincenter_videodirect);
		
        Intent updateHintIntent = this.getIntent();
        // The launching intent must carry a PluginInfo under "data" and a mode string under
        // "download_or_upgrade"; both are dereferenced here and in onResume without null checks.
        mInfo = updateHintIntent.getParcelableExtra("data");

		if (mSafRCSFrameworkDB == null) {
			mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(this);
		}
		
        downloadOrUpgrade = updateHintIntent.getStringExtra("download_or_upgrade");
        MyLogger.getLogger("all").i("downloadOrUpgrade is "+downloadOrUpgrade);
        MyLogger.getLogger("all").i("mInfo is" + mInfo.toString());

		mContext = this;
		mDownloadSDK = PluginDownloadSDK.getInstance(this);
		detail_titleTextView = (TextView) findViewById(R.id.plugin_detail_title);
		bt_down = (ImageButton) findViewById(R.id.plugin_bt_down);
		bt_down_text = (TextView) findViewById(R.id.plugin_bt_down_text);
		tv_size = (TextView) findViewById(R.id.plugin_tv_size);
		tv_version = (TextView) findViewById(R.id.plugin_tv_version);
		desc_short = (TextView) findViewById(R.id.plugin_desc_short);
		desc_detail = (TextView) findViewById(R.id.plugin_desc_detail);
		logotext = (TextView) findViewById(R.id.plugin_app_logotext);
		tv_down = (TextView) findViewById(R.id.plugin_tv_down);
		plugin_introduce = (TextView)findViewById(R.id.plugin_introduce);
		plugin_introduce.getPaint().setFakeBoldText(true);
		imageView_arrow_detail = (ImageView) findViewById(R.id.imageView_arrow_detail);// 展开箭头
		iv_logo = (ImageView) findViewById(R.id.plugin_app_logo);
		size = mInfo.getPluginSize();
		// The size is read as a kilobyte count and turned into a K, M or G label by getDescSize.
		tv_size.setText(getDescSize(size));
		tv_version.setText(getShortVersion(mInfo.getPluginVersionName()));
		user_number = (TextView) findViewById(R.id.user_number);
		user_number.setText("共232位同事在使用");
		user_number.setVisibility(View.GONE);
		pluginName = mInfo.getPluginName();
		logotext.setText(pluginName);
		if("".equals(mInfo.getPluginDescShort().trim())){  //字段可能只含空格
			desc_short.setVisibility(View.GONE);
		}else {
			desc_short.setText(mInfo.getPluginDescShort());
		}
		desc_detail.setText(mInfo.getPluginDescDetail());
		// Posted so the line count is read after the text has been laid out; before layout
		// getLineCount returns 0 and the arrow would always be hidden.
		desc_detail.post(new Runnable() {
			public void run() {
				int lines = desc_detail.getLineCount();
				// 默认最多行
				if (lines <= 3) {
					imageView_arrow_detail.setVisibility(View.GONE);
				} else {
					// One DescClick instance serves both the text and the arrow, so tapping either
					// flips the same expanded flag.
					DescClick cc = new DescClick(imageView_arrow_detail,desc_detail);
					desc_detail.setOnClickListener(cc);
					imageView_arrow_detail.setOnClickListener(cc);
					desc_detail.setMaxLines(3);
				}
			}
		});
		
		PluginImageManager.from(mContext).createImage(iv_logo,mInfo.getPluginInstalledIconUrl(), -1);
		
		bt_down.setOnClickListener(new MyDownListener());
		// 给下载按钮赋予不同的初始值 以便点击时能判断是何种状态
		bt_down.setTag(DOWNLOAD_STATE_INIT);
		boolean is_exist = false;
   		// fileExists only checks the path; the SDK call then checks the stored file for this
   		// plugin, and only its answer switches the button to the install look.
   		if (mDownloadSDK != null && fileExists()) {
   			is_exist = mDownloadSDK.isFileExists(mInfo, SafRCSFrameworkDB.PLUGIN_ICON_TYPE_APK_FILE, true);
   		}
   		if (is_exist) {
			tv_down.setVisibility(View.GONE);
			bt_down.setImageResource(R.drawable.application_btn_install);
			bt_down_text.setVisibility(View.VISIBLE);
		}else{
			tv_down.setVisibility(View.VISIBLE);
			tv_down.setText(R.string.download);
		}
   		
   		// downloadOrUpgrade must be non-null here. In upgrade mode the message is handled only
   		// after onCreate returns, so an installed plugin's stored file is deleted below before the
   		// download it triggers begins.
   		if(downloadOrUpgrade.equals("upgrade")){
   			Message msg = new Message();
   			Bundle data = new Bundle();
   			data.putString("download_or_upgrade", "upgrade");
   			msg.setData(data);
				mUIHandler.sendMessage(msg);
   			if(PackageUtil.isComponentsInstalled(mContext, mInfo.getPluginPackage())) // 判断插件是否已安装
			{
   				//如果有文件，就先删除文件
   				File file = new File(PluginDownloadSDK.getWholeFilePath(mContext, mInfo));
   		        if(file.exists()){
   		        	FileUtility.deleteFile(file); 
   		        }
   			}
   		}else if(downloadOrUpgrade.equals("view")){
   			// In view mode an installed plugin keeps the same install image either way; only the
   			// label differs, upgrade when a newer version exists and open otherwise.
   			if(PackageUtil.isComponentsInstalled(mContext, mInfo.getPluginPackage())){
   				if(mInfo.isHasUpdate(mContext)){
   					tv_down.setVisibility(View.GONE);
   					bt_down.setImageResource(R.drawable.application_btn_install);
   					bt_down_text.setVisibility(View.VISIBLE);
   					bt_down_text.setText("升级");
   				}else {
   					tv_down.setVisibility(View.GONE);
   					bt_down.setImageResource(R.drawable.application_btn_install);
   					bt_down_text.setVisibility(View.VISIBLE);
   					bt_down_text.setText("打开");
				}
			}
   		}
   		
		// Records a flag in the private preferences file whenever the plugin's package is found
		// installed; commit writes it synchronously.
		if (PackageUtil.isComponentsInstalled(mContext, mInfo.getPluginPackage())) // 判断插件是否已安装
		{
			SharedPreferences sp = mContext.getSharedPreferences("1",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("an", "true");
			editor.commit();
		}

		detail_titleTextView.setOnClickListener(new MyBackListener());
		LinearLayout layout = (LinearLayout)findViewById(R.id.plugin_images_layout);
		DetailImages images = new DetailImages(this, layout, 3, getResources().getDimensionPixelSize(R.dimen.plugin_app_preview_image_height));
		
		// The preview image URLs arrive as one comma-separated string, split here into one entry
		// per image.
		String url[] = mInfo.getPluginDescImgUrl().split(",");
		images.createImages(url);
	}
	
	private static String getShortVersion(String version) {
	      try{
	      if(null != version && !"".equals(version)){
	          int indexFirstNumber = 0;
	          for(int i = 0; i < version.length(); i ++){
	              char c = version.charAt(i);
	              if(c >= '0' && c <= '9'){
	                  indexFirstNumber = i;
	                  break;
	              }  
	          }
	          String sversion =  version.substring(indexFirstNumber);
	          if(sversion.length() > 8){
	              sversion = sversion.substring(0, 8);
	          }
	          if(sversion.endsWith(".")){
	              sversion = sversion.substring(0, sversion.lastIndexOf("."));
	          }
	          version = "V" + sversion;
	      }else {
	          version = "";
	      }
	      } catch(Exception e){
	      }
	      return version;
	  }

	/**
	 * Parses the size as kilobytes and labels it K below 1024, M below 1024*1024 and G from there
	 * on, with at most two decimals. For example "2560" gives 2560/1024 = 2.5, shown as "2.5M";
	 * "3145728" gives 3, shown as "3G". Non-numeric text, or null, which throws in trim, is
	 * returned as it came.
	 */
	private String getDescSize(String size){
		DecimalFormat df = new DecimalFormat("#.##");
		Long sizeKb = Long.valueOf(0);
		try{
			sizeKb = Long.valueOf(size.trim());
		}catch(Exception | Error e){
			return size;   // 非数字时原样返回
		}
		if(sizeKb < (1024*1024) && sizeKb >= 1024){
			String sizeText = df.format(sizeKb/1024.0);
			// 只去掉小数部分末尾的零
			if(sizeText.contains(".")){
				if(sizeText.endsWith("00")){
					sizeText = sizeText.substring(0, sizeText.length()-4);
				}else if (sizeText.endsWith("0")) {
					sizeText = sizeText.substring(0, sizeText.length()-2);
				}
			}
			size = (sizeText)+"M";
		}else if(sizeKb < 1024){
			// Appends to the original, untrimmed text, so surrounding spaces survive; negative
			// values also land here, e.g. "-5" becomes "-5K".
			size = size+"K"; 
		}else{
			String sizeText = df.format(sizeKb/1024.0/1024.0);
			if(sizeText.contains(".")){
				if(sizeText.endsWith("00")){
					sizeText = sizeText.substring(0, sizeText.length()-4);
				}else if (sizeText.endsWith("0")) {
					sizeText = sizeText.substring(0, sizeText.length()-2);
				}
			}
			size = (sizeText)+"G";
		}
		return size;
	}
	
	/**
	 * Depends on height set by fitScreen; before that call height is 0 and so is the result.
	 */
	private int getImageLayoutHeight(){
		return (int) (height*0.45);
	}
	
	/**
	 * Sizes the logo, image and recommendation areas to 15, 45 and 40 percent of the screen height
	 * left after 60 dp and the status bar. If dip2px gives 180 and the bar is 75 px, a 1920 px
	 * screen leaves 1665, so the areas get 249, 749 and 666 px.
	 */
	public void fitScreen(){

		int width = ImageGroup.getScreenWidth(mContext);
		height = ImageGroup.getScreenHeight(mContext);

		// Fallback status bar height in pixels, kept when the reflective lookup below fails.
		int sbar = 20;
		try{   
			// Reads the framework's internal status_bar_height resource id by reflection and
			// resolves it to pixels; any failure is logged and the fallback stays.
			Class<?> c = Class.forName("com.android.internal.R$dimen");   
		    Object obj = c.newInstance();   
		    Field field = c.getField("status_bar_height");   
		    int x = Integer.parseInt(field.get(obj).toString());   
		    sbar = getResources().getDimensionPixelSize(x);   
		}   
		catch(Exception e1){   
		    MyLogger.getLogger("all").e("", e1);
		}   
		height -= ImageGroup.dip2px(mContext, 60)+sbar;
		RelativeLayout logo = (RelativeLayout) findViewById(R.id.plugin_app_logo_layout);
		LinearLayout images = (LinearLayout) findViewById(R.id.plugin_images_layout);
		LinearLayout recomment = (LinearLayout) findViewById(R.id.plugin_recomment_layout);

		logo.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (height*0.15)));
		images.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (height*0.45)));
		recomment.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (height*0.4)));
	}

	/**
	 * Decodes in two passes: the first only fills outWidth and outHeight, which pick a sample size
	 * for a 480x800 target, and the second decodes the pixels at that reduced size.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, 480, 800);

		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Takes the smaller of the rounded height and width ratios, so the side closest to its target
	 * decides. For example a 960x3200 image against 480x800 gives ratios 4 and 2 and returns 2.
	 * When the image already fits within both bounds, the starting value 4 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) { 

		final int height = options.outHeight; 



		final int width = options.outWidth; 



		int inSampleSize = 4;

		if (height > reqHeight || width > reqWidth) { 



			final int heightRatio = Math.round((float) height

					/ (float) reqHeight); 



			final int widthRatio = Math.round((float) width 

					/ (float) reqWidth); 



			inSampleSize = heightRatio < widthRatio ? heightRatio 

					: widthRatio;  } 

		return inSampleSize; 
	}

	private void getDescriptionImage(ImageView view, final int i){
		m = mInfo.getPluginDescImgUrl().split(",");
		if("".equalsIgnoreCase(m[i])){
		}
	}

	private void isWaitToExecutor(){
		mInfo.getPluginActionName();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, not only the first, so the button catches up with a
		// download that moved on while the screen was hidden.
		checkDownload(false);
	}

	@Override
	protected void onResume() {
		logger.d("onResume begin");
		super.onResume();
    // Outside view mode the screen closes itself with a slide animation once the package is
    // installed and has no update.
    if(!downloadOrUpgrade.equals("view") && !mInfo.isHasUpdate(mContext)) // 非查看模式下，插件已安装且无更新时直接关闭
    {
   if(PackageUtil.isComponentsInstalled(mContext, mInfo.getPluginPackage())){
       this.finish();
       this.overridePendingTransition(R.anim.pt__push_right_in,R.anim.pt__push_right_out);
   }
    }

		UEProbAgent.onResume(this);
  }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * 检查该插件的下载情况，如果已下载，则进入“下载完成”状态。<br>
	 * 反之，如果正在下载，则进入“正在下载”状态。
	 * 
	 * @param isClick
	 *            参数为true代表的是对下载按钮有点击操作
	 */
  private boolean checkDownload(boolean isClick) {
    // Returns true only when a click found a verified stored file and handed it to the installer;
    // false tells MyDownListener to start a download.
    MyLogger.getLogger("all").d("checkDownload()...pluginInfo is : " + mInfo);

    boolean b = false;
    try {
      if (mInfo == null) {
        throw new NullPointerException("The Plugin instance (pluginInfo mInfo) is null.");
      }
      String fileName = PluginDownloadSDK.getWholeFilePath(mContext, mInfo);
      // A click with the file present installs it; a click without the file falls to the else
      // branch, where the isClick test skips everything and false is returned.
      if (fileExists() && isClick) {
   if(mDownloadSDK.isFileExists(mInfo, SafRCSFrameworkDB.PLUGIN_ICON_TYPE_APK_FILE, true))
   {
     startInstallation(fileName);
     b = true;
   }
   else
   {
     b = false;
   }
      } else {
        // Without a click, a task already pooled under the plugin's URL is taken over: its old
        // listeners are dropped so this screen's callback receives the updates, and its current
        // state is replayed once onto the button.
        if (!isClick && TaskPool.downloadTaskPool.containsKey(mInfo.getPluginUrl())) {
          DownloadTask task = TaskPool.downloadTaskPool.get(mInfo.getPluginUrl());
          int state = task.getDownloadState();

          task.clearDownloadListener();
          if (state == DownloadTask.DownloaderState.PENDING) {
            mDownloadCallback.onPrepareDownload(fileName, 0);
            task.addDownloadCallback(mDownloadCallback);
          } else if (state == DownloadTask.DownloaderState.DOWNLOADING) {
            // Replays progress as 0 of 100, so the label shows 0% until the task's next real
            // update.
            mDownloadCallback.onDownloadProgress(fileName, 0, 100);
            task.addDownloadCallback(mDownloadCallback);
   } else if (state == DownloadTask.DownloaderState.DOWNLOAD_CANCELLED) {
              mDownloadCallback.onDownloadCancelled(fileName, 0);
              task.addDownloadCallback(mDownloadCallback);
            } else if (state == DownloadTask.DownloaderState.DOWNLOAD_ERROR) {
              mDownloadCallback.onError(fileName);
              task.addDownloadCallback(mDownloadCallback);
          } else if (state == DownloadTask.DownloaderState.DOWNLOAD_FINISHED) {
            // A finished task is not re-registered, and the replay passes 0 as its state code.
            mDownloadCallback.onFinishDownload(fileName, 0);
          }
        }
      }
    } catch (Exception e) {
      MyLogger.getLogger("all").e("", e);
    }
    return b;
  }
	@Override
	protected void onPause() {
		super.onPause();
		UEProbAgent.onPause(this);
	}

	/**
	 * Updates the button image, tag and label for each download event; the tag written here
	 * decides what the next click does.
	 */
	private IDownloadCallback mDownloadCallback = new IDownloadCallback() {
		public void onPrepareDownload(String filePath, int progress) {
			// 中间需要插入一个等待下载的过程
			bt_down_text.setVisibility(View.GONE);
			bt_down.setVisibility(View.VISIBLE);
			bt_down.setImageResource(R.drawable.application_btn_suspend);
			bt_down.setTag(DOWNLOAD_STATE_PENDING);
			tv_down.setVisibility(View.VISIBLE);
			// Shows the progress argument as a percentage. The replay from checkDownload passes 0.
			tv_down.setText(progress+"%");
		}

		public void onFinishDownload(String filePath, int stateCode) {
			// Acts only when stateCode is 200. Any other value, such as the 0 passed by checkDownload,
			// leaves the screen unchanged.
			if(stateCode == Constants.RESULT_OK){
				bt_down.setVisibility(View.VISIBLE);
				bt_down.setImageResource(R.drawable.application_btn_install);

				bt_down_text.setVisibility(View.VISIBLE);
				bt_down_text.setText("安装");
				bt_down.setTag(DOWNLOAD_STATE_FINISH);
				tv_down.setVisibility(View.GONE);

				if (mSafRCSFrameworkDB == null) {
					mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
				}

				// Records the downloaded file path with the plugin's latest version before the
				// installer is launched.
				mSafRCSFrameworkDB.updateDownloadFileInfo(mInfo.getPlugincode(), filePath, mInfo.getPluginVersionLatest());
				startInstallation(filePath);
			}
			
		}

		public void onError(String msg) {
			bt_down_text.setVisibility(View.GONE);
			bt_down.setVisibility(View.VISIBLE);

			// The start image with the ERROR tag makes the next click restart the download.
			bt_down.setImageResource(R.drawable.application_btn_start);
			
			   bt_down.setTag(DOWNLOAD_STATE_ERROR);
	            tv_down.setVisibility(View.VISIBLE);
			    tv_down.setText("下载失败");
		}

		public void onDownloadProgress(String actionName, int progress,int total) {
			bt_down.setVisibility(View.VISIBLE);
			bt_down.setImageResource(R.drawable.application_btn_suspend);
			
		    bt_down.setTag(DOWNLOAD_STATE_DOWNLOADING);
		    tv_down.setVisibility(View.VISIBLE);
			// Integer percent: 30 of 120 gives 3000/120 = 25%; total must be nonzero.
			String msg = (progress * 100 / total) + "%";
			tv_down.setText(msg);
		}

		public void onDownloadCancelled(String actionName, int progress) {
			bt_down_text.setVisibility(View.GONE);
			bt_down.setVisibility(View.VISIBLE);

			bt_down.setImageResource(R.drawable.application_btn_start);

			// The CANCEL tag makes the next click start the download again, which is why the label
			// offers to continue.
			bt_down.setTag(DOWNLOAD_STATE_CANCEL);
            tv_down.setVisibility(View.VISIBLE);
		    tv_down.setText("继续");
		}
	};

	public class MyDownListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			 // An installed, up-to-date plugin is opened through the implicit action named after
			 // its package plus ".RCSEntryAction"; otherwise the tag set by the callbacks picks
			 // the step.
			 if(PackageUtil.isComponentsInstalled(mContext,mInfo.getPluginPackage()) && !mInfo.isHasUpdate(mContext))
			{
       Intent intent =new Intent(mInfo.getPluginPackage()+".RCSEntryAction",null);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(intent);
			 }else{
				// The tag is an Integer because onCreate sets INIT before any click; a PENDING tag
				// matches no branch, so clicks while waiting do nothing.
				int tag = (Integer) v.getTag();
				if (tag == DOWNLOAD_STATE_INIT) {
					try {
						// Tries the stored file first; a download starts only when checkDownload
						// reports that nothing was installed.
						if(!checkDownload(true)){  
							mDownloadSDK.startDownload(mInfo, true, SafRCSFrameworkDB.PLUGIN_ICON_TYPE_APK_FILE, mDownloadCallback);
						}
					} catch (Exception e) {
						MyLogger.getLogger("all").e("", e);
					}
				} else if (tag == DOWNLOAD_STATE_CANCEL
						|| tag == DOWNLOAD_STATE_PAUSE
						|| tag == DOWNLOAD_STATE_FINISH
						|| tag == DOWNLOAD_STATE_ERROR) {
					try {
						mDownloadSDK.startDownload(mInfo, true,SafRCSFrameworkDB.PLUGIN_ICON_TYPE_APK_FILE, mDownloadCallback);
					} catch (Exception e) {
						MyLogger.getLogger("all").e("", e);
					}
				} else if (tag == DOWNLOAD_STATE_DOWNLOADING) {
					
					DownloadTask task = TaskPool.getDownloadTask(mInfo.getPluginUrl());

					if (task != null) {
						// Only a task that is not already cancelled gets cancelled; the button
						// itself is not changed here.
						if (!task.isCancelled()) {
							task.cancel(true);
						}
					}
				}
			}
		}
	}

	public class MyBackListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			DetailPageActivity.this.finish();
		}
	}

	public class MyUpgradeListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			MyLogger.getLogger("all").i("will up up up!!!");
		}
		
	}

	/**
	 * Opens the system installer on the APK through an ACTION_VIEW intent with the package-archive
	 * MIME type, passing the plugin code as an extra; NEW_TASK lets it start in its own task.
	 */
	void startInstallation(String apkPath) {
		MyLogger.getLogger("all").v("正在安装");
			File apkFile = new File(apkPath);

		
			if (mContext != null && apkFile != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("pluginCode", mInfo.getPlugincode());
				startActivity(intent);
			}
	}
	
	private boolean fileExists() {
		logger.d("onResume fileExists");
		// Checks only that a file exists at the SDK's path for this plugin, not what it holds.
		File file = new File(PluginDownloadSDK.getWholeFilePath(mContext, mInfo));
		if (file != null && file.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	private class DescClick implements OnClickListener{
		private ImageView arrow;
		private TextView desc;
		/**
		 * Starts false because onCreate collapses the text to three lines when it attaches this
		 * listener; 10000 lines in practice means no limit.
		 */
		private boolean descClick = false;

		public DescClick(ImageView arrow, TextView desc) {
			this.arrow = arrow;
			this.desc = desc;
		}

		@Override
		public void onClick(View v) {
			if (descClick == false) {
				arrow.setImageResource(R.drawable.public_lager_all_arrow3);
				desc.setMaxLines(10000);
				descClick = true;
			}else{
				arrow.setImageResource(R.drawable.public_lager_all_arrow1);
				desc.setMaxLines(3);
				descClick = false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// finish is called and the key still goes on to the default handling, which for back also
		// finishes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created when the activity is built on the main thread, so messages run on the UI looper
	 * after the current callback returns. Only onCreate sends here, always with the mode key set,
	 * and an upgrade message starts the APK download with this screen's callback.
	 */
	private final Handler mUIHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			if(bundle.getString("download_or_upgrade").equalsIgnoreCase("upgrade")) {
				try {
					mDownloadSDK.startDownload(mInfo, true,SafRCSFrameworkDB.PLUGIN_ICON_TYPE_APK_FILE,
							mDownloadCallback);
				}
				 catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
			}
		};
	};
}
