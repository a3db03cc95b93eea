/*
 * Shows one level of an organization tree as a single list, with the level's contacts at the first
 * positions and its sub-organizations after them, so every position method maps an index across
 * both lists. bindData, or a click on an organization row, swaps both lists for the chosen
 * organization's children. A click on a contact row or its checkbox reports the choice to the
 * SelectCallBack, and the result it returns decides the checkbox state. Which boxes show as
 * checked comes from the selected-contacts map, keyed by tele, which this adapter only reads. For
 * example, 3 contacts and 2 organizations give 5 rows, and position 4 is orgList index 1.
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
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.contact.bean.ContactOrganization;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 通讯录的Adapter
 */
public class SelectContactAdapter extends ContactBaseAdapter {
    /**
     * Used to load resources and avatars, to look organizations up through ContactsUtil, and to
     * show toasts.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    //显示的联系人list
    private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
    //显示的部门list
    private List<ContactOrganization> orgList = new ArrayList<ContactOrganization>();
    //已选中的联系人
    private HashMap<String, ContactInfo> mResultMap = null;
    //当前部门
    private ContactOrganization currentOrg;
    //是否邮件界面，决定邮箱是否显示
    private boolean isFromMail = false;
    /**
     * Owns the selection: onSelected and onUndoSelected take the contact's tele as key,
     * isCheckBoxEnable decides whether a row can be toggled, and refreshView redraws. getView and
     * onItemClick call it on contact rows without a null check, so it must be set whenever
     * contacts are shown.
     */
    private SelectContactTreeActivity.SelectCallBack callback;
    /**
     * @param context
     * @param map        已选中的联系人
     * @param callback   回调接口
     * @param isFromMail 是否邮件界面，邮箱是否显示
     */
    public SelectContactAdapter(Context context, HashMap<String, ContactInfo> map, final SelectContactTreeActivity.SelectCallBack callback, boolean isFromMail) {
        this.context = context;
        // The inflater is fetched once and reused for every new row view.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;
        // The map is kept as given, not copied, so getView reflects whatever the map holds when a
        // row is drawn.
        mResultMap = map;
        this.isFromMail = isFromMail;
    }

    /**
     *设置当前部门
     * @param currentOrg
     */
    public void setCurrentOrg(ContactOrganization currentOrg) {
        // Only the field changes here; the rows shown stay the same until bindData or an
        // organization click replaces the lists.
        this.currentOrg = currentOrg;
    }

    /**
     *获取当前部门
     * @return ContactOrganization
     */
    public ContactOrganization getCurrentOrg() {
        return currentOrg;
    }

