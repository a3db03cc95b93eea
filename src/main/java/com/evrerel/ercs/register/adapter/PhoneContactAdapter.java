/*
 * Backs a selectable list of phone contacts. Each row shows avatar, name and number plus a
 * checkbox. The row's checked state is read from a shared result map keyed by phone number (tele).
 * User changes go to the SelectCallBack, which is asked whether a number may be selected, told of
 * selections and removals, and then asked to refresh. Rows can be toggled two ways: a tap on the
 * checkbox, through the listener set in getView, or a tap on the row, which the caller forwards to
 * onItemClick. getPositionInContact maps an index letter to the first row whose name sorts under
 * it.
 */
package com.evrerel.ercs.register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.register.activity.SelectPhoneContactsActivity;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PinYinUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneContactAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this initial list with its argument, which may be null; getCount
	 * and getItem then behave as for an empty list.
	 */
	private ArrayList<ContactInfo> mContactList = new ArrayList<ContactInfo>();
	private Context mContext;
	/**
	 * Selected contacts keyed by tele. This class only reads it, through containsKey, to decide
	 * each enabled row's checked state.
	 */
	private HashMap<String, ContactInfo> mResultMap;
	private SelectPhoneContactsActivity.SelectCallBack mCallback;

	/**
	 * Stores the list, map and callback by reference, so later changes the caller makes to them
	 * show up the next time rows are bound.
	 */
	public PhoneContactAdapter(Context context,
			HashMap<String, ContactInfo> resultMap,
			ArrayList<ContactInfo> mContactList, SelectPhoneContactsActivity.SelectCallBack callback) {
		MyLogger.getLogger().d("PhoneContactAdapter调用PhoneContactAdapter函数");
		this.mContactList = mContactList;
		this.mResultMap = resultMap;
		this.mContext = context;
		mCallback = callback;
	}

	@Override
	public int getCount() {
		return mContactList != null ? mContactList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mContactList != null ? mContactList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the row index rather than the contact when
		// the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The list is indexed directly, so position must be below getCount().
		final ContactInfo mContact = mContactList.get(position);
		// A null entry still yields a row. Every widget is reset so a recycled view does not keep
		// the avatar, text or listener of the contact it showed before.
		if (mContact == null) {
			MyLogger.getLogger().d(
					"PhoneContactAdapter调用getview函数中position=" + position
							+ ",mcontact为空");
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.register_select_contact_item, null);
				convertView.setTag(new ViewHolder(convertView));
			}
			ViewHolder emptyHolder = (ViewHolder) convertView.getTag();
			emptyHolder.mContactLogo.setImageDrawable(null);
			emptyHolder.mContactName.setText("");
			emptyHolder.mContactNum.setText("");
			// Removing the listener stops a recycled blank row from reporting clicks for its
			// previous contact.
			emptyHolder.mSelect.setOnClickListener(null);
			emptyHolder.mSelect.setChecked(false);
			emptyHolder.mSelect.setClickable(false);
		} else {
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.register_select_contact_item, null);
				mHolder = new ViewHolder(convertView);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mContact.showAvatar(mHolder.mContactLogo, mContext);
			mHolder.mContactName.setText(mContact.name);
			mHolder.mContactNum.setText(mContact.tele);
			// A new listener is set on each bind so it captures this row's contact. By the time
			// onClick runs, the CheckBox has already toggled itself, so isChecked() is the new
			// state. Checked calls onSelected(tele, contact), unchecked calls
			// onUndoSelected(tele), and either way refreshView follows.
			mHolder.mSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mCallback != null) {
						if (((CheckBox) v).isChecked()) {
							mCallback.onSelected(mContact.tele, mContact);
						} else {
							mCallback.onUndoSelected(mContact.tele);
						}
						mCallback.refreshView();
					}
				}
			});
			// The callback decides per number whether the box can be used. A disabled row gets the
			// disabled drawable and ignores taps.
			if (!mCallback.isCheckBoxEnable(mContact.tele)) {
				mHolder.mSelect.setClickable(false);
				mHolder.mSelect
						.setButtonDrawable(R.drawable.public_btn_check_disable);
			} else {
				mHolder.mSelect.setClickable(true);
				mHolder.mSelect
						.setButtonDrawable(R.drawable.public_btn_check_blue);
				// An enabled row is checked exactly when its tele is a key in the map. With a null
				// map, the checked state is left as the view already had it.
				if (mResultMap != null) {
					if (mResultMap.containsKey(mContact.tele)) {
						mHolder.mSelect.setChecked(true);
					} else {
						mHolder.mSelect.setChecked(false);
					}
				}
			}

		}
		return convertView;
	}

	/**
	 * Handles a tap on the whole row; v must be a row built by getView so that its tag is a
	 * ViewHolder. A checked box is cleared first, then onUndoSelected is called. Otherwise
	 * onSelected is called, and the box is set checked only when the result is CONTAIN. Rows whose
	 * number the callback disables are ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (null != holder) {
			String tele = mContactList.get(position).tele;
			if (mCallback.isCheckBoxEnable(tele)) {
				if (holder.mSelect.isChecked()) {
					holder.mSelect.setChecked(false);
					if (SelectResultType.SUCCESS == mCallback
							.onUndoSelected(mContactList.get(position).tele)) {
						mCallback.refreshView();
					}
				} else {
					SelectResultType result = mCallback.onSelected(
							mContactList.get(position).tele,
							mContactList.get(position));
					if (SelectResultType.SUCCESS == result) {

					} else if (SelectResultType.CONTAIN == result) {
						holder.mSelect.setChecked(true);
					}
				}
				mCallback.refreshView();
			}
		}
	}

	/**
	 * Caches the four child views of a row so rebinding a recycled row needs no further lookups.
	 */
	class ViewHolder {
		private CheckBox mSelect;
		private ImageView mContactLogo;
		private TextView mContactName;
		private TextView mContactNum;

		private ViewHolder(View view) {
			mSelect = (CheckBox) view.findViewById(R.id.select_check);
			mContactLogo = (ImageView) view.findViewById(R.id.user_icon);
			mContactName = (TextView) view.findViewById(R.id.tv_username);
			mContactNum = (TextView) view.findViewById(R.id.tv_usernum);
		}

	}

	/**
	 * Returns the index of the first contact whose name's first character, upper-cased and turned
	 * into a sort key, starts with charCode, or -1 if none does. charCode is compared as a
	 * char code, e.g. 65 matches 'A'.
	 */
	public int getPositionInContact(int charCode) {
		if (mContactList != null && mContactList.size() > 0) {
			for (int i = 0; i < mContactList.size(); i++) {
				ContactInfo contactInfo = mContactList.get(i);
				// contacts without a name have no first letter to match
				if (contactInfo != null && contactInfo.name != null
						&& contactInfo.name.length() > 0) {
					String name = contactInfo.name;
					char firstChar = name.toUpperCase().charAt(0);
					String fc = String.valueOf(firstChar);
					fc = PinYinUtility.getSortKey(fc);
					// A contact whose name gives an empty sort key is skipped. For example, with
					// charCode 66, a name starting with "b" matches when its sort key begins with
					// 'B'.
					if (fc.length() != 0
							&& fc.toUpperCase().charAt(0) == charCode) {
						return i;
					}
				}
			}
		}
		return -1;
	}

}
