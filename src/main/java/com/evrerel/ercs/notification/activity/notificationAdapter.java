/*
 * Binds each notification message in a list to a row view, reusing recycled rows, and opens a
 * detail screen when a row is tapped. getView fills the row's title, two formatted forms of the
 * message time, an optional picture and the body text. It then stores the row position as the
 * view's tag so the click handler can find the message later. The adapter keeps the list passed in
 * without copying it.
 */
package com.evrerel.ercs.notification.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.notification.NotificationMessage;
import com.evrerel.ercs.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class notificationAdapter extends BaseAdapter {
	/**
	 * Both formatters are fields because getView runs for every visible row; the full form uses
	 * the same pattern as the stored time string.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdf_simple = new SimpleDateFormat("MM月dd日");
	List<NotificationMessage> mList;
	private Context mContext;

	public notificationAdapter(Context context, List<NotificationMessage> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty one.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate only when no recycled row is offered; otherwise every child of the recycled view
		// is overwritten below.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.notification_item, null);
		}
		NotificationMessage item = (NotificationMessage) getItem(position);
		
		TextView title = (TextView) convertView.findViewById(R.id.tv_notification_title);
		TextView creatTime = (TextView) convertView.findViewById(R.id.tv_incoming_date);
		ImageView image = (ImageView) convertView.findViewById(R.id.iv_notification);
		TextView simpleTime = (TextView) convertView.findViewById(R.id.tv_simple_date);
		TextView mainContent = (TextView) convertView.findViewById(R.id.tv_main_text_incoming);
		TextView view = (TextView) convertView.findViewById(R.id.tv_incoming_lookup);

		long time = Utility.stringToLong(item.getTime(), "yyyy-MM-dd HH:mm:ss");
		Date dt = new Date(time);
		String sDateTime = sdf.format(dt);
		creatTime.setText(sDateTime);
		title.setText(item.getTitle());
		simpleTime.setText(sdf_simple.format(dt));
		String uri = item.getPicURL();
		// A null or empty URL hides the image with GONE, so a recycled row that showed a picture
		// does not keep it.
		if(uri != null && uri.length()>0){
			image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(uri, image);
		}else{
			image.setVisibility(View.GONE);
		}
		mainContent.setText(item.getContent());
		
		// the row position is read back in the click listener
		convertView.setTag(position);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, NotificationDetailActivity.class);
				Bundle mBundle = new Bundle();
				// The tag is read at click time, so a recycled row opens the message it was last
				// bound to.
				int pos = (Integer) v.getTag();
				NotificationMessage mItem = mList.get(pos);
				mBundle.putParcelable("notificationMsg", mItem);
				i.putExtras(mBundle);
				mContext.startActivity(i);
			}
		});

		return convertView;
	}
}