    /**
     * 绑定数据
     *
     * @param org
     */
    public void bindData(ContactOrganization org) {
        // A null org is ignored and the previous level stays. Null child lists become empty lists
        // so getCount and getItem never meet null. The org's own list objects are used, and no
        // notifyDataSetChanged is called, so the caller must trigger the redraw.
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

    /**
     * 适配器的数量
     *
     * @return
     */
    @Override
    public int getCount() {
        // Contacts take positions 0 to contactList.size()-1, and organizations follow.
        return contactList.size() + orgList.size();
    }

    /**
     * 返回item
     *
     * @param position
     * @return
     */
    @Override
    public Object getItem(int position) {
        // With 2 contacts and 3 organizations, position 1 gives contactList.get(1) and position 3
        // gives orgList.get(1).
        return position >= contactList.size() ? orgList.get(position - contactList.size()) : contactList.get(position);
    }

    /**
     * 返回id
     *
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not stay with an item once the lists are replaced.
        return position;
    }

    /**
     * 填充视图
     *
     * @param position    当前位置
     * @param convertView view对象
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row view is inflated with its subviews cached in a ViewHolder. The checkbox
        // listener is attached only here, once per view, and it reads the contact from the
        // checkbox tag, so after recycling it always acts on the contact the row currently shows.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.activity_contact_select_adapter_item, null);

            holder = new ViewHolder();
            holder.iconImage = (ImageView) convertView.findViewById(R.id.orga_icon_image_parent);
            holder.iconImage2 = (ImageView) convertView.findViewById(R.id.orga_icon_image_chlild);
            holder.nameText = (TextView) convertView.findViewById(R.id.orga_name_text_parent);
            holder.nameText2 = (TextView) convertView.findViewById(R.id.orga_name_text_child);
            holder.positionText = (TextView) convertView.findViewById(R.id.orga_position_text);
            holder.mailText = (TextView) convertView.findViewById(R.id.mail_text);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_check);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactInfo contactInfo = (ContactInfo) v.getTag();
                    if (contactInfo != null && callback != null) {
                        // The click has already toggled the box when onClick runs, so checked
                        // means the user is selecting. A MAX_NUM result rejects the selection and
                        // the box is unchecked again.
                        if (((CheckBox) v).isChecked()) {
                            SelectResultType result = callback.onSelected(contactInfo.tele, contactInfo);
                            if (result == SelectResultType.MAX_NUM) {
                                ((CheckBox) v).setChecked(false);
                            }
                        } else {
                            callback.onUndoSelected(contactInfo.tele);
                        }
                        callback.refreshView();
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Organization rows show the group icon and the parent name view, and they hide the
        // checkbox and mail views.
        if (position >= contactList.size()) {

            ContactOrganization org = orgList.get(position - contactList.size());
            if (org != null) {
                holder.iconImage2.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.public_avatar_s_group));
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText2.setVisibility(View.GONE);
                holder.nameText.setText(org.getName());
                // A space overwrites any position text left from a recycled contact row.
                holder.positionText.setText(" ");
                holder.checkBox.setVisibility(View.GONE);
                holder.mailText.setVisibility(View.GONE);

            }
        } else {


            // Contact rows use the child icon and name views, with the avatar loaded by
            // ContactInfo itself.
            ContactInfo info = contactList.get(position);
            if (info != null) {
                holder.iconImage2.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                info.showAvatar(holder.iconImage2, context);
                holder.nameText.setVisibility(View.GONE);
                holder.nameText2.setVisibility(View.VISIBLE);
                holder.nameText2.setText(info.name);


                holder.positionText.setText(info.position_name);
                // The mail address appears only when the adapter was built for the mail screen.
                if (isFromMail) {
                    holder.mailText.setVisibility(View.VISIBLE);
                    holder.mailText.setText(info.email);
                } else {
                    holder.mailText.setVisibility(View.GONE);
                }

                holder.checkBox.setVisibility(View.VISIBLE);
                // A disabled contact gets a non-clickable box with the disabled drawable, and its
                // checked state is left untouched. An enabled one is checked exactly when its tele
                // is a key of mResultMap. If mResultMap is null, the checked state is not set.
                if (!callback.isCheckBoxEnable(info.tele)) {
                    holder.checkBox.setClickable(false);
                    holder.checkBox.setButtonDrawable(R.drawable.public_btn_check_disable);
                } else {
                    holder.checkBox.setClickable(true);
                    holder.checkBox.setButtonDrawable(R.drawable.public_btn_check_blue);
                    if (mResultMap != null) {
                        if (mResultMap.containsKey(info.tele)) {
                            holder.checkBox.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(false);
                        }
                    }
                }
                // The checkbox listener reads this tag to know which contact the box belongs to.
                holder.checkBox.setTag(info);
            }
        }
        return convertView;
    }

    /**
     * 进入某一部门，或选中/取消选中联系人
     *
     * @param adapterView
     * @param view
     * @param position
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position) {
        // An organization click reloads the full organization by its tag through ContactsUtil. A
        // failed lookup is only logged. If both child lists are null, a no-data toast is shown and
        // the level does not change. Otherwise the lists are swapped as in bindData, and the list
        // redraws and scrolls to the top.
        if (position >= contactList.size()) {
            ContactOrganization entry = orgList.get(position - contactList.size());
            // A null entry skips the lookup and takes the logged path.
            ContactOrganization tempOrg = entry == null ? null : ContactsUtil.getInstance(context).getOrganizationByID(entry.getTag());
            if (tempOrg == null) {
                MyLogger.getLogger().e("ContactOrganization temp为空");
            } else {
                if (tempOrg.getContactList() == null && tempOrg.getOrganizationList() == null) {
                    Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
                } else {
                    currentOrg = tempOrg;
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
                    // Jumps back to the first row of the new level.
                    adapterView.setSelection(0);
                }
            }
        } else {
            // For a contact row, the holder comes from the clicked view's tag. Unlike in the
            // checkbox listener, the box has not toggled yet, so isChecked here is the state
            // before the click.
            SelectContactAdapter.ViewHolder holder = (SelectContactAdapter.ViewHolder) view.getTag();
            if (holder != null) {
                String key = contactList.get(position).tele;
                // Clicks on contacts whose checkbox is disabled do nothing.
                if (callback.isCheckBoxEnable(key)) {
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                        // The box is unchecked before the callback runs, whatever result it
                        // returns.
                        SelectResultType result = callback.onUndoSelected(contactList.get(position).tele);
                        if (result == SelectResultType.SUCCESS) {
                            callback.refreshView();
                        }
                    } else {
                        SelectResultType result = callback.onSelected(contactList.get(position).tele, contactList.get(position));
                        // A SUCCESS or CONTAIN result checks the box, and MAX_NUM leaves it unchecked.
                        if (result == SelectResultType.SUCCESS || result == SelectResultType.CONTAIN) {
                            holder.checkBox.setChecked(true);
                        } else if (result == SelectResultType.MAX_NUM) {
                            holder.checkBox.setChecked(false);
                        }
                    }
                    // Runs after every click on an enabled contact, so the select branch is
                    // redrawn too.
                    callback.refreshView();
                }
            }
        }
    }

    /**
     * 返回适配器类型
     *
     * @return
     */
    @Override
    public AdapterType getType() {
        // Tells callers this is the tree-selection adapter.
        return AdapterType.SELECT_CONTACT;
    }

    /**
     * view holder
     */
    public static class ViewHolder {
        /**
         * The holder has two icon and name pairs. iconImage and nameText serve organization rows,
         * iconImage2 and nameText2 serve contact rows, and getView shows one pair and hides the
         * other.
         */
        ImageView iconImage;
        ImageView iconImage2;
        TextView nameText;
        TextView nameText2;
        TextView positionText;
        TextView mailText;
        CheckBox checkBox;
    }
}
