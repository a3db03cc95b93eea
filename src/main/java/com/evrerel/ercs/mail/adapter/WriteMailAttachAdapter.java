/*
 * Lists the attachments of a mail being written, each a map with "name", "size" and "path",
 * showing the name, a formatted size and a file icon. dataSource is the very list passed to the
 * constructor and is public. A row's delete button removes that entry, redraws the list, then
 * calls the subclass's isRemoved with the removed position and the remaining count.
 */
package com.evrerel.ercs.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.IconHelper;
import com.evrerel.ercs.util.Utility;

import java.util.List;
import java.util.Map;

/**
 * 写邮件的附件列表（name、size、path），每行可删除
 */
public abstract class WriteMailAttachAdapter extends BaseAdapter {

	private Context context;
	public List<Map<String, String>> dataSource;

	public WriteMailAttachAdapter(Context context, List<Map<String, String>> dataSource) {
		this.context = context;
		this.dataSource = dataSource;
	}

	/** 删除一个附件后回调，size为剩余附件数 */
	public abstract void isRemoved(int position, int size);

	@Override
	public int getCount() {
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mail_write_attachlist_item, parent, false);
		}
		// "size" must be text that Long.parseLong accepts; a null or non-numeric value throws
		// NumberFormatException.
		Map<String, String> item = dataSource.get(position);
		((TextView) convertView.findViewById(R.id.mail_write_attach_list_name)).setText(item.get("name"));
		((TextView) convertView.findViewById(R.id.mail_write_attach_list_size)).setText(
				Utility.getFileSize(Long.parseLong(item.get("size"))));
		// The icon is drawn at 30 dp, converted to pixels for this screen.
		new IconHelper(context).displayFileIcon((ImageView) convertView.findViewById(R.id.mail_write_attach_list_img),
				item.get("path"), Utility.dip2px(context, 30));
		// The listener is set again on each bind, so a recycled row deletes the position it shows
		// now, not the one it was first made for.
		convertView.findViewById(R.id.mail_write_attach_list_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal comes before isRemoved, so size is already the remaining count: with
				// three attachments, deleting the second reports (1, 2).
				dataSource.remove(position);
				notifyDataSetChanged();
				isRemoved(position, dataSource.size());
			}
		});
		return convertView;
	}
}
