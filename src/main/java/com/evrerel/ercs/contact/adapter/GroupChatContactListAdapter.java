/*
 * Adapter for picking contacts in a group chat, built as a flat list of rows where each row is
 * either a contact or a letter header. setContactList stores the contacts and the host and calls
 * buildDataList. buildDataList places the host first under its own header, then adds a header each
 * time a contact's first-letter key changes. getView draws each row by its type, and onItemClick
 * opens the detail screen for contact rows. The SectionIndexer methods map letters to header rows
 * for fast scrolling.
 */
package com.evrerel.ercs.contact.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.util.PinYinUtility;
import com.evrerel.ercs.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *群聊——选择联系人 联系人列表
 */
public class GroupChatContactListAdapter extends ContactBaseAdapter implements SectionIndexer {

    private LayoutInflater layoutInflater;
    /**
     * Holds the caller's list by reference; mList is derived from it and from host.
     */
    private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
    private List<ListItem> mList = new ArrayList<ListItem>();
    private ContactInfo host;
    private Context context;

    public GroupChatContactListAdapter(Context context){
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * host may be null, which leaves out the host block; list may be null or empty, which leaves
     * only the host rows.
     */
    public void setContactList(List<ContactInfo> list, ContactInfo host){
        this.contactList = list;
        this.host = host;
        buildDataList();
    }

    public List<ContactInfo> getContactList() {
        return contactList;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null){

            convertView = layoutInflater.inflate(R.layout.organ_tree_listitem_index, null);
            holder = new ViewHolder();
            holder.contentView = (RelativeLayout)convertView.findViewById(R.id.item_content_layout);
            holder.iconImage = (ImageView)convertView.findViewById(R.id.contact_icon_image);
            holder.nameText = (TextView)convertView.findViewById(R.id.name_text);
            holder.positionText = (TextView)convertView.findViewById(R.id.position_text);
            holder.departmentText = (TextView)convertView.findViewById(R.id.department_text);
            holder.sectionView = (RelativeLayout)convertView.findViewById(R.id.item_section_layout);
            holder.sectionText = (TextView)convertView.findViewById(R.id.section_text);

            convertView.setTag(holder);
        }else{

            holder = (ViewHolder)convertView.getTag();
        }

        ListItem item = mList.get(position);
        // Contact rows show the content layout and header rows show the section layout, so a
        // recycled view shows only the part its row type needs.
        if(item.getType() == ListItem.CONTACT){
            ContactInfo contact = (ContactInfo)item.getData();
            if(contact != null) {
                holder.showContentLayout();
                holder.iconImage.setVisibility(View.VISIBLE);
                contact.showAvatar(holder.iconImage, context);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(contact.name);
                holder.positionText.setText(contact.organizationName);
            }
        }else if(item.getType() == ListItem.CHARACTER){

            holder.showSectionLayout();
            holder.sectionText.setText((String) item.getData());
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        // The tag is set in getView, so views this adapter did not create are ignored, and the
        // type check skips header rows.
        ViewHolder holder = (ViewHolder)v.getTag();
        if(holder != null) {
            ListItem info = mList.get(position);
            if(info != null && info.getType() == ListItem.CONTACT){
                ContactInfo contact = (ContactInfo)info.getData();
                if(contact != null){
                    Intent intent = new Intent(context, ContactsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The contact is passed as a Parcelable under the key contactInfo.
                    bundle.putParcelable("contactInfo", contact);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }else{
                    Toast.makeText(context, R.string.no_data, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public AdapterType getType() {
        return AdapterType.GROUP_CHAT_LIST;
    }

    private void buildDataList(){

        mList.clear();

        // The host gets a fixed header label ahead of every letter section; getPositionForSection
        // skips that label.
        if(host != null){
            mList.add(new ListItem("群主"));
            mList.add(new ListItem(host));
        }

        if(contactList != null && contactList.size() > 0) {

            // Starts empty so the first contact with a non-empty key always opens a header.
            String section = "";
            for(int i=0; i<contactList.size(); i++){
                String name = contactList.get(i).name;
                // Each name must be non-empty. Its first character, uppercased, is turned into a
                // sort key by PinYinUtility, and an empty key adds no header, so that contact
                // joins the previous section.
                char firstChar = name.toUpperCase().charAt(0);
                String fc = String.valueOf(firstChar);
                fc = PinYinUtility.getSortKey(fc);
                if(fc.length() > 0) {
                    String temp = "";
                    // A key that starts with a letter becomes the uppercase key; every other key
                    // shares the # header.
                    if(StringUtils.isLetter(fc.toUpperCase().charAt(0))){
                        temp = fc.toUpperCase();
                    }else{
                        temp = "#";
                    }
                    // A header is added only when the key differs from the previous contact's.
                    // Example: keys A, B, B give header A, contact, header B, contact, contact,
                    // and keys A, B, A would open a second A header.
                    if (!temp.equals(section)) {
                        section = temp;
                        mList.add(new ListItem(section));
                    }
                }
                mList.add(new ListItem(contactList.get(i)));
            }

        }
    }

    private static class ListItem{

        static final int CONTACT = 0;   // 联系人
        static final int CHARACTER = 1; // 首字母分组

        /**
         * Both constructors set type, so the -1 default and the null branch of getData are never
         * reached through them.
         */
        int type = -1;
        String character = "";
        ContactInfo contact = null;

        public ListItem(ContactInfo contact){
            this.type = CONTACT;
            this.contact = contact;
        }

        public ListItem(String character){
            this.type = CHARACTER;
            this.character = character;
        }

        public Object getData(){

            return type == CONTACT ? contact : type == CHARACTER ? character : null;
        }

        public int getType(){
            return this.type;
        }
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        // Scans the rows in order and returns the first header whose key, uppercased, has a first
        // char code equal to sectionIndex. Returns -1 if nothing matches, or as soon as a header's
        // key is empty.
        for(int i=0; i<getCount(); i++){

            ListItem item = mList.get(i);
            if(item.getType() != ListItem.CONTACT){
                if(item.getType() == ListItem.CHARACTER) {
                    String section = (String) item.getData();
                    if(!section.equals("群主")) {
                        char firstChar = section.toUpperCase().charAt(0);
                        String fc = String.valueOf(firstChar);
                        fc = PinYinUtility.getSortKey(fc);
                        if(fc.length() == 0)
                            return -1;
                        if (fc.toUpperCase().charAt(0) == sectionIndex) {
                            return i;
                        }
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {

        // position indexes contactList here. The result is the char code of the uppercase first
        // character of that name's sort key.
        String name = contactList.get(position).name;
        String sortKey = PinYinUtility.getSortKey(String.valueOf(name.charAt(0)));
        return sortKey.toUpperCase().charAt(0);
    }

    @Override
    public Object[] getSections() {
        // Returning null gives the indexer no section labels.
        return null;
    }

    /**
     * Each row holds both a contact layout and a section layout; the two helpers show exactly one
     * of them.
     */
    public static class ViewHolder{

        RelativeLayout contentView;
        ImageView iconImage;
        TextView nameText;
        TextView positionText;
        TextView departmentText;

        RelativeLayout sectionView;
        TextView sectionText;

        void showContentLayout(){
                contentView.setVisibility(View.VISIBLE);
                sectionView.setVisibility(View.GONE);
        }

        void showSectionLayout(){
                contentView.setVisibility(View.GONE);
                sectionView.setVisibility(View.VISIBLE);
        }
    }


}
