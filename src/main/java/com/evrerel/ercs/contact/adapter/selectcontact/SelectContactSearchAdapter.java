/*
 * Shows contact search results as a flat list, with the matched text highlighted and a checkbox on
 * each contact. bindSearchData supplies the rows and the search key, and getView renders them.
 * Clicks on a row or its checkbox are forwarded to the SelectCallBack, which decides whether the
 * contact joins the selection and, on success, the search layout is hidden. Checked state is read
 * from the result map keyed by tele.
 */
package com.evrerel.ercs.contact.adapter.selectcontact;

import android.content.Context;
import android.text.Html;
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
import com.evrerel.ercs.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactSearchAdapter extends ContactBaseAdapter {

    private List<ContactInfo> mSearchList = new ArrayList<ContactInfo>();
    /**
     * Put into mSearchList by clearShowList, so the adapter reports zero rows without holding a
     * null list.
     */
    private List<ContactInfo> emptyList = new ArrayList<ContactInfo>();
    /**
     * Passed to CommonUtil.getSearchTextHtml when each row's highlighted text is built.
     */
    private String mSearchKey = "";
    private Context mContext;

    private LayoutInflater layoutInflater;

    private int selectIcon = R.drawable.public_btn_check_blue;
    private HashMap<String, ContactInfo> mResultMap = null;
    private SelectContactTreeActivity.SelectCallBack callback;

    private boolean isFromMail = false;

    public SelectContactSearchAdapter(Context context, HashMap<String, ContactInfo> map, SelectContactTreeActivity.SelectCallBack callback, boolean isFromMail) {
        mContext = context;
        this.callback = callback;
        layoutInflater = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mResultMap = map;
        this.isFromMail = isFromMail;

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
     * Keeps the caller's list reference as given and triggers no redraw; the rows change on screen
     * only after notifyDataSetChanged.
     */
    public void bindSearchData(List<ContactInfo> showList, String searchKey) {
        mSearchList = showList;
        mSearchKey = searchKey;
    }

    /**
     * Swaps in the empty list instead of clearing, so the list passed to bindSearchData keeps its
     * contents; a null list stays null.
     */
    public void clearShowList() {
        if (mSearchList != null) {
            mSearchList = emptyList;
        }
    }

    /**
     * Null and zero size both count as empty.
     */
    public boolean isShowListEmpty() {
        if (mSearchList == null || mSearchList.size() <= 0) {
            return true;
        } else {
            return false;

        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        CheckBox selCheck;
        ImageView avatarImage;
        TextView nameText;
        TextView positionText;
        TextView mailText;
    }

    /**
     * Row-click counterpart of the checkbox listener, but it decides from the box's state before
     * the change, and callback is used without a null check. Deselect unchecks and releases the
     * contact. Select checks the box on SUCCESS, also hiding the search layout, or on CONTAIN, and
     * keeps it unchecked on MAX_NUM. Contacts the callback disables ignore the click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            String tele = mSearchList.get(position).tele;
            if(callback.isCheckBoxEnable(tele)) {
                if (holder.selCheck.isChecked()) {
                    holder.selCheck.setChecked(false);
                    SelectResultType type = callback.onUndoSelected(mSearchList.get(position).tele);
                    if (type == SelectResultType.SUCCESS) {
                    }
                } else {
                    SelectResultType result = callback.onSelected(mSearchList.get(position).tele, mSearchList.get(position));
                    if (result == SelectResultType.SUCCESS) {
                        callback.hideSearchLayout();
                        holder.selCheck.setChecked(true);
                    } else if (result == SelectResultType.CONTAIN) {
                        holder.selCheck.setChecked(true);
                    } else if (result == SelectResultType.MAX_NUM) {
                        holder.selCheck.setChecked(false);
                    }
                }
                callback.refreshView();
            }
        }
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        ViewHolder holder;
        if (convertview == null) {
            holder = new ViewHolder();
            convertview = layoutInflater.inflate(R.layout.activity_contact_search_list_item, null);
            holder.selCheck = (CheckBox) convertview.findViewById(R.id.select_check);
            holder.selCheck.setButtonDrawable(selectIcon);
            // Created once per inflated view; it reads the contact from the tag set on each bind.
            // onClick sees the already-toggled state: a successful new selection hides the search
            // layout, and MAX_NUM undoes the tick.
            holder.selCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactInfo contact = (ContactInfo) v.getTag();
                    if (contact != null) {
                        if(callback != null) {
                            if(((CheckBox) v).isChecked()) {
                                SelectResultType result = callback.onSelected(contact.tele, contact);
                                if(result == SelectResultType.SUCCESS){
                                    callback.hideSearchLayout();
                                }
                                if(result == SelectResultType.MAX_NUM) {
                                    ((CheckBox) v).setChecked(false);
                                }
                            }else {
                                callback.onUndoSelected(contact.tele);
                            }
                            callback.refreshView();
                        }
                    }
                }
            });
            holder.nameText = (TextView) convertview.findViewById(R.id.name_text);
            holder.positionText = (TextView) convertview.findViewById(R.id.position_text);
            holder.avatarImage = (ImageView) convertview.findViewById(R.id.contact_icon_image);

            holder.mailText = (TextView) convertview.findViewById(R.id.mail_text);
            convertview.setTag(holder);
        } else {
            holder = (ViewHolder) convertview.getTag();
        }
        ContactInfo info = (ContactInfo) this.getItem(position);
        if (info != null) {
            // Markup built from the key and lookupKey. lookupType 4 shows name and organization
            // plainly, types 2 and 3 put the markup on the position line, type 1 puts it on the
            // name, and any other type shows plain name and organization.
            String html = CommonUtil.getSearchTextHtml(mContext, mSearchKey, info.lookupKey, R.color.cor4);
            // lookupType tells which field matched the search key; only the matched field is highlighted
            if (info.lookupType == 4) {
                holder.nameText.setText(info.name);
                holder.positionText.setText(info.organizationName);
            } else if (info.lookupType == 3
                    || info.lookupType == 2) {
                holder.nameText.setText(info.name);
                holder.positionText.setText(Html.fromHtml(html));
            } else if (info.lookupType == 1) {
                holder.nameText.setText(Html.fromHtml(html));
                holder.positionText.setText(info.organizationName);
            } else {
                holder.nameText.setText(info.name);
                holder.positionText.setText(info.organizationName);
            }
            info.showAvatar(holder.avatarImage, mContext);

            if(isFromMail){
                holder.mailText.setVisibility(View.VISIBLE);
                holder.mailText.setText(info.email);
            }else{
                holder.mailText.setVisibility(View.GONE);
            }

            holder.selCheck.setVisibility(View.VISIBLE);
            // Disabled contacts get a non-clickable checkbox with the disabled drawable and keep
            // whatever checked state the recycled view had. Enabled ones take their state from
            // mResultMap when the map is set.
            if(!callback.isCheckBoxEnable(info.tele)){
                holder.selCheck.setClickable(false);
                holder.selCheck.setButtonDrawable(R.drawable.public_btn_check_disable);
            }else {
                holder.selCheck.setClickable(true);
                holder.selCheck.setButtonDrawable(R.drawable.public_btn_check_blue);
                if (this.mResultMap != null) {
                    if (this.mResultMap.containsKey(info.tele)) {
                        holder.selCheck.setChecked(true);
                    } else {
                        holder.selCheck.setChecked(false);
                    }
                }
            }
            // Rebinding the tag on each bind keeps the view's listener pointed at this row's
            // contact.
            holder.selCheck.setTag(info);
        }
        return convertview;
    }

    @Override
    public AdapterType getType(){
        return AdapterType.SEARCH_CONTACT;
    }

}
