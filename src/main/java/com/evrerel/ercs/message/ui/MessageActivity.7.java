package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.message.Conversation;
import com.evrerel.ercs.message.FileSender;
import com.evrerel.ercs.message.MessageService;
import com.evrerel.ercs.message.MsgUtil;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.taskflow.CreateTaskActivity;
import com.evrerel.ercs.util.YouMeng;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.XListView;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.client.HttpClient;

public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener, XListView.IXListViewListener {
	
	public String title = "";

	private Conversation mConversation;
	/**
	 * 是否正在选择信息
	 */
	private boolean showSelectCheck = false;
	private Dialog mListDialog;

	private String address;

	
	/**
	 * This static map is shared by the whole activity and holds the messages to forward.
	 * Single-message forward clears it first, so onForwardMultiMessage sees only the long-pressed
	 * message and nothing left from an earlier selection.
	 */
	public static ConcurrentHashMap<Integer, RcsMessage> mRcsMap = new ConcurrentHashMap<Integer, RcsMessage>();
	private XListView mListView;
	
	// Long-press on a chat item: shows the option dialog that fits the message's content type
	private class MyItemOnClickListener implements View.OnLongClickListener {
		private MessageAdapter.ViewHolder convTag;
		/**
		 * These menu arrays are built once, when the listener is created. The onItemClick switches
		 * depend on their order: 0 forward, 1 copy, 2 delete, 3 to task. Reordering an array
		 * without changing the matching switch runs the wrong action.
		 */
		final String[] charSequences = {
				MessageActivity.this.getResources().getString(R.string.menu_forward_message),
				MessageActivity.this.getResources().getString(R.string.menu_copy_message),
				MessageActivity.this.getResources().getString(R.string.menu_delete_message),
				MessageActivity.this.getResources().getString(R.string.menu_message_to_task)
		};
		final String[] charSequences_another = {
				MessageActivity.this.getResources().getString(R.string.menu_forward_message),
				MessageActivity.this.getResources().getString(R.string.menu_copy_message),
				MessageActivity.this.getResources().getString(R.string.menu_delete_message),
		};
		final String[] charSequences_other = {
				MessageActivity.this.getResources().getString(R.string.menu_forward_message),
				MessageActivity.this.getResources().getString(R.string.menu_delete_message)
		};
		
		public MyItemOnClickListener(MessageAdapter.ViewHolder viewHolder) {
			convTag = viewHolder;
		}

		@Override
		public boolean onLongClick(View v) {
			// While selection mode is on, a long-press opens no menu but is still consumed through
			// the return at the end.
			if (!showSelectCheck) {
				// This local title hides the public title field, so building a menu never changes
				// that field.
				String title = "";
				// The emoji and extra-button panels and the soft keyboard are closed before any
				// menu opens.
				findViewById(R.id.ll_face_container).setVisibility(View.GONE);
				findViewById(R.id.ll_btn_container).setVisibility(View.GONE);
				hideSoftInput();
				switch (convTag.rcsMessage.contentType) {
				case 0:
					if (convTag.rcsMessage.sendOrRecv == 0){
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					// Conversations of type 9 always use this fixed title, whoever sent the
					// message.
					if(mConversation.getType() == 9){
						title = "一起小秘书";
					}
					// Text already marked "task" gets the three-entry menu, so it cannot be turned
					// into a task again.
					if(convTag.rcsMessage.backup1 != null && convTag.rcsMessage.backup1.equals("task")){
						mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, charSequences_another, new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									mRcsMap.clear();
									mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
									onForwardMultiMessage();
									break;
								case 1:
									MsgUtil.copyMessage(getApplicationContext(), convTag.rcsMessage.id);
									Toast.makeText(MessageActivity.this, getResources().getString(R.string.copyed), Toast.LENGTH_SHORT).show();
									break;

								case 2:
									View.OnClickListener okEvent = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Transcript mode is set to normal before the delete.
											// The list then scrolls to the bottom on the data
											// change only if the last item is already in view.
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											// Besides deleting the row, the message id is dropped
											// from the service's file map.
											MessageService.mFileMap.remove(convTag.rcsMessage.id);
										}
									};
									DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
											okEvent).show();
									break;
								default:
									break;
								}
								// The menu closes after any choice. A delete choice opens its own
								// confirmation dialog, and the delete runs only from that dialog's
								// OK button.
								mListDialog.dismiss();
							}
						});
					} else {
						mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, charSequences, new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								switch (arg2) {
								case 0:
									mRcsMap.clear();
									mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
									onForwardMultiMessage();
									break;
								case 1:
									MsgUtil.copyMessage(getApplicationContext(), convTag.rcsMessage.id);
									Toast.makeText(MessageActivity.this, getResources().getString(R.string.copyed), Toast.LENGTH_SHORT).show();
									break;

								case 2:
									View.OnClickListener okEvent = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											MessageService.mFileMap.remove(convTag.rcsMessage.id);
										}
									};
									DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
											okEvent).show();
									break;
								// Only plain text without the "task" mark reaches this entry. The
								// create-task screen gets the message id and its text.
								case 3:
									YouMeng.onEvent(MessageActivity.this, "onMessageToTask");
									Intent intent = new Intent();
									intent.putExtra("source", 2);
									intent.putExtra("msg_id", convTag.rcsMessage.id);
									intent.putExtra("msg", convTag.rcsMessage.content);
									intent.setClass(MessageActivity.this, CreateTaskActivity.class);
									startActivity(intent);
									break;
								default:
									break;
								}
								mListDialog.dismiss();
							}
						});
					}
					break;
				case 6: {
					// Here any sendOrRecv other than 1 counts as outgoing, while the other
					// branches test for 0.
					if (convTag.rcsMessage.sendOrRecv != 1) {
						title = ProfileDO.getInstance().name;
						// A visible outgoing progress bar means the transfer is still running, so
						// the only choice offered is to cancel it.
						if (convTag.pbOutgoing.getVisibility() == View.VISIBLE) {
							mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "取消发送" }, new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									switch (arg2) {
									case 0:
										// Visibility is checked again because the transfer may
										// finish while the menu is open. In that case the choice
										// does nothing.
										if (convTag.pbOutgoing.getVisibility() == View.VISIBLE) {
											Uri msg_uri = ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, convTag.rcsMessage.id);
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											// A running upload is found by the message content
											// URI. If an HttpClient is registered under it, the
											// connection manager is shut down and the entry is
											// removed.
											HttpClient httpClient = null;
											if (FileSender.mUploadMap != null
													&& FileSender.mUploadMap.get(msg_uri) != null)
												httpClient = FileSender.mUploadMap.get(msg_uri);
											if (httpClient != null) {
												httpClient.getConnectionManager().shutdown();
												FileSender.mUploadMap.remove(msg_uri);
											} else {
												// If no client is registered yet, the URI is flagged
												// in the extra map and any queued task is told to
												// stop. The row status is written only on this path.
												if (FileSender.mUploadExtraMap != null) {
													FileSender.mUploadExtraMap.put(msg_uri, true);
													Log.d("tester","set " + msg_uri + "----false");
												}
												if (FileSender.mTaskMap != null
														&& FileSender.mTaskMap.get(msg_uri) != null) {
													FileSender.mTaskMap.get(msg_uri).isRunning = false;
												}
												ContentValues values = new ContentValues();
												values.put("_status", Integer.valueOf(3));
												getContentResolver().update(msg_uri, values, null, null);
											}
										}
										break;
									}
									mListDialog.dismiss();
								}
							});
						} else {
							mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "转发", "删除" }, new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									switch (arg2) {
									case 0:
										mRcsMap.clear();
										mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
										onForwardMultiMessage();
										break;
									case 1:
										View.OnClickListener okEvent = new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
												MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											}
										};
										DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
												okEvent).show();
										break;
									default:
										break;
									}
									mListDialog.dismiss();
								}
							});
						}
					} else {
						// Received content containing ';' gets a download-related menu. Content
						// without it gets forward and delete.
						if(convTag.rcsMessage.content.contains(";")){
							if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
								title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
							} else {
								title = getResources().getString(R.string.name_unknow);
							}
							if (convTag.pbOutgoing.getVisibility() == View.VISIBLE) {
								mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "取消下载" }, new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
										switch (arg2) {
										case 0:
											mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
											// This assumes a download task is registered for this
											// id whenever the progress bar is visible. If no task
											// is registered, this line throws.
											MessageService.mTaskDownMap.get(convTag.rcsMessage.id).isRunning = false;
											ContentValues values = new ContentValues();
											// A cancelled download is written with status 6, while
											// a cancelled upload above is written with status 3.
											values.put("_status", Integer.valueOf(6));
											getContentResolver().update(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, convTag.rcsMessage.id), values, null, null);
											break;
										default:
											break;
										}
										mListDialog.dismiss();
									}
								});
							} else {
								mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "删除" }, new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
										switch (arg2) {
										case 0:
											View.OnClickListener okEvent = new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
													MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
												}
											};
											DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
													okEvent).show();
											break;
										default:
											break;
										}
										mListDialog.dismiss();
									}
								});
							}
						}else{
							if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
								title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
							} else {
								title = getResources().getString(R.string.name_unknow);
							}
							mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "转发", "删除" }, new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									switch (arg2) {
									case 0:
										mRcsMap.clear();
										mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
										onForwardMultiMessage();
										break;
									case 1:
										View.OnClickListener okEvent = new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
												MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
											}
										};
										DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
												okEvent).show();
										break;
									default:
										break;
									}
									mListDialog.dismiss();
								}
							});
						}
					}

					
					
					break;
				}
				// Type 11 hands the menu to creatForwardDialog with the forward, copy and delete
				// entries.
				case 11:
					if (convTag.rcsMessage.sendOrRecv == 0) {
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					creatForwardDialog(convTag.rcsMessage, charSequences_another);
					break;
				case 10:
					if (convTag.rcsMessage.sendOrRecv == 0) {
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, new String[] { "转发", "删除" }, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							switch (arg2) {
							case 0:
								mRcsMap.clear();
								mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
								onForwardMultiMessage();
								break;
							case 1:
								View.OnClickListener okEvent = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
										MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
									}
								};
								DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
										okEvent).show();
								break;
							default:
								break;
							}
							mListDialog.dismiss();
						}
					});
					break;
				// Any content type not handled above gets only forward and delete.
				default:
					if (convTag.rcsMessage.sendOrRecv == 0) {
						title = ProfileDO.getInstance().name;
					} else {
						if (ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address) != null) {
							title = ContactsUtil.getInstance(MessageActivity.this).getContactByImacct(convTag.rcsMessage.address).name;
						} else {
							title = getResources().getString(R.string.name_unknow);
						}
					}
					if(mConversation.getType() == 9){
						title = "一起小秘书";
					}
					mListDialog = DialogFactory.getListDialog(MessageActivity.this, title, charSequences_other, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							switch (arg2) {
							case 0:
								mRcsMap.clear();
								mRcsMap.put(convTag.rcsMessage.id ,convTag.rcsMessage);
								onForwardMultiMessage();
								break;
							case 1:
								View.OnClickListener okEvent = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MessageService.getService().deleteMessage(mConversation.getId(), convTag.rcsMessage.id);
									}
								};
								DialogFactory.getConfirmDialog(MessageActivity.this, R.string.dialog_title_default, R.string.dialog_delete_message_prompt_content, R.string.btn_subject_cancel, R.string.chatting_delete, null,
										okEvent).show();
								break;
							default:
								break;
							}
							mListDialog.dismiss();
						}
					});
					break;
				}
			}
			// The long-press is always reported as handled, even when no menu opened, so a normal
			// click does not also fire on release.
			return true;
		}
	}


}
