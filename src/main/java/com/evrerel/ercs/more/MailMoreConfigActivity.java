/*
 * Shows mail settings and the list of configured mail accounts. onCreate loads MailSetting, wires
 * the auto-refresh switch and calls InitView, which binds the refresh-rate label, the add-account
 * row and the edit toggle. onResume then rebuilds the address list from MailConfigDO each time the
 * screen comes back, so accounts added in MailConfigActivity appear. Setting changes are written
 * straight into MailSetting's static fields and persisted through
 * writeMailConfigToSharedPreferences. The inner adapter renders one row per address and, in edit
 * mode, offers a confirm-then-delete action on each row.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.activity.MailConfigActivity;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.config.MailSetting;
import com.evrerel.ercs.mail.view.ListViewForScrollView;
import com.evrerel.ercs.mail.view.MailSetTmeDialog;
import com.evrerel.ercs.view.DialogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MailMoreConfigActivity extends Activity{

	private Switch mNewMailNotifySwitch;
    private Switch mAutoRefreshSwitch;
    
    private LinearLayout mMailNotifyLayout;
    private RelativeLayout mMailRefreshLayout;
    private TextView txtBack;
    private LinearLayout mAvoidDisturbingLayout;
    private Switch mAvoidDisturbingSwitch;
    private Switch vibrateNotify;
    private Switch ringNotify;
    private TextView txtStart;
    private TextView txtEnd;
    private MailSetTmeDialog dialog;
    private TextView txtRefreshRate;

	private ListViewForScrollView lvMailList;
	private MailAddressAdapter mailAddrAdapter;

	private View viewAddMail;
	
	private TextView tvEdit;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_more_config);

		

        txtBack = (TextView) findViewById(R.id.mail_more_config_title_name);
        txtBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }

        });
        
        // Must run before InitView, which reads MailSetting.isRefresh and refreshRate to fill the
        // switch and the label.
        MailSetting.getInstance().Init();
        mAutoRefreshSwitch = (Switch) findViewById(R.id.mail_auto_refresh_switch);
        mMailRefreshLayout = (RelativeLayout) findViewById(R.id.mail_auto_refresh_layout);
        // The listener is attached before InitView calls setChecked. Restoring a stored value that
        // differs from the switch's initial state therefore fires it, which sets the refresh
        // layout's visibility and writes the settings back.
        mAutoRefreshSwitch.setOnCheckedChangeListener(new MyOnCheckedChangeListener(mMailRefreshLayout));
        InitView();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<String> all = new ArrayList<String>();
		String[] address = MailConfigDO.getAllAddress();
		// With no stored addresses the adapter is not touched, so whatever list it already shows
		// stays on screen.
		if (address != null && address.length > 0) {
			all.addAll(Arrays.asList(address));
			// keep the edit mode that the edit button currently shows
			initMailAddress(all, (tvEdit.getText().toString()).equals("完成"));
		}
	}


	private void InitView() {
		mAutoRefreshSwitch.setChecked(MailSetting.isRefresh);
		txtRefreshRate = (TextView)findViewById(R.id.mail_refresh_txt);
		// refreshRate is a count of minutes, and getRefreshString turns it into the label text.
		txtRefreshRate.setText(getRefreshString(MailSetting.refreshRate));
		txtRefreshRate.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
            	// The dialog is seeded by splitting the minute count, so a rate of 90 opens at 1
            	// hour and 30 minutes.
            	dialog = new MailSetTmeDialog(MailMoreConfigActivity.this, MailSetting.refreshRate/60, MailSetting.refreshRate%60, "设置频率", "小时", "分钟");
                dialog.show();
                dialog.setOnDateDialogListener(new MailSetTmeDialog.DateDialogListener() {
                    @Override
                    public void getDate() {
                    	// Recombines the picked hour and minute into minutes (1 h 30 min gives
                    	// 90), persists the value and refreshes the label.
                    	MailSetting.refreshRate = dialog.getSettingHour()*60+dialog.getSettingMinute();
                    	MailSetting.getInstance().writeMailConfigToSharedPreferences();
                    	txtRefreshRate.setText(getRefreshString(MailSetting.refreshRate));
                    }
                });
            }

        });
		TextView txtTitle = (TextView)findViewById(R.id.mail_more_config_title_name);
	    txtTitle.setOnClickListener(new View.OnClickListener(){
	    	@Override
	        public void onClick(View view) {
	            finish();
	        }
	        
	    });

	    lvMailList = (ListViewForScrollView)findViewById(R.id.lv_mail_list);
	    viewAddMail = findViewById(R.id.mail_add_layout);
	    viewAddMail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MailMoreConfigActivity.this, MailConfigActivity.class);
            	startActivity(intent);
			}
		});
	    tvEdit = (TextView)findViewById(R.id.mail_more_config_edit);
	    // Toggles the adapter's edit flag, which shows or hides every row's delete icon, and flips
	    // the button text. Until onResume has created the adapter, a tap does nothing.
	    tvEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mailAddrAdapter !=null) {
					if (!mailAddrAdapter.getIsEditing()) {
						mailAddrAdapter.setIsEditing(true);
						tvEdit.setText(R.string.mail_edit_done);
					} else {
						mailAddrAdapter.setIsEditing(false);
						tvEdit.setText(R.string.mail_edit);
					}
					mailAddrAdapter.notifyDataSetChanged();
				}
			}
			
		});
	}


	/**
	 * A value of 0 returns a fixed label. Otherwise whole hours and leftover minutes are appended,
	 * each only when non-zero: 90 gives "1" with the hour suffix followed by "30" with the minute
	 * suffix, and 120 gives only the hour part.
	 */
	private String getRefreshString(int refreshRate){
		String str="";
		if(refreshRate==0){
			return "实时刷新";
		}else{
			if(refreshRate/60>0){
					str+=(refreshRate/60)+"个小时";
				}
				if(refreshRate%60>0){
				str+=(refreshRate%60)+"分钟";
				}
				return str;
			}
		
	}

	/**
	 * The first call creates and attaches the adapter. Later calls swap the new list and edit flag
	 * into the same adapter and redraw it, so the ListView keeps one adapter instance.
	 */
	public void initMailAddress(ArrayList<String> allMailAddress, Boolean isEditing) {
		
		if (mailAddrAdapter ==null) {
			mailAddrAdapter = new MailAddressAdapter(this, allMailAddress, isEditing);
			lvMailList.setAdapter(mailAddrAdapter);
		} else {
			mailAddrAdapter.setAllMailAddress(allMailAddress);
			mailAddrAdapter.setIsEditing(isEditing);
			mailAddrAdapter.notifyDataSetChanged();
		}
	}
	

    /**
     * Shows the given view when the switch turns on and hides it (GONE) when it turns off. Only a
     * change from mAutoRefreshSwitch updates MailSetting.isRefresh, but every change persists the
     * whole setting.
     */
    class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

    	private View view;
    	
    	MyOnCheckedChangeListener(View view)
    	{
    		this.view = view;
    	}
		@Override
		public void onCheckedChanged(CompoundButton v, boolean hasChecked) {
			if(hasChecked){
				view.setVisibility(View.VISIBLE);
			}else {
				view.setVisibility(View.GONE);
			}
			if(v == mAutoRefreshSwitch) {
				MailSetting.isRefresh = hasChecked;
			}
			MailSetting.getInstance().writeMailConfigToSharedPreferences();
		}
    	
    }
    
    /**
     * Holds the caller's list by reference, so deletions made here remove entries from the list
     * passed in through initMailAddress.
     */
    private class MailAddressAdapter extends BaseAdapter {

		private Context mContext;
		private List<String> allMailAddress = new ArrayList<String>();
		private Boolean isEditing = false;
		private LayoutInflater layoutInflater;

		public MailAddressAdapter(Context context, ArrayList<String> allMailAddress, Boolean isEditing) {
			this.allMailAddress = allMailAddress;
			this.isEditing = isEditing;
			this.mContext = context;
			layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public List<String> getAllMailAddress() {
			return allMailAddress;
		}

		public void setAllMailAddress(List<String> allMailAddress) {
			this.allMailAddress = allMailAddress;
		}

		public Boolean getIsEditing() {
			return isEditing;
		}

		public void setIsEditing(Boolean isEditing) {
			this.isEditing = isEditing;
		}

		@Override
		public int getCount() {
			return allMailAddress.size();
		}

		@Override
		public Object getItem(int position) {
			return allMailAddress.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are never selectable, and only the delete icon inside a row reacts to taps.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MailAddrListItem configItem = null;
			// Rows are recycled. A fresh view gets a MailAddrListItem holder stored as its tag,
			// and a recycled view reuses that holder.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.mail_address_config_item, null);
				configItem = new MailAddrListItem();
				configItem.ivDel = (ImageView) convertView.findViewById(R.id.mail_addr_del);
				configItem.tvText = (TextView) convertView.findViewById(R.id.mail_addr);
				convertView.setTag(configItem);
				convertView.setEnabled(false);
			} else {
				configItem = (MailAddrListItem) convertView.getTag();
			}
			
			if (!isEditing) {
				configItem.ivDel.setVisibility(View.GONE);
			} else {
				configItem.ivDel.setVisibility(View.VISIBLE);
			}
			
			// A new listener is set on every bind, so a click refers to the position this row
			// currently shows.
			configItem.ivDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Dialog dialog = DialogFactory.getConfirmDialog(MailMoreConfigActivity.this, "删除邮箱", "是否删除当前邮箱?", "取消", "删除", null, new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							
							// position is the one captured when this row was bound. The account is
							// deleted and the entry removed only when MailConfigDO yields a uuid
							// for the address, while the list is redrawn either way.
							String mailAddress = allMailAddress.get(position);
							String uuid = MailConfigDO.getUUid(mailAddress);
							if (uuid != null) {
								MailGlobal.deleteMailAccount(uuid);
								MailGlobal.bNeedQuit = true;
								allMailAddress.remove(position);
								MailGlobal.notifyMainTabCounter(null);
							}
							MailAddressAdapter.this.notifyDataSetChanged();
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
			
			configItem.tvText.setText(allMailAddress.get(position));
			return convertView;
		}
		
	}
	
	/**
	 * View holder cached in each row's tag, so getView skips repeated findViewById lookups.
	 */
	private class MailAddrListItem {
		ImageView ivDel;
		TextView tvText;

	}
}
