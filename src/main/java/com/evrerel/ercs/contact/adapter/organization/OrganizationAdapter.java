/*
 * Shows one organization level as a flat list: the organization's contacts come first, then its
 * sub-organizations. Every position below contactList.size() is a contact, and the rest index
 * orgList after subtracting that size. bindData, or a click on a sub-organization, swaps both
 * lists and puts empty lists in place of null ones, while currentOrg tracks the level shown.
 * Clicking an organization row drills down by looking it up by tag through ContactsUtil and
 * redrawing; clicking a contact row opens ContactsDetailActivity with the contact attached. Both
 * row kinds share one layout and toggle which icon and name views are visible.
 */
package com.evrerel.ercs.contact.adapter.organization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.bean.ContactOrganization;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织机构adapter
 */
public class OrganizationAdapter extends ContactBaseAdapter {

    // 需要显示的内容，包括联系人和组织
    private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
    /**
     * Sub-organizations shown after all contacts; bindData and onItemClick substitute an empty
     * list for null, so getCount can size it without a check.
     */
    private List<ContactOrganization> orgList = new ArrayList<ContactOrganization>();

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The level now shown; setCurrentOrg changes only this reference and leaves both displayed
     * lists as they were.
     */
    private ContactOrganization currentOrg;

    public OrganizationAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces both displayed lists with the organization's own lists, and a null org leaves all
     * state unchanged. It does not call notifyDataSetChanged, so the caller must do so for the
     * list to redraw.
     */
    public void bindData(ContactOrganization org) {
        if (org != null) {
            currentOrg = org;
            if (org.getContactList() != null) {
                contactList = org.getContactList();
            } else {
                contactList = new ArrayList<ContactInfo>();
            }
            if (org.getOrganizationList() != null) {
                orgList = org.getOrganizationList();
            } else {
                orgList = new ArrayList<ContactOrganization>();
            }
        }
    }
    public void setCurrentOrg(ContactOrganization org) {
        this.currentOrg = org;
    }
    public ContactOrganization getCurrentOrg() {
        return currentOrg;
    }
    @Override
    public int getCount() {
        // Contacts and sub-organizations together; 3 contacts and 2 orgs give 5 rows, where
        // positions 3 and 4 are orgs 0 and 1.
        return contactList.size() + orgList.size();
    }

    @Override
    public Object getItem(int position) {
        // Same split as getView: with 3 contacts, position 4 returns orgList.get(1) and position 2
        // returns contactList.get(2).
        return position >= contactList.size() ? orgList.get(position - contactList.size()) : contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates only when no recycled row is offered, and caches the five subviews in the tag
        // so later binds skip findViewById.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.organ_tree_listitem, null);
            holder = new ViewHolder();
            holder.iconImage = (ImageView) convertView.findViewById(R.id.orga_icon_image_parent);
            holder.iconImage2 = (ImageView) convertView.findViewById(R.id.orga_icon_image_chlild);
            holder.nameText = (TextView) convertView.findViewById(R.id.orga_name_text_parent);
            holder.nameText2 = (TextView) convertView.findViewById(R.id.orga_name_text_child);
            holder.positionText = (TextView) convertView.findViewById(R.id.orga_position_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (position >= contactList.size()) {
            //显示组织列表
            ContactOrganization org = orgList.get(position - contactList.size());
            // A null org entry leaves the recycled row showing whatever it last held; the same
            // holds for a null contact below.
            if (org != null) {
                holder.iconImage2.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.public_avatar_s_group));
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText2.setVisibility(View.GONE);
                holder.nameText.setText(org.getName());
                holder.positionText.setText(" ");
            }
        } else {
            //显示人员列表
            ContactInfo contact = contactList.get(position);
            if (contact != null) {
                holder.iconImage2.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                contact.showAvatar(holder.iconImage2, context);
                holder.nameText.setVisibility(View.GONE);
                holder.nameText2.setVisibility(View.VISIBLE);
                holder.nameText2.setText(contact.name);
                holder.positionText.setText(contact.position_name);
            }
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        // Uses the same contacts-first split as getView, so the clicked position maps to the row
        // that was drawn.
        if (position >= contactList.size()) {
            //点击组织
            ContactOrganization temp = orgList.get(position - contactList.size());
            // A null entry, or an org whose lists are both null, counts as empty. Empty but non-null lists
            // still go on to the lookup by tag.
            if (temp == null || (temp.getContactList() == null && temp.getOrganizationList() == null)) {
                Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
            } else {
                // 去查询该组织
                currentOrg =  ContactsUtil.getInstance(context).getOrganizationByID(temp.getTag());
                // 替换原来的内容
                if (currentOrg != null) {
                    // Runs only when the lookup found an org; if it returned null, currentOrg is
                    // now null while the old lists stay on screen.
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
                    notifyDataSetChanged();
                    // Without this the child level would open at the scroll offset of the parent
                    // level.
                    parent.setSelection(0);
                }
            }
        } else {
            //点击联系人
            ViewHolder holder = (ViewHolder) v.getTag();
            // The holder only confirms the row came from getView; the contact itself is taken from
            // contactList by position.
            if (holder != null) {
                ContactInfo contactInfo = contactList.get(position);
                if (contactInfo != null) {
                    Intent intent = new Intent(context, ContactsDetailActivity.class);

                    Bundle bundle = new Bundle();
                    // Passes the contact as a Parcelable under the key contactInfo, which requires
                    // ContactInfo to implement Parcelable.
                    bundle.putParcelable("contactInfo", contactInfo);
                    intent.putExtras(bundle);
                    context.startActivity(intent);

                } else {
                    Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    public AdapterType getType() {
        return AdapterType.ORGANIZATION;
    }

    /**
     * iconImage and nameText serve organization rows, while iconImage2 and nameText2 serve contact
     * rows; getView hides the unused pair.
     */
    public static class ViewHolder {
        ImageView iconImage;
        ImageView iconImage2;
        TextView nameText;
        TextView nameText2;
        TextView positionText;
    }
}
