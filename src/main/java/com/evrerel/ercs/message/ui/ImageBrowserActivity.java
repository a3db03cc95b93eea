/*
 * Full-screen image pager that runs in one of four modes chosen by the "image_from_type" extra:
 * viewing chat images, reviewing a camera shot, reviewing picked gallery images, or read-only
 * viewing. In message mode each page either shows a local file or thumbnail URL at once, or, when
 * its position is in the shared MessageService.mFetchMap, shows a progress overlay while
 * MyFetchFileListener downloads a larger copy. The pager, the page-change listener, the preview
 * button and the listener all share the static fetch maps keyed by page position. A finished
 * download writes its path back into the message provider, and notifyDataSetChanged rebuilds the
 * pages. In the selection modes the activity returns the chosen paths and per-page full-size flags
 * through setResult.
 */
package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.evrerel.ercs.view.photoview.HackyViewPager;
import com.evrerel.ercs.view.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads its mode once from the launching intent and re-reads that same extra in every listener, so
 * the mode cannot change during the activity's life.
 */
public class ImageBrowserActivity extends Activity implements View.OnClickListener {

	private LayoutInflater mInflater;
	private ViewPager mViewPager;
	private SamplePagerAdapter samplePagerAdapter;
	/**
	 * Intent extra key whose int value picks one of the _TYPE_FROM_* modes below; an absent extra
	 * reads as 0, which matches no mode.
	 */
	public static final String _IMAGE_FROM_TYPE = "image_from_type";
	public static final int _TYPE_FROM_MSG = 100; // 从消息来
	public static final int _TYPE_FROM_CAMERA = 102; // 从照相来
	public static final int _TYPE_FROM_PIC_SELECT = 103; // 从选择图片来
	public static final int _TYPE_FROM_FILE_SELECT = 104; // 查看图片，不可编辑
	private TextView textView;
	private Intent intent;
	/**
	 * Image file paths used in every mode except message mode, which fills array_pic instead.
	 */
	private ArrayList<String> img_sources = new ArrayList<String>();
	private TextView mTvName;
	private TextView mTvTime;
	private Button mBtnPreview;
	private TextView mBtnSend;
	private Button mBtnMore;
	private RelativeLayout gallery_tool_bar_preview, gallery_tool_bar_select;
	private CheckBox cbPicFullSize, cbPicSelect;
	/**
	 * Index of the page currently shown; it is also the key into mCheckedMap and into the
	 * MessageService fetch maps.
	 */
	private int position;

	private TextView mTvPicFull;

	private String mCurrentRecipient = null;
	/**
	 * Full-size choices in picture-select mode, keyed by page index; unchecking removes the key,
	 * so it only ever holds true values.
	 */
	private HashMap<Integer, Boolean> mCheckedMap = new HashMap<Integer, Boolean>();

