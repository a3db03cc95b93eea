/*
 * Shows a flat list of contacts, each with a selection checkbox, and passes every select or
 * unselect to the SelectCallBack keyed by the contact's tele. A click on a row and a click on its
 * checkbox both go to the callback. The returned SelectResultType decides the box state, and a
 * SUCCESS also asks the callback to hide the search layout. Checked state on screen comes from the
 * selected-contacts map this adapter reads, and refreshView follows every accepted click.
 */
package com.evrerel.ercs.contact.adapter.selectcontact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择联系人搜索的Adapter，选择联系人的Adapter
 */
public class SelectContactCommonAdapter extends ContactBaseAdapter{
    private Context mContext;
    private LayoutInflater layoutInflater;
    //联系人list
    private List<ContactInfo> mList = new ArrayList<ContactInfo>();
    //已选中的联系人
    private HashMap<String, ContactInfo> mResultMap = null;
    //是否邮件界面，决定邮箱是否显示
    private boolean isFromMail = false;
    /**
     * Used without a null check in getView and onItemClick, so it must be non-null whenever the
     * list has rows.
     */
    private SelectContactTreeActivity.SelectCallBack callback;
    //选择图标
    private int selectIcon = R.drawable.public_btn_check_blue;

    /**
     * @param context
     * @param map 已选中的联系人
     * @param callback 回调接口
     * @param isFromMail 是否邮件界面，邮箱是否显示
     */
    public SelectContactCommonAdapter(Context context, HashMap<String, ContactInfo> map, SelectContactTreeActivity.SelectCallBack callback, boolean isFromMail) {
        mContext = context;
        this.callback = callback;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResultMap = map;
        this.isFromMail = isFromMail;
    }

    /**
     * The list is kept as given, not copied. getCount and getItem read it directly, so it must be
     * non-null, and the caller triggers the redraw.
     */
    public void bindData(List<ContactInfo> data) {
        mList = data;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when a new list is bound.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The views are inflated and looked up once per new row. The checkbox listener attached
        // here reads the contact from the tag set below, so a recycled row acts on its current
        // contact.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.select_contact_common_list_item, null);
            holder.selCheck = (CheckBox) convertView.findViewById(R.id.select_check);

            holder.selCheck.setButtonDrawable(selectIcon);
            holder.selCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactInfo contactInfo = (ContactInfo) v.getTag();
                    if (contactInfo != null && callback != null) {
                        // The click has already toggled the box. SUCCESS hides the search layout,
                        // MAX_NUM unchecks the box again, and any other result keeps it checked.
                        if (((CheckBox)v).isChecked()) {
                            SelectResultType result = callback.onSelected(contactInfo.tele, contactInfo);
                            if (result == SelectResultType.SUCCESS) {
                                callback.hideSearchLayout();
                            }
                            if (result == SelectResultType.MAX_NUM ) {
                                ((CheckBox)v).setChecked(false);
                            }
                        } else {
                            callback.onUndoSelected(contactInfo.tele);
                        }
                        callback.refreshView();
                    }
                }
            });

            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.positionText = (TextView) convertView.findViewById(R.id.position_text);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.contact_icon_image);
            holder.departmentText = (TextView) convertView.findViewById(R.id.department_text);
            holder.mailText = (TextView) convertView.findViewById(R.id.mail_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactInfo info = (ContactInfo) getItem(position);
        if (null != info) {
            holder.nameText.setText(info.name);
            // The row shows the contact's organization name along with the name and avatar.
            holder.departmentText.setText(info.organizationName);
            info.showAvatar(holder.avatarImage, mContext);
            if (isFromMail) {
                holder.mailText.setVisibility(View.VISIBLE);
                holder.mailText.setText(info.email);
            } else {
                holder.mailText.setVisibility(View.GONE);
            }
            holder.selCheck.setVisibility(View.VISIBLE);
            // A disabled contact gets a non-clickable box with the disabled drawable, and its
            // checked state is left as it was. An enabled one is checked exactly when mResultMap
            // contains its tele, and it is not touched if the map is null.
            if (!callback.isCheckBoxEnable(info.tele)) {
                holder.selCheck.setClickable(false);
                holder.selCheck.setButtonDrawable(R.drawable.public_btn_check_disable);
            } else {
                holder.selCheck.setClickable(true);
                holder.selCheck.setButtonDrawable(selectIcon);
                if (mResultMap != null) {
                    if (mResultMap.containsKey(info.tele)) {
                        holder.selCheck.setChecked(true);
                    } else {
                        holder.selCheck.setChecked(false);
                    }
                }
            }
            // The checkbox listener depends on this tag to find its contact.
            holder.selCheck.setTag(info);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position) {
        // The holder comes from the clicked row's tag. Here the box has not toggled, so isChecked
        // is the state before the click.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (null != viewHolder) {
            String key = mList.get(position).tele;
            if (callback.isCheckBoxEnable(key)) {
                if (viewHolder.selCheck.isChecked()) {
                    viewHolder.selCheck.setChecked(false);
                    // Unselecting unchecks the box first and ignores the callback's result.
                    callback.onUndoSelected(mList.get(position).tele);
                } else {
                    // SUCCESS checks the box and hides the search layout, CONTAIN only checks it,
                    // and MAX_NUM leaves it unchecked. Any other result leaves the box as it was.
                    SelectResultType result = callback.onSelected(mList.get(position).tele, mList.get(position));
                    if (result == SelectResultType.SUCCESS) {
                        callback.hideSearchLayout();
                        viewHolder.selCheck.setChecked(true);
                    } else if (result == SelectResultType.CONTAIN) {
                        viewHolder.selCheck.setChecked(true);
                    } else if (result == SelectResultType.MAX_NUM) {
                        viewHolder.selCheck.setChecked(false);
                    }
                }
                // Redraws after every click on an enabled contact, whatever the outcome.
                callback.refreshView();
            }
        }
    }

    @Override
    public AdapterType getType() {
        // Tells callers this is the common, flat-list adapter.
        return AdapterType.COMMON;
    }

    /**
     * Caches the row's subviews so that getView does no lookups on recycled views.
     */
    public static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
        TextView positionText;
        TextView departmentText;
        TextView mailText;
        CheckBox selCheck;
    }
}
