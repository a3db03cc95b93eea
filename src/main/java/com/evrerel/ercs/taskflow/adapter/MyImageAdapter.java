/*
 * Shows contacts in a grid where tapping the photo or the check mark selects at most one contact.
 * Selection is kept twice: a flag per position in checkedBoxState drives the tint and check mark
 * in getView, and checkedList holds the chosen ContactInfo objects for getCheckedList.
 */
package com.evrerel.ercs.taskflow.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

public class MyImageAdapter extends BaseAdapter {

    private ArrayList<ContactInfo> contactList;

    private ArrayList<String> urlList;

    private ArrayList<ContactInfo> checkedList;

    private Context context;

    private Handler handler;

    /**
     * One flag per contact, sized from the list at construction.
     */
    private boolean[] checkedBoxState;

    public final static int ADD=1;

    public final static int MINUS=-1;

    public MyImageAdapter(Context context, List<ContactInfo> contactList) {
        this.context = context;
        // The list must be an ArrayList; any other List implementation fails this cast.
        this.contactList = (ArrayList<ContactInfo>) contactList;
        checkedBoxState = new boolean[contactList.size()];
        checkedList=new ArrayList<>();
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public ContactInfo getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyLogger.getLogger("all").d("myAdapter:"+position);
        ImageView  bitmapImage;
        ImageView checkImage ;
        TextView name;
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.taskflow_attachment_choose_contact_item,null);
            bitmapImage=(ImageView) convertView.findViewById(R.id.photo_imageView);
            checkImage=(ImageView) convertView.findViewById(R.id.chosen_state_checkBox);
            name=(TextView) convertView.findViewById(R.id.contact_name_tv);
            ViewHolder holder=new ViewHolder(bitmapImage,checkImage,name);
            convertView.setTag(holder);
        }else {
            ViewHolder holder=(ViewHolder)convertView.getTag();
            bitmapImage=holder.getBitmapImage();
            checkImage=holder.getCheckImage();
            name=holder.name;
        }
        // A selected contact is tinted with the bgcor5 color and shows the check mark. Others have
        // the tint cleared, since a recycled row may still carry it.
        if(checkedBoxState[position]){

           bitmapImage.setColorFilter(context.getResources().getColor(R.color.bgcor5));
            checkImage.setVisibility(View.VISIBLE);
        }else{
            bitmapImage.clearColorFilter();
            checkImage.setVisibility(View.GONE);
        }
        name.setText(getItem(position).name);
        if(getItem(position)!=null){
            getItem(position).showAvatar(bitmapImage,context);
        }
        // Both views get the same toggle, so a tap on either selects or clears the contact.
        bitmapImage.setOnClickListener(new CheckBoxOnClickListener(position,checkImage));
        checkImage.setOnClickListener(new CheckBoxOnClickListener(position,checkImage));
        return convertView;
    }

    private void sendMessageToHandler() {
        Message msg = handler.obtainMessage();
        msg.arg1 = -1;
        msg.what = checkedList.size();
        handler.sendMessage(msg);
    }

    /**
     * Returns the live list, which later taps keep changing.
     */
    public ArrayList<ContactInfo> getCheckedList() {
        return  checkedList;
    }



    /**
     * Built on each bind with the row's current position, so it acts on whichever contact the row
     * shows now.
     */
    class CheckBoxOnClickListener implements View.OnClickListener {
        int position;

        ImageView checkView;

        public CheckBoxOnClickListener(int position, ImageView checkBox) {
            super();
            this.position = position;
            this.checkView = checkBox;
        }


        @Override
        public void onClick(View v) {
            // Clearing removes the contact from checkedList by equals. Selecting is allowed only
            // while checkedList is empty: with A chosen, tapping B shows a toast, while tapping A
            // clears it so B can then be chosen.
            if(checkedBoxState[position]){
                checkedBoxState[position]=false;
                checkedList.remove(contactList.get(position));
                notifyDataSetChanged();
            }else {
                if(checkedList.size()<1){
                    checkedBoxState[position] = true;
                    checkedList.add(contactList.get(position));
                    notifyDataSetChanged();
                }else {
                    Toast.makeText(context,"您最多只能选择1个联系人",Toast.LENGTH_SHORT).show();
                }
            }


        }
    }



}
