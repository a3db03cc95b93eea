/*
 * Shows each string of the list as one hint row; every row is disabled, and a null list gives zero
 * rows.
 */
package com.evrerel.ercs.mail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrerel.ercs.R;

import java.util.List;

/**
 * 没有邮件时显示的提示行
 */
public class BlankAdapter extends BaseAdapter {

	private List<String> list;

	public BlankAdapter(List<String> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes the list treat the hint rows as not clickable
		// and not selectable.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when there is no recycled row to reuse; passing false leaves attaching
			// the row to the list itself.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list_item_blank, parent, false);
		}
		((TextView) convertView.findViewById(R.id.mail_blank_text)).setText(list.get(position));
		return convertView;
	}
}
