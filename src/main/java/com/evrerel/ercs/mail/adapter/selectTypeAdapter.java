/*
 * Adds an unread count beside each account name, read by position from a parallel int array.
 * setList and setUnread only replace the arrays and do not notify the list.
 */
package com.evrerel.ercs.mail.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.R;

/**
 * 邮箱帐号选择弹出框，显示每个帐号的未读数
 */
public class selectTypeAdapter extends selectItemAdapter {

	private int[] unread;

	public selectTypeAdapter(String[] list, int[] unread, int num) {
		super(list, num, R.layout.mail_address_list_item, R.id.mail_address_item_txt);
		this.unread = unread;
	}

	public void setList(String[] list) {
		this.list = list;
	}

	public void setUnread(int[] unread) {
		this.unread = unread;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView count = (TextView) view.findViewById(R.id.mail_address_item_count);
		// A missing entry counts as zero: with an unread array of length 2, position 3 gets 0 and
		// its count is hidden; zero or negative counts are hidden too.
		int n = unread != null && position < unread.length ? unread[position] : 0;
		count.setText(String.valueOf(n));
		count.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
		return view;
	}
}
