/*
 * Lists contact search results and highlights the matched text. bindSearchData swaps in a result
 * list and the search key, and the caller redraws. getView asks CommonUtil.getSearchTextHtml for
 * an HTML string built from the key and the contact's lookupKey, then puts it on the name line or
 * the second line according to the contact's lookupType. Tapping a row passes that contact's phone
 * number and the contact to the SelectCallBack, and clearShowList swaps in a shared empty list.
 */
package com.evrerel.ercs.approval.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.activity.SelectApproverActivity;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索适配器
 */

public class SearchAdapter extends ContactBaseAdapter {
    /**
     * Result rows, replaced as a whole by bindSearchData or clearShowList.
     */
    private List<ContactInfo> mSearchList = new ArrayList<>();
    private Context mContext;//上下文
    /**
     * The shared empty instance that clearShowList points mSearchList at.
     */
    private List<ContactInfo> emptyList = new ArrayList<>();//空联系人列表
    /**
     * Search key passed to CommonUtil.getSearchTextHtml when each row is drawn.
     */
    private String mSearchKey = "";//搜索关键字
    private SelectApproverActivity.SelectCallBack callback;//选择回调
    private LayoutInflater layoutInflater;
    private HashMap<String, ContactInfo> mResultMap = null;
    //是否为邮箱
    private boolean isFromMail = false;

    //打钩
    private int selectIcon = R.drawable.public_btn_check_blue;

    public SearchAdapter(Context context, HashMap<String, ContactInfo> mResultMap, SelectApproverActivity.SelectCallBack callBack, boolean isFromMail) {
        super();
        this.mContext = context;
        this.callback = callBack;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mResultMap = mResultMap;
        this.isFromMail = isFromMail;
    }

    /**
     * Keeps the caller's list itself and the new key. It does not notify the view, so the caller
     * must trigger the redraw.
     */
    public void bindSearchData(List<ContactInfo> list, String str) {
        this.mSearchList = list;
        mSearchKey = str;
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
     * 清空搜索列表
     */
    public void clearShowList() {
        // Swaps in the shared empty list only when a list is present. The view is not notified
        // here.
        if (mSearchList != null) {
            mSearchList = emptyList;
        }
    }

    /**
     * 搜索列表是否为空
     *
     * @return true : 列表为空, false : 列表不为空
     */
    public boolean isShowListEmpty() {
        // Both a null list and an empty list count as empty.
        if (mSearchList == null || mSearchList.size() <= 0) {
            return true;
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.approval_search_list_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.positionText = (TextView) convertView.findViewById(R.id.position_text);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.contact_icon_image);
            holder.mailText = (TextView) convertView.findViewById(R.id.mail_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContactInfo objItem = (ContactInfo) getItem(position);
        if (objItem != null) {
            // The highlight HTML is built for every row, but it is shown only for lookupType 1, 2
            // or 3.
            String searchedKey = CommonUtil.getSearchTextHtml(mContext, mSearchKey, objItem.lookupKey, R.color.cor4);
            // lookupType 4 and unlisted types show plain name and organization. Types 2 and 3 put
            // the highlight on the second line, and type 1 puts it on the name line.
            if (objItem.lookupType == 4) {
                holder.nameText.setText(objItem.name);
                holder.positionText.setText(objItem.organizationName);
            } else if (objItem.lookupType == 3 ||
                    objItem.lookupType == 2) {
                holder.nameText.setText(objItem.name);
                // Html.fromHtml turns the markup from getSearchTextHtml into styled text.
                holder.positionText.setText(Html.fromHtml(searchedKey));
            } else if (objItem.lookupType == 1) {
                holder.nameText.setText(Html.fromHtml(searchedKey));
                holder.positionText.setText(objItem.organizationName);
            } else {
                holder.nameText.setText(objItem.name);
                holder.positionText.setText(objItem.organizationName);
            }
            // The avatar is reloaded on every bind, so a recycled row never keeps the previous
            // contact's picture.
            objItem.showAvatar(holder.avatarImage, mContext);

            // The email line is set both ways because recycled rows keep their last visibility.
            if (isFromMail) {
                holder.mailText.setVisibility(View.VISIBLE);
                holder.mailText.setText(objItem.email);
            } else {
                holder.mailText.setVisibility(View.GONE);
            }
        }
        return convertView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            // The tapped result's phone number and the result itself are passed to the callback.
            callback.onSelected(mSearchList.get(position).tele, mSearchList.get(position));
        }
    }


    @Override
    public AdapterType getType() {
        return AdapterType.SEARCH_CONTACT;
    }


    /**
     * Caches the four row views in the row's tag so getView looks them up only once per inflated
     * row.
     */
    public static class ViewHolder {
        ImageView avatarImage;//头像图标
        TextView positionText;//岗位
        TextView nameText;//姓名
        TextView mailText;//邮箱
    }
}
