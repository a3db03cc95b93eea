package com.evrerel.ercs.message;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;
import java.util.ArrayList;
import java.util.HashMap;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MessageService implements ConnectionListener{

	/**
	 * The setters for mCurrentRecipient and mCurrentTaskId write under this lock.
	 */
	private final byte[] mLock = new byte[0];
	private MessageSender mSender;
	private FileSender fSender;

	private MyLogger logger = MyLogger.getLogger("MessageService");

	
	private Context mContext = RCSApp.getInstance();
	private WorkHandler mWorkHandler;


	/**
	 * like {conversation_id:[member1, member2...]}
	 */
	public static HashMap<Integer, String[]> mMembersMap = new HashMap<Integer, String[]>();

	public interface CreateGroupListener {
		int REASON_NON = 0;
		int REASON_SESS_CANCEL = -2;
		int REASON_SESS_ESATB_FAIL = -1;

		void onGroupCreateFailed(int reason);

		void onGroupCreateSuccess(int conversationId, String contributionId);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		logger.d("reconnectionFailed");
	}

	/**
	 * Quitting the looper stops the work handler, so requests still queued on it are not handled.
	 */
	public void release() {
		if (mWorkHandler != null)
			mWorkHandler.getLooper().quit();
		if (mSender != null) {
			mSender.stop();
		}
		if (fSender != null) {
			fSender.stop();
		}
	}

	public void setCurrentRecipient(String address) {
		synchronized (mLock) {
			this.mCurrentRecipient = address;
		}
	}

	public long getmCurrentTaskId() {
		return mCurrentTaskId;
	}

	public void setmCurrentTaskId(long mCurrentTaskId) {
		synchronized (mLock) {
			this.mCurrentTaskId = mCurrentTaskId;
		}
	}

	/**
	 * Nothing is sent when the chat or its participant is null.
	 */
	public void sendChatMessage(Chat chat, String destAddress, Uri uri, boolean notifyOnly) {
		if (chat != null && chat.getParticipant() != null) {
			mSender.sendChatMessage(chat, destAddress, uri, notifyOnly);
		}
	}
	public void sendLetterMessage(Chat chat, String destAddress, Uri uri, boolean notifyOnly) {
		if (chat != null && chat.getParticipant() != null) {
			mSender.sendLetterMessage(chat, destAddress, uri, notifyOnly);
		}
	}
	public void sendGroupTeamMessage(Chat chat, String destAddress, Uri uri, boolean notifyOnly) {
		if (chat != null && chat.getParticipant() != null) {
			mSender.sendGroupTeamMessage(chat, destAddress, uri, notifyOnly);
		}
	}

	public void sendMultlUserChatMessage( QuitGroupInfo qInfo , String destAddress, Uri uri, boolean notifyOnly){
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		mSender.sendMultlUserChatMessage(muc, destAddress, uri, notifyOnly ,qInfo);
	}

	public void sendMultlUserLetterMessage( QuitGroupInfo qInfo , String destAddress, Uri uri, boolean notifyOnly){
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		mSender.sendMultlUserLetterMessage(muc , destAddress, uri, notifyOnly, qInfo);
	}

	/**
	 * Sending is skipped when the first number is empty; later numbers are not checked here.
	 */
	public void sendMultiPageMessage(String[] numbers, String destAddress, Uri uri, boolean notifyOnly) {
		if(!TextUtils.isEmpty(numbers[0])){
			mSender.sendMultiPageMessage(numbers, destAddress, uri, notifyOnly);
		}
	}

	public void sendFile(Chat chat, FileUtil.FileInfo fi, int threadId) {
		fSender.sendFile(chat, fi, threadId);
	}

	public void sendGroupFile(String address,String groupUri,String subject ,FileUtil.FileInfo fi, int threadId) {
		fSender.sendGroupFile(address, groupUri, subject, fi, threadId);
	}
	public void preSendFile(String destAddress, FileUtil.FileInfo fi, int contentType) {
		fSender.preSendFile(destAddress, fi, contentType);
	}

	/**
	 * Each request below is posted to the work handler and runs later on its thread. A negative id
	 * or a missing handler drops the request without notice.
	 */
	public void deleteConversation(int conversationId, int contentType) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 100;// delete conversation
		message.arg1 = conversationId;
		message.arg2 = contentType;
		message.sendToTarget();
	}

	public void markConversationReaded(int conversationId) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 101;// mark conversation as read
		message.arg1 = conversationId;
		message.sendToTarget();
	}

	public void deleteMessage(int conversationId, int messageId) {
		if (conversationId < 0 || messageId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 102;// delete message
		message.arg1 = conversationId;
		message.arg2 = messageId;
		message.sendToTarget();
	}

	public void markConversationAsTop(int conversationId, boolean isTop) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 103;// pin conversation to top
		message.arg1 = conversationId;
		// arg2 is an int, so the flag is carried as 1 or 0.
		message.arg2 = isTop ? 1 : 0;
		message.sendToTarget();
	}

	public void deleteAllMessagesInConversation(int conversationId) {
		if (conversationId < 0 || mWorkHandler == null) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 104;// delete all messages in conversation
		message.arg1 = conversationId;
		message.sendToTarget();
	}

	public void markAllSendingMessageFailed() {
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 107;// mark all sending messages as failed
		message.sendToTarget();
	}

	/**
	 * Invalid input returns without calling the listener, so the caller gets no failure callback.
	 */
	public void createMultiUserChat(CreateGroupListener listener, String subject, String[] addressArray) {
		if (listener == null || TextUtils.isEmpty(subject) || addressArray == null || addressArray.length == 0) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 130;// create group chat
		CreateGroupInfo state = new CreateGroupInfo();
		state.mCreateListener = listener;
		state.mSubject = subject;
		state.mAddressArray = addressArray;
		message.obj = state;
		message.sendToTarget();
	}

	public int ensureConversationExists(int address_size, String destAddress, String[] mList, int contentType) {
		// type 2 is a group chat with several addresses
		if (contentType == 2) {
			return MsgUtil.getConversationIdByMulti(address_size, mList, contentType);
		}
		return MsgUtil.getConversationId(address_size, destAddress, contentType);
	}

	public void saveDraftMessage(int conversationId, String address, String content) {
		if (conversationId == -1) {
			return;
		}

		ContentResolver resolver = mContext.getContentResolver();
		String[] PROJECTION = {
				"_id",
				"_content"
		};
		String selection = "_conversation_id = ? AND _status = ? ";
		String[] selectionArgs = {
				String.valueOf(conversationId),
				String.valueOf(0)
		};

		Cursor cursor = resolver.query(RcsContract.Message.CONTENT_URI, PROJECTION,
				selection, selectionArgs, null);

		if (cursor != null) {
			int localDraftId = 0;
			// The first row for this conversation with _status 0 is the existing draft. If that
			// row holds the same text, nothing is written, so its _time does not change.
			String localDraftContent = "";

			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				localDraftId = cursor.getInt(0);
				localDraftContent = cursor.getString(1);
				if (content.equals(localDraftContent)) {
					logger.d("draft is not changed, return");
					cursor.close();
					return;
				}
				// Delete old draft.
				Uri uri = ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, localDraftId);
				resolver.delete(uri, null, null);
			}

			ContentValues values = new ContentValues();
			values.put("_content", content);
			values.put("_content_type", Integer.valueOf(0));
			values.put("_conversation_id", Integer.valueOf(conversationId));
			values.put("_read", Integer.valueOf(0));
			values.put("_send_recv", Integer.valueOf(0));
			values.put("_address", address);
			values.put("_status", Integer.valueOf(0));
			values.put("_time", Long.valueOf(MsgUtil.getCurrentTime()));
			resolver.insert(RcsContract.Message.CONTENT_URI, values);
			cursor.close();
		}
	}

	/**
	 * Type 0 looks up by address with size 0, and type 1 by address with size 1. Any other
	 * contentType is passed as the address size to a type-2 lookup over the number list.
	 */
	public void saveDraftMessage(String destination_address, String[] number, String str , int contentType) {
		final int conversationId;
		if(contentType == 0){
			conversationId = MsgUtil.getConversationId(0, destination_address, 0);
		}else if(contentType == 1){
			conversationId = MsgUtil.getConversationId(1 , destination_address , 1);
		}else{
			conversationId = MsgUtil.getConversationIdByMulti(contentType, number, 2);
		}
		saveDraftMessage(conversationId, destination_address, str);
	}

	/**
	 * This deletes every draft row of the conversation synchronously and returns the count, which
	 * is 0 when the id is -1.
	 */
	public int deleteDraft(int conversationId) {
		int delResult = 0;
		logger.d("deleteDraft , conversationId:" + conversationId);
		if (conversationId != -1) {
			String selection = "_conversation_id = ? AND _status = 0";
			String[] selectionArgs = {String.valueOf(conversationId)};
			delResult = mContext.getContentResolver().delete(RcsContract.Message.CONTENT_URI, selection, selectionArgs);
		}
		return delResult;
	}

	/**
	 * Only the first draft row is found here, and its deletion is queued through deleteMessage
	 * instead of being done on this thread.
	 */
	public void deleteDraftAfterOnActivityFinish(int conversationId) {
		logger.d("deleteDraftAfterOnActivityFinish , conversationId:" + conversationId);
		if (conversationId != -1) {
			ContentResolver resolver = mContext.getContentResolver();
			String selection = "_conversation_id = ? AND _status = 0";
			Cursor cursor = resolver.query(RcsContract.Message.CONTENT_URI,
					new String[]{"_id"}, selection,
					new String[]{String.valueOf(conversationId)}, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int messageId = cursor.getInt(cursor
							.getColumnIndex("_id"));
					logger.d("deleteDraftAfterOnActivityFinish , conversationId:" + conversationId + ",messageId:" + messageId);
					deleteMessage(conversationId, messageId);
				}
				cursor.close();
			}
		}
	}

	/**
	 * Shared by quit, kick and rename. mTele is set only for kick and rename, and mGroupName only
	 * for rename.
	 */
	public static class QuitGroupInfo {
		public QuitGroupListener mQuitListener;
		public String mContributionId;
		public String mTele;
		public String mGroupName;
	}

	/**
	 * An empty id reports failure synchronously on the caller's thread. Otherwise the listener is
	 * called later from the work handler.
	 */
	public void quitGroup(String contribution_id, QuitGroupListener quotiGroupListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			quotiGroupListener.onGroupQuit(false);
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 110;// quit group
		QuitGroupInfo qInfo = new QuitGroupInfo();
		qInfo.mQuitListener = quotiGroupListener;
		qInfo.mContributionId = contribution_id;
		message.obj = qInfo;
		message.sendToTarget();
	}

	public void kickGroup(String contribution_id, String tele, QuitGroupListener groupKickListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			groupKickListener.onGroupQuit(false);
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 111;// kick member from group
		QuitGroupInfo qInfo = new QuitGroupInfo();
		qInfo.mQuitListener = groupKickListener;
		qInfo.mContributionId = contribution_id;
		qInfo.mTele = tele;
		message.obj = qInfo;
		message.sendToTarget();
	}

	public void renameSubject(String contribution_id, String tele, String name, QuitGroupListener renameSubjectListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			renameSubjectListener.onGroupQuit(false);
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 112;// rename group
		QuitGroupInfo qInfo = new QuitGroupInfo();
		qInfo.mQuitListener = renameSubjectListener;
		qInfo.mContributionId = contribution_id;
		qInfo.mTele = tele;
		qInfo.mGroupName = name;
		message.obj = qInfo;
		message.sendToTarget();
	}

	/**
	 * An empty id returns with no callback. The ids travel in the Bundle and the listener in obj.
	 */
	public void addMultiUsersToGroup(String contribution_id, String[] addresses, AddUsersListener addUsersListener) {
		if (TextUtils.isEmpty(contribution_id)) {
			return;
		}
		android.os.Message message = mWorkHandler.obtainMessage();
		message.what = 113;// add users to group
		Bundle bundle = new Bundle();
		bundle.putString("contribution_id", contribution_id);
		bundle.putStringArray("addresses", addresses);
		message.setData(bundle);
		message.obj = addUsersListener;
		message.sendToTarget();
	}

	public interface QuitGroupListener  {
		void onGroupQuit(boolean success);

		void onKickGroup(QuitGroupInfo qInfo, boolean success);

		void onRenameSubject(QuitGroupInfo qInfo, boolean success);
	}

	public interface AddUsersListener {
		void onAddUsersSuccess(String contribution_id);

		void onAddUsersFailed(int fail_check);
	}

	/**
	 * A missing room counts as a successful quit. On success the room is dropped from mucMap
	 * before the listener runs.
	 */
	private void doQuitGroup(QuitGroupInfo qInfo) {

		logger.d("MS<doQuitGroup> Group contribution id:" + qInfo.mContributionId);
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		if (muc != null) {
			try {
				muc.revokeMembership(StringUtils.getStringWithAppKey(ProfileDO.getInstance().imacct) + "@" + XMPPLoginConfig.getInstance().getXmppServiceName());
				mucMap.remove(qInfo.mContributionId);
				doQuitGroupInner(qInfo, true, 3);
			} catch (SmackException.NotConnectedException e) {
				doQuitGroupInner(qInfo, false, 3);
				MyLogger.getLogger("all").e("", e);
			} catch (SmackException.NoResponseException e) {
				doQuitGroupInner(qInfo, false, 3);
				MyLogger.getLogger("all").e("", e);
			} catch (XMPPException e) {
				doQuitGroupInner(qInfo, false, 3);
				MyLogger.getLogger("all").e("", e);
			}
		} else {
			doQuitGroupInner(qInfo, true, 3);
		}
	}

	/**
	 * This reads mucMap directly instead of calling getMuc, so a kick only proceeds for a room
	 * already held in the cache. Otherwise the listener gets onKickGroup(false).
	 */
	private void doKickGroup(QuitGroupInfo qInfo) {
		MultiUserChat muc = mucMap.get(qInfo.mContributionId);
		if (muc != null) {

			String jid = null;
			Cursor gp_cur = mContext.getContentResolver().query(
					RcsContract.Group.CONTENT_URI, new String[]{"_members"},
					"_contribution_id = ?", new String[]{qInfo.mContributionId}, null);
			// The ';'-separated member list is searched only when the current account's formatted
			// number appears in it. The first member containing mTele as a substring becomes the
			// target.
			if(gp_cur != null && gp_cur.moveToNext()){
				if(gp_cur.getString(0).contains(CommonUtil.formatPhoneNum(StringUtils.removeAppKey(ProfileDO.getInstance().imacct)))){
					String members[] = gp_cur.getString(0).split(";");
					for(String member : members){
						if(member.contains(qInfo.mTele)){
							jid=member;
							break;
						}
					}
				}
			}
			if (!TextUtils.isEmpty(jid)) {
				try {
					jid = jid+"@"+XmppConnectionManager.getInstance().getConnection().getServiceName();
					// mTele is replaced by the full JID before the callback, so the listener
					// receives the JID and not the number that was passed in.
					qInfo.mTele = jid;
					muc.revokeMembership(jid);
					doQuitGroupInner(qInfo, true, 5);
				} catch (XMPPException.XMPPErrorException e) {
					doQuitGroupInner(qInfo, false, 5);
					MyLogger.getLogger("all").e("", e);
				} catch (SmackException.NoResponseException e) {
					doQuitGroupInner(qInfo, false, 5);
					MyLogger.getLogger("all").e("", e);
				} catch (SmackException.NotConnectedException e) {
					doQuitGroupInner(qInfo, false, 5);
					MyLogger.getLogger("all").e("", e);
				}
			} else {
				qInfo.mQuitListener.onKickGroup(qInfo, false);
			}
			if(gp_cur != null){
				gp_cur.close();
			}
		} else {
			qInfo.mQuitListener.onKickGroup(qInfo, false);
		}
	}

	/**
	 * Any exception from the rename is reported to the listener as a failure.
	 */
	private void doRenameGroup(QuitGroupInfo qInfo) {
		MultiUserChat muc = getMuc(qInfo.mContributionId);
		if(muc == null){
			doRenameGroupInner(qInfo, false, 6);
			return ;
		}
		try {
			muc.changeGroupName(qInfo.mContributionId, qInfo.mGroupName);
			doRenameGroupInner(qInfo, true, 6);
		} catch (Exception e) {
			MyLogger.getLogger("all").e("", e);
			doRenameGroupInner(qInfo, false, 6);
		}

	}

	private void doMarkAllSendingMessageToFailed() {
		logger.d("MS<doMarkAllSendingMessageToFailed>");
		ContentValues values = new ContentValues();
		values.put("_status", Integer.valueOf(3));

		// Outgoing rows (_send_recv 0) still at _status 1 are all moved to 3 in one update.
		String selection = "_send_recv = ? AND _status = ? ";
		String[] selectionArgs = {String.valueOf(0),
				String.valueOf(1)};

		mContext.getContentResolver().update(RcsContract.Message.CONTENT_URI, values,
				selection, selectionArgs);
	}

	private void doAddMultiUsersToGroup(String contribution_id, String[] addresses, AddUsersListener mListener) {

		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		MultiUserChat muc = getMuc(contribution_id);
		// Any exception in this block, including a null room from getMuc, ends in
		// onAddUsersFailed(0).
		try {
			ArrayList<String> mList= new ArrayList<String>();
			for(String address : addresses){
				if(address != null && !address.isEmpty()){
					String jid = StringUtils.getStringWithAppKey(address) + "@" + connection.getServiceName();
					// Each member gets the resource part taken from the text before the first '_'.
					// For example, "alice_2" becomes "<app-keyed alice_2>@service/alice". Null and
					// empty addresses are skipped.
					mList.add(jid+"/"+address.split("_")[0]);
				}
			}
			muc.grantMembership(mList);
			// Success is reported before the local group notice row (content type 5, status 2) is
			// inserted.
			mListener.onAddUsersSuccess(contribution_id);
			int conId = MsgUtil.getConversationId(1, contribution_id, 1);
			ContentValues values = new ContentValues();
			values.put("_content", ByPaPlatformMsg.buildInviteOrQuitViewText(null, null, ByPaPlatformMsg.buildReceiversAddresses(addresses,false), 2 ,true));
			values.put("_content_type", Integer.valueOf(5));
			values.put("_conversation_id", Integer.valueOf(conId));
			values.put("_read", Integer.valueOf(0));
			values.put("_send_recv", Integer.valueOf(0));
			values.put("_address", contribution_id);
			values.put("_status", Integer.valueOf(2));
			values.put("_time", Long.valueOf(MsgUtil.getCurrentTime()));
			mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
		} catch (Exception e) {
			MyLogger.getLogger("doAddMultiUsersToGroup").d("add Failed" + e.toString());
			mListener.onAddUsersFailed(0);
		}

	}

	/**
	 * The member list is fetched from the server. If the query fails, the map, the database and
	 * the room stay untouched.
	 */
	private void onUpdateMemberInGroup(MultiUserChat muc, int conversationId, String contributionId) {
		ArrayList<String> mList = null;
		try {
			mList = MsgUtil.getMemberListWithOwnerfromServer(getMuc(contributionId));
		} catch (XMPPException e1) {
			e1.printStackTrace();
		}
		if (mList != null) {
			mMembersMap.put(conversationId, mList.toArray(new String[mList.size()]));
			StringBuilder sb = new StringBuilder();
			ArrayList<String> addrList = new ArrayList<String>();
			for (String item : mList) {
				sb.append(item).append(";");
				addrList.add(item);
			}
			ContentValues values = new ContentValues();
			// Members are joined with ';' and the trailing separator is cut, so ["a","b"] is
			// stored as "a;b".
			values.put("_members", sb.substring(0, sb.length() - 1));
			mContext.getContentResolver().update(RcsContract.Group.CONTENT_URI, values, "_contribution_id = ?", new String[]{contributionId});

			String[] mArray = new String[addrList.size()];
			// leave the room when the current user is no longer a member
			if(!mList.contains(StringUtils.removeAppKey(ProfileDO.getInstance().imacct))){
				mucMap.remove(contributionId);
				try {
					muc.leave();
				} catch (SmackException.NotConnectedException e) {
					MyLogger.getLogger("all").e("", e);
				}
			}
			Intent intent = new Intent();					
			intent.setAction("kick_member");							
			mContext.sendBroadcast(intent);
		}
	}

	private void onUpdateSubjectInGroup(String subject, int conversationId, String contributionId) {
		ContentValues values = new ContentValues();
		values.put("_subject", subject);
		mContext.getContentResolver().update(RcsContract.Group.CONTENT_URI, values, "_contribution_id = ?", new String[]{contributionId});
	}

	private class CreateGroupInfo {
		public String mSubject;
		public String[] mAddressArray;
		public CreateGroupListener mCreateListener;
	}

	private String mCurrentRecipient;
	private long mCurrentTaskId;
	
	
	/**
	 * Maps a contribution id to its room. Entries are removed on quit and when the current account
	 * drops out of the member list.
	 */
	private HashMap<String, MultiUserChat> mucMap = new HashMap<String, MultiUserChat>();
}
