/*
 * Lists mails for batch selection. Each row is bound through DefaultMailAdapter.bindRow, and its
 * checkbox is set from the caller's selected list at the same position. selected is kept by
 * reference, so the caller toggles entries and refreshes the list to update the checkboxes.
 */
package com.evrerel.ercs.mail.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.db.MailEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量操作列表，每行带一个复选框，选中状态取自selected
 */
public class BatchMailAdapter extends BaseAdapter {

	private List<MailEntity> list;
	private int type;
	private ArrayList<Boolean> selected;
	private String uuid;

	public static class ViewHolder {
		private CheckBox cb;

		public CheckBox getCB() {
			return cb;
		}
	}

	public BatchMailAdapter(List<MailEntity> list, int type, ArrayList<Boolean> selected, String uuid) {
		this.list = list;
		this.type = type;
		this.selected = selected;
		this.uuid = uuid;
	}

	public List<MailEntity> getList() {
		return list;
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
		// The id is just the position, so it changes whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view. The holder keeps the checkbox
		// lookup on the row's tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list_item, parent, false);
			holder = new ViewHolder();
			holder.cb = (CheckBox) convertView.findViewById(R.id.mail_item_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DefaultMailAdapter.bindRow(convertView, list.get(position), type, uuid);
		// Set on every bind because recycled rows keep their old state. A position past the end of
		// selected shows unchecked instead of throwing.
		holder.cb.setChecked(position < selected.size() && selected.get(position));
		return convertView;
	}
}
