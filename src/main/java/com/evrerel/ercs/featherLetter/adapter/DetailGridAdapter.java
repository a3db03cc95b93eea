/*
 * Grid adapter that shows each ContactInfo as a name and an avatar, and opens the contact's detail
 * screen when the avatar is tapped. getView inflates a new cell for every position and stores its
 * views in the shared image and text fields. showContact then fills those fields from the item at
 * the same position, so it must run right after they are set. Contacts without a uid get a
 * placeholder avatar.
 */
package com.evrerel.ercs.featherLetter.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;

import java.util.List;

public class DetailGridAdapter extends ArrayAdapter<ContactInfo> {
    /**
     * These hold the views of the cell most recently built by getView and are reassigned for every
     * position.
     */
    private ImageView image;
    private TextView text;
    private Context mContext;

    public DetailGridAdapter(Context context, int textViewResourceId, List<ContactInfo> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.letter_detail_grid_item, null);
        image = (ImageView) view.findViewById(R.id.img_photo);
        text = (TextView) view.findViewById(R.id.txt_name);
        ContactInfo contact = getItem(position);
        text.setText(contact.name);
        showContact(position);
        return view;
    }

    private void showContact(int position) {
        final ContactInfo contact = getItem(position);
        text.setText(contact.name);
        if (TextUtils.isEmpty(contact.uid)) {
            image.setBackgroundResource(R.drawable.public_avatar_s);
        } else {
            contact.showAvatar(image, getContext());
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactDetail(contact);
            }
        });
    }

    public void showContactDetail(ContactInfo contactInfo){
        // A null contact or one with an empty uid only gets a long toast. Otherwise the contact is
        // put into a Bundle under "contactInfo" and ContactsDetailActivity is started from the
        // constructor's context.
        if(contactInfo==null || TextUtils.isEmpty(contactInfo.uid)){
            Toast.makeText(mContext, "该联系人不存在", Toast.LENGTH_LONG).show();
        } else{
            Bundle bundle = new Bundle();
            bundle.putParcelable("contactInfo", contactInfo);
            Intent intent = new Intent(mContext, ContactsDetailActivity.class);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    }
}
