/*
 * Looks up the sent letter row for the intent's packet id and splits its _backup5 reader list. It
 * takes the recipients from the group table, or the single address when there is no group. Unread
 * is the recipients minus the readers, and both sets are shown with their counts in two grids. An
 * account with no contact entry is shown with the account itself as its name.
 */
package com.evrerel.ercs.featherLetter.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.adapter.DetailGridAdapter;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Who has read a sent letter (extra "packet_id") and who has not.
 */
public class LetterDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_detail);
		List<String> read = new ArrayList<String>();
		List<String> unread = new ArrayList<String>();
		// String.valueOf turns a missing extra into the text "null" rather than a null selection
		// argument.
		Cursor c = getContentResolver().query(RcsContract.Message.CONTENT_URI, new String[]{"_address", "_backup5"},
				"_packet_id = ? AND _send_recv = 0", new String[]{String.valueOf(getIntent().getStringExtra("packet_id"))}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				String address = c.getString(0);
				// Readers are stored as "a;b". A null or empty value leaves read empty, and
				// everyone counts as unread.
				if (c.getString(1) != null && c.getString(1).length() > 0) {
					read.addAll(Arrays.asList(c.getString(1).split(";")));
				}
				// Example: group members "a;b;me" with readers "a" give recipients [a, b] and
				// unread [b].
				for (String member : recipientsOf(address)) {
					if (!read.contains(member)) {
						unread.add(member);
					}
				}
			}
			c.close();
		}
		((TextView) findViewById(R.id.tv_letter_read_title)).setText(getString(R.string.letter_read_count, read.size()));
		((TextView) findViewById(R.id.tv_letter_unread_title)).setText(getString(R.string.letter_unread_count, unread.size()));
		((GridView) findViewById(R.id.gv_letter_read)).setAdapter(
				new DetailGridAdapter(this, R.layout.letter_detail_grid_item, contactsOf(read)));
		((GridView) findViewById(R.id.gv_letter_unread)).setAdapter(
				new DetailGridAdapter(this, R.layout.letter_detail_grid_item, contactsOf(unread)));
	}

	/** the members of group address without the user, else the one person address */
	private List<String> recipientsOf(String address) {
		List<String> list = new ArrayList<String>();
		Cursor g = getContentResolver().query(RcsContract.Group.CONTENT_URI, new String[]{RcsContract.Group._MEMBERS},
				RcsContract.Group._CONTRIBUTION_ID + " = ?", new String[]{String.valueOf(address)}, null);
		if (g != null) {
			if (g.moveToFirst() && g.getString(0) != null) {
				// The user's own account, with the app key removed, is left out, so the user never
				// appears as an unread recipient.
				String me = StringUtils.removeAppKey(ProfileDO.getInstance().imacct);
				for (String member : g.getString(0).split(";")) {
					if (member.length() > 0 && !member.equals(me)) {
						list.add(member);
					}
				}
			}
			g.close();
		}
		// A missing group row, a null member list, or a group whose only member is the user all
		// fall back to treating address as the one recipient.
		if (list.isEmpty() && address != null) {
			list.add(address);
		}
		return list;
	}

	private List<ContactInfo> contactsOf(List<String> accounts) {
		List<ContactInfo> list = new ArrayList<ContactInfo>();
		for (String account : accounts) {
			// Each account gets one entry in order; unknown accounts get a placeholder ContactInfo
			// instead of being skipped.
			ContactInfo info = ContactsUtil.getInstance(this).getContactByImacct(account);
			if (info == null) {
				info = new ContactInfo();
				info.name = account;
				info.imacct = account;
			}
			list.add(info);
		}
		return list;
	}
}
