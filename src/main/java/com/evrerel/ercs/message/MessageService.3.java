package com.evrerel.ercs.message;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.manager.FailMessageManager;
import com.evrerel.ercs.manager.HistoryMessageManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;
import com.evrerel.smackx.packet.GroupChatSetName;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;

/**
 * Turns batches of fetched chat history into rows for the message provider.
 */
public class MessageService implements ConnectionListener{
    
    private MyLogger logger = MyLogger.getLogger("MessageService");    
    /**
     * Zero-length array used only as a monitor around reads of mCurrentRecipient.
     */
    private final byte[] mLock = new byte[0];
    private XMPPConnection conn = null;
    private String myJid;
    // 聊天界面当前聊天对象
    private String mCurrentRecipient;// 当前在聊天的对象，单聊或者群聊
    private WorkHandler mWorkHandler;
    private Context mContext = RCSApp.getInstance();
	
    /**
     * type 1 inserts one-to-one messages and type 2 inserts group messages. Any other type does
     * nothing.
     */
    private class MyMessageRunnable implements Runnable
	{
		private List<Message> msgList;
		private int type = -1;
		public MyMessageRunnable(List<Message> msgList, int type)
		{
			this.msgList = msgList;
			this.type =type;
		}
		@Override
		public void run()
		{
			switch (type)
			{
			case 1:
				doInsertMultiMessage(msgList);
				break;
			case 2:
				doInsertGroupMessage(msgList);
				break;
			}
		}
	}

