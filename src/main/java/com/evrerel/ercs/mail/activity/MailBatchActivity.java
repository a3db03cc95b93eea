package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.adapter.BatchMailAdapter;
import com.evrerel.ercs.mail.adapter.BatchMailAdapter.ViewHolder;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.view.DialogFactory;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;

/**
 * Batch-selection screen for one mail folder. selectedList runs parallel to list, and checkNum
 * plus the s* counters always describe only the selected mails.
 */
public class MailBatchActivity extends Activity {
	private List<MailEntity> list;
	private ListView lv;
	private BatchMailAdapter bmAdapter;
	private TextView boxName, selectedNumTxt;
	private PopupWindow starPopWindow, readPopWindow;

	private BatchMailAdapter.ViewHolder viewHolder;
    private CheckBox selectAllBtn;
	
	private ImageView imgDelete, imgRead, imgStar, imgReadMix, imgStarMix;
	private MailConfigDO mailConfig;
    private ReceiveHandler rMail;
	private String uid = null;
    private String uuid;
	private int type, checkNum;
    private int sNew, sOld, sForward, sReply, sImportant, sCommon;
	private final int NEWTYPE = 1;
	private final int IMPORTANTTYPE = 2;
	
	private boolean isChanged = false;
	
	private int itemid = 0;
	private ArrayList<Boolean> selectedList;
    private Context context;
    /**
     * These flags tell the select-all listener that the check change was made in code after a
     * single row click. The listener then only resets the flag instead of selecting or clearing
     * every row.
     */
    private boolean selectAllButChange = false,notSelectAllButAll=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_batch);
		context = this;
		imgRead = (ImageView) findViewById(R.id.mail_not_read);
		imgStar = (ImageView) findViewById(R.id.mail_unimport_star);
		imgDelete = (ImageView) findViewById(R.id.mail_delete);
		imgReadMix = (ImageView) findViewById(R.id.mail_read_mix);
		imgStarMix = (ImageView) findViewById(R.id.mail_star_mix);
		boxName = (TextView) findViewById(R.id.box_type);
		selectedNumTxt = (TextView) findViewById(R.id.mail_selected_num);
		selectAllBtn = (CheckBox)findViewById(R.id.select_all_mail);
		selectedList = new ArrayList<Boolean>();

		Intent intent = getIntent();
		Bundle mailBundle = intent.getExtras();
		type = mailBundle.getInt("type");
        uuid = mailBundle.getString("uuid");
        rMail = ReceiveHandler.getInstance(uuid,null);
        mailConfig = MailConfigDO.getInstance(uuid);
		String boxNames[] = mailConfig.getmFolderNames();
		boxName.setText(boxNames[type]);
		// Loads the first "listsize" mails of the folder, so indexes here match the list the
		// caller showed.
		list = MailProviderManager.getInstance(this).getMailbyType(uuid,type, 0, (mailBundle.getInt("listsize")));
		// an empty list is handled like a missing one, as there is no mail to preselect
		if(list!=null && !list.isEmpty()){
			bmAdapter = new BatchMailAdapter(list, type,selectedList,uuid);
			// itemid is 1-based. It is clamped to 1..size, so 0 becomes 1, and 9 with 4 mails
			// becomes 4.
			itemid = mailBundle.getInt("itemid");
			if(itemid>=list.size())
			    itemid=list.size();
			else if(itemid<1){
			    itemid=1;
            }
			MailEntity currentMail = list.get(itemid-1);
			// selectedList must hold one entry per mail, because every handler indexes both lists
			// with the same position.
			for(int i=0;i<list.size();i++){
				selectedList.add(false);
			}
			selectedList.set(itemid-1, true);
			checkNum++;
			countMailState(currentMail);
			updateIcon();		
			selectedNumTxt.setText("已选择"+checkNum+"封");
			
		}
		lv = (ListView) findViewById(R.id.mylistView);
		lv.setDividerHeight(0);
		if (bmAdapter!= null){
			lv.setAdapter(bmAdapter);
			// Scrolls so the preselected row sits two rows below the top. For itemid 5 this is
			// index 2.
			lv.setSelection(itemid-1-2);
		}

		boxName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


        selectAllBtn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if(!notSelectAllButAll){
                        // The total is set directly, but only rows not yet selected are added to
                        // the counters, so already counted mails are not counted twice.
                        checkNum = selectedList.size();
                        for (int j = 0; j < selectedList.size(); j++) {
                            if (!selectedList.get(j)) {
                                selectedList.set(j, true);
                                MailEntity currentMail = list.get(j);
                                countMailState(currentMail);
                            }
                        }
                    } else {
                        notSelectAllButAll = false;
                    }
                } else {
                    if (!selectAllButChange) {
                        // Only rows that were selected are taken out of the counters, mirroring
                        // the select-all branch.
                        checkNum = 0;
                        for (int j = 0; j < selectedList.size(); j++) {
                            if (selectedList.get(j)) {
                                selectedList.set(j, false);
                                MailEntity currentMail = list.get(j);
                                discountMailState(currentMail);
                            }
                        }
                    } else {
                        selectAllButChange = false;
                    }
                }
                updateIcon();
                bmAdapter.notifyDataSetChanged();
                selectedNumTxt.setText("已选择"+checkNum+"封");
            }
        });
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				MailEntity currentMail = bmAdapter.getList().get(position);
				viewHolder = (ViewHolder) view.getTag();
				CheckBox cb = viewHolder.getCB();
				cb.toggle();
				if (cb.isChecked()){	
					selectedList.set(position, true);
					checkNum += 1;
					countMailState(currentMail);
                    if(checkNum == selectedList.size()){
                        // The flag must be set before setChecked, because setChecked fires the
                        // listener at once. Without it, the listener would recount every row.
                        notSelectAllButAll = true;
                        selectAllBtn.setChecked(true);
                    }
				}else{
					selectedList.set(position, false);
					checkNum -= 1;
					discountMailState(currentMail);
                    if(selectAllBtn.isChecked()){
                        // Unchecking select-all when one row is cleared must not clear the other
                        // rows, so the listener is told to skip its bulk clear.
                        selectAllButChange = true;
                        selectAllBtn.setChecked(false);
                    }
				}
                updateIcon();
				bmAdapter.notifyDataSetChanged();
				selectedNumTxt.setText("已选择"+checkNum+"封");
			}
			
		});

		imgDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(checkNum > 0)
					showDialog(607);
			}
		});

		imgStar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mixed or all-plain selections are all starred. Only an all-starred selection is
				// unstarred.
				if(sCommon > 0)
					changeBatchMailState(IMPORTANTTYPE, true);
				else if(sImportant > 0)
					changeBatchMailState(IMPORTANTTYPE, false);
				updateIcon();
                // The selection is now empty, so this uncheck finds no selected rows and leaves
                // the counters at zero.
                if(selectAllBtn.isChecked())
                    selectAllBtn.setChecked(false);
				bmAdapter.notifyDataSetChanged();
				isChanged = true;
			}
		});

		imgRead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If any selected mail is new, all are marked read. Otherwise all are marked
				// unread.
				if(sNew > 0)
					changeBatchMailState(NEWTYPE, false);
				else
					changeBatchMailState(NEWTYPE, true);
				updateIcon();
                if(selectAllBtn.isChecked())
                    selectAllBtn.setChecked(false);
				bmAdapter.notifyDataSetChanged();
				isChanged = true;
			}
		});

		imgReadMix.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!readPopWindow.isShowing()) {
					readPopWindow
							.showAsDropDown(v, 50, 5);
				}
			}
		});

		imgStarMix.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!starPopWindow.isShowing()) {
					starPopWindow
							.showAsDropDown(v, 50, 5);
				}

			}
		});

		// The popups are built here in onCreate, so they exist before any tap on a mix icon can
		// use them.
		View starContentView = getLayoutInflater().inflate(
				R.layout.mail_star_popup_window, null, true);
		starPopWindow = new PopupWindow(starContentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		starPopWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.public_bg_light_nm));
		starPopWindow.setOutsideTouchable(true);
		starPopWindow.setAnimationStyle(R.style.MailPopupWindowAnimation);

		starContentView.findViewById(R.id.btn_mark_star)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (starPopWindow.isShowing()) {
							starPopWindow.dismiss();
						}
						changeBatchMailState(IMPORTANTTYPE, true);
						updateIcon();
                        if(selectAllBtn.isChecked())
                            selectAllBtn.setChecked(false);
						bmAdapter.notifyDataSetChanged();
						isChanged = true;
					}
				});
		starContentView.findViewById(R.id.btn_cancel_star)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (starPopWindow.isShowing()) {
							starPopWindow.dismiss();
						}
						changeBatchMailState(IMPORTANTTYPE, false);
						updateIcon();
                        if(selectAllBtn.isChecked())
                            selectAllBtn.setChecked(false);
						bmAdapter.notifyDataSetChanged();
						isChanged = true;
					}
				});

		View readContentView = getLayoutInflater().inflate(
				R.layout.mail_read_popup_window, null, true);
		readPopWindow = new PopupWindow(readContentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		readPopWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.public_bg_light_nm));
		readPopWindow.setOutsideTouchable(true);
		readPopWindow.setAnimationStyle(R.style.MailPopupWindowAnimation);

		readContentView.findViewById(R.id.btn_mark_read)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (readPopWindow.isShowing()) {
							readPopWindow.dismiss();
						}
						changeBatchMailState(NEWTYPE, false);
						updateIcon();
                        if(selectAllBtn.isChecked())
                            selectAllBtn.setChecked(false);
						bmAdapter.notifyDataSetChanged();
						isChanged = true;
					}
				});
		readContentView.findViewById(R.id.btn_cancel_read)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (readPopWindow.isShowing()) {
							readPopWindow.dismiss();
						}
						changeBatchMailState(NEWTYPE, true);
						updateIcon();
                        if(selectAllBtn.isChecked())
                            selectAllBtn.setChecked(false);
						bmAdapter.notifyDataSetChanged();
						isChanged = true;
					}
				});
		if (bmAdapter!= null){
			bmAdapter.notifyDataSetChanged();
		}else{
			checkNum = 0;
			selectedNumTxt.setText("已选择"+checkNum+"封");
			updateIcon();
			selectAllBtn.setEnabled(false);
			// With no mail, only delete is disabled in the drafts folder. In other folders, read
			// and star are disabled as well.
			if(type == mailConfig.getDraftIndex()){
				imgDelete.setEnabled(false);
			}else{
				imgRead.setEnabled(false);
				imgStar.setEnabled(false);
				imgDelete.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Adds one mail to the counters. New and old split the selection, as do important and common,
	 * so each pair sums to checkNum. Reply and forward are counted only for mails that are not
	 * new. This must stay the exact mirror of discountMailState.
	 */
	private void countMailState(MailEntity mail){
		int state = mail.getMailState();
		MailState ms = new MailState(state);
		if(ms.isNewFlag()){
			sNew++;
		}else{
			if(ms.isReplyFlag()){
				sReply++;
			}
			if(ms.isForwardFlag()){
				sForward++;
			}
			sOld++;
		}
		if(ms.isImportantFlag()){
			sImportant++;
		}else{
			sCommon++;
		}
	}
	
	/**
	 * Exact inverse of countMailState. Any flag counted there must be removed here, or the icons
	 * drift.
	 */
	private void discountMailState(MailEntity mail){
		int state = mail.getMailState();
		MailState ms = new MailState(state);
		if(ms.isNewFlag()){
			sNew--;
		}else{
			if(ms.isReplyFlag()){
				sReply--;
			}
			if(ms.isForwardFlag()){
				sForward--;
			}
			sOld--;
		}
		if(ms.isImportantFlag()){
			sImportant--;
		}else{
			sCommon--;
		}
	}
	
	private void updateIcon(){
		// Read and star actions appear only for the inbox, the sent folder and type 0. Other
		// folders get only delete.
		if(type == mailConfig.getInboxIndex() || type == mailConfig.getSentIndex() || type==0){
			if(checkNum == 0){
				imgRead.setImageResource(R.drawable.mail_icon_batch_read_unused);
				imgRead.setVisibility(View.VISIBLE);
				imgReadMix.setVisibility(View.GONE);
				imgStar.setImageResource(R.drawable.mail_icon_batch_star_unused);
				imgStar.setVisibility(View.VISIBLE);
				imgStarMix.setVisibility(View.GONE);
				imgDelete.setImageResource(R.drawable.mail_icon_batch_del_unused);
			}else{
				imgDelete.setImageResource(R.drawable.mail_btn_trash_pre);
				// A uniform selection shows one action icon. A mixed selection shows the mix icon,
				// which opens a popup with both choices.
				if(sCommon == 0 && sImportant > 0){
					imgStar.setImageResource(R.drawable.mail_btn_staroff);
					imgStar.setVisibility(View.VISIBLE);
					imgStarMix.setVisibility(View.GONE);
				}else if(sCommon > 0 && sImportant == 0){
					imgStar.setImageResource(R.drawable.mail_btn_staron);
					imgStar.setVisibility(View.VISIBLE);
					imgStarMix.setVisibility(View.GONE);
				}else if(sCommon > 0 && sImportant > 0){
					imgStar.setVisibility(View.GONE);
					imgStarMix.setVisibility(View.VISIBLE);
				}
				
				if(sNew == 0 && sOld > 0){
					imgRead.setImageResource(R.drawable.mail_btn_unread_nm);
					imgRead.setVisibility(View.VISIBLE);
					imgReadMix.setVisibility(View.GONE);
				}else if(sNew > 0 && sOld == 0){
					imgRead.setImageResource(R.drawable.mail_btn_read_nm);
					imgRead.setVisibility(View.VISIBLE);
					imgReadMix.setVisibility(View.GONE);
				}else if(sNew > 0 && sOld > 0){
					imgRead.setVisibility(View.GONE);
					imgReadMix.setVisibility(View.VISIBLE);
				}
			}
		}else{
			imgRead.setVisibility(View.INVISIBLE);
			imgReadMix.setVisibility(View.GONE);
			imgStar.setVisibility(View.INVISIBLE);
			imgStarMix.setVisibility(View.GONE);
			if(checkNum == 0){
				imgDelete.setImageResource(R.drawable.mail_icon_batch_del_unused);
			}else{
				imgDelete.setImageResource(R.drawable.mail_btn_trash_pre);
			}
		}
	}
	
	/**
	 * stateType uses NEWTYPE (1) or IMPORTANTTYPE (2). Every selected mail is updated locally and
	 * deselected, and then all counters are reset.
	 */
	private void changeBatchMailState(int stateType, boolean stateValue){
		MailProviderManager manager = MailProviderManager.getInstance(context);
		List<String> changeList = new ArrayList<String>();
		for(int i = 0;i<selectedList.size();i++){
			if(selectedList.get(i)){ 
				MailEntity mailTmp = list.get(i);
				int state = mailTmp.getMailState();
				MailState ms = new MailState(state);
				if(stateType==NEWTYPE){ // 已读
					ms.setNewFlag(stateValue);
					// Only read-state changes are collected for the server. Star changes stay
					// local.
					changeList.add(mailTmp.getMailRemoteId());
				}else if(stateType == IMPORTANTTYPE){ // 星标
					ms.setImportantFlag(stateValue);
				}
				mailTmp.setMailState(ms.getMailState());
				manager.updateMail(uuid,mailTmp);
				selectedList.set(i, false);
			}

		}
		// POP3 accounts are not sent flag changes. Others get them on a background thread so the
		// UI thread does not wait on the network.
		if(!MailConfigDO.getInstance(uuid).isPop3()){
			if(changeList.size()>0){
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The new flag means unread, so SEEN is set to its opposite.
						ReceiveHandler.getInstance(uuid,null).setFlag(mailConfig,changeList, Flags.Flag.SEEN,!stateValue,type);
					}
				}).start();
			}
		}
		checkNum = 0;
		sForward = 0;
		sReply = 0;
		sImportant = 0;
		sCommon = 0;
		sNew = 0;
		sOld = 0;
		selectedNumTxt.setText("已选择"+checkNum+"封");
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dia = null;
		switch (id)
		{
			// showDialog keeps the dialog it builds, so this runs once per activity for id 607.
			case 607://删除对话框
				dia = DialogFactory.getConfirmDialog(
						this,
						"删除确认", // 标题
						"是否删除邮件?", "取消", // 提示文字, 左按钮标签
						"确定", // 右按钮标签
						null,
						new OnClickListener() { // 确定回调
							@Override
							public void onClick(View v)
							{
								deleteHandle();

								updateIcon();
								if(selectAllBtn.isChecked())
									selectAllBtn.setChecked(false);
								bmAdapter.notifyDataSetChanged();
								// deleteHandle has already lowered checkNum for each removed mail,
								// so this shows the remaining count.
								selectedNumTxt.setText("已选择" + checkNum + "封");
								isChanged = true;
							}
						});
				break;
			default:
				dia = super.onCreateDialog(id);
				break;
		}
		return dia;
	}


	private void deleteHandle()
	{
		for(int i = 0;i<selectedList.size();i++){
			if(selectedList.get(i)){  
				MailEntity mailTmp = list.get(i);
				uid = mailTmp.getMailRemoteId();
				// Removing from both lists keeps their positions aligned. i is stepped back so the
				// mail that shifted into slot i is still checked.
				list.remove(i);
				selectedList.remove(i);
				i--;
				checkNum --;
				discountMailState(mailTmp);
                rMail.deleteMail(mailConfig,uuid,uid,mailTmp.getMailType());

			}
		}
        MailGlobal.notifyMainTabCounter(null);
	}

}
