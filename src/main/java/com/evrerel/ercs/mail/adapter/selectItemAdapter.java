/*
 * Shows an array of strings in a popup, colouring the row at index num with cor4 and the others
 * with cor1. Subclasses pass their own row layout and text view id through the protected
 * constructor, while the public one uses the folder popup row. setNum moves the highlight and
 * redraws.
 */
package com.evrerel.ercs.mail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrerel.ercs.R;

/**
 * 文件夹选择弹出框，当前文件夹高亮
 */
public class selectItemAdapter extends BaseAdapter {

	protected String[] list;
	/**
	 * Index of the highlighted row; a value outside 0..length-1 highlights none.
	 */
	protected int num;
	private final int layout;
	private final int textId;

	public selectItemAdapter(String[] list, int num) {
		this(list, num, R.layout.mail_list_item_pop, R.id.mail_pop_item_txt);
	}

	protected selectItemAdapter(String[] list, int num, int layout, int textId) {
		this.list = list;
		this.num = num;
		this.layout = layout;
		this.textId = textId;
	}

	public void setNum(int num) {
		this.num = num;
		// Without this notify, visible rows would keep their old colours until they were rebound.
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(textId);
		text.setText(list[position]);
		// The colour is set on every bind so that a recycled row does not keep the highlight from
		// its earlier position.
		text.setTextColor(parent.getResources().getColor(position == num ? R.color.cor4 : R.color.cor1));
		return convertView;
	}
}
