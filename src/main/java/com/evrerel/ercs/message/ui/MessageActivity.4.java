package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.activity.MailAttachmentChoosePhotoActivity;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MyEditText;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.message.ui.explorer.ExplorerActivity;
import com.evrerel.ercs.plugincenterplat.plugincenter.APPBook;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.view.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.Chat;

/**
 * Chat screen for one conversation. Sending, attaching and deleting all branch on the conversation
 * type: 0, 1, 2 or 9.
 */
public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener, XListView.IXListViewListener {

	public static int  sendCount=0;
	private boolean isMessageSend=false;

	private static final MyLogger logger = MyLogger.getLogger("XXX");


	/**
	 * Static, so the selection is shared by every instance of this activity.
	 */
	public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap=new ConcurrentHashMap<Integer, RcsMessage>();

	private Conversation mConversation;
	private String mCurrentRecipient;
	private MyEditText mEditText;
	private XListView mListView;

    private String[] mAddresses = null;

	private ArrayList<ContentProviderOperation> deleteMessageOpts = new ArrayList<ContentProviderOperation>();
	/**
	 * Maps a compressed image path to its original path for images sent at full size.
	 */
	private HashMap<String,String> mFullPicMap = new HashMap<String,String>();
	public String title="";
	private boolean mHasDraft = false;
	private boolean showSelectCheck = false;
	private Chat chat = null;
	private Handler handler = new Handler();

	/**
	 * Sends the typed text through the send call that matches the conversation type. Without a
	 * conversation, one is created first.
	 */
	public void onSend(View v) {
        Log.e("how", "onsend");
		// Always-scroll mode keeps the new message in view. onMoreElements switches back to normal
		// mode.
		if(mListView.getTranscriptMode()!= AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL)
			mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		String msg = mEditText.getText().toString();
		// The field is cleared before the empty check. TextUtils.isEmpty only rejects null or zero
		// length, so whitespace-only text is still sent.
		mEditText.setText("");
		if(!TextUtils.isEmpty(msg)) {
			MyLogger.getLogger().e("MessageActivity send message:" + msg);
			if (mConversation != null) {
				isMessageSend=true;
				switch (mConversation.getType()) {
				case 0:
					MessageService.getService().sendChatMessage(chat, msg, null, true);
					break;
				case 1:
					MessageService.QuitGroupInfo qInfo = new MessageService.QuitGroupInfo();
					qInfo.mContributionId = mCurrentRecipient;
					MessageService.getService().sendMultlUserChatMessage(qInfo, msg, null,true);
					break;
				case 2:
					MessageService.getService().sendMultiPageMessage(mAddresses, msg, null, true);
					break;
                case 9:
                    MessageService.getService().sendGroupTeamMessage(chat, msg, null, true);
                    break;
				default:
					break;
				}
				// The draft flag is cleared only when a row was actually deleted, so a failed
				// delete is tried again on the next send.
				if (mHasDraft) {
					int deleted = MessageService.getService().deleteDraft(mConversation.getId());
						if (deleted > 0)
							mHasDraft = false;
					}
			}
			else {
				 // Without an address list a type-0 conversation is created. queryConversation
				 // runs only for a positive id, but the message is sent either way.
				 if(mAddresses==null){
					int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
					if(converId > 0)
						queryConversation(mCurrentRecipient);
					logger.d("onSend(): this message is creating conversation: " + converId);
				 MessageService.getService().sendChatMessage(chat, msg,null, true);
			 }
				else{
					MessageService.getService().ensureConversationExists(2, null, mAddresses, 2);
					MessageService.getService().sendMultiPageMessage(mAddresses, msg,null, true);
				}
			}
		}
	}

	public void onSendPicture(View view)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri fileUri = getOutputMediaFileUri(1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent,102);

	}

	public void onSendPhoto(View view)
	{
		Intent intent = new Intent();
		intent.setClass(this, MailAttachmentChoosePhotoActivity.class);
		intent.putExtra("from", 0);
		startActivityForResult(intent, 101);
	}
	public void onSendFile(View view)
	{
		Intent intent = new Intent();
		intent.setClass(this, ExplorerActivity.class);
		startActivityForResult(intent, 105);
	}

	/**
	 * Checked in cases 102 and 104. Nothing in this method assigns it.
	 */
	private String mImagePath;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileUtil.FileInfo fi;
		// Request codes: 101 photo picker, 102 camera, 104 image preview, 105 file explorer, 103
		// title edit, 106 reload conversation. 96 and 99 close this screen on success.
		switch (requestCode)
		{
			case 96:
				if(resultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
			case 99:
				if(resultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
			case 101:
				if(resultCode == Activity.RESULT_OK && data != null)
				{
                    isMessageSend=true;

                    ArrayList<String> path_list = (ArrayList<String>)data.getExtras().getStringArrayList("path_list");
                    // Counts every path, including files later skipped as too large or missing.
                    sendCount = path_list.size();

                    for(int i=0;i<path_list.size();i++){
                    	logger.w(path_list.get(i));
                        File file = new File(path_list.get(i));
                        // The limit is 10*1024*1024 = 10,485,760 bytes, and files at or above it
                        // are skipped. A missing file reports length 0, so it passes here and is
                        // caught by the exists check.
                        if(file.length() >= 10*1024*1024){
                            Toast.makeText(this, R.string.file_too_large_please_send_other_file, Toast.LENGTH_SHORT).show();
                            continue;
                        }
						if(!file.exists()) {
							Toast.makeText(this, R.string.file_not_exist_please_send_other_file, Toast.LENGTH_SHORT).show();
							continue;
						}
                        if(mConversation != null) {
                            // Only types 0, 9 and 1 send. A type-2 conversation matches no case
                            // and sends nothing for these files.
                            switch (mConversation.getType()) {
                                case 0:
                                case 9:
									if(data.getExtras().getSerializable("map_isFull") == null){
										MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
									}else{
										// map_isFull is keyed by list index. The null check comes
										// first because unboxing a missing Boolean would throw. A
										// missing or false entry sends the compressed image only.
										if(((HashMap<Integer,Boolean>)data.getExtras().getSerializable("map_isFull")).get(i)!=null) {
											if (((HashMap<Integer, Boolean>) data.getExtras().getSerializable("map_isFull")).get(i)) {
												fi = FileUtil.compressImage(path_list.get(i));
												mFullPicMap.put(fi.mPath, path_list.get(i));
												MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
											} else {
												MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
											}
										}else {
											MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
										}
									}

                                    break;
                                case 1:
									if(data.getExtras().getSerializable("map_isFull") == null){
										MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
									}else {
										if(((HashMap<Integer,Boolean>)data.getExtras().getSerializable("map_isFull")).get(i)!=null) {
											if (((HashMap<Integer, Boolean>) data.getExtras().getSerializable("map_isFull")).get(i)) {
												fi = FileUtil.compressImage(path_list.get(i));
												mFullPicMap.put(fi.mPath, path_list.get(i));
												MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
											} else {
												MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
											}
										}else{
											MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
										}}
                                    break;
                            }
                        } else {
                            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
                            if (converId > 0)
                                queryConversation(mCurrentRecipient);
                            logger.d("onSend(): this message is creating conversation: " + converId);
							if(data.getSerializableExtra("map_isFull")==null){
								MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
							}else {
								if(((HashMap<Integer,Boolean>)data.getExtras().getSerializable("map_isFull")).get(i)!=null) {
									if (((HashMap<Integer, Boolean>) data.getExtras().getSerializable("map_isFull")).get(i)) {
										fi = FileUtil.compressImage(path_list.get(i));
										mFullPicMap.put(fi.mPath, path_list.get(i));
										MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
									} else {
										MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
									}
								}else{
									MessageService.getService().preSendFile(mCurrentRecipient, FileUtil.compressImage(path_list.get(i)), 1);
								}
							}
                        }
                    }
					findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				}
				break;
			case 102:
				if (resultCode == Activity.RESULT_OK) {
					Intent intent = new Intent(this, ImageBrowserActivity.class);
					ArrayList<String> temList = new ArrayList<String>();
					// This break exits the whole switch, so no preview is opened when the capture
					// file is missing.
					if(mImagePath == null || !(new File(mImagePath).exists()))
					{
						Toast.makeText(this, "照片保存出现错误，请重新拍摄！", Toast.LENGTH_SHORT).show();
						break;
					}
					temList.add(mImagePath);
					intent.putExtra("image_from_type", 102);
					intent.putStringArrayListExtra("path_list",temList);
					startActivityForResult(intent, 104);
				}
				break;
			case 103:
				// The title changes only when data is returned, but the title view is refreshed in
				// both cases.
				if (data != null) {
					title = data.getStringExtra("title");
				}
				updateTitleView();
				break;
			case 104:
				if(resultCode == Activity.RESULT_OK ){

                    fi = FileUtil.compressImage(mImagePath);
					// Full size is recorded only when the preview returns isFullPic true and
					// compression produced a file.
					if(fi != null && data!=null&&data.getBooleanExtra("isFullPic",false)){
						mFullPicMap.put(fi.mPath,mImagePath);
					}
                    // A null result from compressImage sends nothing, but the attachment panel is
                    // still hidden.
                    if(fi != null) {
                        isMessageSend=true;
                        Log.d("ZZZ", "++++++++++++++++onActivityResult" + fi.mPath);
                        sendCount=1;
                        if (mConversation != null) {
                            switch (mConversation.getType()) {
                                case 0:
                                case 9:
                                    MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
                                    break;
                                case 1:
                                    MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
                                    break;

                            }
                        } else {
                            int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
                            if (converId > 0)
                                queryConversation(mCurrentRecipient);
                            logger.d("onSend(): this message is creating conversation: " + converId);
                            MessageService.getService().preSendFile(mCurrentRecipient, fi, 1);
                        }
                    }
					findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				}
				break;
			case 105:
				if(resultCode == Activity.RESULT_OK)
				{
					ArrayList<String> file_source = data.getExtras().getStringArrayList("file_source");
								sendCount=file_source.size();
							isMessageSend=true;
					for(int i = 0; i < file_source.size(); i++) {
						File file = new File(file_source.get(i));
						if(!file.exists()) {
							Toast.makeText(this, R.string.file_not_exist_please_send_other_file, Toast.LENGTH_SHORT).show();
							continue;
						}
                        FileUtil.FileInfo fileInfo = FileUtil.getFileInfo(this, file_source.get(i));

						if(mConversation != null) {
							// Files go out with type 6, images with type 1.
							MessageService.getService().preSendFile(mCurrentRecipient, fileInfo, 6);
						} else {
							int converId = MessageService.getService().ensureConversationExists(0, mCurrentRecipient, null, 0);
							if(converId > 0)
								queryConversation(mCurrentRecipient);
							MessageService.getService().preSendFile(mCurrentRecipient, fileInfo, 6);
							logger.d("onSend(): this message is creating conversation: " + converId);
						}
					}


				}
				// Outside the result check, so the panel closes even when the explorer is
				// cancelled.
				findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				break;
			case 106:
				queryConversation(mCurrentRecipient);
				break;

		}
	}



	private PluginInfo plugininfo = null;

    private boolean isreturn=false;
    /**
     * Shows or hides btn_audio depending on whether the multivoice app is booked. Once a definite
     * answer arrives, unforced calls return early.
     */
    private void checkBook(final boolean isforce) {
        if (isreturn && !isforce) {
            return;
        }
        final APPBook.BookCallback bookCallback = new APPBook.BookCallback() {
            @Override
            public void hasBook() {
                findViewById(R.id.btn_audio).setVisibility(View.VISIBLE);
                isreturn = true;
                // Details are fetched only while none are stored, or when forced. A failed or null
                // fetch leaves plugininfo null, so the next hasBook tries again.
                if (plugininfo == null || isforce) {
                    APPBook.PluginDetailCallback detailCallback = new APPBook.PluginDetailCallback() {
                        @Override
                        public void onsuc(PluginInfo plugin) {
                            if (plugin != null) {
                                MessageActivity.this.plugininfo = plugin;
                            }
                        }

                        @Override
                        public void onError(String msg) {

                        }
                    };
                    APPBook.getAPPDetail(getBaseContext(), "com.techbridge.multivoice", detailCallback);
                }
            }

            @Override
            public void notBook() {
                findViewById(R.id.btn_audio).setVisibility(View.INVISIBLE);

                isreturn = true;
            }

            @Override
            public void onError(String msg) {
                findViewById(R.id.btn_audio).setVisibility(View.INVISIBLE);
                // An error leaves isreturn false, so the next unforced call queries again.
                isreturn = false;

            }
        };
        APPBook.isBook(MessageActivity.this, "com.techbridge.multivoice", bookCallback);
    }


	/**
	 * Toggles the attachment panel. Opening it closes the emoticon panel first, and for type 9 it
	 * hides the file, audio and video buttons.
	 */
	public void onMoreElements(View view) {
		hideSoftInput();
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		if (findViewById(R.id.ll_btn_container).getVisibility() == View.VISIBLE)
		findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
		else {
			if (mConversation != null && mConversation.getType() == 9) {
				findViewById(R.id.send_file).setVisibility(View.GONE);
				findViewById(R.id.btn_audio).setVisibility(View.GONE);
				findViewById(R.id.btn_video).setVisibility(View.GONE);
			} else {
				if (findViewById(R.id.ll_face_container).getVisibility() == View.VISIBLE) {
					findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
					findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_face_container).setVisibility(View.GONE);
				}
				findViewById(R.id.iv_emoticons_checked).setVisibility(View.INVISIBLE);
				findViewById(R.id.iv_emoticons_normal).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_face_container).setVisibility(View.GONE);
			}
			// The panel appears 100 ms after the keyboard hide request rather than at once. The
			// posted runnable is not cancelled if the panel is toggled again within that time.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ll_btn_container).setVisibility(View.VISIBLE);
				}
			}, 100);
		}
	}

	/**
	 * Each call appends one delete and then applies the whole accumulated list, so the batch also
	 * carries every delete queued by earlier calls on this activity.
	 */
	private void deleteOptAnalyse(RcsMessage msg){
		deleteMessageOpts.add(ContentProviderOperation
				.newDelete(RcsContract.Message.CONTENT_URI)
				.withSelection("_id='" + msg.id + "'", null)
				.build());

		try {
			getContentResolver().applyBatch(RcsContract.AUTHORITY,
					deleteMessageOpts);
		} catch (RemoteException e) {
			MyLogger.getLogger(this.getLocalClassName()).e("", e);
		} catch (OperationApplicationException e) {
			MyLogger.getLogger(this.getLocalClassName()).e("", e);
		}

	}

	/**
	 * Deletes every selected message in mRcsMap, removes attached local files, then rewrites the
	 * conversation's count and preview from the newest message left.
	 */
	private void onDeleteMultiMessage() {
		// Taken before the loop, so the count subtracted later is the selection size even if
		// another thread removes entries meanwhile.
		int count = mRcsMap.size();
		Iterator<Map.Entry<Integer, RcsMessage>> iter = mRcsMap.entrySet().iterator();
		// Removing while iterating a ConcurrentHashMap does not throw, because its iterator is
		// weakly consistent.
		while(iter.hasNext()) {
			Map.Entry<Integer, RcsMessage> ent = iter.next();
			// Removal is keyed by the message id, so map keys must equal RcsMessage.id. A null
			// return means the entry is already gone and the message is not deleted a second time.
			if(mRcsMap.remove(ent.getValue().id) != null) {
				// For content types 1 and 2 the content field is used as a file path, and that
				// file is deleted along with the row.
				if (ent.getValue().contentType == 2||ent.getValue().contentType == 1) {
					File file = new File(ent.getValue().content);
					if (file.exists())
						file.delete();
				}
				deleteOptAnalyse(ent.getValue());
			}
		}
		executeDeleteOpertions();

		int oldTotalMessageCount = 0;
		Cursor conCursor = getContentResolver().query(
				ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, mConversation.getId()),
				new String[] { "_total_count" }, null, null,
				null);
		if (conCursor != null) {
			if (conCursor.getCount() > 0) {
				conCursor.moveToNext();
				oldTotalMessageCount = conCursor
						.getInt(conCursor.getColumnIndexOrThrow("_total_count"));
			}
			conCursor.close();
		}

		// Clamped at zero. For example, a stored total of 3 with 5 selected gives 0, not -2.
		int newCount = Math.max(oldTotalMessageCount - count, 0);

		String[] projection = new String[]{"_id", "_content",
				"_content_type", "_status", "_time",
				"_send_recv"};
		// newest message left in this conversation
		String selection = "_id IN ( SELECT _id FROM " + RcsContract.Message.TABLE_NAME
				+ " WHERE _conversation_id = ?  ORDER BY _time DESC  LIMIT 1 ) ";
		Cursor msgCuror = getContentResolver().query(RcsContract.Message.CONTENT_URI,
				projection, selection, new String[]{String.valueOf(mConversation.getId())}, null);
		// A hit means messages remain and the preview columns are copied from the newest one. No
		// hit means the conversation is empty and its counters and preview are reset.
		if (msgCuror != null) {
			if (msgCuror.getCount() > 0) {
				msgCuror.moveToNext();
				msgCuror.getInt(msgCuror.getColumnIndexOrThrow("_id"));
				logger.d("Latest message is deleted, update conversation now!");
				ContentValues values = new ContentValues();
				values.put("_total_count", newCount);
				values.put("_msg_content",
						msgCuror.getString(msgCuror.getColumnIndexOrThrow("_content")));
				values.put("_msg_content_type",
						msgCuror.getInt(msgCuror.getColumnIndexOrThrow("_content_type")));
				values.put("_msg_status",
						msgCuror.getInt(msgCuror.getColumnIndexOrThrow("_status")));
				values.put("_date",
						msgCuror.getLong(msgCuror.getColumnIndexOrThrow("_time")));
				values.put("_msg_send_recv",
						msgCuror.getInt(msgCuror.getColumnIndexOrThrow("_send_recv")));
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, mConversation.getId()),
						values, null, null);
			} else {
				logger.d("all message is deleted, update conversation now!");
				ContentValues values = new ContentValues();
				values.put("_total_count", 0);
				values.put("_unread_count", 0);
				values.put("_msg_content", "");
				values.put("_msg_status", -1);
				getContentResolver().update(
						ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, mConversation.getId()),
						values, null, null);
			}
			msgCuror.close();
		}

			showSelectCheck = false;
			myDeleteHandler.sendEmptyMessage(2);



	}
}
