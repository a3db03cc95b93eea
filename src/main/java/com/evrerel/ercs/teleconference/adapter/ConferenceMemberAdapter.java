/*
 * Feeds a grid of conference members in which each cell shows a contact's avatar and name, styled
 * by the participant status that TeleConferenceManager holds for that contact's phone. When the
 * adapter is built for the host and fewer than seven contacts are listed, one extra trailing cell
 * shows an add button instead of a contact. Avatar taps are handled only for the host and go to
 * the ICoferenceGridViewCallBack: the trailing add cell calls onAddContact, and any other cell
 * calls onSelectContact with its contact. bindData only swaps the list and does not redraw the
 * grid by itself.
 */
package com.evrerel.ercs.teleconference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.teleconference.TeleConferenceManager;
import com.evrerel.ercs.teleconference.bean.ParticipantInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ConferenceMemberAdapter extends BaseAdapter{
    private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Held by reference: the constructor and bindData store the caller's list rather than a copy,
	 * so later changes to that list show up on the next redraw.
	 */
	private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
	private ICoferenceGridViewCallBack callback;
	/**
	 * Fixed at construction; it turns on both the trailing add cell and tap handling.
	 */
	private boolean isHost=false;
	
	public ConferenceMemberAdapter(Context context, List<ContactInfo> data,ICoferenceGridViewCallBack callback,boolean isHost){
	    layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		contactList = data;
		this.callback = callback;
		this.isHost=isHost;
	}
	public void registerCallback(ICoferenceGridViewCallBack callback){
	    this.callback = callback;
	}
	
	/**
	 * A null list is ignored and the previous list stays bound.
	 */
	public void bindData(List<ContactInfo> data){
		if(data != null){
			this.contactList = data;
		}
	}
	
	@Override
	public int getCount() {
		// For a host with 3 contacts this gives 4 cells and index 3 is the add button; a host with
		// 7 contacts gets 7 cells and no add button; a non-host always gets exactly the list size.
		return isHost && contactList.size()<7 ? contactList.size() +1 : contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The row position doubles as the item id.
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The click listener is attached only when a cell is inflated, so it reads the position
		// from the avatar's tag at click time, because a recycled cell is later rebound to other
		// positions.
		if(convertView == null){
			convertView = layoutInflater.inflate (R.layout.tele_conference_gridview_item, null);
			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.tele_conference_name);
			
			holder.avatar = (ImageView)convertView.findViewById(R.id.tele_conference_avatar);
			holder.avatar_bg = (ImageView)convertView.findViewById(R.id.tele_conference_avatar_bg);
			holder.avatar_shadow = (ImageView)convertView.findViewById(R.id.tele_conference_avatar_shadow);
			holder.invitingProgressBar = (ProgressBar) convertView.findViewById (R.id.tele_conference_item_loading_pb);
			
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    if(isHost){
    					int position = (Integer) v.getTag();
    					// This repeats the add-cell test in getView, so a tap on the add icon and
    					// the icon itself always agree.
    					if(position == getCount() - 1 && isHost && contactList.size()<7){
    						callback.onAddContact();
    					}else{
    						callback.onSelectContact(contactList.get(position));
    					}
				    }
				}
			});
			holder.avatar_bg.setVisibility (View.GONE);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		//add contact
		if(position == getCount() - 1 && isHost && contactList.size()<7){
			holder.name.setText("");
			holder.avatar_bg.setVisibility (View.GONE);
			holder.avatar_shadow.setVisibility (View.GONE);
			ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
			holder.avatar.setImageResource(R.drawable.tele_conference_add_btn);
			holder.avatar.setTag(position);
			holder.invitingProgressBar.clearAnimation(); // 取消动画
			holder.invitingProgressBar.setVisibility (View.GONE);
		}else{
			ContactInfo contact  = contactList.get(position);
			holder.avatar.setTag(position);
			// A null entry leaves the rest of the reused view exactly as it was.
			if(contact!=null){
				// Status is looked up by the contact's tele, the same phone key the manager's
				// participant status is stored under.
				ParticipantInfo contactStatus = TeleConferenceManager.getInstance().getParticipantInfoByUid(contact.tele);
				if(contactStatus!=null){
					// Status "2" shows the avatar background and hides both the shadow and the
					// loading spinner.
					if(contactStatus.getStatus().equals("2")){
						holder.avatar_bg.setVisibility (View.VISIBLE);
						holder.avatar_shadow.setVisibility (View.GONE);
						holder.invitingProgressBar.clearAnimation(); // 取消动画
						holder.invitingProgressBar.setVisibility (View.GONE);
					}else if(contactStatus.getStatus().equals("0") || contactStatus.getStatus().equals("1")){//正在连接和正在邀请
						holder.avatar_bg.setVisibility (View.GONE);
						holder.avatar_shadow.setVisibility (View.VISIBLE);
						holder.invitingProgressBar.setVisibility (View.VISIBLE);
						// The animation starts only when the bar is not already on screen, so
						// rebinding a cell that is visible does not restart it.
						if (!holder.invitingProgressBar.isShown ()) {
							Animation ani = AnimationUtils.loadAnimation (context, R.anim.loading_ani);
							holder.invitingProgressBar.startAnimation (ani);
						}
					}else{
						holder.invitingProgressBar.clearAnimation(); // 取消动画
						holder.invitingProgressBar.setVisibility (View.GONE);
						holder.avatar_bg.setVisibility (View.GONE);
						holder.avatar_shadow.setVisibility (View.VISIBLE);
					}
				}else{
					holder.invitingProgressBar.clearAnimation(); // 取消动画
					holder.invitingProgressBar.setVisibility (View.GONE);
					holder.avatar_bg.setVisibility (View.GONE);
					holder.avatar_shadow.setVisibility (View.VISIBLE);
				}
				
				// Avatar and name are set after the status styling, for every non-null contact.
				contact.showAvatar(holder.avatar,context);
				holder.name.setText(contact.name);
				holder.avatar.setTag(position);
			}
		}
		return convertView;
	}
	
	/**
	 * Caches the cell's child views; it is stored as the cell's tag so recycled cells skip
	 * findViewById.
	 */
	public static class ViewHolder{
		ImageView avatar, avatar_bg, avatar_shadow;
		ProgressBar invitingProgressBar;
		TextView name;
	}

}