	/**
	 * Collects one ContentValues per kept message and writes them all with a single bulk insert at
	 * the end.
	 */
	private void doInsertGroupMessage(List<Message> msgList) {
		
		logger.e("开始批量插入群消息，doInsertGroupMessage" + msgList.get(0).getFrom());
		boolean asRead;
		boolean isDownloadMembers = true;
		ArrayList<ContentValues> insertGroupMessageOpts = new ArrayList<ContentValues>();
		for (Message message : msgList)
		{
			logger.e(message.getFrom() + ",群消息id，" + message.getPacketID());
			String to = message.getFrom();
			String[] from = to.split("/");
			//表明是聊天对象为空，不正常的消息，抛弃处理
			if(from.length == 1)
			{
				 continue;
			}
			// The room's local part is the conversation key. A nick without "_" is normalised to
			// "+86<nick>_<groupCode>", e.g. "123" with groupCode "G" becomes "+86123_G". A nick
			// that already contains "+86" only gets the suffix.
			String contributionId = from[0].split("@")[0];
			if(!from[1].contains("_")){
				if (!from[1].contains("+86"))
				{
					from[1] = "+86" + from[1];
				}
				from[1] += "_" + ProfileDO.getInstance().groupCode;
			}
			to = from[1] + "@" + conn.getServiceName();
			MUCUser mucUser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
			// 自己发出的群消息不再插入
			if (to.contains(myJid)
					&& (mucUser == null || mucUser.getItem() == null ||
							(mucUser != null && mucUser.getItem() != null && (mucUser.getItem().getActor() == null
									|| mucUser.getItem().getActor().equals("")
									|| StringUtils.removeAppKey(mucUser.getItem().getActor()).contains(myJid)
									|| mucUser.getItem().getAffiliation().equals("owner")
									|| mucUser.getDestroy() != null))))
			{
				continue;
			}
			MultiUserChat muc = getMuc(contributionId);
			boolean isInvitationMessage = false;
			boolean isGroupExitMessage = false;
			boolean isCreateGroudMessage = false;
			boolean isKickGroupMessage = false;
			boolean isRenameSubjectMessage = false;
			// A member-update extension marks a group-creation notice. Its body is rebuilt from
			// the ";"-separated member list.
			PacketExtension extension = message.getExtension("x", "jabber:x:MemberUpdatedMessageExtention");
			if (extension != null)
			{
				DefaultPacketExtension defaultPacketExtension = (DefaultPacketExtension) extension;
				defaultPacketExtension.getValue("groupId");
				String groupName = defaultPacketExtension.getValue("groupName");
				String member = defaultPacketExtension.getValue("members");
				if (member == null)
				{
					continue;
				}
				String[] members = member.split(";");
				ArrayList<String> memberList = new ArrayList<String>();
				StringBuilder memberNames = new StringBuilder();
				for (String jid:members)
				{
					if (!jid.contains("_"))
					{
						if (!jid.contains("+86"))
						{
							jid = "+86" + jid;
						}
						jid += "_" + ProfileDO.getInstance().groupCode;
					}
					memberList.add(jid);
					memberNames.append(ByPaPlatformMsg.getNameByImacct(jid));
					memberNames.append("、");
				}
				try
				{
					// If the group cannot be saved, or the save throws, the creation message is
					// dropped.
					if (!MsgUtil.saveGroupsIfNotExist(contributionId, groupName, memberList))
					{
						continue;
		        	}
				} catch (XMPPException e)
				{
					e.printStackTrace();
					continue;
		        }
				String creator = to.split("@")[0];
				ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(creator);
                if (contactInfo == null)
                {
                	creator = creator.contains("_") ? creator.split("_")[0] : creator;
                }else{
                	creator = contactInfo.name;
                }
				// Drops the trailing "、". The builder is never empty here, because split always
				// yields at least one element.
				memberNames.setLength(memberNames.length() - 1);
				message.setBody(creator + "创建群(" + groupName + "),成员包括: " + memberNames.toString());
				isCreateGroudMessage = true;
			}
			try
	        {
	        	// Unlike the creation branch above, an exception here is only printed and the
	        	// message is still processed. Only a false result skips it.
	        	if (!MsgUtil.saveGroupsIfNotExist(contributionId, null, null))
	        	{
	        		logger.e("onMucRecvMsg,saveGroupsIfNotExist failed");
	        		continue;
	        	}
	        } catch (XMPPException e1)
	        {
	        	e1.printStackTrace();
	        }
			int conversationId = MsgUtil.getConversationId(1, contributionId, 1);
			// No conversation row means the message cannot be stored, so it is skipped.
			if (conversationId == -1)
			{
				continue;
			}
			logger.e("事务批量插入values conversationId："+conversationId);
            message.getSubject();
            
            //fileType 1表示图片 fileType 2表示语音
            PacketExtension ex = message.getExtension("x", "jabber:x:fileMessageExtention");
            
            if (ex != null)
            {
                DefaultPacketExtension dpe = (DefaultPacketExtension) ex;
                // A file message with a missing or non-numeric fileType is dropped.
                Integer fileType = parseIntOrNull(dpe.getValue("fileType"));
                if (fileType == null)
                {
                	continue;
                }
                int content_type = fileType;
				if(content_type == 1){
					synchronized (mLock)
                    {
                        asRead = contributionId.equals(mCurrentRecipient);
                    }
                    // The stored picture scale is height/width, e.g. height 300 and width 600 give
                    // 0.5. It stays 1 when either value is missing or not a number.
                    float scale = 1;
                    try{
                    	scale = Float.parseFloat(dpe.getValue("height")) / Float.parseFloat(dpe.getValue("width"));
                    }catch(Exception e){
                    	
                    }
                    ContentValues opt = new ContentValues();
                    opt.put("_content_type", 1);
        			opt.put("_packet_id", message.getPacketID());
                    opt.put("_content", "");
                    opt.put("_conversation_id", conversationId);
                    // _read is 0 when this group is the currently open chat and 1 otherwise.
                    opt.put("_read", asRead ? 0 : 1);
                    opt.put("_send_recv", 1);
                    opt.put("_address", to.split("@")[0]);
        			opt.put("_status", 5);
                    opt.put("_time", message.getTimeStamp());
        			opt.put("_scale", scale+"");
        			opt.put("_thumb_url", dpe.getValue("middle_link"));
					opt.put("_trsfId", dpe.getValue("original_link"));
        			insertGroupMessageOpts.add(opt);
        			logger.e("事务批量插入 pic values time："+message.getTimeStamp());
				}else{
					if(content_type == 2){
	                	synchronized (mLock)
	                    {
	                        asRead = contributionId.equals(mCurrentRecipient);
	                    }
						// For voice, _scale carries the duration, defaulting to 5 when "duration"
						// is absent or not numeric.
						int scale = 5;
						
						Integer duration = parseIntOrNull(dpe.getValue("duration"));
						if(duration != null)
						{
							scale = duration;
						}
	                	ContentValues opt = new ContentValues();
	                	opt.put("_content_type", 2);
	        			opt.put("_packet_id", message.getPacketID());
	        			opt.put("_content", "");
	        			opt.put("_conversation_id", conversationId);
	        			opt.put("_read", asRead ? 0 : 1);
	        			opt.put("_send_recv", 1);
	        			opt.put("_address", to.split("@")[0]);
	        			opt.put("_status", 5);
	        			opt.put("_time", message.getTimeStamp());
	        			opt.put("_scale", scale+"");
	        			opt.put("_thumb_url", dpe.getValue("original_link"));
	        			opt.put("_trsfId", dpe.getValue("fileName"));
	        			boolean insertRet = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, opt, conversationId, 10);
						if(insertRet){
							insertGroupMessageOpts.add(opt);
							logger.e("事务批量插入 voice values time："+message.getTimeStamp());
						}else{
							// Returning here skips executeInsertGroupOpertions, so none of the
							// rows collected earlier in this batch are inserted and no
							// notification is sent.
							return; //占位消息必须申请到了才替换实际消息
						}
					}else{
						synchronized (mLock)
                        {
                            asRead = contributionId.equals(mCurrentRecipient);
                        }
						ContentValues opt = new ContentValues();
	                	// Other file types store "fileName;fileLength" as the content.
	                	// content_type is the raw fileType value.
	                	opt.put("_content", dpe.getValue("fileName") + ";" + dpe.getValue("fileLength"));
	        			opt.put("_packet_id", message.getPacketID());
	        			opt.put("_content_type", content_type);
	        			opt.put("_conversation_id", conversationId);
	        			opt.put("_read", asRead ? 0 : 1);
	        			opt.put("_send_recv", 1);
	        			opt.put("_address", to.split("@")[0]);
	        			opt.put("_status", 5);
	        			opt.put("_time", message.getTimeStamp());
	        			opt.put("_trsfId", dpe.getValue("original_link"));
	        			insertGroupMessageOpts.add(opt);
	        			logger.e("事务批量插入 file values time："+message.getTimeStamp());
					}
				}

            }else{
            	synchronized (mLock)
                {
                    asRead = contributionId.equals(mCurrentRecipient);
                }
            	if (mucUser != null && mucUser.getItem() != null)
				{
					String creator = to.split("@")[0];
					ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(creator);
	                String name = null;
	                if (contactInfo == null)
	                {
	                	creator = creator.contains("_") ? creator.split("_")[0] : creator;
	                	name= creator;
	                }else{
	                	creator = contactInfo.name;
	                	name = creator;
	                }
	                
					MUCUser.Item item = mucUser.getItem();
					if (item.getAffiliation().equals("none") && item.getRole().equals("none"))
					{//退群者发送的消息
						// The member left on their own when the item's jid contains its actor.
						// Otherwise they were removed, and the text becomes "你被移出群聊" when the
						// sender is this account.
						if (item.getJid().contains(item.getActor()))
						{
							logger.e("退群者：" + name);
							message.setBody(creator + "退出群聊");
							isGroupExitMessage = true;
						} else
						{
							String outMessage = creator + "退出群聊";
							if (myJid.contains(to.split("@")[0]))
							{
								outMessage = "你被移出群聊";
							}
							message.setBody(outMessage);
							isKickGroupMessage = true;
						}
						
						if (isDownloadMembers)
						{
							// isDownloadMembers limits the member refresh to one call per batch,
							// however many exit, kick or invite messages it contains.
							onUpdateMemberInGroup(muc, conversationId, contributionId);
							isDownloadMembers = false;
						}
						
					} else if (mucUser.getItem().getAffiliation().equals("member"))
					{//被邀请加入群聊者的群成员
						name = StringUtils.removeAppKey(mucUser.getItem().getJid()).split("@")[0];
						if (myJid.contains(name))
						{
							name = "你";
						}else{
							contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(name);
			                if (contactInfo == null)
			                {
			                	name = name.contains("_") ? name.split("_")[0] : name;
			                }else{
			                	name = contactInfo.name;
			                }
						}
						String body = creator + "邀请" + name + "加入群聊";
						message.setBody(body);
						// When the inviter and the invitee resolve to the same name, only a
						// delivery receipt is sent and no row is stored.
						if (creator.equals(name))
						{
							responseDeliverReceipt(message);
							continue;
						}
						if (isDownloadMembers)
						{
							onUpdateMemberInGroup(muc, conversationId, contributionId);
							isDownloadMembers = false;
						}
						isInvitationMessage = true;
					} else if ((mucUser.getItem().getAffiliation().equals("owner") && mucUser.getItem().getRole().equals("none"))
							|| (mucUser.getItem().getAffiliation().equals("owner") && mucUser.getItem().getRole().equals("moderator")))
					{//群主解散群的消息
						continue;
					}

				}
            	GroupChatSetName groupNameExtention = (GroupChatSetName) message.getExtension("x", "set-natural-name");
				if(groupNameExtention != null){
					isRenameSubjectMessage = true;
					renameGroup(message, contributionId, to, conversationId, groupNameExtention);
					logger.e("事务批量插入 修改群名称");
				}
				// Group operation notices (create, exit, kick, invite, rename) are always stored
				// as read and with content type 5. Ordinary text uses type 0.
				if (isGroupExitMessage || isInvitationMessage || isCreateGroudMessage || isKickGroupMessage || isRenameSubjectMessage)
                {//是否为群聊操作
                    asRead = true;
                }
            	ContentValues opt = new ContentValues();
                opt.put("_content_type", isInvitationMessage || isGroupExitMessage || isCreateGroudMessage || isKickGroupMessage || isRenameSubjectMessage ? 5
        				: 0);
    			opt.put("_packet_id", message.getPacketID());
    			opt.put("_content", message.getBody());
    			opt.put("_conversation_id", conversationId);
    			opt.put("_read", asRead ? 0 : 1);
    			opt.put("_send_recv", 1);
    			opt.put("_address", to.split("@")[0]);
    			opt.put("_status", 5);
    			opt.put("_time", message.getTimeStamp());
    			logger.e("事务批量插入 text values time："+message.getTimeStamp());
    			boolean insertRet = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, opt, conversationId, 11);
    			if(insertRet){
    				insertGroupMessageOpts.add(opt);
    			}else{
    				// Same as the voice branch: a refused placeholder ends the whole batch before
    				// the bulk insert.
    				return; //占位消息必须申请到了才替换实际消息
    			}
            }
		}
		executeInsertGroupOpertions(msgList, insertGroupMessageOpts);
	}
	/**
	 * Failures of the bulk insert are swallowed, and notification handling still runs afterwards.
	 * The caller's list of rows is cleared on return.
	 */
	public void executeInsertGroupOpertions(List<Message> msgList, ArrayList<ContentValues> insertGroupMessageOpts){
		boolean asRead;
		if (msgList != null && msgList.size() > 0)
		{
			logger.e("事务执行插入群消息，" + msgList.get(0).getFrom() + ",总数：" + msgList.size());
		}else
		{
			logger.e("事务执行插入群消息，but null");
		}
		ContentResolver resolver = RCSApp.getInstance().getContentResolver();
		try{
		    int num = insertGroupMessageOpts.size();
		    logger.e("事务执行插入群消息，实际总数：" + num);
	        ContentValues[] ops = insertGroupMessageOpts.toArray(new ContentValues[num]);
	        resolver.bulkInsert(
	                RcsContract.Message.CONTENT_URI, ops);
	    }catch (Exception exp) {
	        
	    }
		
		String from = null;
		String contributionId = null;
		// The room and sender are derived from the first message only, so every message in msgList
		// is treated as belonging to that one room.
		if(msgList.size() != 0){
			String to = msgList.get(0).getFrom();
			String[] fromArray = to.split("/");
			//表明是聊天对象为空，不正常的消息，抛弃处理
			if(fromArray.length == 1)
			{
				 return;
			}
			contributionId = fromArray[0].split("@")[0];
			if(!fromArray[1].contains("_")){
				if (!fromArray[1].contains("+86"))
				{
					fromArray[1] = "+86" + fromArray[1];
				}
				fromArray[1] += "_" + ProfileDO.getInstance().groupCode;
			}
			from = fromArray[1] + "@" + conn.getServiceName();
		}
		for(Message message:msgList){
			PacketExtension ex = message.getExtension("x", "jabber:x:fileMessageExtention");
	        if (ex != null)
			{
				DefaultPacketExtension dpe = (DefaultPacketExtension) ex;
				Integer content_type = parseIntOrNull(dpe.getValue("fileType"));
				if(content_type != null && content_type == 1){
					// Only pictures (fileType 1) trigger onFileRcvMsg after the insert.
					onFileRcvMsg(1, dpe, contributionId, from.split("@")[0], message.getPacketID(), true, message.getTimeStamp());
				}
			}
	        synchronized (mLock)
	        {
	            asRead = contributionId.equals(mCurrentRecipient);
	        }
	        if (!asRead 
	        		&& (mCurrentRecipient==null || !mCurrentRecipient.equals(contributionId))
	        		)
	        {
	        	if(RCSApp.NOTIFY_RECEVICE && MsgUtil.isRecipientNotifyReceive(contributionId, 1))
	        	{
				int totalNum = MsgUtil.getConversationNum();
				// No notification is posted while there are no conversations.
				if(totalNum == 0){
					continue;
				}
				int unreadMsgTotal = MsgUtil.getConversationUnreadNum();
				// Pending 207 messages are removed before a new one is posted with a 500 ms delay,
				// so a burst of group messages ends in a single notification for the last one.
				mWorkHandler.removeMessages(207);
	            android.os.Message notiftyMsg = mWorkHandler.obtainMessage();
	            Bundle b = new Bundle();
	            b.putString("contributionId", contributionId);
	            b.putString("address", from.split("@")[0]);
	            b.putString("message", message.getBody());
	            if (ex != null)
				{
					DefaultPacketExtension dpe = (DefaultPacketExtension) ex;
	                Integer fileType = parseIntOrNull(dpe.getValue("fileType"));
	                b.putInt("content_type", fileType != null ? fileType : 0);
				}else{
					b.putInt("content_type", 0);
				}
	            b.putInt("conversationNum", totalNum);
	            b.putInt("unread", unreadMsgTotal);
	            notiftyMsg.what=207;
	            notiftyMsg.arg1=1;
	            notiftyMsg.obj=b;
	            mWorkHandler.sendMessageDelayed(notiftyMsg, 500);
	        	}
	        }
		}
	    insertGroupMessageOpts.clear();
	}

	/**
	 * Returns null for a null value or any text Integer.parseInt rejects, including values with
	 * surrounding spaces.
	 */
	private static Integer parseIntOrNull(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return Integer.parseInt(value);
		} catch (NumberFormatException e)
		{
			return null;
		}
	}

    /**
     * When messagecount is above 1, the messagecount-1 messages before this one's guid are
     * fetched. The triggering message is appended last, and the list is inserted on a new thread.
     * A count of 1 or less does nothing.
     */
    private void getChatHisttoryMessage(final Message message,int messagecount,final boolean requestfrom_offline)
    {
    		if(messagecount>1)
    		{
    			HistoryMessageManager.getInstance().getChatMessages(message.getFrom().split("@")[0], message.getGuid(), messagecount-1, new HistoryMessageManager.HistoryMessageCallback() {
					
					@Override
					public void Success(List<Message> msgList) {
						MyLogger.getLogger().e("getChatHisttoryMessage getList listsize:"+msgList.size());
						msgList.add(message);
						new Thread(new MyMessageRunnable(msgList, 1)).start();
						//后台拉取清除容器中的消息
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteChatMessage(message);
						}
					}
					
					@Override
					public void Error(int errorCode, int responseCode) {
						logger.e("获取单聊离线消息失败");
						 MyLogger.getLogger().e("getChatHisttoryMessage 获取单聊离线消息失败");
						//失败的消息从新放回数据容器重拉
						if(!requestfrom_offline){
							 FailMessageManager.getInstance().putChatMessage(message);
						}
					}

					@Override
					public void RequestedAll() {
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteChatMessage(message);
						}
						
					}
				});
    		} 	
    }
    private void getGroupChatHisttoryMessage(final Message message,int messagecount,final boolean requestfrom_offline)
    {
    		
    		if(messagecount>1)
    		{
    			// The room id is everything before "@" plus the conference service name in the
    			// sender address.
    			HistoryMessageManager.getInstance().getGroupChatMessages(message.getFrom().split("@"+(XMPPLoginConfig.getInstance().getXmppConferenceServiceName()))[0], message.getGuid(), messagecount-1, new HistoryMessageManager.HistoryMessageCallback() {
					
					@Override
					public void Success(List<Message> msgList) {
						msgList.add(message);
						new Thread(new MyMessageRunnable(msgList, 2)).start();
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteGroupChatMessage(message);
						}
					}
					
					@Override
					public void Error(int errorCode, int responseCode) {
						logger.e("获取群离线消息失败");
						if(!requestfrom_offline){
							 FailMessageManager.getInstance().putGroupChatMessage(message);
						}
					}

					@Override
					public void RequestedAll() {
						if(requestfrom_offline){
							FailMessageManager.getInstance().deleteGroupChatMessage(message);
						}
						
					}
				});
    		} 	
    }
}
