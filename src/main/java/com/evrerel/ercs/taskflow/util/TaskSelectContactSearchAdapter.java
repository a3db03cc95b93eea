/*
 * Lists contact search results, each with a checkbox for choosing members. The caller supplies the
 * shared selection map keyed by uid and a SelectCallBack. A tap on a checkbox or a row asks the
 * callback to add or remove the contact, sets the checkbox to match its answer, and then asks it
 * to refresh. The row whose phone matches ProfileDO's uid has its checkbox hidden unless
 * isFromMail is set.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskSelectContactSearchAdapter  extends ContactBaseAdapter {
    /**
     * Held by reference as passed to bindSearchData. getCount and getItem read it directly, so it
     * must not be null while the list is shown.
     */
    private List<ContactInfo> mSearchList = new ArrayList<ContactInfo>();
    private List<ContactInfo> emptyList = new ArrayList<ContactInfo>();
    private Context mContext;
    private String mSearchKey = "";

    /**
     * Selection owned by the caller and keyed by contact uid. It is only read here to set checkbox
     * states, while all changes go through the callback.
     */
    private HashMap<String, ContactInfo> mResultMap = null;
    private SelectCallBack callback;
    private LayoutInflater layoutInflater;
    private ProfileDO profile = ProfileDO.getInstance();
    private boolean isFromMail = false;

    public TaskSelectContactSearchAdapter(Context context,
                                          HashMap<String, ContactInfo> data, SelectCallBack callback,boolean isFromMail) {
        this.mContext = context;
        this.callback = callback;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResultMap = data;
        this.isFromMail = isFromMail;
    }

    /**
     * The searchKey is used to highlight matches in each row. Nothing here triggers a redraw, so
     * the caller must do that after binding.
     */
    public void bindSearchData(List<ContactInfo> list, String searchKey) {
        mSearchList = list;
        mSearchKey = searchKey;
    }

    @Override
    public int getCount() {
        return mSearchList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSearchList.get(position);
    }

    /**
     * Swaps in the shared empty list rather than clearing the bound one, so the caller's list is
     * left intact.
     */
    public void clearShowList() {
        if (mSearchList != null)
            mSearchList = emptyList;
    }

    public boolean isShowListEmpty() {
        return (mSearchList == null || mSearchList.size() <= 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int selectIcon = R.drawable.public_btn_check_blue;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(
                    R.layout.activity_contact_search_list_item, null);
            viewHolder.selCheck = (CheckBox) convertView
                    .findViewById(R.id.select_check);
            viewHolder.selCheck.setButtonDrawable(selectIcon);
            // The listener is attached once per inflated row and reads its contact from the
            // checkbox tag, which each bind resets. Recycled rows therefore act on the item they
            // currently show.
            viewHolder.selCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactInfo contactInfo = (ContactInfo) v.getTag();
                    if (contactInfo != null && callback != null) {
                        if (((CheckBox) v).isChecked()) {
                            SelectResultType result = callback
                                    .onSelected(contactInfo.uid, contactInfo);
                            // When the selection limit is reached, the box has already toggled on,
                            // so it is turned back off.
                            if (result == SelectResultType.MAX_NUM)
                                ((CheckBox) v).setChecked(false);

                        } else {
                            callback.onUndoSelected(contactInfo.uid);
                        }
                        callback.refreshView();
                    }
                }
            });
            viewHolder.nameText = (TextView) convertView
                    .findViewById(R.id.name_text);
            viewHolder.positionText = (TextView) convertView
                    .findViewById(R.id.position_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContactInfo info = (ContactInfo) this.getItem(position);
        if (info != null) {
            int type = info.lookupType;
            // Builds HTML that highlights mSearchKey within the matched lookupKey text.
            String html = CommonUtil.getSearchTextHtml(mContext, mSearchKey,
                    info.lookupKey,R.color.cor7);
            // For lookupType 5, the highlighted match takes the name line and the second line is
            // cleared. Otherwise the name is shown plainly, with the highlighted match below it.
            if (type == 5) {
                // 显示部门
                viewHolder.nameText.setText(Html.fromHtml(html));
                viewHolder.positionText.setText("");

            } else {
                viewHolder.nameText.setText(info.name);
                viewHolder.positionText.setText(Html.fromHtml(html));
            }
            // info.tele must be non-null here.
            if(info.tele.equals(profile.uid) && !isFromMail){
                viewHolder.selCheck.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.selCheck.setVisibility(View.VISIBLE);
                if (mResultMap != null) {
                    // Checked state is recomputed from the map on every bind, so a recycled
                    // checkbox does not keep the previous row's state.
                    if (mResultMap.containsKey(info.uid)) {
                        viewHolder.selCheck.setChecked(true);
                    } else {
                        viewHolder.selCheck.setChecked(false);
                    }
                }
            }
            viewHolder.selCheck.setTag(info);
        }
        return convertView;
    }

    @Override
    public AdapterType getType() {
        return AdapterType.SEARCH_CONTACT;
    }

    public static class ViewHolder {
        TextView nameText;
        TextView positionText;
        CheckBox selCheck;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        if (viewHolder != null) {
            String tele = mSearchList.get(position).tele;
            if(tele.equals(profile.uid)){
                return;
            }
            if (viewHolder.selCheck.isChecked()) {
                viewHolder.selCheck.setChecked(false);
                SelectResultType result = callback.onUndoSelected(mSearchList
                        .get(position).uid);
                if (result == SelectResultType.SUCCESS) {
                    callback.refreshView();
                }
            } else {
                SelectResultType result = callback.onSelected(
                        mSearchList.get(position).uid,
                        mSearchList.get(position));
                if (result == SelectResultType.SUCCESS) {
                    viewHolder.selCheck.setChecked(true);
                } else if (result == SelectResultType.CONTAIN) {
                    viewHolder.selCheck.setChecked(true);
                } else if (result == SelectResultType.MAX_NUM) {
                    viewHolder.selCheck.setChecked(false);
                }
            }
            callback.refreshView();
        }
    }
}
