/*
 * Shows search results in the mail list row layout, binding each row with
 * DefaultMailAdapter.bindRow and then colouring the first match of the search key. The search
 * filter decides which of the name, subject and summary fields are coloured; the all filter
 * colours all three.
 */
package com.evrerel.ercs.mail.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.activity.MailSearchActivity;
import com.evrerel.ercs.mail.db.MailEntity;

import java.util.List;

/**
 * 搜索结果列表，关键字高亮显示
 */
public class MailSearchResultAdapter extends BaseAdapter {

	private Context context;
	private List<MailEntity> list;
	private String key;
	private int mailType;
	private int searchFilter;
	private String uuid;

	public MailSearchResultAdapter(Context context, List<MailEntity> list, String key, int mailType, int searchFilter, String uuid) {
		this.context = context;
		this.list = list;
		this.key = key;
		this.mailType = mailType;
		this.searchFilter = searchFilter;
		this.uuid = uuid;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mail_list_item_default, parent, false);
		}
		// Binding comes first because highlight reads back the text bindRow just set; rebinding
		// also replaces any spans a recycled row still carries.
		DefaultMailAdapter.bindRow(convertView, list.get(position), mailType, uuid);
		// 过滤：0全部 1主题 2发件人 3收件人 4正文
		if (searchFilter == MailSearchActivity.FILTER_ALL || searchFilter == MailSearchActivity.FILTER_SENDER || searchFilter == MailSearchActivity.FILTER_RECEIVER)
			highlight((TextView) convertView.findViewById(R.id.mail_item_name));
		if (searchFilter == MailSearchActivity.FILTER_ALL || searchFilter == MailSearchActivity.FILTER_SUBJECT)
			highlight((TextView) convertView.findViewById(R.id.mail_item_subject));
		if (searchFilter == MailSearchActivity.FILTER_ALL || searchFilter == MailSearchActivity.FILTER_BODY)
			highlight((TextView) convertView.findViewById(R.id.mail_item_summary));
		return convertView;
	}

	private void highlight(TextView view) {
		String text = view.getText().toString();
		// Matching ignores case, but the span covers key.length() characters from that index in
		// the original text: key "ab" in "xxAbc" gives index 2 and colours "Ab" at 2..4.
		int index = key == null || key.length() == 0 ? -1 : text.toLowerCase().indexOf(key.toLowerCase());
		// A null or empty key, or no match, leaves the view's text as bindRow set it.
		if (index < 0) {
			return;
		}
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.cor4)), index,
				index + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(span);
	}
}
