/*
 * Declares the storage operations for public accounts and their messages: account lists, details
 * and menus, conversations and their messages, unread and total counts, deletion, and a
 * per-account notify setting. Many operations are keyed by the account's pa_uuid.
 */
package com.cmcc.eas.data;

import com.evrerel.ercs.publicaccounts.data.PConversationContact;
import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsDetailEntity;
import com.bellarix.PublicAccount.sdk.data.response.entity.PublicAccountsEntity;

import java.util.List;

public interface OfficeApprovalDAO {

	public boolean updatePContactList(List<PublicAccountsEntity> contactList);

	public boolean updateOrInsertPContactDetail(PublicAccountsDetailEntity contactInfo);

	public boolean updateOrInsertPMenuEntity(String id,MenuInfoEntity menuInfo);

	public boolean updateOrInsertConversation(CommonAMessage pmsg);

	public int getTotalCount(String pa_uuid);

	public int getUnreadCount(String pa_uuid);

	/**
	 * getAConversationId returns an int, but this method and insertLocalAMessage take the
	 * conversation id as a String, so callers convert it.
	 */
	public List<CommonAMessage> getAMessageList(String conversationId, String start, boolean pre);

	public int getAConversationId(String pa_uuid);

	public boolean updateAConversation(int conversationID,CommonAMessage message);

	public boolean insertLocalAMessage(String conversationId,CommonAMessage message);

	public List<PConversationContact> getACustomConversationContactsList();

	public int deleteAmessage(String pa_uuid,String msg_uuid);
	
	public boolean updateUnreadStatus(String pa_uuid);
	
	public List<PublicAccountsDetailEntity> getPContactList();


	public PublicAccountsDetailEntity  getPContactDetail(String pa_uuid);
	public MenuInfoEntity   getPMenuEntityList(String pa_uuid);

	public int getPNotify(String pa_uuid);

	public void updateNotify(String pa_uuid, int notifyStatus);



	public boolean deletePContactDetail(String pa_uuid);
}
