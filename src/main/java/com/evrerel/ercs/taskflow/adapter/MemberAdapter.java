/*
 * Shows a task's members as a row of avatar tiles. refresh turns the contact list passed in into
 * tiles, marks the first contact as creator, and may append a plus tile and a minus tile. Tapping
 * the minus tile toggles a delete mode, in which tapping a non-creator avatar removes that contact
 * from the caller's list. Tapping plus opens the contact picker for a result. Every change goes
 * through the overridden notifyDataSetChanged, which rebuilds the tiles before views are redrawn
 * and updates an optional member-count label.
 */
package com.evrerel.ercs.taskflow.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.contact.activity.ContactsDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MemberAdapter extends BaseAdapter {
    private Activity context;

    private List<ContactInfo> mContactList;

    public final static int EDIT_TYPE = 1;
    public final static int CREATE_TYPE = 0;
    
    /**
     * Either CREATE_TYPE or EDIT_TYPE; it decides which action tiles refresh appends when more
     * than one contact is present.
     */
    private int type;
    
    private ArrayList<Boolean> exist;

    /**
     * When true, non-creator avatars show a delete badge and remove their contact on tap; refresh
     * clears it whenever only the plus tile is added.
     */
    private boolean isDeleteState = false;
    /**
     * When true, refresh appends no action tiles, so the members can only be viewed.
     */
    private boolean isComplete = false;
    
    /**
     * The tiles actually shown. Contact tiles come first, in the same order as mContactList, so a
     * contact tile's position is also that contact's index.
     */
    private List<MemberInfo> memberList = new ArrayList<>();

    /**
     * Optional label that receives the member count; the four-argument constructor leaves it null.
     */
    private TextView mNum = null;

    public MemberAdapter(Activity ctx, List<ContactInfo> contacts, int type, boolean isComplete){
        context = ctx;
        mContactList = contacts;
        this.type = type;
        this.isComplete = isComplete;
        // An empty or null list is not refreshed, so getCount stays 0 until notifyDataSetChanged
        // runs.
        if (null != contacts && contacts.size() >= 1) {
            refresh();
        }
    }

	public MemberAdapter(Activity ctx, List<ContactInfo> contacts, int type, boolean isComplete, TextView number) {
        context = ctx;
        mContactList = contacts;
        this.type = type;
        this.isComplete = isComplete;
        mNum = number;
        if (null != contacts && contacts.size() >= 1) {
            refresh();
        }
    }
	
	/**
	 * Rebuilds the tiles first, since getCount and getView read memberList, then lets the base
	 * class notify observers. It then writes the contact count followed by 人 into the label, e.g.
	 * "3人" for three contacts.
	 */
	@Override
	public void notifyDataSetChanged() {
		refresh();
		super.notifyDataSetChanged();
		if (memberList != null && mNum != null && mContactList != null) {
			mNum.setText(mContactList.size() + "人");
		}
	}

	public List<ContactInfo> getmContactList() {
        return mContactList;
    }

    public boolean isComplete() {
        return isComplete;
    }

    /**
     * Only replaces the reference; the tiles follow after the next notifyDataSetChanged.
     */
    public void setmContactList(List<ContactInfo> mContactList) {
        this.mContactList = mContactList;
    }

    
    /**
     * Recomputes memberList from mContactList, the type, isComplete and isDeleteState. Example:
     * three contacts, CREATE_TYPE, not complete and not deleting give five tiles: creator, two
     * members, plus, minus. In delete mode the plus tile is left out, giving four.
     */
    private void refresh(){
        memberList.clear();
        if (null != mContactList && mContactList.size() >= 1) {
            for (int i = 0 ; i < mContactList.size(); i++) {
                boolean isExist = true;
                // A contact counts as existing only if it has a phone number and the local contact
                // store finds a contact for it; this decides whether tapping its avatar opens
                // details.
                if (TextUtils.isEmpty(mContactList.get(i).tele) ||
                        ContactsUtil.getInstance(context).getContactByPhone(mContactList.get(i).tele) == null) {
                    isExist = false;
                }
                MemberInfo memberInfo ;
                // The first contact in the list is always treated as the creator.
                if (i == 0) {
                    memberInfo = new MemberInfo(mContactList.get(i),true, isExist);
                }else {
                    memberInfo = new MemberInfo(mContactList.get(i),false, isExist);
                }
                memberList.add(memberInfo);
            }
         
                    if (!isComplete) {
                        // With a single contact only the plus tile is added and delete mode is
                        // turned off, whatever the type.
                        if (mContactList.size() == 1) {
                        	memberList.add(new MemberInfo(MemberInfo.TYPE_ADD));
                        	isDeleteState = false;
                        }else {
                    
                        	
		            	switch (type) {
						case CREATE_TYPE:
			                if (!isDeleteState){
			                    memberList.add(new MemberInfo(MemberInfo.TYPE_ADD));
			                }
			                if (mContactList.size() > 1) {
			                    memberList.add(new MemberInfo(MemberInfo.TYPE_DELETE));
			                }
							break;
						// Edit mode offers only the plus tile and leaves delete mode.
						case EDIT_TYPE:
		                    memberList.add(new MemberInfo(MemberInfo.TYPE_ADD));
		                    isDeleteState = false;	
							break;

						default:
							break;
						}
                        }
            }
        }
    }

    @Override
    public int getCount() {
        return memberList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.taskflow_select_contact_item,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Drops any listener left on a recycled row; the branches below set the one for this tile.
        holder.iv_user_logo.setOnClickListener(null);
        MemberInfo info = memberList.get(position);
        // Contact tiles carry a ContactInfo; plus and minus tiles have none and are drawn in the
        // else branch.
        if (info.contactInfo != null) {
            info.contactInfo.showAvatar(holder.iv_user_logo, context);
            // The creator shows the admin badge and is never given the delete badge, so the
            // creator cannot be removed by tapping.
            if (info.isCreator) {
            	setViewImage(holder.iv_myflag, 0);
                setViewImage(holder.iv_creator, R.drawable.task_icon_user_admin);
                holder.iv_user_logo.setOnClickListener(new ContactInfoClickListener(info));
            } else {
            	
            	setViewImage(holder.iv_creator, 0);
                if (isDeleteState) {	//删除状态

                    setViewImage(holder.iv_myflag, R.drawable.task_icon_user_delete);
                    holder.iv_user_logo.setOnClickListener(new DelPersonClickListener(position));
                } else {
                    setViewImage(holder.iv_myflag, 0); 
                    holder.iv_user_logo.setOnClickListener(new ContactInfoClickListener(info));
                }
            }
            holder.tv_user_name.setVisibility(View.VISIBLE);
            holder.tv_user_name.setText(info.userName);
        } else {
            // Cancels any avatar load still pending for this recycled ImageView so it cannot
            // replace the plus or minus icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.iv_user_logo);
            holder.tv_user_name.setVisibility(View.INVISIBLE);
            setViewImage(holder.iv_myflag, 0); 
            setViewImage(holder.iv_creator, 0);
            if (MemberInfo.TYPE_ADD == info.type) {
                holder.iv_user_logo.setImageResource(R.drawable.task_icon_plus);
                holder.iv_user_logo.setOnClickListener(addClickListener);
            }else if (MemberInfo.TYPE_DELETE == info.type) {
                holder.iv_user_logo.setImageResource(R.drawable.task_icon_substract);
                holder.iv_user_logo.setOnClickListener(delClickListener);
            }
        }
        return convertView;
    }

    /**
     * A resource id of 0 hides the view entirely; any other id shows it with that drawable.
     */
    private void setViewImage(ImageView view,int resId) {
        if (resId == 0) {
            view.setVisibility(View.GONE);
        }else {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(resId);
        }
    }

    /**
     * One tile: either a contact tile (type 0, contactInfo set) or an action tile of TYPE_ADD or
     * TYPE_DELETE with no contact.
     */
    private class MemberInfo{
        public static final int TYPE_ADD = 1;
        public static final int TYPE_DELETE = 2;

        private ContactInfo contactInfo = null;
        private boolean isCreator = false;
        private int type = 0;
        private boolean isExist = false;
        private String userName;

        public MemberInfo(ContactInfo mContactInfo, boolean isCreator,boolean isExist) {
            this.contactInfo = mContactInfo;
            this.isCreator = isCreator;
            this.isExist = isExist;
            // The label is the last two characters of the name, e.g. a four-character name keeps
            // only its final two. An empty or null name falls back to the two-character
            // placeholder, which is kept whole.
            String displayName = "未知";
            if(!TextUtils.isEmpty(mContactInfo.name)){
                displayName = mContactInfo.name;
            }
            if(displayName.length() > 2){
                userName = displayName.substring(displayName.length() - 2);
            } else {
                userName = displayName;
            }
        }

        /**
         * Action tile constructor; contactInfo stays null, which getView uses to tell it apart
         * from a contact tile.
         */
        public MemberInfo(int type) {
            this.type = type;
        }
    }
    
    private class ViewHolder{
        private ImageView iv_user_logo; 
        private ImageView iv_creator; 
        private ImageView iv_myflag;
        
        

        private TextView tv_user_name;

        public ViewHolder(View view) {
            iv_user_logo = (ImageView) view.findViewById(R.id.task_avatar);
            iv_myflag = (ImageView) view.findViewById(R.id.task_operator);
            tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
            iv_creator = (ImageView) view.findViewById(R.id.task_creator);
        }
    }
    
    private class ContactInfoClickListener implements View.OnClickListener{
        MemberInfo info;
        public ContactInfoClickListener(MemberInfo info) {
            this.info = info;
        }
        @Override
        public void onClick(View v) {
            // Details open only for contacts found in the local store; the contact is handed over
            // as a Parcelable under the key "contactInfo".
            if (info.isExist) {
                Intent intent = new Intent(context, ContactsDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("contactInfo",info.contactInfo);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }else {
                Toast.makeText(context,context.getResources().getString(R.string.task_user_unknown),Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Toggles delete mode. The rebuild then shows or hides the delete badges and, in CREATE_TYPE,
     * the plus tile.
     */
    private View.OnClickListener delClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
        	if (isDeleteState) {

        		isDeleteState = false;
        		notifyDataSetChanged();
			}else {

				isDeleteState = true;
        		notifyDataSetChanged();
        	}
            
        }
    };
    /**
     * Opens the contact picker for a result, preselecting the phone numbers of the current
     * members; the result comes back to the hosting Activity under REQ_FROM_TASKFLOW.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,
                    SelectContactTreeActivity.class);
            intent.putExtra("key_request_from",
                    SelectContactTreeActivity.REQ_FROM_TASKFLOW);
            ArrayList<String> initList = new ArrayList<String>();
            for (ContactInfo contact : mContactList) {
                initList.add(contact.tele);
            }
            intent.putStringArrayListExtra("key_selected_uid_list", initList);
            context.startActivityForResult(intent,
                    SelectContactTreeActivity.REQ_FROM_TASKFLOW);
        }
    };
    /**
     * The position works as an index into mContactList because contact tiles come first in the
     * same order; only non-creator tiles in delete mode get this listener.
     */
    private class DelPersonClickListener implements View.OnClickListener{
        int position;

        DelPersonClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            // Removes from the list passed to the constructor, so the caller sees the change.
            // Dropping to one contact ends delete mode in refresh.
            mContactList.remove(position);
            notifyDataSetChanged();
        }
    }

	/**
	 * Marking complete rebuilds the tiles without any plus or minus tile.
	 */
	public void setComplete(boolean isComplete) {
		
		this.isComplete = isComplete;
		notifyDataSetChanged();
	}

}
