package com.evrerel.ercs.mail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrerel.ercs.R;

/**
 * 邮箱帐号选择弹出框，显示每个帐号的未读数
 */
public class selectTypeAdapter extends BaseAdapter {

	private String[] list;
	private int[] unread;
	private int num;

	public selectTypeAdapter(String[] list, int[] unread, int num) {
		this.list = list;
		this.unread = unread;
		this.num = num;
	}

	public void setList(String[] list) {
		this.list = list;
	}

	public void setUnread(int[] unread) {
		this.unread = unread;
	}

	public void setNum(int num) {
		this.num = num;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.length;
	}

	@Override
	public Object getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_address_list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.mail_address_item_txt);
		text.setText(list[position]);
		text.setTextColor(parent.getResources().getColor(position == num ? R.color.cor4 : R.color.cor1));
		TextView count = (TextView) convertView.findViewById(R.id.mail_address_item_count);
		int n = unread != null && position < unread.length ? unread[position] : 0;
		count.setText(String.valueOf(n));
		count.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
