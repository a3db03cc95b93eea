/*
 * Fills mail list rows from MailEntity objects, keeping the folder type and account uuid that
 * decide how each row reads. getView reuses or inflates a row and hands it to the static bindRow,
 * which MailSearchResultAdapter also calls for its rows. setMailType only changes the stored type,
 * so the new type appears only when the rows are bound again.
 */
package com.evrerel.ercs.mail.adapter;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailState;

import java.util.List;

/**
 * 邮件列表：发件人（发件箱、草稿箱为收件人）、时间、主题、摘要和状态图标
 */
public class DefaultMailAdapter extends BaseAdapter {

	private List<MailEntity> list;
	private int type;
	private String uuid;

	public DefaultMailAdapter(List<MailEntity> list, int type, String uuid) {
		this.list = list;
		this.type = type;
		this.uuid = uuid;
	}

	public List<MailEntity> getList() {
		return list;
	}

	public void setMailType(int type) {
		this.type = type;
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list_item_default, parent, false);
		}
		bindRow(convertView, list.get(position), type, uuid);
		return convertView;
	}

	/** 填充一行，批量和搜索列表也用它 */
	static void bindRow(View row, MailEntity mail, int type, String uuid) {
		MailConfigDO config = MailConfigDO.getInstance(uuid);
		// A type of 0 means each mail's own folder index decides; any other type applies to every
		// row, whatever folder the mail is in.
		int folder = type == 0 ? mail.getMailType() : type;
		String name;
		// For the account's sent and draft folders the name column shows the recipients; otherwise
		// it shows the sender. A null config always takes the sender branch.
		if (config != null && (folder == config.getSentIndex() || folder == config.getDraftIndex())) {
			String[] names = MailEntity.getSplitNames(mail.getTo());
			// Recipients are joined with commas, so two names show as "a,b"; if getSplitNames
			// returns null the name is left empty.
			name = names == null ? "" : TextUtils.join(",", names);
		} else {
			name = MailGlobal.getMyName(config, mail.getFromAddr(), mail.getFromName());
		}
		((TextView) row.findViewById(R.id.mail_item_name)).setText(name);
		((TextView) row.findViewById(R.id.mail_item_subject)).setText(mail.getSubject());
		((TextView) row.findViewById(R.id.mail_item_summary)).setText(mail.getBodySummary());
		// Mails from today show hour and minute, older ones month and day; a null formatted time
		// is shown as empty text.
		String time = mail.getTimeFormat(DateUtils.isToday(mail.getTime()) ? "HH:mm" : "MM-dd");
		((TextView) row.findViewById(R.id.mail_item_time)).setText(time == null ? "" : time);
		MailState state = new MailState(mail.getMailState());
		// The new marker uses INVISIBLE and keeps its space in the row, while the other icons use
		// GONE and give theirs up.
		row.findViewById(R.id.mail_item_new).setVisibility(state.isNewFlag() ? View.VISIBLE : View.INVISIBLE);
		row.findViewById(R.id.mail_item_star).setVisibility(state.isImportantFlag() ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.mail_item_reply).setVisibility(state.isReplyFlag() ? View.VISIBLE : View.GONE);
		// The attachment icon comes from the entity's own flag, not from a MailState bit.
		row.findViewById(R.id.mail_item_attach).setVisibility(mail.isAttachmentFlag() ? View.VISIBLE : View.GONE);
	}
}