	/**
	 * Messages shown in message mode; each page index is an index into this list.
	 */
	public ArrayList<MessageActivity.RcsMessage> array_pic = new ArrayList<MessageActivity.RcsMessage>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow setContentView, because initView looks up views in that layout.
		setContentView(R.layout.activity_image_browser);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch maps are static and keyed by page position, so entries left behind would point
		// at the wrong images in the next browser that opens.
		MessageService.mFetchMap.clear();
		MessageService.mFetchPercentMap.clear();
	}

	private void initView() {
		mInflater = LayoutInflater.from(this);
		mViewPager = (HackyViewPager) findViewById(R.id.vp_browser);
		textView = (TextView) findViewById(R.id.browser_tv_back);
		mTvName = (TextView) findViewById(R.id.name);
		mTvTime = (TextView) findViewById(R.id.time);

		mBtnPreview = (Button) findViewById(R.id.preview_btn);
		mBtnSend = (TextView) findViewById(R.id.ok_btn);
		mBtnMore =  (Button) findViewById(R.id.more_btn);
		mTvPicFull =  (TextView) findViewById(R.id.pic_tv);

		cbPicFullSize =  (CheckBox) findViewById(R.id.pic_full_size_btn);
		cbPicSelect  =  (CheckBox) findViewById(R.id.pic_select_check);
		
		
		gallery_tool_bar_preview = (RelativeLayout) findViewById(R.id.gallery_tool_bar_preview);
		gallery_tool_bar_select = (RelativeLayout) findViewById(R.id.gallery_tool_bar_select);

		textView.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		mBtnPreview.setOnClickListener(this);

		intent = getIntent();

		// Only one of the two lists is filled from the "path_list" extra; the other keeps its
		// empty initial value, so getCount and the counter read the right one.
		if (intent.getIntExtra(_IMAGE_FROM_TYPE, 0) != _TYPE_FROM_MSG) {
			img_sources = intent.getStringArrayListExtra("path_list");
		} else {
			array_pic = intent.getParcelableArrayListExtra("path_list");
		}
		
		position = intent.getIntExtra("position", 0);
		
		mCurrentRecipient = intent.getStringExtra("address");
		// The counter is one-based. For example, position 2 in a list of 5 shows "3/5", and a list
		// of one or none shows "1/1".
		if (img_sources.size() > 1) {
			textView.setText((position + 1) + "/" + img_sources.size());
		} else if (array_pic.size() > 1){
			textView.setText((position + 1) + "/" + array_pic.size());
		} else {
			textView.setText("1/1");
		}

		samplePagerAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(samplePagerAdapter);
		// The current item is set before the listener is attached, so onPageSelected does not run
		// for the first page; the switch at the end of initView does that first-page setup
		// instead.
		mViewPager.setCurrentItem(position);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				position = arg0;
				textView.setText(String.valueOf(position + 1) + "/"
						+ samplePagerAdapter.getCount());
				switch (intent.getIntExtra(_IMAGE_FROM_TYPE, 0)) {
				case _TYPE_FROM_PIC_SELECT:
					// A missing key means the page was never marked full size, which is treated
					// the same as false.
					if (mCheckedMap.get(position) != null){
						if (mCheckedMap.get(position)) {
							cbPicFullSize.setChecked(true);
							mTvPicFull.setText(getString(R.string.pic_full_size) + getFileLength());	
						} else {
							cbPicFullSize.setChecked(false);
							mTvPicFull.setText(R.string.pic_full_size);
						}
					} else {
						cbPicFullSize.setChecked(false);
						mTvPicFull.setText(R.string.pic_full_size);
					}		
					break;
				case _TYPE_FROM_FILE_SELECT:
					// Same counter update as at the top of onPageSelected, repeated for this mode.
					position = arg0;
					textView.setText(String.valueOf(position + 1) + "/"
							+ samplePagerAdapter.getCount());
					break;
				case _TYPE_FROM_MSG:
					// A value of 0 marks a message this user sent. Its name reads as "myself", and
					// the preview button is hidden.
					if (array_pic.get(position).getSendOrRecv() == 0) {
						mBtnPreview.setVisibility(View.GONE);
						mTvName.setText(R.string.myself);
					} else {
						// A received image stored as a thumbnail with no fetch pending: a small
						// thumbnail is upgraded at once when the network is up, and any other
						// thumbnail just offers the preview button.
						if (array_pic.get(position).getContent().contains("/Thumbnail") && !MessageService.mFetchMap.containsKey(position)) {
							if (array_pic.get(position).getContent()
									.contains(RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH)){
								if (NetworkUtil.isNetworkAvailable(ImageBrowserActivity.this)) {
									// Putting the position into mFetchMap and rebuilding the pages
									// sends this page through the download branch of
									// instantiateItem.
									MessageService.mFetchMap.put(position, true);
									mBtnPreview.setVisibility(View.GONE);
									samplePagerAdapter.notifyDataSetChanged();
								} else {
									Toast.makeText(ImageBrowserActivity.this,
											"下载图片失败，请稍后再试!",
											Toast.LENGTH_SHORT).show();
									mBtnPreview
											.setVisibility(View.VISIBLE);
								}
							}
							else {
								mBtnPreview.setVisibility(View.VISIBLE);
							}
							
						} else {
							// Empty content means no local file exists yet, so a download starts
							// automatically when the network allows it.
							if (array_pic.get(position).getContent()
									.equals("")) {
								if (NetworkUtil
										.isNetworkAvailable(ImageBrowserActivity.this)) {
									MessageService.mFetchMap.put(position, true);
									mBtnPreview.setVisibility(View.GONE);
									samplePagerAdapter.notifyDataSetChanged();
								} else {
									Toast.makeText(ImageBrowserActivity.this,
											"下载图片失败，请稍后再试!",
											Toast.LENGTH_SHORT).show();
									mBtnPreview
											.setVisibility(View.VISIBLE);
								}
							} else {
								mBtnPreview.setVisibility(View.GONE);
							}
						}

						// A sender not found in contacts shows the "unknown" name string, and
						// address "1" always gets a fixed display name.
						ContactInfo contactInfo = ContactsUtil.getInstance(
								ImageBrowserActivity.this).getContactByImacct(
								array_pic.get(position).getAddress());
						mTvName.setText(contactInfo == null ? getString(R.string.name_unknow) : contactInfo.name);
						if (array_pic.get(position).getAddress().equals("1")){
							mTvName.setText("一起小秘书");	
						}
					}
					mTvTime.setText(MsgUtil.getFormattedTime(Long
							.valueOf(array_pic.get(position).getTime())));
					break;
				default:

					break;
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// Camera mode only updates the label. Picture-select mode also records the choice for the
		// current page so that onPageSelected can restore the checkbox.
		cbPicFullSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				switch (intent.getIntExtra(_IMAGE_FROM_TYPE, 0)) {
				case _TYPE_FROM_CAMERA:
					if (isChecked) {
						// getFileLength reads img_sources at the current position, and both modes
						// that reach it fill that list.
						mTvPicFull.setText(getString(R.string.pic_full_size) + getFileLength());	
					} else {
						mTvPicFull.setText(R.string.pic_full_size);
					}
					
					break;
				case _TYPE_FROM_PIC_SELECT:
					if (isChecked) {
						mTvPicFull.setText(getString(R.string.pic_full_size) + getFileLength());			
						mCheckedMap.put(position, true);
					} else {
						mTvPicFull.setText(R.string.pic_full_size);
						mCheckedMap.remove(position);
					}
						
					break;
				default:
					break;
				}
			}
		});
		// One-time setup for the first page, choosing which toolbar and buttons each mode shows.
		switch (intent.getIntExtra(_IMAGE_FROM_TYPE, 0)) {
		case _TYPE_FROM_MSG:
			gallery_tool_bar_preview.setVisibility(View.VISIBLE);
			gallery_tool_bar_select.setVisibility(View.GONE);
			mBtnSend.setVisibility(View.GONE);
			mTvTime.setText(MsgUtil.getFormattedTime(Long
					.valueOf(array_pic.get(position).getTime())));
			if (array_pic.get(position).getSendOrRecv() == 0) {
				mBtnPreview.setVisibility(View.GONE);
				mTvName.setText(R.string.myself);
			} else {
				ContactInfo contactInfo = ContactsUtil.getInstance(this)
						.getContactByImacct(array_pic.get(position).getAddress());
				mTvName.setText(contactInfo == null ? getString(R.string.name_unknow) : contactInfo.name);
				if (array_pic.get(position).getAddress().equals("1")){
					mTvName.setText("一起小秘书");	
				}
				
				// Same thumbnail and empty-content decisions as in onPageSelected, applied to the
				// starting page.
				if (array_pic.get(position).getContent().contains("/Thumbnail") && !MessageService.mFetchMap.containsKey(position)) {
					if (array_pic.get(position).getContent()
							.contains(RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH)){
						if (NetworkUtil.isNetworkAvailable(ImageBrowserActivity.this)) {
							MessageService.mFetchMap.put(position, true);
							mBtnPreview.setVisibility(View.GONE);
							samplePagerAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(ImageBrowserActivity.this,
									"下载图片失败，请稍后再试!",
									Toast.LENGTH_SHORT).show();
							mBtnPreview
									.setVisibility(View.VISIBLE);
						}
					}
					else {
						mBtnPreview.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (array_pic.get(position).getContent()
							.equals("")) {
						if (NetworkUtil
								.isNetworkAvailable(ImageBrowserActivity.this)) {
							MessageService.mFetchMap.put(position, true);
							mBtnPreview.setVisibility(View.GONE);
							samplePagerAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(ImageBrowserActivity.this,
									"下载图片失败，请稍后再试!",
									Toast.LENGTH_SHORT).show();
							mBtnPreview
									.setVisibility(View.VISIBLE);
						}
					} else {
						mBtnPreview.setVisibility(View.GONE);
					}
				}
			}

			break;
		case _TYPE_FROM_CAMERA:
			gallery_tool_bar_preview.setVisibility(View.GONE);
			gallery_tool_bar_select.setVisibility(View.VISIBLE);
			mBtnSend.setVisibility(View.VISIBLE);
			break;
		case _TYPE_FROM_PIC_SELECT:
			gallery_tool_bar_preview.setVisibility(View.GONE);
			gallery_tool_bar_select.setVisibility(View.VISIBLE);
			mBtnSend.setVisibility(View.VISIBLE);	
			break;
		case _TYPE_FROM_FILE_SELECT:
			gallery_tool_bar_preview.setVisibility(View.GONE);
			gallery_tool_bar_select.setVisibility(View.GONE);
			mBtnSend.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Formats the current file's size as a label suffix, or returns "" if the file is gone. For
	 * example, 1,572,864 bytes is over 1 MB and gives "(1.50MB)", 512,000 bytes gives
	 * "(500.00KB)", and exactly 1,048,576 bytes fails the strict test and gives "(1024.00KB)".
	 */
	private String getFileLength() {
		String pic_size = null;
		String strSize = "";
		DecimalFormat df = new DecimalFormat("0.00");
		File file = new File(img_sources.get(position));
		if (!file.exists()) {
			return "";
		}
		long fileLength = file.length();
		if (fileLength > 1024 * 1024) {
			// The float cast keeps the fraction, because long division would drop it before
			// formatting.
			pic_size = df.format((float)fileLength/1024/1024);
			strSize = "(" + pic_size + "MB)";
		} else {
			pic_size = df.format((float)fileLength / 1024);
			strSize = "(" + pic_size +"KB)";
		}
		
		return strSize;
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.browser_tv_back:
			finish();
			break;
		case R.id.preview_btn:
			// A manual preview marks the current page for download and rebuilds the pages so the
			// progress overlay appears. Without a network only a toast is shown.
			if (NetworkUtil.isNetworkAvailable(ImageBrowserActivity.this)) {
				MessageService.mFetchMap.put(position, true);
				mBtnPreview.setVisibility(View.GONE);
				samplePagerAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(ImageBrowserActivity.this, "当前网络不可用，请稍后再试!",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ok_btn:
			switch (intent.getIntExtra(_IMAGE_FROM_TYPE, 0)) {
			case _TYPE_FROM_CAMERA:
				// Camera mode returns only the full-size flag, and only when the select checkbox
				// is ticked; otherwise it stays open and shows a toast.
				if (cbPicSelect.isChecked()) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("isFullPic", cbPicFullSize.isChecked());
					ImageBrowserActivity.this.setResult(Activity.RESULT_OK, resultIntent);
					finish();	
				} else {
					Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show();
				}
										
				break;
			case _TYPE_FROM_PIC_SELECT:
				gallery_tool_bar_preview.setVisibility(View.GONE);
				gallery_tool_bar_select.setVisibility(View.VISIBLE);
				mBtnSend.setVisibility(View.VISIBLE);

				// This local intent hides the field of the same name inside this case only.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("path_list", img_sources);
				// The keys in map_isFull are indexes into the path_list sent beside it, and a
				// HashMap can be stored as a Serializable extra.
				bundle.putSerializable("map_isFull", mCheckedMap);
				
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				
				finish();
				break;

			default:
				break;
			}

			break;

		default:
			break;
		}

	}

	private class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			
			// The page count comes from the list that matches the mode.
			return (intent.getIntExtra(_IMAGE_FROM_TYPE, 0) == _TYPE_FROM_MSG)?array_pic.size():img_sources.size();
			
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			
			// The page is inflated without a parent and added to the container by hand in both
			// branches.
			final View view = mInflater.inflate(
					R.layout.activity_image_browser_item, null);

			if (MessageService.mFetchMap.containsKey(position)){
				// Reads array_pic whatever the mode; in this file fetch entries are added only on
				// message-mode paths.
				final MessageActivity.RcsMessage rcsMessage = array_pic.get(position);
				final RelativeLayout rl_loading = (RelativeLayout) view.findViewById(R.id.rl_thumb_loading);
				rl_loading.setVisibility(View.VISIBLE);
				final PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_browser);
				photoView.setVisibility(View.GONE);
				ImageView thumbImg = (ImageView) view.findViewById(R.id.iv_thumb_browser);
				final ProgressBar thumbProgressBar = (ProgressBar) view.findViewById(R.id.pb_thumb_loading);
				
				if (intent.getIntExtra(_IMAGE_FROM_TYPE, 0) == _TYPE_FROM_MSG){
					if (!rcsMessage.getContent().equals("")){
						ImageLoader.getInstance().displayImage(
								"file://" + rcsMessage.getContent(),
								thumbImg);
					} else {
						ImageLoader.getInstance().displayImage(
								rcsMessage.getThumb_url(),
								thumbImg);
					}
				} else {
					ImageLoader.getInstance().displayImage(
								"file://" + img_sources.get(position),
								thumbImg);
				}
				
				// Restores the last reported percent, stored as a string, so a rebuilt page does
				// not restart its bar from zero.
				if (MessageService.mFetchPercentMap.containsKey(position)) {
					thumbProgressBar.setProgress(Integer
							.parseInt(MessageService.mFetchPercentMap
									.get(position)));
				}

				// A download is keyed by the message's transfer id. If a listener is already
				// registered under that id, the transfer continues and is only pointed at this
				// page's new views.
				if (!MessageService.mFileTransferListenerMap
						.containsKey(rcsMessage.getTrsf())) {

					String remoteUrl, localUrl;
					// Small thumbnails and empty content download the "middle" size of the
					// thumbnail URL; any other message downloads its transfer URL. For example, a
					// URL ending ".../small/a.jpg" becomes ".../middle/a.jpg", saved as
					// MIDDLE_PATH/<millis>.jpg.eq.
					if (rcsMessage.getThumb_url() != null
							&& (rcsMessage
									.getContent()
									.contains(
											RCSApp.MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH) || rcsMessage
									.getContent().equals(""))) {
						remoteUrl = rcsMessage.getThumb_url().replace("small",
								"middle");
						// The current time in milliseconds keeps local names distinct, and the
						// extension is copied from the last "." of the remote URL.
						localUrl = RCSApp.MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH
								+ "/"
								+ System.currentTimeMillis()
								+ remoteUrl.substring(remoteUrl
										.lastIndexOf(".")) + ".eq";
					} else {
						remoteUrl = rcsMessage.getTrsf();
						localUrl = RCSApp.MTC_DOWNLOAD_PATH
								+ "/"
								+ System.currentTimeMillis()
								+ remoteUrl.substring(remoteUrl.lastIndexOf("."))
								+ ".eq";
					}
					MyFetchFileListener myFetchFileListener = new MyFetchFileListener(rl_loading,photoView,thumbProgressBar, localUrl, position);

					MessageService
							.getService()
							.doImageDownload(
									ImageBrowserActivity.this,
									mCurrentRecipient,
									remoteUrl, localUrl,
									myFetchFileListener);
				} else {
					// Earlier page views were removed in destroyItem, so the running listener must
					// be rebound or its progress and result would go to detached views.
					MyFetchFileListener myFetchFileListener = (MyFetchFileListener) MessageService.mFileTransferListenerMap.get(rcsMessage.getTrsf());
					myFetchFileListener.setView(rl_loading,photoView,thumbProgressBar);
				}
				
				container.addView(view);  
			} else {
				// No fetch is pending: show the PhotoView and hide the loading overlay.
				view.findViewById(R.id.rl_thumb_loading).setVisibility(View.GONE);
				view.findViewById(R.id.iv_browser).setVisibility(View.VISIBLE);
				PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_browser);
				
				if (intent.getIntExtra(_IMAGE_FROM_TYPE, 0) == _TYPE_FROM_MSG){
					// Message pages without a local file fall back to the remote thumbnail URL.
					if (array_pic.get(position).getContent().equals("")) {
						ImageLoader.getInstance().displayImage(array_pic.get(position).getThumb_url(),photoView);
					} else {
						ImageLoader.getInstance().displayImage("file://" + array_pic.get(position).getContent(),photoView);	
					}
				} else {
					ImageLoader.getInstance().displayImage("file://" + img_sources.get(position),photoView);
				}
				container.addView(view);
			}
			

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {    
			// Pages are rebuilt on every data change, so removal simply drops the view.
			container.removeView((View) object);    
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		  
		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// 防止调用notifyDataSetChanged()时页面不刷新
			return POSITION_NONE;
		}
	}
	
	
	/**
	 * Tracks one download for one page position and drives that page's progress bar, overlay and
	 * image view. setView lets a rebuilt page take over the views of a download still running.
	 */
	public class MyFetchFileListener implements MessageService.FileTransferListener {
		private ProgressBar thumbProgressBar;
		private int position;
		private String filepath;
		private RelativeLayout rl_loading;
		private PhotoView iv_browser;
		/**
		 * Locale.US keeps "." as the decimal mark, so Float.valueOf can parse the formatted text;
		 * a comma would make it throw.
		 */
		private DecimalFormat fnum = new DecimalFormat("##0.00", new DecimalFormatSymbols(Locale.US));
		private float size;
		public MyFetchFileListener(RelativeLayout rl_loading, PhotoView iv_browser, ProgressBar thumbProgressBar, String filepath, int position) {
			this.thumbProgressBar = thumbProgressBar;
			this.position = position;
			this.filepath = filepath;
			this.rl_loading = rl_loading;
			this.iv_browser = iv_browser;
		}
		
		public void setView(RelativeLayout rl_loading, PhotoView iv_browser, ProgressBar thumbProgressBar){
			this.thumbProgressBar = thumbProgressBar;
			this.rl_loading = rl_loading;
			this.iv_browser = iv_browser;
		}
		
		@Override
		public void onFileTransferProgress(int percent, int iSentSize, int iTotalSize) {		
			// A transfer whose sent size equals its total size is forced to 100%, whatever percent
			// was reported.
			if (iSentSize == iTotalSize){
				percent = 100;
			}
			
			// Total size in megabytes, rounded to two places; for example, 3,145,728 bytes gives
			// 3.00.
			size = Float.valueOf(fnum.format((float) iTotalSize/1024/1024));
			// Saved so a page rebuilt mid-download can restore its bar in instantiateItem.
			MessageService.mFetchPercentMap.put(position, percent+"");
			
			thumbProgressBar.setProgress(percent);
		}

		@Override
		public void onFileTransferCompleted(boolean success, String id) {
			
			// The position recorded at construction picks the message, which assumes array_pic has
			// not been reordered since.
			final MessageActivity.RcsMessage rcsMessage = array_pic.get(position);

			if (success) {

				// Clearing the fetch state means the next page rebuild takes the direct-display
				// branch for this position.
				MessageService.mFetchMap.remove(position);
				MessageService.mFetchPercentMap.remove(position);
				MessageService.mFileTransferListenerMap.remove(rcsMessage.getTrsf());
				
				ContentValues values = new ContentValues();
				values.put("_content", filepath);
				// The in-memory message takes the new local path, so later page rebuilds show the
				// downloaded file.
				rcsMessage.setContent(filepath);
				// If the saved path still contains "Thumbnail", the preview button stays available
				// so the full image can be requested.
				if (rcsMessage.getContent().contains("Thumbnail")) {
					mBtnPreview.setVisibility(View.VISIBLE);
				} else {
					mBtnPreview.setVisibility(View.GONE);
				}
                    
				// Saves the local path in the message row's "_content" column, chosen by the
				// message id appended to the content URI.
				getContentResolver()
				.update(ContentUris.withAppendedId(
						RcsContract.Message.CONTENT_URI, array_pic.get(position)
						.getId()), values,
						null, null);
				
				rl_loading.setVisibility(View.GONE);
				if (iv_browser != null){
					iv_browser.setVisibility(View.VISIBLE);
					// Shows the downloaded file; if it fails to decode, the remote thumbnail URL
					// is shown instead.
					ImageLoader.getInstance().displayImage(
							"file://" + array_pic.get(position).getContent(),
							iv_browser,new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String arg0, View arg1) {
								}
								
								@Override
								public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
									ImageLoader.getInstance().displayImage(
											array_pic.get(position).getThumb_url(),
											iv_browser);
								}
								
								@Override
								public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
								}
								
								@Override
								public void onLoadingCancelled(String arg0, View arg1) {
								}
							});
				}
				
			} else {
				// On failure the fetch state is cleared and the preview button is offered again so
				// the user can retry. Rebuilding the pages then shows the existing image without
				// the overlay.
				Toast.makeText(ImageBrowserActivity.this, "下载图片失败，请稍后再试!", Toast.LENGTH_SHORT).show();
				
				mBtnPreview.setVisibility(View.VISIBLE);
				
				MessageService.mFetchMap.remove(position);
				MessageService.mFetchPercentMap.remove(position);
				MessageService.mFileTransferListenerMap.remove(rcsMessage.getTrsf());
				
				rl_loading.setVisibility(View.GONE);
				iv_browser.setVisibility(View.VISIBLE);
				samplePagerAdapter.notifyDataSetChanged();
			}
		}

	}

}
