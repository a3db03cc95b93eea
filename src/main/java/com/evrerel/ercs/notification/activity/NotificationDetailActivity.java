/*
 * Shows one notification's detail screen. The title, date and id come from a NotificationMessage
 * passed in the intent, and a GetDetailTask fetches the body for that id. The body string reaches
 * displayDetail, which parses it as a JSON array of text/picture items and appends a view for
 * each. If parsing fails, it falls back to one picture plus plain text. Each picture goes through
 * GetPictureTask, which downloads the bytes to read the image size on a background thread, then
 * calls showImage to size the view and load it through ImageLoader.
 */
package com.evrerel.ercs.notification.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.notification.NotificationMessage;
import com.evrerel.ercs.notification.asynctask.GetDetailTask;
import com.evrerel.ercs.notification.callback.GetDetailCallback;
import com.evrerel.ercs.notification.callback.GetPictureCallback;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.util.http.URLHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailActivity extends Activity implements
		View.OnClickListener {
	private Context mContext;
	private LinearLayout detailLayout;
	private TextView title;
	private TextView creatTime;
	private TextView content;
	private ImageView picture;
	private String notificationId;
	private String picUrl;
	private View mBackBtn;
	/**
	 * Prints the creation date with the same pattern bindData uses to parse it, so only the date
	 * part is shown.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());
	/**
	 * Overwritten by every picture callback with the most recent result; showImage takes sizes
	 * from each task's own array instead.
	 */
	private int imgWidth = 0;
	private int imgHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before bindData, because bindData writes to the views it looks up.
		setContentView(R.layout.activity_notification_detail);
		initView();
		bindData();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are forwarded to UEProbAgent and YouMeng in matching pairs.
		UEProbAgent.onPause(this);
		YouMeng.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UEProbAgent.onResume(this);
		YouMeng.onResume(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.tv_notification_detail_back:
				onBackPressed();
				break;
		}

	}

	private void initView() {
		detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
		title = (TextView) findViewById(R.id.notification_title);
		creatTime = (TextView) findViewById(R.id.creat_time);
		content = (TextView) findViewById(R.id.main_content);
		picture = (ImageView) findViewById(R.id.Tv_picture);
		mBackBtn = findViewById(R.id.tv_notification_detail_back);
	}

	/**
	 * The intent must carry a "notificationMsg" extra, otherwise getMsgId throws. The detail
	 * request starts before the header is filled, and its result arrives later through the
	 * callback.
	 */
	private void bindData() {
		mContext = this;
		new Bundle().getParcelable("notificationMsg");
		NotificationMessage msg = (NotificationMessage) getIntent()
				.getParcelableExtra("notificationMsg");
		notificationId = msg.getMsgId();
		GetDetailTask getDetailTask = new GetDetailTask(
				new GetDetailCallback() {
					public void showDetail(String detail) {
						displayDetail(detail);
					}
				});
		getDetailTask.setData(notificationId);
		getDetailTask.execute(URLHandler
				.getRequest("noticeinfo_multi"));
		title.setText(msg.getTitle());
		picUrl = msg.getPicURL();
		long time = Utility.stringToLong(msg.getTime(), "yyyy-MM-dd");
		creatTime.setText(sdf.format(new Date(time)));
		mBackBtn.setOnClickListener(this);
	}

	/**
	 * A zero width or height, which loadBitMap returns when the download fails, skips both layout
	 * and loading. Available width is screen width minus 16dp per side, clamped at 0; on a 1080px
	 * screen at density 3 that is 1080-96=984. An image 600px wide fits, so a 600x400 image keeps
	 * 600x400. A wider one keeps the 984 width, and its height is computed from both dimensions.
	 */
	public void showImage(int width, int height,ImageView imageView,String original_link) {
		if(width != 0 && height != 0){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int windowWidth = dm.widthPixels;
			windowWidth = windowWidth- Utility.dip2px(this, 16)*2;
			if(windowWidth<0){
				windowWidth = 0;
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					windowWidth,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// These side margins equal the 16dp subtracted above, so the view exactly fills the
			// remaining width.
			layoutParams.setMargins(Utility.dip2px(this,16), Utility.dip2px(this, 17), Utility.dip2px(this,16), 0);
			layoutParams.gravity = Gravity.CENTER;
			int img_width = layoutParams.width;
			if(width > img_width){
				layoutParams.height = (int)(img_width * (Float.intBitsToFloat(height) / Float
						.intBitsToFloat(width)));
			}else{
				layoutParams.width = width;
				layoutParams.height = height;
			}
			imageView.setLayoutParams(layoutParams);
			
			// The bytes fetched in GetPictureTask are only used for the bounds; display goes
			// through ImageLoader by URL.
			ImageLoader.getInstance().displayImage(
					original_link, imageView);
		}
	}

	private void displayDetail(String detail) {
		try {
			// Each element needs both "text" and "picUrl" keys; getString throws on a missing key.
			// Views appended before that point stay in the layout.
			JSONArray data = new JSONArray(detail);
			for (int i = 0; i < data.length(); ++i) {
				JSONObject ob = (JSONObject) data.get(i);
				final String text = ob.getString("text");
				final String url = ob.getString("picUrl");

				if (!TextUtils.isEmpty(url)) {
					ImageView cImageView = new ImageView(mContext);
					cImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// The id is the item index, which the lookup for the task below uses.
					cImageView.setId(i);
					detailLayout.addView(cImageView);
					// Each picture gets its own task. View order follows array order even if
					// downloads finish out of order, since the view is added before its task
					// starts.
					GetPictureTask getPictureTask = new GetPictureTask(
							new GetPictureCallback() {
								public void getPictureScale(int[] scale) {
									imgHeight = scale[0];
									imgWidth = scale[1];
								}
							});
					getPictureTask.bindData((ImageView)findViewById(i), url);
					getPictureTask.execute(url);

				}
				if (!TextUtils.isEmpty(text)) {
					TextView cTextView = new TextView(mContext);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					lp.setMargins(Utility.dip2px(this,16), Utility.dip2px(this, 17), Utility.dip2px(this,16), 0);
					cTextView.setLayoutParams(lp);
					cTextView.setText(text);
					// Adds 11dp of extra space between lines, with the multiplier left at 1.
					cTextView.setLineSpacing(Utility.dip2px(this,11), 1);
					cTextView.setTextColor(getResources().getColor(R.color.cor3));
					cTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					detailLayout.addView(cTextView);
				}
		}} catch (JSONException e) {
			MyLogger.getLogger("Exception").e("", e);
			// plain-text detail: show the single picture and the text as is
			if(!detail.startsWith("[{")){
				if (picUrl != null && picUrl.length() > 0) {
					picture.setVisibility(View.VISIBLE);
					GetPictureTask getPictureTask = new GetPictureTask(
							new GetPictureCallback() {
								public void getPictureScale(int[] scale) {
									imgHeight = scale[0];
									imgWidth = scale[1];
								}
							});
					getPictureTask.bindData(picture, picUrl);
					getPictureTask.execute(picUrl);
				} else {
					picture.setVisibility(View.GONE);
				}
				// An empty detail hides the content view rather than showing a blank one.
				if (!TextUtils.isEmpty(detail)) {
					content.setText(detail);
					content.setVisibility(View.VISIBLE);
				} else {
					content.setVisibility(View.GONE);
				}
			}
			
		}
	}

	/**
	 * Call bindData before execute, and build with the callback constructor: doInBackground calls
	 * cb unconditionally.
	 */
	class GetPictureTask extends AsyncTask<String, Void, Void> {
		String url;
		ImageView image;
		GetPictureCallback cb;
		int[] size;
		
		public GetPictureTask() {
			super();
		}
		
		public GetPictureTask(GetPictureCallback callback) {
			this.cb = callback;
		}

		public void bindData(ImageView iv, String picUrl) {
			image = iv;
			url = picUrl;
		}

		@Override
		protected Void doInBackground(String... params) {
			// The execute argument is what gets downloaded, while the bound url is what gets
			// displayed; callers pass the same string to both.
			String url = params[0];
		int[] temp = loadBitMap(url);
		size = temp;
		// Runs on the background thread. onPostExecute reads this task's own size, so another
		// picture's task cannot change it in between.
		cb.getPictureScale(temp);
		return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// size holds {height, width}, so the indices are swapped to match showImage's (width,
			// height) order.
			showImage(size[1],size[0],image,url);
		}

		// returns {height, width} of the image, read without decoding pixels
		public int[] loadBitMap(String original_link) {
			// A null result from any network error leaves the array at {0, 0}.
			byte[] data = loadByteArrayFromNetwork(original_link);
			int[] result = new int[2];
			if (null != data) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// Reads only the header. decodeByteArray returns no bitmap here but fills outWidth
				// and outHeight.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				result[0] = options.outHeight;
				result[1] = options.outWidth;
			}
			return result;
		}

		private byte[] loadByteArrayFromNetwork(String url) {
			// A new client per download, shut down in finally so its connections are released on
			// success and on failure.
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet method = new HttpGet(url);
				HttpResponse response = httpClient.execute(method);
				HttpEntity entity = response.getEntity();
				// Buffers the whole response body in memory just to read its dimensions.
				return EntityUtils.toByteArray(entity);
			} catch (Exception e) {
				return null;
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
	}

}
