/*
 * Lets the user multi-select mails from one folder and delete them, star or unstar them, or mark
 * them read or unread. onCreate loads the folder's mails, preselects the mail at the 1-based
 * itemid and gives BatchMailAdapter the same selectedList it updates. Each row tap changes
 * checkNum and the per-flag counters through countMailState and discountMailState. updateText
 * reads those counters to enable the toolbar and pick the star and read labels. Batch actions save
 * each new state locally and, for non-POP3 accounts, push read changes to the server on a
 * background thread. clearAllState then resets the selection counters.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cmcc.ueprob.agent.UEProbAgent;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.adapter.BatchMailAdapter;
import com.evrerel.ercs.mail.adapter.BatchMailAdapter.ViewHolder;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.db.MailEntity;
import com.evrerel.ercs.mail.db.MailProviderManager;
import com.evrerel.ercs.mail.db.MailState;
import com.evrerel.ercs.mail.handler.ReceiveHandler;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.DialogFactory;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;

public class MailBatchTextActivity extends Activity {

	private BatchMailAdapter bmAdapter;
	private ListView lv;
	private BatchMailAdapter.ViewHolder viewHolder;
	private TextView txtMark, txtDelete, txtDelete2, txtRead, txtStar,
			txtAllRead,boxName;
	private ReceiveHandler rMail;
	private TextView selectedNumTxt;
	private Context context;
	private PopupWindow markPopWindow;
	/**
	 * Number of true entries in selectedList; shown in the selected-count label.
	 */
	private int checkNum;

	private String uid = null;
	private String uuid;
	private int type;
	private List<MailEntity> list;

	private MailConfigDO mailConfig;
	private ArrayList<Boolean> selectedList;
	/**
	 * Flag tallies over the selected mails: each selected mail counts once in sNew or sOld and
	 * once in sImportant or sCommon, so each pair sums to checkNum.
	 */
	private int sForward, sReply, sImportant, sCommon, sNew, sOld;
	/**
	 * Codes passed to changeBatchMailState to choose which flag it changes.
	 */
	private final int NEWTYPE = 1;
	private final int IMPORTANTTYPE = 2;

	private boolean isChanged = false;

	private int itemid = 0;

	private boolean selectAllButChange = false;
	private boolean notSelectAllButAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_batch_text);

		context = this;

		initCtrl();
		selectedList = new ArrayList<Boolean>();

		Intent intent = getIntent();
		Bundle mailBundle = intent.getExtras();
		type = mailBundle.getInt("type");
		uuid = mailBundle.getString("uuid");

		rMail = ReceiveHandler.getInstance(uuid, null);
		mailConfig = MailConfigDO.getInstance(uuid);

		// Without an account config the activity stays on its bare layout, with no list, adapter
		// or listeners set up.
		if (mailConfig == null) {
			return;
		}

		String[] mBoxNames = mailConfig.getmFolderNames();
		// type is used as an index into the folder names, so it must be a valid folder index.
		boxName.setText(mBoxNames[type]);
		
		int listSize = mailBundle.getInt("listsize");
		// Fetches this folder's mails using the 0 and listSize bounds from the intent.
		list = MailProviderManager.getInstance(this).getMailbyType(uuid,
				type, 0, listSize);
		if (list != null) {
			// The adapter gets the same selectedList instance, so set() calls here show up in the
			// rows after notifyDataSetChanged.
			bmAdapter = new BatchMailAdapter(list, type, selectedList, uuid);
		}
		if (list != null && !list.isEmpty()) {
			// itemid is the 1-based position of the mail that opened this view
			itemid = mailBundle.getInt("itemid");
			// Clamps into 1..size, e.g. with 10 mails an itemid of 12 becomes 10 and 0 becomes 1,
			// so list.get(itemid - 1) stays in range.
			if (itemid >= list.size()) {
				itemid = list.size();
			} else if (itemid < 1) {
				itemid = 1;
			}
			MailEntity currentMail = list.get(itemid - 1);

			// selectedList needs one entry per mail before it is indexed; entry i mirrors list
			// entry i.
			for (int i = 0; i < list.size(); i++) {
				selectedList.add(false);
			}
			selectedList.set(itemid - 1, true);
			this.checkNum++;
			countMailState(currentMail);
			updateText();
			selectedNumTxt.setText("已选择" + checkNum + "封");
		}

		lv.setDividerHeight(0);
		if (bmAdapter != null) {
			lv.setAdapter(bmAdapter);
			// Scrolls so the preselected mail sits two rows below the top, e.g. itemid 5 selects
			// position 2.
			lv.setSelection(itemid - 1 - 2);
		}

		boxName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row position is used directly as an index into selectedList because both lists
				// have the same length and order.
				MailEntity currentMail = bmAdapter.getList().get(position);
				viewHolder = (ViewHolder) view.getTag();
				CheckBox cb = viewHolder.getCB();
				// The checkbox is toggled first, and its new state decides whether the mail is
				// added to or removed from the counters.
				cb.toggle();
				if (cb.isChecked()) {
					selectedList.set(position, true);
					checkNum++;
					countMailState(currentMail);
					if (checkNum == selectedList.size()) {
						notSelectAllButAll = true;
					}
				} else {
					selectedList.set(position, false);
					checkNum--;
					discountMailState(currentMail);
				}

				updateText();

				bmAdapter.notifyDataSetChanged();
				selectedNumTxt.setText("已选择" + checkNum + "封");
			}
		});

		txtMark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!markPopWindow.isShowing()) {
					markPopWindow.showAsDropDown(v, -50, 3);
					updateText();
				}
			}
		});

		txtDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				YouMeng.onEvent(MailBatchTextActivity.this, "onMailDelete");
				if (checkNum > 0) {
					// 607 is the delete-confirm dialog built in onCreateDialog; with nothing
					// selected the tap does nothing.
					showDialog(607);
				}
			}
		});

		txtDelete2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (checkNum > 0) {
					showDialog(607);
				}
			}
		});

		txtStar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If any selected mail is unstarred, every selected mail is starred; only when all
				// are starred are they unstarred, matching the label set in updateText.
				if (sCommon > 0) {
					YouMeng.onEvent(MailBatchTextActivity.this,
							"onMailToStar");
					changeBatchMailState(IMPORTANTTYPE, true);
				} else if (sImportant > 0) {
					YouMeng.onEvent(MailBatchTextActivity.this,
							"onMailToNotStar");
					changeBatchMailState(IMPORTANTTYPE, false);
				}
				bmAdapter.notifyDataSetChanged();
				markPopWindow.dismiss();
				updateText();
			}
		});

		txtRead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any unread mail in the selection makes the action mark all selected mails read;
				// otherwise they are all marked unread.
				if (sNew > 0) {
					YouMeng.onEvent(MailBatchTextActivity.this,
							"onMailToRead");
					changeBatchMailState(NEWTYPE, false);
				} else {
					YouMeng.onEvent(MailBatchTextActivity.this,
							"onMailToNotRead");
					changeBatchMailState(NEWTYPE, true);
				}
				bmAdapter.notifyDataSetChanged();
				markPopWindow.dismiss();
				updateText();
			}
		});

		txtAllRead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				YouMeng.onEvent(MailBatchTextActivity.this,
						"onAllMailToRead");
				// Marks every loaded mail in the folder read, not just the selected ones, updating
				// each entity and its stored row.
				for(int i = 0; i < list.size(); i ++) {
					MailEntity mail = list.get(i);
					MailState state = new MailState(mail.getMailState());
					if(state.isNewFlag()) {
						state.setNewFlag(false);
						mail.setMailState(state.getMailState());
						MailProviderManager.getInstance(
								MailBatchTextActivity.this).updateMailState(
								uuid, mail.getMailRemoteId(), state);
					}
				}
				
				// Marks the whole folder read in the store off the UI thread.
				new Thread(new Runnable(){
					public void run(){
						MailProviderManager.getInstance(context).setAllMailRead(uuid,type);
					}
				}).start();
								
				// Selection is cleared here because clearAllState zeroes the counters but leaves
				// selectedList alone.
				for (int i = 0; i < selectedList.size(); i++) {
					selectedList.set(i, false);
				}
				clearAllState();
				bmAdapter.notifyDataSetChanged();
				markPopWindow.dismiss();
				updateText();
			}
		});

		// With no list, the counters stay zero and updateText disables the toolbar.
		if (bmAdapter != null) {
			bmAdapter.notifyDataSetChanged();
		} else {
			this.checkNum = 0;
			selectedNumTxt.setText("已选择" + checkNum + "封");
			updateText();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        UEProbAgent.onResume(this);
        YouMeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UEProbAgent.onPause(this);
        YouMeng.onPause(this);
    }

	/**
	 * Callers clear selectedList themselves; otherwise the zeroed counters would disagree with the
	 * selection.
	 */
	private void clearAllState() {
		this.checkNum = 0;
		this.sForward = 0;
		this.sReply = 0;
		this.sImportant = 0;
		this.sCommon = 0;
		this.sNew = 0;
		this.sOld = 0;
		selectedNumTxt.setText("已选择" + checkNum + "封");
	}

	/**
	 * Example: a read, replied, starred mail adds 1 to sOld, sReply and sImportant; reply and
	 * forward flags are only counted for read mails.
	 */
	private void countMailState(MailEntity mail) {
		int state = mail.getMailState();
		MailState ms = new MailState(state);
		if (ms.isNewFlag()) {
			this.sNew++;
		} else {
			if (ms.isReplyFlag()) {
				this.sReply++;
			}
			if (ms.isForwardFlag()) {
				this.sForward++;
			}
			this.sOld++;
		}

		if (ms.isImportantFlag()) {
			this.sImportant++;
		} else {
			this.sCommon++;
		}
	}

	/**
	 * Must see the same state the mail had when counted, so the same counters are decremented.
	 */
	private void discountMailState(MailEntity mail) {
		int state = mail.getMailState();
		MailState ms = new MailState(state);
		if (ms.isNewFlag()) {
			this.sNew--;
		} else {
			if (ms.isReplyFlag()) {
				this.sReply--;
			}
			if (ms.isForwardFlag()) {
				this.sForward--;
			}
			this.sOld--;
		}
		if (ms.isImportantFlag()) {
			this.sImportant--;
		} else {
			this.sCommon--;
		}
	}

	private void updateText() {
		// Only the drafts folder, found by comparing type with the config's draft index, takes the
		// else branch.
		if(type != mailConfig.getDraftIndex()) {
			if (checkNum == 0) {
				txtMark.setAlpha((float) 0.5);
				txtDelete.setAlpha((float) 0.5);
				txtMark.setClickable(false);
				txtDelete.setClickable(false);
			} else {
				txtMark.setAlpha(1);
				txtDelete.setAlpha(1);
				txtMark.setClickable(true);
				txtDelete.setClickable(true);
				if (sCommon > 0) {
					txtStar.setText(R.string.mail_mark_star_txt);
				} else if (sCommon == 0 && sImportant > 0) {
					txtStar.setText(R.string.mail_cancel_star_txt);
				}
				if (sNew > 0) {
					txtRead.setText(R.string.mail_mark_read_txt);
				} else if (sNew == 0 && sOld > 0) {
					txtRead.setText(R.string.mail_cancel_read_txt);
				}
			}
		}
		else {
			// drafts can only be deleted
			txtMark.setVisibility(View.GONE);
			txtDelete.setVisibility(View.GONE);
			txtDelete2.setVisibility(View.VISIBLE);
			if (checkNum == 0) {
				txtDelete2.setEnabled(false);
				txtDelete2.setAlpha((float) 0.5);
			} else {
				txtDelete2.setEnabled(true);
				txtDelete2.setAlpha((float) 1);
			}
		}
	}
	/**
	 * For each selected mail it sets the flag, saves the mail and deselects it. Only read changes
	 * are gathered for the server, which gets SEEN = !value, e.g. marking read passes value false
	 * and so sets SEEN true.
	 */
	private void changeBatchMailState(int stateType, final boolean value) {
		MailProviderManager manager = MailProviderManager.getInstance(context);
		final List<String> changeList = new ArrayList<String>();
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i)) {
				MailEntity mailTmp = list.get(i);
				int state = mailTmp.getMailState();
				MailState ms = new MailState(state);
				if (stateType == NEWTYPE) {
					ms.setNewFlag(value);
					changeList.add(mailTmp.getMailRemoteId());
				} else if (stateType == IMPORTANTTYPE) {
					ms.setImportantFlag(value);
				}
				mailTmp.setMailState(ms.getMailState());
				manager.updateMail(uuid, mailTmp);
				selectedList.set(i, false);
				
			}
		}
		// POP3 accounts are only updated locally.
		if(!MailConfigDO.getInstance(uuid).isPop3()) {
			if(changeList.size() > 0){
				new Thread (new Runnable(){
					@Override
					public void run() {
						ReceiveHandler.getInstance(uuid, null).setFlag(mailConfig, changeList, Flags.Flag.SEEN, !value, type);
					}
				}).start();
			}
		}
		clearAllState();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 607) {
			return DialogFactory.getConfirmDialog(this, "删除确认", "是否删除邮件?",
					"取消", "确定", null, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// deleteHandle runs first so updateText and the label read the reduced
							// counters.
							deleteHandle();
							updateText();
							bmAdapter.notifyDataSetChanged();
							selectedNumTxt.setText("已选择" + checkNum + "封");
							isChanged = true;
						}
					});
		}
		return super.onCreateDialog(id);
	}

	private void deleteHandle() {
		// Removing at i shifts later entries down, so i is stepped back to revisit that index.
		// Example: with 2 and 3 selected, removing 2 moves the old 3 to index 2, i goes to 1, and
		// the loop increment brings it back to 2. Both lists are removed together to keep them
		// aligned.
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i)) {
				MailEntity mailTmp = list.get(i);
				uid = mailTmp.getMailRemoteId();
				list.remove(i);
				selectedList.remove(i);
				i = i - 1;
				this.checkNum--;
				discountMailState(mailTmp);

				// Each deleted mail is removed through ReceiveHandler using its remote id and mail
				// type.
				rMail.deleteMail(mailConfig, uuid, uid,
						mailTmp.getMailType());
			}
		}
		MailGlobal.notifyMainTabCounter(null);
	}

	private void initCtrl() {
		lv = (ListView)findViewById(R.id.mylistView);
		txtDelete = (TextView) findViewById(R.id.mail_delete_text);
		txtDelete2 = (TextView) findViewById(R.id.mail_delete2_text);
		txtMark = (TextView) findViewById(R.id.mail_mark_text);
		boxName = (TextView) findViewById(R.id.box_type);
		selectedNumTxt = (TextView) findViewById(R.id.mail_selected_num);

		LayoutInflater inflater = getLayoutInflater();
		// The read, star and all-read views live in the popup layout, so they are looked up on
		// ContentView, not on the activity.
		View ContentView = inflater.inflate(R.layout.mail_batch_menu_popup,
				null, true);
		markPopWindow = new PopupWindow(ContentView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// With a background set and outside touches enabled, a tap outside the popup dismisses it.
		markPopWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.public_bg_light_nm));
		markPopWindow.setOutsideTouchable(true);

		txtRead = (TextView) ContentView.findViewById(R.id.mail_read_text);
		txtStar = (TextView) ContentView.findViewById(R.id.mail_star_text);
		txtAllRead = (TextView) ContentView.findViewById(R.id.mail_all_txt);
	}
}
