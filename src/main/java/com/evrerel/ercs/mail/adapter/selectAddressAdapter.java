package com.evrerel.ercs.mail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrerel.ercs.R;

/**
 * 写邮件时选择发件邮箱的弹出框
 */
public class selectAddressAdapter extends BaseAdapter {

	private String[] list;
	private int num;

	public selectAddressAdapter(String[] list, int num) {
		this.list = list;
		this.num = num;
	}

	public void setNum(int num) {
		this.num = num;
		notifyDataSetChanged();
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_write_address_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.mail_write_address_item_txt);
		text.setText(list[position]);
		text.setTextColor(parent.getResources().getColor(position == num ? R.color.cor4 : R.color.cor1));
		return convertView;
	}
}
