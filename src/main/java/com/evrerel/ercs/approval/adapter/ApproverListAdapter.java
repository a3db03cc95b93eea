/*
 * Shows one level of an organization tree as a flat list, with the current organization's people
 * first and its sub-organizations after them. bindData fills both lists, and getCount, getItem,
 * getView and onItemClick all split rows at the same point, contactList.size(). Clicking an
 * organization row re-fetches that organization through ContactsUtil, replaces both lists with its
 * contents, redraws and scrolls to the top, so the user drills down one level per click. Clicking
 * a person hands its phone number and ContactInfo to the SelectCallBack. isFromMail decides
 * whether person rows show an email line.
 */
package com.evrerel.ercs.approval.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.activity.SelectApproverActivity;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 审批人适配类
 */
public class ApproverListAdapter extends ContactBaseAdapter {

    /**
     * When true, person rows show the contact's email. It is fixed by the constructor.
     */
    private boolean isFromMail = false;
    /**
     * People of the current level, drawn at positions 0 to size-1. bindData and onItemClick swap a
     * null source list for an empty one, so size() is always callable.
     */
    private List<ContactInfo> contactList = new ArrayList<>();
    /**
     * Sub-organizations of the current level, drawn after all the people.
     */
    private List<ContactOrganization> orgList = new ArrayList<>();
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Organization whose contents are listed. bindData, setCurrentOrg and a drill-down in
     * onItemClick update it.
     */
    private ContactOrganization currentOrg;
    private SelectApproverActivity.SelectCallBack callback;
    private HashMap<String, ContactInfo> mResultMap = null;

    public ApproverListAdapter(Context context, HashMap<String, ContactInfo> mResultMap,
                               SelectApproverActivity.SelectCallBack callBack, boolean isFromMail) {
        super();
        this.context = context;
        // The inflater is fetched once and reused by getView for every new row.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callBack;
        this.mResultMap = mResultMap;
        this.isFromMail = isFromMail;
    }


    /**
     * Replaces the shown level with the given organization's people and sub-organizations. A null
     * argument changes nothing, and the method does not notify the list view itself.
     */
    public void bindData(ContactOrganization contactOrganization) {
        if (contactOrganization != null) {
            currentOrg = contactOrganization;

            // Null lists become empty lists so getCount and getItem never call size() on null.
            if (contactOrganization.getContactList() != null) {
                contactList = contactOrganization.getContactList();
            } else {
                contactList = new ArrayList<>();
            }
            if (contactOrganization.getOrganizationList() != null) {
                orgList = contactOrganization.getOrganizationList();
            } else {
                orgList = new ArrayList<>();
            }
        }

    }

    /**
     * Changes only the reference. The displayed lists stay as they were.
     */
    public void setCurrentOrg(ContactOrganization org) {
        currentOrg = org;
    }

    public ContactOrganization getCurrentOrg() {
        return currentOrg;
    }

    @Override
    public int getCount() {
        // People and organizations share one index space. For example, 3 people and 2
        // sub-organizations give 5 rows.
        return contactList.size() + orgList.size();
    }

    @Override
    public Object getItem(int position) {
        // With 3 people, position 3 maps to orgList index 0 and position 4 to index 1. Positions 0
        // to 2 come from contactList.
        if (position >= contactList.size()) {
            return orgList.get(position - contactList.size());
        } else {
            return contactList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids shift whenever the level changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when the list has none to recycle. Its ViewHolder is kept in the
        // view tag so findViewById runs once per row view.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.approval_contact_item, null);
            holder = new ViewHolder();
            holder.iconImage = (ImageView) convertView.findViewById(R.id.orga_icon_image_parent);
            holder.iconImage2 = (ImageView) convertView.findViewById(R.id.orga_icon_image_chlild);
            holder.nameText = (TextView) convertView.findViewById(R.id.orga_name_text_parent);
            holder.nameText2 = (TextView) convertView.findViewById(R.id.orga_name_text_child);
            holder.positionText = (TextView) convertView.findViewById(R.id.orga_position_text);
            holder.mailText = (TextView) convertView.findViewById(R.id.mail_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //按人分为联系人和分组
        if (position >= contactList.size()) {
            ContactOrganization temp = orgList.get(position - contactList.size());
            if (temp != null) {
                // Both row kinds set the visibility of both icons, both names and the email view,
                // because a recycled row may last have shown the other kind.
                holder.iconImage2.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.public_avatar_s_group));

                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText2.setVisibility(View.GONE);
                holder.nameText.setText(temp.getName());
                // A blank position overwrites any job title a recycled person row left behind.
                holder.positionText.setText(" ");
                holder.mailText.setVisibility(View.GONE);
            }
        } else {
            ContactInfo temp = contactList.get(position);
            if (temp != null) {
                holder.iconImage2.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);

                // Person rows use the second icon and name views, which group rows hide.
                temp.showAvatar(holder.iconImage2, context);

                holder.nameText.setVisibility(View.GONE);
                holder.nameText2.setVisibility(View.VISIBLE);
                holder.nameText2.setText(temp.name);
                holder.positionText.setText(temp.position_name);
                // The email line appears only in mail mode and is hidden otherwise, since recycled
                // rows may carry an old visible state.
                if (isFromMail) {
                    holder.mailText.setVisibility(View.VISIBLE);
                    holder.mailText.setText(temp.email);
                } else {
                    holder.mailText.setVisibility(View.GONE);
                }
            }

        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        // Uses the same split as getItem: positions from contactList.size() onward are
        // organizations.
        if (position >= contactList.size()) {

            ContactOrganization entry = orgList.get(position - contactList.size());
            // The list entry supplies only its tag. The full organization is fetched again from
            // ContactsUtil, and a null entry or an unknown tag ends in the log branch with nothing
            // changed.
            ContactOrganization temp = entry == null ? null : ContactsUtil.getInstance(context).getOrganizationByID(entry.getTag());
            if (temp == null) {
                MyLogger.getLogger().e("ContactOrganization temp为空");
            } else {
                // An organization with neither a contact list nor an organization list is treated
                // as empty. A toast appears and the current level stays.
                if (temp.getContactList() == null
                        && temp.getOrganizationList() == null) {
                    Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
                } else {
                    currentOrg = temp;

                    if (currentOrg.getContactList() == null) {
                        contactList = new ArrayList<ContactInfo>();
                    } else {

                        contactList = currentOrg.getContactList();
                    }

                    if (currentOrg.getOrganizationList() == null) {
                        orgList = new ArrayList<ContactOrganization>();
                    } else {
                        orgList = currentOrg.getOrganizationList();
                    }
                    // The data is redrawn first, then the list jumps to row 0 so the new level
                    // starts at the top.
                    this.notifyDataSetChanged();
                    parent.setSelection(0);


                }
            }

        } else {
            // Only rows that carry a ViewHolder tag, which every row built by getView has, trigger
            // a selection.
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null) {
                ContactInfo contactInfo = contactList.get(position);
                if (contactInfo != null) {
                    // The contact's phone number and the contact itself are passed to the
                    // callback.
                    callback.onSelected(contactInfo.tele, contactInfo);
                } else {
                    Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public AdapterType getType() {
        return AdapterType.SELECT_CONTACT;
    }

    /**
     * Group rows use iconImage and nameText. Person rows use iconImage2 and nameText2, and getView
     * shows one pair and hides the other.
     */
    public static class ViewHolder {
        ImageView iconImage;//图标分组
        ImageView iconImage2;//图标人
        TextView nameText;//分组名称
        TextView nameText2;//人名称
        TextView positionText;//人职位
        TextView mailText;//邮箱
    }
}
